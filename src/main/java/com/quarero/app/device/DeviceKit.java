/*
 * Runs the connection lifecycle to a camera device reached over Wi-Fi, with all state held in
 * static fields. connect marks the session CONNECTING, registers a Wi-Fi monitor and then either
 * re-enables the saved network under a 20 s timeout or, if Wi-Fi is already up, resolves the
 * device IP. The monitor's callbacks feed onWifiConnectivityChanged, which resumes the handshake
 * or schedules disconnects. checkDevice then runs blocking API calls on a background thread, fills
 * the public fields and settings, and reports CONNECTED. disconnect tears everything down, and
 * initHandler must have run before any timer is scheduled.
 */
package com.quarero.app.device;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.camera.filelist.WorkModeSettings;
import com.quarero.app.common.api.ApiCallback;
import com.quarero.app.common.api.CameraApi;
import com.quarero.app.common.api.SocketListener;
import com.quarero.app.common.device.response.CameraChannelResponse;
import com.quarero.app.common.device.response.CameraNumResponse;
import com.quarero.app.common.device.response.CapabilityResponse;
import com.quarero.app.common.device.response.DeviceInfoResponse;
import com.quarero.app.common.device.response.HisnetResponse;
import com.quarero.app.common.device.response.PreviewCamResponse;
import com.quarero.app.common.device.response.ValueResponse;
import com.quarero.app.common.device.response.WifiResponse;
import com.quarero.app.common.device.response.WorkModeResponse;
import com.quarero.app.common.setting.config.ItemWrapper;
import com.quarero.app.common.setting.config.SettingsSnapshot;
import com.quarero.app.common.storage.CameraClient;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.mkd.R;

import app.helper.AppHolder;
import app.helper.WifiStateMonitor;
import app.helper.WifiUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DeviceKit {
    /**
     * Set from the capability reply in checkDevice only when that call succeeds; otherwise it
     * keeps its earlier value, which starts as null.
     */
    public static List<String> intelligentVoiceOptions;
    public static String previewCameraId;
    /**
     * Filled only when both the preview-camera lookup and the channel lookup succeed; buildRtspUrl
     * appends it to the stream URL.
     */
    public static String streamId;
    /**
     * Created by initHandler. A no-argument Handler binds to the calling thread's Looper, so the
     * timeout and delayed-disconnect runnables run on that thread.
     */
    private static Handler mainHandler;
    /**
     * Non-null exactly while a saved-network connect attempt is waiting; read and written only
     * under the class lock.
     */
    private static Runnable wifiTimeoutTask;
    private static Runnable delayDisconnectTask;
    private static SocketListener netBridge;
    private static WifiStateMonitor wifiMonitor;
    /**
     * Non-null while a device check runs, which keeps checkDevice from starting a second one.
     */
    private static Thread checkThread;

    /**
     * Set to 1 when the device's work state reports running as "true", otherwise 0.
     */
    public static int recordingFlag;
    /**
     * Assigned only through setState, so every change is also passed to DeviceManager.notifyState.
     */
    private static DeviceManager.ConnectionState state = DeviceManager.ConnectionState.IDLE;
    public static boolean noPassword;
    /**
     * Stays -1 until checkDevice reads the count, so hasMultipleCameras is false before the first
     * successful check.
     */
    private static int cameraCount = -1;

    public static String sdStatus;
    public static WorkModeSettings workModeSettings;
    /**
     * The device's current work mode. configureSettings sends it as the "workmode" parameter for
     * per-mode settings.
     */
    public static String recMode;
    public static String deviceId;
    public static String wifiSsid;
    public static String wifiPassword;
    /**
     * Android network id of the network the device was reached on, or -1.
     * onWifiConnectivityChanged compares it with the current network to tell a reconnect from a
     * network change.
     */
    private static int savedNetworkId;
    /**
     * Default address, replaced in refreshDeviceIp by the DHCP-reported one when that is non-null;
     * used in buildRtspUrl and stored with the saved network.
     */
    public static String deviceIp = "192.168.11.1";

    /**
     * Switched to DONE at the end of configureSettings.
     */
    public static DeviceManager.SettingsStatus settingsStatus = DeviceManager.SettingsStatus.SETTINGS_STATUS_ING;

    static {
        recMode = "";
        savedNetworkId = -1;
        new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
    }

    public static boolean isConnecting() {
        return state == DeviceManager.ConnectionState.CONNECTING;
    }

    /**
     * Synchronized so it sees the task field consistently with startWifiTimeout and
     * cancelWifiTimeout, which hold the same lock.
     */
    private static synchronized boolean isWifiTimeoutPending() {
        return wifiTimeoutTask != null;
    }

    public static boolean isConnected() {
        return state == DeviceManager.ConnectionState.CONNECTED;
    }

    public static boolean isDisconnected() {
        return state == DeviceManager.ConnectionState.DISCONNECTED;
    }

    public static boolean isDisconnecting() {
        return state == DeviceManager.ConnectionState.DISCONNECTING;
    }

    public static boolean isNormalRecording() {
        return "NORM_REC".equals(recMode);
    }

    public static boolean hasMultipleCameras() {
        return cameraCount > 1;
    }

    public static boolean isRecordingEnabled() {
        return recordingFlag == 1;
    }

    /**
     * Returns the state the new flag implies; for example 1 gives true and 0 or 2 give false.
     */
    public static boolean updateRecordingFlag(int flag) {
        recordingFlag = flag;
        return isRecordingEnabled();
    }

    public static boolean isSdCardReady() {
        return "1".equals(sdStatus);
    }

    /**
     * Mode 0 is a private preferences file. If the stored id is no longer a configured network,
     * the stored id and IP are cleared and -1 is returned, so a later caller never enables a stale
     * id.
     */
    public static int getSavedNetworkId() {
        int networkId = AppHolder.getApplication().getSharedPreferences("SP_NETWORK", 0).getInt("SP_NETWORK_ID", -1);
        // 先判断网络是否已经配置过
        if (WifiUtils.getInstance().isNetworkConfigured(networkId)) {
            return networkId;
        }
        saveNetwork(-1, null);
        return -1;
    }

    /**
     * Can run on the check thread; disconnect does the whole teardown, including resetting the
     * state.
     */
    private static void onApiCheckFailed() {
        DeviceManager.appendLog(getStringRes(R.string.connecting_dvr_failed));
        Log.d("DeviceKit", "onCheckAPIFailed");
        disconnect();
    }

    /**
     * Saves the current network before setting CONNECTED, so Wi-Fi events that follow compare
     * against the network the device was really found on.
     */
    private static void onApiCheckSucceeded() {
        DeviceManager.appendLog(getStringRes(R.string.connecting_dvr_succeed));
        Log.d("DeviceKit", "onCheckAPISucceeded");
        saveCurrentNetwork();
        setState(DeviceManager.ConnectionState.CONNECTED);
        DeviceManager.getInstance().notifyConnected();
        if (AppHolder.getApplication().getSharedPreferences("net_bridge_hisilicon_sjd_mkd", 0).getBoolean("enable_net_bridge", false)) {
           mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000L);
        }
    }

    /**
     * Handles both Wi-Fi connect and loss events. isSameNetwork is true when the current network is
     * the one recorded by saveCurrentNetwork or connectSavedWifi.
     */
    private static void onWifiConnectivityChanged() {
        if (WifiUtils.getInstance().isWifiConnected()) {
            DeviceManager.appendLog(getStringRes(R.string.wifi_changed_connected));
            boolean isSameNetwork = savedNetworkId == WifiUtils.getInstance().getNetworkId();
            // Already connected: a return to the same network cancels the grace-period disconnect
            // started on loss, while any other network ends the session at once.
            if (isConnected()) {
                if (!isSameNetwork) {
                    Log.d("DeviceKit", "This is from Wi-Fi reconnect, but the SSID is changed, so disconnect NOW!");
                    disconnect();
                    return;
                } else {
                    Log.d("DeviceKit", "Wifi is connect NOW, try remove delay disable action");
                    cancelDelayDisconnect();
                    return;
                }
            }
            Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: true");
            // Not yet connected: the handshake resumes only when this is the saved network and
            // connectSavedWifi's timeout is still pending. Other connect events are only logged.
            boolean isWifiTimeoutPending = isWifiTimeoutPending();
            DeviceManager.appendLog(getFormattedString(R.string.wifi_changed_connected_ext, isSameNetwork, isWifiTimeoutPending));
            if (isSameNetwork && isWifiTimeoutPending) {
                DeviceManager.appendLog(getStringRes(R.string.wifi_changed_connected_connecting));
                Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: true >> Check IP");
                cancelWifiTimeout();
                Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: true >> Check IP: Succeed");
                refreshDeviceIp();
                return;
            }
            return;
        }
        DeviceManager.appendLog(getStringRes(R.string.wifi_changed_disconnected));
        Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: false");
        // While a connect timeout is pending, a loss is left to that timeout rather than acted on
        // here.
        if (!isWifiTimeoutPending()) {
            Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: false >> disConnect");
            if (isConnected()) {
                startDelayDisconnect(10000L);
            } else {
                disconnect();
            }
        }
    }

    /**
     * logConnectInfo always receives the default address, and a DHCP address that differs from it
     * is only logged. The check starts only when lockWifiNetwork invokes the runnable.
     */
    private static void refreshDeviceIp() {
        DeviceManager.logConnectInfo("192.168.11.1");
        String dhcpIp = WifiUtils.getInstance().getDhcpIp();
        deviceIp = dhcpIp == null ? "192.168.11.1" : dhcpIp;
        DeviceManager.appendLog(getStringRes(R.string.dvr_current_ip) + deviceIp);
        if (!deviceIp.equals("192.168.11.1")) {
            DeviceManager.appendLog(getStringRes(R.string.ip_not_mtched));
        }
        WifiUtils.getInstance().lockWifiNetwork(new Runnable() {
            @Override
            public void run() {
                checkDevice();
            }
        });
    }

    /**
     * Records the network both in memory, for onWifiConnectivityChanged, and in preferences,
     * together with the IP in use.
     */
    public static void saveCurrentNetwork() {
        int networkId = WifiUtils.getInstance().getNetworkId();
        savedNetworkId = networkId;
        saveNetwork(networkId, deviceIp);
    }

    public static void saveNetwork(int networkId, String ip) {
        // apply writes asynchronously. A null ip, as passed by getSavedNetworkId, removes the
        // stored IP key.
        AppHolder.getApplication().getSharedPreferences("SP_NETWORK", 0).edit().putInt("SP_NETWORK_ID", networkId).putString("SP_LAST_DVR_IP", ip).apply();
    }

    /**
     * Uses the SSID and password that checkDevice filled in, so it is meaningful only after a
     * successful check.
     */
    public static void startDeviceSession() {
        DeviceManager.saveWifiInfo(CameraClient.getCode(), wifiSsid, wifiPassword);
    }

    /**
     * Synchronized so state changes and their notifications are not interleaved between the check
     * thread and handler callbacks.
     */
    public static synchronized void setState(DeviceManager.ConnectionState connectionState) {
        Log.d("DeviceKit", "setState:" + connectionState);
        state = connectionState;
        DeviceManager.notifyState(connectionState);
    }

    private static synchronized void startWifiTimeout() {
        // Cancelling first keeps at most one timeout pending. If nothing cancels it within 20 s
        // (reaching the saved network or disconnect), the attempt is abandoned with a disconnect.
        cancelWifiTimeout();
        wifiTimeoutTask = new Runnable() {
            @Override
            public void run() {
                DeviceManager.appendLog(getStringRes(R.string.auto_connect_wifi_timeout));
                DeviceManager.appendSendLog(getStringRes(R.string.wifi_outof_range));
                disconnect();
            }
        };
        mainHandler.postDelayed(wifiTimeoutTask, 20000L);
    }

    private static synchronized void startDelayDisconnect(long delayMillis) {
        // Restarting cancels any earlier delayed disconnect, so only the latest delay counts.
        cancelDelayDisconnect();
        Log.d("DeviceKit", "startDelayDisConnect");
        delayDisconnectTask = new Runnable() {
            @Override
            public void run() {
                Log.d("DeviceKit", "startDelayDisConnect timeout, Now disconnect");
                disconnect();
            }
        };
        mainHandler.postDelayed(delayDisconnectTask, delayMillis);
    }

    private static void startNetBridge() {
        // Does nothing if a bridge is already running; stopNetBridge nulls the field so a later
        // check can start a fresh one.
        if (netBridge == null) {
            netBridge = new SocketListener();
            netBridge.start();
        }
    }

    /**
     * Creates a new monitor on each call. releaseWifiMonitor, called from disconnect, stops it.
     */
    private static void registerWifiListener() {
        wifiMonitor = WifiStateMonitor.create();
        // Loss and connect events both go to onWifiConnectivityChanged, turning Wi-Fi off
        // disconnects at once with no grace period, and turning it on is only logged.
        wifiMonitor.addListener(new WifiStateMonitor.WifiStateListener() {
            @Override
            public void onDisconnected() {
                Log.d("DeviceKit", "onWiFiDisconnected");
                onWifiConnectivityChanged();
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
                onWifiConnectivityChanged();
            }
        });
        wifiMonitor.start();
    }

    private static synchronized void cancelWifiTimeout() {
        // Does nothing when no timeout is pending, so disconnect can call it unconditionally.
        if (wifiTimeoutTask != null) {
            mainHandler.removeCallbacks(wifiTimeoutTask);
            wifiTimeoutTask = null;
        }
    }

    private static synchronized void cancelDelayDisconnect() {
        if (delayDisconnectTask != null) {
            Log.d("DeviceKit", "stopDelayDisConnect");
            mainHandler.removeCallbacks(delayDisconnectTask);
            delayDisconnectTask = null;
        }
    }

    private static void stopNetBridge() {
        // Nulling the field after stopping lets startNetBridge create a new listener next session.
        if (netBridge != null) {
            netBridge.stopListening();
            netBridge = null;
        }
    }

    private static void releaseWifiMonitor() {
        // Nulled so that registerWifiListener always builds a fresh monitor for the next connect.
        if (wifiMonitor != null) {
            wifiMonitor.stop();
            wifiMonitor = null;
        }
    }

    private static void applyListSetting(SettingsSnapshot snapshot, String key, String value, String... params) {
        // The allowed values serve as both ids and display texts. For example, params ("workmode",
        // recMode, "type", "MEDIAMODE") become the map {workmode=recMode, type=MEDIAMODE} for the
        // capability query.
        List<String> list = fetchOptionList(params);
        snapshot.addWrapper(ItemWrapper.fromIdsAndTexts(key, value, list, list));
    }

    private static void applyOptionSetting(SettingsSnapshot snapshot, String key, String value, String... params) {
        // Same as applyListSetting but queries common parameters, so no work mode is passed.
        List<String> list = fetchOptionListAlt(params);
        snapshot.addWrapper(ItemWrapper.fromIdsAndTexts(key, value, list, list));
    }

    // Builds a map from alternating key/value arguments; an odd count yields an empty map.
    private static HashMap<String, String> toParamMap(String... keyValues) {
        HashMap<String, String> hashMap = new HashMap<>();
        if (keyValues.length % 2 != 1) {
            int i = 0;
            // Example: ("type", "AUDIO") gives {type=AUDIO}. A repeated key keeps the later value.
            while (i < keyValues.length) {
                hashMap.put(keyValues[i], keyValues[i + 1]);
                i += 2;
            }
        }
        return hashMap;
    }

    private static synchronized void checkDevice() {
        // The check-and-set happens under the class lock, so simultaneous callers start only one
        // thread.
        if (checkThread != null) {
            return;
        }
        DeviceManager.appendLog(getStringRes(R.string.checking_device));
        checkThread = new Thread() {
            @Override
            public void run() {
                // Every CameraApi call here blocks this thread. Registration must succeed before
                // anything else is asked.
                HisnetResponse registerClient = CameraApi.registerClient(ApiCallback.createSync());
                DeviceManager.appendLog(getStringRes(R.string.checking_command_result) + registerClient.code);
                if (!registerClient.isSuccess()) {
                    onApiCheckFailed();
                } else {
                    DeviceManager.appendLog(getStringRes(R.string.checking_command_ok));
                    DeviceInfoResponse deviceInfoResponse = CameraApi.getDeviceAttributes(ApiCallback.createFor(DeviceInfoResponse.class));
                    String str = deviceInfoResponse.softVersion;
                    deviceId = str;
                    // The device is accepted only if its soft version is non-empty and starts with
                    // "88" and its type equals "MKD"; otherwise it is treated like a failed check.
                    // The soft version is also kept as deviceId.
                    if (TextUtils.isEmpty(str) || !deviceId.startsWith("88") || TextUtils.isEmpty(deviceInfoResponse.type) || !deviceInfoResponse.type.equals("MKD")) {
                        DeviceManager.appendSendLog(getStringRes(R.string.dvr_auth_failed));
                        onApiCheckFailed();
                    } else {
                        startNetBridge();
                        WorkModeResponse workModeResponse = CameraApi.getWorkState(ApiCallback.createFor(WorkModeResponse.class));
                        // Any value other than "true", null included, counts as not running.
                        recordingFlag = "true".equals(workModeResponse.running) ? 1 : 0;
                        recMode = workModeResponse.workMode;
                        // The phone's current SSID is preferred, and the device-reported SSID is
                        // used only when that is empty. The password always comes from the device.
                        DeviceKit.wifiSsid = WifiUtils.getInstance().getSafeSsid();
                        WifiResponse wifiResponse = CameraApi.getWifiInfo(ApiCallback.createFor(WifiResponse.class));
                        if (TextUtils.isEmpty(wifiSsid)) {
                            wifiSsid = wifiResponse.ssid;
                        }
                        wifiPassword = wifiResponse.key;
                        noPassword = TextUtils.isEmpty(wifiPassword);
                        CameraNumResponse cameraNumResponse = CameraApi.getCameraCount(ApiCallback.createFor(CameraNumResponse.class));
                        // The camera count is stored in cameraCount. A non-numeric value falls
                        // back to 1.
                        try {
                            cameraCount = Integer.parseInt(cameraNumResponse.cameraNum);
                        } catch (Exception e) {
                            e.printStackTrace();
                            cameraCount = 1;
                        }
                        PreviewCamResponse previewCamResponse = CameraApi.getPreviewCameraId(ApiCallback.createFor(PreviewCamResponse.class));
                        // The channel query needs the preview camera id, so it runs only after
                        // that lookup succeeds.
                        if (previewCamResponse.isSuccess()) {
                            previewCameraId = previewCamResponse.previewCamId;
                            CameraChannelResponse cameraChannelResponse = CameraApi.getCameraChannels(previewCameraId, ApiCallback.createFor(CameraChannelResponse.class));
                            if (cameraChannelResponse.isSuccess()) {
                                streamId = cameraChannelResponse.channel;
                            }
                        }
                        CapabilityResponse capabilityResponse = CameraApi.getDirCapability(ApiCallback.createFor(CapabilityResponse.class));
                        if (capabilityResponse.isSuccess()) {
                            intelligentVoiceOptions = capabilityResponse.capabilities;
                        }
                        // The reply is not inspected, so a failed time sync does not stop the
                        // connection.
                        CameraApi.setSystemTime(ApiCallback.createSync());
                        // Settings are filled before onApiCheckSucceeded, so they are ready by the
                        // time CONNECTED is announced.
                        configureSettings();
                        onApiCheckSucceeded();
                    }
                }
                // Cleared after either outcome so a later refreshDeviceIp can start a new check.
                checkThread = null;
            }

        };
        checkThread.start();
    }

    private static void checkWifi() {
        DeviceManager.logSystemInfo();
        DeviceManager.appendLog(getStringRes(R.string.checking_wifi));
        // No Wi-Fi means the saved device network is tried. An existing connection goes straight
        // to IP resolution and the device check.
        if (!WifiUtils.getInstance().isWifiConnected()) {
            DeviceManager.appendLog(getStringRes(R.string.wifi_status_disconnected));
            connectSavedWifi();
        } else {
            DeviceManager.appendLog(getStringRes(R.string.wifi_status_connected));
            refreshDeviceIp();
        }
    }

    public static void connect() {
        // The monitor is registered before checkWifi, so the connect event caused by
        // connectSavedWifi reaches onWifiConnectivityChanged.
        setState(DeviceManager.ConnectionState.CONNECTING);
        registerWifiListener();
        checkWifi();
    }

    private static void connectSavedWifi() {
        DeviceManager.appendLog(getStringRes(R.string.try_connecting_saved_wifi));
        DeviceManager.isAdvanceConnect();
        Log.d("DeviceKit", "connectSavedWifi");
        cancelWifiTimeout();
        int networkId = getSavedNetworkId();
        savedNetworkId = networkId;
        // Only ids above 0 count as a saved network; -1 from getSavedNetworkId (and 0) end in
        // disconnect.
        if (networkId > 0) {
            DeviceManager.appendLog(getStringRes(R.string.saved_wifi_ssid) + WifiUtils.getInstance().getSsidByNetworkId(savedNetworkId));
            WifiUtils.getInstance().disconnectWifi();
            try {
                // Sleeps the calling thread for 100 ms after dropping the current Wi-Fi.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The timeout starts before the network is enabled so it covers the whole attempt. A
            // successful enable only means the request was accepted; the handshake continues from
            // the connect event.
            startWifiTimeout();
            if (WifiUtils.getInstance().enableWifiNetwork(savedNetworkId)) {
                DeviceManager.appendLog(getStringRes(R.string.connecting_to_saved_wifi_start));
                return;
            } else {
                DeviceManager.appendLog(getStringRes(R.string.connecting_to_saved_wifi_failed));
                disconnect();
                return;
            }
        }
        DeviceManager.appendLog(getStringRes(R.string.no_saved_wifi));
        DeviceManager.appendSendLog(getStringRes(R.string.connect_dvr_wifi_first));
        disconnect();
    }

    public static void disconnect() {
        // Called from timeout runnables, the check thread and Wi-Fi callbacks. Each step is a
        // no-op or idempotent when its resource is already gone.
        DeviceManager.appendLog(getStringRes(R.string.disconnecting_dvr));
        WifiUtils.getInstance().unlockWifiNetwork("disConnect");
        DeviceManager.getInstance().notifyDisconnecting();
        stopNetBridge();
        try {
            // Thrown only to log the call stack of the disconnect
            throw new RuntimeException("disConnect trace");
        } catch (Exception e) {
            e.printStackTrace();
            // The throw is unconditional, so this catch body is the teardown that always runs.
            releaseWifiMonitor();
            cancelWifiTimeout();
            cancelDelayDisconnect();
            CameraApi.unregisterClient(ApiCallback.createDefault());
            disableSavedWifi();
            // Only a live or pending session moves to DISCONNECTED, so repeated calls do not
            // re-announce the state, though notifyDisconnected still fires each time.
            if (isConnected() || isConnecting()) {
                setState(DeviceManager.ConnectionState.DISCONNECTED);
            }
            WifiUtils.getInstance().unbindWifiNetwork("disConnect");
            DeviceManager.getInstance().notifyDisconnected();
        }
    }

    private static void disableSavedWifi() {
        // The saved network is disabled only when DeviceManager reports an advance connect.
        if (!DeviceManager.isAdvanceConnect()) {
            Log.d("DeviceKit", "disableSavedWifi: Not Advacne connect, stop now");
            return;
        }
        // getSavedNetworkId may itself clear the stored id here if the network is no longer
        // configured.
        int networkId = getSavedNetworkId();
        if (networkId > 0) {
            WifiUtils.getInstance().disconnectWifi();
            if (!WifiUtils.getInstance().disableWifiNetwork(networkId)) {
                // A failed disable is only reported through a local broadcast for listeners in the
                // app.
                LocalBroadcastManager.getInstance(AppHolder.getApplication()).sendBroadcast(new Intent("com.quarero.carnet.ACTION_DR_DISABLE_SSID_FAILED"));
            }
        }
    }

    private static void configureSettings() {
        // A fresh WorkModeSettings per check, so options from a previous device do not carry over.
        // Calls to this method block, since they run on the check thread.
        WorkModeSettings settings = new WorkModeSettings();
        workModeSettings = settings;
        settings.videoResolution = fetchStringParam("workmode", recMode, "type", "MEDIAMODE");
        applyListSetting(workModeSettings.snapshot, "MEDIAMODE", "video_resolution", "workmode", recMode, "type", "MEDIAMODE");
        workModeSettings.videoCodec = fetchStringParam("workmode", recMode, "type", "ENC_PAYLOAD_TYPE");
        applyListSetting(workModeSettings.snapshot, "ENC_PAYLOAD_TYPE", "video_codec", "workmode", recMode, "type", "ENC_PAYLOAD_TYPE");
        // Audio, flip and voice only get a current value. The other settings also get an option
        // list added to the snapshot.
        workModeSettings.soundIndicator = fetchStringParamAlt("type", "AUDIO");
        workModeSettings.flip = fetchStringParam("workmode", recMode, "type", "FLIP");
        workModeSettings.voice = fetchStringParamAlt("type", "INTELLIGENT_VOICE");
        workModeSettings.loopingVideo = fetchStringParam("workmode", recMode, "type", "REC_SPLIT_TIME");
        applyListSetting(workModeSettings.snapshot, "REC_SPLIT_TIME", "looping_video", "workmode", recMode, "type", "REC_SPLIT_TIME");
        workModeSettings.screenOff = fetchStringParamAlt("type", "SCREEN_DORMANT");
        applyOptionSetting(workModeSettings.snapshot, "SCREEN_DORMANT", "screen_off", "type", "SCREEN_DORMANT");
        workModeSettings.gsensor = fetchStringParamAlt("type", "GSR_SENSITIVITY");
        applyOptionSetting(workModeSettings.snapshot, "GSR_SENSITIVITY", "gsensor", "type", "GSR_SENSITIVITY");
        workModeSettings.timelapse = fetchStringParamAlt("type", "LAPSE_REC_TIME");
        applyOptionSetting(workModeSettings.snapshot, "LAPSE_REC_TIME", "timelapse", "type", "LAPSE_REC_TIME");
        workModeSettings.moviePark = fetchStringParamAlt("type", "GSR_PARKING");
        applyOptionSetting(workModeSettings.snapshot, "GSR_PARKING", "movie_park", "type", "GSR_PARKING");
        settingsStatus = DeviceManager.SettingsStatus.SETTINGS_STATUS_DONE;
    }

    private static List<String> fetchOptionList(String... params) {
        // Per-mode camera parameters, keyed by the map built from params.
        return CameraApi.getCameraParamCapability(ApiCallback.createFor(CapabilityResponse.class), toParamMap(params)).capabilities;
    }

    private static List<String> fetchOptionListAlt(String... params) {
        // Common device parameters, not tied to a work mode.
        return CameraApi.getCommParamCapability(ApiCallback.createFor(CapabilityResponse.class), toParamMap(params)).capabilities;
    }

    private static String fetchStringParam(String... params) {
        return CameraApi.getCameraParams(ApiCallback.createFor(ValueResponse.class), toParamMap(params)).value;
    }

    private static String fetchStringParamAlt(String... params) {
        return CameraApi.getCommParams(ApiCallback.createFor(ValueResponse.class), toParamMap(params)).value;
    }

    public static String buildRtspUrl() {
        return "rtsp://" + deviceIp + ":554/livestream/" + streamId;
    }

    private static String getStringRes(int resId) {
        return AppHolder.getApplication().getString(resId);
    }

    private static String getFormattedString(int resId, Object... args) {
        // The args fill the format placeholders of the string resource.
        return AppHolder.getApplication().getString(resId, args);
    }

    public static void initHandler() {
        // Must run before any timer is scheduled, on a thread that has a Looper.
        mainHandler = new Handler();
    }
}
