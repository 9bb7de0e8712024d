/*
 * Plays audio files from a list of paths through one static MediaPlayer that every instance of
 * this full-screen activity shares, with shuffle, loop, repeat and mute toggles. A chooser
 * activity returns the paths and parallel title, artist, album, year and album-id lists in
 * onActivityResult. shuffleList then builds songIndex, the play order, and PlayListAudio hands the
 * chosen track to PlayAudio. PlayListIndex is a cursor into songIndex kept one past the playing
 * entry, and the completion listener and the next and previous buttons all move it on that basis.
 * State is saved across recreation, and continuePlaying resumes at the saved position.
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
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class Music extends Activity implements OnClickListener {

	public static MediaPlayer mp;
	public static SeekBar seekBar;
	/**
	 * File paths of the current list; songIndex holds positions in this list, and the metadata
	 * lists below are read with those same positions.
	 */
	private static ArrayList<String> path;
	private static String filename = "";
	private static ArrayList<String> title = new ArrayList<String>();
	private static ArrayList<String> artist = new ArrayList<String>();
	private static ArrayList<String> album = new ArrayList<String>();
	private static ArrayList<String> year = new ArrayList<String>();
	private static ArrayList<String> album_id = new ArrayList<String>();
	private static TextView trackTitle, artistName, albumName, yearName;
	private static ImageView albumArt;
	private static Bitmap artwork = null;
	/**
	 * Cursor into songIndex, kept one past the entry now playing: while entry 2 plays it holds 3.
	 * A value of -1 means nothing is queued.
	 */
	private static int PlayListIndex = -1;
	/**
	 * Play order as positions into path: 0..n-1 in order, or a permutation of them when shuffle is
	 * on.
	 */
	private static ArrayList<Integer> songIndex = new ArrayList<Integer>();
	private static Context context;
	private static boolean isMuteOn, isShuffleOn, isLoopOn;
	public static boolean isRepeatOn;
	/**
	 * Obtained on the first mute toggle and reused after that.
	 */
	private static AudioManager mgr=null;
	private static String TAG = "Music";
	static long[] longBuffer = new long[1];
	
	/**
	 * Request code for choosers that return a whole list; both menu choosers use it.
	 */
	static final private int PLAYLIST = 1;
	static final private int SINGLE_PLAYLIST = 3;
	
	 private boolean isPaused;
	 
	 /**
	  * Playlist recorded from the last PLAYLIST result; -1 means none, and then Play opens the
	  * all-songs chooser.
	  */
	 private long playlistID = -1;
	 
	 private AudioManager mAudioManager;
	    private ComponentName mRemoteControlResponder;
	
	private PowerManager.WakeLock mWakeLock;
	
	// If install corrupted result is true, else false
	private boolean testIfInstallCorrupted(){ 
		// Reports true when the files directory is missing, a temp file cannot be created in it,
		// or the created file is not writable.
		File filesDir = context.getFilesDir();
		if (filesDir == null)
			return true;

		boolean corrupted;
		try {
		  File t = File.createTempFile("upd", "check", filesDir);
		  // temp file created successfully, it has to be writable
		  corrupted = !t.canWrite();
		  
		  // The probe file exists only for this check and is removed right after it.
		  t.delete();
		} catch (IOException e) {
		  return true;
		}
		return corrupted;
		}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Must come before setContentView, because Android rejects window features requested
		 // after content is set.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		    WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		 // Hardware volume keys then adjust the music stream while this activity is in front.
		 this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.audio);
		context = this;
		
		boolean ifInstallCorrupted = testIfInstallCorrupted();
		// The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
		if(ifInstallCorrupted){
			new AlertDialog.Builder(context)  
	        .setTitle(R.string.warning_title)  
	        .setMessage(R.string.manually_remove_msg)  
	        .setPositiveButton(android.R.string.ok,   
	            new DialogInterface.OnClickListener() {  
	                public void onClick(DialogInterface dialog, int which) {  
	                	finish();
	                }  
	        })  
	        .setCancelable(false)  
	        .create().show();
		}		
		
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mRemoteControlResponder = new ComponentName(getPackageName(),
                HeadsetMusicControl.class.getName());
		
		PowerManager pm = (PowerManager) getSystemService(Activity.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				getClass().getName());
		// The lock is not reference counted, so the single release in onDestroy drops it however
		// many acquires came before.
		mWakeLock.setReferenceCounted(false);
		
        if (mp == null) // Create a new MediaPlayer if it is null
            mp = new MediaPlayer();
		// Keeps the CPU running during playback after the screen turns off.
		mp.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        
		seekBar = findViewById(R.id.seekbar_Horizontal);
		// The framework does not restore progress; PlayAudio and continuePlaying set it from the
		// player instead.
		seekBar.setSaveEnabled(false);	
		
        path = null;
		filename = null;
		// Get the play list from the starting intent, if no data, mp will have no data source
		path =  getIntent().getStringArrayListExtra("path");
		filename = getIntent().getStringExtra("filename");
		
		trackTitle = findViewById(R.id.track_title);
		artistName = findViewById(R.id.artist_name);
		albumName = findViewById(R.id.album_name);
		yearName = findViewById(R.id.year_published);
		albumArt = findViewById(R.id.music_art);

		
		View repeatButton = findViewById(R.id.repeat_button);
		repeatButton.setOnClickListener(this);
		View loopButton = findViewById(R.id.loop_button);
		loopButton.setOnClickListener(this);
		View shuffleButton = findViewById(R.id.shuffle_button);
		shuffleButton.setOnClickListener(this);
		View volCtrlButton = findViewById(R.id.volcontrol_button);
		volCtrlButton.setOnClickListener(this);
		View volMuteButton = findViewById(R.id.volmute_button);
		volMuteButton.setOnClickListener(this);
		
		View prevButton = findViewById(R.id.prev_button);
		prevButton.setOnClickListener(this);
		View nextButton = findViewById(R.id.next_button);
		nextButton.setOnClickListener(this);

		View playButton = findViewById(R.id.play_button);
		playButton.setOnClickListener(this);
		View pauseButton = findViewById(R.id.pause_button);
		pauseButton.setOnClickListener(this);
		View stopButton = findViewById(R.id.stop_button);
		stopButton.setOnClickListener(this);
		 	 
		/**
		 * Seekbar change listener
		 */
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {	

			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {		
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek. Progress is in milliseconds because PlayAudio sets the
				// bar's maximum to the track duration, so dragging to 30000 seeks to 0:30.
				if (fromUser) {
					mp.seekTo(progress);
					Music.seekBar.setProgress(progress);
				}
			}
		});	
		/**
		 * Play next song after current finish
		 */
		mp.setOnCompletionListener(new OnCompletionListener() {
			
			public void onCompletion(MediaPlayer mp) {
				try{
					// A cursor of -1 means playback was stopped or never started, so a finished
					// track then starts nothing.
					if (PlayListIndex >= 0) {
						// The cursor is one past the finished entry, so it already names the next
						// one. With 4 tracks, finishing entry 1 (cursor 2) plays entry 2 and moves
						// the cursor to 3.
						if (PlayListIndex < path.size()) {
							try{
							PlayAudio(path.get(songIndex.get(PlayListIndex))); // get file_path							
							}catch (NullPointerException e) {
								e.printStackTrace();
							}
							PlayListIndex++;
						} else {
							// Past the end, loop or shuffle restarts from entry 0, reshuffling
							// first when shuffle is on. Otherwise the list is dropped and the
							// player reset.
							if (isLoopOn || isShuffleOn) {
								if (isShuffleOn) {
									shuffleOnly(path);
								}
								PlayListIndex = 0;
								try{
									PlayAudio(path.get(songIndex.get(PlayListIndex))); // get file_path
								}catch (NullPointerException e) {
									e.printStackTrace();
								}
								PlayListIndex++;

							} else {
								PlayListIndex = -1;
								path = null;
								mReset();
							}
						}
					}
				}catch (Exception e) {
					Log.d(TAG, "hi! " + e.getMessage());
				}
			}
			
		});
		
	}



		@Override
	    public void onAttachedToWindow() {
	        super.onAttachedToWindow();
	        Window window = getWindow();
	        window.setFormat(PixelFormat.RGBA_8888);
	    }
	


	/**
	 * Routes taps by view id from every button registered in onCreate.
	 */
	public void onClick(View v) {
	
		switch (v.getId())
		{
			case R.id.volmute_button:
				toggleMute(isMuteOn);
				break;
			case R.id.shuffle_button:
				toggleShuffle(isShuffleOn);
				break;
			case R.id.repeat_button:
				toggleRepeat(isRepeatOn);
				break;
			case R.id.loop_button:
				toggleLoop(isLoopOn);
				break;
			case R.id.volcontrol_button:
				Intent i = new Intent(this, VolumeControl.class);
				startActivity(i);
				break;
			case R.id.prev_button:
				
				if (path != null) {
					// The cursor is one past the playing entry, so minus 2 is the entry before it:
					// playing entry 3 gives cursor 4, so entry 2 plays and the cursor becomes 3.
					if (PlayListIndex >= 2) {
						PlayListIndex = PlayListIndex - 2;
						if (PlayListIndex >= 0 && PlayListIndex < path.size())
						{
							PlayAudio(path.get(songIndex.get(PlayListIndex))); // get file_path
							++PlayListIndex;
						}
					} else if (isLoopOn || isShuffleOn) {
						if (isShuffleOn) {
							shuffleOnly(path);
						}
						PlayListIndex = path.size()-1;
						PlayAudio(path.get(songIndex.get(PlayListIndex))); // get file_path
						++PlayListIndex;
					}else{
						Toast.makeText(context, R.string.no_track_to_play, Toast.LENGTH_SHORT)
						.show();	
					}
				}
				break;
			case R.id.play_button:
				mPlay();
				break;
			case R.id.pause_button:
				mPause();
				break;
			case R.id.stop_button:
				mStop();
				break;
			case R.id.next_button:
				if (path != null) {
					// The cursor already names the next entry. With 5 tracks, playing entry 4
					// leaves it at 5, which falls through to the wrap-around or end-of-list
					// branches. A cursor of -1 passes this check, but the inner one skips it, so
					// Next does nothing when stopped.
					if(PlayListIndex < path.size() ){						
						if(PlayListIndex>= 0)
						{
								PlayAudio(path.get(songIndex.get(PlayListIndex)));
							++PlayListIndex;
						}
					} else if (isLoopOn || isShuffleOn) {
						if (isShuffleOn) {
							shuffleOnly(path);
						}
						PlayListIndex = 0;
						PlayAudio(path.get(songIndex.get(PlayListIndex)));
						++PlayListIndex;
					} else {
						Toast.makeText(context, R.string.end_of_playlist_msg, Toast.LENGTH_SHORT)
						.show();						
					}
				}
				
				break;
		}
	}
	
	/**
	 * Each toggle receives the current flag and flips it. Here the new value is also applied to
	 * the music stream's mute state.
	 */
	private void toggleMute(boolean mute) {
		if(mgr==null)
			mgr=(AudioManager)getSystemService(AUDIO_SERVICE);
		if(mute) {
			isMuteOn = false;
			mgr.setStreamMute(AudioManager.STREAM_MUSIC, isMuteOn);
		} else {
			isMuteOn = true;
			mgr.setStreamMute(AudioManager.STREAM_MUSIC, isMuteOn);
		}
	}
	
	/**
	 * Repeat loops the current track. PlayAudio also reads this flag, because reset clears looping
	 * on every new track.
	 */
	private void toggleRepeat(boolean repeat) {
		if(repeat) {
			isRepeatOn = false;
			if (mp != null)
				mp.setLooping(isRepeatOn);
		} else {
			isRepeatOn = true;
			if (mp != null)
				mp.setLooping(isRepeatOn);
		}
	}
	
	private void toggleShuffle(boolean shuffle) {
		// Turning shuffle off sets the cursor one past the current file's position in path.
		// shuffleOnly then sorts songIndex back to 0..n-1 so that the position matches the play
		// order: playing path entry 2 leaves the cursor at 3, and a null filename gives indexOf -1
		// and cursor 0. Turning shuffle on reshuffles and moves the cursor past the loaded file in
		// the new order.
		if(shuffle) {
			isShuffleOn = false;
			if (path != null) {
				PlayListIndex = path.indexOf(filename);
				PlayListIndex++;
				shuffleOnly(path);
			}
		}else {
			isShuffleOn = true;					
			PlayListIndex = 0;
			if (path != null )
				shuffleOnly(path);
		}
	}
	
	/**
	 * Loop only changes what happens past either end of the list; it does not touch the player.
	 */
	private void toggleLoop(boolean loop) {
		if(loop) {
			isLoopOn = false;
		}else {
			isLoopOn = true;
		}
	}
	
	private void mStop() {
	    mReset();
		isPaused = false;
	}
	
	/**
	 * isPaused marks a pause the user made; mPlay and continuePlaying check it to resume or keep
	 * the pause.
	 */
	private void mPause() {
	    if (mp.isPlaying()) {
	    	mp.pause();
			isPaused = true;
	    }
	}
	
	/**
	 * When not paused, Play opens a chooser: the all-songs list if no playlist was recorded, else
	 * the recorded playlist by its id. The choice comes back through onActivityResult.
	 */
	private void mPlay() {
		if (isPaused) {
			mp.start();
			isPaused = false;
		} else {
			if (playlistID < 0) {
				Intent allSongs = new Intent(this, MusicPlayList.class);
				startActivityForResult(allSongs, PLAYLIST);
			} else {
				Intent pList = new Intent(context, SingleMusicPlayList.class);
				pList.putExtra("playlistID", playlistID);
			    startActivityForResult(pList, SINGLE_PLAYLIST);
			}
		}
	}
	
	/**
	 * Clears the loaded file and cursor so the completion listener and showExitWarning see nothing
	 * loaded. updateMeta(-1) makes every lookup fail, which shows placeholder text and the default
	 * artwork.
	 */
	private void mReset() {
        if (mp != null)
        	mp.reset(); // has to reset to play for next song
        PlayListIndex = -1; // finish one round
        filename = null;
        updateMeta(-1);
	}
	
    @Override
    protected void onResume() {
        // Media button presses go to the HeadsetMusicControl component while the activity is
        // resumed; onDestroy unregisters it.
        super.onResume();

        // Start listening for button presses
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
    }
    
    
	@Override
	public void onDestroy() {
		
		 // Stop listening for button presses
        mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
        
		// The player is static, so it is released and cleared here; the next onCreate then builds
		// a new one instead of reusing a released player.
		mp.release();
        mp = null; // To delete its reference
        mWakeLock.release();

        Log.d(TAG, "Successfully released and destroyed");
		super.onDestroy();
	}
	
	/**
	 * Static so the static PlayListAudio and the completion listener can call it. Callers advance
	 * PlayListIndex only after this returns, so the metadata comes from the entry being started.
	 */
	public static void PlayAudio(String path) {
        if(mp != null) {
            mp.reset(); // reset the MediaPlayer, has to be called before setDataSource
            seekBar.setProgress(0);
        }
        try {
        	// filename tracks the loaded path; shuffleOnly and toggleShuffle look it up to find
        	// the current entry.
        	filename = path;
        	mp.setDataSource(path);
        	mp.prepare(); // might take long! (for buffering, etc)
	        // reset cleared looping, so repeat has to be applied again for each track.
	        if (isRepeatOn) 
	        	mp.setLooping(true);
	        // The duration in milliseconds becomes the bar's range, matching the positions seekTo
	        // expects.
	        seekBar.setMax(mp.getDuration());
	        updateMeta(songIndex.get(PlayListIndex));
			// A new thread running MyRunnable is started for each track.
			Thread th = new Thread(new MyRunnable());
			th.start();
	        System.gc();
        }catch (IllegalArgumentException e) {
			e.printStackTrace();
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
        // start runs after the try block, whether or not preparing threw.
        mp.start();
	}
	
	/**
	 * Each field is set in its own try, so a missing value, a null list or an index of -1 only
	 * drops that one field to its placeholder resource.
	 */
	private static void updateMeta(int songIndex) {
		try {
			trackTitle.setText(title.get(songIndex));
		}catch (Exception e) {
			e.printStackTrace();
			trackTitle.setText(R.string._title);
		}
		try {
			artistName.setText(artist.get(songIndex));
		}catch (Exception e) {
			e.printStackTrace();	
			artistName.setText(R.string._artist);
		}
		try {
			albumName.setText(album.get(songIndex));
		}catch (Exception e) {
			e.printStackTrace();		
			albumName.setText(R.string._album);
		}
		try {
			yearName.setText(year.get(songIndex));
		}catch (Exception e) {
			e.printStackTrace();
			yearName.setText(R.string._year);
		}
		try {
			Log.d("", "update album_art");
			// Old artwork is cleared first so a failure below does not leave the previous track's
			// cover on screen.
			albumArt.setBackgroundResource(0);
			albumArt.setImageBitmap(null);
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			 // The cover is read through the media store's album-art URI with the album id
			 // appended; album id 7 gives .../albumart/7.
			 Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(album_id.get(songIndex)));
				ContentResolver res = context.getContentResolver();
				InputStream in = res.openInputStream(uri);
				
				artwork = BitmapFactory.decodeStream(in);
				// A stream that decodes to no bitmap shows the default background instead.
				if(artwork==null)
					albumArt.setBackgroundResource(R.drawable.music_bg);
					
				else
					albumArt.setImageBitmap(artwork);		
		}catch (Exception e) {
			e.printStackTrace();
			albumArt.setBackgroundResource(R.drawable.music_bg);
		}
		
		}
	
	/*
	* Play all tracks in play list
	 */
	public static void PlayListAudio(ArrayList<String> path, String filename) {
		Music.path = path;
		try{
			// The file's position in path is mapped to its place in songIndex, so shuffleList must
			// already have run. With songIndex [2,0,1] and the file at path position 0, the cursor
			// is 1; that entry plays and the cursor moves one past it.
			PlayListIndex = songIndex.indexOf(path.indexOf(filename));
		}catch (NullPointerException e) {
			e.printStackTrace();
		}catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
			PlayAudio(path.get(songIndex.get(PlayListIndex)));  // get file_path
			PlayListIndex++;
	}
	
	/**
	 * Resumes after recreation, where duration is the saved playback position in milliseconds. The
	 * file is played directly, and the cursor, saved as the current entry, is advanced back to one
	 * past it.
	 */
	public void continuePlaying(ArrayList<String> path, String filename, int duration) {
		Music.path = path;
		Music.filename = filename;
		if(duration >= 0){
			try{
				PlayAudio(filename);
				PlayListIndex++;
				mp.seekTo(duration);
				// A saved pause is applied again after the seek.
				if (isPaused)
					mp.pause();
			}catch (IllegalStateException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		// mPause acts only while the player is playing, so this has no effect when the pause above
		// already ran.
		if (isPaused)
			mPause();		
	}
	
	/**
	 *  Build the play order for path, shuffled if shuffle is on
	 */
	private ArrayList<Integer> shuffleList(ArrayList<String> shufflePath) {
		System.gc(); // Garbage Collector to release unused memory
		// Builds 0..n-1 for the list and assigns it to songIndex. With shuffle on, that same list
		// is shuffled in place, so the returned list is the play order. A null list returns null
		// and leaves songIndex unchanged.
		if (shufflePath != null) {
			ArrayList<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < shufflePath.size(); i++) {
				list.add(i);
			}

			if (isShuffleOn) {
				songIndex = list;
				shuffleOnly(shufflePath);
				
			} else
				songIndex = list;
			return list;
		}

		return null;
	}
	
	private void shuffleOnly(ArrayList<String> shufflePath) {
		// With shuffle on, songIndex is reshuffled in place and, if a file is loaded, the cursor
		// moves one past it: path [a,b,c] playing b (position 1) with new order [2,1,0] gives
		// cursor 2. With shuffle off, sorting restores 0..n-1.
		if (isShuffleOn) {

			Collections.shuffle(songIndex);
			
			if ((filename != null)) {
				PlayListIndex = songIndex.indexOf(shufflePath.indexOf(filename));
				PlayListIndex++;
			}
		} else
			Collections.sort(songIndex); // Ascending order

	}
	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent intent) {	 
    // Both chooser results replace the path and metadata lists together. shuffleList must run
    // before PlayListAudio, which looks the file up in the new songIndex.
    switch (requestCode) {
    case PLAYLIST:
    	
    	if (resultCode == Activity.RESULT_OK) {
    			
    		if (intent != null) {
	    					
	    		// A chooser can ask the whole app to close; executeDone passes that back to this
	    		// activity's caller. Such a result carries no track list, so nothing is played.
	    		boolean shouldExit = intent.getBooleanExtra("shouldExit", false);
	    		if (shouldExit) {
	    			executeDone(shouldExit);
	    			break;
	    		}

	    		// Get data from Intent
	    		filename = intent.getStringExtra("filename");
	    		path = intent.getStringArrayListExtra("path");
	    		title = intent.getStringArrayListExtra("title");
	    		artist = intent.getStringArrayListExtra("artist");
	    		album = intent.getStringArrayListExtra("album");
	    		year = intent.getStringArrayListExtra("year");
	    		album_id = intent.getStringArrayListExtra("album_id");
	    		// Only this branch records the playlist id. A missing extra gives -1, which sends
	    		// the next Play to the all-songs chooser.
	    		playlistID = intent.getLongExtra("playlistID", -1);
	    		shuffleList(path);
	    		PlayListAudio(path, filename);
		    		
    		} 		
    		
    	}
		break;
    // Single-playlist results leave playlistID unchanged, so Play keeps reopening that playlist.
    case SINGLE_PLAYLIST:
    	
    	if (resultCode == Activity.RESULT_OK) {
    		if (intent != null) {
	    		// Get data from Intent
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
    	}
    	
		break;
	 }		   
	}

	/*
	 * For option menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 3 match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.all_songs_menu_text);		
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.playlists_menu_text);	
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.exit_label);	
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item 	) {
		switch (item.getItemId()) 
		{ 
	        case 1: 
	        	
				Intent allSongs = new Intent(this, MusicPlayList.class);
				startActivityForResult(allSongs, PLAYLIST);	 
	           break; 
	        case 2: 
				Intent pList = new Intent(this, BrowseMusicPlayList.class);
				// The playlist browser uses the PLAYLIST request code, so its result is handled
				// like the all-songs list and may set playlistID.
				startActivityForResult(pList, PLAYLIST);
	           break; 
	        case 3:           	 
	            // Exit asks the caller to close too, through the shouldExit result.
	            executeDone(true);
	            finish();
	            break;
		}


		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stops playback, returns RESULT_OK with shouldExit to the activity that started this one, and
	 * closes.
	 */
	private void executeDone(boolean exit) {
		Intent resultIntent = new Intent();		      
		  mReset();
		  resultIntent.putExtra("shouldExit", exit);
		  setResult(Activity.RESULT_OK, resultIntent);
		  finish();
	}


	@Override
	public void onBackPressed() {

		// Back never calls the superclass; closing always goes through executeDone so the caller
		// gets a result.
		try {
			showExitWarning();
        }catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showExitWarning(){
		// A loaded file means something may be playing, so the user confirms first. Yes stops and
		// closes without asking the caller to exit; No only dismisses.
		if (mp != null && filename != null ) {
			new AlertDialog.Builder(context)
			.setTitle(R.string.warning_title)
			.setMessage(R.string.music_stop_warning)
			.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d("Music", "Stop warning");
							executeDone(false);
						}
					})
			.setCancelable(true)
			.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_NEGATIVE){
								dialog.dismiss();
							}
						}
					}).create().show();
		} else {
			executeDone(false);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		// All values are written in one try, so the first failure skips every later put. With
		// nothing playing the cursor is -1, songIndex.get(-2) throws, and the position, album ids
		// and pause flag are not saved.
		try {
			savedInstanceState.putBoolean("isShuffleOn", isShuffleOn);
			savedInstanceState.putBoolean("isMuteOn", isMuteOn);
			savedInstanceState.putBoolean("isRepeatOn", isRepeatOn);
			savedInstanceState.putBoolean("isLoopOn", isLoopOn);
			savedInstanceState.putLong("playlistID", playlistID);
			if (path != null)
				savedInstanceState.putStringArrayList("path", path);
			if (songIndex != null)
				savedInstanceState.putIntegerArrayList("songIndex", songIndex);
			savedInstanceState.putStringArrayList("title", title);
			savedInstanceState.putStringArrayList("artist", artist);
			savedInstanceState.putStringArrayList("album", album);
			savedInstanceState.putStringArrayList("year", year);
			// The cursor minus one is the entry now playing; continuePlaying adds the one back
			// after restoring.
			savedInstanceState.putInt("PlayListIndex", PlayListIndex - 1);
			savedInstanceState.putString("filename",  path.get(songIndex.get(PlayListIndex - 1)));
            savedInstanceState.putInt("currentPosition", mp.getCurrentPosition());
            savedInstanceState.putStringArrayList("album_id", album_id);
			savedInstanceState.putBoolean("isPaused", isPaused);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
        // This bundle has also been passed to onCreate.
        
        super.onSaveInstanceState(savedInstanceState);
    }
	
	@Override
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
	    		// This local shadows the static field; continuePlaying assigns it back.
	    		String filename = savedInstanceState.getString("filename");
	    		playlistID = savedInstanceState.getLong("playlistID");
				isPaused = savedInstanceState.getBoolean("isPaused");
	            // A missing position reads as 0, so playback then starts from the beginning of the
	            // saved file.
	            continuePlaying(path, filename, savedInstanceState.getInt("currentPosition"));
	}
	
	
    /**
     * Reads the key event from a media-button broadcast and only logs which key it was; no
     * playback command is issued.
     */
    class HeadsetMusicControlReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

                KeyEvent ke = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                
                switch (ke.getKeyCode()) {
                // Headset hook and play/pause share one branch.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Log.d("KeyReceiver", "PLAY PAUSE");
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Log.d("KeyReceiver", "NEXT");
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:                
                    Log.d("KeyReceiver", "VOL DOWN");
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    Log.d("KeyReceiver", "VOL UP");
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Log.d("KeyReceiver", "PREVIOUS");
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Log.d("KeyReceiver", "STOP");
                    break;
                default:
                    break;
            }
            
            }
        }
        
    }

}
