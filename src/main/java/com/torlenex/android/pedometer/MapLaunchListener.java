/*
 * Opens the Map screen for one trail, passing trailName and tableName as intent extras and closing
 * the trail dialog first.
 */
package com.torlenex.android.pedometer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class MapLaunchListener implements View.OnClickListener {
    final TrailDialog trailDialog;
    final String trailName;
    final String tableName;
    final Dialog dialog;

    MapLaunchListener(TrailDialog trailDialog, String trailName, String tableName, Dialog dialog) {
        this.trailDialog = trailDialog;
        this.trailName = trailName;
        this.tableName = tableName;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        Intent i = new Intent(trailDialog.routeList.getApplicationContext(), Map.class);
        Bundle b = new Bundle();
        b.putString("trailName", trailName);
        b.putString("tableName", tableName);
        i.putExtras(b);
        // Dismissing before the launch means the dialog is no longer showing when the user returns
        // from the map.
        dialog.dismiss();
        // Request code 11 brings the Map activity's result back to routeList's onActivityResult
        // under that code.
        trailDialog.routeList.startActivityForResult(i, 11);

    }
}
