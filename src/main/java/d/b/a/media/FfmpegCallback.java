/*
 * Four hooks for one run; only onSuccess and onFailure carry a message string.
 */
package d.b.a.media;

/**
 * Outcome of one ffmpeg run started through FFmpegRunner.execute: onStart before the run, then
 * onSuccess (return code 0) or onFailure, then onFinish once the run has ended.
 */
public interface FfmpegCallback {
    void onStart();

    void onSuccess(String message);

    void onFailure(String message);

    void onFinish();
}
