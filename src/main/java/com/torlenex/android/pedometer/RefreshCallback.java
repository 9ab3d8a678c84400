package com.torlenex.android.pedometer;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class RefreshCallback implements OnInitializationCompleteListener {
    final MainGrid grid;
    RefreshCallback (MainGrid activity) {
        grid = activity;
    }
    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        // Ad loading and the refresh post always run on the UI thread, whatever thread calls onInitializationComplete().
        grid.runOnUiThread(this::refreshUi);
    }

    private void refreshUi() {
        grid.loadInterstitialAd();
        grid.loadInterstitialAd2();
        grid.uiHandler.post(grid.adRefreshRunnable);
    }
}
