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

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;
import billing.ConnectionListener;
import billing.ProductDetailsListener;
import billing.PurchaseUpdateListener;
import billing.PurchasesQueryListener;
import billing.PurchasesQueryParams;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import app.export.UnitFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseApp 

  extends AppCompatActivity
  implements ConnectionListener, PurchaseUpdateListener, AcknowledgeListener {

  private BillingClient billingClient;
  private Handler handler;

  private boolean productLoaded = false;
  private ProductDetails productDetails;
  private SharedPreferences prefs;
  private long connectStartTime;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    prefs = PreferenceManager.b(getApplicationContext());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.purchase_app);


  	if (Build.VERSION.SDK_INT >= 35) {

      View root = findViewById(R.id.purchase_ads);
      ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
        @Override
        public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {

          Insets bars = insets.f(WindowInsetsCompat.Type.e() | WindowInsetsCompat.Type.a());

          v.setPadding(bars.a + UnitFormat.dpToPx(14f, PurchaseApp.this), bars.b,
                       bars.c + UnitFormat.dpToPx(14f, PurchaseApp.this), bars.d);

          return WindowInsetsCompat.b;
        }
      });

	}

 



    handler = new Handler();


    startBillingConnection();

  }

  public void startBillingConnection() {

    billingClient = BillingClient.newBuilder(PurchaseApp.this).d(PurchaseApp.this)
                       .enablePendingPurchases(PendingPurchasesParams.c().b().a())
                       .b().a();

    billingClient.g(PurchaseApp.this);


    connectStartTime = SystemClock.elapsedRealtime(); // need this in case user doesn't wait for setup to complete


  }


  // ---------------------------------------------------------
  // 3. HANDLE PURCHASE UPDATES
  // ---------------------------------------------------------

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

  if (billingResult.c() == 0 && purchases != null) {

    for (Purchase purchase : purchases) {

      if (purchase == null) continue;

      handlePurchase(purchase);
    }



  } 


   else if (billingResult.c() == 1) {

    Toast.makeText(PurchaseApp.this, R.string.purchase_cancelled, Toast.LENGTH_LONG).show();



  } else {

    Toast.makeText(PurchaseApp.this, R.string.purchase_failed, Toast.LENGTH_LONG).show();

  }

  }


  @Override
  public void onDisconnected() {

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


    PurchasesQueryParams params = PurchasesQueryParams.builder()
            .setProductType("inapp")
            .build();

    billingClient.f(params, new PurchasesQueryListener() {
        @Override
        public void onPurchasesQueried(BillingResult billingResult,
                      List<Purchase> purchases) {

            if (billingResult == null) return;

            if (purchases == null || purchases.size() == 0) return;


            for (Purchase purchase : purchases) {

                if (purchase == null) continue;

                if (purchase.b() == 1) {
      
                SharedPreferences prefs = getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);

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
  public void onSetupFinished(BillingResult billingResult) {

   if (billingResult.c() == 0) {

        queryPurchases();

        List<QueryProductDetailsParams.Product> productList =

            new ArrayList<QueryProductDetailsParams.Product>();

        productList.add(QueryProductDetailsParams.Product.a()
                .b("purchase_ads3")
                .c("inapp")
                .a());

        List<QueryProductDetailsParams.Product> immutableProducts = Collections.unmodifiableList(productList);

        QueryProductDetailsParams productDetailsParams =
            QueryProductDetailsParams.a().b(immutableProducts).a();


        billingClient.queryProductDetailsAsync(productDetailsParams, new ProductDetailsListener() {

          @Override
          public void onProductDetails(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {

            if (productDetailsResult == null) return;

            List<ProductDetails> productDetailsList =

                    productDetailsResult.a();

            if (productDetailsList != null && productDetailsList.size() > 0) {

              productDetails = productDetailsList.get(0);

              productLoaded = true;

              String price = productDetails
            .a()
            .a();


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

    if (purchase.b() == 1) {

        if (!purchase.e()) {


            AcknowledgeParams acknowledgeParams =
                    AcknowledgeParams.builder()
                       .setPurchaseToken(purchase.c())
                       .build();

            billingClient.a(acknowledgeParams, this);

        SharedPreferences prefs = getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);

        prefs.edit()
             .putBoolean("appIsPurchased", true)
             .commit();
        
        showPurchasedBanner(true);

        }

    } else {

        purchase.b();

    }

  }


  @Override
  public void onAcknowledged(BillingResult billingResult) {

  }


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

      billingClient.b();

    }

      try {

            showBillingUnavailableDialog();

          } catch (Exception e) {



          }



      }

    } else if (productDetails == null) {

    if (connectCheckTime - connectStartTime <= 3000L) {
  
      return;
  
    } else if (connectCheckTime - connectStartTime > 3000L && connectCheckTime - connectStartTime < 8000L) {

        try {

          showRetryDialog();

        } catch (Exception e) {



        }


      } else {



      if (billingClient != null) {

      billingClient.b();

    }

      try {

            showBillingUnavailableDialog();

          } catch (Exception e) {



          }




      }


    }

    else {


  ArrayList<BillingFlowParams.ProductDetailsParams> productParamsList = new ArrayList<>();

  productParamsList.add(BillingFlowParams.ProductDetailsParams.b()

          .setProductDetails(productDetails)

          .a());

  List<BillingFlowParams.ProductDetailsParams> immutableParamsList = Collections.unmodifiableList(productParamsList);

  BillingFlowParams flowParams = BillingFlowParams.b()

          .b(immutableParamsList)

          .a();

  int responseCode = billingClient.launchBillingFlow(this, flowParams).c();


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

    queryPurchases();

    super.onResume();
  }

  @Override
  public void onDestroy() {
  super.onDestroy();

  if (billingClient != null) {

    billingClient.b();

  }

  }


public void showBillingUnavailableDialog() {

  AlertDialog.Builder builder =

          new AlertDialog.Builder(PurchaseApp.this);

  builder.p(R.string.app_name);

  builder.f(R.string.purchase_warning);

  builder.j(R.string.ok,

          new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {

                  dialog.dismiss();

              }

          });


  builder.s();

}


  public void showRetryDialog() {

  AlertDialog.Builder builder =

          new AlertDialog.Builder(PurchaseApp.this);

  builder.p(R.string.app_name);

  builder.f(R.string.purchase_retry);

  builder.j(R.string.ok,

          new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {

                  dialog.dismiss();

              }

          });


  builder.s();

}



  public void showErrorDialog() {

  AlertDialog.Builder builder =

          new AlertDialog.Builder(PurchaseApp.this);

  builder.p(R.string.app_name);

  builder.f(R.string.purchase_msg);

  builder.j(R.string.ok,

          new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {

                  dialog.dismiss();

              }

          });

  Dialog dialog = builder.a();

  dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

    @Override
    public void onDismiss(DialogInterface dialog) {



       // wait for dialog dismiss before re-trying connection

      startBillingConnection();


    }


  });

  dialog.show();

}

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
