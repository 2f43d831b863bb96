/*
 * Lets the user pick a date in a dialog that opens on today's date, then writes the choice as
 * dd/MM/yyyy into a Spinner whose id was passed to the constructor. The id is stored in the
 * fragment arguments, so onCreateDialog gets it back when the framework recreates the fragment.
 * The view given to setView is not kept across that.
 */
package com.zaltara.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private int fecha_id;
    private View view;
    /** Used by the framework to rebuild the fragment, e.g. on rotation; the id is in the arguments. */
    public DatePickerFragment() {
        super();
    }

    public DatePickerFragment(int id_fecha) {
        super();
        fecha_id = id_fecha;
        Bundle args = new Bundle();
        args.putInt("fecha_id", id_fecha);
        setArguments(args);
    }

    /**
     * Optional container that is searched for the Spinner when the activity itself has no view
     * with that id.
     */
    public void setView(View pView) {
        view = pView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        fecha_id = getArguments().getInt("fecha_id");
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        Spinner mSpinnerFecha = getActivity().findViewById(fecha_id);
        // Falls back to the stored view only when the activity has no such Spinner and setView was
        // called.
        if(mSpinnerFecha == null && this.view != null) {
            mSpinnerFecha = this.view.findViewById(fecha_id);
        }

        ArrayList<String> fecha = new ArrayList<String>();
        // Calendar months start at 0, hence month + 1. Each part is zero-padded, so day 5 with
        // month index 0 gives 05/01 followed by the four-digit year.
        fecha.add(String.format("%02d", day) + "/" +
                    String.format("%02d", (month + 1)) + "/" +
                    String.format("%04d", year));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, fecha);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        mSpinnerFecha.setAdapter(dataAdapter);
    }
}
