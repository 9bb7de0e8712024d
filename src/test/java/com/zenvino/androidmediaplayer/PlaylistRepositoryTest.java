/*
 * Robolectric tests for the stored playlists, each run against a fresh database. Writes go through
 * PlaylistRepository, or through MusicUtils for adding to a playlist by id. The results are
 * counted with raw SQL through TestHost. Each test calls drainAsyncTasks after its writes and
 * before it counts rows or looks up ids, so the counts see those writes. tearDown drains and wipes
 * again so that nothing carries into the next test.
 */
package com.zenvino.androidmediaplayer;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the stored (Room) playlists keep, through PlaylistRepository and the DAOs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRepositoryTest {

    private Application app;
    private PlaylistRepository repository;

    @Before
    public void setUp() {
        app = TestHost.setUp();
        // The task setup and the database reset come before the repository is built, so the
        // repository starts on the fresh database.
        TestHost.serialAsyncTasks();
        TestHost.freshPlaylistDatabase();
        repository = new PlaylistRepository(app);
    }

    @After
    public void tearDown() {
        // Pending tasks are finished before the wipe, so none writes into the next test's
        // database.
        TestHost.drainAsyncTasks();
        TestHost.freshPlaylistDatabase();
    }

    @Test
    public void noDuplicatePlaylistName() {
        repository.insert(new Playlist("Road"));
        // The second insert of the same name must not add a row.
        repository.insert(new Playlist("Road"));
        // A new item filed under an existing name goes into that playlist, not into a second one.
        repository.insertIntoNewPlaylist(new PlistItem(501, "/sdcard/Music/a.mp3"), "Road");
        TestHost.drainAsyncTasks();
        assertEquals(1, TestHost.countPlaylistDatabaseRows("SELECT * FROM playlists"));
        // Joined on the name, "Road" has exactly one item link.
        assertEquals(1, TestHost.countPlaylistDatabaseRows("SELECT * FROM playlist_item_join j JOIN playlists p"
                + " ON p.playlist_id = j.playlist_id WHERE p.name = ?", "Road"));
    }

    @Test
    public void noItemTwiceInAPlaylist() {
        repository.insert(new Playlist("Road"));
        repository.insert(new Playlist("Other"));
        TestHost.drainAsyncTasks();
        // The ids are looked up only after the drain, because the rows may not exist before it.
        long road = playlistId("Road");
        long other = playlistId("Other");
        PlistItem song = new PlistItem(501, "/sdcard/Music/a.mp3");
        MusicUtils.addToPlaylist(app, new PlistItem[]{song}, road);
        // The same audio id 501 reaches Road three ways, as a new PlistItem each time, and reaches
        // Other once.
        MusicUtils.addToPlaylist(app, new PlistItem[]{new PlistItem(501, "/sdcard/Music/a.mp3")}, road);
        repository.insertIntoNewPlaylist(new PlistItem(501, "/sdcard/Music/a.mp3"), "Road");
        MusicUtils.addToPlaylist(app, new PlistItem[]{new PlistItem(501, "/sdcard/Music/a.mp3")}, other);
        TestHost.drainAsyncTasks();
        // Road keeps a single link to the song however it was added.
        assertEquals(1, TestHost.countPlaylistDatabaseRows("SELECT * FROM playlist_item_join WHERE playlist_id = ?", road));
        // The song is stored once and linked once to each playlist.
        assertEquals(1, TestHost.countPlaylistDatabaseRows("SELECT * FROM plistitems"));
        assertEquals(1, TestHost.countPlaylistDatabaseRows("SELECT * FROM playlist_item_join WHERE playlist_id = ?", other));
    }

    @Test
    public void removalGoesByTheItemsAudioId() {
        // Audio ids 501 and 502 are stored as items 1 and 2.
        repository.insertIntoNewPlaylist(new PlistItem(501, "/sdcard/Music/a.mp3"), "Road");
        repository.insertIntoNewPlaylist(new PlistItem(502, "/sdcard/Music/b.mp3"), "Road");
        repository.insertIntoNewPlaylist(new PlistItem(502, "/sdcard/Music/b.mp3"), "Other");
        TestHost.drainAsyncTasks();
        long road = playlistId("Road");
        // 502 is the audio id, passed with Road's id. The checks below expect only b.mp3's link to
        // Road to be gone.
        repository.deleteItemJoin(new PlaylistItemJoin(502, road));
        TestHost.drainAsyncTasks();
        assertEquals(1, TestHost.countPlaylistDatabaseRows("SELECT * FROM playlist_item_join j JOIN plistitems i"
                + " ON i.item_id = j.item_id WHERE j.playlist_id = ? AND i.item_did = 501", road));
        assertEquals(1, TestHost.countPlaylistDatabaseRows("SELECT * FROM playlist_item_join WHERE playlist_id = ?", road));
        // The same song stays in the other playlist.
        assertEquals(1, TestHost.countPlaylistDatabaseRows("SELECT * FROM playlist_item_join j JOIN plistitems i"
                + " ON i.item_id = j.item_id WHERE j.playlist_id = ? AND i.item_did = 502",
                playlistId("Other")));
    }

    private long playlistId(String name) {
        // Room by default refuses queries on the main thread, so the DAO lookup runs through
        // TestHost.onWorkerThread.
        return TestHost.onWorkerThread(() -> PlaylistDatabase.getDatabase(app).playlistDao()
                .getPlaylistByName(name).getPlaylistId());
    }
}
