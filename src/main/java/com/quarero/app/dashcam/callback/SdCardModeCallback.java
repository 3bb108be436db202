package com.quarero.app.dashcam.callback;

import com.quarero.app.common.storage.DeviceManager.ActionCallback;

class SdCardModeCallback extends ActionCallback {

    final SdCardStatusCallback outer;

    SdCardModeCallback(SdCardStatusCallback o) {
        this.outer = o;
    }

    /**
     * Success continues to reconnectDevice, which calls onDone itself. Failure calls onDone here,
     * so each path ends with exactly one onDone.
     */
    @Override
    public void onSuccess() {
        SdCardStatusCallback statusCallback = outer;
        statusCallback.outer.reconnectDevice(statusCallback.callback);
    }

    @Override
    public void onFailure(String s) {
        outer.callback.onFailure(s);
        outer.callback.onDone();
    }

}
