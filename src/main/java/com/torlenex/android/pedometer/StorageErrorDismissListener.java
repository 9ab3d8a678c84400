/*
 * Dismiss button of export option 1's storage error alert; it only closes the alert and does not
 * retry the export.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class StorageErrorDismissListener implements DialogInterface.OnClickListener {
    final ExportTier1Listener tier1;

    StorageErrorDismissListener(ExportTier1Listener tier1) {
        this.tier1 = tier1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
