package com.zenvino.androidmediaplayer;

import android.content.DialogInterface;
import android.util.Log;

class ErrorSkipListener implements DialogInterface.OnClickListener {
    /**
     * Skips the failed track. The index is already past it, so it names the next track. The video
     * field must be set before the end-of-playlist branch runs.
     */
    public void onClick(DialogInterface dialog, int which) {
        Log.d("ampVideo", "Show error");
        if (Video.playlistIndex >= 0) {
            if (Video.playlistIndex < Video.getPlaylist().size()) {
                Video.playVideo((String) Video.getPlaylist().get(Video.playlistIndex));
                Video.playlistIndex++;
            } else {
                Video.playlistIndex = -1;
                Video.playlist = null;
                video.finishWithResult(false);
            }
        }
        Video.errorShowing = false;
    }

    Video video;
}
