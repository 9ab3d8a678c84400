/*
 * Forces the rename dialog's soft keyboard to stay visible once the name field gains focus.
 */
package com.torlenex.android.pedometer;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;

class SoftInputFocusListener implements View.OnFocusChangeListener {
    final RouteItemClickListener itemClickListener;
    final Dialog dialog;

    SoftInputFocusListener(RouteItemClickListener itemClickListener, Dialog dialog) {
        this.itemClickListener = itemClickListener;
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus leaves the soft input mode unchanged.
        if (hasFocus) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }
}
