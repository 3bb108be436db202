/*
 * Shows a device's current settings as text labels and lets the user change each one through a
 * choice dialog that sends the chosen value to the device. Each change goes through a
 * CameraRequests call with a SettingCallback. On the UI thread that callback hides the loading
 * indicator, runs a per-setting hook that writes the accepted value into a static DeviceManager
 * field, and then calls refresh, which redraws every label from those fields. refresh turns stored
 * device values into labels through the option config merged from DeviceManager.deviceSettings.
 * Storage information is fetched on its own and kept in a field that refresh displays. The Wi-Fi
 * and factory reset flows both end by disconnecting from the device.
 */
package com.quarero.app.novatek_wh.eyes.setting.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.HelpActivity;
import com.quarero.app.camera.request.CameraRequests;
import com.quarero.app.common.command.response.BaseResponse;
import com.quarero.app.common.command.response.BatchStatusResponse;
import com.quarero.app.common.command.response.StringStatusResponse;
import com.quarero.app.common.http2.ResultCallback;
import com.quarero.app.common.storage.BaseSettingsActivity;
import com.quarero.app.device.request.DeviceManager;
import com.quarero.app.device.request.RequestApi;
import com.quarero.mkd.R;

import app.helper.StorageUtil;
import app.helper.DeviceUtil;
import app.helper.ToastUtil;
import d.b.a.dialog.MsgDialog;

import java.util.List;

public class SettingsActivity extends BaseSettingsActivity {
    /**
     * Label views bound in initViews. refresh writes them, and each choice dialog reads its
     * label's current text to preselect the matching option.
     */
    private TextView wifiSsidText, resolutionText, loopText,
            gsensorText, timelapseText, soundIndicatorText, flipText, voiceText, storageInfoText, movieParkText, parkGuardText, versionText;
    /**
     * Text shown in storageInfoText. refreshStorageInfo writes it, sometimes from a request
     * callback, but it only reaches the screen when refresh runs.
     */
    private String storageInfo;

    /**
     * A single presenter sends every settings request made from this screen.
     */
    private CameraRequests presenter = new CameraRequests();

    /**
     * Adapts the request result to two no-argument hooks that subclasses override: onSuccess when
     * the device accepts the change, onFailure otherwise. Both paths are routed to the UI thread
     * through the runnables below.
     */
    class SettingCallback extends ResultCallback<BaseResponse> {
        /**
         * Inside the runnables, this refers to the Runnable itself, so the callback and the
         * activity are reached through SettingCallback.this and outerActivity.
         */
        Runnable successRunnable = new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // The hook runs before refresh, so a DeviceManager field written in the hook
                // is already shown by the refresh that follows.
                SettingCallback.this.onSuccess();
                refresh();
                if (SettingCallback.this.showToast) {
                    SettingsActivity activity = SettingCallback.this.outerActivity();
                    activity.showToast(activity.getString(R.string.set_success));
                }
            }
        };
        /**
         * Mirrors the success path: hook, refresh, then an optional toast. Since the default
         * onFailure writes no DeviceManager field, refresh shows the previous values again.
         */
        Runnable failRunnable = new Runnable() {
            @Override
            public void run() {
                hideLoading();
                SettingCallback.this.onFailure();
                refresh();
                if (SettingCallback.this.showToast) {
                    SettingsActivity activity = SettingCallback.this.outerActivity();
                    activity.showToast(activity.getString(R.string.set_fail));
                }
            }
        };
        /**
         * Defaults to true. The Wi-Fi, factory reset and format flows pass false because their
         * hooks give their own feedback instead of the generic set_success or set_fail toast.
         */
        boolean showToast = true;

        SettingCallback() {
        }

        /**
         * The default does nothing, so only callers that need extra failure handling override it.
         */
        public void onFailure() {
        }

        /**
         * Every SettingCallback created in this class overrides this hook with the step to run
         * once the device accepts the request.
         */
        public void onSuccess() {
            throw null;
        }

        @Override
        public void onError(int code, String errMsg) {
            // Passed through runOnUiThread because the hook and refresh touch views.
            SettingsActivity.this.runOnUiThread(this.failRunnable);
        }

        @Override
        public void onSuccess(BaseResponse resultData) {
            // The response body is not inspected. Reaching this callback is enough to count as
            // success.
            SettingsActivity.this.runOnUiThread(this.successRunnable);
        }

        /**
         * Passing false suppresses the generic result toast in both runnables.
         */
        SettingCallback(boolean showToast) {
            this.showToast = showToast;
        }

        /**
         * Gives the anonymous runnables access to the enclosing activity for getString and
         * showToast.
         */
        final SettingsActivity outerActivity() {
            return SettingsActivity.this;
        }
    }

    /**
     * All rows share this activity as their click listener. The views only exist after
     * setContentView, so this must run after it in onCreate.
     */
    private void initViews() {
        setOnClickListeners(findViewById(R.id.rl_switch_device), findViewById(R.id.rl_wifi), findViewById(R.id.rl_video_Resolution), findViewById(R.id.rl_video_codec), findViewById(R.id.rl_gsensor), findViewById(R.id.rl_timelapse), findViewById(R.id.rl_record_loop), findViewById(R.id.rl_movie_park), findViewById(R.id.rl_screen_off), findViewById(R.id.rl_sound_indicator), findViewById(R.id.rl_flip), findViewById(R.id.rl_voice), findViewById(R.id.rl_format), findViewById(R.id.rl_factory_reset), findViewById(R.id.rl_help));
        this.wifiSsidText = findViewById(R.id.tv_wifi_ssid_now);
        this.resolutionText = findViewById(R.id.tv_video_Resolution);
        this.loopText = findViewById(R.id.tv_record_loop);
        this.parkGuardText = findViewById(R.id.tv_timelapse);
        this.movieParkText = findViewById(R.id.tv_movie_park);
        this.gsensorText = findViewById(R.id.tv_gsensor);
        this.timelapseText = findViewById(R.id.tv_timelapse);
        this.storageInfoText = findViewById(R.id.tv_storage_info);
        this.soundIndicatorText = findViewById(R.id.tv_sound_indicator);
        this.flipText = findViewById(R.id.tv_flip);
        this.voiceText = findViewById(R.id.tv_voice);
        this.versionText = findViewById(R.id.tv_version);
    }

    public void clickBack(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped so that a second dialog or request is not opened on top
        // of the first.
        if (DeviceUtil.isDoubleClick()) {
            return;
        }
        int rId = v.getId();
        if (rId == R.id.rl_switch_device) {
        } else if (rId == R.id.rl_wifi) {
            showWifiDialog();
        } else if (rId == R.id.rl_video_Resolution) {
            showResolutionDialog();
        } else if (rId == R.id.rl_gsensor) {
            showGsensorDialog();
        } else if (rId == R.id.rl_timelapse) {
            showTimelapseDialog();
        }  else if (rId == R.id.rl_record_loop) {
            showLoopDialog();
        }  else if (rId == R.id.rl_movie_park) {
            showMovieParkDialog();
        }  else if (rId == R.id.rl_sound_indicator) {
            showSoundIndicatorDialog();
        } else if (rId == R.id.rl_flip) {
            showFlipDialog();
        } else if (rId == R.id.rl_voice) {
            showVoiceDialog();
        } else if (rId == R.id.rl_format) {
            showFormatDialog();
        } else if (rId == R.id.rl_factory_reset) {
            showResetDialog();
        } else if (rId == R.id.rl_help) {
            openHelp();
        }
    }

    private void showVoiceDialog() {
        // Display labels come from the "voice" option table. An empty table means the device
        // offers no choices, so no dialog opens.
        List<String> voiceList = getOptions("voice");
        if (voiceList.size() == 0) {
            return;
        }
        // Preselects by matching the label text against the options. If the label is not in the
        // list, indexOf returns -1.
        int currentVoiceSelected = voiceList.indexOf(voiceText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_voice), voiceList, currentVoiceSelected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                // The value list runs parallel to the label list, so the same index picks both.
                // For example, which = 1 picks the second label and sends the second value.
                List<String> voiceValueList = SettingsActivity.this.getOptionValues("voice");
                if (voiceValueList != null) {
                    SettingsActivity.this.showLoading();
                    final String voiceValue = voiceValueList.get(which);
                    // showLoading stays up until the callback's runnable calls hideLoading on
                    // either outcome.
                    SettingsActivity.this.presenter.setVoice(voiceValue, new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            // The cache is written only after the device accepts the change. On
                            // failure it keeps the old value, so refresh puts the label back
                            // to what the device still has.
                            DeviceManager.voice = voiceValue;
                        }
                    });
                }
                // The dialog closes as soon as the request is sent, without waiting for the reply.
                // The loading indicator covers the wait.
                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow as the voice dialog, using the "flip" option table and DeviceManager.flip.
     */
    private void showFlipDialog() {
        List<String> flipList = getOptions("flip");
        if (flipList.size() == 0) {
            return;
        }
        int currentFlipSelected = flipList.indexOf(flipText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_flip), flipList, currentFlipSelected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                List<String> flipValueList = SettingsActivity.this.getOptionValues("flip");
                if (flipValueList != null) {
                    SettingsActivity.this.showLoading();
                    final String flipValue = flipValueList.get(which);
                    SettingsActivity.this.presenter.setFlip(flipValue, new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            // Written only after the device accepts the change, so a failed
                            // request leaves the cached value and the label unchanged after
                            // refresh.
                            DeviceManager.flip = flipValue;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow as the voice dialog, using the "sound_indicator" option table and
     * DeviceManager.soundIndicator.
     */
    private void showSoundIndicatorDialog() {
        List<String> audioIndicatorList = getOptions("sound_indicator");
        if (audioIndicatorList.size() == 0) {
            return;
        }
        int currentIndicatorSelected = audioIndicatorList.indexOf(soundIndicatorText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_sound_indicator), audioIndicatorList, currentIndicatorSelected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                List<String> audioIndicatorValueList = SettingsActivity.this.getOptionValues("sound_indicator");
                if (audioIndicatorValueList != null) {
                    SettingsActivity.this.showLoading();
                    final String indicatorValue = audioIndicatorValueList.get(which);
                    SettingsActivity.this.presenter.setSoundIndicator(indicatorValue, new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceManager.soundIndicator = indicatorValue;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * The edit dialog is prefilled with the cached SSID and password. Cancel only closes it.
     */
    private void showWifiDialog() {
        showEditDialog(DeviceManager.wifiSsid, DeviceManager.wifiPassword, new InputConfirmListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(DialogInterface dialog, String ssid, String pwd) {
                dialog.dismiss();
                showLoading();
                // false suppresses the generic toast. On success the user is told to reconnect,
                // because the device's Wi-Fi credentials have changed.
                presenter.setWifi(ssid, pwd, new SettingCallback(false) {
                    @Override
                    public void onSuccess() {
                        hideLoading();
                        showReconnectNotice(false);
                    }

                    @Override
                    public void onFailure() {
                        hideLoading();
                        // Failure shows its own toast through ToastUtil, with the string taken
                        // from the application context.
                        ToastUtil.showToast(Utils.getApp().getString(R.string.update_failed_please_try_again_later));
                    }
                });
            }
        });
    }

    /**
     * isReset picks which reconnect message is shown. The only caller in this class passes false.
     */
    private void showReconnectNotice(boolean isReset) {
        MsgDialog.Builder confirmDialog = new MsgDialog.Builder(this);
        confirmDialog.setMessage(isReset ? R.string.setting_reset_reconnect_notice : R.string.setting_wifi_reconnect_notice);
        confirmDialog.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showLoading();
                // Both outcomes disconnect, so the connection is dropped whether or not the
                // reconnect request succeeds.
                presenter.reconnect(new ResultCallback<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse resultData) {
                        DeviceManager.disconnect();
                        hideLoading();
                    }

                    @Override
                    public void onError(int code, String errMsg) {
                        DeviceManager.disconnect();
                        hideLoading();
                    }
                });
            }
        });
        Dialog resetDialog = confirmDialog.create();
        // Not cancelable, so the only way out is OK, which sends the reconnect request and then
        // disconnects.
        resetDialog.setCancelable(false);
        resetDialog.show();
    }

    /**
     * Same flow as the voice dialog, using the "video_resolution" option table and
     * DeviceManager.videoResolution.
     */
    private void showResolutionDialog() {
        List<String> videoResolutionList = getOptions("video_resolution");
        if (videoResolutionList.size() == 0) {
            return;
        }
        int currentResolutionSelected = videoResolutionList.indexOf(resolutionText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_dialog_video_resolution), videoResolutionList, currentResolutionSelected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                List<String> videoResolutionValueList = SettingsActivity.this.getOptionValues("video_resolution");
                if (videoResolutionValueList != null) {
                    SettingsActivity.this.showLoading();
                    final String resolutionValue = videoResolutionValueList.get(which);
                    SettingsActivity.this.presenter.setVideoResolution(resolutionValue, new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceManager.videoResolution = resolutionValue;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow as the voice dialog, using the "looping_video" option table and
     * DeviceManager.loopingVideo.
     */
    private void showLoopDialog() {
        List<String> loopList = getOptions("looping_video");
        if (loopList.size() == 0) {
            return;
        }
        int currentLoopSelected = loopList.indexOf(loopText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_record_loop_novatek), loopList, currentLoopSelected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                List<String> loopValueList = SettingsActivity.this.getOptionValues("looping_video");
                if (loopValueList != null) {
                    SettingsActivity.this.showLoading();
                    final String loopValue = loopValueList.get(which);
                    SettingsActivity.this.presenter.setLoopingVideo(loopValue, new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceManager.loopingVideo = loopValue;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 监听停车录像
     */
    private void showMovieParkDialog() {
        // Same flow as the voice dialog, using the "movie_park" option table and
        // DeviceManager.moviePark.
        List<String> movieParkList = getOptions("movie_park");
        if (movieParkList.size() == 0) {
            return;
        }
        int currentMovieParkSelected = movieParkList.indexOf(movieParkText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_movie_park), movieParkList, currentMovieParkSelected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                List<String> movieParkValueList = SettingsActivity.this.getOptionValues("movie_park");
                if (movieParkValueList != null) {
                    SettingsActivity.this.showLoading();
                    final String movieParkValue = movieParkValueList.get(which);
                    SettingsActivity.this.presenter.setMoviePark(movieParkValue, new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceManager.moviePark = movieParkValue;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * 监听缩时拍摄
     */
    private void showTimelapseDialog() {
        // Uses the "park_guard_time" option table and writes DeviceManager.parkGuardTime. Unlike
        // the other dialogs, it opens through showChoiceDialog with an extra description string
        // resource.
        List<String> parkGuardTimeList = getOptions("park_guard_time");
        if (parkGuardTimeList.size() == 0) {
            return;
        }
        // The current option is found by matching parkGuardText's label text.
        int currentParkGuardTimeSelected = parkGuardTimeList.indexOf(parkGuardText.getText().toString());
            showChoiceDialog(getString(R.string.setting_time_lapse), parkGuardTimeList, currentParkGuardTimeSelected, R.string.setting_desc_time_landscape, new ListDialogListener() {
                @Override
                public void onSelect(DialogInterface dialog, int which) {
                    List<String> parkGuardTimeValueList = SettingsActivity.this.getOptionValues("park_guard_time");
                    if (parkGuardTimeValueList != null) {
                        SettingsActivity.this.showLoading();
                        final String parkGuardTime = parkGuardTimeValueList.get(which);
                        SettingsActivity.this.presenter.setParkGuardTime(parkGuardTime, new SettingCallback() {
                            @Override
                            public void onSuccess() {
                                DeviceManager.parkGuardTime = parkGuardTime;
                            }
                        });
                    }
                    dialog.dismiss();
                }
            });
    }

    /**
     * Same flow as the voice dialog, using the "gsensor" option table and DeviceManager.gsensor.
     */
    private void showGsensorDialog() {
        List<String> gsensorList = getOptions("gsensor");
        if (gsensorList.size() == 0) {
            return;
        }
        int currentGsensorLevelSelected = gsensorList.indexOf(gsensorText.getText().toString());
        showChoiceDialogDefault(getString(R.string.setting_gsensor_novatek), gsensorList, currentGsensorLevelSelected, new ListDialogListener() {
            @Override
            public void onSelect(DialogInterface dialog, int which) {
                List<String> gsensorValueList = SettingsActivity.this.getOptionValues("gsensor");
                if (gsensorValueList != null) {
                    SettingsActivity.this.showLoading();
                    final String gsensorValue = gsensorValueList.get(which);
                    SettingsActivity.this.presenter.setGsensor(gsensorValue, new SettingCallback() {
                        @Override
                        public void onSuccess() {
                            DeviceManager.gsensor = gsensorValue;
                        }
                    });
                }
                dialog.dismiss();
            }
        });
    }

    private void showResetDialog() {
        MsgDialog.Builder confirmDialog = new MsgDialog.Builder(this);
        confirmDialog.setMessage(R.string.setting_reset_message);
        confirmDialog.setCancelButton(R.string.dialog_cancel, null);
        confirmDialog.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // The confirm dialog stays open while the request runs, and each hook dismisses
                // it. Success and failure both disconnect, so the app drops the connection
                // whatever the result.
                showLoading();
                presenter.factoryReset(new SettingCallback(false) {
                    @Override
                    public void onSuccess() {
                        dialog.dismiss();
                        DeviceManager.disconnect();
                    }

                    @Override
                    public void onFailure() {
                        dialog.dismiss();
                        DeviceManager.disconnect();
                    }
                });
            }
        });
        confirmDialog.create();
    }

    private void showFormatDialog() {
        MsgDialog.Builder confirmDialog = new MsgDialog.Builder(this);
        confirmDialog.setMessage(R.string.setting_format_message);
        confirmDialog.setCancelButton(R.string.dialog_cancel, null);
        confirmDialog.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Unlike the reset flow, the dialog closes before the format request is sent.
                dialog.dismiss();
                showLoading();
                presenter.formatSdCard(new SettingCallback(false) {
                    @Override
                    public void onSuccess() {
                        // Storage info is fetched again after formatting. The format-specific
                        // toast replaces the generic one, which is suppressed by passing false.
                        refreshStorageInfo();
                        showToast(getString(R.string.format_succeed));
                    }

                    @Override
                    public void onFailure() {
                        refreshStorageInfo();
                        showToast(getString(R.string.format_failed));
                    }
                });
            }
        });
        confirmDialog.create();
    }

    private void openHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before initViews so that findViewById can find the rows.
        // super.onCreate is called only after the views are bound.
        setContentView(R.layout.settings_wh_activity);
        initViews();
        // This only starts the fetch. The storage label fills in when the result arrives or at the
        // next refresh.
        refreshStorageInfo();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    protected void refresh() {
        // Skipped while finishing, because request callbacks can still arrive after the user has
        // left this screen.
        if (!isFinishing()) {
            BatchStatusResponse batchStatusResponse = DeviceManager.deviceSettings;
            // Without a deviceSettings snapshot nothing is updated, and the labels keep their
            // previous text.
            if (batchStatusResponse != null) {
                if (batchStatusResponse.config != null) {
                    // The option tables are refreshed first, so the getDisplayValue calls below turn
                    // device values into labels from the device's current config.
                    config.merge(batchStatusResponse.config);
                }
                // Runs before any label is written. It is empty in this class.
                onUpdateHook();
                wifiSsidText.setText(DeviceManager.wifiSsid);
                // getDisplayValue looks up the stored device value in the named option table and
                // returns the matching label for display.
                resolutionText.setText(getDisplayValue("video_resolution", DeviceManager.videoResolution));
                gsensorText.setText(getDisplayValue("gsensor", DeviceManager.gsensor));
                timelapseText.setText(getDisplayValue("timelapse", DeviceManager.parkGuardTime));
                loopText.setText(getDisplayValue("looping_video", DeviceManager.loopingVideo));
                parkGuardText.setText(getDisplayValue("park_guard_time", DeviceManager.parkGuardTime));
                movieParkText.setText(getDisplayValue("movie_park", DeviceManager.moviePark));
                soundIndicatorText.setText(getDisplayValue("sound_indicator", DeviceManager.soundIndicator));
                flipText.setText(getDisplayValue("flip", DeviceManager.flip));
                voiceText.setText(getDisplayValue("voice", DeviceManager.voice));
                // Shows whatever refreshStorageInfo last stored, which is a size pair, an error
                // message, or nothing yet.
                storageInfoText.setText(storageInfo);
                // The version row displays DeviceManager.deviceId.
                versionText.setText(DeviceManager.deviceId);
            }
        }
    }

    private void refreshStorageInfo() {
        // Storage is queried only when the device reports a ready SD card.
        if (DeviceManager.isSdCardReady()) {
            RequestApi.getStorageInfo(new ResultCallback<StringStatusResponse>() {
                @Override
                public void onSuccess(StringStatusResponse resultData) {
                    // The response text is split on "#", with the available size first and the
                    // total size second. For example, "1024#4096" gives info[0] = "1024" and
                    // info[1] = "4096", each parsed and formatted, then joined as available/total.
                    String[] info = resultData.text.split("#");
                    final String availableSize = StorageUtil.formatSize(StorageUtil.parseDoubleSafe(info[0]));
                    String fullSize = StorageUtil.formatSize(StorageUtil.parseDoubleSafe(info[1]));
                    SettingsActivity.this.storageInfo = availableSize + "/" + fullSize;
                    // The result may arrive off the UI thread, so the label update is posted with
                    // runOnUiThread before refresh touches any views.
                    SettingsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SettingsActivity.this.refresh();
                        }
                    });
                }

                @Override
                public void onError(int code, String errMsg) {
                    // Error text takes the place of the size pair, and refresh below shows it.
                    storageInfo = getString(R.string.can_not_read_sdcard_info);
                    SettingsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            });
            return;
        }
        // No card: the message is set without refreshing the views, so it appears at the next
        // refresh call.
        this.storageInfo = getString(R.string.no_sdcard_or_error);
    }

    /**
     * Called from refresh after the config merge and before the labels are set. It does nothing
     * here.
     */
    private void onUpdateHook() {
    }

}
