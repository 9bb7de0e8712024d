/*
 * Exercises the playlist screens reached from Music under Robolectric. BrowseMusicPlayList lists
 * stored (Room) playlists, with its new, import, remove and all-songs actions. A playlist's songs
 * appear in MusicPlayList, with EasyInsert to add more, and a MediaStore device playlist appears
 * in SingleMusicPlayList. Each test opens Music first and walks the real screen chain from there.
 * Tests that pick a song pass each result back up the chain with receiveResult, so the song is
 * finally checked as playing in Music. Stored-playlist rows load asynchronously and are awaited
 * with TestHost.waitUntil.
 */
package com.zenvino.androidmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playlists (BrowseMusicPlayList) from Music's options menu, and a device playlist's songs. */
@RunWith(RobolectricTestRunner.class)
public class BrowseMusicPlayListTest {

    /**
     * The Music screen from openMusic. Results from the screens below it are finally delivered
     * here.
     */
    private Music music;
    /**
     * The intent Music used to start BrowseMusicPlayList. receiveResult needs this same intent to
     * route a result back to Music.
     */
    private Intent toBrowse;
    /**
     * Audio ids of the three songs added in setUp, used as playlist members and member checks.
     */
    private long alpha, beta, gamma;

    @Before
    public void setUp() {
        TestHost.setUp();
        // Async work runs serially and the playlist database starts empty, so each test sees only
        // the playlists it stores.
        TestHost.serialAsyncTasks();
        TestHost.freshPlaylistDatabase();
        // Rows show the titles Alpha, Beta and Gamma. The returned values are the songs' audio
        // ids.
        alpha = TestHost.addSong("Alpha", "Ann", "A1", "2001");
        beta = TestHost.addSong("Beta", "Bob", "B1", "2002");
        gamma = TestHost.addSong("Gamma", "Gus", "G1", "2003");
    }

    @After
    public void tearDown() {
        // Queued writes are drained before the database is emptied, so they land before the reset
        // rather than after it.
        TestHost.drainAsyncTasks();
        TestHost.freshPlaylistDatabase();
    }

    @Test
    public void playlistsShowsStoredOnesAndNewPlaylistAddsOne() {
        store("Road", alpha);
        BrowseMusicPlayList browse = openPlaylists();
        // The stored playlist appears once the screen's load finishes, so the row titles are
        // polled rather than read at once.
        TestHost.waitUntil(() -> TestHost.rowTitles(browse).equals(Arrays.asList("Road")));

        shadowOf(browse).clickMenuItem(R.id.action_new_playlist_menu_item);
        Intent toCreate = shadowOf(browse).getNextStartedActivityForResult().intent;
        CreatePlaylist create = Robolectric.buildActivity(CreatePlaylist.class, toCreate).setup().get();
        EditText name = create.findViewById(R.id.playlist_name);
        name.setText("   ");
        // A name made only of spaces leaves Save disabled.
        assertFalse(create.findViewById(R.id.save).isEnabled());
        name.setText("Morning");
        create.findViewById(R.id.save).performClick();
        // Save returns the name in the "PlaylistName" extra. Handing that result to the browse
        // screen adds the playlist, and rows sort by name, so Morning comes before Road.
        assertEquals("Morning", shadowOf(create).getResultIntent().getStringExtra("PlaylistName"));
        shadowOf(browse).receiveResult(toCreate, shadowOf(create).getResultCode(),
                shadowOf(create).getResultIntent());
        TestHost.waitUntil(() -> TestHost.rowTitles(browse).equals(Arrays.asList("Morning", "Road")));
    }

    @Test
    public void importBringsInTheDevicePlaylistWithItsSongs() {
        TestHost.addDevicePlaylist("Road", alpha, gamma);
        BrowseMusicPlayList browse = openPlaylists();
        // With a device playlist present and no stored ones, the screen shows a single "Click to
        // import" row.
        TestHost.waitUntil(() -> TestHost.rowTitles(browse).equals(Arrays.asList("Click to import")));

        shadowOf(browse).clickMenuItem(R.id.action_import_playlists);
        // Import copies Road into the stored playlists. Its song links arrive separately, so the
        // two join rows linking Road to Alpha and Gamma are awaited on their own.
        TestHost.waitUntil(() -> TestHost.rowTitles(browse).equals(Arrays.asList("Road")));
        // Its songs come in through one loader per playlist.
        TestHost.waitUntil(() -> TestHost.countPlaylistDatabaseRows("SELECT * FROM playlist_item_join j"
                + " JOIN plistitems i ON i.item_id = j.item_id JOIN playlists p ON p.playlist_id = j.playlist_id"
                + " WHERE p.name = ? AND i.item_did IN (?, ?)", "Road", alpha, gamma) == 2);
        // Even after all queued tasks finish, the join table holds exactly two rows, so the import
        // adds no duplicate links.
        TestHost.drainAsyncTasks();
        assertEquals(2, TestHost.countPlaylistDatabaseRows("SELECT * FROM playlist_item_join"));
    }

    @Test
    public void openingAPlaylistListsOnlyItsSongs() {
        store("Other", beta);
        store("Road", alpha, gamma);
        BrowseMusicPlayList browse = openPlaylists();
        TestHost.waitUntil(() -> TestHost.rowTitles(browse).equals(Arrays.asList("Other", "Road")));

        // Row 1 is Road in name order. Its intent carries the name as "playlistName", and the
        // opened list shows Alpha and Gamma but not Other's Beta.
        TestHost.rowViews(browse).get(1).performClick();
        Intent toList = shadowOf(browse).getNextStartedActivityForResult().intent;
        assertEquals("Road", toList.getStringExtra("playlistName"));
        MusicPlayList list = Robolectric.buildActivity(MusicPlayList.class, toList).setup().get();
        TestHost.waitUntil(() -> TestHost.rowTitles(list).equals(Arrays.asList("Alpha", "Gamma")));
    }

    @Test
    public void afterEasyInsertAddsNothingAPlaylistSongStillPlays() {
        store("Road", alpha, gamma);
        BrowseMusicPlayList browse = openPlaylists();
        TestHost.waitUntil(() -> TestHost.rowTitles(browse).equals(Arrays.asList("Road")));
        TestHost.rowViews(browse).get(0).performClick();
        Intent toList = shadowOf(browse).getNextStartedActivityForResult().intent;
        MusicPlayList list = Robolectric.buildActivity(MusicPlayList.class, toList).setup().get();
        TestHost.waitUntil(() -> TestHost.rowTitles(list).equals(Arrays.asList("Alpha", "Gamma")));

        // EasyInsert offers only Beta, the one song Road lacks. Done without a pick adds nothing.
        list.onMenuItemClick(new RoboMenuItem(R.id.easy_insert_menu_item));
        Intent toInsert = shadowOf(list).getNextStartedActivityForResult().intent;
        EasyInsert insert = Robolectric.buildActivity(EasyInsert.class, toInsert).setup().get();
        TestHost.waitUntil(() -> TestHost.rowTitles(insert).equals(Arrays.asList("Beta")));
        insert.findViewById(R.id.done_button).performClick();
        shadowOf(list).receiveResult(toInsert, shadowOf(insert).getResultCode(), shadowOf(insert).getResultIntent());

        // Tapping row 1 (Gamma) sends it from MusicPlayList through BrowseMusicPlayList to Music.
        // Each result goes to the screen that started the next one, with the intent it used.
        TestHost.rowViews(list).get(1).performClick();
        shadowOf(browse).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        shadowOf(music).receiveResult(toBrowse, shadowOf(browse).getResultCode(),
                shadowOf(browse).getResultIntent());
        TestHost.assertMusicPlaying("Gamma");
    }

    @Test
    public void removeDropsAPlaylistWithItsSongs() {
        store("Other", beta);
        store("Road", alpha, gamma);
        BrowseMusicPlayList browse = openPlaylists();
        TestHost.waitUntil(() -> TestHost.rowTitles(browse).equals(Arrays.asList("Other", "Road")));

        // Row 1 is Road. Removing it drops Road's two join rows too, leaving only Other's single
        // link to Beta.
        confirmRemove(browse, 1);
        TestHost.waitUntil(() -> TestHost.rowTitles(browse).equals(Arrays.asList("Other")));
        assertEquals(1, TestHost.countPlaylistDatabaseRows("SELECT * FROM playlist_item_join"));
    }

    @Test
    public void removeAskedBeforeTheWriteGrantDropsThatPlaylist() {
        store("Other", beta);
        store("Road", alpha, gamma);
        // Write access is denied before the screen opens, so the confirmed remove requests
        // WRITE_EXTERNAL_STORAGE instead of deleting at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BrowseMusicPlayList browse = openPlaylists();
        TestHost.waitUntil(() -> TestHost.rowTitles(browse).equals(Arrays.asList("Other", "Road")));

        confirmRemove(browse, 1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(browse).getLastRequestedPermission().requestedPermissions[0]);
        // The grant arrives after the request, as the system's dialog hands it back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant arrives with request code 3. The remove asked for before the request is then
        // carried out for Road.
        browse.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestHost.waitUntil(() -> TestHost.rowTitles(browse).equals(Arrays.asList("Other")));
    }

    @Test
    public void easyInsertGrantedReadLaterOffersTheSongsNotInThePlaylist() {
        store("Road", alpha);
        BrowseMusicPlayList browse = openPlaylists();
        TestHost.waitUntil(() -> TestHost.rowTitles(browse).equals(Arrays.asList("Road")));
        TestHost.rowViews(browse).get(0).performClick();
        Intent toList = shadowOf(browse).getNextStartedActivityForResult().intent;
        MusicPlayList list = Robolectric.buildActivity(MusicPlayList.class, toList).setup().get();
        TestHost.waitUntil(() -> TestHost.rowTitles(list).equals(Arrays.asList("Alpha")));

        list.onMenuItemClick(new RoboMenuItem(R.id.easy_insert_menu_item));
        Intent toInsert = shadowOf(list).getNextStartedActivityForResult().intent;
        // Read access is denied only while EasyInsert is built, so its first load cannot read
        // songs. Granting and then delivering result code 1 makes it load, offering Beta and
        // Gamma, the songs not in Road.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<EasyInsert> insert = Robolectric.buildActivity(EasyInsert.class, toInsert).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        insert.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestHost.idle();
        TestHost.waitUntil(() -> TestHost.rowTitles(insert.get()).equals(Arrays.asList("Beta", "Gamma")));
    }

    @Test
    public void allAudioHandsTheChosenSongToMusic() {
        BrowseMusicPlayList browse = openPlaylists();
        // The all-audio item lists every song. Tapping row 1 (Beta) makes the browse screen finish
        // on the result, and Music then plays Beta.
        shadowOf(browse).clickMenuItem(R.id.action_audio_all_menu_item);
        Intent toAll = shadowOf(browse).getNextStartedActivityForResult().intent;
        MusicPlayList all = Robolectric.buildActivity(MusicPlayList.class, toAll).setup().get();
        TestHost.waitUntil(() -> TestHost.rowTitles(all).equals(Arrays.asList("Alpha", "Beta", "Gamma")));

        TestHost.rowViews(all).get(1).performClick();
        shadowOf(browse).receiveResult(toAll, shadowOf(all).getResultCode(), shadowOf(all).getResultIntent());
        assertTrue(browse.isFinishing());
        shadowOf(music).receiveResult(toBrowse, shadowOf(browse).getResultCode(),
                shadowOf(browse).getResultIntent());
        TestHost.assertMusicPlaying("Beta");
    }

    @Test
    public void withoutStorageTheNoSdScreenShows() {
        openMusic();
        shadowOf(music).clickMenuItem(2);
        toBrowse = shadowOf(music).getNextStartedActivityForResult().intent;
        // Storage is unmounted after Music opens but before the browse screen is built. That
        // screen therefore finishes at once and starts InsertSD, whose view tree includes the
        // no_sd_msg text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        BrowseMusicPlayList browse = Robolectric.buildActivity(BrowseMusicPlayList.class, toBrowse).setup().get();
        assertTrue(browse.isFinishing());
        Intent next = shadowOf(browse).getNextStartedActivity();
        InsertSD noSd = Robolectric.buildActivity(InsertSD.class, next).setup().get();
        assertTrue(shownTexts(noSd.getWindow().getDecorView()).contains(noSd.getString(R.string.no_sd_msg)));
    }

    @Test
    public void devicePlaylistListsItsSongsAndPlaysOne() {
        // Members are added Beta first, yet rows read Alpha, Beta. Tapping position 1 (Beta)
        // finishes the screen, and Music plays Beta.
        long road = TestHost.addDevicePlaylist("Road", beta, alpha);
        SingleMusicPlayList single = openDevicePlaylist(road);
        assertEquals(Arrays.asList("Alpha", "Beta"), rows(single.getListView()));

        ListView list = single.getListView();
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(single.isFinishing());
        shadowOf(music).receiveResult(toSingle, shadowOf(single).getResultCode(),
                shadowOf(single).getResultIntent());
        TestHost.assertMusicPlaying("Beta");
    }

    @Test
    public void devicePlaylistRemovesASong() {
        // Member row ids differ from the songs' audio ids.
        long road = TestHost.addDevicePlaylist("Road", beta, alpha);
        SingleMusicPlayList single = openDevicePlaylist(road);
        // Row 0 is Alpha. Remove takes it out of both the shown list and the MediaStore playlist.
        contextMenu(single, 0, "Remove");
        assertEquals(Arrays.asList("Beta"), rows(single.getListView()));
        assertEquals(Arrays.asList("Beta"), members(road));
        // A song picked next comes back with the playlist as it now stands.
        ListView list = single.getListView();
        // The returned "path" list holds only Beta's path, with no entry for the removed Alpha.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals(Arrays.asList(TestHost.songPath("Beta")),
                shadowOf(single).getResultIntent().getStringArrayListExtra("path"));
    }

    @Test
    public void devicePlaylistAddsASongToAPlaylist() {
        long road = TestHost.addDevicePlaylist("Road", beta, alpha);
        long other = TestHost.addDevicePlaylist("Other", gamma);
        SingleMusicPlayList single = openDevicePlaylist(road);

        // "Add to playlist" offers a new playlist and the device's playlists.
        contextMenu(single, 1, "Add to playlist");
        // Row 1 is Beta. The dialog lists New playlist first, then the device playlists by name.
        assertEquals(Arrays.asList("New playlist", "Other", "Road"), TestHost.listItems(dialogList()));
        pick("Other");
        // Beta is added after Other's existing member, so play order reads Gamma, Beta.
        assertEquals(Arrays.asList("Gamma", "Beta"), members(other));

        contextMenu(single, 1, "Add to playlist");
        // New playlist opens CreatePlaylist for a result. The result's data URI ends in the new
        // playlist's id, and Beta is its only member.
        pick("New playlist");
        Intent toCreate = shadowOf(single).getNextStartedActivityForResult().intent;
        CreatePlaylist create = Robolectric.buildActivity(CreatePlaylist.class, toCreate).setup().get();
        ((EditText) create.findViewById(R.id.playlist_name)).setText("Fresh");
        create.findViewById(R.id.save).performClick();
        Intent result = shadowOf(create).getResultIntent();
        shadowOf(single).receiveResult(toCreate, shadowOf(create).getResultCode(), result);
        assertEquals(Arrays.asList("Beta"), members(Long.parseLong(result.getData().getLastPathSegment())));
    }

    @Test
    public void devicePlaylistMenuOpensEasyInsertAndAllSongs() {
        long road = TestHost.addDevicePlaylist("Road", beta);
        SingleMusicPlayList single = openDevicePlaylist(road);

        // Easy Insert opens on this playlist; the count it hands back shows over a reloaded list.
        // (EasyInsert adds to stored Room playlists, so its own taps are not used here.)
        shadowOf(single).clickMenuItem(5);
        // Options item 5 opens EasyInsert with this playlist's id in the "playlistID" extra.
        Intent toInsert = shadowOf(single).getNextStartedActivityForResult().intent;
        assertEquals(EasyInsert.class.getName(), toInsert.getComponent().getClassName());
        assertEquals(road, toInsert.getLongExtra("playlistID", -1));
        // Gamma is written to the device playlist directly. A result reporting one added song then
        // makes the screen toast the count and reload, showing Beta and Gamma.
        MusicUtils.addToPlaylist(single, new long[]{gamma}, road);
        shadowOf(single).receiveResult(toInsert, Activity.RESULT_OK, new Intent().putExtra("ttlAddedSongs", 1));
        assertEquals("Total 1 song(s) added", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Beta", "Gamma"), rows(single.getListView()));

        // All Songs hands the chosen song through this screen to Music.
        shadowOf(single).clickMenuItem(6);
        // Options item 6 opens MusicPlayList over all songs. Picking row 0 (Alpha) finishes this
        // screen, and Music plays Alpha.
        Intent toAll = shadowOf(single).getNextStartedActivityForResult().intent;
        MusicPlayList all = Robolectric.buildActivity(MusicPlayList.class, toAll).setup().get();
        TestHost.waitUntil(() -> TestHost.rowTitles(all).equals(Arrays.asList("Alpha", "Beta", "Gamma")));
        TestHost.rowViews(all).get(0).performClick();
        shadowOf(single).receiveResult(toAll, shadowOf(all).getResultCode(), shadowOf(all).getResultIntent());
        assertTrue(single.isFinishing());
        shadowOf(music).receiveResult(toSingle, shadowOf(single).getResultCode(), shadowOf(single).getResultIntent());
        TestHost.assertMusicPlaying("Alpha");
    }

    // ---- helpers

    private Intent toSingle;

    private void openMusic() {
        // Music is opened with the intent that AVimon's Audio button sends.
        music = Robolectric.buildActivity(Music.class, TestHost.musicIntentFromAVimon()).setup().get();
    }

    /** AVimon -> Audio -> Music's options menu, Playlists. */
    private BrowseMusicPlayList openPlaylists() {
        openMusic();
        // Options item 2 starts BrowseMusicPlayList for a result, and the intent is kept for
        // routing its result back.
        shadowOf(music).clickMenuItem(2);
        toBrowse = shadowOf(music).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BrowseMusicPlayList.class, toBrowse).setup().get();
    }

    /** Music's Play with a device playlist chosen (playlistID >= 0) opens SingleMusicPlayList. */
    private SingleMusicPlayList openDevicePlaylist(long playlistId) {
        openMusic();
        try {
            // The field is private, so reflection sets it. A missing field fails the test with an
            // AssertionError.
            Field field = Music.class.getDeclaredField("playlistID");
            field.setAccessible(true);
            field.setLong(music, playlistId);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        music.findViewById(R.id.play_button).performClick();
        toSingle = shadowOf(music).getNextStartedActivityForResult().intent;
        // The chosen id reaches the new screen as its "playlistID" extra.
        assertEquals(playlistId, toSingle.getLongExtra("playlistID", -1));
        return Robolectric.buildActivity(SingleMusicPlayList.class, toSingle).setup().get();
    }

    /** The row's options open the popup; its "remove" asks first, and Yes confirms. */
    private void confirmRemove(BrowseMusicPlayList browse, int row) {
        // The row's options view opens the popup. Its remove item is then delivered directly to
        // onMenuItemClick, and the positive button of the support-library dialog confirms.
        TestHost.rowViews(browse).get(row).findViewById(R.id.rvOptions).performClick();
        browse.onMenuItemClick(new RoboMenuItem(R.id.remove_playlist_menu_item));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the removal's posted work run before the caller checks the rows.
        TestHost.idle();
    }

    /** Stores a Room playlist holding the given songs, as an import would. */
    private void store(String name, long... audioIds) {
        PlaylistRepository repository = new PlaylistRepository(RuntimeEnvironment.getApplication());
        for (long id : audioIds) {
            // Each song becomes a PlistItem whose path is built from its id; for example, id 5
            // gives /sdcard/Music/5.mp3. Repeated calls with one name yield one playlist, as the
            // row checks show.
            repository.insertIntoNewPlaylist(new PlistItem(id, "/sdcard/Music/" + id + ".mp3"), name);
        }
        // Queued writes are drained so the playlist and its links exist before a screen opens.
        TestHost.drainAsyncTasks();
    }

    /** Long-presses a list row and picks an entry of its context menu. */
    private void contextMenu(SingleMusicPlayList single, int row, String entry) {
        // The titles are discarded. The call lays the list out so that getChildAt returns a row
        // view to long-press.
        rows(single.getListView());
        single.getListView().getChildAt(row).performLongClick();
        pick(entry);
    }

    private static ListView dialogList() {
        // The latest dialog is the framework AlertDialog that holds the choices.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void pick(String entry) {
        TestHost.clickListItem(dialogList(), entry);
    }

    private static List<String> members(long playlistId) {
        // Titles of a MediaStore playlist's members, in play order.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Media.TITLE}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(0));
        }
        cursor.close();
        return titles;
    }

    private static List<String> rows(ListView list) {
        // Only laid-out child views are read, so the result is the titles currently shown, each
        // taken from its music_title view.
        TestHost.layOut(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.music_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Collects the text of every TextView under view, depth first, parents before children.
     */
    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(shownTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
