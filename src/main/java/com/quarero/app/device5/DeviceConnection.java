/*
 * Drives a Wi-Fi connection to a dash camera as a chain of static steps, keeping all connection
 * state in static fields. connect marks the state CONNECTING and starts a Wi-Fi monitor. It then
 * either checks the current network or re-enables the saved one under a 20 s timeout. checkDvrIp
 * locks the network, and checkDevice runs the device handshake on a background thread. Success
 * saves the network, sets CONNECTED and starts a socket listener whose codes go to
 * StatusCodeHandler, while failure, timeout or lost Wi-Fi end in disconnect, which tears the same
 * resources down. initHandlerInstance must run before connect, because the timeout and
 * delayed-disconnect tasks are posted to its handler.
 */
package com.quarero.app.device5;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.device.net.DeviceCallback;
import com.quarero.app.common.device.net.SocketListener;
import com.quarero.app.common.device.net.StatusCodeHandler;
import com.quarero.app.common.devices.qz.device.beans.AllMenuSettingResponse;
import com.quarero.app.common.devices.qz.device.beans.DeviceResponse;
import com.quarero.app.common.devices.qz.device.beans.GetSsidResponse;
import com.quarero.app.common.devices.qz.device.beans.MenuItemResponse;
import com.quarero.app.common.devices.qz.device.beans.RecordStatusResponse;
import com.quarero.app.common.devices.qz.device.beans.SDInfoResponse;
import com.quarero.app.common.devices.qz.device.beans.VersionResponse;
import com.quarero.app.common.setting.config.ItemWrapper;
import com.quarero.app.common.setting.config.SettingsSnapshot;
import com.quarero.app.common.storage.CameraClient;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.mkd.R;

import app.helper.AppHolder;
import app.helper.WifiStateMonitor;
import app.helper.WifiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 连接行车记录仪状态类。
 */
public class DeviceConnection {
    /**
     * Tracks the settings fetch in checkDevice: set to ING before the device info request, then to
     * DONE or ERROR; the connection goes ahead in both final cases.
     */
    public static DeviceManager.SettingsStatus settingsStatus = DeviceManager.SettingsStatus.SETTINGS_STATUS_ING;

    //连接
    private static DeviceManager.ConnectionState connectionState = DeviceManager.ConnectionState.IDLE;
    /**
     * Created by initHandlerInstance; startConnectTimeout, startDelayDisconnect and
     * onCheckApiSucceeded all post to it, so it must exist before connect runs.
     */
    private static Handler handler;//主线程任务通知
    /**
     * Non-null while a connect timeout is scheduled; isConnectTimeoutPending reads that as "a
     * saved-network reconnect is still in progress".
     */
    private static Runnable connectTimeoutTask;//连接行车记录仪
    private static Runnable delayDisconnectTask;//断开行车记录仪
    /**
     * Non-null while a device check runs; checkDevice returns early when it is set, and the thread
     * sets it back to null as its last step.
     */
    private static Thread checkThread;//检查行车记录仪
    private static SocketListener monitor;//Socket连接状态监听
    private static WifiStateMonitor wifiListener;//Wifi连接状态监听

    //环境
    public static boolean testMode = false;
    public static String dvrVersion;//行车记录仪版本
    public static int recordStatus;//行车记录仪录像状态
    public static AllMenuSettingResponse menuSettings;
    public static String wifiPassword;
    public static String ssid;
    /**
     * Zero means the SD card is ready, as isSdCardReady reads it.
     */
    public static int diskStatus;//状态码
    /**
     * Filled by parseMenuStatus from the device info response, each as the decimal string of a
     * status value.
     */
    public static String moviePark, soundIndicator, timelapse, flip, voice;

    static {
        new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
    }

    public static boolean isSdCardReady() {
        return diskStatus == 0;
    }

    //网络
    private static int savedNetworkId = -1;// 行车记录仪连接网络ID
    /**
     * checkDvrIp replaces this with the DHCP server address, or resets it to this default when
     * none is reported; the RTSP URLs are built from it.
     */
    public static String dvrIp = "192.168.10.1";
    public static boolean useMainStream = true;//是否采用主流rtsp还是次流rtsp

    /**
     * new Handler() binds to the calling thread's Looper, so call this on a thread that has one,
     * before connect.
     */
    public static void initHandlerInstance() {
        handler = new Handler();
    }


    //-----------------------------------------------------------------------------------//
    //------------------------------------连接行车记录仪----------------------------------------//
    //-----------------------------------------------------------------------------------//

    /**
     * 连接行车记录仪。
     */
    public static void connect() {
        // The state is set before the Wi-Fi monitor is registered, so Wi-Fi callbacks already see
        // CONNECTING; checkWifiState then starts the actual steps.
        setState(DeviceManager.ConnectionState.CONNECTING);
        initHandler();
        checkWifiState();// 1.检查Wi-Fi状态
    }

    /**
     * synchronized so that writes from the check thread, handler tasks and Wi-Fi callbacks happen
     * one at a time; each change is logged and forwarded to DeviceManager.notifyState.
     */
    public static synchronized void setState(DeviceManager.ConnectionState state) {
        Log.d("DeviceKit", "setState:" + state);
        connectionState = state;
        DeviceManager.notifyState(connectionState);
    }
    public static boolean isConnected() {
        return connectionState == DeviceManager.ConnectionState.CONNECTED;
    }

    /**
     * 目前是否在连接行车记录仪
     *
     * @return if currently connecting
     */
    public static boolean isConnecting() {
        return connectionState == DeviceManager.ConnectionState.CONNECTING;
    }
    public static boolean isDisconnecting() {
        return connectionState == DeviceManager.ConnectionState.DISCONNECTING;
    }
    public static boolean isDisconnected() {
        return connectionState == DeviceManager.ConnectionState.DISCONNECTED;
    }

    /**
     * 网络初始化，并监听网络连接。
     */
    private static void initHandler() {
        // A new monitor is created on every connect and released by disconnect. Turning Wi-Fi off
        // ends the connection at once, while connect and disconnect events both go to
        // onWifiConnectivityChanged, which decides from the current state.
        wifiListener = WifiStateMonitor.create();
        wifiListener.addListener(new WifiStateMonitor.WifiStateListener() {
            @Override
            public void onWifiDisabled() {
                Log.d("DeviceKit", "onWiFiDisable");
                DeviceConnection.disconnect();
            } // end function onWifiDisabled

            @Override
            public void onWifiEnabled() {
                Log.d("DeviceKit", "onWifiEnable");
            } // end function onWifiEnabled

            @Override
            public void onDisconnected() {
                Log.d("DeviceKit", "onWiFiDisconnected");
                DeviceConnection.onWifiConnectivityChanged();
            } // end function onDisconnected

            @Override
            public void onConnected() {
                Log.d("DeviceKit", "onWiFiConnected");
                DeviceConnection.onWifiConnectivityChanged();
            } // end function onConnected
        });
        wifiListener.start();
    } // end function initHandler

    /**
     * 开始连接行车记录仪超时后断开
     */
    private static synchronized void startConnectTimeout() {
        // Any earlier timeout is removed first, so at most one timeout task is posted at a time.
        cancelConnectTimeout();
        connectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.auto_connect_wifi_timeout));
                DeviceManager.appendSendLog(DeviceConnection.getStringFromResource(R.string.wifi_outof_range));
                disconnect();
            }
        };
        // If the saved network does not come up within 20 s, the task logs the timeout and
        // disconnects; onWifiConnectivityChanged cancels it when the saved network connects.
        handler.postDelayed(connectTimeoutTask, 20000L);// = 20s
    } // end function startConnectTimeout

    /**
     * Cancel Timer for connect timeout if exists
     */
    private static synchronized void cancelConnectTimeout() {
        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
            connectTimeoutTask = null;
        } // end if
    } // end function cancelConnectTimeout

    /**
     * @return 是否在连接行车记录仪超时
     */
    private static synchronized boolean isConnectTimeoutPending() {
        return connectTimeoutTask != null;
    } // end function isConnectTimeoutPending

    /**
     * Nulling the field lets startMonitor create a fresh listener on the next successful connect.
     */
    private static void releaseMonitor() {
        if (monitor != null) {
            monitor.stopListening();
            monitor = null;
        } // end if
    } // end function releaseMonitor

    private static void releaseWifiListener() {
        if (wifiListener != null) {
            wifiListener.stop();
            wifiListener = null;
        }
    }

    /**
     * Does nothing when no socket listener is running, that is before a successful connect or
     * after disconnect.
     */
    public static void sendHeartbeat() {
        if (monitor != null) {
            monitor.sendHeartBeat();
        }
    }

    // 常存储行车记录仪网络ID
    public static int loadSavedNetworkId() {
        // Returns the stored id only if WifiUtils still reports it as configured. Otherwise the
        // stored id and IP are overwritten with -1 and null, so a stale id is cleared and -1 is
        // returned.
        Context context = AppHolder.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("SP_NETWORK", 0);
        int nid = prefs.getInt("SP_NETWORK_ID", -1);
        if (WifiUtils.getInstance().isNetworkConfigured(nid)) {
            return nid;
        } else {
            saveNetworkInfo(-1, null);
            return -1;
        }
    }

    /**
     * 检测网络状态，并开始连接行车记录仪
     */
    private static void checkWifiState() {
        DeviceManager.logSystemInfo();
        DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.checking_wifi));
        final boolean isConnected = WifiUtils.getInstance().isWifiConnected();
        // On any current Wi-Fi network, the code goes straight to the IP check, and checkDevice
        // later rejects a network that is not the device's. Without Wi-Fi it tries the saved
        // network.
        if (isConnected) {
            DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.wifi_status_connected));
            checkDvrIp();// 2.检查行车记录仪网络IP
        } else {
            DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.wifi_status_disconnected));
            connectSavedWifi();//2.连接行车记录仪网络
        }
    }

    /**
     * 尝试连接之前保存的AP。
     */
    private static void connectSavedWifi() {
        DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.try_connecting_saved_wifi));
        DeviceManager.isAdvanceConnect();
        Log.d("DeviceKit", "connectSavedWifi");
        cancelConnectTimeout();
        savedNetworkId = loadSavedNetworkId();
        // Only ids above zero count as saved; -1 leads to the else branch, which logs a hint to
        // join the device Wi-Fi first and disconnects.
        if (savedNetworkId > 0) {
            DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.saved_wifi_ssid) + WifiUtils.getInstance().getSsidByNetworkId(savedNetworkId));
            // The current network is dropped, and after a 100 ms pause the timeout is armed before
            // the saved network is enabled, so Wi-Fi events during the switch find a reconnect
            // pending.
            WifiUtils.getInstance().disconnectWifi();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startConnectTimeout();
            // If the system refuses to enable the network, the attempt ends at once instead of
            // waiting out the timeout.
            if (!WifiUtils.getInstance().enableWifiNetwork(savedNetworkId)) {
                DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.connecting_to_saved_wifi_failed));
                disconnect();
            } else {
                DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.connecting_to_saved_wifi_start));
            }
        } else {
            DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.no_saved_wifi));
            DeviceManager.appendSendLog(DeviceConnection.getStringFromResource(R.string.connect_dvr_wifi_first));
            disconnect();
        } // end if
    } // end function connectSavedWifi

    /**
     * 网络连接状态变化
     */
    private static void onWifiConnectivityChanged() {
        final boolean isConnected = WifiUtils.getInstance().isWifiConnected();
        if (isConnected) {
            DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.wifi_changed_connected));
            // "Same" means the current Wi-Fi network id equals the one stored by connectSavedWifi
            // or saveNetworkId.
            boolean isSameSsid = (savedNetworkId == WifiUtils.getInstance().getNetworkId());
            // Already connected: a reconnect to another network ends the session at once, while
            // the same network cancels the 10 s delayed disconnect started when Wi-Fi dropped.
            if (isConnected()) {
                if (!isSameSsid) {
                    Log.d("DeviceKit", "This is from Wi-Fi reconnect, but the SSID is changed, so disconnect NOW!");
                    disconnect();
                } else {
                    Log.d("DeviceKit", "Wifi is connect NOW, try remove delay disable action");
                    cancelDelayDisconnect();
                }
            } else {
                Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: true");
                boolean isIpChecking = isConnectTimeoutPending();
                DeviceManager.appendLog(DeviceConnection.getFormattedStringFromResource(R.string.wifi_changed_connected_ext, isSameSsid, isIpChecking));
                // Not yet connected: only the saved network arriving while connectSavedWifi waits
                // moves on to the IP check; other connects are left to the timeout.
                if (isSameSsid && isIpChecking) {
                    DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.wifi_changed_connected_connecting));
                    Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: true >> Check IP");
                    cancelConnectTimeout();
                    Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: true >> Check IP: Succeed");
                    checkDvrIp();
                }
            }
        } else {
            DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.wifi_changed_disconnected));
            Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: false");
            // 是否准备连接IP
            boolean isIpChecking = isConnectTimeoutPending();
            // A drop during a pending reconnect is ignored because the timeout covers failure.
            // Otherwise a connected session gets 10 s to recover, and any other state disconnects
            // now.
            if (!isIpChecking) {
                Log.d("DeviceKit", "onWifiConnectivityChanged>> Connected: false >> disConnect");
                if (isConnected()) {
                    startDelayDisconnect(10000L);// 延迟关闭
                } else {
                    disconnect();
                }
            }
        } // end if
    } // end function onWifiConnectivityChanged

    /**
     * 获取行车记录仪网络IP，锁定Wi-Fi网络后开始检测设备
     */
    private static void checkDvrIp() {
        // The DHCP server address from WifiUtils is taken as the device IP; an address other than
        // the default is logged as a mismatch, but the check goes on with it.
        DeviceManager.logConnectInfo("192.168.10.1");
        String ip = WifiUtils.getInstance().getDhcpIp();//获取行车记录仪IP
        dvrIp = (ip == null ? "192.168.10.1" : ip);
        DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.dvr_current_ip) + dvrIp);
        if (!dvrIp.equals("192.168.10.1")) {
            DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.ip_not_mtched));
        }
        // checkDevice runs only once WifiUtils has locked the network and invoked this callback.
        WifiUtils.getInstance().lockWifiNetwork(new Runnable() {
            @Override
            public void run() {
                checkDevice();
            }
        });
    }

    /**
     * 开始检测行车记录仪。
     */
    private static synchronized void checkDevice() {
        // A second call while a check is running is dropped, not queued.
        if (checkThread != null) {
            return;
        }
        if (testMode) {
            DeviceManager.appendLog(Utils.getApp().getString(R.string.currently_in_test_connection_mode));
        }
        DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.checking_device));
        checkThread = new Thread() {
            @Override
            public void run() {
                // Each request's return value is used directly, so the requests run one after
                // another on this thread: version, record status, date and time, SSID, device
                // info, then menu.
                VersionResponse v = DeviceCommands.getVersion(DeviceCallback.forClass(VersionResponse.class));
                DeviceManager.appendLog(Utils.getApp().getString(R.string.whether_the_current_connection_is_recorder_wifi)
                        + ": " + (v.isDVRNetwork() ? Utils.getApp().getString(R.string.is_dvr_yes) : Utils.getApp().getString(R.string.is_dvr_no)));
                DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.checking_command_result) + v.status);
                // There are two failure kinds: a response that does not mark the device's network,
                // logged with a hint to restart the recorder, and a not-OK status, logged as an
                // auth failure; both end in disconnect.
                if (!v.isDVRNetwork() || !v.isOK()) {
                    DeviceManager.appendLog(Utils.getApp().getString(R.string.connection_returned_error_data) + " (" + v.status + "）");
                    if (!v.isDVRNetwork()) {
                        DeviceManager.appendSendLog(Utils.getApp().getString(R.string.returned_error_data_please_try_to_restart_the_recorder));
                    } else {
                        DeviceManager.appendSendLog(DeviceConnection.getStringFromResource(R.string.dvr_auth_failed));
                    }
                    onCheckApiFailed();
                } else {
                    DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.checking_command_ok));

                    dvrVersion = v.Version;
                    // Only a version string starting with "88" is accepted, unless testMode is on;
                    // an empty or different version is handled as an auth failure.
                    if ((!TextUtils.isEmpty(dvrVersion) && dvrVersion.startsWith("88")) || testMode) {
                        recordStatus = DeviceCommands.getRecordStatus(DeviceCallback.forClass(RecordStatusResponse.class)).RecodStatus;
                        //相机时间校准
                        DeviceCommands.setDateString(DeviceCallback.<DeviceResponse>sync());
                        DeviceCommands.setTimeString(DeviceCallback.<DeviceResponse>sync());

                        // The phone's own SSID wins, and the device's SSID is used only when that
                        // is empty; the password always comes from the device.
                        ssid = WifiUtils.getInstance().getSafeSsid();
                        GetSsidResponse ssidResponse = DeviceCommands.getSsid(DeviceCallback.forClass(GetSsidResponse.class));
                        ssid = TextUtils.isEmpty(ssid) ? ssidResponse.ssid : ssid;
                        wifiPassword = ssidResponse.pwd;

                        settingsStatus = DeviceManager.SettingsStatus.SETTINGS_STATUS_ING;
                        //相机信息
                        menuSettings = DeviceCommands.getDeviceInfo(DeviceCallback.forClass(AllMenuSettingResponse.class));
                        // If device info fails, settingsStatus becomes ERROR and the menu is not
                        // fetched, yet the connection still counts as successful.
                        if (menuSettings.isOK()) {
                            //设置状态
                            parseMenuStatus();
                            //录像菜单
                            MenuItemResponse menu = DeviceCommands.getMenu(DeviceCallback.forClass(MenuItemResponse.class));
                            // buildDynamicConfig writes into menuSettings, so it must run after
                            // menuSettings is assigned above.
                            buildDynamicConfig(menu.Menu);
                            DeviceManager.appendLog("3031" + Utils.getApp().getString(R.string.execution_results) + ": " + menu.isOK());
                            settingsStatus = DeviceManager.SettingsStatus.SETTINGS_STATUS_DONE;
                        } else {
                            settingsStatus = DeviceManager.SettingsStatus.SETTINGS_STATUS_ERROR;
                        }
                        onCheckApiSucceeded();
                    } else {
                        DeviceManager.appendSendLog(DeviceConnection.getStringFromResource(R.string.dvr_auth_failed));
                        onCheckApiFailed();
                    }
                }
                // Cleared only after every step above has returned, which lets a later checkDevice
                // call start a new check.
                checkThread = null;
            }
        };
        checkThread.start();
    }

    /**
     * Always replaces menuSettings.dynamicConfig first, so a null or empty menu leaves an empty
     * snapshot rather than the old one. Each menu becomes one ItemWrapper from its Name and its
     * Cmd as a string. Items give the ids, and their Index values as strings give the texts, e.g.
     * indexes 0 and 1 give "0" and "1". menuSettings must be non-null.
     */
    public static void buildDynamicConfig(List<MenuItemResponse.MenuBean> menu) {
        menuSettings.dynamicConfig = new SettingsSnapshot();
        if (menu == null || menu.size() == 0) return;

        for (MenuItemResponse.MenuBean menuBean : menu) {
            List<String> texts = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (MenuItemResponse.MenuBean.MenuListBean item : menuBean.MenuList) {
                texts.add("" + item.Index);
                ids.add(item.Id);
            }
            menuSettings.dynamicConfig.addWrapper(ItemWrapper.fromIdsAndTexts(menuBean.Name, "" + menuBean.Cmd, texts, ids));
        }
    }

    private static void onCheckApiFailed() {
        DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.connecting_dvr_failed));
        Log.d("DeviceKit", "onCheckAPIFailed");
        disconnect();
    }

    private static void onCheckApiSucceeded() {
        DeviceManager.appendLog(Utils.getApp().getString(R.string.device_connected_successfully));
        Log.d("DeviceKit", "onCheckAPISucceeded");
        // 1.保存此行车记录仪网络
        saveNetworkId();
        setState(DeviceManager.ConnectionState.CONNECTED);//行车记录仪连接
        // 2.监听socket网络
        startMonitor();
        DeviceManager.getInstance().notifyConnected();

        if (AppHolder.getApplication().getSharedPreferences("net_bridge_qz", 0).getBoolean("enable_net_bridge",false)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000);
        }
    }

    public static void saveNetworkId() {
        // Takes the current Wi-Fi network id as the saved one and stores it together with the
        // current dvrIp.
        savedNetworkId = WifiUtils.getInstance().getNetworkId();
        saveNetworkInfo(savedNetworkId, dvrIp);
    }

    /**
     * Save DVR WiFi network ID and IP
     */
    public static void saveNetworkInfo(int networkId, String dvrIp) {
        // Both values go in one apply(), which updates memory at once and writes to disk in the
        // background; passing -1 and null clears the saved network.
        Context context = AppHolder.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("SP_NETWORK", 0);
        prefs.edit()
                .putInt("SP_NETWORK_ID", networkId)
                .putString("SP_LAST_DVR_IP", dvrIp)
                .apply();
    } // end function saveNetworkInfo

    /**
     * Hands the SSID and password captured in checkDevice to DeviceManager with the CameraClient
     * code; both stay null until a check has reached that step.
     */
    public static void notifyDeviceInfo(){
        DeviceManager.saveWifiInfo(CameraClient.getCode(), ssid, wifiPassword);
    }

    /**
     * 启动连接行车记录仪的Socket线程。
     */
    private static void startMonitor() {
        // Created only when none exists, so repeated successful checks never start a second
        // listener; each command code it reports is passed to StatusCodeHandler.
        if (monitor == null) {
            monitor = new SocketListener(new SocketListener.SocketCommandListener() {
                @Override
                public void onCommand(int command) {
                    StatusCodeHandler.handleCode(command);
                }
            }); // end new Monitor
            monitor.startListening();
        } // end if
    } // end function startMonitor

    public static boolean isRecording() {
        // Only status 1 counts as recording.
        return recordStatus == 1;
    }

    /**
     * 开始行车记录仪录像。
     *
     * @param cb DeviceCallback with direct response
     */
    public static void startRecording(final DeviceCallback<DeviceResponse> cb) {
        // Recording starts only after the storage query. disk_status 0 sends the start command and
        // sets recordStatus to 1 on success. Any other status raises code -100 through
        // StatusCodeHandler and reports error -2001 to cb.
        DeviceCommands.getStorageInfo(new DeviceCallback<SDInfoResponse>() {
            @Override
            public void onSuccess(SDInfoResponse data) {
                if (data.disk_status == 0) {
                    DeviceCommands.startRecording(new DeviceCallback<DeviceResponse>() {
                        @Override
                        public void onSuccess(DeviceResponse data) {
                            setRecordStatus(1);
                            cb.onSuccess(data);
                        } // end function onSuccess

                        @Override
                        public void onError(int errCode, String errMsg) {
                            cb.onError(errCode, errMsg);
                        } // end function onError
                    });
                } else {
                    StatusCodeHandler.handleCode(-100);
                    cb.onError(-2001, Utils.getApp().getString(R.string.failed_to_start_recording));
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // If the storage query itself fails, recording is started anyway with cb passed
                // straight through, so recordStatus is not updated on this path.
                DeviceCommands.startRecording(cb);
                Log.d("DeviceKit", "GetSdCardStatus Failed:" + errMsg);
            }
        });
    }

    public static boolean setRecordStatus(int status) {
        recordStatus = status;
        return isRecording();
    }

    /**
     * 中断和行车记录仪的网络连接。
     */
    public static void disconnect() {
        // Teardown begins by unlocking the network, telling DeviceManager a disconnect has started
        // and stopping the socket listener.
        DeviceManager.appendLog(DeviceConnection.getStringFromResource(R.string.disconnecting_dvr));
        WifiUtils.getInstance().unlockWifiNetwork("disConnect");
        DeviceManager.getInstance().notifyDisconnecting();
        releaseMonitor();
        try {
            // The exception is thrown and caught at once so printStackTrace logs the call path
            // into disconnect; the rest of the teardown sits in the catch block and so always
            // runs.
            throw new RuntimeException("disConnect trace");
        } catch (Exception e) {
            e.printStackTrace();

            releaseWifiListener();
            // Cancelling both timers keeps a pending timeout or delayed disconnect from calling
            // disconnect again later.
            cancelConnectTimeout();
            cancelDelayDisconnect();
            disableSavedWifi();
            // The state becomes DISCONNECTED only from CONNECTED or CONNECTING, and other states
            // are left as they are, but notifyDisconnected below is sent in every case.
            if (isConnected() || isConnecting()) {
                setState(DeviceManager.ConnectionState.DISCONNECTED);
            } // end if
            WifiUtils.getInstance().unbindWifiNetwork("disConnect");
            DeviceManager.getInstance().notifyDisconnected();
        }
    } // end function disconnect

    /**
     * 断开保存的wifi
     */
    private static void disableSavedWifi() {
        // The saved network is dropped and disabled only when DeviceManager reports an advance
        // connect; a failed disable is reported by a local broadcast, and loadSavedNetworkId may
        // clear a stale id on the way.
        if (!DeviceManager.isAdvanceConnect()) {
            Log.d("DeviceKit", "disableSavedWifi: Not Advacne connect, stop now");
            return;
        }
        int networkId = loadSavedNetworkId();
        if (networkId > 0) {
            WifiUtils.getInstance().disconnectWifi();
            if (!WifiUtils.getInstance().disableWifiNetwork(networkId)) {
                LocalBroadcastManager.getInstance(AppHolder.getApplication()).sendBroadcast(new Intent("com.quarero.carnet.ACTION_DR_DISABLE_SSID_FAILED"));
            } // end if
        } // end if
    } // end function disableSavedWifi

    /**
     * 延迟断开行车记录仪
     */
    private static synchronized void startDelayDisconnect(long delay) {
        // Restarting instead of stacking means only the latest delay counts, e.g. two drops 5 s
        // apart disconnect 10 s after the second.
        cancelDelayDisconnect();// 移除定时任务，然后重新开始
        Log.d("DeviceKit", "startDelayDisConnect");
        delayDisconnectTask = new Runnable() {
            @Override
            public void run() {
                Log.d("DeviceKit", "startDelayDisConnect timeout, Now disconnect");
                disconnect();
            }
        };
        handler.postDelayed(delayDisconnectTask, delay);
    }// end function startDelayDisconnect

    /**
     * Cancel Timer for auto disconnect if exists
     */
    private static synchronized void cancelDelayDisconnect() {
        if (delayDisconnectTask != null) {
            Log.d("DeviceKit", "stopDelayDisConnect");
            handler.removeCallbacks(delayDisconnectTask);
            delayDisconnectTask = null;
        } // end if
    }// end function cancelDelayDisconnect

    /**
     * 获取主流的RTSP地址。
     *
     * @return DVR rtsp main stream url
     */
    public static String getMainRtspUrl() {
        // Main and sub stream URLs share dvrIp and port 8554 and differ only in channel path, ch01
        // against ch13, so both follow any IP change made by checkDvrIp.
        return "rtsp://" + dvrIp + ":8554/ch01";
    }

    /**
     * 获取次流的RTSP地址。
     *
     * @return DVR rtsp sub stream url
     */
    public static String getSubRtspUrl() {
        return "rtsp://" + dvrIp + ":8554/ch13";
    } // end function getSubRtspUrl

    /**
     * 根据useMainStream返回rtsp地址
     *
     * @return DVR rtsp url according to useMainStream
     */
    public static String getRtspUrl() {
        return (useMainStream ? getMainRtspUrl() : getSubRtspUrl());
    }

    /**
     * 返回从资源中获取的String对象。
     *
     * @param resId String在res/values/strings.xml中
     * @return 相关联的String
     */
    private static String getStringFromResource(int resId) {
        return AppHolder.getApplication().getString(resId);
    } // end function getStringFromResource

    /**
     * 返回从资源中获取并格式化的String对象。
     *
     * @param resId   String在res/values/strings.xml中
     * @param objects 格式化参数
     * @return 相关联的String
     */
    private static String getFormattedStringFromResource(int resId, Object... objects) {
        return AppHolder.getApplication().getString(resId, objects);
    } // end function getFormattedStringFromResource

    private static void parseMenuStatus() {
        if (menuSettings != null && menuSettings.info != null) {
            for (AllMenuSettingResponse.InfoBean info : menuSettings.info) {
                // Only these five command numbers are read, each into its own field as a decimal
                // string; other entries are skipped, and fields missing from the response keep
                // their earlier values.
                switch (info.cmd) {
                    case 907:
                        moviePark = info.status + "";
                        break;
                    case 910:
                        soundIndicator = info.status + "";
                        break;
                    case 916:
                        timelapse = info.status + "";
                        break;
                    case 932:
                        flip = info.status + "";
                        break;
                    case 933:
                        voice = info.status + "";
                        break;
                }
            } // end for
        } // end if
    } // end function parseMenuStatus
}
