/*
 * Handles the cancel button of the delete dialog: it flags the owning activity so DeleteCallback's
 * onPartial reports a cancel instead of a failure, fires the cancel signal, and swaps the dialog
 * text to a canceling message.
 */
package com.quarero.app.common.medialist;

import android.content.DialogInterface;

import com.quarero.app.common.medialist.callback.CancelSignal;
import com.quarero.mkd.R;

/**
 * listener to cancel the delete
 */
class CancelDeleteListener implements DialogInterface.OnClickListener {
    final DeleteCallback callback;
    final CancelSignal cancelSignal;

    CancelDeleteListener(DeleteCallback callback, CancelSignal cancelSignal) {
        this.callback = callback;
        this.cancelSignal = cancelSignal;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.owner.cancelRequested = true;
        cancelSignal.cancel();
        callback.messageView.setText(callback.owner.getString(R.string.canceling));
    }
}
