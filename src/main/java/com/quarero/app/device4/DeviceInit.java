/*
 * Stores a fixed set of device identifiers through CameraClient, then initialises DashcamHelper
 * with the same application context.
 */
package com.quarero.app.device4;

import app.helper.AppHolder;
import com.quarero.app.common.storage.CameraClient;
import com.quarero.app.dashcam.callback.DashcamHelper;

public class DeviceInit {
    public static void initDevice() {
        CameraClient.saveDeviceInfo(AppHolder.getApplication(), "1070", "NT9X", "D046", "M000");

        DashcamHelper.init(AppHolder.getApplication());

    }
}
