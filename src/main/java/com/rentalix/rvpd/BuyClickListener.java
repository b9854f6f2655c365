package com.rentalix.rvpd;

import android.view.View;

/**
 * click listener for buy button
 */
class BuyClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		VerbList.openStorePage(v.getContext());
	}
}
