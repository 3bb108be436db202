/*
 * Handles the close button of the download progress dialog: it flags the owning activity so
 * DownloadCallback's onPartial reports a cancel instead of the error message, fires the cancel
 * signal, shows a canceling message in the dialog and records a usage event.
 */
package com.quarero.app.common.medialist;

import android.content.DialogInterface;

import lib.core.app.stats.analytics.Analytics;
import analytics.event.UsageEvent;

import com.quarero.app.common.medialist.callback.CancelSignal;
import com.quarero.mkd.R;

/**
 * the cancel action during the download
 */
class CancelDownloadListener implements DialogInterface.OnClickListener {
    final DownloadCallback callback;
    final CancelSignal cancelSignal;

    CancelDownloadListener(DownloadCallback callback, CancelSignal cancelSignal) {
        this.callback = callback;
        this.cancelSignal = cancelSignal;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.owner.cancelRequested = true;
        cancelSignal.cancel();
        callback.progressDialog.setMessage(callback.owner.getString(R.string.canceling));
        Analytics.track(UsageEvent.T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL);
    }
}
