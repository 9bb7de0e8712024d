/*
 * Implements the playlist DAO over the shared Room database. The constructor prepares one insert
 * adapter, one delete adapter and one update adapter, plus two reusable raw delete statements.
 * Each write method wraps its adapter or statement in a transaction that commits only if
 * setTransactionSuccessful is reached before endTransaction. getPlaylistByName queries once on the
 * caller's thread and releases its query. getAllPlaylists and getAllPlaylistItems return LiveData
 * whose compute step reruns the same bound query whenever the invalidation tracker reports a
 * change to the watched tables. Every query maps cursor rows to objects by looking up column
 * indexes by name once per run.
 */
package com.zenvino.androidmediaplayer;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PlaylistDao_Impl implements PlaylistDao {
    /**
     * The database that all adapters, statements and queries run against; its transaction methods
     * and invalidation tracker are the same ones the other DAOs built on it use.
     */
    private final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapterOfPlaylist;

    private final EntityDeletionOrUpdateAdapter deletionAdapterOfPlaylist;

    private final EntityDeletionOrUpdateAdapter updateAdapterOfPlaylist;

    private final SharedSQLiteStatement deletePlaylistByIdStatement;

    private final SharedSQLiteStatement deleteAllPlaylistsStatement;

    public PlaylistDao_Impl(RoomDatabase database) {
        this.database = database;
        // Binds the three columns in the order of the INSERT column list; name goes to index 2 and
        // description to 3, with a Java null bound as SQL NULL.
        this.insertionAdapterOfPlaylist = new EntityInsertionAdapter<Playlist>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next AUTOINCREMENT
                // key: a playlist with id 0 gets a fresh id, while one with id 7 is inserted as 7
                // and aborts if 7 already exists. OR ABORT also fails the statement on a duplicate
                // name, because the schema puts a unique index on name.
                return "INSERT OR ABORT INTO `playlists`(`playlist_id`,`name`,`description`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Playlist value) {
                stmt.bindLong(1, value.getPlaylistId());
                // A null name is bound as NULL, but the name column is NOT NULL, so the insert
                // rejects such a row.
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDescription());
                }
            }
        };
        // Deletes by primary key only; the name and description of the passed playlist are
        // ignored, and an id that matches no row deletes nothing.
        this.deletionAdapterOfPlaylist = new EntityDeletionOrUpdateAdapter<Playlist>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `playlists` WHERE `playlist_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Playlist value) {
                stmt.bindLong(1, value.getPlaylistId());
            }
        };
        // Rewrites every column of the row whose playlist_id matches the object's id; the id is
        // bound twice (position 1 for SET, 4 for WHERE), so the key itself never changes through
        // this adapter.
        this.updateAdapterOfPlaylist = new EntityDeletionOrUpdateAdapter<Playlist>(database) {
            @Override
            public String createQuery() {
                // OR ABORT means that renaming to a name another row already holds fails with a
                // constraint error instead of replacing that row.
                return "UPDATE OR ABORT `playlists` SET `playlist_id` = ?,`name` = ?,`description` = ? WHERE `playlist_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Playlist value) {
                stmt.bindLong(1, value.getPlaylistId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDescription());
                }
                stmt.bindLong(4, value.getPlaylistId());
            }
        };
        // Reusable compiled statement for deletePlaylistById; acquire hands out the shared
        // instance, and release must follow each use so the next caller can get it.
        this.deletePlaylistByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                String query = "DELETE FROM playlists WHERE playlist_id = ?";
                return query;
            }
        };
        // Unlike the entity adapters, this empties the whole table in one statement.
        this.deleteAllPlaylistsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                String query = "DELETE FROM playlists";
                return query;
            }
        };
    }

    @Override
    public long insertPlaylist(Playlist playlist) {
        // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction in
        // finally rolls the insert back, so the exception reaches the caller with nothing written.
        this.database.beginTransaction();
        try {
            // Returns the new row id; for an id-0 playlist this is the key SQLite chose, and
            // nothing in this method writes it back into the passed object.
            long returnValue = this.insertionAdapterOfPlaylist.insertAndReturnId(playlist);
            this.database.setTransactionSuccessful();
            return returnValue;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void delete(Playlist playlist) {
        this.database.beginTransaction();
        try {
            // Foreign keys are switched on at open, so deleting a playlist still referenced from
            // playlist_item_join fails because that foreign key uses NO ACTION; join rows must be
            // removed first.
            this.deletionAdapterOfPlaylist.handle(playlist);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void update(Playlist playlist) {
        this.database.beginTransaction();
        try {
            this.updateAdapterOfPlaylist.handle(playlist);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deletePlaylistById(long playlistId) {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it returns to the pool even when the delete throws.
        SupportSQLiteStatement _stmt = this.deletePlaylistByIdStatement.acquire();
        this.database.beginTransaction();
        try {
            // The id is bound afresh on each call because the same compiled statement is reused
            // across calls.
            _stmt.bindLong(1, playlistId);
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deletePlaylistByIdStatement.release(_stmt);
        }
    }

    @Override
    public void deleteAllPlaylists() {
        SupportSQLiteStatement _stmt = this.deleteAllPlaylistsStatement.acquire();
        this.database.beginTransaction();
        try {
            // Any playlist still referenced by playlist_item_join makes the whole delete fail and
            // roll back, since that foreign key uses NO ACTION.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllPlaylistsStatement.release(_stmt);
        }
    }

    @Override
    public LiveData<List<Playlist>> getAllPlaylists() {
        // The query has no arguments, so it is acquired with zero bind slots and reused unbound
        // for every recompute.
        final String _sql = "SELECT * from playlists ORDER BY name ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<Playlist>>() {
            // Created on the first compute and kept in this field. The tracker holds it only
            // weakly, so this field keeps notifications coming for as long as this LiveData is
            // alive.
            private Observer observer;

            @Override
            protected List<Playlist> compute() {
                if (this.observer == null) {
                    this.observer = new Observer("playlists") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            // invalidate() marks the data stale, so compute runs again and the
                            // LiveData emits a fresh list after a change to playlists.
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(observer);
                }
                final Cursor _cursor = database.query(_statement);
                try {
                    final int _cursorIndexOfPlaylistId = _cursor.getColumnIndexOrThrow("playlist_id");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
                    // Sized to the row count; an empty table yields an empty list, never null.
                    final List<Playlist> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Playlist _item;
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        // The constructor used here takes only the name, so id and description are
                        // filled in through setters afterwards.
                        _item = new Playlist(_tmpName);
                        final long _tmpPlaylistId;
                        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
                        _item.setPlaylistId(_tmpPlaylistId);
                        final String _tmpDescription;
                        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                        _item.setDescription(_tmpDescription);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The query is released only when this object is finalized, because every
                // recompute reuses it.
                _statement.release();
            }
        }.getLiveData();
    }

    @Override
    public Playlist getPlaylistByName(String name) {
        // At most one row can match because name has a unique index; the first row is returned if
        // there is one.
        final String _sql = "SELECT * from playlists WHERE name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Passing null binds NULL, and name = NULL is never true in SQL, so a null name always
        // returns null.
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfPlaylistId = _cursor.getColumnIndexOrThrow("playlist_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
            final Playlist _result;
            if(_cursor.moveToFirst()) {
                final Playlist _item_1;
                final String _tmpName_1;
                _tmpName_1 = _cursor.getString(_cursorIndexOfName);
                _item_1 = new Playlist(_tmpName_1);
                final long _tmpPlaylistId_1;
                _tmpPlaylistId_1 = _cursor.getLong(_cursorIndexOfPlaylistId);
                _item_1.setPlaylistId(_tmpPlaylistId_1);
                final String _tmpDescription_1;
                _tmpDescription_1 = _cursor.getString(_cursorIndexOfDescription);
                _item_1.setDescription(_tmpDescription_1);
                _result = _item_1;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Unlike the LiveData queries, this one-shot query is released right after its cursor
            // is closed.
            _statement.release();
        }
    }

    @Override
    public LiveData<List<PlistItem>> getAllPlaylistItems(long id) {
        // Returns only the plistitems rows linked to the given playlist through
        // playlist_item_join, sorted by item name; path is not in the select list.
        final String _sql = "SELECT plistitems.item_id, plistitems.item_did, plistitems.name, plistitems.description, plistitems.play_count, plistitems.duration, plistitems.fail_count, plistitems.rating from playlist_item_join INNER JOIN plistitems ON playlist_item_join.item_id = plistitems.item_id WHERE playlist_id = ? ORDER BY name ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Bound once here and reused by every recompute, so watching a different playlist needs a
        // new call.
        _statement.bindLong(_argIndex, id);
        return new ComputableLiveData<List<PlistItem>>() {
            private Observer observer;

            @Override
            protected List<PlistItem> compute() {
                if (this.observer == null) {
                    // Watches the join table and plistitems. Adding or removing an item from the
                    // playlist, or editing an item, triggers a recompute; changes made only to
                    // playlists do not.
                    this.observer = new Observer("playlist_item_join", "plistitems") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(observer);
                }
                final Cursor _cursor = database.query(_statement);
                try {
                    final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("item_id");
                    final int _cursorIndexOfItemDID = _cursor.getColumnIndexOrThrow("item_did");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
                    final int _cursorIndexOfPlayCount = _cursor.getColumnIndexOrThrow("play_count");
                    final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
                    final int _cursorIndexOfFailCount = _cursor.getColumnIndexOrThrow("fail_count");
                    final int _cursorIndexOfRating = _cursor.getColumnIndexOrThrow("rating");
                    final List<PlistItem> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final PlistItem _item;
                        final String _tmpPath;
                        // path is not selected, so each item is built with a null path even when
                        // the stored row has one.
                        _tmpPath = null;
                        final long _tmpItemDID;
                        _tmpItemDID = _cursor.getLong(_cursorIndexOfItemDID);
                        _item = new PlistItem(_tmpItemDID, _tmpPath);
                        final long _tmpItemId;
                        _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                        _item.setItemId(_tmpItemId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        _item.setName(_tmpName);
                        final String _tmpDescription;
                        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                        _item.setDescription(_tmpDescription);
                        final long _tmpPlayCount;
                        _tmpPlayCount = _cursor.getLong(_cursorIndexOfPlayCount);
                        _item.setPlayCount(_tmpPlayCount);
                        final long _tmpDuration;
                        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
                        _item.setDuration(_tmpDuration);
                        final int _tmpFailCount;
                        // fail_count and rating are read as int, while the other numeric columns
                        // are read as long.
                        _tmpFailCount = _cursor.getInt(_cursorIndexOfFailCount);
                        _item.setFailCount(_tmpFailCount);
                        final int _tmpRating;
                        _tmpRating = _cursor.getInt(_cursorIndexOfRating);
                        _item.setRating(_tmpRating);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }
}
