package com.torlenex.android.pedometer;

import android.content.DialogInterface;

/**
 * Closes the speed-recording notice; nothing else happens here.
 */
class SpeedDismissListener implements DialogInterface.OnClickListener {
    final RouteItemClickListener outer;

    SpeedDismissListener(RouteItemClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
