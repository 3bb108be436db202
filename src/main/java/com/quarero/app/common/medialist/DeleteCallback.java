package com.quarero.app.common.medialist;

import android.os.Handler;
import android.widget.TextView;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.CancelSignal;
import com.quarero.app.common.medialist.callback.MediaDataAccess;
import com.quarero.mkd.R;

import d.b.a.dialog.MsgDialog;

import java.util.List;

/**
 * callback for deleting
 */
class DeleteCallback extends MediaDataAccess.BatchCallback {
    final MediaEntryActivity owner;
    MsgDialog deleteDialog;
    TextView messageView;

    DeleteCallback(MediaEntryActivity owner, Handler handler) {
        super(handler);
        this.owner = owner;
    }

    @Override
    public void onStart(List<MediaItem> items, CancelSignal cancelSignal) {
        MsgDialog.Builder builder = new MsgDialog.Builder(owner.activity);
        builder.setMessage(owner.getString(R.string.deleting_files));
        builder.setConfirmButton(owner.getString(R.string.cancel), new CancelDeleteListener(this, cancelSignal));
        deleteDialog = builder.updateVisibility();
        messageView = deleteDialog.getMsgText();
        deleteDialog.show();
    }

    @Override
    public void onPartial(List<MediaItem> items, List<MediaItem> completedItems, String errorMsg) {
        // When nothing was deleted, cancelRequested separates a user cancel from a failure. Any
        // partial success is handled as a success.
        if (completedItems.size() == 0) {
            if (owner.cancelRequested) {
                owner.showToast(owner.getString(R.string.delete_canceled));
            } else {
                owner.showToast(owner.getString(R.string.delete_failed));
            }
        } else {
            onSuccess(completedItems);
        }
    }

    @Override
    public void onFinish() {
        // The dialog is left alone once the activity is finishing.
        if (owner.isFinishing()) {
            return;
        }
        deleteDialog.dismiss();
    }

    @Override
    public void onItem(MediaItem item, List<MediaItem> totalItems) {
        messageView.setText(owner.getString(R.string.deleting_files));
    }

    @Override
    public void onSuccess(List<MediaItem> successItems) {
        owner.showToast(owner.getString(R.string.delete_succeed));
        // Removes only the items that were deleted; after a partial delete the rest stay.
        owner.mediaList.removeAll(successItems);
        owner.needRefresh = true;
        int size = owner.mediaList.size();
        if (size > 0) {
            // The same index now points at the following entry; only when the last entry was
            // deleted does playback go back to the first. E.g. deleting index 2 of 4 plays the
            // former index 3; deleting index 3 of 4 gives size 3, and 3 >= 3 resets to 0.
            if (owner.currentIndex >= size) {
                owner.currentIndex = 0;
            }
            owner.currentItem = owner.mediaList.get(owner.currentIndex);
            owner.showCurrent();
        } else {
            //go back
            owner.onBackPressed();
        }
    }
}
