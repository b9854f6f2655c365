/*
 * Writes the slider position to the music stream volume on every progress change, including
 * changes made from code, and asks the system to play a sound as feedback; touch start and stop
 * events are ignored.
 */
package com.rentalix.rvpd.data;

import android.media.AudioManager;
import android.widget.SeekBar;

final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

    final AudioManager audioManager;

    VolumeSeekListener(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(),
                AudioManager.FLAG_PLAY_SOUND);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
