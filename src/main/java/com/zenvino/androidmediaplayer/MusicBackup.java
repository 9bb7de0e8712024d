/*
 * Runs a full-screen music player that plays tracks from a list of file paths chosen in picker
 * activities, shows each track's metadata and album art, and offers repeat, loop, shuffle and mute
 * toggles. Picker results arrive in onActivityResult, which stores the path and metadata lists,
 * builds songIndex as a play order over path, and hands off to PlayListAudio and PlayAudio.
 * PlayListIndex is the position in songIndex of the next track: the play paths read
 * songIndex.get(PlayListIndex) through PlayAudio and then increment it, and the completion
 * listener and previous/next buttons rely on that. Player, lists and indexes are static, so they
 * are shared across instances of this activity and kept across its recreation.
 */
package com.zenvino.androidmediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class MusicBackup extends Activity implements View.OnClickListener {
	
	/**
	 * Views and the last decoded cover bitmap are static so the static PlayAudio and updateMeta
	 * can reach them without an instance.
	 */
	private static ImageView albumArt;
	private static TextView trackTitle;
	private static TextView artistName;
	private static TextView albumName;
	private static TextView yearName;
	private static Bitmap artwork;
	
	private AudioManager mAudioManager;
	private ComponentName mRemoteControlResponder;

	private PowerManager.WakeLock mWakeLock;
	private boolean isPaused;
	
	/**
	 * Repeat loops the current track through MediaPlayer.setLooping; loop restarts the list at its
	 * end; shuffle plays in a permuted songIndex order; mute silences the music stream.
	 */
	public static boolean isRepeatOn;
	private static boolean isLoopOn, isMuteOn, isShuffleOn;
	public static SeekBar seekBar;
	private static Context context;
	/**
	 * Shared player; created in onCreate only when null, and released and nulled in onDestroy.
	 */
	public static MediaPlayer mp;

	/**
	 * title, artist, album, year and album_id are parallel to path, so index i in each describes
	 * the same track.
	 */
	private static ArrayList<String> path;
	/**
	 * Path of the track currently loaded, or null after a reset; used to find the current track's
	 * position when the shuffle order changes.
	 */
	private static String filename = "";	
	private static ArrayList<String> title 			= new ArrayList<String>();
	private static ArrayList<String> artist 		= new ArrayList<String>();
	private static ArrayList<String> album 			= new ArrayList<String>();
	private static ArrayList<String> year 			= new ArrayList<String>();
	private static ArrayList<String> album_id 		= new ArrayList<String>();

	/**
	 * Position in songIndex of the next track to play, one past the current track; -1 means
	 * nothing is queued.
	 */
	private static int PlayListIndex 				= -1;
	/**
	 * Play order: songIndex.get(k) is the index into path of the k-th track played, identity order
	 * when shuffle is off and a permutation when on.
	 */
	private static ArrayList<Integer> songIndex 	= new ArrayList<Integer>();
	
	private static String TAG = "Music";

	static long id[] = new long[1];

	/**
	 * -1 makes the play button open the all-songs picker; any other value opens that playlist's
	 * picker.
	 */
	private long playlistID = -1;
    private static AudioManager mgr=null;

    /**
     * Reports the install as unusable when the app's files directory is missing or a temp file
     * cannot be created or written there; the test file is deleted after the check.
     */
    private boolean testIfInstallCorrupted() {
        File filesDir = context.getFilesDir();
        if (filesDir == null) {
            return true;
        }
        boolean corrupted = true;
        try {
            File testFile = File.createTempFile("upd", "check", filesDir);
            corrupted = !testFile.canWrite();
            testFile.delete();
        } catch (IOException e) {
            corrupted = true;
        }

        return corrupted;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.audio);

		// Set before the install check, which reads context.
		context = this;

        // The dialog cannot be cancelled, so the only way on is OK, which finishes the activity.
        if(testIfInstallCorrupted()) {
            (new AlertDialog.Builder(context))
                    .setTitle(R.string.warning_title)
                    .setMessage(R.string.manually_remove_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        }
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Registered for media button events in onResume and unregistered in onDestroy.
		mRemoteControlResponder = new ComponentName(getPackageName(), HeadsetMusicControl.class.getName());
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		// Not reference counted, so one release call releases it however many acquires came
		// before.
		mWakeLock.setReferenceCounted(false);
		
		// The static player outlives the activity; it is recreated here only after onDestroy has
		// released and nulled it.
		if(mp == null){
			mp = new MediaPlayer();
		}
		// Keeps the CPU awake during playback while the screen is off.
		mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		
		seekBar = findViewById(R.id.seekbar_Horizontal);
		// The bar does not save its own state; after recreation its max and progress come from the
		// track replayed in continuePlaying.
		seekBar.setSaveEnabled(false);
		path = null;
		filename = null;
        // Launch extras may carry a path list and filename; each becomes null when absent.
        path = getIntent().getStringArrayListExtra("path");
		filename = getIntent().getStringExtra("filename");
	
		trackTitle	= findViewById(R.id.track_title);
		artistName 	= findViewById(R.id.artist_name);
		albumName 	= findViewById(R.id.album_name);
		yearName	= findViewById(R.id.year_published);
		
		albumArt = findViewById(R.id.music_art);

		/* Button Declares */
		View RepeatButton = findViewById(R.id.repeat_button);
		RepeatButton.setOnClickListener(this);

		View LoopButton = findViewById(R.id.loop_button);
		LoopButton.setOnClickListener(this);

		View ShuffleButton = findViewById(R.id.shuffle_button);
		ShuffleButton.setOnClickListener(this);
		
		View VolControlButton = findViewById(R.id.volcontrol_button);
		VolControlButton.setOnClickListener(this);
		
		View VolMuteButton = findViewById(R.id.volmute_button);
		VolMuteButton.setOnClickListener(this);

		View PrevButton = findViewById(R.id.prev_button);
		PrevButton.setOnClickListener(this);
		View NextButton = findViewById(R.id.next_button);
		NextButton.setOnClickListener(this);

		View PlayButton = findViewById(R.id.play_button);
		PlayButton.setOnClickListener(this);
		View PauseButton = findViewById(R.id.pause_button);
		PauseButton.setOnClickListener(this);
		View StopButton = findViewById(R.id.stop_button);
		StopButton.setOnClickListener(this);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {}		
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			// Only user drags seek the player; programmatic setProgress calls elsewhere also fire
			// this callback with fromUser false and must not seek.
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				if (fromUser){
						mp.seekTo(progress);
						MusicBackup.seekBar.setProgress(progress);
				}
			}
		});		
		
		// Advances through songIndex when a track ends. While PlayListIndex is below path.size()
		// the next position plays; at the end, with neither loop nor shuffle, playback is reset,
		// otherwise the order is reshuffled if shuffle is on and playback restarts at position 0.
		// Example: three tracks, index 3 after the last, loop on: index becomes 0, track
		// songIndex[0] plays, index becomes 1.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				try {
					// -1 means no list is active, so a finished track with no queue does nothing
					// more.
					if (PlayListIndex >= 0) {
						if (PlayListIndex < path.size()) {
							try { PlayAudio(path.get(songIndex.get(PlayListIndex)));
							} catch (NullPointerException e) {e.printStackTrace();}
							PlayListIndex++;
						} else {
							if (isLoopOn == false && isShuffleOn == false) {
								PlayListIndex = -1;
								// With path cleared, the previous and next buttons do nothing
								// until a new list is chosen.
								path = null;
								mReset();
							} else {
                                    if(isShuffleOn)
                                        shuffleOnly(path);
									PlayListIndex = 0;
									try { PlayAudio(path.get(songIndex.get(PlayListIndex)));
									} catch (NullPointerException e) {e.printStackTrace();}
									PlayListIndex++;
						}}}
				} catch (Exception e) {Log.d(TAG, "hi! " + e.getMessage());}
			}
		});
	
	}
	
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    public void onClick(View v) {
		switch (v.getId()) {
			case R.id.volmute_button: // Mute the volume of Media Player.
				toggleMute(isMuteOn);
				break;
			case R.id.shuffle_button: // Randomly Play the next Song on Finished on current Song.
				toggleShuffle(isShuffleOn);
				break;
			case R.id.repeat_button: // Set Repeat mode to ON or OFF. By default OFF.
				toggleRepeat(isRepeatOn);
				break;
			case R.id.loop_button: // Set Repeat current playlist mode to ON or OFF. By Default OFF.
				toggleLoop(isLoopOn);
				break;
			case R.id.volcontrol_button: // Start Volume Control Activity to set Media Volume
				Intent i = new Intent(MusicBackup.this, VolumeControl.class);
				startActivity(i);
				break;
			case R.id.prev_button: // Play the Previous song on Clicked
				if (path != null) {
					// PlayListIndex points one past the current track, so stepping back two
					// reaches the previous one. Example: current track at position 3 gives index
					// 4; it becomes 2, position 2 plays, and the index ends at 3.
					if (PlayListIndex >= 2) {
						PlayListIndex -= 2;
						if (PlayListIndex >= 0 && PlayListIndex < path.size()) {
							PlayAudio(path.get(songIndex.get(PlayListIndex)));
							PlayListIndex++;
						}
					} else if (isLoopOn == false && isShuffleOn == false) {
						Toast.makeText(context, R.string.no_track_to_play,
								Toast.LENGTH_SHORT).show();
					} else {
						if(isShuffleOn)
							shuffleOnly(path);
						// With loop or shuffle on, going back from the first track wraps to the
						// last position in the order.
						PlayListIndex = path.size()-1;
						PlayAudio(path.get(songIndex.get(PlayListIndex)));
						PlayListIndex++;
					}
				}
				break;
			case R.id.play_button: // Play the current Song or Start Play list Activity
				mPlay();
				break;
			case R.id.pause_button: // Pause the Playing Song
				mPause();
				break;
			case R.id.stop_button: // Stop and reset the current Song
				mStop();
				break;
			case R.id.next_button: // Play the Next song on Clicked
				if (path != null) {
					// The index already points at the next position, so it is played directly and
					// then advanced.
					if (PlayListIndex < path.size()) {
						// A -1 index, meaning nothing is queued, is skipped without a message.
						if (PlayListIndex >= 0) {
							PlayAudio(path.get(songIndex.get(PlayListIndex)));
							PlayListIndex++;
						}
					} else if (isLoopOn == false && isShuffleOn == false) {
						Toast.makeText(context, R.string.end_of_playlist_msg,
								Toast.LENGTH_SHORT).show();
					} else {
						if (isShuffleOn) 
							shuffleOnly(path);
						// Past the end with loop or shuffle on, the order wraps to position 0,
						// reshuffled first when shuffle is on.
						PlayListIndex = 0;
						PlayAudio(path.get(songIndex.get(PlayListIndex)));
						PlayListIndex++;
					}
				}
				break;
		}
	}

	/**
	 * Flips isMuteOn from the passed current value and applies it to the music stream; the
	 * AudioManager is fetched once and cached in the static mgr.
	 */
	private void toggleMute(boolean isMute) {
		if (mgr == null)
			mgr= (AudioManager)getSystemService(AUDIO_SERVICE);
					if (isMute) {
						isMuteOn = false;
						mgr.setStreamMute(AudioManager.STREAM_MUSIC, isMuteOn);
					} else {
						isMuteOn = true;
						mgr.setStreamMute(AudioManager.STREAM_MUSIC, isMuteOn);
					}
	}

	/**
	 * Flips repeat and applies it to the current player; PlayAudio sets looping again on each new
	 * track while repeat is on.
	 */
	private void toggleRepeat(boolean isRepeating) {
		if (isRepeating == true) {
			isRepeatOn = false;
			if(mp!= null)
				mp.setLooping(isRepeatOn);
		} else {
			isRepeatOn = true;
			if(mp!= null)
				mp.setLooping(isRepeatOn);
		}
	}
	
	/**
	 * Turning shuffle off sorts songIndex back to identity order, so a position equals its path
	 * index and the next position is the current file's path index plus one; e.g. playing path[2]
	 * gives PlayListIndex 3, and with nothing loaded indexOf gives -1 and the index 0. Turning it
	 * on shuffles, and shuffleOnly moves PlayListIndex to just after the current track in the new
	 * order when a file is loaded.
	 */
	private void toggleShuffle(boolean isShuffling) {
		if (isShuffling == true) {
			isShuffleOn = false;
			if (path != null) {
				PlayListIndex = path.indexOf(filename) + 1;
				shuffleOnly(path); // Include Sorting
			}
		} else {
			isShuffleOn = true;
			PlayListIndex = 0;
			if (path != null)
				shuffleOnly(path); // Include Shuffling
		}
	}

	/**
	 * Loop only changes what happens at the ends of the order; it does not touch the player.
	 */
	private void toggleLoop(boolean isLooping) {
		if (isLooping == true)
			isLoopOn = false;
		else
			isLoopOn = true;
	}

	/**
	 * Clears the paused flag along with the reset, so the next play tap opens a picker instead of
	 * resuming.
	 */
	private void mStop() {
		mReset();
		isPaused = false;
	}

	/**
	 * Only a playing track is paused, so isPaused means the player holds a paused track that mPlay
	 * can resume.
	 */
	private void mPause() {
		if (mp.isPlaying()) {
			mp.pause();
			isPaused = true;
		}
	}

	/**
	 * Resumes a paused track; otherwise opens a picker for a new list, the all-songs one when no
	 * playlist has been chosen and the single playlist one for playlistID when it has.
	 */
	private void mPlay() {
		if(isPaused){
			mp.start();
			isPaused = false;
		}else if (playlistID < 0) {
			Intent allSongs = new Intent(MusicBackup.this, MusicPlayList.class);
			startActivityForResult(allSongs, PLAYLIST);
		} else {
			Intent pList = new Intent(context, SingleMusicPlayList.class);
			pList.putExtra("playlistID", playlistID);
			startActivityForResult(pList, SINGLE_PLAYLIST);
		}
	}

	/**
	 * Returns the player to idle and clears the queue position and file; updateMeta(-1) shows the
	 * placeholder texts and default art because each list lookup at -1 throws.
	 */
	private void mReset(){
		if (mp != null) {
			mp.reset();
		}
		PlayListIndex = -1;
		filename = null;
		updateMeta(-1);
	}
	
	/**
	 * Media button events are registered each time the activity resumes.
	 */
	protected void onResume() {
		super.onResume();
		mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
	}
	
	/**
	 * Releasing and nulling the static player means the next onCreate builds a fresh one.
	 */
	public void onDestroy() {
		mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
		mp.release();
		mp = null;
		mWakeLock.release();
		Log.d(TAG, "Successfully released and destroyed");
		super.onDestroy();
	}

	/**
	 * Loads and starts one file. Metadata comes from songIndex.get(PlayListIndex), so callers set
	 * PlayListIndex to the track's position before calling and increment it afterwards. The seek
	 * bar's max is the duration in milliseconds. If setting the source or preparing throws, the
	 * method returns without starting.
	 */
	public static void PlayAudio(String path) {
		if (mp != null){
			mp.reset();
			seekBar.setProgress(0);
		}
		try {
			filename = path;
			mp.setDataSource(path);
			mp.prepare();
			
			if(isRepeatOn == true)
				mp.setLooping(true);
			seekBar.setMax(mp.getDuration());
			updateMeta(songIndex.get(PlayListIndex));
			
			// A new thread running MyRunnable is started for each prepared track.
			Thread th = new Thread(new MyRunnable());
			th.start();
			System.gc();
		} catch (IllegalArgumentException e) {	e.printStackTrace(); return;
		} catch (IllegalStateException e) {	e.printStackTrace(); return;
		} catch (IOException e) {	e.printStackTrace(); return;}
		
		mp.start();
	}

	/**
	 * Each field is set in its own try, so a missing list or a bad index falls back to that
	 * field's placeholder without affecting the others.
	 */
	private static void updateMeta(int songIndex) {
		try {
			trackTitle.setText(title.get(songIndex));
		} catch (Exception e) {
			e.printStackTrace();
			trackTitle.setText(R.string._title);
		}
		try {
			artistName.setText(artist.get(songIndex));
		} catch (Exception e) {
			e.printStackTrace();
			artistName.setText(R.string._artist);
		}
		try {
			albumName.setText(album.get(songIndex));
		} catch (Exception e) {
			e.printStackTrace();
			albumName.setText(R.string._album);
		}
		try {
			yearName.setText(year.get(songIndex));
		} catch (Exception e) {
			e.printStackTrace();
			yearName.setText(R.string._year);
		}
		try {
			Log.d("", "update album_art");
			
			// Clears the previous track's art before loading the new one.
			albumArt.setBackgroundResource(0);
			albumArt.setImageBitmap(null);
			// Art is read from the media store album-art content URI with the track's album_id
			// appended; an unparseable id, missing art or an undecodable stream all end with the
			// default background.
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(album_id.get(songIndex)));
			ContentResolver res = context.getContentResolver();
			InputStream in = res.openInputStream(uri);
			artwork = BitmapFactory.decodeStream(in);
			in.close();
			
			if (artwork != null) {
				albumArt.setImageBitmap(artwork);
			} else { 
				albumArt.setBackgroundResource(R.drawable.music_bg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			albumArt.setBackgroundResource(R.drawable.music_bg);
		}
	}	
	
	/**
	 * Finds the chosen file's position in the play order and starts there. Example: path [a, b, c]
	 * and filename b give path index 1; with songIndex [2, 1, 0] the position is 1, so b plays and
	 * PlayListIndex becomes 2.
	 */
	public static void PlayListAudio(ArrayList<String> path, String filename) {
		MusicBackup.path = path;
		try { PlayListIndex = songIndex.indexOf(path.indexOf(filename)); }
		catch (NullPointerException e) {e.printStackTrace();} 
		catch (ArrayIndexOutOfBoundsException e) {e.printStackTrace();}
		
		PlayAudio(path.get(songIndex.get(PlayListIndex)));
		PlayListIndex++;
	}
	
	/**
	 * Replays the saved track after recreation and seeks to the saved position in milliseconds; a
	 * negative position skips playback. PlayListIndex arrives as the current track's position and
	 * is advanced back to one past it.
	 */
	public void continuePlaying(ArrayList<String> path, String filename, int duration) {
		MusicBackup.path = path;
		MusicBackup.filename = filename;

			if (duration >= 0) {
				try {
					PlayAudio(filename);
					PlayListIndex++;
					mp.seekTo(duration);
					if(isPaused)
						mp.pause();
				} catch (IllegalStateException e) {e.printStackTrace(); 
				} catch (Exception e) {e.printStackTrace();}
			}
			// The paused state is applied again; mPause acts only if the player is still playing.
			if(isPaused)
				mPause();
	}
	
	private static final int PLAYLIST = 1;
	private static final int SINGLE_PLAYLIST = 3;

	/**
	 * Builds the identity order 0..n-1 for a new list and installs it as songIndex, shuffling it
	 * when shuffle is on; a null list leaves songIndex unchanged and returns null.
	 */
	private ArrayList<Integer> shuffleList(ArrayList<String> shufflePath) {
		System.gc();
		ArrayList<Integer> list = null;
		if (shufflePath != null) {
			list = new ArrayList<Integer>();
			for (int i = 0; i < shufflePath.size(); i++)
				list.add(i);
			if (isShuffleOn == true) {
				songIndex = list;
				shuffleOnly(shufflePath);
				return list;
			} else {
				songIndex = list;
				return list;
			}
		} else {
			list = null; // nullify the list
			return list;
		}
	}
	
	/**
	 * Shuffles songIndex in place when shuffle is on, or sorts it back to identity order when off.
	 * After a shuffle with a file loaded, PlayListIndex points just after that file's new
	 * position; e.g. current path index 2 landing at position 0 in [2, 0, 1] gives PlayListIndex
	 * 1.
	 */
	private void shuffleOnly(ArrayList<String> shufflePath) {
		if (isShuffleOn == true) {
            Collections.shuffle(songIndex);
            if (filename != null) {
                PlayListIndex = songIndex.indexOf(shufflePath.indexOf(filename));
                PlayListIndex++;
            }
        } else {
            Collections.sort(songIndex);
        }
	}

	/**
	 * Both picker results carry the full path and metadata lists plus the file to start from; they
	 * replace the stored lists, rebuild the play order and start playback.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case PLAYLIST:
				if (resultCode == RESULT_OK && intent != null) {
					// A child that asks to exit makes this activity exit too, passing the request
					// up. Such a result carries no track list, so nothing is played.
					if(intent.getBooleanExtra("shouldExit", false)) {
						executeDone(true);
						break;
					}
					
					filename = intent.getStringExtra("filename");
					path = intent.getStringArrayListExtra("path");
					title = intent.getStringArrayListExtra("title");
					artist = intent.getStringArrayListExtra("artist");
					album = intent.getStringArrayListExtra("album");
					year = intent.getStringArrayListExtra("year");
					album_id = intent.getStringArrayListExtra("album_id");
					// Only this request code updates playlistID, -1 when the result carries none,
					// which decides which picker the next play tap opens.
					playlistID = intent.getLongExtra("playlistID", -1);
					
					shuffleList(path);
					PlayListAudio(path, filename);
				}
				break;
	
			// Playlist picker results leave playlistID as it was.
			case SINGLE_PLAYLIST:
				if (resultCode == RESULT_OK && intent != null) {
					filename = intent.getStringExtra("filename");
					path = intent.getStringArrayListExtra("path");
					title = intent.getStringArrayListExtra("title");
					artist = intent.getStringArrayListExtra("artist");
					album = intent.getStringArrayListExtra("album");
					year = intent.getStringArrayListExtra("year");
					album_id = intent.getStringArrayListExtra("album_id");
					
					shuffleList(path);
					PlayListAudio(path, filename);
				}
				break;
		}
	};
	
	/**
	 * Item ids 1 to 3 match the cases in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) { 	
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.all_songs_menu_text);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.playlists_menu_text);
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.exit_label);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) {
			case 1: // All Songs
				Intent allSongs = new Intent(MusicBackup.this, MusicPlayList.class);
				startActivityForResult(allSongs, PLAYLIST);
				break;
		
			case 2: // PlayLists
				Intent pList = new Intent(MusicBackup.this, BrowseMusicPlayList.class);
				// Uses the PLAYLIST request code, so its result is handled the same way as the
				// all-songs picker's.
				startActivityForResult(pList, PLAYLIST);
				break;
	
			case 3:
				executeDone(true);
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops playback, returns shouldExit in a RESULT_OK intent to the activity that started this
	 * one, and finishes.
	 */
	private void executeDone(boolean shouldExit){
		Intent resultIntent = new Intent();
		mReset();
		resultIntent.putExtra("shouldExit", shouldExit);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	/**
	 * Back goes through the exit warning instead of the default finish.
	 */
	public void onBackPressed() { 
		try{
			showExitWarning();
		} catch (Exception e) {e.printStackTrace();	}
	}
	
	/**
	 * Asks for confirmation only when a track is loaded; confirming, or having nothing loaded,
	 * stops playback and returns with shouldExit false.
	 */
	private void showExitWarning() {
		if(mp!= null && filename != null)
		{
			(new AlertDialog.Builder(context))
				.setTitle(R.string.warning_title)
				.setMessage(R.string.music_stop_warning)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d("Music", "Stop warning");
						executeDone(false);
				}})
				.setCancelable(true)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							dialog.dismiss();
						}
					}
				}).create().show();
		}
		else
			executeDone(false);
	}
	
	
	/**
	 * Saves toggles, lists and the play position. PlayListIndex is stored minus one, as the
	 * current track's position, and filename is looked up from it. When nothing has played the
	 * index is -1, the lookup at -2 throws, and the remaining keys are skipped while the
	 * superclass still saves its state.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		try {
			outState.putBoolean("isShuffleOn", isShuffleOn);
			outState.putBoolean("isMuteOn", isMuteOn);
			outState.putBoolean("isRepeatOn", isRepeatOn);
			outState.putBoolean("isLoopOn", isLoopOn);
			outState.putLong("playlistID", playlistID);
			
			if (path != null)
				outState.putStringArrayList("path", path);
			if (songIndex != null)
				outState.putIntegerArrayList("songIndex", songIndex);
			
			outState.putStringArrayList("title", title);
			outState.putStringArrayList("artist", artist);
			outState.putStringArrayList("album", album);
			outState.putStringArrayList("year", year);
			
			outState.putInt("PlayListIndex", PlayListIndex -1);
			outState.putString("filename", path.get(songIndex.get(PlayListIndex -1)));
			outState.putInt("currentPosition", mp.getCurrentPosition());
			
			// for updating meta
			outState.putStringArrayList("album_id", album_id);
			outState.putBoolean("isPaused", isPaused);
		} catch (Exception e) { e.printStackTrace(); }
			super.onSaveInstanceState(outState);
	}
	
	/**
	 * Restores the static state from the bundle, overwriting whatever the static fields still
	 * hold, and resumes the saved track.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		isShuffleOn = savedInstanceState.getBoolean("isShuffleOn");
		isRepeatOn = savedInstanceState.getBoolean("isRepeatOn");
		isLoopOn = savedInstanceState.getBoolean("isLoopOn");
		isMuteOn = savedInstanceState.getBoolean("isMuteOn");
		path = savedInstanceState.getStringArrayList("path");
		songIndex = savedInstanceState.getIntegerArrayList("songIndex");
		title = savedInstanceState.getStringArrayList("title");
		artist = savedInstanceState.getStringArrayList("artist");
		album = savedInstanceState.getStringArrayList("album");
		year = savedInstanceState.getStringArrayList("year");
		album_id = savedInstanceState.getStringArrayList("album_id");
		
		PlayListIndex = savedInstanceState.getInt("PlayListIndex");
		String filename = savedInstanceState.getString("filename");
		playlistID = savedInstanceState.getLong("playlistID");
		isPaused = savedInstanceState.getBoolean("isPaused");
		
		// A missing currentPosition defaults to -1, so continuePlaying does not start playback.
		continuePlaying(path, filename, savedInstanceState.getInt("currentPosition", -1));
	}

	/**
	 * Only logs which media or volume key arrived; it does not change playback.
	 */
	class HeadsetMusicControlReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				KeyEvent ke = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

				switch (ke.getKeyCode()) {
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					Log.d("KeyReceiver", "PREVIOUS");
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					Log.d("KeyReceiver", "VOL UP");
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					Log.d("KeyReceiver", "VOL DOWN");
					break;
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					Log.d("KeyReceiver", "PLAY PAUSE");
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					Log.d("KeyReceiver", "STOP");
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					Log.d("KeyReceiver", "NEXT");
					break;

				}
			}

		}
	}

}
