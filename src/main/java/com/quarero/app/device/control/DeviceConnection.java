/*
 * Keeps the camera connection as static state shared across the app. connect marks CONNECTING,
 * starts a WiFi monitor, then either checks the current network's address or joins the saved
 * network under a 20 s timeout. After WifiUtils' bind callback runs, a background thread queries
 * the device, loads its settings, saves the network id and marks CONNECTED. Later WiFi events
 * compare against that id: a drop while connected arms a 10 s delayed disconnect that a return to
 * the same network cancels, while a different network disconnects at once. disconnect stops the
 * monitor and timers and reports DISCONNECTED. initHandler must run before any timer starts.
 */
package com.quarero.app.device.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.helper.AppHolder;
import app.helper.WifiStateMonitor;
import app.helper.WifiUtils;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.http.ResultCallback;
import com.quarero.app.common.http.model.BaseResponse;
import com.quarero.app.common.http.model.CameraIdResponse;
import com.quarero.app.common.http.model.RecordingStateResponse;
import com.quarero.app.common.http.model.RtspResponse;
import com.quarero.app.common.http.model.WifiApResponse;
import com.quarero.app.common.storage.CameraClient;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.dashcam.camera.model.CameraMenuProperties;
import com.quarero.mkd.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DeviceConnection {

    /**
     * Set from the record-status reply in fetchDeviceInfo and through setRecording. It is public,
     * so other code can also write it directly.
     */
    public static boolean recording;
    /**
     * Starts as SETTINGS_STATUS_ING. fetchDeviceInfo sets SETTINGS_STATUS_DONE after all of its
     * queries have run, just before CONNECTED is reported.
     */
    public static DeviceManager.SettingsStatus settingsStatus = DeviceManager.SettingsStatus.SETTINGS_STATUS_ING;
    /**
     * Null until fetchDeviceInfo stores the Camera.Menu.* reply. The Net.WIFI_AP ssid and key are
     * then copied onto that same object.
     */
    public static CameraMenuProperties deviceSettings;
    /**
     * Default device address. checkDeviceIp replaces it with the DHCP address when WifiUtils
     * reports one, and getRtspBaseUrl builds on it.
     */
    public static String deviceIp = "192.72.1.1";
    public static String cameraPosition;
    /**
     * Built in fetchDeviceInfo as the base url plus /liveRTSP/av plus the reply's rtspAv. It is
     * null before the first successful check.
     */
    public static String rtspAvUrl;

    /**
     * Written only by setState, and read by the is* checks.
     */
    private static DeviceManager.ConnectionState connectionState = DeviceManager.ConnectionState.IDLE;

    private static SimpleDateFormat sdfNow = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * Created by initHandler. Both timer runnables are posted here, so the handler must exist
     * before startWifiTimeout or startDelayDisconnect runs.
     */
    private static Handler handler;
    private static WifiStateMonitor wifiHelper;
    /**
     * Non-null while a device check thread is running. fetchDeviceInfo returns early in that case,
     * so only one check runs at a time.
     */
    private static Thread checkThread;

    /**
     * Non-null while a join to the saved network is pending. isWifiTimeoutPending reads it as the
     * "connecting via SSID" flag.
     */
    private static Runnable wifiTimeoutTask;
    private static Runnable delayDisconnectTask;


    /**
     * -1 means none. Holds either the network that connectSavedWifi is joining or the one a
     * successful check ran on, and WiFi events compare the current network id against it.
     */
    private static int savedNetworkId = -1;

    private static void onCheckApiSucceeded() {
        DeviceManager.appendLog(Utils.getApp().getString(R.string.device_connected_successfully));
        Log.d("DeviceKit", "onCheckAPISucceeded");
        // Saving the id here makes later WiFi events treat this network as the device's, and lets
        // connectSavedWifi rejoin it next time.
        rememberCurrentNetwork();
        setState(DeviceManager.ConnectionState.CONNECTED);


        SharedPreferences sp = AppHolder.getApplication().getSharedPreferences("net_bridge_mstar_sjd", Context.MODE_PRIVATE);
        if (sp.getBoolean("enable_net_bridge", false)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // no-op
                }
            }, 1000);
        }
    }


    private static void onWifiConnectivityChanged() {
        boolean isWiFiConnected = WifiUtils.getInstance().isWifiConnected();
        if (isWiFiConnected) {
            DeviceManager.appendLog(Utils.getApp().getString(R.string.wifi_changed_connected));

            int networkId = WifiUtils.getInstance().getNetworkId();
            boolean isSameNetwork = savedNetworkId == networkId;

            if (DeviceConnection.isConnected()) {
                // While connected, a different network ends the session now. The same network
                // means WiFi came back within the grace period, so the pending delayed disconnect
                // is cancelled.
                if (!isSameNetwork) {
                    Log.d("DeviceKit", "This is from WiFi reconnect, but the SSID is changed, so disconnect NOW!");
                    disconnect();
                } else {
                    Log.d("DeviceKit", "Wifi is connect NOW, try remove delay disable action");
                    cancelDelayDisconnect();
                }

                return;
            }

            Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: true");
            boolean isConnectingViaSsid = DeviceConnection.isWifiTimeoutPending();
            DeviceManager.appendLog(Utils.getApp().getString(R.string.wifi_changed_connected_ext, isSameNetwork, isConnectingViaSsid));

            // Only a reconnect to the network that connectSavedWifi is joining, while its timeout
            // is still pending, continues the connection. The timeout is cancelled so it cannot
            // fire during the device check.
            if (isSameNetwork && isConnectingViaSsid) {
                DeviceManager.appendLog(Utils.getApp().getString(R.string.wifi_changed_connected_connecting));
                Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: true >> Check IP");
                cancelWifiTimeout();
                Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: true >> Check IP: Succeed");
                checkDeviceIp();
            }
        } else {
            DeviceManager.appendLog(Utils.getApp().getString(R.string.wifi_changed_disconnected));
            Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: false");

            // While a saved-network join is pending, drops are left to its 20 s timeout. Otherwise
            // a connected session gets 10 * 1000 = 10 000 ms to recover before disconnecting, and
            // any other state disconnects at once.
            if (!isWifiTimeoutPending()) {
                Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: false >> disConnect");
                if (DeviceConnection.isConnected()) {
                    startDelayDisconnect(10 * 1000);
                } else {
                    disconnect();
                }
            }
        }
    }

    /**
     * The default address is logged as the expected one. A different DHCP ip is only logged, but
     * it still becomes deviceIp, the host of the HTTP requests and the RTSP base url. Device info
     * is fetched only after the bind callback runs.
     */
    private static void checkDeviceIp() {
        DeviceManager.logConnectInfo("192.72.1.1");
        String ip = WifiUtils.getInstance().getDhcpIp();
        // A null DHCP address keeps the default, so the mismatch message below is skipped.
        deviceIp = (ip == null) ? "192.72.1.1" : ip;
        DeviceManager.appendLog(Utils.getApp().getString(R.string.dvr_current_ip) + deviceIp);
        if (!deviceIp.equals("192.72.1.1")) {
            DeviceManager.appendLog(Utils.getApp().getString(R.string.ip_not_mtched));
        }

        WifiUtils.getInstance().registerBindCallback(new Runnable() {
            @Override
            public void run() {
                DeviceConnection.fetchDeviceInfo();
            }
        });
    }

    private static void rememberCurrentNetwork() {
        savedNetworkId = WifiUtils.getInstance().getNetworkId();
        saveNetworkIdPref(savedNetworkId);
    }

    private static void saveNetworkIdPref(int networkId) {
        AppHolder.getApplication().getSharedPreferences("SP_NETWORK", Context.MODE_PRIVATE)
                .edit().putInt("SP_NETWORK_ID", networkId).apply();
    }

    /**
     * Does nothing until fetchDeviceInfo has loaded deviceSettings. wifiSsid and wifiPassword
     * carry the AP ssid and key copied from Net.WIFI_AP.*.
     */
    public static void applyNetworkSettings() {
        if (deviceSettings == null) {
            return;
        }

        // Saves the CameraClient code as the AP name, together with the ssid and password fetched
        // from the device.
        String ApName = CameraClient.getCode();
        DeviceManager.saveWifiInfo(ApName, deviceSettings.wifiSsid, deviceSettings.wifiPassword);
    }

    /**
     * notifyState runs on the caller's thread, which may be the check thread.
     */
    public static synchronized void setState(DeviceManager.ConnectionState value) {
        Log.d("DeviceKit", "setState:" + value);
        connectionState = value;
        DeviceManager.notifyState(value);
    }

    private static synchronized void startWifiTimeout() {
        // Cancelling first keeps at most one timeout posted. When the timeout fires, disconnect's
        // call to cancelWifiTimeout clears the field again.
        cancelWifiTimeout();
        wifiTimeoutTask = new Runnable() {
            @Override
            public void run() {
                DeviceManager.appendLog(Utils.getApp().getString(R.string.auto_connect_wifi_timeout));
                DeviceManager.appendSendLog(Utils.getApp().getString(R.string.wifi_outof_range));
                disconnect();
            }
        };

        // 20 * 1000 = 20 000 ms, counted from the request to join the saved network.
        handler.postDelayed(wifiTimeoutTask, 20 * 1000);
    }

    private static synchronized void startDelayDisconnect(long delay) {
        // Replaces any pending delayed disconnect, so the delay restarts from this call.
        cancelDelayDisconnect();

        Log.d("DeviceKit", "startDelayDisConnect");
        delayDisconnectTask = new Runnable() {
            @Override
            public void run() {
                Log.d("DeviceKit", "startDelayDisConnect timeout, Now disconnect");
                disconnect();
            }
        };

        handler.postDelayed(delayDisconnectTask, delay);
    }

    private static void registerWifiListener() {
        // Creates a new monitor on every call. Connect and disconnect events go to
        // onWifiConnectivityChanged, disabling WiFi disconnects directly, and enabling WiFi only
        // logs.
        wifiHelper = WifiStateMonitor.create();
        wifiHelper.addListener(new WifiStateMonitor.WifiStateListener() {
            @Override
            public void onDisconnected() {
                Log.d("DeviceKit", "onWiFiDisconnected");
                DeviceConnection.onWifiConnectivityChanged();
            }

            @Override
            public void onWifiDisabled() {
                Log.d("DeviceKit", "onWiFiDisable");
                disconnect();
            }

            @Override
            public void onWifiEnabled() {
                Log.d("DeviceKit", "onWifiEnable");
            }

            @Override
            public void onConnected() {
                Log.d("DeviceKit", "onWiFiConnected");
                DeviceConnection.onWifiConnectivityChanged();
            }
        });
        wifiHelper.start();
    }

    private static synchronized void cancelWifiTimeout() {
        // The null check lets this run with no timeout pending without touching the handler.
        // Nulling the field is what makes isWifiTimeoutPending return false.
        if (wifiTimeoutTask != null) {
            handler.removeCallbacks(wifiTimeoutTask);
            wifiTimeoutTask = null;
        }
    }

    private static synchronized void cancelDelayDisconnect() {
        if (delayDisconnectTask != null) {
            Log.d("DeviceKit", "stopDelayDisConnect");
            handler.removeCallbacks(delayDisconnectTask);
            delayDisconnectTask = null;
        }
    }


    private static void releaseWifiHelper() {
        // Stops the monitor and drops the reference, so connect has to create a fresh one.
        if (wifiHelper != null) {
            wifiHelper.stop();
            wifiHelper = null;
        }
    }

    private static void onCheckApiFailed() {
        DeviceManager.appendLog(Utils.getApp().getString(R.string.failed_to_connect_device));
        Log.d("DeviceKit", "onCheckAPIFailed");
        disconnect();
    }

    public static boolean isSdCardReady() {
        // Reads deviceSettings directly, so it needs a completed fetchDeviceInfo. The same holds
        // for isCameraSwitchSupported and setSettingFlags.
        return deviceSettings.sdCardReady;
    }


    public static boolean isCameraSwitchSupported() {
        return deviceSettings.cameraSwitchSupported;
    }

    public static boolean isRearCamera() {
        // Case-insensitive match against the camId the device reported. Returns false when no id
        // has been stored.
        if (cameraPosition != null) {
            return cameraPosition.equalsIgnoreCase("rear");
        }

        return false;
    }

    public static void setRecording(boolean value) {
        recording = value;
    }

    public static boolean isRecording() {
        return recording;
    }

    public static void setSettingFlags(boolean sdCardReady, boolean cameraSwitchSupported) {
        deviceSettings.sdCardReady = sdCardReady;
        deviceSettings.cameraSwitchSupported = cameraSwitchSupported;
    }

    private synchronized static void fetchDeviceInfo() {
        // The synchronized method with this early return keeps two bind callbacks from starting
        // two check threads.
        if (checkThread != null) {
            return;
        }

        DeviceManager.appendLog(Utils.getApp().getString(R.string.checking_device));
        checkThread = new Thread() {
            @Override
            public void run() {
                // Runs on the new thread. Each CameraApi reply is read as soon as the call
                // returns, and only this first reply decides between the success and failure
                // paths.
                RecordingStateResponse record = CameraApi.getRecordStatus(ResultCallback.ofType(RecordingStateResponse.class));
                DeviceManager.appendLog(Utils.getApp().getString(R.string.checking_command_result) + record.code);
                if (record.isSuccess()) {
                    // The recording flag comes from the status reply.
                    DeviceConnection.setRecording(record.recording);
                    DeviceManager.appendLog(Utils.getApp().getString(R.string.checking_command_ok));

                    BaseResponse res;

                    // After a good status reply, every remaining request runs whatever the earlier
                    // results were. Their outcome is only logged, except the camera id, which is
                    // kept only on success.
                    res = CameraApi.syncTime(ResultCallback.ofDefault());
                    DeviceManager.appendLog(Utils.getApp().getString(R.string.synchronization_time_execution_completed) + ": " + res.isSuccess());

                    String settingsKeys = "Camera.Menu.*";
                    // This assignment replaces deviceSettings, so the WiFi AP fields have to be
                    // copied after it, not before.
                    deviceSettings = CameraApi.sendQuery(settingsKeys, ResultCallback.ofType(CameraMenuProperties.class));
                    DeviceManager.appendLog(Utils.getApp().getString(R.string.get_device_settings_complete) + ": " + deviceSettings.isSuccess());

                    WifiApResponse netwifi = CameraApi.sendQuery("Net.WIFI_AP.*", ResultCallback.ofType(WifiApResponse.class));
                    deviceSettings.wifiSsid = netwifi.ssid;
                    deviceSettings.wifiPassword = netwifi.cryptoKey;
                    DeviceManager.appendLog(Utils.getApp().getString(R.string.get_netwifi_complete) + ": " + netwifi.isSuccess());

                    RtspResponse rtspav = CameraApi.sendQuery("Camera.Preview.RTSP.av", ResultCallback.ofType(RtspResponse.class));
                    DeviceConnection.rtspAvUrl = DeviceConnection.getRtspBaseUrl() + "/liveRTSP/av" + rtspav.rtspAv;
                    DeviceManager.appendLog(Utils.getApp().getString(R.string.getting_rtsp_av) + ": " + rtspav.isSuccess());

                    CameraIdResponse camRes = CameraApi.getCameraId(ResultCallback.ofType(CameraIdResponse.class));
                    if (camRes.isSuccess()) {
                        cameraPosition = camRes.camId;
                    }

                    // Marked done before onCheckApiSucceeded, so listeners told of CONNECTED
                    // already see finished settings.
                    settingsStatus = DeviceManager.SettingsStatus.SETTINGS_STATUS_DONE;
                    onCheckApiSucceeded();
                } else {
                    DeviceManager.appendLog(Utils.getApp().getString(R.string.connection_returned_error_data) + " (" + record.code + "）");
                    DeviceConnection.onCheckApiFailed();
                }
                // Cleared after either outcome, so a later bind callback can start a new check.
                checkThread = null;
            }
        };
        checkThread.start();
    }

    private static void checkWifiAndConnect() {
        DeviceManager.logSystemInfo();

        DeviceManager.appendLog(Utils.getApp().getString(R.string.checking_wifi));
        boolean isWifiConnected = WifiUtils.getInstance().isWifiConnected();
        // With WiFi already up, the current network is probed directly. Otherwise the saved
        // network is joined first.
        if (isWifiConnected) {
            DeviceManager.appendLog(Utils.getApp().getString(R.string.wifi_connected));
            checkDeviceIp();
        } else {
            DeviceManager.appendLog(Utils.getApp().getString(R.string.wifi_not_connected));
            connectSavedWifi();
        }
    }

    public static void connect() {
        // CONNECTING is set first so that a failure further down, which calls disconnect, can
        // still report DISCONNECTED.
        setState(DeviceManager.ConnectionState.CONNECTING);
        registerWifiListener();
        checkWifiAndConnect();
    }

    private static void connectSavedWifi() {
        DeviceManager.appendLog(Utils.getApp().getString(R.string.connect_to_saved_wifi));
        DeviceManager.isAdvanceConnect();
        Log.d("DeviceKit", "connectSavedWifi");

        cancelWifiTimeout();

        // loadSavedNetworkId has already reset the stored id to -1 if the system no longer has
        // that network. Ids of 0 or below count as none.
        savedNetworkId = loadSavedNetworkId();
        if (savedNetworkId > 0) {
            String ssid = WifiUtils.getInstance().getSsidByNetworkId(savedNetworkId);
            DeviceManager.appendLog(Utils.getApp().getString(R.string.saved_wifi_name) + ": " + ssid);

            // Drops the current WiFi and blocks the calling thread for 100 ms. An interrupt only
            // prints its trace, and the join continues.
            WifiUtils.getInstance().disconnectWifi();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The timeout is armed before the network is enabled, so the connected event that
            // follows finds it pending and moves on to checkDeviceIp.
            startWifiTimeout();

            if (WifiUtils.getInstance().enableWifiNetwork(savedNetworkId)) {
                DeviceManager.appendLog(Utils.getApp().getString(R.string.attempting_to_connect_to_saved_recorder_wifi));
            } else {
                DeviceManager.appendLog(Utils.getApp().getString(R.string.attempt_to_connect_to_the_saved_recorder_wifi_failed));
                disconnect();
            }
        } else {
            DeviceManager.appendLog(Utils.getApp().getString(R.string.no_connected_recorder_wifi_found));
            DeviceManager.appendSendLog(Utils.getApp().getString(R.string.connect_dir_wifi_first));
            disconnect();
        }
    }


    public static void disconnect() {
        DeviceManager.appendLog(Utils.getApp().getString(R.string.disconnect));

        WifiUtils.getInstance().unlockWifiNetwork("disConnect");

        // Print the caller's stack trace
        try {
            // Throwing and catching at once prints the current call stack to the log, recording
            // who asked for the disconnect. Execution then carries on.
            throw new RuntimeException("disConnect trace");
        } catch (Exception e) {
            e.printStackTrace();
        }

        releaseWifiHelper();
        cancelWifiTimeout();
        cancelDelayDisconnect();
        disableSavedWifi();

        // Only CONNECTED or CONNECTING change to DISCONNECTED, so a repeated disconnect, or one
        // from IDLE, notifies no one.
        if (isConnected() || isConnecting()) {
            setState(DeviceManager.ConnectionState.DISCONNECTED);
        }


        WifiUtils.getInstance().unbindWifiNetwork("disConnect");
    }

    private static void disableSavedWifi() {
        // Acts only for advance connects. For those it drops WiFi and disables the saved network,
        // and broadcasts a failure action if disabling fails.
        if (!DeviceManager.isAdvanceConnect()) {
            Log.d("DeviceKit", "disableSavedWifi: Not Advacne connect, stop now");
            return;
        }

        int networkId = loadSavedNetworkId();
        if (networkId > 0) {
            WifiUtils.getInstance().disconnectWifi();
            boolean status = WifiUtils.getInstance().disableWifiNetwork(networkId);
            if (!status) {
                LocalBroadcastManager.getInstance(AppHolder.getApplication())
                        .sendBroadcast(new Intent("com.quarero.carnet.ACTION_DR_DISABLE_SSID_FAILED"));
            }
        }
    }

    public static String getRtspAvUrl() {
        return rtspAvUrl;
    }


    public static String getRtspBaseUrl() {
        return "rtsp://" + deviceIp;
    }

    public static int loadSavedNetworkId() {
        SharedPreferences sp = AppHolder.getApplication().getSharedPreferences("SP_NETWORK", Context.MODE_PRIVATE);
        // Defaults to -1 when nothing was stored. If the system no longer has the id configured,
        // the preference is reset to -1 and -1 is returned.
        int id = sp.getInt("SP_NETWORK_ID", -1);

        if (WifiUtils.getInstance().isNetworkConfigured(id)) {
            return id;
        } else {
            saveNetworkIdPref(-1);
            return -1;
        }
    }

    public static void initHandler() {
        // Handler() binds to the calling thread's Looper, so timer runnables run on that thread.
        // Call this from a thread that has a Looper.
        handler = new Handler();
    }

    public static boolean isConnected() {
        return connectionState == DeviceManager.ConnectionState.CONNECTED;
    }

    public static boolean isConnecting() {
        return connectionState == DeviceManager.ConnectionState.CONNECTING;
    }

    private static synchronized boolean isWifiTimeoutPending() {
        return wifiTimeoutTask != null;
    }

    public static boolean isDisconnected() {
        return connectionState == DeviceManager.ConnectionState.DISCONNECTED;
    }

    public static boolean isDisconnecting() {
        return connectionState == DeviceManager.ConnectionState.DISCONNECTING;
    }
}
