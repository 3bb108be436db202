/*
 * Drives the Wi-Fi connection to a dash camera and keeps its connection state and last-read
 * settings in static fields that the app reads. connect() sets CONNECTING and starts a Wi-Fi
 * listener. It then either checks the current network's DHCP address or rejoins the saved network
 * under a 20000 ms timeout. A worker thread then reads the device id, clock, Wi-Fi config and
 * settings through RequestApi; on success it picks the stream protocol, saves the network, sets
 * CONNECTED and starts a status socket. Check failures, Wi-Fi loss and timeouts end in
 * disconnect(), which tears this down. Every timer is posted on the Handler from initHandler(), so
 * that must run before connecting.
 */
package com.quarero.app.device.request;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.helper.AppHolder;
import app.helper.WifiStateMonitor;
import app.helper.WifiUtils;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.command.response.BatchStatusResponse;
import com.quarero.app.common.command.response.BaseResponse;
import com.quarero.app.common.command.response.ItemListResponse;
import com.quarero.app.common.command.response.MovieSizeResponse;
import com.quarero.app.common.command.response.StringResponse;
import com.quarero.app.common.command.response.WifiConfigResponse;
import com.quarero.app.common.http2.ErrorHandler;
import com.quarero.app.common.http2.ResultCallback;
import com.quarero.app.common.http2.SocketListener;
import com.quarero.app.common.setting.config.ItemWrapper;
import com.quarero.app.common.storage.CameraClient;
import com.quarero.app.common.storage.DeviceManager.ConnectionState;
import com.quarero.app.common.storage.DeviceManager.SettingsStatus;
import com.quarero.mkd.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import static com.quarero.app.common.storage.DeviceManager.appendLog;

public class DeviceManager {
    private static final String LOG_TAG = "DeviceKit";

    /**
     * loadDeviceSettings fills loopingVideo, parkGuardTime, moviePark, soundIndicator, gsensor,
     * streamAltUrl, videoResolution, voice and flip from the status reply. Until a check has
     * loaded them they are null, and disconnect does not clear them, so they keep the last
     * device's values.
     */
    public static String loopingVideo;
    public static String parkGuardTime;
    /**
     * This is set from the id reply's text on each check. The check only goes on when it starts
     * with "88", unless testMode is on.
     */
    public static String deviceId;
    public static String moviePark;
    public static String soundIndicator;
    public static String gsensor;
    public static String streamAltUrl;
    /**
     * checkDvrIp overwrites this on each connect with the DHCP-reported address. Every URL below
     * is built from it at call time.
     */
    public static String dvrIp = "192.168.1.254";

    /**
     * startDeviceCheck resets this to ING before fetching, and it ends as DONE or ERROR.
     */
    public static SettingsStatus settingsStatus = SettingsStatus.SETTINGS_STATUS_ING;

    /**
     * This is reset to false each time the status reply loads successfully.
     */
    public static boolean settingsStale;
    /**
     * This is replaced on every check, even when the reply is not OK. After a full load it also
     * carries the device config, with the video_resolution item added.
     */
    public static BatchStatusResponse deviceSettings;

    /**
     * These are the ids that nextChannel cycles through. When the device reports a non-empty
     * dual_cam list, that list replaces them.
     */
    private static String[] channelIds = {"0", "1", "2", "3", "4", "5"};
    /**
     * This is the index of the channel returned last, not the next one, because nextChannel
     * advances before reading.
     */
    private static int channelIndex = 0;

    /**
     * isSdCardReady treats only the value 1 as ready; any other value, 0 included, means not
     * ready.
     */
    public static int sdCardStatus;

    /**
     * -1 matches none of the MODE constants, so all three mode checks return false
     * until it is set.
     */
    public static int mode = -1;

    public static String flip;

    public static String videoResolution;

    public static String voice;

    public static final int MODE_PHOTO = 0;
    public static final int MODE_RECORD = 1;
    public static final int MODE_PLAYBACK = 2;

    public static boolean isRecordMode() {
        return mode == MODE_RECORD;
    }

    public static boolean isPhotoMode() {
        return mode == MODE_PHOTO;
    }

    public static boolean isPlaybackMode() {
        return mode == MODE_PLAYBACK;
    }

    /**
     * Reads the flag that probeStreamProtocol stores. When nothing is stored yet it answers true,
     * so RTSP is assumed until a probe has run.
     */
    public static boolean isRtspStream() {
        return AppHolder.getApplication().getSharedPreferences(CameraClient.getCode(), Context.MODE_PRIVATE)
                .getBoolean("is_rtsp_stream", true);
    }

    public static boolean isRecording() {
        return recordingFlag > 0;
    }

    /**
     * Stores the flag and returns the state that results from it. For example, 1 gives true and 0
     * or a negative value gives false.
     */
    public static boolean updateRecording(int flag) {
        recordingFlag = flag;
        return isRecording();
    }

    static {
        new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
    }

    /**
     * The check fills this from the recording-state reply, and startRecording sets it to 1 after a
     * successful start. Any positive value counts as recording.
     */
    public static int recordingFlag = 0;

    /**
     * This is written only through setState, so every change reaches the hub. It starts as IDLE,
     * and disconnect leaves IDLE unchanged.
     */
    private static ConnectionState connectionState = ConnectionState.IDLE;
    private static SocketListener statusMonitor;
    private static WifiStateMonitor wifiListener;
    /**
     * This is non-null from the moment connectSavedWifi arms the timeout until it is cancelled.
     * onWifiChanged reads that as "waiting for the saved network".
     */
    private static Runnable wifiTimeoutTask;
    /**
     * This is the pending grace-period disconnect that runs after Wi-Fi drops while CONNECTED.
     */
    private static Runnable delayDisconnectTask;

    /**
     * When true, the check accepts any id reply and any id, so deviceId may be null afterwards.
     */
    public static boolean testMode = false;

    /**
     * The device counts as reachable here if a TCP connection to port 554 on dvrIp opens within
     * 5000 ms. Nothing is sent over it.
     */
    private static boolean isRtspPortOpen() {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(dvrIp, 554), 5000);
            socket.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any HTTP status counts as success, a 404 included, because getResponseCode returns a code
     * for any response and throws only when none can be read.
     */
    private static boolean pingHttp() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(getHttpUrl()).openConnection();
            connection.setConnectTimeout(5000);
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Tries the preferred stream protocol first, falls back to the other one and remembers which answered
    private static boolean probeStreamProtocol() {
        SharedPreferences prefs = AppHolder.getApplication().getSharedPreferences(CameraClient.getCode(), Context.MODE_PRIVATE);
        boolean isRtspStream = prefs.getBoolean("is_rtsp_stream", true);

        // Example: the stored flag is true, port 554 is closed and HTTP answers, so the flag
        // becomes false and is saved. If neither protocol answers, false is returned and the
        // stored flag is left as it was.
        if (isRtspStream) {
            if (!isRtspPortOpen()) {
                if (!pingHttp()) {
                    return false;
                } else {
                    isRtspStream = false;
                }
            }
        } else {
            if (!pingHttp()) {
                if (!isRtspPortOpen()) {
                    return false;
                } else {
                    isRtspStream = true;
                }
            }
        }
        prefs.edit().putBoolean("is_rtsp_stream", isRtspStream).apply();
        return true;
    }

    public static boolean isSdCardReady() {
        return sdCardStatus == 1;
    }

    /**
     * This is non-null while a device check runs. startDeviceCheck ignores calls until the run
     * clears it at its end.
     */
    private static Thread checkThread;
    /**
     * -1 means no network is known. onWifiChanged compares the current network id against this to
     * tell the device's network apart from any other.
     */
    private static int savedNetworkId = -1;
    /**
     * The check fills wifiSsid and wifiPassword, and reportStatus passes them on.
     */
    public static String wifiSsid;
    public static String wifiPassword;

    /**
     * initHandler creates this on the calling thread's Looper. Both timers and the post in
     * onCheckApiSucceeded use it, so a null Handler here throws as soon as a timer starts.
     */
    private static Handler handler;

    private static final String SP_NETWORK = "SP_NETWORK";
    private static final String SP_NETWORK_ID = "SP_NETWORK_ID";
    public static final String SP_LAST_DVR_IP = "SP_LAST_DVR_IP";

    public static void initHandler() {
        handler = new Handler();
    }

    /**
     * The stored id is returned only while WifiUtils still reports it as configured. Otherwise
     * both the id and the last IP are wiped and -1 is returned.
     */
    public static int getSavedNetworkId() {
        SharedPreferences prefs = AppHolder.getApplication().getSharedPreferences(SP_NETWORK, Context.MODE_PRIVATE);
        int id = prefs.getInt(SP_NETWORK_ID, -1);
        if(WifiUtils.getInstance().isNetworkConfigured(id)) {
            return id;
        }
        saveNetwork(-1, null);
        return -1;
    }

    /**
     * This runs on the check thread. disconnect moves the state from CONNECTING to DISCONNECTED.
     */
    private static void onCheckApiFailed() {
        appendLog(getString(R.string.connecting_dvr_failed));
        Log.d(LOG_TAG, "onCheckAPIFailed");

        disconnect();
    }

    /**
     * Only the check thread calls this, so the blocking stream probe can run here. The state is
     * set CONNECTED before notifyConnected, so anything that reacts to it already sees
     * isConnected() true.
     */
    private static void onCheckApiSucceeded() {
        appendLog(Utils.getApp().getString(R.string.device_connected_successfully));
        Log.d(LOG_TAG, "onCheckAPISucceeded");

        probeStreamProtocol();
        saveNetworkId();
        setState(ConnectionState.CONNECTED);
        com.quarero.app.common.storage.DeviceManager.getInstance().notifyConnected();
        initStatusMonitor();

        SharedPreferences sp = AppHolder.getApplication().getSharedPreferences("net_bridge_novatek_wh", Context.MODE_PRIVATE);
        if(sp.getBoolean("enable_net_bridge", false)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000);
        }
    }

    private static void onWifiChanged() {
        if(WifiUtils.getInstance().isWifiConnected()) {
            appendLog(getString(R.string.wifi_changed_connected));
            // This compares network ids, not SSID text.
            boolean rightSsid = savedNetworkId == WifiUtils.getInstance().getNetworkId();
            if(isConnected()) {
                // When already connected, a different network means the device's network is gone.
                // The same network means an earlier drop came back within the grace period, so the
                // pending disconnect is cancelled.
                if(!rightSsid) {
                    Log.d(LOG_TAG, "This is from Wi-Fi reconnect, but the SSID is changed, so disconnect NOW!");
                    disconnect();
                } else {
                    Log.d(LOG_TAG, "Wifi is connect NOW, try remove delay disable action");
                    cancelDelayDisconnect();
                }
                return;
            }
            Log.d(LOG_TAG, "onWifiConnectivityChanged>> Connected: true");

            boolean timeout = hasWifiTimeout();
            appendLog(getStringFormat(R.string.wifi_changed_connected_ext, rightSsid, timeout));
            // The IP check only proceeds when the saved network comes up while connectSavedWifi's
            // timeout is still pending. A connection to another network, or one outside that
            // window, is only logged.
            if(rightSsid && timeout) {
                appendLog(getString(R.string.wifi_changed_connected_connecting));
                Log.d(LOG_TAG, "onWifiConnectivityChanged>> Connected: true >> Check IP");
                // The timeout is cancelled first so it cannot fire and disconnect while the device
                // check is running.
                cancelWifiTimeout();
                Log.d(LOG_TAG, "onWifiConnectivityChanged>> Connected: true >> Check IP: Succeed");
                checkDvrIp();
            }
        } else {
            appendLog(getString(R.string.wifi_changed_disconnected));
            // Wi-Fi Disconnected
            Log.d(LOG_TAG, "onWifiConnectivityChanged>> Connected: false");
            // A pending timeout means connectSavedWifi is switching networks itself, so a drop
            // during that window is expected and ignored.
            if(!hasWifiTimeout()) {
                Log.d(LOG_TAG, "onWifiConnectivityChanged>> Connected: false >> disConnect");
                if (isConnected()) {
                    // A connected session gets 10000 ms for Wi-Fi to return. If the same network
                    // comes back, the connected branch above cancels this.
                    startDelayDisconnect(10000);
                } else {
                    disconnect();
                }
            }
        }
    }

    private static void checkDvrIp() {
        // The hub logs the fixed default address, while dvrIp follows DHCP and falls
        // back to that default when DHCP gives none.
        com.quarero.app.common.storage.DeviceManager.logConnectInfo("192.168.1.254");
        String ip = WifiUtils.getInstance().getDhcpIp();
        if(ip == null) {
            ip = "192.168.1.254";
        }
        DeviceManager.dvrIp = ip;
        appendLog(getString(R.string.dvr_current_ip) + DeviceManager.dvrIp);
        // A mismatch is only logged, and the check still runs against the DHCP address.
        if(!DeviceManager.dvrIp.equals("192.168.1.254")) {
            appendLog(getString(R.string.ip_not_mtched));
        }
        // The device check starts from the callback given to lockWifiNetwork rather than directly
        // here.
        WifiUtils.getInstance().lockWifiNetwork(new Runnable() {
            @Override
            public void run() {
                startDeviceCheck();
            }
        });
    }

    /**
     * Copies entries of the status reply, looked up by numeric key, into the static fields.
     * Nothing happens until a reply has been stored.
     */
    private static void loadDeviceSettings() {
        BatchStatusResponse settings = DeviceManager.deviceSettings;
        if(settings == null) {
            return;
        }
        DeviceManager.soundIndicator = settings.statuses.get(2007);
        String locale = settings.statuses.get(2012);
        DeviceManager.videoResolution = settings.statuses.get(2002);
        String cardStatus = settings.statuses.get(1002);
        String encryptStatus = settings.statuses.get(2004);
        String volume = settings.statuses.get(2008);
        DeviceManager.gsensor = settings.statuses.get(2011);
        DeviceManager.streamAltUrl = settings.statuses.get(2011);
        DeviceManager.loopingVideo = settings.statuses.get(2003);
        DeviceManager.moviePark = settings.statuses.get(3038);
        String impact = settings.statuses.get(2006);
        String autoRecordingDuration = settings.statuses.get(3040);
        DeviceManager.parkGuardTime = settings.statuses.get(3041);
        DeviceManager.voice = settings.statuses.get(3043);
        DeviceManager.flip = settings.statuses.get(3044);
    }

    /**
     * The current network id is kept in memory and stored with dvrIp in preferences.
     * connectSavedWifi can then rejoin it, and onWifiChanged can recognise it.
     */
    public static void saveNetworkId() {
        savedNetworkId = WifiUtils.getInstance().getNetworkId();
        saveNetwork(savedNetworkId, dvrIp);
    }

    public static void saveNetwork(int networkId, String ip) {
        AppHolder.getApplication().getSharedPreferences(SP_NETWORK, Context.MODE_PRIVATE).edit()
                .putInt(SP_NETWORK_ID, networkId)
                .putString(SP_LAST_DVR_IP, ip)
                .apply();
    }

    /**
     * Passes the SSID and password from the last check to the hub under the current CameraClient
     * code. Before any check both are null.
     */
    public static void reportStatus() {
        com.quarero.app.common.storage.DeviceManager.saveWifiInfo(CameraClient.getCode(), wifiSsid, wifiPassword);
    }

    /**
     * The SD card is checked first. A status value of 0 or below aborts with error -2001 and shows
     * error -100. A successful start sets recordingFlag to 1 before the caller's onSuccess runs.
     */
    public static void startRecording(final ResultCallback<BaseResponse> callback) {
        RequestApi.getSdCardStatus(new ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response) {
                if(response.value <= 0) {
                    ErrorHandler.showError(-100);
                    callback.onError(-2001, Utils.getApp().getString(R.string.failed_to_start_recording));
                    return;
                }
                RequestApi.startRecording(new ResultCallback<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        updateRecording(1);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(int code, String text) {
                        callback.onError(code, text);
                    }
                });
            }

            @Override
            public void onError(int code, String text) {
                // If the card query itself fails, the start command is still sent, and the
                // caller's callback receives that reply directly.
                RequestApi.startRecording(callback);
                Log.d(LOG_TAG, "GetSdCardStatus Failed:" + text);
            }
        });
    }

    /**
     * At most one listener runs per connection, and every command id it receives goes to
     * ErrorHandler.showError. stopStatusMonitor nulls it so the next connection starts a fresh
     * one.
     */
    private static void initStatusMonitor() {
        if(statusMonitor == null) {
            statusMonitor = new SocketListener(new SocketListener.CommandListener() {
                @Override
                public void onCommand(int commandId) {
                    ErrorHandler.showError(commandId);
                }
            });
            statusMonitor.startListening();
        }
    }

    /**
     * Each connect() builds a new monitor. Wi-Fi being switched off disconnects at once. Connect
     * and disconnect events both go through onWifiChanged, which reads the current Wi-Fi state
     * itself.
     */
    private static void initWifiListener() {
            wifiListener = WifiStateMonitor.create();
            wifiListener.addListener(new WifiStateMonitor.WifiStateListener() {

            @Override
            public void onWifiEnabled() {
                Log.d(LOG_TAG, "onWifiEnable");
            }
            @Override
            public void onWifiDisabled() {
                Log.d(LOG_TAG, "onWiFiDisable");
                disconnect();
            }
            @Override
            public void onConnected() {
                Log.d(LOG_TAG, "onWiFiConnected");
                onWifiChanged();
            }
            @Override
            public void onDisconnected() {
                Log.d(LOG_TAG, "onWiFiDisconnected");
                onWifiChanged();

            }
        });
        wifiListener.start();
    }

    /**
     * The earlier timeout is removed first, so at most one is pending. After 20000 ms without the
     * saved network this logs and disconnects. disconnect's cancelWifiTimeout then nulls the
     * field, so hasWifiTimeout turns false.
     */
    private synchronized static void startWifiTimeout() {
        cancelWifiTimeout();
        wifiTimeoutTask = new Runnable() {
            @Override
            public void run() {
                appendLog(DeviceManager.getString(R.string.auto_connect_wifi_timeout));
                com.quarero.app.common.storage.DeviceManager.appendSendLog(getString(R.string.wifi_outof_range));
                disconnect();
            }
        };
        handler.postDelayed(wifiTimeoutTask, 20000);
    }

    private synchronized static void cancelWifiTimeout() {
        if(wifiTimeoutTask != null) {
            handler.removeCallbacks(wifiTimeoutTask);
            wifiTimeoutTask = null;
        }
    }

    private synchronized static boolean hasWifiTimeout() {
        return wifiTimeoutTask != null;
    }

    /**
     * Any earlier grace timer is replaced. When this one fires, disconnect's cancelDelayDisconnect
     * nulls the field again.
     */
    private synchronized static void startDelayDisconnect(long delay) {
        cancelDelayDisconnect();
        Log.d(LOG_TAG, "startDelayDisConnect");
        delayDisconnectTask = new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "startDelayDisConnect timeout, Now disconnect");
                disconnect();
            }
        };
        handler.postDelayed(delayDisconnectTask, delay);
    }

    private synchronized static void cancelDelayDisconnect() {
        if(delayDisconnectTask != null) {
            Log.d(LOG_TAG, "stopDelayDisConnect");

            handler.removeCallbacks(delayDisconnectTask);
            delayDisconnectTask = null;
        }
    }

    private static void stopStatusMonitor() {
        if(statusMonitor != null) {
            statusMonitor.stopListening();
            statusMonitor = null;
        }
    }

    private static void stopWifiListener() {
        if(wifiListener != null) {
            wifiListener.stop();
            wifiListener = null;
        }
    }

    /**
     * An empty list keeps the previous ids, so channelIds is never emptied and the modulo in
     * nextChannel never divides by zero. channelIndex is kept, and nextChannel's modulo brings it
     * back into range.
     */
    private static void setChannels(List<String> channels) {
        if(channels.size() == 0) {
            return;
        }
        channelIds = channels.toArray(new String[channels.size()]);
    }

    /**
     * Being synchronized, together with the checkThread guard, lets only one check run at a time.
     * The work runs on a new thread because each RequestApi call in it returns its reply directly.
     */
    private synchronized static void startDeviceCheck() {
        if( checkThread != null) {
            return;
        }
        if(testMode) {
            appendLog(Utils.getApp().getString(R.string.currently_in_test_connection_mode));
        }
        appendLog(getString(R.string.checking_device));

        checkThread = new Thread() {
            @Override
            public void run() {
                StringResponse state = RequestApi.getDeviceId(ResultCallback.forClass(StringResponse.class));
                appendLog(Utils.getApp().getString(R.string.whether_the_current_connection_is_recorder_wifi) + ": "
                    + Utils.getApp().getString(state.hasResult() ? R.string.is_dvr_yes : R.string.is_dvr_no));
                appendLog(getString(R.string.checking_command_result) + state.status);

                // By precedence this reads as (has a result and is OK) or testMode, so in test
                // mode the reply is not looked at.
                if(state.hasResult() && state.isOk()
                        || testMode) {
                    appendLog(getString(R.string.checking_command_ok));
                    deviceId = state.text;

                    // Example: the id "88A1" passes, while "77A1" or a null id takes the
                    // auth-failed branch. testMode skips this test as well.
                    if(deviceId != null && deviceId.startsWith("88")
                            || testMode) {

                        BaseResponse value = RequestApi.getRecordingState(ResultCallback.newSync());
                        recordingFlag = value.value;

                        // The device clock is set from the phone's date and then its time, and the
                        // replies are not checked.
                        RequestApi.setDate(ResultCallback.newSync());
                        RequestApi.setTime(ResultCallback.newSync());

                        wifiSsid = WifiUtils.getInstance().getSafeSsid();

                        WifiConfigResponse config = RequestApi.getWifiConfig(ResultCallback.forClass(WifiConfigResponse.class));
                        // The phone's current SSID wins. The device's SSID is used only when the
                        // phone's comes back empty, while the password always comes from the
                        // device.
                        if (TextUtils.isEmpty(wifiSsid)) {
                            wifiSsid = config.ssid;
                        }
                        wifiPassword = config.passphrase;

                        settingsStatus = SettingsStatus.SETTINGS_STATUS_ING;
                        deviceSettings = RequestApi.getDeviceStatus(ResultCallback.forClass(BatchStatusResponse.class));
                        // Only an OK status reply leads on to the full settings and the feature
                        // list. Otherwise settingsStatus becomes ERROR, but the connection still
                        // goes ahead below.
                        if (deviceSettings.isOk()) {
                            loadDeviceSettings();
                            settingsStale = false;
                            ItemListResponse allSettings = RequestApi.getAllSettings(ResultCallback.forClass(ItemListResponse.class));
                            appendLog("3031" + Utils.getApp().getString(R.string.execution_results) + ": " + allSettings.isOk());
                            deviceSettings.config = allSettings.config;
                            // 从 config 中获取 dual_cam 的选项列表
                            List<String> channels = deviceSettings.config.listIds("dual_cam");
                            setChannels(channels);

                            MovieSizeResponse movieSizes = RequestApi.getFeatureList(ResultCallback.forClass(MovieSizeResponse.class));
                            appendLog("3030" + Utils.getApp().getString(R.string.execution_results) + ": " + movieSizes.isOk());

                            List<String> indexes = movieSizes.names;
                            // The video_resolution item is added only when the feature list has at
                            // least one name.
                            if (indexes != null && indexes.size() > 0) {
                                ItemWrapper item = ItemWrapper.fromIdsAndTexts(movieSizes.movieSizeKey, "video_resolution", movieSizes.indexes, movieSizes.names);
                                deviceSettings.config.addWrapper(item);
                            }
                            settingsStatus = SettingsStatus.SETTINGS_STATUS_DONE;
                        } else {
                            settingsStatus = SettingsStatus.SETTINGS_STATUS_ERROR;
                        }
                        // This runs on this worker thread, and the state becomes CONNECTED whether
                        // the settings loaded or not.
                        onCheckApiSucceeded();
                    } else {
                        com.quarero.app.common.storage.DeviceManager.appendSendLog(getString(R.string.dvr_auth_failed));
                        onCheckApiFailed();
                    }
                } else {
                    appendLog(Utils.getApp().getString(R.string.connection_returned_error_data) + " (" + state.status + "）");
                    // A missing result sends the restart hint to the hub's log. A result that is
                    // not OK sends the auth-failed message instead.
                    if(!state.hasResult()) {
                        com.quarero.app.common.storage.DeviceManager.appendSendLog(Utils.getApp().getString(R.string.returned_error_data_please_try_to_restart_the_recorder));
                    } else {
                        com.quarero.app.common.storage.DeviceManager.appendSendLog(getString(R.string.dvr_auth_failed));
                    }
                    onCheckApiFailed();
                }
                // This is cleared last, so a later startDeviceCheck can start a new thread.
                checkThread = null;
            }
        };
        checkThread.start();
    }

    /**
     * A Wi-Fi connection that is already up is used without checking which network it is; the
     * device-id check filters out wrong networks. Otherwise the saved network is rejoined.
     */
    private static void connectToDvr() {
        com.quarero.app.common.storage.DeviceManager.logSystemInfo();
        appendLog(getString(R.string.checking_wifi));
        if (WifiUtils.getInstance().isWifiConnected()) {
            appendLog(getString(R.string.wifi_status_connected));
            checkDvrIp();
        } else {
            appendLog(getString(R.string.wifi_status_disconnected));
            connectSavedWifi();
        }
    }

    /**
     * initHandler must already have run. The state becomes CONNECTING first, so a disconnect
     * during setup moves it to DISCONNECTED rather than leaving it as it was.
     */
    public static void connect() {
        setState(ConnectionState.CONNECTING);
        initWifiListener();
        connectToDvr();
    }

    /**
     * A saved id of 0 or below counts as none and disconnects. Otherwise the current network is
     * dropped and the caller's thread sleeps 100 ms. The 20000 ms timeout is armed before the
     * saved network is enabled, so onWifiChanged sees it pending when that network comes up.
     */
    private static void connectSavedWifi() {
        appendLog(getString(R.string.try_connecting_saved_wifi));
        com.quarero.app.common.storage.DeviceManager.isAdvanceConnect();
        Log.d(LOG_TAG, "connectSavedWifi");

        cancelWifiTimeout();
        savedNetworkId = getSavedNetworkId();
        if (savedNetworkId > 0) {
            appendLog(getString(R.string.saved_wifi_ssid) + WifiUtils.getInstance().getSsidByNetworkId(savedNetworkId));
            WifiUtils.getInstance().disconnectWifi();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            startWifiTimeout();
            if (WifiUtils.getInstance().enableWifiNetwork(savedNetworkId)) {
                appendLog(getString(R.string.connecting_to_saved_wifi_start));
            } else {
                appendLog(getString(R.string.connecting_to_saved_wifi_failed));
                disconnect();
            }
        } else {
            appendLog(getString(R.string.no_saved_wifi));
            com.quarero.app.common.storage.DeviceManager.appendSendLog(DeviceManager.getString(R.string.connect_dvr_wifi_first));
            disconnect();
        }
    }

    /**
     * This may be called in any state and more than once. notifyDisconnecting and
     * notifyDisconnected fire every time, but the state changes only from CONNECTED or CONNECTING;
     * from IDLE it stays IDLE.
     */
    public static void disconnect() {
        appendLog(getString(R.string.disconnecting_dvr));
        WifiUtils.getInstance().unbindWifiNetwork("disConnect");
        com.quarero.app.common.storage.DeviceManager.getInstance().notifyDisconnecting();

        stopStatusMonitor();
        // Prints the caller's stack trace
        try {
            throw new RuntimeException("disConnect trace");
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopWifiListener();
        // Removing both timers drops any queued timeout or grace-period disconnect, so neither
        // runs another disconnect after this one.
        cancelWifiTimeout();
        cancelDelayDisconnect();
        disableSavedWifi();
        if(isConnected() || isConnecting()) {
            setState(ConnectionState.DISCONNECTED);
        }
        WifiUtils.getInstance().unlockWifiNetwork("disConnect");
        com.quarero.app.common.storage.DeviceManager.getInstance().notifyDisconnected();
    }

    /**
     * This only acts in advance-connect mode. It drops the current Wi-Fi and disables the saved
     * network, and broadcasts the local failure action if disabling fails. getSavedNetworkId may
     * wipe a stale stored id along the way.
     */
    private static void disableSavedWifi() {
        if(!com.quarero.app.common.storage.DeviceManager.isAdvanceConnect()) {
            Log.d(LOG_TAG, "disableSavedWifi: Not Advacne connect, stop now");
            return;
        }

        int networkId = getSavedNetworkId();
        if(networkId > 0) {
            WifiUtils.getInstance().disconnectWifi();
            if(!WifiUtils.getInstance().disableWifiNetwork(networkId)) {
                Context context = AppHolder.getApplication();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.quarero.carnet.ACTION_DR_DISABLE_SSID_FAILED"));
            }
        }
    }

    public static boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public static boolean isConnecting() {
        return connectionState == ConnectionState.CONNECTING;
    }

    public static boolean isDisconnected() {
        return connectionState == ConnectionState.DISCONNECTED;
    }

    public static boolean isDisconnecting() {
        return connectionState == ConnectionState.DISCONNECTING;
    }

    /**
     * Every state change is also pushed to the hub.
     */
    public static synchronized void setState(ConnectionState state) {
        Log.d(LOG_TAG, "setState:" + state);
        connectionState = state;
        com.quarero.app.common.storage.DeviceManager.notifyState(state);
    }

    public static String getHttpUrl() {
        return "http://" + dvrIp + ":8192";
    }

    public static String getRtspUrl() {
        return "rtsp://" + dvrIp + "/xxxx.mov";
    }

    /**
     * This follows the stored protocol flag, so the result can change after the next
     * probeStreamProtocol.
     */
    public static String getStreamUrl() {
        return isRtspStream() ? getRtspUrl() : getHttpUrl();
    }

    /**
     * Example with six ids: an index of 0 becomes 1 and returns "1"; an index of 5 becomes 6 % 6 =
     * 0 and returns "0".
     */
    public static String nextChannel() {
        int index = channelIndex + 1;
        channelIndex = index % channelIds.length;
        return channelIds[channelIndex];
    }

    private static String getString(int resId) {
        return AppHolder.getApplication().getString(resId);
    }

    /**
     * The arguments are filled into the resource's format string; onWifiChanged passes its two
     * flags this way.
     */
    private static String getStringFormat(int resId, Object... formatArgs) {
        return AppHolder.getApplication().getString(resId, formatArgs);
    }


}
