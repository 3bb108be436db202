/*
 * Decides on the UI thread how an error reply to the format request is reported, after
 * ActionCallback's failure task has run. For the one matching message it repeats FormatCallback's
 * success handling. Any other message, including null, produces the format-failed toast.
 */
package com.quarero.app.mstar_oli.eyes.setting.activity;

import com.quarero.mkd.R;

class FormatResultTask implements Runnable {
    final FormatCallback formatCallback;
    final String message;

    FormatResultTask(FormatCallback formatCallback, String message) {
        this.formatCallback = formatCallback;
        this.message = message;
    }

    @Override
    public void run() {
        // An empty response from the device is treated as a successful format
        if ("Empty Resonse!".equals(message)) {
            if (formatCallback.activity.lifeTimeTotal != null) {
                // The remaining part is set to the total, e.g. a lifeTimeTotal of "64" gives a
                // storage status of "64/64".
                formatCallback.activity.storageStatus = formatCallback.activity.lifeTimeTotal + "/" + formatCallback.activity.lifeTimeTotal;
                formatCallback.activity.refreshOnUiThread();
            } else {
                formatCallback.activity.loadSdCardInfo();
            }
            formatCallback.activity.showToast(formatCallback.activity.getString(R.string.format_succeed));
        } else {
            formatCallback.activity.showToast(formatCallback.activity.getString(R.string.format_failed));
        }
    }
}
