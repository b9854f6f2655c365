package com.rentalix.rvpd.alphascroll;

import android.view.View;

/**
 * Holds a label, a text color and a click listener, all final and set only in the constructor.
 */
public class ActionItem {

    public final CharSequence label;
    public final View.OnClickListener clickListener;
    public final int color;

    public ActionItem(CharSequence label, int color, View.OnClickListener clickListener) {
        this.label = label;
        this.color = color;
        this.clickListener = clickListener;
    }

}
