/*
 * Closes the notice shown while the route recording service runs; the tapped route is left in
 * place.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class RecordingBusyListener implements DialogInterface.OnClickListener {
    final RouteClickListener clickListener;

    RecordingBusyListener(RouteClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
