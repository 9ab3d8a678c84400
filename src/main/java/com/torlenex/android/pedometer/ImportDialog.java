/*
 * Shows a non-cancelable list of files and, when the user taps one, starts an import chosen by its
 * extension: .kml goes to KMLImport and .gpx to GPXImport, both created with the dialog's context.
 * The constructor only sets the title. setFileList must then be called to build the content view,
 * the close button, the list divider and the adapter, so the dialog should not be shown before it.
 * Tapping a file does not close the dialog; only the button does.
 */
package com.torlenex.android.pedometer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ImportDialog extends Dialog {

    /**
     * Kept so the item-click listener can pass it to the importers; KMLImport uses it for its
     * progress dialog, its alerts and the route database.
     */
    private Context context;


    public ImportDialog(Context context) {
        super(context);
        this.context = context;
        setTitle(context.getString(R.string.import_kml_gpx));
    }

    public void setFileList(final ArrayList<File> list) {
        setContentView(R.layout.dialoglist_layout);
        // Back presses and outside taps cannot close the dialog, so the list button's dismiss is
        // the only way out.
        setCancelable(false);
        Button button = (Button) findViewById(R.id.list_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss(); // remove dialog
            }
        });

        ListView lv = (ListView) findViewById(R.id.list);

        Bitmap bm;
        BitmapDrawable bd;
        // The divider is the gutter image rescaled to its own width but to a height of 4 dp
        // converted to pixels, so rows are separated by a thin strip of that image.
        bd = (BitmapDrawable) context.getResources().getDrawable(
                R.drawable.gutter);
        bm = bd.getBitmap();
        bm = Bitmap.createScaledBitmap(bm, bm.getWidth(),
                Convert.convertDpToPixel((float) 4.0, context), false);
        bd = new BitmapDrawable(context.getResources(), bm);

        lv.setDivider(bd);
        DialogListArrayAdapter adapter = new DialogListArrayAdapter(this, list);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // list is the same list the adapter shows, so position maps directly to the tapped
                // File.
                File f = list.get(position);

                String filePath = f.getAbsolutePath();

                // Matching is on the lower-cased absolute path, so upper-case or mixed-case
                // extensions are accepted too. Any other ending does nothing and leaves the dialog
                // open.
                filePath = filePath.toLowerCase();
                if (filePath.endsWith(".kml")) {
                    KMLImport kmlImport = new KMLImport(context);
                    kmlImport.readKmlFile(f);
                } else if (filePath.endsWith(".gpx")) {
                    GPXImport gpxImport = new GPXImport(context);
                    gpxImport.readGpxFile(f);
                }
            }
        });

    }

    /**
     * Fills each delete_waypoint_list row with the file name in rowlayout and the full absolute
     * path in extra_data.
     */
    private static class DialogListArrayAdapter extends ArrayAdapter<File> {
        private ArrayList<File> list;
        private ImportDialog parentCls;

        DialogListArrayAdapter(ImportDialog parentCls, ArrayList<File> list) {
            super(parentCls.getContext(), R.layout.delete_waypoint_list,
                    R.id.rowlayout, list);

            this.parentCls = parentCls;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is and only its two text views are overwritten, so each
            // row's text always comes from the current position.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.delete_waypoint_list, null);
            }

            TextView name = (TextView) row.findViewById(R.id.rowlayout);
            TextView filePath = (TextView) row.findViewById(R.id.extra_data);
            try {
                String fileName = list.get(position).getName();
                name.setText(fileName);
                filePath.setText(list.get(position).getAbsolutePath());
            } catch (Exception e) {
            }
            return row;
        }
    }
}
