/*
 * Plays internet radio streams by sending play, pause, stop and reset commands to
 * RadioPlayerService over a bound AIDL interface, and mirrors the service's state on screen. The
 * user picks a stream from a channel list, a live list or a typed link; each of these activities
 * returns a channel and URL to onActivityResult, which resets the player and plays them.
 * Broadcasts from the service drive a spinner, a retry dialog and the time and seek display, and a
 * Handler keeps refreshing the time while the stream plays or is paused. Static fields (the
 * service proxy, start flags and dialog flags) are shared by every instance, so a recreated
 * activity still knows whether the service runs. Commands only act once onCreate has started the
 * service and onStart has bound it; while the proxy is null, each one returns early.
 */
package com.zenvino.androidmediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;

/**
 * Activity that plays internet radio streams through the RadioPlayerService.
 */
public class InternetRadioMod extends Activity implements View.OnClickListener {

    /**
     * Set by the first onCreate so that later creations do not start the service again;
     * finishWithResult clears it so the next launch starts it anew.
     */
    private static boolean isStarted = false;
    /**
     * lastChannel and lastUrl hold the pair that stopPlayback saved, so the retry dialog can
     * replay a stream after its current pair was cleared.
     */
    private static String lastChannel;
    private static String lastUrl;
    private static String TAG = "radioplayer";
    /**
     * False until the live list is first opened; later launches of that list receive the extra
     * "isStarted".
     */
    private static boolean liveListOpened = false;
    /**
     * AIDL proxy set by serviceConnection. It is null before connection, after a disconnect and
     * after finishWithResult. Being static, it is shared by every instance of this activity.
     */
    private static RadioPlayerServiceInterface service = null;

    private static InterstitialAd interstitialAd;
    /**
     * Survives recreation of the activity, so onResume can tell whether the spinner was up and
     * show it again if the stream has not started playing.
     */
    private static boolean progressDialogShowing = false;

    /**
     * Keeps a second retry dialog from stacking when several error broadcasts arrive; cleared by
     * either dialog button, resetPlayer and onDestroy.
     */
    private static boolean retryDialogShowing = false;
    /**
     * Only when this is true do onStart and onStop bind and unbind.
     */
    private static boolean serviceStarted = false;
    /**
     * Its maximum is set to 1000 in onCreate, so progress is in thousandths of the duration.
     */
    private static ProgressBar seekBar;
    /**
     * Same object as this, assigned in onCreate and used as the context for dialogs and intents.
     */
    private InternetRadioMod activity;
    private String url;
    private String channel;
    private ProgressDialog progressDialog;
    private AlertDialog retryDialog;
    private TextView channelNameView;
    private TextView channelLinkView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set by pausePlayback. It makes the play button resume the current pair instead of opening
     * the list, and keeps the refresh loop alive while nothing plays.
     */
    private boolean isPaused;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // Wraps the binder in the proxy; every service call in this class goes through the
            // static field set here.
            service = RadioPlayerServiceInterface.Stub.asInterface(arg1);
            Log.d(TAG, "Service connected");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "Service disconnected");
            service = null;
        }

    };
    /**
     * Length in milliseconds as last read by updateDuration; updateTimeDisplay divides by it to
     * place the seek bar.
     */
    private int duration;
    /**
     * Handles the five actions added in registerNotificationReceiver; the streamstart and
     * erroroccured branches open the dialogs, and the metachanged and streamend branches restart
     * the refresh loop.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Received action = " + action);
            if (action.equals("com.zenvino.androidmediaplayer.metachanged")) {
                // New metadata: refresh the labels, then restart the time refresh loop with the
                // delay that updateTimeDisplay returns.
                updateChannelInfo();
                long next = updateTimeDisplay();
                scheduleProgressUpdate(next);
                Log.d(TAG, "updateinfo called from listener");
            } else if (action.equals("com.zenvino.androidmediaplayer.streamstart")) {
                Log.d(TAG, "streaming started");
                showProgressDialog();
            } else if (action.equals("com.zenvino.androidmediaplayer.erroroccured")) {
                // progressDialog is created in onCreate before the receiver can fire, so it is not
                // null here.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialogShowing = false;
                    Log.d(TAG, "isProgressDialogShowing = "
                            + progressDialogShowing);
                }
                showRetryDialog();
                Log.d(TAG, "error received");
            } else if (action.equals("com.zenvino.androidmediaplayer.streamend")) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    Log.d(TAG, "isProgressDialogShowing = "
                            + progressDialogShowing);
                    progressDialogShowing = false;
                }
                // Buffering is over: drop the spinner, read the duration and start the refresh
                // loop.
                updateDuration();
                long next = updateTimeDisplay();
                scheduleProgressUpdate(next);
                Log.d(TAG, "streaming end");
            } else if (action.equals("com.zenvino.androidmediaplayer.endofstream")) {
                // stopPlayback moves the current pair into lastChannel and lastUrl and clears it;
                // updateChannelInfo then shows what the service itself reports.
                InternetRadioMod.this.stopPlayback();
                updateChannelInfo();
                Log.d(TAG, "end of stream");
            }

        }

    };

    private boolean isBound;

    /**
     * While negative, updateTimeDisplay asks the service for the position; a non-negative value
     * would be used in place of that query.
     */
    private long lastPosition = -1;

    /**
     * Message 1 is the refresh tick. Handling it updates the display and schedules the next tick
     * with the returned delay, forming a loop that ends when scheduleProgressUpdate declines or
     * onDestroy removes the pending message.
     */
    private final Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case 1:
                long next = updateTimeDisplay();
                scheduleProgressUpdate(next);

            default:
                break;
            }
        }
    };

    /**
     * Schedules the next refresh of the time display while playing or paused.
     */
    private void scheduleProgressUpdate(long nextRefreshTime) {

        // Without a proxy no tick is queued, so the loop stops until a later broadcast restarts
        // it.
        if (service == null) {
            return;
        } else {
            try {
                // The loop continues only while paused or playing; after a stop, no further tick
                // is posted.
                if (isPaused || service.isPlaying()) {
                    final Message nextRefresh = updateHandler.obtainMessage(1);
                    // Removing pending ticks first keeps just one in the queue, so repeated
                    // broadcasts do not start parallel loops.
                    updateHandler.removeMessages(1);
                    updateHandler.sendMessageDelayed(nextRefresh,
                            nextRefreshTime);
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Tears everything down in order: stop the service if it was started, reset through the proxy,
     * which is still set because only this method clears it, unbind, then finish. shouldExit is
     * true from the exit menu item and false from the back key.
     */
    private void finishWithResult(Boolean shouldExit) {

        if (serviceStarted) {
            stopPlaybackService();
        }
        resetPlayer();
        unbindPlaybackService();
        service = null;

        // Cleared so that the next onCreate starts the service again.
        isStarted = false;
        Intent data = new Intent();
        data.putExtra("shouldExit", shouldExit);

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Executes the actual play commnand for the complete url.
     * 
     */
    private void playChannel(String channelName, final String url) {

        // With no proxy the request is dropped rather than queued, so a channel chosen before the
        // connection completes is not played.
        if (service == null) {
            Log.d(TAG, "rService is " + service);
            return;
        }

        try {
            Log.d(TAG, "play try " + url + "rService " + service);
            if (url != null) {

                // The spinner is not shown here; it appears when the service broadcasts
                // streamstart.
                service.mPlay(channelName, url);
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }

    }

    private void registerNotificationReceiver() {

        IntentFilter f = new IntentFilter();
        f.addAction("com.zenvino.androidmediaplayer.metachanged");
        f.addAction("com.zenvino.androidmediaplayer.erroroccured");
        f.addAction("com.zenvino.androidmediaplayer.streamstart");
        f.addAction("com.zenvino.androidmediaplayer.streamend");
        f.addAction("com.zenvino.androidmediaplayer.endofstream");

        // Registers a copy of the filter built above, covering the same five actions.
        registerReceiver(notificationReceiver,
                new IntentFilter(f));
        Log.d(TAG, "Notification connected");
    }

    private void unregisterNotificationReceiver() {

        unregisterReceiver(notificationReceiver);
        Log.d(TAG, "Notification disconnected");
    }

    /**
     * Returns -1 without touching the views when there is no proxy. On a RemoteException the
     * previous duration is kept and displayed. The duration is in milliseconds, so 185000 ms
     * becomes 185 seconds for makeTimeString; zero or negative shows "--:--".
     */
    private int updateDuration() {

        try {

            if (service == null) {
                return -1;
            }
            duration = service.duration();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }

        if (duration > 0) {
            totalTimeView.setText(MusicUtils.makeTimeString(this,
                    duration / 1000));
        } else {
            totalTimeView.setText("--:--");
        }

        return duration;
    }

    private void setupButtonListeners() {
        findViewById(R.id.play_button).setOnClickListener(this);
        findViewById(R.id.pause_button).setOnClickListener(this);
        findViewById(R.id.stop_button).setOnClickListener(this);
        findViewById(R.id.browse_net_button).setOnClickListener(this);
        findViewById(R.id.manual_input_button).setOnClickListener(this);
    }

    /**
     * isPaused is set only when the service reported playing, so pausing a stopped stream leaves
     * the play button opening the channel list.
     */
    private void pausePlayback() {
        if (service == null) {
            Log.d(TAG, "rService is " + service);
            return;
        }
        try {

            if (service.isPlaying()) {
                service.mPause();
                isPaused = true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    private void resetPlayer() {
        if (service == null) {
            Log.d(TAG, "rService is " + service);
            return;
        }
        try {
            // Both flags are cleared before mReset; onActivityResult calls this before every new
            // channel so that the next play starts fresh.
            retryDialogShowing = false;
            isPaused = false;
            service.mReset();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    private void stopPlayback() {

        if (service == null) {
            Log.d(TAG, "rService is " + service);
            return;
        }
        // Both checks test channel, so the saved pair is only replaced when a stream was current;
        // a repeated stop does not overwrite it with nulls.
        if (channel != null) {
            lastChannel = channel;
        }
        if (channel != null) {
            lastUrl = url;
        }
        // With the pair cleared and isPaused false, the play button opens the list, and retry
        // falls back to the saved pair.
        channel = null;
        url = null;

        // Only the flag is cleared here; the spinner itself is dismissed by the broadcast handlers
        // or onStop.
        if (progressDialogShowing) {
            progressDialogShowing = false;
        }
        try {
            service.mStop();

        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        isPaused = false;

    }

    /**
     * Returns the delay in milliseconds until the next tick. remaining aligns the tick to the next
     * whole second: at pos 12345, 1000 - 345 = 655 ms, so the next tick shows 13 seconds.
     */
    private long updateTimeDisplay() {
        if (service == null) {
            return 500;
        }

        try {
            long pos;
            Log.d(TAG, "Refreshing duration, where total duration = "
                    + duration);
            if (lastPosition < 0) {
                pos = service.position();
            } else {
                pos = lastPosition;
            }
            long remaining = 1000 - (pos % 1000);
            if ((pos >= 0)) {
                currentTimeView.setText(MusicUtils.makeTimeString(this,
                        pos / 1000));

                if (service.isPlaying()) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {

                    // Not playing: the text shows "--:--" and ticks fall back to every 500 ms.
                    currentTimeView.setText("--:--");
                    remaining = 500;

                }
                if (duration > 0) {
                    if (!seekBar.isEnabled()) {
                        seekBar.setEnabled(true);
                    }

                    // Progress is the per-mille of the duration: pos 30000 with duration 120000
                    // gives 250 of 1000. pos is a long, so the product is computed as a long
                    // before the cast.
                    seekBar.setProgress((int) (1000 * pos / duration));
                } else {
                    // Guarded by isEnabled so the bar is reset and disabled only once, not on
                    // every tick.
                    if (seekBar.isEnabled()) {
                        seekBar.setProgress(0);
                        seekBar.setEnabled(false);
                    }
                }
                return remaining;

            } else {
                // A negative position means no usable time: while paused the counter toggles
                // visibility on each 500 ms tick; otherwise the display is cleared.
                if (isPaused) {
                    // blink the counter while paused
                    int vis = currentTimeView.getVisibility();
                    currentTimeView
                            .setVisibility((vis == View.INVISIBLE) ? View.VISIBLE
                                    : View.INVISIBLE);

                } else {
                    currentTimeView.setText("--:--");
                    seekBar.setProgress(0);
                    seekBar.setEnabled(false);
                }
                return 500;
            }

        } catch (RemoteException ex) {
        }
        // Reached after a RemoteException; the loop retries in 500 ms.
        return 500;

    }

    /**
     * Check if user is playing something before she exits
     */
    private void confirmExit() {
        // When no service is connected, nothing can be playing, so the activity finishes.
        if (service == null) {
            Log.d(TAG, "rService is " + service);
            finishWithResult(false);
            return;
        }
        try {
            // While playing, the user must confirm: yes ends playback and finishes, and no only
            // dismisses the dialog, so playback goes on.
            if (service.isPlaying()) {
                // Setup actual confirm dialog
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.warning_title)
                        .setMessage(R.string.music_stop_warning)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        Log.d("Music", "Stop warning");
                                        finishWithResult(false);
                                    }
                                }).setCancelable(true)
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                            dialog.dismiss();
                                        }
                                    }
                                }).create().show();
            } else {
                // Nothing is playing, so the activity finishes at once and the default back
                // handling also runs.
                finishWithResult(false);
                super.onBackPressed();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    private void showProgressDialog() {
        // A spinner replaces any retry dialog still on screen, so the two never show together.
        if (retryDialog != null) {
            if (retryDialog.isShowing()) {
                retryDialog.dismiss();
            }
        }
        // The dialog object is created lazily once and reused for each stream start.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(activity
                .getString(R.string.streaming_data_text));
        progressDialog.show();
        progressDialogShowing = true;
        Log.d(TAG, "Showing progressdialog = " + progressDialog.isShowing());
    }

    private void showRetryDialog() {

        // progressDialog must already exist; onCreate creates it before the receiver can call
        // here.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialogShowing = false;
        }

        Log.d(TAG, "dialog = " + retryDialogShowing);

        // An error broadcast while a retry dialog is up is ignored.
        if (!retryDialogShowing) {
            retryDialogShowing = true;

            retryDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.retry_title)
                    .setMessage(R.string.retry_msg)
                    .setPositiveButton(R.string.retry_button_text,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Log.d("InternetRadio", "Retry");
                                    // Replays the stream that failed: the current pair, or the pair
                                    // saved by stopPlayback when the end of the stream cleared it,
                                    // which becomes the current pair again. If lastUrl is null,
                                    // playChannel does nothing.
                                    if (channel == null) {
                                        channel = lastChannel;
                                        url = lastUrl;
                                    }
                                    playChannel(channel, url);
                                    // Cleared after replaying so that a later error can show the
                                    // dialog again.
                                    retryDialogShowing = false;
                                }
                            })
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    retryDialogShowing = false;
                                    // Cancelling stops the stream, which saves the current pair as
                                    // the last one and clears it.
                                    stopPlayback();
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        dialog.dismiss();
                                    }
                                }
                            }).create();

            retryDialog.show();

        } else {
            return;
        }
    }

    private void startPlaybackService() {

        // startService keeps the service running on its own, so unbinding in onStop does not end
        // playback; binding then gives this activity the proxy.
        startService(new Intent(this, RadioPlayerService.class));
        if (!isBound) {
            bindPlaybackService();
        }
        // From now on onStart and onStop bind and unbind on each visibility change.
        serviceStarted = true;
    }

    private void stopPlaybackService() {

        // Unbinds first, then stops the service; both calls are skipped or repeated harmlessly
        // through the isBound and serviceStarted flags.
        if (isBound) {
            unbindPlaybackService();
        }
        stopService(new Intent(this, RadioPlayerService.class));
        serviceStarted = false;
    }

    /**
     * Tries to determine if the file dir can be wrote to.
     * 
     * @return true if the filesystem is read-only, otherwise false
     */
    private boolean isFilesDirReadOnly() {
        // Starts as read-only; only a temp file that is created and reports canWrite yields false.
        // A null directory or an IOException leaves true. The temp file is deleted after the
        // check.
        boolean isReadOnly = true;

        // tested dir is only the program files dir
        // return true if unsuccessful test writing
        File f = activity.getFilesDir();

        if (f != null) {
            try {
                File t = File.createTempFile("upd", "check", f);

                isReadOnly = !t.canWrite();

                t.delete();
            } catch (IOException ex) {
            }
        }

        return isReadOnly;
    }

    /**
     * update the channel info if the activity is resumed or opened
     */
    private void updateChannelInfo() {
        // Without a proxy the labels keep whatever they already show.
        if (service == null) {

            Log.d(TAG, "service is null");

            channelLinkView.findViewById(R.id.channel_link);
            channelNameView.findViewById(R.id.channel_name);

            return;
        }
        // Refreshes the total time along with the labels.
        updateDuration();
        try {
            Log.d(TAG,
                    " " + service.getCurrentChannel() + " "
                            + service.getCurrentUrl());
        } catch (RemoteException e2) {
            e2.printStackTrace();
        }

        // Name and link are read in separate try blocks, so a failure reading one still lets the
        // other update.
        try {
            channelNameView.setText(service.getCurrentChannel());
        } catch (Exception e1) {
            e1.printStackTrace();
            channelNameView.findViewById(R.id.channel_name);
        }

        try {
            channelLinkView.setText(service.getCurrentUrl());
        } catch (Exception e1) {
            e1.printStackTrace();
            channelLinkView.findViewById(R.id.channel_link);
        }
    }

 
    /**
     * Displays interstitial ad
     */
    public void displayInterstitial() {
        // If an Interstitial Ad exists but is not loaded yet, do nothing.
        if (interstitialAd != null) {
            if (!interstitialAd.isLoaded()) {
                return;
            }
            // A loaded ad is shown; in every case that reaches the next step, a fresh ad is then
            // loaded for the next call.
            interstitialAd.show();
            Log.d(TAG, "Interstitial called!");
        }
        loadInterstitial();
    }

    void bindPlaybackService() {
        // isBound becomes true as soon as binding is requested, before onServiceConnected, so
        // service can still be null right after this call.
        if (!isBound) {
            bindService(new Intent(this, RadioPlayerService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
        isBound = true;

    }

    void unbindPlaybackService() {

        Log.d(TAG, "Unbind service is called mIsBound = " + isBound);

        // The proxy field is not cleared here; only onServiceDisconnected and finishWithResult
        // clear it.
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
            Log.d(TAG, "Service is unbound.");
        }
    }

    /**
     * Load interstitial ad.
     */
    public void loadInterstitial() {
        // Each call replaces the shared ad with a new one that is not yet loaded, so a following
        // displayInterstitial returns until it loads.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        Log.d(TAG, "Interstitial called!");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        // Re-enables the buttons that onClick disabled before launching a picker, whether or not a
        // stream was chosen.
        findViewById(R.id.play_button).setEnabled(true);
        findViewById(R.id.manual_input_button).setEnabled(true);
        findViewById(R.id.browse_net_button).setEnabled(true);

        // Request code 1 is the custom link screen, 3 the channel list and 5 the live list,
        // matching the codes used in onClick and onOptionsItemSelected. Each case stores the
        // returned pair, resets the player and plays it.
        switch (requestCode) {
        case 1:
            if ((resultCode == RESULT_OK) && (data != null)) {
                channel = data.getStringExtra("channel");
                url = data.getStringExtra("url");
                resetPlayer();
                playChannel(channel, url);

            }

            break;
        case 3:
            if ((resultCode == RESULT_OK) && (data != null)) {
                channel = data.getStringExtra("channel");
                url = data.getStringExtra("url");
                // Only logs; a null channel or URL is still passed on, and playChannel ignores a
                // null URL.
                if (channel != null && url != null) {
                    Log.d(TAG, "list clicked");
                }

                resetPlayer();
                playChannel(channel, url);

            }

            break;

        case 5:
            if ((resultCode == RESULT_OK) && (data != null)) {
                channel = data.getStringExtra("channel");
                url = data.getStringExtra("url");
                if (channel != null && url != null) {
                    Log.d(TAG, "live list clicked");
                }
                resetPlayer();
                playChannel(channel, url);

            }
            break;
        }
    }

    // Called when the window of the Activity
    // is attached to the window manager.
    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        // Set the format of the window
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onBackPressed() {

        // Any exception from the exit check is printed and swallowed, so the back key never
        // crashes the activity.
        try {
            confirmExit();

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public void onClick(View v) {

        Intent i;

        switch (v.getId()) {

        case R.id.play_button:

            // After a pause, play resumes by replaying the stored pair and clears the pause flag.
            if (isPaused) {
                playChannel(channel, url);
                isPaused = false;

            } else {
                // Disabled until onActivityResult returns, so repeated taps open only one list.
                findViewById(R.id.play_button).setEnabled(false);

                Log.d(TAG, "Paused status = " + isPaused);

                i = new Intent(activity, RadioChannelList.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i, 3);

            }
            break;

        case R.id.pause_button:

            pausePlayback();
            break;

        case R.id.stop_button:

            stopPlayback();
            break;

        case R.id.manual_input_button:

            findViewById(R.id.manual_input_button).setEnabled(false);

            i = new Intent(this, CreateCustomLink.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 1);
            break;

        case R.id.browse_net_button:

            findViewById(R.id.browse_net_button).setEnabled(false);
            i = new Intent(activity, LiveRadioChannelList.class);
            // Tells the live list, through the extra, that it was opened before in this process.
            if (liveListOpened) {
                i.putExtra("isStarted", liveListOpened);
            } else {
                liveListOpened = true;
            }
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 5);
            // The interstitial is shown after the live list is launched.
            displayInterstitial();
            break;
        }
    }

    /**
     * Called when the activity is first created. This activity shows a two line
     * display. 1) Channel 2) URL
     */
    @Override
    public void onCreate(Bundle icicle) {

        // The order matters: the layout must exist before views are looked up, the receiver is
        // registered before the service can broadcast, and the service is started once per process
        // through the static isStarted.
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Inflate our UI from its XML layout description.
        setContentView(R.layout.netradio);
        activity = this;

        // get an ad
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
        // Look for an InterstitialAd.
        loadInterstitial();
        displayInterstitial();

        // The warning cannot be cancelled; its OK button finishes the activity.
        if (isFilesDirReadOnly()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.warning_title)
                    .setMessage(R.string.manually_remove_msg)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                        int which) {

                                    finish();
                                }
                            }).setCancelable(false).create().show();
        }

        // Paired with unregisterNotificationReceiver in onDestroy.
        registerNotificationReceiver();

        if (progressDialog == null) {

            progressDialog = new ProgressDialog(this);
        }

        channelNameView = findViewById(R.id.channel_name);

        channelNameView.setSelected(true);

        channelLinkView = findViewById(R.id.channel_link);

        // Cast to SeekBar, with a maximum of 1000 to match the per-mille progress in
        // updateTimeDisplay.
        seekBar = (SeekBar) findViewById(R.id.seekbar_Horizontal);
        seekBar.setSaveEnabled(false);
        seekBar.setMax(1000);

        currentTimeView = findViewById(R.id.currenttime);
        totalTimeView = findViewById(R.id.totaltime);

        // On a first creation the proxy is usually still null, so this returns -1 and leaves the
        // total time unchanged.
        updateDuration();
        setupButtonListeners();

        if (!isStarted) {

            isStarted = true;
            if (!serviceStarted) {
                startPlaybackService();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item ids 1, 3 and 5 reuse the picker request codes so that onActivityResult handles them
        // alike; 4 is exit.
        menu.add(1, 3, 0, "Channel List");
        menu.add(0, 1, 0, R.string.enter_link_menu_text);
        menu.add(0, 5, 0, R.string.live_channel_menu_text);
        menu.add(0, 4, 0, R.string.exit_label);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Successfully destroyed");
        retryDialogShowing = false;
        // Stops the refresh loop before the views go away, so no tick touches a destroyed
        // activity.
        updateHandler.removeMessages(1);
        super.onDestroy();
        unregisterNotificationReceiver();
    }

    @Override
    public void onNewIntent(Intent intent) {

        // Only stores the new intent; nothing here reads it.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i;
        switch (item.getItemId()) {
        // Unlike the buttons, menu launches neither disable buttons nor set CLEAR_TOP.
        case 1:

            i = (new Intent(this, CreateCustomLink.class));
            startActivityForResult(i, 1);
            break;

        case 3:

            i = (new Intent(activity, RadioChannelList.class));

            startActivityForResult(i, 3);
            break;

        case 4:
            // Exit from the menu tears down the service and reports shouldExit as true.
            finishWithResult(true);

            break;

        case 5:
            i = new Intent(activity, LiveRadioChannelList.class);
            if (liveListOpened) {
                i.putExtra("isStarted", liveListOpened);
            } else {
                liveListOpened = true;
            }

            startActivityForResult(i, 5);

            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Keys must match those written in onSaveInstanceState. isBound is not restored: onStart
        // already bound this instance, and onStop must unbind it.
        channel = savedInstanceState.getString("channel");
        url = savedInstanceState.getString("url");
        isPaused = savedInstanceState.getBoolean("isPaused");
        isStarted = savedInstanceState.getBoolean("isStarted");
        retryDialogShowing = savedInstanceState.getBoolean("isDialogShowing");
        serviceStarted = savedInstanceState.getBoolean("serviceStarted");
        // Refreshes the labels from the service; with no proxy yet, they stay unchanged.
        updateChannelInfo();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The check is posted to run after onResume returns. If the spinner flag survived, it is
        // cleared when the service already plays, or the spinner is shown again.
        Handler handler = new Handler();
        handler.post(new Runnable() {

            public void run() {
                if (progressDialogShowing) {
                    try {
                        if ((service != null) && service.isPlaying()) {
                            progressDialogShowing = false;
                            Log.d(TAG,
                                    "OnPause is Playing = "
                                            + service.isPlaying());
                        } else {
                            showProgressDialog();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        handler.postDelayed(new Runnable() {

            public void run() {

            }
        }, 1500);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        try {
            outState.putString("channel", channel);
            outState.putString("url", url);
            outState.putBoolean("isPaused", isPaused);
            outState.putBoolean("isStarted", isStarted);
            outState.putBoolean("isDialogShowing", retryDialogShowing);
            // Written along with the other state; onRestoreInstanceState reads the remaining keys.
            outState.putBoolean("mIsBound", isBound);
            outState.putBoolean("serviceStarted", serviceStarted);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // if the service was started, bind to it now
        if (serviceStarted) {
            bindPlaybackService();
        }

    }

    @Override
    protected void onStop() {

        if (serviceStarted) {
            // Unbinds while invisible, but the started service keeps playing.
            unbindPlaybackService();
        }
        super.onStop();

        // The spinner is dismissed but progressDialogShowing stays set, so onResume can show it
        // again if the stream is still loading.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            Log.d(TAG, "isProgressDialogShowing = " + progressDialogShowing);

        }
    }
}
