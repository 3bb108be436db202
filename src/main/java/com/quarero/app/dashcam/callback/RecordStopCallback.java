package com.quarero.app.dashcam.callback;

import com.quarero.app.common.storage.DeviceManager.ActionCallback;
import com.quarero.app.device.request.RequestApi;

/**
 * After the mode switch succeeds, sends disableFeature2001. A switch failure reaches the wrapped
 * callback without that request.
 */
class RecordStopCallback extends ActionCallback {

    final ActionCallback callback;

    RecordStopCallback(DashcamCallbackImpl cbImpl, ActionCallback cb) {
        this.callback = cb;
    }

    @Override
    public void onSuccess() {
        RequestApi.disableFeature2001(new RecordStopResultCallback(this));
    }

    @Override
    public void onFailure(String s) {
        callback.onFailure(s);
    }

}
