/*
 * Keeps a single set of configurable label texts in the configuracionEtiqueta table. insert writes
 * one row from a ConfiguracionEtiqueta, cleanTable empties the table, and getLabelConfiguration
 * reads the first row back into the entity. The sync-related base methods do nothing, and
 * selectAllNoSync returns null.
 */
package com.zaltara.data_access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltara.entities.ConfiguracionEtiqueta;

import java.util.ArrayList;

public class ConfiguracionEtiquetaDBAdapater extends DBAdapterBase {
    public ConfiguracionEtiquetaDBAdapater (Context context){
        super(context);
    }


    /**
     * params[0] must be a ConfiguracionEtiqueta. Each label maps to a column of the same meaning
     * that getLabelConfiguration reads back.
     */
    @Override
    public void insert (Object... params) throws Exception
    {
        try{
            // Obtenemos el objeto
            ConfiguracionEtiqueta etiqueta = (ConfiguracionEtiqueta)params[0];

            // Generamos los ContentValues
            ContentValues newValues = new ContentValues();
            // Asignamos los valores.
            newValues.put("equipo", etiqueta.getEquipoLabel());

            newValues.put("equipos",  etiqueta.getEquiposLabel());
            newValues.put("planta", etiqueta.getPlantaLabel() ) ;
            newValues.put("sector", etiqueta.getSectorLabel() ) ;
            newValues.put("ubicacion",  etiqueta.getUbicacionLabel());
            newValues.put("grupoFuncional",  etiqueta.getGrupoFuncionalLabel());
            newValues.put("layout",  etiqueta.getLayoutLabel());
            // Insertamos el registro.
            mDb.insert("configuracionEtiqueta",null,newValues);
        }catch(Exception ex)
        {
            throw new Exception("Error en insertarConfiguracionEtiqueta: "+ex.getMessage());
        }
    }


    @Override
    public void delete(Integer id) throws Exception {
        //No implementar.
    }


    @Override
    public void cleanTable() throws Exception {
        try{
            // Borramos todos los registros.
            mDb.delete("configuracionEtiqueta", "", null);
        }catch(Exception ex)
        {
            throw new Exception("Error en CleanTableConfiguracionEtiqueta: " + ex.getMessage());
        }
    }

    @Override
    public ArrayList<Object> selectAllNoSync() throws Exception {
        // Returns null rather than an empty list, so a caller must check for null before
        // iterating.
        return null;
    }

    /**
     * Returns a default-constructed ConfiguracionEtiqueta when the table is empty. Otherwise it
     * reads only the first row of the unordered query.
     */
    public ConfiguracionEtiqueta getLabelConfiguration() throws  Exception{
        ConfiguracionEtiqueta configuracionEtiqueta = new ConfiguracionEtiqueta();
        Cursor c = null;

        try{
            String SQL = " SELECT *  FROM configuracionEtiqueta ";

            c = mDb.rawQuery(SQL,null);

            if (c.moveToFirst())
            {
                // Arguments follow the constructor's order (equipo, equipos, planta, sector,
                // ubicacion, grupoFuncional, layout), so swapping two columns here would silently
                // swap the labels.
                configuracionEtiqueta = new ConfiguracionEtiqueta(
                        c.getString(c.getColumnIndex("equipo")),
                        c.getString(c.getColumnIndex("equipos")),
                        c.getString(c.getColumnIndex("planta")),
                        c.getString(c.getColumnIndex("sector")),
                        c.getString(c.getColumnIndex("ubicacion")),
                        c.getString(c.getColumnIndex("grupoFuncional")),
                        c.getString(c.getColumnIndex("layout"))
                );
            }
        }catch(Exception ex)
        {
            throw new Exception("Error en getLabelConfiguration(): " + ex.getMessage());
        }finally {
            if (c != null) c.close();
        }
        return configuracionEtiqueta;
    }

    @Override
    public void updateSyncState( int newSyncState, int id) throws Exception {
        //No implementar.
    }
}
