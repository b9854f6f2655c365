/*
 * Caches a row's views so a recycled row can be rebound without searching it again; russian
 * records which of the two row layouts was inflated.
 */
package com.rentalix.rvpd.data;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class VerbRowHolder {

    Boolean russian;
    TextView section;
    TextView meaning;
    TextView infinitiveA;
    TextView infinitiveB;
    TextView aspectA;
    TextView aspectB;
    LinearLayout infinitiveHeader;
    ImageView favoriteIcon;
    TextView otherMeanings;
}
