package com.rentalix.rvpd.alphascroll;

import android.view.View;

/**
 * Holds a label, an int value and a click listener, all final and set only in the constructor.
 */
public class ActionItem {

    public final CharSequence label;
    public final View.OnClickListener clickListener;
    public final int value;

    public ActionItem(QuickPopup quickPopup, CharSequence label, int value, View.OnClickListener clickListener) {
        this.label = label;
        this.value = value;
        this.clickListener = clickListener;
    }

}
