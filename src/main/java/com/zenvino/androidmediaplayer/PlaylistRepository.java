/*
 * Wraps the playlist, item and link DAOs of one PlaylistDatabase behind methods a ViewModel can
 * call. Reads are handed out as LiveData. The all-playlists and all-items lists are fetched once
 * in the constructor and shared, while each playlist's items come from a fresh query per call.
 * Every write is packaged as a static AsyncTask that holds only the DAOs it needs and runs off the
 * main thread. Several tasks first look up an existing playlist, item or link and insert only what
 * is missing, so repeating the same add does not create duplicate links.
 */
package com.zenvino.androidmediaplayer;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

public class PlaylistRepository {

    private PlaylistDao playlistDao;
    private LiveData<List<Playlist>> allPlaylists;
    private LiveData<List<PlistItem>> allItems;
    private PlistItemDao plistItemDao;

    private LiveData<List<PlistItem>> playlistItems;

    private PlaylistItemJoinDao playlistItemJoinDao;

    PlaylistRepository(Application application){
        PlaylistDatabase db = PlaylistDatabase.getDatabase(application);
        playlistDao = db.playlistDao();

        // These two LiveData objects are created once, and the same instances are returned on
        // every later call.
        allPlaylists = playlistDao.getAllPlaylists();
        plistItemDao = db.plistItemDao();
        allItems = plistItemDao.getAllPlistItems();
        playlistItemJoinDao = db.playlistItemJoinDao();
    }

    LiveData<List<PlistItem>> getAllItems(){return allItems;}
    LiveData<List<PlistItem>> getItemsForPlaylist(long plistId){
        // Each call runs a new query and replaces the stored reference, so the field keeps only
        // the most recently requested playlist's LiveData.
        playlistItems = playlistItemJoinDao.getItemsForPlaylist(plistId);
        return playlistItems;
    }
    LiveData<List<Playlist>> getAllPlaylists(){
        return allPlaylists;
    }

    public void insert(Playlist playlist){
        // execute queues the task on AsyncTask's default serial executor, so writes started from
        // these methods run one at a time in call order rather than interleaving their lookups and
        // inserts.
        new insertAsyncTask(playlistDao).execute(playlist);
    }

    public void insertIntoNewPlaylist( PlistItem item, String name ){
        new insertIntoNewPlaylistAsyncTask(playlistItemJoinDao, plistItemDao,  playlistDao,  item).execute(name);
    }

    public void insertItem( PlistItem item){
        new insertItemAsyncTask(plistItemDao).execute(item);
    }

    public void insertItemJoin( PlistItem item, PlaylistItemJoin itemJoin ){
        new insertItemJoinAsyncTask(playlistItemJoinDao, plistItemDao,  item).execute(itemJoin);
    }

    public void deleteItemJoin( PlaylistItemJoin itemJoin ){
        new deleteItemJoinAsyncTask(playlistItemJoinDao, plistItemDao).execute(itemJoin);
    }

    public void deletePlaylist(long plistId){
        new deletePlaylistAsyncTask(playlistItemJoinDao, playlistDao).execute(plistId);
    }

    public void updateItem( PlistItem item ){
        new updateItemAsyncTask(plistItemDao).execute(item);
    }

    private static class insertItemJoinAsyncTask extends AsyncTask<PlaylistItemJoin, Void, Void> {

        private PlistItem plistItem;
        private PlaylistItemJoinDao playlistItemJoinDao;
        private PlistItemDao plistItemDao;


        insertItemJoinAsyncTask(PlaylistItemJoinDao playlistItemJoinDao, PlistItemDao plistItemDao, PlistItem plistItem){
            this.playlistItemJoinDao = playlistItemJoinDao;
            this.plistItemDao = plistItemDao;
            this.plistItem = plistItem;
        }

        @Override
        protected Void doInBackground(PlaylistItemJoin... itemJoins) {
            long itemId;
            // Items are matched by did rather than by the id on the passed object, so an item
            // already stored under the same did is reused instead of being inserted again.
            PlistItem item = plistItemDao.getItemByDid( this.plistItem.getItemDid() );

            if ( item == null )    //if item not found
            {
                //store the item first
                // The id returned by the insert becomes the link's item id.
                itemId = plistItemDao.insertPlistItem(this.plistItem);
            }
            else{
                // Only an item that already existed can already be linked, so the duplicate-link
                // check is skipped for a freshly inserted item.
                itemId = item.getItemId();

                //check if it is already added to selected playlist
                if ( playlistItemJoinDao.getItemInPlaylist( itemId, itemJoins[0].getPlaylistId() ) != null ){
                    //that means it's already added to the playlist
                    Log.d("MusicPlayList", "Item already exists!");
                    return null;
                }
            }

            Log.d("MusicPlayList", "item id = " + itemId);
            // The passed link is completed with the resolved item id before insert, and its
            // playlist id is kept as given; for example, did 42 stored as item id 7 produces the
            // link (7, its playlist id).
            itemJoins[0].setItemId(itemId);
            playlistItemJoinDao.insert( itemJoins[0] );

            return null;
        }
    }

    private static class insertItemAsyncTask extends AsyncTask<PlistItem, Void, Void> {

        private PlistItemDao plistItemDao;

        insertItemAsyncTask(PlistItemDao plistItemDao){
            this.plistItemDao = plistItemDao;
        }

        @Override
        protected Void doInBackground(PlistItem... items) {
            plistItemDao.insertPlistItem( items[0] );
            return null;
        }
    }

    private static class deleteItemJoinAsyncTask extends AsyncTask<PlaylistItemJoin, Void, Void> {

        private PlaylistItemJoinDao playlistItemJoinDao;
        private PlistItemDao plistItemDao;

        deleteItemJoinAsyncTask(PlaylistItemJoinDao playlistItemJoinDao, PlistItemDao plistItemDao){
            this.playlistItemJoinDao = playlistItemJoinDao;
            this.plistItemDao = plistItemDao;
        }

        @Override
        protected Void doInBackground(PlaylistItemJoin... itemJoins) {

            // the join carries the item's did; look up the stored item id
            PlistItem item = plistItemDao.getItemByDid( itemJoins[0].getItemId() );

            Log.d("MusicPlayList", "item did to remove = " + itemJoins[0].getItemId() + " plist id = " + itemJoins[0].getPlaylistId());

            // The did is replaced with the stored item id so that the delete matches the item_id
            // and playlist_id of the link row.
            itemJoins[0].setItemId( item.getItemId() );
            playlistItemJoinDao.delete( itemJoins[0] );

            Log.d("MusicPlayList", "item id removed = " + itemJoins[0].getItemId() + " plist id removed = " + itemJoins[0].getPlaylistId());

            return null;
        }
    }

    private static class deletePlaylistAsyncTask extends AsyncTask<Long, Void, Void> {

        private PlaylistItemJoinDao playlistItemJoinDao;
        private PlaylistDao playlistDao;

        deletePlaylistAsyncTask(PlaylistItemJoinDao playlistItemJoinDao, PlaylistDao playlistDao){
            this.playlistItemJoinDao = playlistItemJoinDao;
            this.playlistDao = playlistDao;
        }

        @Override
        protected Void doInBackground(Long... playlistId) {
            // Links are removed first and the playlist row second, so no link is left referring to
            // the removed playlist id; each call runs in its own transaction, not one spanning
            // both.
            playlistItemJoinDao.deleteFromAllItems(playlistId[0]);
            playlistDao.deletePlaylistById( playlistId[0] );
            Log.d("MusicPlayList", "playlist removed = " + playlistId[0]);

            return null;
        }
    }

    /**
     * Log tag shared by the tasks below; it equals the literal used in the earlier tasks.
     */
    public static final String TAG = "MusicPlayList";
    private static class insertIntoNewPlaylistAsyncTask extends AsyncTask<String, Void, Void> {

        private PlaylistDao playlistDao;
        private PlistItemDao plistItemDao;
        private PlistItem plistItem;

        private PlaylistItemJoinDao playlistItemJoinDao;

        insertIntoNewPlaylistAsyncTask(PlaylistItemJoinDao playlistItemJoinDao, PlistItemDao plistItemDao, PlaylistDao playlistDao, PlistItem plistItem){

            this.playlistItemJoinDao = playlistItemJoinDao;
            this.playlistDao = playlistDao;
            this.plistItemDao = plistItemDao;
            this.plistItem = plistItem;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Playlists are matched by name, so a name already in use reuses that playlist's id
            // instead of creating a second playlist.
            Playlist playlist = playlistDao.getPlaylistByName( strings[0] );
            long playlistId;

            if ( playlist == null )    //if playlist not found
            {
                playlist = new Playlist( strings[0] );
                playlistId = playlistDao.insertPlaylist( playlist );   //create a new playlist
                Log.d(TAG, "playlist added!");
            }
            else{
                playlistId = playlist.getPlaylistId();
            }

            Log.d(TAG, "item id = " + plistItem.getItemDid() + "pList ID = " + playlistId);

            long itemId;
            PlistItem item = plistItemDao.getItemByDid( plistItem.getItemDid() );
            if ( item == null )    //if item not found
            {
                // A missing item is stored as a new object holding only the did and path of the
                // passed item; its other fields, such as name or rating, are not copied.
                item = new PlistItem( plistItem.getItemDid(), plistItem.getPath() );
                itemId = plistItemDao.insertPlistItem(item);   //create a new item
            }
            else
                itemId = item.getItemId();

            Log.d(TAG, "item did = " + itemId);

            //check if the item is already added to the playlist
            if ( playlistItemJoinDao.getItemInPlaylist( itemId, playlistId ) != null ){
                //that means it's already added to the playlist
                Log.d(TAG, "Item already exists!");
                return null;
            }

            //item is not in the playlist yet
            PlaylistItemJoin itemJoin = new PlaylistItemJoin( itemId, playlistId );
            // Reached only when this item and playlist pair is not yet linked, so this path adds
            // at most one link per pair.
            playlistItemJoinDao.insert( itemJoin );
            return null;
        }
    }

    private static class insertAsyncTask extends AsyncTask<Playlist, Void, Void> {

        private PlaylistDao playlistDao;

        insertAsyncTask(PlaylistDao playlistDao){
            this.playlistDao = playlistDao;
        }

        @Override
        protected Void doInBackground(Playlist... playlists) {

            // A playlist whose name is already stored is skipped with a log line, so names stay
            // unique through this path.
            Playlist plist = playlistDao.getPlaylistByName(playlists[0].getName());
            if ( plist == null )
            {
                playlistDao.insertPlaylist(playlists[0]);
                Log.d(TAG, "playlist added!");
            }
            else
                Log.d(TAG, "duplicate playlist ignored!");

            return null;
        }
    }

    private static class updateItemAsyncTask extends AsyncTask<PlistItem, Void, Void> {

        private PlistItemDao plistItemDao;

        updateItemAsyncTask(PlistItemDao plistItemDao){
            this.plistItemDao = plistItemDao;
        }

        @Override
        protected Void doInBackground(PlistItem... plistItems) {

            Log.d(TAG, "DID = " + plistItems[0].getItemDid() );

            // The stored item is found by path, and only its did is rewritten when it differs; the
            // other fields of the passed object are ignored. For example, a path stored with did 5
            // and passed with did 9 updates the row to did 9, while a path that is not stored
            // changes nothing.
            PlistItem item = plistItemDao.getItemByPath(plistItems[0].getPath());

            String msg = "item not updated!";
            if ( item != null && item.getItemDid() != plistItems[0].getItemDid() )
            {
                item.setItemDid( plistItems[0].getItemDid() );
                int updated = plistItemDao.update( item );

                msg = "item id =" + item.getItemDid() + "item updated! = " + updated + " Path = " + item.getPath();

            }

            Log.d(TAG, msg);

            return null;
        }
    }

}
