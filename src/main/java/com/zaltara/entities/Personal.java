/*
 * Person entity that adds first and last names to Entidad's id, key, description and type, and
 * passes itself between Android components as a Parcelable. writeToParcel flattens the type to its
 * id and description. The Parcel constructor rebuilds a Parametro from those two values only when
 * the id is positive.
 */
package com.zaltara.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Personal extends Entidad implements Parcelable {
    private String names;
    private String lastName;

    public String getNombres() {
        return names;
    }

    public void setNombres(String names) {
        this.names = names;
    }

    public String getApellidos() {
        return lastName;
    }

    public void setApellidos(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Personal() {
    }

    /**
     * With no type, 0 and an empty string keep the field count fixed. Only the type's id and
     * description are written, never its other fields.
     */
    @Override
    public void writeToParcel(Parcel dest,int flags) {
        dest.writeInt(super.getId());
        dest.writeString(this.getClave());
        dest.writeString(this.getDescripcion());
        dest.writeString(this.getNombres());
        dest.writeString(this.getApellidos());
        if (this.getTipo() != null) {
            dest.writeInt(this.getTipo().getId());
            dest.writeString(this.getTipo().getDescripcion());
        } else {
            dest.writeInt(0);
            dest.writeString("");
        }


    }

    public Personal(Parcel in) {
        super.setId(in.readInt());
        this.setClave(in.readString());
        this.setDescripcion(in.readString());
        this.setNombres(in.readString());
        this.setApellidos(in.readString());
        // writeToParcel always writes the type id and its description
        int tipoId = in.readInt();
        String tipoDescripcion = in.readString();
        // The id decides the outcome: 0, written for a missing type, leaves the type null, as does
        // any real type with an id of 0 or below. An id of 3 comes back as a Parametro with id 3
        // and the written description.
        if (tipoId > 0) {
            Parametro tipo = new Parametro();
            tipo.setId(tipoId);
            tipo.setDescripcion(tipoDescripcion);
            this.setTipo(tipo);
        }

    }

    public static final Creator<Personal> CREATOR = new Creator<Personal>() {
        public Personal createFromParcel(Parcel in) {
            return new Personal(in);
        }

        public Personal[] newArray(int size) {
            return new Personal[size];
        }
    };
}
