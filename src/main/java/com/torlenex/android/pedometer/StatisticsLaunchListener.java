/*
 * Opens the StatisticsII screen for one trail, handing over tableName and trailName as intent
 * extras.
 */
package com.torlenex.android.pedometer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class StatisticsLaunchListener implements View.OnClickListener {
    final TrailDialog trailDialog;
    final String trailName;
    final String tableName;
    final Dialog dialog;

    StatisticsLaunchListener(TrailDialog trailDialog, String trailName, String tableName, Dialog dialog) {
        this.trailDialog = trailDialog;
        this.trailName = trailName;
        this.tableName = tableName;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(trailDialog.routeList.getApplicationContext(), StatisticsII.class);
        Bundle b = new Bundle();
        b.putString("tableName", tableName);
        b.putString("trailName", trailName);
        i.putExtras(b);
        // The trail dialog is dismissed before the launch, so it is not showing when the user
        // comes back.
        dialog.dismiss();
        // Started without requesting a result, unlike MapLaunchListener, so routeList gets no
        // callback when this screen closes.
        trailDialog.routeList.startActivity(i);
    }
}
