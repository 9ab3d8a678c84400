package com.torlenex.android.pedometer;

import app.export.DatabaseHolder;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

/**
 * Runs on OK. It removes the route's AllTables row, stops recording if this route is active, drops
 * the route's table and redraws the list in the same order.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final RouteClickListener clickListener;

    DeleteConfirmListener(RouteClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String tableName = clickListener.deleteRoute.selectedRouteName;
        // Derives the table name from the display name, for a route without a stored one. Spaces
        // are removed, a leading digit gets a "_" prefix, and any character outside 0-9, A-Z, _ and
        // a-z becomes "_". For example, "5k run!" becomes "_5krun_".
        tableName = tableName.replace(" ", "");
        char firstChar = tableName.charAt(0);
        if (firstChar >= 48 && firstChar <= 57) { // check to make sure string
                                                  // does not begin with number
            tableName = "_" + tableName;
        }
        int length = tableName.length();
        for (int i = 0; i < length; i++) {
            if (tableName.charAt(i) < '0' || tableName.charAt(i) > 'z') {
                char illegalChar = tableName.charAt(i);
                // replace changes every copy of that character at once. The length does not
                // change, so i stays valid.
                tableName = tableName.replace(illegalChar, '_');
                continue;
            }
            if (tableName.charAt(i) > '9' && tableName.charAt(i) < 'A') {
                char illegalChar = tableName.charAt(i);
                tableName = tableName.replace(illegalChar, '_');
                continue;
            }
            if (tableName.charAt(i) > 'Z' && tableName.charAt(i) < '_') {
                char illegalChar = tableName.charAt(i);
                tableName = tableName.replace(illegalChar, '_');
                continue;
            }
            if (tableName.charAt(i) > '_' && tableName.charAt(i) < 'a') {
                char illegalChar = tableName.charAt(i);
                tableName = tableName.replace(illegalChar, '_');
            }
        }

        clickListener.deleteRoute.database = DatabaseHolder.getDatabase(clickListener.deleteRoute.getApplicationContext());
        // An imported route can have another table than the derived one, e.g. MyWalk_ for "MyWalk"
        // when the route "My Walk" already has MyWalk, so the table stored with the route wins.
        Cursor storedTableCursor = clickListener.deleteRoute.database.rawQuery(
                "SELECT TableName FROM AllTables WHERE Name = ?",
                new String[] { clickListener.deleteRoute.selectedRouteName });
        if (storedTableCursor.moveToFirst()) {
            tableName = storedTableCursor.getString(0);
        }
        storedTableCursor.close();
        // The row is matched by the unchanged display name, bound as a parameter, while the table
        // uses the name found above.
        clickListener.deleteRoute.database
                .execSQL("DELETE FROM ALLTABLES WHERE Name = ?",
                        new Object[] { clickListener.deleteRoute.selectedRouteName });
        ContentValues contentValues = new ContentValues();
        Cursor activeTableCursor = clickListener.deleteRoute.database.rawQuery(
                "SELECT TableName FROM ActiveTable", null);
        if (activeTableCursor.getCount() > 0) {
            activeTableCursor.moveToFirst();
            String activeTableName = activeTableCursor.getString(activeTableCursor.getColumnIndexOrThrow("TableName"));
            // If the deleted route is the one being recorded, the service is stopped and every
            // ActiveTable row is reset to the placeholder name with Recording 0.
            if (activeTableName.equals(tableName)) {
                Intent intent = new Intent();
                intent.setClassName(clickListener.deleteRoute.context, "com.torlenex.android.pedometer.RouteRecordingService");
                clickListener.deleteRoute.stopService(intent);
                contentValues.put("Recording", 0);
                contentValues.put("TableName", "no_route_21864");
                clickListener.deleteRoute.database.update("ActiveTable", contentValues, "", null);

                clickListener.deleteRoute.preferences.edit().putLong("startSeconds", 0).commit();
            }
        }
        activeTableCursor.close();
        // A table name cannot be bound as a parameter, so it is concatenated. The loop above, like
        // every writer of AllTables, limits it to letters, digits and underscores.
        clickListener.deleteRoute.database.execSQL("DROP TABLE IF EXISTS " + tableName);
        clickListener.deleteRoute.loadRoutes(false); // reload the remaining routes
        View view = new View(clickListener.deleteRoute);
        // Each tag is the one that makes the toggling sort method produce sortType again. For
        // example, type 1 needs "arrow_down".
        if (clickListener.sortType == 1) {
            view.setTag("arrow_down");
            clickListener.deleteRoute.sortByDate(view);
        } else if (clickListener.sortType == 3) {
            view.setTag("arrow_up");
            clickListener.deleteRoute.sortByDate(view);
        } else if (clickListener.sortType == 0) {
            clickListener.deleteRoute.showRouteList(clickListener.sortType);
        } else if (clickListener.sortType == 2) {
            view.setTag("arrow_down");
            clickListener.deleteRoute.sortByDistance(view);
        } else if (clickListener.sortType == 4) {
            view.setTag("arrow_up");
            clickListener.deleteRoute.sortByDistance(view);
        } else if (clickListener.sortType == 0) {
            view.setTag("arrow_down");
            clickListener.deleteRoute.sortByName(view);
        } else if (clickListener.sortType == 5) {
            view.setTag("arrow_up");
            clickListener.deleteRoute.sortByName(view);
        }
    }
}
