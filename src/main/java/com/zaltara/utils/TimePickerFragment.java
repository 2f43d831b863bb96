package com.zaltara.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Time picker that writes the chosen hour, as HH:mm, into a Spinner found by id in the activity.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private int hora_id;

    /** Used by the framework to rebuild the fragment, e.g. on rotation; the id is in the arguments. */
    public TimePickerFragment() {
        super();
    }

    public TimePickerFragment(int id_hora) {
        super();
        hora_id = id_hora;
        Bundle args = new Bundle();
        args.putInt("hora_id", id_hora);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        hora_id = getArguments().getInt("hora_id");
        // The picker opens on the current time.
        final Calendar c = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Spinner mSpinnerHora = getActivity().findViewById(hora_id);

        ArrayList<String> hora = new ArrayList<String>();
        hora.add(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, hora);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        mSpinnerHora.setAdapter(dataAdapter);
    }
}
