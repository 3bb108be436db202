/*
 * Static helpers that find, add, enable, disable and remove Wi-Fi networks through WifiManager's
 * saved-configuration API. Networks are matched by quoted SSID, by a BSSID that is null, "any" or
 * equal, and by a security code (0 open, 1 WEP, 2 PSK, 3 EAP). That code is worked out the same
 * way from a ScanResult and from a saved config. connectToScanResult reuses a matching saved
 * config, or adds a new one through connectNewNetwork and configureSecurity. enableAndReconnect
 * then makes it the active network, and before M it does so by raising its priority above all
 * others.
 */
package com.quarero.app.common.connect;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiConnector {
    /**
     * Returns the verifyPermission result for the first saved config whose unquoted SSID equals
     * ssid. That config's BSSID must be unset, "any" or equal to bssid, and a null bssid matches
     * any. No match gives false.
     */
    public static boolean connectSavedNetwork(WifiManager manager, String ssid, String bssid) {
        for (WifiConfiguration cfg : manager.getConfiguredNetworks()) {
            if (cfg.SSID != null && ssid.equals(unquoteSsid(cfg.SSID)) && (cfg.BSSID == null || "any".equals(cfg.BSSID) || bssid == null || bssid.equals(cfg.BSSID))) {
                return verifyPermission(manager, cfg);
            }
        }
        return false;
    }

    private static boolean verifyByUpdate(WifiManager wifiManager, WifiConfiguration wifiConfiguration) {
        // updateNetwork returns -1 when the change is refused, and that is taken as having no
        // rights over this config.
        if (wifiManager.updateNetwork(wifiConfiguration) == -1) {
            Log.d("Connector", "checkPermissionByUpdate: " + false);
            return false;
        }
        Log.d("Connector", "checkPermissionByUpdate: " + true);
        return true;
    }

    private static boolean verifyPermission(WifiManager wifiManager, WifiConfiguration wifiConfiguration) {
        // First checks whether the config's toString text carries a marker naming this app's
        // package. If not, an update attempt decides.
        if (wifiConfiguration.toString().contains("cname=com.quarero.mkd")) {
            Log.d("Connector", "checkPermissionNew: " + true);
            return true;
        } else {
            Log.d("Connector", "checkPermissionNew: " + false);
            return verifyByUpdate(wifiManager, wifiConfiguration);
        }
    }

    public static boolean connectNewNetwork(WifiManager manager, ScanResult result, String pass) {
        int type = getSecurityType(result);
        WifiConfiguration cfg = new WifiConfiguration();
        // The SSID is quoted as the config API expects for plain names, so Cam becomes "Cam".
        cfg.SSID = quoteSsid(result.SSID);
        cfg.BSSID = result.BSSID;
        configureSecurity(cfg, pass, type);
        int netId = -1;
        try {
            // addNetwork may throw; netId then stays -1 and false is returned.
            netId = manager.addNetwork(cfg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (netId == -1) {
            return false;
        }
        // Re-read from the saved list to get the stored copy with its networkId, matched by SSID,
        // BSSID and security code.
        WifiConfiguration found = findExistingNetwork(manager, cfg, type);
        if (found == null) {
            return false;
        }
        return enableAndReconnect(manager, found, true, type);
    }

    public static boolean enableAndReconnect(WifiManager wifiManager, WifiConfiguration wifiConfiguration, boolean reassociate, int securityType) {
        // From M onward, the priority handling below is skipped and the network is enabled with
        // the others disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return enableNetwork(wifiManager, wifiConfiguration, reassociate);
        }
        int origPriority = wifiConfiguration.priority;
        // One above the highest saved priority, so a highest of 7 gives 8.
        int newPriority = getMaxPriority(wifiManager) + 1;
        if (newPriority > 99999) {
            // Past 99999, every priority is renumbered to 0 through n-1 in the current order, and
            // the new priority becomes n. The config is then re-read to pick up its stored copy.
            newPriority = reassignPriorities(wifiManager);
            wifiConfiguration = findExistingNetwork(wifiManager, wifiConfiguration, securityType);
            if (wifiConfiguration == null) {
                return false;
            }
        }
        wifiConfiguration.priority = newPriority;
        // From here newPriority holds the network id returned by updateNetwork, or -1 on failure.
        newPriority = wifiManager.updateNetwork(wifiConfiguration);
        if (newPriority == -1) {
            return false;
        }
        // The first enable leaves other networks alone. The config is then re-read and enabled
        // again with disableOthers set, before reassociate (if asked) or reconnect.
        if (wifiManager.enableNetwork(newPriority, false)) {
            wifiConfiguration = findExistingNetwork(wifiManager, wifiConfiguration, securityType);
            if (wifiConfiguration == null) {
                return false;
            }
            if (wifiManager.enableNetwork(wifiConfiguration.networkId, true)) {
                return reassociate ? wifiManager.reassociate() : wifiManager.reconnect();
            } else {
                return false;
            }
        }
        // Enabling failed, so only the in-memory object gets its old priority back.
        wifiConfiguration.priority = origPriority;
        return false;
    }

    private static boolean enableNetwork(WifiManager manager, WifiConfiguration wifiConfiguration, boolean reassociate) {
        return manager.enableNetwork(wifiConfiguration.networkId, true);
    }

    public static boolean connectToScanResult(WifiManager manager, ScanResult result, String pass) {
        // A saved match wins, and the password is not used in that case.
        WifiConfiguration existing = findMatchingNetwork(manager, result);
        int type = getSecurityType(result);
        if (existing != null) {
            return enableAndReconnect(manager, existing, true, type);
        }
        return connectNewNetwork(manager, result, pass);
    }

    public static String quoteSsid(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }
        int end = ssid.length() - 1;
        // An SSID already wrapped in double quotes (at least two characters) comes back unchanged.
        // A lone quote character gets wrapped like any other text.
        if (end > 0 && ssid.charAt(0) == '\"' && ssid.charAt(end) == '\"') {
            return ssid;
        }
        return "\"" + ssid + "\"";
    }

    public static boolean disconnectWifi(WifiManager manager, ScanResult result) {
        return manager.disconnect();
    }

    public static boolean disableScanResult(WifiManager manager, ScanResult result) {
        WifiConfiguration found = findMatchingNetwork(manager, result);
        if (found != null) {
            return manager.disableNetwork(found.networkId);
        }
        return false;
    }

    private static int getMaxPriority(WifiManager wifiManager) {
        // Starts at 0, so negative priorities never win, and an empty list gives 0.
        int max = 0;
        for (WifiConfiguration cfg : wifiManager.getConfiguredNetworks()) {
            if (cfg.priority > max) {
                max = cfg.priority;
            }
        }
        return max;
    }

    public static int getSecurityType(ScanResult result) {
        // Checked in the order WEP, PSK, EAP, so the first marker found decides. For example,
        // "[WPA2-PSK-CCMP][ESS]" gives 2, and capabilities with none of the markers give 0.
        if (result.capabilities.toUpperCase().contains("WEP")) {
            return 1;
        }
        if (result.capabilities.toUpperCase().contains("PSK")) {
            return 2;
        }
        if (result.capabilities.toUpperCase().contains("EAP")) {
            return 3;
        }
        return 0;
    }

    public static int getConfigSecurityType(WifiConfiguration cfg) {
        // Mirrors getSecurityType from the saved side: WPA_PSK first, then EAP or 802.1X, then a
        // WEP key in slot 0, else 0.
        if (cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return 2;
        }
        if (cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return 3;
        }
        return cfg.wepKeys[0] != null ? 1 : 0;
    }

    public static WifiConfiguration findMatchingNetwork(WifiManager manager, ScanResult result) {
        // An empty SSID or a null BSSID returns null before the saved list is read. A failing or
        // null getConfiguredNetworks also gives null.
        String ssid = quoteSsid(result.SSID);
        if (ssid.length() == 0) {
            return null;
        }
        String bssid = result.BSSID;
        if (bssid == null) {
            return null;
        }
        int type = getSecurityType(result);
        List<WifiConfiguration> list = null;
        try {
            list = manager.getConfiguredNetworks();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (list == null) {
            return null;
        }
        for (WifiConfiguration cfg : list) {
            // The quoted forms are compared directly, so a saved SSID must be stored quoted to
            // match.
            if (cfg.SSID != null && ssid.equals(cfg.SSID) && ((cfg.BSSID == null || "any".equals(cfg.BSSID) || bssid.equals(cfg.BSSID)) && type == getConfigSecurityType(cfg))) {
                return cfg;
            }
        }
        return null;
    }

    public static WifiConfiguration findExistingNetwork(WifiManager wifiManager, WifiConfiguration wifiConfiguration, int securityType) {
        String ssid = wifiConfiguration.SSID;
        // Unlike findMatchingNetwork, a null BSSID on the probe config here matches any saved
        // BSSID.
        if (ssid.length() == 0) {
            return null;
        }
        String bssid = wifiConfiguration.BSSID;
        try {
            for (WifiConfiguration cfg : wifiManager.getConfiguredNetworks()) {
                if (cfg.SSID != null && ssid.equals(cfg.SSID) && ((cfg.BSSID == null || "any".equals(cfg.BSSID) || bssid == null || bssid.equals(cfg.BSSID)) && securityType == getConfigSecurityType(cfg))) {
                    return cfg;
                }
            }
        } catch (Exception e) {
            // Any exception during the lookup ends in a null result.
            e.printStackTrace();
        }
        return null;
    }

    public static String unquoteSsid(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }
        int end = ssid.length() - 1;
        // Strings shorter than two characters, or not wrapped in quotes, come back as they are;
        // "Cam" with quotes becomes Cam.
        if (end <= 0 || ssid.charAt(0) != '\"' || ssid.charAt(end) != '\"') {
            return ssid;
        }
        return ssid.substring(0, end).substring(1);
    }

    public static boolean removeScanResult(WifiManager manager, ScanResult result) {
        WifiConfiguration found = findMatchingNetwork(manager, result);
        if (found != null) {
            return manager.removeNetwork(found.networkId);
        }
        return false;
    }

    private static int reassignPriorities(WifiManager manager) {
        List<WifiConfiguration> list = manager.getConfiguredNetworks();
        // Sorting keeps the relative order. Priorities 5, 200000 and 12 become 0, 2 and 1, and 3
        // is returned as the next free priority.
        sortByPriority(list);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            WifiConfiguration wifiConfiguration = list.get(i);
            wifiConfiguration.priority = i;
            manager.updateNetwork(wifiConfiguration);
        }
        return size;
    }

    private static void sortByPriority(List<WifiConfiguration> list) {
        Collections.sort(list, new Comparator<WifiConfiguration>() {
            @Override
            public int compare(WifiConfiguration wifiConfiguration, WifiConfiguration wifiConfiguration2) {
                return wifiConfiguration.priority - wifiConfiguration2.priority;
            }
        });
    }

    public static void configureSecurity(WifiConfiguration cfg, String pass, int type) {
        // All the bitsets are cleared first, so settings left on a reused config do not mix with
        // the new type.
        cfg.allowedAuthAlgorithms.clear();
        cfg.allowedGroupCiphers.clear();
        cfg.allowedKeyManagement.clear();
        cfg.allowedPairwiseCiphers.clear();
        cfg.allowedProtocols.clear();
        // A null password counts as length 0, and then no key is set.
        int len = pass == null ? 0 : pass.length();
        // Type 3 and unknown codes fall through with everything cleared and nothing set.
        if (type != 0) {
            if (type != 1) {
                if (type == 2) {
                    cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    if (len != 0) {
                        // 64 hex digits are stored raw as the key; any other text is quoted as a
                        // passphrase, so secret123 is stored as "secret123".
                        if (pass.matches("[0-9A-Fa-f]{64}")) {
                            cfg.preSharedKey = pass;
                        } else {
                            cfg.preSharedKey = "\"" + pass + "\"";
                        }
                    }
                }
            } else {
                cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                cfg.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                if (len != 0) {
                    // WEP keys of 10, 26 or 58 hex digits are stored raw; any other text is quoted
                    // as a literal key.
                    if ((len == 10 || len == 26 || len == 58) && pass.matches("[0-9A-Fa-f]*")) {
                        cfg.wepKeys[0] = pass;
                    } else {
                        cfg.wepKeys[0] = "\"" + pass + "\"";
                    }
                }
            }
        } else {
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
    }
}
