package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.torlenex.android.pedometer.R;

/**
 * Tells the user that energy and weight-loss goals need the body weight set in the settings.
 */
public class MissingWeightDialog {
    public static void show(Context context, SharedPreferences prefs) {
        new AlertDialog.Builder(context).setTitle(R.string.attention).setMessage(R.string.missing_weight_message)
                .setPositiveButton(R.string.ok, null).show();
    }
}
