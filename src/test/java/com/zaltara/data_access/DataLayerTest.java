/*
 * Exercises the local database through the app's adapter classes, writing with one adapter and
 * reading back through another to check joins, filters, sync marks and migrations. setUp builds a
 * small layout tree with three equipments at different depths and two urgency parameters, and each
 * test reads from that fixture; tearDown resets the database afterwards. The helper builders give
 * related entities only their ids, so a key or description read back shows that the adapter joined
 * the other table rather than echoing the object. Parcel round trips check that entities come back
 * intact and that reading consumes exactly what writing produced.
 */
package com.zaltara.data_access;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.zaltara.entities.*;
import com.zaltara.utils.DateUtil;

import com.zaltara.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

/** The local database that every screen reads, through the app's own adapters. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Application context from Robolectric, set in setUp and passed to every adapter.
     */
    private Context ctx;
    /**
     * Adapter under test for repair requests, created in setUp and reused by the test bodies.
     */
    private WorkRequestDBAdapter requests;

    /**
     * Builds a layout row whose description repeats its path. A null parent marks a root.
     */
    private static Layout layout(String id, String parent, int nivel, int secuencia, String path) {
        Layout l = new Layout();
        l.setId(id); l.setParent(parent); l.setNivel(nivel); l.setSecuencia(secuencia); l.setPath(path);
        l.setDescripcion(path);
        return l;
    }

    /**
     * Parameter with only an id and a "P"-prefixed description, so a description read back from
     * the database can be told apart from the one set here.
     */
    private static Parametro param(int id) {
        Parametro p = new Parametro(); p.setId(id); p.setDescripcion("P" + id); return p;
    }

    /**
     * Full equipment row whose type, plant, sector, location and functional group point to
     * parameter ids 1, 1, 0, 2 and 3. The layout is referenced by id only.
     */
    private static Equipment equipo(int id, String clave, String layoutId) {
        Equipment e = new Equipment();
        e.setId(id); e.setClave(clave); e.setDescripcion("Equipo " + clave); e.setTipo(param(1));
        e.setPlanta(param(1)); e.setSector(param(0)); e.setUbicacion(param(2)); e.setGrupo_funcional(param(3));
        e.setLayout(layout(layoutId, null, 0, 0, null)); e.setLatitud(-34.5); e.setLongitud(-58.4);
        return e;
    }

    /**
     * Builds a repair request whose claimant, user and equipment carry only ids and whose urgency
     * is a bare parameter. All three dates share one Calendar instant.
     */
    private SolicitudReparacion solicitud(int id, int numero, int equipo, int urgencia, boolean otCerrada, int syncState) {
        SolicitudReparacion s = new SolicitudReparacion();
        s.setId(id); s.setNumero(numero); s.setSyncState(syncState); s.setOTCerrada(otCerrada);
        Calendar now = Calendar.getInstance();
        s.setFechaAlta(now); s.setFecha_generacion(now); s.setFecha_requerida(now);
        Personal p = new Personal(); p.setId(7); s.setSolicitante(p);
        Usuario u = new Usuario(); u.setId(5); s.setUsuario(u);
        Equipment e = new Equipment(); e.setId(equipo); s.setEquipment(e);
        s.setNivel_de_urgencia(param(urgencia));
        return s;
    }

    /**
     * Records one state entry for request wr. A request can have several entries, and the listing
     * shows its latest one.
     */
    private void state(int wr, int id, int stateId, String desc) throws Exception {
        WorkRequestState st = new WorkRequestState();
        st.setId(id); st.setWorkRequestId(wr); st.setDate(Calendar.getInstance()); st.setUser("jperez");
        st.setState(new State(stateId, desc));
        new WorkRequestStateDBAdapter(ctx).insert(st);
    }

    /**
     * Layout tree: root A at level 1 with child A1 and grandchild A1x, plus B as a second root.
     * Equipment 10 sits in A1x, 11 in B and 12 directly in A. Parameters 21 "Alta" and 22 "Baja"
     * share type "NU" and are the urgency values the requests use.
     */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        LayoutDBAdapter layouts = new LayoutDBAdapter(ctx);
        layouts.insert(layout("A", null, 1, 1, "A"));
        layouts.insert(layout("A1", "A", 2, 2, "A/A1"));
        layouts.insert(layout("A1x", "A1", 3, 3, "A/A1/x"));
        layouts.insert(layout("B", null, 1, 4, "B"));
        EquipmentDBAdapter equipos = new EquipmentDBAdapter(ctx);
        equipos.insert(equipo(10, "BOMBA-1", "A1x"));
        equipos.insert(equipo(11, "TORNO-2", "B"));
        equipos.insert(equipo(12, "PRENSA-3", "A"));
        new ParameterDBAdapter(ctx).insert(new Parametro(21, "NU", "Alta"));
        new ParameterDBAdapter(ctx).insert(new Parametro(22, "NU", "Baja"));
        requests = new WorkRequestDBAdapter(ctx);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDatabase();
    }

    @Test
    public void newRequestWithAttachmentIsReadBackAndListedInItsTab() throws Exception {
        // A request created on the device has id -1 and the new-on-device sync state. Its
        // attachment is inserted together with it.
        SolicitudReparacion s = solicitud(-1, 0, 10, 21, false, SolicitudReparacion.SYNC_NUEVA_ANDROID);
        s.setObservacion("pierde aceite");
        Adjunto a = new Adjunto();
        a.setTipoEntidad(Adjunto.TipoEntidad.Solicitud); a.setTipo(Adjunto.MediaType.values()[0]);
        a.setDescripcion("foto.jpg"); a.setPath("/sdcard/foto.jpg"); a.setFileName("foto.jpg"); a.setFileSize(10);
        s.agregarAdjunto(a);
        requests.insert(s);
        state(-1, 1, 1, "Pendiente");

        // Reading back joins the equipment (its key and layout path), the urgency description
        // ("Alta" rather than "P21") and the attachment, whose entity id has been set to the
        // request's -1.
        SolicitudReparacion back = requests.getSolicitudReparacionById(-1);
        assertEquals("pierde aceite", back.getObservacion());
        assertEquals("BOMBA-1", back.getEquipment().getClave());
        assertEquals("A/A1/x", back.getEquipment().getLayout().getPath());
        assertEquals("Alta", back.getNivel_de_urgencia().getDescripcion());
        assertEquals(1, back.getAdjuntos().size());
        assertEquals(-1, back.getAdjuntos().get(0).getIdEntidad());
        // getPrimerId returns -1 here, the only id in the table.
        assertEquals(-1, requests.getPrimerId());

        // An open request without a closed work order falls only under "GT", not "PC" or "FN". An
        // empty tab code lists it too, with its latest state "Pendiente".
        assertEquals(1, requests.selectAll(0, 0, 0, "", "GT").size());
        assertEquals(0, requests.selectAll(0, 0, 0, "", "PC").size());
        assertEquals(0, requests.selectAll(0, 0, 0, "", "FN").size());
        SolicitudReparacion listed = requests.selectAll(0, 0, 0, "", "").get(0);
        assertEquals("Pendiente", listed.getState().getDescription());
    }

    /**
     * Writes a request into a Parcel, rewinds to position 0 and rebuilds it through CREATOR.
     */
    private static SolicitudReparacion parceled(SolicitudReparacion s) {
        Parcel p = Parcel.obtain();
        s.writeToParcel(p, 0); p.setDataPosition(0);
        return SolicitudReparacion.CREATOR.createFromParcel(p);
    }

    @Test
    public void aParceledRequestKeepsItsAttachmentsAndTakesMore() {
        SolicitudReparacion s = solicitud(-1, 3, 10, 21, false, SolicitudReparacion.SYNC_NUEVA_ANDROID);
        Adjunto a = new Adjunto(); a.setDescripcion("foto.jpg");
        s.agregarAdjunto(a);
        SolicitudReparacion back = parceled(s);
        assertEquals("foto.jpg", back.getAdjuntos().get(0).getDescripcion());
        // The attachment list rebuilt from the parcel must still accept new items, so adding one
        // gives size 2.
        back.agregarAdjunto(new Adjunto());
        assertEquals(2, back.getAdjuntos().size());
    }

    @Test
    public void aParceledRequestKeepsItsEquipmentAndObservation() {
        SolicitudReparacion s = solicitud(-1, 3, 10, 21, false, SolicitudReparacion.SYNC_NUEVA_ANDROID);
        s.setObservacion("pierde aceite");
        // The layout is set on the nested equipment, so the parcel must carry it two levels down.
        s.getEquipment().setLayout(layout("A1x", "A1", 3, 3, "A/A1/x"));
        SolicitudReparacion back = parceled(s);
        assertEquals(10, back.getEquipment().getId());
        assertEquals("A/A1/x", back.getEquipment().getLayout().getPath());
        assertEquals("pierde aceite", back.getObservacion());
    }

    @Test
    public void filtersAndTabsFollowFlagsAndLatestState() throws Exception {
        requests.insert(solicitud(1, 101, 10, 21, true, 0));   // closed work order, no conformity
        requests.insert(solicitud(2, 202, 11, 22, false, 0));  // in management
        // Request 1 gets two states, and its later one, 6 "Cerrada", is the one the listing must
        // show. Request 2 keeps only 1 "Pendiente".
        state(1, 1, 1, "Pendiente");
        state(1, 2, 6, "Cerrada");
        state(2, 3, 1, "Pendiente");

        // Tab codes split requests by their flags: 101, with a closed work order, lands in "PC"
        // and 202 in "GT", while the empty code returns both.
        assertEquals(101, requests.selectAll(0, 0, 0, "", "PC").get(0).getNumero());
        assertEquals(202, requests.selectAll(0, 0, 0, "", "GT").get(0).getNumero());
        assertEquals(2, requests.selectAll(0, 0, 0, "", "").size());
        // Filter arguments in order: 22 matches request 202's urgency, 10 matches 101's equipment,
        // and 6 matches 101's latest state. Each filter returns one row.
        assertEquals(202, requests.selectAll(22, 0, 0, "", "").get(0).getNumero());
        assertEquals(1, requests.selectAll(22, 0, 0, "", "").size());
        assertEquals(101, requests.selectAll(0, 10, 0, "", "").get(0).getNumero());
        assertEquals(1, requests.selectAll(0, 10, 0, "", "").size());
        // The text filter "20" returns one of the two rows, since 202 contains it and 101 does
        // not. The text "1" returns 101, shown with its latest state.
        assertEquals(1, requests.selectAll(0, 0, 0, "20", "").size());
        assertEquals(1, requests.selectAll(0, 0, 6, "", "").size());
        assertEquals(101, requests.selectAll(0, 0, 6, "", "").get(0).getNumero());
        assertEquals("Cerrada", requests.selectAll(0, 0, 0, "1", "").get(0).getState().getDescription());
        // Only request 101 is pending conformity.
        assertEquals(1, requests.selectAllPendienteConformidad(0).size());
        // A solution comment stored for request 1 is read back by that request id.
        WorkRequestSolutionComment comment = new WorkRequestSolutionComment();
        comment.setWorkRequestId(1); comment.setComment("cambio de sello");
        new WorkRequestSolutionCommentDBAdapter(ctx).insert(comment);
        assertEquals("cambio de sello", new WorkRequestSolutionCommentDBAdapter(ctx).getWorkRequestSolutionCommentById(1).getComment());
    }

    @Test
    public void conformityDeletionAndEditMarkRowsForSyncAndCleanKeepsThem() throws Exception {
        // Four requests stored with sync state 0, so at first nothing is pending upload.
        requests.insert(solicitud(1, 101, 10, 21, true, 0));
        requests.insert(solicitud(2, 202, 11, 22, false, 0));
        requests.insert(solicitud(3, 303, 12, 22, false, 0));
        requests.insert(solicitud(4, 404, 12, 22, false, 0));
        assertTrue(requests.selectAllNoSync().isEmpty());

        // A conformity with rating 2 on request 1, the deletion of request 2 and an edit of
        // request 3 each mark one row for upload. Request 4 is left untouched.
        requests.updateConformidad(2f, false, "tarde", 1);
        requests.darBaja(2);
        SolicitudReparacion edit = requests.getSolicitudReparacionById(3);
        edit.setObservacion("cambio"); edit.setSyncState(SolicitudReparacion.SYNC_MODIFICADA_ANDROID);
        requests.update(edit);

        // After the conformity, request 1 moves from the "PC" tab to "FN".
        assertEquals(101, requests.selectAll(0, 0, 0, "", "FN").get(0).getNumero());
        assertEquals(0, requests.selectAll(0, 0, 0, "", "PC").size());
        assertEquals(2.0, requests.getSolicitudReparacionById(1).getRatingConformidad(), 0.01);
        assertEquals("cambio", requests.getSolicitudReparacionById(3).getObservacion());

        ArrayList<Object> noSync = requests.selectAllNoSync();
        assertEquals(3, noSync.size());
        // Counts rows by sync state. The three marked rows hold states 2, 3 and 4, one each, and
        // the five-slot array covers indexes 0 to 4.
        int[] states = new int[5];
        for (Object o : noSync) states[((SolicitudReparacion) o).getSyncState()]++;
        assertEquals(1, states[2]); assertEquals(1, states[3]); assertEquals(1, states[4]);
        assertEquals(3, requests.selectAllSync(0).size());

        // Cleaning removes the untouched row 4 but keeps the three marked rows, including the
        // deleted one, which selectAll still returns.
        requests.cleanTable();
        assertNull(requests.getSolicitudReparacionById(4));
        assertEquals(3, requests.selectAll(0, 0, 0, "", "").size());
    }

    @Test
    public void equipmentLimitedToLayoutSubtree() throws Exception {
        LayoutDBAdapter layouts = new LayoutDBAdapter(ctx);
        EquipmentDBAdapter equipos = new EquipmentDBAdapter(ctx);
        // An empty filter returns all three equipments.
        assertEquals(3, equipos.getAllEquipos("").size());
        // getChildren("A") covers A and everything below it, so equipment 12 in A and 10 in A1x
        // both match. A1 covers only A1x, and B only equipment 11.
        ArrayList<Entidad> inA = equipos.getAllEquipos(layouts.getChildren("A"));
        assertEquals(2, inA.size());
        ArrayList<Entidad> inA1 = equipos.getAllEquipos(layouts.getChildren("A1"));
        assertEquals(1, inA1.size());
        assertEquals("BOMBA-1", inA1.get(0).getClave());
        assertEquals(1, equipos.getAllEquipos(layouts.getChildren("B")).size());
        // getLayoutChildren returns only direct children (A1, not A1x), and level one holds the
        // two roots A and B.
        assertEquals(1, layouts.getLayoutChildren("A").size());
        assertEquals(2, layouts.getLayoutLevelOne().size());
        assertEquals("BOMBA-1", equipos.getEquipoByClave("BOMBA-1").getClave());
        // The sector was stored as parameter 0, and the complete read returns it with id -1.
        assertEquals(-1, equipos.getEquipoByIdComplete(10).getSector().getId());
        assertEquals("TORNO-2", equipos.getAllEquiposById(11, 0).get(0).getClave());
        // getAllEquiposById(11, 0) returns just that one equipment.
        assertEquals(1, equipos.getAllEquiposById(11, 0).size());
        // Reads the raw column through the adapter's mDb handle, showing that longitude is stored
        // as given and not swapped with latitude -34.5.
        assertEquals(-58.4, Double.parseDouble(DatabaseUtils.stringForQuery(equipos.mDb, "SELECT longitud FROM equipo WHERE id = 10", null)), 0.001);
    }

    @Test
    public void closingOneDatabaseAdapterLeavesAnotherOpen() throws Exception {
        // Two adapters open at once. Closing the first must leave the second usable for
        // cleanTables and close, and the test passes if nothing throws.
        DBAdapter first = new DBAdapter(ctx).open();
        DBAdapter second = new DBAdapter(ctx).open();
        first.close();
        second.cleanTables();
        second.close();
    }

    @Test
    public void versionOneDatabaseUpgradesAndKeepsLabels() throws Exception {
        // Resets and deletes the database file, so the version-1 schema below is built from
        // scratch.
        TestSupport.resetDatabase();
        ctx.deleteDatabase(DBAdapter.DATABASE_NAME);
        // A hand-made version-1 file with bare tables and one request row. Opening a DBAdapter on
        // it runs the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(DBAdapter.DATABASE_NAME), null);
        for (String table : new String[]{"usuario", "solicitud_reparacion", "equipo"})
            old.execSQL("CREATE TABLE " + table + "(id INTEGER PRIMARY KEY)");
        old.execSQL("CREATE TABLE Adjunto(id_entidad INTEGER)");
        old.execSQL("INSERT INTO solicitud_reparacion(id) VALUES (1)");
        old.setVersion(1);
        old.close();
        new DBAdapter(ctx).open().close();
        // The label table must exist after the upgrade and return the seventh constructor value,
        // "Plano", as the layout label.
        ConfiguracionEtiquetaDBAdapater labels = new ConfiguracionEtiquetaDBAdapater(ctx);
        labels.insert(new ConfiguracionEtiqueta("Equipo", "Equipos", "Planta", "Sector", "Ubicacion", "Grupo", "Plano"));
        assertEquals("Plano", labels.getLabelConfiguration().getLayoutLabel());
    }

    @Test
    public void userWithPermissionsAndSettings() throws Exception {
        Usuario u = new Usuario();
        u.setId(5); u.setUser_name("jperez"); u.setPassword("x"); u.setId_personal(7);
        u.setNombres_personal("Juan"); u.setApellidos_personal("Perez"); u.setDocumento("30111222");
        u.setTipoDocumento("DNI"); u.setPuedeAutorizar(true);
        u.setCanAuthorizeReceipt(false); u.setCanGenerateWO(false); u.setEsAdministrador(false);
        new UserDBAdapter(ctx).insert(u);
        new PermisoDBAdapter(ctx).insert(new Permiso(3, true, false, true, false));
        ConfiguracionSistemaDBAdapater config = new ConfiguracionSistemaDBAdapater(ctx);
        // Setting 76 is stored enabled with no value, and 78 disabled with value "3".
        config.insert(new ConfiguracionSistema(76, true, null));
        config.insert(new ConfiguracionSistema(78, false, "3"));

        // getUsuario takes no id. It returns the stored user together with its permission rows.
        Usuario back = new UserDBAdapter(ctx).getUsuario();
        assertEquals("jperez", back.getUser_name());
        assertEquals("DNI", back.getTipoDocumento());
        assertTrue(back.getPuedeAutorizar());
        assertFalse(back.getCanGenerateWO());
        assertEquals(1, back.getPermisos().size());
        assertTrue(back.getPermisos().get(0).puedeInsertar());
        assertFalse(back.getPermisos().get(0).puedeModificar());
        assertTrue(config.getSystemConfigurationById(76).getEnabled());
        assertFalse(config.getSystemConfigurationById(78).getEnabled());
        assertEquals("3", config.getSystemConfigurationById(78).getValor());
        // Setting 89 was never stored, yet the lookup returns an object that reports disabled
        // rather than null. getSystemConfiguration lists only the two stored rows.
        assertFalse(config.getSystemConfigurationById(89).getEnabled());
        assertEquals(2, config.getSystemConfiguration().size());
    }

    @Test
    public void aParceledUserLeavesTheValuesAfterItInPlace() {
        // A string written after the user must be read back intact, which holds only if
        // createFromParcel reads exactly as many values as writeToParcel wrote.
        Usuario u = new Usuario(5); u.setUser_name("jperez"); u.setPuedeAutorizar(true);
        Parcel p = Parcel.obtain();
        u.writeToParcel(p, 0); p.writeString("siguiente"); p.setDataPosition(0);
        assertEquals("jperez", Usuario.CREATOR.createFromParcel(p).getUser_name());
        assertEquals("siguiente", p.readString());
    }

    @Test
    public void aBareUserCanBeParceledAndIsNotDeleted() {
        // Only the id is set, so every other field goes through the parcel unset. The copy keeps
        // id 5 and is not marked deleted.
        Parcel p = Parcel.obtain();
        new Usuario(5).writeToParcel(p, 0); p.setDataPosition(0);
        Usuario back = Usuario.CREATOR.createFromParcel(p);
        assertEquals(5, back.getId());
        assertFalse(back.isDeleted());
    }
}
