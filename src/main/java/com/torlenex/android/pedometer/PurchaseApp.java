/*
 * Sells a single one-time in-app product through Google Play Billing and shows when it has been
 * bought. onCreate sets up insets and a main-thread Handler, then connects a BillingClient. Once
 * setup succeeds, existing purchases are checked and the product's details are fetched so the
 * price can be shown. A button click launches the purchase flow, or, while details are still
 * missing, shows a retry or unavailable dialog depending on how long ago the connection began.
 * Every path that finds a completed purchase writes appIsPurchased to the purchase_pref file and
 * marks the screen as purchased after a short delay.
 */
package com.torlenex.android.pedometer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import app.export.UnitFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseApp 

  extends AppCompatActivity
  implements BillingClientStateListener, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

  /**
   * Rebuilt by each startBillingConnection call, so after the disconnect dialog is dismissed this
   * points at a fresh client.
   */
  private BillingClient billingClient;
  private Handler handler;

  /**
   * Set together with productDetails once the product query returns at least one result; until
   * then clicks fall into the timing checks.
   */
  private boolean productLoaded = false;
  private ProductDetails productDetails;
  private SharedPreferences prefs;
  /**
   * Elapsed-realtime milliseconds of the latest connection attempt; clicks made before the product
   * loads are judged by how long ago this was.
   */
  private long connectStartTime;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.purchase_app);


  	// From API 35 the window draws edge to edge, so the root is padded by the system bar and
  	// cutout insets plus 14dp on left and right. The insets are consumed so children do not pad
  	// again.
  	if (Build.VERSION.SDK_INT >= 35) {

      View root = findViewById(R.id.purchase_ads);
      ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
        @Override
        public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {

          Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

          v.setPadding(bars.left + UnitFormat.dpToPx(14f, PurchaseApp.this), bars.top,
                       bars.right + UnitFormat.dpToPx(14f, PurchaseApp.this), bars.bottom);

          return WindowInsetsCompat.CONSUMED;
        }
      });

	}

 



    // Created on the UI thread before the billing connection starts, because showPurchasedBanner
    // posts to it from billing callbacks.
    handler = new Handler();


    startBillingConnection();

  }

  public void startBillingConnection() {

    // The client reports purchase updates to this activity, accepts pending one-time purchases and
    // reconnects on its own. startConnection then reports to onBillingSetupFinished or
    // onBillingServiceDisconnected.
    billingClient = BillingClient.newBuilder(PurchaseApp.this).setListener(PurchaseApp.this)
                       .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                       .enableAutoServiceReconnection().build();

    billingClient.startConnection(PurchaseApp.this);


    connectStartTime = SystemClock.elapsedRealtime(); // need this in case user doesn't wait for setup to complete


  }


  // ---------------------------------------------------------
  // 3. HANDLE PURCHASE UPDATES
  // ---------------------------------------------------------

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

  // Response code 0 is OK and 1 is user-cancelled; any other code, or OK with a null list, shows
  // the failure toast.
  if (billingResult.getResponseCode() == 0 && purchases != null) {

    for (Purchase purchase : purchases) {

      if (purchase == null) continue;

      handlePurchase(purchase);
    }



  } 


   else if (billingResult.getResponseCode() == 1) {

    Toast.makeText(PurchaseApp.this, R.string.purchase_cancelled, Toast.LENGTH_LONG).show();



  } else {

    Toast.makeText(PurchaseApp.this, R.string.purchase_failed, Toast.LENGTH_LONG).show();

  }

  }


  /**
   * Dismissing this dialog restarts the connection; any exception raised while showing it is
   * ignored.
   */
  @Override
  public void onBillingServiceDisconnected() {

    try {

      showErrorDialog();

    } catch (Exception e) {



    }


  }



  // ---------------------------------------------------------
  // 2. QUERY PRODUCTS
  // ---------------------------------------------------------



  public void queryPurchases() {

    if (billingClient == null) return;


    // Only one-time ("inapp") products are listed; the answer arrives asynchronously in the
    // listener below.
    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
            .setProductType("inapp")
            .build();

    billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult,
                      List<Purchase> purchases) {

            if (billingResult == null) return;

            // An empty or missing list leaves the stored flag untouched, so a purchase recorded
            // earlier is never cleared here.
            if (purchases == null || purchases.size() == 0) return;


            for (Purchase purchase : purchases) {

                if (purchase == null) continue;

                // Purchase state 1 is PURCHASED, and other states are passed over. The first
                // purchased entry sets the flag, shows the banner and ends the loop.
                if (purchase.getPurchaseState() == 1) {
      
                SharedPreferences prefs = getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);

                // commit writes synchronously, so the flag is stored before the banner is
                // scheduled.
                prefs.edit()
                  .putBoolean("appIsPurchased", true)
                  .commit();

                showPurchasedBanner(true);

                return;
            }



            }

        }
    });


  }


  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {

   // Only a successful setup (code 0) goes on; otherwise nothing is queried and button clicks fall
   // back to the timing dialogs.
   if (billingResult.getResponseCode() == 0) {

        queryPurchases();

        List<QueryProductDetailsParams.Product> productList =

            new ArrayList<QueryProductDetailsParams.Product>();

        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("purchase_ads3")
                .setProductType("inapp")
                .build());

        List<QueryProductDetailsParams.Product> immutableProducts = Collections.unmodifiableList(productList);

        QueryProductDetailsParams productDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(immutableProducts).build();


        billingClient.queryProductDetailsAsync(productDetailsParams, new ProductDetailsResponseListener() {

          @Override
          public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {

            if (productDetailsResult == null) return;

            List<ProductDetails> productDetailsList =

                    productDetailsResult.getProductDetailsList();

            if (productDetailsList != null && productDetailsList.size() > 0) {

              // productDetails and productLoaded are set together, which lets the click handler go
              // straight to the purchase flow.
              productDetails = productDetailsList.get(0);

              productLoaded = true;

              String price = productDetails
            .getOneTimePurchaseOfferDetails()
            .getFormattedPrice();


            TextView priceButton = (TextView) findViewById(R.id.price);

            priceButton.setText(price);

            }

          }


        });

    } 

}

  // ---------------------------------------------------------
  // 5. HANDLE ACKNOWLEDGMENT
  // ---------------------------------------------------------

  private void handlePurchase(Purchase purchase) {

    // Only a purchased, not yet acknowledged purchase is acknowledged and recorded here; an
    // already acknowledged one is recorded by queryPurchases instead.
    if (purchase.getPurchaseState() == 1) {

        if (!purchase.isAcknowledged()) {


            AcknowledgePurchaseParams acknowledgeParams =
                    AcknowledgePurchaseParams.newBuilder()
                       .setPurchaseToken(purchase.getPurchaseToken())
                       .build();

            // Play refunds one-time purchases that are never acknowledged. The reply goes to
            // onAcknowledgePurchaseResponse, and the flag below is written without waiting for it.
            billingClient.acknowledgePurchase(acknowledgeParams, this);

        SharedPreferences prefs = getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);

        prefs.edit()
             .putBoolean("appIsPurchased", true)
             .commit();
        
        showPurchasedBanner(true);

        }

    } else {

        purchase.getPurchaseState();

    }

  }


  @Override
  public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

  }


  /**
   * Until the product has loaded, the time since the last connection attempt decides the outcome.
   * Up to 3 s the click is ignored, between 3 and 8 s a retry dialog appears, and from 8 s on the
   * connection is closed and an unavailable dialog is shown. For example, a click 5200 ms after
   * startBillingConnection shows the retry dialog.
   */
  public void onUpgradeAppButtonClicked(View view) {

    if (billingClient == null) return;

    long connectCheckTime = SystemClock.elapsedRealtime();

    if (!productLoaded) {

      if (connectCheckTime - connectStartTime <= 3000L) { // ignore clicks made too soon after the connection attempt
  
        return;
  
      } else if (connectCheckTime - connectStartTime > 3000L && connectCheckTime - connectStartTime < 8000L) {

        try {

          showRetryDialog();

        } catch (Exception e) {



        }


      } else {

        if (billingClient != null) {

      billingClient.endConnection();

    }

      try {

            showBillingUnavailableDialog();

          } catch (Exception e) {



          }



      }

    } else if (productDetails == null) {

    // Same timing windows as the branch above, applied when the product is flagged loaded but its
    // details are missing.
    if (connectCheckTime - connectStartTime <= 3000L) {
  
      return;
  
    } else if (connectCheckTime - connectStartTime > 3000L && connectCheckTime - connectStartTime < 8000L) {

        try {

          showRetryDialog();

        } catch (Exception e) {



        }


      } else {



      if (billingClient != null) {

      billingClient.endConnection();

    }

      try {

            showBillingUnavailableDialog();

          } catch (Exception e) {



          }




      }


    }

    else {


  ArrayList<BillingFlowParams.ProductDetailsParams> productParamsList = new ArrayList<>();

  productParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()

          .setProductDetails(productDetails)

          .build());

  List<BillingFlowParams.ProductDetailsParams> immutableParamsList = Collections.unmodifiableList(productParamsList);

  BillingFlowParams flowParams = BillingFlowParams.newBuilder()

          .setProductDetailsParamsList(immutableParamsList)

          .build();

  // Opens Play's purchase sheet. The outcome arrives later in onPurchasesUpdated; only a failure
  // to launch (a non-zero code) is handled here.
  int responseCode = billingClient.launchBillingFlow(this, flowParams).getResponseCode();


  if (responseCode != 0) {


    try {

      showBillingUnavailableDialog();

    } catch (Exception e) {



    }

  }


    }


  }

  @Override
  public void onResume() {

    // Re-checks owned purchases on every return to the screen, so the banner reflects a purchase
    // completed meanwhile.
    queryPurchases();

    super.onResume();
  }

  @Override
  public void onDestroy() {
  super.onDestroy();

  if (billingClient != null) {

    billingClient.endConnection();

  }

  }


/**
 * Shown when the purchase flow fails to launch or the product has not loaded within 8 s; OK only
 * dismisses.
 */
public void showBillingUnavailableDialog() {

  AlertDialog.Builder builder =

          new AlertDialog.Builder(PurchaseApp.this);

  builder.setTitle(R.string.app_name);

  builder.setMessage(R.string.purchase_warning);

  builder.setPositiveButton(R.string.ok,

          new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {

                  dialog.dismiss();

              }

          });


  builder.show();

}


  /**
   * Shown for clicks made between 3 and 8 s after connecting while the product is still loading.
   */
  public void showRetryDialog() {

  AlertDialog.Builder builder =

          new AlertDialog.Builder(PurchaseApp.this);

  builder.setTitle(R.string.app_name);

  builder.setMessage(R.string.purchase_retry);

  builder.setPositiveButton(R.string.ok,

          new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {

                  dialog.dismiss();

              }

          });


  builder.show();

}



  /**
   * Shown when the billing service disconnects; its dismissal starts a new connection and resets
   * connectStartTime.
   */
  public void showErrorDialog() {

  AlertDialog.Builder builder =

          new AlertDialog.Builder(PurchaseApp.this);

  builder.setTitle(R.string.app_name);

  builder.setMessage(R.string.purchase_msg);

  builder.setPositiveButton(R.string.ok,

          new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {

                  dialog.dismiss();

              }

          });

  Dialog dialog = builder.create();

  // The restart is tied to dismissal rather than to the button, so dismissing by back or an
  // outside tap also reconnects.
  dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

    @Override
    public void onDismiss(DialogInterface dialog) {



       // wait for dialog dismiss before re-trying connection

      startBillingConnection();


    }


  });

  dialog.show();

}

/**
 * Acts only when animate is true: after 1300 ms on the main-thread handler, the start button shows
 * the purchased text and the screen background is set to the solid color 0xFF009F18.
 */
public void showPurchasedBanner(boolean animate) {


  if (animate) {

    handler.postDelayed(new Runnable() {

      @Override
      public void run() {


        Button purchased = (Button) findViewById(R.id.start_button);

        purchased.setText(PurchaseApp.this.getString(R.string.purchased));

        ViewGroup background = (ViewGroup) findViewById(R.id.purchase_ads);

        background.setBackgroundColor(0xFF009F18);


      }

    }, 1300);

  }
}



}
