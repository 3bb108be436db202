/*
 * Sends HTTP GET requests to the device whose IP address DeviceManager reports, and turns the
 * plain-text replies into the BaseResponse subclass named by the caller's ResultCallback. A call
 * runs either blocking on the caller's thread, where the returned object carries the outcome in
 * its code, or queued on OkHttp's dispatcher, where the outcome goes only to the callback's
 * onSuccess or onError. All requests share one static OkHttpClient, and the singleton instance
 * holds no state of its own. Code -1 marks an empty or missing body or a reply that parse rejects;
 * -100 marks a transport error or a non-2xx status.
 */
package com.quarero.app.common.http;

import android.text.TextUtils;
import android.util.Log;

import com.quarero.app.common.http.model.BaseResponse;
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

public class DeviceHttpEngine
{
	private static final OkHttpClient client;
	private static DeviceHttpEngine instance;

	static
	{
		// Connect timeout is 10 s and read and write timeouts are 60 s; the interceptor sets
		// "Connection: close" on every request so the device closes each connection after replying
		// instead of keeping it open for reuse.
		client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException
			{
				Request request = chain.request();
				Request.Builder requestBuilder = request.newBuilder().header("Connection", "close");
				request = requestBuilder.build();
				return chain.proceed(request);
			}
		}).build();
		instance = null;
	}

	private DeviceHttpEngine()
	{
	}

	private Call enqueue(String path, Callback callback)
	{
		Call call = buildRequest(path);
		call.enqueue(callback);
		return call;
	}

	private Call buildRequest(String path)
	{
		String host = DeviceManager.getInstance().getDeviceIp();
		String url = "http://" + host + "/" + path;
		Request request = new Request.Builder().url(url).build();
		return client.newCall(request);
	}

	public static synchronized DeviceHttpEngine getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceHttpEngine();
		}

		return instance;
	}

	private Response executeSync(String path) throws IOException
	{
		return buildRequest(path).execute();
	}

	public <T extends BaseResponse> T request(final String path, final ResultCallback<T> callback)
	{
		T result = null;
		try
		{
			// This uses reflection with a no-arg constructor; if responseClass is null or cannot
			// be instantiated, a plain BaseResponse is used instead and the subclass fields never
			// exist.
			result = callback.responseClass.newInstance();
		}
		catch (Exception e)
		{
			result = (T) new BaseResponse();
		}

		Log.d("DeviceHttpEngine", "Request:" + path);
		if (callback.synchronous)
		{
			try
			{
				// Blocking path: the caller's thread waits for the reply, and the result's code is
				// set here; callback.onSuccess and onError are never called.
				Response response = executeSync(path);
				if (response.isSuccessful())
				{
					ResponseBody body = response.body();
					if (body != null)
					{
						String rawBody = body.string();
						Log.d("DeviceHttpEngine", "Response:" + rawBody);
						if (TextUtils.isEmpty(rawBody))
						{
							result.code = -1;
						}
						else
						{
							result.parse(rawBody);
						}
					}
					else
					{
						result.code = -1;
					}
				}
				else
				{
					// A non-2xx response is closed explicitly; on the success path body.string()
					// reads the body and closes it.
					result.code = -100;
					response.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result.code = -100;
			}
		}
		else
		{
			// Queued path: the returned object only holds the Call, which the caller can use to
			// cancel the request. Its code is not filled in; the outcome arrives only through the
			// callback.
			result.call = enqueue(path, new Callback()
			{
				@Override
				public void onFailure(Call call, IOException e)
				{
					// OkHttp runs these callbacks on its own background thread, not on the Android
					// main thread.
					callback.onError(-100, e.getMessage());
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException
				{
					T reply;
					try
					{
						if (response.isSuccessful())
						{
							ResponseBody body = response.body();
							if (body != null)
							{
								String rawBody = body.string();
								Log.d("DeviceHttpEngine", "Response:" + rawBody);
								if (TextUtils.isEmpty(rawBody))
								{
									callback.onError(-1, "Empty Resonse!");
								}
								else
								{

									try
									{
										// Each reply gets a fresh instance, separate from the
										// object that was already returned to the caller.
										reply = callback.responseClass.newInstance();
									}
									catch (Exception e)
									{
										e.printStackTrace();
										reply = (T) new BaseResponse();
									}

									if (TextUtils.isEmpty(rawBody))
									{
										reply.code = -1;
									}
									else
									{
										reply.parse(rawBody);
									}

									// isSuccess depends on the code that parse derived from the
									// reply's prefix; a rejected reply reports that code with a
									// null message.
									if (reply.isSuccess())
									{
										callback.onSuccess(reply);
									}
									else
									{
										callback.onError(reply.code, null);
									}

								}
							}
							else
							{
								callback.onError(-1, "Empty Response Body");
							}
						}
						else
						{
							response.close();
							// The HTTP status is passed as the message, for example "404".
							callback.onError(-100, String.valueOf(response.code()));
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						callback.onError(-100, e.getMessage());
					}

				}
			});
		}
		return result;
	}
}
