package com.zenvino.androidmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvino.androidmediaplayer.stubs.MediaStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

    /** Starts AVimon and taps Audio; returns the intent it starts Music with. */
    public static Intent musicIntentFromAVimon() {
        AVimon avimon = startAVimon();
        avimon.findViewById(R.id.audio_button).performClick();
        return shadowOf(avimon).getNextStartedActivityForResult().intent;
    }

    public static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Adds a song to the external media store and describes its file to the player. */
    public static long addSong(String title, String artist, String album, String year) {
        String path = songPath(title);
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
        String path = videoPath(title);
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

    public static String songPath(String title) {
        return "/sdcard/Music/" + title + ".mp3";
    }

    public static String videoPath(String title) {
        return "/sdcard/Movies/" + title + ".mp4";
    }

    public static void describe(String path, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(10000, condition);
    }

    /** Runs the main looper until the condition holds; Room and the loaders work on other threads. */
    public static void waitUntil(long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // --- the playlist database (Room) and the app's AsyncTasks

    /** The database is a static singleton; each test starts with a new, empty one. */
    public static void freshPlaylistDatabase() {
        try {
            Field field = PlaylistDatabase.class.getDeclaredField("instance");
            field.setAccessible(true);
            PlaylistDatabase db = (PlaylistDatabase) field.get(null);
            if (db != null) {
                db.close();
            }
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first column of each row a query of the playlist database returns. */
    public static List<String> queryPlaylistDatabase(String sql, Object... args) {
        return onWorkerThread(() -> {
            List<String> rows = new ArrayList<>();
            Cursor cursor = PlaylistDatabase.getDatabase(RuntimeEnvironment.getApplication()).query(sql, args);
            try {
                while (cursor.moveToNext()) {
                    rows.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
            return rows;
        });
    }

    public static int countPlaylistDatabaseRows(String sql, Object... args) {
        return queryPlaylistDatabase(sql, args).size();
    }

    /** Runs the call off the main thread, as Room requires, and waits for its answer. */
    public static <T> T onWorkerThread(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        try {
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static final List<Throwable> asyncTaskFailures = new CopyOnWriteArrayList<>();
    private static ExecutorService asyncTaskWorker;

    /**
     * The app's AsyncTasks (the repository's writes) run in order on one worker thread that
     * records what they throw, where the device would crash.
     */
    public static void serialAsyncTasks() {
        asyncTaskFailures.clear();
        asyncTaskWorker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        ShadowPausedAsyncTask.overrideExecutor(command -> asyncTaskWorker.execute(() -> {
            try {
                command.run();
            } catch (Throwable t) {
                asyncTaskFailures.add(t);
            }
        }));
    }

    /** Waits for the AsyncTasks started so far; fails if one of them threw. */
    public static void drainAsyncTasks() {
        try {
            asyncTaskWorker.submit(() -> null).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (!asyncTaskFailures.isEmpty()) {
            throw new AssertionError("a background task failed", asyncTaskFailures.get(0));
        }
    }

    // --- what the screens show

    public static String shownText(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The rows a screen's song list (RecyclerView) shows, after laying it out. */
    public static List<View> rowViews(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_audio_list);
        layOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The titles a screen's song list (RecyclerView) shows. */
    public static List<String> rowTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rowViews(activity)) {
            titles.add(((TextView) row.findViewById(R.id.audio_title)).getText().toString());
        }
        return titles;
    }

    public static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    /** The entries a list (a menu, a dialog's choices) offers. */
    public static List<String> listItems(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /** Clicks the entry of a list offered under that text, and runs the main looper. */
    public static void clickListItem(ListView list, String entry) {
        int position = listItems(list).indexOf(entry);
        assertTrue(entry + " in " + listItems(list), position >= 0);
        clickListRow(list, position);
        idle();
    }

    public static void clickListRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** Music's player plays the song with that title. */
    public static void assertMusicPlaying(String title) {
        assertEquals(title, DataSource.toDataSource(songPath(title)), shadowOf(Music.mp).getDataSource());
        assertEquals(State.STARTED, shadowOf(Music.mp).getState());
    }

    private static long insert(Uri uri, ContentValues values) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        return ContentUris.parseId(resolver.insert(uri, values));
    }
}
