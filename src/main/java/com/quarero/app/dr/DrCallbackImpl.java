/*
 * Adapts a dashcam reached through the static DeviceKit state and CameraCommands requests to the
 * DeviceManager.DeviceSettingsEditor contract. Status queries read DeviceKit directly, while
 * actions send a command and report back through a Callback or MainThreadCallback from the caller.
 * File listings run on a fresh thread per request, turn each FileEntry into a MediaItem tagged
 * with its directory's camId, and check DeviceManager for cancellation before delivering.
 * Recording, photo and media-list actions chain requests: a status or SD-card query runs first,
 * its result is written back into DeviceKit, and only then is the next command sent.
 */
package com.quarero.app.dr;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.helper.AppHolder;
import app.helper.DrNotifier;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.MainThreadCallback;
import com.quarero.app.common.http.ResultCallback;
import com.quarero.app.common.http.model.BaseResponse;
import com.quarero.app.common.http.model.FileEntry;
import com.quarero.app.common.http.model.RecordingStateResponse;
import com.quarero.app.common.http.model.SdInfoResponse;
import com.quarero.app.common.storage.CameraClient;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.common.storage.DeviceManager.Callback;
import com.quarero.app.common.storage.DeviceManager.SettingsStatus;
import com.quarero.app.device2.CameraCommands;
import com.quarero.app.device2.DeviceKit;
import com.quarero.app.device2.PollingTask;
import com.quarero.app.dashcam.protocol.model.CameraMenuConfig;
import com.quarero.app.dashcam.protocol.model.FileListParser;
import com.quarero.app.startup.config.PlayerPresets;
import com.quarero.app.mstar_oli.eyes.setting.activity.SettingsActivity;
import com.quarero.lib.ijkplayer.PlayerOptions;
import com.quarero.mkd.R;

import java.util.ArrayList;

/**
 * DrHelper.init creates one and registers it as DeviceManager's listener; the class has no fields,
 * so every piece of state it reads or changes lives in DeviceKit.
 */
public class DrCallbackImpl extends DeviceManager.DeviceSettingsEditor {
    @Override
    public String getDeviceId() {
        return "mstar_oli";
    }

    @Override
    public boolean supportsCameraSwitch() {
        return true;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isDisabled() {
        return false;
    }

    public boolean isLocalPlaybackOnly() {
        return false;
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean supportsMultiSelect() {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getThreadCount() {
        return 1;
    }

    @Override
    public int getPageSize() {
        return 16;
    }

    @Override
    public boolean isConnecting() {
        return DeviceKit.isConnecting();
    }

    @Override
    public boolean isDisconnectedState() {
        return DeviceKit.isDisconnected();
    }

    /**
     * The disconnecting phase is what gets reported as stopped.
     */
    @Override
    public boolean isStopped() {
        return DeviceKit.isDisconnecting();
    }

    @Override
    public boolean canOpenMediaList() {
        return DeviceKit.settings.playbackEnabled;
    }

    @Override
    public boolean isRecording() {
        return DeviceKit.isRecording();
    }

    /**
     * Three-valued: null when no settings have been loaded, true when soundRecord is "ON" in any
     * letter case, and false for any other value, a null soundRecord included.
     */
    @Override
    public Boolean isMicEnabled() {
        CameraMenuConfig settings = DeviceKit.settings;
        return settings != null ? "ON".equalsIgnoreCase(settings.soundRecord) : null;
    }

    /**
     * Any non-zero flag counts as recording, e.g. 2 gives true; the value is stored through
     * DeviceKit.setRecording and then returned.
     */
    @Override
    public boolean setRecordState(int enableFlag) {
        boolean b = enableFlag != 0;
        DeviceKit.setRecording(b);
        return b;
    }

    /**
     * dispatchFinish is sent before the worker starts and dispatchStart is the worker's last call
     * on every path, including the early return for the rear camera.
     */
    @Override
    public void loadMediaList(int type, int camera, int index, int count, MainThreadCallback callback) {
        callback.dispatchFinish();

        Log.d("DrCallbackImpl", "loadRemoteFiles, type:" + type + ", camera:" + camera);
        // getFileList returns its result directly, so the request runs on a new thread and hands
        // results back through MainThreadCallback.
        new Thread() {
            @Override
            public void run() {
                ArrayList<MediaItem> mediaItems = new ArrayList<>();
                final String field;
                // camId: 8 for the front directory, 6 for the rear directory
                final int camId;
                // Camera 0 selects the front directory; 1 and any other value fall through to the
                // rear directory.
                switch (camera) {
                    case 0:
                        field = "dir";
                        camId = 8;
                        break;
                    case 1:
                    default:
                        // For the two product codes checked here the rear list is never requested,
                        // and the caller gets an empty list delivered as loaded.
                        String product = CameraClient.getCode();
                        if (product.equals("1205") || product.equals("1305")) {
                            callback.dispatchLoaded(mediaItems);
                            callback.dispatchStart();
                            return;
                        }
                        field = "reardir";
                        camId = 6;
                        break;
                }

                FileListParser res = CameraCommands.getFileList(field,
                        type,
                        index,
                        count,
                        ResultCallback.ofType(FileListParser.class));

                // camId is set on each entry before toMediaItem is called, so the directory is
                // known when the item is built.
                if (res.isSuccess()) {
                    for (FileEntry file : res.files) {
                        file.camId = camId;
                        mediaItems.add(file.toMediaItem());
                    }

                    // Cancellation is checked only after the response arrives, so a cancelled load
                    // still waits for the full list and then reports an error instead of the
                    // items.
                    if (DeviceManager.getInstance().isLoadCanceled()) {
                        callback.dispatchError("Get File List Canceled");
                    } else {
                        callback.dispatchLoaded(mediaItems);
                    }
                } else {
                    callback.dispatchError("Can't Get File List");
                }
                callback.dispatchStart();
            }
        }.start();
    }

    /**
     * Fetches both directories in full, from index 0 with count 999, one after the other on the
     * same worker thread, and merges them with front entries first.
     */
    @Override
    public void loadCategory(int type, MainThreadCallback callback) {
        callback.dispatchFinish();

        Log.d("DrCallbackImpl", "loadRemoteFiles, type:" + type);
        new Thread() {
            @Override
            public void run() {
                ArrayList<MediaItem> mediaItems = new ArrayList<>();

                FileListParser resFront = CameraCommands.getFileList("dir",
                        type,
                        0,
                        999,
                        ResultCallback.ofType(FileListParser.class));
                FileListParser resRear = CameraCommands.getFileList("reardir",
                        type,
                        0,
                        999,
                        ResultCallback.ofType(FileListParser.class));

                // An error is reported only when both requests fail; if just one succeeds, its
                // entries are delivered alone. Here the cancel flag only chooses which error text
                // is sent.
                if (!resFront.isSuccess() && !resRear.isSuccess()) {
                    if (DeviceManager.getInstance().isLoadCanceled()) {
                        callback.dispatchError("Get File List Canceled");
                    } else {
                        callback.dispatchError("Can't Get File List");
                    }
                    callback.dispatchStart();
                    return;
                }
                if (resFront.isSuccess()) {
                    for (FileEntry file : resFront.files) {
                        file.camId = 8;
                        mediaItems.add(file.toMediaItem());
                    }
                }
                if (resRear.isSuccess()) {
                    for (FileEntry file : resRear.files) {
                        file.camId = 6;
                        mediaItems.add(file.toMediaItem());
                    }
                }

                if (DeviceManager.getInstance().isLoadCanceled()) {
                    callback.dispatchError("Get File List Canceled");
                } else {
                    callback.dispatchLoaded(mediaItems);
                }
                callback.dispatchStart();

            }
        }.start();

    }

    @Override
    public void onPlayResumed() {
        // Both callbacks only call the defaults, so nothing reaches the caller of onPlayResumed.
        CameraCommands.rtspOn(new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int code, String err) {
                super.onError(code, err);
            }

            @Override
            public void onSuccess(BaseResponse data) {
                super.onSuccess(data);
            }
        });
    }

    /**
     * Entering live play is done by sending exitPlayback; the camera's outcome goes straight to
     * the callback, with err as the failure text.
     */
    @Override
    public void enterPlay(final Callback callback) {
        CameraCommands.exitPlayback(new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int code, String err) {
                callback.onFailure(err);
            }

            @Override
            public void onSuccess(BaseResponse data) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Logs, then sends exitPlayback and forwards the outcome exactly as enterPlay does.
     */
    @Override
    public void notifyDvrAppExit(final Callback callback) {
        Log.d("DrCallbackImpl", "notifyDvrAppExit");
        // Sends the same exitPlayback command as enterPlay(); only the log line differs.
        CameraCommands.exitPlayback(new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int code, String err) {
                callback.onFailure(err);
            }

            @Override
            public void onSuccess(BaseResponse data) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Returns the connection state from isConnected(), not DeviceKit's recording flag.
     */
    public boolean isRecordingActive() {
        if (isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void releaseConnection() {
        DrHelper.release();
    }

    @Override
    public void onConnectionEstablished() {
        DeviceKit.sendWifiCredentials();
    }

    @Override
    public void startConnect() {
        DeviceKit.connect();
    }

    /**
     * Returns the channel after the current device id, or the first channel
     * when the current one is the last or is not in the list.
     */
    private String nextCameraName() {
        // Null settings, a null channel list or an empty one yield null, which switchCamera turns
        // into "No more camera".
        if (DeviceKit.settings != null && DeviceKit.settings.cameraChannels != null && DeviceKit.settings.cameraChannels.size() != 0) {
            // A null deviceId also yields null rather than the first channel.
            if (DeviceKit.deviceId != null) {
                try {
                    int size = DeviceKit.settings.cameraChannels.size();
                    int i = 0;
                    // Stays 0 unless the current id is found before the last slot, e.g. channels
                    // [A, B, C]: current A gives B, current C gives A, and an unknown id gives A.
                    int nextCameraIndex = 0;

                    for (; i < size; i++) {
                        if (DeviceKit.deviceId.equals(DeviceKit.settings.cameraChannels.get(i))) {
                            int newCameraIndex = i + 1;
                            if (newCameraIndex < size) {
                                nextCameraIndex = newCameraIndex;
                            }
                            break;
                        }
                    }

                    return DeviceKit.settings.cameraChannels.get(nextCameraIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return null;
    }

    @Override
    public int deleteFile(String path, int fileAttr) {
        // Each slash becomes a dollar sign, e.g. /SD/a.mp4 turns into $SD$a.mp4; the replacement
        // is written as \\$ because a bare $ starts a group reference in replaceAll.
        path = path.replaceAll("/", "\\$");
        // The delete command returns its response directly; success maps to 1 and anything else to
        // -1.
        return CameraCommands.deleteFile(path, ResultCallback.ofCommand()).isSuccess() ? 1 : -1;
    }

    @Override
    public String getDeviceIp() {
        return DeviceKit.deviceIp;
    }

    @Override
    public void checkConnection() {
        // Each poll sends streamStatusOn and only logs the raw body. pauseConnection() stops the
        // polling.
        PollingTask.startPolling(new PollingTask.Task() {
            @Override
            public void execute() {
                // Only rawBody is logged; the response is not checked, and a failed beat changes
                // no connection state here.
                BaseResponse stream = CameraCommands.streamStatusOn(ResultCallback.ofDefault());
                Log.d("DrCallbackImpl", "onBeat:" + stream.rawBody);
            }
        });
    }

    @Override
    public void disconnect() {
        DeviceKit.disconnect();
    }

    /**
     * If the camera already records, success is reported without another command; otherwise the SD
     * card is checked before recording starts. The recording flag is synced from the status
     * response in both cases.
     */
    @Override
    public void startRecord(final Callback callback) {
        CameraCommands.mjpegStatus(new ResultCallback<RecordingStateResponse>() {
            @Override
            public void onError(int code, String err) {
                // The caller gets a fixed localized message, not the camera's err text.
                callback.onFailure(Utils.getApp().getString(R.string.recording_status_obtained_failed));
            }

            @Override
            public void onSuccess(RecordingStateResponse data) {
                DeviceKit.setRecording(data.recording);
                if (data.recording) {
                    callback.onSuccess();
                } else {
                    checkSdcardAndRecord(callback);
                }
            }
        });
    }

    /**
     * Unlike checkSdcard, a missing card gives onFailure(null) instead of a message, and the
     * notification is broadcast after the callback has run.
     */
    @Override
    public void enterMediaList(final Callback callback) {
        CameraCommands.sdInfo(new ResultCallback<SdInfoResponse>() {
            @Override
            public void onError(int code, String err) {
                callback.onFailure(err);
            }

            @Override
            public void onSuccess(SdInfoResponse data) {
                // The busy flag mirrors SD availability. With no card, the caller gets
                // onFailure(null) and a notification is broadcast. With a card present,
                // enterPlayback is sent.
                DeviceKit.setBusy(data.sdAvailable);
                if (!DeviceKit.isBusy()) {
                    callback.onFailure(null);
                    DrNotifier.broadcastNotify(true, AppHolder.getApplication().getString(R.string.no_sdcard_or_error));
                } else {
                    CameraCommands.enterPlayback(new ResultCallback<BaseResponse>() {
                        @Override
                        public void onError(int code, String err) {
                            callback.onFailure(err);
                        }

                        @Override
                        public void onSuccess(BaseResponse data) {
                            callback.onSuccess();
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts recording with no SD check and no caller callback; a failure is only logged, and the
     * flag is set only after the camera confirms.
     */
    public void startRecordAsync() {
        CameraCommands.startRecording(new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int code, String err) {
                Log.d("DrCallbackImpl", "startRecordAsync onFailure:" + err);
            }

            @Override
            public void onSuccess(BaseResponse data) {
                DeviceKit.setRecording(true);
            }
        });
    }

    /**
     * Sends enterSetting and forwards its outcome; the settings state itself is read separately
     * through getSettingsStatus.
     */
    @Override
    public void loadSettings(final Callback callback) {
        CameraCommands.enterSetting(new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int code, String err) {
                callback.onFailure(err);
            }

            @Override
            public void onSuccess(BaseResponse data) {
                callback.onSuccess();
            }
        });

    }

    @Override
    public SettingsStatus getSettingsStatus() {
        return DeviceKit.settingsStatus;
    }

    @Override
    public void openSettingsActivity(Activity activity) {
        // The caller's activity launches the screen, so no new-task flag is needed.
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void pauseConnection() {
        PollingTask.stopPolling();
    }

    @Override
    public void switchCamera(final Callback callback) {
        final String nextCamera = nextCameraName();
        // TextUtils.isEmpty covers both the null from nextCameraName and an empty channel name.
        if (TextUtils.isEmpty(nextCamera)) {
            callback.onFailure("No more camera");
        } else {
            CameraCommands.setCameraId(nextCamera, new ResultCallback<BaseResponse>() {
                @Override
                public void onError(int code, String err) {
                    callback.onFailure(err);
                }

                @Override
                public void onSuccess(BaseResponse data) {
                    // The callback runs before deviceId changes, so code in onSuccess still sees
                    // the previous id; the next nextCameraName call starts from the new one.
                    callback.onSuccess();
                    DeviceKit.deviceId = nextCamera;
                }
            });
        }
    }

    @Override
    public void stopRecord(final Callback callback) {
        // Inverse of startRecord. A stopped device counts as success, and a recording
        // device is stopped first.
        CameraCommands.mjpegStatus(new ResultCallback<RecordingStateResponse>() {
            @Override
            public void onError(int code, String err) {
                callback.onFailure(Utils.getApp().getString(R.string.recording_status_obtained_failed));
            }

            @Override
            public void onSuccess(RecordingStateResponse data) {
                DeviceKit.setRecording(data.recording);
                if (!data.recording) {
                    callback.onSuccess();
                } else {
                    stopRecordingAndNotify(callback);
                }
            }
        });
    }

    /**
     * The SD card is checked first, and capture is sent only when a card is present; every
     * failure, the SD message included, reaches the caller.
     */
    @Override
    public void takePhoto(final Callback callback) {
        checkSdcard(new Callback() {
            @Override
            public void onFailure(String err) {
                callback.onFailure(err);
            }

            @Override
            public void onSuccess() {
                CameraCommands.capture(new ResultCallback<BaseResponse>() {
                    @Override
                    public void onError(int code, String err) {
                        callback.onFailure(err);
                    }

                    @Override
                    public void onSuccess(BaseResponse data) {
                        callback.onSuccess();
                    }
                });
            }
        });
    }

    @Override
    public boolean isConnected() {
        return DeviceKit.isConnected();
    }

    @Override
    public PlayerOptions getPreviewSource() {
        return PlayerPresets.buildRtspOptions();
    }

    @Override
    public String getLiveUrl() {
        return DeviceKit.getLiveRtspUrl();
    }

    @Override
    public PlayerOptions getPlayOptions(String fileUrl) {
        return PlayerPresets.buildForUrl(fileUrl);
    }

    /**
     * Clears the recording flag only after the camera confirms the stop; on error the flag keeps
     * the true value just read from the status.
     */
    private void stopRecordingAndNotify(final Callback callback) {
        CameraCommands.stopRecording(new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int code, String err) {
                callback.onFailure(err);
            }

            @Override
            public void onSuccess(BaseResponse data) {
                DeviceKit.setRecording(false);
                callback.onSuccess();
            }
        });
    }

    /**
     * Second half of startRecord, reached only after the status showed the camera idle; the flag
     * is set true once the start command succeeds.
     */
    private void checkSdcardAndRecord(final Callback callback) {
        checkSdcard(new Callback() {
            @Override
            public void onFailure(String err) {
                callback.onFailure(err);
            }

            @Override
            public void onSuccess() {
                CameraCommands.startRecording(new ResultCallback<BaseResponse>() {
                    @Override
                    public void onError(int code, String err) {
                        callback.onFailure(err);
                    }

                    @Override
                    public void onSuccess(BaseResponse data) {
                        DeviceKit.setRecording(true);
                        callback.onSuccess();
                    }
                });
            }
        });
    }

    /**
     * Shared check before recording and photos. A failed query and a missing card give different
     * messages, and only the missing-card case broadcasts a notification. Each successful query
     * also sets the busy flag from sdAvailable.
     */
    private void checkSdcard(final Callback callback) {
        CameraCommands.sdInfo(new ResultCallback<SdInfoResponse>() {
            @Override
            public void onError(int code, String err) {
                callback.onFailure(AppHolder.getApplication().getString(R.string.can_not_read_sdcard_info));
            }

            @Override
            public void onSuccess(SdInfoResponse data) {
                DeviceKit.setBusy(data.sdAvailable);
                if (!data.sdAvailable) {
                    String errorMes = AppHolder.getApplication().getString(R.string.no_sdcard_or_error);
                    DrNotifier.broadcastNotify(true, errorMes);
                    callback.onFailure(errorMes);
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

}
