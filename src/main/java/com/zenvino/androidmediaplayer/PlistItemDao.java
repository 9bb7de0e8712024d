/*
 * Declares the Room operations on the plistitems table: single-row insert, update and delete,
 * clearing the whole table, lookups by path or by item_did, and an observable list of every row.
 */
package com.zenvino.androidmediaplayer;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface PlistItemDao {
    @Insert
    long insertPlistItem(PlistItem item);

    /**
     * Removes every row of plistitems, not one playlist.
     */
    @Query("DELETE FROM plistitems")
    void deleteAllPlaylists();

    /**
     * Results are sorted by item_id, and the returned LiveData emits a new list whenever the table
     * changes.
     */
    @Query("SELECT * from plistitems ORDER BY item_id ASC")
    LiveData<List<PlistItem>> getAllPlistItems();

    /**
     * Returns null when nothing matches; if several rows match, only the first is returned.
     */
    @Query("SELECT * from plistitems WHERE plistitems.path = :path")
    PlistItem getItemByPath(String path);

    @Query("SELECT * from plistitems WHERE plistitems.item_did = :did")
    PlistItem getItemByDid(long did);

    /**
     * Returns the number of rows changed, 0 when no row has the item's item_id.
     */
    @Update
    int update(PlistItem item);

    @Delete
    void delete(PlistItem item);

}
