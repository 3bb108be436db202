/*
 * Wires the dashcam plugin into the app: init registers a DrCallbackImpl with DeviceManager,
 * stores the context and listens for three local broadcasts that end the camera connection. All
 * state is static and shared, and init must run first, because registering and unregistering the
 * receiver both look up LocalBroadcastManager with the stored context.
 */
package com.quarero.app.dr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import analytics.event.UsageEvent;
import lib.core.app.stats.analytics.Analytics;

import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device2.DeviceKit;

public class DrHelper {
    private static Context appContext;
    /**
     * Set true when a switch-device broadcast arrives; nothing in this class clears it.
     */
    public static boolean deviceSwitching = false;

    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The app-background action disconnects through DeviceManager; the other two go to
            // DeviceKit, and only when a connection is up or pending.
            switch (intent.getAction()) {
                case "com.quarero.carnet.m.main.activity_bg":
                    DeviceManager.getInstance().disconnect();
                    break;
                case "DrHelper.ACTION_DISCONNECT":
                    stopIfActive();
                    break;
                case "DrHelper.ACTION_SWITCH_DEVICE":
                    deviceSwitching = true;
                    stopIfActive();
                    break;
            }
        }
    };

    private static void stopIfActive() {
        if (DeviceKit.isConnected() || DeviceKit.isConnecting()) {
            DeviceKit.disconnect();
        }
    }

    /**
     * appContext is assigned before registerReceiver, because registration looks up
     * LocalBroadcastManager with it.
     */
    public static void init(Context context) {
        DeviceManager.setListener(new DrCallbackImpl());
        appContext = context;
        registerReceiver();
        Analytics.track(UsageEvent.LUNCH_PLUGIN);
        DeviceKit.initHandler();
    }

    private static void registerReceiver() {
        // Unregistering first keeps repeated init calls from registering the same receiver twice.
        unregisterReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DrHelper.ACTION_DISCONNECT");
        intentFilter.addAction("DrHelper.ACTION_SWITCH_DEVICE");
        intentFilter.addAction("com.quarero.carnet.m.main.activity_bg");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, intentFilter);
    }

    public static void release() {
        // Skipped before init, when there is no context to find the broadcast manager with.
        if (appContext != null) {
            unregisterReceiver();
        }
    }

    private static void unregisterReceiver() {
        try {
            // Any exception from the lookup or removal is printed and swallowed, so callers carry
            // on.
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
