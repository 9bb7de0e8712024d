/*
 * Robolectric tests for the internet radio: the InternetRadioMod screen, its channel lists and
 * link entry, RadioPlayerService reached through its AIDL interface, and the channel content
 * provider. setUp resets the screen's and the service's static fields and fakes an active wifi
 * network. It hands the real service's binder to every bind, registers LOCAL with the shadow
 * player as a ten-minute stream and saves it as a channel. Tests open the screen from AVimon,
 * start a sub-screen with openFromRadio, and hand its result back with returnToRadio. Handing the
 * result back is what starts the service playing.
 */
package com.zenvino.androidmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    /** A stream on this machine; the player is told what it holds, so nothing connects. */
    private static final String LOCAL = "http://127.0.0.1:8080/stream";
    private static final String LOCAL_NAME = "A local stream";

    private Application app;
    private ContentResolver resolver;
    /**
     * The client-side interface over the service's binder, so isPlaying, seek and the rest are
     * calls into the one service instance.
     */
    private RadioPlayerServiceInterface player;
    private AVimon avimon;
    /**
     * Kept so that the exit result can be handed back to AVimon against its own request.
     */
    private Intent radioIntent;
    private ActivityController<InternetRadioMod> radioController;
    private InternetRadioMod radio;
    /**
     * Set by openFromRadio and read by returnToRadio, so returnToRadio must follow an
     * openFromRadio.
     */
    private Intent started;

    @Before
    public void setUp() {
        app = TestHost.setUp();
        resolver = app.getContentResolver();
        // The screen's and the service's static state lives as long as the process: start each
        // test as a new process would.
        for (String field : new String[]{"isStarted", "serviceStarted", "liveListOpened",
                "retryDialogShowing", "progressDialogShowing"}) {
            // Each named flag is reset to false before anything opens.
            ReflectionHelpers.setStaticField(InternetRadioMod.class, field, false);
        }
        // Clears the screen's service handle and the service's player, so no player from an
        // earlier test is reused.
        ReflectionHelpers.setStaticField(InternetRadioMod.class, "service", null);
        ReflectionHelpers.setStaticField(RadioPlayerService.class, "mediaPlayer", null);
        for (String field : new String[]{"powerModeSet", "pausedOnCall", "phoneListenerStarted"}) {
            ReflectionHelpers.setStaticField(RadioPlayerService.class, field, false);
        }

        // The device is on wifi; a network named by its type, as a device's always is.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // It is made the active network, so any connectivity check sees wifi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);

        Intent bind = new Intent(app, RadioPlayerService.class);
        // The service is created directly, and its onBind result is the binder the screen will
        // get.
        IBinder binder = Robolectric.buildService(RadioPlayerService.class, bind).create().get()
                .onBind(bind);
        // Any bindService to this component now receives this same binder, so the screen and the
        // test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioPlayerService.class), binder);
        // For a binder in the same process, asInterface returns the Stub itself, so calls are not
        // marshalled.
        player = RadioPlayerServiceInterface.Stub.asInterface(binder);

        // A length of 600000 ms with no preparation delay; the first test expects it shown as
        // "10:00".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(LOCAL)),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        addChannel(LOCAL_NAME, LOCAL);
    }

    private Uri addChannel(String name, String link) {
        ContentValues values = new ContentValues();
        values.put(Constants.CHANNEL, name);
        values.put(Constants.LINK, link);
        // Returns the new row's Uri, which the provider test deletes by.
        return resolver.insert(Constants.CONTENT_URI, values);
    }

    private static MediaPlayer mediaPlayer() {
        // Reads the service's static player, the one whose shadow the tests inspect.
        return ReflectionHelpers.getStaticField(RadioPlayerService.class, "mediaPlayer");
    }

    /** From AVimon, Live opens the radio screen. */
    private void openRadio() {
        avimon = TestHost.startAVimon();
        avimon.findViewById(R.id.live_audio_button).performClick();
        // Live asks for the radio screen for a result; its intent is kept as radioIntent.
        radioIntent = shadowOf(avimon).getNextStartedActivityForResult().intent;
        radioController = Robolectric.buildActivity(InternetRadioMod.class, radioIntent).setup();
        radio = radioController.get();
        TestHost.idle();
    }

    /** Opens what the radio screen started for a result, after a click on the view with that id. */
    private <T extends Activity> T openFromRadio(int viewId, Class<T> screen) {
        radio.findViewById(viewId).performClick();
        // Kept in started so returnToRadio can match the result to this request.
        started = shadowOf(radio).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume, and idle lets the screen finish its first load.
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        TestHost.idle();
        return activity;
    }

    /** Hands a screen's result back to the radio screen and lets the player prepare. */
    private void returnToRadio(Activity screen) {
        // The screen must already have finished itself with its result.
        assertTrue(screen.isFinishing());
        shadowOf(radio).receiveResult(started, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        TestHost.idle();
    }

    private static int rowOf(ListView list, String channel) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each item is a Cursor moved to that row, and its "channel" column holds the name.
            Cursor row = (Cursor) list.getItemAtPosition(i);
            if (channel.equals(row.getString(row.getColumnIndexOrThrow("channel")))) {
                return i;
            }
        }
        // -1 means that no row has that name; the removal test asserts exactly that.
        return -1;
    }

    /** Live, Play, and the local channel chosen from the saved channels. */
    private void playSavedChannel() {
        openRadio();
        RadioChannelList channels = openFromRadio(R.id.play_button, RadioChannelList.class);
        ListView list = channels.getListView();
        TestHost.clickListRow(list, rowOf(list, LOCAL_NAME));
        returnToRadio(channels);
    }

    @Test
    public void liveBindsTheServiceAndASavedChannelStreams() throws RemoteException {
        openRadio();
        // Opening the screen starts the service and binds to it once.
        assertEquals(RadioPlayerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        RadioChannelList channels = openFromRadio(R.id.play_button, RadioChannelList.class);
        ListView list = channels.getListView();
        // The list shows eight rows, the BBC entry among them. The provider test, which never
        // opens a list, finds only the local channel stored.
        assertEquals(8, list.getCount());
        assertTrue(rowOf(list, "BBC Live - World Service") >= 0);
        TestHost.clickListRow(list, rowOf(list, LOCAL_NAME));
        returnToRadio(channels);

        // Once the chosen channel's result is back, the service plays LOCAL.
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(app, Uri.parse(LOCAL)),
                shadowOf(mediaPlayer()).getDataSource());
        assertEquals(LOCAL_NAME, TestHost.shownText(radio, R.id.channel_name));
        assertEquals(LOCAL, TestHost.shownText(radio, R.id.channel_link));
        // 600000 ms is ten minutes, shown as "10:00".
        assertEquals("10:00", TestHost.shownText(radio, R.id.totaltime));
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification, id 102, reads "Playing".
        assertEquals("Playing", shadowOf(shadowOf(notifications).getNotification(102))
                .getContentText().toString());
    }

    @Test
    public void backAsksBeforeStopping() throws RemoteException {
        playSavedChannel();
        radio.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(radio.getString(R.string.music_stop_warning),
                shadowOf(ask).getMessage().toString());
        // The negative button keeps the screen open and the stream playing.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertFalse(radio.isFinishing());
        assertTrue(player.isPlaying());

        radio.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        TestHost.idle();
        assertTrue(radio.isFinishing());
        assertFalse(player.isPlaying());
        // The default of true means this passes only if "shouldExit" is present and false.
        assertFalse(shadowOf(radio).getResultIntent().getBooleanExtra("shouldExit", true));
    }

    @Test
    public void pauseThenPlayResumes() throws RemoteException {
        playSavedChannel();
        radio.findViewById(R.id.pause_button).performClick();
        assertFalse(player.isPlaying());
        // Pause keeps the stream loaded in the PAUSED state.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer()).getState());

        radio.findViewById(R.id.play_button).performClick();
        assertTrue(player.isPlaying());
        // The service still holds the same URL after resuming.
        assertEquals(LOCAL, player.getCurrentUrl());
        // Resuming opens no channel list.
        assertEquals(null, shadowOf(radio).getNextStartedActivityForResult());
    }

    @Test
    public void stopStops() throws RemoteException {
        playSavedChannel();
        radio.findViewById(R.id.stop_button).performClick();
        TestHost.idle();
        assertFalse(player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mediaPlayer()).getState());
        // Stop clears the shown channel name to an empty string.
        assertEquals("", TestHost.shownText(radio, R.id.channel_name));

        // Stopped, Play opens the saved channels again.
        radio.findViewById(R.id.play_button).performClick();
        assertEquals(RadioChannelList.class.getName(), shadowOf(radio)
                .getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The player's error, then the end of the stream it brings, as the player reports them. */
    private AlertDialog failStream() {
        // The error is reported with an extra of 0, then idle lets the screen show its retry
        // dialog.
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        TestHost.idle();
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertEquals(radio.getString(R.string.retry_title), shadowOf(retry).getTitle().toString());
        return retry;
    }

    @Test
    public void aPlayerErrorBringsTheRetryDialog() throws RemoteException {
        playSavedChannel();
        // Retry plays the failed channel again.
        failStream().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertTrue(player.isPlaying());
        assertEquals(LOCAL, player.getCurrentUrl());
        assertEquals(LOCAL_NAME, TestHost.shownText(radio, R.id.channel_name));

        // Cancel leaves it stopped.
        AlertDialog retry = failStream();
        retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertFalse(retry.isShowing());
        assertFalse(player.isPlaying());
        // Cancel leaves the service with no current URL.
        assertEquals(null, player.getCurrentUrl());
    }

    @Test
    public void afterARetryPauseThenPlayResumes() throws RemoteException {
        playSavedChannel();
        failStream().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        radio.findViewById(R.id.pause_button).performClick();
        // After a retry, pause and play behave as before: resume, with no list opened.
        radio.findViewById(R.id.play_button).performClick();
        assertTrue(player.isPlaying());
        assertEquals(LOCAL, player.getCurrentUrl());
        assertEquals(null, shadowOf(radio).getNextStartedActivityForResult());
    }

    @Test
    public void anUnreachableStreamBringsTheRetryDialogAndRetryTriesThatStreamAgain()
            throws RemoteException {
        // A second local address whose data source is set to throw.
        String down = "http://127.0.0.1:8081/down";
        addChannel("Down", down);
        // With addException, setting this data source throws the IOException, so the stream never
        // prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(down)),
                new IOException("unreachable"));
        playSavedChannel();
        // LOCAL is stopped first so that "Down" is played from a stopped state.
        radio.findViewById(R.id.stop_button).performClick();
        RadioChannelList channels = openFromRadio(R.id.play_button, RadioChannelList.class);
        TestHost.clickListRow(channels.getListView(), rowOf(channels.getListView(), "Down"));
        returnToRadio(channels);
        // After the failure, the service's wake lock is not held.
        assertFalse(ReflectionHelpers.<PowerManager.WakeLock>getStaticField(
                RadioPlayerService.class, "wakeLock").isHeld());
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertEquals(radio.getString(R.string.retry_title), shadowOf(retry).getTitle().toString());

        // Retry tries the stream that failed, not the one stopped before it.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // Retrying "Down" fails again: nothing plays, and a new retry dialog replaces the old one.
        assertFalse(player.isPlaying());
        assertNotSame(retry, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void seekGoesToTheAskedPosition() throws RemoteException {
        playSavedChannel();
        // A seek to 5000 ms, then idle so the seek completes before the position is read.
        player.seek(5000);
        TestHost.idle();
        assertEquals(5000, player.position());
    }

    @Test
    public void afterARotationLeavingTheScreenUnbindsTheService() {
        openRadio();
        // After a rotation and then leaving the screen, no connection stays bound, neither the old
        // instance's nor the new one's.
        radioController.recreate();
        TestHost.idle();
        radioController.pause().stop();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void aSavedChannelsContextMenuRemovesIt() {
        openRadio();
        RadioChannelList channels = openFromRadio(R.id.play_button, RadioChannelList.class);
        ListView list = channels.getListView();
        int row = rowOf(list, LOCAL_NAME);
        // The long press shows the context menu as a dialog; its item at position 1 is the remove
        // entry.
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        assertEquals(channels.getString(R.string.remove_from_playlist),
                ((MenuItem) items.getItemAtPosition(1)).getTitle().toString());
        TestHost.clickListRow(items, 1);
        TestHost.idle();

        // The channel is gone from the list and from the provider, and the list drops from 8 rows
        // to 7.
        assertEquals(-1, rowOf(list, LOCAL_NAME));
        assertEquals(7, list.getCount());
        Cursor c = resolver.query(Constants.CONTENT_URI, null, "link=?", new String[]{LOCAL}, null);
        assertEquals(0, c.getCount());
        c.close();
        assertFalse(channels.isFinishing());

        // The options only tell.
        shadowOf(channels).clickMenuItem(5);
        assertEquals(channels.getString(R.string.get_pro_msg), ShadowToast.getTextOfLatestToast());
        shadowOf(channels).clickMenuItem(6);
        assertEquals(channels.getString(R.string.already_loaded), ShadowToast.getTextOfLatestToast());
        assertEquals(7, list.getCount());
    }

    @Test
    public void enterLinkRefusesADuplicateNameAndAnEmptyLinkThenPlaysWithHttpAdded()
            throws RemoteException {
        openRadio();
        CreateCustomLink custom = openFromRadio(R.id.manual_input_button, CreateCustomLink.class);
        EditText name = custom.findViewById(R.id.channel_name);
        EditText link = custom.findViewById(R.id.custom_link);
        Button save = custom.findViewById(R.id.save);
        // Save starts disabled while the name is empty.
        assertFalse(save.isEnabled());

        // A name that matches a saved channel keeps Save disabled and shows a toast.
        name.setText(LOCAL_NAME);
        assertFalse(save.isEnabled());
        assertEquals(custom.getString(R.string.duplicate_channel_msg),
                ShadowToast.getTextOfLatestToast());

        name.setText("Mine");
        assertTrue(save.isEnabled());
        // With a new name but an empty link, Save shows a toast and the screen stays open.
        save.performClick();
        assertEquals(custom.getString(R.string.empty_channel_name_msg),
                ShadowToast.getTextOfLatestToast());
        assertFalse(custom.isFinishing());

        link.setText(LOCAL.substring("http://".length()));
        save.performClick();
        assertEquals(LOCAL, shadowOf(custom).getResultIntent().getStringExtra("url"));
        returnToRadio(custom);
        assertTrue(player.isPlaying());
        assertEquals("Mine", TestHost.shownText(radio, R.id.channel_name));
        assertEquals(LOCAL, TestHost.shownText(radio, R.id.channel_link));
    }

    @Test
    public void theLiveListHandsItsChannelToThePlayer() throws RemoteException {
        openRadio();
        LiveRadioChannelList live = openFromRadio(R.id.browse_net_button, LiveRadioChannelList.class);
        ListView list = live.getListView();
        // The test expects a row named LOCAL_NAME in the live list and expects it to return LOCAL
        // as "url".
        TestHost.clickListRow(list, rowOf(list, LOCAL_NAME));
        assertEquals(LOCAL, shadowOf(live).getResultIntent().getStringExtra("url"));
        returnToRadio(live);
        assertTrue(player.isPlaying());
        assertEquals(LOCAL_NAME, TestHost.shownText(radio, R.id.channel_name));
        assertEquals(LOCAL, TestHost.shownText(radio, R.id.channel_link));
    }

    @Test
    public void exitHandsShouldExitBackAndAVimonCloses() throws RemoteException {
        playSavedChannel();
        // Menu item 4 exits: it stops playback and the service, and finishes with "shouldExit"
        // true.
        shadowOf(radio).clickMenuItem(4);
        assertTrue(radio.isFinishing());
        assertFalse(player.isPlaying());
        assertEquals(RadioPlayerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent result = shadowOf(radio).getResultIntent();
        assertTrue(result.getBooleanExtra("shouldExit", false));
        // AVimon receives the exit result and finishes itself too.
        shadowOf(avimon).receiveResult(radioIntent, shadowOf(radio).getResultCode(), result);
        TestHost.idle();
        assertTrue(avimon.isFinishing());
    }

    @Test
    public void providerInsertsQueriesByLinkAndDeletesById() {
        String other = "http://127.0.0.1:8081/other";
        Uri row = addChannel("Other", other);
        // The query filters by link and projects _ID and CHANNEL, so column 0 holds the id and
        // column 1 the name.
        Cursor c = resolver.query(Constants.CONTENT_URI,
                new String[]{Constants._ID, Constants.CHANNEL}, "link=?", new String[]{other}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The id in the row matches the id at the end of the Uri that insert returned.
        assertEquals(ContentUris.parseId(row), c.getLong(0));
        assertEquals("Other", c.getString(1));
        c.close();

        // Deleting by the row's Uri removes exactly one row.
        assertEquals(1, resolver.delete(row, null, null));
        // Only the channel from setUp is left, so the count is 1 and its link is LOCAL.
        c = resolver.query(Constants.CONTENT_URI, new String[]{Constants.LINK}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(LOCAL, c.getString(0));
        c.close();
    }
}
