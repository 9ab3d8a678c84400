/*
 * Dismiss button of export option 2's storage error alert; it only closes the alert, and no export
 * is attempted again.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class StorageErrorDismissTier2Listener implements DialogInterface.OnClickListener {
    final ExportTier2Listener tier2;

    StorageErrorDismissTier2Listener(ExportTier2Listener tier2) {
        this.tier2 = tier2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
