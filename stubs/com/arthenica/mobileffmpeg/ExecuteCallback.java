package com.arthenica.mobileffmpeg;

/*
 * Replacement for mobile-ffmpeg's ExecuteCallback (not served by any registry): receives the end of
 * an FFmpeg.executeAsync run on the main thread.
 */
public interface ExecuteCallback {
    /**
     * @param executionId the id that executeAsync returned
     * @param returnCode  ffmpeg's exit code: 0 success, 255 cancelled, other values an error
     */
    void apply(long executionId, int returnCode);
}
