/*
 * Shows the radio channels stored behind Constants.CONTENT_URI, sorted by channel, and when one is
 * tapped, returns its name and link to the calling activity as an OK result, then finishes.
 * onCreate builds the list first, then deletes a fixed set of old stream links, then inserts
 * default channels while skipping any link already stored. The context menu either returns the
 * pressed channel or deletes it. The options menu only shows toasts. The cursor field is shared by
 * the list adapter, the click and menu handlers and onDestroy, which closes it.
 */
package com.zenvino.androidmediaplayer;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class RadioChannelList extends ListActivity implements
        View.OnCreateContextMenuListener, MusicUtils.Defs {
    /**
     * Created once by loadChannels and kept for later calls.
     */
    private CursorLoader cursorLoader;
    /**
     * Backs the list adapter, so list positions index rows of this cursor directly.
     */
    private Cursor cursor;
    private Context context;
    /**
     * Set on each item click from the cursor's link column.
     */
    private int linkColumnIndex;
    /**
     * _id of the row whose context menu was last opened; deleteChannel uses it for the remove
     * action.
     */
    private long rowId;
    /**
     * Filled when the context menu opens, from an audio_id column or else from the adapter's row
     * id.
     */
    private long audioId;
    /**
     * List position of the row whose context menu was last opened, kept for the play action.
     */
    private int contextPosition;
    private ListView listView;
    /**
     * Static sort clause shared by every instance, ordering the channel column ascending.
     */
    private static String sortOrder = "channel ASC";

    /**
     * Returns the _id of the first row whose link equals the given string, or -1 when no row
     * matches or the query gives no cursor.
     */
    private int findIdByLink(String link) {
        Cursor cursor = MusicUtils.query(this,
                Constants.CONTENT_URI,
                new String[]{"_id"}, "link=?",
                new String[]{link}, "link");
        int id = -1;
        if (cursor != null) {
            // After moveToFirst, isAfterLast is true only for an empty result, which leaves id at
            // -1.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * A tap returns the channel at that position to the caller and finishes the activity.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position,
                                long id) {
            System.gc();
            linkColumnIndex = cursor.getColumnIndexOrThrow("link");
            int channelColumnIndex = cursor.getColumnIndexOrThrow("channel");
            // The adapter wraps this same cursor, so the tapped position is also the cursor row.
            cursor.moveToPosition(position);

            String channelName = cursor.getString(channelColumnIndex);
            String link = cursor.getString(linkColumnIndex);
            returnChannelResult(channelName, link);
        }
    };

    /**
     * The loader and cursor are created only on the first call; later calls reuse both and replace
     * only the adapter and the list settings.
     */
    private void loadChannels() {
        System.gc();
        String[] fields = new String[]{
                "_id",
                "channel",
                "link"};
        if (cursorLoader == null) {
            cursorLoader = new CursorLoader(
                    context,
                    Constants.CONTENT_URI,
                    fields, null, null, sortOrder);
        }
        if (cursor == null) {
            // loadInBackground is called directly here, so the query runs synchronously on the
            // calling thread.
            cursor = cursorLoader.loadInBackground();
        }
        cursor.moveToFirst();
        // The channel text goes to the title view and the link to the second text view of each
        // row.
        setListAdapter(new SimpleCursorAdapter(this,
                R.layout.list_item,
                cursor,
                new String[]{"channel", "link"},
                new int[]{R.id.music_title, R.id.music_artist}));
        listView = getListView();
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnCreateContextMenuListener(this);
        listView.setTextFilterEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);
        setTitle("Online Radio Channels");
        // Kept so that the loader and the toasts have a Context.
        context = this;
        AdView adView = this.findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        // loadChannels sets listView, which the next lines need.
        loadChannels();
        listView.setOnCreateContextMenuListener(this);
        listView.setTextFilterEnabled(true);
        // Drop outdated stream links before adding the default channels
        removeChannel("http://199.16.186.36:8384");
        removeChannel("http://83.133.127.104");
        removeChannel("http://119.207.75.238:11120");
        removeChannel("http://83.133.126.4:80");
        removeChannel("http://66.187.110.36:3000");
        removeChannel("http://mp32.bbc.streamuk.com");
        removeChannel("http://npr.ic.llnwd.net/stream/npr_live24");
        removeChannel("http://205.188.215.230:8020");
        removeChannel("http://50.23.115.122:8482");
        removeChannel("http://188.138.58.4:80");
        removeChannel("http://184.107.144.218:8040");
        removeChannel("http://205.234.140.130:8000");
        removeChannel("http://69.194.160.172:4000");
        removeChannel("http://216.224.162.134:8000");
        removeChannel("http://198.154.106.102:8384");
        // The defaults are added after the removals; addChannel skips any link that is already
        // stored, so running this on every start never duplicates rows.
        addDefaultChannels();
    }

    /**
     * Appends the row id as the last path segment of the content URI and deletes that single row
     * through the resolver.
     */
    private void deleteChannel(long id) {
        Uri uri = Uri.parse(Constants.CONTENT_URI + "/");
        ContentResolver resolver = getContentResolver();
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        resolver.delete(rowUri, null, null);
    }

    /**
     * Returns false and inserts nothing when the link already exists, because findIdByLink
     * returned an id of 0 or more; otherwise it inserts the row and returns true.
     */
    private boolean addChannel(String channelName, String link) {
        ContentValues contentValues = new ContentValues();
        int id = findIdByLink(link);
        if (id >= 0) {
            return false;
        }
        contentValues.put("channel", channelName);
        contentValues.put("link", link);
        ContentResolver contentResolver = getContentResolver();
        contentResolver.insert(Constants.CONTENT_URI, contentValues);
        return true;
    }

    /**
     * Each call goes through addChannel's duplicate check, so only the missing defaults are
     * inserted.
     */
    private void addDefaultChannels() {
        addChannel("BBC Live - World Service", "http://bbcwssc.ic.llnwd.net/stream/bbcwssc_mp1_ws-eieuk");
        addChannel("Radio IKIMfm Malaysia", "http://50.7.96.210:8227");
        addChannel("Islam2Day eRadio Station", "http://69.12.70.159:4000");
        addChannel("Radio Islam International", "http://216.224.174.38:8000");
        addChannel("Bangladesh Betar", "http://192.235.87.105:13748");
        addChannel("Alex Jones- Info Wars", "http://50.7.130.101:80");
        addChannel("RAC1. Des de Catalunya per tot el mon", "http://188.165.129.245:8090");
    }

    /**
     * Deletes the row with this link only when its id is above 0; a missing link gives -1, so
     * nothing is deleted and only the lookup is logged.
     */
    private void removeChannel(String link) {
        long id = findIdByLink(link);
        Log.d("RadioChannelList", "Remove id " + id);
        if (id > 0) {
            deleteChannel(id);
            Log.d("RadioChannelList", "Removed id " + id);
        }
    }

    /**
     * The caller reads the result extras under the keys channel and url.
     */
    private void returnChannelResult(String channelName, String url) {
        final Intent intent = new Intent();
        intent.putExtra("channel", channelName);
        intent.putExtra("url", url);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 5:
                // Request code 5 makes the shared cursor re-run its query so the list reflects
                // changes.
                cursor.requery();
                break;
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
                                    final ContextMenu.ContextMenuInfo info) {
        // Item ids 3 and 4 are the ones onContextItemSelected handles as play and remove.
        menu.add(0, 3, 0, R.string.play_selected);
        menu.add(0, 4, 0, R.string.remove_from_playlist);
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo;
        adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) info;
        // The position and row id are stored now because onContextItemSelected does not receive
        // the list position.
        contextPosition = adapterContextMenuInfo.position;
        // Get the 'row id' of the selected item
        cursor.moveToPosition(contextPosition);
        int idIndex = cursor.getColumnIndexOrThrow("_id");
        rowId = cursor.getLong(idIndex);
        // When the cursor has no audio_id column, getColumnIndexOrThrow throws
        // IllegalArgumentException and the adapter's row id is used instead.
        try {
            idIndex = cursor.getColumnIndexOrThrow("audio_id");
            audioId = cursor.getLong(idIndex);
        } catch (IllegalArgumentException e) {
            audioId = adapterContextMenuInfo.id;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                final Intent newPlaylistIntent = new Intent();
                newPlaylistIntent.setClass(this, CreatePlaylist.class);
                startActivityForResult(newPlaylistIntent, 1);
                return true;
            case 4:
                // The row is deleted by the _id saved when the menu opened, and then the list is
                // rebuilt.
                deleteChannel(rowId);
                loadChannels();
                return true;
            case 3:
                // The saved position selects the row, whose link and name are returned as the
                // result.
                cursor.moveToPosition(contextPosition);
                String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("channel"));
                returnChannelResult(name, link);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Ids 5 and 6 match the cases in onOptionsItemSelected.
        menu.add(0, 5, 0, R.string.save_link_menu_text);
        menu.add(0, 6, 0, R.string.load_suggested_menu_text);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 5:
                Toast.makeText(context, R.string.get_pro_msg, Toast.LENGTH_LONG).show();
                break;
            case 6:
                Toast.makeText(context, R.string.already_loaded, Toast.LENGTH_SHORT).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The cursor is closed and cleared before the activity is destroyed; the null check covers
        // the case where it was never created.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }


}
