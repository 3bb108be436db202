package com.quarero.app.dashcam.callback;

import com.quarero.app.common.storage.DeviceManager.Callback;

class SdCardModeCallback extends Callback {

    final SdCardStatusCallback outer;

    SdCardModeCallback(SdCardStatusCallback o) {
        this.outer = o;
    }

    /**
     * Success continues to capturePhoto, which calls onResumePreview itself. Failure calls it
     * here, so each path ends with exactly one onResumePreview.
     */
    @Override
    public void onSuccess() {
        SdCardStatusCallback statusCallback = outer;
        statusCallback.outer.capturePhoto(statusCallback.callback);
    }

    @Override
    public void onFailure(String s) {
        outer.callback.onFailure(s);
        outer.callback.onResumePreview();
    }

}
