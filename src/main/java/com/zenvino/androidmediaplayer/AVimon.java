/*
 * Serves as the app's full-screen main menu: on first launch it shows a notice until OK is tapped,
 * and it warns when a probe file cannot be written to internal storage. Each button tap first goes
 * through checkAndRequestPermission for READ_PHONE_STATE; only when that returns true does
 * handleButtonClick start the audio, video or radio screen for a result, log an analytics event
 * and try to show an interstitial ad. Results from those screens re-enable the buttons in
 * onActivityResult, and a true "shouldExit" extra ends this activity through showNewAppAndExit. A
 * denied permission leads to a toast and a dialog that asks again or closes the activity.
 */
package com.zenvino.androidmediaplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;

public class AVimon extends Activity implements View.OnClickListener {
    private static final String TAG = "AVimon";

    /**
     * Replaced by a new instance on every loadInterstitial call, so displayInterstitial always
     * tests the most recently requested ad.
     */
    InterstitialAd interstitialAd;
    private Context context;
    /**
     * Holds the "shouldExit" extra of the last OK result that carried data; it is written and read
     * within onActivityResult.
     */
    private boolean exitRequested = false;
    private FirebaseAnalytics analytics;

    /**
     * Used by showMessageDialog for both of its buttons. Yes asks again with request code 1, so
     * the answer comes back to case 1 of onRequestPermissionsResult and a second denial brings
     * this dialog up again; No dismisses the dialog and finishes the activity.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    ActivityCompat.requestPermissions(AVimon.this,
                            new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                    dialog.dismiss();

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    dialog.dismiss();
                    finish();
                    break;
            }
        }
    };
    private TextView privacyLink;

    /**
     * Reached from the exit button, the exit menu item and an exit result from a child screen.
     */
    private void showNewAppAndExit() {
        getSharedPreferences("appad.accepted", MODE_PRIVATE);

        LayoutInflater.from(context).inflate(R.layout.newapp, null);
        // Posting to a Handler on the main thread defers finish() until the current click, menu or
        // result callback has returned.
        new Handler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        onExitStateChanged(false);
                        finish();
                    }
                });
    }

    /**
     * Each media button disables itself before its screen starts, so a quick second tap cannot
     * launch a second copy; onActivityResult turns them back on. Request codes 1, 2 and 3 stand
     * for audio, video and radio and are matched in onActivityResult.
     */
    private void handleButtonClick(int id) {
        String eventStr ="button_press";
        String itemId;
        switch (id) {
            case R.id.audio_button:
                findViewById(R.id.audio_button).setEnabled(false);
                Intent intent = new Intent(this,
                        Music.class);
                // If an instance of the target activity is already in the task, the activities
                // above it are cleared and that instance receives the intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
                itemId = "audio_button_pressed";
                logSelectContent(eventStr, itemId);
                break;


            case R.id.video_button:
                findViewById(R.id.video_button).setEnabled(false);
                Intent videoIntent = new Intent(context, VideoPlayList.class);
                videoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(videoIntent, 2);
                itemId = "video_button_pressed";
                logSelectContent(eventStr, itemId);
                break;

            case R.id.live_audio_button:
                findViewById(R.id.live_audio_button).setEnabled(false);
                Intent intRadio = new Intent(this,
                        InternetRadioMod.class);
                intRadio.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intRadio, 3);
                itemId = "live_audio_button_pressed";
                logSelectContent(eventStr, itemId);
                break;

            case R.id.exit_button:
                findViewById(R.id.exit_button).setEnabled(false);
                showNewAppAndExit();
                break;

        }
        // Runs after every case, including the exit button.
        displayInterstitial();
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton("OK",dialogClickListener)
                .setNegativeButton("Cancel",dialogClickListener).create().show();
    }



    /**
     * For example a video tap sends SELECT_CONTENT with ITEM_ID "button_press" and ITEM_NAME
     * "video_button_pressed". Relies on analytics, which onCreate assigns.
     */
    private void logSelectContent(String  eventStr, String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventStr);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemId);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void onExitStateChanged(boolean shouldExit) {
    }



    /**
     * Returns true only when the permission is already granted or the SDK is below JELLY_BEAN.
     * Each path that asks the user returns false, so the tap that triggered the request is dropped
     * and the user taps again once the permission is granted. When a rationale is due, a dialog
     * shows the message first; its Yes requests the permission with requestCode and its No
     * finishes the activity.
     */
    private boolean checkAndRequestPermission(final String permission, final Integer requestCode, String message) {

        // Here, thisActivity is the current activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(this,
                    permission) != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        permission)) {
                    // Show an expanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.

                    AlertDialog.Builder builder;
                    // The Material alert theme exists only from LOLLIPOP on; older devices get the
                    // default dialog theme.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(context);
                    }
                    builder.setTitle("Give Permission!")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(AVimon.this,
                                            new String[]{permission},
                                            requestCode);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(this,
                            new String[]{permission},
                            requestCode);
                }
            } else {
                Log.d(TAG, "" + permission + " is already granted.");
                //You already have permission, just go ahead.
                return true;
            }
        } else {
            Log.d(TAG, "" + permission + " permission not required");
            return true;
        }
        return false;
    }

    /**
     * Creates a temporary file in the app's files directory, asks whether it can be written, then
     * deletes it. A null directory or an IOException leaves the starting value true, so a failed
     * probe counts as read-only.
     */
    private boolean isInternalStorageReadOnly(){
        boolean isReadOnly=true;
        File dir = context.getFilesDir();
        if(dir != null){
            try{
                File fp = File.createTempFile("upd", "check", dir);
                isReadOnly = !fp.canWrite();
                fp.delete();
            }catch (IOException ioe){
                // temp file could not be created, storage is treated as read-only
            }
        }
        return isReadOnly;
    }
    /**
     * Checks if the SD card is present in the device
     * @return true, if SD card is present. else false
     */
    public static boolean isSdPresent() {

        // Any state other than MEDIA_MOUNTED, such as MEDIA_MOUNTED_READ_ONLY or MEDIA_REMOVED,
        // gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }


    //    Display Intersitial Ads
    public void displayInterstitial() {
        // If an ad exists but is not loaded yet, show nothing and keep waiting for it.
        if (interstitialAd != null) {
            if (!interstitialAd.isLoaded()) {
                return;
            }
            // After showing, control falls through to loadInterstitial, which starts a new request
            // for the next call.
            interstitialAd.show();
            Log.d(TAG, "Interstitial called!");
        }

        // Reached when no ad object exists yet or right after one was shown.
        loadInterstitial();
    }

    // Invoke displayInterstitial() when you are ready to display an interstitial.
    public void loadInterstitial() {
        // Each call creates a new ad object, and any earlier one still loading is no longer
        // referenced from here.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        interstitialAd.loadAd(adRequest);
        Log.d(TAG, "Interstitial called!");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three media buttons are re-enabled whatever the request or result code, undoing the
        // disabling done in handleButtonClick.
        findViewById(R.id.video_button).setEnabled(true);
        findViewById(R.id.audio_button).setEnabled(true);
        findViewById(R.id.live_audio_button).setEnabled(true);

        // The three cases follow one rule: only RESULT_OK with non-null data is examined, a
        // missing "shouldExit" extra counts as false, and only true ends this activity. A
        // cancelled result, for example after Back, changes nothing.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK && data != null) {
                    exitRequested = data.getBooleanExtra("shouldExit", false);
                    if (!exitRequested) break;
                    showNewAppAndExit();
                }
                break;

            case 2:
                if (resultCode == RESULT_OK && data != null) {
                    exitRequested = data.getBooleanExtra("shouldExit", false);
                    if (!exitRequested) break;
                    showNewAppAndExit();
                }
                break;

            case 3:
                if (resultCode == RESULT_OK && data != null) {
                    exitRequested = data.getBooleanExtra("shouldExit", false);
                    if (!exitRequested) break;
                    showNewAppAndExit();
                }
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        Window window = getWindow();

        // Asks for a 32-bit, 8-bits-per-channel surface for this window.
        window.setFormat(PixelFormat.RGBA_8888);

    }

    @Override
    public void onClick(View v) {
        // Request code 1 matches case 1 in onRequestPermissionsResult.
        if (checkAndRequestPermission(Manifest.permission.READ_PHONE_STATE, 1,
                getString(R.string.read_phone_state_permission))) {
            handleButtonClick(v.getId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content; Android throws if
        // the order is reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final SharedPreferences firstPlayPrefs = getSharedPreferences("firstplay", MODE_PRIVATE);

        setContentView(R.layout.main);
        loadInterstitial();

        // Assigned before anything below that builds dialogs from context or calls
        // isInternalStorageReadOnly, which reads it.
        context = this;

        // The flag is saved only when OK is tapped, and setCancelable(false) stops Back from
        // closing the dialog without saving it; if the app closes before OK, the notice appears
        // again on the next launch.
        if (!firstPlayPrefs.getBoolean("firstplay.commited", false)) {
            new android.app.AlertDialog.Builder(context)
                    .setTitle(R.string.free_alert_title)
                    .setMessage(R.string.free_alert_text)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            firstPlayPrefs.edit().putBoolean("firstplay.commited", true).apply();
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create().show();

        }

        // OK finishes the activity; Cancel, or Back since the dialog is cancelable, only dismisses
        // it and the menu stays usable.
        if (isInternalStorageReadOnly())
            new android.app.AlertDialog.Builder(context).setTitle(R.string.warning_title).setMessage(R.string.manually_remove_msg)
                    .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {

                        public void onClick(DialogInterface dialogInterface, int which) {
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only BUTTON_NEGATIVE is handled, the value this negative-button
                            // listener receives.
                            switch (which) {
                                case Dialog.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    })
                    .create().show();

        findViewById(R.id.audio_button).setOnClickListener(this);
        findViewById(R.id.video_button).setOnClickListener(this);
        findViewById(R.id.live_audio_button).setOnClickListener(this);
        findViewById(R.id.exit_button).setOnClickListener(this);

        Eula.show(this);

        // The privacy link bypasses the permission check that the four menu buttons go through.
        privacyLink = findViewById(R.id.privacy_link);
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacyPolicy();
            }
        });

        // Obtain the FirebaseAnalytics instance.
        analytics = ((MediaPlayerApplication) getApplication()).getDefaultTracker();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 4 and 5 are matched in onOptionsItemSelected.
        menu.add(0, 4, 0, R.string.about_label);
        menu.add(0, 5, 0, R.string.exit_label);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 4 opens the About screen and id 5 exits the same way as the exit button.
        switch (item.getItemId()) {
            case 4:
                startActivity(new Intent(AVimon.this, About.class));
                break;
            case 5:
                showNewAppAndExit();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFinishing();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, from a cancelled request, is treated like a denial: a toast
        // plus the dialog driven by dialogClickListener.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // nothing to do when granted

                } else {

                    Toast.makeText(this, getString(R.string.external_storage_read_permission_required), Toast.LENGTH_LONG).show();
                    showMessageDialog(getString(R.string.read_phone_state_permission));
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    public void showPrivacyPolicy() {
        PrivacyPolicy.showPrivacyPolicy(this);
    }

}
