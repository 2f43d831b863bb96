/*
 * Reads every layout row through LayoutDBAdapter, lists their descriptions as single-choice items
 * and keeps the tapped index in selected. Accepting with a choice starts
 * SolicitudReparacionActivity for a result, with the node's id in the idLayout extra and
 * DashboardActivity.CODE as the request code, so the dashboard receives the form's result.
 */
package com.zaltara.utils;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.zaltara.consumanrequest.DashboardActivity;
import com.zaltara.consumanrequest.R;
import com.zaltara.consumanrequest.SolicitudReparacionActivity;
import com.zaltara.data_access.LayoutDBAdapter;
import com.zaltara.entities.Layout;

import java.util.ArrayList;

/**
 * Location dialog shown before a new request when setting 77 is enabled: the user picks a node of
 * the layout tree, and accepting opens the request form limited to that node's equipment.
 */
public class UbicacionesSolicitud {

    private final DashboardActivity activity;
    /**
     * -1 means no choice yet; the index persists across show calls on one instance, so a reopened
     * dialog pre-checks it.
     */
    private int selected = -1;

    public UbicacionesSolicitud(DashboardActivity activity) {
        this.activity = activity;
    }

    public void show() {
        ArrayList<Layout> layouts = new ArrayList<>();
        try {
            layouts = new LayoutDBAdapter(activity).getLayout();
        } catch (Exception e) {
            Log.e("UbicacionesSolicitud", String.valueOf(e.getMessage()));
        }
        // The lambdas read this same list, so the index which stays aligned with the names built
        // from it.
        final ArrayList<Layout> items = layouts;
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) names[i] = items.get(i).getDescripcion();

        new AlertDialog.Builder(activity)
                .setTitle(R.string.ubicacion)
                .setSingleChoiceItems(names, selected, (dialog, which) -> selected = which)
                .setPositiveButton(R.string.aceptar, (dialog, which) -> {
                    // Accept without a choice just closes the dialog and starts nothing.
                    if (selected < 0) return;
                    Intent intent = new Intent(activity, SolicitudReparacionActivity.class);
                    intent.putExtra("idLayout", items.get(selected).getId());
                    activity.startActivityForResult(intent, DashboardActivity.CODE);
                })
                .setNegativeButton(R.string.cancelar, null)
                .show();
    }
}
