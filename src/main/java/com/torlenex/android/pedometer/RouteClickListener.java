package com.torlenex.android.pedometer;

import app.export.DatabaseHolder;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

/**
 * Handles a tap on a route row. It refuses while a recording, speed or file service runs, and
 * otherwise asks for confirmation before deleting.
 */
class RouteClickListener implements AdapterView.OnItemClickListener {
    final DeleteRoute route;
    final int sortType;

    RouteClickListener(DeleteRoute route, int sortType) {
        this.route = route;
        this.sortType = sortType;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The order of these checks decides which message appears when several services run at
        // once.
        if (route.isServiceRunning(RouteRecordingService.class)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(route.context);
            dialog.setPositiveButton(R.string.button_ok, new RecordingBusyListener(this));
            dialog.setMessage(R.string.please_stop);
            dialog.setIcon(R.drawable.info);
            dialog.show();
            return;
        } else if (route.isServiceRunning(SpeedDataUpdatingService.class)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(route.context);
            dialog.setPositiveButton(R.string.button_ok, new SpeedBusyListener(this));
            dialog.setMessage(R.string.please_stop2);
            dialog.setIcon(R.drawable.info);
            dialog.show();
            return;
        } else if (route.isServiceRunning(FileExportService.class) || route.isServiceRunning(FileImportService.class)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(route.context);
            dialog.setPositiveButton(R.string.button_ok, new FileBusyListener(this));
            dialog.setMessage(R.string.cannot_delete_file);
            dialog.setIcon(R.drawable.info);
            dialog.show();
            return;
        } else {
            route.database = DatabaseHolder.getDatabase(route.getApplicationContext());
            TextView text = (TextView) view.findViewById(R.id.rowtextview);
            // Must be set before the dialog is shown, because DeleteConfirmListener reads it from
            // the activity.
            route.selectedRouteName = text.getText().toString();
            final AlertDialog.Builder alert = new AlertDialog.Builder(route);

            alert.setIcon(ResourcesCompat.getDrawable(route
                    .getApplicationContext().getResources(), R.drawable.info, null));

            alert.setTitle("Confirm delete operation");

            alert.setMessage("You are about to delete " + route.selectedRouteName + ". Press OK to delete.");

            // Not cancelable, so only OK or Cancel can close it.
            alert.setCancelable(false);

            alert.setPositiveButton(route.getApplicationContext()
                    .getResources().getString(R.string.button_ok),
                    new DeleteConfirmListener(this));

            alert.setNegativeButton(route.getApplicationContext()
                    .getResources().getString(R.string.cancel),
                    new CancelDeleteListener(this));
            AlertDialog helpDialog = alert.create();
            helpDialog.show();
        }
    }
}
