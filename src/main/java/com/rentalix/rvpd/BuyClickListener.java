package com.rentalix.rvpd;

import android.view.View;

/**
 * click listener for buy button
 */
class BuyClickListener implements View.OnClickListener {

	/**
	 * The list argument is ignored; a click only opens the store page.
	 */
	BuyClickListener(VerbList list) {}

	@Override
	public void onClick(View v) {
		VerbList.openStorePage(v.getContext());
	}
}
