/*
 * Previews the trimmed video named by the TRIMMED_VIDEO_URL extra in a loop, and lets the user
 * share or save a copy of it. A tap on the video toggles play and pause, and onPause and onResume
 * pause and resume playback. Sharing copies the file into the cache share folder and offers it
 * through a chooser with a FileProvider content Uri. Saving copies it into DCIM/MKD/Videos and
 * asks the media scanner to index it. Both use one timestamped name fixed in onCreate.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.quarero.app.common.storage.BaseActivity;
import com.quarero.lib.ijkplayer.IjkVideoView;
import com.quarero.mkd.R;

import d.b.a.dialog.MsgDialog;
import app.helper.MessageToast;
import app.helper.VideoPlayerHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class ShareMediaActivity extends BaseActivity {
    private IjkVideoView videoView;
    /**
     * fileName is set once in onCreate, so every share or save from this screen reuses it, and a
     * later copy to the same folder replaces the earlier one.
     */
    private String sourceUrl, fileName;
    private Activity activity;
    private MsgDialog dialog;
    private MessageToast toast;

    private void dismissDialog() {
        // The field is cleared only when a showing dialog is dismissed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showMessageDialog(String text) {
        // Any dialog still showing is dismissed first, and the new one is kept in dialog so
        // onDestroy can close it.
        dismissDialog();
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(text);
        builder.setConfirmButton(getString(R.string.confirm), null);
        dialog = builder.create();
    }

    private void resumePlayback() {
        // Both helpers check for null and for the current state, so they do nothing before the
        // player exists or when it is already in that state.
        if (videoView != null && !videoView.isPlaying()) {
            videoView.start();
        }
    }

    private void pausePlayback() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    private void showToast(String msg) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        // An empty message only cancels the current toast.
        if (!TextUtils.isEmpty(msg)) {
            toast = MessageToast.makeText(activity, msg, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    /**
     * Shares a copy in the cache "share" folder. The content Uri is built for that copy with
     * authority "com.quarero.mkd", and the read grant lets the receiving app open it. A failed copy
     * is told to the user as saving a copy is.
     */
    public void clickShareMore(View v) {
        try {
            File file = FileUtils.getFile(getCacheDir().getAbsolutePath() + File.separator + "share" +
                            File.separator + fileName);
            FileUtils.copyFile(FileUtils.getFile(sourceUrl), file);
            Uri uri = FileProvider.getUriForFile(activity, "com.quarero.mkd", file);
            ShareCompat.IntentBuilder intentBuilder =
                    ShareCompat.IntentBuilder.from(activity);
            intentBuilder.setType("video/*");
            intentBuilder.setStream(uri);
            Intent intent = intentBuilder.createChooserIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
            showToast(getString(R.string.handle_video_exception));
        }
    }

    public void clickShareSaveAs(View v) {
        try {
            File destFile = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).toString() + "/MKD/Videos/" + fileName);
            FileUtils.copyFile(FileUtils.getFile(sourceUrl), destFile);
            // The scan broadcast lets the gallery list the new file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(destFile)));
            // The dialog text ends with the full path of the saved copy.
            showMessageDialog(getString(R.string.video_saved_to_phone_album) + "：\n"
                    + destFile.getAbsolutePath());
        } catch (IOException ex) {
            ex.printStackTrace();
            showToast(getString(R.string.handle_video_exception));
        }
    }

    @Override
    public void onBackPressed() {
        // Only closes the screen; no result is set.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        sourceUrl = getIntent().getStringExtra("TRIMMED_VIDEO_URL");
        Log.d("ShareMediaActivity", "video url:" + sourceUrl);
        // Finishing here skips the rest of onCreate and leaves videoView null, which onDestroy
        // checks.
        if (TextUtils.isEmpty(sourceUrl)) {
            showToast(getString(R.string.no_valid_media_file));
            finish();
            return;
        }
        setContentView(R.layout.activity_share_media);
        videoView = (IjkVideoView) findViewById(R.id.video_view);
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_DOWN is consumed so the view keeps getting the gesture through ACTION_UP,
                // where the tap toggles playback; other actions are left unhandled.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        } else {
                            videoView.start();
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // Looping makes the preview replay until the screen is left.
                iMediaPlayer.setLooping(true);
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                showToast(getString(R.string.video_preview_error));
                // Returns true so the error counts as handled after the toast.
                return true;
            }
        });
        VideoPlayerHelper.setupPlayer(videoView, sourceUrl);
        videoView.setVideoPath(sourceUrl);
        // The yyyyMMddHHmmss pattern with Locale.ENGLISH gives 14 ASCII digits whatever the device
        // locale is.
        fileName = "MKD_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(
                new Date(System.currentTimeMillis())) + ".mp4";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumePlayback();
    }
}
