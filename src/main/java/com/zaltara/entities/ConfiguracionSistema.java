/*
 * A plain bean with a no-argument and a full constructor plus getters and setters. The id's
 * accessors are named getId_ParametroSistema and setId_ParametroSistema, and the flag's getter is
 * getEnabled, not isEnabled. The tests set setting 77 through the server to make the dashboard
 * show the location dialog first.
 */
package com.zaltara.entities;

/**
 * One system setting sent by the server: its id, whether it is enabled and its value.
 */
public class ConfiguracionSistema {
    private int idParametroSistema;
    private boolean enabled;
    private String valor;

    public ConfiguracionSistema() {
    }

    public ConfiguracionSistema(int idParametroSistema, boolean enabled, String valor) {
        this.idParametroSistema = idParametroSistema;
        this.enabled = enabled;
        this.valor = valor;
    }

    public int getId_ParametroSistema() {
        return idParametroSistema;
    }

    public void setId_ParametroSistema(int idParametroSistema) {
        this.idParametroSistema = idParametroSistema;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
