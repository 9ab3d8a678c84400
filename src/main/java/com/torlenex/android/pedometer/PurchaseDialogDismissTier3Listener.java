/*
 * Cancel button of export option 3's purchase alert; it only closes the alert, and nothing is
 * exported or bought.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class PurchaseDialogDismissTier3Listener implements DialogInterface.OnClickListener {
    final ExportTier3Listener tier3;

    PurchaseDialogDismissTier3Listener(ExportTier3Listener tier3) {
        this.tier3 = tier3;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
