package com.quarero.app.dashcam.callback;

import android.util.Log;

import com.quarero.app.common.http2.ErrorHandler;
import com.quarero.app.common.http2.ResultCallback;
import com.quarero.app.common.command.response.BaseResponse;
import com.quarero.app.common.storage.DeviceManager.Callback;

class SdCardStatusCallback extends ResultCallback<BaseResponse> {

    final DashcamCallbackImpl outer;
    final Callback callback;

    SdCardStatusCallback(DashcamCallbackImpl cbImpl, Callback cb) {
        this.outer = cbImpl;
        this.callback = cb;
    }

    @Override
    public void onSuccess(BaseResponse baseResponse) {
        // A value above zero passes: onPausePreview runs, then the switch to normal mode. Zero or
        // below shows error -100 and fails with a null message.
        if (baseResponse.value > 0) {
            callback.onPausePreview();
            outer.switchToPhotoMode(new SdCardModeCallback(this));
            return;
        }
        ErrorHandler.showError(-100);
        callback.onFailure(null);
    }

    @Override
    public void onError(int code, String message) {
        // A request error is only logged and forwarded. No error is shown here, unlike the
        // zero-value case.
        Log.d("DrCallbackImpl", "GetSdCardStatus Failed:" + message);
        callback.onFailure(message);
    }

}
