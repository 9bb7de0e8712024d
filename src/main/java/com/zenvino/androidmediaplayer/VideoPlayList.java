/*
 * Lists the device's videos from MediaStore, sorted by title without regard to case, and opens the
 * chosen one in Video together with every listed path as the playlist. The query uses external
 * storage when an SD card is reported present and internal storage otherwise. From API 16 on, it
 * first asks for READ_EXTERNAL_STORAGE and loads only once the permission is granted. One cursor
 * feeds the list adapter, the click listener and the context menu; its row order matches the order
 * of paths, and it is closed in onDestroy. When Video returns shouldExit true, this activity
 * finishes and passes the same result up.
 */
package com.zenvino.androidmediaplayer;

import android.Manifest;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class VideoPlayList extends ListActivity implements View.OnCreateContextMenuListener, MusicUtils.Defs {


    /**
     * Row of the last long-pressed item, used by onContextItemSelected.
     */
    private int contextPosition;
    private long audioId;
    private Cursor cursor;
    private boolean sdCardPresent;
    private Context context;
    private CursorLoader cursorLoader;
    private int dataColumnIndex;
    /**
     * The DATA column of every row in cursor order, so row i's file is paths[i]. Each loadVideos
     * call appends to it.
     */
    private ArrayList<String> paths = new ArrayList<String>();
    private ListView listView;

    /**
     * Queries MediaStore, collects the file paths, and binds the titles to the list.
     */
    private void loadVideos() {
        System.gc();
        final String[] projection = new String[]{MediaStore.Video.Media
                ._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION};
        if (sdCardPresent) {
            // On the external path the loader and cursor are created only once, while the internal
            // path queries again on each call.
            if (cursorLoader == null) {
                cursorLoader = new CursorLoader(context,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null, MediaStore.Video.Media.TITLE + " COLLATE NOCASE ASC");
            }
            if (cursor == null) {
                // Called directly, loadInBackground runs the query on the current thread.
                cursor = cursorLoader.loadInBackground();
            }
        } else {
            cursorLoader = new CursorLoader(context,
                    MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                    projection, null, null,
                    MediaStore.Video.Media.TITLE + " COLLATE NOCASE ASC");
            cursor = cursorLoader.loadInBackground();
        }
        // With an empty result the cursor is already after the last row, so paths stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            paths.add(cursor.getString(cursor
                    .getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.DATA)));
            cursor.moveToNext();
        }
        // CursorAdapter needs an _id column, which the projection includes. Only TITLE is shown,
        // in line_1.
        setListAdapter(new SimpleCursorAdapter(this,
                R.layout.list_item_single_line, cursor,
                new String[]{MediaStore.Video.Media.TITLE},
                new int[]{R.id.line_1}));
        listView = getListView();
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnCreateContextMenuListener(this);
    }

    /**
     * The positive button asks for the permission again with request code 1, which
     * onRequestPermissionsResult handles. The negative button closes the activity.
     */
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(VideoPlayList.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    dialogInterface.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialogInterface.dismiss();
                    finish();
                    break;
            }
        }
    };

    /**
     * Passes the exit decision on to whichever activity started this one.
     */
    private void finishWithResult(Boolean shouldExit) {
        Intent intent = new Intent();
        intent.putExtra("shouldExit", shouldExit);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showErrorDialog(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(msg)
                .setPositiveButton("OK", dialogListener)
                .setNegativeButton("Cancel", dialogListener).create().show();
    }

    /**
     * Video finds the file inside the list by equality, so the path must be one of the entries in
     * paths.
     */
    private void openPlayer(String path, ArrayList<String> paths) {
        Intent intent = new Intent(context, Video.class);
        intent.putExtra("filename", path);
        intent.putExtra("path", paths);
        // Request code 3 is matched in onActivityResult.
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 3:
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        Boolean shouldExit = intent.getBooleanExtra("shouldExit", false);
                        // A false or missing extra keeps the list open.
                        if (shouldExit) {
                            finishWithResult(true);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Id 3 is the "play" item added in onCreateContextMenu. The cursor is moved back to
            // the long-pressed row first.
            case 3:
                cursor.moveToPosition(contextPosition);
                openPlayer(cursor.getString(cursor
                        .getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.DATA)), paths);
                return true;

        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);
        setTitle(R.string.all_videos_title);
        context = this;

        // The ad loads independently of the video list.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        sdCardPresent = AVimon.isSdPresent();

        // Below API 16 there is no storage read permission to request, so videos load at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                loadVideos();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // If the user has already refused, an explanation dialog comes first. Its OK
                // button makes the request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showErrorDialog(getString(R.string.external_storage_read_permission));
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            } else {
                try {
                    loadVideos();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Records the long-pressed row for onContextItemSelected and adds the play item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {

        menu.add(0, 3, 0, R.string.play_selected);

        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        contextPosition = mi.position;
        cursor.moveToPosition(contextPosition);

        try {
            // The projection has no "audio_id" column, so this throws and the row id from the menu
            // info is used instead.
            int id_index = cursor.getColumnIndexOrThrow("audio_id");
            audioId = cursor.getLong(id_index);
        } catch (IllegalArgumentException ex) {
            audioId = mi.id;
        }
    }

    @Override
    public void onDestroy() {
        // Closing here and setting the field to null stop later use of a closed cursor.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, is handled as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        loadVideos();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // A denial shows a toast and the explanation dialog, whose OK asks again and
                    // whose Cancel closes the activity.
                    Toast.makeText(this, getString(R.string.external_storage_read_permission_required), Toast.LENGTH_LONG).show();
                    showErrorDialog(getString(R.string.external_storage_read_permission));
                }
            }
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            System.gc();
            // Images.Media.DATA and Video.Media.DATA name the same column, so this reads the video
            // file path.
            dataColumnIndex = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio
                    .Media._ID);
            // The list rows follow the cursor order, so the tapped position selects the same row.
            cursor.moveToPosition(position);
            String path = cursor.getString(dataColumnIndex);
            openPlayer(path, paths);
        }
    };
}
