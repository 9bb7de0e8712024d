package com.zenvino.androidmediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.zenvino.androidmediaplayer.stubs.MediaStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the device gives the app: a media store, mounted storage, granted permissions, and media
 * files the player can describe.
 */
public class TestHost {

    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStoreStandIn.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        return app;
    }

    /** Starts AVimon as the launcher does and accepts the agreement and the free notice. */
    public static AVimon startAVimon() {
        AVimon avimon = Robolectric.buildActivity(AVimon.class, launchIntent()).setup().get();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        idle();
        return avimon;
    }

    public static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Adds a song to the external media store and describes its file to the player. */
    public static long addSong(String title, String artist, String album, String year) {
        String path = "/sdcard/Music/" + title + ".mp3";
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("artist", artist);
        v.put("album", album);
        v.put("year", year);
        v.put("album_id", 7);
        v.put("duration", 180000);
        v.put("_size", 1234);
        v.put("_data", path);
        v.put("_display_name", title + ".mp3");
        v.put("is_music", 1);
        describe(path, 180000);
        return insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Adds a video to the external media store and describes its file to the player. */
    public static long addVideo(String title) {
        String path = "/sdcard/Movies/" + title + ".mp4";
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("_data", path);
        v.put("_display_name", title + ".mp4");
        v.put("duration", 60000);
        describe(path, 60000);
        return insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Adds a device playlist holding the given songs. */
    public static long addDevicePlaylist(String name, long... audioIds) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        long id = insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
        for (int i = 0; i < audioIds.length; i++) {
            ContentValues m = new ContentValues();
            m.put("audio_id", audioIds[i]);
            m.put("play_order", i);
            insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), m);
        }
        return id;
    }

    public static void describe(String path, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long insert(Uri uri, ContentValues values) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        return ContentUris.parseId(resolver.insert(uri, values));
    }
}
