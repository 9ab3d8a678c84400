/*
 * Cancel button of export option 2's purchase alert; it only closes the alert, and nothing is
 * exported or bought.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class PurchaseDialogDismissTier2Listener implements DialogInterface.OnClickListener {
    final ExportTier2Listener tier2;

    PurchaseDialogDismissTier2Listener(ExportTier2Listener tier2) {
        this.tier2 = tier2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
