/*
 * Grants the one-day export and import award once the user earns a rewarded ad's reward from
 * export option 1's purchase alert. The Google Mobile Ads SDK calls onUserEarnedReward, which
 * shows a toast. It then records the grant in default shared preferences and in routeList's
 * exportImportAwarded field, which the export listeners check.
 */
package com.torlenex.android.pedometer;

import com.google.android.gms.ads.OnUserEarnedRewardListener;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.Date;

class AwardGrantedCallback implements OnUserEarnedRewardListener {
    final PurchaseDialogAwardListener award;

    AwardGrantedCallback(PurchaseDialogAwardListener award) {
        this.award = award;
    }

    @Override
    public void onUserEarnedReward(RewardItem result) {
        Toast.makeText(award.tier1.exportAnimation.trailDialog.routeList, "You have been awarded Export / Import privileges for 1 day.", Toast.LENGTH_SHORT).show();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(award.tier1.exportAnimation.trailDialog.routeList.getApplicationContext());
        // commit() writes synchronously, so each value is stored before this method returns.
        prefs.edit().putBoolean("awardedExportImportPrivileges", true).commit();
        award.tier1.exportAnimation.trailDialog.routeList.exportImportAwarded = true;
        // The export listeners measure the one-day limit from this time stamp, so the flag without
        // a fresh date does not unlock export.
        prefs.edit().putLong("awardDateMs", new Date().getTime()).commit();
    }
}
