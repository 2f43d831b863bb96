/*
 * A Serializable pair of an int id and a description. toString returns the description, which an
 * ArrayAdapter-backed spinner shows. Utils.setSpinnerStateItem selects a State by comparing getId.
 */
package com.zaltara.entities;

import java.io.Serializable;

/**
 * A work request state; spinners show its description.
 */
public class State implements Serializable {
    private int id;
    private String description;

    public State() {
    }

    public State(int id, String description) {
        this.id = id;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
