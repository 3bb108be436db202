/*
 * Sends device commands over HTTP to port 8082 at the device IP held by DeviceManager, and reads
 * JSON replies into DeviceResponse objects with Gson. request either blocks and returns the parsed
 * reply, or queues the call and reports through the DeviceCallback. In the queued case it returns
 * a placeholder reply whose call field holds the queued Call. One OkHttpClient and one Gson, built
 * once in the static block, serve every request. The engine itself is a lazily created singleton.
 */
package com.quarero.app.common.device.net;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarero.app.common.devices.qz.device.beans.DeviceRequest;
import com.quarero.app.common.devices.qz.device.beans.DeviceResponse;
import com.quarero.app.common.storage.DeviceManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DeviceHttpEngine {

	private static final OkHttpClient httpClient;
	private static final Gson gson;
	static {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// Connecting may take up to 10 seconds, and reading or writing up to 60 seconds each.
		httpClient = builder.connectTimeout(10, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
				.addInterceptor(new Interceptor() {
					public Response intercept(Interceptor.Chain chain) throws IOException {
						Request request = chain.request();
						// Every request asks the server to close the connection afterwards, so
						// requests do not reuse pooled connections.
						request = request.newBuilder().header("Connection", "close").build();
						return chain.proceed(request);
					}
				}).build();
		gson = new GsonBuilder().create();
	}

	private DeviceHttpEngine() {
	}

	private static DeviceHttpEngine instance = null;

	/**
	 * Returns the Call so that request can store it on the reply it hands back.
	 */
	private Call enqueue(String cmd, boolean post, Callback callback) {
	    Call call = buildCall(cmd, post);
        call.enqueue(callback);
        return call;
    }

    private Call buildCall(String cmd, boolean post) {
        Request request;
        // The IP is read on every call, so a change in DeviceManager applies to the next request.
        // cmd is appended after the slash unchanged.
        String url = "http://" + DeviceManager.getInstance().getDeviceIp() + ":8082/" + cmd;
        if (post) {
            // OkHttp needs a body for POST, so an empty one is sent.
            RequestBody emptyBody = RequestBody.create(null, new byte[0]);
            request = new Request.Builder().url(url).post(emptyBody).build();
        } else {
            request = new Request.Builder().url(url).build();
        }

        return httpClient.newCall(request);
    }

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static DeviceHttpEngine getInstance() {
		if (instance == null) {
			instance = new DeviceHttpEngine();
		}
		return instance;
	}

    private Response execute(String cmd, boolean post) throws IOException {
        return buildCall(cmd, post).execute();
    }

    public <T extends DeviceResponse> T requestCommand(int cmdId, DeviceCallback<T> callback) {
        // Always a GET, with the path built by DeviceRequest.
        String url = DeviceRequest.get(cmdId);
        return request(url, false, callback);
    }

    public <T extends DeviceResponse> T request(String cmd, boolean post, final DeviceCallback<T> callback) {
        // An instance is created up front so that the synchronous path has an object to put error
        // statuses on. If the class is null or cannot be instantiated, a plain DeviceResponse is
        // used.
        Class<T> clazz = callback.responseClass;
        T reply = null;
        if (clazz != null) {
            try{
                reply = clazz.newInstance();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (reply == null){
            reply = (T) new DeviceResponse();
        }

        // Runs on the calling thread and blocks until a reply arrives or a timeout hits. This path
        // never calls onSuccess or onError, so the caller must check status on the returned
        // object.
        if (callback.synchronous) {
            try {
                Response response = execute(cmd, post);
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    // A missing body or empty text both leave status -1 on the pre-built reply.
                    if (body == null) {
                        reply.status = -1;
                    } else {
                        String responseText = body.string();
                        Log.d("DeviceHttpEngine", responseText);
                        if (TextUtils.isEmpty(responseText)) {
                            reply.status = -1;
                        } else {
                            // Replaces the pre-built reply with a new object parsed from JSON.
                            // From here on, status is whatever the device sent.
                            reply = gson.fromJson(responseText, callback.responseClass);
                        }
                    }
                }else {
                    // A non-2xx HTTP code is reported as a network error.
                    reply.status = DeviceResponse.TIMA_ERROR_NETWORK;
                    response.close();
                }
            } catch (Exception e) {
                // I/O failures and JSON parse errors both become a network error on the pre-built
                // reply.
                e.printStackTrace();
                reply.status = DeviceResponse.TIMA_ERROR_NETWORK;
            }
        }else{
            // Returns at once. The outcome arrives only through the callback, on an OkHttp thread,
            // and the returned reply's status is never updated.
            Call call = enqueue(cmd, post, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Covers connection failures and timeouts.
                    callback.onError(DeviceResponse.TIMA_ERROR_NETWORK, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body == null) {
                                callback.onError(-1, "Empty Response Body");
                            } else {
                                String responseText = body.string();
                                Log.d("DeviceHttpEngine", responseText);
                                if (TextUtils.isEmpty(responseText)) {
                                    callback.onError(-1, "Empty Resonse!");
                                } else {
                                    T result;
                                    // Falls back to the base type when no reply class was
                                    // resolved.
                                    if (callback.responseClass == null){
                                        result = (T) gson.fromJson(responseText, DeviceResponse.class);
                                    }else{
                                        result = gson.fromJson(responseText, callback.responseClass);
                                    }
                                    if (result == null){
                                        callback.onError(-1, "Unknown error!");
                                    }else if (result.isOK()){
                                        callback.onSuccess(result);
                                    }else{
                                        callback.onError(result.status, "Unknown error(" + result.status+ ")!");
                                    }
                                }
                            }
                        } else {
                            // code() still works after close because it was read with the headers.
                            response.close();
                            callback.onError(DeviceResponse.TIMA_ERROR_NETWORK, String.valueOf(response.code()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(DeviceResponse.TIMA_ERROR_NETWORK, e.getMessage());
                    }
                }
            });
            reply.call = call;
        }

        return reply;
    }
}
