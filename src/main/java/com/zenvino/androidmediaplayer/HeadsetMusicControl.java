/*
 * Receives media button broadcasts and logs which key was pressed; it does not start or control
 * playback itself. Other intent actions are ignored, and key codes outside the listed ones pass
 * through the switch without a log line.
 */
package com.zenvino.androidmediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class HeadsetMusicControl extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) ) {
            // The key event is read from the extras under EXTRA_KEY_EVENT and cast to KeyEvent
            // before its key code is switched on.
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            switch( event.getKeyCode() ) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Headset hook and play/pause share one branch, so both log PLAY PAUSE.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    Log.d("KeyReceiver", "PLAY PAUSE");
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Log.d("KeyReceiver", "STOP");
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Log.d("KeyReceiver", "NEXT");
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Log.d("KeyReceiver", "PREVIOUS");
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    Log.d("KeyReceiver", "VOL UP");
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    Log.d("KeyReceiver", "VOL DOWN");
                    break;
            }
        }
    }

}
