/*
 * Holds one repair request for the Android client: its dates, plant, requester, equipment,
 * observations, attachments, sync state and linked ids. Most of it is plain get/set pairs with no
 * validation. It travels between Android components as a Parcelable. writeToParcel writes a fixed
 * subset of the fields, and the Parcel constructor, reached through CREATOR, reads them back in
 * the same order. compareTo and the four nested comparators sort requests by generation date or by
 * number, while the SYNC_ constants are int codes that syncState is stored alongside as a plain
 * int.
 */
package com.zaltara.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.UUID;

/**
 * The natural ordering from Comparable puts the newest generation date first; use the nested
 * comparators for number order or ascending dates.
 */
public class SolicitudReparacion implements Parcelable,Comparable<SolicitudReparacion>
{
	// Atributos de la clase
	
	private int 						id; 
	private Parametro 					plant;
	private Calendar 					createdDate; 
	private Calendar 					deletedDate; 
    private int 						number;
    private int                         woId;
    private State                       state;
	private Personal 					petitioner; 
	private Usuario 					user; 
	private Calendar 					generatedDate; 
	private Calendar 					plannedDate;
	private Calendar 					requiredDate; 
	private Equipment 					equipment; 
	private String 						observations; 
	private Parametro 					levelOfUrgency;
	/**
	 * haveAttachs is a flag set on its own through setTieneAdjuntos. It is not derived from
	 * attachs, so it can disagree with what the list holds.
	 */
	private boolean 					haveAttachs;
    private ArrayList<Adjunto> 			attachs;
    private int 						syncState;
    private String						manager;
    private int							managerId;
    private String                      equipmentLayoutId;
    /**
     * states and solutionComments start null and are filled only by their setters; writeToParcel
     * does not write them.
     */
    private ArrayList<WorkRequestState> states;
    private ArrayList<WorkRequestSolutionComment> solutionComments;
    private int                         associatedVoucherId;
    private boolean                     hasClosedWO;
    private String                      accordingObservations;
    private String                      authorizeObservations;
    private String                      staffKey;

    public void setGUID(UUID gUID) {
        GUID = gUID;
    }

    public UUID getGUID() {
        return GUID;
    }

    private boolean isAccording;

    /**
     * getConforme reads according, while getEstaConforme reads the separate isAccording field;
     * setting one pair never changes the other.
     */
    public boolean getConforme() {
        return according;
    }

    public void setConforme(boolean according) {
        this.according = according;
    }

    public boolean getEstaConforme() {
        return isAccording;
    }

    public void setEstaConforme(boolean isAccording) {
        this.isAccording = isAccording;
    }

    private boolean according;

    private double accordingRating;

    public double getRatingConformidad() {
        return accordingRating;
    }

    public void setRatingConformidad(double accordingRating) {
        this.accordingRating = accordingRating;
    }

    private UUID GUID;

    public String getObservacionesConformidad() {
        return accordingObservations;
    }

    public void setObservacionesConformidad(String accordingObservations) {
        this.accordingObservations = accordingObservations;
    }

    public String getObservacionesAutorizacion() {
        return authorizeObservations;
    }

    public void setObservacionesAutorizacion(String authorizeObservations) {
        this.authorizeObservations = authorizeObservations;
    }

    public boolean tieneOTCerrada() {
        return hasClosedWO;
    }

    public void setOTCerrada(boolean hasClosedWO) {
        this.hasClosedWO = hasClosedWO;
    }

    public boolean isTieneAdjuntos()
	{
		return haveAttachs;
	}

	public void setTieneAdjuntos(boolean tieneAdjuntos)
	{
		this.haveAttachs = tieneAdjuntos;
	}

	public int getSyncState() {
		return syncState;
	}

	public void setSyncState(int syncState) {
		this.syncState = syncState;
	}
	
	public int getManagerId() {
		return managerId;
	}
	
	public void setManager(String manager) {
		this.manager = manager;
	}
	
	public String getManager() {
		return this.manager;
	}

	public void setManagerId(int managerId) {
		this.managerId = managerId;
	}

	/**
	 * Starting attachs as an empty list lets agregarAdjunto and QuitarAdjunto be called at once;
	 * the Parcel constructor does not run this constructor.
	 */
	public SolicitudReparacion()
	{
		attachs = new ArrayList<Adjunto>();
	}
	
	
	//Getters & setters
	
	public void setAdjuntos(ArrayList<Adjunto> adjuntos)
	{
		// Stores the given list itself, so later changes by the caller show through getAdjuntos,
		// and a null list must be replaced before agregarAdjunto or QuitarAdjunto is called.
		attachs = adjuntos;
	}
	
	public ArrayList<Adjunto> getAdjuntos()
	{
		return attachs;
	}
	
	public void agregarAdjunto(Adjunto adjunto)
	{
		attachs.add(adjunto);
	}
	
	public void QuitarAdjunto(Adjunto adjunto)
	{
		// Removes only the first element equal to adjunto by Adjunto's equals, and leaves the list
		// unchanged if none matches.
		attachs.remove(adjunto);
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public Parametro getPlanta()
	{
		return plant;
	}

	public void setPlanta(Parametro planta)
	{
		this.plant = planta;
	}

	public Calendar getFechaAlta() {
		return createdDate;
	}
	
	public void setFechaAlta(Calendar fechaAlta) 
	{
		this.createdDate = fechaAlta;
	}
	
	public Calendar getFechaBaja() {
		return deletedDate;
	}
	
	public void setFechaBaja(Calendar fechaBaja) 
	{
		this.deletedDate = fechaBaja;
	}
	
	public int getNumero() {
		return number;
	}

	public void setNumero(int numero) {
		this.number = numero;
	}
	
	public Personal getSolicitante() {
		return petitioner;
	}

	public void setSolicitante(Personal solicitante) {
		this.petitioner = solicitante;
	}
	
	public Usuario getusuario() {
		return user;
	}
	
	public void setUsuario(Usuario usuario) {
		this.user = usuario;
	}
	
	public Calendar getFecha_generacion() {
		return generatedDate;
	}
	
	public void setFecha_generacion(Calendar fecha_generacion) {
		this.generatedDate = fecha_generacion;
	}
	
	public Calendar getFecha_planificada() {
		return plannedDate;
	}
	
	public void setFecha_planificada(Calendar fecha_planificada) {
		this.plannedDate = fecha_planificada;
	}
	
	public Calendar getFecha_requerida() {
		return requiredDate;
	}
	
	public void setFecha_requerida(Calendar fecha_requerida) {
		this.requiredDate = fecha_requerida;
	}
	
	public Equipment getEquipment() {
		return equipment;
	}
	
	public void setEquipment(Equipment equipment) {
		this.equipment = equipment;
	}
	
	public String getObservacion() {
		return observations;
	}

    /**
     * Cuts observations to maxLength characters and appends "..." only when the text is longer,
     * and in both cases turns each newline into a space. For example, "ab\ncdefg" with maxLength 5
     * gives "ab cd...", and with maxLength 8 gives "ab cdefg". observations must be non-null.
     */
    public String getShortObservacion(int maxLength)
    {
        String result;
        if(observations.length() >maxLength)
        {
            result  =  observations.substring(0,maxLength).replaceAll("\n"," ") + "...";
        }
        else
            result = observations.replaceAll("\n"," ");
        return result;
    }

    public String getEquipmentLayoutId()
    {
        return equipmentLayoutId;
    }

    public void setEquipmentLayoutId(String equipmentLayoutId)
    {
        this.equipmentLayoutId = equipmentLayoutId;
    }
	
	public Parametro getNivel_de_urgencia() {
		return levelOfUrgency;
	}

   public ArrayList<WorkRequestState> getWorkRequestStates() {
        return states;
    }

    public void setWorkRequestStates(ArrayList<WorkRequestState> states) {
        this.states = states;
    }

    public ArrayList<WorkRequestSolutionComment> getSolutionComments() {
        return solutionComments;
    }

    public void setSolutionComments(ArrayList<WorkRequestSolutionComment> solutionComments) {
        this.solutionComments = solutionComments;
    }

    public void setNivel_de_urgencia(Parametro nivel_de_urgencia) {
		this.levelOfUrgency = nivel_de_urgencia;
	}
	
	public void setObservacion(String observacion) {
		this.observations = observacion;
	}


    public int getAssociatedVoucherId()
    {
        return associatedVoucherId;
    }

    public void setAssociatedVoucherId(int associatedVoucherId)
    {
        this.associatedVoucherId = associatedVoucherId;
    }



    @Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * Writes id, plant, created and deleted dates, number, associatedVoucherId, syncState,
	 * petitioner, generated and required dates, equipment, observations and attachments, in
	 * exactly the order the Parcel constructor reads them, so any change must be mirrored there.
	 * Fields outside this list, such as state, woId, plannedDate, levelOfUrgency and the manager
	 * fields, come back at their defaults.
	 */
	@Override
    public void writeToParcel(Parcel out,int  flags)
	{
		try
		{
			out.writeInt(id);
			out.writeParcelable(plant, flags);
			// Calendar is Serializable, so writeValue stores these dates through Java
			// serialization, and a null date is written and read back as null.
			out.writeValue(createdDate);
			out.writeValue(deletedDate);
			out.writeInt(number);
            out.writeInt(associatedVoucherId);
			out.writeInt(syncState);
			out.writeParcelable(petitioner, flags);
			out.writeValue(generatedDate);
			out.writeValue(requiredDate);
			out.writeValue(equipment);
			out.writeString(observations);
			// A null attachs is written as an empty array.
			out.writeTypedArray(attachs == null ? new Adjunto[0] : attachs.toArray(new Adjunto[attachs.size()]), flags);
        }
		catch(Exception ex)
		{
			// Errors are logged under the tag SolicitudReparacion and are not rethrown to the
			// caller.
			Log.e("SolicitudReparacion", "Error writeToParcel: " + ex.getMessage());
		}
    }
	
	/**
	 * Android looks up this static CREATOR field to rebuild instances; createFromParcel delegates
	 * to the Parcel constructor.
	 */
	public static final Parcelable.Creator<SolicitudReparacion> CREATOR = new Parcelable.Creator<SolicitudReparacion>()
    {
        public SolicitudReparacion createFromParcel(Parcel in)
        {
            return new SolicitudReparacion(in);
        }
 
        public SolicitudReparacion[] newArray(int size)
        {
            return new SolicitudReparacion[size];
        }
    };
 
    /**
     * Reads the fields in writeToParcel's order. The no-arg constructor is not chained, so attachs
     * is assigned only in the final step, and it stays null if an earlier read throws, because
     * errors are only logged.
     */
    public SolicitudReparacion(Parcel in)
    {
    	
    	try
    	{
    		id = in.readInt();
    		plant = in.readParcelable(Parametro.class.getClassLoader());
    		createdDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
    		deletedDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
			number = in.readInt();
            associatedVoucherId = in.readInt();
    		syncState = in.readInt();
    		petitioner = in.readParcelable(Personal.class.getClassLoader());
    		generatedDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
    		requiredDate = (Calendar) in.readValue(Calendar.class.getClassLoader());
    		equipment = (Equipment) in.readValue(Equipment.class.getClassLoader());
    		observations = in.readString();
    		Adjunto[] adjuntos = in.createTypedArray(Adjunto.CREATOR);
    		// Copying into a new ArrayList makes the list growable. Arrays.asList alone is
    		// fixed-size, so agregarAdjunto and QuitarAdjunto would throw
    		// UnsupportedOperationException on it.
    		attachs = new ArrayList<Adjunto>(Arrays.asList(adjuntos));
        }
    	catch(Exception ex)
    	{
    		Log.e("SolicitudReparacion", "Error readToParcel: " + ex.getMessage());
    	}		
    }

	@Override
	public int compareTo(SolicitudReparacion sr) {
		// Negates Calendar.compareTo on the generation dates, so the newest request sorts first;
		// both requests need a non-null generation date.
		return (this.getFecha_generacion().compareTo(sr.getFecha_generacion())) * -1;
	}
	
	public static class NumeroComparatorDesc implements Comparator<SolicitudReparacion>
    {
        public int compare(SolicitudReparacion left, SolicitudReparacion right)
        {
        	// The negated difference gives descending order: for numbers 7 and 3 it returns (7 -
        	// 3) * -1 = -4, so 7 sorts before 3.
        	return (left.getNumero() - right.getNumero()) * -1;
        }
    }
    
    public static class NumeroComparatorAsc implements Comparator<SolicitudReparacion>
    {
        public int compare(SolicitudReparacion left, SolicitudReparacion right)
        {
        	// The plain difference gives ascending order: for 7 and 3 it returns 4, so 3 sorts
        	// first.
        	return left.getNumero() - right.getNumero();
        }
    }

    public static class FechaComparatorDesc implements Comparator<SolicitudReparacion>
    {
        public int compare(SolicitudReparacion left, SolicitudReparacion right)
        {
            // Same order as compareTo, newest generation date first.
            return (left.getFecha_generacion().compareTo(right.getFecha_generacion())) * -1;
        }
    }

    public static class FechaComparatorAsc implements Comparator<SolicitudReparacion>
    {
        public int compare(SolicitudReparacion left, SolicitudReparacion right)
        {
            // Oldest generation date first.
            return left.getFecha_generacion().compareTo(right.getFecha_generacion());
        }
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getIdOT() {
        return woId;
    }

    public void setIdOT(int woId) {
        this.woId = woId;
    }

    /**
     * The five SYNC_ codes run from 0 to 4. Nothing in this class assigns them to syncState, whose
     * setter accepts any int.
     */
    public static final int SYNC_CONSUMAN = 0;
	public static final int SYNC_NUEVA_ANDROID = 1;
	public static final int SYNC_MODIFICADA_ANDROID = 2;
	public static final int SYNC_BORRADA_ANDROID = 3;
    public static final int SYNC_CONFORMIDAD_ANDROID = 4;
}
