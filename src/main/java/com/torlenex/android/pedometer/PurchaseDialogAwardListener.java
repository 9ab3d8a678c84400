package com.torlenex.android.pedometer;

import android.content.DialogInterface;

/**
 * Award button of the export option 1 purchase alert; it asks the rewarded ad to show a reward.
 */
class PurchaseDialogAwardListener implements DialogInterface.OnClickListener {
    final ExportTier1Listener tier1;

    PurchaseDialogAwardListener(ExportTier1Listener tier1) {
        this.tier1 = tier1;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // If no rewarded ad is loaded, no reward can be offered, so the user is told and a new ad
        // load is started.
        if (tier1.exportAnimation.trailDialog.routeList.interstitialAd != null) {
            tier1.exportAnimation.trailDialog.routeList.interstitialAd.show(tier1.exportAnimation.trailDialog.routeList, new AwardGrantedCallback(this));
        } else {
            tier1.exportAnimation.trailDialog.routeList.showRewardUnavailable();
            tier1.exportAnimation.trailDialog.routeList.loadInterstitial();
        }
    }
}
