/*
 * Maps one row of playlist_item_join, pairing an item id with a playlist id; Room reads and writes
 * it through the constructor, getters and setters.
 */
package com.zenvino.androidmediaplayer;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.support.annotation.NonNull;

/**
 * Joins playlists to plist items for many-to-many relationship.
 */
@Entity(tableName = "playlist_item_join",
        primaryKeys = {"item_id", "playlist_id"},
        indices = {@Index("item_id"), @Index("playlist_id")},
        foreignKeys = {
                @ForeignKey(entity = PlistItem.class,
                        parentColumns = "item_id",
                        childColumns = "item_id"),
                @ForeignKey(entity = Playlist.class,
                        parentColumns = "playlist_id",
                        childColumns = "playlist_id")
        })

public class PlaylistItemJoin {
    // Must name an existing plistitems row while foreign keys are on. Together with playlistId it
    // forms the composite primary key, so each pair can be stored only once.
    @ColumnInfo(name = "item_id")
    @NonNull
    private long itemId;

    @ColumnInfo(name = "playlist_id")
    @NonNull
    private long playlistId;

    // Both ids are taken as given; nothing here checks that the referenced rows exist, and the
    // database enforces that on insert.
    public PlaylistItemJoin(long itemId, long playlistId) {
        this.itemId = itemId;
        this.playlistId = playlistId;
    }

    public long getItemId() {
        return itemId;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public void setItemId(@NonNull long itemId) {
        this.itemId = itemId;
    }

    public void setPlaylistId(@NonNull long playlistId) {
        this.playlistId = playlistId;
    }
}
