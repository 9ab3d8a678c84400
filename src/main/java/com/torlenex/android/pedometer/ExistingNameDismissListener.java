package com.torlenex.android.pedometer;

import android.content.DialogInterface;

/**
 * Closes the duplicate-name alert; the rename dialog stays open for another try.
 */
class ExistingNameDismissListener implements DialogInterface.OnClickListener {
    final RenameClickListener outer;

    ExistingNameDismissListener(RenameClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
