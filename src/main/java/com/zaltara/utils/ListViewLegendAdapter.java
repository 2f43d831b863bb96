/*
 * Fills each legend row with a coloured letter badge and a description. The letter is the first
 * character of the element at that position, and the text comes from the description array at the
 * same index, so both arrays must cover every position. The colour is chosen by position, from the
 * same colour resources that ListViewSolicitudAdapter uses for its state badges.
 */
package com.zaltara.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zaltara.consumanrequest.R;

public class ListViewLegendAdapter extends ArrayAdapter<String>
{
    private String[] items;
    private String[] values;
    private Context context;

    public ListViewLegendAdapter(Context context, int textViewResourceId, String[] pElements, String[] pDescriptions)
    {
        super(context, textViewResourceId, pElements);
        items = pElements;
        values = pDescriptions;
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // Reuses a recycled row when the list passes one, so only new rows are inflated.
        View v = view;
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout parameters of the row's root in XML are not
            // applied.
            v = vi.inflate(R.layout.list_legend, null);
        }

        // A row whose element starts with the NUL character is left as inflated or recycled. An
        // empty element would throw here.
        if (items[position].charAt(0) != 0) {

            CharacterDrawable drawable;

            // Positions 3, 5 and 6 share one colour, and any position past 6 falls back to the
            // colour of position 0.
            switch (position) {
                case 0:
                    drawable = new CharacterDrawable(items[position].charAt(0), ContextCompat.getColor(context, R.color.sincronizado));
                    break;
                case 1:
                    drawable = new CharacterDrawable(items[position].charAt(0), ContextCompat.getColor(context, R.color.no_sincronizado));
                    break;
                case 2:
                    drawable = new CharacterDrawable(items[position].charAt(0), ContextCompat.getColor(context, R.color.pendiente));
                    break;
                case 3:
                    drawable = new CharacterDrawable(items[position].charAt(0), ContextCompat.getColor(context, R.color.finalizado));
                    break;
                case 4:
                    drawable = new CharacterDrawable(items[position].charAt(0), ContextCompat.getColor(context, R.color.blue));
                    break;
                case 5:
                    drawable = new CharacterDrawable(items[position].charAt(0), ContextCompat.getColor(context, R.color.finalizado));
                    break;
                case 6:
                    drawable = new CharacterDrawable(items[position].charAt(0), ContextCompat.getColor(context, R.color.finalizado));
                    break;
                default:
                    drawable = new CharacterDrawable(items[position].charAt(0), ContextCompat.getColor(context, R.color.sincronizado));
                    break;
            }

            ImageView image = v.findViewById(R.id.legend_estado);
            image.setImageDrawable(drawable);

            TextView tt = v.findViewById(R.id.legend_descripcion);
            tt.setText(values[position]);

        }

        return v;
    }
}
