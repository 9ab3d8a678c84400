/*
 * Handles the rename dialog's OK button. It cleans the typed name, derives an SQL table name from
 * it, and rejects names or table names already in use. Otherwise it updates the AllTables row,
 * renames the route's own table and updates the Name column inside it. Finally it reloads the
 * EditRoute list in the sort order recorded by the RouteItemClickListener that opened the dialog.
 * selectedRouteName and selectedTableName on EditRoute must already hold the tapped route's old
 * values.
 */
package com.torlenex.android.pedometer;

import app.export.DatabaseHolder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.view.View;
import android.widget.TextView;

class RenameClickListener implements View.OnClickListener {
    final RouteItemClickListener itemClickListener;
    final TextView nameInput;
    final Dialog dialog;

    RenameClickListener(RouteItemClickListener itemClickListener, TextView nameInput, Dialog dialog) {
        this.itemClickListener = itemClickListener;
        this.nameInput = nameInput;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Drops quotes and commas and turns parentheses into underscores. Example: "Park (loop)"
        // becomes "Park _loop_".
        String readRouteName = nameInput.getText().toString()
                .replace("'", "")
                .replace("\"", "")
                .replace(",", "")
                .replace('(', '_')
                .replace(')', '_');

        // Build string arguments for use in query
        String[] name_args = {itemClickListener.editRoute.selectedRouteName};
        // Input that is blank or only spaces does nothing, and the dialog stays open.
        if (readRouteName.replace(" ", "").length() > 0) {
            // Check that a route with this name doesn't already exist
            if (!itemClickListener.editRoute.routeExists(readRouteName)) {
                // SQL table names cannot contain spaces
                String tableName = readRouteName.replaceAll(" ", "");
                // SQL table names cannot start with a number
                int zero = 48;
                int nine = 57;
                // A leading digit gets an underscore prefix. Example: "5k run" becomes "5krun" and
                // then "_5krun".
                if (tableName.charAt(0) >= zero && tableName.charAt(0)
                        <= nine) {
                    tableName = "_" + tableName;
                }

                // SQL table names can only have characters in range
                // 0-9, a-z, A-Z and the underscore '_'
                int length = tableName.length();

                int zero1 = 48;
                int z = 122;
                int nine1 = 57;
                int AA = 65;
                int ZZ = 90;
                int underscore = 95;
                int aa = 97;
                // Any character outside 0-9, A-Z, a-z and '_' is replaced with '_'. Example:
                // "Run-é" becomes "Run__".
                for (int i = 0; i < length; i++) {
                    if (tableName.charAt(i) < zero1
                            || tableName.charAt(i) > z
                            || (tableName.charAt(i) > nine1
                                && tableName.charAt(i) < AA)
                            || (tableName.charAt(i) > ZZ && tableName
                                .charAt(i) < underscore)
                            || (tableName.charAt(i) > underscore && tableName
                                .charAt(i) < aa)) {
                        // String.replace swaps every occurrence of that character and keeps the
                        // length, so the loop index and bound stay valid.
                        tableName = tableName.replace(tableName.charAt(i),
                                '_');
                    }
                }

                // If okay, then check that a table with this name doesn't
                // exist either
                if (!itemClickListener.editRoute.tableExists(tableName)) {
                    // Table-name clashes are checked after sanitizing, so "a b" is rejected when a
                    // table "ab" already exists.
                    ContentValues routeName = new ContentValues();
                    routeName.put("Name", readRouteName);
                    routeName.put("TableName", tableName);

                    // Update the route's row in AllTables
                    itemClickListener.editRoute.database = DatabaseHolder.getDatabase(itemClickListener.editRoute.getApplicationContext());
                    // Rewrites the old AllTables row, matched by the old name, with the new name
                    // and table name.
                    itemClickListener.editRoute.database.update("AllTables", routeName, "Name =?",
                            name_args);
                    // Rename table name to match Name

                    try {
                        // A failing rename is caught and ignored, and the steps below still run.
                        itemClickListener.editRoute.database.execSQL("ALTER TABLE "
                                + itemClickListener.editRoute.selectedTableName + " RENAME TO " + tableName);
                    } catch (SQLiteException e) {

                    }

                    // Run create table to ensure that table name exists
                    itemClickListener.editRoute.database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                                    + " (Name TEXT, Lat REAL, "
                                    + "Lng REAL, Time TEXT, "
                                    + "Distance REAL, RouteDate TEXT, Altitude REAL, Calories REAL, Speed REAL, Seconds INTEGER);");

                    // Update the route table so that name references are consistent
                    routeName.clear();
                    // Only the Name column is updated inside the route's own table, in rows whose
                    // Name is the old route name.
                    routeName.put("Name", readRouteName);
                    itemClickListener.editRoute.database.update(tableName, routeName, "Name =?",
                            name_args);
                    // Mark that a route name has changed
                    itemClickListener.editRoute.routesChanged = true;
                    dialog.dismiss();

                    // Reloads in ascending name order, then re-applies the original sort. The tags
                    // are set opposite to the wanted order because the sort methods toggle: for
                    // code 1, "arrow_down" leads sortByDate to ascending again.
                    itemClickListener.editRoute.loadRoutes(false);
                    View vTag = new View(itemClickListener.editRoute);
                    if (itemClickListener.sortType == 1) {
                        vTag.setTag("arrow_down");
                        itemClickListener.editRoute.sortByDate(vTag);
                    } else if (itemClickListener.sortType == 3) {
                        vTag.setTag("arrow_up");
                        itemClickListener.editRoute.sortByDate(vTag);
                    } else if (itemClickListener.sortType == 0) {
                        // Name codes need no tag, since populateList reloads in SQL order.
                        itemClickListener.editRoute.populateList(itemClickListener.sortType);

                    } else if (itemClickListener.sortType == 5) {
                        itemClickListener.editRoute.populateList(itemClickListener.sortType);

                    } else if (itemClickListener.sortType == 2) {
                        vTag.setTag("arrow_down");
                        itemClickListener.editRoute.sortByDistance(vTag);
                    } else if (itemClickListener.sortType == 4) {
                        vTag.setTag("arrow_up");
                        itemClickListener.editRoute.sortByDistance(vTag);
                    }


                } else {


                    // Shown when the new name is free but its sanitized table name is taken.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(itemClickListener.editRoute.context);
                    alertDialog.setTitle(R.string.info);
                    alertDialog.setMessage(readRouteName + " exists.  "
                            + "Please enter a different name");
                    alertDialog.setNeutralButton(R.string.dialog_dismiss,
                            new ExistingTableDismissListener(this));
                    alertDialog.show();

                }
            } else {
                // Also reached when the entered name equals the current one, because routeExists
                // finds the route's own row.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(itemClickListener.editRoute.context);
                alertDialog.setTitle(R.string.info);
                alertDialog.setMessage(readRouteName + " exists.  "
                        + "Please enter a different name");
                alertDialog.setNeutralButton(R.string.dialog_dismiss,
                        new ExistingNameDismissListener(this));
                alertDialog.show();
            }


        }

    }
}
