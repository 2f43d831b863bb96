/*
 * Adapter for an autocomplete dropdown of entities. Rows are built in code as EntidadView items
 * showing each entity's description. Entities is the list currently displayed and orig is the full
 * list the filter searches, so narrowing the text never drops entries from later searches.
 * EntidadFilter matches the typed text case-insensitively as a substring of the description, and
 * publishResults swaps Entities for the matches and refreshes the dropdown.
 */
package com.zaltara.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltara.entities.Entidad;

import java.util.ArrayList;
import java.util.Locale;

public class AutoCompleteEntityAdapter extends BaseAdapter implements Filterable {
        // Context
        Context _context;

        // Entities data set
        ArrayList<Entidad> Entities;

        /**
         * Constructor
         *
         * @param context - context
         * @param entities - entities to show
         */
        public AutoCompleteEntityAdapter(Context context, ArrayList<Entidad> entities) {
                // Displayed list and search source start as the same list; only filtering replaces
                // Entities.
                _context = context;
                Entities = entities;
                orig=entities;
                filter = new EntidadFilter();
        }
        @Override
        public int getCount() {
                return Entities != null ? Entities.size() : 0;

        }
        @Override
        public Object getItem(int position) {
                return Entities.get(position);
        }
        @Override
        public long getItemId(int position) {
                // The row id is the entity's own id, so a selection can be mapped back to the
                // entity.
                return Entities.get(position).getId();
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
                EntidadView entityEntryView;

                // A recycled view is cast to EntidadView, which holds only for views this adapter
                // created; its id and name are then reset to the entity at this position.
                if (convertView == null) {
                        entityEntryView = new EntidadView(_context, Entities.get(position));
                } else {
                        entityEntryView = (EntidadView) convertView;
                        entityEntryView.setID(Entities.get(position).getId());
                        entityEntryView.setName(Entities.get(position).getDescripcion());
                }
                return entityEntryView;
        }
        /**
         * Entity Entry View
         */
        private class EntidadView extends LinearLayout {

                // Entity Name
                private TextView txtName;

                // Entity Id
                private int idEntidad;

                /**
                 * Constructor
                 *
                 * @param context - context
                 * @param entidad - entity to show
                 */
                public EntidadView(Context context, Entidad entidad) {
                        super(context);

                        this.setOrientation(LinearLayout.VERTICAL);

                        // Name
                        txtName = new TextView(context);
                        txtName.setTextColor(Color.BLACK);
                        // The entity id is stored in the view next to the visible description.
                        idEntidad=entidad.getId();
                        txtName.setText(entidad.getDescripcion());

                        // Add Views
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);


                        // Margins of 20 above and below each name give the rows their vertical
                        // spacing.
                        lp.setMargins(0, 20, 0, 20);
                        addView(txtName, lp);
                }
                /**
                 * Set Id
                 *
                 * @param id - entity id
                 */
                public void setID(int id) {
                        idEntidad = id;
                }
                /**
                 * Set Name
                 *
                 * @param name - entity name
                 */
                public void setName(String name) {
                        txtName.setText(name);
                }

        }
        // ------------------------- Text Filterable ---------------------------

        // the filter for the entity descriptions
        private EntidadFilter filter;
        ArrayList<Entidad> orig;
        /**
         * Overriding Filterable requires us to make sure getFilter returns an
         * instance of a Filter which we have defined. Filters provide filtering
         * of data for us.
         */
        @Override
        public Filter getFilter() {
                return filter;
        }

        private class EntidadFilter extends Filter {

                public EntidadFilter() {
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // We implement here the filter logic
                    ArrayList<Entidad> filteredItems = new ArrayList<>();

                    // Falls back to the displayed list when no full list was kept.
                    if(orig==null)
                        orig=Entities;

                    // With a null constraint results.values stays null; publishResults then sets
                    // Entities to null and getCount reports zero rows.
                    if (constraint != null) {
                        // We perform filtering operation
                        String filterSeq = constraint.toString().toLowerCase(Locale.getDefault());
                        if (orig != null && orig.size() > 0) {
                            for (final Entidad entidad : orig) {
                                if (entidad.getDescripcion().toLowerCase(Locale.getDefault()).contains(filterSeq)) {
                                    filteredItems.add(entidad);
                                }
                            }
                        }
                        results.values = filteredItems;
                    }
                    return results;

                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults filteredResults) {
                        // Show the filtered entities
                        Entities = ((ArrayList<Entidad>)filteredResults.values);
                        // Refreshes the dropdown from the list publishResults just set.
                        notifyDataSetChanged();
                }
        }
}
