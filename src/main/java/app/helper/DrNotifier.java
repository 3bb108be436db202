/*
 * Sends an in-process broadcast that carries a refresh flag and an optional message to local
 * receivers, using the AppHolder application as the context.
 */
package app.helper;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DrNotifier {

  public static void notifyRefresh() {
    broadcastNotify(true, null);
  }

  public static void broadcastNotify(boolean refresh, String msg) {
    Intent toAll = new Intent("DrHelper.ACTION_DR_NOTIFY");
    toAll.putExtra("notify_refresh", refresh);
    toAll.putExtra("notify_msg", msg);
    LocalBroadcastManager.getInstance(AppHolder.getApplication()).sendBroadcast(toAll);
  }

}
