/*
 * Wraps each camera action as one numbered command sent through RequestApi, and passes the
 * response or error straight to the caller's callback typed T. Most setters forward the caller's
 * string unchanged as the parameter. factoryReset is the only method that chains two requests. The
 * class keeps no state.
 */
package com.quarero.app.camera.request;

import com.quarero.app.common.http2.ResultCallback;
import com.quarero.app.common.command.response.BaseResponse;
import com.quarero.app.device.request.RequestApi;

public class CameraRequests {

    /**
     * Sends 3018 with no parameter, so the callback receives that one response.
     */
    public <T extends BaseResponse> void reconnect(ResultCallback<T> callback) {
        RequestApi.requestById(3018, callback);
    }

    /**
     * Two-step request: 3011 is sent only after startLiveView succeeds. If that step fails,
     * the caller gets its code and message, and 3011 is never sent.
     */
    public <T extends BaseResponse> void factoryReset(final ResultCallback<T> callback) {
        // The startLiveView step uses its own BaseResponse callback, whatever T is, because only
        // its success or failure matters here.
        RequestApi.startLiveView(new ResultCallback<BaseResponse>() {
            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // The outer callback is passed through unchanged, so the caller receives 3011's
                // response typed T, not startLiveView's.
                RequestApi.requestById(3011, callback);
            }
        });
    }

    public <T extends BaseResponse> void setFlip(String paramValue, ResultCallback<T> callback) {
        // paramValue is not checked here. Id 3044 is also the id that
        // DashcamCallbackImpl.getCommandType maps to "flip".
        RequestApi.requestParam(3044, paramValue, callback);
    }

    public <T extends BaseResponse> void formatSdCard(ResultCallback<T> callback) {
        // Always sends "1".
        RequestApi.requestParam(3010, "1", callback);
    }

    public <T extends BaseResponse> void setGsensor(String paramValue, ResultCallback<T> callback) {
        RequestApi.requestParam(2011, paramValue, callback);
    }

    public <T extends BaseResponse> void setLoopingVideo(String paramValue, ResultCallback<T> callback) {
        RequestApi.requestParam(2003, paramValue, callback);
    }

    public <T extends BaseResponse> void setMoviePark(String paramValue, ResultCallback<T> callback) {
        RequestApi.requestParam(3038, paramValue, callback);
    }

    public <T extends BaseResponse> void setParkGuardTime(String paramValue, ResultCallback<T> callback) {
        RequestApi.requestParam(3041, paramValue, callback);
    }

    public <T extends BaseResponse> void setSoundIndicator(String paramValue, ResultCallback<T> callback) {
        RequestApi.requestParam(2007, paramValue, callback);
    }

    public <T extends BaseResponse> void setVideoResolution(String paramValue, ResultCallback<T> callback) {
        // 2002 has no entry in DashcamCallbackImpl.getCommandType, which returns null for it. The
        // other setter ids here, apart from 3010 and 3046, map to names there.
        RequestApi.requestParam(2002, paramValue, callback);
    }

    public <T extends BaseResponse> void setVoice(String paramValue, ResultCallback<T> callback) {
        RequestApi.requestParam(3043, paramValue, callback);
    }

    /**
     * Unlike the setters above, both values come from the caller and go through setWifi
     * (command 3046, sent as "ssid~password"), not a fixed id.
     */
    public <T extends BaseResponse> void setWifi(String ssid, String password, ResultCallback<T> callback) {
        RequestApi.setWifi(ssid, password, callback);
    }
}
