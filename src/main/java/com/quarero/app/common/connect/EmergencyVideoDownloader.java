/*
 * Downloads a device's emergency videos automatically, starting as soon as the object is
 * constructed. The chain runs prepareDownload, then loadEmergencyVideos, then
 * MediaDataAccess.downloadItems, and each step starts from the previous step's success callback.
 * The failure and empty-result branches end by dismissing the loading dialog and asking the owning
 * ConnectingActivity to finish. A loading dialog covers the first two steps, and a progress dialog
 * created in the batch callback's onStart covers the download. The Handler is created in the
 * constructor, so it is bound to the constructing thread's Looper.
 */
package com.quarero.app.common.connect;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.CancelSignal;
import com.quarero.app.common.medialist.callback.MainThreadCallback;
import com.quarero.app.common.medialist.callback.MediaDataAccess;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.mkd.R;

import d.b.a.dialog.ProgressDialog;
import d.b.a.dialog.LoadingDialog;
import analytics.event.UsageEvent;
import lib.core.app.stats.analytics.Analytics;
import app.helper.ToastUtil;

import java.util.List;

/**
 *  紧急视频模式下下载视频
 */
public class EmergencyVideoDownloader {
    /**
     * Created lazily on the UI thread in showLoadingDialog and reused afterwards; dismissDialog
     * only touches it while it is showing.
     */
    private LoadingDialog loadingDialog;
    private ConnectingActivity activity;
    /**
     * Passed to the device and media callbacks, which deliver their results through it.
     */
    private Handler handler;

    public EmergencyVideoDownloader(ConnectingActivity activity) {
        this.activity = activity;
        this.handler = new Handler();
        // The chain starts from the constructor, so creating the object is enough to begin the
        // download, and the activity must be able to show a dialog at that point.
        startAutoDownload();
    }

    private void downloadEmergencyVideos(List<MediaItem> remoteEmergencyVideos) {
        // A null or empty list toasts the no-video message and finishes without touching
        // MediaDataAccess.
        if (remoteEmergencyVideos == null || remoteEmergencyVideos.size() == 0) {
            showMessage(Utils.getApp().getString(R.string.no_emergency_video));
            dismissDialog();
            this.activity.finishOnUiThread();
            return;
        }
        MediaDataAccess mda = MediaDataAccess.getInstance();
        if (mda == null) {
            // This branch only logs; the user gets no toast before the activity finishes.
            Log.d("EventAutoDownloader", "MediaDataAccess is gone!");
            dismissDialog();
            this.activity.finishOnUiThread();
            return;
        }
        // A one-element array lets the anonymous callbacks set and read the flag. It records that
        // the user pressed close, so onPartial reports a cancel instead of errorMsg.
        final boolean[] cancelled = new boolean[]{false};
        mda.downloadItems(remoteEmergencyVideos, true, new MediaDataAccess.BatchCallback(handler) {
            ProgressDialog dialog;

            @Override
            public void onStart(final List<MediaItem> items, final CancelSignal cancelSignal) {
                // Created in onStart, so onItem, onProgress and onFinish rely on onStart having
                // run first. Back-cancel is turned off, so the close listener is the only way to
                // stop the batch.
                dialog = new ProgressDialog(activity, Utils.getApp().getString(R.string.downloading_files));
                dialog.setCancelable(false);
                dialog.setOnCloseListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        cancelled[0] = true;
                        // Signals the running batch to stop. The dialog stays up showing the
                        // canceling text until onFinish dismisses it.
                        cancelSignal.cancel();
                        dialog.setMessage(Utils.getApp().getString(R.string.canceling));
                        Analytics.track(UsageEvent.T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL);
                    }
                });
                dialog.setProgress(0);
                dialog.show();
            }

            @Override
            public void onItem(MediaItem item, List<MediaItem> list) {
                // The position is 1-based: the third of five items gives the arguments 3 and 5.
                // indexOf finds the first equal element in the list.
                dialog.setMessage(Utils.getApp().getString(R.string.downloading_files_, list.indexOf(item) + 1, list.size()));
                dialog.setProgress(0);
            }

            @Override
            public void onProgress(long loaded, long total) {
                // Computed in float, so 512 loaded of 2048 gives 25. With a total of 0, the
                // division gives Infinity or NaN, which the cast turns into Integer.MAX_VALUE or
                // 0.
                dialog.setProgress((int) (((loaded * 100f) / total)));
            }

            @Override
            public void onPartial(List<MediaItem> succeeded, List<MediaItem> failed, String errorMsg) {
                // Whatever the failed count, a user cancel shows the canceled text and otherwise
                // errorMsg is shown. The activity then finishes, and onFinish closes the dialogs.
                if (failed.size() == 0) {
                    if (cancelled[0]) {
                        showMessage(Utils.getApp().getString(R.string.download_canceled));
                    } else {
                        showMessage(errorMsg);
                    }
                } else {
                    if (cancelled[0]) {
                        showMessage(Utils.getApp().getString(R.string.download_canceled));
                    } else {
                        showMessage(errorMsg);
                    }
                }
                activity.finishOnUiThread();
            }

            @Override
            public void onSuccess(List<MediaItem> succeeded) {
                showMessage(Utils.getApp().getString(R.string.emergency_video_download_completed));
                activity.finishOnUiThread();
            }

            @Override
            public void onFinish() {
                // Closes both the loading dialog and the progress dialog. Exceptions from
                // dismissing the progress dialog, for example when its window is gone, are
                // swallowed.
                dismissDialog();
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

    private void dismissDialog() {
        // Runs on the UI thread. The null and isShowing checks make repeated calls harmless, and
        // any exception from dismissing is ignored.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

    private void loadRemoteVideos() {
        DeviceManager.getInstance().loadEmergencyVideos(new MainThreadCallback(handler) {
            @Override
            public void onLoaded(List<MediaItem> data) {
                Log.d("EventAutoDownloader", "loadRemote::onActionSucceed:" + data);
                // The list is passed on unchanged; a null or empty result is handled in
                // downloadEmergencyVideos.
                downloadEmergencyVideos(data);
            }

            @Override
            public void onError(String error) {
                showMessage(Utils.getApp().getString(R.string.unable_to_get_emergency_video));
                dismissDialog();
                activity.finishOnUiThread();
            }
        });
    }


    private void startAutoDownload() {
        showLoadingDialog();
        DeviceManager.getInstance().prepareDownload(new DeviceManager.Callback() {
            @Override
            public void onSuccess() {
                EmergencyVideoDownloader.this.loadRemoteVideos();
            }

            @Override
            public void onFailure(String error) {
                // A null or empty error falls back to the generic message; otherwise the device's
                // own text is shown.
                if (TextUtils.isEmpty(error)) {
                    EmergencyVideoDownloader.this.showMessage(Utils.getApp().getString(R.string.unable_to_automatically_download_emergency_video));
                } else {
                    EmergencyVideoDownloader.this.showMessage(error);
                }
                EmergencyVideoDownloader.this.dismissDialog();
                EmergencyVideoDownloader.this.activity.finishOnUiThread();
            }
        });
    }

    private void showLoadingDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown once the activity is finishing, because the dialog needs a live
                // window.
                if (activity.isFinishing()) {
                    return;
                }
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(activity);
                }
                // A reused instance is dismissed before it is shown again, so repeated calls leave
                // one dialog on screen.
                loadingDialog.dismiss();
                loadingDialog.show();
            }
        });

    }

    /**
     * Protected so a subclass can route messages elsewhere; every user-facing result in this class
     * goes through it.
     */
    protected void showMessage(String msg) {
        ToastUtil.postToast(msg);
    }
}
