/*
 * Implements PlistItemDao on a RoomDatabase by turning each PlistItem into statement arguments and
 * each result row back into a PlistItem. The constructor builds the insert, delete and update
 * adapters and one shared delete-all statement once, and every DAO call reuses them. Each write
 * runs inside a transaction that commits only if setTransactionSuccessful is reached before
 * endTransaction in the finally block. The lookups by item_did and by path bind their argument
 * into a pooled RoomSQLiteQuery, map the first row, and release the cursor and the query on
 * return. getAllPlistItems instead returns LiveData that reruns its query each time the
 * invalidation tracker reports a change to plistitems.
 */
package com.zenvino.androidmediaplayer;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class PlistItemDao_Impl implements PlistItemDao {
    /**
     * Database that supplies transactions, cursors and the invalidation tracker to every method
     * below.
     */
    private final RoomDatabase __db;

    /**
     * Compiles the INSERT once and binds a PlistItem's nine columns on each use.
     */
    private final EntityInsertionAdapter __insertionAdapterOfPlistItem;

    /**
     * Deletes a row by item_id alone; used by delete.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPlistItem;

    /**
     * Rewrites every column of the row whose item_id matches; used by update.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfPlistItem;

    /**
     * Reusable compiled DELETE for the whole table; it must be acquired and then released around
     * each use.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllPlaylists;

    /**
     * All four statements are built here so that each DAO call only binds values and runs them.
     */
    public PlistItemDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPlistItem = new EntityInsertionAdapter<PlistItem>(__db) {
            @Override
            public String createQuery() {
                // nullif turns a bound item id of 0 into NULL, so an unsaved item with id 0 gets
                // its key from the database, while any other id is inserted as given; OR ABORT
                // makes a conflicting row fail the statement and the enclosing transaction.
                return "INSERT OR ABORT INTO `plistitems`(`item_id`,`item_did`,`path`,`name`,`description`,`play_count`,`duration`,`fail_count`,`rating`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PlistItem value) {
                // Binding positions 1 to 9 follow the column list in createQuery, so any change to
                // that list needs the same change in these indices.
                stmt.bindLong(1, value.getItemId());
                stmt.bindLong(2, value.getItemDid());
                // Null strings are bound with bindNull and not passed to bindString; the same rule
                // applies to name and description below.
                if (value.getPath() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getPath());
                }
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getDescription());
                }
                stmt.bindLong(6, value.getPlayCount());
                stmt.bindLong(7, value.getDuration());
                stmt.bindLong(8, value.getFailCount());
                stmt.bindLong(9, value.getRating());
            }
        };
        this.__deletionAdapterOfPlistItem = new EntityDeletionOrUpdateAdapter<PlistItem>(__db) {
            @Override
            public String createQuery() {
                // Only the key is used, so the other fields of the passed item may be stale
                // without changing which row goes.
                return "DELETE FROM `plistitems` WHERE `item_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PlistItem value) {
                // The item_id is the only value the delete statement reads.
                stmt.bindLong(1, value.getItemId());
            }
        };
        this.__updateAdapterOfPlistItem = new EntityDeletionOrUpdateAdapter<PlistItem>(__db) {
            @Override
            public String createQuery() {
                // item_id appears both in SET and in WHERE; because both receive the same value,
                // an update never moves a row to another key.
                return "UPDATE OR ABORT `plistitems` SET `item_id` = ?,`item_did` = ?,`path` = ?,`name` = ?,`description` = ?,`play_count` = ?,`duration` = ?,`fail_count` = ?,`rating` = ? WHERE `item_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PlistItem value) {
                // Positions 1 to 9 mirror the insert binding, and position 10 is the WHERE key.
                stmt.bindLong(1, value.getItemId());
                stmt.bindLong(2, value.getItemDid());
                if (value.getPath() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getPath());
                }
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getDescription());
                }
                stmt.bindLong(6, value.getPlayCount());
                stmt.bindLong(7, value.getDuration());
                stmt.bindLong(8, value.getFailCount());
                stmt.bindLong(9, value.getRating());
                // The WHERE key is the item's own id, so an item whose id is not in the table
                // changes 0 rows.
                stmt.bindLong(10, value.getItemId());
            }
        };
        this.__preparedStmtOfDeleteAllPlaylists = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // This is the same statement as the deleteAllPlaylists query on the interface.
                final String _query = "DELETE FROM plistitems";
                return _query;
            }
        };
    }

    @Override
    public long insertPlistItem(PlistItem pItem) {
        // The transaction makes the insert atomic; if insertAndReturnId throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
        __db.beginTransaction();
        try {
            // Returns the row id of the new row, which is the assigned key when item_id was bound
            // as 0.
            long _result = __insertionAdapterOfPlistItem.insertAndReturnId(pItem);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            // endTransaction runs even on failure, so the database is never left inside an open
            // transaction.
            __db.endTransaction();
        }
    }

    @Override
    public void delete(PlistItem pItem) {
        __db.beginTransaction();
        try {
            // handle binds the item's id and executes the DELETE; a missing row is not an error.
            __deletionAdapterOfPlistItem.handle(pItem);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int update(PlistItem pItem) {
        // The total starts at 0 and receives the count from handle, so the result is 0 when no row
        // matched and 1 when one row did.
        int _total = 0;
        __db.beginTransaction();
        try {
            _total += __updateAdapterOfPlistItem.handle(pItem);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAllPlaylists() {
        // The statement is acquired before the transaction begins and released in finally after it
        // ends, so the compiled statement goes back for reuse even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPlaylists.acquire();
        __db.beginTransaction();
        try {
            // Every row is removed in one statement; on an empty table this changes nothing and
            // succeeds.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllPlaylists.release(_stmt);
        }
    }

    @Override
    public LiveData<List<PlistItem>> getAllPlistItems() {
        final String _sql = "SELECT * from plistitems ORDER BY item_id ASC";
        // The query has no arguments, so 0 binding slots are requested from the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // compute runs when the LiveData first becomes active and again after each invalidate,
        // each time on a background executor, and each result is posted as the new list.
        return new ComputableLiveData<List<PlistItem>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<PlistItem> compute() {
                // The observer is created and registered only on the first compute; later
                // recomputes reuse it, so the tracker never gets duplicate observers.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("plistitems") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            // A change to plistitems marks this LiveData stale, which schedules
                            // another compute and a fresh list.
                            invalidate();
                        }
                    };
                    // A weak registration lets the tracker drop the observer once this LiveData is
                    // no longer reachable.
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Column positions are looked up by name once per query; a missing column
                    // throws before any row is read.
                    final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("item_id");
                    final int _cursorIndexOfItemDid = _cursor.getColumnIndexOrThrow("item_did");
                    final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
                    final int _cursorIndexOfPlayCount = _cursor.getColumnIndexOrThrow("play_count");
                    final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
                    final int _cursorIndexOfFailCount = _cursor.getColumnIndexOrThrow("fail_count");
                    final int _cursorIndexOfRating = _cursor.getColumnIndexOrThrow("rating");
                    // The list is sized to the row count up front, and an empty table yields an
                    // empty list rather than null.
                    final List<PlistItem> _result = new ArrayList<PlistItem>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final PlistItem _item;
                        final long _tmpItemDid;
                        _tmpItemDid = _cursor.getLong(_cursorIndexOfItemDid);
                        final String _tmpPath;
                        _tmpPath = _cursor.getString(_cursorIndexOfPath);
                        // PlistItem is built from item_did and path through its constructor, and
                        // every other column is applied afterwards with setters.
                        _item = new PlistItem(_tmpItemDid,_tmpPath);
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
                    // The cursor is closed on every path, but the statement stays open because
                    // each recompute runs it again.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled statement goes back to the pool only when this object is finalized,
                // since every recompute reuses it.
                _statement.release();
            }
        }.getLiveData();
    }

    @Override
    public PlistItem getItemByDid(long did) {
        final String _sql = "SELECT * from plistitems WHERE plistitems.item_did = ?";
        // One binding slot is requested for the item_did argument.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // SQLite argument positions start at 1.
        int _argIndex = 1;
        _statement.bindLong(_argIndex, did);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("item_id");
            final int _cursorIndexOfItemDid = _cursor.getColumnIndexOrThrow("item_did");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
            final int _cursorIndexOfPlayCount = _cursor.getColumnIndexOrThrow("play_count");
            final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
            final int _cursorIndexOfFailCount = _cursor.getColumnIndexOrThrow("fail_count");
            final int _cursorIndexOfRating = _cursor.getColumnIndexOrThrow("rating");
            final PlistItem _result;
            // Only the first row is mapped; an empty result produces null instead of an exception.
            if(_cursor.moveToFirst()) {
                final long _tmpItemDid;
                _tmpItemDid = _cursor.getLong(_cursorIndexOfItemDid);
                final String _tmpPath;
                _tmpPath = _cursor.getString(_cursorIndexOfPath);
                _result = new PlistItem(_tmpItemDid,_tmpPath);
                final long _tmpItemId;
                _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                _result.setItemId(_tmpItemId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _result.setName(_tmpName);
                final String _tmpDescription;
                _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                _result.setDescription(_tmpDescription);
                final long _tmpPlayCount;
                _tmpPlayCount = _cursor.getLong(_cursorIndexOfPlayCount);
                _result.setPlayCount(_tmpPlayCount);
                final long _tmpDuration;
                _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
                _result.setDuration(_tmpDuration);
                final int _tmpFailCount;
                _tmpFailCount = _cursor.getInt(_cursorIndexOfFailCount);
                _result.setFailCount(_tmpFailCount);
                final int _tmpRating;
                _tmpRating = _cursor.getInt(_cursorIndexOfRating);
                _result.setRating(_tmpRating);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Unlike the LiveData query, this statement is used once, so it is released here
            // together with the cursor.
            _statement.release();
        }
    }

    @Override
    public PlistItem getItemByPath(String path) {
        final String _sql = "SELECT * from plistitems WHERE plistitems.path = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null path binds SQL NULL, and since path = NULL is never true in SQL, such a call
        // always returns null.
        if (path == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, path);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("item_id");
            final int _cursorIndexOfItemDid = _cursor.getColumnIndexOrThrow("item_did");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
            final int _cursorIndexOfPlayCount = _cursor.getColumnIndexOrThrow("play_count");
            final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
            final int _cursorIndexOfFailCount = _cursor.getColumnIndexOrThrow("fail_count");
            final int _cursorIndexOfRating = _cursor.getColumnIndexOrThrow("rating");
            final PlistItem _result;
            // Row mapping follows the same order as getItemByDid: constructor fields first, then
            // setters for the other columns.
            if(_cursor.moveToFirst()) {
                final long _tmpItemDid;
                _tmpItemDid = _cursor.getLong(_cursorIndexOfItemDid);
                final String _tmpPath;
                _tmpPath = _cursor.getString(_cursorIndexOfPath);
                _result = new PlistItem(_tmpItemDid,_tmpPath);
                final long _tmpItemId;
                _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                _result.setItemId(_tmpItemId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _result.setName(_tmpName);
                final String _tmpDescription;
                _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                _result.setDescription(_tmpDescription);
                final long _tmpPlayCount;
                _tmpPlayCount = _cursor.getLong(_cursorIndexOfPlayCount);
                _result.setPlayCount(_tmpPlayCount);
                final long _tmpDuration;
                _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
                _result.setDuration(_tmpDuration);
                final int _tmpFailCount;
                _tmpFailCount = _cursor.getInt(_cursorIndexOfFailCount);
                _result.setFailCount(_tmpFailCount);
                final int _tmpRating;
                _tmpRating = _cursor.getInt(_cursorIndexOfRating);
                _result.setRating(_tmpRating);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
