package com.zenvino.androidmediaplayer;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Shared helpers for the list screens: MediaStore queries, time text and playlist menus.
 */
public class MusicUtils {

    private static final String TAG = "MusicUtils";

    /**
     * Marks the list screens. It has no members.
     */
    public interface Defs {
    }

    /**
     * The ContentResolver's query, or null when it fails.
     */
    public static Cursor query(Context context, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception ex) {
            Log.d(TAG, "query failed: " + ex);
            return null;
        }
    }

    /**
     * "m:ss" under an hour and "h:mm:ss" from an hour. For example, 185 gives "3:05" and 3725
     * gives "1:02:05".
     */
    public static String makeTimeString(Context context, long secs) {
        long hours = secs / 3600;
        long mins = (secs % 3600) / 60;
        long s = secs % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, mins, s);
        }
        return String.format(Locale.US, "%d:%02d", mins, s);
    }

    /**
     * Links each item to the stored (Room) playlist. The repository stores a new item first and
     * skips an item already in the playlist.
     */
    public static void addToPlaylist(Context context, PlistItem[] items, long playlistId) {
        if (items == null) return;
        PlaylistRepository repository = new PlaylistRepository((Application) context.getApplicationContext());
        for (PlistItem item : items) {
            repository.insertItemJoin(item, new PlaylistItemJoin(0, playlistId));
        }
    }

    /**
     * Adds each audio id as a member of the MediaStore playlist, after the existing members.
     */
    public static void addToPlaylist(Context context, long[] ids, long playlistId) {
        if (ids == null) return;
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int base = 0;
        Cursor cursor = query(context, uri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                null, null, null);
        if (cursor != null) {
            base = cursor.getCount();
            cursor.close();
        }
        ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
        }
        context.getContentResolver().bulkInsert(uri, values);
    }

    /**
     * Item 1 is "New playlist" without an intent; each MediaStore playlist is item 2 with an
     * intent holding "playlist" (its id) and "playlist-title".
     */
    public static void makePlaylistMenu(Context context, SubMenu sub) {
        sub.clear();
        sub.add(1, 1, 0, R.string.new_playlist);
        Cursor cursor = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                MediaStore.Audio.Playlists.NAME + " != ''", null, MediaStore.Audio.Playlists.NAME);
        if (cursor == null) return;
        while (cursor.moveToNext()) {
            Intent intent = new Intent();
            intent.putExtra("playlist", cursor.getLong(0));
            intent.putExtra("playlist-title", cursor.getString(1));
            sub.add(1, 2, 0, cursor.getString(1)).setIntent(intent);
        }
        cursor.close();
    }

    /**
     * One item for each stored (Room) playlist, with an intent holding "playlist" (its Room id)
     * and "playlist-title", then "New playlist" without an intent. Room refuses queries on the
     * main thread, so the playlists are read on a worker thread that this call waits for.
     */
    public static void makePlaylistMenu(Context context, Activity activity, ContextMenu menu) {
        final PlaylistDatabase db = PlaylistDatabase.getDatabase(context);
        FutureTask<List<Playlist>> task = new FutureTask<>(new Callable<List<Playlist>>() {
            @Override
            public List<Playlist> call() {
                List<Playlist> playlists = new ArrayList<>();
                Cursor cursor = db.query("SELECT playlist_id, name FROM playlists ORDER BY name ASC", null);
                try {
                    while (cursor.moveToNext()) {
                        Playlist playlist = new Playlist(cursor.getString(1));
                        playlist.setPlaylistId(cursor.getLong(0));
                        playlists.add(playlist);
                    }
                } finally {
                    cursor.close();
                }
                return playlists;
            }
        });
        new Thread(task).start();
        List<Playlist> playlists;
        try {
            playlists = task.get();
        } catch (Exception ex) {
            Log.d(TAG, "playlists not read: " + ex);
            playlists = new ArrayList<>();
        }
        for (Playlist playlist : playlists) {
            Intent intent = new Intent();
            intent.putExtra("playlist", playlist.getPlaylistId());
            intent.putExtra("playlist-title", playlist.getName());
            menu.add(0, 2, 0, playlist.getName()).setIntent(intent);
        }
        menu.add(0, 1, 0, R.string.new_playlist);
    }
}
