package com.quarero.app.common.http2;

import android.text.TextUtils;
import android.util.Log;

import com.quarero.app.common.command.response.BaseResponse;
import com.quarero.app.common.command.response.CustomUrlBuilder;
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

public class HttpEngine {

	private static final OkHttpClient client;
	static {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// The connect timeout is 10 s and the read and write timeouts are 60 s each, so a sync
		// call can block for over a minute.
		client = builder.connectTimeout(10, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
				.addInterceptor(new Interceptor() {
					@Override
					public okhttp3.Response intercept(Chain chain) throws IOException {
						Request original = chain.request();
						// header replaces any existing Connection value, so every request asks the
						// device to close the socket after replying instead of keeping it pooled.
						Request request = original.newBuilder().header("Connection", "close").build();
						return chain.proceed(request);
					}
				}).build();
	}
	
    private static HttpEngine instance = null;

    private HttpEngine() {
    }
    
    private Call enqueue(String address, Callback callback) {
    	Call call = buildCall(address);
        call.enqueue(callback);
        return call;
    }

	private Call buildCall(String address) {
		// The device IP is read on every call, so a changed IP applies to the next request; an
		// address starting with "/" gives a double slash.
		String url = "http://" + DeviceManager.getInstance().getDeviceIp() + "/" + address;
        final Request request = new Request.Builder()
                .url(url)
                .build();
        return client.newCall(request);
	}

    /**
     * Lazily created; synchronized so concurrent first calls share one instance.
     */
    public static synchronized HttpEngine getInstance() {
        if (instance == null)
            instance = new HttpEngine();
        return instance;
    }
    
    private Response executeSync(String address) throws IOException {
    	 return buildCall(address).execute();
    }
    
    public <T extends BaseResponse> T requestByIndex(int index, final ResultCallback<T> resultCallback)
    {
    	String urlString = CustomUrlBuilder.get(index);
		return request(urlString, resultCallback);
    }
    
    
	/**
	 * In sync mode the returned object holds the parsed result or an error status: -1 for a
	 * missing or empty body, -1000 for a non-2xx reply or any exception. In async mode the
	 * returned object carries only the Call, so the caller can cancel it; the callback receives a
	 * separately created object.
	 */
	public <T extends BaseResponse> T request(String urlString, final ResultCallback<T> resultCallback) {
		T result;
		try {
			// newInstance needs an accessible no-arg constructor; a null responseClass throws
			// NullPointerException, which is caught here too.
			result = resultCallback.responseClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			result = (T) new BaseResponse();
		}
		if (resultCallback.sync) {
			try {
				Response response = executeSync(urlString);
				if (response.isSuccessful()) {

					ResponseBody body = response.body();

					if (body == null) {
						result.status = -1;
					} else {

						// body.string() reads the whole body into memory and closes it.
						String string = body.string();
						Log.d("DeviceHttpEngine", string);

						if (TextUtils.isEmpty(string)) {
							result.status = -1;
						} else {
							result.parse(string);
						}
					}
				} else {
					result.status = -1000;
					response.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				result.status = -1000;
			}

		} else {
			// OkHttp runs these callbacks on its own background threads, so onSuccess and onError
			// never run on the calling thread.
			result.call = enqueue(urlString, new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					resultCallback.onError(-1000, e.getMessage());
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {

						if (response.isSuccessful()) {

							ResponseBody body = response.body();

							if (body == null) {
								resultCallback.onError(-1, "Empty Response Body");
							} else {

								String string = body.string();
								Log.d("DeviceHttpEngine", string);

								if (TextUtils.isEmpty(string)) {
									resultCallback.onError(-1, "Empty Resonse!");
								} else {
									T result = null;
									try {
										result = resultCallback.responseClass.newInstance();
									} catch (Exception e) {
										e.printStackTrace();
										result = (T) new BaseResponse();
									}
									if (TextUtils.isEmpty(string))
										result.status = -1;
									else
										result.parse(string);
									// isOk on the parsed object decides the branch; on failure its
									// status is both the code and the message suffix, e.g. status
									// -2 gives onError(-2, "Error:-2").
									if (result.isOk()) {
										resultCallback.onSuccess(result);
									} else {
										resultCallback.onError(result.status, "Error:" + result.status);
									}
								}
							}
						} else {
							response.close();
							// The HTTP code travels as the message text, e.g. a 404 reply gives
							// onError(-1000, "404").
							resultCallback.onError(-1000, String.valueOf(response.code()));
						}

					} catch (Exception e) {
						e.printStackTrace();
						resultCallback.onError(-1000, e.getMessage());
					}
				}

			});
		}
		return result;
	}
	
	/**
	 * Checks only the HTTP status, so onSuccess means any 2xx reply. urlString is a full URL and
	 * is requested as it is. In sync mode this waits for the reply and returns status 0 for a 2xx
	 * reply, -1000 otherwise.
	 */
	public <T extends BaseResponse> T requestFullUrl(String urlString, final ResultCallback<T> resultCallback) {
		T wrapper;
		try {
			wrapper = resultCallback.responseClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			wrapper = (T) new BaseResponse();
		}
		// The device IP is not added here, but the shared client's Connection: close header still
		// applies.
		Call call = client.newCall(new Request.Builder().url(urlString).build());
		if (resultCallback.sync) {
			try {
				Response response = call.execute();
				wrapper.status = response.isSuccessful() ? 0 : -1000;
				response.close();
			} catch (Exception e) {
				e.printStackTrace();
				wrapper.status = -1000;
			}
			return wrapper;
		}
		
		// Stored so the caller can cancel the pending request through the returned object.
		wrapper.call = call;
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				resultCallback.onError(-1000, e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					if (response.isSuccessful()) {
						// The body is not read; a fresh response object is reported and the reply
						// is closed below.
						T result = null;
						try {
							result = resultCallback.responseClass.newInstance();
						} catch (Exception e) {
							e.printStackTrace();
							result = (T) new BaseResponse();
						}
						resultCallback.onSuccess(result);
					} else {
						resultCallback.onError(-1000, String.valueOf(response.code()));
					}

				} catch (Exception e) {
					e.printStackTrace();
					resultCallback.onError(-1000, e.getMessage());
				}
				// Runs after either branch and after a callback throws, so the reply is always
				// closed.
				response.close();
			}

		});

		return wrapper;
	}
}
