/*
 * Closes the alert that RouteItemClickListener shows when a route row is tapped while the file
 * export or import service is running.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class ImportExportDismissListener implements DialogInterface.OnClickListener {
    final RouteItemClickListener itemClickListener;

    ImportExportDismissListener(RouteItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
