/*
 * Runs one background thread that calls the listener's beat at a fixed interval until stopped.
 * Starting again stops the old thread first.
 */
package com.quarero.app.common.device.net;

public class HeartbeatTimer {

    private static volatile Thread thread;
    private static boolean running;

    public static void startDefault(final HeartbeatListener listener) {
        // The default interval is 30000 ms, that is, 30 seconds.
        startWithInterval(listener, 30000);
    }

    public static synchronized void startWithInterval(final HeartbeatListener listener, final int intervalMillis) {
        // Runs stop first so that only one loop keeps going.
        stop();
        running = true;
        thread = new Thread(new Runnable() {
            public void run() {
                // The identity check ends an old thread that outlived stop's 500 ms join as soon
                // as it reaches its next check. beat runs before each sleep, so a slow beat
                // stretches the gap between beats.
                while (running && thread == Thread.currentThread()) {
                    listener.beat();
                    try {
                        Thread.sleep(intervalMillis);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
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
                // Waits at most 500 ms. A beat still in progress can run past this.
                thread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Clearing the field also makes the old loop's identity check fail.
            thread = null;
        }
    }

    public static interface HeartbeatListener {
        void beat();
    }
}
