/*
 * Implements the settings editor on top of the static device state in device.request.DeviceManager
 * and the requests in RequestApi. A typical action checks the SD card, switches the camera mode
 * through switchMode and then sends its own request, ending in exactly one call on the caller's
 * Callback. Later steps are carried by small callback classes such as ModeSwitchCallback,
 * RecordStopCallback and SdCardStatusCallback, which hold the caller's Callback. notifyConnected
 * starts a heartbeat Poller and notifyDisconnecting stops it.
 */
package com.quarero.app.dashcam.callback;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.http2.ErrorHandler;
import com.quarero.app.common.http2.Poller;
import com.quarero.app.common.http2.ResultCallback;
import com.quarero.app.common.command.response.BaseResponse;
import com.quarero.app.common.command.response.FileItem;
import com.quarero.app.common.command.response.FileListResponse;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.MainThreadCallback;
import com.quarero.app.common.storage.DeviceManager.Callback;
import com.quarero.app.common.storage.DeviceManager.DeviceSettingsEditor;
import com.quarero.app.common.storage.DeviceManager.SettingsStatus;
import com.quarero.app.device.request.DeviceManager;
import com.quarero.app.device.request.RequestApi;
import com.quarero.app.device.player2.PlayerConfig;
import com.quarero.app.novatek_wh.eyes.setting.activity.SettingsActivity;
import com.quarero.lib.ijkplayer.PlayerOptions;
import com.quarero.mkd.R;

import app.helper.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings editor backed by DeviceManager. Async results go to the Callback. Only the photo
 * and SD-card paths also call onResumePreview.
 */
public class DashcamCallbackImpl extends DeviceSettingsEditor {
    /**
     * If the camera is already in photo mode, this succeeds at once with no device request.
     * Otherwise it switches to that mode.
     */
    public void switchToPhotoMode(final Callback callback) {
        // switchMode stores MODE_PHOTO in DeviceManager.mode on success, so a repeated call
        // succeeds at once without a request.
        if (DeviceManager.isPhotoMode()) {
            callback.onSuccess();
        } else {
            switchMode(DeviceManager.MODE_PHOTO, callback);
        }
    }

    @Override
    public boolean isConnecting() {
        return DeviceManager.isConnecting();
    }

    /**
     * Switches to record mode, then sends startLiveView through ModeSwitchCallback. The caller
     * sees the result of whichever step ends the chain.
     */
    private void prepareMode(Callback actionCallback) {
        // A failed mode switch goes straight to actionCallback.onFailure, and startLiveView is
        // then never sent.
        ensureRecordMode(new ModeSwitchCallback(this, actionCallback));
    }

    @Override
    public boolean isStopped() {
        // This reports the disconnecting phase, not the end state. isDisconnectedState reads the
        // fully disconnected state.
        return DeviceManager.isDisconnecting();
    }

    @Override
    public void releaseConnection() {
        // DashcamHelper.refresh only unregisters its broadcast receiver, and only if init has
        // stored a context. It does not disconnect the device.
        DashcamHelper.refresh();
    }

    @Override
    public void onConnectionEstablished() {
        DeviceManager.reportStatus();
    }

    /**
     * prepareMode runs whether getSdCardStatus succeeds or fails. sdCardStatus changes only on
     * success, so on error it keeps its earlier value.
     */
    @Override
    public void enterPlay(final Callback callback) {
        ResultCallback<BaseResponse> resultCallback = new ResultCallback<BaseResponse>() {
            public void onSuccess(BaseResponse baseResponse) {
                // The value is stored before prepareMode runs, so anything that reads sdCardStatus
                // during the mode chain sees the fresh value.
                DeviceManager.sdCardStatus = baseResponse.value;
                prepareMode(callback);
            }

            public void onError(int errorCode, String message) {
                // The error code and message are dropped. The caller only sees the outcome of the
                // mode and live-view chain.
                prepareMode(callback);
            }
        };
        RequestApi.getSdCardStatus(resultCallback);
    }

    @Override
    public boolean isDisconnectedState() {
        return DeviceManager.isDisconnected();
    }

    /**
     * The capture result is ignored. Both outcomes go on to ensureRecordModeQuiet.
     */
    final void capturePhoto(final Callback actionCallback) {
        // This is reached from SdCardModeCallback after the switch to photo mode. For a camera in
        // record mode, the steps are: switch to photo, capture, switch back to record, then
        // onSuccess and onResumePreview.
        RequestApi.capture(new ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response) {
                ensureRecordModeQuiet(actionCallback);
            }

            @Override
            public void onError(int errorCode, String message) {
                ensureRecordModeQuiet(actionCallback);
            }
        });
    }

    /**
     * Calls onResumePreview after both onSuccess and onFailure. The failure message is dropped and
     * null is passed instead.
     */
    private void ensureRecordModeQuiet(final Callback actionCallback) {
        ensureRecordMode(new Callback() {
            @Override
            public void onSuccess() {
                actionCallback.onSuccess();
                actionCallback.onResumePreview();
            }

            @Override
            public void onFailure(String message) {
                actionCallback.onFailure(null);
                actionCallback.onResumePreview();
            }
        });
    }

    @Override
    public boolean supportsCameraSwitch() {
        // This returns settingsStale, which getCommandType sets to true when asked for 3028.
        // Nothing in this class sets it back to false.
        return DeviceManager.settingsStale;
    }

    @Override
    public void startRecord(final Callback actionCallback) {
        // Fails fast with error -100 before any device request when the SD card check does not
        // pass.
        if (!DeviceManager.isSdCardReady()) {
            // The caller gets onFailure with a null message first. The -100 error display follows.
            actionCallback.onFailure(null);
            ErrorHandler.showError(-100);
            return;
        }
        ensureRecordMode(new Callback() {
            @Override
            public void onSuccess() {
                // Recording starts through DeviceManager rather than RequestApi, and only after
                // the camera is confirmed in record mode.
                DeviceManager.startRecording(new ResultCallback<BaseResponse>() {
                    public void onSuccess(BaseResponse baseResponse) {
                        actionCallback.onSuccess();
                    }

                    public void onError(int errorCode, String message) {
                        actionCallback.onFailure(message);
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                actionCallback.onFailure(message);
            }
        });
    }

    @Override
    public void loadSettings(final Callback actionCallback) {
        // An active recording must stop first. If that stop fails, the caller gets the failure and
        // stopLiveView is skipped.
        if (isRecording()) {
            stopRecordingIfActive(new Callback() {
                @Override
                public void onSuccess() {
                    // Both paths end in stopRecordingChecked, which sends stopLiveView rather than
                    // a recording stop.
                    stopRecordingChecked(actionCallback);
                }

                @Override
                public void onFailure(String message) {
                    actionCallback.onFailure(message);
                }
            });
        } else {
            stopRecordingChecked(actionCallback);
        }
    }

    /**
     * Always reports success, even when stopLiveView fails.
     */
    private void stopRecordingChecked(final Callback actionCallback) {
        // Ignoring the error lets settings loading go on even when the live view cannot be
        // stopped.
        RequestApi.stopLiveView(new ResultCallback<BaseResponse>() {
            public void onSuccess(BaseResponse baseResponse) {
                actionCallback.onSuccess();
            }

            public void onError(int errorCode, String message) {
                actionCallback.onSuccess();
            }
        });
    }

    // Stops the recording and shows a toast; succeeds at once when the SD card is not ready.
    private void stopRecordingIfActive(final Callback actionCallback) {
        // A card that is not ready is treated as nothing to stop, so the chain goes on without a
        // request or toast.
        if (!DeviceManager.isSdCardReady()) {
            actionCallback.onSuccess();
            return;
        }
        // stopRecord checks the SD card again, then switches to record mode and sends
        // stopRecording through RecordStopCallback.
        stopRecord(new Callback() {
            @Override
            public void onFailure(String message) {
                ToastUtil.postToast(Utils.getApp().getString(R.string.failed_to_stop_recording));
                actionCallback.onFailure(message);
            }

            @Override
            public void onSuccess() {
                ToastUtil.postToast(Utils.getApp().getString(R.string.stop_record));
                actionCallback.onSuccess();
            }
        });
    }

    @Override
    public void startConnect() {
        DeviceManager.connect();
    }

    @Override
    public void notifyConnected() {
        // Keeps polling heartbeat with a synchronous callback until unregisterCallback
        // stops the Poller.
        Poller.start(new Poller.Task() {
            @Override
            public void execute() {
                // The heartbeat result is discarded. Each Poller tick only sends the request.
                RequestApi.heartbeat(ResultCallback.newSync());
            }
        });
    }

    /**
     * Fire-and-forget version of startRecord. No result reaches a caller, and a failed mode
     * switch only reaches Callback's own onFailure.
     */
    public void startRecordAsyncQuiet() {
        if (!DeviceManager.isSdCardReady()) {
            Log.d("DrCallbackImpl", "startRecordAsync:SD not ready");
            return;
        }
        ensureRecordMode(new Callback() {
            @Override
            public void onSuccess() {
                // newAsync gives the start request a callback that no caller observes. A start
                // failure is therefore not reported.
                DeviceManager.startRecording(ResultCallback.newAsync());
            }
        });
    }

    @Override
    public void disconnect() {
        DeviceManager.disconnect();
    }

    @Override
    public void enterMediaList(final Callback actionCallback) {
        // This is the same SD gate and -100 display as in startRecord and takePhoto. Here it is
        // written as an else-if chain instead of an early return.
        if (!DeviceManager.isSdCardReady()) {
            actionCallback.onFailure(null);
            ErrorHandler.showError(-100);
        } else if (isRecording()) {
            // An active recording must stop before the switch to playback mode. If the stop fails,
            // no mode switch is tried.
            stopRecordingIfActive(new Callback() {
                @Override
                public void onSuccess() {
                    switchModeWithToast(actionCallback);
                }

                @Override
                public void onFailure(String message) {
                    actionCallback.onFailure(message);
                }
            });
        } else {
            switchModeWithToast(actionCallback);
        }
    }

    @Override
    public boolean isConnected() {
        return DeviceManager.isConnected();
    }

    private void switchModeWithToast(final Callback actionCallback) {
        // The toast is shown only on failure. Success passes straight through.
        switchToPlaybackMode(new Callback() {
            @Override
            public void onSuccess() {
                actionCallback.onSuccess();
            }

            @Override
            public void onFailure(String message) {
                ToastUtil.postToast(Utils.getApp().getString(R.string.failed_to_switch_mode_please_try_again_later));
                actionCallback.onFailure(message);
            }
        });
    }

    @Override
    public void openSettingsActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    public String getDeviceIp() {
        // dvrIp is read directly from the shared static state, with no connection check.
        return DeviceManager.dvrIp;
    }

    public void switchToPlaybackMode(Callback actionCallback) {
        // If the camera is already in playback mode, this succeeds at once with no device request.
        if (DeviceManager.isPlaybackMode()) {
            actionCallback.onSuccess();
        } else {
            switchMode(DeviceManager.MODE_PLAYBACK, actionCallback);
        }
    }

    /**
     * Several chains share this gate: prepareMode, startRecord, startRecordAsyncQuiet, stopRecord
     * and ensureRecordModeQuiet.
     */
    public void ensureRecordMode(Callback actionCallback) {
        // If the camera is already in record mode, this succeeds at once. Otherwise it switches to
        // that mode.
        if (DeviceManager.isRecordMode()) {
            actionCallback.onSuccess();
        } else {
            switchMode(DeviceManager.MODE_RECORD, actionCallback);
        }
    }

    @Override
    public void stopRecord(Callback actionCallback) {
        // Unlike startRecord and takePhoto, a card that is not ready fails here with a null
        // message and no -100 display.
        if (!DeviceManager.isSdCardReady()) {
            actionCallback.onFailure(null);
        } else {
            // Mode switch first, then stopRecording. The recording flag is reset only after
            // the device accepts.
            ensureRecordMode(new RecordStopCallback(this, actionCallback));
        }
    }

    @Override
    public SettingsStatus getSettingsStatus() {
        return DeviceManager.settingsStatus;
    }

    @Override
    public void switchCamera(final Callback actionCallback) {
        // The channel comes from DeviceManager.nextChannel(). This method does not change any
        // local state when the request succeeds.
        RequestApi.setDualCam(DeviceManager.nextChannel(), new ResultCallback<BaseResponse>() {
            public void onSuccess(BaseResponse baseResponse) {
                actionCallback.onSuccess();
            }

            public void onError(int errorCode, String message) {
                actionCallback.onFailure(message);
            }
        });
    }

    @Override
    public void takePhoto(final Callback actionCallback) {
        // Three outcomes. A failed SD card check shows -100. While recording, only
        // captureWhileRecording runs and its error message is dropped. Otherwise the SD card status
        // is checked and may switch modes.
        if (!DeviceManager.isSdCardReady()) {
            actionCallback.onFailure(null);
            ErrorHandler.showError(-100);
            return;
        }
        if (DeviceManager.isRecording()) {
            // While recording, a photo is taken without any mode switch or SD status request. The
            // preview-pause callbacks are not called on this path.
            RequestApi.captureWhileRecording(new ResultCallback<BaseResponse>() {
                public void onSuccess(BaseResponse baseResponse) {
                    actionCallback.onSuccess();
                }

                public void onError(int errorCode, String message) {
                    actionCallback.onFailure(null);
                }
            });
            return;
        }
        // SdCardStatusCallback continues the chain. A value above zero leads to onPausePreview,
        // then switchToPhotoMode and SdCardModeCallback, then capturePhoto, which finally returns
        // to record mode and calls onResumePreview.
        RequestApi.getSdCardStatus(new SdCardStatusCallback(this, actionCallback));
    }

    /**
     * mode is updated only after the device accepts the new index. On error it keeps its old
     * value.
     */
    private void switchMode(final int mode, final Callback actionCallback) {
        RequestApi.setMode(mode, new ResultCallback<BaseResponse>() {
            public void onSuccess(BaseResponse baseResponse) {
                // Every isPhotoMode, isPlaybackMode and isRecordMode short-circuit in this class
                // depends on this write happening only after the device accepts.
                DeviceManager.mode = mode;
                actionCallback.onSuccess();
            }

            public void onError(int errorCode, String message) {
                actionCallback.onFailure(message);
            }
        });
    }

    @Override
    public boolean setRecordState(int feature) {
        // RecordStopResultCallback calls the same DeviceManager.updateRecording with 0 after a
        // successful stop.
        return DeviceManager.updateRecording(feature);
    }

    @Override
    public void notifyDisconnecting() {
        // This stops the heartbeat Poller started in notifyConnected.
        Poller.stop();
    }

    /**
     * Returns null for unmapped ids. Asking for 3028 also sets settingsStale, which
     * supportsCameraSwitch returns.
     */
    @Override
    public String getCommandType(int i) {
        // The ids are checked in three stages: first 1002, 3028 and 3038, then the 2003 to 2012
        // switch, then the 3040 to 3044 switch. For example, 3040 misses the ifs and the first
        // switch, falls to its default and returns "park_guard_fps".
        if (i == 1002) {
            return "photo_resolution";
        }
        if (i == 3028) {
            DeviceManager.settingsStale = true;
            return "dual_cam";
        } else if (i == 3038) {
            return "movie_park";
        } else {
            switch (i) {
                case 2003:
                    return "looping_video";
                case 2004:
                    return "wdr";
                case 2007:
                    return "sound_indicator";
                case 2008:
                    return "timestamp";
                case 2011:
                    return "gsensor";
                case 2012:
                    return "record_mode";
                default:
                    switch (i) {
                        case 3040:
                            return "park_guard_fps";
                        case 3041:
                            return "park_guard_time";
                        // 3042 shares the default label, so it returns null like any unmapped id,
                        // such as 2002.
                        case 3042:
                        default:
                            return null;
                        case 3043:
                            return "voice";
                        case 3044:
                            return "flip";
                    }
            }
        }
    }

    @Override
    public void loadCategory(final int type, final MainThreadCallback callback) {
        // dispatchFinish is called before the request is sent, and dispatchStart is called after
        // either outcome.
        callback.dispatchFinish();
        Log.d("DrCallbackImpl", "loadRemoteFiles, type:" + type);
        RequestApi.getFileList(type, new ResultCallback<FileListResponse>() {
            public void onSuccess(FileListResponse fileListResponse) {
                List<MediaItem> mediaItemList;
                Log.d("DrCallbackImpl", "FileListResponse:response:" + fileListResponse + " /type:" + type);
                // A response that is not ok produces no dispatchLoaded and no dispatchError, only
                // dispatchStart.
                if (fileListResponse.isOk()) {
                    mediaItemList = new ArrayList<>();
                    for (FileItem fileItem : fileListResponse.files) {
                        // The filter depends on type. Type 0 keeps videos that are not events,
                        // type 1 keeps event videos and type 3 keeps images. Any other type, such
                        // as 2, yields an empty list. These are the group ids used in MediaTabs.
                        if (type != 0) {
                            if (type != 1) {
                                if (type == 3 && fileItem.isImage()) {
                                    mediaItemList.add(fileItem.toMediaItem());
                                }
                            } else if (!fileItem.isImage() && fileItem.isEvent()) {
                                mediaItemList.add(fileItem.toMediaItem());
                            }
                        } else {
                            if (!fileItem.isImage() && !fileItem.isEvent()) {
                                mediaItemList.add(fileItem.toMediaItem());
                            }
                            Thread.dumpStack();
                        }
                    }
                    callback.dispatchLoaded(mediaItemList);
                }
                callback.dispatchStart();
            }

            public void onError(int errorCode, String message) {
                callback.dispatchError(message);
                callback.dispatchStart();
            }
        });
    }

    @Override
    public Boolean isMicEnabled() {
        // True only for "1", ignoring case. A null soundIndicator gives false, because
        // equalsIgnoreCase is called on the literal.
        return "1".equalsIgnoreCase(DeviceManager.soundIndicator);
    }

    @Override
    public int deleteFile(String url, int i) {
        // requestByUrl returns the response directly here, so the result is 1 when isOk and -1
        // otherwise. The second argument is not used.
        return RequestApi.requestByUrl(url, ResultCallback.newSync()).isOk() ? 1 : -1;
    }

    @Override
    public void setStatusFlag(String name) {
        // soundIndicator is written only when deviceSettings is non-null. isMicEnabled reads it,
        // so "1" makes it return true.
        if (DeviceManager.deviceSettings != null) {
            DeviceManager.soundIndicator = name;
        }
    }

    @Override
    public String getLiveUrl() {
        return DeviceManager.getStreamUrl();
    }

    @Override
    public PlayerOptions getPlayOptions(String str) {
        // The argument is ignored. Each call returns PlayerConfig.createConfiguredPlayer().
        return PlayerConfig.createConfiguredPlayer();
    }

    @Override
    public PlayerOptions getPreviewSource() {
        return PlayerConfig.getPlayer();
    }

    @Override
    public String getDeviceId() {
        // This is a fixed identifier, independent of the connected device.
        return "novatek_wh";
    }

    @Override
    public boolean isRecording() {
        return DeviceManager.isRecording();
    }

    /**
     * These four flags return constants and read no device state.
     */
    public boolean isEnabled() {
        return true;
    }

    public boolean isDebugMode() {
        return false;
    }

    public boolean isLoggingEnabled() {
        return true;
    }

    public boolean isAutoConnect() {
        return true;
    }
}
