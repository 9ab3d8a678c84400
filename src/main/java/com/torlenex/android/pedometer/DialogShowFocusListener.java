/*
 * Selects and focuses the rename dialog's name field when the dialog appears. Focusing it lets
 * SoftInputFocusListener open the soft keyboard.
 */
package com.torlenex.android.pedometer;

import android.content.DialogInterface;
import android.widget.TextView;

class DialogShowFocusListener implements DialogInterface.OnShowListener {
    final RouteItemClickListener itemClickListener;
    final TextView textView;

    DialogShowFocusListener(RouteItemClickListener itemClickListener, TextView textView) {
        this.itemClickListener = itemClickListener;
        this.textView = textView;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Selected state is set before the focus request, so the field is already marked selected
        // when it takes focus.
        textView.setSelected(true);
        textView.requestFocus();
    }
}
