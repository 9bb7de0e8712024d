/*
 * Defines the stored media entry in the plistitems table, with an auto-assigned item id, a did and
 * a file path that must each be unique across rows, plus a name, a description and play
 * statistics. The constructor sets only the did and path. Everything else, including the id, is
 * filled in through setters, as the query code does when it reads rows.
 */
package com.zenvino.androidmediaplayer;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * The unique indices on item_did and path make an insert with a repeated did or path fail, which
 * is why the repository looks items up by did before inserting and by path before updating.
 */
@Entity ( tableName = "plistitems", indices = { @Index( value = "item_did", unique = true ), @Index( value = "path", unique = true ) })
public class PlistItem {

    // With autoGenerate, an id of 0, the default for a new object, lets SQLite assign the next id
    // on insert.
    @PrimaryKey( autoGenerate = true )
    @ColumnInfo( name = "item_id")
    @NonNull private long itemId;
    @ColumnInfo( name = "name")
    private String name;
    @ColumnInfo( name = "description")
    private String description;
    @ColumnInfo( name = "path")
    private String path;
    @ColumnInfo( name = "play_count")
    private long playCount;
    @ColumnInfo( name = "duration")
    private long duration;
    @ColumnInfo( name = "fail_count")
    private int failCount;
    @ColumnInfo( name = "rating")
    private int rating;

    @NonNull
    @ColumnInfo( name = "item_did")
    private long itemDid;

    public PlistItem(long itemDid, String path){
        this.path = path;
        this.itemDid = itemDid;
    }

    public String getDescription() {
        return description;
    }

    public long getDuration() {
        return duration;
    }

    public int getFailCount() {
        return failCount;
    }

    public long getItemDid() {
        return itemDid;
    }

    public long getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getPlayCount() {
        return playCount;
    }

    public int getRating() {
        return rating;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public void setItemDid(long itemDid) {
        this.itemDid = itemDid;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPlayCount(long playCount) {
        this.playCount = playCount;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
