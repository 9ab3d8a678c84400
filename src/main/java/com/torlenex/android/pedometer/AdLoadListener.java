/*
 * Receives the callback fired when the mobile ads SDK finishes initializing; it keeps the
 * agreement activity it was built with and does nothing on completion.
 */
package com.torlenex.android.pedometer;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class AdLoadListener implements OnInitializationCompleteListener {

	final TOSAgreement agreement;

	AdLoadListener(TOSAgreement agreement) {

		this.agreement = agreement;

	}

	@Override
	public void onInitializationComplete(InitializationStatus initializationStatus) {

	}




}
