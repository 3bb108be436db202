/*
 * Final step of DashcamCallbackImpl.stopRecord: it reports the stopRecording result to the
 * callback held by RecordStopCallback. On success it notifies the caller first and then clears the
 * recording state with updateRecording(0).
 */
package com.quarero.app.dashcam.callback;

import com.quarero.app.common.http2.ResultCallback;
import com.quarero.app.common.command.response.BaseResponse;
import com.quarero.app.device.request.DeviceManager;

class RecordStopResultCallback extends ResultCallback<BaseResponse> {

    final RecordStopCallback outer;

    RecordStopResultCallback(RecordStopCallback o) {
        this.outer = o;
    }

    @Override
    public void onSuccess(BaseResponse baseResponse) {
        outer.callback.onSuccess();
        DeviceManager.updateRecording(0);
    }

    @Override
    public void onError(int code, String message) {
        outer.callback.onFailure(message);
    }

}
