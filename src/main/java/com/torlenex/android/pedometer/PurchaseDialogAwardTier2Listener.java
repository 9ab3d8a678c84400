package com.torlenex.android.pedometer;

import android.content.DialogInterface;

/**
 * Award button of the export option 2 purchase alert; it asks billing to show a reward.
 */
class PurchaseDialogAwardTier2Listener implements DialogInterface.OnClickListener {
    final ExportTier2Listener tier2;

    PurchaseDialogAwardTier2Listener(ExportTier2Listener tier2) {
        this.tier2 = tier2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // If billing is null, no reward can be offered, so the pending export state is reset and
        // the export is finished.
        if (tier2.exportAnimation.trailDialog.routeList.billing != null) {
            tier2.exportAnimation.trailDialog.routeList.billing.show(tier2.exportAnimation.trailDialog.routeList, new AwardGrantedTier2Callback(this));
        } else {
            tier2.exportAnimation.trailDialog.routeList.resetExportState();
            tier2.exportAnimation.trailDialog.routeList.finishExport();
        }
    }
}
