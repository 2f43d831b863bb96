package com.zaltara.utils;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.zaltara.data_access.UserDBAdapter;
import com.zaltara.entities.Parametro;
import com.zaltara.entities.State;
import com.zaltara.entities.Usuario;

import java.util.function.Predicate;

/**
 * Small helpers shared by the screens.
 */
public class Utils {

    /**
     * Size text of an attachment: 512 gives "512 B", 1536 gives "1.5 KB".
     */
    public static String formatFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + " B" : String.format(java.util.Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Joins the two texts with the separator, the first one in the given colour; an empty second
     * text leaves the first alone.
     */
    public static CharSequence formatText(String first, String second, String separator, int color) {
        SpannableStringBuilder text = new SpannableStringBuilder(first == null ? "" : first);
        text.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (second != null && !second.isEmpty())
            text.append(separator).append(second);
        return text;
    }

    /**
     * Selects the Parametro with that id among the spinner's items.
     */
    public static void setSpinnerItem(Spinner spinner, int id) {
        select(spinner, item -> item instanceof Parametro && ((Parametro) item).getId() == id);
    }

    /**
     * Selects the State with that id among the spinner's items.
     */
    public static void setSpinnerStateItem(Spinner spinner, int id) {
        select(spinner, item -> item instanceof State && ((State) item).getId() == id);
    }

    private static void select(Spinner spinner, Predicate<Object> wanted) {
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (wanted.test(adapter.getItem(i))) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * The local user, or null when there is none; the database helper is the one the app already
     * opened, so the activity's own context is not needed.
     */
    public static Usuario getUser(Activity activity) {
        try {
            return new UserDBAdapter(activity).getUsuario();
        } catch (Exception e) {
            return null;
        }
    }
}
