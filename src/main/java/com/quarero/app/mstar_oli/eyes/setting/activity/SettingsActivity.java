/*
 * Runs a camera device's settings screen: each handled row opens a dialog, sends the chosen value
 * to the device and then redraws the rows from DeviceKit.settings. The five choice dialogs list
 * labels from getOptions and send the entry at the same index from getOptionValues through
 * settingsService. ActionCallback posts the reply to the UI thread, lets a hook store the new
 * value in DeviceKit.settings, then calls refresh. SD card status comes from a two-step query,
 * loadSdCardInfo then loadSdCardDetail, and is kept in storageStatus, which the format callbacks
 * also write. Back press tells the device to leave setting mode and closes the page on either
 * reply.
 */
package com.quarero.app.mstar_oli.eyes.setting.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.HelpActivity;
import com.quarero.app.common.http.ResultCallback;
import com.quarero.app.common.http.model.BaseResponse;
import com.quarero.app.common.http.model.SdInfoResponse;
import com.quarero.app.common.storage.BaseSettingsActivity;
import com.quarero.app.device2.CameraCommands;
import com.quarero.app.device2.DeviceKit;
import com.quarero.app.dashcam.protocol.model.CameraMenuConfig;
import com.quarero.app.dashcam.protocol.model.CardInfo;
import com.quarero.mkd.R;

import d.b.a.dialog.MsgDialog;
import app.helper.DeviceUtil;
import app.helper.HomeKeyHandler;

import java.util.List;

public class SettingsActivity extends BaseSettingsActivity implements View.OnClickListener {
    private HomeKeyHandler homeKeyHandler;
    private TextView wifiSsidText;
    private TextView timelapseText;
    private TextView movieParkText;
    private TextView soundIndicatorText;
    private TextView flipText;
    private TextView voiceText;
    private TextView storageInfoText;
    private TextView versionText;

    /**
     * Sends the set, format, reset and Wi-Fi commands. It is a different CameraCommands class from
     * the imported one, whose static methods read card info and leave setting mode.
     */
    private final com.quarero.app.dashcam.ui.settings.data.CameraCommands settingsService = new com.quarero.app.dashcam.ui.settings.data.CameraCommands();

    /**
     * Asks for confirmation before formatting; only the OK button starts formatSdCard, and it
     * dismisses the dialog first.
     */
    private void showFormatDialog() {
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(R.string.setting_format_message);
        builder.setCancelButton(R.string.dialog_cancel, null);
        builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                formatSdCard();
            }
        });
        builder.create();
    }

    /**
     * Text shown in the storage row by refresh. It is package-private so that FormatCallback and
     * FormatResultTask can overwrite it, and it stays null until a card query or a format reply
     * sets it.
     */
    String storageStatus;
    private String remainLifeTime;
    /**
     * Total lifetime from the last successful card detail query, and null until then. The format
     * callbacks read it to decide between writing a full status and running the query again.
     */
    String lifeTimeTotal;

    /**
     * Device callbacks are not guaranteed to run on the UI thread, so view updates are posted
     * through runOnUiThread. This also dismisses the loading dialog.
     */
    final void refreshOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                refresh();
            }
        });
    }

    private void formatSdCard() {
        // false turns off the generic success and failure toasts, since the format result toasts
        // come from FormatCallback and FormatResultTask.
        FormatCallback callback = new FormatCallback(this, false);
        settingsService.formatCard(callback);
    }

    private void showVolumeDialog() {
        // Display labels for the volume setting. With no labels there is nothing to choose from,
        // so no dialog opens.
        final List<String> options = getOptions("volume");
        if (options.size() == 0) return;
        String value = voiceText.getText().toString();
        // Preselects the label matching the text currently displayed; indexOf gives -1 when that
        // text matches no label.
        int selectedIndex = options.indexOf(value);
        showChoiceDialogDefault(
                getString(R.string.setting_voice),
                options,
                selectedIndex,
                new ListDialogListener() {
                    @Override
                    public void onSelect(DialogInterface di, int which) {
                        // Values are fetched again at selection time and read at the picked index,
                        // so label i is always sent as value i. A null list sends nothing and only
                        // closes the dialog.
                        List<String> voiceOptions = getOptionValues("volume");
                        if (voiceOptions != null) {
                            // The loading indicator stays up until ActionCallback's success or
                            // failure task hides it on the UI thread.
                            showLoading();
                            ActionCallback callback = new ActionCallback() {
                                @Override
                                public void onSucceeded() {
                                    // This runs in successTask before refresh, so the volume row
                                    // then shows the new value through getDisplayValue.
                                    DeviceKit.settings.volume = voiceOptions.get(which);
                                }
                            };
                            // The no-argument ActionCallback keeps showResultToast true, so a
                            // set-success or set-fail toast follows the reply.
                            settingsService.setVolume(voiceOptions.get(which), callback);
                        }
                        di.dismiss();
                    }
                });
    }

    /**
     * Both replies to the exit command end here. The home-key handler is disabled before finish(),
     * so the pauseByHome call in the onPause that follows runs with it disabled.
     */
    private void exitPage() {
        hideLoading();
        homeKeyHandler.setEnabled(false);
        finish();
    }

    private void loadSdCardDetail() {
        // Second step of the card query, reached only when sdInfo reports a card. hideLoading is
        // called directly here, and refreshOnUiThread hides the indicator again on the UI thread.
        CameraCommands.cardInfo(new ResultCallback<CardInfo>() {
            @Override
            public void onError(int code, String message) {
                hideLoading();
                // On failure lifeTimeTotal keeps any earlier value, and the row shows the
                // cannot-read message.
                storageStatus = getString(R.string.can_not_read_sdcard_info);
                refreshOnUiThread();
            }

            @Override
            public void onSuccess(CardInfo response) {
                hideLoading();
                remainLifeTime = response.remainLifeTime;
                lifeTimeTotal = response.lifeTimeTotal;
                // The status is remaining over total, e.g. a remainLifeTime of "80" and a
                // lifeTimeTotal of "100" give "80/100". A later format rewrites it as total over
                // total.
                storageStatus = response.remainLifeTime + "/" + response.lifeTimeTotal;
                refreshOnUiThread();
            }
        });
    }

    private void showParkingDialog() {
        // Same label and value pairing as the volume dialog, keyed by "parking_monitor".
        final List<String> options = getOptions("parking_monitor");
        if (options.size() == 0) return;
        String value = movieParkText.getText().toString();
        int selectedIndex = options.indexOf(value);
        showChoiceDialogDefault(
                getString(R.string.setting_movie_park),
                options,
                selectedIndex,
                new ListDialogListener() {
                    @Override
                    public void onSelect(DialogInterface di, int which) {
                        List<String> parkingOptions = getOptionValues("parking_monitor");
                        if (parkingOptions != null) {
                            showLoading();
                            ActionCallback callback = new ActionCallback() {
                                @Override
                                public void onSucceeded() {
                                    DeviceKit.settings.parkingMonitor = parkingOptions.get(which);
                                }
                            };
                            settingsService.setParkingMonitor(parkingOptions.get(which), callback);
                        }
                        di.dismiss();
                    }
                });
    }

    private void showSoundIndicatorDialog() {
        final List<String> options = getOptions("sound_indicator");
        if (options.size() == 0) return;
        String value = soundIndicatorText.getText().toString();
        int selectedIndex = options.indexOf(value);
        showChoiceDialogDefault(
                getString(R.string.setting_sound_indicator),
                options,
                selectedIndex,
                new ListDialogListener() {
                    @Override
                    public void onSelect(DialogInterface di, int which) {
                        List<String> soundIndicatorOptions = getOptionValues("sound_indicator");
                        if (soundIndicatorOptions != null) {
                            showLoading();
                            ActionCallback callback = new ActionCallback() {
                                @Override
                                public void onSucceeded() {
                                    // The value is stored in soundRecord, which is the field
                                    // refresh reads for the sound indicator row.
                                    DeviceKit.settings.soundRecord = soundIndicatorOptions.get(which);
                                }
                            };
                            settingsService.setSoundIndicator(soundIndicatorOptions.get(which), callback);
                        }
                        di.dismiss();
                    }
                });
    }

    /**
     * Shows the Wi-Fi notice when isReset is false and the reset notice when it is true. Its only
     * button restarts Wi-Fi on the device.
     */
    private void showReconnectDialog(boolean isReset) {
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(isReset ? R.string.setting_reset_reconnect_notice : R.string.setting_wifi_reconnect_notice);
        builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
                showLoading();
                // Success and error are handled the same way: the home key is re-enabled,
                // DeviceKit disconnects and loading is hidden, so the restart's outcome does not
                // change what the page does.
                settingsService.restartWifi(new ResultCallback<BaseResponse>() {
                    @Override
                    public void onError(int code, String message) {
                        homeKeyHandler.setEnabled(true);
                        DeviceKit.disconnect();
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        homeKeyHandler.setEnabled(true);
                        DeviceKit.disconnect();
                        hideLoading();
                    }
                });
            }
        });
        Dialog dialog = builder.updateVisibility();
        // Not cancelable, so back or an outside tap cannot skip the restart. The home key stays
        // disabled from showWifiDialog until the restart replies.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showWifiDialog() {
        // Stays disabled while the input dialog is open. It is re-enabled on cancel, on a failed
        // change or once the Wi-Fi restart returns.
        homeKeyHandler.setEnabled(false);
        CameraMenuConfig settings = DeviceKit.settings;
        InputConfirmListener listener = new InputConfirmListener() {
            @Override
            public void onConfirm(DialogInterface di, String ssid, String password) {
                di.dismiss();
                showLoading();
                // false suppresses the generic toasts. On failure onFailed shows its own retry
                // message, and failTask then calls refresh.
                settingsService.setWifi(ssid, password, new ActionCallback(false) {
                    @Override
                    public void onFailed() {
                        homeKeyHandler.setEnabled(true);
                        hideLoading();
                        showToast(Utils.getApp().getString(R.string.update_failed_please_try_again_later));
                    }

                    @Override
                    public void onSucceeded() {
                        // The new name and key are kept for the reconnect.
                        settings.flicker = ssid;
                        settings.videoClipTime = password;
                        DeviceKit.sendWifiCredentials();
                        hideLoading();
                        // The reconnect dialog opens before successTask's refresh, which then
                        // shows the new name in the Wi-Fi row.
                        showReconnectDialog(false);
                    }
                });
            }

            @Override
            public void onCancel(DialogInterface di) {
                homeKeyHandler.setEnabled(true);
                di.dismiss();
            }
        };
        // The dialog is prefilled with the stored name and key, the same two fields that
        // onSucceeded overwrites.
        showEditDialog(settings.flicker, settings.videoClipTime, listener);
    }

    private void showFlipDialog() {
        // Same label and value pairing as the other choice dialogs, keyed by "mirror_flip".
        final List<String> options = getOptions("mirror_flip");
        if (options.size() == 0) return;
        String value = flipText.getText().toString();
        int selectedIndex = options.indexOf(value);
        showChoiceDialogDefault(
                getString(R.string.setting_flip),
                options,
                selectedIndex,
                new ListDialogListener() {
                    @Override
                    public void onSelect(DialogInterface di, int which) {
                        List<String> flipOptions = getOptionValues("mirror_flip");
                        if (flipOptions != null) {
                            showLoading();
                            ActionCallback callback = new ActionCallback() {
                                @Override
                                public void onSucceeded() {
                                    DeviceKit.settings.mirrorFlip = flipOptions.get(which);
                                }
                            };
                            settingsService.setMirrorFlip(flipOptions.get(which), callback);
                        }
                        di.dismiss();
                    }
                });
    }

    private void showResetDialog() {
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(R.string.setting_reset_message);
        builder.setCancelButton(R.string.dialog_cancel, null);
        builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // The confirm dialog stays open while the reset runs and is dismissed only when
                // the reply arrives.
                showLoading();
                // Success and failure both dismiss the dialog and disconnect. false turns off the
                // generic toasts, so no result message is shown here.
                settingsService.factoryReset(new ActionCallback(false) {
                    @Override
                    public void onSucceeded() {
                        dialog.dismiss();
                        DeviceKit.disconnect();
                    }

                    @Override
                    public void onFailed() {
                        dialog.dismiss();
                        DeviceKit.disconnect();
                    }
                });
            }
        });
        builder.create();
    }

    private void showTimelapseDialog() {
        final List<String> options = getOptions("timelapse_power_off");
        if (options.size() == 0) return;
        String value = timelapseText.getText().toString();
        int selectedIndex = options.indexOf(value);
        // Unlike the other choice dialogs, this one calls showChoiceDialog with an extra string
        // resource, R.string.setting_desc_time_landscape, which the default variant does not take.
        showChoiceDialog(
                getString(R.string.setting_time_lapse),
                options,
                selectedIndex,
                R.string.setting_desc_time_landscape,
                new ListDialogListener() {
                    @Override
                    public void onSelect(DialogInterface di, int which) {
                        List<String> lapseOptions = getOptionValues("timelapse_power_off");
                        if (lapseOptions != null) {
                            showLoading();
                            ActionCallback callback = new ActionCallback() {
                                @Override
                                public void onSucceeded() {
                                    DeviceKit.settings.timelapsePowerOff = lapseOptions.get(which);
                                }
                            };
                            settingsService.setTimelapsePowerOff(lapseOptions.get(which), callback);
                        }
                        di.dismiss();
                    }
                });
    }

    private void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    /**
     * Shared reply handler for device commands. Both ResultCallback methods post a fixed task to
     * the UI thread; that task hides loading, runs the onSucceeded or onFailed hook, refreshes the
     * rows and shows a toast when showResultToast is set. Subclasses customise it through the two
     * hooks, and FormatCallback also overrides onError.
     */
    class ActionCallback extends ResultCallback<BaseResponse> {

        /**
         * True by default, so the no-argument constructor gives set-success and set-fail toasts.
         */
        boolean showResultToast = true;

        ActionCallback() {
        }

        ActionCallback(boolean showResultToast) {
            this.showResultToast = showResultToast;
        }

        public void onSucceeded() {
            throw new NullPointerException();
        }

        /**
         * The default failure hook does nothing; failTask still hides loading, refreshes the rows
         * and shows the toast.
         */
        public void onFailed() {
        }

        @Override
        public void onError(int code, String message) {
            runOnUiThread(failTask);
        }

        @Override
        public void onSuccess(BaseResponse response) {
            runOnUiThread(successTask);
        }

        /**
         * Created once per callback. Passing it to runOnUiThread means the reply is handled on the
         * UI thread whichever thread delivered it.
         */
        Runnable failTask = new Runnable() {
            @Override
            public void run() {
                hideLoading();
                onFailed();
                refresh();
                if (showResultToast)
                    showToast(getString(R.string.set_fail));
            }
        };

        Runnable successTask = new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // The hook runs before refresh so the value it stores in DeviceKit.settings is
                // what gets displayed.
                onSucceeded();
                refresh();
                if (showResultToast)
                    showToast(getString(R.string.set_success));
            }
        };
    }

    /**
     * First step of the storage query; it is package-private so that FormatCallback can run it
     * again. Loading stays shown through the detail query when a card is present, and each other
     * outcome hides it.
     */
    final void loadSdCardInfo() {
        showLoading();
        CameraCommands.sdInfo(new ResultCallback<SdInfoResponse>() {
            @Override
            public void onError(int code, String message) {
                // An error shows a toast but leaves storageStatus and the storage row as they
                // were.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        showToast(getString(R.string.no_sdcard_or_error));
                    }
                });
            }

            @Override
            public void onSuccess(final SdInfoResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceKit.setBusy(response.sdAvailable);
                        if (response.sdAvailable) {
                            loadSdCardDetail();
                        } else {
                            hideLoading();
                            showToast(getString(R.string.no_sdcard_or_error));
                            // The no-card message is shown as a toast and is also kept as the
                            // storage row text.
                            storageStatus = getString(R.string.no_sdcard_or_error);
                            refreshOnUiThread();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and view fields are set before super.onCreate, so any refresh call
        // reached from the base class finds them non-null.
        setContentView(R.layout.settings_mstar_oli_activity);
        homeKeyHandler = HomeKeyHandler.create(this);
        initViews();
        super.onCreate(savedInstanceState);
        // Starts the card query once the base activity is set up; the storage row fills in when
        // the device replies.
        loadSdCardInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the home-key handler react to the pause; exitPage disables the handler first when
        // the page closes itself.
        homeKeyHandler.pauseByHome();
    }

    private void initViews() {
        // This activity receives the clicks of all these rows in onClick.
        setOnClickListeners(
            findViewById(R.id.rl_switch_device),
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
            findViewById(R.id.rl_help)
        );
        wifiSsidText = findViewById(R.id.tv_wifi_ssid_now);

        timelapseText = findViewById(R.id.tv_timelapse);
        movieParkText = findViewById(R.id.tv_movie_park);
        storageInfoText = findViewById(R.id.tv_storage_info);

        soundIndicatorText = findViewById(R.id.tv_sound_indicator);
        flipText = findViewById(R.id.tv_flip);
        voiceText = findViewById(R.id.tv_voice);
        versionText = findViewById(R.id.tv_version);
    }

    private void prepareViews() {

    }

    /**
     * Redraws the rows from DeviceKit.settings, mapping stored values to labels with the same keys
     * the dialogs use, and fills the storage row from storageStatus. It returns early while
     * finishing or before DeviceKit.settings exists, so device replies that arrive after finish()
     * do not touch the views.
     */
    @Override
    protected void refresh() {
        if (isFinishing()) return;
        if (DeviceKit.settings == null) return;
        prepareViews();
        // The Wi-Fi row shows the flicker field, which showWifiDialog fills with the SSID.
        wifiSsidText.setText(DeviceKit.settings.flicker);
        timelapseText.setText(getDisplayValue("timelapse_power_off", DeviceKit.settings.timelapsePowerOff));
        movieParkText.setText(getDisplayValue("parking_monitor", DeviceKit.settings.parkingMonitor));
        soundIndicatorText.setText(getDisplayValue("sound_indicator", DeviceKit.settings.soundRecord));
        flipText.setText(getDisplayValue("mirror_flip", DeviceKit.settings.mirrorFlip));
        voiceText.setText(getDisplayValue("volume", DeviceKit.settings.volume));
        storageInfoText.setText(storageStatus);
        versionText.setText(DeviceKit.settings.gSensor);
    }

    /**
     * Sends a view click through the same exit path as the back button.
     */
    public void clickBack(View view) {
        onBackPressed();
    }

    /**
     * Does not call super. The page closes through exitPage only after the device answers the exit
     * command, and it closes on an error reply as well.
     */
    @Override
    public void onBackPressed() {
        showLoading();
        CameraCommands.exitDvrSetting(new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int code, String message) {
                Log.d("SettingsActivity", "exitSetting onFailure:" + message);
                exitPage();
            }

            @Override
            public void onSuccess(BaseResponse o) {
                Log.d("SettingsActivity", "exitSetting onSuccess:" + o.isSuccess());
                exitPage();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // When DeviceUtil.isDoubleClick() returns true, the click is ignored.
        if (DeviceUtil.isDoubleClick()) return;
        int id = v.getId();
        if (id == R.id.rl_switch_device) {
            return;
        } else if (id == R.id.rl_wifi) {
            showWifiDialog();
        } else if (id == R.id.rl_sound_indicator) {
            showSoundIndicatorDialog();
        } else if (id == R.id.rl_voice) {
            showVolumeDialog();
        } else if (id == R.id.rl_flip) {
            showFlipDialog();
        } else if (id == R.id.rl_movie_park) {
            showParkingDialog();
        } else if (id == R.id.rl_timelapse) {
            showTimelapseDialog();
        } else if (id == R.id.rl_format) {
            showFormatDialog();
        } else if (id == R.id.rl_factory_reset) {
            showResetDialog();
        } else if (id == R.id.rl_help) {
            openHelp();
        }
    }
}
