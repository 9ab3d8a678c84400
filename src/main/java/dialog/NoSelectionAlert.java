package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.torlenex.android.pedometer.R;

/**
 * Tells the user to choose a unit before setting the goal.
 */
public class NoSelectionAlert {
    public static void show(Context context, SharedPreferences prefs) {
        new AlertDialog.Builder(context).setTitle(R.string.attention).setMessage(R.string.no_unit_selected_message)
                .setPositiveButton(R.string.ok, null).show();
    }
}
