package com.zenvino.androidmediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Displays the privacy policy in a dialog.
 */
class PrivacyPolicy {

    /**
     * Callback for activities that want to know when the privacy policy was accepted.
     */
    interface OnEulaAgreedTo {
        /**
         * Callback when the user accepts the privacy policy.
         */
        void onEulaAgreedTo();
    }

    /**
     * Shows the privacy policy dialog.
     *
     * @param activity the activity displaying the dialog
     * @return always false
     */
    static boolean showPrivacyPolicy(final Activity activity) {
        // Only the positive button notifies the activity. Dismissing the cancelable dialog with
        // back never calls onEulaAgreedTo.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.privacy_link);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.volume_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Activities that do not implement OnEulaAgreedTo get no callback.
                if (activity instanceof OnEulaAgreedTo) {
                    ((OnEulaAgreedTo) activity).onEulaAgreedTo();
                }
            }
        });
        builder.setMessage(readPrivacyText(activity));
        builder.create().show();
        // show() does not block, so this returns before the user has answered.
        return false;
    }

    /**
     * Reads the privacy policy from a raw resource text file.
     *
     * @return the privacy policy text, or an empty string if reading failed
     */
    private static CharSequence readPrivacyText(final Activity activity) {
        // Uses the platform default charset. Every line, including the last, gets a trailing
        // newline.
        final InputStream inputStream = activity.getResources().openRawResource(R.raw.privacy_amp);
        final BufferedReader in =
                new BufferedReader(new InputStreamReader(inputStream));
        String line;
        final StringBuilder buffer = new StringBuilder();
        try {
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
        } catch (final IOException e) {
            // On a read error the dialog shows an empty message instead of partial text.
            return "";
        } finally {
            // Closing the reader also closes the raw resource stream beneath it.
            closeQuietly(in);
        }
        return buffer;
    }

    private static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (final IOException e) {
            // ignored
        }
    }


}
