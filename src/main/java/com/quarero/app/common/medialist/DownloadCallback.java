/*
 * Drives the progress dialog for a batch download. onStart stops playback and saves its position;
 * onItem and onProgress update the dialog for each file; onPartial and onSuccess report results;
 * onFinish closes the dialog and resumes playback through the activity. The dialog's close button
 * cancels through CancelDownloadListener.
 */
package com.quarero.app.common.medialist;

import android.os.Handler;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.CancelSignal;
import com.quarero.app.common.medialist.callback.MediaDataAccess;
import com.quarero.mkd.R;

import d.b.a.dialog.ProgressDialog;

import java.util.List;

/**
 * callback for downloading
 */
class DownloadCallback extends MediaDataAccess.BatchCallback {
    final MediaEntryActivity owner;
    /**
     * Playback position returned by stopForDownload. onSuccess sets it to 0, so after any
     * completed file playback restarts from the start; otherwise it resumes where it stopped.
     */
    int savedProgress = 0;
    ProgressDialog progressDialog;

    DownloadCallback(MediaEntryActivity owner, Handler handler) {
        super(handler);
        this.owner = owner;
    }

    @Override
    public void onStart(List<MediaItem> items, CancelSignal cancelSignal) {
        savedProgress = owner.stopForDownload();
        progressDialog = new ProgressDialog(owner.activity, owner.getString(R.string.downloading_files));
        progressDialog.setCancelable(false);
        progressDialog.setOnCloseListener(new CancelDownloadListener(this, cancelSignal));
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    @Override
    public void onPartial(List<MediaItem> items, List<MediaItem> completedItems, String errorMsg) {
        for (MediaItem item : completedItems) {
            item.checked = false;
        }
        if (completedItems.size() == 0) {
            if (owner.cancelRequested) {
                owner.showToast(owner.getString(R.string.download_canceled));
            } else {
                owner.showToast(errorMsg);
            }
        } else {
            onSuccess(completedItems);
        }
    }

    @Override
    public void onFinish() {
        // Skips the dialog and the player while the activity is finishing.
        if (owner.isFinishing()) {
            return;
        }
        progressDialog.dismiss();
        owner.showDownloaded(savedProgress);
    }

    @Override
    public void onProgress(long completeCount, long totalCount) {
        // Percent in float math, e.g. 3 of 4 gives 75.
        progressDialog.setProgress((int) (completeCount * 100f / totalCount));
    }

    @Override
    public void onItem(MediaItem item, List<MediaItem> totalItems) {
        // One-based position, e.g. the second of five entries gives 2 and 5.
        String message = owner.getString(R.string.downloading_files_, totalItems.indexOf(item) + 1,
                totalItems.size());
        progressDialog.setMessage(message);
        progressDialog.setProgress(0);
    }

    @Override
    public void onSuccess(List<MediaItem> successItems) {
        savedProgress = 0;
        owner.needRefresh = true;
        owner.showToast(owner.getString(R.string.download_succeed));
    }
}
