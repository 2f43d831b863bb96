/*
 * Lists repair requests from the local database, filtered by the urgency, equipment, state, number
 * and type passed as arguments, and keeps the list current. A content observer on the work request
 * provider stops the refresh spinner, requests an attachment sync and reloads whenever that data
 * changes, while a swipe asks the hosting DashboardActivity to synchronise. Taps open a request
 * through the dashboard; long presses open the conformity dialog, refuse deletion, or confirm and
 * mark the request removed. Every reload goes through actualizarLista, which also tells the
 * dashboard whether to load another page.
 */
package com.zaltara.consumanrequest;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zaltara.data_access.WorkRequestDBAdapter;
import com.zaltara.entities.SolicitudReparacion;
import com.zaltara.entities.WorkRequestState;
import com.zaltara.utils.AccountHelper;
import com.zaltara.utils.ConformidadSolicitud;
import com.zaltara.utils.ListViewSolicitudAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class TabSolicitudes extends Fragment{
    View rootView;

    private ListView lvwSolicitudes;
    private ArrayList<SolicitudReparacion> solicitudes;
    private ArrayList<WorkRequestState> states;
    private SolicitudReparacion itemSeleccionado;
    private ListViewSolicitudAdapter adapterSolicitudes;
    private SwipeRefreshLayout srlSolicitudes;
    private ContentObserver mObserver;

    private Context context;
    public String type;
    /**
     * Filters read from the arguments in onCreateView and reused by every reload; sync decides
     * whether an empty result asks the dashboard for more pages.
     */
    private int equipmentId = -1;
    private int levelOfUrgencyId = -1;
    private int stateId = -1;
    private String number;
    private Boolean sync;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_tab_solicitudes,container,false);

        srlSolicitudes = rootView.findViewById(R.id.solicitudes_swipeRefresh);
        lvwSolicitudes = rootView.findViewById(R.id.solicitudes_listView);
        registerForContextMenu(lvwSolicitudes);
        registerForContextMenu(lvwSolicitudes);

        // Arguments are required; a missing int key reads as 0, not the -1 these fields start
        // with.
        type = getArguments().getString("type");
        equipmentId = getArguments().getInt("equipmentId");
        levelOfUrgencyId = getArguments().getInt("levelOfUrgencyId");
        stateId = getArguments().getInt("stateId");
        number = getArguments().getString("number");
        sync = getArguments().getBoolean("sync");

        actualizarLista(levelOfUrgencyId, equipmentId, stateId, number);

        // A Handler on the main looper makes onChange run on the UI thread, which it needs because
        // it touches the views.
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

            @Override
            public void onChange(boolean selfChange) {
                srlSolicitudes.setRefreshing(false);

                try {
                    // getContext() is null once the fragment is detached, and then the change is
                    // ignored.
                    if(getContext() != null) {
                        // Uses the first account of that type; the manual and expedited extras ask
                        // the sync framework to run this sync at once rather than waiting for its
                        // own schedule.
                        // With no account of that type the change is ignored.
                        Account account = AccountHelper.getAccount(getContext());
                        if (account == null) return;

                        Bundle settingsBundle = new Bundle();
                        settingsBundle.putBoolean(
                                ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        settingsBundle.putBoolean(
                                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

                        ContentResolver.requestSync(account, "com.zaltara.synchronizationrequest.attach.provider", settingsBundle);
                        actualizarLista(levelOfUrgencyId, equipmentId, stateId, number);
                    }
                }
                catch (SecurityException e)
                {
                    //On SecurityException do nothing
                }
            }
        };

        // notifyForDescendants is true, so a change under any URI of that provider fires onChange.
        getActivity().getContentResolver().registerContentObserver(Uri.parse("content://com.zaltara.synchronizationrequest.workrequest.provider/"), true, mObserver);

        lvwSolicitudes.setClickable(true);
        lvwSolicitudes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemSeleccionado = (SolicitudReparacion) lvwSolicitudes.getItemAtPosition(position);

                // A request whose OT id is not above 0 is opened as new: IdOT 0 gives esNueva
                // true, IdOT 12 gives false.
                Boolean esNueva = itemSeleccionado.getIdOT() <= 0;
                ((DashboardActivity)getActivity()).irSolicitud(false, esNueva, String.valueOf(itemSeleccionado.getId()));
            }});

        lvwSolicitudes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                final SolicitudReparacion itemSeleccionado = (SolicitudReparacion) lvwSolicitudes.getItemAtPosition(position);
                final WorkRequestDBAdapter dbAdapter = new WorkRequestDBAdapter(getContext());

                final int idSolicitud = itemSeleccionado.getId();
                final int idOT = itemSeleccionado.getIdOT();
                final boolean estaConforme = itemSeleccionado.getEstaConforme();
                final int associatedVoucherId = itemSeleccionado.getAssociatedVoucherId();

                // The condition reduces to closed OT or already conforme: a closed OT that is not
                // conforme opens the dialog to give conformity, and a conforme request opens it
                // whatever its OT state.
                if ( (itemSeleccionado.tieneOTCerrada() && !estaConforme) || estaConforme )
                {
                    ConformidadSolicitud conformidad = new ConformidadSolicitud(getContext(), idSolicitud, estaConforme);
                    conformidad.setIdSolicitud(idSolicitud);
                    conformidad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            actualizarLista(levelOfUrgencyId, equipmentId, stateId, number);
                        }
                    });
                    conformidad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing the conformity dialog reloads the list and asks the
                            // dashboard to synchronise.
                            actualizarLista(levelOfUrgencyId, equipmentId, stateId, number);

                            ((DashboardActivity)getActivity()).sincronizar();
                        }
                    });
                    conformidad.show();

                }
                else if ( idOT > 0 ) {
                    // Requests with an OT or a voucher cannot be deleted; the OT check runs first,
                    // so a request with both shows only the OT message.
                    Toast.makeText(getContext(), getString(R.string.solicitud_no_eliminar), Toast.LENGTH_SHORT).show();
                }
                else if ( associatedVoucherId > 0 ){
                    Toast.makeText(getContext(), getString(R.string.solicitud_no_eliminar_comprobante), Toast.LENGTH_SHORT).show();
                }
                else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                    // set pop_dialog title
                    alertDialogBuilder.setTitle(getString(R.string.borrar) + " " + getString(R.string.solicitud));

                    // set pop_dialog message
                    alertDialogBuilder
                            .setMessage(getString(R.string.desea_eliminar) + getString(R.string.solicitud) + "?")
                            .setCancelable(true);

                    final Toast message = Toast.makeText(getContext(), getString(R.string.error_eliminar) + getString(R.string.solicitud), Toast.LENGTH_SHORT);

                    alertDialogBuilder.setPositiveButton(R.string.borrar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    try
                                    {
                                        // darBaja is applied to the request in the local database
                                        // and the dashboard then synchronises; the list reloads
                                        // whether or not this failed.
                                        dbAdapter.darBaja(idSolicitud);
                                        ((DashboardActivity)getActivity()).sincronizar();
                                    }
                                    catch (Exception e){

                                        message.show();
                                        e.printStackTrace();
                                    }
                                    actualizarLista(levelOfUrgencyId, equipmentId, stateId, number);

                                    dialog.dismiss();
                                }
                            });

                    alertDialogBuilder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //close the dialog
                            dialog.cancel();
                        }
                    });

                    // create alert pop_dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
                return true;
            }
        });

        context = getActivity().getApplicationContext();
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Reloads and keeps the scroll position: the first visible row and its pixel offset are read
     * before the adapter is replaced and restored after, so row 5 at -20 px comes back as row 5 at
     * -20 px.
     */
    private void actualizarLista(int levelOfUrgencyId, int equipmentId, int stateId, String number)
    {
        int index = lvwSolicitudes.getFirstVisiblePosition();
        View v = lvwSolicitudes.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - lvwSolicitudes.getPaddingTop());

        WorkRequestDBAdapter dbAdapter = new WorkRequestDBAdapter(getContext());
        try {
            solicitudes = dbAdapter.selectAll(levelOfUrgencyId, equipmentId, stateId, number, type);

            // An empty result while sync is false asks the dashboard for the next page; any other
            // result stops paging. If either call throws, the list falls back to empty and is
            // still shown.
            if(solicitudes.size() == 0 && !sync){
                ((DashboardActivity)getActivity()).nextPage();
            }
            else{
                ((DashboardActivity) getActivity()).stopNextPage();
            }
        }
        catch (Exception e){
            solicitudes = new ArrayList<SolicitudReparacion>();

            Log.e("Solicitudes", "Error al cargar solicitudes: " + e.getMessage());
        }
        // Ordered by SolicitudReparacion's own comparison before display.
        Collections.sort(solicitudes);
        adapterSolicitudes = new ListViewSolicitudAdapter(getContext(), R.id.solicitudes_listView, solicitudes);

        lvwSolicitudes.setAdapter(adapterSolicitudes);

        // Set again on every reload; a swipe only asks the dashboard to synchronise, and the
        // spinner stops when the observer sees the resulting data change.
        srlSolicitudes.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                ((DashboardActivity)getActivity()).sincronizar();
            }
        });

        lvwSolicitudes.setSelectionFromTop(index, top);
    }

    /**
     * The observer goes with the view: onCreateView registers a new one each time.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
