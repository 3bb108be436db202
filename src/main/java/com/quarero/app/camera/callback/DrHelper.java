/*
 * Wires the camera plugin into the app. init installs a DrCallbackImpl as the DeviceManager
 * listener, stores the context, registers a local broadcast receiver, logs a usage event and sets
 * up the DeviceKit handler. The receiver turns the disconnect and switch-device actions into
 * DeviceKit.disconnect, and the background action into a DeviceManager disconnect. release removes
 * the receiver only once init has stored a context.
 */
package com.quarero.app.camera.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import analytics.event.UsageEvent;
import lib.core.app.stats.analytics.Analytics;
import com.quarero.app.device.DeviceKit;
import com.quarero.app.common.storage.DeviceManager;

public class DrHelper {
    private static Context appContext;
    /**
     * Set to true by the switch-device broadcast; nothing shown here resets it.
     */
    public static boolean switchingDevice;
    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "DrHelper.ACTION_DISCONNECT":
                    stopIfConnected();
                    return;
                case "DrHelper.ACTION_SWITCH_DEVICE":
                    switchingDevice = true;
                    stopIfConnected();
                    return;
                case "com.quarero.carnet.m.main.activity_bg":
                    DeviceManager.getInstance().disconnect();
                    return;
                default:
                    return;
            }
        }
    };

    private static void stopIfConnected() {
        // Disconnects only while connected or connecting, so repeated broadcasts do not disconnect
        // twice.
        if (DeviceKit.isConnected() || DeviceKit.isConnecting()) {
            DeviceKit.disconnect();
        }
    }

    public static void init(Context context) {
        DeviceManager.setListener(new DrCallbackImpl());
        // The context must be stored first, because registerReceiver and unregisterReceiver both
        // use it.
        appContext = context;
        registerReceiver();
        Analytics.track(UsageEvent.LUNCH_PLUGIN);
        DeviceKit.initHandler();
    }

    private static void registerReceiver() {
        // Removing any earlier registration first keeps a repeated init from registering the
        // receiver twice. A failed unregister is only logged.
        unregisterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("DrHelper.ACTION_DISCONNECT");
        filter.addAction("DrHelper.ACTION_SWITCH_DEVICE");
        filter.addAction("com.quarero.carnet.m.main.activity_bg");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);
    }

    public static void release() {
        // A release call before init does nothing.
        if (appContext != null) {
            unregisterReceiver();
        }
    }

    private static void unregisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
