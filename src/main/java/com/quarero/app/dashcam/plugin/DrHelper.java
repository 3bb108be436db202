/*
 * Installs DrCallbackImpl as the DeviceManager listener and reacts to three local broadcasts by
 * dropping the camera connection. init stores the context that registerReceiver and
 * unregisterReceiver both use, so it must run before either of them. release undoes the
 * registration.
 */
package com.quarero.app.dashcam.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device.control.DeviceConnection;

import analytics.event.UsageEvent;
import lib.core.app.stats.analytics.Analytics;

public class DrHelper {
    private static Context appContext;

    private static final String ACTION_DISCONNECT = "DrHelper.ACTION_DISCONNECT";
    private static final String ACTION_SWITCH_DEVICE = "DrHelper.ACTION_SWITCH_DEVICE";
    private static final String MAIN_ACTIVITY_BACKGROUND = "com.quarero.carnet.m.main.activity_bg";

    /**
     * Set to true only when a switch-device broadcast arrives, just before the disconnect; nothing
     * in this class resets it.
     */
    public static boolean switchingDevice;

    private static BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_DISCONNECT:
                    disconnectIfActive();
                    break;
                case ACTION_SWITCH_DEVICE:
                    switchingDevice = true;
                    disconnectIfActive();
                    break;
                // Goes through DeviceManager rather than DeviceConnection and, unlike the other
                // two actions, skips the connected-or-connecting check.
                case MAIN_ACTIVITY_BACKGROUND:
                    DeviceManager.getInstance().disconnect();
                    break;
            }
        }
    };

    private static void disconnectIfActive() {
        if (DeviceConnection.isConnected() || DeviceConnection.isConnecting()) {
            DeviceConnection.disconnect();
        }
    }

    public static void init(Context context) {
        DeviceManager.setListener(new DrCallbackImpl());

        // Stored before registerReceiver, which looks up LocalBroadcastManager with this context.
        appContext = context;
        registerReceiver();
        Analytics.track(UsageEvent.LUNCH_PLUGIN);

        DeviceConnection.initHandler();
    }

    private static void registerReceiver() {
        // Removing the receiver first means a second init leaves one registration rather than
        // adding the same filter again.
        unregisterReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DISCONNECT);
        intentFilter.addAction(ACTION_SWITCH_DEVICE);
        intentFilter.addAction(MAIN_ACTIVITY_BACKGROUND);
        LocalBroadcastManager.getInstance(appContext).registerReceiver(actionReceiver, intentFilter);
    }

    public static void release() {
        // Does nothing until init has stored a context.
        if (appContext != null) {
            unregisterReceiver();
        }
    }

    private static void unregisterReceiver() {
        // Any exception here is printed and ignored, so init and release carry on.
        try {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
