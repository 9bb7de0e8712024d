/*
 * Holds one audio item's media fields, which are final and set once by the constructor. The id,
 * title and file path are read back through getters, and each value stays as the caller passed it.
 */
package com.zenvino.androidmediaplayer;

/**
 * One audio row as AudioPlaylistAdapter reads it from the cursor. Immutable.
 */
public class AudioModel {
    private final long audioId;
    private final String title;
    private final String data;
    private final String displayName;
    private final String album;
    private final String artist;
    private final String composer;
    private final String year;
    private final long albumId;
    private final long duration;
    private final long size;

    /**
     * Arguments are stored as given, with no null or range checks, so a null string passed in is
     * returned as null by its getter.
     */
    public AudioModel(long audioId, String title, String data, String displayName, String album,
                      String artist, String composer, String year, long albumId, long duration,
                      long size) {
        this.audioId = audioId;
        this.title = title;
        this.data = data;
        this.displayName = displayName;
        this.album = album;
        this.artist = artist;
        this.composer = composer;
        this.year = year;
        this.albumId = albumId;
        this.duration = duration;
        this.size = size;
    }

    public long getAudioId() {
        return audioId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The file path (MediaStore DATA column).
     */
    public String getData() {
        return data;
    }
}
