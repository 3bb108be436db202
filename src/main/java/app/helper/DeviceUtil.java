/*
 * Device and text helpers: URL space escaping, date reformatting, a device ID built from
 * CameraClient's code and the Android ID, file extension stripping, timestamps, a brand and model
 * label, a 500 ms double-click guard and a local broadcast that asks for an SNS share. Only two
 * parts keep static state. The timestamp pair shares one Date under the class lock, and
 * isDoubleClick keeps the time of the last click that opened a window.
 */
package app.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.storage.CameraClient;
import com.quarero.mkd.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceUtil {

    static {
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale. Both formatters and the
     * Date below are shared by currentDateLine and currentTime, which are synchronized for it.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS ", Locale.ENGLISH);
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static Date today = new Date();
    /**
     * Milliseconds of the click that opened the current window; 0 means no click yet.
     */
    private static long lastClickTime;

    /**
     * Only literal spaces become %20, and null passes through unchanged.
     */
    public static String encodeSpaces(String s) {
        return s != null ? s.replaceAll(" ", "%20") : s;
    }

    /**
     * Both patterns use the default locale. Unparseable text prints the ParseException and returns
     * an empty string, while a malformed pattern throws IllegalArgumentException to the caller.
     */
    public static String reformatDate(String sourceTime, String sourceFormat, String targetFormat) {
        String formatDate = "";
        try {
            SimpleDateFormat sourceSdf = new SimpleDateFormat(sourceFormat);
            Date date = sourceSdf.parse(sourceTime);
            SimpleDateFormat targetSdf = new SimpleDateFormat(targetFormat);
            formatDate = targetSdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatDate;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context context) {
        StringBuilder builder = new StringBuilder().append(CameraClient.getCode()).append("_");
        String androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
            androidId = "!error!";
        }
        return builder.append(androidId).toString();
    }

    /**
     * Cuts at the last dot: "a.b.mp4" gives "a.b", a name with no dot comes back unchanged, and
     * ".nomedia" gives an empty string. Null and empty input are returned as is.
     */
    public static String stripExtension(String str) {
        if (str != null && str.length() > 0) {
            int pos = str.lastIndexOf('.');
            if (pos > -1 && pos < str.length()) {
                str = str.substring(0, pos);
            }
        }
        return str;
    }

    public static synchronized String currentDateLine() {
        today.setTime(System.currentTimeMillis());
        return dateFormat.format(today) + "\n";
    }

    public static synchronized String currentTime() {
        today.setTime(System.currentTimeMillis());
        return timeFormat.format(today);
    }

    public static String getBrandModel() {
        String brand = Build.BRAND;
        // Falls back to the manufacturer when the brand is null or empty; both values fill the two
        // format arguments of the brand_model resource.
        if (TextUtils.isEmpty(brand)) {
            brand = Build.MANUFACTURER;
        }
        return AppHolder.getApplication().getString(R.string.brand_model, brand, Build.MODEL);
    }

    /**
     * Returns true for a call within 500 ms of the stored click, and a true result leaves the
     * stored time alone. For example, clicks at 1000, 1300 and 1600 ms give false, true, false:
     * 1300 is 300 ms after 1000, while 1600 is 600 ms after it and opens a new window. A negative
     * gap, from a clock moved back, also opens a new window.
     */
    public static boolean isDoubleClick() {
        boolean doubleClick = false;
        if (lastClickTime != 0) {
            long sinceLastClick = System.currentTimeMillis() - lastClickTime;
            if (sinceLastClick > 0 && sinceLastClick <= 500) {
                doubleClick = true;
            } else {
                lastClickTime = System.currentTimeMillis();
            }
        } else {
            lastClickTime = System.currentTimeMillis();
        }
        return doubleClick;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process for
     * this action get the SNS_MEDIA and SNS_IS_VIDEO extras.
     */
    public static void shareToSns(Context context, String snsType, boolean video) {
        Intent intent = new Intent("com.quarero.sharesdk.ShareKit.ACTION_SHARE_TO_SNS");
        intent.putExtra("SNS_MEDIA", snsType);
        intent.putExtra("SNS_IS_VIDEO", video);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
