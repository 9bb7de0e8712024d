/*
 * Lists audio tracks from the media store, either every music track or only the members of one
 * stored playlist, and returns the chosen track's data to the caller. Two cursor loaders do the
 * querying. Loader 0 reads all music and pushes each row's id and file path into the view model.
 * Loader 1 reads only the ids collected from the playlist's stored items. An observer on the view
 * model rebuilds that id list and restarts loader 1, so edits made through the view model or the
 * easy-insert screen reach the shown list, and a search query narrows whichever loader feeds the
 * adapter.
 */
package com.zenvino.androidmediaplayer;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for adapter clicks, loader callbacks, popup items, the context menu and
 * search text, so all of those events land in the methods below and share the fields.
 */
public class MusicPlayList extends AppCompatActivity implements AudioPlaylistAdapter.ListItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        MusicUtils.Defs,
        PopupMenu.OnMenuItemClickListener, View.OnCreateContextMenuListener, SearchView.OnQueryTextListener {

    private static String TAG = "MusicPlayList";

    /**
     * Read from the "playlistID" extra and -1 when absent; a negative value puts the whole screen
     * in all-audio mode.
     */
    private long playlistId;
    private String playlistName;
    private long selectedAudioId;
    private PlaylistViewModel viewModel;
    /**
     * Item from the last context-menu choice, kept so onActivityResult can insert it into a
     * playlist that CreatePlaylist names.
     */
    private PlistItem selectedItem;
    /**
     * Comma-separated media ids of the playlist's items, such as "12, 40, 7", built by the
     * observer in setupList and spliced into loader 1's IN clause.
     */
    private String playlistItemIds;
    /**
     * Refreshed from AVimon before each query; it chooses between the external and internal media
     * store.
     */
    private boolean sdCardPresent;

    private Context activityContext;

    private RecyclerView recyclerView;
    private AudioPlaylistAdapter audioAdapter;
    /**
     * Current search text, or null for no name filter on the query.
     */
    private String searchQuery;


    /**
     * Deletes the join row pairing the playlist with the item; the constructor takes the item id
     * first, then the playlist id.
     */
    private void removePlaylistItem(long pID, long iID) {
        PlaylistItemJoin item = new PlaylistItemJoin(iID, pID);
        viewModel.delete(item);
    }

    /**
     * Returns true when the permission is held or the platform is older than Jelly Bean. Otherwise
     * it starts a request, after a rationale dialog if the system asks for one, and returns false,
     * leaving list setup to onRequestPermissionsResult under the same response id.
     */
    private boolean checkStoragePermission(final String permission, final Integer permissionResponseId, String rationale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    AlertDialog.Builder alertBuilder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        alertBuilder = new AlertDialog.Builder(activityContext, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        alertBuilder = new AlertDialog.Builder(activityContext);
                    }

                    alertBuilder.setTitle("Give Permission!")
                            .setMessage(rationale)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MusicPlayList.this, new String[]{permission}, permissionResponseId);

                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining the rationale closes the screen, since the list
                                    // cannot load without storage access.
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                } else {

                    ActivityCompat.requestPermissions(this, new String[]{permission}, permissionResponseId);

                }
                return false;
            } else {
                Log.d(TAG, "" + permission + " is already granted.");
                return true;
            }
        } else {
            Log.d(TAG, "" + permission + " permission not required");
        }
        return true;
    }

    /**
     * Hands the selection back: the current track's file path as "filename" when there is a
     * current track, plus the adapter's per-column lists under matching keys, then closes with
     * RESULT_OK.
     */
    private void finishWithSelection() {
        Intent i = new Intent();
        AudioModel track = audioAdapter.getItem();
        if (track != null) {
            i.putExtra("filename", track.getData());
        }
        i.putExtra("path", audioAdapter.getList("path"));
        i.putExtra("title", audioAdapter.getList("title"));
        i.putExtra("artist", audioAdapter.getList("artist"));
        i.putExtra("album", audioAdapter.getList("album"));
        i.putExtra("year", audioAdapter.getList("year"));
        i.putExtra("album_id", audioAdapter.getList("album_id"));
        setResult(RESULT_OK, i);
        finish();
    }


    /**
     * Registers a playlist observer on every call. Only the first call creates the adapter and
     * starts the loaders; later calls reuse them.
     */
    private void setupList() {
        System.gc();
        viewModel.getItemsForPlaylist(playlistId).observe(this, new Observer<List<PlistItem>>() {
            @Override
            public void onChanged(@Nullable List<PlistItem> plistItems) {
                // Rebuilt from scratch on each change; items with ids 5, 9 and 12 give "5, 9, 12",
                // with no separator after the last.
                playlistItemIds = "";
                for (int i = 0; i < plistItems.size(); i++) {
                    playlistItemIds += plistItems.get(i).getItemDid();
                    if (i < plistItems.size() - 1) {
                        playlistItemIds += ", ";
                    }
                    Log.d(TAG, "item did to list = " + plistItems.get(i).getPath() + ". plistItems = " + playlistItemIds);
                }

                // Restarting rather than initialising forces loader 1 to query again with the new
                // id list.
                getLoaderManager().restartLoader(1, null, MusicPlayList.this);
            }

        });

        sdCardPresent = AVimon.isSdPresent();
        if (audioAdapter == null) {
            audioAdapter = new AudioPlaylistAdapter(this, null, this, this);
            // Loader 0 runs even for a playlist, because its rows keep the stored item paths in
            // step with the media store.
            getLoaderManager().initLoader(0, null, this);
            // Started here only for a positive playlist id; the observer restarts it anyway once
            // item ids arrive.
            if (playlistId > 0) {
                getLoaderManager().initLoader(1, null, this);
            }
        }
        recyclerView.setOnCreateContextMenuListener(this);
        // Long-press is turned off; the context menu is opened from the popup's add-to-playlist
        // entry instead.
        recyclerView.setLongClickable(false);
        recyclerView.setAdapter(audioAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        switch (requestCode) {
            // Request 1 comes from CreatePlaylist, started in onContextItemSelected; the returned
            // name becomes a new playlist holding selectedItem.
            case 1:
                if (resultCode == RESULT_OK) {
                    String name = intent.getStringExtra("PlaylistName");
                    Log.d(TAG, "name = " + name);
                    if (name != null) {
                        viewModel.insertIntoNewPlaylist(selectedItem, name);
                        Log.d(TAG, "playlist inserted!");
                    }
                }
                break;
            // Request 4 comes from EasyInsert; a positive count of added songs shows a toast and
            // calls setupList so the list is queried again.
            case 4:
                if (resultCode == RESULT_OK) {
                    int ttl = intent.getIntExtra("ttlAddedSongs", -1);
                    if (ttl > 0) {
                        Toast.makeText(MusicPlayList.this, "" + ttl + " item(s) added to new playlist.", Toast.LENGTH_SHORT).show();
                        audioAdapter.notifyDataSetChanged();
                        setupList();
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.d("mySelectedItem", "" + audioAdapter.getPosition());
        // Built from the adapter's current item, the one whose popup opened the menu; it is
        // wrapped in a one-element array because addToPlaylist takes an array.
        selectedItem = new PlistItem(
                audioAdapter.getItem().getAudioId(),
                audioAdapter.getItem().getData());
        String name = audioAdapter.getItem().getTitle();
        PlistItem[] currentItem = {selectedItem};

        // Entries that makePlaylistMenu builds for existing playlists carry the target id and
        // title in their intent; an entry without an intent opens CreatePlaylist under request 1
        // instead.
        if (item.getIntent() != null) {
            long playlist = item.getIntent().getLongExtra("playlist", -1);
            String plName = item.getIntent().getStringExtra("playlist-title");
            Log.d(TAG, "audio list = " + currentItem[0] + ". playlist = " + playlist);
            MusicUtils.addToPlaylist(
                    this, currentItem, playlist);
            Toast.makeText(MusicPlayList.this,
                    name + " added to playlist - " + plName, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Intent pickPlaylistIntent = new Intent();
            pickPlaylistIntent.setClass(MusicPlayList.this, CreatePlaylist.class);
            startActivityForResult(pickPlaylistIntent, 1);
        }
        // Handled here: the entry's intent only carries extras and is not an activity to start.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_playlist);
        activityContext = MusicPlayList.this;
        recyclerView = findViewById(R.id.rv_audio_list);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, R.drawable.color_bar);
        recyclerView.addItemDecoration(dividerItemDecoration);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);

        // Defaults to -1 when the caller gives no id, which selects all-audio mode throughout.
        playlistId = getIntent().getLongExtra("playlistID", -1);
        playlistName = getIntent().getStringExtra("playlistName");
        setTitle(playlistName);
        Log.d(TAG, "Plist is = " + playlistId + " Name = " + playlistName);
        viewModel = ViewModelProviders.of(this).get(PlaylistViewModel.class);
        // When the permission is still pending, setupList runs later from
        // onRequestPermissionsResult request 1.
        if (checkStoragePermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1, getString(R.string.external_storage_read_permission)))
            try {
                setupList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The header names the adapter's current item, the same item onContextItemSelected will
        // add.
        menu.setHeaderTitle("Add " + audioAdapter.getItem().getTitle() + " to playlist:");

        MusicUtils.makePlaylistMenu(view.getContext(), this, menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Checked again on every query, so a removed card switches the query to the internal
        // store.
        sdCardPresent = AVimon.isSdPresent();
        final String[] cols = new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.COMPOSER,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE
        };
        Uri uri;
        // Base filter keeps only rows the media store marks as music.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";


        if (sdCardPresent) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            if (playlistId > -1) {
                this.setTitle(playlistName);
                // Only loader 1 gets the id filter; loader 0 keeps all music so its sync in
                // onLoadFinished covers every track. Ids "5, 9" give ((is_music != 0) AND (_id IN
                // ( 5, 9))).
                if (id == 1)
                    selection = "((" + MediaStore.Audio.Media.IS_MUSIC + " != 0) AND (" + MediaStore.Audio.Media._ID + " IN ( " + playlistItemIds + ")))";
                Log.d(TAG, "Selection applied for items! AS " + selection);
            } else {
                Log.d(TAG, "Plist Id null " + playlistId);
                this.setTitle("All Audios");
            }
        } else {
            // With no card, the internal store is queried with only the music filter, for either
            // loader id.
            uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }

        // The search text is passed as a selection argument, not spliced into the SQL
        String[] selectionArgs = null;
        if (searchQuery != null) {
            // Wraps whatever selection was built so the name match applies on top of it; the text
            // "rock" becomes the argument "%rock%", matching display names that contain it
            // anywhere.
            selection = "((" + selection + ") AND (" + MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?))";
            selectionArgs = new String[]{"%" + searchQuery + "%"};
        }

        // Rows come sorted by title, ignoring case, ascending.
        return new CursorLoader(this, uri, cols, selection, selectionArgs, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.playlist_search_menu, menu);

        // Retrieve the SearchView and listen for query changes
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Each keystroke reaches onQueryTextChange, which requeries the list.
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListItemClick(int pos) {
        Log.d(TAG, "List item Clicked");
        // A negative position opens EasyInsert for this playlist under request 4; any other
        // position returns the current item to the caller.
        if (pos < 0) {
            Intent easyInsertIntent = new Intent();
            easyInsertIntent.setClass(this, EasyInsert.class);
            easyInsertIntent.putExtra("playlistID", playlistId);
            startActivityForResult(easyInsertIntent, 4);
        } else {
            AudioModel item = audioAdapter.getItem();
            if (item != null) {
                // The chosen track's media id goes into slot 0 of Music's shared buffer before the
                // result is returned.
                Music.longBuffer[0] = item.getAudioId();
            }
            finishWithSelection();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<PlistItem> plItems = new ArrayList<>();
        // On an empty cursor this leaves it after the last row, so the sync loop below does not
        // run.
        data.moveToFirst();
        // Each loader 0 row is sent to the view model with its id and file path, so stored
        // playlist items match current media paths.
        if (loader.getId() == 0) {
            while (!data.isAfterLast()) {
                PlistItem item = new PlistItem(
                        data.getLong(data
                                .getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
                        data.getString(data
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
                );
                item.setPath(data.getString(data
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                viewModel.update(item);
                Log.d(TAG, "Path added = " + data.getString(data
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                data.moveToNext();
            }
            Log.d(TAG, "Load finished! Items synced!");
        }

        // A playlist screen shows loader 1's cursor and ignores loader 0's for display; in
        // all-audio mode loader 0 feeds the adapter.
        if (playlistId < 0 || loader.getId() == 1) {
            audioAdapter.swapCursor(data);
            audioAdapter.notifyDataSetChanged();
            Log.d(TAG, "Load finished!");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Same rule as onLoadFinished, so the adapter only drops the cursor it was actually given.
        if (playlistId < 0 || loader.getId() == 1) {
            audioAdapter.swapCursor(null);
            audioAdapter.notifyDataSetChanged();
            Log.d(TAG, "Load finished!");
        }
        Log.d(TAG, "Cursor reset!");
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.easy_insert_menu_item:
                Intent easyInsertIntent = new Intent();
                easyInsertIntent.setClass(this, EasyInsert.class);
                easyInsertIntent.putExtra("playlistID", playlistId);
                startActivityForResult(easyInsertIntent, 4);
                return true;
            case R.id.add_to_playlist_menu_item:
                ((Activity) activityContext).openContextMenu(recyclerView);
                return true;
            case R.id.remove_from_playlist_menu_item:
                // All-audio mode has no stored playlist to delete from.
                if (playlistId < 0) {
                    Toast.makeText(MusicPlayList.this, "Cannot remove from this playlist", Toast.LENGTH_SHORT).show();
                    return true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MusicPlayList.this);
                builder.setMessage(R.string.remove_from_playlist)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Read when the user confirms, so it uses the adapter's current
                                // item at that moment.
                                selectedAudioId = audioAdapter.getItem().getAudioId();
                                Log.d(TAG, "audio list = " + selectedAudioId + "playlist = " + playlistId);
                                removePlaylistItem(playlistId, selectedAudioId);
                                // Observing again makes the view model's change restart loader 1
                                // without the removed id.
                                setupList();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });

                builder.create().show();
                return true;
            case R.id.play_audio_menu_item:
                // Same outcome as tapping a row: the current track and the lists go back to the
                // caller.
                finishWithSelection();
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                // Choosing the search action clears any earlier query and requeries the feeding
                // loader unfiltered.
                searchQuery = null;
                getLoaderManager().restartLoader(playlistId < 0 ? 0 : 1, null, this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text becomes null, so onCreateLoader adds no LIKE clause.
        searchQuery = TextUtils.isEmpty(newText) ? null : newText;
        // The loader that feeds the adapter is restarted: 1 for a stored playlist, else 0.
        getLoaderManager().restartLoader(playlistId < 0 ? 0 : 1, null, this);
        audioAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing more, since filtering already happens as the text changes.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            // Request 1 matches the checkStoragePermission call in onCreate; only a grant lets
            // setupList run.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        setupList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Permission denied: the list cannot be shown without it.
                    Toast.makeText(this, getString(R.string.external_storage_read_permission_required), Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }

        }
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
