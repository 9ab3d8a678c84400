package com.torlenex.android.pedometer;

import android.content.DialogInterface;

/**
 * Award button of the export option 3 purchase alert; it asks the rewarded ad to show a reward.
 */
class PurchaseDialogAwardTier3Listener implements DialogInterface.OnClickListener {
    final ExportTier3Listener tier3;

    PurchaseDialogAwardTier3Listener(ExportTier3Listener tier3) {
        this.tier3 = tier3;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // If no rewarded ad is loaded, no reward can be offered, so the user is told and a new ad
        // load is started.
        if (tier3.exportAnimation.trailDialog.routeList.interstitialAd != null) {
            tier3.exportAnimation.trailDialog.routeList.interstitialAd.show(tier3.exportAnimation.trailDialog.routeList, new AwardGrantedTier3Callback(this));
        } else {
            tier3.exportAnimation.trailDialog.routeList.showRewardUnavailable();
            tier3.exportAnimation.trailDialog.routeList.loadInterstitial();
        }
    }
}
