/*
 * Shows a dialog in which the user rates a repair request with a star bar and, when the rating is
 * low, writes observations. The constructor reads the rating threshold from system configuration
 * entry 78, inflates the layout and calls inicializateControls, which reads idSolicitud and
 * estaConforme, so both are set first. For a request already marked conforme, the stored rating
 * and observations are shown read-only and the accept button is hidden. Accept runs guardar, which
 * stores the rating locally, then asks the sync framework to push it and closes the dialog.
 */
package com.zaltara.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.zaltara.consumanrequest.R;
import com.zaltara.data_access.ConfiguracionSistemaDBAdapater;
import com.zaltara.data_access.ParameterDBAdapter;
import com.zaltara.data_access.WorkRequestDBAdapter;
import com.zaltara.entities.Parametro;
import com.zaltara.entities.SolicitudReparacion;

import java.util.ArrayList;

public class ConformidadSolicitud extends Dialog {

    Context context;

    private Button aceptar;
    /**
     * Ratings at or above this value count as conforme and keep the observations box hidden. The
     * value stays 0 when the configuration entry can't be read or parsed, and then every rating
     * counts as conforme.
     */
    private float range;
    private RatingBar ratingBar;
    private EditText observaciones;
    private boolean estaConforme;
    private int idSolicitud;

    public ConformidadSolicitud(Context context, int pIdSolicitud, boolean pEstaConforme) {
        super(context);

        this.context = context;
        idSolicitud = pIdSolicitud;
        estaConforme = pEstaConforme;

        ConfiguracionSistemaDBAdapater configuracionSistemaDBAdapater = new ConfiguracionSistemaDBAdapater(context);
        try {

            range = Float.parseFloat(configuracionSistemaDBAdapater.getSystemConfigurationById(78).getValor());
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.popup_conformidad);
        this.setTitle("Conformidad de Solicitud");

        // Must come after setContentView, because it looks up the views.
        inicializateControls();

        Button btnAceptar = findViewById(R.id.popup_conformidad__accept);
        Button btnCancelar = findViewById(R.id.popup_conformidad__cancel);

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guardar();
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Only changes the field. The controls were set up in the constructor, so this does not reload
     * the stored rating or observations.
     */
    public void setIdSolicitud(int value) {
        idSolicitud = value;
    }

    public void setEstaConforme(boolean value) {
        estaConforme = value;
    }

    public void inicializateControls() {
        observaciones = findViewById(R.id.popup_conformidad_observaciones);
        aceptar = findViewById(R.id.popup_conformidad__accept);
        ratingBar = findViewById(R.id.popup_conformidad_rating);

        // Hidden until a rating below range is chosen; the listener below toggles it on every
        // change. With range 3, a rating of 2.5 shows it and 3.0 hides it.
        observaciones.setVisibility(View.GONE);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating >= range) {
                    observaciones.setVisibility(View.GONE);
                } else {
                    observaciones.setVisibility(View.VISIBLE);
                }
            }
        });

        // setRating also fires the listener above, so a stored rating below range shows the
        // disabled observations box with its text. A failure while loading is only printed.
        if(estaConforme) {
            WorkRequestDBAdapter workRequestDBAdapter = new WorkRequestDBAdapter(context);
            try {
                SolicitudReparacion s = workRequestDBAdapter.getSolicitudReparacionById(idSolicitud);

                observaciones.setEnabled(false);
                ratingBar.setEnabled(false);
                aceptar.setVisibility(View.GONE);
                observaciones.setText(s.getObservacionesConformidad().toString());
                ratingBar.setRating((float) s.getRatingConformidad());

            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void cargarTipoConformidades() {
        try {
            ParameterDBAdapter parameterDBAdapter = new ParameterDBAdapter(context);
            parameterDBAdapter.getParametrosByTipo("TC");
            ArrayList<Parametro> list = new ArrayList<>();
            Parametro parametro = new Parametro(-1, "", "[Seleccione Tipo]");
            list.add(0, parametro);

            ArrayAdapter<Parametro> dataAdapter = new ArrayAdapter<Parametro>(context, android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Load_TC: ", String.valueOf(ex.getMessage()));
        }
    }

    private void guardar() {

        try {

            observaciones = findViewById(R.id.popup_conformidad_observaciones);

            WorkRequestDBAdapter solicitudAdapter = new WorkRequestDBAdapter(context);
            // The conformity flag uses the same threshold. With range 3, rating 2.5 is saved as
            // not conforme and rating 4 as conforme. The observation text is saved even while its
            // box is hidden.
            solicitudAdapter.updateConformidad(
                    ratingBar.getRating(),
                    (ratingBar.getRating() >= range),
                    observaciones.getText().toString(),
                    idSolicitud
            );

            // Runs after the local update, so the rating is kept even if this step fails. With no
            // account of this type the [0] index throws, the error is logged and the dialog stays
            // open.
            Account defaultAccount = AccountManager.get(context).getAccountsByType("consumanrequest.com")[0];

            // Bundle de parámetros
            Bundle settingsBundle = new Bundle();
            // MANUAL lets the request run even when automatic sync is turned off, and EXPEDITED
            // asks for it to run ahead of queued syncs.
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            ContentResolver.requestSync(
                    defaultAccount,
                    "com.zaltara.synchronizationrequest.workrequest.provider",
                    settingsBundle);
            // Reached only when every step above succeeded. Otherwise the dialog stays open so the
            // user can try again.
            dismiss();

        } catch (Exception e) {
            Log.e("Solicitud", "Error al dar conformidad: " + e.getMessage());
        }

    }

}
