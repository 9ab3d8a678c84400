/*
 * Reacts to a tap on a route row in EditRoute. If the recording, speed-data, file-export or
 * file-import service is running, it shows an alert instead of editing. Otherwise it stores the
 * tapped route's name and AllTables table name on EditRoute. It then opens a rename dialog whose
 * focus, keyboard and OK-button handlers receive this listener and so can reach that activity and
 * the sort code it was built with.
 */
package com.torlenex.android.pedometer;

import app.export.DatabaseHolder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

class RouteItemClickListener implements AdapterView.OnItemClickListener {
    final EditRoute editRoute;
    final int sortType;

    RouteItemClickListener(EditRoute editRoute, int sortType) {
        this.editRoute = editRoute;
        this.sortType = sortType;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // Checked in order: recording, then speed data, then export or import; only the first
        // match is reported.
        if (editRoute.isServiceRunning(RouteRecordingService.class)) {
            AlertDialog.Builder alertDialog =
                    new AlertDialog.Builder(editRoute.context);
            alertDialog.setPositiveButton(R.string.dialog_dismiss,
                    new RecordingDismissListener(this));
            alertDialog.setMessage(R.string.recording);
            alertDialog.setIcon(R.mipmap.ic_launcher);
            alertDialog.show();
        } else if (editRoute.isServiceRunning(SpeedDataUpdatingService.class)) {
            AlertDialog.Builder alertDialog =
                    new AlertDialog.Builder(editRoute.context);
            alertDialog.setPositiveButton(R.string.dialog_dismiss,
                    new SpeedDismissListener(this));
            alertDialog.setMessage(R.string.recording_speed);
            alertDialog.setIcon(R.mipmap.ic_launcher);
            alertDialog.show();
        } else {
            if (editRoute.isServiceRunning(FileExportService.class)
                    || editRoute.isServiceRunning(FileImportService.class)) {
                AlertDialog.Builder alertDialog =
                        new AlertDialog.Builder(editRoute.context);
                alertDialog.setPositiveButton(R.string.dialog_dismiss,
                        new ImportExportDismissListener(this));
                alertDialog.setMessage(R.string.file_export_import_state);
                alertDialog.setIcon(R.mipmap.ic_launcher);
                alertDialog.show();
            } else {


                TextView selectedTextView = (TextView) v.findViewById(R.id.routeName);
                // The row's visible name is the lookup key, so rows are identified by name, not by
                // position.
                editRoute.selectedRouteName = selectedTextView.getText().toString();

                editRoute.database = DatabaseHolder.getDatabase(editRoute.getApplicationContext());

                Cursor routeDetails = editRoute.database.rawQuery("SELECT Name, "
                        + "TableName FROM AllTables WHERE Name = ?", new String[]{editRoute.selectedRouteName});

                // selectedTableName is only assigned when a matching row is found.
                if (routeDetails.moveToFirst()) {
                    editRoute.selectedTableName = routeDetails.getString(routeDetails.getColumnIndexOrThrow("TableName"));

                }

                routeDetails.close();

                final Dialog dialog = new Dialog(editRoute);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The content view must be set before dialog.findViewById can find the input and
                // button.
                dialog.setContentView(R.layout.edit_text_dialog);


                TextView nameInput = (TextView) dialog.findViewById(R.id.nameEditable);
                // Focusing the field forces the soft keyboard to show, and the show listener gives
                // it focus when the dialog appears.
                nameInput.setOnFocusChangeListener(new SoftInputFocusListener(this, dialog));
                dialog.setOnShowListener(new DialogShowFocusListener(this, nameInput));

                dialog.show();


                // The current name is pre-filled so it can be edited in place.
                nameInput.setText(editRoute.selectedRouteName);

                Button renameButton = (Button) dialog.findViewById(R.id.getNameOK);
                // The OK handler gets the dialog so it can dismiss it after a successful rename.
                renameButton.setOnClickListener(new RenameClickListener(this, nameInput, dialog));

            }
        }
    }
}
