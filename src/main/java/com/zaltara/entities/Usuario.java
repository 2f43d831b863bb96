/*
 * Holds one user account with its staff link, names, contact and document data, group, permission
 * flags, menu permissions and system configuration. Only part of it crosses a Parcel:
 * writeToParcel writes the Entidad id, user_name, password, staffId, both name fields, groupId,
 * puedeAutorizar as a byte, empresa and a trailing 0. The Parcel constructor reads that same
 * sequence back. The two lookup methods search permisos and systemConfiguration, which must first
 * be filled through their setters.
 */
package com.zaltara.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Usuario extends Entidad implements Parcelable
{

	private String user_name ;
	private String password;
	private String telephone;
	private String mail;
    private String documentType;
    private String document;
    /**
     * puedeAutorizar, isDeleted, canAuthorizeReceipt and canGenerateWO are Boolean objects that
     * stay null until set, while isAdministrator is a primitive that defaults to false.
     */
    private Boolean puedeAutorizar;
	private int staffId;
	private String lastName;
	private String names;
	private Layout layout;
    private String empresa;
    private int groupId;
    private Boolean isDeleted;
    private Boolean canAuthorizeReceipt;
    private Boolean canGenerateWO;
    private boolean isAdministrator;
    /**
     * transient keeps permisos and systemConfiguration out of Java serialization. They are not
     * parcelled either, so they exist only on the instance where they were set.
     */
    private transient ArrayList<Permiso> permisos;
    private transient ArrayList<ConfiguracionSistema> systemConfiguration;
	private ConfiguracionEtiqueta labelConfiguration;

	public int getId_grupo() {
		return groupId;
	}

	public void setId_grupo(int id_grupo) {
		this.groupId = id_grupo;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getId_personal() {
		return staffId;
	}

	public void setId_personal(int id_personal) {
		this.staffId = id_personal;
	}

	public String getApellidos_personal() {
		return lastName;
	}

	public void setApellidos_personal(String apellidos_personal) {
		this.lastName = apellidos_personal;
	}

	public String getNombres_personal() {
		return names;
	}

	public void setNombres_personal(String nombres_personal) {
		this.names = nombres_personal;
	}

    public void setLayout(Layout layout) {
    this.layout = layout;
    }

    public Layout getLayout() {
    return this.layout;
    }

    public String getEmail() {
        return mail;
    }

    public void setEmail(String mail) {
        this.mail = mail;
    }

    public String getTipoDocumento() {
        return documentType;
    }

    public void setTipoDocumento(String tipoDocumento) {
        this.documentType = tipoDocumento;
    }

    public String getDocumento() {
        return document;
    }

    public void setDocumento(String documento) {
        this.document = documento;
    }

    public String getTelefono() {
        return telephone;
    }

    public void setTelefono(String telefono) {
        this.telephone = telefono;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

	public ConfiguracionEtiqueta getLabelConfiguration()
	{
		return labelConfiguration;
	}

	public void setLabelConfiguration(ConfiguracionEtiqueta labelConfiguration) {
		this.labelConfiguration = labelConfiguration;
	}

	public Usuario() {
    }

    /**
     * Sets only the id held in Entidad; every other field keeps its default.
     */
    public Usuario(int idUsuario) {
        super.setId(idUsuario);
    }

    /**
     * Must read in exactly the order writeToParcel writes, ending with the trailing int. Contact
     * and document data, layout, the flags other than puedeAutorizar, permisos,
     * systemConfiguration and labelConfiguration are not carried and stay at their defaults.
     */
    public Usuario(Parcel parc) {
        super.setId(parc.readInt());
        user_name = parc.readString();
        password = parc.readString();
        staffId = parc.readInt();
        lastName = parc.readString();
        names = parc.readString();
        groupId = parc.readInt();
        // Any nonzero byte reads as true, so after a round trip puedeAutorizar is never null.
        puedeAutorizar = (parc.readByte() != 0);
        empresa = parc.readString();

        // writeToParcel writes 0 here, so no Parametro follows. The Parametro built here is not
        // stored anywhere.
        if(parc.readInt() > 0)
        {
            Parametro aux = new Parametro();
            aux.setId(parc.readInt());
            aux.setDescripcion(parc.readString());
        }

    }

    public Boolean getPuedeAutorizar() {
        return puedeAutorizar;
    }

    public void setPuedeAutorizar(Boolean puedeAutorizar) {
        this.puedeAutorizar = puedeAutorizar;
    }

    @Override
	public int describeContents()
    {
        return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(super.getId());
        dest.writeString(user_name);
        dest.writeString(password);
        dest.writeInt(staffId);
        dest.writeString(lastName);
        dest.writeString(names);
        dest.writeInt(groupId);
        // A puedeAutorizar never set is written as false.
        dest.writeByte((byte) (Boolean.TRUE.equals(puedeAutorizar) ? 1 : 0));
        dest.writeString(empresa);
        // The reader skips its optional id-and-description block whenever this int is 0 or less.
        dest.writeInt(0);
	}

	public static final Parcelable.Creator<Usuario> CREATOR = new Parcelable.Creator<Usuario>()
    {

		@Override
		public Usuario createFromParcel(Parcel source) {
			return new Usuario(source);
		}

		@Override
		public Usuario[] newArray(int size) {
			return new Usuario[size];
		}
	};

    public void setDeleted(boolean deleted) {
        this.isDeleted = deleted;
    }

    /**
     * False if setDeleted has never been called.
     */
    public boolean isDeleted() {
        return Boolean.TRUE.equals(this.isDeleted);
    }

    public Boolean getCanAuthorizeReceipt() {
        return canAuthorizeReceipt;
    }

    public void setCanAuthorizeReceipt(Boolean canAuthorizeReceipt) {
        this.canAuthorizeReceipt = canAuthorizeReceipt;
    }

    public Boolean getCanGenerateWO() {
        return canGenerateWO;
    }

    public void setCanGenerateWO(Boolean canGenerateWO) {
        this.canGenerateWO = canGenerateWO;
    }

    /**
     * Boxes the primitive isAdministrator, so it never returns null.
     */
    public Boolean getEsAdministrador() {
        return isAdministrator;
    }

    /**
     * The argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setEsAdministrador(Boolean esAdministrador) {
        isAdministrator = esAdministrador;
    }

    public ArrayList<Permiso> getPermisos()
    {
        return permisos;
    }

    public void setPermisos(ArrayList<Permiso> permisos) {
        this.permisos = permisos;
    }

    public ArrayList<ConfiguracionSistema> getSystemConfiguration()
    {
        return systemConfiguration;
    }

    public void setSystemConfiguration(ArrayList<ConfiguracionSistema> systemConfiguration) {
        this.systemConfiguration = systemConfiguration;
    }

    /**
     * Scans permisos in order and returns the first Permiso whose getId_OpcionMenu equals
     * idOpcionMenu, or null when none matches. permisos must be set first, because the loop
     * dereferences it.
     */
    public Permiso GetPermisoByIdOpcionMenu(int idOpcionMenu)
    {
        for (Permiso permiso : permisos)
        {
            if (permiso.getId_OpcionMenu() == idOpcionMenu)
                return permiso;
        }
        return null;
    }

    /**
     * Same pattern over systemConfiguration, matching getId_ParametroSistema against id. It
     * returns null when none matches and needs the list set beforehand.
     */
    public ConfiguracionSistema GetSystemConfigurationById(int id)
    {
        for (ConfiguracionSistema cs: systemConfiguration)
        {
            if(cs.getId_ParametroSistema() == id)
                return cs;
        }
        return  null;
    }
}
