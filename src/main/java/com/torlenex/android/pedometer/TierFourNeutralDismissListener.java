/*
 * Neutral button of the tier four alert; it only closes the alert, with no purchase, award or
 * export.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;

class TierFourNeutralDismissListener implements DialogInterface.OnClickListener {
    final TrailDialogTierFourPanel panel;

    TierFourNeutralDismissListener(TrailDialogTierFourPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
