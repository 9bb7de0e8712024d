/*
 * Plays videos full screen in one VideoView, stepping through a list of file paths. onCreate reads
 * the "path" list and the "filename" extras, and PlayListVideo starts that file. The completion
 * listener and the prev/next buttons then move through the list, and the end of the list finishes
 * the activity with a shouldExit result. The view, the list, playlistIndex, the paused flag and
 * errorShowing are static, so the static playVideo and the separate dialog listener classes can
 * use them without an instance. playlistIndex always names the track after the one playing, or is
 * -1 when no list is active. Rotation goes through onSaveInstanceState and onRestoreInstanceState,
 * which save and rebuild the list, the index, the file, the position and the paused state.
 */
package com.zenvino.androidmediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Video extends Activity {

    /**
     * Static so that the static playVideo can reach it. Each onCreate replaces it with the view
     * from the new layout.
     */
    private static VideoView videoView;
    /**
     * Playback position in milliseconds, read back from the saved bundle on restore.
     */
    private static int savedPosition;
    private Context context;
    private String currentFile;

    /**
     * Set true in onSaveInstanceState when the video is not playing. After a restore,
     * continuePlaying pauses right after seeking while this is true.
     */
    private static boolean paused;
    private int orientation;
    /**
     * Created with fast-forward and rewind buttons and used in landscape, where prev/next
     * listeners are attached. plainController is used in portrait.
     */
    private MediaController fastForwardController;
    private MediaController plainController;
    private static MediaController mediaController;
    /**
     * Absolute file paths in display order; null when no list is active.
     */
    static ArrayList<String> playlist;
    /**
     * One past the playing track. For example, 2 means track 1 is playing and track 2 plays next.
     * A value of -1 makes the completion listener do nothing.
     */
    static int playlistIndex = -1;
    static long trackDurations[] = new long[1];
    /**
     * Shared with ErrorDialogDismissListener and ErrorSkipListener, which set it back to false.
     */
    static boolean errorShowing;

    public static SeekBar seekBar;

    /**
     * Finds the file by equals() through indexOf, plays it, then steps the index past it. For
     * example, with [a, b, c] and "b": index 1, b plays, and the index becomes 2. A file not in
     * the list gives index -1 and get(-1) throws, and a null list throws too, so callers wrap this
     * in try/catch.
     */
    public static void PlayListVideo(ArrayList<String> pl, String filename) {

        playlist = pl;
        playlistIndex = playlist.indexOf(filename);
        playVideo(playlist.get(playlistIndex));
        playlistIndex++;
    }

    /**
     * Returns the raw type, so callers cast each element to String.
     */
    static ArrayList getPlaylist() {
        return playlist;
    }

    /**
     * Stops playback and finishes, telling the caller whether it should exit too
     * @param shouldExit true to exit, false to return to the video browser
     */

    final void finishWithResult(Boolean shouldExit) {
        // Exceptions from stopping are printed, so the result is still set and the activity still
        // finishes.
        try {
            videoView.stopPlayback();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // VideoPlayList reads this extra under request code 3; true makes it finish as well.
        Intent ret = new Intent();
        ret.putExtra("shouldExit", shouldExit);
        setResult(RESULT_OK, ret);
        finish();
    }

    /**
     * Stops playback and clears errorShowing. Returning false reports the error as not handled,
     * which leaves VideoView's own error handling to run.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        private void clearErrorShowing() {
            errorShowing = false;
        }

        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d("ampVideo", "Error occured");
            videoView.stopPlayback();
            try {
                clearErrorShowing();
            } catch (WindowManager.BadTokenException btex) {
                btex.printStackTrace();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Steps back one track by moving the one-past index back two, playing that track, then
     * restoring the one-past rule.
     */
    private View.OnClickListener prevListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (getPlaylist() != null) {
                // An index of 1 means track 0 is playing, so below 2 there is no earlier track.
                if (playlistIndex < 2) {
                    Toast.makeText(context, "No track to play", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // For example, with track 3 playing the index is 4. It drops to 2, track 2
                    // plays, and the index becomes 3 again.
                    playlistIndex -= 2;
                    try {
                        playVideo((String) getPlaylist().get(playlistIndex));
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                    playlistIndex++;
                }
            }
        }
    };

    /**
     * The index already names the next track, so this plays it and moves one past it. When the
     * index reaches the list size, it only shows a toast.
     */
    private View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (getPlaylist() != null) {
                if (playlistIndex < getPlaylist().size()) {
                    try {
                        playVideo((String) getPlaylist().get(playlistIndex));
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                    playlistIndex++;
                } else {
                    Toast.makeText(context, "End of playlist", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
        }
    };


    /**
     * Tests whether the app's files directory can be written by creating a temporary file there,
     * checking it, and deleting it. A null directory or an IOException counts as read-only.
     */
    private boolean isStorageReadOnly() {
        File filesDir = context.getFilesDir();
        File tempFile = null;
        if (filesDir == null)
            return true;

        try {
            tempFile = File.createTempFile("upd", "check", filesDir);
            boolean readOnly = !tempFile.canWrite();
            tempFile.delete();
            return readOnly;
        } catch (IOException ex) {
            return true;
        }
    }

    /**
     * Static so that the listener classes can call it. It needs videoView, which onCreate sets.
     */
    public static void playVideo(String vidpath) {
        ///Hide the opaque view
        videoView.setBackgroundResource(0);

        // A null path returns after the background is cleared, so nothing starts.
        if (vidpath == null) {
            return;
        }
        Log.d("ampVideo", "Trying to play video " + vidpath);
        videoView.setVideoPath(vidpath);
        // VideoView begins playback once the media has been prepared.
        videoView.start();
        Log.d("Video", "Video started...");
        videoView.requestFocus();
    }

    /**
     * Rebuilds playback after a restore. The caller sets playlistIndex itself, so this method
     * leaves it unchanged.
     */
    public void continuePlaying(ArrayList<String> pl, String filename, int position) {

        playlist = pl;
        currentFile = filename;
        if (filename == null) {
            return;
        }
        playVideo(filename);
        // Any negative position skips the seek, so playback starts from the beginning.
        if (position > -1)
            videoView.seekTo(position);
        if (paused) {
            videoView.pause();
            Log.d("ampVideo", "isPaused value = "+ paused);
            Log.d("ampVideo", "Pause called");
        }
    }

    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent intent) {
        // Request code 1 expects the same "filename" and "path" extras as onCreate and starts that
        // list.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK && intent != null) {
                    currentFile = intent.getStringExtra("filename");
                    playlist = intent.getStringArrayListExtra("path");
                    try {
                        PlayListVideo(playlist, currentFile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        long[] list = new long[1];
                        list[0] = 1;
                        int position = Integer.parseInt(uri.getLastPathSegment());
                    }
                }
                break;
        }
    }


    /**
     * Stops playback before the default back handling finishes the activity. No result is set, so
     * the caller gets RESULT_CANCELED and stays open.
     */
    @Override
    public void onBackPressed() {
        try {
            videoView.stopPlayback();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Hardware volume keys adjust the music stream while this activity has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.video);

        context = this;

        // The warning dialog's OK finishes the activity. show() does not block, so setup below
        // still runs.
        if (isStorageReadOnly()) {
            new AlertDialog.Builder(context).setTitle("Warning!").setMessage(R.string.manually_remove_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    Video.this.finish();
                }
            }).setCancelable(true).create().show();
        }

        videoView = findViewById(R.id.video);
        orientation = getResources().getConfiguration().orientation;
        if (fastForwardController == null)
            fastForwardController = new MediaController(this, true);
        if (plainController == null)
            plainController = new MediaController(this, false);
        // The orientation is read once here. A rotation recreates the activity and picks the
        // controller again.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            mediaController = plainController;
        } else {
            mediaController = fastForwardController;
            // MediaController takes the next listener first and the previous listener second.
            mediaController.setPrevNextListeners(nextListener, prevListener);
        }
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setKeepScreenOn(true);
        playlist = null;
        currentFile = null;
        // Both extras come from VideoPlayList.openPlayer. They replace any list left in the static
        // fields.
        playlist = getIntent().getStringArrayListExtra("path");
        currentFile = getIntent().getStringExtra("filename");
        // At the end of each track, plays the track the index names. Past the last track it clears
        // the list and finishes with shouldExit false, so the video browser stays open.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (playlistIndex < 0) {
                } else {
                    if (playlistIndex < getPlaylist().size()) {
                        playVideo((String) getPlaylist().get(playlistIndex));
                        playlistIndex++;
                    } else {
                        playlistIndex = -1;
                        playlist = null;
                        finishWithResult(false);
                    }
                }
            }
        });

        videoView.setOnErrorListener(errorListener);
        try {
            // A missing list, or a file that is not in it, throws. The error is printed, and the
            // activity stays open without playback.
            PlayListVideo(playlist, currentFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are matched in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.browse_videos_menu_text);
        menu.add(0, 2, 0, R.string.exit_label);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Browsing returns shouldExit false, and exit returns true so the browser closes too.
        switch (item.getItemId()) {
            case 1:
                finishWithResult(false);
                break;
            case 2:
                finishWithResult(true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        playlist = savedInstanceState.getStringArrayList("path");
        playlistIndex = savedInstanceState.getInt("PlayListIndex");
        String filename = savedInstanceState.getString("filename");
        savedPosition = savedInstanceState.getInt("currentPosition");

        paused = savedInstanceState.getBoolean("isPaused");

        Log.d("ampVideo", "isPaused value = "+ paused);

        continuePlaying(playlist, filename, savedPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putStringArrayList("path", playlist);
            outState.putInt("PlayListIndex", playlistIndex);
            if (videoView.isPlaying() || videoView == null) {
            } else {
                // "isPaused" is written only in this branch, when the video is not playing.
                paused = true;
                outState.putBoolean("isPaused", paused);
            }

            outState.putInt("currentPosition", videoView.getCurrentPosition());
            outState.putString("filename", playlist.get(playlistIndex - 1));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
