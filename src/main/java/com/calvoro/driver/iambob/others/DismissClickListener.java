/*
 * Dialog click handler that simply dismisses the dialog it came from, whatever button id was
 * pressed.
 */
package com.calvoro.driver.iambob.others;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final   MyRidesActivity activity;

    DismissClickListener(MyRidesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
