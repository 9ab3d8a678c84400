/*
 * Buy button of export option 2's purchase alert: it closes the alert and opens the PurchaseApp
 * screen from routeList.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;
import android.content.Intent;

class PurchaseDialogBuyTier2Listener implements DialogInterface.OnClickListener {
    final ExportTier2Listener tier2;

    PurchaseDialogBuyTier2Listener(ExportTier2Listener tier2) {
        this.tier2 = tier2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // routeList serves both as the intent's context and as the activity that starts it.
        Intent i = new Intent(tier2.exportAnimation.trailDialog.routeList, PurchaseApp.class);
        tier2.exportAnimation.trailDialog.routeList.startActivity(i);
    }
}
