/*
 * Sends the app's internet requests asynchronously through a single OkHttp client created when the
 * class loads. Callers pass a built request and a callback.
 */
package app.helper;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One OkHttp client for the app's internet requests (the device engines keep their own).
 */
public class HttpClient {
    private static final OkHttpClient client = new OkHttpClient();

    public static void enqueue(Request request, Callback callback) {
        // Returns at once. OkHttp runs the call on its own threads and reports the response or
        // failure to callback.
        client.newCall(request).enqueue(callback);
    }
}
