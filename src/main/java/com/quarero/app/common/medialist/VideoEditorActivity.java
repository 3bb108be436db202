/*
 * Trims a video given as the "DIRECT_SHARE_VIDEO" file path and hands the result to
 * ShareMediaActivity. onCreate checks the path, empties the cache "share" directory and builds a
 * TrimmerView; non-mp4 input is first remuxed by FFmpeg into share/temp_cache.mp4 and videoPath
 * switches to that copy. Confirming a range runs trimVideo into share/sns_result.mp4, and only a
 * successful run opens the share screen; cancel or back returns RESULT_CANCELED. The trimmer is
 * paused in onPause, resumed in onResume and released on destroy or before a rebuild.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.storage.BaseActivity;
import com.quarero.mkd.R;

import d.b.a.dialog.LoadingDialog;
import d.b.a.media.FFmpegRunner;
import d.b.a.media.FfmpegCallback;
import app.helper.common.trimmer.TrimListener;
import app.helper.common.trimmer.TrimmerConfig;
import app.helper.common.trimmer.TrimmerView;
import app.helper.MessageToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class VideoEditorActivity extends BaseActivity {
    private LinearLayout trimmerPanel;

    private TrimmerView trimmerView;
    private MessageToast toast;
    private LoadingDialog progressDialog;

    private String trimmedOutputPath;
    private Activity activity;
    private String videoPath;

    /**
     * When true, onResume rebuilds the trimmer once and clears the flag.
     */
    private boolean pendingReload = false;

    /**
     * Does nothing without a trimmer, so setupTrimmer can call it before building a new view and
     * onDestroy after an early finish.
     */
    private void releaseTrimmer() {
        if (trimmerView != null) {
            trimmerView.pause();
            trimmerView.release();
            trimmerPanel.removeView(trimmerView);
            trimmerView = null;
        }
    }

    private void setupTrimmer() {
        releaseTrimmer();

        TrimmerConfig config = new TrimmerConfig();
        config.configure(this, 15, 10, true);
        trimmerView = new TrimmerView(this, config);

        trimmerPanel.addView(trimmerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        trimmerView.setTrimListener(new TrimListener() {
            @Override
            public void onTrim(long startTime, long endTime) {
                // FFmpeg wants a duration, so the chosen end is turned into end minus start.
                trimVideo(videoPath, startTime, (endTime - startTime), trimmedOutputPath);
            }

            @Override
            public void onCancel() {
                // Goes through onBackPressed so cancel also returns RESULT_CANCELED.
                onBackPressed();
            }
        });

        loadVideoForTrim();
    }

    private void loadVideoForTrim() {
        // Case-insensitive, so "clip.MP4" loads directly without conversion.
        if (FilenameUtils.getExtension(videoPath).equalsIgnoreCase("mp4")) {
            trimmerView.loadVideo(Uri.parse(videoPath));
        } else {
            // convert
            final String tmp = getCacheDir().getAbsolutePath() + File.separator + "share/temp_cache.mp4";
            runFfmpeg(videoPath, tmp, new FfmpegCallback() {
                @Override
                public void onFailure(String output) {
                    // A failed conversion is only logged; the trimmer stays without a video.
                    Log.d("VideoEditorActivity", "FAILURE with output : " + output);
                }

                @Override
                public void onFinish() {
                    Log.d("VideoEditorActivity", "onFinish");
                    dismissProgress();
                }

                @Override
                public void onStart() {
                    Log.d("VideoEditorActivity", "onStart");
                    showProgress(null); // loading
                }

                @Override
                public void onSuccess(String output) {
                    Log.d("VideoEditorActivity", "SUCCESS with output : " + output);

                    // From here trimVideo reads the converted copy, and its extension check sees
                    // "mp4", so audio is copied as is.
                    videoPath = tmp;
                    trimmerView.loadVideo(Uri.parse(videoPath));
                }
            });
        }
    }

    private void trimVideo(String input, long startMs, long durMs, String output) {
        // Video is always stream-copied; audio is copied too unless videoPath ends in "mov", where
        // it is re-encoded to AAC.
        String acodec = "copy";
        if (FilenameUtils.getExtension(videoPath).equalsIgnoreCase("mov")) {
            acodec = "aac";
        }

        // Milliseconds become seconds with Locale.US to keep a dot separator on any device locale,
        // e.g. start 3000 and duration 5500 give "3.000000" and "5.500000"; "-y" lets FFmpeg
        // overwrite an existing output.
        String[] cmd = new String[]{
                "-ss", String.format(Locale.US, "%f", startMs / 1000f),
                "-t", String.format(Locale.US, "%f", durMs / 1000f),
                "-i", input,
                "-vcodec", "copy",
                "-acodec", acodec,
                output, "-y"
        };
        Log.d("VideoEditorActivity", "CMD:" + Arrays.toString(cmd));

        FFmpegRunner.execute(
                cmd,
                new FfmpegCallback() {
                    @Override
                    public void onFailure(String output) {
                        Log.d("VideoEditorActivity", "FAILURE with output : " + output);
                        showToast(Utils.getApp().getString(R.string.video_capture_failed));
                    }

                    @Override
                    public void onFinish() {
                        Log.d("VideoEditorActivity", "onFinish");
                        dismissProgress();
                    }

                    @Override
                    public void onStart() {
                        Log.d("VideoEditorActivity", "onStart");
                        showProgress(Utils.getApp().getString(R.string.intercepting)); // clip status
                    }

                    @Override
                    public void onSuccess(String output) {
                        Log.d("VideoEditorActivity", "SUCCESS with output : " + output);
                        showToast(Utils.getApp().getString(R.string.trimming_completed)); // clip complete
                        // Only onSuccess leads to the share screen, which also finishes this
                        // activity.
                        openShareScreen();
                    }
                }
        );
    }

    /**
     * Passes the trimmed file path under "TRIMMED_VIDEO_URL" and finishes, so back from the share
     * screen does not return here.
     */
    private void openShareScreen() {
        Intent intent = new Intent(activity, ShareMediaActivity.class);
        intent.putExtra("TRIMMED_VIDEO_URL", trimmedOutputPath);
        startActivity(intent);
        finish();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Cancels any visible toast first so messages replace rather than queue.
     */
    private void showToast(String msg) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = MessageToast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * One LoadingDialog is reused; the conversion passes null text, trimming passes a status
     * message.
     */
    private void showProgress(String text) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    /**
     * Deleting and recreating the directory removes files left by earlier runs; an IOException is
     * only printed.
     */
    private void prepareShareDir() {
        try {
            File outDir = FileUtils.getFile(getCacheDir().getAbsolutePath() + File.separator + "share");
            FileUtils.deleteDirectory(outDir);
            FileUtils.forceMkdir(outDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Null when the extra is missing or names no existing file; onCreate treats null as an invalid
     * video.
     */
    private String getDirectShareVideo() {
        String path = getIntent().getStringExtra("DIRECT_SHARE_VIDEO");
        if (path == null || !new File(path).exists()) {
            return null;
        }

        return path;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void pauseTrimmer() {
        if (trimmerView != null) {
            trimmerView.pause();
            trimmerView.setResumePending(true);
        }
    }

    private void resumeTrimmer() {
        if (trimmerView != null) {
            trimmerView.resume();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        videoPath = getDirectShareVideo();
        // Finishing before setContentView leaves trimmerPanel null, which is harmless because
        // releaseTrimmer touches it only when a trimmer exists.
        if (videoPath == null) {
            showToast(Utils.getApp().getString(R.string.invalid_video_file));
            finish();
            return;
        }

        prepareShareDir();

        trimmedOutputPath = getCacheDir().getAbsolutePath() + File.separator + "share/sns_result.mp4";

        setContentView(R.layout.activity_video_trim);
        trimmerPanel = findViewById(R.id.trimmer_view_panel);

        setupTrimmer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseTrimmer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseTrimmer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTrimmer();
        if (pendingReload) {
            setupTrimmer();
            pendingReload = false;
        }
    }

    /**
     * Remuxes into the output container without re-encoding video, using the same "mov" audio rule
     * as trimVideo.
     */
    private void runFfmpeg(String inputPath, String outputPath, FfmpegCallback callback) {
        String acodec = "copy";
        if (FilenameUtils.getExtension(videoPath).equalsIgnoreCase("mov")) {
            acodec = "aac";
        }

        // change container
        String[] cmd = new String[]{
                "-i", inputPath,
                "-vcodec", "copy",
                "-acodec", acodec,
                outputPath, "-y"
        };

        FFmpegRunner.execute(
                cmd,
                callback
        );
    }
}
