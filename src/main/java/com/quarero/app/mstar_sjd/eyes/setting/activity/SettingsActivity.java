/*
 * Runs a dashcam settings screen where each tapped row opens a dialog and, through the
 * CameraSettingsFacade, sends a request to the camera. Results come back through ActionCallback,
 * which moves to the UI thread, hides the loading indicator and runs a per-request hook. That hook
 * writes the new value into the shared DeviceConnection.deviceSettings. ActionCallback then calls
 * refresh, which repaints every row from that shared object. Parking monitor and parking timelapse
 * are kept mutually exclusive, both in the confirm prompts and in the success hooks. Wi-Fi
 * changes, factory reset and formatting use their own dialogs and messages, and the Wi-Fi and
 * reset flows can end by disconnecting from the device.
 */
package com.quarero.app.mstar_sjd.eyes.setting.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quarero.app.HelpActivity;
import com.quarero.app.common.http.ResultCallback;
import com.quarero.app.common.http.model.BaseResponse;
import com.quarero.app.common.storage.BaseSettingsActivity;
import com.quarero.app.dashcam.camera.model.CameraMenuProperties;
import com.quarero.app.dashcam.camera.model.CameraVersionInfo;
import com.quarero.app.dashcam.feature.settings.api.CameraSettingsFacade;
import com.quarero.app.device.control.CameraApi;
import com.quarero.app.device.control.DeviceConnection;
import com.quarero.mkd.R;

import d.b.a.dialog.MsgDialog;
import app.helper.DeviceUtil;
import app.helper.HomeKeyHandler;

import java.util.List;

public class SettingsActivity extends BaseSettingsActivity implements View.OnClickListener {

    /**
     * Created in onCreate before super.onCreate runs. It is paused from onPause and switched off
     * and on around the Wi-Fi edit.
     */
    private HomeKeyHandler homeKeyHandler;

    private TextView wifiSsidText;

    private TextView timelapseText;

    private TextView movieParkText;

    /**
     * Text last shown in the storage row; refresh rebuilds it from the SD card flag on every call.
     */
    private String storageInfo;

    private TextView storageInfoText;

    private TextView versionText;

    private TextView soundIndicatorText;

    private TextView voiceText;

    /**
     * Sends the setting, format, factory-reset and network-reset requests made from this screen;
     * each call takes a callback that reports the outcome.
     */
    private CameraSettingsFacade controller = new CameraSettingsFacade();

    /**
     * Set true by updateTimelapseVisibility for some version tags and never cleared in this class.
     * While it is true, both parking pickers skip the conflict prompt, because the timelapse row
     * is hidden.
     */
    private boolean timelapseHidden = false;

    private void initViews() {
        setOnClickListeners(findViewById(R.id.rl_switch_device), findViewById(R.id.rl_wifi), findViewById(R.id.rl_video_Resolution), findViewById(R.id.rl_video_codec),
                findViewById(R.id.rl_gsensor), findViewById(R.id.rl_timelapse), findViewById(R.id.rl_record_loop),
                findViewById(R.id.rl_movie_park), findViewById(R.id.rl_screen_off), findViewById(R.id.rl_sound_indicator),
                findViewById(R.id.rl_voice), findViewById(R.id.rl_format), findViewById(R.id.rl_factory_reset), findViewById(R.id.rl_help));
        // These are the text views that refresh rewrites from deviceSettings; the pickers also
        // read them to preselect the current choice.
        wifiSsidText = findViewById(R.id.tv_wifi_ssid_now);
        timelapseText = findViewById(R.id.tv_timelapse);
        movieParkText = findViewById(R.id.tv_movie_park);
        storageInfoText = findViewById(R.id.tv_storage_info);
        soundIndicatorText = findViewById(R.id.tv_sound_indicator);
        voiceText = findViewById(R.id.tv_voice);
        versionText = findViewById(R.id.tv_version);

    }

    /**
     * Returns true only when settings are loaded and parkingMonitor is exactly "OFF". With no
     * settings it returns false, so the timelapse picker treats the monitor as on and asks before
     * enabling timelapse.
     */
    private boolean isMovieParkOff() {
        CameraMenuProperties deviceSettings = DeviceConnection.deviceSettings;
        return deviceSettings != null && "OFF".equals(deviceSettings.parkingMonitor);
    }

    /**
     * Same rule for parkingTimelapse; only the parking monitor picker uses it.
     */
    private boolean isTimelapseOff() {
        CameraMenuProperties deviceSettings = DeviceConnection.deviceSettings;
        return deviceSettings != null && "OFF".equals(deviceSettings.parkingTimelapse);
    }

    /**
     * The shared settings change only in the success hook, so a failed request leaves them as they
     * were, and the refresh that follows shows the old value again.
     */
    private void applyMovieParkSetting(final String value) {
        showLoading();
        controller.setParkingMonitor(value, new ActionCallback() {
            @Override
            public void onSuccess() {
                // parking monitor and parking timelapse exclude each other, so enabling parking
                // monitor clears timelapse; turning it off leaves timelapse as it is
                if (!value.equals("OFF")) {
                    DeviceConnection.deviceSettings.parkingTimelapse = "OFF";
                }
                DeviceConnection.deviceSettings.parkingMonitor = value;
            }
        });

    }

    /**
     * Mirror of applyMovieParkSetting with the two fields swapped. For example, choosing a non-OFF
     * timelapse value sets parkingMonitor to "OFF" locally before parkingTimelapse is stored.
     */
    private void applyTimelapseSetting(final String value) {
        showLoading();
        controller.setParkingTimelapse(value, new ActionCallback() {
            @Override
            public void onSuccess() {
                if (!value.equals("OFF")) {
                    DeviceConnection.deviceSettings.parkingMonitor = "OFF";
                }
                DeviceConnection.deviceSettings.parkingTimelapse = value;
            }
        });
    }

    /**
     * resetNotice true picks the factory-reset wording and false picks the Wi-Fi wording. The
     * dialog cannot be cancelled, so the user must press OK before the network is reset.
     */
    private void showReconnectNotice(boolean resetNotice) {
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(resetNotice ? R.string.setting_reset_reconnect_notice : R.string.setting_wifi_reconnect_notice);
        builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showLoading();
                // Success and error are handled the same way. Home-key handling is turned back on,
                // the connection is dropped and the loading indicator is hidden.
                controller.resetNetwork(new ResultCallback<BaseResponse>() {

                    @Override
                    public void onError(int code, String desc) {
                        homeKeyHandler.setEnabled(true);
                        DeviceConnection.disconnect();
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(BaseResponse result) {
                        homeKeyHandler.setEnabled(true);
                        DeviceConnection.disconnect();
                        hideLoading();
                    }

                });
            }
        });
        Dialog dlg = builder.updateVisibility();
        dlg.setCancelable(false);
        dlg.show();
    }

    private void formatSdCard() {
        // Passing false suppresses the generic set_success and set_fail toasts so that
        // FormatCallback can show its format-specific messages. Its inherited runnables also hide
        // the loading indicator shown in confirmFormat.
        controller.formatMemory(new FormatCallback(this, false));
    }

    final void resetState() {
    }

    private void confirmFactoryReset() {
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(R.string.setting_reset_message);
        builder.setCancelButton(R.string.dialog_cancel, null);
        builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoading();
                // No generic toast here. The confirm dialog is dismissed only in these hooks, so
                // it stays open while the request runs, and either outcome closes it and drops the
                // connection.
                controller.factoryReset(new ActionCallback(false) {

                    @Override
                    public void onFailure() {
                        dialog.dismiss();
                        DeviceConnection.disconnect();
                    }

                    @Override
                    public void onSuccess() {
                        dialog.dismiss();
                        DeviceConnection.disconnect();
                    }

                });
            }
        });
        builder.create();
    }

    /**
     * Format flow: the user confirms, the firmware version is fetched and the flags are refreshed
     * from it. The card is formatted only if isSdCardReady is true.
     */
    private void confirmFormat() {
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(R.string.setting_format_message);
        builder.setCancelButton(R.string.dialog_cancel, null);
        builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showLoading();
                CameraApi.getFirmwareVersion(new ResultCallback<CameraVersionInfo>() {
                    @Override
                    public void onError(int code, String desc) {
                        // Both results hop to the UI thread before touching views. On error no
                        // format request is sent, so the loading indicator is hidden here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                showToast(getString(R.string.no_sdcard_or_error));
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final CameraVersionInfo info) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // When formatting starts, the loading indicator stays visible;
                                // FormatCallback's inherited runnable hides it once the format
                                // result arrives.
                                DeviceConnection.setSettingFlags(info.sdCardReady, info.cameraSwitchSupported);
                                if (DeviceConnection.isSdCardReady()) {
                                    formatSdCard();
                                } else {
                                    hideLoading();
                                    showToast(getString(R.string.no_sdcard_or_error));
                                }
                            }

                        });

                    }
                });

            }
        });
        builder.create();
    }

    public void clickBack(View v) {
        finish();
    }

    /**
     * Base callback for the camera requests. The network-level onSuccess(BaseResponse) and onError
     * only post a runnable to the UI thread. Subclasses override the no-argument onSuccess and
     * onFailure hooks, which run inside those runnables.
     */
    class ActionCallback extends ResultCallback<BaseResponse> {

        /**
         * When false, the generic set_success or set_fail toast is skipped. Callers that show
         * their own message or dialog pass false through the second constructor.
         */
        boolean showToast = true;

        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                // The hook runs before refresh, so whatever it writes into deviceSettings is on
                // screen at once, and the toast comes last. The call showToast(...) with an
                // argument resolves to the activity method, not to this boolean field.
                hideLoading();
                onSuccess();
                refresh();
                if (showToast) {
                    showToast(getString(R.string.set_success));
                }
            }

        };

        Runnable onFailRunnable = new Runnable() {
            @Override
            public void run() {
                // Failure also calls refresh, which repaints the rows from settings that the hooks
                // in this class leave unchanged on failure.
                hideLoading();
                onFailure();
                refresh();
                if (showToast) {
                    showToast(getString(R.string.set_fail));
                }
            }

        };

        @Override
        public void onError(int code, String desc) {
            runOnUiThread(onFailRunnable);
        }

        @Override
        public void onSuccess(BaseResponse result) {
            runOnUiThread(onSuccessRunnable);
        }

        ActionCallback() {

        }

        ActionCallback(boolean showToast) {
            this.showToast = showToast;
        }

        /**
         * Empty defaults, so each subclass overrides only the outcomes it needs.
         */
        public void onSuccess() {

        }

        public void onFailure() {

        }

    }

    private void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);

    }

    /**
     * Shows the labels from getOptions and preselects the one equal to the row's current text. On
     * selection it takes the value at the same index from getOptionValues, so the two lists must
     * line up. If the row text is not among the labels, indexOf gives -1 as the checked item.
     */
    private void pickMovieParkOption() {
        final List<String> options = getOptions("parking_monitor");
        // With an empty label list there is nothing to choose, so no dialog opens.
        if (options.size() == 0) {
            return;
        }
        int checkedItem = options.indexOf(movieParkText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_movie_park), options, checkedItem, new ListDialogListener() {

            @Override
            public void onSelect(DialogInterface dialog, int which) {
                final List<String> options = getOptionValues("parking_monitor");
                if (options != null) {
                    final String value = options.get(which);
                    // The conflict prompt appears only when all three hold: the timelapse row is
                    // visible, timelapse is not "OFF", and the new value is not "OFF". Choosing
                    // "OFF" always applies at once.
                    if (!timelapseHidden && !isTimelapseOff() && !value.equals("OFF")) {
                        MsgDialog.Builder builder = new MsgDialog.Builder(activity);
                        builder.setSubMessage(getString(R.string.one_of_two_functions2));
                        builder.setConfirmButton(getString(R.string.accept),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        // Accepting applies the value. Cancelling only closes the
                                        // prompt and leaves both settings untouched.
                                        applyMovieParkSetting(value);
                                    }
                                });
                        builder.setCancelButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create();
                    } else {
                        applyMovieParkSetting(value);
                    }
                }
                // The choice list closes in every branch, including when the values list is null
                // and nothing is sent.
                dialog.dismiss();
            }

        });
    }

    /**
     * Same flow as pickMovieParkOption with the roles swapped. A non-OFF timelapse asks first when
     * parking monitor is not off, and the prompt uses the other message string.
     */
    private void pickTimelapseOption() {
        final List<String> options = getOptions("timelapse_power_off");

        if (options.size() == 0) {
            return;
        }

        int checkedItem = options.indexOf(timelapseText.getText().toString());

        showChoiceDialogDefault(getString(R.string.setting_time_lapse), options,
                checkedItem, new ListDialogListener() {

                    @Override
                    public void onSelect(DialogInterface dialog, int which) {
                        final List<String> options = getOptionValues("timelapse_power_off");
                        if (options != null) {
                            final String value = options.get(which);
                            if (!timelapseHidden && !isMovieParkOff() && !value.equals("OFF")) {
                                MsgDialog.Builder builder = new MsgDialog.Builder(activity);
                                builder.setSubMessage(getString(R.string.one_of_two_functions1));
                                builder.setConfirmButton(getString(R.string.accept),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                applyTimelapseSetting(value);
                                            }
                                        });
                                builder.setCancelButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create();
                            } else {
                                applyTimelapseSetting(value);
                            }
                        }
                        dialog.dismiss();
                    }

                });
    }

    /**
     * The "volume" options are sent with setSoundIndicator and stored in
     * deviceSettings.soundIndicator, which refresh shows in voiceText. Any change to this pairing
     * must match refresh.
     */
    private void pickVoiceOption() {
        final List<String> options = getOptions("volume");

        if (options.size() == 0) {
            return;
        }

        int checkedItem = options.indexOf(voiceText.getText().toString());

        showChoiceDialogDefault(getString(R.string.setting_voice), options,
                checkedItem, new ListDialogListener() {

                    @Override
                    public void onSelect(DialogInterface dialog, final int which) {
                        final List<String> options = getOptionValues("volume");
                        if (options != null) {
                            showLoading();
                            controller.setSoundIndicator(options.get(which), new ActionCallback() {

                                @Override
                                public void onSuccess() {
                                    // which is final, so the hook reads the same index from the
                                    // captured list and stores exactly the value that was sent.
                                    DeviceConnection.deviceSettings.soundIndicator = options.get(which);
                                }

                            });
                        }
                        dialog.dismiss();
                    }

                });

    }

    /**
     * Mirrors pickVoiceOption, but the "sound_indicator" options go through setSoundRecord into
     * deviceSettings.soundRecord, which refresh shows in soundIndicatorText.
     */
    private void pickSoundIndicatorOption() {
        final List<String> options = getOptions("sound_indicator");

        if (options.size() == 0) {
            return;
        }

        int checkedItem = options.indexOf(soundIndicatorText.getText().toString());

        showChoiceDialogDefault(getString(R.string.setting_sound_record), options,
                checkedItem, new ListDialogListener() {

                    @Override
                    public void onSelect(DialogInterface dialog, final int which) {
                        final List<String> options = getOptionValues("sound_indicator");
                        if (options != null) {
                            showLoading();
                            controller.setSoundRecord(options.get(which), new ActionCallback() {

                                @Override
                                public void onSuccess() {
                                    DeviceConnection.deviceSettings.soundRecord = options.get(which);
                                }

                            });
                        }
                        dialog.dismiss();
                    }

                });

    }

    private void changeWifi() {
        // Home-key handling is off while the Wi-Fi edit is in progress. It comes back on cancel,
        // on a failed change, or after the reconnect notice is confirmed.
        homeKeyHandler.setEnabled(false);
        // The edit dialog is pre-filled with the current SSID and password from the shared
        // settings.
        showEditDialog(
                DeviceConnection.deviceSettings.wifiSsid, DeviceConnection.deviceSettings.wifiPassword, new InputConfirmListener() {

                    @Override
                    public void onConfirm(DialogInterface dialog, String ssid,
                                          String password) {
                        dialog.dismiss();
                        showLoading();
                        // The generic toast is off here. On success, hideLoading runs again and
                        // the reconnect notice opens, and home-key handling stays off until that
                        // notice is confirmed. On failure, handling comes back and a retry message
                        // is shown.
                        controller.setWifiApCredentials(ssid, password,
                                new ActionCallback(false) {

                                    @Override
                                    public void onSuccess() {
                                        hideLoading();
                                        showReconnectNotice(false);
                                    }

                                    @Override
                                    public void onFailure() {
                                        homeKeyHandler.setEnabled(true);
                                        hideLoading();
                                        showToast(getString(R.string.update_failed_please_try_again_later));
                                    }

                                });
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        homeKeyHandler.setEnabled(true);
                        dialog.dismiss();
                    }

                });
    }

    /**
     * Reads the second character of versionTag; '0' or '1' hides the timelapse row. A null or
     * one-character tag throws, which is caught and printed, and timelapseHidden keeps its earlier
     * value. The flag is only ever set true, so once the row is hidden it stays hidden for this
     * activity.
     */
    private void updateTimelapseVisibility() {
        try {
            char c = DeviceConnection.deviceSettings.versionTag.charAt(1);
            if (c == '0' || c == '1') {
                timelapseHidden = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        View timelapseView = findViewById(R.id.rl_timelapse);
        timelapseView.setVisibility(timelapseHidden ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void refresh() {
        // Returns early while the activity is finishing or before settings are loaded, so the
        // views keep their last text.
        if (isFinishing()) {
            return;
        }
        if (DeviceConnection.deviceSettings == null) {
            return;
        }
        updateTimelapseVisibility();
        wifiSsidText.setText(DeviceConnection.deviceSettings.wifiSsid);
        // getDisplayValue turns each stored value into a label. The pickers later match that label
        // with indexOf to preselect an item.
        timelapseText.setText(getDisplayValue("timelapse_power_off",
                DeviceConnection.deviceSettings.parkingTimelapse));
        movieParkText.setText(getDisplayValue("parking_monitor",
                DeviceConnection.deviceSettings.parkingMonitor));
        soundIndicatorText.setText(getDisplayValue("sound_indicator",
                DeviceConnection.deviceSettings.soundRecord));
        voiceText.setText(getDisplayValue("volume",
                DeviceConnection.deviceSettings.soundIndicator));
        // The card state is the firmware flag that the version reads keep current.
        storageInfo = getString(DeviceConnection.isSdCardReady() ? R.string.normal : R.string.no_sdcard_or_error);
        storageInfoText.setText(storageInfo);
        versionText.setText(DeviceConnection.deviceSettings.versionTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout, views and homeKeyHandler are all in place before super.onCreate runs. refresh and
        // onPause dereference them.
        setContentView(R.layout.settings_mstar_sjd_activity);
        homeKeyHandler = HomeKeyHandler.create(this);
        initViews();
        resetState();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {

        // Taps for which DeviceUtil.isDoubleClick returns true are dropped before any dialog or
        // request starts.
        if (DeviceUtil.isDoubleClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.rl_switch_device:
                break;
            case R.id.rl_wifi:
                changeWifi();
                break;
            case R.id.rl_sound_indicator:
                pickSoundIndicatorOption();
                break;
            case R.id.rl_voice:
                pickVoiceOption();
                break;
            case R.id.rl_movie_park:
                pickMovieParkOption();
                break;
            case R.id.rl_timelapse:
                pickTimelapseOption();
                break;
            case R.id.rl_format:
                confirmFormat();
                break;
            case R.id.rl_factory_reset:
                confirmFactoryReset();
                break;
            case R.id.rl_help:
                openHelp();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        homeKeyHandler.pauseByHome();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy has finished.
        release();
    }

}
