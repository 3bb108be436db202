/*
 * Adapts DeviceManager's device-settings hooks to one dashcam by forwarding to the static
 * DeviceConnection state and to CameraApi requests. Recording changes follow one path: startRecord
 * and enterMediaList first fetch the firmware version and pass its SD-card and camera-switch flags
 * to DeviceConnection.setSettingFlags. They then call setRecordState(boolean, ...), which reads
 * the recording status on a new thread and toggles only on a mismatch. stopRecord and loadSettings
 * reach the same stop path through stopRecordIfActive, which calls enterMediaList. The local
 * recording flag is set only after the camera reports success, except in the no-SD branch of
 * enterMediaList and in setRecordState(int).
 */
package com.quarero.app.dashcam.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.common.storage.DeviceManager.Callback;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.MainThreadCallback;
import com.quarero.app.common.http.ResultCallback;
import com.quarero.app.common.http.model.BaseResponse;
import com.quarero.app.common.http.model.FileEntry;
import com.quarero.app.common.http.model.FileListResponse;
import com.quarero.app.common.http.model.RecordingStateResponse;
import com.quarero.app.device.control.CameraApi;
import com.quarero.app.device.control.CaptureErrorNotifier;
import com.quarero.app.device.control.DeviceConnection;
import com.quarero.app.dashcam.camera.model.CameraVersionInfo;
import com.quarero.app.device.player.PlayerOptionsFactory;
import com.quarero.app.mstar_sjd.eyes.setting.activity.SettingsActivity;
import com.quarero.lib.ijkplayer.PlayerOptions;
import com.quarero.mkd.R;

import app.helper.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class DrCallbackImpl extends DeviceManager.DeviceSettingsEditor {
    @Override
    public boolean isConnecting() {
        return DeviceConnection.isConnecting();
    }

    @Override
    public boolean isDisconnectedState() {
        return DeviceConnection.isDisconnected();
    }

    @Override
    public void disconnect() {
        DeviceConnection.disconnect();
    }

    @Override
    public void enterPlay(Callback callback) {
        // Success here only means the version reply arrived; the refreshed flags are stored, but
        // unlike in startRecord the SD card state does not decide the outcome.
        ResultCallback<CameraVersionInfo> deviceResultCallback = new ResultCallback<CameraVersionInfo>() {
            @Override
            public void onError(int statusCode, String message) {
                // Unlike startRecord's error handler, this one runs the base onError before
                // reporting the failure.
                super.onError(statusCode, message);
                callback.onFailure(message);
            }

            @Override
            public void onSuccess(CameraVersionInfo data) {
                DeviceConnection.setSettingFlags(data.sdCardReady, data.cameraSwitchSupported);
                callback.onSuccess();
            }
        };
        // The request is a firmware-version query whose reply is parsed by CameraVersionInfo,
        // whose flags default to SD ready and no camera switch.
        CameraApi.getFirmwareVersion(deviceResultCallback);
    }

    @Override
    public void startRecord(Callback callback) {
        ResultCallback<CameraVersionInfo> deviceResultCallback = new ResultCallback<CameraVersionInfo>() {
            @Override
            public void onError(int statusCode, String message) {
                callback.onFailure(message);
            }

            @Override
            public void onSuccess(CameraVersionInfo data) {
                DeviceConnection.setSettingFlags(data.sdCardReady, data.cameraSwitchSupported);
                // The check runs only after this reply's flags have been passed to
                // setSettingFlags.
                if (DeviceConnection.isSdCardReady()) {
                    setRecordState(true, new ResultCallback<BaseResponse>() {
                        @Override
                        public void onError(int statusCode, String message) {
                            callback.onFailure(message);
                        }

                        @Override
                        public void onSuccess(BaseResponse data) {
                            // The local flag follows the camera only after setRecordState reports
                            // success, whether the camera was already recording or toggleRecord
                            // succeeded.
                            DeviceConnection.setRecording(true);
                            callback.onSuccess();
                        }
                    });
                } else {
                    callback.onFailure(null);
                    // The failure is reported with a null message, and the capture error is shown
                    // separately.
                    CaptureErrorNotifier.showCaptureError(-100);
                }
            }
        };
        CameraApi.getFirmwareVersion(deviceResultCallback);
    }

    /**
     * Fails fast without an SD card. loadSettings skips this check, and stopRecordIfActive then
     * reports success for a missing card.
     */
    @Override
    public void stopRecord(Callback callback) {
        if (!DeviceConnection.isSdCardReady()) {
            callback.onFailure(null);
            CaptureErrorNotifier.showCaptureError(-100);
            return;
        }
        // When not recording, success comes back at once without any camera request.
        if (isRecording()) {
            stopRecordIfActive(callback);
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Fire-and-forget start: it relies on the stored SD flag without refreshing it from a version
     * reply, and any error is dropped, leaving the local recording flag unchanged.
     */
    public void beginRecordingAsync() {
        if (!DeviceConnection.isSdCardReady()) {
            Log.d("DrCallbackImpl", "startRecordAsync:SD not ready");
            return;
        }
        setRecordState(true, new ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse data) {
                DeviceConnection.setRecording(true);
            }

            @Override
            public void onError(int statusCode, String data) {
            }
        });
    }

    private void stopRecordIfActive(Callback callback) {
        // With no SD card this counts as nothing to stop and reports success, unlike stopRecord.
        if (!DeviceConnection.isSdCardReady()) {
            callback.onSuccess();
            return;
        }
        // enterMediaList performs the stop: it refreshes the flags and asks setRecordState for
        // false.
        enterMediaList(new Callback() {
            @Override
            public void onFailure(String message) {
                // Both outcomes post a toast before passing the result on.
                ToastUtil.postToast(Utils.getApp().getString(R.string.failed_to_stop_recording));
                callback.onFailure(message);
            }

            @Override
            public void onSuccess() {
                ToastUtil.postToast(Utils.getApp().getString(R.string.stop_record));
                callback.onSuccess();
            }
        });
    }

    @Override
    public void loadSettings(Callback callback) {
        // Settings open only after any recording is stopped; stopRecordIfActive skips the SD
        // failure that stopRecord would report.
        if (isRecording()) {
            stopRecordIfActive(callback);
        } else {
            callback.onSuccess();
        }
    }

    @Override
    public void openSettingsActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    @Override
    public void onConnectionEstablished() {
        DeviceConnection.applyNetworkSettings();
    }

    @Override
    public String getDeviceId() {
        return "mstar_sjd";
    }

    @Override
    public String getDeviceIp() {
        return DeviceConnection.deviceIp;
    }

    @Override
    public void startConnect() {
        DeviceConnection.connect();
    }

    @Override
    public boolean isStopped() {
        return DeviceConnection.isDisconnecting();
    }

    @Override
    public int deleteFile(String fileName, int refresh) {
        // Runs the delete request on the calling thread and maps its success to 1 and anything
        // else to -1; refresh is not used.
        return CameraApi.deleteFile(fileName, ResultCallback.ofDefault()).isSuccess() ? 1 : -1;
    }

    @Override
    public boolean supportsCameraSwitch() {
        return DeviceConnection.isCameraSwitchSupported();
    }

    @Override
    public boolean isRearCamera() {
        return DeviceConnection.isRearCamera();
    }

    @Override
    public String getLiveUrl() {
        return DeviceConnection.getRtspAvUrl();
    }

    @Override
    public PlayerOptions getPlayOptions(String url) {
        return PlayerOptionsFactory.createPlayerOptions(url);
    }

    /**
     * Like startRecord, it refreshes the flags first. Without an SD card the local flag is
     * still cleared, even though failure is reported.
     */
    @Override
    public void enterMediaList(Callback callback) {
        ResultCallback<CameraVersionInfo> deviceResultCallback = new ResultCallback<CameraVersionInfo>() {
            @Override
            public void onError(int statusCode, String message) {
                super.onError(statusCode, message);
                callback.onFailure(message);
            }

            @Override
            public void onSuccess(CameraVersionInfo data) {
                DeviceConnection.setSettingFlags(data.sdCardReady, data.cameraSwitchSupported);
                if (DeviceConnection.isSdCardReady()) {
                    setRecordState(false, new ResultCallback<BaseResponse>() {
                        @Override
                        public void onError(int statusCode, String reason) {
                            callback.onFailure(reason);
                        }

                        @Override
                        public void onSuccess(BaseResponse data) {
                            DeviceConnection.setRecording(false);
                            callback.onSuccess();
                        }
                    });
                    return;
                }
                DeviceConnection.setRecording(false);
                callback.onFailure(null);
                CaptureErrorNotifier.showCaptureError(-100);
            }
        };
        CameraApi.getFirmwareVersion(deviceResultCallback);
    }

    @Override
    public void switchCamera(Callback callback) {
        DeviceConnection.isRearCamera();
        // Picks the opposite of the current side: a rear camera asks for "front", anything else
        // asks for "rear".
        String position = isRearCamera() ? "front" : "rear";
        CameraApi.setCameraId(position, new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int statusCode, String message) {
                callback.onFailure(message);
            }

            @Override
            public void onSuccess(BaseResponse data) {
                // callback.onSuccess runs before cameraPosition is assigned, so code inside it
                // sees the old value of that field.
                callback.onSuccess();
                DeviceConnection.cameraPosition = position;
            }
        });
    }

    @Override
    public DeviceManager.SettingsStatus getSettingsStatus() {
        return DeviceConnection.settingsStatus;
    }

    @Override
    public void takePhoto(Callback callback) {
        // Uses the stored SD flag without a fresh version request, unlike startRecord.
        if (!DeviceConnection.isSdCardReady()) {
            callback.onFailure(null);
            CaptureErrorNotifier.showCaptureError(-100);
            return;
        }
        // A photo is only requested while the preview is running; otherwise the failure carries
        // the start_preview_to_take_picture string.
        if (DeviceManager.getInstance().isPreviewing()) {
            CameraApi.capturePhoto(new ResultCallback<BaseResponse>() {
                @Override
                public void onError(int statusCode, String message) {
                    callback.onFailure(message);
                }

                @Override
                public void onSuccess(BaseResponse data) {
                    callback.onSuccess();
                }
            });
            return;
        }
        callback.onFailure(Utils.getApp().getString(R.string.start_preview_to_take_picture));
    }

    @Override
    public boolean isRecording() {
        return DeviceConnection.isRecording();
    }

    @Override
    public boolean setRecordState(int state) {
        // Only the local flag changes, with no camera request; any non-zero state, such as 2,
        // counts as recording and returns true.
        DeviceConnection.setRecording(state != 0);
        return state != 0;
    }

    @Override
    public boolean isConnected() {
        return DeviceConnection.isConnected();
    }

    public boolean supportsRecording() {
        return true;
    }

    public boolean supportsAudio() {
        return false;
    }

    @Override
    public boolean isAutoPreview() {
        return true;
    }

    public boolean supportsPhoto() {
        return true;
    }

    @Override
    public boolean canOpenMediaList() {
        return true;
    }

    @Override
    public boolean isUrlDeleteEnabled() {
        return false;
    }

    @Override
    public int getThreadCount() {
        return 1;
    }

    @Override
    public void releaseConnection() {
        // Unregisters DrHelper's broadcast receiver; the connection itself is not touched here.
        DrHelper.release();
    }

    /**
     * dispatchFinish (the album's "loading begins") runs on the calling thread, and the fetch runs
     * on a new thread. dispatchStart (loading ended) always follows either dispatchLoaded or
     * dispatchError.
     */
    @Override
    public void loadMediaList(final int whichList, final int cameraIndex, final int folderId, final int viewFlags, final MainThreadCallback callback) {
        callback.dispatchFinish();
        Log.d("DrCallbackImpl", "loadRemoteFiles, type:" + whichList + ", camera:" + cameraIndex);
        new Thread() {
            @Override
            public void run() {
                List<MediaItem> outList = new ArrayList<>();
                int idx;
                String folder;
                // Camera index 0 reads folder "dir" and tags entries with camId 8; every other
                // index reads "reardir" with camId 6.
                if (cameraIndex == 0) {
                    idx = 8;
                    folder = "dir";
                } else {
                    idx = 6;
                    folder = "reardir";
                }
                // Blocking request on this worker thread; the list type, folder id and view flags
                // pass through unchanged.
                FileListResponse response = CameraApi.getFileList(folder, whichList, folderId,
                        viewFlags, ResultCallback.ofType(FileListResponse.class));
                if (response.isSuccess()) {
                    for (FileEntry itm : response.files) {
                        itm.camId = idx;
                        outList.add(itm.toMediaItem());
                    }
                    // Cancellation is checked only after every entry has been converted, so a
                    // cancel during the request still ends in dispatchError, followed by
                    // dispatchStart.
                    if (DeviceManager.getInstance().isLoadCanceled()) {
                        callback.dispatchError("Get File List Canceled");
                    } else {
                        callback.dispatchLoaded(outList);
                    }
                } else {
                    callback.dispatchError("Can't Get File List");
                }
                callback.dispatchStart();
            }
        }.start();
    }

    @Override
    public int getPageSize() {
        return 16;
    }

    /**
     * Works on a new thread: it reads the recording status and compares it with sf. For sf false
     * while recording is true the states differ, so toggleRecord is sent with the caller's
     * callback; when they already match, the status response itself goes to onSuccess with no
     * toggle.
     */
    public void setRecordState(final boolean sf, final ResultCallback<BaseResponse> callback) {
        new Thread() {
            @Override
            public void run() {
                RecordingStateResponse resp = CameraApi.getRecordStatus(ResultCallback.ofType(RecordingStateResponse.class));
                if (resp.isSuccess()) {
                    boolean recording = resp.recording;
                    // Toggle only when the current state differs from the requested one
                    if ((recording && sf) || (!recording && !sf))
                        callback.onSuccess(resp);
                    else
                        CameraApi.toggleRecord(callback);
                } else {
                    // The status response's code is forwarded with a fixed message.
                    callback.onError(resp.code, "Get Record Status failed");
                }
            }
        }.start();
    }
}
