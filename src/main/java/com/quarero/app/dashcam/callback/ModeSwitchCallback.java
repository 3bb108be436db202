package com.quarero.app.dashcam.callback;

import com.quarero.app.common.storage.DeviceManager.Callback;
import com.quarero.app.device.request.RequestApi;

/**
 * Runs startLiveView once the mode switch succeeds. The wrapped callback gets that request's
 * result. cbImpl is not kept.
 */
class ModeSwitchCallback extends Callback {

    final Callback callback;

    ModeSwitchCallback(DashcamCallbackImpl cbImpl, Callback cb) {
        this.callback = cb;
    }

    @Override
    public void onSuccess() {
        RequestApi.startLiveView(new ModeSwitchResultCallback(this));
    }

    @Override
    public void onFailure(String s) {
        callback.onFailure(s);
    }

}
