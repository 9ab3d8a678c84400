package com.torlenex.android.pedometer;

import android.content.DialogInterface;

/**
 * Award button of the export option 2 purchase alert; it asks the rewarded ad to show a reward.
 */
class PurchaseDialogAwardTier2Listener implements DialogInterface.OnClickListener {
    final ExportTier2Listener tier2;

    PurchaseDialogAwardTier2Listener(ExportTier2Listener tier2) {
        this.tier2 = tier2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // If no rewarded ad is loaded, no reward can be offered, so the user is told and a new ad
        // load is started.
        if (tier2.exportAnimation.trailDialog.routeList.interstitialAd != null) {
            tier2.exportAnimation.trailDialog.routeList.interstitialAd.show(tier2.exportAnimation.trailDialog.routeList, new AwardGrantedTier2Callback(this));
        } else {
            tier2.exportAnimation.trailDialog.routeList.showRewardUnavailable();
            tier2.exportAnimation.trailDialog.routeList.loadInterstitial();
        }
    }
}
