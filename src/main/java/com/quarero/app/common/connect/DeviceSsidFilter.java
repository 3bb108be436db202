/*
 * Holds a static, public, mutable set of SSID fragments and reports whether a given SSID contains
 * any of them as a substring. A null SSID gives false.
 */
package com.quarero.app.common.connect;

import java.util.HashSet;
import java.util.Iterator;

public class DeviceSsidFilter {
    public static HashSet<String> ignoredSsids = new HashSet<>();

    static {
        ignoredSsids.add("CarDV_MKD");
    }

    public static boolean containsIgnoredSsid(String str) {
        if (str != null) {
            Iterator<String> it = ignoredSsids.iterator();
            while (it.hasNext()) {
                if (str.contains(it.next())) {
                    return true;
                }
            }
        }
        return false;
    }
}
