/*
 * Shows release notes as a list, newest first, with a stretched bitmap divider between rows. The
 * show_button extra, true when absent, picks either the layout with a continue button or the one
 * without. When the continue button is present, advance and the back key both open MainGrid and
 * close this screen instead of returning to the previous one.
 */
package com.torlenex.android.pedometer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.export.UnitFormat;

public class VersionNotes extends AppCompatActivity {

    public void advance(View v) {
        Intent goMainGrid = new Intent(this, MainGrid.class);
        startActivity(goMainGrid);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as true, so callers must pass false explicitly to get the layout
        // without a button.
        if (getIntent().getBooleanExtra("show_button", true)) {
            setContentView(R.layout.version_notes);
        } else {
            setContentView(R.layout.version_notes_no_button);
        }


        if (Build.VERSION.SDK_INT >= 35) {
            // Same inset handling as the other screens: on API 35 and up, padding for the system
            // bars and cutout, consumed at the root.
            View mainView = findViewById(R.id.main_layout);
            ViewCompat.setOnApplyWindowInsetsListener(mainView, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsetsCompat) {
                    Insets systemBars = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }

        ListView versionList = (ListView) findViewById(R.id.version_list);
        // Keeps the bitmap's own width and rescales only its height, to the pixel count UnitFormat
        // gives for 3 dp, with filtering on.
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.divider);
        int height = UnitFormat.dpToPx(3.0F, this);
        bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), height, true);
        BitmapDrawable divider = new BitmapDrawable(this.getResources(), bmp);
        versionList.setDivider(divider);

        // Array order is display order, so note 10 is the first row and note 4 the last.
        final String[] versionStrings = new String[]{
                getString(R.string.version_notes_10),
                getString(R.string.version_notes_9),
                getString(R.string.version_notes_8),
                getString(R.string.version_notes_7),
                getString(R.string.version_notes_6),
                getString(R.string.version_notes_5),
                getString(R.string.version_notes_4)};

        ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.version_row, R.id.version_text, versionStrings);
        versionList.setAdapter(adapter);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The continue button exists only in the layout with a button; with the other layout, back
        // falls through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && findViewById(R.id.continue_button) != null) {
            Intent goMainGrid = new Intent(this, MainGrid.class);
            startActivity(goMainGrid);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
