/*
 * Drives AVimon's start screen under Robolectric. The tests cover the two first-start dialogs and
 * the preference flags their OK buttons store, refusing the agreement, and the options menu's
 * About and exit items. They also cover the privacy link and the READ_PHONE_STATE flow behind the
 * Audio button. Some tests start through TestHost.startAVimon and others build the activity
 * directly. TestHost.idle runs posted work before the tests check whether the activity is
 * finishing.
 */
package com.zenvino.androidmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AVimonTest {

    @Test
    public void startShowsNoticesThenTheFourButtons() {
        // On this start neither preference flag is set yet, and the activity shows both dialogs.
        AVimon avimon = Robolectric.buildActivity(AVimon.class, TestHost.launchIntent()).setup().get();
        // The agreement and the free notice, neither cancelable.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Pressing OK on each dialog accepts both. The assertions below read the flags those
        // clicks stored under the "eula" and "firstplay" preferences.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Lets work posted by the clicks run before the flags, the finishing state and the four
        // button labels are checked.
        TestHost.idle();
        assertTrue(avimon.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
        assertTrue(avimon.getSharedPreferences("firstplay", 0).getBoolean("firstplay.commited", false));
        assertFalse(avimon.isFinishing());
        assertEquals("Audio", ((Button) avimon.findViewById(R.id.audio_button)).getText().toString());
        assertEquals("Video", ((Button) avimon.findViewById(R.id.video_button)).getText().toString());
        assertEquals("Live", ((Button) avimon.findViewById(R.id.live_audio_button)).getText().toString());
        assertEquals("Exit", ((Button) avimon.findViewById(R.id.exit_button)).getText().toString());

        // Once accepted, a new start shows no agreement and no notice.
        ShadowDialog.reset();
        // ShadowDialog.reset cleared the record, so the count reflects only this second start.
        // That start reads the stored flags and shows no dialog.
        Robolectric.buildActivity(AVimon.class).setup();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusingTheAgreementCloses() {
        AVimon avimon = Robolectric.buildActivity(AVimon.class).setup().get();
        // The latest shown dialog is taken to be the agreement, and its negative button must
        // finish the activity.
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertTrue(avimon.isFinishing());
    }

    @Test
    public void optionsMenuOpensAbout() {
        AVimon avimon = Robolectric.buildActivity(AVimon.class).setup().get();
        // Options item id 4 starts About. About is then built from the exact intent AVimon
        // started, and its version field reads "1.0".
        shadowOf(avimon).clickMenuItem(4);
        Intent started = shadowOf(avimon).getNextStartedActivity();
        assertEquals(About.class.getName(), started.getComponent().getClassName());
        About about = Robolectric.buildActivity(About.class, started).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void optionsMenuExitCloses() {
        AVimon avimon = TestHost.startAVimon();
        // Options item id 5 finishes the activity once queued work runs.
        shadowOf(avimon).clickMenuItem(5);
        TestHost.idle();
        assertTrue(avimon.isFinishing());
    }

    @Test
    public void afterADenialThePhoneStateRequestExplainsFirst() {
        AVimon avimon = TestHost.startAVimon();
        // With the rationale flag set, Audio first shows an explanation whose message is the
        // read_phone_state_permission string, and it makes no permission request yet.
        shadowOf(avimon.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        avimon.findViewById(R.id.audio_button).performClick();
        Dialog explain = ShadowDialog.getLatestDialog();
        assertEquals(avimon.getString(R.string.read_phone_state_permission),
                ((TextView) explain.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, shadowOf(avimon).getLastRequestedPermission());
    }

    @Test
    public void privacyLinkShowsThePolicyAndExitCloses() {
        TestHost.setUp();
        AVimon avimon = TestHost.startAVimon();
        // The link opens the policy in an AlertDialog whose message begins with the policy's title
        // line. Exit still finishes AVimon while that dialog is showing.
        avimon.findViewById(R.id.privacy_link).performClick();
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        assertTrue(((TextView) policy.findViewById(android.R.id.message)).getText().toString()
                .startsWith("AMP Privacy Policy\n"));

        avimon.findViewById(R.id.exit_button).performClick();
        TestHost.idle();
        assertTrue(avimon.isFinishing());
    }

    @Test
    public void withoutThePhoneStatePermissionAButtonAsksForItAndOpensNothing() {
        AVimon avimon = TestHost.startAVimon();
        // With the permission not granted, Audio requests READ_PHONE_STATE instead of opening
        // Music.
        avimon.findViewById(R.id.audio_button).performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(avimon).getLastRequestedPermission().requestedPermissions[0]);
        // Music did not open: opening it disables the button.
        assertTrue(avimon.findViewById(R.id.audio_button).isEnabled());

        // Denied: a toast and a dialog whose OK asks again and whose Cancel closes.
        avimon.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial delivered with request code 1 shows the
        // external_storage_read_permission_required toast and a support-library dialog.
        assertEquals(avimon.getString(R.string.external_storage_read_permission_required),
                ShadowToast.getTextOfLatestToast());
        // The first request object is kept so that assertNotSame below proves OK issued a new
        // request rather than leaving the old one as the last.
        ShadowActivity.PermissionsRequest first = shadowOf(avimon).getLastRequestedPermission();
        // This dialog is the support-library AlertDialog, unlike the framework dialogs above, so
        // the cast must use that class.
        android.support.v7.app.AlertDialog ask =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertNotSame(first, shadowOf(avimon).getLastRequestedPermission());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(avimon).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(avimon.isFinishing());

        // A second denial shows the dialog again, and its Cancel finishes AVimon.
        avimon.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        assertTrue(avimon.isFinishing());
    }
}
