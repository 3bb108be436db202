/*
 * Turns a status code into a DeviceManager update. Unless DeviceManager reports the code as
 * handled, it then broadcasts a notification through DrNotifier.
 */
package com.quarero.app.common.device.net;

import app.helper.AppHolder;
import app.helper.DrNotifier;

import com.quarero.app.common.storage.DeviceManager;

public class StatusCodeHandler {
    public static void handleCode(int statusCode) {
        AppHolder.getApplication();
        boolean handled = false;
        boolean needDismissProgress = true;
        // Codes 1 and 2 set record state 1 and 0, and -111 changes nothing. All three always
        // broadcast with needDismissProgress true. Any other code, such as -112, goes to
        // handleCommand and broadcasts with false only when that returns false.
        switch (statusCode) {
        case -111:
            break;
        case 1:
            DeviceManager.getInstance().setRecordState(1);
            break;
        case 2:
            DeviceManager.getInstance().setRecordState(0);
            break;
        default:
            handled = DeviceManager.getInstance().handleCommand(statusCode);
            needDismissProgress = false;
            break;
        }
        if (!handled) {
            DrNotifier.broadcastNotify(needDismissProgress, null);
        }
    }
}
