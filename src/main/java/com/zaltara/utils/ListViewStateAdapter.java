/*
 * Lists the state history of a work request, one row per state change with its date, user and
 * state description. Rows and getByPosition read items, a copy made at construction, not the
 * adapter's own list.
 */
package com.zaltara.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaltara.consumanrequest.R;
import com.zaltara.entities.WorkRequestState;

import java.util.ArrayList;

public class ListViewStateAdapter extends ArrayAdapter<WorkRequestState>
{
    public ArrayList<WorkRequestState> items;
    private Context context;

    public WorkRequestState getByPosition(int pIndex) { return items.get(pIndex); }

    public ListViewStateAdapter(Context context, int textViewResourceId, ArrayList<WorkRequestState> list)
    {
        super(context, textViewResourceId, list);
        items= (ArrayList<WorkRequestState>)list.clone();
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        View v = view;
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated only when there is no recycled row to reuse.
            v = vi.inflate(R.layout.list_item_state, null);
        }

        WorkRequestState o = items.get(position);
        if (o != null) {
            TextView date = v.findViewById(R.id.list_item_state_date);
            TextView user = v.findViewById(R.id.list_item_state_user);
            TextView state = v.findViewById(R.id.list_item_state_state);

            // Date with hours and minutes, as dd/MM/yyyy HH:mm.
            date.setText(DateUtil.dateToStringWithoutSeconds(o.getDate()));

            user.setText(o.getUser());

            // The null check covers only the entry. Each entry must also have a state, or this
            // line throws.
            state.setText(o.getState().getDescription());
        }
        return v;
    }
}
