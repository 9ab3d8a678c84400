/*
 * Activity that lists other apps as banner rows. Each row shows a text from bannerTexts above a
 * scaled banner image, and tapping a row opens that app's store page through ACTION_VIEW. The list
 * position is the shared key: the order of bannerTexts, the image switch in BannerAdapter.getView
 * and the click switch in onCreate must stay aligned, with nine entries each. A ColorBlinker
 * animates the toolbar text's background only while the activity is resumed: it is posted in
 * onResume and removed in onPause.
 */
package com.torlenex.android.pedometer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Random;

public class OtherAppsBanners extends AppCompatActivity {
    /**
     * Must be filled before BannerAdapter is built, because the adapter constructor hands this
     * array to ArrayAdapter.
     */
    private String[] bannerTexts;

    /**
     * Scales dp by densityDpi/160 and adds 0.5 before Math.round. For example, 8 dp at 480 dpi
     * gives 24, and round(24.5) = 25.
     */
    public static int dpToPx(float dp, Context ctx){
        float px = dp * (ctx.getResources().getDisplayMetrics().densityDpi / 160f);
        return Math.round(px + 0.5f);
    }

    /**
     * Inclusive on both ends, so randomInt(0,1) yields 0 or 1. A new Random is created on each
     * call.
     */
    public int randomInt(int min,int max){
        return new Random().nextInt(max - min + 1) + min;
    }


    /**
     * Self-reposting runnable that ramps the banner's background red channel up and back down, one
     * step every 50 ms. The int hex color literals are sign-extended when widened to long, so
     * comparing them stays consistent, and the (int) cast in run recovers the ARGB value.
     */
    private static class ColorBlinker implements Runnable{
        private TextView banner;
        public Handler handler;
        private long startColor = 0xFF00363D;
        private long currentColor = startColor;
        private long targetColor = 0xFFDC4242;
        private boolean isReversing = false;

        private ColorBlinker(TextView banner){
            this.banner = banner;
            // Handler() binds to the looper of the thread that creates it, here the main thread in
            // onCreate.
            handler = new Handler();
        }

        @Override
        public void run(){
            // Rising phase: red climbs by one per tick (0x00010000 is one red step) from 0x00,
            // with green 0x36 and blue 0x3D fixed. Because those stay below the target's 0x42, red
            // has to reach 0xDD before the flip. The same call then steps back, so the shown peak
            // is 0xDC.
            if(currentColor <= targetColor && !isReversing){
                currentColor += 0x00010000;
                if(currentColor >= targetColor){
                    isReversing = true;
                }
            }
            // Falling phase; it runs in the same call that flips direction. When the color is back
            // at startColor, the next tick rises again, so a full cycle is 441 ticks, about 22
            // seconds.
            if(isReversing){
                currentColor -= 0x00010000;
                if(currentColor <= startColor){
                    isReversing = false;
                }
            }
            banner.setBackgroundColor((int) currentColor);
            // Reposts itself each time; only the removeCallbacks in onPause stops the loop.
            handler.postDelayed(this,50);
        }
    }


    private boolean isReady = false;
    private ColorBlinker blinker;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bannerTexts = new String[] {"A bonanza of compasses with other navigation tools.",
        "Get the newest Speedometer and most powerful GPS recorder for Android devices.",
        "The World's #1 smart phone navigation system for off road adventures and marine navigation.",
        "Barometric and location based altimeter, altitude mapper and logger.  Select your source for maximal accuracy.",
        "Never lose your car again!",
        "GPS-powered pedometer, tracker and fitness app for outdoor use.",
                "Speed up your GPS with GPS Reset COM!",
                "Easiest tool for making land calculations and surveys.",
                "Accurate barometer showing barometric pressure trends."};
        // The fullscreen flag is set before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.other_apps_banners);
        //On Android 15 and later, pad mainLayout by the system bar and display cutout insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Only on API 35 and later: pads mainLayout by the combined system-bar and
            // display-cutout insets. CONSUMED keeps child views from receiving them again.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainLayout), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    Insets systemBarsInsets = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars() |
                                    WindowInsetsCompat.Type.displayCutout()
                    );

                    v.setPadding(systemBarsInsets.left, systemBarsInsets.top,
                            systemBarsInsets.right, systemBarsInsets.bottom);

                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }
        TextView toolbarTextView = findViewById(R.id.prime_text);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ListView lv = findViewById(R.id.prime_listview);
        // The divider bitmap keeps its width and is resized to an 8 dp height without filtering.
        int dividerWidth = dpToPx(8,this);
        Bitmap divider = ((BitmapDrawable) getResources().getDrawable(R.drawable.other_apps_divider)).getBitmap();
        divider = Bitmap.createScaledBitmap(divider,divider.getWidth(),dividerWidth,false);
        lv.setDivider(new BitmapDrawable(getResources(),divider));
        lv.setAdapter(new BannerAdapter());
        isReady = true;
        // Created once the views exist; the first onResume after onCreate starts it.
        blinker = new ColorBlinker(toolbarTextView);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // Positions 0 to 8 follow the order of bannerTexts, and each opens the store page
                // of the app described at that position.
                switch(pos){
                    case 0 :
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.compass"));
                        startActivity(i);
                        break;
                    case 1 :
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.usaspeedometer"));
                        startActivity(i);
                        break;
                    case 2 :
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.polarisnavigation"));
                        startActivity(i);
                        break;
                    case 3 :
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.altimeter"));
                        startActivity(i);
                        break;
                    case 4 :
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.aaafindmycar"));
                        startActivity(i);
                        break;
                    case 5 :
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.pedometer"));
                        startActivity(i);
                        break;
                    case 6 :
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.gpsreset"));
                        startActivity(i);
                        break;
                    case 7 :
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.landcalculator"));
                        startActivity(i);
                        break;
                    case 8 :
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.dsbarometer"));
                        startActivity(i);
                        break;
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Context ctx = getApplicationContext();
        Dialog dialog = new Dialog(ctx);
            return dialog;

    }



    @Override
    public void onPause() {
        super.onPause();
        if(blinker != null){
            // A null token removes every pending post of the blinker, so the animation halts while
            // paused.
            blinker.handler.removeCallbacks(blinker,null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(blinker != null){
        // Resumes from the color and direction the blinker kept when it was paused.
        blinker.handler.post(blinker);
        }

    }

    /**
     * ArrayAdapter over bannerTexts that binds each text into other_apps_tv inside other_apps_row;
     * getView adds the matching banner image.
     */
    class BannerAdapter extends ArrayAdapter {
        int itemWidth;
        BannerAdapter() {
            super(OtherAppsBanners.this,R.layout.other_apps_row,R.id.other_apps_tv,bannerTexts);
            // Screen width minus 6 dp. For example, 1080 px at 480 dpi gives 1080 − 19 = 1061.
            itemWidth = getResources().getDisplayMetrics().widthPixels - dpToPx(6,OtherAppsBanners.this);


        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = super.getView(position,convertView,parent);
            ImageView imageview = row.findViewById(R.id.other_apps_iv);
            // Height is itemWidth times the fixed factor, truncated by the cast: 1061 × 0.4878… ≈
            // 517.56, giving 517 px.
            imageview.getLayoutParams().height = (int) (itemWidth * 0.4878048780487805);
            switch(position){
                case 0 :
                    imageview.setImageResource(R.drawable.banner_compass);
                    break;
                case 1 :
                    imageview.setImageResource(R.drawable.banner_speedometer);
                    break;
                case 2 :
                    // Position 2 picks one of two images each time the row is bound, so its
                    // picture can change when the list scrolls or rebinds.
                    int randomizer = randomInt(0,1);
                    switch(randomizer){
                        case 0:
                            imageview.setImageResource(R.drawable.banner_polaris_a);
                            break;
                        case 1:
                            imageview.setImageResource(R.drawable.banner_polaris_b);
                            break;
                    }
                    break;
                case 3 :
                    imageview.setImageResource(R.drawable.banner_altimeter);
                    break;
                case 4 :
                    imageview.setImageResource(R.drawable.banner_find_my_car);
                    break;
                case 5 :
                    imageview.setImageResource(R.drawable.banner_pedometer);
                    break;
                case 6:
                    imageview.setImageResource(R.drawable.banner_gps_reset);
                    break;
                case 7:
                    imageview.setImageResource(R.drawable.banner_land_calculator);
                    break;
                case 8:
                    imageview.setImageResource(R.drawable.banner_barometer);
                    break;
            }
            return row;
        }
    }
}
