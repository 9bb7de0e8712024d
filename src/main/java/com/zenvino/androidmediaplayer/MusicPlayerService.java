/*
 * Runs audio playback in a background service that other components drive through a bound AIDL
 * interface. A play request stores parallel lists of paths and metadata and builds playOrder,
 * which maps each play position to a list index and is shuffled when shuffle is on. It then plays
 * through PlayListAudio and PlayAudio, which prepare the static MediaPlayer synchronously,
 * broadcast the track metadata and put the service in the foreground with a notification. After
 * each track starts, currentIndex is moved on to the next play position, so readers of the current
 * track use currentIndex - 1. Completion, next and previous all walk playOrder this way, wrapping
 * at the ends when loop or shuffle is on, while a phone-state listener pauses for a ringing call
 * and resumes once the call ends.
 */
package com.zenvino.androidmediaplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicPlayerService extends Service {
	private static String logTag = "MusicService"; // LogTag for debugging
	/**
	 * Static, so the player and its looping and wake mode outlive a single service instance;
	 * onAudioFocusChange and onDestroy release it and set it to null, and PlayAudio builds a new
	 * one when it finds null.
	 */
	public static MediaPlayer mp = null;  // The media player
	private AudioManager audioManager;
	private ComponentName headsetComponent;
	private PowerManager.WakeLock wakeLock;

	/**
	 * True only between a successful pause() and the next resume(), stop() or started track; the
	 * position, duration and album-id getters treat a player that is neither playing nor paused as
	 * having no track.
	 */
	private boolean paused = false;
	public static boolean isRepeatOn = false;
	private static boolean shuffleOn = false;
	private static boolean loopOn = false;
	/**
	 * Set only when a ringing call pauses audio that was playing, so the idle handler resumes just
	 * the playback the call interrupted and pause() keeps the foreground state meanwhile.
	 */
	private static boolean pausedByCall = false;
	private static boolean muteOn = false;

	private static Context appContext;
	/**
	 * Parallel lists: the same index in trackPaths, titles, artists, albums, years and albumIds
	 * describes one track. trackPaths is null when no playlist is loaded, which next, previous and
	 * shuffle check first.
	 */
	private static ArrayList<String> trackPaths = null;     // path to songs
	private static ArrayList<String> titles = new ArrayList<>();
	private static ArrayList<String> artists = new ArrayList<>();
	private static ArrayList<String> albums = new ArrayList<>();
	private static ArrayList<String> years = new ArrayList<>();
	private static ArrayList<String> albumIds = new ArrayList<>();
	private static long playlistId = -1;
	/**
	 * Holds the play position after the one now playing: playing position k leaves it at k + 1.
	 * For three tracks, starting the first leaves 1, and after the last it is 3, which next and
	 * completion read as the end of the list.
	 */
	private static int currentIndex = -1;    // -1 means no track. 0 means first index.
	/**
	 * Maps each play position to an index in the track lists; it is 0..n-1 in order with shuffle
	 * off and a permutation of that with shuffle on.
	 */
	private static ArrayList<Integer> playOrder = new ArrayList<>();    // Plays in the order of integer mentioned inside
	private static String currentPath = "";
	static long[] longBuffer = new long[1];

	private static boolean phoneListening = false;
	public static SeekBar seekBar;  // The current active seekBar

	public static final String META_CHANGED = "com.zenvino.androidmediaplayer.audio.metachanged";

	/**
	 * Reacts only to ringing and idle; the ringing branch raises pausedByCall before calling
	 * pause() so the notification stays in the foreground through the call.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@SuppressWarnings("StringConcatenationMissingWhitespace")
		@Override
		public void onCallStateChanged(int state , String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				Log.d(logTag , "pause called in phone state listener");

				if (mp.isPlaying()) {
					pausedByCall = true;
					pause();
				}
				Log.d(logTag , "paused on call");
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				// Only playback paused by this listener is resumed, so a track the user paused
				// before the call stays paused.
				if (pausedByCall) {
					resume();
					pausedByCall = false;
					Log.d(logTag , "Resumed after call");
				}
			}

			super.onCallStateChanged(state , incomingNumber);
		}
	};

	/**
	 * Returned by onBind; each call delegates to the service's private methods, so all clients
	 * share the same static playback state.
	 */
	private final MusicPlayerServiceInterface.Stub binder = new MusicPlayerServiceInterface.Stub() {
		@Override
		public int currentPosition() {
			return getCurrentPosition();
		}

		@Override
		public String getAlbum() {
			// currentIndex points one past the playing position, so the current track's position
			// is currentIndex - 1.
			return albums.get(playOrder.get(currentIndex - 1));
		}

		@Override
		public String getAlbumID() {
			// Returns null when there is no player, or when it is neither playing nor paused,
			// before indexing the lists.
			if (mp == null)
				return null;
			else if (!mp.isPlaying() && !paused)    // if not playing or paused
				return null;
			return albumIds.get(playOrder.get(currentIndex - 1));
		}

		@Override
		public String getArtist() {
			return artists.get(playOrder.get(currentIndex - 1));
		}

		@Override
		public long getPlaylistID() {
			return playlistId;
		}

		@Override
		public String getTitle() {
			return titles.get(playOrder.get(currentIndex - 1));
		}

		@Override
		public String getYear() {
			return years.get(playOrder.get(currentIndex - 1));
		}

		@Override
		public boolean isLoopOn() {
			return loopOn;
		}

		@Override
		public boolean isMuteOn() {
			return muteOn;
		}

		@Override
		public boolean isMusicPlaying() {
			return isPlaying();
		}

		@Override
		public boolean isPaused() {
			return paused;
		}

		@Override
		public boolean isRepeatOn() {
			return isRepeatOn;
		}

		@Override
		public boolean isShuffleOn() {
			return shuffleOn;
		}

		@Override
		public void musicListPass(List<String> paths , List<String> aids , List<String> ttls , List<String> arts , List<String> alb , List<String> yrs , String startPath , long playlistPassedId) {
			// Keeps the caller's lists as the shared track lists; they must be ArrayList instances
			// or the casts throw ClassCastException, and all six must have matching length and
			// order.
			trackPaths = (ArrayList<String>) paths;
			albumIds = (ArrayList<String>) aids;
			titles = (ArrayList<String>) ttls;
			artists = (ArrayList<String>) arts;
			albums = (ArrayList<String>) alb;
			years = (ArrayList<String>) yrs;
			// The start path is stored before buildPlayOrder so that, with shuffle on,
			// applyPlayOrder can find the starting track in the new order; PlayListAudio then sets
			// currentIndex from the path.
			setCurrentPath(startPath);
			playlistId = playlistPassedId;
			buildPlayOrder(trackPaths);
			PlayListAudio(startPath);
		}

		@Override
		public void musicNext() {
			playNext();
		}

		@Override
		public void musicPause() {
			pause();
		}

		@Override
		public void musicPlay(String path) {
			// The path argument is not used; this only resumes paused playback.
			resume();
		}

		@Override
		public void musicPrev() {
			playPrevious();
		}

		@Override
		public void musicReset() {
			reset();
		}

		@Override
		public void musicResume() {
			resume();
		}

		@Override
		public void musicSeekTo(int position) {
			seekToPosition(position);
		}

		@Override
		public void musicStop() {
			stop();
		}

		// Relies on trackPaths and playOrder from an earlier musicListPass, since PlayListAudio
		// looks the path up in them.
		public void playAudio(String path , long playlistPassedId) {
			setCurrentPath(path);
			playlistId = playlistPassedId;
			PlayListAudio(path);
		}

		@Override
		public void toggleLoop() {
			switchLoop();
		}

		@Override
		public void toggleMute() {
			switchMute();
		}

		@Override
		public void toggleRepeat() {
			switchRepeat();
		}

		@Override
		public void toggleShuffle() {
			switchShuffle();
		}

		@Override
		public int totalDuration() {
			return getTotalDuration();
		}
	};

	static String setCurrentPath(String s) {
		currentPath = s;
		return s;
	}

	public static final String MUSIC_NOTIFICATION_CHANNEL_ID = "music-notification";
	/**
	 * Creates the channel on Android O and later, where a notification needs one, and sets a high
	 * priority on earlier versions instead. startForeground with id 101 keeps the service running
	 * during playback, and showNotification posts under the same id, so its later text updates
	 * replace this notification.
	 */
	private static void showPlaybackNotification(Service parentService) {
		NotificationManager notificationManager = (NotificationManager) parentService.getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(MUSIC_NOTIFICATION_CHANNEL_ID, "AMP Main Channel", NotificationManager.IMPORTANCE_HIGH));
		}

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(parentService, MUSIC_NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)  // status icon
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setOnlyAlertOnce(true)
				.setContentIntent(createContentIntent(parentService))
				.addAction(createPlaybackAction(parentService))
				.setContentText("Playing");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		}

		parentService.startForeground(101, builder.build());
	}

	private static NotificationCompat.Action createPlaybackAction(Context context) {
		final Intent intent = new Intent(context, Music.class);
		// The request codes, 2 here and 1 in createContentIntent, keep the two PendingIntents for
		// the same activity Intent distinct; FLAG_CANCEL_CURRENT replaces any earlier one with
		// code 2.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		return new NotificationCompat.Action(R.drawable.ic_launcher, "Audio Playback", pendingIntent);
	}

	private static PendingIntent createContentIntent(Context context) {
		final Intent intent = new Intent(context, Music.class);
		return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Turning shuffle off sorts playOrder back to list order, so the playing track's position
	 * equals its list index and currentIndex becomes that index + 1. Turning it on reshuffles and
	 * lets applyPlayOrder locate the playing track. The flag flips even without a playlist, so the
	 * next buildPlayOrder follows it.
	 */
	private void switchShuffle() {
		if (shuffleOn) {
			shuffleOn = false;
			if (trackPaths == null)
				return;
			currentIndex = trackPaths.indexOf(currentPath) + 1;
			applyPlayOrder(trackPaths);
		} else {
			shuffleOn = true;
			currentIndex = 0;
			if (trackPaths == null)
				return;
			applyPlayOrder(trackPaths);
		}
	}

	// Listens to call interrupts and resumes audio
	private void registerPhoneListener() {
		if (!phoneListening) {
			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				telephonyManager.listen(phoneStateListener , PhoneStateListener.LISTEN_CALL_STATE);
				phoneListening = true;
				Log.d(logTag , "Phone state listener successfully started in Music.");
			}
		}
	}

	// release listener
	private void unregisterPhoneListener() {
		if (phoneListening) {
			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				telephonyManager.listen(phoneStateListener , PhoneStateListener.LISTEN_NONE);
				phoneListening = false;
				Log.d(logTag , "Phone state listener successfully released in Music");
			}
		}
	}

	// Seeks audio to given position
	private void seekToPosition(int position) {
		if (mp != null)
			mp.seekTo(position);
	}

	// Broadcasts all information about current track: title, artist, album, year, etc..
	private void broadcastTrackInfo(String action) {
		// Reads currentIndex as the playing position itself, not one past it, because PlayAudio
		// calls this before its caller increments; the sticky broadcast keeps the last intent for
		// receivers that register later.
		Intent intent = new Intent(action);
		intent.putExtra("title" , titles.get(playOrder.get(currentIndex)));
		intent.putExtra("artist" , artists.get(playOrder.get(currentIndex)));
		intent.putExtra("album" , albums.get(playOrder.get(currentIndex)));
		intent.putExtra("year" , years.get(playOrder.get(currentIndex)));
		sendStickyBroadcast(intent);
		Log.d(logTag , "sent action = " + action);
	}

	// Broadcasts just the action
	private void broadcastAction(String action) {
		sendBroadcast(new Intent(action));
		Log.d(logTag , "sent action = " + action);
	}

	/**
	 * Fetches the AudioManager if it is not set yet, then mutes or unmutes the music stream to
	 * match the toggled flag.
	 */
	private void switchMute() {
		if (audioManager == null)
			audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		muteOn = !muteOn;
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC , muteOn);
	}

	// Shows audio playback notification
	private void showNotification(String message) {
		// Posts under the same id 101 as the foreground notification, so it replaces that
		// notification's text rather than adding a second one.
		NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, MUSIC_NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)  // status icon
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setOnlyAlertOnce(true)
				.setContentIntent(createContentIntent(appContext))
				.addAction(createPlaybackAction(appContext))
				.setContentText(message);
		notificationManager.notify(101, builder.build());
	}

	/**
	 * Builds the in-order list 0..n-1 for the given paths, stores it as playOrder and shuffles it
	 * when shuffle is on. Returns null and leaves playOrder unchanged when paths is null.
	 */
	private ArrayList<Integer> buildPlayOrder(ArrayList<String> paths) {
		System.gc();
		if (paths != null) {
			ArrayList<Integer> orderList = new ArrayList<>();
			for (int i = 0; i < paths.size(); i++)
				orderList.add(i);

			if (shuffleOn) {
				playOrder = orderList;
				applyPlayOrder(paths);
			} else {
				playOrder = orderList;
			}

			return orderList;
		}

		return null;
	}

	// shuffles order of tracks if required
	private void applyPlayOrder(ArrayList<String> paths) {
		// After shuffling, currentIndex is set one past the playing track's new position: if the
		// playing path is list index 4 and lands at position 2, currentIndex becomes 3. If
		// currentPath is not in paths, both lookups give -1 and currentIndex becomes 0.
		if (shuffleOn) {
			Collections.shuffle(playOrder);
			if (currentPath != null) {
				currentIndex = playOrder.indexOf(paths.indexOf(currentPath));
				currentIndex++;
			}
		} else
			Collections.sort(playOrder);
	}

	// Defines what happens after track has been played. This is either loop, or play next, or stop.
	private void initMediaPlayer() {
		// Creates a fresh player and installs the completion handler; PlayAudio and onCreate call
		// this when mp is null.
		mp = new MediaPlayer();

		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@SuppressWarnings("StringConcatenationMissingWhitespace")
			@Override
			public void onCompletion(MediaPlayer play){
				try {
					// Completion does nothing with repeat on or with no track (currentIndex -1).
					// Because currentIndex already points at the next position, that track is
					// played directly; for three tracks, finishing the last leaves 3, which wraps
					// to 0 under loop or shuffle or else stops.
					if (!isRepeatOn && currentIndex >= 0) {
						if (currentIndex < trackPaths.size()) {
							// if currentIndex is within array size, then play next
							try {
								PlayAudio(trackPaths.get(playOrder.get(currentIndex)));
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						} else if (loopOn || shuffleOn) {
							if (shuffleOn)
								applyPlayOrder(trackPaths);
							currentIndex = 0;
							try {
								PlayAudio(trackPaths.get(playOrder.get(currentIndex)));
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						} else {
							// End of the list with loop and shuffle off: clears the playlist and
							// player and drops the foreground state but leaves a Stopped
							// notification; the return skips the increment below.
							currentIndex = -1;
							trackPaths = null;
							reset();
							stopForeground(false);
							showNotification("Stopped");
							return;
						}
						// Moves past the track just started, keeping currentIndex one past the
						// playing position.
						currentIndex++;
					}
				} catch (Exception e) {
					Log.d(logTag , "hi! " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Maps media-button key codes to log labels and returns early for any other key; it only logs
	 * and does not control playback.
	 */
	class HeadsetMusicControlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
				int keyCode = event.getKeyCode();

				String logMessage = "";
				switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
						logMessage = "VOL UP";
						break;

					case KeyEvent.KEYCODE_VOLUME_DOWN:
						logMessage = "VOL DOWN";
						break;

					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						logMessage = "PLAY PAUSE";
						break;

					case KeyEvent.KEYCODE_MEDIA_NEXT:
						logMessage = "NEXT";
						break;

					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						logMessage = "PREVIOUS";
						break;

					case KeyEvent.KEYCODE_MEDIA_STOP:
						logMessage = "STOP";
						break;
					default:
						return;
				}

				Log.d("KeyReceiver", logMessage);
			}
		}
	}

	private boolean isPlaying() {
		if (mp == null)
			return false;
		return mp.isPlaying();
	}

	/**
	 * Returns -1 when there is no player, or when it is neither playing nor paused.
	 */
	private int getTotalDuration() {
		if (mp == null)
			return -1;
		else if (!mp.isPlaying() && !paused)    // if not playing or paused
			return -1;
		Log.d(logTag , "Total duration = " + mp.getDuration());
		return mp.getDuration();
	}

	/**
	 * Does nothing unless the player is playing, so paused stays false when pause is asked of an
	 * idle player.
	 */
	private void pause() {
		Log.d(logTag , "Pause button pressed");
		if (mp.isPlaying()) {
			mp.pause();
			paused = true;
			showNotification("Paused");
			// Allow the user to swipe this notification away now but don't dismiss when an interrupting call
			// occurs so we can restart playback after the call completes
			if (!pausedByCall)
				stopForeground(false);
		}
	}
	/**
	 * Acts only after a pause: it restarts playback, announces META_CHANGED, re-enters the
	 * foreground that pause() may have left, then sets the notification text to Playing.
	 */
	private void resume() {
		if (paused) {
			mp.start();
			broadcastAction(META_CHANGED);
			paused = false;

			showPlaybackNotification(this);
			showNotification("Playing");
		}
	}

	private int getCurrentPosition() {
		if (mp == null)
			return -1;
		if (!mp.isPlaying() && !paused) {    // if not playing or paused
			Log.d(logTag , "Current duration not fetchable.");
			return -1;
		}
		Log.d(logTag , "Current duration = " + mp.getCurrentPosition());
		return mp.getCurrentPosition();
	}

	// Resets mp, sets path to null.
	private void reset() {
		// The playlist and metadata lists stay loaded; only the position and path are cleared, so
		// playNext returns early on currentIndex -1.
		if (mp != null)
			mp.reset();
		currentIndex = -1;
		currentPath = null;
	}

	/**
	 * Also clears paused, which reset() leaves alone, so resume() does nothing until a new track
	 * plays.
	 */
	private void stop() {
		unregisterPhoneListener();  // as everything will be reset
		reset();
		paused = false;
	}

	/**
	 * Applies looping to the current player when there is one; with no player, PlayAudio applies
	 * it to the next track, since it sets looping after each prepare.
	 */
	private void switchRepeat() {
		if (isRepeatOn) {
			isRepeatOn = false;
			if (mp != null)
				mp.setLooping(isRepeatOn);
			Log.d(logTag , "Repeat off");
		} else {
			isRepeatOn = true;
			if (mp == null)
				return;
			mp.setLooping(isRepeatOn);
			Log.d(logTag , "Repeat on");
		}
	}

	private void switchLoop() {
		// Loop only affects wrapping at the ends of the list in playNext, playPrevious and
		// completion; looping a single track is handled by repeat.
		if (loopOn)
			loopOn = false;
		else {
			loopOn = true;
			Log.d(logTag , "Loop is on");
		}
	}

	/**
	 * Plays the audio at given path. Setup the mp for playing
	 * and broadcasts the track information.
	 * @param path The selected path of audio to be played
	 */
	public void PlayAudio(String path) {
		// Resetting returns a reused player to the idle state, which setDataSource needs; a player
		// released on audio-focus loss is null and is rebuilt here.
		if (mp != null)
			mp.reset();
		else
			initMediaPlayer();

		registerPhoneListener();

		try {
			// currentPath is set before loading, so it names the requested track even if loading
			// fails. broadcastTrackInfo reads currentIndex, so callers must first set it to this
			// track's play position.
			currentPath = path;
			mp.setDataSource(path);
			mp.prepare();
			if (isRepeatOn)
				mp.setLooping(true);
			broadcastTrackInfo(META_CHANGED);
			System.gc();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (NullPointerException e) {
			Toast.makeText(appContext, R.string.invalid_path, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// prepare() above is synchronous, so the player is ready to start here.
		mp.start();
		paused = false;

		showPlaybackNotification(this);
	}

	public void PlayListAudio(String trackPassed) {
		try {
			// Finds the track's list index, then that index's play position; with shuffle off the
			// two are equal. The increment below runs even when an exception was caught.
			currentIndex = playOrder.indexOf(trackPaths.indexOf(trackPassed));

			String selectedTrack = trackPaths.get(playOrder.get(currentIndex));
			PlayAudio(selectedTrack);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		currentIndex++;
	}

	/**
	 * Pauses when audio loses focus for a short time, stops and releases the player when focus is lost.
	 * Lowers volume when audio loses focus but may continue playing.
	 * Resumes and restores volume when audio gains focus.
	 * @param focusChange Value passed by onAudioFocusChange method
	 */
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// resume playback || raise volume to normal
				if (mp == null)
					break;
				if (!mp.isPlaying()) {
					mp.start();
				}
				mp.setVolume(1.0f , 1.0f);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// pause || lost focus for short time
				if (mp.isPlaying())
					mp.pause();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// lost focus for short time but ok to keep playing with an attenuation
				// set volume to low
				if (mp.isPlaying())
					mp.setVolume(0.1f , 0.1f);
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// lost focus, stop playback
				if (mp.isPlaying()) {
					mp.stop();
				}
				// After release the player is set to null, so the next PlayAudio builds a new one
				// through initMediaPlayer.
				mp.release();
				mp = null;
				break;
		}
	}

	@Override
	public IBinder onBind(Intent i) { return binder; }

	@Override
	public void onCreate() {
		super.onCreate();

		// Static context used by showNotification and the Toasts, which also run from the binder
		// and the completion listener.
		appContext = this;

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes notifications left from an earlier run before this instance posts its own.
		manager.cancelAll();
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		headsetComponent = new ComponentName(getPackageName() , HeadsetMusicControl.class.getName());
		PowerManager pwrManager = (PowerManager) this.getSystemService(POWER_SERVICE);
		wakeLock = pwrManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MusicPlayerService.class.getName());
		// Not reference-counted, so one release() frees the lock however many times it was
		// acquired.
		wakeLock.setReferenceCounted(false);

		if (mp == null) {
			initMediaPlayer();
		}
		// Has the player hold a partial wake lock while it plays, so the CPU keeps running with
		// the screen off.
		mp.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK);

		// Static fields survive the service instance, so a new instance starts with no playlist
		// and no path.
		trackPaths = null;
		currentPath = null;
	}

	@Override
	public void onDestroy() {
		// Releases the player and resets the static modes so a later instance starts with
		// defaults; mute is toggled back so the music stream isn't left muted, and
		// stopForeground(true) removes the notification.
		audioManager.unregisterMediaButtonEventReceiver(headsetComponent);
		mp.release();
		mp = null;
		paused = false;
		isRepeatOn = false;
		if (muteOn)
			switchMute();
		loopOn = false;
		shuffleOn = false;
		unregisterPhoneListener();

		wakeLock.release();

		Log.d(logTag , "Successfully released and destroyed");
		stopForeground(true);
		super.onDestroy();
	}

	// Plays next audio, checks if required first
	void playNext() {
		// Plays the track at currentIndex, which already points at the next position. Past the end
		// it wraps to position 0 under loop or shuffle, reshuffling first, and otherwise shows an
		// end-of-playlist message; for example, with three tracks and loop on, currentIndex 3
		// plays position 0 and leaves 1.
		if (trackPaths == null)
			return;
		String selectedTrack = null;
		if (currentIndex < trackPaths.size()) {
			if (currentIndex < 0)
				return;
			selectedTrack = trackPaths.get(playOrder.get(currentIndex));
		} else if (loopOn || shuffleOn) {
			if (shuffleOn)
				applyPlayOrder(trackPaths);
			currentIndex = 0;
			selectedTrack = trackPaths.get(playOrder.get(currentIndex));
		} else {
			Toast.makeText(appContext , R.string.end_of_playlist_msg , Toast.LENGTH_SHORT).show();
			return;
		}
		PlayAudio(selectedTrack);
		currentIndex++;
	}

	// Plays previous audio, checks if required first.
	void playPrevious() {
		// currentIndex - 2 is the position before the playing one: with currentIndex 2 (position 1
		// playing), position 0 is played and currentIndex returns to 1. Below 2 it wraps to the
		// last position under loop or shuffle, and otherwise shows a message.
		if (trackPaths == null)
			return;
		String selectedTrack = null;
		if (currentIndex >= 2) {
			currentIndex = currentIndex - 2;
			if (currentIndex >= 0 && currentIndex < trackPaths.size())
				selectedTrack = trackPaths.get(playOrder.get(currentIndex));
			else
				return;
		} else if (loopOn || shuffleOn) {
			if (shuffleOn)
				applyPlayOrder(trackPaths);
			currentIndex = trackPaths.size() - 1;
			selectedTrack = trackPaths.get(playOrder.get(currentIndex));
		} else {
			Toast.makeText(appContext , R.string.no_track_to_play , Toast.LENGTH_SHORT).show();
			return;
		}
		PlayAudio(selectedTrack);
		currentIndex++;
	}
}
