/*
 * Robolectric tests that drive the song list screen, its search, the row popup (add to playlist,
 * remove, easy insert), the screen that creates a playlist and the screen that plays songs. Each
 * test seeds songs and playlists, opens screens through start, then polls the visible row titles
 * or the playlist tables until they match. Every controller that start builds is kept in screens
 * so tearDown can shut it down. Results of activities started for a result are never delivered on
 * their own; tests hand them back with receiveResult, using the intent the caller recorded.
 */
package com.zenvino.androidmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayListTest {

    /**
     * Every controller built by start, kept so tearDown can pause, stop and destroy each one after
     * the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** What Music asked for when it opened All Songs. */
    private Intent allSongsRequest;

    @Before
    public void setUp() {
        TestHost.setUp();
        TestHost.serialAsyncTasks();
        // The database is reset before each test, and again in tearDown, so no playlist from one
        // test reaches another.
        TestHost.freshPlaylistDatabase();
        // The view models' factory keeps the first test's application, so open the database
        // here with this test's own.
        PlaylistDatabase.getDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Screens left open would go on reloading from the next test's media store.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        // Pending tasks are drained after the screens are destroyed and before the database is
        // reset, so none of this test's work is still queued when the next database is made.
        TestHost.drainAsyncTasks();
        TestHost.freshPlaylistDatabase();
    }

    @Test
    public void allSongsListsTitlesAndSearchNarrowsThem() throws Exception {
        // The songs are added out of title order and "alpha" is lower case, yet the expected order
        // is alpha, Beta, Gamma, so the list sorts titles without regard to case.
        TestHost.addSong("Beta", "B", "Al", "2001");
        TestHost.addSong("alpha", "A", "Al", "2002");
        TestHost.addSong("Gamma", "G", "Al", "2003");
        final MusicPlayList list = openAllSongs(openMusic());
        waitForTitles(list, "alpha", "Beta", "Gamma");
        // The duration column uses the minutes:seconds form that durationsReadAsMinutesOrHours
        // checks directly.
        assertEquals("3:00", ((TextView) TestHost.rowViews(list).get(0).findViewById(R.id.audio_duration)).getText().toString());

        // The search sits in the action bar; it opens with a tap and narrows as the user types.
        list.findViewById(R.id.action_search).performClick();
        TestHost.idle();
        SearchView search = find(list.getWindow().getDecorView(), SearchView.class);
        // "am" occurs in Gamma but not in alpha or Beta, so only Gamma should remain.
        search.setQuery("am", false);
        waitForTitles(list, "Gamma");
        // An empty query brings back the full list, not an empty one.
        search.setQuery("", false);
        waitForTitles(list, "alpha", "Beta", "Gamma");
    }

    @Test
    public void reopeningTheSearchShowsEverySong() throws Exception {
        TestHost.addSong("Beta", "B", "Al", "2001");
        TestHost.addSong("Gamma", "G", "Al", "2003");
        MusicPlayList list = openAllSongs(openMusic());
        list.findViewById(R.id.action_search).performClick();
        TestHost.idle();
        find(list.getWindow().getDecorView(), SearchView.class).setQuery("am", false);
        waitForTitles(list, "Gamma");
        // Back closes the open search; opening it again must not keep the old "am" filter.
        list.onBackPressed();
        TestHost.idle();
        list.findViewById(R.id.action_search).performClick();
        waitForTitles(list, "Beta", "Gamma");
    }

    @Test
    public void searchNarrowsAStoredPlaylist() throws Exception {
        TestHost.addSong("Alpha", "A", "Al", "2001");
        long beta = TestHost.addSong("Beta", "B", "Al", "2002");
        long gamma = TestHost.addSong("Gamma", "G", "Al", "2003");
        // Alpha is seeded but left out of the playlist, so the list and the search cover only the
        // playlist's two songs.
        MusicPlayList list = openPlaylist(storedPlaylist("Road", beta, gamma), "Road");
        waitForTitles(list, "Beta", "Gamma");
        list.findViewById(R.id.action_search).performClick();
        TestHost.idle();
        find(list.getWindow().getDecorView(), SearchView.class).setQuery("am", false);
        waitForTitles(list, "Gamma");
    }

    @Test
    public void choosingASongPlaysItInMusic() throws Exception {
        TestHost.addSong("Alpha", "A", "Al", "2001");
        TestHost.addSong("Beta", "B", "Al", "2002");
        Music music = openMusic();
        MusicPlayList list = openAllSongs(music);
        waitForTitles(list, "Alpha", "Beta");
        // Rows are in title order, so row 1 is Beta.
        TestHost.rowViews(list).get(1).performClick();
        assertTrue(list.isFinishing());
        // Robolectric does not pass a finished activity's result to its caller, so the list's
        // result is handed to Music under the intent recorded by openAllSongs.
        shadowOf(music).receiveResult(allSongsRequest, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        TestHost.idle();
        assertEquals(DataSource.toDataSource("/sdcard/Music/Beta.mp3"), shadowOf(Music.mp).getDataSource());
        assertTrue(Music.mp.isPlaying());
    }

    @Test
    public void addToPlaylistOffersStoredPlaylistsAndAddsTheSongOnce() throws Exception {
        long alpha = TestHost.addSong("Alpha", "A", "Al", "2001");
        long beta = TestHost.addSong("Beta", "B", "Al", "2002");
        storedPlaylist("Road");
        final long work = storedPlaylist("Work");
        MusicPlayList list = openAllSongs(openMusic());
        waitForTitles(list, "Alpha", "Beta");

        // The menu lists stored playlists in the order they were made, with "New playlist" last.
        ListView menu = addToPlaylistMenu(list, 1);
        assertEquals(Arrays.asList("Road", "Work", "New playlist"), TestHost.listItems(menu));
        TestHost.clickListItem(menu, "Work");
        assertEquals("Beta added to playlist - Work", ShadowToast.getTextOfLatestToast());
        // A second add of the same song, then another song: the playlist holds each once.
        TestHost.clickListItem(addToPlaylistMenu(list, 1), "Work");
        TestHost.clickListItem(addToPlaylistMenu(list, 0), "Work");
        // The adds run one after another, so once Alpha is in, the second Beta has been handled.
        TestHost.waitUntil(() -> songsIn(work).size() >= 2);
        // songsIn orders by item id, so Beta comes first and appears once even though it was added
        // twice.
        assertEquals(Arrays.asList("" + beta, "" + alpha), songsIn(work));
    }

    @Test
    public void newPlaylistFromThePopupHoldsTheSong() throws Exception {
        TestHost.addSong("Alpha", "A", "Al", "2001");
        final long beta = TestHost.addSong("Beta", "B", "Al", "2002");
        MusicPlayList list = openAllSongs(openMusic());
        waitForTitles(list, "Alpha", "Beta");
        TestHost.clickListItem(addToPlaylistMenu(list, 1), "New playlist");
        // "New playlist" starts CreatePlaylist for a result rather than asking for a name in
        // place.
        Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(CreatePlaylist.class.getName(), asked.getComponent().getClassName());

        CreatePlaylist create = start(CreatePlaylist.class, asked);
        EditText name = create.findViewById(R.id.playlist_name);
        Button save = create.findViewById(R.id.save);
        // Save stays disabled for an empty name and for one made only of spaces.
        assertFalse(save.isEnabled());
        name.setText("   ");
        assertFalse(save.isEnabled());
        name.setText("Mix");
        assertTrue(save.isEnabled());
        save.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Intent result = shadowOf(create).getResultIntent();
        assertEquals("Mix", result.getStringExtra("PlaylistName"));
        // The result's data is a content URI for the stored playlist; its name column must already
        // hold "Mix".
        Cursor stored = create.getContentResolver().query(result.getData(), new String[]{"name"}, null, null, null);
        assertTrue(stored.moveToFirst());
        assertEquals("Mix", stored.getString(0));
        stored.close();

        // Once the result reaches the list, the song chosen from the popup is added to the new
        // playlist in the background, hence the polling for a playlist named Mix holding exactly
        // Beta.
        shadowOf(list).receiveResult(asked, Activity.RESULT_OK, result);
        TestHost.waitUntil(() -> {
            List<String> ids = TestHost.queryPlaylistDatabase("SELECT playlist_id FROM playlists WHERE name = ?", "Mix");
            return !ids.isEmpty() && songsIn(Long.parseLong(ids.get(0))).equals(Arrays.asList("" + beta));
        });
    }

    @Test
    public void removeFromPlaylistTakesTheSongOut() throws Exception {
        TestHost.addSong("Alpha", "A", "Al", "2001");
        long beta = TestHost.addSong("Beta", "B", "Al", "2002");
        final long gamma = TestHost.addSong("Gamma", "G", "Al", "2003");
        final long road = storedPlaylist("Road", beta, gamma);
        MusicPlayList list = openPlaylist(road, "Road");
        waitForTitles(list, "Beta", "Gamma");

        popup(list, 0, "Remove");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTitles(list, "Gamma");
        assertEquals(Arrays.asList("" + gamma), songsIn(road));

        // All Songs is no stored playlist: nothing to remove there.
        MusicPlayList all = openAllSongs(openMusic());
        waitForTitles(all, "Alpha", "Beta", "Gamma");
        // The latest dialog is noted first so the test can show that Remove on All Songs opened no
        // confirmation, only a toast.
        Dialog before = ShadowDialog.getLatestDialog();
        popup(all, 1, "Remove");
        assertEquals("Cannot remove from this playlist", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void easyInsertAddsTappedSongsAndDoneReportsTheCount() throws Exception {
        long alpha = TestHost.addSong("Alpha", "A", "Al", "2001");
        TestHost.addSong("Beta", "B", "Al", "2002");
        TestHost.addSong("Gamma", "G", "Al", "2003");
        long road = storedPlaylist("Road", alpha);
        MusicPlayList list = openPlaylist(road, "Road");
        waitForTitles(list, "Alpha");

        popup(list, 0, "Easy insert");
        // Easy insert is started for a result; the count of added songs comes back in the result
        // intent.
        Intent asked = shadowOf(list).getNextStartedActivityForResult().intent;
        EasyInsert insert = start(EasyInsert.class, asked);
        // Songs already in the playlist are not offered; a tapped one is added and leaves the list.
        waitForTitles(insert, "Beta", "Gamma");
        // With Beta and Gamma offered, row 1 is Gamma; after the tap only Beta is left.
        TestHost.rowViews(insert).get(1).performClick();
        assertEquals("Song added", ShadowToast.getTextOfLatestToast());
        waitForTitles(insert, "Beta");
        TestHost.rowViews(insert).get(0).performClick();
        // Once every song is added, the list shows a single placeholder row in place of songs.
        waitForTitles(insert, "Nothing here yet");
        insert.findViewById(R.id.done_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(insert).getResultCode());
        // Two songs were tapped, so ttlAddedSongs is 2.
        assertEquals(2, shadowOf(insert).getResultIntent().getIntExtra("ttlAddedSongs", 0));

        shadowOf(list).receiveResult(asked, Activity.RESULT_OK, shadowOf(insert).getResultIntent());
        assertEquals("2 item(s) added to new playlist.", ShadowToast.getTextOfLatestToast());
        // After the result the playlist screen reloads and shows all three songs.
        waitForTitles(list, "Alpha", "Beta", "Gamma");
    }

    @Test
    public void durationsReadAsMinutesOrHours() {
        // 185 seconds is 3 min 5 s, so "3:05"; 3725 is 3600 + 120 + 5, so hours appear as
        // "1:02:05".
        assertEquals("3:05", MusicUtils.makeTimeString(null, 185));
        assertEquals("1:02:05", MusicUtils.makeTimeString(null, 3725));
    }

    // --- the app's own ways in ---

    private Music openMusic() {
        return start(Music.class, TestHost.musicIntentFromAVimon());
    }

    /** Music's options menu, item 1: All Songs. */
    private MusicPlayList openAllSongs(Music music) {
        // The started intent is stored so a test can later pass the list's result back to Music
        // under it.
        shadowOf(music).clickMenuItem(1);
        allSongsRequest = shadowOf(music).getNextStartedActivityForResult().intent;
        return start(MusicPlayList.class, allSongsRequest);
    }

    /** A stored playlist opened as the playlist browser opens it. */
    private MusicPlayList openPlaylist(long id, String name) {
        // The list reads the playlist from the playlistID and playlistName extras; All Songs is
        // opened without them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayList.class);
        intent.putExtra("playlistID", id);
        intent.putExtra("playlistName", name);
        return start(MusicPlayList.class, intent);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume; the controller is recorded
        // before idling so tearDown destroys it even if a later step fails.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        TestHost.idle();
        return screen.get();
    }

    /** Stores a playlist and its songs through the app's repository and waits until it is there. */
    private static long storedPlaylist(final String name, long... songs) {
        // The repository insert completes in the background, so the row is polled for by name
        // before its id is read.
        new PlaylistRepository(RuntimeEnvironment.getApplication()).insert(new Playlist(name));
        TestHost.waitUntil(() -> !TestHost.queryPlaylistDatabase(
                "SELECT playlist_id FROM playlists WHERE name = ?", name).isEmpty());
        final long id = Long.parseLong(TestHost.queryPlaylistDatabase(
                "SELECT playlist_id FROM playlists WHERE name = ?", name).get(0));
        for (long song : songs) {
            // Each song is added as its own one-item batch, with a path made from its id.
            MusicUtils.addToPlaylist(RuntimeEnvironment.getApplication(),
                    new PlistItem[]{new PlistItem(song, "/sdcard/Music/" + song)}, id);
        }
        final int count = songs.length;
        // The wait ends once the playlist holds as many songs as were passed; with none passed it
        // ends at once.
        TestHost.waitUntil(() -> songsIn(id).size() == count);
        return id;
    }

    /** The audio ids a stored playlist holds, in the order they were added. */
    private static List<String> songsIn(long playlistId) {
        // Songs are joined through playlist_item_join to their plistitems rows; ordering by
        // item_id gives the order in which they were added.
        return TestHost.queryPlaylistDatabase("SELECT plistitems.item_did FROM playlist_item_join JOIN plistitems"
                + " ON playlist_item_join.item_id = plistitems.item_id"
                + " WHERE playlist_item_join.playlist_id = ? ORDER BY plistitems.item_id", playlistId);
    }

    // --- the screen ---

    /** Taps a row's options and picks an entry of the popup that opens. */
    private static void popup(Activity activity, int row, String entry) {
        TestHost.rowViews(activity).get(row).findViewById(R.id.rvOptions).performClick();
        TestHost.idle();
        // The popup opens as its own window, so the last view added to the activity's window
        // manager holds the popup's list.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        TestHost.clickListItem(find(windows.get(windows.size() - 1), ListView.class), entry);
    }

    /** The popup's "add to playlist" opens a context menu; returns its list. */
    private static ListView addToPlaylistMenu(Activity activity, int row) {
        popup(activity, row, "Add to playlist");
        // This dialog is the framework AlertDialog, while Remove's confirmation is the
        // support-library one.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * Depth-first search from v itself, returning the first view of the given type met in
     * pre-order, or null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void waitForTitles(final Activity activity, String... expected) {
        final List<String> want = Arrays.asList(expected);
        try {
            // The row titles are polled until they equal the expected list exactly, order
            // included.
            TestHost.waitUntil(() -> TestHost.rowTitles(activity).equals(want));
        } catch (AssertionError e) {
            // When polling gives up with an AssertionError, the comparison is made once more so
            // the failure shows the expected and actual titles.
            assertEquals(want, TestHost.rowTitles(activity));
        }
    }
}
