/*
 * Runs a purchase screen for a single in-app product and remembers whether it is owned. onCreate
 * loads the cached flag from "purchase_pref", then sets up IabHelper asynchronously and queries
 * the inventory on success. The inventory and purchase listeners mark the app owned only when the
 * purchase's developer payload matches the string the button handlers send, then save the flag and
 * refresh the button. Purchase results reach the purchase listener only through onActivityResult
 * handing them to the helper; onDestroy disposes and nulls the helper, which each listener checks
 * first.
 */
package com.torlenex.android.pedometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlenex.android.billinghelper.IabHelper;
import com.torlenex.android.billinghelper.IabResult;
import com.torlenex.android.billinghelper.Inventory;
import com.torlenex.android.billinghelper.Purchase;

public class PurchaseScreen extends Activity {

	/**
	 * Product ID used both to launch the purchase and to look it up in the inventory, so both
	 * paths must use the same value.
	 */
	private static final String PURCHASE_APP = "purchase_ads3";
	/**
	 * handleActivityResult recognises the returning purchase by this request code.
	 */
	private static final int RC_REQUEST = 2181964;
	private IabHelper mHelper;
	/**
	 * Cached ownership flag: set from preferences by loadData, then overwritten by the inventory
	 * query result.
	 */
	private boolean appIsPurchased = false;
	private String TAG = "tag";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_layout);

		loadData();

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY_PART";

		// IabHelper receives the joined string only; DeleteRoute.askme supplies the remainder.
		base64EncodedPublicKey = base64EncodedPublicKey + DeleteRoute.askme;

		mHelper = new IabHelper(this, base64EncodedPublicKey);

		mHelper.enableDebugLogging(false);
		// The inventory query starts only from this callback after setup succeeds; a failed setup
		// leaves the flag as loaded from preferences.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// IAB is set up. Now get an inventory of what we own.
				if (mHelper != null) mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	public void onPurchaseAppButtonClicked(View arg0) {

		// An owned item is refused here instead of being sent to the store again.
		if (appIsPurchased) {
			complain("You already purchased the app!");
		} else {
			// verifyDeveloperPayload rebuilds this exact string; any difference makes the purchase
			// report an authenticity failure.
			String payload = payloadMessage() + about.Morubund;
			mHelper.launchPurchaseFlow(this, PURCHASE_APP, RC_REQUEST, mPurchaseFinishedListener, payload);
		}

	}

	/**
	 * Unlike the purchase button, this launches the flow without checking appIsPurchased.
	 */
	public void onUpgradeAppButtonClicked(View arg0) {
		
		String payload = payloadMessage() + about.Morubund;
		mHelper.launchPurchaseFlow(this, PURCHASE_APP, RC_REQUEST, mPurchaseFinishedListener, payload);	
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Once onDestroy has nulled the helper, results are dropped rather than passed to super.
		if (mHelper != null) {

			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled by the helper, so handle it ourselves
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}



	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// The query can finish after onDestroy; returning here avoids touching a disposed
			// screen.
			if (mHelper == null) return;

			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
			} else {
				
				// This represents the value of the user's purchase.
				Purchase premiumPurchase = inventory.getPurchase(PURCHASE_APP);
				
				// Here's where I verify and if true, set the app as purchased.
				appIsPurchased = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
				// Only true is ever saved, so a missing purchase leaves any stored true in place
				// for the next loadData.
				if (appIsPurchased) saveData();

				updateUi();
			}
		}
	};

	// Listener that's called when we finish a purchase flow.
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (mHelper == null) return;

			// Checks run in order: failure, payload, then SKU; a verified purchase of another SKU
			// changes nothing.
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
			} else if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
            } else if (purchase.getSku().equals(PURCHASE_APP)) {

				alert("Thank you for upgrading to premium!");
				appIsPurchased = true;
				saveData();
				updateUi();
            } }
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			if (mHelper == null) return;

			if (result.isSuccess()) {
				saveData();
			} else {
                complain("Error while consuming: " + result);
			}

			updateUi();
		}
	};
	
	
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		
		// True only when the stored payload equals payloadMessage() plus about.Morubund, as both
		// button handlers build it.
		return payload.equals(payloadMessage() + about.Morubund);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
			// Nulling the field is what the listeners' and onActivityResult's null checks rely on.
			mHelper = null;
		}
	}

	public void updateUi() {

		TextView purchaseTextView = (TextView) findViewById(R.id.buy_button);

		// For example, once the app is owned the button reads "Purchased"; otherwise "Buy".
		String buy = (appIsPurchased) ? "Purchased" : "Buy";
		purchaseTextView.setText(buy);

		if(appIsPurchased){

			Handler handler = new Handler();
			// The panel turns green 1300 ms after updateUi runs, not immediately.
			handler.postDelayed(new Runnable() {
				public void run() {
					
					ViewGroup purchasePanel = (ViewGroup) findViewById(R.id.purchase_layout);
					purchasePanel.setBackgroundColor(0xff009f18);

				}
			}, 1300);

		}

	}

	void complain(String message) {
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	void saveData() {

		// Same file and key that loadData reads; commit writes synchronously.
		SharedPreferences purchasePref = getSharedPreferences("purchase_pref", MODE_PRIVATE);
		SharedPreferences.Editor spe = purchasePref.edit();
		spe.putBoolean("appIsPurchased", true);
		spe.commit();
	}

	void loadData() {

		SharedPreferences purchasePref = getSharedPreferences("purchase_pref", MODE_PRIVATE);
		appIsPurchased = purchasePref.getBoolean("appIsPurchased", false);

	}

	private String payloadMessage(){

		return "tinea_umbrum";
	}
}
