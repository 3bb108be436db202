/*
 * Keeps one camera connection over Wi-Fi as static state shared by the whole app. connect() marks
 * the state CONNECTING, listens for Wi-Fi events, then either checks the device IP at once or
 * rejoins the saved network under a 20 s timeout. Once the IP is checked and the network locked,
 * fetchDeviceSettings queries the device on a background thread; success marks it CONNECTED and
 * stores the network id, and any failure ends in disconnect(). Later Wi-Fi events cancel, delay or
 * force a disconnect. initHandler must run before connect(), because the timers post to handler.
 */
package com.quarero.app.device2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.http.ResultCallback;
import com.quarero.app.common.http.model.BaseResponse;
import com.quarero.app.common.http.model.CameraIdResponse;
import com.quarero.app.common.http.model.RecordingStateResponse;
import com.quarero.app.common.http.model.RtspResponse;
import com.quarero.app.common.http.model.WifiApResponse;
import com.quarero.app.common.storage.CameraClient;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.dashcam.protocol.model.CameraMenuConfig;
import com.quarero.app.dashcam.protocol.model.DeviceStatus;
import com.quarero.app.dashcam.protocol.model.FirmwareInfo;
import com.quarero.app.startup.config.ServerConfig;
import com.quarero.mkd.R;

import app.helper.AppHolder;
import app.helper.WifiStateMonitor;
import app.helper.WifiUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DeviceKit {
    private static final String TAG = "DeviceKit";
    /**
     * Null until initHandler runs; startConnectTimeout and startDelayDisconnect post to it
     * directly.
     */
    private static Handler handler;
    /**
     * Non-null exactly while a connect timeout is scheduled; isConnectTimeoutPending reports this
     * to the Wi-Fi event logic.
     */
    private static Runnable connectTimeoutTask;
    private static Runnable disconnectTask;

    public static boolean recording;
    public static boolean busy;
    /**
     * Non-null while a settings fetch runs, so a second fetchDeviceSettings call returns at once
     * instead of starting a parallel query.
     */
    private static Thread checkThread;
    public static DeviceStatus deviceInfo;
    /**
     * Starts as the configured address and is replaced in checkDeviceIp; getHttpUrl and
     * getRtspBaseUrl read it on each call.
     */
    public static String deviceIp = ServerConfig.address;
    private static WifiStateMonitor wifiMonitor;
    public static boolean recordingEnabled = false;

    public static DeviceManager.SettingsStatus settingsStatus = DeviceManager.SettingsStatus.SETTINGS_STATUS_ING;
    public static String deviceId;
    private static DeviceManager.ConnectionState connectionState = DeviceManager.ConnectionState.IDLE;
    /**
     * -1 means no known network; onWifiConnectivityChanged compares it with the current network id
     * to tell a rejoin of the same network from a switch to another.
     */
    private static int savedNetworkId = -1;
    public static CameraMenuConfig settings;
    public static String liveRtspUrl;
    private static final SimpleDateFormat mSdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

    private static void checkAPIFailed() {
        DeviceManager.appendLog(Utils.getApp().getString(R.string.failed_to_connect_device));
        Log.d(TAG, "onCheckAPIFailed");
        disconnect();
    }

    /**
     * The network id is saved before the state becomes CONNECTED, so a Wi-Fi event handled after
     * the state change can already recognise this network as the recovered one.
     */
    private static void checkAPISucceed() {
        DeviceManager.appendLog(Utils.getApp().getString(R.string.device_connected_successfully));
        Log.d(TAG, "onCheckAPISucceeded");
        DeviceManager.getInstance().notifyConnected();
        saveCurrentNetworkId();
        setState(DeviceManager.ConnectionState.CONNECTED);

        SharedPreferences prefs = AppHolder.getApplication().getSharedPreferences("net_bridge_mstar_oli", Context.MODE_PRIVATE);
        boolean enable = prefs.getBoolean("enable_net_bridge", false);
        if (enable) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Intentionally empty
                }
            }, 1000L);
        }
    }

    /**
     * The device IP comes from WifiUtils' DHCP value and falls back to the configured address when
     * that is null. The settings fetch starts only from the callback of lockWifiNetwork, not
     * directly.
     */
    private static void checkDeviceIp() {
        DeviceManager.logConnectInfo(ServerConfig.address);
        String dhcpIp = WifiUtils.getInstance().getDhcpIp();
        if (dhcpIp == null) {
            dhcpIp = ServerConfig.address;
        }
        deviceIp = dhcpIp;
        DeviceManager.appendLog(Utils.getApp().getString(R.string.dvr_current_ip) + deviceIp);
        // A mismatch only adds a log line; the connection goes on using the DHCP value.
        if (!deviceIp.equals(ServerConfig.address)) {
            DeviceManager.appendLog(Utils.getApp().getString(R.string.ip_not_mtched));
        }
        WifiUtils.getInstance().lockWifiNetwork(new Runnable() {
            @Override
            public void run() {
                DeviceKit.fetchDeviceSettings();
            }
        });
    }

    /**
     * Wi-Fi up and already CONNECTED: a different network disconnects at once, the same one
     * cancels a pending delayed disconnect. Wi-Fi up while not connected: continues only on the
     * saved network with a connect timeout pending, i.e. while connectSavedWifi waits. Wi-Fi down:
     * ignored during that wait, otherwise a 10 s grace period if connected, or an immediate
     * disconnect.
     */
    private static void onWifiConnectivityChanged() {
        if (WifiUtils.getInstance().isWifiConnected()) {
            DeviceManager.appendLog(Utils.getApp().getString(R.string.wifi_changed_connected));
            boolean isRecovered = false;
            if (savedNetworkId == WifiUtils.getInstance().getNetworkId()) {
                isRecovered = true;
            }
            if (isConnected()) {
                if (!isRecovered) {
                    Log.d(TAG, "This is from WiFi reconnect, but the SSID is changed, so disconnect NOW!");
                    disconnect();
                    return;
                }
                Log.d(TAG, "Wifi is connect NOW, try remove delay disable action");
                cancelDelayDisconnect();
                return;
            }
            Log.d(TAG, "onWifiConnectivityChanged>> Connected: true");
            boolean wifiConnectingTimeoutPending = isConnectTimeoutPending();
            DeviceManager.appendLog(Utils.getApp().getString(R.string.wifi_changed_connected_ext, Boolean.valueOf(isRecovered), Boolean.valueOf(wifiConnectingTimeoutPending)));
            if (isRecovered) {
                if (wifiConnectingTimeoutPending) {
                    DeviceManager.appendLog(Utils.getApp().getString(R.string.wifi_changed_connected_connecting));
                    Log.d(TAG, "onWifiConnectivityChanged>> Connected: true >> Check IP");
                    cancelConnectTimeout();
                    Log.d(TAG, "onWifiConnectivityChanged>> Connected: true >> Check IP: Succeed");
                    checkDeviceIp();
                    return;
                }
                return;
            }
            return;
        }
        DeviceManager.appendLog(Utils.getApp().getString(R.string.wifi_changed_disconnected));
        Log.d(TAG, "onWifiConnectivityChanged>> Connected: false");
        // connectSavedWifi drops the current Wi-Fi itself, and the event that causes must not
        // abort the attempt; the 20 s timeout covers a failed join instead.
        if (isConnectTimeoutPending()) {
            return;
        }
        Log.d(TAG, "onWifiConnectivityChanged>> Connected: false >> disConnect");
        if (isConnected()) {
            // A drop while CONNECTED waits 10000 ms; if the same network returns within that time,
            // the connected branch above cancels the timer and the session survives.
            startDelayDisconnect(10000L);
        } else {
            disconnect();
        }
    }

    /**
     * Kept both in memory for event comparison and in preferences, which getSavedNetworkId reads
     * on the next connect.
     */
    private static void saveCurrentNetworkId() {
        int networkId = WifiUtils.getInstance().getNetworkId();
        savedNetworkId = networkId;
        saveNetworkIdToPrefs(networkId);
    }

    private static void saveNetworkIdToPrefs(int networkId) {
        AppHolder.getApplication().getSharedPreferences("SP_NETWORK", 0).edit().putInt("SP_NETWORK_ID", networkId).apply();
    }

    /**
     * Passes the SSID and key that fetchDeviceSettings stored in settings.flicker and
     * settings.videoClipTime; nothing is sent before settings are fetched.
     */
    public static void sendWifiCredentials() {
        if (settings != null) {
            String camId = CameraClient.getCode();
            CameraMenuConfig cameraMenuConfig = settings;
            DeviceManager.saveWifiInfo(camId, cameraMenuConfig.flicker, cameraMenuConfig.videoClipTime);
        }
    }

    public static synchronized void setBusy(boolean value) {
        busy = value;
    }

    /**
     * Notifies DeviceManager on every call, even when the state is unchanged.
     */
    public static synchronized void setState(DeviceManager.ConnectionState state) {
        Log.d(TAG, "setState:" + state);
        connectionState = state;
        DeviceManager.notifyState(state);
    }

    /**
     * Cancelling first keeps at most one timeout scheduled. When it fires, disconnect() calls
     * cancelConnectTimeout, which clears the field so no timeout is reported as pending.
     */
    private static synchronized void startConnectTimeout() {
        cancelConnectTimeout();
        connectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                DeviceManager.appendLog(Utils.getApp().getString(R.string.auto_connect_wifi_timeout));
                DeviceManager.appendSendLog(Utils.getApp().getString(R.string.wifi_outof_range));
                disconnect();
            }
        };
        handler.postDelayed(connectTimeoutTask, 20000L);
    }

    /**
     * Same replace-then-post pattern as the connect timeout, with a delay chosen by the caller.
     */
    private static synchronized void startDelayDisconnect(long delay) {
        cancelDelayDisconnect();
        Log.d(TAG, "startDelayDisConnect");
        disconnectTask = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startDelayDisConnect timeout, Now disconnect");
                disconnect();
            }
        };
        handler.postDelayed(disconnectTask, delay);
    }

    /**
     * Both the connect and the disconnect callbacks go through onWifiConnectivityChanged, which
     * reads the current Wi-Fi state itself rather than trusting which callback fired.
     */
    private static void registerWifiListener() {
        wifiMonitor = WifiStateMonitor.create();
        wifiMonitor.addListener(new WifiStateMonitor.WifiStateListener() {
            @Override
            public void onWifiEnabled() {
                Log.d(TAG, "onWifiEnable");
            }

            @Override
            public void onWifiDisabled() {
                Log.d(TAG, "onWiFiDisable");
                disconnect();
            }

            @Override
            public void onConnected() {
                Log.d(TAG, "onWiFiConnected");
                onWifiConnectivityChanged();
            }

            @Override
            public void onDisconnected() {
                Log.d(TAG, "onWiFiDisconnected");
                onWifiConnectivityChanged();
            }
        });
        wifiMonitor.start();
    }

    /**
     * Nulling the field after removal is what makes isConnectTimeoutPending return false.
     */
    private static synchronized void cancelConnectTimeout() {
        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
            connectTimeoutTask = null;
        }
    }

    private static synchronized void cancelDelayDisconnect() {
        if (disconnectTask != null) {
            Log.d(TAG, "stopDelayDisConnect");
            handler.removeCallbacks(disconnectTask);
            disconnectTask = null;
        }
    }

    /**
     * Nulling the monitor makes a repeated disconnect() skip this step.
     */
    private static void unregisterWifiListener() {
        if (wifiMonitor != null) {
            wifiMonitor.stop();
            wifiMonitor = null;
        }
    }

    /**
     * Runs the device queries on a new thread because each CameraCommands call returns its result
     * directly. The firmware query is the gate: an error code or an empty version fails the
     * connection, while the later queries only log their result and do not stop it.
     */
    private static synchronized void fetchDeviceSettings() {
        if (checkThread != null) {
            return;
        }
        DeviceManager.appendLog(Utils.getApp().getString(R.string.checking_device));

        checkThread = new Thread() {
            @Override
            public void run() {
                FirmwareInfo firmwareResult = CameraCommands.sendAction("Camera.menu.FWVersion", ResultCallback.ofType(FirmwareInfo.class));
                DeviceManager.appendLog(Utils.getApp().getString(R.string.checking_command_result) + firmwareResult.code);
                if (firmwareResult.isSuccess()) {
                    String firmwareVersion = firmwareResult.version;
                    if (!TextUtils.isEmpty(firmwareVersion)) {
                        deviceInfo = firmwareResult.status;
                        // recordingEnabled is true exactly when the reported status equals 1.
                        recordingEnabled = deviceInfo.status == 1;
                        RecordingStateResponse recordingResult = CameraCommands.mjpegStatus(ResultCallback.ofType(RecordingStateResponse.class));
                        if (recordingResult.isSuccess()) {
                            recording = recordingResult.recording;
                            DeviceManager.appendLog(Utils.getApp().getString(R.string.recording_status_obtained_successfully));
                        }

                        BaseResponse syncTimeResult = CameraCommands.syncTime(ResultCallback.ofDefault());
                        DeviceManager.appendLog(Utils.getApp().getString(R.string.synchronization_time_execution_completed) + ": " + syncTimeResult.isSuccess());
                        settings = CameraCommands.menu(ResultCallback.ofType(CameraMenuConfig.class));
                        DeviceManager.appendLog(Utils.getApp().getString(R.string.get_device_settings_complete) + ": " + settings.isSuccess());
                        // The fields are reused as value holders: firmware version in gSensor, AP
                        // SSID in flicker and AP key in videoClipTime, which sendWifiCredentials
                        // reads back.
                        settings.gSensor = firmwareVersion;
                        WifiApResponse wifiApResult = CameraCommands.sendAction("Net.WIFI_AP.CryptoKey", ResultCallback.ofType(WifiApResponse.class));
                        settings.flicker = wifiApResult.ssid;
                        settings.videoClipTime = wifiApResult.cryptoKey;
                        DeviceManager.appendLog(Utils.getApp().getString(R.string.get_netwifi_complete) + ": " + wifiApResult.isSuccess());
                        // When the device reports no SSID, the SSID of the Wi-Fi the phone is on
                        // is used instead.
                        if (TextUtils.isEmpty(settings.flicker)) {
                            settings.flicker = WifiUtils.getInstance().getSsid();
                        }

                        RtspResponse rtspResult = CameraCommands.sendAction("Camera.Preview.RTSP.av", ResultCallback.ofType(RtspResponse.class));
                        liveRtspUrl = getRtspBaseUrl() + "/liveRTSP/av" + rtspResult.rtspAv;
                        DeviceManager.appendLog(Utils.getApp().getString(R.string.getting_rtsp_av) + ": " + rtspResult.isSuccess());

                        CameraIdResponse cameraIdResult = CameraCommands.previewSource(ResultCallback.ofType(CameraIdResponse.class));
                        if (cameraIdResult.isSuccess()) {
                            deviceId = cameraIdResult.camId;
                        }

                        // Set before checkAPISucceed, so listeners told about CONNECTED already
                        // see the settings as done.
                        settingsStatus = DeviceManager.SettingsStatus.SETTINGS_STATUS_DONE;
                        checkAPISucceed();
                    } else {
                        DeviceManager.appendSendLog(getAppString(R.string.dvr_auth_failed));
                        checkAPIFailed();
                    }
                } else {
                    deviceInfo = new DeviceStatus();
                    DeviceManager.appendLog(Utils.getApp().getString(R.string.connection_returned_error_data) + " (" + firmwareResult.code + "\uff09");
                    checkAPIFailed();
                }
                // Cleared at the end of the run so a later connect can fetch again.
                checkThread = null;
            }
        };
        checkThread.start();
    }

    private static void checkWifiState() {
        DeviceManager.logSystemInfo();
        DeviceManager.appendLog(Utils.getApp().getString(R.string.checking_wifi));
        if (WifiUtils.getInstance().isWifiConnected()) {
            DeviceManager.appendLog(Utils.getApp().getString(R.string.wifi_connected));
            checkDeviceIp();
        } else {
            DeviceManager.appendLog(Utils.getApp().getString(R.string.wifi_not_connected));
            connectSavedWifi();
        }
    }

    /**
     * CONNECTING is set first because disconnect() changes the state only from CONNECTED or
     * CONNECTING, and the listener is registered before the checks so events raised during the
     * attempt are handled.
     */
    public static void connect() {
        setState(DeviceManager.ConnectionState.CONNECTING);
        registerWifiListener();
        checkWifiState();
    }

    /**
     * Uses the stored network only if it is still configured (id above 0); otherwise it reports
     * that no saved network was found and disconnects.
     */
    private static void connectSavedWifi() {
        DeviceManager.appendLog(Utils.getApp().getString(R.string.connect_to_saved_wifi));
        DeviceManager.isAdvanceConnect();
        Log.d(TAG, "connectSavedWifi");
        cancelConnectTimeout();

        savedNetworkId = getSavedNetworkId();
        if (savedNetworkId > 0) {
            DeviceManager.appendLog(Utils.getApp().getString(R.string.saved_wifi_name) + ": " + WifiUtils.getInstance().getSsidByNetworkId(savedNetworkId));
            WifiUtils.getInstance().disconnectWifi();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The timeout is started before the network is enabled so its pending flag is set by
            // the time the resulting Wi-Fi events arrive; a successful enable returns and leaves
            // the rest to onWifiConnectivityChanged.
            startConnectTimeout();
            if (WifiUtils.getInstance().enableWifiNetwork(savedNetworkId)) {
                DeviceManager.appendLog(Utils.getApp().getString(R.string.attempting_to_connect_to_saved_recorder_wifi));
                return;
            } else {
                DeviceManager.appendLog(Utils.getApp().getString(R.string.attempt_to_connect_to_the_saved_recorder_wifi_failed));
                disconnect();
                return;
            }
        }
        DeviceManager.appendLog(Utils.getApp().getString(R.string.no_connected_recorder_wifi_found));
        DeviceManager.appendSendLog(Utils.getApp().getString(R.string.connect_dir_wifi_first));
        disconnect();
    }

    /**
     * The exception is thrown unconditionally, so the catch block always runs: it logs the
     * caller's stack, stops the listener and connect timeout, disables the saved network and moves
     * to DISCONNECTED only from CONNECTED or CONNECTING, so a call while IDLE leaves the state
     * unchanged.
     */
    public static void disconnect() {
        DeviceManager.appendLog(Utils.getApp().getString(R.string.disconnect));
        WifiUtils.getInstance().unlockWifiNetwork("disConnect");
        DeviceManager.getInstance().notifyDisconnecting();
        try {
            // Thrown only to print the caller's stack trace
            throw new RuntimeException("disConnect trace");
        } catch (Exception e) {
            e.printStackTrace();
            unregisterWifiListener();
            cancelConnectTimeout();
            disableSavedWifi();
            if (isConnected() || isConnecting()) {
              setState(DeviceManager.ConnectionState.DISCONNECTED);
            }
            WifiUtils.getInstance().unbindWifiNetwork("disConnect");
        }
    }

    /**
     * Acts only when DeviceManager reports the advance-connect mode; a failed disable is reported
     * as a local broadcast instead of an error.
     */
    private static void disableSavedWifi() {
        if (!DeviceManager.isAdvanceConnect()) {
            Log.d(TAG, "disableSavedWifi: Not Advacne connect, stop now");
            return;
        }
        int networkId = getSavedNetworkId();
        if (networkId > 0) {
            WifiUtils.getInstance().disconnectWifi();
            if (!WifiUtils.getInstance().disableWifiNetwork(networkId)) {
                LocalBroadcastManager.getInstance(AppHolder.getApplication()).sendBroadcast(new Intent("com.quarero.carnet.ACTION_DR_DISABLE_SSID_FAILED"));
            }
        }
    }

    public static String getHttpUrl() {
        return "http://" + deviceIp;
    }

    /**
     * Null until a settings fetch has run.
     */
    public static String getLiveRtspUrl() {
        return liveRtspUrl;
    }

    public static String getRtspBaseUrl() {
        return "rtsp://" + deviceIp;
    }

    private static String getAppString(int resId) {
        return AppHolder.getApplication().getString(resId);
    }

    /**
     * Handler() binds to the looper of the calling thread, so the timeout tasks run on that
     * thread. Timers of an earlier attempt are cancelled on the old handler first, so they cannot
     * drop a later connection.
     */
    public static void initHandler() {
        cancelConnectTimeout();
        cancelDelayDisconnect();
        handler = new Handler();
    }

    public static boolean isConnected() {
        return connectionState == DeviceManager.ConnectionState.CONNECTED;
    }

    public static boolean isConnecting() {
        return connectionState == DeviceManager.ConnectionState.CONNECTING;
    }

    private static synchronized boolean isConnectTimeoutPending() {
        return connectTimeoutTask != null;
    }

    public static boolean isDisconnected() {
        return connectionState == DeviceManager.ConnectionState.DISCONNECTED;
    }

    public static boolean isDisconnecting() {
        return connectionState == DeviceManager.ConnectionState.DISCONNECTING;
    }

    public static void setRecording(boolean open) {
        recording = open;
    }

    public static boolean isRecording() {
        return recording;
    }

    public static synchronized boolean isBusy() {
        return busy;
    }

    /**
     * The stored id (default -1) is returned only while the system still has it configured;
     * otherwise the stored value is reset to -1, so a network removed from the phone's Wi-Fi
     * settings makes connectSavedWifi report none found.
     */
    public static int getSavedNetworkId() {
        int networkId = AppHolder.getApplication().getSharedPreferences("SP_NETWORK", 0).getInt("SP_NETWORK_ID", -1);
        if (WifiUtils.getInstance().isNetworkConfigured(networkId)) {
            return networkId;
        }
        saveNetworkIdToPrefs(-1);
        return -1;
    }
}
