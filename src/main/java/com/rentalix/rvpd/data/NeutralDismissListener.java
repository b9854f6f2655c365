/*
 * Closes the dialog when the OK button that DialogHelper.showDialog adds is clicked.
 */
package com.rentalix.rvpd.data;

import android.content.DialogInterface;

final class NeutralDismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
