/*
 * Declares the Room database for playlists, playlist items and their join table, exposing one DAO
 * per area. It hands out a single process-wide instance built on first request. Each time the
 * database opens, the registered callback starts a PopulateDbAsync background task with that
 * instance's playlist DAO.
 */
package com.zenvino.androidmediaplayer;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

/**
 * Version 1 with schema export turned off; changing an entity's columns or indices requires a new
 * version number.
 */
@Database(entities = {Playlist.class, PlistItem.class, PlaylistItemJoin.class}, version = 1, exportSchema = false)
public abstract class PlaylistDatabase extends RoomDatabase {

    public abstract PlaylistDao playlistDao();

    public abstract PlaylistItemJoinDao playlistItemJoinDao();

    public abstract PlistItemDao plistItemDao();

    // volatile lets the unsynchronized first check in getDatabase see a fully built instance
    // published by another thread.
    private static volatile PlaylistDatabase instance;

    private static RoomDatabase.Callback roomCallback =
            new RoomDatabase.Callback() {

                @Override
                public void onOpen(@NonNull SupportSQLiteDatabase db) {
                    super.onOpen(db);
                    // onOpen fires on every open, not only when the file is first created, so this
                    // task starts each time the database is opened.
                    new PopulateDbAsync(instance).execute();
                }
            };

    static PlaylistDatabase getDatabase(final Context context) {
        if (instance == null) {
            synchronized (PlaylistDatabase.class) {
                if (instance == null) {
                    // The application context is used so the singleton does not hold on to the
                    // caller's Activity or Service.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            PlaylistDatabase.class, "playlist_database")
                            .addCallback(roomCallback)
                            .build();
                }
            }
        }
        return instance;

    }

    private static class PopulateDbAsync extends AsyncTask<Void, Void, Void> {

        private final PlaylistDao dao;

        PopulateDbAsync(PlaylistDatabase db) {
            dao = db.playlistDao();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            return null;
        }
    }

}
