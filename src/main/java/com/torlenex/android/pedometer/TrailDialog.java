package com.torlenex.android.pedometer;

import app.export.DatabaseHolder;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * A tap on a route of the route list opens the trail dialog: the route's name with the buttons
 * Map, Statistics and Export. Export slides the export panel over the button row.
 */
class TrailDialog implements AdapterView.OnItemClickListener {
    final RouteList routeList;

    TrailDialog(RouteList routeList) {
        this.routeList = routeList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The route is known by the name its row shows; its table comes from AllTables.
        String trailName = ((TextView) view.findViewById(R.id.route_name)).getText().toString();
        String tableName = null;
        Cursor c = DatabaseHolder.getDatabase(routeList.getApplicationContext())
                .rawQuery("SELECT TableName FROM AllTables WHERE Name = ?", new String[]{trailName});
        if (c.moveToFirst()) {
            tableName = c.getString(0);
        }
        c.close();

        Dialog dialog = new Dialog(routeList);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.trail_dialog);
        ((TextView) dialog.findViewById(R.id.trailDialogTitle)).setText(trailName);
        View buttonRow = dialog.findViewById(R.id.trailDialogButtons);
        dialog.findViewById(R.id.trailMapButton).setOnClickListener(new MapLaunchListener(this, trailName, tableName, dialog));
        dialog.findViewById(R.id.trailStatisticsButton).setOnClickListener(new StatisticsLaunchListener(this, trailName, tableName, dialog));
        dialog.findViewById(R.id.trailExportButton).setOnClickListener(new ExportAnimationListener(this, buttonRow, dialog, trailName, tableName));
        dialog.show();
    }
}
