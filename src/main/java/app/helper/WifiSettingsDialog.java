/*
 * Shows a note dialog with a button that opens the system Wi-Fi settings, for two kinds of ROM
 * told apart by RomDetector. Each branch shows its dialog only when the RomDetector setting it
 * reads returns 1; in every other case nothing is shown.
 */
package app.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.blankj.utilcode.util.Utils;
import com.quarero.mkd.R;

/**
 * 记录WIFI连接对话框的行为
 *  1.是否弹窗
 *  2.弹框的内容
 */

public class WifiSettingsDialog {

    /**
     * Started from the application context, which has no task of its own, so
     * FLAG_ACTIVITY_NEW_TASK is required.
     */
    private static void launchWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppHolder.getApplication().startActivity(intent);
    }

    public static void showWlanAssistantDialog(Activity activity) {
        // The two ROM checks are exclusive, and the first match decides which setting is read and
        // which message is used.
        if (RomDetector.isMiui()) {
            if (RomDetector.getDataAndWifiRoaming() == 1) {
                // The dialog is not cancelable, so back or an outside touch cannot close it; only
                // the two buttons do, and the positive one opens the settings first.
                new AlertDialog.Builder(activity)
                        .setTitle(Utils.getApp().getString(R.string.note))
                        .setMessage(Utils.getApp().getString(R.string.off_the_wlan_assistant))
                        .setPositiveButton(Utils.getApp().getString(R.string.to_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchWifiSettings();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(Utils.getApp().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false)
                        .show();
            }
        } else if (RomDetector.isEmui()) {
            // Same dialog shape as above; only the setting read and the message text differ.
            if (RomDetector.getSmartNetworkSwitching() == 1) {
                new AlertDialog.Builder(activity)
                        .setTitle(Utils.getApp().getString(R.string.note))
                        .setMessage(Utils.getApp().getString(R.string.off_the_wlan_plus))
                        .setPositiveButton(Utils.getApp().getString(R.string.to_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchWifiSettings();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(Utils.getApp().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false)
                        .show();
            }
        }
    }

}
