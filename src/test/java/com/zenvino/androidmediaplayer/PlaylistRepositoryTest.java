package com.zenvino.androidmediaplayer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The rules the stored (Room) playlists keep, through PlaylistRepository and the DAOs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRepositoryTest {

    private Application app;
    private PlaylistRepository repository;

    @Before
    public void setUp() {
        app = TestHost.setUp();
        serialTasks();
        freshDatabase();
        repository = new PlaylistRepository(app);
    }

    @After
    public void tearDown() {
        drain();
        freshDatabase();
    }

    @Test
    public void noDuplicatePlaylistName() {
        repository.insert(new Playlist("Road"));
        repository.insert(new Playlist("Road"));
        // A new item filed under an existing name goes into that playlist, not into a second one.
        repository.insertIntoNewPlaylist(new PlistItem(501, "/sdcard/Music/a.mp3"), "Road");
        drain();
        assertEquals(1, count("SELECT * FROM playlists"));
        assertEquals(1, count("SELECT * FROM playlist_item_join j JOIN playlists p"
                + " ON p.playlist_id = j.playlist_id WHERE p.name = ?", "Road"));
    }

    @Test
    public void noItemTwiceInAPlaylist() {
        repository.insert(new Playlist("Road"));
        repository.insert(new Playlist("Other"));
        drain();
        long road = playlistId("Road");
        long other = playlistId("Other");
        PlistItem song = new PlistItem(501, "/sdcard/Music/a.mp3");
        MusicUtils.addToPlaylist(app, new PlistItem[]{song}, road);
        MusicUtils.addToPlaylist(app, new PlistItem[]{new PlistItem(501, "/sdcard/Music/a.mp3")}, road);
        repository.insertIntoNewPlaylist(new PlistItem(501, "/sdcard/Music/a.mp3"), "Road");
        MusicUtils.addToPlaylist(app, new PlistItem[]{new PlistItem(501, "/sdcard/Music/a.mp3")}, other);
        drain();
        assertEquals(1, count("SELECT * FROM playlist_item_join WHERE playlist_id = ?", road));
        // The song is stored once and linked once to each playlist.
        assertEquals(1, count("SELECT * FROM plistitems"));
        assertEquals(1, count("SELECT * FROM playlist_item_join WHERE playlist_id = ?", other));
    }

    @Test
    public void removalGoesByTheItemsAudioId() {
        // Audio ids 501 and 502 are stored as items 1 and 2.
        repository.insertIntoNewPlaylist(new PlistItem(501, "/sdcard/Music/a.mp3"), "Road");
        repository.insertIntoNewPlaylist(new PlistItem(502, "/sdcard/Music/b.mp3"), "Road");
        repository.insertIntoNewPlaylist(new PlistItem(502, "/sdcard/Music/b.mp3"), "Other");
        drain();
        long road = playlistId("Road");
        repository.deleteItemJoin(new PlaylistItemJoin(502, road));
        drain();
        assertEquals(1, count("SELECT * FROM playlist_item_join j JOIN plistitems i"
                + " ON i.item_id = j.item_id WHERE j.playlist_id = ? AND i.item_did = 501", road));
        assertEquals(1, count("SELECT * FROM playlist_item_join WHERE playlist_id = ?", road));
        // The same song stays in the other playlist.
        assertEquals(1, count("SELECT * FROM playlist_item_join j JOIN plistitems i"
                + " ON i.item_id = j.item_id WHERE j.playlist_id = ? AND i.item_did = 502",
                playlistId("Other")));
    }

    private long playlistId(String name) {
        return onWorker(() -> PlaylistDatabase.getDatabase(app).playlistDao()
                .getPlaylistByName(name).getPlaylistId());
    }

    /** Rows a query returns, read off the main thread as Room requires. */
    static int count(String sql, Object... args) {
        return onWorker(() -> {
            Cursor cursor = PlaylistDatabase.getDatabase(RuntimeEnvironment.getApplication()).query(sql, args);
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        });
    }

    static <T> T onWorker(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        try {
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static final List<Throwable> failures = new CopyOnWriteArrayList<>();
    private static ExecutorService worker;

    /**
     * The app's AsyncTasks (the repository's writes) run in order on one worker thread that
     * records what they throw, where the device would crash.
     */
    static void serialTasks() {
        failures.clear();
        worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        ShadowPausedAsyncTask.overrideExecutor(command -> worker.execute(() -> {
            try {
                command.run();
            } catch (Throwable t) {
                failures.add(t);
            }
        }));
    }

    /** Waits for the AsyncTasks started so far; fails if one of them threw. */
    static void drain() {
        try {
            worker.submit(() -> null).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (!failures.isEmpty()) {
            throw new AssertionError("a background task failed", failures.get(0));
        }
    }

    /** The database is a static singleton; each test starts with a new, empty one. */
    static void freshDatabase() {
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
}
