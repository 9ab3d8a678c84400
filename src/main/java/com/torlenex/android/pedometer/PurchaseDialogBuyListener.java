/*
 * Buy button of export option 1's purchase alert: it closes the alert and opens the PurchaseApp
 * screen from routeList.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;
import android.content.Intent;

class PurchaseDialogBuyListener implements DialogInterface.OnClickListener {
    final ExportTier1Listener tier1;

    PurchaseDialogBuyListener(ExportTier1Listener tier1) {
        this.tier1 = tier1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // routeList serves both as the intent's context and as the activity that starts it.
        Intent i = new Intent(tier1.exportAnimation.trailDialog.routeList, PurchaseApp.class);
        tier1.exportAnimation.trailDialog.routeList.startActivity(i);
    }
}
