/*
 * Drives the video flow under Robolectric: AVimon opens VideoPlayList for a result, a row tap
 * opens Video for a result, and each result is handed back by hand with receiveResult against the
 * intent kept in started. The list must show the three seeded videos as alpha, Beta, Gamma.
 * Players and toasts are read through Robolectric shadows, and the landscape test reaches the
 * controller through a static field of Video.
 */
package com.zenvino.androidmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private AVimon avimon;
    /** What the last screen started for a result; a result is received against it. */
    private Intent started;

    @Before
    public void setUp() {
        TestHost.setUp();
        TestHost.addVideo("Beta");
        TestHost.addVideo("alpha");
        // Inserted as Beta, alpha, Gamma: plain character order would put Beta and Gamma before
        // alpha, so the expected alpha, Beta, Gamma order is neither insertion order nor that.
        TestHost.addVideo("Gamma");
    }

    /** From AVimon, Video opens the browser, as the button does. */
    private VideoPlayList openBrowser() {
        avimon = TestHost.startAVimon();
        avimon.findViewById(R.id.video_button).performClick();
        started = shadowOf(avimon).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayList.class.getName(), started.getComponent().getClassName());
        // setup() drives only AVimon; the browser is built from the captured intent so it gets
        // exactly what AVimon sent.
        VideoPlayList list = Robolectric.buildActivity(VideoPlayList.class, started).setup().get();
        // Runs whatever the list posted to the main looper while being created, before callers
        // read its rows.
        TestHost.idle();
        return list;
    }

    /** Taps the list row at position and opens the player it starts. */
    private Video tap(VideoPlayList list, int position) {
        TestHost.clickListRow(list.getListView(), position);
        return openPlayer(list);
    }

    private Video openPlayer(VideoPlayList list) {
        started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Video.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Video.class, started).setup().get();
    }

    private static String playing(Video video) {
        VideoView view = video.findViewById(R.id.video);
        // ShadowVideoView records the path handed to the view, so this is the file the player was
        // last asked to play.
        return ((ShadowVideoView) shadowOf(view)).getVideoPath();
    }

    /** The prev or next button of the landscape controller. */
    private static void press(String button) {
        // Video keeps its controller in a static field, read here by reflection; the prev and next
        // ids are then looked up by name among the framework's android ids.
        MediaController controller = ReflectionHelpers.getStaticField(Video.class, "mediaController");
        int id = Resources.getSystem().getIdentifier(button, "id", "android");
        controller.findViewById(id).performClick();
    }

    @Test
    public void choosingAVideoPlaysItAndItsMenusReturnOrExit() {
        VideoPlayList list = openBrowser();
        Intent toAvimon = started;
        ListView listView = list.getListView();
        assertEquals(3, listView.getCount());
        assertEquals("alpha", ((TextView) listView.getChildAt(0)).getText().toString());
        assertEquals("Beta", ((TextView) listView.getChildAt(1)).getText().toString());
        assertEquals("Gamma", ((TextView) listView.getChildAt(2)).getText().toString());

        // Position 1 is Beta only after the list's ordering, so the path checks that rows map to
        // the shown order.
        Video video = tap(list, 1);
        assertEquals(TestHost.videoPath("Beta"), playing(video));
        assertEquals(ShadowVideoView.START, ((ShadowVideoView) shadowOf(
                (VideoView) video.findViewById(R.id.video))).getCurrentVideoState());

        // Browse returns to the list, which stays open.
        shadowOf(video).clickMenuItem(1);
        assertTrue(video.isFinishing());
        // Robolectric does not pass a finished activity's result to the one below it, so the test
        // delivers Video's result to the list itself.
        shadowOf(list).receiveResult(started, shadowOf(video).getResultCode(),
                shadowOf(video).getResultIntent());
        assertFalse(list.isFinishing());

        // The context menu's play plays the chosen video; its Exit closes the list and AVimon.
        assertTrue(listView.showContextMenuForChild(listView.getChildAt(2)));
        clickLatestMenuItem(0);
        video = openPlayer(list);
        assertEquals(TestHost.videoPath("Gamma"), playing(video));
        shadowOf(video).clickMenuItem(2);
        Intent toList = shadowOf(video).getResultIntent();
        // shouldExit true makes the list finish too, and the list's own result then finishes
        // AVimon, so Exit unwinds every screen.
        assertTrue(toList.getBooleanExtra("shouldExit", false));
        shadowOf(list).receiveResult(started, shadowOf(video).getResultCode(), toList);
        assertTrue(list.isFinishing());
        shadowOf(avimon).receiveResult(toAvimon, shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        // Runs what AVimon posted while handling the result before its finishing state is read.
        TestHost.idle();
        assertTrue(avimon.isFinishing());
    }

    private static void clickLatestMenuItem(int index) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // clickListRow passes getChildAt(index) as the clicked view, so the row should already be
        // laid out; idle then runs the click's posted work.
        TestHost.clickListRow(menu.getListView(), index);
        TestHost.idle();
    }

    @Test
    @Config(qualifiers = "land")
    public void nextAndPreviousStopAtTheListsEndsAndTheLastVideoReturnsToTheList() {
        VideoPlayList list = openBrowser();
        Video video = tap(list, 0);
        assertEquals(TestHost.videoPath("alpha"), playing(video));

        // At the first video prev has nothing before it: a toast, and the path stays alpha.
        press("prev");
        assertEquals("No track to play", ShadowToast.getTextOfLatestToast());
        assertEquals(TestHost.videoPath("alpha"), playing(video));

        press("next");
        assertEquals(TestHost.videoPath("Beta"), playing(video));
        press("next");
        assertEquals(TestHost.videoPath("Gamma"), playing(video));
        // Clears the earlier toast so the next latest-toast check can only see what this press
        // shows.
        ShadowToast.reset();
        press("next");
        assertEquals("End of playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(TestHost.videoPath("Gamma"), playing(video));

        press("prev");
        assertEquals(TestHost.videoPath("Beta"), playing(video));

        // The end of a video plays the next one; the end of the last returns to the list.
        VideoView view = video.findViewById(R.id.video);
        ((ShadowVideoView) shadowOf(view)).getOnCompletionListener().onCompletion(null);
        assertEquals(TestHost.videoPath("Gamma"), playing(video));
        assertFalse(video.isFinishing());
        ((ShadowVideoView) shadowOf(view)).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        // The default true means a missing extra fails here, so the last video's end must set
        // shouldExit to false explicitly.
        assertFalse(shadowOf(video).getResultIntent().getBooleanExtra("shouldExit", true));
    }

    @Test
    public void withoutTheReadPermissionTheListExplainsAndAsksAgain() {
        // Denied before the list is built so its creation takes the request path; it is built with
        // no intent at all.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        VideoPlayList list = Robolectric.buildActivity(VideoPlayList.class).setup().get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, list.getListView().getCount());

        // Robolectric does not answer permission requests, so the test calls the callback with a
        // denial directly.
        list.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(list.getString(R.string.external_storage_read_permission_required),
                ShadowToast.getTextOfLatestToast());
        android.support.v7.app.AlertDialog dialog =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Kept so assertNotSame can show that the dialog's positive button made a new request
        // rather than leaving this one as the latest.
        Object firstRequest = shadowOf(list).getLastRequestedPermission();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertNotSame(firstRequest, shadowOf(list).getLastRequestedPermission());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);

        // Granted at last, the list shows the videos.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        list.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(3, list.getListView().getCount());
    }
}
