/*
 * cancel sets the public cancelled flag and notifies the Downloader listener if one is set; a
 * listener set later is not called.
 */
package com.quarero.app.common.medialist.callback;

public class CancelSignal {
	public boolean cancelled = false;
	private Downloader listener;
	
	public void cancel() {
		cancelled = true;
		if (listener != null) {
			listener.onCancelled();
		}
	}

	public void setListener(Downloader listener) {
		this.listener = listener;
	}
}
