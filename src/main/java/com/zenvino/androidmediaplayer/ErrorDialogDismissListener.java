/*
 * Clears the shared Video.errorShowing flag on any button press, and dismisses the dialog only for
 * the negative button.
 */
package com.zenvino.androidmediaplayer;

import android.content.DialogInterface;

class ErrorDialogDismissListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        Video.errorShowing = false;
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();

        }
    }
}
