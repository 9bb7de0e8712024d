/*
 * Lists the playlists held by PlaylistViewModel in a RecyclerView, opens one in MusicPlayList, and
 * passes the track lists that child screens return on to this activity's own caller. On start it
 * checks for a storage card and for read permission. The adapter and the LiveData observer are
 * wired up only once read access is held, either straight away in onCreate or later in
 * onRequestPermissionsResult. Creating and deleting a playlist go through the same permission
 * helper with their own request codes, so the permission callback can resume the action. An import
 * path runs loader 1 over the MediaStore playlist table, stores each named playlist through the
 * view model, and starts one more loader per playlist whose member rows are stored under that
 * playlist's name.
 */
package com.zenvino.androidmediaplayer;

import android.Manifest;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class BrowseMusicPlayList extends AppCompatActivity
        implements AudioBrowsePlaylistAdapter.ListItemClickListener, MusicUtils.Defs, PopupMenu.OnMenuItemClickListener, View.OnCreateContextMenuListener, SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG = BrowseMusicPlayList.class.getSimpleName();


    private Context context;
    private AudioBrowsePlaylistAdapter adapter;
    /**
     * Last track path list returned by a child screen; it is replaced on each result for request
     * codes 7 and 6.
     */
    private ArrayList<String> paths = new ArrayList<String>();

    /**
     * Sort clause for the MediaStore playlist query, ordering playlists by name ascending.
     */
    private static String sortOrder = MediaStore.Audio.Playlists.NAME + " ASC";

    /**
     * Set to -1 in onCreate and changed only by itemClickListener; returnSelection sends it back
     * as the playlistID extra.
     */
    private long playlistId;
    /**
     * Id of the playlist most recently removed through the view model.
     */
    private long selectedPlaylistId;

    private String playlistName;

    /**
     * Refreshed from AVimon.isSdPresent in onCreate and in both loader factories; it decides which
     * MediaStore content URI is queried.
     */
    private boolean sdCardPresent;

    private RecyclerView recyclerView;
    /**
     * Assigned only in setupAdapter, so it stays null until read permission has been granted.
     */
    private PlaylistViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_playlist);

        context = this;

        recyclerView = findViewById(R.id.rv_audio_list);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, R.drawable.color_bar );
        recyclerView.addItemDecoration(itemDecoration);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(linearLayoutManager);

        // Item size does not depend on the adapter's contents, so RecyclerView can skip a full
        // relayout when items change.
        recyclerView.setHasFixedSize(true);

        sdCardPresent = AVimon.isSdPresent();

        // Without a storage card the InsertSD screen is started and this activity is finished.
        if(!sdCardPresent){
            startActivity(new Intent(this, InsertSD.class));
            finish();
        }

        setTitle("Playlists");

        // -1 means no playlist is chosen; createAudioLoader treats any negative id as the whole
        // audio library.
        playlistId = -1;

        // True only when read access is already held, or is not checked below Jelly Bean;
        // otherwise a request is pending and setupAdapter runs later from
        // onRequestPermissionsResult under code 1.
        boolean hasStoragePermission = requestStoragePermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1, getString(R.string.external_storage_read_permission));
        if(hasStoragePermission) {
            try {
                setupAdapter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }


    /**
     * Request codes: 1 returns from CreatePlaylist with a new name, 7 from MusicPlayList opened on
     * all audio, and 6 from MusicPlayList opened on one playlist.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1){
            if(resultCode == RESULT_OK){
                // The name chosen in CreatePlaylist is stored as a new Playlist; a null name is
                // ignored.
                String playName = data.getStringExtra("PlaylistName");
                Log.d(TAG, "name = " + playName);
                if (playName != null) {
                    Playlist playlist = new Playlist(playName);
                    viewModel.insert(playlist);
                    Log.d(TAG, "playlist inserted!");
                }
            }

        } else if(requestCode == 7){
            if(resultCode == RESULT_OK) {

                String selectedMediaPath = data.getStringExtra("filename");

                // Track data arrives as parallel lists (path, title, artist, album, album_id,
                // year) and is forwarded unchanged to this activity's caller.
                paths = data.getStringArrayListExtra("path");
                ArrayList<String> title = data.getStringArrayListExtra("title");
                ArrayList<String> artist = data.getStringArrayListExtra("artist");
                ArrayList<String> album = data.getStringArrayListExtra("album");

                ArrayList<String> album_id = data.getStringArrayListExtra("album_id");
                ArrayList<String> year = data.getStringArrayListExtra("year");

                returnSelection(selectedMediaPath, paths, title, artist, album, year, album_id);
            }
        } else if(requestCode == 6){
            // The list is redrawn on every return from a playlist, whatever the result code.
            adapter.notifyDataSetChanged();
            if(resultCode == RESULT_OK){
                // A return with no data leaves this activity open.
                if(data != null){
                    boolean shouldExit = data.getBooleanExtra("shouldExit", false);
                    // A child asking to exit is passed on to this activity's caller, and nothing
                    // else is returned.
                    if(shouldExit) {
                        exitWithResult(true);
                        return;
                    }
                    String selectedMediaPath = data.getStringExtra("filename");

                    paths = data.getStringArrayListExtra("path");
                    ArrayList<String> title = data.getStringArrayListExtra("title");
                    ArrayList<String> artist = data.getStringArrayListExtra("artist");
                    ArrayList<String> album = data.getStringArrayListExtra("album");

                    ArrayList<String> album_id = data.getStringArrayListExtra("album_id");
                    ArrayList<String> year = data.getStringArrayListExtra("year");

                    returnSelection(selectedMediaPath, paths, title, artist, album, year, album_id);

                }
            }

        }
    }

    /**
     * Packs the selection into a result Intent under the same extra keys it was received with,
     * adds playlistId, and finishes so the caller gets RESULT_OK.
     */
    private void returnSelection(String filename, ArrayList<String> path, ArrayList<String> title, ArrayList<String> artist, ArrayList<String> album, ArrayList<String> year, ArrayList<String> album_id) {
        Intent intent = new Intent();
        intent.putExtra("filename", filename);
        intent.putExtra("path", path);
        intent.putExtra("title", title);
        intent.putExtra("artist", artist);
        intent.putExtra("album",album);
        intent.putExtra("album_id",album_id);
        intent.putExtra("year", year);
        intent.putExtra("playlistID",playlistId);
        setResult(RESULT_OK, intent);

        finish();

    }

    /**
     * Passes an exit request one level up: the caller receives RESULT_OK with shouldExit set and
     * can run the same check.
     */
    private void exitWithResult(boolean shouldExit){
        Intent intent = new Intent();
        intent.putExtra("shouldExit",shouldExit);
        setResult(RESULT_OK, intent);
        Log.d(TAG, "Exit called!");
        finish();
    }

    /**
     * Returns true only when the permission can be used now: either it is granted, or the release
     * is older than Jelly Bean and no check is made. A false return means a request or a rationale
     * dialog is under way. The answer then reaches onRequestPermissionsResult under requestCode,
     * which must be handled there to resume the action.
     */
    private boolean requestStoragePermission(final String permission, final Integer requestCode, String permission_message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int permissionStatus = ContextCompat.checkSelfPermission(this, permission);

            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "" + permission + " is already granted.");
                return true;
            } else {
                // Permission is not granted
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    AlertDialog.Builder builder;
                    // The Material dialog theme exists only from Lollipop on.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
                    }else{
                        builder = new AlertDialog.Builder(context);
                    }
                    builder.setTitle("Give Permission!")
                            .setMessage(permission_message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(BrowseMusicPlayList.this, new String[]{permission}, requestCode);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
                }
                // The caller must not go on; the action resumes from the permission callback.
                return false;
            }
        } else {
            Log.d(TAG, "" + permission + " permission not required");
            return true;
        }
    }


    /**
     * Code 2 ties the write-permission answer back to opening CreatePlaylist, and the screen
     * itself uses request code 1 so the new name lands in onActivityResult.
     */
    private void startCreatePlaylist(){
        boolean hasStoragePermission = requestStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2, getString(R.string.external_storage_write_permission));
        if(hasStoragePermission) {
            Intent intent = new Intent();
            intent.setClass(this, CreatePlaylist.class);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * The playlist removed is the adapter's current item, taken from getItem. Code 3 resumes the
     * same removal once permission is granted.
     */
    private void deletePlaylist(int pos){
        boolean hasStoragePermission = requestStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3, getString(R.string.external_storage_write_permission));
        if(hasStoragePermission) {
            selectedPlaylistId = adapter.getItem().getPlaylistId();
            viewModel.deletePlaylist(selectedPlaylistId);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * If loader 1 already exists it is reused, and its last result, if any, is delivered again
     * instead of starting a new query.
     */
    private void loadPlaylists(){
        getSupportLoaderManager().initLoader(1, null, this);
    }

    /**
     * The adapter is created once and kept; the RecyclerView, the context menu listener and the
     * view-model observer are set up again on each call.
     */
    private void setupAdapter(){

        if (adapter == null) {
            adapter = new AudioBrowsePlaylistAdapter(this, this, this);
        }

        recyclerView.setOnCreateContextMenuListener(this);
        recyclerView.setLongClickable(false);
        recyclerView.setAdapter(adapter);
        viewModel = ViewModelProviders.of(this).get(PlaylistViewModel.class);
        // The observer is bound to this activity's lifecycle, so each change to the stored
        // playlist list replaces the adapter's data while the activity is started.
        viewModel.getAllPlaylists().observe(this, new Observer<List<Playlist>>() {
            @Override
            public void onChanged(@Nullable List<Playlist> playlists) {
                adapter.setPlaylists(playlists);
            }
        });
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // MusicUtils.makePlaylistMenu fills the menu, and this cast needs the supplied menu to
        // also be a SubMenu.
        SubMenu sub = (SubMenu) menu;
        MusicUtils.makePlaylistMenu(v.getContext(), sub);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids are matched as literals: 1 creates a playlist, 7 opens all audio for selection under
        // request code 7, 8 imports playlists, and 3 is consumed with no action.
        int id = item.getItemId();
        switch (id) {
            case 1:
                startCreatePlaylist();
                return true;
            case 3:
                return true;
            case 7:
                Intent intent = new Intent(BrowseMusicPlayList.this, MusicPlayList.class);
                startActivityForResult(intent, 7);
                return true;
            case 8:
                loadPlaylists();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onListItemClick(int clickedItemIndex){
        // A negative index from the adapter starts the import loader; any other index opens a
        // playlist.
        if(clickedItemIndex < 0){
            loadPlaylists();
        } else {
            openPlaylist(clickedItemIndex);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;
        // Each branch still falls through to the superclass, whose result is returned. The New
        // playlist item opens CreatePlaylist directly, without the permission helper.
        if(itemId == R.id.action_audio_all_menu_item){
            intent = new Intent(this, MusicPlayList.class);
            startActivityForResult(intent,7);
        } else if(itemId == R.id.action_new_playlist_menu_item){
            intent = new Intent();
            intent.setClass(BrowseMusicPlayList.this, CreatePlaylist.class);
            startActivityForResult(intent, 1);
        } else if(itemId == R.id.action_import_playlists){
            loadPlaylists();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        switch(id){
            case R.id.action_audio_all_menu_item:
                intent = new Intent(this, MusicPlayList.class);
                startActivityForResult(intent,7);
                return true;
            case R.id.action_new_playlist_menu_item:
                intent = new Intent();
                intent.setClass(this, CreatePlaylist.class);
                startActivityForResult(intent, 1);
                return true;

            case R.id.open_playlist_menu_item:
                openPlaylist(adapter.getPosition());
                return true;

            case R.id.remove_playlist_menu_item:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.remove_playlist)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deletePlaylist(adapter.getPosition());
                                Log.d("Playlist","OK Clicked");
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
                return true;

        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted only when at least one result exists and the first one is granted, so
        // an empty array from a cancelled request counts as denied. A denial for code 1, 2 or 3
        // finishes the activity.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 1:
                if (!granted) {
                    Toast.makeText(this, getString(R.string.external_storage_read_permission_required), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                try {
                    setupAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 2:
                if (!granted) {
                    Toast.makeText(this, getString(R.string.permission_required), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                try {
                    Intent intent = new Intent();
                    intent.setClass(this, CreatePlaylist.class);
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 3:
                if (granted) {
                    selectedPlaylistId = adapter.getItem().getPlaylistId();
                    // The listed playlist is a stored one, removed through the view model as in
                    // deletePlaylist.
                    viewModel.deletePlaylist(selectedPlaylistId);
                    adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, getString(R.string.permission_required), Toast.LENGTH_LONG).show();
                finish();
                return;
        }
    }

    /**
     * Id and name come from adapter.getItem. Request code 6 routes MusicPlayList's answer to the
     * branch that redraws the list and forwards selections or exit requests.
     */
    public void openPlaylist(int clickedItemIndex) {

        Log.d(TAG,"Clicked on = " + clickedItemIndex);
        Intent intent = new Intent(context, MusicPlayList.class);
        intent.putExtra("playlistID", adapter.getItem().getPlaylistId());
        intent.putExtra("playlistName", adapter.getItem().getName());
        startActivityForResult(intent, 6);

    }



    /**
     * Sets playlistId from the adapter's current item before opening it, so a later
     * returnSelection reports that id.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            System.gc();
            playlistId = adapter.getItem().getPlaylistId();
            Intent intent = new Intent(context, MusicPlayList.class);
            intent.putExtra("playlistID", playlistId);
            intent.putExtra("playlistName", adapter.getItem().getName());
            startActivityForResult(intent, 6);

        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlist_browse_search_menu, menu);
        MenuItem listMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(listMenuItem);

        // Query events come to this activity; both handlers return false, which leaves the default
        // handling in place.
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Cursor wrapper that carries one extra value alongside its rows, so a loader result can hold
     * the context of its query; all cursor calls go to the wrapped cursor.
     */
    public static class CursorWithData<D> extends CursorWrapper {
        private final D data;

        public CursorWithData(Cursor cursor, D data) {
            super(cursor);
            this.data = data;
        }

        public D getData() { return data; }
    }

    /**
     * Builds a loader over the members of one playlist (an id of 0 or more, with a card present)
     * or over all audio in the internal store, and keeps only rows whose IS_MUSIC is non-zero. It
     * also sets the activity title. For example, id 5 named Road gives the title Road and the
     * members URI of external playlist 5.
     */
    private CursorLoader createAudioLoader(long playlistId, String playlistName) {
        sdCardPresent = AVimon.isSdPresent();
        Uri contentUri;
        String[] columns;
        if(playlistId < 0) {
            columns = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.COMPOSER,
                    MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.SIZE,
            };
        } else {
            // Only the member projection adds AUDIO_ID, which onLoadFinished reads for every
            // non-playlist loader.
            columns = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.COMPOSER,
                    MediaStore.Audio.Media.YEAR,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Playlists.Members.AUDIO_ID,
            };
        }

        if (sdCardPresent) {
            if(playlistId > -1) {
                setTitle(playlistName);
                contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            } else {
                setTitle("All Audios");
                contentUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            }
        } else {
            contentUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }

        Log.d(TAG, contentUri.toString());



        // The anonymous loader captures these args and hands them back inside each cursor it
        // loads.
        final Bundle args = new Bundle();
        args.putLong("PlistId", playlistId);
        args.putString("PlistName", playlistName);

        // The playlist id and name travel with the cursor so onLoadFinished knows which playlist it belongs to
        return new CursorLoader(this, contentUri, columns, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null){
            @Override
            public Cursor loadInBackground() {
                return new CursorWithData<>(super.loadInBackground(), args);
            }
        };
    }

    // Loader 1 reads the playlists; every other id reads the members of one playlist
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // For any id other than 1, args is read without a null check, so those loaders must be
        // started with a bundle holding PlistId and PlistName, as onLoadFinished does.
        Log.d(TAG, "loader id = " + id);
        if(id == 1){
            return createPlaylistLoader();
        } else {
            return createAudioLoader(args.getLong("PlistId"), args.getString("PlistName"));
        }
    }

    /**
     * Queries id, data and name from the external playlist table when a card is present, otherwise
     * from the internal one, with no selection filter and sorted by sortOrder.
     */
    private CursorLoader createPlaylistLoader(){
        String[] proj = {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.DATA,
                MediaStore.Audio.Playlists.NAME
        };
        Uri plistDb;
        sdCardPresent = AVimon.isSdPresent();
        if(sdCardPresent){
            super.setTitle("Playlists");
            plistDb = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        } else {
            plistDb = MediaStore.Audio.Playlists.INTERNAL_CONTENT_URI;
        }

        Log.d(TAG, plistDb.toString());



        return new CursorLoader(this, plistDb, proj, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        cursor.moveToFirst();
        Log.d(TAG, "Load finished!");
        int loader_id = loader.getId();
        Log.d(TAG, "Loader id found = " + loader_id);
        if(loader_id == 1){
            // Member loader ids start at 2 because 1 is the playlist loader, and i advances only
            // for named rows, so the ids stay consecutive.
            int i = 2;
            while(!cursor.isAfterLast()){
                int colIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);
                String name = cursor.getString(colIndex);
                colIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID);
                Long plistId = cursor.getLong(colIndex);
                if(name != null) {
                    Playlist playlist = new Playlist(name);
                    viewModel.insert(playlist);

                    final Bundle args = new Bundle();
                    args.putLong("PlistId", plistId);
                    args.putString("PlistName", name);

                    // Start a members loader for this playlist
                    getSupportLoaderManager().initLoader(i, args, this);
                    i++;
                }
                cursor.moveToNext();
            }
        } else {
            // Each member row becomes a PlistItem of its audio id and file path. The cast holds
            // because createAudioLoader wraps every cursor it returns.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                int colIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                long audioId = cursor.getLong(colIndex);
                colIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                String fileLoc = cursor.getString(colIndex);
                PlistItem plistItem = new PlistItem(audioId, fileLoc);
                Bundle data = ((CursorWithData<Bundle>) cursor).getData();
                String curPlistName = data.getString("PlistName");
                Log.d(TAG, "Cursor data = " + data.toString());
                Log.d(TAG, "curPlistName = " + curPlistName);

                // An item is stored only when the bundle carries a playlist name, and it is added
                // to the view-model playlist of that name.
                if (curPlistName != null) {
                    viewModel.insertIntoNewPlaylist(plistItem, curPlistName);
                    Log.d(TAG,"item inserted! Id = " + plistItem.getItemDid());
                }
                cursor.moveToNext();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Cursors are read only inside onLoadFinished and no reference to them is kept, so there
        // is nothing to release here.
        Log.d(TAG, "Cursor reset!");
    }

}
