/*
 * Handles a tap on a route row. While the recording, speed data, export or import service runs, it
 * shows an info notice instead. Otherwise it records the tapped name on the activity and asks for
 * confirmation, handing OK to DeleteConfirmListener and Cancel to CancelDeleteListener. It carries
 * the list's sort code so the delete path can redraw the list in the same order.
 */
package com.torlenex.android.pedometer;

import app.export.DatabaseHolder;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

class RouteClickListener implements AdapterView.OnItemClickListener {
    final DeleteRoute deleteRoute;
    /**
     * Sort code 0 to 5 the list was shown with, as stored under listSortType;
     * DeleteConfirmListener reapplies it after a delete.
     */
    final int sortType;

    RouteClickListener(DeleteRoute deleteRoute, int sortType) {
        this.deleteRoute = deleteRoute;
        this.sortType = sortType;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the first running service in this order gets its notice, and each branch returns
        // without opening the delete dialog.
        if (deleteRoute.isServiceRunning(RouteRecordingService.class)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(deleteRoute.context);
            dialog.setPositiveButton(R.string.button_ok, new RecordingBusyListener(this));
            dialog.setMessage(R.string.please_stop);
            dialog.setIcon(R.drawable.info);
            dialog.show();
            return;
        } else if (deleteRoute.isServiceRunning(SpeedDataUpdatingService.class)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(deleteRoute.context);
            dialog.setPositiveButton(R.string.button_ok, new SpeedBusyListener(this));
            dialog.setMessage(R.string.please_stop2);
            dialog.setIcon(R.drawable.info);
            dialog.show();
            return;
        } else if (deleteRoute.isServiceRunning(FileExportService.class) || deleteRoute.isServiceRunning(FileImportService.class)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(deleteRoute.context);
            dialog.setPositiveButton(R.string.button_ok, new FileBusyListener(this));
            dialog.setMessage(R.string.cannot_delete_file);
            dialog.setIcon(R.drawable.info);
            dialog.show();
            return;
        } else {
            deleteRoute.database = DatabaseHolder.getDatabase(deleteRoute.getApplicationContext());
            TextView text = (TextView) view.findViewById(R.id.rowtextview);
            // The name is taken from the row's visible text, which RouteAdapter fills from
            // RouteEntry.name, and DeleteConfirmListener deletes by it.
            deleteRoute.selectedRouteName = text.getText().toString();
            final AlertDialog.Builder alert = new AlertDialog.Builder(deleteRoute);

            alert.setIcon(ResourcesCompat.getDrawable(deleteRoute
                    .getApplicationContext().getResources(), R.drawable.info, null));

            alert.setTitle("Confirm delete operation");

            alert.setMessage("You are about to delete " + deleteRoute.selectedRouteName + ". Press OK to delete.");

            // Not cancelable, so back or outside taps cannot dismiss it; only OK or Cancel closes
            // it.
            alert.setCancelable(false);

            alert.setPositiveButton(deleteRoute.getApplicationContext()
                    .getResources().getString(R.string.button_ok),
                    new DeleteConfirmListener(this));

            alert.setNegativeButton(deleteRoute.getApplicationContext()
                    .getResources().getString(R.string.cancel),
                    new CancelDeleteListener(this));
            AlertDialog helpDialog = alert.create();
            helpDialog.show();
        }
    }
}
