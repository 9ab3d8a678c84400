/*
 * Closes the notice shown while a file export or import service runs; the tapped route is not
 * deleted.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class FileBusyListener implements DialogInterface.OnClickListener {
    final RouteClickListener clickListener;

    FileBusyListener(RouteClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
