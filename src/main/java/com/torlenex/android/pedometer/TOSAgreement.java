/*
 * Shows the terms-of-service screen, where one button opens the full terms and the other records
 * acceptance and moves on. Accepting writes tos_accepted. It then opens location setup if
 * app_setup_complete is false, or the main grid otherwise, with a custom transition, and finishes
 * this screen so back does not return here.
 */
package com.torlenex.android.pedometer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;

public class TOSAgreement extends AppCompatActivity {
	
	/**
	 * Opens the full terms on top of this screen, which stays in place underneath.
	 */
	private void openTermsOfService(View view) {
		
		Intent tos = new Intent(TOSAgreement.this, TermsOfService.class);
		
		startActivity(tos);

		}
	
	private void acceptTerms(View view) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// commit writes synchronously, so acceptance is stored before the next screen starts.
		prefs.edit().putBoolean("tos_accepted", true).commit();
		
		SharedPreferences purchaseSession = getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);
		
		purchaseSession.getBoolean("appIsPurchased", false);

		if (1 == 0) {

			RequestConfiguration.Builder builder = new RequestConfiguration.Builder();


			ArrayList<String> testDeviceIds = new ArrayList<String>();

			testDeviceIds.add("DF3573772F69D1D38C2D770D1250964C");

			testDeviceIds.add("FF37D23CA2963DF38B398B99C2436470");

			testDeviceIds.add("9DB60835F75761ACC3997B858379A40A");

			testDeviceIds.add("BC0BF0C8C22A7C9180BADA8DA2650A10");


			builder.setTestDeviceIds(testDeviceIds);

	       	RequestConfiguration requestConfiguration = builder.build();

	       	MobileAds.setRequestConfiguration(requestConfiguration);

	       	MobileAds.initialize(this, new AdLoadListener(this));


		}


		Intent start;
		
		// A missing key counts as setup not done, so a first run goes to LocationSetupScreen.
		boolean setupComplete = prefs.getBoolean("app_setup_complete", false);

		if (!setupComplete) {

				start = new Intent(TOSAgreement.this, LocationSetupScreen.class);

		

		} else {

			start = new Intent(TOSAgreement.this, MainGrid.class);

		}
		
		startActivity(start);
		
		// Called right after startActivity to replace the default transition for this change.
		overridePendingTransition(R.animator.fade_in, R.animator.push_down_out);
		
		finish();
		
		}

	
	
	
		@Override
        protected void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.user_agreement_layout);


	      	// From API 35 the window is edge to edge, so the root is padded by the system bar and
	      	// cutout insets, which are then consumed.
	      	if (Build.VERSION.SDK_INT >= 35) {

      		View root = findViewById(R.id.root_view);

       		ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
      			  @Override
				  public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        			v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        			return WindowInsetsCompat.CONSUMED;
      			  }
    		});

			}
	        
	        // Handlers are attached in code because the methods are private, and layout onClick
	        // attributes could not call them.
	        Button termsAndConditions = (Button) findViewById(R.id.terms_of_service);
	        
	        termsAndConditions.setOnClickListener((view) -> {
	            openTermsOfService(view);
	        });
	        
	        
	        Button accept = (Button) findViewById(R.id.agree_terms);
	        
	        accept.setOnClickListener((view) -> {
	            acceptTerms(view);
	        });
	        


			
		}
		
		


	}
