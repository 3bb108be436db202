/*
 * Reports on a delete batch started by PlayVideoWithMapActivity.deleteVideo: onStart opens a
 * progress dialog, onItem refreshes its text, and onSuccess or onPartial act on the result. The
 * listener writes directly into the activity's mediaItems, currentIndex, currentItem and
 * needRefresh fields and reads deleteCanceled. It then closes the page through onBackPressed,
 * which passes those values back to the caller.
 */
package com.quarero.app.common.medialist;

import android.os.Handler;
import android.widget.TextView;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.CancelSignal;
import com.quarero.app.common.medialist.callback.MediaDataAccess;
import com.quarero.mkd.R;

import d.b.a.dialog.MsgDialog;

import java.util.List;

class DeleteTaskListener extends MediaDataAccess.BatchCallback {
    final PlayVideoWithMapActivity activity;
    MsgDialog progressDialog;
    TextView progressText;

    DeleteTaskListener(PlayVideoWithMapActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onStart(List<MediaItem> items, CancelSignal signal) {
        // The dialog is built on the activity's Activity field. Its only button is labelled Cancel
        // and passes this batch's CancelSignal to CancelDeleteTaskListener.
        MsgDialog.Builder builder = new MsgDialog.Builder(this.activity.activity);
        builder.setMessage(this.activity.getText(R.string.deleting_files).toString());
        builder.setConfirmButton(this.activity.getText(R.string.cancel).toString(), new CancelDeleteTaskListener(this, signal));
        this.progressDialog = builder.updateVisibility();
        this.progressText = this.progressDialog.getMsgText();
        this.progressDialog.show();
    }

    @Override
    public void onItem(MediaItem item, List<MediaItem> items) {
        this.progressText.setText(this.activity.getText(R.string.deleting_files));
    }

    @Override
    public void onSuccess(List<MediaItem> deletedItems) {
        this.activity.showToast(this.activity.getText(R.string.delete_succeed).toString());
        this.activity.mediaItems.removeAll(deletedItems);
        this.activity.needRefresh = true;
        // Example: with three items and currentIndex 2, deleting that item leaves size 2, so the
        // index falls back to 0. With an empty list, currentItem keeps the deleted item, and
        // onBackPressed still returns that item's name.
        int size = this.activity.mediaItems.size();
        if (size > 0) {
            if (this.activity.currentIndex >= size) {
                this.activity.currentIndex = 0;
            }
            this.activity.currentItem = this.activity.mediaItems.get(this.activity.currentIndex);
        }
        this.activity.onBackPressed();
    }

    @Override
    public void onFinish() {
        // Once onSuccess has led to finish(), the dialog is not dismissed here.
        if (this.activity.isFinishing()) {
            return;
        }
        this.progressDialog.dismiss();
    }

    @Override
    public void onPartial(List<MediaItem> failedItems, List<MediaItem> deletedItems, String errMsg) {
        // With nothing deleted, the outcome depends on the flag set by
        // CancelDeleteTaskListener: a cancel shows "canceled", anything else shows "failed".
        if (deletedItems.size() == 0) {
            if (this.activity.deleteCanceled) {
                this.activity.showToast(this.activity.getText(R.string.delete_canceled).toString());
                return;
            } else {
                this.activity.showToast(this.activity.getText(R.string.delete_failed).toString());
                return;
            }
        }
        // With at least one deletion this takes the success path. Failed items stay in mediaItems
        // and errMsg is not shown.
        onSuccess(deletedItems);
    }
}
