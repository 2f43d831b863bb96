/*
 * Shows repair requests in a searchable list, one row per request with its number, age, equipment
 * and observation, urgency, state and a letter badge. It keeps two lists: items, a copy of the
 * constructor's list that every search scans, and filtered, the rows currently shown. A search
 * runs performFiltering on a worker thread and publishResults on the UI thread. publishResults
 * replaces filtered and reloads the adapter's own list, so counts and positions match it.
 */
package com.zaltara.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zaltara.consumanrequest.R;
import com.zaltara.entities.SolicitudReparacion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ListViewSolicitudAdapter extends ArrayAdapter<SolicitudReparacion> {

    /**
     * Taken once at construction. Requests added to the adapter later are not searched.
     */
    public ArrayList<SolicitudReparacion> items;
    /**
     * Starts as the very list passed to the constructor, which is also the adapter's backing list.
     * After a search it is the result list, or items itself when the query was empty.
     */
    public ArrayList<SolicitudReparacion> filtered;
    private Context context;
    private Filter filter;

    /**
     * Indexes the shown list, so after filtering a visible position returns the request shown
     * there.
     */
    public SolicitudReparacion getByPosition(int pIndex) { return filtered.get(pIndex); }

    public ListViewSolicitudAdapter(Context context, int textViewResourceId, ArrayList<SolicitudReparacion> list) {
        super(context, textViewResourceId, list);
        filtered = list;
        // A shallow copy: the request objects are shared and only the list is separate, so
        // clearing the adapter's list does not empty it.
        items = (ArrayList<SolicitudReparacion>)list.clone();
        this.context = context;
        filter = new ListViewSolicitudAdapter.ListViewItemNameFilter();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_solicitudes, null);
        }


        SolicitudReparacion o = filtered.get(position);
        if (o != null) {
            TextView numero = v.findViewById(R.id.ls_numero);
            TextView fecha = v.findViewById(R.id.ls_fecha);
            TextView equipo = v.findViewById(R.id.ls_equipo);
            TextView solicitante = v.findViewById(R.id.ls_solicitante);
            TextView nivelurgencia = v.findViewById(R.id.ls_nivel_urgencia);

            nivelurgencia.setText("Sin asignar");

            if(o.getState() !=null) {
                solicitante.setText(o.getState().getDescription());
            }

            if(o.getNivel_de_urgencia() != null) {

                if(o.getNivel_de_urgencia().getDescripcion() != null) {
                    nivelurgencia.setText(o.getNivel_de_urgencia().getDescripcion());
                }

            }



            // Joins the equipment description and the observation with " - " through
            // Utils.formatText.
            equipo.setText(Utils.formatText(o.getEquipment().getDescripcion(), o.getObservacion(), " - ", ContextCompat.getColor(context, R.color.gris_oscuro)));

            // Age relative to now with a resolution of one day, so times within the current day
            // are not shown in hours or minutes.
            CharSequence dateTimeAgo = DateUtils.getRelativeTimeSpanString(o.getFecha_generacion().getTimeInMillis(),
                    Calendar.getInstance().getTimeInMillis(), DateUtils.DAY_IN_MILLIS);

            fecha.setText(dateTimeAgo);
            // Numbers of zero or less show the fixed text "Nueva".
            if(o.getNumero() > 0) {
                numero.setText(Utils.formatText("Nro", Integer.toString(o.getNumero()), ": ", ContextCompat.getColor(context, R.color.gris_oscuro)));
            } else {
                numero.setText("Nueva");
            }


            ImageView image = v.findViewById(R.id.ls_state);

            // OT Abierta
            if (o.getIdOT() != 0 && !o.getEstaConforme() && !o.tieneOTCerrada()) {
                image.setImageDrawable(new CharacterDrawable('O', ContextCompat.getColor(context, R.color.finalizado)));
            }else {
                // Conforme
                if (o.getIdOT() != 0 && o.getEstaConforme()) {
                    image.setImageDrawable(new CharacterDrawable('F', ContextCompat.getColor(context, R.color.blue)));
                }else {
                    // FALTA CONFORMIDAD
                    if (o.tieneOTCerrada() && !o.getEstaConforme()) {
                        image.setImageDrawable(new CharacterDrawable('P', ContextCompat.getColor(context, R.color.pendiente)));
                    }else {
                        // Todavia no Existe OT cargada en la solicitud de Reparacion
                        if (o.getSyncState() == SolicitudReparacion.SYNC_CONSUMAN) {
                            image.setImageDrawable(new CharacterDrawable('S', ContextCompat.getColor(context, R.color.sincronizado)));
                        }else {

                            // El estado es inicial = N
                            image.setImageDrawable(new CharacterDrawable('N', ContextCompat.getColor(context, R.color.no_sincronizado)));

                        }
                    }
                }
            }


        }
        return v;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ListViewItemNameFilter();
        }
        return filter;
    }

    private class ListViewItemNameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            String filterString;
            // A null or empty query shows every item. Otherwise a request matches on a
            // case-insensitive substring of its number, equipment description, observation or
            // state description; for example, "12" matches request number 312.
            if (prefix != null && prefix.toString().length() > 0) {
                filterString = prefix.toString().toLowerCase(Locale.getDefault());
                ArrayList<SolicitudReparacion> filterList = new ArrayList<>();
                ArrayList<SolicitudReparacion> tempList = new ArrayList<>();
                synchronized (this) {
                    tempList.addAll(items);
                }
                int count = tempList.size();
                for (int i=0; i<count; i++) {
                    SolicitudReparacion o = tempList.get(i);

                    if(String.valueOf(o.getNumero()).toLowerCase(Locale.getDefault()).contains(filterString)
                            || o.getEquipment().getDescripcion().toLowerCase(Locale.getDefault()).contains(filterString)
                            || o.getObservacion().toLowerCase(Locale.getDefault()).contains(filterString)
                            || (o.getState() != null
                                && o.getState().getDescription().toLowerCase(Locale.getDefault()).contains(filterString))) {
                        filterList.add(o);
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                synchronized (this) {
                    results.values = items;
                    results.count = items.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // getView and getByPosition read filtered, so it is replaced before the adapter's list
            // is rebuilt below.
            filtered = (ArrayList<SolicitudReparacion>) results.values;

            notifyDataSetChanged();
            // getCount comes from the adapter's own list, so that list is cleared and refilled
            // from filtered. When the query was empty, filtered is items, and the constructor's
            // list is rewritten with its contents.
            clear();
            int count = filtered.size();
            for (int i = 0; i < count; i++) {
                add(filtered.get(i));
            }

            notifyDataSetInvalidated();
        }
    }

}
