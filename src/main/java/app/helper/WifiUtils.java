/*
 * Lazy singleton over WifiManager and ConnectivityManager that reads the current Wi-Fi connection
 * (SSID, BSSID, network id, IP and gateway addresses) and binds the whole process to the Wi-Fi
 * network. Getters that call refreshInfo re-read the cached WifiInfo and DhcpInfo first;
 * getGatewayIp and getConnectionIp query WifiManager directly. For binding, lockWifiNetwork
 * decides whether to bind. When it binds, registerBindCallback registers a BindCallback whose
 * onAvailable retries bindWifiNetwork and then runs the caller's task. unlockWifiNetwork retires
 * and unregisters that callback, and unbindWifiNetwork clears the process binding.
 */
package app.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.quarero.app.common.storage.DeviceManager;
import com.quarero.mkd.R;

import java.util.List;

/**
 * WiFi管理类
 */
@SuppressLint("MissingPermission")
public class WifiUtils {
    /**
     * Created on the first getInstance() call and never replaced.
     */
    private static WifiUtils instance;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * These snapshots change only in refreshInfo, so they are as fresh as the last method that
     * called it.
     */
    private WifiInfo wifiInfo;
    private DhcpInfo dhcpInfo;
    private BindCallback callback;


    private WifiUtils() {
        wifiManager = (WifiManager) AppHolder.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) AppHolder.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        refreshInfo();
    }


    private void refreshInfo() {
        if (wifiManager != null) {
            dhcpInfo = wifiManager.getDhcpInfo();
            wifiInfo = wifiManager.getConnectionInfo();
        }
        if (connectivityManager != null) {
            connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
    }


    // 使用现代 API 绑定 Network
    private boolean bindProcessToNetwork(Network network) {
        try {
            // On M and later this uses the instance method, on Lollipop the static
            // setProcessDefaultNetwork, and below Lollipop it returns false. Passing null clears
            // an existing binding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return connectivityManager.bindProcessToNetwork(network);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return ConnectivityManager.setProcessDefaultNetwork(network);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Synchronized so that first calls from the polling thread and other threads still create a
     * single instance.
     */
    public static synchronized WifiUtils getInstance() {
        if (instance == null) {
            instance = new WifiUtils();
        }
        return instance;
    }


    public static boolean isBindWifiEnabled() {
        // Defaults to true when the key was never written, so binding is on unless turned off.
        return AppHolder.getApplication().getSharedPreferences("bind_wifi_sp", Context.MODE_PRIVATE).getBoolean("bind", true);
    }


    /**
     * Runs connectWifi synchronously on the caller's thread; every non-binding path of
     * lockWifiNetwork ends here.
     */
    private void skipBind(Runnable connectWifi, String msg) {
        Log.d("WiFiUtils", "skipLock:" + msg);
        DeviceManager.appendLog("Skip bind WiFi:" + msg);
        connectWifi.run();
    }


    /**
     * 将进程绑定到当前的wifi网络
     */
    public boolean bindWifiNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Binds the first TYPE_WIFI network in getAllNetworks order and returns that
                // result without trying any other Wi-Fi network. It returns false when none is
                // found or an exception is caught, including one from a null NetworkInfo.
                for (Network network : connectivityManager.getAllNetworks()) {
                    if (connectivityManager.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
                        boolean rs = bindProcessToNetwork(network);
                        Log.d("WiFiUtils", "bindNetwork:" + network + ", rs:" + rs);
                        return rs;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 禁用网络连接
     *
     * @param netId 网络Id
     * @return 是否成功禁用
     */
    public boolean disableWifiNetwork(int netId) {
        return wifiManager.disableNetwork(netId);
    }

    /**
     * 断开当前wifi连接
     */
    public void disconnectWifi() {
        wifiManager.disconnect();
    }


    /**
     * 使netId网络连接，并禁用其他网络
     *
     * @param netId 网络Id
     * @return 是否成功启用
     */
    public boolean enableWifiNetwork(int netId) {
        return wifiManager.enableNetwork(netId, true);
    }


    /**
     * 当前连接wifi的BSSID
     *
     * @return BSSID，无连接信息时为 "NULL"
     */
    public String getBssid() {
        refreshInfo();
        if (wifiInfo == null) {
            return "NULL";
        }
        return wifiInfo.getBSSID();
    }


    /**
     * 获取当前网关IP地址，通常作为当前手机对外所连接的wifi的访问Ip
     * 网关为0时，以本机IP的前三段加 .1 代替
     *
     * @return wifi的网关ip地址
     */
    @SuppressLint("DefaultLocale")
    public String getDhcpIp() {
        refreshInfo();
        if (dhcpInfo != null) {
            int router_ip = dhcpInfo.gateway;
            int ip = wifiInfo.getIpAddress();
            if (router_ip != 0) {
                return intToIp(router_ip);
            } else if (ip != 0) {
                return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), 1);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * 获得当前wifi的网络id
     *
     * @return Wifi连接的网络ID
     */
    public int getNetworkId() {
        refreshInfo();
        if (wifiInfo == null) {
            // Returns 0 when there is no info, while a disconnected WifiInfo reports -1, so
            // callers can see either value for no network.
            return 0;
        } else {
            return wifiInfo.getNetworkId();
        }
    }


    /**
     * 获得当前wifi的ssid
     *
     * @return 当前连接的wifi的ssid
     */
    public String getSsid() {
        refreshInfo();
        // Strips one leading and one trailing double quote, so "\"Home\"" becomes Home; inner
        // quotes are kept. No connection info gives "".
        if (wifiInfo == null) {
            return "";
        }
        return wifiInfo.getSSID().replaceAll("^\"|\"$", "");
    }

    /***
     * 通过网络的ID查找对应网络的SSID
     */
    public String getSsidByNetworkId(int netId) {
        // Ids of 0 or below return null without a lookup. Unlike getSsid, the stored SSID is
        // returned with its quotes intact.
        if (wifiManager != null && netId > 0) {
            List<WifiConfiguration> configuredList = wifiManager.getConfiguredNetworks();
            if (configuredList != null && configuredList.size() > 0) {
                for (WifiConfiguration config : configuredList) {
                    if (config.networkId == netId) {
                        return config.SSID;
                    }
                }
            }
        }
        return null;
    }


    /**
     * 获取安全的网络SSID供数据处理
     *
     * @return 安全的SSID
     */
    public String getSafeSsid() {
        String ssid = getSsid();

        // Besides the empty string, "0x" and "<unknown ssid>" also map to "".
        if (!TextUtils.isEmpty(ssid)
                && !"0x".equals(ssid)
                && !"<unknown ssid>".equals(ssid)) {
            return ssid;
        } else {
            return "";
        }

    }


    /**
     * 获取当前连接wifi的网关Ip
     *
     * @return 网关Ip
     */
    @SuppressLint("DefaultLocale")
    public String getGatewayIp() {
        if (wifiManager != null) {
            DhcpInfo info = wifiManager.getDhcpInfo();
            if (info != null) {
                int ip = info.gateway;
                return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
            }
        }

        return null;
    }

    /**
     * 获取当前连接的Ip地址
     *
     * @return 当前连接的网络Ip
     */
    @SuppressLint("DefaultLocale")
    public String getConnectionIp() {
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                int ip = info.getIpAddress();
                // An address of 0 means none is assigned and gives null; isWifiConnected relies on
                // this.
                if (ip != 0) {
                    return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
                }
            }
        }
        return null;
    }


    /**
     * 将数字的Ip地址转换为字符串的IP地址（低字节在前）
     *
     * @param ipAddr ip地址
     * @return Ip地址
     */
    public String intToIp(int ipAddr) {
        return ((ipAddr & 0xff) + "." + (ipAddr >> 8 & 0xff) + "."
                + ((ipAddr >> 16) & 0xff) + "." + (ipAddr >> 24 & 0xff));
    }

    /**
     * 检查是否已经保存了网络的配置
     *
     * @param netId 网络ID
     */
    public boolean isNetworkConfigured(int netId) {
        if (wifiManager != null && netId > 0) {
            List<WifiConfiguration> configuredList = wifiManager.getConfiguredNetworks();
            if (configuredList != null && configuredList.size() > 0) {
                for (WifiConfiguration config : configuredList) {
                    if (config.networkId == netId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    public boolean isWifiConnected() {
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                // Connected here means the radio is on and a non-zero IP is assigned; the
                // supplicant state is not checked.
                return getConnectionIp() != null;
            } else {
                Log.d("WiFiUtils", "Wi-Fi not enabled");
                return false;
            }
        } else {
            Log.d("WiFiUtils", "No WifiManager");
            return false;
        }
    }


    /**
     * @return 判断Wifi的连接的Ip是否仍然为空
     */
    public boolean isWifiIpPending() {
        refreshInfo();
        // True only in the window where association has completed but no IP is assigned yet; every
        // other supplicant state gives false.
        if (wifiInfo != null && SupplicantState.COMPLETED == wifiInfo.getSupplicantState()) {
            return TextUtils.isEmpty(getConnectionIp());
        } else {
            return false;
        }
    }


    /**
     * 判断是否打开wifi开关
     *
     * @return 当前是否已打开Wifi
     */
    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }


    /**
     * 判断当前活动网络是否为wifi
     *
     * @return 当前活动网络是否为wifi
     */
    public boolean isWifiActive() {
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Checks the default active network, so a connected Wi-Fi that is not the default
            // returns false.
            return info != null
                    && ConnectivityManager.TYPE_WIFI == info.getType();
        } else {
            return false;
        }
    }


    // 网络可用后，多次重试绑定 Wi-Fi 网络
    class BindCallback extends ConnectivityManager.NetworkCallback {
        /**
         * Volatile because markGone runs on another thread, while the flag is read on the callback
         * thread.
         */
        volatile boolean gone = false;// We will be GONE here
        Runnable task;

        BindCallback(Runnable task) {
            this.task = task;
        }

        public boolean bindWithDelay() {
            Log.d("WiFiUtils", "bindWifiNetworkWithDelay start");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Up to 30 attempts 100 ms apart, about 3 seconds, stopping early on success or
                // once the callback is gone. An interrupt is only printed and the loop continues.
                for (int i = 0; i < 30; i++) {
                    if (gone) {
                        Log.d("WiFiUtils", "bindWifiNetworkWithDelay stop: Gone");
                        return false;
                    }
                    Log.d("WiFiUtils", "bindWifiNetworkWithDelay next loop:" + i);
                    if (bindWifiNetwork()) {
                        Log.d("WiFiUtils", "bindWifiNetworkWithDelay stop: Bind true");
                        return true;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d("WiFiUtils", "bindWifiNetworkWithDelay stop: Bind false");
            return false;
        }

        public void markGone() {
            gone = true;
        }

        @Override
        public void onAvailable(Network network) {
            Log.d("WiFiUtils", "networkCallback:onAvailable:" + network + ", gone:" + gone);

            // Blocks the callback thread for up to about 3 seconds while retrying.
            boolean bound = bindWithDelay();

            if (gone) {
                Log.d("WiFiUtils", "onAvailable, but it's GONE!");
            } else {

                DeviceManager.appendLog(AppHolder.getApplication().getString(R.string.bind_wifi) + bound);

                // On failure this callback is retired and unregistered, but the gone check has
                // already passed, so the task below still runs unbound.
                if (!bound) {
                    unlockWifiNetwork("Bind Failed!");
                }

                // The task runs at most once; a later onAvailable only attempts the bind again.
                if (task != null) {
                    task.run();
                    task = null;
                }
            }
        }

        @Override
        public void onLost(Network network) {
            Log.d("WiFiUtils", "initNetworkCallback:networkCallback:onLost:" + network + ", gone:" + gone);
            // Losing Wi-Fi clears the process binding unless this callback has already been
            // retired.
            if (!gone) {
                unbindWifiNetwork("onLost");
            }
        }
    }

    public synchronized void registerBindCallback(Runnable task) {
        // Clearing the previous callback and binding first keeps at most one BindCallback
        // registered. On versions below Lollipop nothing is registered, so the task is not run.
        unlockWifiNetwork("init");
        unbindWifiNetwork("init");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();

            callback = new BindCallback(task);

            connectivityManager.registerNetworkCallback(request, callback);
        }
    }


    /**
     * 根据设置，在存在多个网络时将进程绑定至wifi网络，之后执行connectWifi
     */
    public synchronized void lockWifiNetwork(Runnable connectWifi) {
        try {
            // The checks run in this order: setting off, Wi-Fi already the default, null network
            // list, then network count. For example, with Wi-Fi and mobile data both up and mobile
            // as the default, there are two networks and Wi-Fi is not active, so binding starts.
            if (!isBindWifiEnabled()) {
                Log.d("WiFiUtils", "Skip bindWifi");
                skipBind(connectWifi, "Normal Connect");
            } else {
                if (isWifiActive()) {
                    skipBind(connectWifi, "WiFi is Active");
                } else {
                    Network[] allNetworks = connectivityManager.getAllNetworks();
                    if (allNetworks == null) {
                        Log.d("WiFiUtils", "lockWiFiNetworkIfNeeded: networks is NULL");
                        skipBind(connectWifi, "No network");
                    } else {

                        Log.d("WiFiUtils", "lockWiFiNetworkIfNeeded: networks count:" + allNetworks.length);

                        // Bind wifi network if more than one network exists
                        if (allNetworks.length > 1) {
                            DeviceManager.appendLog(AppHolder.getApplication().getString(R.string.bind_wifi) + "Start Bind WiFi");

                            // connectWifi is deferred until onAvailable and then runs on the
                            // callback thread instead of here.
                            registerBindCallback(connectWifi);
                        } else {
                            skipBind(connectWifi, "Single network");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception falls back to running connectWifi directly, so the caller's task still
            // runs.
            skipBind(connectWifi, "Exception:" + e.getMessage());
        }
    }


    /**
     * 解除进程的网络绑定，恢复默认网络
     */
    public void unbindWifiNetwork(String msg) {
        Log.d("WiFiUtils", "unBindWifiNetwork:" + msg);
        DeviceManager.appendLog(AppHolder.getApplication().getString(R.string.unbind_wifi) + msg);
        bindProcessToNetwork(null);
    }


    /**
     * 移除Wifi网络回调，停止绑定
     */
    public void unlockWifiNetwork(String msg) {
        Log.d("WiFiUtils", "unLockWiFiNetwork:" + msg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (callback != null) {
                try {
                    // The callback is marked gone before it is unregistered, so an onAvailable
                    // already retrying stops its loop and skips its task.
                    callback.markGone();
                    connectivityManager.unregisterNetworkCallback(callback);
                } catch (Exception e) {
                    // may not have
                }
            }
            // Cleared even when unregistering threw, so the next registration starts fresh.
            callback = null;
        }
    }

}
