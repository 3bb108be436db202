/*
 * Entry screen for connecting to the device over Wi-Fi. onCreate loads a per-device net-bridge
 * preference into a switch. It then either moves straight on when already connected, or finishes
 * with a toast while a connection is in progress. Otherwise it registers a receiver that refreshes
 * the Wi-Fi name label. clickConnect decides whether Wi-Fi allows an attempt and launches
 * ConnectingActivity with request code 1. onActivityResult moves on to PlayActivity, or to the
 * reconnect dialog, only when that activity returns RESULT_OK and DeviceManager still reports a
 * connection. onDestroy unregisters the receiver only if onCreate got far enough to register it.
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
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.BaseActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.mkd.R;

import analytics.event.UsageEvent;
import app.helper.MessageToast;
import app.helper.WifiUtils;
import d.b.a.dialog.MsgDialog;
import lib.core.app.stats.analytics.Analytics;

public class ConnectActivity extends BaseActivity {
    /**
     * Stays null when onCreate returns early, so onDestroy's null check is what keeps it from
     * unregistering a receiver that was never registered.
     */
    private BroadcastReceiver wifiReceiver;

    private TextView ssidText;

    private SwitchCompat netBridgeSwitch;
    /**
     * Preference file named after the current device id, so each device keeps its own net-bridge
     * choice.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        ssidText = findViewById(R.id.ssid);

        // Must be assigned before isNetBridgeEnabled runs two lines below, since that method reads
        // it.
        prefs = getSharedPreferences("net_bridge_" + DeviceManager.getInstance().getDeviceId(), MODE_PRIVATE);
        netBridgeSwitch = findViewById(R.id.btn_toggle_netbridge);
        // The initial state is set before the listener is attached, so loading the saved value
        // does not write it straight back.
        netBridgeSwitch.setChecked(isNetBridgeEnabled());
        netBridgeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveNetBridgeEnabled(isChecked);
            }
        });
        // On API levels below Lollipop, or devices without net-bridge support, the row is hidden
        // and false is stored explicitly. Without the stored value, isNetBridgeEnabled would fall
        // back to its default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !DeviceManager.getInstance().isNetBridgeSupported()) {
            findViewById(R.id.ll_netbridge).setVisibility(View.GONE);
            saveNetBridgeEnabled(false);
        }
        //检查是否已连接
        if (DeviceManager.getInstance().isConnected()) {
            // goToNextScreen finishes this activity, and the return skips receiver registration,
            // which leaves wifiReceiver null.
            goToNextScreen();
            return;
        }

        if (DeviceManager.getInstance().isConnecting()) {
            // A connection attempt is already under way elsewhere, so this screen closes without
            // registering anything.
            MessageToast.makeText(this, R.string.busy_wait, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateSsid();
            }
        };
        // Both Wi-Fi on/off changes and connectivity changes refresh the name label. The label
        // only changes when one of these broadcasts arrives.
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, filter);

        // Clears the advance-connect flag that ConnectingActivity.applyWifiAdvanceSetting checks,
        // so connections started from this screen skip that step.
        DeviceManager.setAdvanceConnect(false);
    }
    /**
     * When nothing is stored yet, the default is the device's support flag: supported devices
     * start with the bridge on and unsupported ones off.
     */
    private boolean isNetBridgeEnabled() {
        return prefs.getBoolean("enable_net_bridge", DeviceManager.getInstance().isNetBridgeSupported());
    }

    private void openWifiSettings() {
        Intent wifiSettingIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK launches the system Wi-Fi settings screen in its own task.
        wifiSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(wifiSettingIntent);
    }
    private void saveNetBridgeEnabled(boolean enabled) {
        prefs.edit().putBoolean("enable_net_bridge", enabled).apply();
    }

    private void startConnecting() {
        Intent startIntent = new Intent(this, ConnectingActivity.class);
        // Request code 1 is the only code onActivityResult reacts to.
        startActivityForResult(startIntent, 1);
    }

    /**
     * Finishes in both branches, so pressing back from the next screen does not return here.
     */
    private void goToNextScreen() {
        if (DeviceManager.getInstance().needsReconnect()) {
            DeviceManager.getInstance().showReconnectDialog(this);
        } else {
            Intent intent = new Intent(this, PlayActivity.class);
            startActivity(intent);
        }
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * Shows the current network name. When Wi-Fi is up but the reported name is empty or one of
     * the two placeholder strings, a generic connected label is shown instead; when Wi-Fi is down,
     * the not-connected label is shown.
     */
    private void updateSsid() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String ssid = "";
                if (WifiUtils.getInstance().isWifiConnected()) {
                    ssid = WifiUtils.getInstance().getSsid();
                    if (TextUtils.isEmpty(ssid) || "0x".equals(ssid) || "<unknown ssid>".equals(ssid)) {
                        ssid = getString(R.string.wifi_connected);
                    }
                } else {
                    ssid = getString(R.string.wifi_not_connected);
                }
                ssidText.setText(ssid);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // A canceled result, or an OK result after the link has dropped, leaves the user on
            // this screen to try again.
            if (resultCode == Activity.RESULT_OK && DeviceManager.getInstance().isConnected()) {
                goToNextScreen();
            }
        }
    }
    //=== UI ===
    public void clickAdvance(View view) {
        // Uses a separate "connect_type" file to remember that the advanced flow was chosen.
        // ConnectingActivity.applyWifiAdvanceSetting sets the same key back to false when it
        // cannot join the saved network.
        SharedPreferences prefs = getSharedPreferences("connect_type", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("advance", true).apply();
        startActivity(new Intent(this, ConnectAdvanceActivity.class));
        finish();
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    /**
     * An attempt is allowed only when Wi-Fi is enabled and either already connected, or not
     * connected while DeviceManager.isCurrentNetwork holds; the second case also shows a toast.
     * With Wi-Fi disabled, the user is only ever offered the settings dialog.
     */
    public void clickConnect(View view) {
        Analytics.track(UsageEvent.WIFI_TACHOGRAPH_LINK);
        boolean canConnect = false;
        if (WifiUtils.getInstance().isWifiEnabled()) {
            if (WifiUtils.getInstance().isWifiConnected()) {
                canConnect = true;
            } else {
                if (DeviceManager.isCurrentNetwork()) {
                    MessageToast.makeText(this, R.string.try_to_connect_previous_dvr, Toast.LENGTH_SHORT).show();
                    canConnect = true;
                }
            }
        }
        if (canConnect) {
            startConnecting();
        } else {
            // Builds a dialog whose confirm button dismisses it and opens the system Wi-Fi
            // settings through openWifiSettings.
            new MsgDialog.Builder(this)
                    .setMessage(R.string.wifi_not_connected)
                    .setSubMessage(R.string.connect_dir_wifi_first_via_sys)
                    .setCancelButton(R.string.cancel, null)
                    .setConfirmButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openWifiSettings();
                        }
                    })
                    .create();
        }
    }

    public void clickHelp(View view) {
        // Help sheet using the connectIntro style. Its window attributes are set to bottom
        // gravity, full width and content height before showing.
        Dialog dialog = new AlertDialog.Builder(this, R.style.connectIntro)
                .setView(R.layout.connect_readme)
                .create();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
    }
    /**
     * Explains the net-bridge option. The dialog is not cancelable, so it closes only through its
     * confirm button.
     */
    public void clickNetBridgeDes(View view) {
        MsgDialog.Builder builder = new MsgDialog.Builder(ConnectActivity.this)
                .setMessage(R.string.note)
                .setSubMessage(R.string.net_bridge_des)
                .setConfirmButton(R.string.got_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.updateVisibility();
        dialog.setCancelable(false);
        dialog.show();
    }


}
