package com.torlenex.android.pedometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class PurchasingPreference extends Preference {



	public PurchasingPreference(Context context, AttributeSet attrs) {

    super(context, attrs);


}

    @Override
    protected void T() {


		Context context = this.l();

		if (context != null && (context instanceof Activity)) {

          Activity activity = (Activity) this.l();

          Intent i = new Intent(activity, PurchaseApp.class);

          activity.startActivity(i);


		}




    }




}
