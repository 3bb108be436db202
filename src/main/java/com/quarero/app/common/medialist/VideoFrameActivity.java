/*
 * Plays the video at the "CHECK_FRAME_VIDEO" path full-screen in a FramePlayer with gestures, and
 * saves each snapshot it delivers as a PNG under DCIM/MKD/Images. Saving runs on a new worker
 * thread per snapshot, followed by a media scan and a toast; showToast posts to the UI thread
 * because that worker calls it. Immersive system UI is set in onCreate and set again whenever the
 * window regains focus.
 */
package com.quarero.app.common.medialist;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.Utils;
import com.quarero.lib.ijkplayer.FramePlayer;
import com.quarero.mkd.R;

import app.helper.MediaUtils;
import app.helper.MessageToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class VideoFrameActivity extends AppCompatActivity {
    private FramePlayer player;
    private MessageToast toast;

    private FramePlayer.SnapshotCallback frameListener = new FramePlayer.SnapshotCallback() {
        @Override
        public void onSnapshot(Bitmap bmp) {
            saveScreenshot(bmp);
        }
    };

    /**
     * Sticky immersive mode: a swipe shows the bars briefly and they hide again on their own.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void saveScreenshot(Bitmap bmp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Names have one-second resolution, e.g. "MKD_" plus 14 digits plus ".png", so
                    // two snapshots within the same second share a name and the later write
                    // replaces the earlier file.
                    String name = "MKD_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date(System.currentTimeMillis())) + ".png";
                    final File dst = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/MKD/Images/" + name);
                    // Creates the DCIM/MKD/Images folders when missing so the stream can open.
                    FileUtils.forceMkdirParent(dst);

                    // write PNG data on fos, which is closed on every path before the result
                    // is reported
                    boolean saved;
                    try (FileOutputStream fos = new FileOutputStream(dst)) {
                        saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }
                    if (saved) {
                        // Scanning the file makes it appear in the phone's album.
                        MediaUtils.scanFile(VideoFrameActivity.this, dst);
                        showToast(Utils.getApp().getString(R.string.screenshot_has_been_saved_to_the_phone_album));
                    } else {
                        showToast(Utils.getApp().getString(R.string.screenshot_saving_failed));
                    }
                } catch (Exception e) {
                    // Any exception, from folder creation, opening or writing, ends in the failure
                    // toast.
                    e.printStackTrace();
                    showToast(Utils.getApp().getString(R.string.screenshot_saving_failed)); //save failed
                }
            }
        }).start();
    }

    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                toast = MessageToast.makeText(VideoFrameActivity.this, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String filePath = getIntent().getStringExtra("CHECK_FRAME_VIDEO");
        // Also rejects an empty string, not just a missing extra.
        if (TextUtils.isEmpty(filePath)) {
            showToast(Utils.getApp().getString(R.string.invalid_video_file));
            finish();
            return;
        }

        setContentView(R.layout.activity_video_frame);
        hideSystemUi();

        player = new FramePlayer(this);
        player.setSnapshotCallback(frameListener);
        player.enableGestures(true);
        player.setVideoPath(filePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the player is not created when onCreate finishes early
        if (player != null) {
            player.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs or the bars showing, which can bring the system UI back, so
        // immersive mode is set again.
        if (hasFocus) {
            hideSystemUi();
        }
    }
}
