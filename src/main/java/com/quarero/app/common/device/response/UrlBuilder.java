/*
 * Builds relative CGI paths under cgi-bin/hisnet/ and appends query parameters to them;
 * DeviceHttpEngine later adds the scheme and the device address.
 */
package com.quarero.app.common.device.response;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class UrlBuilder {

    private static final SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static final SimpleDateFormat stFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

    public static String buildCgiPath(String file) {
        return buildPath(file, null, null);
    }

    /**
     * action is appended right after hisClass with no separator; e.g. ("x", "y", null) gives
     * cgi-bin/hisnet/xy.
     */
    public static String buildPath(String hisClass, String action, String actionParams) {
        StringBuilder sb = new StringBuilder();
        sb.append("cgi-bin/hisnet/");
        sb.append(hisClass);
        if (action != null) {
            sb.append(action);
        }
        return sb.toString();
    }

    /**
     * Writes each pair as &-key=value after a single ?, in HashMap iteration order; e.g. x.cgi
     * with {a=1} gives x.cgi?&-a=1. A null or empty map returns url unchanged.
     */
    public static String appendQuery(String url, HashMap<String, String> queryParams) {
        StringBuilder sb = new StringBuilder(url);
        if (queryParams != null && queryParams.size() > 0) {
            sb.append("?");
            Set<String> keys = queryParams.keySet();
            for (String key : keys) {
                String value = queryParams.get(key);
                sb.append("&");
                sb.append("-").append(key).append("=").append(value);
            }
        }
        return sb.toString();
    }

}
