package com.zenvino.androidmediaplayer;

import static com.zenvino.androidmediaplayer.PlaylistRepositoryTest.count;
import static com.zenvino.androidmediaplayer.PlaylistRepositoryTest.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Playlists (BrowseMusicPlayList) from Music's options menu, and a device playlist's songs. */
@RunWith(RobolectricTestRunner.class)
public class BrowseMusicPlayListTest {

    private Music music;
    private Intent toBrowse;
    private long alpha, beta, gamma;

    @Before
    public void setUp() {
        TestHost.setUp();
        PlaylistRepositoryTest.serialTasks();
        PlaylistRepositoryTest.freshDatabase();
        alpha = TestHost.addSong("Alpha", "Ann", "A1", "2001");
        beta = TestHost.addSong("Beta", "Bob", "B1", "2002");
        gamma = TestHost.addSong("Gamma", "Gus", "G1", "2003");
    }

    @After
    public void tearDown() {
        drain();
        PlaylistRepositoryTest.freshDatabase();
    }

    @Test
    public void playlistsShowsStoredOnesAndNewPlaylistAddsOne() {
        store("Road", alpha);
        BrowseMusicPlayList browse = openPlaylists();
        await(() -> rows(browse).equals(Arrays.asList("Road")));

        shadowOf(browse).clickMenuItem(R.id.action_new_playlist_menu_item);
        Intent toCreate = shadowOf(browse).getNextStartedActivityForResult().intent;
        CreatePlaylist create = Robolectric.buildActivity(CreatePlaylist.class, toCreate).setup().get();
        EditText name = create.findViewById(R.id.playlist_name);
        name.setText("   ");
        assertFalse(create.findViewById(R.id.save).isEnabled());
        name.setText("Morning");
        create.findViewById(R.id.save).performClick();
        assertEquals("Morning", shadowOf(create).getResultIntent().getStringExtra("PlaylistName"));
        shadowOf(browse).receiveResult(toCreate, shadowOf(create).getResultCode(),
                shadowOf(create).getResultIntent());
        await(() -> rows(browse).equals(Arrays.asList("Morning", "Road")));
    }

    @Test
    public void importBringsInTheDevicePlaylistWithItsSongs() {
        TestHost.addDevicePlaylist("Road", alpha, gamma);
        BrowseMusicPlayList browse = openPlaylists();
        await(() -> rows(browse).equals(Arrays.asList("Click to import")));

        shadowOf(browse).clickMenuItem(R.id.action_import_playlists);
        await(() -> rows(browse).equals(Arrays.asList("Road")));
        // Its songs come in through one loader per playlist.
        await(() -> count("SELECT * FROM playlist_item_join j JOIN plistitems i ON i.item_id = j.item_id"
                + " JOIN playlists p ON p.playlist_id = j.playlist_id"
                + " WHERE p.name = ? AND i.item_did IN (?, ?)", "Road", alpha, gamma) == 2);
        drain();
        assertEquals(2, count("SELECT * FROM playlist_item_join"));
    }

    @Test
    public void openingAPlaylistListsOnlyItsSongs() {
        store("Other", beta);
        store("Road", alpha, gamma);
        BrowseMusicPlayList browse = openPlaylists();
        await(() -> rows(browse).equals(Arrays.asList("Other", "Road")));

        rowView(browse, 1).performClick();
        Intent toList = shadowOf(browse).getNextStartedActivityForResult().intent;
        assertEquals("Road", toList.getStringExtra("playlistName"));
        MusicPlayList list = Robolectric.buildActivity(MusicPlayList.class, toList).setup().get();
        await(() -> rows(list).equals(Arrays.asList("Alpha", "Gamma")));
    }

    @Test
    public void removeDropsAPlaylistWithItsSongs() {
        store("Other", beta);
        store("Road", alpha, gamma);
        BrowseMusicPlayList browse = openPlaylists();
        await(() -> rows(browse).equals(Arrays.asList("Other", "Road")));

        // The row's options open the popup; its "remove" asks first.
        rowView(browse, 1).findViewById(R.id.rvOptions).performClick();
        browse.onMenuItemClick(new RoboMenuItem(R.id.remove_playlist_menu_item));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        await(() -> rows(browse).equals(Arrays.asList("Other")));
        assertEquals(1, count("SELECT * FROM playlist_item_join"));
    }

    @Test
    public void allAudioHandsTheChosenSongToMusic() {
        BrowseMusicPlayList browse = openPlaylists();
        shadowOf(browse).clickMenuItem(R.id.action_audio_all_menu_item);
        Intent toAll = shadowOf(browse).getNextStartedActivityForResult().intent;
        MusicPlayList all = Robolectric.buildActivity(MusicPlayList.class, toAll).setup().get();
        await(() -> rows(all).equals(Arrays.asList("Alpha", "Beta", "Gamma")));

        rowView(all, 1).performClick();
        shadowOf(browse).receiveResult(toAll, shadowOf(all).getResultCode(), shadowOf(all).getResultIntent());
        assertTrue(browse.isFinishing());
        shadowOf(music).receiveResult(toBrowse, shadowOf(browse).getResultCode(),
                shadowOf(browse).getResultIntent());
        assertPlaying("Beta");
    }

    @Test
    public void withoutStorageTheNoSdScreenShows() {
        openMusic();
        shadowOf(music).clickMenuItem(2);
        toBrowse = shadowOf(music).getNextStartedActivityForResult().intent;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        BrowseMusicPlayList browse = Robolectric.buildActivity(BrowseMusicPlayList.class, toBrowse).setup().get();
        assertTrue(browse.isFinishing());
        Intent next = shadowOf(browse).getNextStartedActivity();
        InsertSD noSd = Robolectric.buildActivity(InsertSD.class, next).setup().get();
        assertTrue(shownTexts(noSd.getWindow().getDecorView()).contains(noSd.getString(R.string.no_sd_msg)));
    }

    @Test
    public void devicePlaylistListsItsSongsAndPlaysOne() {
        long road = TestHost.addDevicePlaylist("Road", beta, alpha);
        SingleMusicPlayList single = openDevicePlaylist(road);
        assertEquals(Arrays.asList("Alpha", "Beta"), rows(single.getListView()));

        ListView list = single.getListView();
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(single.isFinishing());
        shadowOf(music).receiveResult(toSingle, shadowOf(single).getResultCode(),
                shadowOf(single).getResultIntent());
        assertPlaying("Beta");
    }

    @Test
    public void devicePlaylistRemovesASong() {
        // Member row ids differ from the songs' audio ids.
        long road = TestHost.addDevicePlaylist("Road", beta, alpha);
        SingleMusicPlayList single = openDevicePlaylist(road);
        contextMenu(single, 0, "Remove");
        assertEquals(Arrays.asList("Beta"), rows(single.getListView()));
        assertEquals(Arrays.asList("Beta"), members(road));
    }

    @Test
    public void devicePlaylistAddsASongToAPlaylist() {
        long road = TestHost.addDevicePlaylist("Road", beta, alpha);
        long other = TestHost.addDevicePlaylist("Other", gamma);
        SingleMusicPlayList single = openDevicePlaylist(road);

        // "Add to playlist" offers a new playlist and the device's playlists.
        contextMenu(single, 1, "Add to playlist");
        assertEquals(Arrays.asList("New playlist", "Other", "Road"), dialogItems());
        pick("Other");
        assertEquals(Arrays.asList("Gamma", "Beta"), members(other));

        contextMenu(single, 1, "Add to playlist");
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
        Intent toInsert = shadowOf(single).getNextStartedActivityForResult().intent;
        assertEquals(EasyInsert.class.getName(), toInsert.getComponent().getClassName());
        assertEquals(road, toInsert.getLongExtra("playlistID", -1));
        MusicUtils.addToPlaylist(single, new long[]{gamma}, road);
        shadowOf(single).receiveResult(toInsert, Activity.RESULT_OK, new Intent().putExtra("ttlAddedSongs", 1));
        assertEquals("Total 1 song(s) added", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Beta", "Gamma"), rows(single.getListView()));

        // All Songs hands the chosen song through this screen to Music.
        shadowOf(single).clickMenuItem(6);
        Intent toAll = shadowOf(single).getNextStartedActivityForResult().intent;
        MusicPlayList all = Robolectric.buildActivity(MusicPlayList.class, toAll).setup().get();
        await(() -> rows(all).equals(Arrays.asList("Alpha", "Beta", "Gamma")));
        rowView(all, 0).performClick();
        shadowOf(single).receiveResult(toAll, shadowOf(all).getResultCode(), shadowOf(all).getResultIntent());
        assertTrue(single.isFinishing());
        shadowOf(music).receiveResult(toSingle, shadowOf(single).getResultCode(), shadowOf(single).getResultIntent());
        assertPlaying("Alpha");
    }

    // ---- helpers

    private Intent toSingle;

    private void openMusic() {
        AVimon avimon = TestHost.startAVimon();
        avimon.findViewById(R.id.audio_button).performClick();
        Intent toMusic = shadowOf(avimon).getNextStartedActivityForResult().intent;
        music = Robolectric.buildActivity(Music.class, toMusic).setup().get();
    }

    /** AVimon -> Audio -> Music's options menu, Playlists. */
    private BrowseMusicPlayList openPlaylists() {
        openMusic();
        shadowOf(music).clickMenuItem(2);
        toBrowse = shadowOf(music).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BrowseMusicPlayList.class, toBrowse).setup().get();
    }

    /** Music's Play with a device playlist chosen (playlistID >= 0) opens SingleMusicPlayList. */
    private SingleMusicPlayList openDevicePlaylist(long playlistId) {
        openMusic();
        try {
            Field field = Music.class.getDeclaredField("playlistID");
            field.setAccessible(true);
            field.setLong(music, playlistId);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        music.findViewById(R.id.play_button).performClick();
        toSingle = shadowOf(music).getNextStartedActivityForResult().intent;
        assertEquals(playlistId, toSingle.getLongExtra("playlistID", -1));
        return Robolectric.buildActivity(SingleMusicPlayList.class, toSingle).setup().get();
    }

    /** Stores a Room playlist holding the given songs, as an import would. */
    private void store(String name, long... audioIds) {
        PlaylistRepository repository = new PlaylistRepository(RuntimeEnvironment.getApplication());
        for (long id : audioIds) {
            repository.insertIntoNewPlaylist(new PlistItem(id, "/sdcard/Music/" + id + ".mp3"), name);
        }
        drain();
    }

    private void assertPlaying(String title) {
        assertTrue(Music.mp.isPlaying());
        assertEquals(DataSource.toDataSource("/sdcard/Music/" + title + ".mp3"),
                shadowOf(Music.mp).getDataSource());
    }

    /** Long-presses a list row and picks an entry of its context menu. */
    private void contextMenu(SingleMusicPlayList single, int row, String entry) {
        rows(single.getListView());
        single.getListView().getChildAt(row).performLongClick();
        pick(entry);
    }

    private static List<String> dialogItems() {
        ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    private static void pick(String entry) {
        int index = dialogItems().indexOf(entry);
        assertTrue(entry, index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        TestHost.idle();
    }

    private static List<String> members(long playlistId) {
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

    /** Runs the main looper until the condition holds; Room and the loaders work on other threads. */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            TestHost.idle();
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

    private static View rowView(Activity activity, int row) {
        rows(activity);
        return ((RecyclerView) activity.findViewById(R.id.rv_audio_list)).getChildAt(row);
    }

    /** The titles a screen's RecyclerView shows, after laying it out. */
    private static List<String> rows(Activity activity) {
        View list = activity.findViewById(R.id.rv_audio_list);
        layOut(list);
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = (RecyclerView) list;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.audio_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> rows(ListView list) {
        layOut(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.music_title)).getText().toString());
        }
        return titles;
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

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
