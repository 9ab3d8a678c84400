/*
 * Handles the trail dialog's export button. It hides the anchor view, lays an export overlay of
 * the same size over that area, plays routeList's sound and slides the option panel in from the
 * right. It then binds the panel's three buttons to ExportTier1Listener, ExportTier2Listener and
 * ExportTier3Listener. Each of those keeps this object to reach the dialog, the trail and table
 * names, and routeList.
 */
package com.torlenex.android.pedometer;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

class ExportAnimationListener implements View.OnClickListener {
    /**
     * Gives access to routeList, whose inflater and media player are used here and whose export
     * state the tier listeners read.
     */
    final TrailDialog trailDialog;
    final View anchorView;
    final Dialog dialog;
    final String trailName;
    final String tableName;

    ExportAnimationListener(TrailDialog trailDialog, View anchorView, Dialog dialog, String trailName, String tableName) {
        this.trailDialog = trailDialog;
        this.anchorView = anchorView;
        this.dialog = dialog;
        this.trailName = trailName;
        this.tableName = tableName;
    }

    @Override
    public void onClick(View v) {
        //hides the shown buttons and slides in the "export options" panel in their place.
        int w = anchorView.getWidth();
        // The overlay takes exactly these pixel sizes, so it covers the area the anchor leaves.
        int h = anchorView.getHeight();
        ScrollView s = (ScrollView) dialog.findViewById(R.id.trailDialogScrollView);
        int height = s.getHeight();
        // Fixes the scroll view's layout height at its current pixel height, so its size stops
        // following its content.
        s.getLayoutParams().height = height;
        // INVISIBLE, unlike GONE, keeps the anchor's space in the layout.
        anchorView.setVisibility(View.INVISIBLE);

        ViewGroup parent = (ViewGroup) dialog.findViewById(R.id.exportOverlayParentView);
        //inflate a view that is the size of the hidden buttons layout
        ViewGroup exportOverlay =
                (ViewGroup) trailDialog.routeList.getLayoutInflater().inflate(R.layout.export_overlay_view, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        // Placed below the title layout, the overlay sits where the hidden anchor was rather than
        // at the top of the parent.
        params.addRule(RelativeLayout.BELOW, R.id.title_layout);
        exportOverlay.setLayoutParams(params);
        parent.addView(exportOverlay);

        //play sound
        if (trailDialog.routeList.mediaPlayer != null) {
            // Any exception from start is ignored, so a failed sound never keeps the panel from
            // sliding in.
            try {
                trailDialog.routeList.mediaPlayer.start();
            } catch (Exception e) {
                //do nothing
            }
        }


        //animate the panel, sliding it over
        Animation slide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // The panel starts one of its own widths to the right (1.0 relative to self) and moves to
        // its layout position over 550 ms at a constant rate. With fill-after off, it then rests
        // at its layout position, which is the same end point.
        slide.setDuration(550);
        slide.setInterpolator(new LinearInterpolator());
        slide.setFillAfter(false);
        View panel = dialog.findViewById(R.id.trailOverlayPanel);
        panel.startAnimation(slide);

        //get handles to the 3 buttons
        View tier1 = panel.findViewById(R.id.exportKmlButton);
        View tier2 = panel.findViewById(R.id.exportGpxButton);
        View tier3 = panel.findViewById(R.id.exportWaypointsButton);
        // Each new tier listener keeps this object, so later clicks use the same dialog, trail
        // name, table name and routeList.
        tier1.setOnClickListener(new ExportTier1Listener(this));
        tier2.setOnClickListener(new ExportTier2Listener(this));
        tier3.setOnClickListener(new ExportTier3Listener(this));
    }
}
