/*
 * Shows a filter dialog for searching requests by urgency level, equipment, state and number, and
 * keeps the chosen values in fields that the getters return. The constructor stores the starting
 * ids and sets the layout, then inicializateControls fills the equipment autocomplete from the
 * database and the two spinners, and preselects any starting id above zero. Picking an equipment
 * stores its id at once, while accepting copies the spinner choices and the typed number into the
 * fields before dismissing. Cancelling resets the three ids to -1 and dismisses, leaving number as
 * it was.
 */
package com.zaltara.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.zaltara.consumanrequest.R;
import com.zaltara.data_access.ConfiguracionEtiquetaDBAdapater;
import com.zaltara.data_access.EquipmentDBAdapter;
import com.zaltara.data_access.ParameterDBAdapter;
import com.zaltara.data_access.WorkRequestStateDBAdapter;
import com.zaltara.entities.ConfiguracionEtiqueta;
import com.zaltara.entities.Entidad;
import com.zaltara.entities.Equipment;
import com.zaltara.entities.Parametro;
import com.zaltara.entities.State;

import java.util.ArrayList;

public class PopupBuscarSolicitud extends Dialog{

	Context context;
	
	private Spinner  levelofUrgency;
	private Spinner  state;
	private EditText filter_number;
	private AutoCompleteTextView  findEquipment;
	private ImageButton   		  removeEquipment;
	
	private ConfiguracionEtiqueta configuracionEtiqueta;
	/**
	 * Kept in a field so the remove button can reattach it after a pick has detached it from the
	 * text field.
	 */
	private AutoCompleteEntityAdapter equipmentList;
	
	//Valores a filtrar por
	private int levelOfUrgencyId = -1;
	private int equipmentId = -1;
	private int stateId = -1;
	private String number = "";
	
	public PopupBuscarSolicitud(Context context, int levelOfUrgencyId, int equipmentId, int stateId){
		super(context);
		
		this.context = context;
		this.levelOfUrgencyId = levelOfUrgencyId;
		this.equipmentId = equipmentId;
		this.stateId = stateId;
		
		// The layout must be set before inicializateControls and the findViewById calls below,
		// since without it no views can be found.
		this.setContentView( R.layout.popup_filtros);
		setTitle("Buscar Solicitud");
		
		inicializateControls();
		
		Button acceptBtn = findViewById( R.id.popup_filtros_accept);
		Button cancelBtn = findViewById( R.id.popup_filtros_cancel);					
		
		acceptBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				buscar();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setLevelofUrgency(-1);
				setEquipment(-1);
				setState(-1);
				dismiss();
			}
		});		
	}
	
	public int getLevelOfUrgency() {	return levelOfUrgencyId;	}	
	public void setLevelofUrgency(int levelofUrgencyId) {	this.levelOfUrgencyId = levelofUrgencyId;	}
	
	public String getNumber() {	return number;	}
	public void  setNumber(String number) {	this.number = number;	}
	
	public int getEquipment() {	return equipmentId;	}
	public void setEquipment(int equipment) {	this.equipmentId = equipment; }	
	
	public int getState() {	return stateId;	}
	public void setState(int state) {	this.stateId = state; }
	
	/***
	 * Inicializa todos los controles del formulario
	 */
	public void inicializateControls(){
		
		levelofUrgency    = findViewById( R.id.popup_filtros_nivel_urgencia );
		state             = findViewById( R.id.popup_filtros_estados);
		filter_number	  = findViewById( R.id.popup_filtros_number );
		findEquipment     = findViewById( R.id.popup_filtros_equipo );
		removeEquipment   = findViewById(R.id.popup_filtros_borrar_equipo);
		
		EquipmentDBAdapter equipmentDBAdapter =  new EquipmentDBAdapter(context);		
		
		/***
		 * Carga equipos del sistema
		 */		
		ArrayList<Entidad> data = null;
		try{
			// The label configuration supplies the hint text set on the equipment field below.
			ConfiguracionEtiquetaDBAdapater connfEti = new ConfiguracionEtiquetaDBAdapater(context);
			configuracionEtiqueta = connfEti.getLabelConfiguration();
			data = equipmentDBAdapter.getAllEquipos("");
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e("Error al cargar equipo", String.valueOf(e.getMessage()));
		}		
		equipmentList = new AutoCompleteEntityAdapter(context, data);		
		findEquipment.setAdapter( equipmentList );
		findEquipment.setHint( configuracionEtiqueta.getEquipoLabel() );
		
		findEquipment.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The position is resolved through equipmentList, the adapter the field shows, and
				// the item is cast to Equipment to reach its id and description.
				Equipment entidad = (Equipment)equipmentList.getItem(position);
				if( entidad != null){
					findEquipment.setText( entidad.getDescripcion());
					// Disabling the field and detaching the adapter lock the choice so typing
					// cannot bring suggestions back; the now visible remove button is the way to
					// undo it.
					findEquipment.setEnabled( false );
					findEquipment.setAdapter( null );
					removeEquipment.setVisibility( Button.VISIBLE);
					setEquipment(entidad.getId());
				}		
			}
		});
		
		// Hidden at start because nothing is picked yet; the preset block below shows it again
		// when equipmentId matches a loaded row.
		removeEquipment.setVisibility( Button.GONE);
		removeEquipment.setOnClickListener((new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Undoes a pick: the text is cleared, the adapter is reattached so suggestions
				// work again, and the id goes back to -1.
				findEquipment.setText("");
				findEquipment.setAdapter( equipmentList );
				findEquipment.setEnabled( true );
				removeEquipment.setVisibility( Button.GONE);
				setEquipment(-1);
				
			}
		}));
		
		
		//Valores iniciales
		if( equipmentId > 0){
			// The preset equipment is shown as if picked: the field is locked and the remove
			// button clears it.
			for(Entidad en : data ){			
				// Unlike a click, this path does not call setEquipment because equipmentId already
				// holds the preset; if no row matches, the field stays editable while the id stays
				// set.
				if( en.getId() == equipmentId ){
					findEquipment.setText( en.getDescripcion());
					findEquipment.setEnabled( false );
					findEquipment.setAdapter( null );
					removeEquipment.setVisibility( Button.VISIBLE);
					break;
				}
			}
		}


        // The spinners are filled before the preselection below, since choosing an item needs
        // their adapters in place.
        cargarNivelUrgencia();
        CargarStates();
		
		//Setear datos ya cargados
		if( levelOfUrgencyId > 0)
			Utils.setSpinnerItem(levelofUrgency, levelOfUrgencyId);
		
		if( stateId > 0)
			Utils.setSpinnerStateItem(state, stateId);
		
	}


	private void cargarNivelUrgencia() {
		try{
			ParameterDBAdapter parameterDBAdapter = new ParameterDBAdapter(context);
			ArrayList<Parametro> parametros = parameterDBAdapter.getParametrosByTipo("NU");
			parametros.add(0, new Parametro(-1, "", "[Todos]"));

			ArrayAdapter<Parametro> adapter = new ArrayAdapter<Parametro>(context, android.R.layout.simple_spinner_item, parametros);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			levelofUrgency.setAdapter(adapter);
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e("Load_NU: ",String.valueOf(ex.getMessage()));
		}
	}
	
	@SuppressWarnings("unused")
    private void CargarStates(){
        try{
            WorkRequestStateDBAdapter workRquestStateDBAdapter = new WorkRequestStateDBAdapter(context);
            // The states are a fixed list built here, each with its id; the ids skip values such
            // as 3 and 4, so a row's id is not its position in the spinner.
            ArrayList<State> states = new ArrayList<State>();

            states.add(0, new State(-1, "[Todos]"));
            states.add( new State(1, "Creada") );
            states.add( new State(2, "En Gestión") );
            states.add( new State(5, "Autorizada"));
            states.add( new State(6, "No Autorizada"));

			states.add( new State(7, "Con OT Generada"));
			states.add( new State(9, "Pendiente de Conformidad"));
			states.add( new State(11, "Finalizada Conforme/ No Conforme"));


            ArrayAdapter<State> adapter = new ArrayAdapter<State>(context, android.R.layout.simple_spinner_item, states);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            state.setAdapter(adapter);
        }catch(Exception ex){
            ex.printStackTrace();
            Log.e("Load_States: ",String.valueOf(ex.getMessage()));
        }
    }
	
	/***
	 * Realiza la busqueda con los filtros ingresados
	 */
	private void buscar(){
		try
		{
			// The items are cast to the types the spinners were filled with; if a loader failed,
			// getSelectedItem gives null, the call on it throws, and the catch logs it without
			// dismissing.
			Parametro levelOfUrgency_ = (Parametro)levelofUrgency.getSelectedItem();
			State state_ = (State)state.getSelectedItem();			
			
	    	setLevelofUrgency(levelOfUrgency_.getId());
	    	setState(state_.getId());
	    	// Only level, state and number are read here; the equipment id was already stored when
	    	// an item was picked or removed.
	    	setNumber(filter_number.getText().toString());
	    	
	    	this.dismiss();
		}
		catch (Exception e) {
			Log.e("Solicitud","Error al buscar solicitud: "+ e.getMessage());
		}
		
	}
}
