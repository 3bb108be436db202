/*
 * Polls the Wi-Fi connection every 800 ms on a background thread and tells registered listeners
 * when the connected flag or the network id changes. A broadcast receiver for
 * WIFI_STATE_CHANGED_ACTION separately reports the radio being switched on or off. start() takes a
 * baseline snapshot from WifiUtils, starts the thread and registers the receiver. stop()
 * unregisters the receiver, clears monitorThread (which ends the loop) and joins the thread.
 * Listeners sit in a copy-on-write list, so adding one while the thread or receiver iterates is
 * allowed.
 */
package app.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Monitor wifi state changed
 */
public class WifiStateMonitor {
    /**
     * Static, so this delay is shared by every monitor instance.
     */
    private static long pollIntervalMs = 800;
    /**
     * Nothing checks for duplicates: a listener added twice receives every callback twice.
     */
    private List<WifiStateListener> listeners = new CopyOnWriteArrayList<>();
    private Thread monitorThread;
    /**
     * Last observed state, compared with fresh reads on each poll; after start() only the polling
     * thread writes these two fields.
     */
    private boolean connected;
    private int networkId;

    private WifiStateMonitor() {
    }

    /**
     * Each call gives an independent monitor with its own thread and receiver.
     */
    public static WifiStateMonitor create() {
        return new WifiStateMonitor();
    }


    public void addListener(WifiStateListener listener) {
        listeners.add(listener);
    }

    public void start() {
        // Stopping first means a second start() replaces the previous poller instead of running
        // two.
        stop();
        // The baseline is taken before the thread starts, so the first poll only notifies on a
        // real change, not on the initial state.
        connected = WifiUtils.getInstance().isWifiConnected();
        networkId = WifiUtils.getInstance().getNetworkId();

        monitorThread = new Thread() {
            @Override
            public void run() {

                // stop() nulls this field, so the loop exits the next time the condition is read.
                while (monitorThread != null) {
                    CommonUtil.sleepQuietly(pollIntervalMs);

                    boolean newConnect = WifiUtils.getInstance().isWifiConnected();
                    int newNetworkID = WifiUtils.getInstance().getNetworkId();
                    // Either difference fires a callback. For example, roaming from network 3 to
                    // network 5 while staying connected gives newConnect true and fires
                    // onConnected again.
                    if (connected != newConnect || networkId != newNetworkID) {
                        connected = newConnect;
                        networkId = newNetworkID;
                        Log.d("WiFiStateMonitor", "newConnect:" + newConnect + ", newNetworkID:" + newNetworkID);
                        for (WifiStateListener listener : listeners) {
                            if (newConnect) {
                                listener.onConnected();
                            } else {
                                listener.onDisconnected();
                            }
                        }
                    }
                }
            }
        };
        monitorThread.start();
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        AppHolder.getApplication().registerReceiver(wifiStateReceiver, filter);
    }

    public void stop() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // catching it lets stop() run before any start().
            AppHolder.getApplication().unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
        }

        if (monitorThread != null) {
            Thread thread = monitorThread;
            // The field is cleared before the interrupt so that the loop condition is false when
            // the thread wakes.
            monitorThread = null;
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The live enabled state is read rather than the intent extras, so each broadcast is
            // reported by the current value.
            if (WifiUtils.getInstance().isWifiEnabled()) {
                for (WifiStateListener listener : listeners) {
                    listener.onWifiEnabled();
                }
            } else {
                for (WifiStateListener listener : listeners) {
                    listener.onWifiDisabled();
                }
            }
        }
    };


    /**
     * onWifiEnabled and onWifiDisabled arrive from the receiver, which by default runs on the main
     * thread; onConnected and onDisconnected arrive on the polling thread.
     */
    public interface WifiStateListener {
        void onWifiEnabled();

        void onWifiDisabled();

        void onConnected();

        void onDisconnected();
    }
}
