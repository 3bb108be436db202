package com.quarero.app.dashcam.callback;

import com.quarero.app.common.storage.DeviceManager.Callback;
import com.quarero.app.device.request.RequestApi;

/**
 * After the mode switch succeeds, sends stopRecording. A switch failure reaches the wrapped
 * callback without that request.
 */
class RecordStopCallback extends Callback {

    final Callback callback;

    RecordStopCallback(DashcamCallbackImpl cbImpl, Callback cb) {
        this.callback = cb;
    }

    @Override
    public void onSuccess() {
        RequestApi.stopRecording(new RecordStopResultCallback(this));
    }

    @Override
    public void onFailure(String s) {
        callback.onFailure(s);
    }

}
