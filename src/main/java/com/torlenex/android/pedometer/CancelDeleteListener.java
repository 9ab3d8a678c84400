/*
 * Closes the delete confirmation when Cancel is pressed, so no route row or table is removed.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {
    final RouteClickListener clickListener;

    CancelDeleteListener(RouteClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
