/*
 * Walks a chain of up to 20 screens. Each activity is built from the previous one's intent, given
 * status-bar insets, and idled for ten seconds of looper time before the next intent it started is
 * read. The screen the chain stops on, plus any dialog still showing, is then walked for visible
 * texts. Its decor view is drawn into a bitmap and compressed to PNG.
 */
package com.torlenex.android.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host, Robolectric, as a fresh install (or, with -Dsetup=done, with first-start
 * setup done): it creates the launcher from the manifest, follows each activity that the app starts by
 * itself, and for the screen it stops on prints the activity's name and visible texts and saves a PNG
 * of it under target/. Not a test: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so these flags are stored before any activity is built.
        if ("done".equals(System.getProperty("setup"))) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tos_accepted", true)
                    .putBoolean("app_setup_complete", true).putBoolean("usingAppForFirstTime", false).commit();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // The first MAIN/LAUNCHER match in this package is taken; with no match, get(0) throws.
        Intent intent = launch.setClassName(app, launchers.get(0).activityInfo.name);
        Activity shown = null;
        // Stops once the current screen starts nothing in this package, or after 20 screens if
        // activities keep starting each other.
        for (int i = 0; intent != null && i < 20; i++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            // A phone hands each window its insets; Robolectric doesn't, so the host does it here.
            controller.get().getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                    .setDisplayCutout(new DisplayCutout(Insets.of(0, 24, 0, 0), null, null, null, null)).build());
            // Lets delayed hand-offs fire before the started intent is read; SplashScreenTest
            // shows the splash screen moving on within 1.7 s.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
            shown = controller.get();
            intent = shadowOf(shown).getNextStartedActivity();
            // Intents with no component, or with a component outside this package, are skipped. If
            // none is left, intent is null and the current activity is the one reported.
            while (intent != null && (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName()))) {
                intent = shadowOf(shown).getNextStartedActivity();
            }
        }
        View root = shown.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("\n  [dialog]");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("Screen: " + shown.getClass().getName() + "\nTexts:" + texts);
        // A view that never got a size has width or height 0, which createBitmap rejects, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", shown.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Works depth-first, appending each shown TextView (buttons included) with non-empty text on
     * its own indented line, with line breaks turned into spaces. A hidden view ends the descent,
     * since none of its children can be shown either.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
