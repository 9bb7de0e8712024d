/*
 * Serves the radiolinks table of RadioData through a content provider. A UriMatcher sorts each URI
 * into either the whole table or a single numeric row id, and query, insert, delete and getType
 * branch on that result. For a row URI, query and delete replace any caller selection with an _ID
 * match on the last path segment. Insert and delete notify the resolver of the changed URI, and
 * query registers its cursor on the URI it was asked for. Update is refused, and unmatched URIs
 * throw IllegalArgumentException.
 */
package com.zenvino.androidmediaplayer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The saved radio channels: the radiolinks table of RadioData, at Constants.CONTENT_URI and, for
 * one row, CONTENT_URI/id.
 */
public class RadioLinksProvider extends ContentProvider {
    /**
     * Codes returned by uriMatcher. A URI matching neither pattern yields NO_MATCH (-1), which
     * query, insert, delete and getType refuse.
     */
    private static final int LINKS = 1;
    private static final int LINK_ID = 2;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(Constants.AUTHORITY, Constants.TABLE_NAME, LINKS);
        // The # wildcard matches digits only, so table/12 is a row URI while table/abc matches
        // nothing.
        uriMatcher.addURI(Constants.AUTHORITY, Constants.TABLE_NAME + "/#", LINK_ID);
    }

    private RadioData radioData;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database itself opens on the first
        // getReadableDatabase or getWritableDatabase call.
        radioData = new RadioData(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // For a row URI the caller's selection and arguments are discarded. For example,
        // CONTENT_URI/7 queries with _ID=? bound to "7".
        if (uriMatcher.match(uri) == LINK_ID) {
            selection = Constants._ID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        } else if (uriMatcher.match(uri) != LINKS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = radioData.getReadableDatabase().query(Constants.TABLE_NAME, projection,
                selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != LINKS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Inserts go only to the table URI. On failure insertOrThrow raises SQLException instead
        // of returning -1, so the returned row URI always carries a real id.
        long id = radioData.getWritableDatabase().insertOrThrow(Constants.TABLE_NAME, null, values);
        Uri rowUri = ContentUris.withAppendedId(Constants.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = radioData.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case LINKS:
                // SQLiteDatabase deletes every row when selection is null.
                count = db.delete(Constants.TABLE_NAME, selection, selectionArgs);
                break;
            case LINK_ID:
                count = db.delete(Constants.TABLE_NAME, Constants._ID + "=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified with the URI as given, whether it names the table or one row.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case LINKS:
                return "vnd.android.cursor.dir/vnd.zenvino.radiolink";
            case LINK_ID:
                return "vnd.android.cursor.item/vnd.zenvino.radiolink";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
