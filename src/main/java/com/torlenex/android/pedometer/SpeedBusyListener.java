/*
 * Closes the notice shown while the speed data service runs; the tapped route is left untouched.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class SpeedBusyListener implements DialogInterface.OnClickListener {
    final RouteClickListener clickListener;

    SpeedBusyListener(RouteClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
