/*
 * Serves as the home screen. On creation it shows the version, starts a background cache-size
 * check, and fetches an update manifest whose version is compared with the built-in "1.1.6" to
 * choose between an update dialog and a plain notice. The media and Wi-Fi buttons record a target
 * in pendingMode and then call checkPermissions, which either opens the page at once or requests
 * permissions with code 101. onRequestPermissionsResult and onActivityResult both route that code
 * back to openPendingPage or checkPermissions. The notice field is filled by the network callback
 * and read later by showNotice on the UI thread.
 */
package com.quarero.app.common;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarero.app.HelpActivity;
import com.quarero.app.LicenseActivity;
import com.quarero.app.common.bean.Upgrade;
import com.quarero.app.common.connect.ConnectAdvanceActivity;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.storage.BaseActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.common.storage.StorageActivity;
import com.quarero.mkd.R;

import d.b.a.dialog.MsgDialog;
import permission.request.PermissionHelper;
import app.helper.DeviceUtil;
import app.helper.FullscreenHelper;
import app.helper.HttpClient;
import app.helper.MessageToast;
import app.helper.SharedPrefs;
import app.helper.StorageUtil;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class DRActivity extends BaseActivity {
    /**
     * Requested together under code 101 before either page opens. Fine location is also in
     * LOCATION_PERMISSIONS, which openPendingPage checks again on its own for the Wi-Fi page.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String TAG = "DRActivity";
    /**
     * Checked alone for mode 2, so the Wi-Fi page gets a dialog instead whenever fine location is
     * missing, even if the storage permissions are held.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Written from the update response callback and read by showNotice. It stays null, and
     * showNotice then shows nothing, when the request fails or the response has no notice.
     */
    private String notice;//升级提示
    private ImageView logoView;
    /**
     * Keeps the last started check so that starting a new one can mark it cancelled.
     */
    private StorageCheckThread storageCheckThread;

    /**
     * 0:默认，1：进入多媒体，2：进入WiFi
     */
    private int pendingMode = 0;

    /**
     * cancel only sets a flag that the old thread reads just before showing its dialog. The old
     * thread still finishes its size check, but a dialog it has not yet shown is suppressed once a
     * newer check starts.
     */
    private void startStorageCheck() {
        if (storageCheckThread != null) {
            storageCheckThread.cancel();
        }
        storageCheckThread = new StorageCheckThread();
        storageCheckThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dr);
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.app_version, "1.1.6"));

        logoView = findViewById(R.id.logo);

        FullscreenHelper.resetLandscapeCache();
        // handleIntent also runs from onNewIntent, so every new launch intent without a "why"
        // extra repeats the storage check.
        handleIntent(getIntent());
        // 连续长按 logo 三次后触发
        logoView.setLongClickable(true);
        // A one-element array lets the anonymous listener change the count, because captured
        // locals must be effectively final. The count resets only when it reaches three, so any
        // three long presses over the activity's life toggle the test info.
        final int[] clicks = {0};
        logoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                clicks[0]++;
                if (clicks[0] >= 3) {
                    clicks[0] = 0;
                    DeviceManager.toggleTestInfo();
                }
                // Returning false marks the long press as not consumed.
                return false;
            }
        });
        checkUpgrade();
        CommonLogger.init(getApplicationContext());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Does nothing for a null intent. A non-null "why" extra is only logged and skips the storage
     * check. Without it, a new check starts and cancels any earlier one.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            String why = intent.getStringExtra("why");
            if (why != null) {
                Log.d(TAG, "handleWhy:" + why);
            } else {
                startStorageCheck();
            }
        }
    }

    /**
     * 检查是否需要升级
     */
    private void checkUpgrade() {
        // Cleared before the request, so a failed request or unparsable body leaves no value from
        // an earlier run stored.
        SharedPrefs.getDefault().remove("upgrade_info");
        HttpClient.enqueue(new Request.Builder()
                        .url("http://updates.example/update.json")
                        .get()
                        .build(),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        Log.d(TAG, "CheckUpgrade Failed");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG, "checkUpgrade onResponse>>>:" + response.toString());
                        try {
                            // A non-success status falls through with no dialog, notice or toast;
                            // only the finally block runs.
                            if (response.isSuccessful()) {
                                // A failure here or in parsing lands in the outer catch, which
                                // posts a toast with the exception message to the UI thread.
                                String json = new String(response.body().bytes());
                                Gson gson = new GsonBuilder().create();
                                Upgrade upgrade = gson.fromJson(json, Upgrade.class);
                                if (upgrade != null) {
                                    notice = upgrade.notice;
                                    // Saved as Gson re-serialises the Upgrade object, not as the
                                    // raw body, so fields Upgrade does not declare are dropped.
                                    SharedPrefs.getDefault().putString("upgrade_info", gson.toJson(upgrade));
                                    Log.d(TAG, "checkUpgrade:" + json);

                                    if (upgrade.android != null) {
                                        try {
                                            // Must agree with the version shown in onCreate and
                                            // with the literal in the catch below; the three are
                                            // separate strings.
                                            String currentVersionName = "1.1.6";
                                            // The dot-separated parts are compared in turn as
                                            // integers, a missing part counting as 0. For example,
                                            // "1.2" is newer than "1.1.6" and "2.0" shows the dialog.
                                            String[] currentVer = currentVersionName.trim().split("\\.");
                                            String[] newVer = upgrade.android.ver.trim().split("\\.");
                                            int order = 0;
                                            for (int i = 0; order == 0 && i < Math.max(currentVer.length, newVer.length); i++) {
                                                // Only the new parts are trimmed. A blank part, as
                                                // in "1..2", makes parseInt throw, and control goes
                                                // to the catch below.
                                                order = Integer.compare(i < newVer.length ? Integer.parseInt(newVer[i].trim()) : 0,
                                                        i < currentVer.length ? Integer.parseInt(currentVer[i]) : 0);
                                            }
                                            if (order > 0) {
                                                showNewVersionDialog(upgrade);
                                                // Returns so showNotice is not called here; both
                                                // dialog buttons call it once the dialog closes.
                                                return;
                                            }
                                        } catch (Exception e) {
                                            // Reached when ver is null or a part of it is not
                                            // numeric. Any value other than "1.1.6",
                                            // including null, is treated as a new version.
                                            if (!"1.1.6".equalsIgnoreCase(
                                                    upgrade.android.ver)) {
                                                showNewVersionDialog(upgrade);
                                                return;
                                            }
                                        }
                                    }
                                    // Reached when the version is not newer or android is null.
                                    // showNotice builds a dialog, so it is posted to the UI
                                    // thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showNotice();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageToast.makeText(DRActivity.this,
                                            Utils.getApp().getString(R.string.update_failed_please_try_again_later) + e.getMessage(),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                        } finally {
                            // Closes the body on every path, also when the status is not a success.
                            response.close();
                        }
                    }
                });
    }

    private void exitApp() {
        if (DeviceManager.getInstance().isConnected() ||
                DeviceManager.getInstance().isConnecting()) {
            DeviceManager.getInstance().disconnect();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For code 101 a toast is shown when needGoToSettings is true. Otherwise openPendingPage
        // runs even if deniedPermissions is not empty, so for the Wi-Fi page its own location
        // check decides.
        PermissionHelper.requestWithRationale(this, null, requestCode, permissions, grantResults, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode, List<String> deniedPermissions, boolean needGoToSettings) {
                switch (requestCode) {
                    case 101:
                        if (needGoToSettings) {
                            MessageToast.makeText(DRActivity.this, Utils.getApp().getString(R.string.format_rationale_other), Toast.LENGTH_SHORT).show();
                        } else {
                            openPendingPage();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Posted to the UI thread because the caller is the network callback. Confirm dismisses and
     * shows the notice only when openLink succeeds. If it fails, the dialog stays open after
     * openLink's toast.
     */
    private void showUpdateDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MsgDialog.Builder builder = new MsgDialog.Builder(DRActivity.this);
                builder.setSubMessage(message);
                builder.setConfirmButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String link = "https://a.app.qq.com/o/simple.jsp?pkgname=com.quarero.mkd";
                        boolean ok = openLink(link);
                        if (ok) {
                            dialog.dismiss();
                            showNotice();
                        }
                    }
                });
                builder.setCancelButton(Utils.getApp().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showNotice();
                    }
                });
                builder.create();
            }
        });
    }

    /**
     * android must be non-null, which both callers check first. A null note becomes an empty
     * string in the message.
     */
    private void showNewVersionDialog(Upgrade upgradeInfo) {
        String upgradeNote = upgradeInfo.android.note;
        showUpdateDialog(Utils.getApp().getString(R.string.new_version_found, upgradeInfo.android.ver,
                upgradeNote == null ? "" : upgradeNote));
    }

    /**
     * Mode 0 means neither button set a target, so only a toast is shown. For mode 2 a missing
     * location permission brings a dialog instead of the page. There, the settings button is the
     * cancel button and got_it is the confirm button.
     */
    private void openPendingPage() {
        Intent intent = null;
        switch (pendingMode) {
            case 1://Media
                intent = new Intent(this, MediaListActivity.class);
                break;
            case 2://Wi-Fi
                if (!PermissionHelper.hasPermissions(this, LOCATION_PERMISSIONS)) {
                    MsgDialog.Builder builder = new MsgDialog.Builder(this);
                    builder.setSubMessage(R.string.wifi_gps_permission_system_setting);
                    builder.setCancelButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Opens the general system settings screen, not this app's detail
                            // page.
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                        }
                    });
                    builder.setConfirmButton(R.string.got_it, null);
                    builder.create();
                    return;
                }
                intent = new Intent(this, ConnectAdvanceActivity.class);
                break;
            default:
                MessageToast.makeText(this, Utils.getApp().getString(R.string.permission_obtained), Toast.LENGTH_SHORT).show();
                return;
        }
        // intent is non-null here because every case that leaves it null returns first.
        startActivity(intent);
    }

    /**
     * 使用跳转到浏览器
     */
    private boolean openLink(String link) {
        // Returns true once startActivity does not throw; FLAG_ACTIVITY_NEW_TASK starts the viewer
        // in its own task. Any exception, such as no app to handle the link, gives a toast and
        // false.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(link);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception e) {
                MessageToast.makeText(this, Utils.getApp().getString(R.string.cannot_open_link),
                        Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Starts a viewer for a fixed web page in a new task; unlike openLink, it catches nothing.
     */
    private void openIcpRecord() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Shows nothing when notice is null or empty. It runs after the update dialog closes, or
     * directly when no update is offered.
     */
    private void showNotice() {
        if (!TextUtils.isEmpty(notice)) {
            MsgDialog.Builder builder = new MsgDialog.Builder(this);
            builder.setSubMessage(notice);
            builder.setConfirmButton(Utils.getApp().getString(R.string.confirm), null);
            builder.create();
        }
    }

    /**
     * Each click handler returns early when DeviceUtil.isDoubleClick reports true.
     */
    public void clickHelp(View v) {
        if (DeviceUtil.isDoubleClick())
            return;
        startActivity(new Intent(this, HelpActivity.class));
    }

    public void clickICP(View v) {
        if (DeviceUtil.isDoubleClick())
            return;
        openIcpRecord();
    }

    public void clickLicence(View v) {
        if (DeviceUtil.isDoubleClick())
            return;
        startActivity(new Intent(this, LicenseActivity.class));
    }

    public void clickMedia(View view) {
        if (DeviceUtil.isDoubleClick())
            return;
        // Set before checkPermissions because the page is chosen later, possibly only after the
        // permission result arrives.
        pendingMode = 1;
        checkPermissions();
    }

    public void clickWiFi(View view) {
        if (DeviceUtil.isDoubleClick())
            return;
        pendingMode = 2;
        checkPermissions();
    }

    /**
     * Runs the cache-size check off the UI thread and posts any dialog back to it. cancel is
     * called from startStorageCheck on the UI thread, and the posted runnable reads cancelled on
     * the UI thread as well.
     */
    class StorageCheckThread extends Thread {
        boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // When the cache is within the limit, the thread ends with no UI work.
            boolean overLimit = StorageUtil.isCacheOverLimit();
            if (!overLimit) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked on the UI thread when the runnable runs, so a finishing activity or
                    // a check replaced by a newer one shows no dialog.
                    if (!DRActivity.this.isFinishing() && !cancelled) {
                        MsgDialog.Builder builder = new MsgDialog.Builder(DRActivity.this);
                        builder.setSubMessage(R.string.stroage_clean_note);
                        builder.setCancelButton(R.string.settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(new Intent(DRActivity.this, StorageActivity.class));
                            }
                        });
                        builder.setConfirmButton(R.string.got_it, null);
                        builder.create();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for code 101 reruns checkPermissions, which opens the pending page if the
        // permissions are now held or asks again. Other codes are ignored.
        switch (requestCode) {
            case 101:
                checkPermissions();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void checkPermissions() {
        // When checkAndRequest returns true, the page opens at once. Otherwise opening waits for
        // onRequestPermissionsResult, which handles the same code 101.
        if (PermissionHelper.checkAndRequest(this, 101, REQUIRED_PERMISSIONS)) {
            openPendingPage();
        }
    }
}
