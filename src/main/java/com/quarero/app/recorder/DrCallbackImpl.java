/*
 * Handles device requests from DeviceManager by reading static DeviceConnection state and sending
 * asynchronous DeviceCommands. Results go back through DeviceManager.Callback or
 * MainThreadCallback. Recording, download and photo requests first check isSdCardReady and
 * isRecording, and several methods reuse others: startRecordAsync goes through enterPlay,
 * enterMediaList and prepareDownload go through stopRecordingWithPrompt and then stopRecord, and
 * takePhoto goes through capturePhoto. State is shared through DeviceConnection fields: enterPlay
 * refreshes diskStatus, stopRecord resets the record status, and switchCamera flips useMainStream.
 * notifyConnected starts a heartbeat timer, and notifyDisconnecting stops it.
 */
package com.quarero.app.recorder;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.device.net.DeviceCallback;
import com.quarero.app.common.device.net.HeartbeatTimer;
import com.quarero.app.common.device.net.StatusCodeHandler;
import com.quarero.app.common.devices.qz.device.beans.DeviceResponse;
import com.quarero.app.common.devices.qz.device.beans.FileListResponse;
import com.quarero.app.common.devices.qz.device.beans.MediaFile;
import com.quarero.app.common.devices.qz.device.beans.SDInfoResponse;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.MainThreadCallback;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device5.DeviceCommands;
import com.quarero.app.device5.DeviceConnection;
import com.quarero.app.player2.PlayerConfig;
import com.quarero.app.qz.eyes.setting.activity.SettingsActivity;
import com.quarero.lib.ijkplayer.PlayerOptions;
import com.quarero.mkd.R;

import app.helper.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Device editor that connects DeviceManager to DeviceConnection and DeviceCommands. Methods that
 * refuse because the status is not zero call onFailure(null), so callers must accept a null message.
 */
public class DrCallbackImpl extends DeviceManager.DeviceSettingsEditor {
    @Override
    public void enterPlay(DeviceManager.Callback callback) {
        // The storage query runs before play so that DeviceConnection.diskStatus is current.
        // callback.onSuccess runs only after the field is written, and a query error goes to
        // onFailure with the device's message.
        DeviceCommands.getStorageInfo(new DeviceCallback<SDInfoResponse>() {
            @Override
            public void onSuccess(SDInfoResponse data) {
                DeviceConnection.diskStatus = data.disk_status;
                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onFailure(errorMessage);
            }
        });
    }

    @Override
    public void onPlayResumed() {
        // The result is only logged, so no caller learns whether the preview started.
        DeviceCommands.startPreview(new DeviceCallback<DeviceResponse>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                super.onError(errorCode, errorMessage);
                Log.d("DrCallbackImpl", "setPreStatusStart onFailure: " + errorMessage);
            }

            @Override
            public void onSuccess(DeviceResponse data) {
                super.onSuccess(data);
                Log.d("DrCallbackImpl", "setPreStatusStart onSuccess  is ok : " + data.isOK());
            }
        });
    }

    @Override
    public String getDeviceIp() {
        return DeviceConnection.dvrIp;
    }

    @Override
    public void onPlayPaused() {
        // As in onPlayResumed, the outcome is only logged.
        DeviceCommands.stopPreview(new DeviceCallback<DeviceResponse>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                super.onError(errorCode, errorMessage);
                Log.d("DrCallbackImpl", "setPreStatusStop onFailure: " + errorMessage);
            }

            @Override
            public void onSuccess(DeviceResponse data) {
                super.onSuccess(data);
                Log.d("DrCallbackImpl", "setPreStatusStop onSuccess  is ok : " + data.isOK());
            }
        });
    }

    @Override
    public boolean isConnected() {
        return DeviceConnection.isConnected();
    }

    @Override
    public void startConnect() {
        DeviceConnection.connect();
    }

    @Override
    public void disconnect() {
        DeviceConnection.disconnect();
    }

    @Override
    public boolean isRecording() {
        return DeviceConnection.isRecording();
    }

    public void startRecordAsync() {
        // Both guards return silently with no callback. The start runs only if enterPlay
        // succeeds, and its async callback reports nothing back.
        if (!DeviceConnection.isSdCardReady()) {
            Log.d("DrCallbackImpl", "startRecordAsync:SD not ready");
            return;
        }
        if (isRecording()) {
            return;
        }

        enterPlay(new DeviceManager.Callback() {
            @Override
            public void onSuccess() {
                DeviceConnection.startRecording(DeviceCallback.async());
            }
        });
    }

    @Override
    public void enterMediaList(DeviceManager.Callback callback) {
        // While recording, the callback fires only after stopRecordingWithPrompt finishes.
        // Otherwise it fires at once.
        if (isRecording()) {
            stopRecordingWithPrompt(callback);
        } else {
            callback.onSuccess();
        }
    }

    private void stopRecordingWithPrompt(DeviceManager.Callback callback) {
        if (!DeviceConnection.isSdCardReady()) {
            callback.onSuccess();// 如果SD卡不正常，忽略这次停止录像
            return;
        }
        // In both branches a toast shows the outcome before the caller's callback runs.
        stopRecord(new DeviceManager.Callback() {
            @Override
            public void onFailure(String err) {
                ToastUtil.postToast(Utils.getApp().getString(R.string.failed_to_stop_recording));
                callback.onFailure(err);
            }

            @Override
            public void onSuccess() {
                ToastUtil.postToast(Utils.getApp().getString(R.string.stop_record));
                callback.onSuccess();
            }
        });
    }

    @Override
    public void startRecord(DeviceManager.Callback callback) {
        if (!DeviceConnection.isSdCardReady()) {
            // This fails with a null message and then passes -100 to StatusCodeHandler.
            // prepareDownload and takePhoto use the same pair of calls.
            callback.onFailure(null);
            StatusCodeHandler.handleCode(-100);
            return;
        }
        if (isRecording()) {
            // If recording is already running, the call reports success without sending a command,
            // so repeated calls all succeed.
            callback.onSuccess();
            return;
        }
        DeviceConnection.startRecording(new DeviceCallback<DeviceResponse>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onFailure(errorMessage);
            }

            @Override
            public void onSuccess(DeviceResponse data) {
                callback.onSuccess();
            }
        });
    }

    @Override
    public void prepareDownload(DeviceManager.Callback callback) {
        if (!DeviceConnection.isSdCardReady()) {
            callback.onFailure(null);
            StatusCodeHandler.handleCode(-100);
            return;
        }
        // This works like enterMediaList, but the SD check above must pass first. stopRecord then
        // checks SD readiness again before it sends the stop.
        if (isRecording()) {
            stopRecordingWithPrompt(callback);
        } else {
            callback.onSuccess();
        }
    }

    @Override
    public void takePhoto(DeviceManager.Callback callback) {
        // 停止录像前先检查SD卡状态
        if (!DeviceConnection.isSdCardReady()) {
            callback.onFailure(null);
            StatusCodeHandler.handleCode(-100);
            return;
        }

        // The status is read again from the device rather than trusting the check above. Only a
        // disk_status of 0 goes on to capture, and any other value fails.
        DeviceCommands.getStorageInfo(new DeviceCallback<SDInfoResponse>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                android.util.Log.d("DrCallbackImpl", "GetSdCardStatus Failed:" + errorMessage);
                callback.onFailure(errorMessage);
            }

            @Override
            public void onSuccess(SDInfoResponse data) {
                if (data.disk_status == 0) {
                    // onPausePreview is only called on this path. The error paths above end with
                    // onFailure alone, without onResumePreview.
                    callback.onPausePreview();
                    capturePhoto(callback);
                } else {
                    // Here the handler runs before onFailure, which is the reverse of the guard at
                    // the top of this method.
                    StatusCodeHandler.handleCode(-100);
                    callback.onFailure(null);
                }
            }
        });

    }

    private void capturePhoto(final DeviceManager.Callback callback) {
        // onResumePreview always follows onFailure or onSuccess, so a caller can undo here
        // whatever it did in onPausePreview.
        DeviceCommands.takePhoto(new DeviceCallback<DeviceResponse>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onFailure(errorMessage);
                callback.onResumePreview();
            }

            @Override
            public void onSuccess(DeviceResponse data) {
                callback.onSuccess();
                callback.onResumePreview();
            }
        });
    }

    @Override
    public boolean setRecordState(int status) {
        // Returns whatever DeviceConnection reports for the new status.
        return DeviceConnection.setRecordStatus(status);
    }

    @Override
    public boolean isStopped() {
        // This reports the disconnecting state. The fully disconnected state comes from
        // isDisconnectedState.
        return DeviceConnection.isDisconnecting();
    }

    @Override
    public boolean isConnecting() {
        return DeviceConnection.isConnecting();
    }

    @Override
    public boolean isDisconnectedState() {
        return DeviceConnection.isDisconnected();
    }

    @Override
    public int deleteFile(String path, int channel) {
        // The return value of deleteFile is read directly, so the call waits for the reply. The
        // reply is mapped to 1 if it is OK and -1 otherwise.
        return DeviceCommands.deleteFile(path, DeviceCallback.sync()).isOK() ? 1 : -1;
    }

    @Override
    public void setStatusFlag(String data) {
        // The flag is stored only after menuSettings exists; before that the call does nothing.
        if (DeviceConnection.menuSettings != null) DeviceConnection.soundIndicator = data;
    }

    @Override
    public Boolean isMicEnabled() {
        // Only "1", compared ignoring case, counts as enabled. A null or any other value gives
        // false.
        return "1".equalsIgnoreCase(DeviceConnection.soundIndicator);
    }

    public boolean isLegacyDevice() {
        return false;
    }

    @Override
    public void loadCategory(final int position, final MainThreadCallback callback) {
        // dispatchFinish and dispatchStart bracket every outcome. A response that is not OK gets
        // neither dispatchLoaded nor dispatchError, only dispatchStart.
        callback.dispatchFinish();
        Log.d("DrCallbackImpl", "loadRemoteFiles, type:" + position);

        DeviceCommands.getFileList(position, new DeviceCallback<FileListResponse>() {
            @Override
            public void onSuccess(FileListResponse data) {
                Log.d("DrCallbackImpl", "FileListResponse:response:" + data + " /type:" + position);
                if (data.isOK()) {
                    // This parse must run before mediaFileList is read in the loop below.
                    data.parseToMediaFileList();
                    List<MediaItem> list = new ArrayList<>();
                    for (MediaFile i : data.mediaFileList) {
                        // Each position keeps one kind of file; for example, position 1 keeps only
                        // entries where isEvent is true. A position other than 0, 1 or 3 matches
                        // no case and dispatches an empty list.
                        switch (position) {
                            case 0:
                                if (i.isNormal()) list.add(i.toMediaItem());
                                break;

                            case 1:
                                if (i.isEvent()) list.add(i.toMediaItem());
                                break;

                            case 3:
                                if (i.isPicture()) list.add(i.toMediaItem());
                                break;
                        }
                    }
                    callback.dispatchLoaded(list);
                }
                // This runs after dispatchLoaded whenever a reply arrives, whether or not it is
                // OK.
                callback.dispatchStart();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.dispatchError(errorMessage);
                callback.dispatchStart();
            }
        });
    }

    @Override
    public void openSettingsActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    public String getDeviceId() {
        return "qz";
    }

    @Override
    public boolean canOpenSettings() {
        return true;
    }

    public boolean isRecordable() {
        return true;
    }

    @Override
    public PlayerOptions getPreviewSource() {
        return PlayerConfig.getDefaultPlayer();
    }

    @Override
    public String getLiveUrl() {
        return DeviceConnection.getRtspUrl();
    }

    @Override
    public PlayerOptions getPlayOptions(String rtsp) {
        return PlayerConfig.createConfiguredPlayer();
    }

    @Override
    public boolean isAutoPreview() {
        return true;
    }

    public boolean isPlaybackSupported() {
        return false;
    }

    public boolean isAudioSupported() {
        return false;
    }

    public boolean isAutoConnect() {
        return true;
    }

    @Override
    public DeviceManager.SettingsStatus getSettingsStatus() {
        return DeviceConnection.settingsStatus;
    }

    @Override
    public void notifyConnected() {
        // Each beat sends a heartbeat to the device until notifyDisconnecting calls
        // HeartbeatTimer.stop.
        HeartbeatTimer.startDefault(new HeartbeatTimer.HeartbeatListener() {
            @Override
            public void beat() {
                DeviceConnection.sendHeartbeat();
            }
        });
    }

    @Override
    public void notifyDisconnecting() {
        HeartbeatTimer.stop();
    }

    @Override
    public void stopRecord(final DeviceManager.Callback callback) {

        // No command is sent unless the status is zero. In that case onFailure gets null.
        if (!DeviceConnection.isSdCardReady()) {
            callback.onFailure(null);
            return;
        }
        // A stop command is sent even when the local status does not show recording. The callers
        // in this class check isRecording first.
        DeviceCommands.stopRecording(new DeviceCallback<DeviceResponse>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                callback.onFailure(errorMessage);
            }

            @Override
            public void onSuccess(DeviceResponse data) {
                // The local record status is reset to 0 before the callback runs, so code in
                // onSuccess sees the stopped state.
                DeviceConnection.setRecordStatus(0);
                callback.onSuccess();
            }
        });
    }

    @Override
    public void switchCamera(DeviceManager.Callback callback) {
        // Each call toggles the stream and succeeds at once. No command is sent, so the change
        // only matters where useMainStream is read.
        DeviceConnection.useMainStream = !DeviceConnection.useMainStream;
        callback.onSuccess();
    }

    @Override
    public void onConnectionEstablished() {
        DeviceConnection.notifyDeviceInfo();
    }

    @Override
    public void releaseConnection() {
        // Only DrHelper's broadcast receiver is released here; DeviceConnection's static state is
        // left unchanged.
        DrHelper.release();
    }

}
