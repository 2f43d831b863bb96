/*
 * Parses one user record from a JSON response and stores it, with its system settings, label
 * settings and permissions, through four database adapters: args[0] for the user, args[1] for
 * system settings, args[2] for label settings and args[3] for permissions. synchronize walks the
 * top-level object. It turns an expired "result" into UnauthorizedDeviceException and hands "data"
 * to readUser, which passes nested values to the smaller readers below. Each reader consumes
 * exactly the value the cursor sits on, so the streaming position stays aligned for its caller's
 * next name. A user marked deleted is parsed but nothing is written.
 */
package com.zaltara.synchronizationrequest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.zaltara.data_access.DBAdapterBase;
import com.zaltara.entities.ConfiguracionEtiqueta;
import com.zaltara.entities.ConfiguracionSistema;
import com.zaltara.entities.Layout;
import com.zaltara.entities.Permiso;
import com.zaltara.entities.Personal;
import com.zaltara.entities.Usuario;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.ArrayList;

public class SyncUser extends SynchronizationTask {

    public SyncUser(String urlPrefix, Context context, String deviceToken) {
        super(urlPrefix, context, deviceToken);
    }

    @Override
    protected boolean synchronize(JsonReader reader, DBAdapterBase... args) throws UnauthorizedDeviceException {
        try {
            Usuario user = null;

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // The key is matched case-insensitively; any other "result" value is read and
                // ignored, and parsing continues.
                if (name.equalsIgnoreCase("result")) {
                    String result = reader.nextString();
                    if("token-expired".equals(result))
                        throw new UnauthorizedDeviceException("token-expired");
                    else if ("session-expired".equals(result))
                        throw new UnauthorizedDeviceException("token-expired");
                } else if (name.equals("data")) {
                    user = readUser(reader);
                } else {
                    // skipValue consumes a whole unknown value, nested objects included, so the
                    // loop resumes at the next name.
                    reader.skipValue();
                }
            }
            reader.endObject();

            reader.close();

            // isDeleted reflects fechaBaja: any non-null value there sets it in readUser.
            if(!user.isDeleted()) {
                // System parameter 76 disabled: personal data comes from the device account
                if (!user.GetSystemConfigurationById(76).getEnabled()) {
                    //Get the user info from AccountManager...
                    AccountManager accountManager = AccountManager.get(this.context);
                    // The first account of this type is used; its user data replaces the names
                    // parsed from "personal" and adds the document fields.
                    Account account = accountManager.getAccountsByType("consumanrequest.com")[0];

                    String document = accountManager.getUserData(account, "document");
                    String documentType = accountManager.getUserData(account, "documentType");
                    String lastNames = accountManager.getUserData(account, "lastName");
                    String names = accountManager.getUserData(account, "names");
                    user.setApellidos_personal(lastNames);
                    user.setNombres_personal(names);
                    user.setDocumento(document);
                    user.setTipoDocumento(documentType);
                }

                // The transaction is opened on args[0] before any insert and is not committed
                // here, so every row below stays pending until the caller ends it.
                args[0].beginTransactionNonExclusive();
                args[0].insert(user);

                //Agregar las configuraciones...
                for (ConfiguracionSistema systemConfig : user.getSystemConfiguration())
                    args[1].insert(systemConfig);

                //Label configuration...
                args[2].insert(user.getLabelConfiguration());

                //Agregar permisos...
                for (Permiso permiso : user.getPermisos())
                    args[3].insert(permiso);
            }

            // Also reached for a deleted user, so true does not mean a row was inserted.
            return true;
        } catch (UnauthorizedDeviceException ex) {
            throw ex;
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" before logging.
            Log.e("SyncUser", String.valueOf(e.getMessage()));
            return false;
        }
    }

    /**
     * Expects the cursor on the "data" object and builds a Usuario from the keys it knows, matched
     * case-insensitively; other keys are skipped. Exceptions propagate to synchronize, which logs
     * them and returns false.
     */
    private Usuario readUser(JsonReader reader) throws Exception {
        try {
            reader.beginObject();
            Usuario user = new Usuario();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("id")) {
                    user.setId(reader.nextInt());
                } else if (name.equalsIgnoreCase("username")) {
                    user.setUser_name(reader.nextString());
                } else if (name.equalsIgnoreCase("password")) {
                    user.setPassword(reader.nextString());
                } else if (name.equalsIgnoreCase("personal")) {
                    // Only id, names and last names of the nested person are copied into the user.
                    Personal person = readStaff(reader);
                    user.setId_personal(person.getId());
                    user.setNombres_personal(person.getNombres());
                    user.setApellidos_personal(person.getApellidos());
                } else if (name.equalsIgnoreCase("fechaBaja")) {
                    // Only null-ness matters, not the value: {"fechaBaja": null} keeps the user,
                    // any date string marks it deleted. skipValue then consumes the value in both
                    // branches, the null included.
                    if(reader.peek() != JsonToken.NULL)
                        user.setDeleted(true);
                    else
                        user.setDeleted(false);
                    reader.skipValue();
                } else if(name.equalsIgnoreCase("autorizaSolicitud")) {
                    user.setPuedeAutorizar(reader.nextBoolean());
                } else if(name.equalsIgnoreCase("autorizaComprobante")) {
                    user.setCanAuthorizeReceipt(reader.nextBoolean());
                } else if(name.equalsIgnoreCase("puedeGenerarOT")) {
                    user.setCanGenerateWO(reader.nextBoolean());
                }
                else if(name.equalsIgnoreCase("empresa")) {
                    // A null company is consumed without calling the setter, so the user keeps
                    // whatever value it had.
                    if(reader.peek() != JsonToken.NULL)
                        user.setEmpresa(reader.nextString());
                    else
                        reader.skipValue();
                }
                else if (name.equalsIgnoreCase("permisos")) {
                    // The permission array is parsed element by element and may come back shorter
                    // than the JSON array.
                    user.setPermisos(readPermits(reader));
                }else if(name.equalsIgnoreCase("layout")) {
                    // A null layout is skipped so readLayout, which starts with beginObject, is
                    // only called on an object.
                    if(reader.peek() != JsonToken.NULL)
                        user.setLayout(readLayout(reader));
                    else
                        reader.skipValue();
                }else if(name.equalsIgnoreCase("configuracionSistema")) {
                    user.setSystemConfiguration(readSystemConfiguration(reader));
                }else if(name.equalsIgnoreCase("configuracionEtiqueta")) {
                    user.setLabelConfiguration(readLabelConfiguration(reader));
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            return user;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reads the nested person object, keeping id, names and lastName and skipping every other key.
     */
    private Personal readStaff(JsonReader reader) throws Exception {
        try {
            reader.beginObject();
            Personal personal = new Personal();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("id")) {
                    personal.setId(reader.nextInt());
                } else if (name.equalsIgnoreCase("names")) {
                    personal.setNombres(reader.nextString());
                } else if (name.equalsIgnoreCase("lastName")) {
                    personal.setApellidos(reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            return personal;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reads an array of permission objects and keeps only those whose parsed idOpcionMenu is above
     * zero. For example, [{"idOpcionMenu":5,"consultar":true},{"idOpcionMenu":0}] yields a single
     * permit for option 5 with consultar true.
     */
    private ArrayList<Permiso> readPermits(JsonReader reader) throws Exception {
        try {
            reader.beginArray();

            ArrayList<Permiso> items = new ArrayList<Permiso>();

            while(reader.hasNext()) {
                Permiso item = new Permiso();

                reader.beginObject();

                while(reader.hasNext()) {
                    String name = reader.nextName();

                    if(name.equalsIgnoreCase("idOpcionMenu")) {
                        item.setId_OpcionMenu(reader.nextInt());
                    } else if(name.equalsIgnoreCase("consultar")) {
                        item.setConsultar(reader.nextBoolean());
                    } else if(name.equalsIgnoreCase("modificar")) {
                        item.setModificar(reader.nextBoolean());
                    } else if(name.equalsIgnoreCase("insertar")) {
                        item.setInsertar(reader.nextBoolean());
                    } else if(name.equalsIgnoreCase("eliminar")) {
                        item.setEliminar(reader.nextBoolean());
                    } else {
                        reader.skipValue();
                    }
                }

                // The check runs after all keys of the element are read, so key order inside the
                // object does not matter.
                if(item.getId_OpcionMenu() > 0)
                    items.add(item);

                reader.endObject();
            }

            reader.endArray();

            return items;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The layout id is read as a string, unlike the integer ids elsewhere; a null description is
     * consumed without setting it.
     */
    private Layout readLayout(JsonReader reader) throws Exception {
        try {
            reader.beginObject();
            Layout layout = new Layout();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("id")) {
                    layout.setId(reader.nextString());
                } else if (name.equalsIgnoreCase("descripcion")) {
                    if(reader.peek() != JsonToken.NULL)
                        layout.setDescripcion(reader.nextString());
                    else
                        reader.skipValue();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            return layout;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reads the array of system parameters, keeping only entries whose idParametroSistema is above
     * zero. synchronize later looks one of them up through GetSystemConfigurationById.
     */
    private ArrayList<ConfiguracionSistema> readSystemConfiguration(JsonReader reader) throws Exception {
        try {
            reader.beginArray();

            ArrayList<ConfiguracionSistema> items = new ArrayList<ConfiguracionSistema>();

            while(reader.hasNext()) {
                reader.beginObject();

                ConfiguracionSistema item = new ConfiguracionSistema();

                while(reader.hasNext()) {
                    String name = reader.nextName();

                    if(name.equalsIgnoreCase("idParametroSistema")) {
                        item.setId_ParametroSistema(reader.nextInt());
                    } else if(name.equalsIgnoreCase("enabled")) {
                        item.setEnabled(reader.nextBoolean());
                    } else if(name.equalsIgnoreCase("valor") && reader.peek() != JsonToken.NULL) {
                        item.setValor(reader.nextString());
                    }else {
                        reader.skipValue();
                    }
                }

                reader.endObject();

                if(item.getId_ParametroSistema() > 0)
                    items.add(item);
            }

            reader.endArray();

            return items;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reads the label texts used for each entity name. The "layout" key here holds plain text,
     * unlike the user's "layout", which is an object handled by readLayout.
     */
    private ConfiguracionEtiqueta readLabelConfiguration(JsonReader reader) throws Exception {
        try {
            reader.beginObject();
            ConfiguracionEtiqueta labelConfig = new ConfiguracionEtiqueta();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("equipo")) {
                    labelConfig.setEquipoLabel(reader.nextString());
                } else if (name.equalsIgnoreCase("equipos")) {
                    labelConfig.setEquiposLabel(reader.nextString());
                } else if (name.equalsIgnoreCase("planta")) {
                    labelConfig.setPlantaLabel(reader.nextString());
                } else if (name.equalsIgnoreCase("sector")) {
                    labelConfig.setSectorLabel(reader.nextString());
                } else if (name.equalsIgnoreCase("ubicacion")) {
                    labelConfig.setUbicacionLabel(reader.nextString());
                } else if (name.equalsIgnoreCase("grupoFuncional")) {
                    labelConfig.setGrupoFuncionalLabel(reader.nextString());
                } else if (name.equalsIgnoreCase("layout")) {
                    labelConfig.setLayoutLabel(reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            return labelConfig;
        } catch (Exception e) {
            throw e;
        }
    }
}
