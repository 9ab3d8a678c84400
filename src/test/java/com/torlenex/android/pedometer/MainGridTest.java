package com.torlenex.android.pedometer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainGridTest {

    static Object f(Object o, String n) throws Exception { Field x = MainGrid.class.getDeclaredField(n); x.setAccessible(true); return x.get(o); }

    @Test
    public void smoke() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainGrid grid = Robolectric.buildActivity(MainGrid.class).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("before lastFix=" + f(grid, "lastFix"));
        android.graphics.Insets bar = android.graphics.Insets.of(0, 0, 0, 48);
        android.view.WindowInsets r = grid.getWindow().getDecorView().dispatchApplyWindowInsets(new android.view.WindowInsets.Builder()
                .setInsets(android.view.WindowInsets.Type.navigationBars(), bar)
                .setInsetsIgnoringVisibility(android.view.WindowInsets.Type.navigationBars(), bar).build());
        System.out.println("r consumed=" + r.isConsumed());
        android.view.View v = grid.findViewById(R.id.dashboard_root);
        while (v != null) { android.view.WindowInsets w = v.dispatchApplyWindowInsets(new android.view.WindowInsets.Builder()
                .setInsets(android.view.WindowInsets.Type.navigationBars(), bar)
                .setInsetsIgnoringVisibility(android.view.WindowInsets.Type.navigationBars(), bar).build());
            System.out.println("anc " + v.getClass().getSimpleName() + " consumed=" + w.isConsumed() + " lastFix=" + f(grid, "lastFix")); v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null; }
        System.out.println("after drawer dispatch lastFix=" + f(grid, "lastFix"));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("lastFix=" + f(grid, "lastFix") + " ppd=" + f(grid, "pixelsPerDigitMetric") + " pending=" + f(grid, "pendingCount"));
        TextView h = grid.findViewById(R.id.hundreds_odometer_view);
        System.out.println("class=" + h.getClass() + " ts=" + h.getTextSize() + " lh=" + h.getLineHeight());
        System.out.println("title=" + grid.getSupportActionBar().getTitle() + " clock=" + ((TextView) grid.findViewById(R.id.clock_text_view)).getText());
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog=" + d + " showing=" + (d != null && d.isShowing()) + " dialogs=" + ShadowDialog.getShownDialogs().size());
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("dialogs after=" + ShadowDialog.getShownDialogs().size());
        for (Dialog dd : ShadowDialog.getShownDialogs()) System.out.println(" - " + dd + " " + dd.isShowing() + " " + dd.findViewById(R.id.startButton) + " " + dd.findViewById(R.id.startSettingsActivity));
    }
}
