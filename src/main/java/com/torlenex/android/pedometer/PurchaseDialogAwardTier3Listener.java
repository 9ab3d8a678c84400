package com.torlenex.android.pedometer;

import android.content.DialogInterface;

/**
 * Award button of the export option 3 purchase alert; it asks billing to show a reward.
 */
class PurchaseDialogAwardTier3Listener implements DialogInterface.OnClickListener {
    final ExportTier3Listener tier3;

    PurchaseDialogAwardTier3Listener(ExportTier3Listener tier3) {
        this.tier3 = tier3;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // If billing is null, no reward can be offered, so the pending export state is reset and
        // the export is finished.
        if (tier3.exportAnimation.trailDialog.routeList.billing != null) {
            tier3.exportAnimation.trailDialog.routeList.billing.show(tier3.exportAnimation.trailDialog.routeList, new AwardGrantedTier3Callback(this));
        } else {
            tier3.exportAnimation.trailDialog.routeList.resetExportState();
            tier3.exportAnimation.trailDialog.routeList.finishExport();
        }
    }
}
