package prompt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torlenex.android.pedometer.PurchaseApp;
import com.torlenex.android.pedometer.R;

/**
 * Tells a user of the free edition that only 15 activities can be saved, and offers the purchase.
 */
public class LimitPrompt {
    public static void show(Context context, SharedPreferences prefs, boolean paused) {
        new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(R.string.activity_limit_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.button_purchase,
                        (dialog, which) -> context.startActivity(new Intent(context, PurchaseApp.class)))
                .show();
    }
}
