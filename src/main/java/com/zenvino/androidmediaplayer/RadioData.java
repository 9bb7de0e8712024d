/*
 * SQLiteOpenHelper for database version 1 of radiolinks.db, which holds one radiolinks table with
 * an autoincrement _id, a channel column and a required link.
 */
package com.zenvino.androidmediaplayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RadioData extends SQLiteOpenHelper{

    public RadioData(Context context) {
        super(context, "radiolinks.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE radiolinks (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel INTEGER,link TEXT NOT NULL);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "DROP TABLE IF EXISTS radiolinks";
        db.execSQL(sql);
        onCreate(db);
    }
}
