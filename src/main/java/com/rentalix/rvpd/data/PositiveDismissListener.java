/*
 * Closes the volume dialog on OK; the slider has already applied any change.
 */
package com.rentalix.rvpd.data;

import android.content.DialogInterface;

final class PositiveDismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
