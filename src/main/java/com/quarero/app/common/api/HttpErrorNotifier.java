/*
 * Maps an error code to a message: -100 shows the no_sdcard_or_error string, any other code shows
 * the unknown_error string, and the message is broadcast through DrNotifier.
 */
package com.quarero.app.common.api;

import com.blankj.utilcode.util.Utils;
import com.quarero.mkd.R;

import app.helper.DrNotifier;

public class HttpErrorNotifier {

    public static void notifyError(int code) {
        String msg;
        if (code != -100) {
            msg = Utils.getApp().getString(R.string.unknown_error);
        } else {
            msg = Utils.getApp().getString(R.string.no_sdcard_or_error);
        }
        DrNotifier.broadcastNotify(false, msg);
    }
}
