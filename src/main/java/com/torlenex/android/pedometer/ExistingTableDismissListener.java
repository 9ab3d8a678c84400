/*
 * Closes the alert shown when the sanitized table name is already taken; the rename dialog stays
 * open for another try.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class ExistingTableDismissListener implements DialogInterface.OnClickListener {
    final RenameClickListener renameListener;

    ExistingTableDismissListener(RenameClickListener renameListener) {
        this.renameListener = renameListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
