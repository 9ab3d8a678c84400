/*
 * Records the one-day export and import award when the reward package's listener reports a reward.
 * It reaches routeList through panel.tierFour.trailDialog. It shows a toast, stores
 * awardedExportImportPrivileges and awardDateMs in default shared preferences, and sets
 * exportImportAwarded.
 */
package com.torlenex.android.pedometer;

import reward.OnRewardListener;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import rewarddata.Reward;

import java.util.Date;

class TierFourAwardGrantedCallback implements OnRewardListener {
    final TierFourAwardListener award;

    TierFourAwardGrantedCallback(TierFourAwardListener award) {
        this.award = award;
    }

    @Override
    public void onReward(Reward result) {
        Toast.makeText(award.panel.tierFour.trailDialog.routeList, "You have been awarded Export / Import privileges for 1 day.", Toast.LENGTH_SHORT).show();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(award.panel.tierFour.trailDialog.routeList.getApplicationContext());
        // commit() stores the flag synchronously before the in-memory field changes.
        prefs.edit().putBoolean("awardedExportImportPrivileges", true).commit();
        award.panel.tierFour.trailDialog.routeList.exportImportAwarded = true;
        // The export checks count the one-day limit from this moment, so it must be written for
        // the award to take effect.
        prefs.edit().putLong("awardDateMs", new Date().getTime()).commit();
    }
}
