/*
 * Supplies the concrete Room database. It creates the schema on first open, checks on later opens
 * that the stored tables match what the entities expect, and lazily builds one DAO object per
 * interface. createOpenHelper wires a RoomOpenHelper delegate into the configured SQLite open
 * helper. On each open the delegate turns on foreign keys, starts the invalidation tracker over
 * the three tables and then runs the registered callbacks. The DAOs use this object for
 * transactions and change notifications. clearAllTables wipes all three tables while keeping
 * foreign keys from blocking the deletes.
 */
package com.zenvino.androidmediaplayer;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class PlaylistDatabase_Impl extends PlaylistDatabase {
    /**
     * Each DAO field is volatile so the unlocked read in its getter sees an object fully
     * constructed by another thread.
     */
    private volatile PlaylistDao playlistDaoInstance;

    private volatile PlaylistItemJoinDao playlistItemJoinDaoInstance;

    private volatile PlistItemDao plistItemDaoInstance;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // RoomOpenHelper checks the delegate's version 1 and the two strings passed after it
        // against what is stored in the database file; the first string must equal the hash
        // written into room_master_table below.
        SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // AUTOINCREMENT keeps ids of deleted rows from being reused. name is NOT NULL and
                // made unique by the next index, so two playlists cannot share a name.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `playlists` (`playlist_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT)");
                _db.execSQL("CREATE UNIQUE INDEX `index_playlists_name` ON `playlists` (`name`)");
                // item_did and path each get a unique index; SQLite treats NULLs as distinct in
                // unique indexes, so many rows may have a null path.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `plistitems` (`item_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `item_did` INTEGER NOT NULL, `path` TEXT, `name` TEXT, `description` TEXT, `play_count` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `fail_count` INTEGER NOT NULL, `rating` INTEGER NOT NULL)");
                _db.execSQL("CREATE UNIQUE INDEX `index_plistitems_item_did` ON `plistitems` (`item_did`)");
                _db.execSQL("CREATE UNIQUE INDEX `index_plistitems_path` ON `plistitems` (`path`)");
                // Both foreign keys use NO ACTION, so while foreign keys are on, a playlist or
                // item can't be deleted while a join row points at it. The composite key lets each
                // item appear only once per playlist.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `playlist_item_join` (`item_id` INTEGER NOT NULL, `playlist_id` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `playlist_id`), FOREIGN KEY(`item_id`) REFERENCES `plistitems`(`item_id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`playlist_id`) REFERENCES `playlists`(`playlist_id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                _db.execSQL("CREATE  INDEX `index_playlist_item_join_item_id` ON `playlist_item_join` (`item_id`)");
                _db.execSQL("CREATE  INDEX `index_playlist_item_join_playlist_id` ON `playlist_item_join` (`playlist_id`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the schema identity so that a later open can detect a file created from
                // a different schema.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"00d57e30084612b16151718114ed3d0a\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops only the entity tables; room_master_table is left in place.
                _db.execSQL("DROP TABLE IF EXISTS `playlists`");
                _db.execSQL("DROP TABLE IF EXISTS `plistitems`");
                _db.execSQL("DROP TABLE IF EXISTS `playlist_item_join`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks holds the callbacks added through the database builder, such as the
                // one in PlaylistDatabase, and is null when none were added.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set first so that the tracker setup and the callbacks below can
                // already use the open connection.
                mDatabase = _db;
                // SQLite leaves foreign key enforcement off for each new connection, so without
                // this line the join table's references would not be checked.
                _db.execSQL("PRAGMA foreign_keys = ON");
                // Sets up the table-change tracking that notifies the DAOs' LiveData queries on
                // this connection.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // Builds the expected columns, foreign keys and indexes for each table and compares
            // them with what TableInfo.read finds. The first mismatch throws with both
            // descriptions, which stops an open whose schema no longer matches the entities.
            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsPlaylists = new HashMap<String, TableInfo.Column>(3);
                // The last argument is the column's position in the primary key, with 0 meaning
                // not part of it; here playlist_id is the only key column.
                _columnsPlaylists.put("playlist_id", new TableInfo.Column("playlist_id", "INTEGER", true, 1));
                _columnsPlaylists.put("name", new TableInfo.Column("name", "TEXT", true, 0));
                _columnsPlaylists.put("description", new TableInfo.Column("description", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPlaylists = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPlaylists = new HashSet<TableInfo.Index>(1);
                // true marks the index unique, matching the CREATE UNIQUE INDEX above; the
                // equality check fails if uniqueness or the column list differ.
                _indicesPlaylists.add(new TableInfo.Index("index_playlists_name", true, Arrays.asList("name")));
                final TableInfo _infoPlaylists = new TableInfo("playlists", _columnsPlaylists, _foreignKeysPlaylists, _indicesPlaylists);
                final TableInfo _existingPlaylists = TableInfo.read(_db, "playlists");
                if (! _infoPlaylists.equals(_existingPlaylists)) {
                    throw new IllegalStateException("Migration didn't properly handle playlists(com.zenvino.androidmediaplayer.Playlist).\n"
                            + " Expected:\n" + _infoPlaylists + "\n"
                            + " Found:\n" + _existingPlaylists);
                }
                final HashMap<String, TableInfo.Column> _columnsPlistitems = new HashMap<String, TableInfo.Column>(9);
                _columnsPlistitems.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 1));
                _columnsPlistitems.put("item_did", new TableInfo.Column("item_did", "INTEGER", true, 0));
                _columnsPlistitems.put("path", new TableInfo.Column("path", "TEXT", false, 0));
                _columnsPlistitems.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsPlistitems.put("description", new TableInfo.Column("description", "TEXT", false, 0));
                _columnsPlistitems.put("play_count", new TableInfo.Column("play_count", "INTEGER", true, 0));
                _columnsPlistitems.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
                _columnsPlistitems.put("fail_count", new TableInfo.Column("fail_count", "INTEGER", true, 0));
                _columnsPlistitems.put("rating", new TableInfo.Column("rating", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPlistitems = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPlistitems = new HashSet<TableInfo.Index>(2);
                _indicesPlistitems.add(new TableInfo.Index("index_plistitems_item_did", true, Arrays.asList("item_did")));
                _indicesPlistitems.add(new TableInfo.Index("index_plistitems_path", true, Arrays.asList("path")));
                final TableInfo _infoPlistitems = new TableInfo("plistitems", _columnsPlistitems, _foreignKeysPlistitems, _indicesPlistitems);
                final TableInfo _existingPlistitems = TableInfo.read(_db, "plistitems");
                if (! _infoPlistitems.equals(_existingPlistitems)) {
                    throw new IllegalStateException("Migration didn't properly handle plistitems(com.zenvino.androidmediaplayer.PlistItem).\n"
                            + " Expected:\n" + _infoPlistitems + "\n"
                            + " Found:\n" + _existingPlistitems);
                }
                final HashMap<String, TableInfo.Column> _columnsPlaylistItemJoin = new HashMap<String, TableInfo.Column>(2);
                // Positions 1 and 2 mirror PRIMARY KEY(item_id, playlist_id); swapping them would
                // make the check fail against a table created by createAllTables.
                _columnsPlaylistItemJoin.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 1));
                _columnsPlaylistItemJoin.put("playlist_id", new TableInfo.Column("playlist_id", "INTEGER", true, 2));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPlaylistItemJoin = new HashSet<TableInfo.ForeignKey>(2);
                // Arguments are the parent table, the two action strings, the child columns and
                // then the parent columns.
                _foreignKeysPlaylistItemJoin.add(new TableInfo.ForeignKey("plistitems", "NO ACTION", "NO ACTION", Arrays.asList("item_id"), Arrays.asList("item_id")));
                _foreignKeysPlaylistItemJoin.add(new TableInfo.ForeignKey("playlists", "NO ACTION", "NO ACTION", Arrays.asList("playlist_id"), Arrays.asList("playlist_id")));
                final HashSet<TableInfo.Index> _indicesPlaylistItemJoin = new HashSet<TableInfo.Index>(2);
                _indicesPlaylistItemJoin.add(new TableInfo.Index("index_playlist_item_join_item_id", false, Arrays.asList("item_id")));
                _indicesPlaylistItemJoin.add(new TableInfo.Index("index_playlist_item_join_playlist_id", false, Arrays.asList("playlist_id")));
                final TableInfo _infoPlaylistItemJoin = new TableInfo("playlist_item_join", _columnsPlaylistItemJoin, _foreignKeysPlaylistItemJoin, _indicesPlaylistItemJoin);
                final TableInfo _existingPlaylistItemJoin = TableInfo.read(_db, "playlist_item_join");
                if (! _infoPlaylistItemJoin.equals(_existingPlaylistItemJoin)) {
                    throw new IllegalStateException("Migration didn't properly handle playlist_item_join(com.zenvino.androidmediaplayer.PlaylistItemJoin).\n"
                            + " Expected:\n" + _infoPlaylistItemJoin + "\n"
                            + " Found:\n" + _existingPlaylistItemJoin);
                }
            }
        }, "00d57e30084612b16151718114ed3d0a", "53481cf648edc040a8553ef5de3315c6");
        // Hands the delegate to the platform helper factory chosen in the configuration, using the
        // configured file name.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Observers can name only these three tables; each DAO LiveData query watches a subset of
        // them.
        return new InvalidationTracker(this, "playlists","plistitems","playlist_item_join");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, since the deletes and VACUUM below block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        try {
            if(!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if(_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // Join rows are deleted first, so no parent delete hits a referencing row even when
            // checks are immediate.
            _db.execSQL("DELETE FROM `playlist_item_join`");
            _db.execSQL("DELETE FROM `playlists`");
            _db.execSQL("DELETE FROM `plistitems`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Re-enables enforcement on the old-API path after the transaction ends, whether or
            // not it succeeded.
            if(!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = TRUE");
            }
            // Forces a full WAL checkpoint so the deletions are written back to the main file
            // before VACUUM compacts it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when the caller already had
            // one open.
            if(!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public PlaylistDao playlistDao() {
        // Double-checked: once the DAO exists it is returned without locking, and the synchronized
        // block makes sure only one instance is created per database.
        if (playlistDaoInstance != null) {
            return playlistDaoInstance;
        } else {
            synchronized(this) {
                if(playlistDaoInstance == null) {
                    playlistDaoInstance = new PlaylistDao_Impl(this);
                }
                return playlistDaoInstance;
            }
        }
    }

    @Override
    public PlaylistItemJoinDao playlistItemJoinDao() {
        if (playlistItemJoinDaoInstance != null) {
            return playlistItemJoinDaoInstance;
        } else {
            synchronized(this) {
                if(playlistItemJoinDaoInstance == null) {
                    playlistItemJoinDaoInstance = new PlaylistItemJoinDao_Impl(this);
                }
                return playlistItemJoinDaoInstance;
            }
        }
    }

    @Override
    public PlistItemDao plistItemDao() {
        if (plistItemDaoInstance != null) {
            return plistItemDaoInstance;
        } else {
            synchronized(this) {
                if(plistItemDaoInstance == null) {
                    plistItemDaoInstance = new PlistItemDao_Impl(this);
                }
                return plistItemDaoInstance;
            }
        }
    }
}
