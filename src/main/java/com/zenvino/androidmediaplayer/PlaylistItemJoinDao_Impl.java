/*
 * Implements the link-table queries against a RoomDatabase. The constructor builds one insert
 * adapter, one delete adapter and three shared delete statements once. Each write method borrows
 * its statement, runs it inside a transaction and hands it back. getItemInPlaylist reads
 * synchronously and returns a single link or null. The two list queries return LiveData that
 * registers a table observer on its first computation, then reruns the same bound query whenever
 * playlist_item_join or the joined table changes.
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

public class PlaylistItemJoinDao_Impl implements PlaylistItemJoinDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter __insertionAdapterOfPlaylistItemJoin;
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPlaylistItemJoin;
  /**
   * The three shared statements are compiled once and reused; acquire hands out the cached
   * statement, and release must follow so the next caller can take it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteFromAllPlaylists;
  private final SharedSQLiteStatement __preparedStmtOfDeleteItemFromPlaylist;
  private final SharedSQLiteStatement __preparedStmtOfDeleteFromAllItems;

  public PlaylistItemJoinDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlaylistItemJoin = new EntityInsertionAdapter<PlaylistItemJoin>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT a constraint violation on the link row makes the insert throw, and the
        // surrounding transaction in insert is then rolled back.
        return "INSERT OR ABORT INTO `playlist_item_join`(`item_id`,`playlist_id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlaylistItemJoin value) {
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getPlaylistId());
      }
    };
    this.__deletionAdapterOfPlaylistItemJoin = new EntityDeletionOrUpdateAdapter<PlaylistItemJoin>(__db) {
      @Override
      public String createQuery() {
        // Deletes by both key columns, so only the exact item/playlist pair is removed; a pair
        // that is not stored deletes nothing.
        return "DELETE FROM `playlist_item_join` WHERE `item_id` = ? AND `playlist_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlaylistItemJoin value) {
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getPlaylistId());
      }
    };
    this.__preparedStmtOfDeleteFromAllPlaylists = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM playlist_item_join WHERE item_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteItemFromPlaylist = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM playlist_item_join WHERE item_id = ? AND playlist_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFromAllItems = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM playlist_item_join WHERE playlist_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(PlaylistItemJoin itemJoin) {
    // The transaction is committed only when setTransactionSuccessful is reached; if the insert
    // throws, endTransaction in the finally rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPlaylistItemJoin.insert(itemJoin);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(PlaylistItemJoin itemJoin) {
    __db.beginTransaction();
    try {
      // handle binds the item and playlist ids of the link and runs the two-column DELETE.
      __deletionAdapterOfPlaylistItemJoin.handle(itemJoin);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFromAllPlaylists(long itemId) {
    // The statement is taken before the transaction and released after it ends, in the finally, so
    // it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFromAllPlaylists.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, itemId);
      // Removes every link of this item, in every playlist; zero matches is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFromAllPlaylists.release(_stmt);
    }
  }

  @Override
  public void deleteFromAllItems(long plistId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFromAllItems.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, plistId);
      // Removes every link of this playlist; the playlist row itself is left in place.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFromAllItems.release(_stmt);
    }
  }

  @Override
  public void deleteItemFromPlaylist(long itemDid, long playListId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteItemFromPlaylist.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Parameters bind by 1-based position: index 1 fills item_id and index 2 fills playlist_id,
      // matching their order in the query text.
      _stmt.bindLong(_argIndex, itemDid);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, playListId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteItemFromPlaylist.release(_stmt);
    }
  }

  @Override
  public PlaylistItemJoin getItemInPlaylist(long id, long plistId) {
    final String _sql = "SELECT * from playlist_item_join WHERE item_id = ? AND playlist_id = ?";
    // Acquires a pooled query object sized for two arguments; it is released in the finally after
    // the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, plistId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved by name once; getColumnIndexOrThrow throws if the result
      // lacks the column.
      final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("item_id");
      final int _cursorIndexOfPlaylistId = _cursor.getColumnIndexOrThrow("playlist_id");
      final PlaylistItemJoin _result;
      // Only the first row is read; when no link matches, the method returns null, which the
      // repository tasks treat as the pair not being linked yet.
      if(_cursor.moveToFirst()) {
        final long _tmpItemId;
        _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
        final long _tmpPlaylistId;
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
        _result = new PlaylistItemJoin(_tmpItemId,_tmpPlaylistId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Playlist>> getPlaylistsForItem(long itemId) {
    final String _sql = "SELECT playlists.playlist_id, playlists.name, playlists.description from playlist_item_join INNER JOIN playlists ON playlist_item_join.playlist_id =  playlists.playlist_id WHERE playlist_item_join.item_id = ? ORDER BY playlists.playlist_id ASC";
    // The query is bound once here, and the same bound statement is reused by every recomputation
    // below, which is why it is released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, itemId);
    return new ComputableLiveData<List<Playlist>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Playlist> compute() {
        // The observer is created on the first compute and kept in a field so it is registered
        // once; the tracker holds it only weakly, so this field is what keeps it alive.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("playlist_item_join","playlists") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any change to either table marks the data stale and makes ComputableLiveData run
              // compute again, so observers receive a fresh list.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfPlaylistId = _cursor.getColumnIndexOrThrow("playlist_id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          // getCount presizes the list; with no matching links the loop never runs and an empty
          // list, not null, is returned.
          final List<Playlist> _result = new ArrayList<Playlist>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Playlist _item;
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            // The playlist is built from its name and then given its id and description through
            // setters.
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
        // The bound query lives as long as this object, so it goes back to the pool only when the
        // object is finalized.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<PlistItem>> getItemsForPlaylist(long plistId) {
    final String _sql = "SELECT plistitems.item_id, plistitems.item_did, plistitems.name, plistitems.description, plistitems.path, plistitems.play_count, plistitems.duration, plistitems.fail_count, plistitems.rating from playlist_item_join INNER JOIN plistitems ON playlist_item_join.item_id =  plistitems.item_id WHERE playlist_item_join.playlist_id = ? ORDER BY plistitems.item_id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, plistId);
    return new ComputableLiveData<List<PlistItem>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<PlistItem> compute() {
        if (_observer == null) {
          // Observes the link table and plistitems, so adding or removing a link or editing any
          // item refreshes the list.
          _observer = new InvalidationTracker.Observer("playlist_item_join","plistitems") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfItemId = _cursor.getColumnIndexOrThrow("item_id");
          final int _cursorIndexOfItemDid = _cursor.getColumnIndexOrThrow("item_did");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
          final int _cursorIndexOfPlayCount = _cursor.getColumnIndexOrThrow("play_count");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfFailCount = _cursor.getColumnIndexOrThrow("fail_count");
          final int _cursorIndexOfRating = _cursor.getColumnIndexOrThrow("rating");
          final List<PlistItem> _result = new ArrayList<PlistItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PlistItem _item;
            final long _tmpItemDid;
            _tmpItemDid = _cursor.getLong(_cursorIndexOfItemDid);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            // The item is constructed from its did and path, the two constructor arguments; the
            // remaining columns are then copied through setters, using the positions resolved
            // above.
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
            // fail_count and rating are read as int and the other numeric columns as long,
            // matching the field types of PlistItem.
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
