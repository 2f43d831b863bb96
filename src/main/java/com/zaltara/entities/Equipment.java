/*
 * Represents a piece of equipment: on top of Entidad's id and description it holds plant, sector,
 * location, functional group and state as Parametro values, a Layout, the flag read by
 * visible_solicitud, and latitude and longitude. toString returns the description, and natural
 * ordering sorts by description in descending order.
 */
package com.zaltara.entities;

public class Equipment extends Entidad implements Comparable<Equipment> {
    private Parametro plant;
    private Parametro sector;
    private Parametro location;
    private Parametro functionalGroup;
    private Layout layout;
    private boolean visibleInWorkRequest;
    private Parametro state;
    private double latitude;
    private double longitude;


    /**
     * Sets only id and description; every reference field stays null and the coordinates stay 0.
     */
    public Equipment(int id, String description) {
        super.setId(id);
        super.setDescripcion(description);
    }

    /**
     * Gives the object a non-null description so that toString and compareTo work on a default
     * instance.
     */
    public Equipment() {
        this.setId(0);
        this.setDescripcion("");
        this.setEstado(null);
    }


    public Parametro getPlanta() {
        return plant;
    }

    public void setPlanta(Parametro plant) {
        this.plant = plant;
    }

    public Parametro getSector() {
        return sector;
    }

    public void setSector(Parametro sector) {
        this.sector = sector;
    }

    public Parametro getUbicacion() {
        return location;
    }

    public void setUbicacion(Parametro location) {
        this.location = location;
    }

    public Parametro getGrupo_funcional() {
        return functionalGroup;
    }

    public void setGrupo_funcional(Parametro functionalGroup) {
        this.functionalGroup = functionalGroup;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    public boolean visible_solicitud() {
        return visibleInWorkRequest;
    }

    public void setVisible_solicitud(boolean visible) {
        this.visibleInWorkRequest = visible;
    }

    public Parametro getEstado() {
        return state;
    }

    public void setEstado(Parametro state) {
        this.state = state;
    }

    public double getLatitud() {
        return latitude;
    }

    public double getLongitud() {
        return longitude;
    }

    public void setLatitud(double latitud) {
        this.latitude = latitud;
    }

    public void setLongitud(double longitud) {
        this.longitude = longitud;
    }

    @Override
    public String toString() {
        return this.getDescripcion();
    }


    /**
     * Negating String.compareTo reverses the order, and the comparison is case-sensitive. "Bomba"
     * against "Motor" is negative, times -1 becomes positive, so Motor sorts first. A null
     * description on either side throws NullPointerException.
     */
    @Override
    public int compareTo(Equipment other) {
        return this.getDescripcion().compareTo(other.getDescripcion()) * -1;
    }

}
