/*
 * Delivers list-loading events (start, error, loaded items, finish) to overridable hooks. Each is
 * posted to the given Handler's thread, or without a Handler is called at once on the caller's
 * thread. Posted calls run in the order they were dispatched.
 */
package com.quarero.app.common.medialist.callback;

import android.os.Handler;

import com.quarero.app.common.medialist.beans.MediaItem;

import java.util.List;

public class MainThreadCallback {
	private Handler handler;

	public MainThreadCallback(Handler handler) {
		this.handler = handler;
	}
	
	public void dispatchStart() {
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					onStart();
				}
			});
		} else {
			onStart();
		}
	}
	
	public void dispatchError(final String msg) {
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					onError(msg);
				}
			});
		} else {
			onError(msg);
		}
	}
	
	/**
	 * onLoaded later gets this same list object, so changes made to it before the post runs are
	 * seen.
	 */
	public void dispatchLoaded(final List<MediaItem> infos) {
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					onLoaded(infos);
				}
			});
		} else {
			onLoaded(infos);
		}
	}
	
	public void dispatchFinish() {
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					onFinish();
				}
			});
		} else {
			onFinish();
		}
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public void onStart() {}
	
	/**
	 * onError and onLoaded throw unless a subclass overrides them, while onStart and onFinish do
	 * nothing by default.
	 */
	public void onError(String msg) {
		throw new NullPointerException();
	}
	
	public void onLoaded(List<MediaItem> infos) {
		throw new NullPointerException();
	}
	
	public void onFinish() {}
}
