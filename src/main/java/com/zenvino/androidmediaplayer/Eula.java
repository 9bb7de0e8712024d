/*
 * Blocks use of an activity until the user accepts a licence dialog, and remembers that choice in
 * a private preferences file. show reads the stored flag first and returns true at once when it is
 * set. Otherwise it builds a non-cancellable dialog from the raw licence text and returns false
 * while the dialog is still open. Accept writes the flag so later calls skip the dialog, and
 * Refuse finishes the calling activity.
 */
package com.zenvino.androidmediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Displays the licence agreement in a dialog until the user accepts it once.
 */
class Eula {
    private static final String PREFERENCES_EULA = "eula";
    private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

    /**
     * Shows the agreement when it has not been accepted. Accept stores that; Refuse finishes the
     * activity.
     *
     * @return true if the agreement was accepted before
     */
    static boolean show(final Activity activity) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA,
                Activity.MODE_PRIVATE);
        // A missing key reads as false, so the first call always shows the dialog.
        if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
            return true;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.eula_title)
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).apply();
                    }
                })
                .setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setMessage(readEula(activity))
                .create().show();
        // show() does not block, so false comes back before the user has chosen either button.
        return false;
    }

    private static CharSequence readEula(Activity activity) {
        InputStream inputStream = activity.getResources().openRawResource(R.raw.eula);
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder buffer = new StringBuilder();
        String line;
        try {
            // readLine strips line endings, so a newline is appended to keep the licence's line
            // breaks.
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            in.close();
        } catch (IOException e) {
            // A read error discards any text already read, and the dialog then shows an empty
            // message.
            return "";
        }
        return buffer;
    }
}
