/*
 * Shows the nearby Wi-Fi networks, lets the user connect to, disconnect, disable or remove them,
 * and hands off to ConnectingActivity to link the device over the current network. A scan runs in
 * two stages: startScan asks WifiManager for a scan, and each SCAN_RESULTS_AVAILABLE broadcast
 * starts a ScanThread. That thread dedupes, wraps and sorts the results off the UI thread, then
 * posts them through handler into wifiAdapter. Network and supplicant broadcasts go through
 * updateConnectionState, which changes the status of the row whose SSID matches the current
 * connection. authFailed is shared between the supplicant receiver and the dialogs and decides how
 * a FAILED state is shown. onCreate must set up wifiManager, the adapter, the handler and the
 * receivers before the first scan, and it returns early without any of them when the device is
 * already connected or connecting.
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
import android.content.res.Resources;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.BaseActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.mkd.R;

import d.b.a.dialog.MsgDialog;
import lib.core.app.stats.analytics.Analytics;
import analytics.event.UsageEvent;
import app.helper.DeviceUtil;
import app.helper.MessageToast;
import app.helper.WifiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnItemClickListener so that taps on wifiListView reach onItemClick, which picks a
 * dialog or a connection attempt by the tapped row's saved flag and status.
 */
public class ConnectAdvanceActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private WifiManager wifiManager;
    private LocationManager locationManager;

    /**
     * Starts a fresh ScanThread for each scan-results broadcast. It stays null when onCreate
     * returns early, and unregisterReceivers relies on that.
     */
    private BroadcastReceiver scanResultsReceiver;

    /**
     * Clears the list or restarts scanning as the Wi-Fi radio turns off or on. Like the other
     * receivers, it is created only after onCreate's early-exit checks.
     */
    private BroadcastReceiver wifiStateReceiver;
    /**
     * Turns network-state and supplicant-state broadcasts into row statuses through
     * updateConnectionState.
     */
    private BroadcastReceiver supplicantReceiver;

    /**
     * Created in onCreate on the UI thread, so ScanThread's posted Runnable runs there and can
     * touch the adapter and views.
     */
    private Handler handler;

    /**
     * The most recent scan worker. startScanThread flags the previous one as cancelled before it
     * replaces it.
     */
    private ScanThread scanThread;

    /**
     * The toast currently on screen. showToastText cancels it before it shows the next one, so
     * messages replace each other instead of queuing.
     */
    private MessageToast toast;

    private WifiListAdapter wifiAdapter;

    /**
     * Set by startScan and by ScanThread.run.
     */
    private boolean scanning;
    /**
     * True between onResume and onPause. showMessageWithRetry shows a toast only while this is
     * true.
     */
    private boolean resumed;


    /**
     * Preferences file named after the device id from DeviceManager, so each device keeps its own
     * enable_net_bridge value.
     */
    private SharedPreferences netBridgePrefs;

    private SwitchCompat netBridgeSwitch;

    private SwipeRefreshLayout swipeLayout;
    private ListView wifiListView;

    private TextView messageView;

    /**
     * Set when a supplicant broadcast carries ERROR_AUTHENTICATING and cleared by other supplicant
     * broadcasts and by the dialog actions. While it is true, a FAILED or BLOCKED state is shown
     * as AUTH_FAILED instead of CONNECT_FAILED.
     */
    private boolean authFailed = false;

    /**
     * isNetBridgeEnabled reads the same key back. apply() writes it asynchronously, so callers do
     * not wait for the disk.
     */
    private void setNetBridgeEnabled(boolean enable) {
        netBridgePrefs.edit().putBoolean("enable_net_bridge", enable).apply();
    }

    /**
     * Info dialog for the row that is currently connected. Each action resets authFailed and calls
     * startScanThread, so the list is rebuilt from the latest scan results after the configuration
     * changes.
     */
    private void showConnectedDialog(final WifiNetwork wifiNetwork) {
        Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(R.layout.wifi_connected_info_dialog);

        TextView ssid = dialog.findViewById(R.id.wifi_dialog_pwd_title);
        ssid.setText(wifiNetwork.scanResult.SSID);

        TextView status = dialog.findViewById(R.id.wifi_dialog_status);
        TextView single = dialog.findViewById(R.id.wifi_dialog_single);
        TextView security = dialog.findViewById(R.id.wifi_dialog_security);

        status.setText(R.string.status_connected);
        single.setText(getString(R.string.single_, wifiNetwork.signalText));
        security.setText(getString(R.string.security_, wifiNetwork.securityText));

        TextView cancel = dialog.findViewById(R.id.btn_cancel);
        TextView disable = dialog.findViewById(R.id.btn_disable);
        TextView sure = dialog.findViewById(R.id.btn_sure);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        disable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                authFailed = false;
                // When WifiConnector.disableScanResult returns false, the forget dialog points the
                // user to system Wi-Fi settings instead.
                if (!WifiConnector.disableScanResult(wifiManager, wifiNetwork.scanResult)) {
                    showForgetDialog(wifiNetwork.scanResult.SSID);
                }
                startScanThread();
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                authFailed = false;
                // Same fallback as the disable button, but through WifiConnector.disconnectWifi.
                if (!WifiConnector.disconnectWifi(wifiManager, wifiNetwork.scanResult)) {
                    showForgetDialog(wifiNetwork.scanResult.SSID);
                }
                startScanThread();
            }
        });

        dialog.show();
    }

    /**
     * Offered when the current network cannot be switched over. The confirm button still opens
     * ConnectingActivity, and the cancel button opens system Wi-Fi settings.
     */
    private void showForceConnectDialog(String currentSsid) {
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(getString(R.string.not_rady_for_advance_connect, currentSsid));
        builder.setSubMessage(getString(R.string.advance_connect_des_force));
        builder.setConfirmButton(R.string.force_connect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Started for result with request code 1, which onActivityResult checks before it
                // moves on to the play screen.
                openConnectingActivity();
            }
        });
        builder.setCancelButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openWifiSettings();
            }
        });
        Dialog dialog = builder.updateVisibility();
        // Unlike the forget and help dialogs, this one closes on back or on an outside touch.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shown whenever a WifiConnector call returns false. It is not cancelable, so only its two
     * buttons close it.
     */
    private void showForgetDialog(String ssid) {
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(getString(R.string.not_rady_for_advance_connect, ssid));
        builder.setSubMessage(R.string.advance_connect_des_forget);
        builder.setConfirmButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openWifiSettings();
            }
        });
        Dialog dialog = builder.updateVisibility();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shorthand that always allows the toast. Whether it appears still depends on resumed.
     */
    private void showMessage(String msg) {
        showMessageWithRetry(msg, true);
    }

    /**
     * Always swaps the list for messageView and stops the spinner. The toast also needs canRetry
     * and the activity in the foreground, so the Wi-Fi-disabled path of ScanThread (canRetry
     * false) updates only the inline text.
     */
    private void showMessageWithRetry(String msg, boolean canRetry) {
        stopRefreshing();
        if (resumed && canRetry) {
            showToastText(msg);
        }
        swipeLayout.setVisibility(View.GONE);
        messageView.setText(msg);
        messageView.setVisibility(View.VISIBLE);

    }

    /**
     * Password prompt for WEP and PSK networks. The dialog stays open after a rejected entry, and
     * it closes only on cancel or on an accepted password, which is handed to the callback.
     */
    private void showPasswordDialog(String ssid, String hint, final String required, final int minLength, final PasswordCallback callback) {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(R.layout.wifi_pwd_input_dialog);

        TextView ssidName = dialog.findViewById(R.id.wifi_dialog_pwd_title);
        ssidName.setText(ssid);

        final EditText passwordInput = dialog.findViewById(R.id.wifi_dialog_pwd);
        // An empty hint leaves the layout's own hint in place.
        if (!TextUtils.isEmpty(hint)) {
            passwordInput.setHint(hint);
        }
        TextView cancel = dialog.findViewById(R.id.btn_cancel);
        TextView sure = dialog.findViewById(R.id.btn_sure);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // onCancel receives whatever was typed so far, even an empty string.
                callback.onCancel(passwordInput.getText().toString());
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = passwordInput.getText().toString();
                // The required-message check runs only when a message was supplied. Without one,
                // an empty entry falls through to the length check below.
                if (!TextUtils.isEmpty(required) && TextUtils.isEmpty(pwd)) {
                    showToastText(required);
                    return;
                }
                // Anything shorter than minLength (5 for WEP, 8 for PSK) is refused. The
                // required-text toast above therefore only fires for an empty field.
                if (pwd.length() < minLength) {
                    showToastRes(R.string.wifi_input_pwd_not_enough);
                    return;
                }
                dialog.dismiss();
                callback.onConfirm(pwd);
            }
        });
        dialog.show();

        // getWindow() can return null, hence the guard. Clearing FLAG_ALT_FOCUSABLE_IM lets the
        // EditText take input focus from the soft keyboard, and SOFT_INPUT_STATE_VISIBLE asks for
        // the keyboard to appear when the dialog opens.
        Window window = dialog.getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Posting to the view runs setRefreshing on the UI thread after the current layout pass, so
     * callers on any thread can show the spinner.
     */
    private void startRefreshing() {
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });
    }

    /**
     * Info dialog for a saved network that is not connected. Its buttons remove the saved
     * configuration, disable it, or connect with the stored settings.
     */
    private void showSavedDialog(final WifiNetwork wifiNetwork) {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(R.layout.wifi_saved_info_dialog);

        TextView ssid = dialog.findViewById(R.id.wifi_dialog_pwd_title);
        ssid.setText(wifiNetwork.scanResult.SSID);

        TextView status = dialog.findViewById(R.id.wifi_dialog_status);
        TextView single = dialog.findViewById(R.id.wifi_dialog_single);
        TextView security = dialog.findViewById(R.id.wifi_dialog_security);

        status.setText(R.string.status_saved);
        single.setText(getString(R.string.single_, wifiNetwork.signalText));
        security.setText(getString(R.string.security_, wifiNetwork.securityText));

        TextView cancel = dialog.findViewById(R.id.btn_cancel);
        TextView disable = dialog.findViewById(R.id.btn_disable);
        TextView sure = dialog.findViewById(R.id.btn_sure);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                authFailed = false;
                // The cancel button removes the saved configuration instead of just closing the
                // dialog. A false result falls back to the forget dialog.
                if (!WifiConnector.removeScanResult(wifiManager, wifiNetwork.scanResult)) {
                    showForgetDialog(wifiNetwork.scanResult.SSID);
                }
                startScanThread();
            }
        });

        disable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                authFailed = false;
                if (!WifiConnector.disableScanResult(wifiManager, wifiNetwork.scanResult)) {
                    showForgetDialog(wifiNetwork.scanResult.SSID);
                }
                startScanThread();
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A null password asks WifiConnector to connect without supplying a new key.
                if (WifiConnector.connectToScanResult(wifiManager, wifiNetwork.scanResult, null)) {
                    // The row shows connecting until a broadcast updates it. notifyDataSetChanged
                    // below redraws it either way.
                    wifiNetwork.status = WifiNetwork.CONNECTING;
                    showToastRes(R.string.connecting_wait);
                } else {
                    showToastRes(R.string.connect_failed);
                    showForgetDialog(wifiNetwork.scanResult.SSID);
                }
                wifiAdapter.notifyDataSetChanged();
            }
        });

        dialog.show();
    }

    /**
     * Only requests the scan. Results arrive later through scanResultsReceiver, whose ScanThread
     * stops the spinner and fills the list.
     */
    private void startScan() {
        showList();
        startRefreshing();
        scanning = true;
        wifiManager.startScan();
    }

    private void openConnectingActivity() {
        Intent intent = new Intent(this, ConnectingActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * If DeviceManager reports that a reconnect is needed, it shows its reconnect dialog instead
     * of opening PlayActivity. This activity finishes in both cases.
     */
    private void enterPlayScreen() {
        if (DeviceManager.getInstance().needsReconnect()) {
            DeviceManager.getInstance().showReconnectDialog(this);
        } else {
            startActivity(new Intent(this, PlayActivity.class));
        }
        finish();
    }

    private void showToastRes(final int msgRes) {
        showToastText(getString(msgRes));
    }

    /**
     * Marshals onto the UI thread, so ScanThread and receivers can call it. The previous toast is
     * cancelled first so only the newest message stays on screen.
     */
    private void showToastText(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = MessageToast.makeText(ConnectAdvanceActivity.this, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Each field is checked because onCreate can return before the receivers are created, and
     * onDestroy still calls this method.
     */
    private void unregisterReceivers() {
        if (supplicantReceiver != null) {
            unregisterReceiver(supplicantReceiver);
        }
        if (scanResultsReceiver != null) {
            unregisterReceiver(scanResultsReceiver);
        }
        if (wifiStateReceiver != null) {
            unregisterReceiver(wifiStateReceiver);
        }
    }

    /**
     * Setting cancelled makes the old thread stop at its next check, and its posted Runnable
     * checks the flag again. A slower, older scan therefore cannot overwrite a newer list.
     */
    private void startScanThread() {
        if (scanThread != null) {
            scanThread.cancelled = true;
        }
        scanThread = new ScanThread();
        scanThread.start();
    }

    /**
     * Looks up the row for the SSID WifiManager reports as connected. The lookup also resets every
     * other row's status to NONE, so only one row shows progress at a time.
     */
    private void updateConnectionState(DetailedState ds) {
        String currentSsid = WifiConnector.unquoteSsid(wifiManager.getConnectionInfo().getSSID());
        // Returns null when no row has that SSID, for example before the first scan has filled the
        // list, and nothing is updated in that case.
        WifiNetwork wifiNetwork = findNetworkBySsid(currentSsid);
        if (wifiNetwork != null) {
            switch (ds) {
                case CONNECTING:
                    wifiNetwork.status = WifiNetwork.CONNECTING;
                    break;

                case AUTHENTICATING:
                    wifiNetwork.status = WifiNetwork.AUTHENTICATING;
                    break;

                case OBTAINING_IPADDR:
                    wifiNetwork.status = WifiNetwork.OBTAINING_IPADDR;
                    break;

                // A new scan pass rebuilds the list so that ScanThread can mark the connected row
                // and sort it to the top.
                case CONNECTED:
                    wifiNetwork.status = WifiNetwork.CONNECTED;
                    startScanThread();
                    break;

                // DISCONNECTED maps to SAVED, which equals NONE, so the row drops back to plain
                // saved text.
                case DISCONNECTED:
                    wifiNetwork.status = WifiNetwork.SAVED;
                    break;

                case FAILED:
                case BLOCKED:
                    // The same FAILED state is told apart by authFailed. A failure that follows an
                    // ERROR_AUTHENTICATING supplicant broadcast shows as a password failure, and
                    // any other failure shows as a connect failure.
                    if (authFailed) {
                        wifiNetwork.status = WifiNetwork.AUTH_FAILED;
                    } else {
                        wifiNetwork.status = WifiNetwork.CONNECT_FAILED;
                    }
                    break;

                default:
                    break;
            }
            wifiAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles taps on networks that have no saved configuration. The securityType values come from
     * WifiConnector.getSecurityType and match the names in WifiNetwork.securityName.
     */
    private void connectToNetwork(WifiNetwork wifiNetwork) {
        final ScanResult sr = wifiNetwork.scanResult;
        int securityType = wifiNetwork.securityType;
        switch (securityType) {
            case 0: // open
                // The status is set before the attempt, so the row shows connecting on its next
                // redraw even if the call returns false.
                wifiNetwork.status = WifiNetwork.CONNECTING;
                if (WifiConnector.connectToScanResult(wifiManager, sr, null)) {
                    showToastRes(R.string.connecting_wait);
                } else {
                    showToastRes(R.string.connect_failed);
                    showForgetDialog(sr.SSID);
                }
                break;

            case 1: // WEP
            case 2: // PSK
                // The same string is both the hint and the message shown when the field is left
                // empty.
                final String msg = getString(R.string.input_password);
                showPasswordDialog(sr.SSID, msg, msg, securityType == 1 ? 5 : 8, new PasswordCallback() {
                    @Override
                    public void onConfirm(String password) {
                        wifiNetwork.status = WifiNetwork.CONNECTING;
                        if (WifiConnector.connectToScanResult(wifiManager, sr, password)) {
                            showToastRes(R.string.connecting_wait);
                        } else {
                            showToastRes(R.string.connect_failed);
                            showForgetDialog(sr.SSID);
                        }
                        // Rebuilds the list so that the newly saved configuration sets the row's
                        // saved flag.
                        startScanThread();
                    }
                });
                break;

            // Any other type, including 3 (EAP), cannot be set up here, so the user is sent to
            // system Wi-Fi settings.
            default:
                showToastRes(R.string.unknown_security_type);
                openWifiSettings();
                break;
        }
    }

    /**
     * The single instance, in connectToNetwork, overrides onConfirm. onCancel keeps the empty
     * body, so cancelling the password dialog only closes it.
     */
    class PasswordCallback {
        public void onConfirm(String password) {
            throw null;
        }

        public void onCancel(String password) {
        }
    }

    /**
     * Orders rows as follows: any row whose status is above CONNECTING (AUTHENTICATING through
     * CONNECTED) first, then saved networks before unsaved ones, with the stronger signal first
     * within each group.
     */
    class WifiSignalComparator implements Comparator<WifiNetwork> {
        @Override
        public int compare(WifiNetwork lhs, WifiNetwork rhs) {
            // Only lhs is checked first, so when both rows are above CONNECTING, lhs is placed
            // first.
            if (lhs.status > WifiNetwork.CONNECTING) {
                return -1;
            } else if (rhs.status > WifiNetwork.CONNECTING) {
                return 1;
            } else if (lhs.saved && rhs.saved) {
                // The arguments are swapped to sort in descending order. With lhs at -50 dBm and
                // rhs at -70 dBm, compareSignalLevel(-70, -50) is negative, so lhs comes first.
                return WifiManager.compareSignalLevel(rhs.scanResult.level, lhs.scanResult.level);
            } else if (lhs.saved || rhs.saved) {
                // Reached when exactly one of the two is saved, and that one goes first.
                return lhs.saved ? -1 : 1;
            } else {
                return WifiManager.compareSignalLevel(rhs.scanResult.level, lhs.scanResult.level);
            }
        }
    }

    /**
     * Background worker that turns the latest scan results into sorted WifiNetwork rows. It checks
     * cancelled between steps and again on the UI thread, so a replaced thread gives up without
     * touching the adapter.
     */
    class ScanThread extends Thread {
        boolean cancelled = false;

        public ScanThread() {
        }

        @Override
        public void run() {
            scanning = true;
            if (scanning) {
                scanning = false;

                // getScanResults returns whatever the system last collected. It does not start a
                // scan itself.
                List<ScanResult> scanResults = wifiManager.getScanResults();
                // Reduces the list to one entry per non-empty SSID, so each SSID becomes a single
                // row and findNetworkBySsid can match at most one.
                removeDuplicateSsids(scanResults);

                if (cancelled) return;

                // The current SSID is read once, outside the loop, and compared with each result.
                final String currentSsid = WifiUtils.getInstance().getSafeSsid();

                if (cancelled) return;
                final List<WifiNetwork> networks = new ArrayList<>();
                for (ScanResult sr : scanResults) {
                    WifiNetwork wifiNetwork = new WifiNetwork(sr);
                    networks.add(wifiNetwork);
                    // The matching row becomes CONNECTED only when WifiUtils reports a full
                    // connection, and CONNECTING while an IP address is pending. Otherwise it
                    // keeps the status set in the WifiNetwork constructor.
                    if (sr.SSID.equals(currentSsid)) {
                        if (WifiUtils.getInstance().isWifiConnected()) {
                            wifiNetwork.status = WifiNetwork.CONNECTED;
                        } else if (WifiUtils.getInstance().isWifiIpPending()) {
                            wifiNetwork.status = WifiNetwork.CONNECTING;
                        }
                    }
                    if (cancelled) return;
                }

                sortNetworks(networks);

                if (cancelled) return;

                // Every adapter and view change happens inside this Runnable on the UI thread,
                // because ArrayAdapter and the views must not be touched from this worker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopRefreshing();
                        // The spinner is stopped before the cancel check, so a cancelled pass
                        // still clears it.
                        if (cancelled) return;
                        wifiAdapter.clear();
                        // With Wi-Fi off, the list stays empty and the message replaces it with no
                        // toast. With Wi-Fi on and zero results, the user gets the try-again
                        // message.
                        if (wifiManager.isWifiEnabled()) {
                            wifiAdapter.addAll(networks);
                            if (wifiAdapter.getCount() == 0) {
                                showMessage(getString(R.string.no_wifi_found_try_again));
                            } else {
                                showList();
                            }
                        } else {
                            showMessageWithRetry(getString(R.string.enable_wifi_and_try_again), false);
                        }
                    }
                });
            }
        }
    }

    /**
     * One row of the list: a ScanResult plus derived security, signal and saved state, and a
     * mutable status that the broadcasts and dialogs update.
     */
    class WifiNetwork {
        private static final int DISABLED = -1;
        private static final int NONE = 0;
        private static final int CONNECTING = 1;
        private static final int AUTHENTICATING = 2;
        private static final int AUTH_FAILED = 3;
        private static final int OBTAINING_IPADDR = 4;
        private static final int CONNECT_FAILED = 5;
        private static final int CONNECTED = 6;
        /**
         * SAVED and NONE are the same value (0), so a saved idle network and a reset row look the
         * same to the adapter and the comparator.
         */
        private static final int SAVED = NONE;

        /**
         * True when WifiConnector.findMatchingNetwork found a stored configuration. It decides
         * whether a tap opens a dialog or starts a new connection.
         */
        private boolean saved;
        public int status = NONE;

        public ScanResult scanResult;
        public int securityType;
        public String securityText;
        public String signalText;
        public int signalIcon;

        /**
         * securityType must be set first, because securityName and resolveSignalIcon both read it.
         * resolveSignalIcon also fills signalText as a side effect.
         */
        public WifiNetwork(ScanResult scanResult) {
            this.scanResult = scanResult;
            this.securityType = WifiConnector.getSecurityType(scanResult);
            this.securityText = securityName();
            this.signalIcon = resolveSignalIcon();
            WifiConfiguration config = WifiConnector.findMatchingNetwork(wifiManager, scanResult);
            this.saved = (config != null);
            this.status = SAVED;
            // A stored configuration marked disabled starts as DISABLED (-1). It still sorts with
            // the idle rows and shows the saved text.
            if (config != null && config.status == WifiConfiguration.Status.DISABLED) {
                this.status = DISABLED;
            }
        }

        private String securityName() {
            switch (securityType) {
                case 0:
                    return "OPEN";
                case 1:
                    return "WEP";
                case 2:
                    return "PSK";
                case 3:
                    return "EAP";
            }
            return "UNKNOWN";
        }

        /**
         * Buckets the RSSI into 0–4 with calculateSignalLevel(level, 5). Each bucket picks a label
         * and an icon, using the n_ icon set for open networks (type 0) and the s_ set for every
         * other security type.
         */
        private int resolveSignalIcon() {
            int signalIcon = R.drawable.wifi_icon_n_0;
            // With 5 levels the result is always in 0..4. The default branch, with the
            // wifi_icon_n_0 icon set before the switch, only applies if that range is ever
            // exceeded.
            int level = WifiManager.calculateSignalLevel(scanResult.level, 5);
            switch (level) {
                case 0:
                    this.signalText = getString(R.string.weak_plus);
                    signalIcon = (securityType == 0) ? R.drawable.wifi_icon_n_0 : R.drawable.wifi_icon_s_0;
                    break;

                case 1:
                    this.signalText = getString(R.string.weak);
                    signalIcon = (securityType == 0) ? R.drawable.wifi_icon_n_1 : R.drawable.wifi_icon_s_1;
                    break;

                case 2:
                    this.signalText = getString(R.string.normal);
                    signalIcon = (securityType == 0) ? R.drawable.wifi_icon_n_2 : R.drawable.wifi_icon_s_2;
                    break;

                case 3:
                    this.signalText = getString(R.string.stronge);
                    signalIcon = (securityType == 0) ? R.drawable.wifi_icon_n_3 : R.drawable.wifi_icon_s_3;
                    break;

                case 4:
                    this.signalText = getString(R.string.strange_plus);
                    signalIcon = (securityType == 0) ? R.drawable.wifi_icon_n_4 : R.drawable.wifi_icon_s_4;
                    break;

                default:
                    this.signalText = getString(R.string.unknown);
                    break;
            }
            return signalIcon;
        }
    }

    /**
     * Binds WifiNetwork rows to wifi_item views and reuses them through a ViewHolder kept in the
     * view's tag.
     */
    class WifiListAdapter extends ArrayAdapter<WifiNetwork> {
        private LayoutInflater inflater;
        private Resources resources;

        public WifiListAdapter(Context context) {
            // Resource id 0 is passed because getView inflates wifi_item itself and never uses
            // ArrayAdapter's default binding.
            super(context, 0);
            inflater = LayoutInflater.from(context);
            resources = context.getResources();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are inflated and looked up only once per recycled row. Later binds read the
            // ViewHolder from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wifi_item, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.ssidView = convertView.findViewById(R.id.wifi_ssid);
                viewHolder.dvrView = convertView.findViewById(R.id.guess_dvr);
                viewHolder.infoView = convertView.findViewById(R.id.wifi_info);
                viewHolder.iconView = convertView.findViewById(R.id.wifi_icon);
                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // The colors are reset on every bind because a recycled view may still carry the
            // connected color from an earlier row.
            viewHolder.ssidView.setTextColor(resources.getColor(R.color.connect_wifi_normal));
            viewHolder.infoView.setTextColor(resources.getColor(R.color.connect_wifi_normal));

            WifiNetwork wifiNetwork = getItem(position);

            if (wifiNetwork != null) {
                viewHolder.ssidView.setText(wifiNetwork.scanResult.SSID);
                // dvrView is shown or hidden on every bind, again because views are recycled.
                if (DeviceSsidFilter.containsIgnoredSsid(wifiNetwork.scanResult.SSID)) {
                    viewHolder.dvrView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.dvrView.setVisibility(View.INVISIBLE);
                }

                // Saved networks show their connection status, and unsaved ones show only their
                // security name. The switch has a case for every WifiNetwork status value, and
                // DISABLED and SAVED show the same text.
                if (wifiNetwork.saved) {
                    switch (wifiNetwork.status) {
                        case WifiNetwork.DISABLED:
                            viewHolder.infoView.setText(R.string.saved);
                            break;

                        case WifiNetwork.CONNECTING:
                            viewHolder.infoView.setText(R.string.connecting);
                            break;

                        case WifiNetwork.AUTHENTICATING:
                            viewHolder.infoView.setText(R.string.checking_password);
                            break;

                        case WifiNetwork.OBTAINING_IPADDR:
                            viewHolder.infoView.setText(R.string.getting_ip_address);
                            break;

                        case WifiNetwork.SAVED:
                            viewHolder.infoView.setText(R.string.saved);
                            break;

                        case WifiNetwork.CONNECT_FAILED:
                            viewHolder.infoView.setText(R.string.connect_failed);
                            break;

                        case WifiNetwork.AUTH_FAILED:
                            viewHolder.infoView.setText(R.string.auth_failed);
                            break;

                        case WifiNetwork.CONNECTED:
                            viewHolder.infoView.setText(R.string.connected);
                            viewHolder.ssidView.setTextColor(resources.getColor(R.color.connect_wifi_connected));
                            viewHolder.infoView.setTextColor(resources.getColor(R.color.connect_wifi_connected));
                            break;
                    }
                } else {
                    viewHolder.infoView.setText(wifiNetwork.securityText);
                }
                viewHolder.iconView.setImageResource(wifiNetwork.signalIcon);
            } else {
                viewHolder.ssidView.setText(R.string.unknown);
                viewHolder.infoView.setText(R.string.unknown);
                viewHolder.iconView.setImageResource(R.drawable.wifi_icon_n_0);
            }
            return convertView;
        }

        class ViewHolder {
            TextView ssidView;
            TextView dvrView;
            TextView infoView;
            ImageView iconView;
        }
    }

    /**
     * With nothing stored for this device, the default is whether DeviceManager reports net bridge
     * support.
     */
    private boolean isNetBridgeEnabled() {
        return netBridgePrefs.getBoolean("enable_net_bridge", DeviceManager.getInstance().isNetBridgeSupported());
    }

    /**
     * Counterpart to showMessageWithRetry. One of the two views is visible at any time.
     */
    private void showList() {
        messageView.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Posted for the same reason as startRefreshing, so ScanThread's Runnable and UI handlers can
     * both call it.
     */
    private void stopRefreshing() {
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * From Android M on, the check fails only when both the network and the GPS location providers
     * are off, and then the message replaces the list. On older versions, or without a
     * LocationManager, it always passes.
     */
    private boolean checkLocationEnabled() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                result = false;
                showMessage(getString(R.string.eanble_location_function_to_scan_wifi_list));
            }
        }
        return result;
    }

    private void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK opens Settings in its own task, separate from this activity's
        // back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The network filter carries three actions, but supplicantReceiver's switch has cases only for
     * NETWORK_STATE_CHANGED_ACTION and SUPPLICANT_STATE_CHANGED_ACTION.
     */
    private void registerReceivers() {
        registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        networkFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        networkFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        registerReceiver(supplicantReceiver, networkFilter);
    }

    public void clickBack(View view) {
        finish();
    }

    /**
     * Starts the device connection over the current Wi-Fi. If Wi-Fi is off, or no network is
     * connected or pending and DeviceManager.isCurrentNetwork() is false, it only shows a toast.
     */
    public void clickConnect(View view) {
        // Ignores a rapid second tap, as judged by DeviceUtil.isDoubleClick, so the event is
        // tracked and ConnectingActivity is opened only once.
        if (DeviceUtil.isDoubleClick())
            return;

        Analytics.track(UsageEvent.WIFI_TACHOGRAPH_LINK);

        if (WifiUtils.getInstance().isWifiEnabled()) {
            if (WifiUtils.getInstance().isWifiConnected()) {
                String ssid = WifiUtils.getInstance().getSsid();
                String bssid = WifiUtils.getInstance().getBssid();
                // ConnectingActivity opens only when WifiConnector.connectSavedNetwork accepts the
                // current SSID and BSSID. Otherwise the user chooses between forcing it and
                // opening settings.
                if (WifiConnector.connectSavedNetwork(wifiManager, ssid, bssid)) {
                    openConnectingActivity();
                } else {
                    showForceConnectDialog(ssid);
                }
            } else if (WifiUtils.getInstance().isWifiIpPending()) {
                MessageToast.makeText(this, Utils.getApp().getString(R.string.connecting_to_wifi_please_try_again_later), Toast.LENGTH_SHORT).show();
            } else if (DeviceManager.isCurrentNetwork()) {
                // Try to connect to previous connection.
                MessageToast.makeText(this, R.string.try_to_connect_previous_dvr, Toast.LENGTH_SHORT).show();
                openConnectingActivity();
            } else {
                MessageToast.makeText(this, R.string.connect_dir_wifi_first, Toast.LENGTH_SHORT).show();
            }
        } else {
            MessageToast.makeText(this, getString(R.string.connect_please_enable_wifi), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Explains the advance connect mode. It is not cancelable, so only the got-it button closes
     * it.
     */
    public void clickHelp(View view) {
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(R.string.what_is_advance_connect);
        builder.setSubMessage(R.string.advance_connect_desc);
        builder.setConfirmButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.updateVisibility();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Tap on the message view. It retries the scan only after both checks pass, and the failing
     * check leaves its own message in place.
     */
    public void clickMsg(View view) {
        if (ensureWifiEnabled() && checkLocationEnabled()) {
            startScan();
        }
    }

    /**
     * Explains the net bridge switch, with the same non-cancelable single-button dialog as
     * clickHelp.
     */
    public void clickNetBridgeDes(View view) {
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(R.string.note);
        builder.setSubMessage(R.string.net_bridge_des);
        builder.setConfirmButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.updateVisibility();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Stores advance=false in the connect_type preferences, then replaces this screen with
     * ConnectActivity.
     */
    public void clickNormal(View view) {
        getSharedPreferences("connect_type", BaseActivity.MODE_PRIVATE).edit().putBoolean("advance", false).apply();

        startActivity(new Intent(this, ConnectActivity.class));
        finish();
    }

    public void clickSystemWifi(View view) {
        openWifiSettings();
    }

    /**
     * Request code 1 is the one openConnectingActivity uses. The play screen opens only on
     * RESULT_OK while DeviceManager also reports a connection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && DeviceManager.getInstance().isConnected()) {
            enterPlayScreen();
        }
    }

    /**
     * The net bridge switch is set up before the early-exit checks. Everything the scan needs is
     * created only on the path that stays open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_advance);

        TextView help = findViewById(R.id.help);
        help.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // The file name includes the device id, so the switch reflects the device DeviceManager
        // currently holds.
        netBridgePrefs = getSharedPreferences("net_bridge_" + DeviceManager.getInstance().getDeviceId(), Context.MODE_PRIVATE);
        netBridgeSwitch = findViewById(R.id.btn_toggle_netbridge);
        netBridgeSwitch.setChecked(isNetBridgeEnabled());
        netBridgeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setNetBridgeEnabled(isChecked);
            }
        });

        // Below Lollipop, or without device support, the row is hidden and the stored value is
        // forced to false, so later reads through isNetBridgeEnabled return false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !DeviceManager.getInstance().isNetBridgeSupported()) {
            findViewById(R.id.ll_netbridge).setVisibility(View.GONE);
            setNetBridgeEnabled(false);
        }

        // An existing connection skips this screen. A connection in progress closes it with a busy
        // message instead. In both cases the handler, adapter and receivers stay null.
        if (DeviceManager.getInstance().isConnected()) {
            enterPlayScreen();
            return;
        } else if (DeviceManager.getInstance().isConnecting()) {
            MessageToast.makeText(this, R.string.busy_wait, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Built with no Looper argument while onCreate runs on the UI thread, so ScanThread's
        // posts land there.
        handler = new Handler();
        swipeLayout = findViewById(R.id.wifi_swipe);
        wifiListView = findViewById(R.id.wifi_list);
        messageView = findViewById(R.id.wifi_msg);

        wifiListView.setOnItemClickListener(this);

        wifiAdapter = new WifiListAdapter(this);
        wifiListView.setAdapter(wifiAdapter);

        // The application context is used so that the WifiManager is not tied to this activity's
        // lifetime.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        scanResultsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    startScanThread();
                }
            }
        };

        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                switch (wifiState) {
                    // Clearing the adapter on DISABLING as well hides stale rows as soon as the
                    // radio starts to turn off. States not listed here are ignored.
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiAdapter.clear();
                        showMessage(getString(R.string.enable_wifi_and_try_again));
                        break;

                    // When the radio comes back, the list view and spinner return, and a scan
                    // starts only if the location check also passes.
                    case WifiManager.WIFI_STATE_ENABLED:
                        showList();
                        startRefreshing();
                        if (checkLocationEnabled()) {
                            startScan();
                        }
                        break;
                }
            }
        };

        supplicantReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        // NETWORK_STATE_CHANGED_ACTION carries a NetworkInfo whose DetailedState
                        // goes straight into the row status.
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        DetailedState ds = networkInfo.getDetailedState();
                        updateConnectionState(ds);
                        break;

                    case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                        SupplicantState ss = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        DetailedState ds2 = WifiInfo.getDetailedStateOf(ss);

                        // The extra is read with a default of -1, so ordinary supplicant changes
                        // that carry no error clear authFailed. ERROR_AUTHENTICATING is then
                        // reported as a FAILED state.
                        int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                        if (supplicantError == WifiManager.ERROR_AUTHENTICATING) {
                            authFailed = true;
                            updateConnectionState(DetailedState.FAILED);
                        } else {
                            authFailed = false;
                            updateConnectionState(ds2);
                        }
                        break;
                }
            }
        };

        // Registered only after all three receivers exist, since each one is handed to
        // registerReceiver here.
        registerReceivers();

        // Pull-to-refresh runs the same checks as the initial scan. If either fails, showMessage
        // stops the spinner the gesture started.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (ensureWifiEnabled() && checkLocationEnabled()) {
                    startScan();
                }
            }
        });

        // startScanThread shows the results the system already has right away, and startScan
        // requests a fresh scan whose broadcast starts another pass.
        if (ensureWifiEnabled() && checkLocationEnabled()) {
            startScanThread();
            startScan();
        }
        // Recorded only on the path that stays on this screen, after the early-exit checks.
        DeviceManager.setAdvanceConnect(true);
    }

    /**
     * Unregisters the receivers after the superclass teardown. The null checks inside cover the
     * early-exit path of onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    /**
     * Saved networks open the connected dialog when their status is CONNECTED and the saved dialog
     * otherwise. Unsaved networks go to connectToNetwork.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        WifiNetwork wifiNetwork = wifiAdapter.getItem(pos);
        if (wifiNetwork == null) return;

        if (wifiNetwork.saved) {
            if (wifiNetwork.status != WifiNetwork.CONNECTED) {
                showSavedDialog(wifiNetwork);
            } else {
                showConnectedDialog(wifiNetwork);
            }
        } else {
            connectToNetwork(wifiNetwork);
        }
    }

    /**
     * Clears resumed first, so messages raised while paused update only the inline view.
     */
    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * Every return to the foreground rescans, so the list reflects changes made in system settings
     * while the user was away.
     */
    @Override
    protected void onResume() {
        // resumed is set before the checks and startScan so that any message raised by them may
        // show a toast. As elsewhere, the scan starts only with Wi-Fi and location on, so the
        // message that one of them is off stays in place of the list.
        resumed = true;
        if (ensureWifiEnabled() && checkLocationEnabled()) {
            startScan();
        }
        super.onResume();
    }

    /**
     * Keeps the strongest entry for each SSID and drops entries with an empty SSID, working on the
     * list in place. The order after this follows HashMap iteration, and ScanThread sorts the rows
     * afterwards.
     */
    public void removeDuplicateSsids(List<ScanResult> list) {
        if (list == null) return;
        HashMap<String, ScanResult> map = new HashMap<>();
        for (ScanResult sr : list) {
            if (TextUtils.isEmpty(sr.SSID)) continue;
            ScanResult s = map.get(sr.SSID);
            // On a tie the earlier entry is kept. For example, -60 and -75 for the same SSID keep
            // -60, and the -75 entry is discarded.
            if (s != null && s.level >= sr.level) {
                sr = s;
            }
            map.put(sr.SSID, sr);
        }
        // The caller's list is cleared and refilled, so the caller sees the change without a
        // return value. This needs a mutable list.
        list.clear();
        list.addAll(map.values());
    }

    /**
     * Scans the adapter for a row whose SSID equals the given one and returns it. As a side
     * effect, every other row's status is reset to NONE.
     */
    public WifiNetwork findNetworkBySsid(String ssid) {
        WifiNetwork connected = null;
        int len = wifiAdapter.getCount();
        // A null SSID is treated as empty. Rows with empty SSIDs are dropped by
        // removeDuplicateSsids, so in that case no row matches and all statuses are reset.
        if (ssid == null) ssid = "";
        for (int i = 0; i < len; i++) {
            WifiNetwork wifiNetwork = wifiAdapter.getItem(i);
            if (wifiNetwork == null) continue;

            if (ssid.equals(wifiNetwork.scanResult.SSID)) {
                connected = wifiNetwork;
            } else {
                wifiNetwork.status = WifiNetwork.NONE;
            }
        }
        return connected;
    }

    /**
     * Sorts in place with WifiSignalComparator. This runs on ScanThread before the list reaches
     * the adapter.
     */
    private void sortNetworks(List<WifiNetwork> networks) {
        Collections.sort(networks, new WifiSignalComparator());
    }

    /**
     * If the radio is off, it tries to switch it on and counts a true result from setWifiEnabled
     * as success. A false result or any exception shows the enable-Wi-Fi message and returns
     * false.
     */
    private boolean ensureWifiEnabled() {
        try {
            if (wifiManager.isWifiEnabled() || wifiManager.setWifiEnabled(true)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showMessage(getString(R.string.enable_wifi_and_try_again));
        return false;
    }
}
