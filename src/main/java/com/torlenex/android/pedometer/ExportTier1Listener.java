/*
 * Decides what a click on export option 1 leads to: an export, a storage error alert or a purchase
 * alert. It reads routeList's donated and exportImportAwarded fields and the awardDateMs
 * preference. The award callbacks write that same field and preference. The alert buttons hand
 * control to StorageErrorDismissListener or to the three PurchaseDialog listeners for option 1.
 */
package com.torlenex.android.pedometer;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;

import androidx.preference.PreferenceManager;

import java.util.Date;

/**
 * Handles export option 1 (exportKmlButton). It checks storage first, then a purchase or a recent
 * award, and only then calls exportTrail.
 */
class ExportTier1Listener implements View.OnClickListener {
    /**
     * Supplies the dialog, trail name, table name and routeList this listener acts on.
     */
    final ExportAnimationListener exportAnimation;

    ExportTier1Listener(ExportAnimationListener exportAnimation) {
        this.exportAnimation = exportAnimation;
    }

    @Override
    public void onClick(View v) {
        // The trail dialog closes first on every path, including the error and purchase alerts.
        exportAnimation.dialog.dismiss();

        // Make sure the external storage is available
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes, so a read-only mount also shows the error.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            AlertDialog.Builder storageDialog = new AlertDialog.Builder(exportAnimation.trailDialog.routeList);
            storageDialog.setTitle(exportAnimation.trailDialog.routeList.getString(R.string.error_title));
            storageDialog.setMessage(exportAnimation.trailDialog.routeList.getString(R.string.card_absent_error));
            storageDialog.setNeutralButton(R.string.dismiss, new StorageErrorDismissListener(this));
            storageDialog.show();
            // Returning here means no purchase or award check runs while storage is unavailable.
            return;
        }

        // Start the export (option 1 of 3)
        if (exportAnimation.trailDialog.routeList.donated) {
            // The 1 selects export option 1; the award path below makes the same call.
            exportAnimation.trailDialog.routeList.exportTrail(exportAnimation.trailName, exportAnimation.tableName, 1, false);
        } else {
            // If not purchased, export only when an award was given within the last day; otherwise show the buy dialog
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(exportAnimation.trailDialog.routeList.getApplicationContext());
            // With no stored award time, the default 0 makes the difference equal to the current
            // epoch time, far beyond a day, so the award path fails.
            long awardDateMs = prefs.getLong("awardDateMs", 0);
            // 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in an int. For example, an award at
            // 10:00 passes until exactly 10:00 the next day and fails one millisecond later. A
            // stored time later than now gives a negative difference, which passes.
            boolean validAwardDate = new Date().getTime() - awardDateMs <= 24 * 60 * 60 * 1000;
            // Both the in-memory flag and a fresh time stamp are required; the
            // awardedExportImportPrivileges preference is not read here.
            if (exportAnimation.trailDialog.routeList.exportImportAwarded && validAwardDate) {
                exportAnimation.trailDialog.routeList.exportTrail(exportAnimation.trailName, exportAnimation.tableName, 1, false);
            } else {
                AlertDialog.Builder purchaseDialog = new AlertDialog.Builder(exportAnimation.trailDialog.routeList);
                purchaseDialog.setTitle(R.string.error_title);
                purchaseDialog.setMessage(R.string.link_purchase_error);
                // Neutral only closes the alert, negative opens PurchaseApp, and positive tries a
                // rewarded ad whose callback records the award.
                purchaseDialog.setNeutralButton(R.string.cancel, new PurchaseDialogDismissListener(this));
                purchaseDialog.setNegativeButton(R.string.buy, new PurchaseDialogBuyListener(this));
                purchaseDialog.setPositiveButton(R.string.award, new PurchaseDialogAwardListener(this));
                purchaseDialog.show();
            }
        }
    }
}
