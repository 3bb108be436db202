package com.quarero.app;

import android.app.Application;
import android.os.Build;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.CrashUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ProcessUtils;
import com.blankj.utilcode.util.ScreenUtils;

import app.helper.AppHolder;
import network.connectivity.NetworkMonitor;
import com.quarero.app.common.medialist.callback.MediaDataAccess;
import com.quarero.app.common.storage.CameraClient;
import com.quarero.app.common.storage.SignInManager;
import lib.core.app.stats.analytics.Analytics;

/**
 * the application global class
 */
public class App extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    // Logging and util setup run only in the main process; the calls after this block always run.
    if(ProcessUtils.isMainProcess()) {
      initLogging();
      initUtils();
    }
    //init others
    AppHolder.setApplication(this);
    CameraClient.application = this;
    NetworkMonitor.init(this);
    SignInManager.start(this);
    Analytics.init(this);
    MediaDataAccess.create(this);
  }

  /**
   * Initial related utils for utilCode
   */
  private void initUtils() {
    CrashUtils.init();
  }

  /**
   * initial logging config
   */
  private void initLogging() {
    // All logging settings are applied before the LogUtils.i call below, so the startup banner is written
    // with them.
    LogUtils.getConfig().setGlobalTag("TMLog");
    LogUtils.getConfig().setLog2FileSwitch(true);
    LogUtils.getConfig().setFileFilter(4);
    LogUtils.getConfig().setSaveDays(7);
    LogUtils.getConfig().setLogHeadSwitch(AppUtils.isAppDebug());
    LogUtils.getConfig().setConsoleSwitch(AppUtils.isAppDebug());
    LogUtils.getConfig().setConsoleFilter(AppUtils.isAppDebug() ? 2 : 4);

    LogUtils.i("====================>>Application initApp<<====================",
        "device_model: " + DeviceUtils.getModel(),
        "android_version: " + Build.VERSION.RELEASE,
        "android_sdk_version: " + Build.VERSION.SDK_INT,
        "screenW:" + ScreenUtils.getScreenWidth() + " screenH:" + ScreenUtils.getScreenHeight() + " appW:" + ScreenUtils.getAppScreenWidth() + " appH:" + ScreenUtils.getAppScreenHeight(),
        AppUtils.getAppInfo()
    );
  }
}
