/*
 * Shows the songs of one media-store playlist, chosen by the "playlistID" intent extra, as a title
 * and artist list, and hands a picked song back to the calling activity. onCreate reads the extras
 * and calls init_phone_music_grid, which queries the playlist members, copies path, title, artist,
 * album, year and album id into parallel lists, and binds the same cursor to the list view. Clicks
 * and context-menu actions move that shared cursor to the list position and read from it, so
 * cursor order must match list order. A pick, here or from the All Songs screen, ends the activity
 * through executeDone; removals and Easy Insert additions reload the cursor and lists.
 */
package com.zenvino.androidmediaplayer;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class SingleMusicPlayList extends ListActivity implements
		View.OnCreateContextMenuListener, MusicUtils.Defs {
	// Menu
	private final static int PLAY = 3;
	private final static int REMOVE = 4;
	/**
	 * ADD_SONGS and ALL_SONGS are both menu item ids and startActivityForResult request codes that
	 * onActivityResult switches on; onContextItemSelected also handles literal ids 1 and 2, so
	 * these values must stay distinct from them.
	 */
	private final static int ADD_SONGS = 5;
	private final static int ALL_SONGS = 6;

	/**
	 * Playlist member row _ID of the long-pressed song, set in onCreateContextMenu and deleted by
	 * REMOVE.
	 */
	private long removeId;
	// selected for context menu
	private long mSelectedId;
	/**
	 * List position of the long-pressed row; PLAY moves musicCursor back to it, since the cursor
	 * may have moved since the menu opened.
	 */
	private int mSelectedPosition;
	/**
	 * Stays -1 when the starting intent carries no "playlistID" extra.
	 */
	private long playlistID;
	private static String TAG = "SingleMusicPlayList";

	private Context context;

	/**
	 * Parallel lists: index i of each describes cursor row i, and all six are passed whole to the
	 * caller with the chosen file name.
	 */
	private ArrayList<String> path = new ArrayList<String>();
	private ArrayList<String> title = new ArrayList<String>();
	private ArrayList<String> artist = new ArrayList<String>();
	private ArrayList<String> album = new ArrayList<String>();
	private ArrayList<String> year = new ArrayList<String>();
	private ArrayList<String> album_id = new ArrayList<String>();

	/**
	 * Shared by the adapter and every handler; replaced on each reload and closed in onDestroy.
	 */
	private Cursor musicCursor;
	private int music_column_index;
	private ListView musicList;
	/**
	 * Built once, so every reload repeats the same playlist query.
	 */
	private CursorLoader loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.playlist);
		context = this;

		Intent mIntent = getIntent();
		playlistID = mIntent.getLongExtra("playlistID", -1);
		String playlistName = mIntent.getStringExtra("playlistName");

		setTitle(playlistName);

		// A null cursor from the query makes the first cursor call throw NullPointerException,
		// which ends the activity instead of showing an empty list.
		try {
			init_phone_music_grid();
		} catch (NullPointerException e) {
			e.printStackTrace();
			finish();
		}
	}

	private void init_phone_music_grid() {
		System.gc();
		String[] proj = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.YEAR,
				MediaStore.Audio.Media.ALBUM_ID, MediaStore.MediaColumns.SIZE,
				MediaStore.Audio.Playlists.Members.AUDIO_ID };

		// The old cursor is closed before the new one is loaded; setListAdapter below swaps the
		// adapter onto the new cursor.
		if (musicCursor != null) {
			musicCursor.close();
		}
		musicCursor = null;

		if (loader == null) {
			// Only rows with IS_MUSIC non-zero, sorted by title ignoring case; this order defines
			// list positions.
			loader = new CursorLoader(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistID), proj,
					MediaStore.Audio.Media.IS_MUSIC + " != 0 ", null,
					MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");

		}

		if (musicCursor == null) {
			// loadInBackground is called directly, so the query runs on the calling thread.
			musicCursor = loader.loadInBackground();
		}

		// start the song lists afresh so a reload does not duplicate entries
		path.clear();
		title.clear();
		artist.clear();
		album.clear();
		year.clear();
		album_id.clear();

		// For an empty playlist moveToFirst fails, isAfterLast is already true, the loop is
		// skipped and the lists stay empty.
		musicCursor.moveToFirst();
		while (!musicCursor.isAfterLast()) {
			path.add(musicCursor.getString(musicCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
			title.add(musicCursor.getString(musicCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
			artist.add(musicCursor.getString(musicCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
			album.add(musicCursor.getString(musicCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
			year.add(musicCursor.getString(musicCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)));
			album_id.add(musicCursor.getString(musicCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));

			musicCursor.moveToNext();
		}

		// The projection includes _ID, which SimpleCursorAdapter needs as the row id column.
		ListAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item,
				musicCursor, new String[] { MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ARTIST }, new int[] {
						R.id.music_title, R.id.music_artist });

		setListAdapter(adapter);

		musicList = getListView();
		musicList.setOnItemClickListener(musicgridlistener);
		musicList.setOnCreateContextMenuListener(this);

	}

	// remove from playlist
	private void removePlaylistItem(long pListId, long songId) {
		// Appending the member row id to the playlist's members URI deletes only that membership
		// row, not the audio file.
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
				pListId);
		getContentResolver().delete(ContentUris.withAppendedId(uri, songId),
				null, null);
	}

	private AdapterView.OnItemClickListener musicgridlistener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			System.gc();
			// The clicked position is used directly as a cursor position, because the adapter
			// shows this same cursor.
			music_column_index = musicCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			musicCursor.moveToPosition(position);
			String filename = musicCursor.getString(music_column_index);

			executeDone(filename, path, title, artist, album, year, album_id);
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		// new playlist created
		case 1:
			// Request 1 comes from CreatePlaylist: the last path segment of the returned URI is
			// parsed as the new playlist id, e.g. a URI ending in 12 gives 12, and mSelectedId is
			// added to it.
			if (resultCode == RESULT_OK) {
				Uri uri = intent.getData();
				if (uri != null) {
					long[] list = new long[] { mSelectedId };
					int plid = Integer.parseInt(uri.getLastPathSegment());
					MusicUtils.addToPlaylist(this, list, plid);
				}
			}
			break;
		case ADD_SONGS:
			// After Easy Insert the grid is reloaded so new members appear; a missing count extra
			// gives -1 and no toast.
			if (resultCode == RESULT_OK && intent!=null) {
				init_phone_music_grid();
				int ttlAddedSongs = intent.getIntExtra("ttlAddedSongs", -1);
				if(ttlAddedSongs > 0)
					Toast.makeText(context, "Total " + ttlAddedSongs + " song(s) added", Toast.LENGTH_SHORT).show();
			}
			break;
		case ALL_SONGS:
			if(resultCode == RESULT_OK){
				// The selection made in MusicPlayList is forwarded unchanged; these locals shadow
				// the fields, so this playlist's lists are not sent.
				String filename = intent.getStringExtra("filename");
				ArrayList<String> path = intent.getStringArrayListExtra("path");
				ArrayList<String> title = intent.getStringArrayListExtra("title");
				ArrayList<String> artist = intent.getStringArrayListExtra("artist");
				ArrayList<String> album = intent.getStringArrayListExtra("album");
				ArrayList<String> album_id = intent.getStringArrayListExtra("album_id");
				ArrayList<String> year = intent.getStringArrayListExtra("year");
				
				
				executeDone(filename, path, title, artist, album, year, album_id);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// play selected song
		case PLAY:
			// Repositions to the row chosen when the menu opened.
			musicCursor.moveToPosition(mSelectedPosition);
			String filename = musicCursor.getString(musicCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

			executeDone(filename, path, title, artist, album, year, album_id);

			return true;
		// create new playlist
		case 1:
			// The new playlist's id comes back in onActivityResult under request code 1.
			Intent intent = new Intent();
			intent.setClass(this, CreatePlaylist.class);
			startActivityForResult(intent, 1);
			return true;
		// add song to playlist
		case 2:
			long[] list = new long[] { mSelectedId };
			// The playlist menu item's intent carries the target id; a missing extra gives 0.
			long playlist = item.getIntent().getLongExtra("playlist", 0);
			MusicUtils.addToPlaylist(this, list, playlist);
			return true;
		// remove song from playlist
		case REMOVE:
			{
				// Removal uses the member _ID (removeId), not the audio id, then reloads so cursor
				// and lists stay in step.
				removePlaylistItem(playlistID, removeId);
				// The cursor and the parallel lists are read again together.
				init_phone_music_grid();
			}
			return true;
		// opens song list
		case ADD_SONGS:
		{
			// This case has no return, so after starting Easy Insert control reaches the super
			// call below.
			Intent easyInsertIntent = new Intent(context, EasyInsert.class);
			easyInsertIntent.putExtra("playlistID", playlistID);
			startActivityForResult(easyInsertIntent, ADD_SONGS);
		}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ALL_SONGS, 0, "All Songs");
		menu.add(0, ADD_SONGS, 0, "Easy Insert");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ALL_SONGS:
			// The pick made there comes back under ALL_SONGS and is passed on as if chosen here.
			Intent allSongs = new Intent(this, MusicPlayList.class);
			startActivityForResult(allSongs, ALL_SONGS);
			break;
		
		case ADD_SONGS:
			Intent easyInsertIntent = new Intent(context, EasyInsert.class);
			easyInsertIntent.putExtra("playlistID", playlistID);
			startActivityForResult(easyInsertIntent, ADD_SONGS);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfoIn) {
		menu.add(0, PLAY, 0, R.string.play_selected);
		SubMenu sub = menu.addSubMenu(0, 0, 0,
				R.string.add_to_playlist);
		MusicUtils.makePlaylistMenu(this, sub);

		menu.add(0, REMOVE, 0, R.string.remove_from_playlist);

		menu.add(0, ADD_SONGS, 0, R.string.easy_insert);
		// The cast relies on the menu being opened from an adapter view, as registered in
		// init_phone_music_grid.
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		mSelectedPosition = mi.position;
		musicCursor.moveToPosition(mSelectedPosition);

		// playlist member _ID, used to remove the song
		removeId = musicCursor
				.getLong(musicCursor
						.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members._ID));

		try {

			// The audio id is preferred; if the column is missing, the adapter row id from the
			// menu info is used instead.
			int id_idx = musicCursor
					.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
			mSelectedId = musicCursor.getLong(id_idx);
			Log.d(TAG, "in selection try. selectedID is = " + mSelectedId);
		} catch (IllegalArgumentException ex) {
			mSelectedId = mi.id;
			Log.d(TAG, "in selection catch. selectedID is = " + mSelectedId
					+ " msg: " + ex.getMessage());
		}
	}

	/**
	 * Puts the file name and lists into the result intent and finishes; the caller reads them in
	 * its onActivityResult.
	 */
	private void executeDone(String filename, ArrayList<String> path,
							 ArrayList<String> title, ArrayList<String> artist, ArrayList<String> album,
								ArrayList<String> year, ArrayList<String> album_id) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("filename", filename);
		resultIntent.putExtra("path", path);
		resultIntent.putExtra("title", title);
		resultIntent.putExtra("artist", artist);
		resultIntent.putExtra("album", album);
		resultIntent.putExtra("year", year);
		resultIntent.putExtra("album_id", album_id);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Returns only a shouldExit flag with RESULT_OK, then finishes.
	 */
	private void executeDone(boolean shouldExit) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("shouldExit", shouldExit);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	@Override
	public void onDestroy(){
		// Closing here releases the cursor the adapter was still using; nulling it keeps a second
		// close from running.
		if(musicCursor != null){
			musicCursor.close();
			musicCursor = null;
		}
		
		super.onDestroy();
	}
}
