/*
 * Declares the queries over the playlist_item_join link table, which pairs an item_id with a
 * playlist_id. It can look up one link, list the playlists an item belongs to or the items a
 * playlist holds as observable lists, and add or remove links singly, by item or by playlist.
 */
package com.zenvino.androidmediaplayer;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface PlaylistItemJoinDao {

    @Query( "SELECT * from playlist_item_join WHERE item_id = :id AND playlist_id = :plistId" )
    PlaylistItemJoin getItemInPlaylist( long id, long plistId );

    /**
     * Only the item's join rows select playlists, so an item with no links yields an empty list;
     * rows come back in ascending playlist id order.
     */
    @Query( "SELECT playlists.playlist_id, playlists.name," +
            " playlists.description" +
            " from playlist_item_join INNER JOIN playlists ON playlist_item_join.playlist_id =  playlists.playlist_id " +
            "WHERE playlist_item_join.item_id = :itemId ORDER BY playlists.playlist_id ASC" )
    LiveData<List<Playlist>> getPlaylistsForItem( long itemId );

    @Query( "SELECT plistitems.item_id, plistitems.item_did, plistitems.name, " +
            "plistitems.description, plistitems.path, plistitems.play_count, " +
            "plistitems.duration, plistitems.fail_count, plistitems.rating" +
            " from playlist_item_join INNER JOIN plistitems ON playlist_item_join.item_id =  plistitems.item_id " +
            "WHERE playlist_item_join.playlist_id = :plistId ORDER BY plistitems.item_id ASC" )
    LiveData<List<PlistItem>> getItemsForPlaylist( long plistId );

    @Insert
    void insert( PlaylistItemJoin itemJoin );

    @Delete
    void delete(PlaylistItemJoin itemJoin);

    @Query("DELETE FROM playlist_item_join WHERE item_id = :itemId")
    void deleteFromAllPlaylists( long itemId );

    @Query("DELETE FROM playlist_item_join WHERE playlist_id = :plistId")
    void deleteFromAllItems( long plistId );

    /**
     * The first argument is matched against item_id, the stored item id, whatever its name.
     */
    @Query("DELETE FROM playlist_item_join WHERE item_id = :itemDid AND playlist_id = :playListId")
    void deleteItemFromPlaylist( long itemDid, long playListId );
}
