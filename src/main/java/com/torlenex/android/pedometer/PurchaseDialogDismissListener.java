/*
 * Cancel button of export option 1's purchase alert; closing the alert is its only effect, so no
 * export runs.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class PurchaseDialogDismissListener implements DialogInterface.OnClickListener {
    final ExportTier1Listener tier1;

    PurchaseDialogDismissListener(ExportTier1Listener tier1) {
        this.tier1 = tier1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
