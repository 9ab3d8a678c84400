package com.torlenex.android.pedometer;

import O1.b_2;
import O1.c_2;

class RefreshCallback implements c_2 {
    final MainGrid grid;
    RefreshCallback (MainGrid activity) {
        grid = activity;
    }
    @Override
    public void a(b_2 consentInformation) {
        // Ad loading and the refresh post always run on the UI thread, whatever thread calls a().
        grid.runOnUiThread(this::refreshUi);
    }

    private void refreshUi() {
        grid.loadInterstitialAd();
        grid.loadInterstitialAd2();
        grid.handler2.post(grid.adRefreshRunnable);
    }
}
