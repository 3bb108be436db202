/*
 * Runs an FFmpeg command asynchronously and reports to FfmpegCallback. onStart comes first, then
 * onSuccess for return code 0 or onFailure with the code, then onFinish. If starting throws, only
 * onFailure follows and -1 is returned.
 */
package d.b.a.media;

import android.util.Log;

import com.arthenica.mobileffmpeg.FFmpeg;

public class FFmpegRunner {
    public static long execute(String[] args, final FfmpegCallback callback) {
        callback.onStart();
        try {
            return FFmpeg.executeAsync(args, (executionId, returnCode) -> {
                if (returnCode == 0) {
                    callback.onSuccess("OK");
                } else {
                    callback.onFailure("Failed:" + returnCode);
                }
                callback.onFinish();
            });
        } catch (Exception e) {
            Log.d("FFMpegKit", "Error exec ffmpg:" + e.getMessage());
            callback.onFailure("Failed:" + e.getMessage());
        }
        return -1;
    }
}
