/*
 * Exposes playlist data to the UI by forwarding every read and write to one PlaylistRepository
 * built from the application. The two overall lists are fetched once in the constructor and
 * cached, while each playlist's items are queried anew on every call.
 */
package com.zenvino.androidmediaplayer;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;

import java.util.List;

public class PlaylistViewModel extends AndroidViewModel {
    private PlaylistRepository repository;
    private LiveData<List<Playlist>> allPlaylists;
    private LiveData<List<PlistItem>> allItems;

    public PlaylistViewModel(Application application){
        super(application);
        repository = new PlaylistRepository(application);
        allPlaylists = repository.getAllPlaylists();
        allItems = repository.getAllItems();
    }

    /**
     * Not cached: each call returns a new LiveData from the repository, so observing the result of
     * two calls means two separate queries.
     */
    LiveData<List<PlistItem>> getItemsForPlaylist(long plistId){
        return repository.getItemsForPlaylist(plistId);
    }

    LiveData<List<Playlist>> getAllPlaylists(){
        return allPlaylists;
    }

    public void insert(Playlist playlist){
        repository.insert(playlist);
    }

    public void insertIntoNewPlaylist( PlistItem item, String name ){
        repository.insertIntoNewPlaylist( item, name );
    }

    public void insert( PlistItem item ){
        repository.insertItem( item );
    }

    public void insert( PlistItem item, PlaylistItemJoin itemJoin ){
        repository.insertItemJoin( item, itemJoin );
    }

    public void delete( PlaylistItemJoin itemJoin ){
        repository.deleteItemJoin( itemJoin );
    }

    public void deletePlaylist( long plistId){
        repository.deletePlaylist( plistId );
    }

    public void update(PlistItem item ){
        repository.updateItem( item );
    }
}
