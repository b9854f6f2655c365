/*
 * Handles the Buy button of DialogHelper.showBuyDialog: opens the store page for the held context,
 * then closes the dialog.
 */
package com.rentalix.rvpd.data;

import android.content.Context;
import android.content.DialogInterface;

import com.rentalix.rvpd.VerbList;

final class BuyClickListener implements DialogInterface.OnClickListener {

    final Context context;

    BuyClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        VerbList.openStorePage(context);
        dialogInterface.dismiss();
    }
}
