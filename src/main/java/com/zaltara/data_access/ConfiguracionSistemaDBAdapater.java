/*
 * Stores system parameters in the configuracionSistema table, each with an id, an enabled flag and
 * a text value. insert writes one parameter, and cleanTable empties the table.
 * getSystemConfiguration returns all rows, while getSystemConfigurationById returns one row or an
 * empty object. Both readers turn the stored flag into a boolean by comparing it with 1. The
 * sync-related base methods do nothing, and selectAllNoSync returns null.
 */
package com.zaltara.data_access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltara.entities.ConfiguracionSistema;

import java.util.ArrayList;

public class ConfiguracionSistemaDBAdapater extends DBAdapterBase {
    public ConfiguracionSistemaDBAdapater (Context context){
        super(context);
    }


    @Override
    public void insert (Object... params) throws Exception
    {
        try{
            // Obtenemos el objeto
            ConfiguracionSistema configuracion = (ConfiguracionSistema)params[0];

            //Generamos los ContentValues
            ContentValues newValues = new ContentValues();
            //Asignamos los valores des cada campo
            newValues.put("id", configuracion.getId_ParametroSistema());
            // The flag is read back as true only when the column holds exactly 1, so any other
            // stored value reads as false.
            newValues.put("enabled", configuracion.getEnabled());
            newValues.put("valor", configuracion.getValor());
            //Insertamos el registro.
            mDb.insert("configuracionSistema",null,newValues);
        }catch(Exception ex)
        {
            throw new Exception("Error en insertarConfiguracionSistema: "+ex.getMessage());
        }
    }

    @Override
    public void delete(Integer id) throws Exception {
        //No implementar
    }


    @Override
    public void cleanTable() throws Exception {
        try{
            // Borramos todos los registros.
            mDb.delete("configuracionSistema", "", null);
        }catch(Exception ex)
        {
            throw new Exception("Error en CleanTableConfiguracionSistema: " + ex.getMessage());
        }
    }

    @Override
    public ArrayList<Object> selectAllNoSync() throws Exception {
        // Returns null rather than an empty list; callers must not iterate the result.
        return null;
    }

    public ArrayList<ConfiguracionSistema> getSystemConfiguration() throws  Exception{
        ArrayList<ConfiguracionSistema> returnList = new ArrayList<ConfiguracionSistema>();
        Cursor c = null;

        try{
            // The tabs and spaces inside the string are only SQL whitespace and do not affect the
            // selected columns.
            String SQL = " SELECT " +
                    "\tid, " +
                    "        \tenabled," +
                    "\t\t\tvalor " +
                    "FROM configuracionSistema ";

            c = mDb.rawQuery(SQL,null);
            while (c.moveToNext())
            {// Recorremos el cursor hasta que no haya más registros y añadimos cada ítem a la colección.
                // Each row becomes one ConfiguracionSistema. For example, a row holding id 3,
                // enabled 1 and valor "abc" becomes (3, true, "abc"), while enabled 0 gives false.
                ConfiguracionSistema item = new ConfiguracionSistema(c.getInt(c.getColumnIndex("id")),
                        (c.getInt(c.getColumnIndex("enabled")) == 1),
                        c.getString(c.getColumnIndex("valor"))
                );

                // An empty table yields an empty list, never null.
                returnList.add(item);
            }
        }catch(Exception ex)
        {
            throw new Exception("Error en getSystemConfiguration(): " + ex.getMessage());
        }finally {
            if (c != null) c.close();
        }

        return returnList;
    }

    /**
     * Returns a default-constructed ConfiguracionSistema when no row has the id, so callers cannot
     * tell "missing" from a real row by null.
     */
    public ConfiguracionSistema getSystemConfigurationById(int idConfiguracion) throws  Exception{
        ConfiguracionSistema configuracionSistema = new ConfiguracionSistema();
        Cursor c = null;

        try{
            // The int is concatenated directly; for example, idConfiguracion 4 produces "WHERE id
            // = 4".
            String SQL = " SELECT " +
                    "\tid, " +
                    "        \tenabled," +
                    "\t\t\tvalor " +
                    "FROM configuracionSistema " +
                    "WHERE id = " + idConfiguracion;

            c = mDb.rawQuery(SQL,null);

            // If several rows share the id, only the first returned is used.
            if (c.moveToFirst())
            {
                configuracionSistema = new ConfiguracionSistema(c.getInt(c.getColumnIndex("id")),
                        (c.getInt(c.getColumnIndex("enabled")) == 1),
                        c.getString(c.getColumnIndex("valor"))
                );
            }
        }catch(Exception ex)
        {
            throw new Exception("Error en getSystemConfiguration(): " + ex.getMessage());
        }finally {
            if (c != null) c.close();
        }

        return configuracionSistema;
    }

    @Override
    public void updateSyncState( int newSyncState, int id) throws Exception {
        //No implementar.
    }
}
