/*
 * Buy button of export option 3's purchase alert: it closes the alert and opens the PurchaseApp
 * screen from routeList.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;
import android.content.Intent;

class PurchaseDialogBuyTier3Listener implements DialogInterface.OnClickListener {
    final ExportTier3Listener tier3;

    PurchaseDialogBuyTier3Listener(ExportTier3Listener tier3) {
        this.tier3 = tier3;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // routeList serves both as the intent's context and as the activity that starts it.
        Intent i = new Intent(tier3.exportAnimation.trailDialog.routeList, PurchaseApp.class);
        tier3.exportAnimation.trailDialog.routeList.startActivity(i);
    }
}
