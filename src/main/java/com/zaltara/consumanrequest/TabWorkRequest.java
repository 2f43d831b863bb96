/*
 * Shows one repair request form, either blank for a new request or filled from a request passed in
 * the arguments, and stores it in the local database. onCreate resolves the current user from the
 * device account, taking it either from the local user table or from the account's own user data.
 * onCreateView reads the arguments, builds the form and decides which fields show and can be
 * edited, based on the request id, the edit flag, any linked work order and system configuration
 * entry 59. The equipment can be picked from an auto-complete list or through a barcode scan that
 * arrives in onActivityResult; both paths write it to the shared workRequest. The host then calls
 * save(), which validates the form, inserts or updates the request and returns a result string.
 */
package com.zaltara.consumanrequest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zaltara.data_access.ConfiguracionEtiquetaDBAdapater;
import com.zaltara.data_access.ConfiguracionSistemaDBAdapater;
import com.zaltara.data_access.EquipmentDBAdapter;
import com.zaltara.data_access.LayoutDBAdapter;
import com.zaltara.data_access.ParameterDBAdapter;
import com.zaltara.data_access.UserDBAdapter;
import com.zaltara.data_access.WorkRequestDBAdapter;
import com.zaltara.data_access.WorkRequestSolutionCommentDBAdapter;
import com.zaltara.entities.ConfiguracionEtiqueta;
import com.zaltara.entities.Entidad;
import com.zaltara.entities.Equipment;
import com.zaltara.entities.Parametro;
import com.zaltara.entities.Personal;
import com.zaltara.entities.SolicitudReparacion;
import com.zaltara.entities.Usuario;
import com.zaltara.utils.AutoCompleteEntityAdapter;
import com.zaltara.utils.DatePickerFragment;
import com.zaltara.utils.DateUtil;
import com.zaltara.utils.TimePickerFragment;
import com.zaltara.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class TabWorkRequest extends Fragment {
    /**
     * The request being shown or edited. It is set from the arguments in getActivityArguments and
     * changed by both equipment pickers and by save(). It can be null for a new request until a
     * scan or a pick creates one.
     */
    private SolicitudReparacion workRequest;
    /**
     * Resolved in onCreate. onCreateView shows its names, and save() copies its staff id into the
     * requester.
     */
    private Usuario user;
    View rootView;
    /**
     * Comes from the "ARG_ID" argument, which is 0 when the key is absent. A value above zero puts
     * the form in view or edit mode for an existing request; any other value builds a blank form.
     */
    private int workRequestId;
    /**
     * Set when the loaded request has sync state 0. save() then gives an edited request sync state
     * 2.
     */
    private boolean fromConsuMan = false;

    private TextView tvNumber, tvPersonnel;
    private TextView lNumber;
    private TextView lEquipo;
    private TextView lManager;
    private TextView lobserAuto;
    private EditText obserAuto;
    private TextView manager;
    private TextView lLayout;
    private TextView layout;

    private TextView generationDate;
    private TextView plannedDate;
    private TextView lplannedDate;
    private TextView requiredDateLabel;
    private Spinner requiredDate;
    private Spinner levelofUrgency;
    private Spinner requiredHour;
    private EditText remark;
    private EditText solutionComment;
    private TextView solutionCommentL;
    private TextView lLevelofUrgency;
    private AutoCompleteTextView findEquipment;
    private ImageButton removeEquipment;
    private ImageButton buscarEquipo;

    /**
     * Loaded in onCreateView; it supplies the caption and the hint of the equipment field.
     */
    private ConfiguracionEtiqueta configuracionEtiqueta;

    /**
     * Request code that buscarQR passes to startActivityForResult and that onActivityResult
     * matches.
     */
    private static final int BARCODE_REQUEST = 1335;
    /**
     * Request code checked in onRequestPermissionsResult.
     */
    private final int WRITE_EXTERENAL_STORAGE = 2017;

    /**
     * Equipment for the layout subtree. It is kept in a field so it can be detached when an item
     * is fixed and reattached when the choice is cleared.
     */
    private AutoCompleteEntityAdapter equipmentList;
    /**
     * Both come from the arguments and are false when absent. Either one shows the confirm menu
     * item, and isEdit makes save() update instead of insert.
     */
    private Boolean isNew,isEdit;
    /**
     * Layout id from "ARG_ID_LAYOUT", or empty when absent. Its children, as LayoutDBAdapter
     * returns them, limit which equipment is offered.
     */
    private String idLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure is only logged, including an empty account array (index 0) or an unparsable
        // user id, and user may stay unset.
        try {

            AccountManager accountManager = AccountManager.get(getContext());
            // Only the first account of this type is read, and every value below comes from it.
            Account account = accountManager.getAccountsByType("consumanrequest.com")[0];

            // The flag is stored as text. parseBoolean gives false for null or for anything other
            // than "true" in any case.
            boolean withLogin = Boolean.parseBoolean(accountManager.getUserData(account,"withLogin"));

            // With login, the user comes from the local user table. Otherwise a user is built from
            // the account's user data.
            if(withLogin){
                UserDBAdapter userDBAdapter = new UserDBAdapter(getContext());
                user = userDBAdapter.getUsuario();
            }
            else{
                String names         	= accountManager.getUserData(account,"names")       		,
                        lastname    	= accountManager.getUserData(account,"lastName"),
                        document    	= accountManager.getUserData(account,"document")    		,
                        docType  		= accountManager.getUserData(account,"documentType")  	;

                user = new Usuario();
                user.setTipoDocumento(docType);
                user.setDocumento(document);
                user.setNombres_personal(names);
                user.setApellidos_personal(lastname);
                // "userId" must parse as an int; otherwise the NumberFormatException goes to the
                // catch below.
                user.setId(Integer.parseInt(accountManager.getUserData(account,"userId")));
                // -1 stands as the staff id for account-only users, and save() copies it into the
                // requester.
                user.setId_personal(-1);
            }
        } catch (Exception e) {
            Log.e("TabTarea OT OT","Error al restaurar estado activity: " + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_work_request, container,
                false);

        // This must run first, because workRequestId, isEdit, idLayout and workRequest drive all
        // the setup below.
        getActivityArguments();

        // Needed so that onCreateOptionsMenu is called and can add the confirm item.
        setHasOptionsMenu(true);

        tvNumber    =  rootView.findViewById(R.id.solicitud_numero) ;
        lNumber     = rootView.findViewById(R.id.solicitud_lnumero) ;

        // The number, manager and solution comment start hidden. They are shown only when an
        // existing request has values for them.
        tvNumber.setVisibility(View.GONE);
        tvNumber.setEnabled(false);
        lNumber.setVisibility(View.GONE);
        lNumber.setEnabled(false);

        lLayout     = rootView.findViewById(R.id.solicitud_lLayout) ;
        layout      = rootView.findViewById(R.id.solicitud_layout) ;

        tvPersonnel = rootView.findViewById(R.id.solicitud_solicitante) ;
        // Written as "last names, names". The stored requester description replaces it when an
        // existing request is loaded. With no user (see onCreate) it stays empty.
        if (user != null)
            tvPersonnel.setText(user.getApellidos_personal() +", " + user.getNombres_personal());


        generationDate = rootView.findViewById(R.id.solicitud_fecha_generacion);
        // Defaults to the current moment. save() parses this text back with DateUtil.stringToDate,
        // so the generation date holds only what dateToString writes.
        generationDate.setText(DateUtil.dateToString(Calendar.getInstance()));

        plannedDate = rootView.findViewById(R.id.solicitud_fecha_planificada);
        lplannedDate = rootView.findViewById(R.id.solicitud_lfecha_planificada);


        lManager = rootView.findViewById(R.id.solicitud_lGestor);
        manager = rootView.findViewById(R.id.solicitud_gestor);
        lManager.setVisibility(View.GONE);
        manager.setVisibility(View.GONE);

        requiredDate        = rootView.findViewById(R.id.solicitud_fecha_requerida);
        requiredHour        = rootView.findViewById(R.id.solicitud_hora_requerida);
        requiredDateLabel   = rootView.findViewById(R.id.solicitud_lfecha_requerida);

        lLevelofUrgency    = rootView.findViewById(R.id.solicitud_lnivel_urgencia);
        levelofUrgency     = rootView.findViewById(R.id.solicitud_nivel_urgencia);

        // The urgency levels must be loaded before an existing request selects its item in this
        // spinner further down.
        cargarNivelUrgencia();

        remark = rootView.findViewById(R.id.solicitud_observaciones);
        lobserAuto = rootView.findViewById(R.id.solicitud_lobservacionesAutorizacion);
        obserAuto = rootView.findViewById(R.id.solicitud_observacionesAutorizacion);

        solutionCommentL = rootView.findViewById(R.id.wr_solution_commentl);
        solutionComment = rootView.findViewById(R.id.wr_solution_comment);

        solutionCommentL.setVisibility(View.GONE);
        solutionComment.setVisibility(View.GONE);

        solutionComment.setEnabled(false);

        lEquipo = rootView.findViewById(R.id.solicitud_lequipo);

        ConfiguracionEtiquetaDBAdapater confLabelAdapter = new ConfiguracionEtiquetaDBAdapater(getContext());

        try {
            // A failure here is only printed.
            configuracionEtiqueta = confLabelAdapter.getLabelConfiguration();
        } catch (Exception e) {
            e.printStackTrace();
        }

        lEquipo.setText(configuracionEtiqueta.getEquipoLabel());

        findEquipment = rootView.findViewById(R.id.solicitud_equipo);

        ArrayList<Entidad> equipoList = null;
        EquipmentDBAdapter equipDBAdapter = new EquipmentDBAdapter(getContext());
        LayoutDBAdapter layoutDBAdapter = new LayoutDBAdapter(getContext());

        try {

            // A failure leaves equipoList null and is logged; the adapter is still built with it.
            equipoList = equipDBAdapter.getAllEquipos(layoutDBAdapter.getChildren(idLayout));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error al cargar equipo",String.valueOf(e.getMessage()));
        }

        equipmentList = new AutoCompleteEntityAdapter(getContext(),equipoList);

        findEquipment.setAdapter(equipmentList);
        findEquipment.setHint(configuracionEtiqueta.getEquipoLabel());
        // Picking an item fixes the choice. The text becomes the description, the field is locked
        // and loses its adapter so no more suggestions appear, the delete button shows, and the
        // layout path is filled in.
        findEquipment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads by position from the equipmentList field, which is the adapter attached to
                // the field while picking is possible.
                Equipment equipment = (Equipment) equipmentList.getItem(position);

                if(equipment != null){
                    findEquipment.setText(equipment.getDescripcion());
                    findEquipment.setEnabled(false);
                    findEquipment.setAdapter(null);

                    removeEquipment.setVisibility(View.VISIBLE);

                    lLayout.setVisibility(View.VISIBLE);
                    layout.setText(equipment.getLayout().getPath());

                    // save() later checks that this equipment is present. As with a scan, an
                    // empty request is created if none exists yet.
                    if(workRequest == null){
                        workRequest = new SolicitudReparacion();
                    }

                    workRequest.setEquipment(equipment);
                }
            }
        });

        removeEquipment = rootView.findViewById(R.id.solicitud_borrar_equipo);
        removeEquipment.setVisibility(View.GONE);
        // Clearing undoes a pick. It removes the equipment from the request, empties and
        // re-enables the field, and reattaches the full list. The layout path text is left as it
        // was.
        removeEquipment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workRequest.setEquipment(null);
                findEquipment.setText("");
                findEquipment.setAdapter(equipmentList);
                findEquipment.setEnabled(true);

                removeEquipment.setVisibility(View.GONE);
            }
        });

        buscarEquipo = rootView.findViewById(R.id.solicitud_buscar_equipo);
        // The scan result is handled in onActivityResult under BARCODE_REQUEST.
        buscarEquipo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buscarQR();
            }
        });

        // For an existing request, the number and the authorization remark show, the authorization
        // remark is read-only, equipment typing is locked, and isEdit decides which other fields
        // stay editable.
        if (workRequestId > 0) {

            obserAuto.setVisibility(View.VISIBLE);
            lobserAuto.setVisibility(View.VISIBLE);

            tvNumber.setVisibility(View.VISIBLE);
            lNumber.setVisibility(View.VISIBLE);

            tvPersonnel.setEnabled(isEdit);
            generationDate.setEnabled(isEdit);
            requiredDate.setEnabled(isEdit);
            manager.setEnabled(isEdit);

            // The field is locked even in edit mode. There, the delete button re-enables it, so
            // the equipment can be chosen again.
            findEquipment.setEnabled(false);
            findEquipment.setAdapter(null);

            if(isEdit){
                removeEquipment.setVisibility(View.VISIBLE);
            }
            else{
                removeEquipment.setVisibility(View.GONE);
            }

            remark.setEnabled(isEdit);
            obserAuto.setEnabled(false);

            if (workRequest != null) {
                // save() gives locally inserted requests number 0, so that number is hidden. Any
                // other number is appended to the title: a title "Solicitud" with number 15
                // becomes "Solicitud #15".
                if (workRequest.getNumero() == 0) {
                    tvNumber.setVisibility(View.GONE);
                    lNumber.setVisibility(View.GONE);
                }
                else{
                    getActivity().setTitle(getActivity().getTitle() + " #" + workRequest.getNumero());
                }

                // A stored sync state of 0 sets this flag, which makes save() switch an edited
                // request to state 2.
                fromConsuMan = workRequest.getSyncState()  == SolicitudReparacion.SYNC_CONSUMAN;

                tvNumber.setText(String.valueOf(workRequest.getNumero()));
                tvPersonnel.setText(workRequest.getSolicitante().getDescripcion());

                //  Visibilidad de los campos relacionados con el gestor del equipo a cargo.
                if (workRequest.getManagerId() > 0) {
                    lManager.setVisibility(View.VISIBLE);
                    manager.setVisibility(View.VISIBLE);
                    manager.setText(workRequest.getManager());
                } else {
                    lManager.setVisibility(View.GONE);
                    manager.setVisibility(View.GONE);
                }

                // Fills the date and hour spinners with the stored required date instead of the
                // current time.
                if (workRequest.getFecha_requerida() != null)
                    cargarSpinnerFecha(workRequest.getFecha_requerida());

                if (workRequest.getNivel_de_urgencia() != null){
                    // Selects the stored urgency by its parameter id among the items loaded by
                    // cargarNivelUrgencia.
                    Utils.setSpinnerItem(levelofUrgency,workRequest.getNivel_de_urgencia().getId());
                }

                lLayout.setVisibility(View.VISIBLE);
                layout.setText(workRequest.getEquipment().getLayout().getPath());
                findEquipment.setText(workRequest.getEquipment().getDescripcion());
                generationDate.setText(DateUtil.dateToString(workRequest.getFecha_generacion()));
                remark.setText(workRequest.getObservacion());
                obserAuto.setText(workRequest.getObservacionesAutorizacion());
            }

            // With a linked work order (id above zero), the last solution comment and the planned
            // date show, and urgency and the required date and hour are frozen.
            if (workRequest != null && workRequest.getIdOT() > 0) {

                WorkRequestSolutionCommentDBAdapter solCommDBAdapter = new WorkRequestSolutionCommentDBAdapter(getContext());

                try {
                    solutionCommentL.setVisibility(View.VISIBLE);
                    solutionComment.setVisibility(View.VISIBLE);

                    // Looked up by the request's id; the comment is shown read-only.
                    String lastComment = solCommDBAdapter.getByWorkRequestId(workRequest.getId());

                    solutionComment.setText(lastComment);
                    levelofUrgency.setEnabled(false);
                    requiredDate.setEnabled(false);
                    requiredHour.setEnabled(false);

                    requiredDate.setClickable(false);
                    requiredHour.setClickable(false);

                    plannedDate.setVisibility(View.VISIBLE);

                    plannedDate.setEnabled(false);
                    lplannedDate.setVisibility(View.VISIBLE);
                    plannedDate.setText(DateUtil.dateToString(workRequest.getFecha_planificada()));

                } catch (Exception e) {
                    Log.e("Error_GetWorkRequest: ", String.valueOf(e.getMessage()));
                }
            }
        }
        else {
            requiredDate.setVisibility(View.GONE);
            requiredHour.setVisibility(View.GONE);
            requiredDateLabel.setVisibility(View.GONE);
        }

        // Entry 59 decides how urgency and the required date and hour are handled. When it is not
        // enabled, they are shown for input, and a request without a stored required date starts at
        // the current time.
        ConfiguracionSistemaDBAdapater confAdapter = new ConfiguracionSistemaDBAdapater(getContext());

        try {

            if(!confAdapter.getSystemConfigurationById(59).getEnabled()){
                lLevelofUrgency.setVisibility(View.VISIBLE);
                levelofUrgency.setVisibility(View.VISIBLE);

                requiredDate.setVisibility(View.VISIBLE);
                requiredHour.setVisibility(View.VISIBLE);
                requiredDateLabel.setVisibility(View.VISIBLE);

                // The current date and time only where no stored required date was loaded above.
                if (workRequestId <= 0 || workRequest == null || workRequest.getFecha_requerida() == null)
                    cargarSpinnerFecha(Calendar.getInstance());
            }
            else if(workRequestId > 0){

                if(workRequest.getNivel_de_urgencia() != null){
                    lLevelofUrgency.setVisibility(View.VISIBLE);
                    levelofUrgency.setVisibility(View.VISIBLE);

                    levelofUrgency.setEnabled(false);
                }

                if(workRequest.getFecha_requerida() != null){
                    requiredDate.setVisibility(View.VISIBLE);
                    requiredHour.setVisibility(View.VISIBLE);
                    requiredDateLabel.setVisibility(View.VISIBLE);

                    requiredDate.setEnabled(false);
                    requiredHour.setEnabled(false);

                    requiredDate.setClickable(false);
                    requiredHour.setClickable(false);
                }
            }
            else{
                // For a new request with entry 59 enabled, these fields stay hidden, and save()
                // skips checking them under the same entry.
                lLevelofUrgency.setVisibility(View.GONE);
                levelofUrgency.setVisibility(View.GONE);

                requiredDate.setVisibility(View.GONE);
                requiredHour.setVisibility(View.GONE);
                requiredDateLabel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Fills the urgency spinner with parameters of type "NU", with a placeholder inserted at
     * position 0. save() treats the placeholder's id of -1 as "nothing picked". On any failure the
     * spinner gets no adapter and the error is logged.
     */
    private void cargarNivelUrgencia(){
        ParameterDBAdapter parDBAdapter;
        try{
            parDBAdapter = new ParameterDBAdapter(getContext());
             ArrayList<Parametro> parList = parDBAdapter.getParametrosByTipo("NU");
             parList.add(0,new Parametro(-1,"","[Nivel de Urgencia]"));

            ArrayAdapter<Parametro> nivelUrgenciaAdapter = new ArrayAdapter<Parametro>(getContext(), android.R.layout.simple_spinner_item, parList);
            nivelUrgenciaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            levelofUrgency.setAdapter(nivelUrgenciaAdapter);
        }catch (Exception e){
            e.printStackTrace();
            Log.e("Load_NU: ", String.valueOf(e.getMessage()));
        }
    }

    private void buscarQR(){
        // Opens BarCodeScanner through the fragment, so the code comes back to this fragment's
        // onActivityResult.
        Intent intent = new Intent(getContext(),BarCodeScanner.class);
        startActivityForResult(intent,BARCODE_REQUEST);
    }

    private  void getActivityArguments(){
        // getInt and getBoolean give 0 and false for missing keys, so absent arguments mean a
        // blank, non-editable form.
        workRequestId = getArguments().getInt("ARG_ID");
        isNew         = getArguments().getBoolean("ARG_NEW");
        isEdit        = getArguments().getBoolean("ARG_EDITAR");
        idLayout      = getArguments().getString("ARG_ID_LAYOUT","");

        // If reading the parcelable request throws, the request is loaded from the database by
        // workRequestId instead. A failure there is printed and leaves workRequest null.
        try
        {
            workRequest = getArguments().getParcelable("ARG_SOLICITUD");
        }
        catch (Exception ex)
        {
            WorkRequestDBAdapter wrAdapter = new WorkRequestDBAdapter(getActivity());
            try {workRequest = wrAdapter.getSolicitudReparacionById(workRequestId); } catch (Exception e) { e.printStackTrace(); }
            Log.e("Error_GetWorkRequest: ", String.valueOf(ex.getMessage()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the request action bar menu. The confirm item shows only for a new or editable
        // request; for a view-only request it is hidden.
        inflater.inflate(R.menu.activity_solicitud_reparacion_actionbar, menu);

        MenuItem menuItem = menu.findItem(R.id.solicitud_ok);

        if(isNew || isEdit)
        {
            menuItem.setVisible(true);
        }
        else
        {
            menuItem.setVisible(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERENAL_STORAGE: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            case android.R.id.home:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BARCODE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                // A result without a "SCAN_RESULT" extra shows the error toast and changes
                // nothing.
                if (data.hasExtra("SCAN_RESULT")) {
                    int idEquipo = 0;
                    String clave = "";
                    try {
                        clave = data.getStringExtra("SCAN_RESULT");
                        // The scanned code is either "<prefix>:<id>" or a plain equipment key
                        if (clave.contains(":")) {
                            String[] arrClave = clave.split(":");
                            // The text after the first colon is taken as the id: "EQ:42" gives 42
                            // and "A:5:7" gives 5. For "EQ:" the split leaves one element, and
                            // "EQ:x" fails to parse; both go to the catch.
                            idEquipo = Integer.parseInt(arrClave[1]);
                        } else {
                            idEquipo = 0;
                        }
                    } catch (Exception e) {
                        Log.e("SRActivity", getString(R.string.qrcode_wrong) + e.getMessage());
                        Toast.makeText(getActivity(), R.string.qrcode_wrong, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A negative id is rejected. A positive one is announced as an id, and 0 is
                    // announced with the full scanned key.
                    if (idEquipo < 0) {
                        Toast.makeText(getActivity(), getString(R.string.equip_id_negativo), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else if (idEquipo > 0) {
                        Toast.makeText(getActivity(), getString(R.string.equip_id) + Integer.toString(idEquipo), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getActivity(), getString(R.string.clave_equipo) + clave, Toast.LENGTH_SHORT).show();
                    }

                    EquipmentDBAdapter equipoDBAdapter = new EquipmentDBAdapter(getContext());
                    Equipment equipmentModel = null;
                    try {
                        // Looks up by id when it is positive and by key otherwise. A lookup
                        // failure is only logged and then handled like equipment not found.
                        if (idEquipo > 0) {
                            equipmentModel = equipoDBAdapter.getEquipoById(idEquipo);
                        } else {
                            equipmentModel = equipoDBAdapter.getEquipoByClave(clave);
                        }

                    } catch (Exception e) {
                        Log.e("SRActivity", "Error al obtener equipment " + e.getMessage());
                    }

                    // A found equipment locks the field and shows the delete button, creating an
                    // empty request if none exists yet. Unlike an auto-complete pick, this path
                    // does not fill in the layout path.
                    if (equipmentModel != null) {
                        findEquipment.setText(equipmentModel.getDescripcion());
                        findEquipment.setEnabled(false);
                        findEquipment.setAdapter(null);
                        removeEquipment.setVisibility(View.VISIBLE);

                        if(workRequest == null){
                            workRequest = new SolicitudReparacion();
                        }

                        workRequest.setEquipment(equipmentModel);
                    }
                    else{
                        Toast.makeText(getActivity(), R.string.equip_missing, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.qrcode_error, Toast.LENGTH_SHORT).show();
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), getString(R.string.qrcode_cancel), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Turns the two spinners into one-item displays of the given date and time, which open pickers
     * instead of a drop-down. For example, 5 March 2024 at 09:07 gives "05/03/2024" and "09:07".
     * save() later joins the selected items and adds ":00".
     */
    private void cargarSpinnerFecha(Calendar dateOfForm)
    {
        final FragmentManager fragmentManager = getActivity().getFragmentManager();

        requiredDate = rootView.findViewById(R.id.solicitud_fecha_requerida);

        List<String> list = new ArrayList<String>();
        // Calendar.MONTH is zero-based, so 1 is added; March is 2 there and shows as "03".
        String fechaStr = String.format("%02d",dateOfForm.get(Calendar.DAY_OF_MONTH))+"/"+String.format("%02d",(dateOfForm.get(Calendar.MONTH) + 1))+"/"+String.format("%04d",dateOfForm.get(Calendar.YEAR));
        list.add(fechaStr);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, list);
        requiredDate.setAdapter(dataAdapter);

        View.OnTouchListener listener = new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    new DatePickerFragment(R.id.solicitud_fecha_requerida).show(fragmentManager, "datePicker");
                }

                // Every touch is consumed, so the spinner's own drop-down never opens. Only
                // ACTION_UP opens the picker, which keeps a single tap from opening it twice.
                return true;
            }
        };

        View.OnKeyListener key = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key code 23 opens the picker and is consumed. Other keys return false and keep
                // their normal handling.
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                {
                    new DatePickerFragment(R.id.solicitud_fecha_requerida).show(fragmentManager, "datePicker");
                    return true;
                }
                return false;
            }
        };

        requiredDate.setOnTouchListener(listener);
        requiredDate.setOnKeyListener(key);

        requiredHour = rootView.findViewById(R.id.solicitud_hora_requerida);

        List<String> hourList = new ArrayList<String>();
        String hourStr = String.format("%02d",dateOfForm.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d",dateOfForm.get(Calendar.MINUTE));
        hourList.add(hourStr);

        ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, hourList);
        requiredHour.setAdapter(hourAdapter);

        View.OnTouchListener listener2 = new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Uses the same "datePicker" tag as the date picker.
                    new TimePickerFragment(R.id.solicitud_hora_requerida).show(fragmentManager, "datePicker");
                }

                return true;
            }
        };

        View.OnKeyListener key2 = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same key handling as the date spinner, but it opens the time picker.
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                {
                    new TimePickerFragment(R.id.solicitud_hora_requerida).show(fragmentManager, "datePicker");
                    return true;
                }
                return false;
            }
        };

        requiredHour.setOnTouchListener(listener2);
        requiredHour.setOnKeyListener(key2);
    }

    /**
     * Validates the form and stores the request. It returns "OK;" plus the sync state on success,
     * for example "OK;1" for a new request. Otherwise it returns the message of the first failed
     * check, or the generic save error when anything throws. It relies on onCreateView having
     * already built the views.
     */
    public String save(){
        try {

            // The registration timestamp is set to the current time on every save, including
            // edits.
            workRequest.setFechaAlta(Calendar.getInstance());

            Personal personal = new Personal();
            // The requester carries only the user's staff id, which is -1 for account-only users.
            personal.setId(user.getId_personal());

            workRequest.setSolicitante(personal);
            workRequest.setUsuario(user);

            workRequest.setFecha_generacion(DateUtil.stringToDate(generationDate.getText().toString()));

            ConfiguracionSistemaDBAdapater confAdapter = new ConfiguracionSistemaDBAdapater(getContext());

            // When entry 89 is enabled, an empty remark blocks saving and focus moves to the
            // remark field.
            if(remark.getText().toString().equalsIgnoreCase("") && confAdapter.getSystemConfigurationById(89).getEnabled()){
                remark.requestFocus();

                return "observaciones es obligatorio";
            }

            if(!confAdapter.getSystemConfigurationById(59).getEnabled()){
                Parametro selectedParam =(Parametro) levelofUrgency.getSelectedItem();

                // An id of 0 or less means the placeholder from cargarNivelUrgencia is still
                // selected.
                if(selectedParam.getId() <= 0){
                    return "Debe seleccionar nivel de urgencia";
                }
                else{
                    workRequest.setNivel_de_urgencia(selectedParam);
                }


                // Gives, for example, "05/03/2024 09:07:00", built from the two spinners'
                // displayed items and parsed by the same DateUtil.stringToDate used for the
                // generation date.
                String time = requiredDate.getSelectedItem().toString() + " " + requiredHour.getSelectedItem().toString() + ":" + "00";

                workRequest.setFecha_requerida(DateUtil.stringToDate(time));

                // Copies the generation date's seconds into the required date. If the generation
                // date parsed as 09:07:35 and the required time is 09:07:00, it becomes 09:07:35,
                // which passes the check below.
                workRequest.getFecha_requerida().add(Calendar.SECOND,workRequest.getFecha_generacion().get(Calendar.SECOND));

                // Only a strictly earlier required date is rejected; an equal one passes.
                if(workRequest.getFecha_requerida().before(workRequest.getFecha_generacion())){
                    return "La fecha de requerida no puede ser inferior a la fecha de generación";
                }
            }

            // setError marks the field itself, and the returned text is meant for the caller.
            if(workRequest.getEquipment() == null){
                findEquipment.requestFocus();
                findEquipment.setError("El equipo es obligatorio");

                return "El equipo es obligatorio";
            }

            // The remark is copied only after every check has passed.
            workRequest.setObservacion(remark.getText().toString());

            WorkRequestDBAdapter workRequestDBAdapter = new WorkRequestDBAdapter(getActivity());

            // Edits update the stored row. The sync state changes, to 2, only when the request was
            // loaded with state 0.
            if(isEdit){
                if(fromConsuMan){
                    workRequest.setSyncState(SolicitudReparacion.SYNC_MODIFICADA_ANDROID);
                }

                workRequestDBAdapter.update(workRequest);
            }
            else{
                // A new row gets an id one below what getPrimerId returns: 1 gives 0, and -3 gives
                // -4. Number 0, a random GUID and sync state 1 are set with it.
                int id = workRequestDBAdapter.getPrimerId();

                id -= 1;

                workRequest.setId(id);
                workRequest.setNumero(0);
                workRequest.setGUID(UUID.randomUUID());
                workRequest.setSyncState(SolicitudReparacion.SYNC_NUEVA_ANDROID);

                workRequestDBAdapter.insert(workRequest);

            }

        } catch (Exception e) {
            // Any exception from any step, including the database calls, ends in this one message,
            // and its cause is not logged.
            return  "Error al guardar la Solicitud";
        }

        return "OK;" + workRequest.getSyncState();
    }

}
