/*
 * Plays one video full screen and, while it plays, drives the SpeedDashboard and CompressDashboard
 * views and a time label from a per-second track read from MediaState. The caller passes the url,
 * a start position and whether the gauges show, and the back key hands back the current position
 * and gauge state under the same keys. A handler runs two jobs: message 1 ticks every 500 ms to
 * move the seek bar, the gauges and the clock, and message 2 hides the controls 10 s after
 * scheduleHideControls. Snapshots are grabbed and saved to DCIM/MKD/Images on a worker thread.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;
import com.quarero.lib.ijkplayer.IjkVideoView;
import com.quarero.mkd.R;

import app.helper.HomeKeyHandler;
import app.helper.MediaUtils;
import app.helper.MessageToast;
import app.helper.ToastUtil;

import com.quarero.app.common.medialist.config.MediaState;
import com.quarero.app.common.medialist.poi.PoiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayVideoLandActivity extends Activity {
    private String videoUrl;
    private IjkVideoView videoView;
    private Handler handler;

    /**
     * Set in onPause and cleared in onResume; while true, the message 1 tick stops rescheduling
     * itself.
     */
    private boolean paused = false;
    /**
     * True while the user drags the seek bar, so the tick leaves the bar and gauges alone and does
     * not pull them back under the finger.
     */
    private boolean seeking = false;
    private ImageButton playPauseButton;
    private SeekBar progressBar;
    private View ctlView, controlBar;
    private SpeedDashboard speedDashboard;
    private CompressDashboard compressDashboard;
    private TextView currentTimeView, totalTimeView, timeLabel;

    /**
     * Video length in ms, set in onPrepared. Starting at 1 keeps updateProgress from dividing by
     * zero before the player is prepared.
     */
    private long duration = 1L;
    private View dashboardIcon, snapshotIcon, snapAnim, snapLayout, timeView;
    private ImageView snapImage;
    private Animation fadeAnimation;
    private Activity activity;
    private MessageToast toast;
    private Runnable hideSnapTask = new Runnable() {
        @Override
        public void run() {
            snapLayout.setVisibility(View.GONE);
        }
    };

    public HomeKeyHandler homeKeyHandler;
    private List<PoiInfo> points;
    /**
     * lastIndex is the track index used on the previous tick, -1 before any; sameIndexCount counts
     * repeats of that index.
     */
    private int lastIndex = -1, sameIndexCount = 1;
    /**
     * Set by onPause only when the video was playing, so onResume restarts playback only in that
     * case.
     */
    private boolean wasPlayingBeforePause = false;

    /**
     * Sets the seek bar as a percentage of the length: 30000 ms into a 120000 ms video gives 25.
     * The seek listener turns that percentage back into ms.
     */
    private void updateProgress() {
        int pos = (int) ((float) videoView.getCurrentPosition() * 100 / duration);
        progressBar.setProgress(pos);
    }

    /**
     * Treats points as one entry per second of video. 1 to 999 ms map to index 1, and later
     * positions round to the nearest second: 1400 ms gives 1, 1600 ms gives 2. Positions past the
     * end of the list leave the dashboards unchanged.
     */
    private void updateSpeedAndItem() {
        if (points != null) {
            int currentPos = videoView.getCurrentPosition();
            if (currentPos > 0 && currentPos < 1000) {
                currentPos = 1;
            } else {
                currentPos = Math.round(currentPos / 1000f);
            }
            Log.d("Vkrun", "pos:" + currentPos);
            if (currentPos >= 0 && currentPos < points.size()) {
                float speed;
                PoiInfo poi = points.get(currentPos);
                // The 500 ms tick usually lands on the same second twice. On the repeat, while
                // playing and with a next point present, the speed shown is the mean of this point
                // and the next, so 40 and 60 give 50 and the needle moves between samples.
                if (lastIndex == (currentPos) && ((currentPos + 1) < points.size()) && videoView.isPlaying()) {
                    sameIndexCount++;
                    PoiInfo nextPoi = points.get(currentPos + 1);
                    speed = (poi.speed + nextPoi.speed) * 0.5F;
                } else {
                    speed = poi.speed;
                    sameIndexCount = 0;
                }
                lastIndex = currentPos;
                speedDashboard.setTargetSpeed(speed);
                timeLabel.setText(poi.date);
                compressDashboard.setAngle(poi.angle);
            }
        }
    }

    private void updateTimeText() {
        currentTimeView.setText(formatTime(videoView.getCurrentPosition()));
    }

    /**
     * Drops the sub-second remainder, and hours appear only when non-zero: 3725000 ms gives
     * 01:02:05 and 65000 ms gives 01:05.
     */
    private String formatTime(long duration) {
        int seconds = (int) (duration / 1000);
        int second = seconds % 60;
        int minute = (seconds / 60) % 60;
        int hour = seconds / 3600;
        return hour > 0 ? String.format("%02d:%02d:%02d", hour, minute, second) :
                String.format("%02d:%02d", minute, second);
    }

    private void hideControls() {
        // Dropping a pending message 2 keeps a stale auto-hide from firing after the controls are
        // shown again.
        handler.removeMessages(2);
        controlBar.setVisibility(View.INVISIBLE);
        dashboardIcon.setVisibility(View.INVISIBLE);
        snapshotIcon.setVisibility(View.INVISIBLE);
    }

    private void hideDashboards() {
        speedDashboard.setVisibility(View.INVISIBLE);
        compressDashboard.setVisibility(View.INVISIBLE);
        timeView.setVisibility(View.INVISIBLE);
    }

    private boolean isDashboardVisible() {
        return speedDashboard.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs on the snapshot worker thread, which is why showToast posts to the UI thread. The name
     * has one-second resolution, so two snapshots in the same second write the same file. A null
     * bitmap throws at compress and lands in the catch, which reports the failure.
     */
    private void saveSnapshot(Bitmap bmp) {
        try {
            String fileName = "MKD_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(
                    new Date(System.currentTimeMillis())) + ".png";
            File file = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) +
                    "/MKD/Images/" + fileName);
            // Creates DCIM/MKD/Images when it is missing, since FileOutputStream does not create
            // folders.
            FileUtils.forceMkdirParent(file);
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    // Only after a successful compress is the file passed to MediaUtils.scanFile
                    // and the saved message shown.
                    MediaUtils.scanFile(PlayVideoLandActivity.this, file);
                    showToast(Utils.getApp().getString(R.string.screenshot_has_been_saved_to_the_phone_album));
                } else {
                    showToast(Utils.getApp().getString(R.string.screenshot_saving_failed));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showToast(Utils.getApp().getString(R.string.screenshot_saving_failed));
        }
    }

    private void showControls() {
        // Clears a pending auto-hide, so controls shown here stay up until a tap hides them or
        // scheduleHideControls queues a new hide.
        handler.removeMessages(2);
        controlBar.setVisibility(View.VISIBLE);
        dashboardIcon.setVisibility(View.VISIBLE);
        snapshotIcon.setVisibility(View.VISIBLE);
    }

    private void showDashboards() {
        speedDashboard.setVisibility(View.VISIBLE);
        compressDashboard.setVisibility(View.VISIBLE);
        timeView.setVisibility(View.INVISIBLE);
    }

    private void showToast(String text) {
        // Posted to the UI thread because saveSnapshot calls this from a worker thread. The
        // previous toast is cancelled so messages do not queue behind each other.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != toast) {
                    toast.cancel();
                    toast = null;
                }
                toast = MessageToast.makeText(activity, text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Shows the controls and restarts the 10 s auto-hide. Because showControls removes any pending
     * message 2 before the new one is queued, only the latest call counts.
     */
    private void scheduleHideControls() {
        showControls();
        handler.sendEmptyMessageDelayed(2, 10000);
    }

    private void takeSnapshot() {
        // The frame is grabbed off the main thread. Only the preview image is set on the UI
        // thread, and saving stays on the worker.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = videoView.getSnapshot();
                if (bmp != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snapImage.setImageBitmap(bmp);
                        }
                    });
                }
                // Called even when bmp is null; saveSnapshot then reports a failure.
                saveSnapshot(bmp);
            }
        }).start();
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    /**
     * Toggles both gauges by the speed gauge's state; the time view ends up invisible either way.
     */
    public void clickDashboard(View v) {
        if (View.INVISIBLE == speedDashboard.getVisibility()) {
            speedDashboard.setVisibility(View.VISIBLE);
            compressDashboard.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.INVISIBLE);
        } else {
            speedDashboard.setVisibility(View.INVISIBLE);
            compressDashboard.setVisibility(View.INVISIBLE);
            timeView.setVisibility(View.INVISIBLE);
        }
    }

    public void clickFullscreen(View v) {
        onBackPressed();
    }

    public void clickPlayPause(View v) {
        // Swaps the icon to the state the player is about to enter, then restarts the auto-hide
        // timer.
        ImageView iv = (ImageView) v;
        if (videoView.isPlaying()) {
            iv.setImageResource(R.drawable.map_play_icon);
            videoView.pause();
        } else {
            iv.setImageResource(R.drawable.map_stop_icon);
            videoView.start();
        }
        scheduleHideControls();
    }

    public void clickSnapshot(View v) {
        takeSnapshot();
        // Clearing first restarts the fade if a previous flash is still running; the animation
        // listener shows the preview at its start.
        snapAnim.clearAnimation();
        snapAnim.setVisibility(View.VISIBLE);
        snapAnim.startAnimation(fadeAnimation);
    }

    @Override
    public void onBackPressed() {
        if (homeKeyHandler != null) {
            homeKeyHandler.setEnabled(false);
        }
        // pos and dash are the same keys onCreate reads, so the caller gets back this position and
        // gauge state under the keys it sent them with.
        Intent data = new Intent();
        data.putExtra("pos", videoView.getCurrentPosition());
        data.putExtra("dash", isDashboardVisible());
        setResult(Activity.RESULT_OK, data);
        finish();
        // Zero resources turn off the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;    /* 全屏 Activity 的关键代码*/
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Immersive sticky hides the status and navigation bars; a swipe shows them briefly and
        // they hide again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        homeKeyHandler = HomeKeyHandler.create(this);

        setContentView(R.layout.activity_play_video_land);
        videoUrl = getIntent().getStringExtra("url");
        getIntent().getStringExtra("name");
        // dash defaults to true, so the gauges show unless the caller says otherwise.
        final int pos = getIntent().getIntExtra("pos", 0);
        final boolean dashVisible = getIntent().getBooleanExtra("dash", true);
        // Finishing inside onCreate skips onResume and onPause, so the handler left unset on this
        // path is never used. videoView also stays null, which onDestroy checks.
        if (TextUtils.isEmpty(videoUrl)) {
            ToastUtil.postToast("Empty video URL");
            finish();
            return;
        }
        // May be null, in which case updateSpeedAndItem leaves the gauges untouched.
        points = MediaState.getTrack();
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 1 reschedules itself every 500 ms until paused. onPause removes it
                    // and onResume sends it again, so one chain runs while the screen is resumed.
                    case 1:
                        if (!paused) {
                            if (!seeking) {
                                updateProgress();
                                updateSpeedAndItem();
                            }
                            // The clock still updates while seeking; the seek listener also sets
                            // it as the user drags.
                            updateTimeText();
                            handler.sendEmptyMessageDelayed(1, 500);
                        }
                        break;
                    case 2:
                        if (controlBar.getVisibility() == View.VISIBLE) {
                            hideControls();
                        }
                        break;
                }
                return false;
            }
        });
        timeView = findViewById(R.id.time_view);
        timeLabel = (TextView) findViewById(R.id.map_time_label);
        videoView = (IjkVideoView) findViewById(R.id.video_view);
        videoView.initPlayer();
        ctlView = findViewById(R.id.ctl_view);
        controlBar = findViewById(R.id.control_bar);
        speedDashboard = (SpeedDashboard) findViewById(R.id.speed_dashboard);
        compressDashboard = (CompressDashboard) findViewById(R.id.compress_dashboard);
        dashboardIcon = findViewById(R.id.dashboard_icon);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause_button);
        currentTimeView = (TextView) findViewById(R.id.current_time);
        progressBar = (SeekBar) findViewById(R.id.map_video_seekbar);
        totalTimeView = (TextView) findViewById(R.id.total_time);
        snapshotIcon = findViewById(R.id.snapshot_icon);
        snapAnim = findViewById(R.id.snap_anim);
        snapLayout = findViewById(R.id.snap_layout);
        snapImage = (ImageView) findViewById(R.id.snap_image);
        // Snapshot flash that fades from 0.95 to fully transparent over 800 ms. fillAfter holds
        // the last frame until the end handler hides the view.
        fadeAnimation = new AlphaAnimation(0.95F, 0.0F);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setDuration(800);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                snapLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                snapAnim.setAnimation(null);
                snapAnim.setVisibility(View.GONE);
                // Removing first means a new snapshot restarts the 2 s wait, instead of an older
                // task hiding the new preview early.
                handler.removeCallbacks(hideSnapTask);
                handler.postDelayed(hideSnapTask, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ctlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the video toggles the controls; showing them starts the 10 s auto-hide.
                if (View.INVISIBLE == controlBar.getVisibility()) {
                    scheduleHideControls();
                } else {
                    hideControls();
                }
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Per-drag record of whether the video was playing when the drag began.
            boolean wasPlaying = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    Log.d("Vkrun", "OnPregress changed:" + progress + ", fromUser:" + fromUser);
                    // Seeks live while dragging: progress 40 in a 200000 ms video seeks to 80000
                    // ms.
                    int pos = (int) (((float) seekBar.getProgress()) / 100 * duration);
                    videoView.seekTo(pos);
                    updateTimeText();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // showControls clears the auto-hide, so the bar stays up for the whole drag.
                showControls();
                seeking = true;
                if (videoView.isPlaying()) {
                    wasPlaying = true;
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.map_play_icon);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The final position is sought again and the auto-hide restarts. Playback resumes
                // only if this drag paused it.
                scheduleHideControls();
                seeking = false;
                int pos = (int) (((float) seekBar.getProgress()) / 100 * duration);
                videoView.seekTo(pos);
                updateTimeText();
                if (wasPlaying) {
                    wasPlaying = false;
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.map_stop_icon);
                }
            }
        });

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // A zero length becomes -1, so the divisor in updateProgress stays non-zero.
                duration = iMediaPlayer.getDuration();
                if (0 == duration) {
                    duration = -1;
                }
                if (dashVisible) {
                    showDashboards();
                } else {
                    hideDashboards();
                }
                String text = formatTime(duration);
                totalTimeView.setText(text);
                // Starts from the position the caller passed, 0 by default.
                videoView.seekTo(pos);
                videoView.start();
                playPauseButton.setImageResource(R.drawable.map_stop_icon);
                scheduleHideControls();
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // showControls drops any pending auto-hide, so the controls stay up once the video
                // ends.
                playPauseButton.setImageResource(R.drawable.map_play_icon);
                showControls();
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                MessageToast.makeText(PlayVideoLandActivity.this,
                        Utils.getApp().getString(R.string.playback_encountered_an_error), Toast.LENGTH_SHORT).show();
                // Returns true to mark the error as handled after the toast.
                return true;
            }
        });
        videoView.setVideoPath(videoUrl);
        Log.d("Vkrun", "Playing URL:" + videoUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Remembers a running video so onResume restarts only that case; removing message 1 ends
        // the tick loop.
        if (videoView.isPlaying()) {
            videoView.pause();
            wasPlayingBeforePause = true;
        }
        handler.removeMessages(1);
        if (homeKeyHandler != null) {
            homeKeyHandler.pauseByHome();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (wasPlayingBeforePause) {
            videoView.start();
            wasPlayingBeforePause = false;
        }
        // Starts the tick loop, including on first launch before the video is prepared.
        handler.sendEmptyMessage(1);
        if (homeKeyHandler != null) {
            homeKeyHandler.setEnabled(true);
        }
    }
}
