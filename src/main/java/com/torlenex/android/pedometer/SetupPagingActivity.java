/*
 * Runs a full-screen setup walkthrough that pages through five fragments with a ViewPager2 and
 * changes an indicator image to match the selected page. onCreate hides the status bar and action
 * bar, pads the root for system insets on API 35 and later, attaches the adapter and registers a
 * page callback, which onDestroy unregisters. Each page's content comes from SetupPageFragment for
 * its position. showSwipe can show a toast hinting at the swipe gesture.
 */
package com.torlenex.android.pedometer;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.export.UnitFormat;
import app.setup.SetupPageFragment;

public class SetupPagingActivity extends AppCompatActivity {

    /**
     * Passed to the adapter as its item count; the indicator switch below has one case for each of
     * positions 0 to 4, so the two must change together.
     */
    private final int pageCount = 5;

    private PagerAdapter pagerAdapter;

    public ViewPager2 pager;


    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int sdk = Build.VERSION.SDK_INT;

        // Requests a hidden status bar before the layout is set.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.setup_paging_activity);

       	// On API 35 and up the window is edge to edge, so the root is padded by the system bar and
       	// cutout insets. They are consumed to stop children padding again.
       	if (sdk >= 35) {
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

        ActionBar supportBar = getSupportActionBar();

        if (supportBar != null) {
            supportBar.hide();
        }

        // The adapter is tied to this activity's fragment manager and lifecycle, so ViewPager2 can
        // keep and restore page fragments through them.
        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), getLifecycle(), pageCount);

        pager = (ViewPager2) findViewById(R.id.pager);

        pager.setAdapter(pagerAdapter);

        ImageView finishButton = (ImageView) findViewById(R.id.finish_button);


        // Only onPageSelected acts; the other two overrides just pass through to the base class.
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                super.onPageScrolled(position, positionOffset, positionOffsetPixels);


            }

            @Override
            public void onPageScrollStateChanged(int state) {

                super.onPageScrollStateChanged(state);

            }

            @Override
            public void onPageSelected(int position) {

                super.onPageSelected(position);

                // Maps the selected position to its indicator drawable; for example, swiping to
                // page 2 shows dot_location. A position outside 0 to 4 leaves the previous image
                // in place.
                switch (position) {

                    case 0:

                        finishButton.setImageResource(R.drawable.dot_all);

                        break;

                    case 1:

                        finishButton.setImageResource(R.drawable.dot_world);

                        break;

                    case 2:

                        finishButton.setImageResource(R.drawable.dot_location);
                        break;

                    case 3:

                        finishButton.setImageResource(R.drawable.dot_pedometer);

                        break;

                    case 4:

                        finishButton.setImageResource(R.drawable.dot_3d);

                        break;






                }



            }

        };


        pager.registerOnPageChangeCallback(pageChangeCallback);





    }



    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Unregistering drops the pager's reference to the callback, which in turn holds
        // finishButton.
        if (pager != null && pageChangeCallback != null) {

            pager.unregisterOnPageChangeCallback(pageChangeCallback);

        }



    }
   
    /**
     * A non-static inner class, so its constructor can call the activity's getApplicationContext;
     * createFragment builds a new SetupPageFragment for each position.
     */
    public class PagerAdapter extends FragmentStateAdapter {

        int pageCount;

        private SharedPreferences prefs;

        public PagerAdapter(FragmentManager fm, Lifecycle lifecycle, int pageCount) {

            super(fm, lifecycle);

            this.pageCount = pageCount;

            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        }

       @Override
        public int getItemCount() {

            return pageCount;

        }


        @Override
        public Fragment createFragment(int position) {

            return SetupPageFragment.newInstance(position);

        }


    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }


    /**
     * Shows a toast centred at the bottom, 80dp above the edge, holding a 250 by 83.3 dp swipe
     * image stretched to fill its frame.
     */
    public void showSwipe(View view) {


        Toast toast = new Toast(this);

        ImageView gesture_icon = new ImageView(this);

        FrameLayout view_group = new FrameLayout(this);

       FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(UnitFormat.dpToPx(250f, this), UnitFormat.dpToPx(83.3f, this));

      gesture_icon.setImageResource(R.drawable.swipe_slow);

      gesture_icon.setScaleType(ImageView.ScaleType.FIT_XY);

      view_group.addView(gesture_icon, layoutParams);

       toast.setView(view_group);

       toast.setDuration(Toast.LENGTH_LONG);

       toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, UnitFormat.dpToPx(80f, this));

       toast.show();


    }



}
