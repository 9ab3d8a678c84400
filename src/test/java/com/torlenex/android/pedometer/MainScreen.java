package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.location.LocationManager;
import android.view.DisplayCutout;
import android.view.Menu;
import android.view.WindowInsets;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.export.DatabaseHolder;

/** The main screen as the launcher opens it, and the screens a user reaches from its menus. */
final class MainScreen {

    /** Location granted with the GPS on, the start instructions seen and old routes' speeds updated. */
    static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHolder.close();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_start_instruction_dialog", false).putBoolean("speed_data_updated", true).commit();
    }

    /** Opens MainGrid and hands its window the insets a phone with a notch has. */
    static ActivityController<MainGrid> open() {
        ActivityController<MainGrid> grid = Robolectric.buildActivity(MainGrid.class).setup();
        grid.get().getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 40, 0, 0), null, null, null, null)).build());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return grid;
    }

    /** A user who has saved one route opens the app. */
    static ActivityController<MainGrid> openWithRoute() {
        prepare();
        RouteTables.add("Walk", "Walk", 0, 0, 0, 0);
        return open();
    }

    static Menu options(MainGrid grid) {
        return ((Toolbar) grid.findViewById(R.id.toolbar)).getMenu();
    }

    static Menu drawer(MainGrid grid) {
        return ((NavigationView) grid.findViewById(R.id.drawer_nav_view)).getMenu();
    }

    /** Builds the screen that {@code from} started last, with the Intent it started it with. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }
}
