/*
 * Wraps a local-broadcast receiver for the "DrHelper.STATE_CHANGED" action and runs the supplied
 * callback on such a broadcast only while DeviceManager reports the device connected or ready. The
 * constructor registers at once, and unregister and register can then be called in any order
 * because the receiver field doubles as the registered flag.
 */
package com.quarero.app.common.medialist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.storage.DeviceManager;

public class DrStateReceiver {
    private Context context;
    private BroadcastReceiver receiver;
    private Runnable callback;

    public DrStateReceiver(Context context, Runnable callback) {
        this.context = context;
        this.callback = callback;

        register();
    }


    public void unregister() {
            if (receiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                receiver = null;
            }
    }

    public void register() {
        // A non-null receiver means one is already registered; registering a second would run the
        // callback twice per broadcast.
        if (receiver != null) return;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DeviceManager.getInstance().isConnected() || DeviceManager.getInstance().isReady()) {
                    callback.run();
                }
            }
        };

        IntentFilter f = new IntentFilter("DrHelper.STATE_CHANGED");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, f);
    }
}
