/*
 * Runs one Task repeatedly on a single background thread, sleeping a fixed interval after each
 * run. Starting again stops the previous poller first, and stopPolling waits up to 500 ms for it
 * to end.
 */
package com.quarero.app.device2;

public class PollingTask {
    private static volatile boolean running;
    private static volatile Thread pollThread;

    public interface Task {
        void execute();
    }

    public static void startPolling(Task task) {
        startPollingWithInterval(task, 5000);
    }

    public static synchronized void startPollingWithInterval(final Task task, final int intervalMs) {
        stopPolling();
        running = true;
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The identity check ends an old thread that outlived the join, even after a new
                // start sets running back to true; an interrupted sleep only re-checks this
                // condition.
                while (running && pollThread == Thread.currentThread()) {
                    task.execute();
                    try {
                        Thread.sleep(intervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        pollThread.start();
    }

    public static synchronized void stopPolling() {
        running = false;
        if (pollThread != null) {
            pollThread.interrupt();
            try {
                pollThread.join(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pollThread = null;
        }
    }
}
