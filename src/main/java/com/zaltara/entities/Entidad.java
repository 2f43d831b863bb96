/*
 * Abstract base that gives each entity an int id, a string key (getClave), a description and a
 * Parametro type. It implements Serializable, so every field a subclass adds must be serializable
 * too, as Parametro is.
 */
package com.zaltara.entities;

import java.io.Serializable;

public abstract class Entidad implements Serializable {
    private int id;
    private String key;
    private String description;
    private Parametro type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getClave() {
        return key;
    }

    public void setClave(String clave) {
        this.key = clave;
    }

    public String getDescripcion() {
        return description;
    }

    public void setDescripcion(String descripcion) {
        this.description = descripcion;
    }

    public Parametro getTipo() {
        return type;
    }

    public void setTipo(Parametro type) {
        this.type = type;
    }


}
