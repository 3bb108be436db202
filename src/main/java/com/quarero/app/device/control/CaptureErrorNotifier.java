/*
 * Maps a capture error code to a localized message and broadcasts it through DrNotifier with a
 * false flag: -100 gets the no-SD-card-or-error text, and every other code gets the unknown-error
 * text.
 */
package com.quarero.app.device.control;

import com.blankj.utilcode.util.Utils;
import com.quarero.mkd.R;

import app.helper.DrNotifier;

public class CaptureErrorNotifier {

    public static void showCaptureError(int errorCode) {
        String captionForError;
        switch (errorCode) {
            case -100:
                captionForError = Utils.getApp().getString(R.string.no_sdcard_or_error);
                break;
            default:
                captionForError = Utils.getApp().getString(R.string.unknown_error);
                break;
        }

        DrNotifier.broadcastNotify(false, captionForError);
    }
}
