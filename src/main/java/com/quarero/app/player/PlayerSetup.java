/*
 * Stores fixed device info through CameraClient, then initializes DrHelper; both use the
 * Application held by AppHolder, which must already be set.
 */
package com.quarero.app.player;

import app.helper.AppHolder;
import com.quarero.app.camera.callback.DrHelper;
import com.quarero.app.common.storage.CameraClient;

public class PlayerSetup {

  public static void init(){
    CameraClient.saveDeviceInfo(AppHolder.getApplication(),"1095","HI3X","D020","M058");
    DrHelper.init(AppHolder.getApplication());
  }
}
