/*
 * Shows a seek bar that both reflects and sets the music stream's volume. Its range is the
 * stream's maximum index, and each progress change is written straight to AudioManager. OK
 * finishes the activity.
 */
package com.zenvino.androidmediaplayer;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

/**
 * Sets the music stream's volume with a seek bar; OK closes the screen.
 */
public class VolumeControl extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.volume);
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        SeekBar volumeBar = findViewById(R.id.volume_bar);
        // Progress maps one to one onto the volume index; for example, a stream maximum of 15
        // gives steps 0 to 15.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The listener is attached after the initial setProgress, so showing the current volume
        // does not write it back.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so any progress change sets the volume. Flags 0 passes
                // no extra volume flags.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.volume_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
