/*
 * Sends HTTP GET requests to the connected device's CGI endpoints and turns each text reply into a
 * HisnetResponse subclass. requestShortTimeout and requestLongTimeout prefix the CGI path and pass
 * the call to request. buildCall then adds the scheme and the device IP, which it reads from
 * DeviceManager on each call. One of two shared OkHttp clients, with short or long timeouts, runs
 * the request. Depending on the callback, the result is parsed and returned on the caller's
 * thread, or delivered later through ApiCallback from an OkHttp worker thread.
 */
package com.quarero.app.common.api;

import android.text.TextUtils;
import android.util.Log;

import com.quarero.app.common.device.response.HisnetResponse;
import com.quarero.app.common.device.response.UrlBuilder;
import com.quarero.app.common.storage.DeviceManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DeviceHttpEngine {

    /**
     * Created on the first getInstance call; the engine has no fields of its own, and all HTTP
     * state lives in the two static clients.
     */
    private static DeviceHttpEngine instance = null;
    /**
     * Used for ordinary commands: 5 s to connect and 15 s read and write timeouts.
     */
    private static final OkHttpClient client;
    /**
     * Used when longTimeout is true, for replies that may take up to 60 s per read or write.
     */
    private static final OkHttpClient longTimeoutClient;

    static {
        // Both clients add Connection: close to every request, so a connection is not kept alive
        // for the next request and each call opens its own connection to the device.
        client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Request.Builder reqBuilder = original.newBuilder()
                                .header("Connection", "close");
                        return chain.proceed(reqBuilder.build());
                    }
                })
                .build();
        longTimeoutClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Request.Builder reqBuilder = original.newBuilder()
                                .header("Connection", "close");
                        return chain.proceed(reqBuilder.build());
                    }
                })
                .build();
    }

    private DeviceHttpEngine() {
    }

    /**
     * Synchronized so that two threads racing on first use do not create two engines.
     */
    public static synchronized DeviceHttpEngine getInstance() {
        if (instance == null) {
            instance = new DeviceHttpEngine();
        }
        return instance;
    }

    private Response execute(String url, boolean longTimeout) throws IOException {
        return buildCall(url, longTimeout).execute();
    }

    private Call buildCall(String url, boolean longTimeout) {
        url = "http://" + DeviceManager.getInstance().getDeviceIp() + "/" + url;
        Call call = null;
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();
        if (longTimeout) {
            call = longTimeoutClient.newCall(request);
        } else {
            call = client.newCall(request);
        }
        return call;
    }

    /**
     * Returns the Call at once so the caller can cancel it; callback runs on an OkHttp dispatcher
     * thread.
     */
    private Call enqueue(String url, Callback callback, boolean longTimeout) {
        Call call = buildCall(url, longTimeout);
        call.enqueue(callback);
        return call;
    }

    /**
     * callback.synchronous picks the mode. In synchronous mode the caller's thread blocks and the
     * parsed response is returned; code is -1 for an empty body and -100 for an HTTP or transport
     * failure, and extra holds the reason. In asynchronous mode the method returns at once with an
     * unparsed response whose only useful field is call, for cancelling; the result arrives
     * through the callback.
     */
    public <T extends HisnetResponse> T request(String url, final ApiCallback<T> callback, boolean longTimeout) {
        T response;
        try {
            // Needs an accessible no-argument constructor on entityClass; if reflection fails, a
            // plain HisnetResponse takes its place.
            response = callback.entityClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            response = (T) new HisnetResponse();
        }
        // when set, the request runs synchronously and the result is returned directly
        if (callback.synchronous) {
            try {
                Response rawResp = execute(url, longTimeout);
                // Only 2xx replies are parsed; any other status is reported as -100.
                if (rawResp.isSuccessful()) {
                    ResponseBody body = rawResp.body();
                    if (body == null) {
                        response.extra = "Body is NULL";
                        response.code = -1;
                    } else {
                        // string() reads the whole body and closes the response, so this branch
                        // needs no explicit close.
                        String s = body.string();
                        Log.d("DeviceHttpEngine", s);
                        if (TextUtils.isEmpty(s)) {
                            response.extra = "RAW is NULL";
                            response.code = -1;
                        } else {
                            // parse derives code from the text itself, so a 2xx reply can still
                            // carry a nonzero code; callers must check isSuccess on the returned
                            // object.
                            response.parse(s);
                            response.extra = "OK";
                        }
                    }
                } else {
                    response.extra = "Response ERROR CODE:" + rawResp.code();
                    response.code = -100;
                    // The body is never read on this path, so the response is closed here to
                    // release the connection.
                    rawResp.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                response.extra = e.getClass().getName() + ":" + e.getMessage();
                response.code = -100;
            }
        } else {
            response.call = enqueue(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failures, timeouts and cancellation all arrive here and are reported
                    // as -100 with the exception message.
                    callback.onError(-100, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body == null) {
                                callback.onError(-1, "Empty Response Body");
                            } else {
                                String s = body.string();
                                Log.d("DeviceHttpEngine", s);
                                if (TextUtils.isEmpty(s)) {
                                    callback.onError(-1, "Empty Resonse!");
                                } else {
                                    // Inside this callback, response names the OkHttp Response and
                                    // shadows the outer object, so the parsed result is built in a
                                    // new instance r.
                                    T r;
                                    try {
                                        r = callback.entityClass.newInstance();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        r = (T) new HisnetResponse();
                                    }
                                    if (TextUtils.isEmpty(s)) {
                                        r.code = -1;
                                    } else {
                                        r.parse(s);
                                    }
                                    // Only code 0 counts as success; any other parsed code goes to
                                    // onError with a null message.
                                    if (r.isSuccess()) {
                                        callback.onSuccess(r);
                                    } else {
                                        callback.onError(r.code, null);
                                    }
                                }
                            }
                        } else {
                            response.close();
                            // The HTTP status is passed as text, e.g. "404".
                            callback.onError(-100, String.valueOf(response.code()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Catches failures in reading or parsing, and also exceptions thrown from
                        // onSuccess, which then lead to an onError call as well.
                        callback.onError(-100, e.getMessage());
                    }
                }
            }, longTimeout);
        }
        return response;
    }


    public <T extends HisnetResponse> T requestLongTimeout(String url, final ApiCallback<T> callback) {
        return request(UrlBuilder.buildCgiPath(url), callback, true);
    }

    /**
     * Same as requestLongTimeout, but on the 15 s client.
     */
    public <T extends HisnetResponse> T requestShortTimeout(String url, final ApiCallback<T> callback) {
        return request(UrlBuilder.buildCgiPath(url), callback, false);
    }
}
