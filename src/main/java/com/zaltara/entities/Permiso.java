/*
 * Holds four permission flags (consult, modify, insert and delete) granted for one menu option id.
 * The no-argument constructor leaves the id at 0 and every flag false.
 */
package com.zaltara.entities;

public class Permiso {
    private int id_OpcionMenu;
    private boolean consultar;
    private boolean modificar;
    private boolean insertar;
    private boolean eliminar;

    public int getId_OpcionMenu() {
        return id_OpcionMenu;
    }

    public void setId_OpcionMenu(int id_OpcionMenu) {
        this.id_OpcionMenu = id_OpcionMenu;
    }

    public boolean puedeConsultar() {
        return consultar;
    }

    public boolean puedeModificar() {
        return modificar;
    }

    public boolean puedeInsertar() {
        return insertar;
    }

    public boolean puedeEliminar() {
        return eliminar;
    }

    public void setConsultar(boolean consultar) {
        this.consultar = consultar;
    }

    public void setModificar(boolean modificar) {
        this.modificar = modificar;
    }

    public void setInsertar(boolean insertar) {
        this.insertar = insertar;
    }

    public void setEliminar(boolean eliminar) {
        this.eliminar = eliminar;
    }

    public Permiso() {
    }

    /**
     * Takes the flags in the order consultar, modificar, insertar, eliminar. They are all
     * booleans, so swapping two still compiles and grants the wrong permission.
     */
    public Permiso(int id_OpcionMenu, boolean consultar, boolean modificar, boolean insertar, boolean eliminar) {
        this.id_OpcionMenu = id_OpcionMenu;
        this.consultar = consultar;
        this.modificar = modificar;
        this.insertar = insertar;
        this.eliminar = eliminar;
    }
}
