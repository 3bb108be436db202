/*
 * Static setup for the recorder module. init installs a DrCallbackImpl as DeviceManager's
 * listener, stores the context, registers a local broadcast receiver, tracks a usage event and
 * initialises DeviceConnection's handler. The receiver turns three actions into disconnects, and
 * release removes the registration. Because registration reads appContext, init has to run first.
 */
package com.quarero.app.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device5.DeviceConnection;

import analytics.event.UsageEvent;
import lib.core.app.stats.analytics.Analytics;

public class DrHelper {
    private static Context appContext;


    public static void init(Context context) {
        DeviceManager.setListener(new DrCallbackImpl());
        // The context must be stored before registerReceiver, which reads it.
        appContext = context;
        registerReceiver();

        Analytics.track(UsageEvent.LUNCH_PLUGIN);
        DeviceConnection.initHandlerInstance();
    }

    private static void registerReceiver() {
        // Unregistering first means a repeated init leaves only one registration of the receiver.
        unregisterReceiver();
        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("DrHelper.ACTION_DISCONNECT");
        filter.addAction("DrHelper.ACTION_SWITCH_DEVICE");
        filter.addAction("com.quarero.carnet.m.main.activity_bg");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(actionReceiver, filter);
    }



    private static BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "DrHelper.ACTION_DISCONNECT":
                    disconnectIfActive();
                    break;

                case "DrHelper.ACTION_SWITCH_DEVICE":
                    // The flag is set before the disconnect so that code reacting to it can tell a
                    // device switch is under way. Nothing in this class resets it.
                    switchingDevice = true;
                    disconnectIfActive();
                    break;

                case "com.quarero.carnet.m.main.activity_bg":
                    // Unlike the other two actions, this one disconnects through DeviceManager
                    // without checking the connection state.
                    DeviceManager.getInstance().disconnect();
                    break;
            }
        }
    };

    private static void disconnectIfActive() {
        // A disconnect is sent only while connected or connecting, so a repeated broadcast does
        // nothing once the connection is down.
        if (DeviceConnection.isConnected() || DeviceConnection.isConnecting()) {
            DeviceConnection.disconnect();
        }
    }

    public static void release() {
        // This is skipped if init never ran, because unregistering needs the stored context.
        if (appContext != null) {
            unregisterReceiver();
        }
    }

    private static void unregisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Set to true only by the switch-device broadcast above; other code reads it as a public
     * static field.
     */
    public static boolean switchingDevice;

}
