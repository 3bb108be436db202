/*
 * Runs one Task over and over on a single background thread, sleeping interval milliseconds
 * between runs (5000 for start). Starting again first stops the previous thread, so at most one
 * poller loop is active.
 */
package com.quarero.app.common.http2;

public class Poller {

	private static volatile Thread thread;
	private static boolean running;

	public static void start(final Task task) {
		startWithInterval(task, 5000);
	}

	public synchronized static void startWithInterval(final Task task, final int interval) {
		stop();
		running = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {

				// The identity check lets a replaced thread exit even when running has already
				// been set true again for its successor.
				while (running && thread == Thread.currentThread()) {
					task.execute();
					try {
						// stop's interrupt cuts this sleep short; the loop then rechecks its
						// condition and ends.
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		thread.start();
	}

	public synchronized static void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
			try {
				// Waits at most 500 ms, so a task still executing can outlive stop.
				thread.join(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
	}

	public interface Task {
		void execute();
	}

}
