/*
 * Generic parameter record with an int id, a type string, a description and four free-form string
 * slots. It can travel as a Parcelable or through Java serialization. The Parcel path writes and
 * reads all seven fields in one fixed order, and toString returns the description.
 */
package com.zaltara.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Parametro implements Parcelable, Serializable {
    private int id;
    private String type;
    private String description;
    private String parameter1;
    private String parameter2;
    private String parameter3;
    private String parameter4;

    public Parametro() {
    }

    /**
     * Leaves the four parameter slots null.
     */
    public Parametro(int id, String type, String description) {
        this.id = id;
        this.type = type;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTipo() {
        return type;
    }

    public void setTipo(String type) {
        this.type = type;
    }

    public String getDescripcion() {
        return description;
    }

    public void setDescripcion(String descripcion) {
        this.description = descripcion;
    }

    public String getParametro1() {
        return parameter1;
    }

    public void setParametro1(String parametro1) {
        this.parameter1 = parametro1;
    }

    public String getParametro2() {
        return parameter2;
    }

    public void setParametro2(String parametro2) {
        this.parameter2 = parametro2;
    }

    public String getParametro3() {
        return parameter3;
    }

    public void setParametro3(String parametro3) {
        this.parameter3 = parametro3;
    }

    public String getParametro4() {
        return parameter4;
    }

    public void setParametro4(String parametro4) {
        this.parameter4 = parametro4;
    }

    /**
     * Returns null when no description was set.
     */
    @Override
    public String toString() {
        return description;
    }


    /**
     * The field order here is the wire format. The Parcel constructor reads back id, type,
     * description and parameters one to four in exactly this sequence, so adding or moving a field
     * means changing both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(description);
        dest.writeString(parameter1);
        dest.writeString(parameter2);
        dest.writeString(parameter3);
        dest.writeString(parameter4);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the strings in the order writeToParcel wrote them; a null string written there comes
     * back as null.
     */
    public Parametro(Parcel in) {
        this.id = in.readInt();
        this.type = in.readString();
        this.description = in.readString();
        this.parameter1 = in.readString();
        this.parameter2 = in.readString();
        this.parameter3 = in.readString();
        this.parameter4 = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild a Parametro from a Parcel, delegating
     * to the Parcel constructor.
     */
    public static final Parcelable.Creator<Parametro> CREATOR = new Parcelable.Creator<Parametro>() {

        @Override
        public Parametro[] newArray(int size) {
            return new Parametro[size];
        }

        @Override
        public Parametro createFromParcel(Parcel source) {
            return new Parametro(source);
        }
    };

}
