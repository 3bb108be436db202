package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/*
 * Replacement for mobile-ffmpeg's FFmpeg (not served by any registry): executeAsync hands the same
 * arguments on to the system's ffmpeg binary (Debian's /usr/bin/ffmpeg) in a separate process,
 * waits for it on a background thread, and delivers its exit code to the callback on the Android
 * main thread, as mobile-ffmpeg does (0 success, 255 cancelled, anything else an error).
 */
public class FFmpeg {
    static final String BINARY = "/usr/bin/ffmpeg";
    private static final String TAG = "mobile-ffmpeg";
    private static final AtomicLong executionIds = new AtomicLong(3000);

    /**
     * Starts ffmpeg with the given arguments and returns the execution id at once. A process that
     * cannot be started throws here; the callback then is not called.
     */
    public static long executeAsync(final String[] arguments, final ExecuteCallback executeCallback) {
        final long executionId = executionIds.incrementAndGet();
        List<String> command = new ArrayList<>();
        command.add(BINARY);
        command.addAll(Arrays.asList(arguments));
        Log.d(TAG, "Executing " + executionId + ": " + command);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        // No console: ffmpeg must not wait for keys on stdin.
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        final Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            // mobile-ffmpeg itself runs ffmpeg in-process and reports a failed run only through
            // the callback's return code. This stub throws instead when the ffmpeg process cannot
            // be started.
            throw new IllegalStateException("Cannot start " + BINARY + ": " + e.getMessage(), e);
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread waiter = new Thread(new Runnable() {
            @Override
            public void run() {
                int returnCode;
                try {
                    // ffmpeg's log is drained line by line, so a full pipe never blocks it.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        Log.d(TAG, line);
                    }
                    returnCode = process.waitFor();
                } catch (IOException | InterruptedException e) {
                    // The wait was broken off: count it as a cancelled run.
                    process.destroy();
                    returnCode = 255;
                }
                Log.d(TAG, "Execution " + executionId + " ended with return code " + returnCode);
                final int rc = returnCode;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        executeCallback.apply(executionId, rc);
                    }
                });
            }
        }, "ffmpeg-" + executionId);
        waiter.setDaemon(true);
        waiter.start();
        return executionId;
    }
}
