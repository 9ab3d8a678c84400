/*
 * Dismiss button of the tier four alert; it only closes the alert and leaves the export state
 * unchanged.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class TierFourDismissListener implements DialogInterface.OnClickListener {
    final TrailDialogTierFourPanel panel;

    TierFourDismissListener(TrailDialogTierFourPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
