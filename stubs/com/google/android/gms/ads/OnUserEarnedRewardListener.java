/* Stand-in for the Google Mobile Ads SDK (not served by any registry): same package, class and member names, only the members the app calls. Banners show nothing; loads never call back. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
