/*
 * Closes the "name exists" alert from RenameClickListener, leaving the rename dialog open so
 * another name can be entered.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class ExistingNameDismissListener implements DialogInterface.OnClickListener {
    final RenameClickListener renameListener;

    ExistingNameDismissListener(RenameClickListener renameListener) {
        this.renameListener = renameListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
