/*
 * Registers fixed device identity strings with CameraClient, then initializes DrHelper, both with
 * the application context.
 */
package com.quarero.app.startup2;

import com.quarero.app.common.storage.CameraClient;
import com.quarero.app.recorder.DrHelper;

import app.helper.AppHolder;

public class Bootstrap {
    public static void initDevice() {
        CameraClient.saveDeviceInfo(AppHolder.getApplication(), "0001", "QZV5", "D071", "M000");
        DrHelper.init(AppHolder.getApplication());
    }
}
