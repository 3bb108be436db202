/*
 * Shows a device's settings screen and sends each change to the device. Setting rows open choice,
 * input or confirm dialogs. Choice dialogs take their labels and values from base-class lookups
 * keyed by a numeric string. A picked value goes out through DeviceQuery, and on success it is
 * stored in a static field of DeviceConnection. ResponseCallback moves each reply to the UI
 * thread, hides the loading view and calls refresh, which redraws every label from
 * DeviceConnection and from the cached storage text. That storage text comes from refreshSdInfo,
 * which runs at creation and whenever a matching local broadcast arrives while the screen is
 * resumed.
 */
package com.quarero.app.qz.eyes.setting.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.HelpActivity;
import com.quarero.app.common.device.net.DeviceCallback;
import com.quarero.app.common.devices.qz.device.beans.AllMenuSettingResponse;
import com.quarero.app.common.devices.qz.device.beans.DeviceResponse;
import com.quarero.app.common.devices.qz.device.beans.SDInfoResponse;
import com.quarero.app.common.setting.config.SettingsSnapshot;
import com.quarero.app.common.storage.BaseSettingsActivity;
import com.quarero.app.device5.DeviceCommands;
import com.quarero.app.device5.DeviceConnection;
import com.quarero.app.device.api.DeviceQuery;
import com.quarero.mkd.R;

import d.b.a.dialog.MsgDialog;
import app.helper.DeviceUtil;
import app.helper.StorageUtil;
import app.helper.ToastUtil;

import java.util.List;

public class SettingsActivity extends BaseSettingsActivity {
    /**
     * Sends the set, format and reset commands. Each call takes a callback that reports the
     * device's reply.
     */
    private DeviceQuery deviceApi = new DeviceQuery();
    private TextView wifiSsidText;
    private TextView timelapseText;
    private TextView movieParkText;
    private TextView storageInfoText;
    private TextView soundIndicatorText;
    private TextView flipText;
    private TextView voiceText;
    private TextView versionText;
    /**
     * Storage line shown by refresh. It is written by refreshSdInfo and stays null until the
     * storage query answers or the no-card text is set, so an earlier refresh shows an empty line.
     */
    private String sdInfoText;

    /**
     * Asks for confirmation and, on OK, sends a factory reset. Whether the reply is success or
     * error, the dialog is dismissed and the connection is dropped.
     */
    private void showResetDialog() {
        final MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(R.string.setting_reset_message);
        builder.setCancelButton(R.string.dialog_cancel, null);
        builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface di, int i) {
                //发送开始进度条，并发送恢复出厂设置
                showLoading();
                // With false, the generic set_success/set_fail tip is not shown. Both hooks run
                // after ResponseCallback has hidden the loading view, and they then dismiss the
                // dialog and disconnect.
                deviceApi.factoryReset(new ResponseCallback(false) {
                    @Override
                    public void onSuccess() {
                        di.dismiss();
                        DeviceConnection.disconnect();
                    }

                    @Override
                    public void onFailure() {
                        di.dismiss();
                        DeviceConnection.disconnect();
                    }
                });
            }
        });
        builder.create();
    }

    /**
     * Builds a single-choice dialog from the labels under key "932", with the current label
     * preselected. With no labels it returns without showing anything.
     */
    private void showFlipDialog() {
        final List<String> optStr932List = getOptions("932");
        if (optStr932List.size() == 0)
            return;
        // indexOf finds the shown label among the options. For example, with labels ["Off","On"]
        // and shown text "On" it gives 1. Text that matches no label gives -1, which is passed on
        // unchanged as the selection.
        int selectedIndex = optStr932List.indexOf(flipText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_flip),
                optStr932List, selectedIndex, new ListDialogListener() {
                    @Override
                    public void onSelect(final DialogInterface di, int which) {
                        // The values list runs parallel to the labels, so the tapped position
                        // which picks the value at the same index. When the values are null, no
                        // command is sent, but the dialog is still dismissed.
                        final List<String> optVal932List = getOptionValues("932");
                        if (optVal932List != null) {
                            showLoading();
                            deviceApi.setFlip(optVal932List.get(which), new ResponseCallback() {

                                @Override
                                public void onSuccess() {
                                    // The value is stored only on success. Because the hook runs
                                    // before refresh, the new label is shown right away through
                                    // getDisplayValue.
                                    DeviceConnection.flip = optVal932List.get(which);
                                }

                            });
                        }
                        // The dialog closes without waiting for the reply, and the loading view
                        // covers the wait.
                        di.dismiss();
                    }
                });
    }

    /**
     * Asks for confirmation before formatting the card. The dialog is closed first, then the
     * loading view is shown until the reply arrives.
     */
    private void showFormatDialog() {
        final MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(R.string.setting_format_message);
        builder.setCancelButton(R.string.dialog_cancel, null);
        builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface di, int i) {
                di.dismiss();
                showLoading();
                // Passing false drops the generic tip, and the hooks show the format-specific
                // success or failure text instead.
                deviceApi.formatSdCard(new ResponseCallback(false) {
                    @Override
                    public void onSuccess() {
                        // Runs on the UI thread inside successAction, after the loading view is
                        // hidden and before refresh.
                        showToast(getString(R.string.format_succeed));
                    }

                    @Override
                    public void onFailure() {
                        showToast(getString(R.string.format_failed));
                    }
                });
            }
        });
        builder.create();
    }

    /**
     * Opens the help screen. Nothing is sent to the device.
     */
    private void openHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Same flow as the flip dialog, using key "907". On success the value is stored in
     * DeviceConnection.moviePark.
     */
    private void showMovieParkDialog() {
        final List<String> optStr907List = getOptions("907");
        if (optStr907List.size() == 0)
            return;
        int selectedIndex = optStr907List.indexOf(movieParkText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_movie_park),
                optStr907List, selectedIndex, new ListDialogListener() {
                    @Override
                    public void onSelect(final DialogInterface di, int which) {
                        final List<String> optVal907List = getOptionValues("907");
                        if (optVal907List != null) {
                            showLoading();
                            deviceApi.setParkMonitor(optVal907List.get(which), new ResponseCallback() {

                                @Override
                                public void onSuccess() {
                                    DeviceConnection.moviePark = optVal907List.get(which);
                                }

                            });
                        }
                        di.dismiss();
                    }
                });
    }

    /**
     * Same flow as the flip dialog, using key "916". It uses showChoiceDialog, which also takes a
     * description string resource.
     */
    private void showTimelapseDialog() {
        final List<String> optStr916List = getOptions("916");
        if (optStr916List.size() == 0)
            return;
        int selectedIndex = optStr916List.indexOf(timelapseText.getText().toString());
        showChoiceDialog(getString(R.string.setting_time_lapse),
                optStr916List,
                selectedIndex,
                R.string.setting_desc_time_landscape,
                new ListDialogListener() {
                    @Override
                    public void onSelect(final DialogInterface di, int which) {
                        // Looked up again when a choice is made, so index which refers to the same
                        // list the labels were built from.
                        final List<String> optVal916List = getOptionValues("916");
                        if (optVal916List != null) {
                            showLoading();
                            deviceApi.setTimeLapse(optVal916List.get(which),
                                    new ResponseCallback() {
                                        @Override
                                        public void onSuccess() {
                                            DeviceConnection.timelapse = optVal916List.get(which);
                                        }

                                    });
                        }
                        di.dismiss();
                    }
                });
    }

    /**
     * Same flow, using key "910". The chosen value is captured in selectVal before the request, so
     * the success hook stores exactly what was sent.
     */
    private void showSoundIndicatorDialog() {
        final List<String> optStr910List = getOptions("910");
        if (optStr910List.size() == 0)
            return;
        int selectedIndex = optStr910List.indexOf(soundIndicatorText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_sound_indicator),
                optStr910List,
                selectedIndex,
                new ListDialogListener() {
                    @Override
                    public void onSelect(final DialogInterface di, int which) {
                        final List<String> optVal910List = getOptionValues("910");
                        if (optVal910List != null) {
                            showLoading();
                            final String selectVal = optVal910List.get(which);
                            deviceApi.setSoundIndicator(selectVal, new ResponseCallback() {

                                @Override
                                public void onSuccess() {
                                    DeviceConnection.soundIndicator = selectVal;
                                }

                            });
                        }
                        di.dismiss();
                    }
                });
    }

    /**
     * Same flow, using key "933". The value is captured first and stored in DeviceConnection.voice
     * only when the device confirms it.
     */
    private void showVoiceDialog() {
        final List<String> optStr933List = getOptions("933");
        if (optStr933List.size() == 0)
            return;
        int selectedIndex = optStr933List.indexOf(voiceText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_voice),
                optStr933List, selectedIndex, new ListDialogListener() {
                    @Override
                    public void onSelect(final DialogInterface di, int which) {
                        List<String> optVal933List = getOptionValues("933");
                        if (optVal933List != null) {
                            showLoading();
                            final String selectVal = optVal933List.get(which);
                            deviceApi.setVoice(selectVal, new ResponseCallback() {

                                @Override
                                public void onSuccess() {
                                    DeviceConnection.voice = selectVal;
                                }

                            });
                        }
                        di.dismiss();
                    }
                });
    }

    /**
     * Opens an input dialog prefilled with the SSID and password held in DeviceConnection.
     * Confirming sends both to the device. Success leads to a reconnect notice, and failure shows
     * a retry toast.
     */
    private void showWifiDialog() {
        showEditDialog(
                DeviceConnection.ssid,
                DeviceConnection.wifiPassword,
                new InputConfirmListener() {
                    @Override
                    public void onConfirm(final DialogInterface di, final String ssid, final String psd) {
                        di.dismiss();
                        //发送命令修改变化
                        showLoading();
                        deviceApi.setWifi(
                                ssid, psd,
                                new ResponseCallback(false) {
                                    @Override
                                    public void onSuccess() {
                                        hideLoading();
                                        // false selects the Wi-Fi wording of the notice. Pressing
                                        // its OK button then resets the Wi-Fi and drops the
                                        // connection.
                                        showReconnectNotice(false);
                                    }

                                    @Override
                                    public void onFailure() {
                                        hideLoading();
                                        ToastUtil.showToast(Utils.getApp().getString(R.string.update_failed_please_try_again_later));
                                    }
                                });
                    }

                    @Override
                    public void onCancel(DialogInterface di) {
                        di.dismiss();
                    }
                });
    }

    /**
     * Routes each settings row to this activity's onClick and binds the label fields. This must
     * run before any refresh, because refresh writes to these fields.
     */
    private void initViews() {
        // Registers the handler for every row, including rows that onClick does not branch on.
        // Taps on those rows do nothing.
        setOnClickListeners(findViewById(R.id.rl_switch_device),
                findViewById(R.id.rl_wifi),
                findViewById(R.id.rl_video_Resolution),
                findViewById(R.id.rl_video_codec),
                findViewById(R.id.rl_gsensor),
                findViewById(R.id.rl_timelapse),
                findViewById(R.id.rl_record_loop),
                findViewById(R.id.rl_movie_park),
                findViewById(R.id.rl_screen_off),
                findViewById(R.id.rl_sound_indicator),
                findViewById(R.id.rl_flip),
                findViewById(R.id.rl_voice),
                findViewById(R.id.rl_format),
                findViewById(R.id.rl_factory_reset),
                findViewById(R.id.rl_help));
        wifiSsidText = findViewById(R.id.tv_wifi_ssid_now);

        timelapseText = findViewById(R.id.tv_timelapse);
        movieParkText = findViewById(R.id.tv_movie_park);
        storageInfoText = findViewById(R.id.tv_storage_info);
        soundIndicatorText = findViewById(R.id.tv_sound_indicator);
        flipText = findViewById(R.id.tv_flip);
        voiceText = findViewById(R.id.tv_voice);
        versionText = findViewById(R.id.tv_version);
    }

    /**
     * reset selects the reset or the Wi-Fi wording. Confirming resets the device Wi-Fi, then disconnects
     * whatever the reply is.
     */
    private void showReconnectNotice(final boolean reset) {
        final MsgDialog.Builder builder = new MsgDialog.Builder(this);
        // The reset flag chooses between the two message resources.
        builder.setMessage(reset ? R.string.setting_reset_reconnect_notice : R.string.setting_wifi_reconnect_notice);
        builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
                showLoading();
                // Uses a plain DeviceCallback rather than ResponseCallback, so there is no refresh
                // and no tip. Both branches disconnect and then hide the loading view.
                deviceApi.resetWifi(new DeviceCallback<DeviceResponse>() {
                    @Override
                    public void onError(int code, String msg) {
                        DeviceConnection.disconnect();
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(DeviceResponse dr) {
                        DeviceConnection.disconnect();
                        hideLoading();
                    }

                });
            }
        });
        // updateVisibility returns the dialog to show. Making it non-cancelable leaves OK as the
        // only way to close it.
        Dialog dialog = builder.updateVisibility();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Non-null exactly while registered. The two helpers below check it, so repeated pause or
     * resume calls are harmless.
     */
    private BroadcastReceiver deviceReceiver;

    private void unregisterDeviceReceiver() {
        if (deviceReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceReceiver);
            // Cleared so that the next onResume can register a fresh receiver.
            deviceReceiver = null;
        }
    }

    private void registerDeviceReceiver() {
        // Returns when a receiver is already registered, so the same receiver is never registered
        // twice.
        if (deviceReceiver != null)
            return;
        deviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents carrying notify_refresh set to true trigger a storage query. Other
                // broadcasts on this action are ignored.
                if (intent.getBooleanExtra("notify_refresh", false)) {
                    refreshSdInfo();
                }
            }
        };
        // Uses a local broadcast, so only intents sent inside this app with this exact action
        // string reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceReceiver, new IntentFilter("DrHelper.ACTION_DR_NOTIFY"));
    }

    private void refreshSdInfo() {
        // Storage is queried only when isSdCardReady holds. Otherwise the no-card text is set, no
        // refresh is posted, and the text appears at the next refresh.
        if (DeviceConnection.isSdCardReady()) {
            DeviceCommands.getStorageInfo(new DeviceCallback<SDInfoResponse>() {
                @Override
                public void onError(int code, String msg) {
                    // On a query error the text becomes the can't-read message, and a refresh is
                    // posted to the UI thread so it is shown.
                    sdInfoText = getString(R.string.can_not_read_sdcard_info);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }

                @Override
                public void onSuccess(SDInfoResponse sdr) {
                    // Both fields are scaled by 1024 twice before formatting, so they are treated
                    // as megabytes and turned into bytes. The L suffix keeps the product in long.
                    // For example, 30000 gives 31,457,280,000, which is beyond int range.
                    String sdFree = StorageUtil.formatSize(sdr.free_space * 1024L * 1024L);
                    String sdCap = StorageUtil.formatSize(sdr.capacity * 1024L * 1024L);
                    // Free space comes first and total capacity second, joined with a slash.
                    sdInfoText = sdFree + "/" + sdCap;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            });
        } else {
            sdInfoText = getString(R.string.no_sdcard_or_error);
        }
    }

    /**
     * Redraws every label from DeviceConnection. It returns early while the activity is finishing,
     * or before menu settings have arrived.
     */
    @Override
    protected void refresh() {
        if (isFinishing()) {
            return;
        }
        final AllMenuSettingResponse allMenuSetting = DeviceConnection.menuSettings;
        if (allMenuSetting == null) {
            return;
        }

        SettingsSnapshot dynamicConfig = allMenuSetting.dynamicConfig;
        if (dynamicConfig != null){
            // Merged before the labels are set, so the getDisplayValue lookups below use options
            // sent by the device.
            config.merge(dynamicConfig);
        }
        refreshPlaceholder();
        wifiSsidText.setText(DeviceConnection.ssid);
        // getDisplayValue turns the stored device value into its label for the given key. The
        // dialogs later match that label with indexOf.
        timelapseText.setText(getDisplayValue("916", DeviceConnection.timelapse));
        movieParkText.setText(getDisplayValue("907", DeviceConnection.moviePark));
        soundIndicatorText.setText(getDisplayValue("910", DeviceConnection.soundIndicator));
        flipText.setText(getDisplayValue("932", DeviceConnection.flip));
        voiceText.setText(getDisplayValue("933", DeviceConnection.voice));
        storageInfoText.setText(sdInfoText);
        versionText.setText(DeviceConnection.dvrVersion);

    }

    /**
     * Closes the screen without sending anything to the device.
     */
    public void clickBack(View v) {
        finish();
    }

    /**
     * Hides the loading view, runs the result hook and refreshes the views on the UI thread,
     * optionally showing a success or failure tip.
     */
    class ResponseCallback extends DeviceCallback<DeviceResponse> {
        /**
         * Defaults to true. Callers that pass false show their own messages or none.
         */
        boolean showToast = true;

        ResponseCallback() {
        }

        ResponseCallback(boolean showToast) {
            this.showToast = showToast;
        }

        /**
         * The error code and message are not used, and every error takes the same failure path.
         */
        @Override
        public void onError(int code, String msg) {
            // Failure work is posted with runOnUiThread because the hooks and refresh touch
            // views.
            runOnUiThread(failureAction);
        }

        Runnable successAction = new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // The hook runs before refresh, so a status field it sets on DeviceConnection
                // is shown by the refresh that follows.
                onSuccess();
                refresh();
                if (showToast)
                    showToast(getString(R.string.set_success));
            }
        };

        Runnable failureAction = new Runnable() {
            @Override
            public void run() {
                hideLoading();
                onFailure();
                refresh();
                if (showToast)
                    showToast(getString(R.string.set_fail));
            }
        };

        /**
         * Empty hooks that callers override. They run on the UI thread after hideLoading and
         * before refresh, inside successAction or failureAction.
         */
        public void onSuccess() {
        }

        public void onFailure() {
        }

        @Override
        public void onSuccess(DeviceResponse dr) {
            // Posts the success work to the UI thread, because the hook and refresh touch views.
            runOnUiThread(successAction);
        }

    }

    @Override
    public void onClick(View v) {
        // Ignores a tap that DeviceUtil counts as a double click, so a quick second tap does not
        // open a second dialog.
        if (DeviceUtil.isDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.rl_switch_device) {
        } else if (id == R.id.rl_wifi) {
            showWifiDialog();
        } else if (id == R.id.rl_timelapse) {
            showTimelapseDialog();
        } else if (id == R.id.rl_movie_park) {
            showMovieParkDialog();
        } else if (id == R.id.rl_sound_indicator) {
            showSoundIndicatorDialog();
        } else if (id == R.id.rl_flip) {
            showFlipDialog();
        } else if (id == R.id.rl_voice) {
            showVoiceDialog();
        } else if (id == R.id.rl_format) {
            showFormatDialog();
        } else if (id == R.id.rl_factory_reset) {
            showResetDialog();
        } else if (id == R.id.rl_help) {
            openHelp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set, the view fields are bound and the storage query is started before
        // super.onCreate runs. refreshSdInfo's callbacks call refresh, which needs these
        // fields.
        setContentView(R.layout.settings_qz_activity);
        initViews();
        refreshSdInfo();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release runs after super.onDestroy.
        release();
    }

    private void refreshPlaceholder() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering on pause means storage refreshes are handled only while the screen is in
        // the foreground.
        unregisterDeviceReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on resume pairs with the unregister in onPause, so broadcasts sent while
        // paused are not received.
        registerDeviceReceiver();
    }

}
