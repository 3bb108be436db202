package com.quarero.app.dashcam.callback;

import com.quarero.app.common.http2.ResultCallback;
import com.quarero.app.common.command.response.BaseResponse;

/**
 * Maps the startLiveView result onto outer's callback. The error code is dropped and only the
 * message passes on.
 */
class ModeSwitchResultCallback extends ResultCallback<BaseResponse> {

    final ModeSwitchCallback outer;

    ModeSwitchResultCallback(ModeSwitchCallback outerCallback) {
        this.outer = outerCallback;
    }

    @Override
    public void onSuccess(BaseResponse baseResponse) {
        outer.callback.onSuccess();
    }

    @Override
    public void onError(int code, String message) {
        outer.callback.onFailure(message);
    }

}
