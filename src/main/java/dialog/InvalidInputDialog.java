package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.torlenex.android.pedometer.R;

/**
 * Tells the user that a goal entry was blank or not a number.
 */
public class InvalidInputDialog {
    public static void show(Context context, SharedPreferences prefs) {
        new AlertDialog.Builder(context).setTitle(R.string.attention).setMessage(R.string.invalid_input_message)
                .setPositiveButton(R.string.ok, null).show();
    }
}
