/*
 * Shows one full-size, frameless wait dialog with a spinning progress image, kept in a static
 * field so at most one exists at a time. showWait does nothing while a dialog is held. dismissWait
 * stops the animation, closes the dialog and clears the field, so the next showWait builds a new
 * dialog.
 */
package com.rentalix.rvpd.data;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.rentalix.rvpd.R;

public class WaitDialog {

    private static Dialog waitDialog = null;

    public static void dismissWait() {
        if (null != waitDialog) {
            animateProgress(waitDialog.findViewById(R.id.wait), false);
            waitDialog.dismiss();
            waitDialog = null;

            System.gc();
        }
    }

    /**
     * When run is true, starts an endless rotation; when false, hides the image and clears its
     * animation. Failures such as a missing view are logged, not thrown.
     */
    public static void animateProgress(View parentView, boolean run) {

        try {

            ImageView progress = (ImageView) parentView.findViewById(R.id.progress_control);

            if (run) {
                Animation rotate = AnimationUtils.loadAnimation(parentView.getContext(),
                        R.anim.progress_clock_wise);

                rotate.setRepeatCount(Animation.INFINITE);

                progress.startAnimation(rotate);
            } else {
                progress.setVisibility(View.INVISIBLE);
                progress.setAnimation(null);
            }
        } catch (Exception ex) {
            Log.e("DialogsHelper", "Error setting Progress animation.", ex);
        }
    }

    public static void showWait(Context context) {

        if (waitDialog == null) {
            dismissWait();
            waitDialog = new Dialog(context, R.style.frameless);

            LayoutInflater inflater = waitDialog.getLayoutInflater();
            View waitView = inflater.inflate(R.layout.wait, null);

            // The animation starts on the inflated view before the view is added to the dialog and
            // shown.
            animateProgress(waitView, true);

            waitDialog.addContentView(waitView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            // The dialog is not cancelable, so only dismissWait closes it.
            waitDialog.setCancelable(false);

            waitDialog.show();
        }
    }
}
