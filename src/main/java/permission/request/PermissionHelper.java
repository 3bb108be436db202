/*
 * Checks and requests Android runtime permissions for an Activity, a support Fragment or a
 * platform Fragment, passed as a plain Object. Private helpers validate the caller, resolve its
 * Context or Activity and route the request to the matching requestPermissions. hasPermissions and
 * checkAndRequest test grants through PermissionChecker, and checkAndRequest asks the system for
 * the whole set when any one is missing. requestWithRationale filters the permissions still denied
 * and either reports none through the callback or shows a PermissionDialog that leads to the
 * settings page.
 */
package permission.request;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求权限帮助类
 */
public class PermissionHelper {

    /**
     * check caller is Activity or Fragment and throw IllegalArgumentException if not.
     * @param object
     */
    private static void checkCaller(Object object) {
        // A null caller fails with NullPointerException before any type check.
        if (object == null)
            throw new NullPointerException("Activity or Fragment should not be null");
        boolean isActivity = object instanceof Activity;
        boolean isSupportFragment = object instanceof Fragment;
        boolean isAppFragment = object instanceof android.app.Fragment;
        boolean isM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        // Platform Fragments pass only when the running device is at API level M or above;
        // anything else throws, with a message naming which rule failed.
        if (!(isSupportFragment || isActivity || (isAppFragment && isM))) {
            if (isAppFragment) {
                throw new IllegalArgumentException(
                        "Target SDK needs to be greater than 23 if caller is android.app.Fragment");
            } else {
                throw new IllegalArgumentException("Caller must be an Activity or a Fragment.");
            }
        }
    }

    /**
     * request permissions
     * @param object
     * @param permissions
     * @param requestCode
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void requestPermissions(
            final Object object, String[] permissions, int requestCode) {
        checkCaller(object);
        // Activities go through ActivityCompat and Fragments through their own requestPermissions,
        // so the result is delivered to that caller.
        if (object instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) object, permissions, requestCode);
        } else if (object instanceof Fragment) {
            ((Fragment) object).requestPermissions(permissions, requestCode);
        } else if (object instanceof android.app.Fragment) {
            ((android.app.Fragment) object).requestPermissions(permissions, requestCode);
        }
    }

    /**
     * get Activity from Activity context or Fragment
     * @param object
     * @return Activity
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Activity getActivity(Object object) {
        if (object instanceof Activity) {
            return (Activity) object;
        } else if (object instanceof Fragment) {
            return ((Fragment) object).getActivity();
        } else if (object instanceof android.app.Fragment) {
            return ((android.app.Fragment) object).getActivity();
        }
        // Returns null for any caller that is none of the three types.
        return null;
    }

    /**
     * get Context
     * @param object
     * @return
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static Context getContext(Object object) {
        if (object instanceof Activity) {
            return (Activity) object;
        } else if (object instanceof Fragment) {
            return ((Fragment) object).getContext();
        } else if (object instanceof android.app.Fragment) {
            return ((android.app.Fragment) object).getContext();
        }
        return null;
    }

    /**
     * 提取未授予的权限
     * @param object
     * @param permissions 权限集合
     * @return 未授予的权限
     */
    private static List<String> filterDenied(Object object, String... permissions) {
        List<String> perms = new ArrayList<>(1);
        for (String p : permissions) {
            // Each permission is checked on its own, so the list keeps exactly those denied, in
            // input order.
            if (!hasPermissions(getContext(object), p))
                perms.add(p);
        }
        return perms;
    }

    /**
     * 检查请求权限
     * @param object
     * @param requestCode
     * @param permissions
     * @return
     */
    public static boolean checkAndRequest(Object object, int requestCode, String... permissions) {
        // Below API M permissions are granted at install time, so everything counts as granted and
        // no request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w("LitePermissions", "hasPermissions: API version < M, returning true by default");
            return true;
        }
        boolean all = true;
        Context context = getContext(object);
        for (String perm : permissions) {
            // The check stops at the first permission not granted; with CAMERA granted and
            // RECORD_AUDIO denied, all turns false at the second and the loop ends.
            all &= PermissionChecker.checkPermission(context, perm, android.os.Process.myPid(),
                    android.os.Process.myUid(), context.getPackageName()) == PermissionChecker.PERMISSION_GRANTED;
            if (!all) break;
        }
        if (!all) {
            // Requests the full array given, not only the missing ones, and returns false to say
            // the grant is not yet in place.
            requestDirectly(object, requestCode, permissions);
            return false;
        }
        return true;
    }

    /**
     * check permission
     * @param object
     * @param permissions
     * @return
     */
    public static boolean hasPermissions(Object object, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w("LitePermissions", "hasPermissions: API version < M, returning true by default");
            return true;
        }
        boolean all = true;
        Context context = getContext(object);
        for (String perm : permissions) {
            all &= PermissionChecker.checkPermission(context, perm, android.os.Process.myPid(),
                    android.os.Process.myUid(), context.getPackageName()) == PermissionChecker.PERMISSION_GRANTED;
            if (!all) break;
        }
        // True for an empty array, since all starts true and the loop never runs.
        return all;
    }

    /**
     * 请求回调接口
     */
    public interface PermissionCallback {
        void onPermissionResult(int requestCode, List<String> deniedPerms, boolean hasDenied);
    }

    /**
     * 带用户自定义说明的权限请求
     * @param object
     * @param rationale
     * @param requestCode
     * @param permissions
     * @param grantResults
     * @param callback
     */
    public static void requestWithRationale(Object object, String rationale, final int requestCode,
                                            String[] permissions, int[] grantResults, final PermissionCallback callback) {
        List<String> perms = filterDenied(object, permissions);
        // With at least one permission still denied, shows a non-cancelable dialog; cancel reports
        // the denied list with hasDenied true, while the settings button only opens the settings
        // page and calls nothing back.
        if (!perms.isEmpty()) {
            Activity activity = getActivity(object);
            PermissionDialog.PermissionDialogBuilder builder =
                    new PermissionDialog.PermissionDialogBuilder(activity, perms.toArray(new String[0]));
            builder.setMessage(rationale);
            builder.setCancelable(false);
            builder.setSettingsText(activity.getString(R.string.permission_btn_settings));
            builder.setCancelButton(activity.getString(R.string.permission_btn_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onPermissionResult(requestCode, perms, true);
                        }
                    });
            builder.setRequestCode(requestCode);
            builder.build().show();
        } else {
            // Reached only when perms is empty, so the callback gets an empty list and hasDenied
            // false.
            callback.onPermissionResult(requestCode, perms, perms.size() != 0);
        }
    }

    /**
     * request permissions
     * @param object
     * @param requestCode
     * @param permissions
     */
    @SuppressLint("NewApi")
    private static void requestDirectly(Object object, int requestCode, String... permissions) {
        // Validates the caller before routing; requestPermissions checks it again.
        checkCaller(object);
        PermissionHelper.requestPermissions(object, permissions, requestCode);
    }
}
