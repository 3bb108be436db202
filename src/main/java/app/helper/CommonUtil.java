/*
 * Static helpers with no shared state: closing streams without failing, hashing build fields plus
 * the Android ID into one MD5 string, handing a local video file to another app through a chooser,
 * and sleeping without throwing.
 */
package app.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.Utils;
import com.quarero.mkd.R;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class CommonUtil {

    /**
     * A null array and null entries are skipped, and an IOException from one close is printed
     * while the loop goes on, so later closeables still get closed.
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceInfoJson(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("product", Build.PRODUCT);
            json.put("model", Build.MODEL);
            json.put("serial", Build.SERIAL);
            json.put("brand", Build.BRAND);
            json.put("id", Build.ID);
            json.put("manufacturer", Build.MANUFACTURER);
            // Goes into the JSON, and so into the hash, in place of the ID when the settings
            // lookup throws.
            String android_id = "error!";
            try {
                android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            json.put("device_id", android_id);
            return EncryptUtils.encryptMD5ToString(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void openVideoWith(Activity activity, String videoPath) {
        // open in other app
        File file = new File(videoPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        // 判断版本是否在7.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getUriForFile needs a FileProvider declared under this exact authority; because it
            // runs outside the try, a mismatch throws to the caller rather than showing the toast.
            data = FileProvider.getUriForFile(activity, "com.quarero.mkd", file);
            // 给目标应用一个临时授权
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(file);
        }
        intent.setDataAndType(data, "video/*");
        try {
            // Any failure to start the chooser, such as no matching activity, becomes a long
            // toast.
            activity.startActivity(Intent.createChooser(intent, Utils.getApp().getString(R.string.please_select_the_opening_method)+": "));
        } catch (Exception ex) {
            Toast.makeText(activity, Utils.getApp().getString(R.string.no_suitable_player_installed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An interrupt ends the sleep early, and the thread's interrupted status is not restored.
     */
    public static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
