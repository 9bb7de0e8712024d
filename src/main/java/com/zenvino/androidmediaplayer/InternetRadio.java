/*
 * Plays an internet radio stream picked from a saved list, a live list or a typed link, through
 * one static MediaPlayer shared by every instance of the activity. Each picker activity is started
 * for a result, and onActivityResult reads its "channel" and "link" extras. It then hands them to
 * playStream, which resets the player, checks the network, sets the source and prepares
 * asynchronously, starting playback once prepared. When a stream ends, a retry dialog appears,
 * guarded by the static retryShowing flag so only one shows at a time. onCreate must attach the
 * listeners before any playback, and onDestroy releases the player and nulls it so the next
 * onCreate builds a fresh one.
 */
package com.zenvino.androidmediaplayer;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class InternetRadio extends Activity implements View.OnClickListener {
	/**
	 * Static, so it outlives a single activity instance; onCreate reuses it if it is still
	 * non-null and re-attaches this instance's listeners.
	 */
	static MediaPlayer mediaPlayer;
	private PowerManager.WakeLock wakeLock;
	private Context context;
	private TextView channelNameView, channelLinkView;
	/**
	 * True only after pausePlayback paused a playing stream; it decides whether Play resumes or
	 * opens the saved list.
	 */
	private boolean paused;
	String mChannelName, mChannelLink;

	/**
	 * These ids double as request codes, so onActivityResult routes each result by them; they must
	 * stay distinct. Menu.FIRST is 1, which is why the manual input button's request code 1 lands
	 * in the menuEnterLink case.
	 */
	private final int menuEnterLink = Menu.FIRST, // Main Menu
			menuSavedChannels = 2, // Main MEnu
			menuLiveChannels = 3, // Main Menu
			menuExit = 4; // Main Menu

	/**
	 * Process-wide: the first live-list launch only sets it, and every later launch sends
	 * "isStarted" = true to the list.
	 */
	private static boolean liveListOpened = false;
	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		private void showRetryDialog() {
			// retryShowing is static. Both dialog buttons, cancelling the dialog, onError and
			// onBackPressed clear it; if none of them runs, no retry dialog appears again.
			if (retryShowing) { //if dialog already shown, we don't need another one
				return;
			}
			retryShowing = true;
			AlertDialog retryDialog = new AlertDialog.Builder(context)
					.setTitle(R.string.warning_title).setMessage(R.string.retry_msg)
					.setPositiveButton(R.string.retry_button_text,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Log.d("InternetRadio", "Retry");
									// A player whose server died must be released and rebuilt, as
									// onCreate builds it.
									mediaPlayer.release();
									mediaPlayer = new MediaPlayer();
									mediaPlayer.setOnErrorListener(errorListener);
									mediaPlayer.setOnCompletionListener(completionListener);
									mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
									playStream(mChannelName, mChannelLink);
									showChannel(mChannelName, mChannelLink);
									retryShowing = false;
								}
							}).setCancelable(true).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							retryShowing = false;
							if (mediaPlayer != null) {
								stopPlayback();
							}
							if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
								dialog.dismiss();
							}
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							retryShowing = false;
						}
					}).create();
			retryDialog.show();
		}

		// Besides natural stream ends, this also runs after errors, because errorListener returns
		// false.
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d("InternetRadio", "Stream Ended. Retrying to connect");
			showChannel("Stream ended",
					"Select or enter a new link to play");
			// Showing a dialog after the activity's window is gone throws BadTokenException; it is
			// logged instead of crashing.
			try {
				showRetryDialog();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * Resets the player and returns RESULT_OK with a "shouldExit" extra to whichever activity
	 * started this one.
	 */
	private void finishWithResult(Boolean shouldExit) {
		resetPlayer();
		Intent retVal = new Intent();
		retVal.putExtra("shouldExit", shouldExit);
		setResult(RESULT_OK, retVal);
		finish();
	}

	/**
	 * The player must be reset to its idle state before setDataSource, so resetPlayer runs first;
	 * it also blanks the text. IllegalArgument, IO and NullPointer failures return early and leave
	 * the text blank. Network and illegal-state failures fall through to the network error text.
	 * For example, with no active network, checkNetwork throws before setDataSource, and the
	 * network error message is shown.
	 */
	final void playStream(String name, String url) {
		resetPlayer();
		try {
			checkNetwork();
			Log.e(this.getClass().getName(), "Trying to play: " + url);
			mediaPlayer.setDataSource(this, Uri.parse(url));
			showChannel(name, url);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer player) {
					player.start();
				}
			});
			return;
		} catch (IllegalArgumentException e) {
			Log.e(InternetRadio.class.getName(),
					"Error initializing the MediaPlayer.", e);
			Toast.makeText(this, R.string.not_supported, Toast.LENGTH_SHORT).show();
			return;
		} catch (IOException e) {
			Log.e(InternetRadio.class.getName(),
					"Error initializing the MediaPlayer.", e);
			return;
		} catch (NullPointerException e) {
			Log.e(InternetRadio.class.getName(),
					"Error initializing the MediaPlayer.", e);
			return;
		} catch (NetworkErrorException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		showChannel(context.getString(R.string.network_error_msg),
				context.getString(R.string.network_error_msg_1));
	}

	final void showChannel(String name, String url) {
		try {
			channelNameView.setText(name);
		} catch (Exception e) {
			e.printStackTrace();
			channelNameView
					.findViewById(R.id.channel_name);
		}
		try {
			channelLinkView.setText(url);
		} catch (Exception e) {
			e.printStackTrace();
			channelNameView
					.findViewById(R.id.channel_link);
		}
	}

	private void bindButtons() {
		findViewById(R.id.play_button).setOnClickListener(this);
		findViewById(R.id.pause_button).setOnClickListener(this);
		findViewById(R.id.stop_button).setOnClickListener(this);
		findViewById(R.id.browse_net_button).setOnClickListener(this);
		findViewById(R.id.manual_input_button).setOnClickListener(this);
	}

	/**
	 * Returns true or throws. A null active network means no connection, and it becomes
	 * NetworkErrorException for playStream to catch.
	 */
	private boolean checkNetwork() throws NetworkErrorException {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		if (activeNetworkInfo == null){
			throw new NetworkErrorException();
		}else{
			return (activeNetworkInfo != null);
		}
	}

	private void pausePlayback() {
		try {
			// isPlaying throws IllegalStateException in some player states, such as after release;
			// that case is only logged, and paused stays unchanged.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				paused = true;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When nothing is paused, Play opens the saved channel list with request code
	 * menuSavedChannels, so a pick from it starts playing.
	 */
	private void resumePlayback() {
		if (paused) {
			mediaPlayer.start();
			paused = false;
		} else {
			Intent startIntent = new Intent(context, RadioChannelList.class);
			startActivityForResult(startIntent, menuSavedChannels);

		}
	}

	/**
	 * Null-checked because onDestroy nulls the shared player. Resetting returns it to the idle
	 * state from any state, and the channel text is cleared.
	 */
	final void resetPlayer() {
		try {
			if (mediaPlayer != null)
				mediaPlayer.reset();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		showChannel(null, null);
	}

	/**
	 * The empty name and link are what onSaveInstanceState later stores. Clearing paused makes the
	 * next Play open the saved list instead of resuming.
	 */
	final void stopPlayback() {
		mChannelName = "";
		mChannelLink = "";
		resetPlayer();
		paused = false;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	static boolean retryShowing = false;
	/**
	 * Returning false makes MediaPlayer also call the completion listener, so every error ends in
	 * the retry dialog. The flag is cleared first so that dialog can appear. An unknown error
	 * resets the player. A dead server only updates the text, and Retry later rebuilds the player.
	 * Other codes only clear the flag.
	 */
	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		private void resetRetryFlag() {
			retryShowing = false;
		}

		public boolean onError(MediaPlayer mp, int what, int extra) {
			switch (what) {
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					Toast.makeText(context, R.string.unknown_error,
							Toast.LENGTH_LONG).show();
					resetPlayer();
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					Toast.makeText(context, R.string.http_error,
							Toast.LENGTH_LONG).show();

					showChannel(context.getString(R.string.server_died_msg), "");
					break;
			}
			try {
				resetRetryFlag();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	};

	/**
	 * Creating and deleting a temp file in the app's files directory tests write access. A missing
	 * directory, a failed create or an unwritable file all count as read-only.
	 */
	private boolean isStorageReadOnly() {
		boolean isReadOnly = true;
		File filesDir = context.getFilesDir();
		if (filesDir != null) {
			try {
				File tmp = File.createTempFile("upd", "check", filesDir);
				isReadOnly = !tmp.canWrite();
				tmp.delete();
			} catch (IOException e) {
			}
		}
		return isReadOnly;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three picker results are handled alike: on RESULT_OK with data, the returned name
		// and link become the current channel and are played. Cancelled or empty results change
		// nothing.
		switch (requestCode) {
			// Result Code from menuEnterLink
			case menuEnterLink:
				if (resultCode == Activity.RESULT_OK && data != null) {
					mChannelName = data.getStringExtra("channel");
					mChannelLink = data.getStringExtra("link");
					playStream(mChannelName, mChannelLink);
				}
				break;

			// Result Code from menuSavedChannels
			case menuSavedChannels:
				if (resultCode == Activity.RESULT_OK && data != null) {
					mChannelName = data.getStringExtra("channel");
					mChannelLink = data.getStringExtra("link");
					playStream(mChannelName, mChannelLink);
				}
				break;

			// Result Code from menuLiveChannels
			case menuLiveChannels:
				if (resultCode == Activity.RESULT_OK && data != null) {
					mChannelName = data.getStringExtra("channel");
					mChannelLink = data.getStringExtra("link");
					playStream(mChannelName, mChannelLink);
				}
				break;

			default:
				break;
		}

	}

	@Override
	public void onBackPressed() {
		// Clearing the flag lets a later completion show the retry dialog again. Resetting stops
		// the audio before the default back handling runs.
		retryShowing = false;
		if (mediaPlayer != null)
			mediaPlayer.reset();
		super.onBackPressed();
	}

	@SuppressWarnings("unused")
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
			case R.id.play_button:
				resumePlayback();
				break;

			case R.id.pause_button:
				pausePlayback();
				break;

			case R.id.stop_button:
				stopPlayback();
				break;

			// The live list opens here the same way as from the options menu, with the same
			// first-launch flag rule.
			case R.id.browse_net_button:
				i = new Intent(context, LiveRadioChannelList.class);
				if (liveListOpened)
					i.putExtra("isStarted", liveListOpened);
				else
					liveListOpened = true;
				startActivityForResult(i, menuLiveChannels);
				break;

			case R.id.manual_input_button:
				i = new Intent(this, CreateCustomLink.class);

				startActivityForResult(i, 1);
				break;

			default:
				break;
		}
	}

	/* Called when the activity is first created. */
	@SuppressLint("InvalidWakeLockTag")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);// changes the volume
		// instead of
		// ringtone
		// volume when
		// the volume
		// controls are
		// pressed
		setContentView(R.layout.netradio);
		context = this;
		// Not reference-counted, so a single release frees the lock however many acquires came
		// before.
		PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				InternetRadio.class.getName());
		wakeLock.setReferenceCounted(false);
		// The dialog cannot be cancelled, and OK finishes the activity, but the rest of onCreate
		// still runs before the user answers.
		if (isStorageReadOnly()) {
			new AlertDialog.Builder(context).setTitle(R.string.warning_title)
					.setMessage(R.string.manually_remove_msg)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setCancelable(false).create().show();
		}
		mChannelLink = null;
		channelNameView = findViewById(R.id.channel_name);
		channelLinkView = findViewById(R.id.channel_link);
		bindButtons();
		// A player kept from an earlier instance is reused; the listeners below rebind it to this
		// instance's context.
		if (mediaPlayer == null)
			mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnErrorListener(errorListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
	}

	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		menu.add(1, menuSavedChannels, 0, R.string.saved_channels_menu_text);
		menu.add(Menu.NONE, menuEnterLink, 0, R.string.enter_link_menu_text);
		menu.add(Menu.NONE, menuLiveChannels, 0, R.string.live_channel_menu_text);
		menu.add(Menu.NONE, menuExit, 0, R.string.exit_label);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Releasing frees the native player. Nulling the static field makes the next onCreate
		// build a new one, and it makes the null checks in resetPlayer and onBackPressed skip it.
		mediaPlayer.release();
		mediaPlayer = null;

		wakeLock.release();

		super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			case menuEnterLink:
				i = new Intent(this, CreateCustomLink.class);
				startActivityForResult(i, menuEnterLink);
				break;
			case menuSavedChannels:
				i = new Intent(context, RadioChannelList.class);
				startActivityForResult(i, menuSavedChannels);
				break;
			case menuLiveChannels:
				i = new Intent(context, LiveRadioChannelList.class);
				if (liveListOpened)
					i.putExtra("isStarted", liveListOpened);
				else
					liveListOpened = true;
				startActivityForResult(i, menuLiveChannels);
				break;
			case menuExit:
				finishWithResult(true);
				break;
			default:
				break;
		}

		// The super call's result is returned for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Keys must match onSaveInstanceState. Only the text is restored; playback is not
		// restarted. onDestroy released the paused player and onCreate built an idle one, which
		// cannot resume, so Play opens the saved list.
		mChannelName = savedInstanceState.getString("channel");
		mChannelLink = savedInstanceState.getString("url");
		paused = false;
		showChannel(mChannelName, mChannelLink);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores what stopPlayback or the pickers last set; after a stop both strings are empty
		// rather than null.
		try {
			outState.putString("channel", mChannelName);
			outState.putString("url", mChannelLink);
			outState.putBoolean("isPaused", paused);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);

	}
}
