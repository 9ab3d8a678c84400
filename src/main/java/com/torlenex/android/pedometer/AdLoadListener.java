package com.torlenex.android.pedometer;

import adinit.InitListener;
import adinit.InitStatus;

class AdLoadListener implements InitListener {

	final TOSAgreement agreement;

	AdLoadListener(TOSAgreement agreement) {

		this.agreement = agreement;

	}

	@Override
	public void onInitialized(InitStatus initializationStatus) {

	}




}
