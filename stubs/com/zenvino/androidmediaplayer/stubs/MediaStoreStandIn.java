/*
 * Host stand-in for the device's media store (authority "media"). Robolectric has none, so the
 * start runner and the tests register this provider with Robolectric, e.g.
 *     Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
 * and fill it with rows through the ContentResolver, as the device's media scanner would.
 *
 * It is a small working ContentProvider over an in-memory SQLite database. Per volume
 * ("external" and "internal"; "external_primary" reads as "external") it serves:
 *   content://media/<volume>/audio/media[/<id>]                      audio rows
 *   content://media/<volume>/video/media[/<id>]                      video rows
 *   content://media/<volume>/audio/playlists[/<id>]                  playlists
 *   content://media/<volume>/audio/playlists/<id>/members[/<memberId>]  playlist members
 * Projections, selections, selection arguments and sort orders go straight to SQLite with
 * MediaStore's column names. A members query returns the member rows joined with the audio
 * columns, as the media store does: _id is the member row id, audio_id the song. Deleting a
 * playlist or a song removes its member rows. Album art is not served: openFile always throws
 * FileNotFoundException. Audio rows inserted without is_music count as music (is_music = 1).
 */
package com.zenvino.androidmediaplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final String[] VOLUMES = {"external", "internal"};

    private static final String AUDIO_COLUMNS =
            "_data TEXT, _display_name TEXT, title TEXT, album TEXT, artist TEXT, composer TEXT,"
            + " album_artist TEXT, year INTEGER, track INTEGER, album_id INTEGER, artist_id INTEGER,"
            + " duration INTEGER, _size INTEGER, mime_type TEXT, is_music INTEGER DEFAULT 1,"
            + " is_podcast INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
            + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
            + " date_added INTEGER, date_modified INTEGER";

    /** Audio columns a members row carries besides its own _id, audio_id, playlist_id, play_order. */
    private static final String JOINED_AUDIO_COLUMNS =
            "a._data, a._display_name, a.title, a.album, a.artist, a.composer, a.album_artist,"
            + " a.year, a.track, a.album_id, a.artist_id, a.duration, a._size, a.mime_type,"
            + " a.is_music, a.is_podcast, a.is_ringtone, a.is_alarm, a.is_notification,"
            + " a.date_added, a.date_modified";

    private static final String VIDEO_COLUMNS =
            "_data TEXT, _display_name TEXT, title TEXT, artist TEXT, album TEXT,"
            + " bucket_display_name TEXT, duration INTEGER, _size INTEGER, width INTEGER,"
            + " height INTEGER, mime_type TEXT, date_added INTEGER, date_modified INTEGER";

    private SQLiteOpenHelper helper;

    /** What a URI names: the table written to, the table or view read from, and its row filter. */
    private static final class Target {
        String table;        // written to
        String source;       // read from (the members view for members)
        String where;        // row filter from the URI, or null
        Long playlistId;     // set for members URIs
        boolean isItem;      // the URI ends with a row id
        boolean stampDates;  // fill date_added / date_modified on insert
    }

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory: each provider instance starts empty.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String v : VOLUMES) {
                    db.execSQL("CREATE TABLE " + v + "_audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + AUDIO_COLUMNS + ")");
                    db.execSQL("CREATE TABLE " + v + "_video (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + VIDEO_COLUMNS + ")");
                    db.execSQL("CREATE TABLE " + v + "_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)");
                    db.execSQL("CREATE TABLE " + v + "_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " audio_id INTEGER NOT NULL, playlist_id INTEGER NOT NULL,"
                            + " play_order INTEGER)");
                    db.execSQL("CREATE VIEW " + v + "_members_view AS SELECT m._id AS _id,"
                            + " m.audio_id AS audio_id, m.playlist_id AS playlist_id,"
                            + " m.play_order AS play_order, " + JOINED_AUDIO_COLUMNS
                            + " FROM " + v + "_members m JOIN " + v + "_audio a ON a._id = m.audio_id");
                    db.execSQL("CREATE TRIGGER " + v + "_playlist_gone AFTER DELETE ON " + v
                            + "_playlists BEGIN DELETE FROM " + v
                            + "_members WHERE playlist_id = OLD._id; END");
                    db.execSQL("CREATE TRIGGER " + v + "_audio_gone AFTER DELETE ON " + v
                            + "_audio BEGIN DELETE FROM " + v + "_members WHERE audio_id = OLD._id; END");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Parses content://media/<volume>/(audio|video)/... into a Target; throws on anything else. */
    private static Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        int n = s.size();
        if (n >= 3) {
            String volume = s.get(0).startsWith("external") ? "external" : s.get(0);
            if (volume.equals("external") || volume.equals("internal")) {
                String kind = s.get(1) + "/" + s.get(2);
                Target t = new Target();
                if ((kind.equals("audio/media") || kind.equals("video/media")) && n <= 4) {
                    t.table = volume + (kind.startsWith("audio") ? "_audio" : "_video");
                    t.source = t.table;
                    t.stampDates = true;
                    t.isItem = n == 4;
                    t.where = n == 4 ? "_id = " + parseId(uri, s.get(3)) : null;
                    return t;
                }
                if (kind.equals("audio/playlists") && n <= 4) {
                    t.table = volume + "_playlists";
                    t.source = t.table;
                    t.stampDates = true;
                    t.isItem = n == 4;
                    t.where = n == 4 ? "_id = " + parseId(uri, s.get(3)) : null;
                    return t;
                }
                if (kind.equals("audio/playlists") && (n == 5 || n == 6) && s.get(4).equals("members")) {
                    t.table = volume + "_members";
                    t.source = volume + "_members_view";
                    t.playlistId = parseId(uri, s.get(3));
                    t.where = "playlist_id = " + t.playlistId;
                    if (n == 6) {
                        t.isItem = true;
                        t.where += " AND _id = " + parseId(uri, s.get(5));
                    }
                    return t;
                }
            }
        }
        throw new IllegalArgumentException("Unknown media URI: " + uri);
    }

    private static long parseId(Uri uri, String segment) {
        try {
            return Long.parseLong(segment);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad row id in media URI: " + uri);
        }
    }

    /** Joins the URI's row filter with the caller's selection. */
    private static String where(Target t, String selection) {
        if (t.where == null) return selection;
        if (TextUtils.isEmpty(selection)) return t.where;
        return "(" + t.where + ") AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Target t = target(uri);
        Cursor c = helper.getReadableDatabase().query(t.source, projection,
                where(t, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        if (t.isItem) throw new IllegalArgumentException("Insert needs a collection URI: " + uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        if (t.playlistId != null) {
            v.put("playlist_id", t.playlistId);
        } else if (t.stampDates) {
            long now = System.currentTimeMillis() / 1000;
            if (!v.containsKey("date_added")) v.put("date_added", now);
            if (!v.containsKey("date_modified")) v.put("date_modified", now);
        }
        long id = helper.getWritableDatabase().insertOrThrow(t.table, null, v);
        Uri row = ContentUris.withAppendedId(uri, id);
        notifyChange(uri);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = helper.getWritableDatabase().delete(t.table, where(t, selection), selectionArgs);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = helper.getWritableDatabase().update(t.table, values, where(t, selection),
                selectionArgs);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Album art (content://media/external/audio/albumart/<id>) and files are not served. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("No media files on the host: " + uri);
    }

    private void notifyChange(Uri uri) {
        // Cursors from query() watch their URI and its descendants, so CursorLoaders reload.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
