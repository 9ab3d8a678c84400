package com.torlenex.android.pedometer;

import android.content.DialogInterface;
import android.widget.TextView;

/**
 * When the dialog shows, selects and focuses the name field, which makes SoftInputFocusListener
 * open the keyboard.
 */
class DialogShowFocusListener implements DialogInterface.OnShowListener {
    final RouteItemClickListener outer;
    final TextView textView;

    DialogShowFocusListener(RouteItemClickListener outer, TextView textView) {
        this.outer = outer;
        this.textView = textView;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        textView.setSelected(true);
        textView.requestFocus();
    }
}
