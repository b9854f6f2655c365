/*
 * Closes the dialog on any click; DialogHelper uses it for the OK button of the buy dialog.
 */
package com.rentalix.rvpd.data;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
