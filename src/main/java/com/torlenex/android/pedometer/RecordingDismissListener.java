/*
 * Closes the alert that RouteItemClickListener shows when a route row is tapped while the route
 * recording service is running.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class RecordingDismissListener implements DialogInterface.OnClickListener {
    final RouteItemClickListener itemClickListener;

    RecordingDismissListener(RouteItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
