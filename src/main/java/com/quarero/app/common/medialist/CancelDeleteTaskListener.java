/*
 * Handles the cancel button of a delete progress dialog. It marks the activity's delete as
 * canceled, fires the shared CancelSignal and switches the dialog's text to the canceling message.
 */
package com.quarero.app.common.medialist;

import android.content.DialogInterface;

import com.quarero.app.common.medialist.callback.CancelSignal;
import com.quarero.mkd.R;

/**
 * Cancel button of the map page's delete progress dialog (DeleteTaskListener).
 */
class CancelDeleteTaskListener implements DialogInterface.OnClickListener {
    final CancelSignal cancelSignal;
    final DeleteTaskListener taskListener;

    CancelDeleteTaskListener(DeleteTaskListener listener, CancelSignal signal) {
        this.taskListener = listener;
        this.cancelSignal = signal;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is set before signalling so onPartial reports a cancel rather than a failure.
        this.taskListener.activity.deleteCanceled = true;
        this.cancelSignal.cancel();
        // The dialog is not dismissed here. It stays up and shows the canceling text.
        this.taskListener.progressText.setText(this.taskListener.activity.getText(R.string.canceling));
    }
}
