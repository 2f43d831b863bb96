/*
 * Holds seven optional strings, one each for equipment, equipment list, plant, sector, location,
 * functional group and layout, read and set through accessors whose names end in Label. The id,
 * key, description and type come from Entidad, which also makes the object Serializable.
 */
package com.zaltara.entities;

public class ConfiguracionEtiqueta extends Entidad {
    private String equipo;
    private String equipos;
    private String grupoFuncional;
    private String layout;
    private String planta;
    private String sector;
    private String ubicacion;

    public String getEquipoLabel() {
        return equipo;
    }

    public void setEquipoLabel(String equipo) {
        this.equipo = equipo;
    }

    public String getEquiposLabel() {
        return equipos;
    }

    public void setEquiposLabel(String equipos) {
        this.equipos = equipos;
    }

    public String getPlantaLabel() {
        return planta;
    }

    public void setPlantaLabel(String planta) {
        this.planta = planta;
    }

    public String getSectorLabel() {
        return sector;
    }

    public void setSectorLabel(String sector) {
        this.sector = sector;
    }

    public String getUbicacionLabel() {
        return ubicacion;
    }

    public void setUbicacionLabel(String ubicacion) {
        this.ubicacion = ubicacion;
    }

    public String getGrupoFuncionalLabel() {
        return grupoFuncional;
    }

    public void setGrupoFuncionalLabel(String grupoFuncional) {
        this.grupoFuncional = grupoFuncional;
    }

    public String getLayoutLabel() {
        return layout;
    }

    public void setLayoutLabel(String layout) {
        this.layout = layout;
    }

    /**
     * Leaves every label null.
     */
    public ConfiguracionEtiqueta() {

    }

    /**
     * Arguments run equipo, equipos, planta, sector, ubicacion, grupoFuncional, layout, which is
     * not the order the fields are declared in. All are strings, so a swapped pair compiles and
     * silently lands in the wrong label.
     */
    public ConfiguracionEtiqueta(String Equipo, String equipos, String planta, String sector, String ubicacion, String grupoFuncional, String layout) {
        this.equipo = Equipo;
        this.equipos = equipos;
        this.layout = layout;
        this.planta = planta;
        this.sector = sector;
        this.ubicacion = ubicacion;
        this.grupoFuncional = grupoFuncional;
    }
}
