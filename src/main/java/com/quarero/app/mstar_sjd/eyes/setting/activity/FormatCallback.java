/*
 * Reports the result of the SD card format request. ActionCallback supplies the UI-thread
 * dispatch, loading handling and refresh. On success it calls resetState and then shows the
 * format-succeeded toast; on failure it shows the format-failed toast. Because ActionCallback is
 * an inner class, the constructor needs the qualified settingsActivity.super call.
 */
package com.quarero.app.mstar_sjd.eyes.setting.activity;

import com.quarero.mkd.R;

class FormatCallback extends SettingsActivity.ActionCallback {

    final SettingsActivity settingsActivity;

    FormatCallback(SettingsActivity settingsActivity, boolean withToast) {
        settingsActivity.super(withToast);
        this.settingsActivity = settingsActivity;
    }

    @Override
    public void onSuccess() {
        settingsActivity.resetState();
        settingsActivity.showToast(settingsActivity.getString(R.string.format_succeed));
    }

    @Override
    public void onFailure() {
        settingsActivity.showToast(settingsActivity.getString(R.string.format_failed));
    }

}
