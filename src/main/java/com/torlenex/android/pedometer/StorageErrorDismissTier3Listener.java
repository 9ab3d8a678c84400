/*
 * Dismiss button of export option 3's storage error alert; it only closes the alert, and no export
 * is attempted again.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class StorageErrorDismissTier3Listener implements DialogInterface.OnClickListener {
    final ExportTier3Listener tier3;

    StorageErrorDismissTier3Listener(ExportTier3Listener tier3) {
        this.tier3 = tier3;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
