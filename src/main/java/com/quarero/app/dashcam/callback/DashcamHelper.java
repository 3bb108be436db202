/*
 * Static glue that installs DashcamCallbackImpl as the listener of the storage DeviceManager and
 * reacts to three local broadcasts. init must run first: it stores the context that registering
 * and unregistering need, registers the receiver, records an analytics event and initializes the
 * request DeviceManager's handler. The background action disconnects through the storage
 * DeviceManager singleton. The disconnect and switch-device actions disconnect the request
 * DeviceManager when it is connected or connecting. refresh, called from
 * DashcamCallbackImpl.releaseConnection, removes the receiver again.
 */
package com.quarero.app.dashcam.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import analytics.event.UsageEvent;
import lib.core.app.stats.analytics.Analytics;
import com.quarero.app.device.request.DeviceManager;

public class DashcamHelper {

    /**
     * This stays null until init runs, and refresh checks it before touching
     * LocalBroadcastManager.
     */
    private static Context appContext;
    public static boolean deviceSwitched;
    private static BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.quarero.carnet.m.main.activity_bg":
                    // The fully qualified name selects the storage DeviceManager singleton, not
                    // the imported device.request DeviceManager used elsewhere in this class.
                    com.quarero.app.common.storage.DeviceManager.getInstance().disconnect();
                    break;
                case "DrHelper.ACTION_DISCONNECT":
                    reconnectIfNeeded();
                    break;
                case "DrHelper.ACTION_SWITCH_DEVICE":
                    // The flag is set before the disconnect. Nothing in this class sets it back to
                    // false.
                    deviceSwitched = true;
                    reconnectIfNeeded();
                    break;
                default:
                    break;
            }
        }
    };

    private static void reconnectIfNeeded() {
        // Despite its name, this only disconnects, and only when a connection is up or being made.
        if (DeviceManager.isConnected() || DeviceManager.isConnecting()) {
            DeviceManager.disconnect();
        }
    }

    public static void init(Context cx) {
        com.quarero.app.common.storage.DeviceManager.setListener(new DashcamCallbackImpl());
        appContext = cx;
        registerReceiver();
        Analytics.track(UsageEvent.LUNCH_PLUGIN);
        DeviceManager.initHandler();
    }

    private static void registerReceiver() {
        // Removing any earlier registration first means a repeated init does not leave the
        // receiver registered twice.
        unregisterReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DrHelper.ACTION_DISCONNECT");
        intentFilter.addAction("DrHelper.ACTION_SWITCH_DEVICE");
        intentFilter.addAction("com.quarero.carnet.m.main.activity_bg");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(statusReceiver, intentFilter);
    }

    private static void unregisterReceiver() {
        try {
            // Any exception is printed and ignored, so registerReceiver still goes on to register.
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(statusReceiver);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    public static void refresh() {
        // Without a stored context, getInstance has nothing to work with, so refresh does nothing
        // before init.
        if (appContext != null) {
            unregisterReceiver();
        }
    }
}
