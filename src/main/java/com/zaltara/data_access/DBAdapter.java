/*
 * Defines the local SQLite schema at version 8 and gives out a writable connection to it. The
 * nested helper creates every table from the string constants on a first install, steps older
 * files forward one version at a time in onUpgrade, and turns on write-ahead logging on each open.
 * A caller constructs the adapter, calls open() before cleanTables(), and calls close() when done;
 * DBAdapterBase uses the separate singleton helper instead.
 */
package com.zaltara.data_access;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter {

	public static final String DATABASE_NAME = "ConsuManRequestDB";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; a higher value makes it
	 * call onUpgrade with the stored value, so raising it to 9 needs a case 8 step at the end of
	 * that switch.
	 */
	public static final int DATABASE_VERSION = 8;

	private DatabaseHelper DBHelper;
	/**
	 * Set only by open(); until then cleanTables() reaches a null reference, and the resulting
	 * NullPointerException comes back wrapped by its catch.
	 */
	private SQLiteDatabase db;
	private final Context context;

	public DBAdapter(Context ctx) {
		this.context = ctx;
		// Each adapter holds its own helper, so close() closes only the connection that this
		// adapter's open() gave out.
		DBHelper = new DatabaseHelper(context);
	}

	// ///////////////////////////////////////////////////////////////////////
	// Helper Classes:
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Helper class which handles database creation and upgrading. Used to
	 * handle low level database access.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Shared by DBAdapterBase subclasses; it is a different object from the helper each
		 * DBAdapter builds in its constructor.
		 */
		private static DatabaseHelper sInstance;

		/* returns a singleton helper */
		public static synchronized DatabaseHelper getInstance(Context context) {
			// Because the method is synchronized, concurrent first calls build only one helper,
			// and storing the application context keeps this static reference from holding
			// whatever context was passed in.
			if (sInstance == null)
				sInstance = new DatabaseHelper(context.getApplicationContext());
			return sInstance;
		}

		private DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			// Runs only when the file has no schema yet, and onUpgrade is then skipped, so these
			// constants must already contain every column the upgrade steps add.
			_db.execSQL(CREATE_TABLE_USUARIO);
			_db.execSQL(CREATE_TABLE_PARAMETRO);
			_db.execSQL(CREATE_TABLE_EQUIPO);
			_db.execSQL(CREATE_TABLE_PERSONAL);
			_db.execSQL(CREATE_TABLE_SOLICITUD);
			_db.execSQL(CREATE_TABLE_ADJUNTOS);
			_db.execSQL(CREATE_TABLE_PERMISO);
			_db.execSQL(CREATE_TABLE_CONFIGURACIONSISTEMA);
			_db.execSQL(CREATE_TABLE_WORK_REQUEST_STATE);
			_db.execSQL(CREATE_TABLE_WORK_REQUEST_SOLUTION_COMMENT);
			_db.execSQL(CREATE_TABLE_CONFIGURACION_ETIQUETA);
			_db.execSQL(CREATE_TABLE_LAYOUT);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
			// Each case falls through so every later migration step is applied too
			switch (oldVersion) {
			// Example: a file at version 5 enters at case 5 and runs cases 5, 6 and 7, adding
			// guid, associatedVoucherId and tipo_entidad_original, which brings it to version 8.
			case 1:
				_db.execSQL("ALTER TABLE Usuario ADD tipoDocumento TEXT NULL");
				_db.execSQL("ALTER TABLE Usuario ADD documento TEXT NULL");
				_db.execSQL("ALTER TABLE Usuario ADD email TEXT NULL");
				_db.execSQL("ALTER TABLE Usuario ADD telefono TEXT NULL");
				_db.execSQL("ALTER TABLE Usuario ADD id_sector INTEGER NULL");
				_db.execSQL("ALTER TABLE Usuario ADD id_ubicacion INTEGER NULL");
				_db.execSQL("ALTER TABLE Usuario ADD id_grupoFuncional INTEGER NULL");
				// SQLite rejects adding a NOT NULL column without a non-null default, so rows from
				// before version 2 take 0.
				_db.execSQL("ALTER TABLE solicitud_reparacion ADD id_usuario INTEGER NOT NULL DEFAULT 0");
				_db.execSQL("ALTER TABLE solicitud_reparacion ADD rating_conformidad FLOAT NULL");
				_db.execSQL("ALTER TABLE solicitud_reparacion ADD fecha_planificada TEXT NULL");
				// The table is created as version 2 had it, without layout, which the version-4
				// step adds; IF NOT EXISTS lets the step run more than once.
				_db.execSQL("CREATE TABLE IF NOT EXISTS configuracionEtiqueta(equipo TEXT NULL, equipos TEXT NULL,"
						+ " planta TEXT NULL, sector TEXT NULL, ubicacion TEXT NULL, grupoFuncional TEXT NULL)");
			case 2:
				_db.execSQL("ALTER TABLE solicitud_reparacion ADD observacion_autorizacion TEXT NULL");
			case 3:
				// Uses the current layout definition; its IF NOT EXISTS makes this a no-op when
				// the table is already present.
				_db.execSQL(CREATE_TABLE_LAYOUT);
				// SQLite matches table names without regard to case, so usuario here and Usuario
				// above name the same table.
				_db.execSQL("ALTER TABLE usuario ADD id_layout UNIQUEIDENTIFIER NULL");
				_db.execSQL("ALTER TABLE equipo ADD id_layout UNIQUEIDENTIFIER NULL");
				_db.execSQL("ALTER TABLE solicitud_reparacion ADD id_layout UNIQUEIDENTIFIER NULL");
				_db.execSQL("ALTER TABLE configuracionEtiqueta ADD layout UNIQUEIDENTIFIER NULL");
			case 4:
				_db.execSQL("ALTER TABLE adjunto ADD id INTEGER");
				_db.execSQL("ALTER TABLE solicitud_reparacion ADD managerId INTEGER NULL");
			case 5:
				_db.execSQL("ALTER TABLE solicitud_reparacion ADD guid UNIQUEIDENTIFIER NULL");
			case 6:
				_db.execSQL("ALTER TABLE solicitud_reparacion ADD associatedVoucherId INTEGER NULL");
			case 7:
				_db.execSQL("ALTER TABLE Adjunto ADD tipo_entidad_original INTEGER NULL");
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// enableWriteAheadLogging exists only from Honeycomb on, so older devices skip it;
			// with it on, reads can run while another connection writes.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				try {
					db.enableWriteAheadLogging();
				} catch (Exception e) {
					// A failure here is only logged and the open still completes; String.valueOf
					// turns a null message into text so Log.e gets a value.
					Log.e("onOpen", String.valueOf(e.getMessage()));
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Public methods:
	// ///////////////////////////////////////////////////////////////////////

	// ---opens the database---
	public DBAdapter open() throws SQLException {
		// The first call on this helper may run onCreate or onUpgrade, and then onOpen, before
		// returning; returning this lets a caller write new DBAdapter(ctx).open().
		db = DBHelper.getWritableDatabase();
		return this;
	}

	// ---closes the database---
	public void close() {
		// Closes the connection held by this adapter's helper; db still points at it afterwards,
		// so open() must be called again before cleanTables().
		DBHelper.close();
	}

	/**
	 * Fresh installs get these columns directly, while older files reach them through onUpgrade,
	 * so a new column belongs both here and in a new upgrade step.
	 */
	private static final String CREATE_TABLE_USUARIO = "CREATE TABLE IF NOT EXISTS usuario("
			+ "id INTEGER PRIMARY KEY,"
			+ "user_name TEXT NOT NULL,"
			+ "password TEXT NOT NULL,"
			+ "id_personal INTEGER NOT NULL,"
			+ "nombres_personal TEXT NOT NULL,"
			+ "apellidos_personal TEXT NOT NULL,"
			+ "documento TEXT NULL,"
			+ "email TEXT NULL,"
			+ "telefono TEXT NULL,"
			+ "tipoDocumento TEXT NULL,"
			+ "id_grupo INTEGER NOT NULL,"
			+ "id_planta INTEGER NULL,"
			+ "id_sector INTEGER NULL,"
			+ "id_ubicacion INTEGER NULL,"
			+ "id_grupoFuncional INTEGER NULL,"
			+ "puedeAutorizar INTEGER NULL,"
			+ "puedeAutorizarComprobante INTEGER NULL,"
			+ "puedeGenerarOT INTEGER NULL,"
			+ "empresa TEXT NULL,"
			+ "id_layout UNIQUEIDENTIFIER NULL,"
			+ "esAdministrador INTEGER NOT NULL );";

	/**
	 * Empties the same twelve tables that onCreate builds; an empty where clause makes
	 * SQLiteDatabase.delete remove every row.
	 */
	public void cleanTables() throws Exception {
		try {
			// The deletes are not wrapped in a transaction, so if one throws, the tables before it
			// stay emptied and the later ones keep their rows.
			db.delete("usuario", "", null);
			db.delete("parametro", "", null);
			db.delete("equipo", "", null);
			db.delete("personal", "", null);
			db.delete("solicitud_reparacion", "", null);
			db.delete("Adjunto", "", null);
			db.delete("permiso", "", null);
			db.delete("configuracionSistema", "", null);
			db.delete("work_request_state", "", null);
			db.delete("work_request_solution_comment", "", null);
			db.delete("configuracionEtiqueta", "", null);
			db.delete("layout", "", null);
		} catch (Exception ex) {
			// Only the message survives the rethrow; the original exception and its stack trace
			// are not attached.
			throw new Exception("Error en CleanTables: " + ex.getMessage());
		}
	}

	private static final String CREATE_TABLE_PARAMETRO = "CREATE TABLE IF NOT EXISTS parametro("
			+ "id INTEGER PRIMARY KEY,"
			+ "tipo TEXT NOT NULL,"
			+ "descripcion TEXT NOT NULL,"
			+ "parametro1 TEXT NULL,"
			+ "parametro2 TEXT NULL,"
			+ "parametro3 TEXT NULL,"
			+ "parametro4 TEXT NULL);";

	private static final String CREATE_TABLE_EQUIPO = "CREATE TABLE IF NOT EXISTS equipo("
			+ "id INTEGER PRIMARY KEY,"
			+ "id_tipo_equipo INTEGER NULL,"
			+ "clave TEXT NOT NULL,"
			+ "descripcion TEXT NOT NULL,"
			+ "id_planta INTEGER NOT NULL,"
			+ "descripcion_planta TEXT NOT NULL,"
			+ "id_sector INTEGER NOT NULL,"
			+ "descripcion_sector TEXT NOT NULL,"
			+ "id_ubicacion INTEGER NOT NULL,"
			+ "descripcion_ubicacion TEXT NOT NULL,"
			+ "descripcion_grupo_funcional TEXT NOT NULL,"
			+ "id_grupo_funcional INTEGER NOT NULL,"
			+ "id_estado INTEGER NULL,"
			+ "descripcion_estado TEXT NULL,"
			+ "latitud NUMERIC NULL, "
			+  "id_layout UNIQUEIDENTIFIER NULL,"
			+ "longitud NUMERIC NULL);";

	/**
	 * No key column is declared, so the table can hold any number of rows, duplicates included.
	 */
	private static final String CREATE_TABLE_CONFIGURACION_ETIQUETA = " CREATE TABLE IF NOT EXISTS configuracionEtiqueta("
			+ "equipo TEXT NULL,"
			+ "equipos TEXT NULL,"
			+ "planta TEXT NULL,"
			+ "sector TEXT NULL,"
			+ "ubicacion TEXT NULL,"
			+ "grupoFuncional TEXT NULL,"
            + "layout TEXT NULL);";

	// Permisos para la aplicacion
	private static final String CREATE_TABLE_PERMISO = " CREATE TABLE IF NOT EXISTS permiso("
			+ "idOpcionMenu INTEGER PRIMARY KEY,"
			+ "consultar INTEGER NOT NULL,"
			+ "modificar INTEGER NOT NULL,"
			+ "insertar INTEGER NOT NULL,"
			+ "eliminar INTEGER NOT NULL );";

	// Varibles para configuración General del Sistema
	private static final String CREATE_TABLE_CONFIGURACIONSISTEMA = " CREATE TABLE IF NOT EXISTS configuracionSistema("
			+ "id INTEGER PRIMARY KEY," + "enabled INTEGER NOT NULL," + "valor TEXT NULL );";

	// Variables para configuración de Jerarquia en entidades
	private static final String CREATE_TABLE_LAYOUT = " CREATE TABLE IF NOT EXISTS layout("
			+ "id UNIQUEIDENTIFIER NOT NULL, "
			+ "descripcion TEXT NULL,"
			+ "parent TEXT NULL,"
			+ "nivel INTEGER NULL,"
			+ "secuencia INTEGER NULL,"
			+ "path TEXT NULL);";

	/**
	 * id is the INTEGER PRIMARY KEY, so it aliases the rowid, and SQLite assigns one when an
	 * insert leaves it null.
	 */
	private static final String CREATE_TABLE_PERSONAL = "CREATE TABLE IF NOT EXISTS personal("
			+ "id INTEGER PRIMARY KEY,"
			+ "id_tipo INTEGER NULL,"
			+ "clave TEXT NOT NULL,"
			+ "descripcion TEXT NOT NULL);";

	/**
	 * numero, id_solicitante, id_usuario, fecha_generacion, fecha_requerida and id_equipo are NOT
	 * NULL with no defaults, so every insert must supply them.
	 */
	private static final String CREATE_TABLE_SOLICITUD = "CREATE TABLE IF NOT EXISTS solicitud_reparacion ("
			+ "id INTEGER PRIMARY KEY,"
			+ "id_planta INTEGER NULL,"
			+ "fecha_alta TEXT NOT NULL,"
			+ "fecha_baja TEXT NULL,"
			+ "numero INTEGER NOT NULL,"
			+ "id_solicitante INTEGER NOT NULL,"
			+ "id_usuario INTEGER NOT NULL,"
			+ "fecha_generacion TEXT NOT NULL,"
			+ "fecha_planificada TEXT NULL,"
			+ "fecha_requerida TEXT NOT NULL,"
			+ "id_equipo INTEGER NOT NULL,"
			+ "sync_state INTEGER NULL,"
			+ "idOT INTEGER NULL,"
			+ "id_nivel_urgencia INTEGER NULL,"
			+ "observacion TEXT NULL,"
			+ "conforme INTEGER NULL,"
			+ "esta_conforme INTEGER NULL,"
			+ "rating_conformidad FLOAT NULL,"
			+ "ot_cerrada INTEGER NULL,"
			+ "observaciones_conformidad TEXT NULL,"
			+  "id_layout UNIQUEIDENTIFIER NULL,"
			+  "managerId INTEGER NULL,"
			+  "observacion_autorizacion TEXT NULL,"
			+ "associatedVoucherId INTEGER NULL,"
			+  "guid UNIQUEIDENTIFIER NULL ); ";

	/**
	 * No primary key is declared, so nothing stops two rows from sharing the same id and
	 * id_entidad.
	 */
	private static final String CREATE_TABLE_ADJUNTOS = "CREATE TABLE IF NOT EXISTS Adjunto("
			+ "id_entidad INTEGER,"
			+ "id INTEGER NOT NULL,"
			+ "tipo_entidad INTEGER NOT NULL,"
			+ "tipo_adjunto INTEGER NOT NULL,"
			+ "descripcion TEXT NOT NULL,"
			+ "tamanio TEXT NOT NULL,"
			+ "path TEXT NOT NULL,"
			+ "filename TEXT NOT NULL,"
			+ "filesize INTEGER NOT NULL,"
			+ "sync_state INTEGER NULL,"
			+ "tipo_entidad_original INTEGER NULL);";

	/**
	 * No key or foreign key is declared, so the table accepts repeated rows and any
	 * work_request_id value.
	 */
	private static final String CREATE_TABLE_WORK_REQUEST_STATE = " CREATE TABLE IF NOT EXISTS work_request_state("
			+ "work_request_id INTEGER NOT NULL," + "date TEXT NOT NULL,"
			+ "state TEXT NOT NULL," + "state_id INTEGER NOT NULL,"
			+ "id INTEGER NOT NULL," + "user TEXT NOT NULL);";

	private static final String CREATE_TABLE_WORK_REQUEST_SOLUTION_COMMENT = " CREATE TABLE IF NOT EXISTS work_request_solution_comment("
			+ "work_request_id INTEGER NOT NULL,"
			+ "comment TEXT NOT NULL);";

}
