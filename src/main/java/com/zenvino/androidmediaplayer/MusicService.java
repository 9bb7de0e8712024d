/*
 * An Activity that plays audio files from a list of paths through one static MediaPlayer, with
 * shuffle, loop, repeat and mute toggles and views showing the current track's metadata and album
 * art. Play order is kept in songIndex, an ordering of positions in path, and PlayListIndex points
 * into songIndex just past the playing track. The completion listener uses it to start the next
 * track, wrapping when loop or shuffle is on and resetting otherwise. PlayAudio prepares and
 * starts one file, sizes the seek bar, refreshes metadata through updateMeta and starts a progress
 * thread. Because the static methods write to views bound in onCreate, onCreate must run before
 * them. Playback state is saved to the Bundle, and continuePlaying resumes from the saved
 * position.
 */
package com.zenvino.androidmediaplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class MusicService extends Activity
{
	/**
	 * Set in onCreate; updateMeta uses it for the content resolver, so album art loading needs
	 * onCreate to have run.
	 */
	private static Context context;

	/**
	 * Shared by every instance: onCreate reuses an existing player, and onDestroy releases it and
	 * sets it to null so the next onCreate builds a new one.
	 */
	public static MediaPlayer mp;
	private static boolean	isShuffleOn;
	private static boolean	isMuteOn;
	public static boolean	isRepeatOn;
	private static boolean	isLoopOn;
	
	private AudioManager mAudioManager;
	private ComponentName mRemoteControlResponder;
	private static AudioManager mgr;

	private PowerManager.WakeLock mWakeLock;
	
	private boolean isPaused;

	private long	playlistID	= -1;

	private static String filename = "";

	public static SeekBar seekBar;

	/**
	 * File paths of the current list; songIndex entries are positions in this list.
	 */
	private static ArrayList<String> path;

	/**
	 * These metadata lists are indexed by path position; updateMeta shows a default string for any
	 * index outside them.
	 */
	private static ArrayList<String>	title		= new ArrayList<String>();
	private static ArrayList<String>	artist		= new ArrayList<String>();
	private static ArrayList<String>	album		= new ArrayList<String>();
	private static ArrayList<String>	year		= new ArrayList<String>();
	private static ArrayList<String> album_id 		= new ArrayList<String>();

	/**
	 * Position in songIndex of the next track to play, or -1 when no list is playing; after the
	 * track at position 2 starts, it becomes 3.
	 */
	private static int							PlayListIndex	= -1;
	/**
	 * Play order: a permutation of 0..path.size()-1, sorted when shuffle is off.
	 */
	private static ArrayList<Integer>	songIndex		= new ArrayList<Integer>();

	private static final int				PLAYLIST		= 1;
	private static final int				SINGLE_PLAYLIST			= 3;

	private static TextView					trackTitle;
	private static TextView					artistName;
	private static TextView						albumName;
	private static TextView						yearName;
	private static ImageView						albumArt;

	private static String	TAG	= "Music";

	static long[] id = new long[1];

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		setContentView( R.layout.audio );
		context = this;
		// updateMeta and PlayAudio write to these static views.
		seekBar = findViewById( R.id.seekbar_Horizontal );
		trackTitle = findViewById( R.id.track_title );
		artistName = findViewById( R.id.artist_name );
		albumName = findViewById( R.id.album_name );
		yearName = findViewById( R.id.year_published );
		albumArt = findViewById( R.id.music_art );
		
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mRemoteControlResponder = new ComponentName(getPackageName(),
		    HeadsetMusicControl.class.getName());
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
		    .getName());
		// Not reference counted, so the single release in onDestroy undoes any number of acquires.
		mWakeLock.setReferenceCounted(false);

		if( mp == null )
			mp = new MediaPlayer();
		mp.setWakeMode( context, PowerManager.PARTIAL_WAKE_LOCK );
		path = null;
		filename = null;
		// Either extra may be absent, leaving the field null.
		path = getIntent().getStringArrayListExtra("path");
		filename = getIntent().getStringExtra("filename");
		
		mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
		{

			@Override
			public void onCompletion( MediaPlayer mp )
			{
				try
				{
					// Example with three tracks: at index 3 the list is finished; with loop on, it
					// wraps to 0, plays songIndex[0], and the index becomes 1.
					if( PlayListIndex >= 0 )
					{
						if( PlayListIndex < path.size() )
						{
							try
							{
								// PlayAudio runs before the increment because it reads
								// songIndex.get(PlayListIndex) to choose the metadata to show.
								PlayAudio( path.get( songIndex.get( PlayListIndex ) ) );
							}
							catch( NullPointerException e )
							{
								e.printStackTrace();
							}
							PlayListIndex++;
						}
						else
						{
							if( isLoopOn || isShuffleOn )
							{
								if( isShuffleOn )
								{
									shuffleOnly( path );
								}
								// shuffleOnly may have set PlayListIndex from filename; this
								// resets it so the new order starts from its first entry.
								PlayListIndex = 0;
								try
								{
									PlayAudio( path.get( songIndex.get( PlayListIndex ) ) );
								}
								catch( NullPointerException e )
								{
									e.printStackTrace();
								}
								PlayListIndex++;
							}
							else
							{
								// With neither loop nor shuffle on, playback ends and the list is
								// dropped.
								PlayListIndex = -1;
								path = null;
								mReset();
							}
						}
					}
				}
				catch( Exception e )
				{
					Log.d( TAG, "hi! " + e.getMessage() );
				}
			}
		} );
		
		
	}
	
	@Override
	public void onAttachedToWindow()
	{
	    super.onAttachedToWindow();
	    this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Takes the current state and flips it: passing true unmutes the music stream, false mutes it.
	 */
	private void toggleMute( boolean isMute )
	{
		if( mgr == null ) mgr = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
		if( isMute )
		{
			
			isMuteOn = false;
			mgr.setStreamMute( AudioManager.STREAM_MUSIC, isMuteOn );
		}
		else
		{
			
			isMuteOn = true;
			mgr.setStreamMute( AudioManager.STREAM_MUSIC, isMuteOn );
		}
	}
	
	/**
	 * Flips repeat like toggleMute and applies it to the current player; PlayAudio sets looping on
	 * each new track while repeat is on.
	 */
	private void toggleRepeat( boolean isRepeating )
	{
		if( isRepeating )
		{
			isRepeatOn = false;
			if( mp != null )
			mp.setLooping( isRepeatOn );
		}
		else
		{
			isRepeatOn = true;
			if( mp != null )
			mp.setLooping( isRepeatOn );
		}
	}

	/**
	 * Turning shuffle off sets the next index to the track after the current one in path order
	 * (path index 4 gives 5), then sorts songIndex back to that order. Turning it on shuffles and,
	 * when a file is playing, points just past it in the new order.
	 */
	private void toggleShuffle( boolean isShuffling )
	{
		if( isShuffling )
		{
			isShuffleOn = false;
			if( path != null )
			{
				PlayListIndex = path.indexOf( filename ) + 1;
				shuffleOnly( path );
			}
		}
		else
		{
			isShuffleOn = true;
			PlayListIndex = 0;
			if( path != null )
				shuffleOnly( path );
		}
	}

	private void toggleLoop( boolean isLooping )
	{
		if( isLooping )
		{
			isLoopOn = false;
		}
		else
		{
			isLoopOn = true;
		}
	}

	private void mStop()
	{
		mReset();
		isPaused = false;
	}

	/**
	 * isPaused is set only when this call actually paused playback, which lets mPlay resume rather
	 * than open a list.
	 */
	private void mPause()
	{
		if( mp.isPlaying() )
		{
			mp.pause();
			isPaused = true;
		}
	}

	/**
	 * Resumes a pause made by mPause. Otherwise it opens a list picker for a result: all songs
	 * when no playlist is selected, else the chosen playlist.
	 */
	private void mPlay()
	{
		
		
		if( isPaused )
		{
			mp.start();
			isPaused = false;
		}
		else if( playlistID < 0 )
		{
			Intent allSongs = new Intent( this, MusicPlayList.class );
			startActivityForResult( allSongs, PLAYLIST );
		}
		else
		{
			Intent pList = new Intent( context, SingleMusicPlayList.class );
			pList.putExtra( "playlistID", playlistID );
			startActivityForResult( pList, SINGLE_PLAYLIST );
		}
	}
	
	/**
	 * updateMeta(-1) makes every list lookup fail, so each view shows its default text and the
	 * background image.
	 */
	private void mReset()
	{
		if( mp != null )
			mp.reset();
		PlayListIndex = -1;
		filename = null;
		updateMeta( -1 );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered on each resume and unregistered in onDestroy.
		mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
	}

	@Override
	public void onDestroy()
	{
		mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);

		mp.release();
		mp = null;

		mWakeLock.release();
	
		Log.d( TAG, "Successfully released and destroyed" );
		super.onDestroy();
	}

	/**
	 * Only logs the name of a recognised media key; it starts no playback action.
	 */
	class HeadsetMusicControlReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			if( Intent.ACTION_MEDIA_BUTTON.equals( intent.getAction() ) )
			{
				KeyEvent	ke		= (KeyEvent) intent.getExtras().get(
																	Intent.EXTRA_KEY_EVENT );
				String		log		= null;
				switch( ke.getKeyCode() )
				{
					case KeyEvent.KEYCODE_VOLUME_UP:
						log = "VOL UP";
						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						log = "VOL DOWN";
						break;
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						log = "PLAY PAUSE";
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						log = "PREVIOUS";
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						log = "NEXT";
						break;
					case KeyEvent.KEYCODE_MEDIA_STOP:
						log = "STOP";
						break;
				}
				if( log != null )
				{
					Log.d( "KeyReceiver", log );
				}
			}
		}
	}

	/**
	 * Resets the player, prepares the file synchronously, sizes the seek bar, shows metadata,
	 * starts a progress thread, then plays. On an I/O, argument or state error it returns without
	 * starting. A PlayListIndex outside songIndex throws out of the method before start.
	 */
	public static void PlayAudio(String path)
	{
		
		if( mp != null )
		{
			mp.reset();
			seekBar.setProgress( 0 );
		}
		try
		{
			// Set before loading so shuffle toggles can find the current track even if prepare
			// fails.
			filename = path;
			mp.setDataSource( path );
			mp.prepare();
			
			if( isRepeatOn )
			{
				mp.setLooping( true );
			}
			// The duration is in milliseconds, the same unit as the positions used for progress.
			seekBar.setMax( mp.getDuration() );
			updateMeta( songIndex.get( PlayListIndex ) );

			Thread th = new Thread( new MyRunnable() );
			th.start();
			System.gc();
		}
		catch( IllegalArgumentException e )
		{
			e.printStackTrace();
			return;
		}
		catch( IllegalStateException e )
		{
			e.printStackTrace();
			return;
		}
		catch( IOException e )
		{
			e.printStackTrace();
			return;
		}

		mp.start();
		

	}

	/**
	 * Each field has its own try, so one missing entry falls back to its default without affecting
	 * the others.
	 */
	private static void updateMeta( int songIndex )
	{
		
		try
		{
			trackTitle.setText( title.get( songIndex ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			trackTitle.setText( R.string._title );
		}
		try
		{
			artistName.setText( artist.get( songIndex ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			artistName.setText( R.string._artist );
		}
		try
		{
			albumName.setText( album.get( songIndex ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			albumName.setText( R.string._album );
		}
		try
		{
			yearName.setText( year.get( songIndex ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			yearName.setText( R.string._year );
		}

		try
		{
			Log.d("", "update album_art");
			// Clears the previous track's art before loading the new one.
			albumArt.setBackgroundResource( 0 );
			albumArt.setImageBitmap( null );
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			// The album id string is appended to the album-art content URI; a non-numeric or
			// missing id ends in the default background.
			Uri uri=ContentUris.withAppendedId(sArtworkUri, Long.parseLong( album_id.get( songIndex ) ));
			
			ContentResolver res = context.getContentResolver();
			InputStream in = res.openInputStream(uri);

			artwork = BitmapFactory.decodeStream(in);
			in.close();

			if (artwork != null){
				albumArt.setImageBitmap( artwork );
			}
			else{
				albumArt.setBackgroundResource( R.drawable.music_bg );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			albumArt.setBackgroundResource( R.drawable.music_bg );
		}
		
	}

	private static Bitmap	artwork;
	
	/**
	 * Example: path [a,b,c], shuffle off, filename b gives songIndex [0,1,2] and index 1, so b
	 * plays and the index becomes 2. A filename not in path gives -1, and songIndex.get(-1)
	 * throws.
	 */
	public static void PlayListAudio( ArrayList<String> path, String filename )
	{
		MusicService.path = path;
		// Fills songIndex with the play order of the new path before the lookup.
		shuffleList( path );
		try
		{
			// Overrides the value set by shuffleOnly with the position of the file itself, since
			// PlayAudio needs it for metadata before the increment.
			PlayListIndex = songIndex.indexOf( path.indexOf( filename ) );
		}
		catch( NullPointerException e )
		{
			e.printStackTrace();
		}
		catch( ArrayIndexOutOfBoundsException e )
		{
			e.printStackTrace();
		}
		PlayAudio( path.get( songIndex.get( PlayListIndex ) ) );
		PlayListIndex++;
	}

	/**
	 * Restarts the saved file and seeks to the saved time in milliseconds; a negative time skips
	 * playback. The saved index is one less than the live one, and the increment restores it.
	 */
	public void continuePlaying(ArrayList<String> path, String filename, int duration)
	{
		MusicService.path = path;
		MusicService.filename = filename;
		if( duration >= 0 )
		{
			try
			{
				PlayAudio( filename );
				PlayListIndex++;
				mp.seekTo( duration );
	
				if( isPaused )
					mp.pause();
			}
			catch( IllegalStateException e )
			{
				e.printStackTrace();
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		
		if( isPaused )
		{
			mPause();
		}
		
	}

	/**
	 * Replaces songIndex with 0..n-1, shuffled when shuffle is on; a null list returns null and
	 * leaves songIndex unchanged.
	 */
	private static ArrayList<Integer> shuffleList( ArrayList<String> shufflePath )
	{
		System.gc();
		if( shufflePath != null )
		{
			ArrayList<Integer> list = new ArrayList<Integer>();
			for( int i = 0; i < shufflePath.size(); i++ )
			{
				list.add( i );
			}

			if( isShuffleOn )
			{
				songIndex = list;
				shuffleOnly( shufflePath );
				return songIndex;
			}
			else
			{
				songIndex = list;
				return songIndex;
			}
		}
		return null;
	}

	/**
	 * The +1 leaves PlayListIndex just past the playing file, so the completion listener continues
	 * after it in the shuffled order.
	 */
	private static void shuffleOnly( ArrayList<String> shufflePath )
	{
		if( isShuffleOn )
		{
			Collections.shuffle( songIndex );
			if( filename != null )
			{
				PlayListIndex = songIndex.indexOf( shufflePath.indexOf( filename ) );
				PlayListIndex++;
			}
		}
		else
		{
			Collections.sort( songIndex );
		}
	}
	
	/**
	 * Stops playback, then returns shouldExit to the calling activity and closes.
	 */
	private void executeDone( boolean shouldExit )
	{
		Intent resultIntent = new Intent();
		mReset();
		resultIntent.putExtra( "shouldExit", shouldExit );
		setResult( RESULT_OK, resultIntent );
		finish();
	}
	
	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		try
		{
			outState.putBoolean( "isShuffleOn", isShuffleOn );
			outState.putBoolean( "isMuteOn", isMuteOn );
			outState.putBoolean( "isRepeatOn", isRepeatOn );
			outState.putBoolean( "isLoopOn", isLoopOn );
			outState.putLong( "playlistID", playlistID );
	
			if( path != null )
				outState.putStringArrayList( "path", path );
			if( songIndex != null )
				outState.putIntegerArrayList( "songIndex", songIndex );
	
			outState.putStringArrayList( "title", title );
			outState.putStringArrayList( "artist", artist );
			outState.putStringArrayList( "album", album );
			outState.putStringArrayList( "year", year );
	
			// Stores the songIndex position of the playing track, so restore can show its
			// metadata. If any step throws, the remaining keys are skipped but super still runs.
			outState.putInt( "PlayListIndex", PlayListIndex - 1 );
			outState.putString( "filename", path.get( songIndex.get( PlayListIndex - 1 ) ) );
	
			outState.putInt( "currentPosition", mp.getCurrentPosition() );
			outState.putStringArrayList( "album_id", album_id );
			
			outState.putBoolean( "isPaused", isPaused );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		super.onSaveInstanceState( outState );
	}
	
	/**
	 * Restores the toggles, lists and index, then resumes through continuePlaying; a missing
	 * position key defaults to -1, which skips playback.
	 */
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
		isShuffleOn = savedInstanceState.getBoolean( "isShuffleOn" );
		isRepeatOn = savedInstanceState.getBoolean( "isRepeatOn" );
		isLoopOn = savedInstanceState.getBoolean( "isLoopOn" );
		isMuteOn = savedInstanceState.getBoolean( "isMuteOn" );

		path = savedInstanceState.getStringArrayList( "path" );
		songIndex = savedInstanceState.getIntegerArrayList( "songIndex" );

		// Each list becomes the Bundle's list, or null when its key was not saved.
		title = savedInstanceState.getStringArrayList( "title" );
		artist = savedInstanceState.getStringArrayList( "artist" );
		album = savedInstanceState.getStringArrayList( "album" );
		year = savedInstanceState.getStringArrayList( "year" );
		album_id = savedInstanceState.getStringArrayList( "album_id" );

		PlayListIndex = savedInstanceState.getInt( "PlayListIndex" );
		String filename = savedInstanceState.getString( "filename" );

		playlistID = savedInstanceState.getLong( "playlistID" );
		
		isPaused = savedInstanceState.getBoolean( "isPaused" );

		continuePlaying( path, filename, savedInstanceState.getInt( "currentPosition", -1 ) );
	}
}
