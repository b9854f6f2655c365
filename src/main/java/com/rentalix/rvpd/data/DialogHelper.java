/*
 * Builds and shows the app's alert dialogs: a volume slider for the music stream, a buy prompt,
 * and plain messages with one OK button. Each method creates its dialog, shows it right away and
 * keeps no reference to it; the listener classes in this package do the button and slider work.
 */
package com.rentalix.rvpd.data;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.rentalix.rvpd.R;

public class DialogHelper {

    /**
     * Opens a dialog whose slider spans 0 to the music stream's maximum and starts at the current
     * volume. Moving the slider changes the volume at once, and OK only closes the dialog.
     */
    public static void showVolumeDialog(final Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        /*Define Seekbar for volume control*/
        final SeekBar volumeControl = new SeekBar(context);

        volumeControl.setPadding(20, 0, 20, 0);
        volumeControl.setLayoutParams(fillParams);
        // The maximum is set before the progress, so the current volume is checked against the
        // stream's range rather than the slider's default range.
        volumeControl.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        /*Define layout, its layout params and insert controls*/
        LinearLayout layout = new LinearLayout(context);

        layout.setLayoutParams(fillParams);
        layout.addView(volumeControl);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(layout);
        dialogBuilder.setTitle(context.getResources().getString(R.string.sound_volume));
        dialogBuilder.setPositiveButton(R.string.ok, new PositiveDismissListener());

        // The listener is attached only after setProgress, so setting the initial value does not
        // write the volume back.
        volumeControl.setOnSeekBarChangeListener(new VolumeSeekListener(audioManager));
        dialogBuilder
                .create()
                .show();
    }

    /**
     * Offers the store page in a cancelable dialog; Buy opens the page and OK just closes the
     * dialog.
     */
    public static void showBuyDialog(final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setTitle(context.getString(R.string.app_name));
        dialogBuilder.setMessage(context.getString(R.string.demo_message_verb));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.buy);

        dialogBuilder.setPositiveButton(R.string.buy_short, new BuyClickListener(context));

        dialogBuilder.setNegativeButton(R.string.ok, new DismissClickListener());

        dialogBuilder.create()
                .show();
    }

    /**
     * Shows the given string resource under the app name; the dialog can only be closed with its
     * OK button.
     */
    public static void showMessage(final Context context, int messageId) {
        showDialog(context, context.getString(R.string.app_name),
                context.getString(messageId), false);
    }

    public static void showDialog(final Context context, String title, String message, boolean cancelable) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(cancelable);

        dialogBuilder.setNeutralButton(R.string.ok, new NeutralDismissListener());

        dialogBuilder
                .create()
                .show();
    }
}
