package com.quarero.app;

import android.app.Application;
import android.os.Build;

import com.blankj.utilcode.util.c_2;
import com.blankj.utilcode.util.d_2;
import com.blankj.utilcode.util.e_2;
import com.blankj.utilcode.util.l;
import com.blankj.utilcode.util.n;
import com.blankj.utilcode.util.r;

import app.helper.AppHolder;
import network.connectivity.NetworkMonitor;
import com.quarero.app.common.medialist.callback.MediaDataAccess;
import lib.core.app.stats.analytics.Analytics;

/**
 * the application global class
 */
public class App extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    // Logging and util setup run only when n.e() is true; the calls after this block always run.
    if(n.e()) {
      initLogging();
      initUtils();
    }
    //init others
    AppHolder.setApplication(this);
    NetworkMonitor.init(this);
    Analytics.init(this);
    MediaDataAccess.create2(this);
  }

  /**
   * Initial related utils for utilCode
   */
  private void initUtils() {
    d_2.c();
  }

  /**
   * initial logging config
   */
  private void initLogging() {
    // All logging settings are applied before the l.G call below, so the startup banner is written
    // with them.
    l.n().A("TMLog");
    l.n().B(true);
    l.n().z(4);
    l.n().D(7);
    l.n().C(c_2.h());
    l.n().x(c_2.h());
    l.n().y(c_2.h() ? 2 : 4);

    l.G("====================>>Application initApp<<====================",
        "device_model: " + e_2.a(),
        "android_version: " + Build.VERSION.RELEASE,
        "android_sdk_version: " + Build.VERSION.SDK_INT,
        "screenW:" + r.d() + " screenH:" + r.c() + " appW:" + r.b() + " appH:" + r.a(),
        c_2.a()
    );
  }
}
