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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * This class is for inserting song quickly into the playlist in one single click (if song is clicked, it will get inserted)
 * Kind of similar to just selecting songs in other mp3 players.
 */

public class EasyInsert extends AppCompatActivity implements
        AudioPlaylistAdapter.ListItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        MusicUtils.Defs,
        PopupMenu.OnMenuItemClickListener,
        View.OnCreateContextMenuListener,
        View.OnClickListener
{
    private AudioPlaylistAdapter adapter;
    private RecyclerView recyclerView;
    private long playlistId;
    private PlistItem selectedItem;
    private boolean sdPresent;
    /**
     * Counts the songs added while this screen is open. finishWithResult returns it as
     * "ttlAddedSongs".
     */
    private int addedCount;
    private String filterText;
    private Context context;
    /**
     * playlistItemIds holds the ids already in the playlist, such as "12, 40". onCreateLoader puts
     * it into a NOT IN clause to hide those songs.
     */
    private String playlistName, playlistItemIds;

    private static String TAG = "EasyInsert";

    /* View Model to support AndroidArchitecture Linking */
    private PlaylistViewModel viewModel;

    /* Permission reading Facilities */
    private void showDialog(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton("OK", dialogClickListener)
                .setNegativeButton("Cancel",dialogClickListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true only if the permission is already granted or the device runs below Jelly Bean.
     * False means a request or an explanation dialog is pending, and the answer comes back through
     * onRequestPermissionsResult with requestCode.
     */
    private boolean ensurePermission(final String permission, final Integer requestCode, String infoMessage) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // only ask for these permissions on runtime when running Android 4.1 or higher
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                // permission is not granted yet...

                // is user already supposed to know why this permission is requested?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // user has denied this permission in the past...

                    // need to inform user about why this permission is needed before
                    // actually requesting it...

                    // show a dialog with explanation
                    String alertTitle = "Give Permission!";

                    // build the Alert Dialog for asking the user for permission
                    AlertDialog.Builder permissionAlert;
                    // The Material alert theme exists only from Lollipop on. context is assigned
                    // in onCreate before ensurePermission is called, and that order must stay.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        permissionAlert = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        permissionAlert = new AlertDialog.Builder(context);
                    }

                    permissionAlert.setTitle(alertTitle)
                            .setMessage(infoMessage)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Passing requestCode through sends the answer to the matching
                                    // case in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(EasyInsert.this, new String[]{permission},
                                            requestCode);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing & exit the activity
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                } else {
                    // request the permission
                    ActivityCompat.requestPermissions(this, new String[]{permission},
                            requestCode);
                }
                return false;
                // Request has been sent. Answer will be received in the callback method "onRequestPermissionsResult".
            } else {
                Log.d(TAG, "" + permission + " is already granted.");
                return true;
                // Permission is already granted.
            }
        } else {
            // permission is auto-granted on Android versions below 4.1
            Log.d(TAG, "" + permission + " permission not required");
            return true;
        }
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    ActivityCompat.requestPermissions(EasyInsert.this,
                            new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE},
                            1);
                    dialog.dismiss();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    dialog.dismiss();
                    finish();
                    break;
            }
        }
    };

    /* Finish Easy Insert with proper result */
    private void finishWithResult()
    {
        Intent data = new Intent();

            /* Add valuable info to return intent */
        data.putExtra("ttlAddedSongs", addedCount);

        // RESULT_OK is set only through the Done button.
        setResult(Activity.RESULT_OK, data);

        finish();
    }

    /* Setup for Recycler View to work */
    private void setupList()
    {
        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        System.gc();
        // The adapter is created and loader 0 started only on the first call. Later calls just
        // attach the same adapter to the RecyclerView again.
        sdPresent = AVimon.isSdPresent();

        if (adapter == null) {
            adapter = new AudioPlaylistAdapter(this, null, this, this);
            getLoaderManager().initLoader(0, null, this);
        }

        recyclerView.setOnCreateContextMenuListener(this);
        recyclerView.setLongClickable(false);
        recyclerView.setAdapter(adapter);
    }

    /* Helper function to receive new Playlist info from PlayListSelect class if new playlist has been created */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent newPlMetaData) {
        /* check if incoming item is from PlaylistSelectIntent */
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            // This request code 1 belongs to onActivityResult. It is separate from permission
            // request code 1.
            String newPlName = newPlMetaData.getStringExtra("PlaylistName");
            Log.d(TAG, "name = " + newPlName);
            if(newPlName != null) {
                viewModel.insertIntoNewPlaylist(selectedItem, newPlName);
                Log.d(TAG, "playlist inserted!");
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.done_button) {
            finishWithResult();
        }
    }

    /* Override default activity OnCreate */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.easy_insert_playlist);

        setTitle(R.string.easy_insert_title);

        context = this;

        /* Setup Done button */
        findViewById(R.id.done_button).setOnClickListener(this);

        addedCount = 0;

        /* bind up track list */
        recyclerView = findViewById(R.id.rv_audio_list);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, R.drawable.color_bar);
        recyclerView.addItemDecoration(dividerItemDecoration);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        /* Get current playlist id */
        playlistId = getIntent().getLongExtra("playlistID", -1);

        // finish() only schedules closing, so the rest of onCreate still runs with playlistId -1.
        if(playlistId < 0) {
            this.finish();
        }

        playlistName = getIntent().getStringExtra("playlistName");
        setTitle(playlistName);

        viewModel = ViewModelProviders.of(this).get(PlaylistViewModel.class);

        // If permission is not granted yet, no observer is registered here. A later grant
        // recreates the activity from onRequestPermissionsResult, so this runs again.
        if( ensurePermission( Manifest.permission.READ_EXTERNAL_STORAGE,
            1,
            getString(R.string.external_storage_read_permission)) ) {

            try {
                // Runs on every change to the playlist. It rebuilds the excluded id list, for
                // example items 12 and 40 give "12, 40", and then reloads the songs.
                viewModel.getItemsForPlaylist(playlistId).observe(this, new Observer<List<PlistItem>>() {
                    @Override
                    public void
                    onChanged(@Nullable List<PlistItem> listItems) {
                        /* Make the plist ids as list */
                        playlistItemIds = ""; // reset
                        for (int i = 0; i < listItems.size(); i++) {
                            playlistItemIds += Long.toString(listItems.get(i).getItemDid());
                            
                            if(i < listItems.size() - 1)
                                playlistItemIds += ", ";

                            Log.d(TAG, "item did to list = " + listItems.get(i).getItemDid() + ". plistItems = " + playlistItemIds);
                        }

                        setupList();
                        // initLoader would reuse the loader with its old selection. restartLoader
                        // makes onCreateLoader build the query again with the new ids.
                        getLoaderManager().restartLoader(0, null, EasyInsert.this);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /* Prepare the AdMob view */
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /* onCreateLoader to load the class */
    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.  This
        // sample only has one Loader with no arguments, so it is simple.
        // Create a new CursorLoader with the following query parameters.
        Uri uri;
        String [] cols;
        String selection;

        sdPresent = AVimon.isSdPresent();

        /* Determine if we will use the selection for playlist ID */
        if (playlistId < 0) {
            cols = new String[] {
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
            cols = new String[] {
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
        }

        // IS_MUSIC != 0 leaves out audio that is not marked as music.
        selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        // Songs already in the playlist are hidden only when external storage is present. With
        // internal storage every music entry is listed.
        if(sdPresent)
        {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            /* Once we have playlist Id to filter with the items that are in the playlist */
            if(playlistId > -1) {
                setTitle(playlistName);
                // With ids "12, 40" this gives "((is_music != 0) AND (_id NOT IN ( 12, 40)))".
                selection = "((" + MediaStore.Audio.Media.IS_MUSIC + " != 0) AND ("
                        + MediaStore.Audio.Media._ID + " NOT IN " + "( " + playlistItemIds + ")" + "))";
                Log.d(TAG, "Selection applied for items! AS " + selection);
            } else {
                Log.d(TAG, "Plist Id null " + playlistId);
                setTitle("All Audios");
            }
        } else {
            uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }

        /* apply filtering if specified */
        if (filterText != null) {
            // Wraps the selection built so far and adds a substring match on DISPLAY_NAME.
            selection = "((" + selection + ") AND ("
                    + MediaStore.Audio.Media.DISPLAY_NAME + " LIKE '%" + filterText + "%'" + "))";
        }

        // Sorts by title, ascending and ignoring case.
        String sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";

        return new CursorLoader(
                this,   // Parent activity context
                uri,        // Table to query
                cols,     // Projection to return
                selection,            // Selection clause
                null,            // No selection arguments
                sortOrder             // Sort by title
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListItemClick(int clickedItemIndex) {
        Log.d(TAG, "List item Clicked");
        // Negative positions are ignored.
        if (clickedItemIndex < 0) return;

        selectedItem = new PlistItem (
                adapter.getItem().getAudioId(),
                adapter.getItem().getData()
        );

        PlistItem[] items = new PlistItem[1];
        items[0] = selectedItem;
        Log.d(TAG, "Audio ID = " + items[0].getItemDid() + " Path = " + items[0].getPath()
                + " PlayListID = " + playlistId);

        // A song is added and counted only when a real playlist id came in with the intent.
        if(playlistId >= 0) {
            MusicUtils.addToPlaylist(EasyInsert.this, items, playlistId);
            Toast.makeText(context, R.string.song_added, Toast.LENGTH_SHORT).show();
            addedCount++;        
        }
    }

    /* onLoadFinished Callback */
    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        adapter.swapCursor(data);

        // got new data, so...
        adapter.notifyDataSetChanged();
        Log.d(TAG, "Load finished!");
    }

    /* onLoaderReset Callback */
    @Override public void onLoaderReset(Loader<Cursor> loader) {
        //Loader reset, so we can clear out our adapter.
        adapter.swapCursor(null);
        adapter.notifyDataSetChanged();
        Log.d(TAG, "Load finished!");
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.add_to_playlist_menu_item:
                ((Activity) context).openContextMenu(recyclerView);
                return true;

            case R.id.play_audio_menu_item:
                return true;
        }
        return false;
    }

    /* Handle Permission requests */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay! Do the
                    // task you need to do.
                    try {
                        recreate(); // onCreate registers the playlist observer, which sets up the list
                    } catch (Exception e) {
                        // just print the stack trace and do nothing else
                        e.printStackTrace();
                    }
                } else {
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    // prepare the error message
                    Toast.makeText(this,
                            getString(R.string.external_storage_read_permission_required),
                            Toast.LENGTH_LONG).show();

                    // ask for permission again at runtime with more specific message
                    String infoMessage = getString(R.string.external_storage_read_permission);
                    // The OK button of this dialog asks again with code 1, which brings the answer
                    // back to this case.
                    showDialog(infoMessage);
                }
            }// other 'case' lines to check for other
            // permissions this activity may need to request.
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
