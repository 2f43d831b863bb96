/*
 * Maps Usuario objects to rows of the SQLite "usuario" table through the mDb handle inherited from
 * DBAdapterBase, and reads them back. Writes turn boolean permission flags into 1 or 0. Reads turn
 * them back and force three of those flags true for the user whose id is 1. getUsuario and
 * getUsuarioClaims read only the first row the table returns, while getUsuarioById looks up one id
 * and joins parameter descriptions. Both getUsuarioById and getUsuario also attach permissions
 * from PermisoDBAdapter. Every failure is rethrown as a plain Exception carrying only the original
 * message.
 */
package com.zaltara.data_access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltara.entities.Usuario;

import java.util.ArrayList;

public class UserDBAdapter extends DBAdapterBase {

    public UserDBAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    public void insert(Object... args) throws Exception {
        try {
            Usuario usuario = (Usuario) args[0];
            ContentValues values = new ContentValues();
            values.put("id", usuario.getId());
            values.put("user_name", usuario.getUser_name());
            values.put("password", usuario.getPassword());
            values.put("id_personal", usuario.getId_personal());
            values.put("nombres_personal", usuario.getNombres_personal());
            values.put("apellidos_personal", usuario.getApellidos_personal());
            values.put("id_grupo", usuario.getId_grupo());
            values.put("puedeAutorizar", usuario.getPuedeAutorizar() ? 1 : 0);
            values.put("puedeAutorizarComprobante", usuario.getCanAuthorizeReceipt() ? 1 : 0);
            values.put("puedeGenerarOT", usuario.getCanGenerateWO() ? 1 : 0);
            values.put("esAdministrador", usuario.getEsAdministrador() ? 1 : 0);
            values.put("email", usuario.getEmail());
            values.put("telefono", usuario.getTelefono());

            // A null or empty document type is stored as SQL NULL, so both read back the same way.
            // update writes the getter value as it is, so an empty string written by update stays
            // empty.
            if(usuario.getTipoDocumento() != null && !usuario.getTipoDocumento().isEmpty()){
                values.put("tipoDocumento", usuario.getTipoDocumento());
            }else{
                values.putNull("tipoDocumento");
            }
            if(usuario.getDocumento() != null && !usuario.getDocumento().isEmpty()){
                values.put("documento", usuario.getDocumento());
            }else{
                values.putNull("documento");
            }
            values.put("empresa", usuario.getEmpresa());

            // The row id that insert returns is not used, so the caller gets no id back.
            mDb.insert("usuario", null, values);
        } catch (Exception ex) {
            throw new Exception("Error en insertarUsuario: " + ex.getMessage());
        }
    }

    /**
     * Rewrites every mapped column of the row whose id equals usuario.getId(). The id column
     * itself is not in the values. If no row has that id, nothing changes and no exception is
     * thrown.
     */
    public void update(Usuario usuario) throws Exception {
        try {
            ContentValues values = new ContentValues();
            values.put("user_name", usuario.getUser_name());
            values.put("password", usuario.getPassword());
            values.put("id_personal", usuario.getId_personal());
            values.put("nombres_personal", usuario.getNombres_personal());
            values.put("apellidos_personal", usuario.getApellidos_personal());
            values.put("email", usuario.getEmail());
            values.put("telefono", usuario.getTelefono());
            values.put("tipoDocumento", usuario.getTipoDocumento());
            values.put("documento", usuario.getDocumento());
            values.put("id_grupo", usuario.getId_grupo());
            values.put("puedeAutorizar", usuario.getPuedeAutorizar() ? 1 : 0);
            values.put("puedeAutorizarComprobante", usuario.getCanAuthorizeReceipt() ? 1 : 0);
            values.put("puedeGenerarOT", usuario.getCanGenerateWO() ? 1 : 0);
            values.put("esAdministrador", usuario.getEsAdministrador() ? 1 : 0);
            values.put("empresa", usuario.getEmpresa());

            mDb.update("usuario", values, "id=" + usuario.getId(), null);
        } catch (Exception ex) {
            throw new Exception("Error en updateUsuario: " + ex.getMessage());
        }
    }

    @Override
    public void delete(Integer id) throws Exception {
        try {
            mDb.delete("usuario", "id=" + id, null);
        } catch (Exception ex) {
            throw new Exception("Error en deleteUsuario: " + ex.getMessage());
        }
    }

    @Override
    public void cleanTable() throws Exception {
        try {
            // An empty where clause makes SQLiteDatabase.delete remove every row of the table.
            mDb.delete("usuario", "", null);
        } catch (Exception ex) {
            throw new Exception("Error en CleanTableUsuario: " + ex.getMessage());
        }
    }

    /**
     * Returns an open cursor over id, user_name, password and id_personal, sorted by id. The
     * caller owns it and must close it.
     */
    public Cursor getAllUsers() {
        return mDb.query("usuario", new String[]{"id",
                        "user_name",
                        "password",
                        "id_personal"},
                null, null, null, null,
                "id");
    }

    /**
     * Returns null when no row has the id. A null id fails at toString and is rethrown wrapped.
     */
    public Usuario getUsuarioById(Integer id) throws Exception {
        Usuario usuario = null;
        Cursor c = null;
        try {
            String[] filterArgs = new String[]{id.toString()};
            // The LEFT OUTER JOINs keep the user row even when planta, sector, ubicacion or grupo
            // funcional have no matching parametro row. In that case the joined descriptions come
            // back NULL.
            String sql = " SELECT " +
                    "\tu.id, " +
                    "        \tu.user_name," +
                    "\t\t\tu.password," +
                    "\t\t\tu.id_personal," +
                    "\t\t\tu.nombres_personal," +
                    "\t\t\tu.apellidos_personal," +
                    "\t\t\tu.id_grupo, " +
                    "\t\t\tu.id_planta, " +
                    "\t\t\tu.id_sector, " +
                    "\t\t\tu.id_ubicacion, " +
                    "\t\t\tu.id_grupoFuncional, " +
                    "\t\t\tp.descripcion as planta, " +
                    "\t\t\tsc.descripcion as sector, " +
                    "\t\t\tub.descripcion as ubicacion, " +
                    "\t\t\tgf.descripcion as grupoFuncional, " +
                    "\t\t\tu.puedeAutorizar, " +
                    "\t\t\tu.puedeAutorizarComprobante, " +
                    "\t\t\tu.puedeGenerarOT, " +
                    "\t\t\tu.empresa, " +
                    "\t\t\tu.esAdministrador " +
                    " FROM usuario u " +
                    " LEFT OUTER JOIN parametro p ON u.id_planta = p.id " +
                    " LEFT OUTER JOIN parametro sc ON u.id_sector = sc.id " +
                    " LEFT OUTER JOIN parametro ub ON u.id_ubicacion = ub.id " +
                    " LEFT OUTER JOIN parametro gf ON u.id_grupoFuncional = gf.id " +
                    " WHERE u.id = ? ";
            c = mDb.rawQuery(sql, filterArgs);

            // Only the first matching row is mapped.
            if (c.moveToFirst()) {
                usuario = new Usuario();
                usuario.setId(c.getInt(c.getColumnIndex("id")));
                usuario.setUser_name(c.getString(c.getColumnIndex("user_name")));
                usuario.setPassword(c.getString(c.getColumnIndex("password")));
                usuario.setId_personal(c.getInt(c.getColumnIndex("id_personal")));
                usuario.setNombres_personal(c.getString(c.getColumnIndex("nombres_personal")));
                usuario.setApellidos_personal(c.getString(c.getColumnIndex("apellidos_personal")));
                usuario.setId_grupo(c.getInt(c.getColumnIndex("id_grupo")));
                // The user with id 1 always gets these permissions
                usuario.setPuedeAutorizar((c.getInt(c.getColumnIndex("puedeAutorizar")) == 1) || usuario.getId() == 1);
                usuario.setCanAuthorizeReceipt((c.getInt(c.getColumnIndex("puedeAutorizarComprobante")) == 1) || usuario.getId() == 1);
                usuario.setCanGenerateWO((c.getInt(c.getColumnIndex("puedeGenerarOT")) == 1) || usuario.getId() == 1);
                usuario.setEmpresa(c.getString(c.getColumnIndex("empresa")));
                // Unlike the three flags above, administrator status comes only from the stored
                // column, with no exception for id 1.
                usuario.setEsAdministrador((c.getInt(c.getColumnIndex("esAdministrador")) == 1) ? true : false);

                // The permission adapter is built on the same context. getPermisosUsuario is
                // called without this user's id.
                PermisoDBAdapter permisoDBAdapter = new PermisoDBAdapter(super.mCtx);

                usuario.setPermisos(permisoDBAdapter.getPermisosUsuario());
            }
        } catch (Exception ex) {
            throw new Exception("Error en getUsuarioById(): " + ex.getMessage());
        } finally {
            // The cursor is closed in finally, so it is released on success, on no match and on a
            // mapping error alike.
            if (c != null) {
                c.close();
            }
        }
        return usuario;
    }

    /**
     * Reads the first row the table returns, with no WHERE or ORDER BY, and maps it with the
     * contact and document fields. Any further rows are ignored, and the result is null when the
     * table is empty.
     */
    public Usuario getUsuario() throws Exception {
        Usuario usuario = null;
        Cursor c = null;
        try {
            String sql = " SELECT " +
                    "\tu.id, " +
                    "        \tu.user_name," +
                    "\t\t\tu.password," +
                    "\t\t\tu.id_personal," +
                    "\t\t\tu.nombres_personal," +
                    "\t\t\tu.apellidos_personal," +
                    "\t\t\tu.email," +
                    "\t\t\tu.telefono," +
                    "    \t\tu.tipoDocumento," +
                    "  \t\t\tu.documento," +
                    "\t\t\tu.id_grupo, " +
                    "\t\t\tu.puedeAutorizar, " +
                    "\t\t\tu.puedeAutorizarComprobante, " +
                    "\t\t\tu.puedeGenerarOT, " +
                    "\t\t\tu.empresa," +
                    "            u.esAdministrador" +
                    " FROM usuario u ";
            c = mDb.rawQuery(sql, null);

            if (c.moveToFirst()) {
                usuario = new Usuario();
                usuario.setId(c.getInt(c.getColumnIndex("id")));
                usuario.setUser_name(c.getString(c.getColumnIndex("user_name")));
                usuario.setPassword(c.getString(c.getColumnIndex("password")));
                usuario.setId_personal(c.getInt(c.getColumnIndex("id_personal")));
                usuario.setNombres_personal(c.getString(c.getColumnIndex("nombres_personal")));
                usuario.setApellidos_personal(c.getString(c.getColumnIndex("apellidos_personal")));
                usuario.setId_grupo(c.getInt(c.getColumnIndex("id_grupo")));
                // As in getUsuarioById, id 1 gets the three authorization flags whatever the
                // columns hold.
                usuario.setPuedeAutorizar((c.getInt(c.getColumnIndex("puedeAutorizar")) == 1) || usuario.getId() == 1);
                usuario.setCanAuthorizeReceipt((c.getInt(c.getColumnIndex("puedeAutorizarComprobante")) == 1) || usuario.getId() == 1);
                usuario.setCanGenerateWO((c.getInt(c.getColumnIndex("puedeGenerarOT")) == 1) || usuario.getId() == 1);
                usuario.setEmpresa(c.getString(c.getColumnIndex("empresa")));
                usuario.setEsAdministrador((c.getInt(c.getColumnIndex("esAdministrador")) == 1) ? true : false);
                usuario.setDocumento(c.getString(c.getColumnIndex("documento")));
                usuario.setTipoDocumento(c.getString(c.getColumnIndex("tipoDocumento")));
                usuario.setEmail(c.getString(c.getColumnIndex("email")));
                usuario.setTelefono(c.getString(c.getColumnIndex("telefono")));

                PermisoDBAdapter permisoDBAdapter = new PermisoDBAdapter(super.mCtx);

                usuario.setPermisos(permisoDBAdapter.getPermisosUsuario());
            }
        } catch (Exception ex) {
            throw new Exception("Error en getUsuarioById(): " + ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return usuario;
    }

    /**
     * Same first-row read as getUsuario but over SELECT *. Permissions are not loaded, so the
     * returned Usuario keeps whatever default its permission list has.
     */
    public Usuario getUsuarioClaims() throws Exception {
        Usuario usuario = null;
        Cursor c = null;
        try {
            String sql = " SELECT * FROM usuario " ;
            c = mDb.rawQuery(sql, null);

            if (c.moveToFirst()) {
                usuario = new Usuario();
                usuario.setId(c.getInt(c.getColumnIndex("id")));
                usuario.setUser_name(c.getString(c.getColumnIndex("user_name")));
                usuario.setPassword(c.getString(c.getColumnIndex("password")));
                usuario.setId_personal(c.getInt(c.getColumnIndex("id_personal")));
                usuario.setNombres_personal(c.getString(c.getColumnIndex("nombres_personal")));
                usuario.setApellidos_personal(c.getString(c.getColumnIndex("apellidos_personal")));
                usuario.setId_grupo(c.getInt(c.getColumnIndex("id_grupo")));
                usuario.setPuedeAutorizar((c.getInt(c.getColumnIndex("puedeAutorizar")) == 1) || usuario.getId() == 1);
                usuario.setCanAuthorizeReceipt((c.getInt(c.getColumnIndex("puedeAutorizarComprobante")) == 1) || usuario.getId() == 1);
                usuario.setCanGenerateWO((c.getInt(c.getColumnIndex("puedeGenerarOT")) == 1) || usuario.getId() == 1);
                usuario.setEmpresa(c.getString(c.getColumnIndex("empresa")));
                usuario.setEsAdministrador((c.getInt(c.getColumnIndex("esAdministrador")) == 1) ? true : false);
                usuario.setTipoDocumento(c.getString(c.getColumnIndex("tipoDocumento")));
                usuario.setDocumento(c.getString(c.getColumnIndex("documento")));
                usuario.setTelefono(c.getString(c.getColumnIndex("telefono")));
                usuario.setEmail(c.getString(c.getColumnIndex("email")));
            }
        } catch (Exception ex) {
            throw new Exception("Error en getUsuarioById(): " + ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return usuario;
    }

    @Override
    public ArrayList<Object> selectAllNoSync() throws Exception {
        return null;
    }

    @Override
    public void updateSyncState(int idServidor, int idMovil) throws Exception { }
}
