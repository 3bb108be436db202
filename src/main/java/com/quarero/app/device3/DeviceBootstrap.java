/*
 * Stores a fixed set of device identifiers through CameraClient for the application, then
 * initializes DrHelper with that application.
 */
package com.quarero.app.device3;

import com.quarero.app.common.storage.CameraClient;
import com.quarero.app.dashcam.plugin.DrHelper;

import app.helper.AppHolder;

public class DeviceBootstrap {

    public static void start() {
        CameraClient.saveDeviceInfo(AppHolder.getApplication(),"1082","AI8X", "D020","M000");
        DrHelper.init(AppHolder.getApplication());
    }

}
