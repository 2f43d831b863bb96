/*
 * A Serializable bean with only the default constructor and a getter and setter per field. Nothing
 * here checks that parent, nivel or path agree with one another or with id.
 */
package com.zaltara.entities;

import java.io.Serializable;

/**
 * A node of the equipment location tree; the id is a GUID text and path starts with the parent's path.
 */
public class Layout implements Serializable {
    /**
     * The id text that the location dialog puts into the idLayout extra of the request form.
     */
    private String id;
    /**
     * The text the location dialog lists for this node.
     */
    private String descripcion;
    private String parent;
    private int nivel;
    private int secuencia;
    private String path;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public int getNivel() {
        return nivel;
    }

    public void setNivel(int nivel) {
        this.nivel = nivel;
    }

    public int getSecuencia() {
        return secuencia;
    }

    public void setSecuencia(int secuencia) {
        this.secuencia = secuencia;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
