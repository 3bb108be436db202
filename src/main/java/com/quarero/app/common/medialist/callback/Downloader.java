/*
 * Runs one HTTP download on a background thread. download() only stores the url, the target file
 * and the listener. start() then builds the call, streams the body into the file and reports each
 * outcome to the listener. onCancelled may be called from any thread, so the two fields it shares
 * with the download thread are volatile.
 */
package com.quarero.app.common.medialist.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.helper.StreamCopier;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one url into a file with an HTTP GET on its own thread. download() only takes the
 * job, start() runs it. Progress is reported as bytes written and the body's length (-1 when the
 * server sends none). CancelSignal.cancel() reaches onCancelled, which aborts the transfer; the
 * listener then gets onError. onStop always comes last, after onComplete or an error.
 */
public class Downloader {
	/**
	 * One client shared by every instance, so all downloads use the same OkHttp connection pool
	 * and dispatcher.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	private String url;
	private File file;
	private DownloadListener listener;
	/**
	 * Written by onCancelled on the caller's thread and read by the download thread; volatile
	 * makes each write visible across threads.
	 */
	private volatile boolean cancelled = false;
	private volatile Call call;

	/**
	 * Nothing is fetched here. A second call before start() replaces the whole job.
	 */
	public void download(String url, File tmpFile, DownloadListener listener) {
		this.url = url;
		this.file = tmpFile;
		this.listener = listener;
	}

	public void start() {
		new Thread() {
			@Override
			public void run() {
				try {
					fetch();
				} finally {
					// This is in a finally block, so onStop also follows an exception that fetch
					// does not catch.
					listener.onStop();
				}
			}
		}.start();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void onCancelled() {
		cancelled = true;
		// The field is read once into a local, so the null check and cancel() act on the same Call
		// even if fetch assigns it in between.
		Call c = call;
		if (c != null) {
			c.cancel();
		}
	}

	private void fetch() {
		try {
			Call c = client.newCall(new Request.Builder().url(url).build());
			// The call is published before the cancelled check. A cancel racing with this point
			// either finds the call here or is caught by the check below.
			call = c;
			// A cancel that came before the call existed is applied here.
			if (cancelled) {
				c.cancel();
			}
			save(c);
		} catch (IOException e) {
			// The message is handed on as is; MediaDataAccess stops a batch on "No space".
			if (e.getMessage() == null) {
				listener.onUnknownError();
			} else {
				listener.onError(e.getMessage());
			}
		} catch (IllegalArgumentException e) {
			// a url that is not http(s)
			listener.onError(e.getMessage());
		}
	}

	private void save(Call c) throws IOException {
		try (Response response = c.execute()) {
			// A status outside 2xx ends the job with a message such as "HTTP 404 Not Found". The
			// file is not opened and onComplete is not called.
			if (!response.isSuccessful()) {
				listener.onError("HTTP " + response.code() + " " + response.message());
				return;
			}
			ResponseBody body = response.body();
			// Read once and captured by the progress callback, so every onProgress call gets the
			// same total.
			final long total = body.contentLength();
			InputStream in = body.byteStream();
			// The output stream is closed before onComplete runs, so the file is complete when the
			// listener sees it.
			try (OutputStream out = new FileOutputStream(file)) {
				StreamCopier.copy(in, out, new StreamCopier.ProgressListener() {
					@Override
					public void onProgress(long current) {
						listener.onProgress(current, total);
					}
				});
			}
			listener.onComplete(url, file);
		}
	}

	/**
	 * Every method is called on the download thread, not on the thread that called start().
	 */
	public interface DownloadListener {
		void onProgress(long current, long total);

		void onComplete(String url, File file);

		void onError(String msg);

		void onUnknownError();

		void onStop();
	}
}
