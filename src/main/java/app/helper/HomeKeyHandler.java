/*
 * Wraps one Activity to react to the Home key: when enabled, it broadcasts a local pause notice
 * and, if the device setting asks for it, finishes the activity. Callers switch it off through
 * setEnabled or the public field.
 */
package app.helper;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.storage.DeviceManager;

public class HomeKeyHandler {

  private Activity activity;

  private HomeKeyHandler(Activity activity) {
    this.activity = activity;
  }

  public boolean enabled = true;

  public static HomeKeyHandler create(Activity activity) {
    return new HomeKeyHandler(activity);
  }

  public void pauseByHome() {
    if (enabled) {
      LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.quarero.lib.dr.res.utils.ACTION_PAUSE_BY_HOME"));
      // The isFinishing check keeps finish from being called again on an activity already closing.
      if (DeviceManager.getInstance().isFinishOnHome() && !activity.isFinishing()) {
        activity.finish();
      }
    }
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
