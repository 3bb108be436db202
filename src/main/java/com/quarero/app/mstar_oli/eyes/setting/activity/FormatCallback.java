/*
 * Turns the device's reply to the SD card format request into a storage status and a toast. It
 * passes false up so that ActionCallback's generic set-result toasts stay off, because the format
 * outcome has its own toasts.
 */
package com.quarero.app.mstar_oli.eyes.setting.activity;

import com.quarero.mkd.R;

class FormatCallback extends SettingsActivity.ActionCallback {
    final SettingsActivity activity;

    FormatCallback(SettingsActivity activity, boolean showResultToast) {
        // ActionCallback is an inner class of SettingsActivity, so its constructor is invoked with
        // the activity as the enclosing instance.
        activity.super(showResultToast);
        this.activity = activity;
    }

    @Override
    public void onError(int code, String message) {
        super.onError(code, message);
        activity.runOnUiThread(new FormatResultTask(this, message));
    }

    @Override
    public void onSucceeded() {
        if (activity.lifeTimeTotal != null) {
            activity.storageStatus = activity.lifeTimeTotal + "/" + activity.lifeTimeTotal;
            activity.refreshOnUiThread();
        } else {
            activity.loadSdCardInfo();
        }
        activity.showToast(activity.getString(R.string.format_succeed));
    }

    @Override
    public void onFailed() {
    }
}
