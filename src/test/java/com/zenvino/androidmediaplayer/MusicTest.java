/*
 * Robolectric tests that drive the Music screen through its buttons, options menu and back key.
 * They check the shared player through its shadow: which song's data source it holds, its state,
 * and the texts on screen. Most tests use playFromList, which fakes the All Songs screen's result
 * so that a chosen song plays; the first test goes through the real MusicPlayList instead. The
 * player, the play order and the shuffle and loop flags are static, so tearDown switches the
 * toggles off and destroys the screen after every test. The order and flags are read by
 * reflection.
 */
package com.zenvino.androidmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    private Application app;
    /**
     * Stays null in tests that never build Music; tearDown relies on that to do nothing.
     */
    private ActivityController<Music> controller;
    private Music music;

    @Before
    public void setUp() {
        // Runs before every test and gives the Application used for system services and component
        // names.
        app = TestHost.setUp();
    }

    /**
     * Music's player and flags are static and outlive a test: its own buttons switch shuffle and
     * loop off again, and destroying the screen releases the player, as the app does.
     */
    @After
    public void tearDown() throws Exception {
        // Nothing was built, so there is no screen whose toggles or player need undoing.
        if (controller == null) return;
        Music m = controller.get();
        // Each button flips its flag, so it is clicked only when the flag reads true; clicking an
        // off flag would turn it on for the next test.
        if (flag("isShuffleOn")) m.findViewById(R.id.shuffle_button).performClick();
        if (flag("isLoopOn")) m.findViewById(R.id.loop_button).performClick();
        // Some tests destroy the screen themselves, and destroying twice is skipped.
        if (!m.isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * getBoolean(null) only works because the field is static. A renamed field throws
     * NoSuchFieldException, and that fails the test.
     */
    private static boolean flag(String name) throws Exception {
        Field f = Music.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    private void click(int id) {
        music.findViewById(id).performClick();
    }

    /**
     * Opens Music, taps Play and hands back what MusicPlayList returns for the chosen song: the
     * file and the whole list's columns.
     */
    private void playFromList(int pick, String... titles) {
        // The lists are parallel: index i of each describes titles[i].
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> artists = new ArrayList<>();
        ArrayList<String> albums = new ArrayList<>();
        ArrayList<String> years = new ArrayList<>();
        ArrayList<String> albumIds = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            paths.add(TestHost.songPath(titles[i]));
            artists.add(titles[i] + " artist");
            albums.add(titles[i] + " album");
            // For example, playFromList(1, "A", "B", "C") gives the years "2000", "2001" and
            // "2002", and every song has album id "7". With ten or more titles the year becomes
            // "20010" and so on.
            years.add("200" + i);
            albumIds.add("7");
            // Each path is registered with a length of 180000 before the screen opens and plays
            // it.
            TestHost.describe(TestHost.songPath(titles[i]), 180000);
        }
        // setup() takes the new screen through create, start and resume.
        controller = Robolectric.buildActivity(Music.class).setup();
        music = controller.get();
        // With nothing loaded, Play asks for the All Songs screen for a result. The request intent
        // is kept so the fake result can be matched to it.
        click(R.id.play_button);
        Intent toList = shadowOf(music).getNextStartedActivityForResult().intent;
        // pick is a 0-based index into titles and must be below titles.length, or paths.get
        // throws.
        Intent data = new Intent()
                .putExtra("filename", paths.get(pick))
                .putExtra("path", paths)
                .putExtra("title", new ArrayList<>(Arrays.asList(titles)))
                .putExtra("artist", artists)
                .putExtra("album", albums)
                .putExtra("year", years)
                .putExtra("album_id", albumIds);
        // Delivering the result is what makes Music load the list and play the chosen song.
        shadowOf(music).receiveResult(toList, Activity.RESULT_OK, data);
    }

    /** The play order Music holds (positions into the list). */
    @SuppressWarnings("unchecked")
    private static List<Integer> order() throws Exception {
        // The list is copied, so a later reshuffle inside Music cannot change a snapshot a test
        // compares against.
        Field f = Music.class.getDeclaredField("songIndex");
        f.setAccessible(true);
        return new ArrayList<>((List<Integer>) f.get(null));
    }

    @Test
    public void audioOpensMusicPlayOpensAllSongsAndAPickedSongPlaysThenNext() throws Exception {
        // Three songs are added so the real list can show them.
        TestHost.addSong("Alpha", "Ann", "First", "2001");
        TestHost.addSong("Beta", "Bob", "Second", "2002");
        TestHost.addSong("Gamma", "Cat", "Third", "2003");
        // This is the intent that AVimon's Audio button sends; the test checks that it targets
        // Music.
        Intent toMusic = TestHost.musicIntentFromAVimon();
        assertEquals(Music.class.getName(), toMusic.getComponent().getClassName());
        controller = Robolectric.buildActivity(Music.class, toMusic).setup();
        music = controller.get();

        click(R.id.play_button);
        Intent toList = shadowOf(music).getNextStartedActivityForResult().intent;
        assertEquals(MusicPlayList.class.getName(), toList.getComponent().getClassName());
        MusicPlayList list = Robolectric.buildActivity(MusicPlayList.class, toList).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_audio_list);
        // The rows may not be there at once, so the test waits, bounded by 5000, for at least
        // three before clicking.
        TestHost.waitUntil(5000, () -> rv.getAdapter().getItemCount() >= 3);
        // The test expects Beta at row 1.
        TestHost.rowViews(list).get(1).performClick();
        assertTrue(list.isFinishing());
        // The list's own result code and intent are handed back, unchanged, to the screen that
        // asked for them.
        shadowOf(music).receiveResult(toList, shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());

        TestHost.assertMusicPlaying("Beta");
        // Only the start of the title is checked; the rest of its text is left unchecked.
        assertTrue(TestHost.shownText(music, R.id.track_title).startsWith("Beta"));
        assertEquals("Bob", TestHost.shownText(music, R.id.artist_name));
        assertEquals("Second", TestHost.shownText(music, R.id.album_name));
        assertEquals("2002", TestHost.shownText(music, R.id.year_published));

        click(R.id.next_button);
        TestHost.assertMusicPlaying("Gamma");
        assertTrue(TestHost.shownText(music, R.id.track_title).startsWith("Gamma"));
        assertEquals("Cat", TestHost.shownText(music, R.id.artist_name));
    }

    @Test
    public void nextAndPreviousFollowTheListAndStopAtItsEnds() {
        playFromList(1, "A", "B", "C");
        TestHost.assertMusicPlaying("B");
        assertEquals("B", TestHost.shownText(music, R.id.track_title));

        // From B at index 1, Prev goes to A at index 0, and all four texts come from index 0 of
        // each column, so the year is "2000".
        click(R.id.prev_button);
        TestHost.assertMusicPlaying("A");
        assertEquals("A artist", TestHost.shownText(music, R.id.artist_name));
        assertEquals("A album", TestHost.shownText(music, R.id.album_name));
        assertEquals("2000", TestHost.shownText(music, R.id.year_published));
        // At the first song, Prev only shows a toast, and A keeps playing.
        click(R.id.prev_button);
        assertEquals("No track to play", ShadowToast.getTextOfLatestToast());
        TestHost.assertMusicPlaying("A");

        click(R.id.next_button);
        TestHost.assertMusicPlaying("B");
        click(R.id.next_button);
        TestHost.assertMusicPlaying("C");
        assertEquals("C", TestHost.shownText(music, R.id.track_title));
        // Past the last song, without loop, Next shows a toast, and C keeps playing.
        click(R.id.next_button);
        assertEquals("End of playlist", ShadowToast.getTextOfLatestToast());
        TestHost.assertMusicPlaying("C");
    }

    @Test
    public void loopWrapsBothEndsAndTheEndOfASongPlaysTheNext() {
        // The test starts at C, the last song (index 2), so the first Next has to wrap.
        playFromList(2, "A", "B", "C");
        click(R.id.loop_button);
        // With loop on, Next from the last song goes to the first, and Prev from the first goes to
        // the last, with no toast.
        click(R.id.next_button);
        TestHost.assertMusicPlaying("A");
        click(R.id.prev_button);
        TestHost.assertMusicPlaying("C");
        assertEquals(0, ShadowToast.shownToastCount());

        // The last song ends: looping starts the list over; a song ending mid-list plays the next.
        shadowOf(Music.mp).invokeCompletionListener();
        // Completion at the last song plays A, and completion at A plays B.
        TestHost.assertMusicPlaying("A");
        shadowOf(Music.mp).invokeCompletionListener();
        TestHost.assertMusicPlaying("B");

        // Without loop the round ends after the last song: the player is reset.
        click(R.id.loop_button);
        // From B, Next reaches C, the last song, so the completion below happens at the end of the
        // list.
        click(R.id.next_button);
        TestHost.assertMusicPlaying("C");
        shadowOf(Music.mp).invokeCompletionListener();
        // The player goes back to IDLE, and the title goes back to its placeholder.
        assertEquals(State.IDLE, shadowOf(Music.mp).getState());
        assertEquals("Title", TestHost.shownText(music, R.id.track_title));
        // After the reset, Next has nothing to go on from.
        click(R.id.next_button);
        assertEquals(State.IDLE, shadowOf(Music.mp).getState());
    }

    @Test
    public void shuffleNextFollowsTheShuffledOrderAndUnshuffleGoesOnFromTheCurrentSong()
            throws Exception {
        String[] titles = {"A", "B", "C", "D"};
        playFromList(1, titles);
        // Turning shuffle on keeps the current song B playing and reorders songIndex.
        click(R.id.shuffle_button);
        TestHost.assertMusicPlaying("B");
        List<Integer> order = order();
        List<Integer> sorted = new ArrayList<>(order);
        // Sorted, the shuffled order must be 0..3, so each position appears exactly once.
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted);

        // Next goes on from the current song's place in the shuffled order.
        for (int k = order.indexOf(1) + 1; k < 4; k++) {
            click(R.id.next_button);
            TestHost.assertMusicPlaying(titles[order.get(k)]);
        }
        // Past the end, shuffle starts a new shuffled round; before the start, it plays the last.
        click(R.id.next_button);
        // order() is read again after Next, because a new round may hold a new shuffle.
        TestHost.assertMusicPlaying(titles[order().get(0)]);
        click(R.id.prev_button);
        TestHost.assertMusicPlaying(titles[order().get(3)]);
        assertEquals(0, ShadowToast.shownToastCount());

        // Shuffle off: the list's own order again, going on after the current song.
        String current = null;
        // The current song is found by matching its data source against every title's path.
        for (String t : titles) {
            if (DataSource.toDataSource(TestHost.songPath(t)).equals(shadowOf(Music.mp).getDataSource())) {
                current = t;
            }
        }
        click(R.id.shuffle_button);
        // Turning shuffle off puts back the list's own order.
        assertEquals(Arrays.asList(0, 1, 2, 3), order());
        int i = Arrays.asList(titles).indexOf(current);
        click(R.id.next_button);
        // i of 3 means the current song is D, the last one, so Next can only show the
        // end-of-playlist toast.
        if (i < 3) {
            TestHost.assertMusicPlaying(titles[i + 1]);
        } else {
            assertEquals("End of playlist", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pauseThenPlayResumesAndStopResetsTheTexts() {
        playFromList(0, "A", "B");
        click(R.id.pause_button);
        // Pause keeps the song loaded in the PAUSED state.
        assertEquals(State.PAUSED, shadowOf(Music.mp).getState());
        // While paused, Play resumes the same song; the null check shows it started no All Songs
        // screen.
        click(R.id.play_button);
        TestHost.assertMusicPlaying("A");
        assertNull(shadowOf(music).getNextStartedActivityForResult());

        // Stop resets the player to IDLE and all four texts to their placeholders.
        click(R.id.stop_button);
        assertEquals(State.IDLE, shadowOf(Music.mp).getState());
        assertEquals("Title", TestHost.shownText(music, R.id.track_title));
        assertEquals("Artist", TestHost.shownText(music, R.id.artist_name));
        assertEquals("Album", TestHost.shownText(music, R.id.album_name));
        assertEquals("Year", TestHost.shownText(music, R.id.year_published));
        // Stopped, Next plays nothing and Play opens All Songs again.
        click(R.id.next_button);
        assertEquals(State.IDLE, shadowOf(Music.mp).getState());
        // Stopped, Play asks for the All Songs screen again.
        click(R.id.play_button);
        assertEquals(MusicPlayList.class.getName(),
                shadowOf(music).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theSeekBarPollerEndsWhenMusicReleasesThePlayer() {
        playFromList(0, "A", "B");
        // Repeat is on, so the poller's only way out is the player going away.
        click(R.id.repeat_button);
        MyRunnable poller = new MyRunnable();
        // Destroying the screen releases Music's player before the poller runs.
        controller.pause().stop().destroy();
        // With repeat on it would poll forever; once the player is gone it ends, and no
        // exception escapes its thread.
        poller.run();
        // Switches repeat back off, since tearDown only handles shuffle and loop.
        click(R.id.repeat_button);
    }

    @Test
    public void backReturnsAtOnceWhenIdleAndAsksBeforeStoppingASong() {
        controller = Robolectric.buildActivity(Music.class).setup();
        music = controller.get();
        // From an idle screen, Back finishes with no dialog. The default of true in
        // getBooleanExtra means the check passes only if "shouldExit" is present and false.
        pressBack();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(music.isFinishing());
        assertFalse(shadowOf(music).getResultIntent().getBooleanExtra("shouldExit", true));
        // The first screen is destroyed here because playFromList reassigns controller, and
        // tearDown would only see the second.
        controller.pause().stop().destroy();

        playFromList(0, "A", "B");
        pressBack();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(music.getString(R.string.music_stop_warning), shadowOf(warning).getMessage());
        // The negative button dismisses the warning and leaves the song playing and the screen
        // open.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertFalse(warning.isShowing());
        assertFalse(music.isFinishing());
        TestHost.assertMusicPlaying("A");

        pressBack();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(State.IDLE, shadowOf(Music.mp).getState());
        assertTrue(music.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(music).getResultCode());
        assertFalse(shadowOf(music).getResultIntent().getBooleanExtra("shouldExit", true));
    }

    private void pressBack() {
        // A down event and an up event make one full press. idle is called so that anything the
        // press queued, such as the dialog, has run before the test checks.
        music.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        music.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestHost.idle();
    }

    @Test
    public void rotationKeepsTheSongItsPlaceItsTextsAndTheToggles() throws Exception {
        playFromList(1, "A", "B", "C");
        click(R.id.loop_button);
        click(R.id.shuffle_button);
        List<Integer> order = order();
        // A position well inside the 180000 length; idle lets the seek settle before the recreate.
        Music.mp.seekTo(42000);
        TestHost.idle();

        // recreate destroys and rebuilds the activity as a rotation does. The static player and
        // flags carry over.
        controller.recreate();
        music = controller.get();
        TestHost.assertMusicPlaying("B");
        int at = Music.mp.getCurrentPosition();
        // The window up to 43000 allows for the clock moving a little during the recreate.
        assertTrue("at " + at, at >= 42000 && at < 43000);
        assertEquals("B", TestHost.shownText(music, R.id.track_title));
        assertEquals("B artist", TestHost.shownText(music, R.id.artist_name));
        assertEquals("B album", TestHost.shownText(music, R.id.album_name));
        assertEquals("2001", TestHost.shownText(music, R.id.year_published));
        assertTrue(flag("isLoopOn"));
        assertTrue(flag("isShuffleOn"));
        assertEquals(order, order());
        // Next goes on from the same place (past the end, shuffle starts a new round).
        int k = order.indexOf(1) + 1;
        click(R.id.next_button);
        TestHost.assertMusicPlaying(new String[]{"A", "B", "C"}[order().get(k % 3)]);
    }

    @Test
    public void volumeScreenSetsTheMusicStreamVolume() {
        controller = Robolectric.buildActivity(Music.class).setup();
        music = controller.get();
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // The volume is set to 3 first, so the bar's starting progress shows that it reads the
        // current stream volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        click(R.id.volcontrol_button);
        Intent toVolume = shadowOf(music).getNextStartedActivity();
        assertEquals(VolumeControl.class.getName(), toVolume.getComponent().getClassName());
        VolumeControl volume = Robolectric.buildActivity(VolumeControl.class, toVolume).setup().get();
        SeekBar bar = volume.findViewById(R.id.volume_bar);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(3, bar.getProgress());

        // Moving the bar to its max and then to 0 sets the stream volume each time, with no OK
        // needed.
        bar.setProgress(bar.getMax());
        assertEquals(bar.getMax(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bar.setProgress(0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.findViewById(R.id.volume_ok).performClick();
        assertTrue(volume.isFinishing());
    }

    @Test
    public void optionsMenuOpensTheListsAndExitClosesAVimon() {
        TestHost.describe(TestHost.songPath("A"), 180000);
        AVimon avimon = TestHost.startAVimon();
        avimon.findViewById(R.id.audio_button).performClick();
        Intent toMusic = shadowOf(avimon).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(Music.class, toMusic).setup();
        music = controller.get();

        // Menu item 1 opens All Songs, item 2 opens BrowseMusicPlayList, and item 3 exits.
        shadowOf(music).clickMenuItem(1);
        assertEquals(MusicPlayList.class.getName(),
                shadowOf(music).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(music).clickMenuItem(2);
        assertEquals(BrowseMusicPlayList.class.getName(),
                shadowOf(music).getNextStartedActivityForResult().intent.getComponent().getClassName());

        shadowOf(music).clickMenuItem(3);
        assertTrue(music.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(music).getResultCode());
        Intent result = shadowOf(music).getResultIntent();
        // The default of false means this passes only if "shouldExit" is present and true.
        assertTrue(result.getBooleanExtra("shouldExit", false));
        // AVimon receives Music's exit result and finishes itself too.
        shadowOf(avimon).receiveResult(toMusic, Activity.RESULT_OK, result);
        TestHost.idle();
        assertTrue(avimon.isFinishing());
    }

    @Test
    public void musicRegistersTheHeadsetReceiverWhichTakesMediaKeys() {
        controller = Robolectric.buildActivity(Music.class).setup();
        // FLAG_NO_CREATE returns null unless Music has already made a matching PendingIntent for
        // this receiver.
        ComponentName receiver = new ComponentName(app, HeadsetMusicControl.class);
        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver);
        // The audio manager routes media buttons through a broadcast to the component.
        assertNotNull(PendingIntent.getBroadcast(app, 0, mediaButton,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));

        // The broadcast is limited to this app's package and carries a NEXT key event. The
        // receiver is expected to log "NEXT" under the tag KeyReceiver.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        TestHost.idle();
        // OR-ing over every entry under the tag passes if any one of them is "NEXT".
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KeyReceiver")) {
            logged |= item.msg.equals("NEXT");
        }
        assertTrue(logged);
    }
}
