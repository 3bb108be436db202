/*
 * Calls a listener repeatedly from one background thread, sleeping a fixed interval between beats;
 * starting again first stops the previous loop, and each loop exits once it is no longer the
 * current thread.
 */
package com.quarero.app.common.api;

import android.util.Log;

public class HeartBeatKit {

    private static volatile Thread thread;

    private static boolean running;


    public interface HeartBeatListener {
        void onBeat();
    }

    public static void start(HeartBeatListener listener) {
        // Default interval is 3000 ms.
        startWithInterval(listener, 3000);
    }

    public static synchronized void startWithInterval(final HeartBeatListener listener, final int interval) {
        stop();
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The identity check makes a loop that outlived stop's 500 ms join exit once a
                // newer thread has replaced it, even though running is true again.
                while (running && thread == Thread.currentThread()) {
                    listener.onBeat();
                    try {
                        // stop interrupts this sleep; the exception is only logged, and the loop
                        // condition then ends the loop.
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        Log.w("HisiliconHeartBeatKit", "startHeartBeat:" + e.getMessage());
                    }
                }
            }
        });
        thread.start();
    }

    public static synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }
}
