/*
 * Shows the stored radio channels, sorted by name, in a list, and hands the chosen channel back to
 * the calling activity. loadChannels queries the channel provider and binds the rows to the list.
 * A tap or the "play selected" context item moves the shared cursor to the row and returns the
 * channel's name and link as the "channel" and "url" extras with RESULT_OK. The context menu's
 * remove item deletes the row and rebuilds the list. onCreateContextMenu must run before
 * onContextItemSelected, because it records the row position and _id that the later handler reads.
 */
package com.zenvino.androidmediaplayer;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class LiveRadioChannelList extends ListActivity implements
		View.OnCreateContextMenuListener, MusicUtils.Defs {

	private Cursor cursor;
	private int linkColumnIndex;
	private static String sortOrder = "channel ASC";
	private ListView listView;
	private long selectedId;
	private int selectedPosition;
	private long audioId;
	private final int saveLinkMenuId = 5;
	private final int loadSuggestedMenuId = 6;
	private Context context;

	/**
	 * Returns the _id of the first row whose link equals the argument, or -1 when no row matches
	 * or the query gives no cursor.
	 */
	private int getIdByLink(String link) {

		Cursor lCursor = MusicUtils.query(this, Constants.CONTENT_URI,
				new String[] { "_id" }, "link=?", new String[] { link }, "link");
		int id = -1;
		if (lCursor != null) {
			lCursor.moveToFirst();
			if (!lCursor.isAfterLast())
				id = lCursor.getInt(0);
			lCursor.close();
		}

		return id;
	}

	/**
	 * managedQuery ties the cursor to the activity's lifecycle. The cursor field is replaced on
	 * each call, and the adapter and list listeners are set up again, so the handlers always read
	 * the cursor that backs the visible list.
	 */
	private void loadChannels() {
		System.gc();

		String[] cols = new String[] { "_id", "channel", "link" };

		cursor = this.managedQuery(Constants.CONTENT_URI, cols, null, null,
				sortOrder);
		cursor.moveToFirst();
		ListAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item,
				cursor, new String[] { "channel", "link" },
				new int[] { R.id.music_title, R.id.music_artist });
		setListAdapter(adapter);
		listView = getListView();
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnCreateContextMenuListener(this);
		listView.setTextFilterEnabled(true);
	}

	/**
	 * Deletes the single row whose _id is id by appending that id to the provider URI. The caller
	 * must reload the list afterwards.
	 */
	private void deleteChannel(long id) {

		Uri uri = Uri.parse(Constants.CONTENT_URI + "/");
		getContentResolver().delete(ContentUris.withAppendedId(uri, id), null,
				null);
	}

	/**
	 * Duplicates are judged by link alone. A second channel with a stored link is rejected
	 * (returns false) even under a new name, while two links may share one name.
	 */
	private boolean addChannel(String channel, String link) {

		ContentValues values = new ContentValues();
		if (getIdByLink(link) >= 0)
			return false;

		values.put("channel", channel);
		values.put("link", link);

		getContentResolver().insert(Constants.CONTENT_URI, values);

		return true;
	}

	private void addDefaultChannels() {
		addChannel("Radio Goongoon", "http://184.107.144.218:8888");
		addChannel("Radio2Fun", "http://67.228.101.162:7600");
		addChannel("BBC", "http://mp32.bbc.streamuk.com");
		addChannel("IdobiRadio", "http://83.133.127.104");
		addChannel("Cool93 Fahrenheit", "http://203.150.224.142:8000");
		addChannel("Top100 Realcast", "http://119.207.75.238:11120");
		addChannel("Radio IKIMfm Malaysia", "http://199.16.186.36:8384");
		addChannel("Islam2Day eRadio Station","http://66.187.110.36:3000");
	}

	/**
	 * The caller reads the "channel" and "url" extras. finish() closes this list right after the
	 * result is set.
	 */
	private void returnResult(String channel, String link) {
		Intent intent = new Intent();

		intent.putExtra("channel", channel);
		intent.putExtra("url", link);

		setResult(RESULT_OK, intent);
		finish();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {

			System.gc();

			// The clicked position indexes the same cursor the adapter shows, so moving to it
			// selects the tapped row.
			linkColumnIndex = cursor.getColumnIndexOrThrow("link");

			int colIdx = cursor.getColumnIndexOrThrow("channel");
			cursor.moveToPosition(position);
			String channelName = cursor.getString(colIdx);
			String channelLink = cursor.getString(linkColumnIndex);
			returnResult(channelName, channelLink);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Only a result for request code 5 (saveLinkMenuId) re-runs the cursor query. Other
		// request codes leave the list as it is.
		switch (requestCode) {
		case saveLinkMenuId:
			cursor.requery();
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1: {
			Intent intent = new Intent();
			intent.setClass(this, CreatePlaylist.class);
			startActivityForResult(intent, 1);
			return true;
		}
		// Reads the row saved by onCreateContextMenu through selectedPosition, then returns it
		// exactly as a tap would.
		case 3: {

			cursor.moveToPosition(selectedPosition);
			String channelLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			int colIdx = cursor.getColumnIndexOrThrow("channel");
			String channelName = cursor.getString(colIdx);
			returnResult(channelName, channelLink);

			return true;
		}
		// Reloading builds a fresh cursor and adapter so the deleted row disappears from the list.
		case 4: {
			deleteChannel(selectedId);
			loadChannels();
			return true;
		}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The layout must be set before loadChannels, because getListView looks up the list inside
		// it.
		setContentView(R.layout.playlist);
		this.setTitle("Online Radio Channels");
		context = this;
		loadChannels();
		listView.setOnCreateContextMenuListener(this);
		listView.setTextFilterEnabled(true);
		// The defaults are added on the first open only; later opens pass isStarted, so a removed
		// default stays removed. addChannel skips the links already stored.
		if (!getIntent().getBooleanExtra("isStarted", false))
			addDefaultChannels();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfoIn) {
		menu.add(0, 3, 0, R.string.play_selected);
		menu.add(0, 4, 0, R.string.remove_from_playlist);

		// Saves the long-pressed row for onContextItemSelected. The cursor's projection holds only
		// _id, channel and link, so the audio id lookup throws and audioId falls back to the
		// adapter row id mi.id.
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		selectedPosition = mi.position;
		cursor.moveToPosition(selectedPosition);
		selectedId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		try {
			int idx = cursor.getColumnIndexOrThrow(Audio.Playlists.Members.AUDIO_ID);
			audioId = cursor.getLong(idx);
		} catch (IllegalArgumentException ex) {
			audioId = mi.id;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 5 and 6 are the ones onOptionsItemSelected switches on.
		menu.add(0, saveLinkMenuId, 0, "Save \n"+"New Link");
		menu.add(0, loadSuggestedMenuId, 0, "Load Suggested");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// The cursor is nulled after closing so that no later use can touch a closed cursor.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Neither option changes the stored channels. Each only shows a message, and control then
		// goes on to the superclass.
		case saveLinkMenuId:
			Toast.makeText(context, R.string.get_pro_msg,
			                   Toast.LENGTH_LONG).show();
            break;		
		case loadSuggestedMenuId:
			Toast.makeText(context, R.string.already_loaded,
			                   Toast.LENGTH_SHORT).show();
            break;

		}
		return super.onOptionsItemSelected(item);
	}
}
