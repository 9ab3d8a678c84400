/*
 * Buy button of the tier four alert; it closes the alert and starts the PurchaseApp activity with
 * routeList as both context and launcher.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;
import android.content.Intent;

class TierFourBuyListener implements DialogInterface.OnClickListener {
    final TrailDialogTierFourPanel panel;

    TierFourBuyListener(TrailDialogTierFourPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent i = new Intent(panel.tierFour.trailDialog.routeList, PurchaseApp.class);
        panel.tierFour.trailDialog.routeList.startActivity(i);
    }
}
