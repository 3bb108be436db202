/*
 * Runs one connection attempt to the device and reports the outcome to the caller. onCreate
 * registers a system receiver that refreshes the Wi-Fi name label and a local-broadcast receiver
 * for "DrHelper.STATE_CHANGED". It leaves early if DeviceManager is already connected or
 * connecting; otherwise it calls startConnection. startConnection chooses a device-family
 * initializer from the DHCP address and then calls DeviceManager.startConnect. The resulting state
 * broadcasts reach handleDrState: CONNECTED leads through onConnected and optional firmware or
 * download prompts to RESULT_OK, while rejection or disconnection shows the failure view with a
 * retry button. Both receivers and the help dialog are released in onDestroy.
 */
package com.quarero.app.common.connect;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarero.app.common.bean.Upgrade;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.BaseActivity;
import com.quarero.app.common.storage.CameraClient;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.common.storage.SignInManager;
import com.quarero.app.player.PlayerSetup;
import com.quarero.app.device4.DeviceInit;
import com.quarero.app.startup.Bootstrap;
import com.quarero.app.startup.config.ServerConfig;
import com.quarero.mkd.R;

import app.helper.FeatureFlags;
import app.helper.MessageToast;
import app.helper.SharedPrefs;
import app.helper.ToastUtil;
import app.helper.WifiSettingsDialog;
import app.helper.WifiUtils;
import d.b.a.dialog.MsgDialog;

public class ConnectingActivity extends BaseActivity {
    private BroadcastReceiver wifiReceiver;
    private BroadcastReceiver drStateReceiver;

    /**
     * Holds only the help dialog, so dismissDialog can close it before a new one is built and when
     * the activity is destroyed.
     */
    private AlertDialog dialog;

    private ImageView gifView;
    /**
     * Loaded once in onCreate and reused by every retry through startGifAnimation.
     */
    private AnimationDrawable connectAnim = null;

    private TextView logLink;
    private Button retryButton;
    private TextView ssidText;

    /**
     * States other than the three handled here are ignored, so the animation keeps running while
     * the link is still being set up. A rejection shows its notice and also the normal failure
     * view.
     */
    private void handleDrState(DeviceManager.ConnectionState state) {
        switch (state) {
            case CONNECTED:
                onConnected();
                break;
            case REJECTED_BY_TIMA:
                showRejectedDialog();
                showConnectFailed();
                break;
            case DISCONNECTED:
                showConnectFailed();
                break;
            default:
                break;
        }
    }
    /**
     * Returns true only after it has put up a newer-firmware dialog; onConnected then stops, and
     * that dialog's button finishes with success. The current firmware string comes from a
     * family-specific static field chosen by CameraClient.getCode(). It is compared against the
     * cached "upgrade_info" JSON in the default SharedPrefs. The outer catch turns any failure
     * into false.
     */
    private boolean checkNewVersion() {
        try {
            String verId = null;
            String note = "";
            String version = null;
            // This switch has no default, so an unlisted code leaves version null and the isEmpty
            // check below skips the comparison.
            switch (CameraClient.getCode()) {
                case "1070":
                    version = com.quarero.app.device.request.DeviceManager.deviceId;
                    break;
                case "1082":
                    version = com.quarero.app.device.control.DeviceConnection.deviceSettings.version;
                    break;
                case "1105":
                    version = com.quarero.app.device2.DeviceKit.settings.gSensor;
                    break;
                case "1095":
                    version = com.quarero.app.device.DeviceKit.deviceId;
                    break;
                case "0001":
                    version = com.quarero.app.device5.DeviceConnection.dvrVersion;
                    break;
            }
            Gson gson = new GsonBuilder().create();
            SharedPrefs prefs = SharedPrefs.getDefault();
            String updateStr = prefs.getString("upgrade_info");
            if (!TextUtils.isEmpty(updateStr) && !TextUtils.isEmpty(version)) {
                Upgrade upgrade = gson.fromJson(updateStr, Upgrade.class);
                if (upgrade != null) {
                    String curVer = version.toLowerCase();
                    if ("1070".equals(CameraClient.getCode())) {
                        if (upgrade.nvt_dvr1 != null) {
                            verId = upgrade.nvt_dvr1.ver;
                            note = upgrade.nvt_dvr1.note;
                        }
                    } else if ("1082".equals(CameraClient.getCode())) {
                        if (upgrade.Mstar_dvr1 != null) {
                            // If the current version is shorter than two characters, or a node's
                            // ver is null, the exception is caught here and verId stays null, so
                            // no dialog is shown. For example, current "v2301" picks the first
                            // node whose ver starts with "v2".
                            try {
                                // Pick the node whose version shares the first two characters
                                for (Upgrade.Node n : upgrade.Mstar_dvr1) {
                                    String vs = curVer.substring(0, 2);
                                    if (n.ver.startsWith(vs)) {
                                        verId = n.ver;
                                        note = n.note;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if ("1105".equals(CameraClient.getCode())) {
                        if (upgrade.Sigmastar_dvr1 != null) {
                            verId = upgrade.Sigmastar_dvr1.ver;
                            note = upgrade.Sigmastar_dvr1.note;
                        }
                    } else if ("1095".equals(CameraClient.getCode())) {
                        // Within this family, a current version ending in "d" is matched against
                        // the dvr2 entry and any other against dvr1.
                        if (curVer.endsWith("d")) {
                            if (upgrade.dvr2 != null) {
                                verId = upgrade.dvr2.ver;
                                note = upgrade.dvr2.note;
                            }
                        } else {
                            if (upgrade.dvr1 != null) {
                                verId = upgrade.dvr1.ver;
                                note = upgrade.dvr1.note;
                            }
                        }
                    } else if ("0001".equals(CameraClient.getCode())) {
                        if (upgrade.Allwinner_dvr1 != null) {
                            verId = upgrade.Allwinner_dvr1.ver;
                            note = upgrade.Allwinner_dvr1.note;
                        }
                    } else {
                        // The fixed code fields read cleanly, and an unrecognised code means there
                        // is nothing to compare.
                        return false;
                    }
                    if (!TextUtils.isEmpty(verId)) {
                        try {
                            // Compares the first four characters as integers. For example, current
                            // "2301a" and offered "2305b" give 2305 > 2301, so the dialog is
                            // shown. An equal or lower number returns false.
                            int sver = Integer.parseInt(curVer.substring(0, 4));
                            int nver = Integer.parseInt(verId.substring(0, 4));
                            if (nver > sver) {
                                showNewVersionDialog(Utils.getApp().getString(R.string.new_record_version_found, verId, note == null ? "" : note));
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Reached when either prefix is shorter than four characters or not
                            // numeric. Any case-insensitive difference then counts as a new
                            // version, even an older one.
                            if (!version.equalsIgnoreCase(verId)) {
                                showNewVersionDialog(Utils.getApp().getString(R.string.new_record_version_found, verId, note == null ? "" : note));
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    private void showHelpDialog() {
        // Only one help dialog is kept at a time.
        dismissDialog();
        dialog = new AlertDialog.Builder(this, R.style.connectIntro)
                .setView(R.layout.connect_readme)
                .create();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
    }
    //=== DR state change ===
    private void showRejectedDialog() {
        new MsgDialog.Builder(this)
                .setMessage(R.string.note)
                .setSubMessage(R.string.connect_rejected_contact_sealer)
                .setConfirmButton(R.string.confirm, null)
                .create();
    }


    /**
     * Nulls the field, so calling this again, or after registration was skipped, does nothing.
     */
    private void unregisterDrStateReceiver() {
        if (drStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(drStateReceiver);
            drStateReceiver = null;
        }
    }

    private void registerDrStateReceiver() {
        // Makes registration idempotent, so a second call cannot add a duplicate receiver.
        if (drStateReceiver != null) {
            return;
        }
        drStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                DeviceManager.ConnectionState connectionState = DeviceManager.parseState(intent);
                // Intents that DeviceManager.parseState cannot turn into a state come back as null
                // and are ignored.
                if (connectionState != null) {
                    handleDrState(connectionState);
                }
            }
        };
        IntentFilter drStateIntentFilter = new IntentFilter("DrHelper.STATE_CHANGED");
        // Registered through LocalBroadcastManager, so it receives only broadcasts sent inside
        // this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(drStateReceiver, drStateIntentFilter);
    }

    /**
     * Failure view: shows the retry button and log link, switches to the fail image, and offers
     * the WLAN assistant dialog. It also refreshes the name label, since the network may be why
     * the attempt failed.
     */
    private void showConnectFailed() {
        retryButton.setVisibility(View.VISIBLE);
        logLink.setVisibility(View.VISIBLE);
        setGifFail();
        WifiSettingsDialog.showWlanAssistantDialog(this);
        updateSsidText();
    }
    /**
     * RESULT_OK is what ConnectActivity.onActivityResult waits for, together with
     * DeviceManager.isConnected(), before moving on.
     */
    private void finishWithSuccess() {
        setGifSuccess();
        setResult(Activity.RESULT_OK);
        finish();
    }
    private void showNewVersionDialog(String content) {
        new MsgDialog.Builder(ConnectingActivity.this)
                .setSubMessage(content)
                .setConfirmButton(Utils.getApp().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The activity ends only once the user acknowledges the new-version
                        // notice, because the dialog is not cancelable.
                        finishWithSuccess();
                    }
                }).create().setCancelable(false);
    }

    /**
     * With the feature flag on, the activity ends at once. Otherwise it constructs an
     * EmergencyVideoDownloader with this activity and does not finish here itself.
     */
    private void startDownload() {
        if (FeatureFlags.isEnabled()) {
            finishWithSuccess();
        } else {
            new EmergencyVideoDownloader(this);
        }
    }

    /**
     * The Wi-Fi setting, the "SP_CONNECTED_DR" record for this device id, sign-in start and
     * DeviceManager notification all run before the version check. They therefore happen even when
     * checkNewVersion returns early. Without auto-download, the activity finishes immediately with
     * RESULT_OK.
     */
    private void onConnected() {
        applyWifiAdvanceSetting();
        SharedPrefs.get("SP_CONNECTED_DR").putBoolean(
                DeviceManager.getInstance().getDeviceId(), true);
        SignInManager.start(getApplicationContext());
        DeviceManager.getInstance().onConnectionEstablished();
        //检测下版本
        if (checkNewVersion()) {
            return;
        }
        if (DeviceManager.getInstance().shouldAutoDownload()) {
            new MsgDialog.Builder(ConnectingActivity.this)
                    .setSubMessage(R.string.auto_download_event_vide)
                    .setConfirmButton(R.string.download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startDownload();
                        }
                    })
                    .setCancelButton(R.string.skip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finishWithSuccess();
                        }
                    })
                    .create();
        } else {
            finishWithSuccess();
        }
    }
    /**
     * Public entry to finishWithSuccess from any thread; the UI work is posted to the main thread.
     */
    public void finishOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithSuccess();
            }
        });
    }
    //=== GIF动画状态
    private void startGifAnimation() {
        // The animated drawable replaces whatever static frame a previous attempt left, and it is
        // started only if it is not already running.
        gifView.setImageDrawable(connectAnim);
        if (connectAnim != null && !connectAnim.isRunning()) {
            connectAnim.start();
        }
    }

    /**
     * Resets the failure view and starts the animation. It then resolves the DHCP address, falling
     * back to the last device address. ServerConfig.address is set from
     * DeviceManager.legacyIpRange before the comparison, so the third branch matches whichever of
     * its two addresses applies.
     */
    private void startConnection() {
        retryButton.setVisibility(View.INVISIBLE);
        logLink.setVisibility(View.INVISIBLE);
        startGifAnimation();
        String dhcpIp = WifiUtils.getInstance().getDhcpIp();
        // With no DHCP address, the last known one is used, and the labelled "label: ip" text
        // goes to the connection log.
        if (TextUtils.isEmpty(dhcpIp)) {
            dhcpIp = DeviceManager.getLastDvrIp();
            DeviceManager.appendLog(Utils.getApp().getString(R.string.last_connection_ip) + ": " + dhcpIp);
        }
        // Still empty after the fallback: the activity closes with a toast and no connection is
        // started.
        if (TextUtils.isEmpty(dhcpIp)) {
            ToastUtil.showToast(Utils.getApp().getString(R.string.getting_ip_address));
            finish();
            return;
        } else {
            if (DeviceManager.legacyIpRange) {
                ServerConfig.address = "192.168.1.1";
            } else {
                ServerConfig.address = "192.168.20.1";
            }
            // The gateway address tells which device family is connected
            if (dhcpIp.equals("192.168.11.1")) {
                PlayerSetup.init();
            } else if (dhcpIp.equals("192.168.1.254")) {
                DeviceInit.initDevice();
            } else if (dhcpIp.equals(ServerConfig.address)) {
                Bootstrap.init();
            } else if (dhcpIp.equals("192.72.1.1")) {
                com.quarero.app.device3.DeviceBootstrap.start();
            } else if (dhcpIp.equals("192.168.10.1")) {
                com.quarero.app.startup2.Bootstrap.initDevice();
            } else {
                ToastUtil.showToast(Utils.getApp().getString(R.string.ip_not_mtched));
                finish();
                return;
            }
        }
        // Reached only after exactly one initializer ran. The outcome then arrives asynchronously
        // through drStateReceiver.
        DeviceManager.getInstance().startConnect();
    }
    /**
     * Stopping is guarded by isRunning, so the setters below can call this whether or not an
     * attempt is animating.
     */
    private void stopGifAnimation() {
        if (connectAnim != null && connectAnim.isRunning()) {
            connectAnim.stop();
        }
    }

    /**
     * Each of these setters stops the animation first, then shows a fixed frame for the new state.
     */
    private void setGifConnecting() {
        stopGifAnimation();
        gifView.setImageResource(R.drawable.connect_gif_1);
    }
    private void setGifSuccess() {
        stopGifAnimation();
        gifView.setImageResource(R.drawable.connect_gif_4);
    }
    private void setGifFail() {
        stopGifAnimation();
        gifView.setImageResource(R.drawable.connect_gif_fail);
    }
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();

        unregisterDrStateReceiver();
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * Only in advance-connect mode: it asks WifiConnector to bind the saved network matching the
     * current SSID and BSSID. If that returns false, the "advance" choice stored by
     * ConnectActivity.clickAdvance is reset. A null manager, SSID or BSSID skips everything, and
     * exceptions are swallowed so onConnected continues.
     */
    private void applyWifiAdvanceSetting() {
        try {
            if (DeviceManager.isAdvanceConnect()) {
                WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String currentSsid = WifiUtils.getInstance().getSsid();
                String currentBssid = WifiUtils.getInstance().getBssid();
                if (wm != null && currentSsid != null && currentBssid != null
                        && !WifiConnector.connectSavedNetwork(wm, currentSsid, currentBssid)) {
                    SharedPreferences prefs = getSharedPreferences("connect_type", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("advance", false).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting);

        logLink = findViewById(R.id.log_link);
        logLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        retryButton = findViewById(R.id.retry_btn);
        gifView = findViewById(R.id.connect_gif);

        ssidText = findViewById(R.id.ssid);
        // Cast to AnimationDrawable; startGifAnimation expects this drawable to be an animation
        // list.
        connectAnim = (AnimationDrawable)ContextCompat.getDrawable(this, R.drawable.connect_gif);

        // Both receivers are registered before the early-return checks below; onDestroy's null
        // checks cope with either order.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateSsidText();
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, filter);

        registerDrStateReceiver();

        if (DeviceManager.getInstance().isConnected()) {
            // Already connected: opens the player directly instead of returning a result to the
            // caller.
            startActivity(new Intent(this, PlayActivity.class));
            finish();
            return;
        }

        if (DeviceManager.getInstance().isConnecting()) {
            // Another attempt is running, so this instance leaves rather than starting a second
            // one.
            MessageToast.makeText(this, R.string.busy_wait, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        startConnection();
    }

    @Override
    public void onBackPressed() {
        // While connected, leaving requires confirmation; confirming disconnects and returns
        // RESULT_CANCELED. When not connected, finish leaves the default canceled result.
        if (DeviceManager.getInstance().isConnected()) {
            MsgDialog.Builder builder = new MsgDialog.Builder(this);
            builder.setMessage(R.string.disconnect_and_exit_note)
                    .setCancelButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setGifConnecting();
                            DeviceManager.getInstance().disconnect();
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
            Dialog dialog = builder.updateVisibility();
            dialog.show();
        } else {
            setGifConnecting();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers fire only on changes, so the label is refreshed whenever the screen comes back
        // into view.
        updateSsidText();
    }

    /**
     * Unlike the label on the entry screen, when Wi-Fi is down but DeviceManager still reports a
     * connection, it shows the previous-device message when isCurrentNetwork holds.
     */
    private void updateSsidText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String ssid = "";
                if (WifiUtils.getInstance().isWifiConnected()) {
                    ssid = WifiUtils.getInstance().getSsid();
                    if (TextUtils.isEmpty(ssid) || "0x".equals(ssid) || "<unknown ssid>".equals(ssid)) {
                        ssid = getString(R.string.wifi_connected);
                    }
                } else if (DeviceManager.getInstance().isConnected()) {
                    if (DeviceManager.isCurrentNetwork()) {
                        ssid = getString(R.string.try_to_connect_previous_dvr);
                    } else {
                        ssid = getString(R.string.wifi_not_connected);
                    }
                } else {
                    ssid = getString(R.string.wifi_not_connected);
                }
                ssidText.setText(ssid);
            }
        });

    }

    //=== UI ===
    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickHelp(View view) {
        showHelpDialog();
    }

    public void clickLog(View view) {
        startActivity(new Intent(this, ConnectionLogActivity.class));
    }

    public void clickRetry(View view) {
        // Runs a full new attempt; the receivers registered in onCreate stay in place.
        startConnection();
    }

}
