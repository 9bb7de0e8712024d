/*
 * Immutable pair of a playlist id and its title, both fixed by the constructor.
 */
package com.zenvino.androidmediaplayer;

public class AudioPlaylistModel {
    private final long playlistId;
    private final String title;

    public AudioPlaylistModel(long id, String name) {
        playlistId = id;
        title = name;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public String getTitle() {
        return title;
    }
}
