/*
 * Implements the device settings editor for a camera driven over HTTP. Query methods read static
 * DeviceKit state. Command methods call CameraApi, then update DeviceKit fields such as recMode,
 * the recording flag, streamId or sdStatus, and only then call the caller's Callback. Starting and
 * entering play go through notifyDvrAppExit, which switches the work mode to NORM_REC through
 * setWorkMode when the camera is not already normal-recording. Stopping goes from stopRecord or
 * loadSettings through stopRecordingInternal to enterMediaList, which sends stopWorkMode.
 * notifyConnected starts a heartbeat that polls the connection and refreshes the work state
 * through refreshWorkState. loadCategory uses fetchFileList on a worker thread.
 */
package com.quarero.app.camera.callback;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.device.DeviceKit;
import com.quarero.app.camera.filelist.FileListResponse;
import com.quarero.app.camera.filelist.WorkModeSettings;
import com.quarero.app.player.config.PlayerFactory;
import com.quarero.app.common.api.ApiCallback;
import com.quarero.app.common.api.CameraApi;
import com.quarero.app.common.api.HeartBeatKit;
import com.quarero.app.common.api.HeartBeatKit.HeartBeatListener;
import com.quarero.app.common.api.HttpErrorNotifier;
import com.quarero.app.common.device.response.CameraChannelResponse;
import com.quarero.app.common.device.response.HisnetResponse;
import com.quarero.app.common.device.response.ItemCountResponse;
import com.quarero.app.common.device.response.RemoteMediaRecord;
import com.quarero.app.common.device.response.SdCardResponse;
import com.quarero.app.common.device.response.WorkModeResponse;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.MainThreadCallback;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.common.storage.DeviceManager.Callback;
import com.quarero.app.common.storage.DeviceManager.DeviceSettingsEditor;
import com.quarero.app.common.storage.DeviceManager.SettingsStatus;
import com.quarero.app.hisilicon_sjd.eyes.setting.activity.SettingsActivity;
import com.quarero.lib.ijkplayer.PlayerOptions;
import com.quarero.mkd.R;

import app.helper.DrNotifier;
import app.helper.ToastUtil;
import app.helper.WifiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the device settings editor onto CameraApi calls and DeviceKit state.
 */
public class DrCallbackImpl extends DeviceSettingsEditor {
    /**
     * Returns null only when the count request fails. It returns an empty list when the count is
     * zero or the list request fails, and otherwise all files. loadCategory relies on null, not
     * emptiness, to mark a failed directory.
     */
    private List<RemoteMediaRecord> fetchFileList(String type) {
        // The parsed response comes back to this method, so the call waits for it; loadCategory
        // calls this from its own thread.
        ItemCountResponse countResp = CameraApi.getDirFileCount(type, ApiCallback.createFor(ItemCountResponse.class));
        List<RemoteMediaRecord> files = null;
        if (countResp.isSuccess()) {
            files = new ArrayList();
            int count = countResp.count;
            Log.d("DrCallbackImpl", "CountResponse count:" + count);
            if (count > 0) {
                // The end index is inclusive: a count of 5 requests entries 0 to 4.
                FileListResponse fileResp = CameraApi.getDirFileList(type, 0, count - 1, ApiCallback.createFor(FileListResponse.class));
                if (fileResp.isSuccess()) {
                    Log.d("DrCallbackImpl", "FileListResponse: OK");
                    files.addAll(fileResp.files);
                }
            }
        }
        return files;
    }

    /**
     * With the SD card ready, stops through enterMediaList and shows a toast. Otherwise it reports
     * success without sending any request.
     */
    private void stopRecordingInternal(final Callback callback) {
        if (DeviceKit.isSdCardReady()) {
            enterMediaList(new Callback() {
                @Override
                public void onFailure(String error) {
                    ToastUtil.postToast(Utils.getApp().getString(R.string.failed_to_stop_recording));
                    callback.onFailure(error);
                }

                @Override
                public void onSuccess() {
                    ToastUtil.postToast(Utils.getApp().getString(R.string.stop_record));
                    callback.onSuccess();
                }
            });
        } else {
            // With no SD card there is nothing to stop, so callers such as loadSettings carry on
            // as if stopping worked.
            callback.onSuccess();
        }
    }

    /**
     * Sends the mode and updates the cached DeviceKit.recMode only on success, so a failed request
     * leaves the old mode in place. notifyDvrAppExit calls this with "NORM_REC".
     */
    private void setWorkMode(final String mode, final Callback callback) {
        CameraApi.setWorkMode(mode, new ApiCallback<HisnetResponse>() {
            @Override
            public void onSuccess(HisnetResponse response) {
                DeviceKit.recMode = mode;
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(message);
            }
        });
    }

    // Reads the device work state and notifies when the recording flag changed
    private static void refreshWorkState() {
        WorkModeResponse resp = CameraApi.getWorkState(ApiCallback.createFor(WorkModeResponse.class));
        if (resp.isSuccess()) {
            int oldFlag = DeviceKit.recordingFlag;
            // Only the exact string "true" maps to 1; any other value maps to 0.
            int newFlag = DeviceKit.recordingFlag = resp.running.equals("true") ? 1 : 0;
            // recMode is refreshed on every successful poll, even when the flag is unchanged.
            DeviceKit.recMode = resp.workMode;
            // Notifying only on a change stops every heartbeat from forcing a screen refresh.
            if (oldFlag != newFlag) {
                DrNotifier.notifyRefresh();
            }
        }
    }

    @Override
    public boolean isConnecting() {
        return DeviceKit.isConnecting();
    }

    @Override
    public boolean isDisconnectedState() {
        return DeviceKit.isDisconnected();
    }

    @Override
    public boolean isStopped() {
        return DeviceKit.isDisconnecting();
    }

    @Override
    public boolean supportsCameraSwitch() {
        return DeviceKit.hasMultipleCameras();
    }

    @Override
    public boolean isRearCamera() {
        // The rear camera counts as shown only for "1"; null or any other key is the front one.
        return "1".equals(DeviceKit.previewCameraId);
    }

    @Override
    public boolean isRecording() {
        return DeviceKit.isRecordingEnabled();
    }

    @Override
    public boolean setRecordState(int flag) {
        return DeviceKit.updateRecordingFlag(flag);
    }

    @Override
    public void loadCategory(final int type, final MainThreadCallback callback) {
        // dispatchFinish goes out on the calling thread before the worker starts; every worker
        // path, including an unknown type, ends with dispatchStart.
        callback.dispatchFinish();
        Log.d("DrCallbackImpl", "loadRemoteFiles, type:" + type);
        new Thread() {
            @Override
            public void run() {
                List<String> dirs = new ArrayList();
                // Each type reads a front and a rear directory, and their files are merged into
                // one list.
                switch (type) {
                    case 0:
                        dirs.add("Normal");
                        dirs.add("Rear_Normal");
                        break;
                    case 1:
                        dirs.add("Event");
                        dirs.add("Rear_Event");
                        break;
                    case 2:
                        dirs.add("VTL");
                        dirs.add("Rear_VTL");
                        break;
                    case 3:
                        dirs.add("Photo");
                        dirs.add("Rear_Photo");
                        break;
                    // An unknown type reports the error and returns without sending any request.
                    default:
                        callback.dispatchError("Get Dir file list faild!");
                        callback.dispatchStart();
                        return;
                }
                List<RemoteMediaRecord> remoteList = new ArrayList();
                boolean errorEncountered = false;
                for (String dir : dirs) {
                    List<RemoteMediaRecord> files = DrCallbackImpl.this.fetchFileList(dir);
                    if (files != null) {
                        remoteList.addAll(files);
                    } else {
                        errorEncountered = true;
                    }
                }
                // The list is delivered if any file was found or no directory failed. Example:
                // Normal fails and Rear_Normal returns 3 files, so 3 items load. Two empty
                // directories load an empty list. Normal fails and Rear_Normal is empty, so an
                // error is reported.
                if (remoteList.size() != 0 || !errorEncountered) {
                    List<MediaItem> fileList = new ArrayList();
                    long now = System.currentTimeMillis();
                    Log.d("DrCallbackImpl", "Featch file info start");
                    for (RemoteMediaRecord record : remoteList) {
                        long itemTime = System.currentTimeMillis();
                        // Each record is converted one at a time, and each conversion is timed in
                        // the log.
                        fileList.add(record.toMediaItem());
                        Log.d("DrCallbackImpl", "Featch file info time:" + (System.currentTimeMillis() - itemTime));
                    }
                    Log.d("DrCallbackImpl", "Featch file info end, total time::" + (System.currentTimeMillis() - now));
                    callback.dispatchLoaded(fileList);
                } else {
                    callback.dispatchError("Get Dir file list faild!");
                }
                callback.dispatchStart();
            }
        }.start();
    }

    @Override
    public void releaseConnection() {
        DrHelper.release();
    }

    @Override
    public void onConnectionEstablished() {
        DeviceKit.startDeviceSession();
    }

    @Override
    public void startConnect() {
        DeviceKit.connect();
    }

    @Override
    public int deleteFile(String path, int code) {
        // The request waits for its response; the method returns 1 on success and -1 otherwise.
        return CameraApi.deleteFile(path, ApiCallback.createSync()).isSuccess() ? 1 : -1;
    }

    @Override
    public void setStatusFlag(String flag) {
        // Changes only the cached settings and sends no request; it does nothing until
        // workModeSettings is loaded. isMicEnabled reads the same field.
        WorkModeSettings ws = DeviceKit.workModeSettings;
        if (ws != null) {
            ws.soundIndicator = flag;
        }
    }


    @Override
    public String getDeviceIp() {
        return DeviceKit.deviceIp;
    }

    @Override
    public void notifyConnected() {
        // On each beat: success refreshes the work state. Code -100 is taken as a network error
        // that keeps the session, and may rebind Wi-Fi. Any other code disconnects. The built
        // message is shown only when DeviceManager.testInfoOpen is set.
        HeartBeatKit.start(new HeartBeatListener() {
            @Override
            public void onBeat() {
                HisnetResponse resp = CameraApi.checkConnection(ApiCallback.createSync());
                String msg = "checkconnect.cgi test msg\uff1a\n" + resp.describe();
                if (resp.isSuccess()) {
                    refreshWorkState();
                } else if (resp.code == -100) {
                    try {
                        // isEmpty guards against a null extra before contains is called.
                        if (!TextUtils.isEmpty(resp.extra) && resp.extra.contains("Machine is not on the network")) {
                            boolean bs = WifiUtils.getInstance().bindWifiNetwork();
                            Log.d("DrCallbackImpl", "RebindWifiNetwork:" + bs);
                            msg = msg + "\n>> Rebind WiFi\uff1a" + ((bs) ? "success<<" : "failed<<");
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                    // Unlike other error codes, -100 does not disconnect, so a brief network loss
                    // keeps the session.
                    Log.d("DrCallbackImpl", "Heartbeat network error. ignore");

                } else {
                    Log.d("DrCallbackImpl", "Heartbeat error. disconnect:" + resp.code);
                    disconnect();
                }
                if (DeviceManager.testInfoOpen) {
                    ToastUtil.postToast(msg);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        DeviceKit.disconnect();
    }

    @Override
    public void enterPlay(final Callback callback) {
        // The SD status is stored before notifyDvrAppExit runs, so later isSdCardReady checks see
        // the new value.
        CameraApi.getSdStatus(new ApiCallback<SdCardResponse>() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(message);
            }

            @Override
            public void onSuccess(SdCardResponse resp) {
                DeviceKit.sdStatus = resp.sdStatus;
                DrCallbackImpl.this.notifyDvrAppExit(callback);
            }
        });
    }

    @Override
    public void startRecord(final Callback callback) {
        // A missing SD card fails with a null message and also raises the shared -100 error
        // notice.
        if (!DeviceKit.isSdCardReady()) {
            callback.onFailure(null);
            HttpErrorNotifier.notifyError(-100);
        } else if (DeviceKit.isNormalRecording()) {
            CameraApi.startWorkMode(new ApiCallback<HisnetResponse>() {
                @Override
                public void onError(int code, String message) {
                    callback.onFailure(message);
                }

                @Override
                public void onSuccess(HisnetResponse response) {
                    // The flag is set before the callback, so the screen it refreshes shows the new state.
                    DeviceKit.updateRecordingFlag(1);
                    callback.onSuccess();
                }
            });
        } else {
            notifyDvrAppExit(new Callback() {
                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }

                @Override
                public void onSuccess() {
                    DeviceKit.updateRecordingFlag(1);
                    callback.onSuccess();
                }
            });
        }
    }

    @Override
    public void stopRecord(Callback callback) {
        // Fails when there is no SD card. It stops only when the recording flag is set, and
        // otherwise reports success without a request.
        if (!DeviceKit.isSdCardReady()) {
            callback.onFailure(null);
            HttpErrorNotifier.notifyError(-100);
        } else if (isRecording()) {
            stopRecordingInternal(callback);
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Sends startWorkMode only when the SD card is ready; no caller receives the result.
     */
    public void stopVideo() {
        if (DeviceKit.isSdCardReady()) {
            CameraApi.startWorkMode(ApiCallback.createDefault());
        }
    }

    @Override
    public void loadSettings(Callback callback) {
        // Recording is stopped before settings are loaded; a failed stop is passed on as a
        // failure.
        if (isRecording()) {
            stopRecordingInternal(callback);
        } else {
            callback.onSuccess();
        }
    }

    @Override
    public void openSettingsActivity(Activity context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    public void notifyDisconnecting() {
        HeartBeatKit.stop();
    }

    @Override
    public void enterMediaList(final Callback callback) {
        if (!DeviceKit.isSdCardReady()) {
            // This path fails without the HttpErrorNotifier notice that startRecord and takePhoto
            // raise.
            callback.onFailure(null);
        } else {
            // Sends stopWorkMode; on success the flag is set to 0 before the callback runs.
            CameraApi.stopWorkMode(new ApiCallback<HisnetResponse>() {
                @Override
                public void onSuccess(HisnetResponse response) {
                    DeviceKit.updateRecordingFlag(0);
                    callback.onSuccess();
                }

                @Override
                public void onError(int code, String message) {
                    callback.onFailure(message);
                }
            });
        }
    }

    @Override
    public void switchCamera(final Callback callback) {
        // "0" becomes "1"; "1", null or any other value becomes "0". The id changes before the
        // request and is not restored on error, while streamId keeps its old channel.
        DeviceKit.previewCameraId = "0".equals(DeviceKit.previewCameraId) ? "1" : "0";
        CameraApi.getCameraChannels(DeviceKit.previewCameraId, new ApiCallback<CameraChannelResponse>() {
            @Override
            public void onSuccess(CameraChannelResponse response) {
                DeviceKit.streamId = response.channel;
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(message);
            }
        });
    }

    @Override
    public boolean needsPreviewRestart() {
        // switchCamera changes streamId, and with it the live URL, so the preview must reopen.
        return true;
    }

    @Override
    public void notifyDvrAppExit(Callback callback) {
        // Already in normal recording mode: success is reported at once with no request.
        if (DeviceKit.isNormalRecording()) {
            callback.onSuccess();
        } else {
            setWorkMode("NORM_REC", callback);
        }
    }

    @Override
    public SettingsStatus getSettingsStatus() {
        return DeviceKit.settingsStatus;
    }

    @Override
    public void takePhoto(final Callback callback) {
        if (!DeviceKit.isSdCardReady()) {
            callback.onFailure(null);
            HttpErrorNotifier.notifyError(-100);
            return;
        }
        // On error, onFailure receives null rather than the server message.
        CameraApi.triggerWorkMode(new ApiCallback<HisnetResponse>() {
            @Override
            public void onSuccess(HisnetResponse response) {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(null);
            }
        });
    }

    @Override
    public String getLiveUrl() {
        return DeviceKit.buildRtspUrl();
    }


    @Override
    public PlayerOptions getPlayOptions(String url) {
        return PlayerFactory.createPlayer();
    }

    @Override
    public boolean isConnected() {
        return DeviceKit.isConnected();
    }


    public boolean isSupportedDevice() {
        return true;
    }

    @Override
    public String getDeviceId() {
        return "hisilicon_sjd_mkd";
    }

    public boolean isTelemetryEnabled() {
        return true;
    }

    public boolean isDebugMode() {
        return false;
    }

    public boolean isAutoConnect() {
        return true;
    }

    @Override
    public Boolean isMicEnabled() {
        // Returns three states: null while settings are not loaded, true for "1" in any case, and
        // false for anything else.
        WorkModeSettings ws = DeviceKit.workModeSettings;
        if (ws != null) {
            if ("1".equalsIgnoreCase(ws.soundIndicator)) {
                return true;
            }
            return false;
        }
        return null;
    }

    public boolean isSupportCapture() {
        return true;
    }
}
