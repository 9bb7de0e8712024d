/*
 * Declares the Room queries on the playlists table, and a join through playlist_item_join that
 * lists the items of one playlist sorted by name; Room generates the implementation. Methods
 * returning LiveData run asynchronously and re-emit when their tables change, while the rest run
 * on the calling thread.
 */
package com.zenvino.androidmediaplayer;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

/**
 * Defines the interaction with playlists table.
 */

@Dao
public interface PlaylistDao {

	/**
	 * Returns the new row id; a duplicate name violates the unique index and throws.
	 */
	@Insert
	public long insertPlaylist(Playlist pl);

	/**
	 * Delete and update match rows by the primary key, playlist_id.
	 */
	@Delete
	public void delete(Playlist pl);

	@Update
	public void update(Playlist pl);

	@Query("SELECT * from playlists ORDER BY name ASC")
	public LiveData<List<Playlist>> getAllPlaylists();

	@Query("DELETE FROM playlists WHERE playlist_id = :plId")
	public void deletePlaylistById(long plId);

	@Query("DELETE FROM playlists")
	public void deleteAllPlaylists();

	/**
	 * Returns null when no playlist has that name; the unique index allows at most one match.
	 */
	@Query("SELECT * from playlists WHERE name = :name")
	public Playlist getPlaylistByName(String name);

	// Method below is used to get plistitems inside playlist of given plistId
	@Query("SELECT plistitems.item_id, plistitems.item_did, plistitems.name, plistitems.description, plistitems.play_count, plistitems.duration, plistitems.fail_count, plistitems.rating from playlist_item_join INNER JOIN plistitems ON playlist_item_join.item_id = plistitems.item_id WHERE playlist_id = :plistId ORDER BY name ASC")
	public LiveData<List<PlistItem>> getAllPlaylistItems(long plistId);
}
