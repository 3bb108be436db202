/*
 * Drives the device settings screen. Row taps reach onClick, which opens a confirmation or choice
 * dialog, and every setting command goes out through one shared SettingsRequests. Each command's
 * reply comes back through SettingCallback, which moves to the UI thread, hides the loading
 * indicator, runs the row's success or failure hook and then calls refresh(). Because the hook
 * runs first, refresh() already sees the new value when it rebuilds each row from DeviceKit state
 * and the merged config. Storage text is fetched separately by loadStorageInfo() and cached until
 * refresh() shows it.
 */
package com.quarero.app.hisilicon_sjd.eyes.setting.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.HelpActivity;
import com.quarero.app.device.DeviceKit;
import com.quarero.app.camera.filelist.WorkModeSettings;
import com.quarero.app.camera.setting.api.SettingsRequests;
import com.quarero.app.common.api.ApiCallback;
import com.quarero.app.common.device.response.HisnetResponse;
import com.quarero.app.common.device.response.SdCardResponse;
import com.quarero.app.common.setting.config.SettingsSnapshot;
import com.quarero.app.common.storage.BaseSettingsActivity;
import com.quarero.mkd.R;

import d.b.a.dialog.MsgDialog;
import app.helper.DeviceUtil;
import app.helper.StorageUtil;

import java.util.List;

/**
 * Settings screen for the connected device. Each row opens a choice list, sends the chosen id to
 * the device, and mirrors accepted values into DeviceKit.workModeSettings, which
 * refresh() renders.
 */
public class SettingsActivity extends BaseSettingsActivity {

    /**
     * One request object sends every command from this screen, including the storage query, the
     * Wi-Fi change and the factory reset.
     */
    private SettingsRequests settingsManager = new SettingsRequests();

    // current wifi
    private TextView wifiSsidText;

    private TextView videoResolutionText;

    private TextView videoCodecText;

    private TextView loopingVideoText;

    private TextView movieParkText;

    private TextView screenOffText;

    private TextView gsensorText;

    private TextView timelapseText;

    private TextView storageInfoText;

    private TextView soundIndicatorText;

    private TextView flipText;

    private TextView voiceText;

    private TextView versionText;

    /**
     * Free/total text or the error message, built in loadStorageInfo() and shown by refresh(). It
     * is null until a storage query succeeds, and a failed query leaves the previous text in
     * place.
     */
    private String storageInfo;

    /* 恢复出厂设置 */
    private void showResetDialog() {
        // Asks for confirmation before the factory reset. The cancel button has no listener, so
        // cancelling sends nothing.
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(R.string.setting_reset_message);
        builder.setCancelButton(R.string.dialog_cancel, null);
        builder.setConfirmButton(R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        showLoading();
                        // Passing false suppresses the toast. Success and failure both close the
                        // confirmation and call DeviceKit.disconnect(), so both outcomes end the
                        // same way.
                        settingsManager.resetDevice(new SettingCallback(false) {
                            @Override
                            public void onSuccess() {
                                dialog.dismiss();
                                DeviceKit.disconnect();
                            }

                            @Override
                            public void onFailure() {
                                dialog.dismiss();
                                DeviceKit.disconnect();
                            }
                        });
                    }
                });
        builder.create();
    }

    /* 旋转 */
    private void showFlipDialog() {
        // Every choice row follows this flow: read the display options, preselect the row's
        // current text, and on selection send the id at the same index.
        List<String> flipList = getOptions("flip");
        // With no options, no dialog opens and the tap does nothing.
        if (flipList.size() == 0) return;
        // indexOf gives -1 when the row's current text matches none of the options.
        int selected = flipList.indexOf(flipText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_flip), flipList, selected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                // The index comes from the list of display texts but is used on the list of ids.
                // getOptions("flip") and getOptionValues("flip") must have the same length and
                // order, or the wrong id is sent, or get() throws.
                final List<String> flipList = getOptionValues("flip");
                // A null id list skips the command, but the dialog is still dismissed below.
                if (flipList != null) {
                    showLoading();
                    // The loading indicator is shown before the request, and SettingCallback hides
                    // it whether the reply succeeds or fails.
                    settingsManager.setFlipMode(flipList.get(which), new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            // Runs on the UI thread just before refresh(), so the flip row then
                            // shows the new id's text. On failure nothing is stored and the row
                            // keeps its old text.
                            DeviceKit.workModeSettings.flip = flipList.get(which);
                        }
                    });
                }
                // The dialog closes at once, so it is already gone while the request is pending.
                // The loading indicator is what the user sees during the wait.
                dialog.dismiss();
            }
        });
    }

    /* 格式化提示 */
    private void showFormatDialog() {
        // Formatting the card needs explicit confirmation, and cancelling sends nothing.
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(R.string.setting_format_message);
        builder.setCancelButton(R.string.dialog_cancel, null);
        builder.setConfirmButton(R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmation closes before the format request is sent.
                        dialog.dismiss();
                        showLoading();
                        settingsManager.formatSdCard(new SettingCallback() {
                            @Override
                            public void onSuccess() {
                                // successTask calls this hook and then refresh(), so the row first
                                // redraws with the old storage text. The new query's reply later
                                // replaces it, so after a format the storage row updates twice.
                                loadStorageInfo();
                            }
                        });
                    }
                });
        builder.create();
    }

    /* 重力传感 */
    private void showGsensorDialog() {
        // Same flow as the flip row, using the gsensor option key.
        List<String> gsensorList = getOptions("gsensor");
        if (gsensorList.size() == 0) return;
        int selected = gsensorList.indexOf(gsensorText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_gsensor), gsensorList, selected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                final List<String> gsensorList = getOptionValues("gsensor");
                if (gsensorList != null) {
                    showLoading();
                    // The chosen id goes to the device as the G-sensor sensitivity. The list is
                    // final so the success hook stores the same id that was sent.
                    settingsManager.setGsrSensitivity(gsensorList.get(which), new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.workModeSettings.gsensor = gsensorList.get(which);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the help screen on top of this one, with nothing passed in the intent.
     */
    private void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    private void showMovieParkDialog() {
        // Same flow as the flip row, using the movie_park option key.
        List<String> movieParkList = getOptions("movie_park");
        if (movieParkList.size() == 0) return;
        int selected = movieParkList.indexOf(movieParkText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_movie_park), movieParkList, selected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                final List<String> movieParkList = getOptionValues("movie_park");
                if (movieParkList != null) {
                    showLoading();
                    // The parking row's id is sent through setGsrParking, the parking counterpart
                    // of the G-sensor command.
                    settingsManager.setGsrParking(movieParkList.get(which), new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.workModeSettings.moviePark = movieParkList.get(which);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /* 录像循环 */
    private void showLoopingVideoDialog() {
        // Same flow as the flip row, using the looping_video option key.
        List<String> loopingVideoList = getOptions("looping_video");
        if (loopingVideoList.size() == 0) return;
        int selected = loopingVideoList.indexOf(loopingVideoText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_video_loop), loopingVideoList, selected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                final List<String> loopingVideoList = getOptionValues("looping_video");
                if (loopingVideoList != null) {
                    showLoading();
                    // The loop length id is sent through setSplitTime.
                    settingsManager.setSplitTime(loopingVideoList.get(which), new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.workModeSettings.loopingVideo = loopingVideoList.get(which);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /* 自动熄屏 */
    private void showScreenOffDialog() {
        // Same flow as the flip row, using the screen_off option key.
        List<String> screenOffList = getOptions("screen_off");
        if (screenOffList.size() == 0) return;
        int selected = screenOffList.indexOf(screenOffText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_screen_off), screenOffList, selected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                final List<String> screenOffList = getOptionValues("screen_off");
                if (screenOffList != null) {
                    showLoading();
                    // The screen-off id is sent through setScreenDormant.
                    settingsManager.setScreenDormant(screenOffList.get(which), new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.workModeSettings.screenOff = screenOffList.get(which);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /* 录音 */
    private void showSoundIndicatorDialog() {
        // Same flow as the flip row, using the sound_indicator option key.
        List<String> soundIndicatorList = getOptions("sound_indicator");
        if (soundIndicatorList.size() == 0) return;
        int selected = soundIndicatorList.indexOf(soundIndicatorText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_sound_record), soundIndicatorList, selected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                final List<String> soundIndicatorList = getOptionValues("sound_indicator");
                if (soundIndicatorList != null) {
                    showLoading();
                    // The sound row's id is sent through setAudio.
                    settingsManager.setAudio(soundIndicatorList.get(which), new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.workModeSettings.soundIndicator = soundIndicatorList.get(which);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /* 延时录影 */
    private void showTimelapseDialog() {
        // Same flow as the flip row, using the timelapse option key.
        List<String> timelapseList = getOptions("timelapse");
        if (timelapseList.size() == 0) return;
        int selected = timelapseList.indexOf(timelapseText.getText().toString());
        // Unlike the other rows, this uses showChoiceDialog and also passes a description string
        // resource.
        showChoiceDialog(getString(R.string.setting_time_lapse), timelapseList, selected,
                R.string.setting_desc_time_landscape, new ListDialogListener() {
                    @Override
                    public void onSelect(DialogInterface dialog, int which) {
                        final List<String> timelapseList = getOptionValues("timelapse");
                        if (timelapseList != null) {
                            showLoading();
                            // The chosen id is sent through setLapseRecTime and stored as the
                            // timelapse value on success.
                            settingsManager.setLapseRecTime(timelapseList.get(which), new SettingCallback() {
                                @Override
                                public void onSuccess() {
                                    DeviceKit.workModeSettings.timelapse = timelapseList.get(which);
                                }
                            });
                        }
                        dialog.dismiss();
                    }
                });
    }

    /* 视频编码 */
    private void showVideoCodecDialog() {
        // Same flow as the flip row, using the video_codec option key.
        List<String> videoCodecList = getOptions("video_codec");
        if (videoCodecList.size() == 0) return;
        int selected = videoCodecList.indexOf(videoCodecText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_video_codec), videoCodecList, selected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                final List<String> videoCodecList = getOptionValues("video_codec");
                if (videoCodecList != null) {
                    showLoading();
                    // The codec id is sent through setEncPayloadType.
                    settingsManager.setEncPayloadType(videoCodecList.get(which), new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.workModeSettings.videoCodec = videoCodecList.get(which);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /* 分辨率 */
    private void showVideoResolutionDialog() {
        // Same flow as the flip row, using the video_resolution option key.
        List<String> videoResolutionList = getOptions("video_resolution");
        if (videoResolutionList.size() == 0) return;
        int selected = videoResolutionList.indexOf(videoResolutionText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_dialog_video_resolution), videoResolutionList, selected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                final List<String> videoResolutionList = getOptionValues("video_resolution");
                if (videoResolutionList != null) {
                    showLoading();
                    // The resolution id is sent through setMediaMode.
                    settingsManager.setMediaMode(videoResolutionList.get(which), new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.workModeSettings.videoResolution = videoResolutionList.get(which);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /* 语音控制 */
    private void showVoiceDialog() {
        // Same flow as the flip row, using the voice option key.
        List<String> voiceList = getOptions("voice");
        if (voiceList.size() == 0) return;
        int selected = voiceList.indexOf(voiceText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_voice), voiceList, selected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                final List<String> voiceList = getOptionValues("voice");
                if (voiceList != null) {
                    showLoading();
                    // The voice row's id is sent through setIntelligentVoice.
                    settingsManager.setIntelligentVoice(voiceList.get(which), new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.workModeSettings.voice = voiceList.get(which);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }
//----------------------分割线------------------------------------------------

    /* WiFi设置 */
    private void changeWifi() {
        // The reconnect notice comes first. The edit dialog opens only after the user confirms
        // that notice.
        showWifiReconnectNotice(new Runnable() {
            @Override
            public void run() {
                // The edit fields start with the SSID and password currently held in DeviceKit.
                showEditDialog(DeviceKit.wifiSsid, DeviceKit.wifiPassword, new InputConfirmListener() {
                    @Override
                    public void onConfirm(final DialogInterface dialog, String ssid, String password) {
                        dialog.dismiss();
                        showLoading();
                        // The toast is suppressed. Both outcomes hide loading and call
                        // DeviceKit.disconnect(), and SettingCallback's own task then hides
                        // loading again and calls refresh().
                        settingsManager.setWifi(ssid, password, new SettingCallback(false) {
                            @Override
                            public void onSuccess() {
                                hideLoading();
                                DeviceKit.disconnect();
                            }

                            @Override
                            public void onFailure() {
                                hideLoading();
                                DeviceKit.disconnect();
                            }
                        });
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel only closes the edit dialog, and no request is sent.
                        dialog.dismiss();
                    }
                });
            }
        });
    }

//----------------------分割线------------------------------------------------

    private void onPreRefresh() {
    }

    /**
     * All clickable rows share this activity's onClick, which tells them apart by view id. The
     * text views bound below are the ones refresh() writes.
     */
    private void bindViews() {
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
        videoResolutionText = findViewById(R.id.tv_video_Resolution);
        videoCodecText = findViewById(R.id.tv_video_codec);
        loopingVideoText = findViewById(R.id.tv_record_loop);
        movieParkText = findViewById(R.id.tv_movie_park);
        screenOffText = findViewById(R.id.tv_screen_off);
        gsensorText = findViewById(R.id.tv_gsensor);
        timelapseText = findViewById(R.id.tv_timelapse);
        storageInfoText = findViewById(R.id.tv_storage_info);
        soundIndicatorText = findViewById(R.id.tv_sound_indicator);
        flipText = findViewById(R.id.tv_flip);
        voiceText = findViewById(R.id.tv_voice);
        versionText = findViewById(R.id.tv_version);
    }

    /**
     * Shows the Wi-Fi notice and runs action only after the confirm button is pressed. The cancel
     * button has no listener.
     */
    private void showWifiReconnectNotice(final Runnable action) {
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(R.string.setting_wifi_reconnect_notice);
        builder.setCancelButton(R.string.dialog_cancel, null);
        builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The notice is dismissed before the action runs, so the edit dialog does not open
                // over it.
                dialog.dismiss();
                action.run();
            }
        });
        Dialog dialog = builder.updateVisibility();
        // Not cancelable, so the back key or a tap outside cannot close it; only its buttons can.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Queries the card's status and space, builds the text for the storage row and then redraws
     * the screen.
     */
    private void loadStorageInfo() {
        settingsManager.getSdStatus(new ApiCallback<SdCardResponse>() {
            @Override
            public void onSuccess(SdCardResponse sdCardResponse) {
                // The status flag is stored before isSdCardReady() reads it below. Otherwise the
                // free/total text would be chosen from the previous query.
                DeviceKit.sdStatus = sdCardResponse.sdStatus;
                // Each reported value is parsed and multiplied by 1024*1024 before formatting. For
                // example, a freeSpace of "512" becomes 536870912 before formatSize.
                String freeText = StorageUtil.formatSize(1024d * 1024 * StorageUtil.parseDoubleSafe(sdCardResponse.freeSpace));
                String totalText = StorageUtil.formatSize(1024d * 1024 * StorageUtil.parseDoubleSafe(sdCardResponse.totalSpace));
                String errorText = getString(R.string.no_sdcard_or_error);
                // When the card is not ready, the free/total numbers are discarded and the error
                // string is shown instead.
                storageInfo = DeviceKit.isSdCardReady() ? freeText + "/" + totalText : errorText;

                // refresh() writes to views, so it is posted to the UI thread rather than run in
                // the callback directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }

            // Errors are ignored, so storageInfo and the storage row keep their previous value.
            @Override
            public void onError(int code, String message) {
            }
        });
    }

    /**
     * Rebuilds every row's text from shared DeviceKit state. It runs after each setting reply and
     * each storage reply.
     */
    @Override
    protected void refresh() {
        // A reply that arrives after finish() would otherwise write into a closing screen.
        if (isFinishing()) return;
        WorkModeSettings settings = DeviceKit.workModeSettings;
        // Without work mode settings nothing is drawn, not even the Wi-Fi, storage or version
        // rows.
        if (settings == null) return;
        SettingsSnapshot snapshot = settings.snapshot;
        // The device's snapshot is merged into config before any row text is looked up
        // below.
        if (snapshot != null) config.merge(snapshot);
        onPreRefresh();
        // Each row's stored id is turned into display text by getDisplayValue, using the same key
        // its dialog uses, so the keys must match those in the show*Dialog methods.
        wifiSsidText.setText(DeviceKit.wifiSsid);
        videoResolutionText.setText(getDisplayValue("video_resolution", DeviceKit.workModeSettings.videoResolution));
        videoCodecText.setText(getDisplayValue("video_codec", DeviceKit.workModeSettings.videoCodec));
        gsensorText.setText(getDisplayValue("gsensor", DeviceKit.workModeSettings.gsensor));
        timelapseText.setText(getDisplayValue("timelapse", DeviceKit.workModeSettings.timelapse));
        loopingVideoText.setText(getDisplayValue("looping_video", DeviceKit.workModeSettings.loopingVideo));
        movieParkText.setText(getDisplayValue("movie_park", DeviceKit.workModeSettings.moviePark));
        screenOffText.setText(getDisplayValue("screen_off", DeviceKit.workModeSettings.screenOff));
        soundIndicatorText.setText(getDisplayValue("sound_indicator", DeviceKit.workModeSettings.soundIndicator));
        flipText.setText(getDisplayValue("flip", DeviceKit.workModeSettings.flip));
        voiceText.setText(getDisplayValue("voice", DeviceKit.workModeSettings.voice));
        // The storage and version rows come from cached fields rather than the settings object,
        // and the version row shows DeviceKit.deviceId.
        storageInfoText.setText(storageInfo);
        versionText.setText(DeviceKit.deviceId);
    }

//----------------------分割线------------------------------------------------
    public void clickBack(View v) {
        finish();
    }

    //全部点击事件接口
    @Override
    public void onClick(View v) {
        // Taps that DeviceUtil reports as double clicks are dropped before any dialog can open.
        if (DeviceUtil.isDoubleClick()) {
            return;
        }
        int id = v.getId();
        // The switch-device row gets a listener in bindViews, but tapping it does nothing.
        if (id == R.id.rl_switch_device) {                         //切换设备

        } else if (id == R.id.rl_wifi) {
            //Wifi
            if (DeviceKit.noPassword) {
                // Devices flagged noPassword cannot change Wi-Fi, so a toast is shown and no
                // dialog opens.
                showToast(Utils.getApp().getString(R.string.not_support_modifying_wifi_information));
                return;
            } else {
                changeWifi();
            }
        } else if (id == R.id.rl_video_Resolution) {
            //分辨率
            showVideoResolutionDialog();
        } else if (id == R.id.rl_gsensor) {
            //重力传感
            showGsensorDialog();
        } else if (id == R.id.rl_timelapse) {
            //延时录影
            showTimelapseDialog();
        } else if (id == R.id.rl_record_loop) {
            //录像循环
            showLoopingVideoDialog();
        } else if (id == R.id.rl_movie_park) {
            showMovieParkDialog();
        } else if (id == R.id.rl_sound_indicator) {
            //录音
            showSoundIndicatorDialog();
        } else if (id == R.id.rl_flip) {
            //旋转
            showFlipDialog();
        } else if (id == R.id.rl_voice) {
            //语音控制
            showVoiceDialog();
        } else if (id == R.id.rl_format) {
            //格式化
            showFormatDialog();
        } else if (id == R.id.rl_factory_reset) {
            //恢复出厂设置
            showResetDialog();
        } else if (id == R.id.rl_video_codec) {
            //视频编码
            showVideoCodecDialog();
        } else if (id == R.id.rl_screen_off) {
            //自动息屏
            showScreenOffDialog();
        } else if (id == R.id.rl_help) {
            openHelp();
        }
    }

//----------------------分割线------------------------------------------------
//    Setting Command Callback
    class SettingCallback extends ApiCallback<HisnetResponse> {

        // whether a success/failure toast is shown after the command returns
        boolean showToast = true;

        /**
         * Runs on the UI thread in this order: hide loading, the row hook, refresh(), then the
         * optional toast. The hook must come before refresh() for the new value to be drawn.
         */
        Runnable successTask = new Runnable() {
            @Override
            public void run() {
                hideLoading();
                onSuccess();
                refresh();
                if (showToast) showToast(getString(R.string.set_success));
            }
        };

        /**
         * Mirrors successTask. The failure hook is empty by default, so refresh() just redraws the
         * unchanged values.
         */
        Runnable failureTask = new Runnable() {
            @Override
            public void run() {
                hideLoading();
                onFailure();
                refresh();
                if (showToast) showToast(getString(R.string.set_fail));
            }
        };

        SettingCallback() {
        }

        /**
         * Reset and Wi-Fi change pass false because their hooks disconnect, which skips the
         * set-success and set-fail toasts.
         */
        SettingCallback(boolean showToast) {
            this.showToast = showToast;
        }

        public void onSuccess() {
            throw null;
        }

        /**
         * The default failure hook does nothing. Override it when a failed command needs its own
         * handling, as reset and Wi-Fi change do.
         */
        public void onFailure() {
        }
        @Override
        public void onSuccess(HisnetResponse response) {
            // The response body is not read, so any success reply counts as accepted.
            runOnUiThread(successTask);
        }

        @Override
        public void onError(final int code, final String message) {
            // code and message are discarded, so every error produces the same failure toast.
            runOnUiThread(failureTask);
        }
    }

//----------------------分割线------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set first so that bindViews can find its views.
        setContentView(R.layout.settings_hisilicon_sjd_mdk_activity);
        // Views must be bound before loadStorageInfo(), because its callback ends in
        // refresh(), which writes to these fields.
        bindViews();
        loadStorageInfo();
        // The base class's onCreate runs last, after the views are bound and the storage query has
        // been sent.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release() runs after the base class's onDestroy.
        release();
    }
}
