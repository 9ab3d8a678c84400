package com.torlenex.android.pedometer;

import android.content.DialogInterface;

/**
 * Award button of the export option 1 purchase alert; it asks billing to show a reward.
 */
class PurchaseDialogAwardListener implements DialogInterface.OnClickListener {
    final ExportTier1Listener tier1;

    PurchaseDialogAwardListener(ExportTier1Listener tier1) {
        this.tier1 = tier1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // If billing is null, no reward can be offered, so the pending export state is reset and
        // the export is finished.
        if (tier1.exportAnimation.trailDialog.routeList.billing != null) {
            tier1.exportAnimation.trailDialog.routeList.billing.show(tier1.exportAnimation.trailDialog.routeList, new AwardGrantedCallback(this));
        } else {
            tier1.exportAnimation.trailDialog.routeList.resetExportState();
            tier1.exportAnimation.trailDialog.routeList.finishExport();
        }
    }
}
