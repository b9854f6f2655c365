package com.rentalix.rvpd;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * adapter that shows a single, non-selectable view
 * of the conjugation screen
 */
class SingleViewAdapter extends BaseAdapter {

	final Conjugation conjugation;
	
	public SingleViewAdapter(Conjugation conjugation) {
		this.conjugation = conjugation;
	}

	@Override
	public int getCount() {
		// Always exactly one row, conjugation.formsView, with the fixed id 1. isEnabled returns
		// false so the row can't be clicked.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return conjugation.formsView;
	}

	@Override
	public long getItemId(int position) {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return conjugation.formsView;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
