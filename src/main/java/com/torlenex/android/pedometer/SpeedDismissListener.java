/*
 * Closes the alert that RouteItemClickListener shows when a route row is tapped while the
 * speed-data updating service is running.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class SpeedDismissListener implements DialogInterface.OnClickListener {
    final RouteItemClickListener itemClickListener;

    SpeedDismissListener(RouteItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
