/*
 * Shows a dialog that lists files by name and absolute path and starts an import of the one the
 * user taps. After construction, showFiles must be called to set the layout, divider, adapter and
 * handlers. A tap shows a progress dialog when the host is a MainGrid, passes the chosen File to
 * FileImportService as the "file" extra, then dismisses. The back button only dismisses.
 */
package app.export;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torlenex.android.pedometer.FileImportService;
import com.torlenex.android.pedometer.MainGrid;
import com.torlenex.android.pedometer.R;

import java.io.File;
import java.util.ArrayList;

public class FileImportDialog extends Dialog {
    private Context context;

    public FileImportDialog(Context context) {
        super(context);
        this.context = context;
        setTitle(context.getString(R.string.import_route));
    }

    /**
     * The click handler and the adapter both cast each element of files to File.
     */
    public void showFiles(final ArrayList files) {
        setContentView(R.layout.file_import_dialog);
        // The back key does not close the dialog, so the back button and a file tap are the only
        // ways out.
        setCancelable(false);
        Button button = findViewById(R.id.file_import_go_back);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileImportDialog.this.dismiss();
            }
        });
        ListView listView = findViewById(R.id.file_import_list);
        // The tick mark drawable is reused as the list divider; the cast requires it to be a
        // BitmapDrawable.
        Bitmap dividerBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.tick_mark)).getBitmap();
        //scale the divider to a height of 4dp.
        dividerBitmap = Bitmap.createScaledBitmap(dividerBitmap, dividerBitmap.getWidth(), UnitFormat.dpToPx(4, context), false);
        BitmapDrawable newDivider = new BitmapDrawable(context.getResources(), dividerBitmap);
        listView.setDivider(newDivider);
        listView.setAdapter(new FileListAdapter(this, files));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int which, long l) {
                // The progress dialog is indeterminate and cancelable, and it is kept in the
                // MainGrid's progressDialog field.
                if (context instanceof MainGrid) {
                    ((MainGrid) context).progressDialog = ProgressDialog.show(context, context.getString(R.string.please_wait), context.getString(R.string.importing_file_short), true, true);
                }
                File file = (File) files.get(which);
                Intent intent = new Intent();
                intent.putExtra("file", file);
                intent.setClass(context, FileImportService.class);

                // From API 26, startForegroundService is used; older versions start the service
                // normally.
                if (Build.VERSION.SDK_INT < 26) {
                    context.startService(intent);
                } else {
                    context.startForegroundService(intent);
                }
                FileImportDialog.this.dismiss();
            }
        });

    }


    //adapter showing the name and path of each file in the file import dialog.
    private static class FileListAdapter extends ArrayAdapter {
        private FileImportDialog dialog;
        private ArrayList files;

        FileListAdapter(FileImportDialog fileImportDialog, ArrayList arrayList) {
            // The list also gives ArrayAdapter its item count, but getView fills both text views
            // itself.
            super(fileImportDialog.getContext(), R.layout.file_import_dialog_child, R.id.file_import_name, arrayList);
            this.dialog = fileImportDialog;
            this.files = arrayList;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Existing rows are reused as they are; only a missing row is inflated, with no
                // parent.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.file_import_dialog_child, null);
            }
            TextView title = convertView.findViewById(R.id.file_import_name);
            TextView path = convertView.findViewById(R.id.file_import_path);
            try {
                title.setText(((File) files.get(position)).getName());
                path.setText(((File) files.get(position)).getAbsolutePath());
            } catch (Exception e) {
                return convertView;
            }


            return convertView;
        }
    }
}
