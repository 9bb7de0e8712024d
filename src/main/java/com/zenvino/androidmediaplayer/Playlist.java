package com.zenvino.androidmediaplayer;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * Defines structure of playlists table in database.
 */

@Entity(tableName = "playlists",     // change table name from default
		indices = { @Index(value = {"name"} , unique = true) })
public class Playlist {

	// With autoGenerate, an id of 0 counts as unset, so Room assigns a new id on insert.
	@PrimaryKey(autoGenerate = true)
	@ColumnInfo(name = "playlist_id")
	@NonNull
	private long playlistId;

	// The unique index on name makes inserting a second playlist with the same name fail.
	@ColumnInfo(name = "name")
	@NonNull
	private String name;

	@ColumnInfo(name = "description")
	private String description;

	public Playlist(@NonNull String name) {
		this.name = name;
	}

	public long getPlaylistId() {
		return playlistId;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public void setPlaylistId(long playlistId) {
		this.playlistId = playlistId;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
