/*
 * Award button of the tier four alert: it closes the alert and, if routeList.billing exists, shows
 * it with a TierFourAwardGrantedCallback that records the award.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class TierFourAwardListener implements DialogInterface.OnClickListener {
    final TrailDialogTierFourPanel panel;

    TierFourAwardListener(TrailDialogTierFourPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (panel.tierFour.trailDialog.routeList.billing != null) {
            panel.tierFour.trailDialog.routeList.billing.show(panel.tierFour.trailDialog.routeList, new TierFourAwardGrantedCallback(this));
        } else {
            // With no billing object, resetExportState runs before finishExport, in that order.
            panel.tierFour.trailDialog.routeList.resetExportState();
            panel.tierFour.trailDialog.routeList.finishExport();
        }
    }
}
