/*
 * Stores fixed device info codes through CameraClient, then initializes DrHelper, both with the
 * application from AppHolder.
 */
package com.quarero.app.startup;

import app.helper.AppHolder;

import com.quarero.app.common.storage.CameraClient;
import com.quarero.app.dr.DrHelper;

public class Bootstrap {

    public static void init() {
        CameraClient.saveDeviceInfo(AppHolder.getApplication(), "1105", "AI8X", "D069", "M000");
        DrHelper.init(AppHolder.getApplication());
    }

}
