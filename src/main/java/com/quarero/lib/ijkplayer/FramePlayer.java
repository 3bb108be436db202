/*
 * Turns an activity's IjkVideoView into a frame-stepping player, wiring its listeners, the seek
 * bar, buttons, tap and swipe gestures and a strip of ten thumbnails. messageHandler, on the main
 * looper, runs the repeating progress refresh (what 1, every 1000 ms while the controls are shown
 * and no drag is under way), the auto-hide (2) and two gesture callbacks (3, 4). The shared int
 * position is the playback cursor in milliseconds; it is written by the seek bar, gestures, frame
 * buttons, long-press Timer threads and updateProgress. setVideoPath stores the path and frame
 * rate that the thumbnail jobs and frame steps read after onPrepared, and release() ends the
 * player, handler work and executor.
 */
package com.quarero.lib.ijkplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quarero.mkd.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import d.b.a.media.FlideLoader;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放器核心类,视频播放逻辑
 */
public class FramePlayer {

    private final Activity activity;
    /**
     * The only player this class drives; every play, pause, seek and snapshot goes through it.
     */
    private final IjkVideoView videoView;
    /**
     * May be null, so every use is guarded; its range is 0..1000, a per-mille of the duration.
     */
    private final SeekBar progressBar;

    //当视频播放状态为播放中时,显示中暂停图标
    private ImageView playButton;
    private final PlayerGestures gestures;

    //先判断进度条是不是在滚动,如果滚动,记录停止的位置,也就是下一次播放的位置,然后记录
    private long duration;
    /**
     * True while the user drags the seek bar; updateProgress then returns 0 without touching the
     * UI, so the thumb is not pulled back under the finger.
     */
    private boolean seeking;
    /**
     * Milliseconds, not volatile, and also changed from the long-press Timer threads.
     */
    private int position;
    //控制栏是否显示
    private boolean controlsShown;
    //下帧
    private View nextFrameButton;
    //上帧
    private View prevFrameButton;
    /**
     * State codes held as plain ints; playState starts at 0, the idle code.
     */
    private int stateError = -1;
    private int stateIdle = 0;
    private int statePreparing = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateCompleted = 4;
    private int playState = 0;

    private boolean gesturesEnabled = true;
    /**
     * 0 means showControls posts no auto-hide message, so the controls stay until a tap hides
     * them.
     */
    private int controlTimeout = 0;
    /**
     * While false, the seek bar's secondary progress tracks the buffer percentage.
     */
    private boolean hideBufferProgress = false;

    /**
     * Two worker threads extract thumbnails; the field is set to null by release(), which is why
     * generateThumbnails reads it into a local and checks for null.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Set first thing in release() so a running generateThumbnails loop stops submitting jobs.
     */
    private boolean released = false;

    /**
     * A no-argument Handler binds to the looper of the thread running the constructor;
     * addThumbnail uses it to touch the adapter on that thread.
     */
    private Handler uiHandler = new Handler();

    /**
     * Used until loadFrameRate finds a video track with a frame rate; at 30 fps each frame step is
     * (int)(1000f / 30) = 33 ms.
     */
    private int frameRate = 30;
    private ThumbnailAdapter frameAdapter;
    private RecyclerView frameList;

    /**
     * Set when the first thumbnail reaches the adapter; with a non-empty adapter it keeps a later
     * onPrepared from queuing a second set.
     */
    private boolean thumbnailsReady = false;

    private String videoPath;

    /**
     * Posted on messageHandler 2000 ms after the flash animation ends, so releasePlayer's
     * removeCallbacksAndMessages also drops it.
     */
    private Runnable hideSnapRunnable = new Runnable() {

        @Override
        public void run() {
            snapLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Flash played over the video on each snapshot; its listener shows snapLayout at the start and
     * schedules hideSnapRunnable at the end.
     */
    private Animation fadeAnimation;
    private View snapAnimView;
    private View snapLayout;
    private ImageView snapImage;

    /**
     * 显示截屏
     *
     * @param bitmap
     */
    private void showSnapshot(Bitmap bitmap) {
        // The flash view must be visible for the animation to draw; the listener hides it again
        // when the fade ends.
        snapAnimView.setVisibility(View.VISIBLE);
        snapAnimView.startAnimation(fadeAnimation);

        snapImage.setImageBitmap(bitmap);
    }

    /**
     * One listener for all five buttons, dispatched by view id; bindClickListeners attaches it.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();

            if (id == R.id.app_video_play) {

                // 播放或暂停
                togglePlayPause();
                // Restarts the progress tick and replaces any pending auto-hide.
                showControls(controlTimeout);

            } else if (id == R.id.btn_exit) {

                activity.finish();

            } else if (id == R.id.btn_snapshot) {

                // 截图
                if (snapshotCallback != null) {
                    // A snapshot is taken only when a callback is set; a null bitmap from the view
                    // is still passed to it.
                    Bitmap bitmap = takeSnapshot();
                    snapshotCallback.onSnapshot(bitmap);
                }

            } else if (id == R.id.btn_next_frame) {

                // 下一帧
                nextFrame();

            } else if (id == R.id.btn_pre_frame) {

                // 上一帧
                previousFrame();
            }
        }

    };

    /**
     * The activity's layout must already contain all views looked up here; the frame buttons,
     * thumbnail list, video view, frame layer, time labels and snapshot views are used without
     * null checks.
     */
    public FramePlayer(final Activity activity) {

        try {
            // A load failure is only logged, and construction goes on.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Throwable e) {
            Log.e("TimaPlayer", "loadLibraries error", e);
            e.printStackTrace();
        }

        this.activity = activity;

        // 截屏的动画效果
        fadeAnimation = new AlphaAnimation(0.95f, 0);
        // The fade runs from 0.95 to 0 alpha over 800 ms; fill-after keeps the end state until
        // onAnimationEnd clears the animation.
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setDuration(800);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // 显示遮罩层
                snapLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 隐藏遮罩层
                snapAnimView.setAnimation(null);
                snapAnimView.setVisibility(View.GONE);

                // 2秒后隐藏截屏窗口
                messageHandler.removeCallbacks(hideSnapRunnable);
                // Removing first means a second snapshot restarts the 2-second window instead of
                // letting an earlier hide cut it short.
                messageHandler.postDelayed(hideSnapRunnable, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        videoView = activity.findViewById(R.id.video_view);

        videoView.initPlayer();
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                setPlayState(stateCompleted);
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Setting the error state stops the progress tick; togglePlayPause then treats the
                // next press as a restart from reset.
                setPlayState(stateError);
                // errorCallback defaults to a no-op, so it is never null here.
                errorCallback.onError(what, extra);
                // Returning true reports the error as handled to the media player.
                return true;
            }
        });

        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {

                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        setPlayState(statePreparing);
                        break;

                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        // When buffering ends, the state comes from whether the player is actually
                        // running, not from the state before buffering.
                        setPlayState(mp.isPlaying() ? statePlaying : statePaused);
                        break;
                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        setPlayState(statePlaying);
                        break;
                }

                infoCallback.onInfo(what, extra);
                // Returning false leaves the info event marked as not consumed.
                return false;
            }
        });

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Order matters: updateProgress caches the duration and fills the labels,
                // generateThumbnails needs the duration to place its ten samples, and syncPosition
                // then reads the start position.
                updateProgress();
                generateThumbnails();
                syncPosition();
            }
        });
        videoView.setRender(3);

        progressBar = activity.findViewById(R.id.app_video_seekBar);
        if (progressBar != null) {
            progressBar.setPadding(0, 0, 0, 0);
            // Progress is per-mille: at position 30000 of 120000 ms the bar shows 30000 * 1000 /
            // 120000 = 250.
            progressBar.setMax(1000);
            progressBar.setOnSeekBarChangeListener(seekBarListener);
        }

        playButton = activity.findViewById(R.id.app_video_play);

        nextFrameButton = activity.findViewById(R.id.btn_next_frame);
        prevFrameButton = activity.findViewById(R.id.btn_pre_frame);
        // Frame buttons get both listeners; a short press returns false from touchListener so the
        // click still performs one step.
        nextFrameButton.setOnTouchListener(touchListener);
        prevFrameButton.setOnTouchListener(touchListener);

        // Null views are skipped, so the exit and snapshot buttons may be absent from the layout.
        bindClickListeners(playButton, nextFrameButton, prevFrameButton,
                activity.findViewById(R.id.btn_exit),
                activity.findViewById(R.id.btn_snapshot));

        frameAdapter = new ThumbnailAdapter(activity);
        frameList = activity.findViewById(R.id.frame_recyclerView);
        frameList.setAdapter(frameAdapter);
        // Thumbnails scroll horizontally in the order the adapter receives them.
        LinearLayoutManager llayManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        frameList.setLayoutManager(llayManager);

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        videoBox = activity.findViewById(R.id.app_video_box);
        frameLayout = activity.findViewById(R.id.layout_frame);
        controlLayout = activity.findViewById(R.id.layout_media_controller);

        endTimeText = activity.findViewById(R.id.app_video_endTime);
        currentTimeText = activity.findViewById(R.id.app_video_currentTime);

        // Taps toggle the controls; gesturesEnabled gates only the vertical adjustments, and
        // horizontal seeking always works. A gesture seek moves position at once.
        gestures = new PlayerGestures(activity, videoView, messageHandler) {

            @Override
            void onTap() {
                if (controlsShown)
                    hideControls();
                else
                    showControls(controlTimeout);
            }

            @Override
            boolean canSeek() {
                return true;
            }

            @Override
            boolean canAdjust() {
                return gesturesEnabled;
            }

            @Override
            void onSeekTarget(long target) {
                // A gesture seek moves the cursor at once, so a following frame step starts from
                // the gesture target.
                position = (int) target;
            }
        };

        snapAnimView = activity.findViewById(R.id.snap_anim);
        snapLayout = activity.findViewById(R.id.snap_layout);
        snapImage = activity.findViewById(R.id.snap_image);
    }

    private void setPlayState(int state) {
        // statePreparing, statePlaying and statePaused only record the state; just completion and
        // error have side effects.
        playState = state;

        if (state == stateCompleted) {

            // Clears pending ticks before showControls posts a fresh one, so a single refresh loop
            // runs.
            messageHandler.removeMessages(1);
            // 60 * 60 * 1000 = 3,600,000 ms, so after completion the controls stay up for an hour
            // unless tapped away.
            showControls(60 * 60 * 1000);
            updatePlayButton();
            syncPosition();

        } else if (state == stateError) {

            // On error only the progress tick stops; the controls and button are left as they are.
            messageHandler.removeMessages(1);
        } else if (state == statePreparing) {

        } else if (state == statePlaying) {

        }
    }

    private void syncPosition() {

        // The frame layer is visible exactly while the player is not running, and updateProgress
        // relies on this to decide who owns position.
        frameLayout.setVisibility(videoView.isPlaying() ? View.GONE : View.VISIBLE);
        position = videoView.getCurrentPosition();
    }

    private void updatePlayButton() {

        // The icon follows the player's real state, not playState.
        playButton.setImageResource(videoView.isPlaying() ? R.drawable.ic_tima_player_pause : R.drawable.ic_tima_player_play);
    }

    private int dpToPx(float dpValue) {

        // The result is truncated toward zero by the int cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, activity.getResources().getDisplayMetrics());
    }

    /**
     * Called from executor threads; posting moves the adapter change onto uiHandler's thread. With
     * two workers, thumbnails arrive in the order jobs finish, which need not match time order.
     */
    private void addThumbnail(final String path) {

        // 更新UI
        uiHandler.post(new Runnable() {

            @Override
            public void run() {

                frameAdapter.addThumbnail(path);
                thumbnailsReady = true;
            }
        });
    }

    private void togglePlayPause() {

        // After completion or error, the bar is zeroed and the view reset before playing again, so
        // playback restarts rather than resuming.
        if (playState == stateCompleted || playState == stateError) {

            if (progressBar != null) {
                progressBar.setProgress(0);

                if (!hideBufferProgress)
                    progressBar.setSecondaryProgress(0);
            }

            videoView.reset();
            play();

        } else if (videoView.isPlaying()) {

            // playState is set before the player call, so onPause sees the new state at once.
            setPlayState(statePaused);
            pause();

        } else {

            setPlayState(statePlaying);
            play();
        }

        // Runs for all three branches so the icon and frame layer match the new player state.
        updatePlayButton();
        syncPosition();
    }

    /**
     * 生成缩略图
     */
    private void generateThumbnails() {

        // Both conditions are needed: thumbnailsReady alone can be true while the adapter is still
        // empty.
        if (thumbnailsReady && frameAdapter.getItemCount() > 0)
            return;

        long duration = videoView.getDuration();

        // Ten evenly spaced samples, each taken at the midpoint of its slice: duration 10000 gives
        // step 1000 and times 500, 1500 up to 9500.
        float step = ((duration + 0.0f) / 10);

        // Captured once, so every job in this batch loads the same path even if setVideoPath runs
        // again.
        String path = videoPath;

        int width = dpToPx(54.7f);
        int height = dpToPx(44.0f);

        for (long frame = 0; frame < 10 && !released; frame++) {

            long frameTime = (long) (frame * step + step / 2);
            // Keeps the last sample 35 ms before the end: duration 300 gives step 30, the tenth
            // time 9 * 30 + 15 = 285, clamped to 265.
            if (frameTime >= duration - 35) {
                frameTime = duration - 35;
            }

            final long finalFrameTime = frameTime;

            // After release() the field is null and no more jobs are submitted.
            ExecutorService service = executor;
            if (service != null) {
                service.submit(new Runnable() {

                    @Override
                    public void run() {

                        Log.d("TimaFramePlayer", "executor run start...frameTime:" + finalFrameTime);

                        FlideLoader loader = FlideLoader.with(activity);
                        loader.load(path);
                        loader.resize(-1, height);
                        loader.setTimeMs(finalFrameTime);
                        String targetPath = loader.getOrCreatePath();

                        // Only jobs that produce a path add a thumbnail, so the strip can hold
                        // fewer than ten.
                        if (targetPath != null)
                            addThumbnail(targetPath);

                        Log.d("TimaFramePlayer", "executor run end...frameTime:" + finalFrameTime);

                    }
                });
            }
        }
    }

    /**
     * Sets video path.
     */
    public void setVideoPath(String path) {

        // The path is stored before the view gets it, since the thumbnail jobs started by
        // onPrepared read videoPath.
        videoPath = path;
        videoView.setVideoPath(videoPath);
        // Runs synchronously on the caller's thread and opens the file a second time through
        // MediaExtractor.
        loadFrameRate();
    }

    private void loadFrameRate() {

        try {

            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(videoPath);

            // Every track is scanned, so with several video tracks the last one carrying a frame
            // rate wins.
            int count = extractor.getTrackCount();
            for (int i = 0; i < count; i++) {

                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_FRAME_RATE))
                    frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }

        } catch (IOException e) {
            // On failure frameRate keeps its earlier value, 30 unless a previous file set it.
            e.printStackTrace();
        }

    }

    public void setSnapshotCallback(SnapshotCallback callback) {
        snapshotCallback = callback;
    }

    /**
     * Shows the controller on screen.
     */
    public void showControls(int timeout) {

        // The first show makes the layout visible and notifies the callback; repeat calls only
        // refresh the button, the tick and the auto-hide.
        if (!controlsShown) {
            controlLayout.setVisibility(View.VISIBLE);
            controlsShown = true;
            playStateCallback.onPlayStateChanged(true);
        }

        updatePlayButton();
        // Posts an immediate tick; message 1 then repeats itself while the controls stay shown.
        messageHandler.sendEmptyMessage(1);
        messageHandler.removeMessages(2);

        // timeout 0 leaves no auto-hide pending, because the earlier removeMessages(2) has cleared
        // any old one.
        if (timeout != 0)
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(2), timeout);
    }

    /**
     * Plays video.
     */
    public void play() {
        videoView.start();
    }

    /**
     * Enable gesture adjust volume and brightness.
     */
    public void enableGestures(boolean enable) {

        // Only attaches; passing false, or a missing video box, changes nothing.
        if (enable && videoBox != null) {

            gestures.attach(videoBox);
        }
    }

    /**
     * Hides the controller on top of screen.
     */
    public void hideControls() {

        if (controlsShown) {
            controlLayout.setVisibility(View.GONE);
            // Stops the progress loop, since message 1 repeats only while controls are shown.
            messageHandler.removeMessages(1);
            controlsShown = false;
            playStateCallback.onPlayStateChanged(false);
        }
    }

    /**
     * Call to release resources.
     */
    public void release() {
        // Set before anything else so a thumbnail loop still running stops at its next check.
        released = true;
        releasePlayer(messageHandler, videoView);

        if (executor != null) {
            // shutdown stops new submissions but lets queued extraction jobs finish; their results
            // are still posted to uiHandler.
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Drops the handler's pending messages, stops and releases the view, and ends the native
     * profile.
     */
    static void releasePlayer(Handler messageHandler, IjkVideoView videoView) {
        // A null token removes every pending message and callback, including the progress tick,
        // auto-hide and snapshot hide.
        messageHandler.removeCallbacksAndMessages(null);
        videoView.stopPlayback();
        videoView.release(true);
        try {
            IjkMediaPlayer.native_profileEnd();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Call to pause video.
     */
    public void onPause() {

        // Only pauses when playState says playing; togglePlayPause, buffering end and rendering
        // start set that state.
        if (playState == statePlaying)
            pause();
    }

    public void pause() {
        videoView.pause();
    }

    /**
     * Used only to unmute the music stream when a seek-bar drag ends.
     */
    private final AudioManager audioManager;

    private View videoBox;
    private View frameLayout;
    private View controlLayout;

    private TextView endTimeText;
    private TextView currentTimeText;

    private void bindClickListeners(View... views) {

        for (View view : views) {
            if (view != null)
                view.setOnClickListener(clickListener);
        }
    }

    private long updateProgress() {
        // Returns 0 while a drag is under way, not the current position.
        if (seeking) return 0;

        // While paused, the frame layer is visible and position keeps the stepped or dragged
        // cursor instead of being overwritten by the player's reported position.
        if (frameLayout.getVisibility() != View.VISIBLE)
            position = videoView.getCurrentPosition();

        long duration = videoView.getDuration();

        if (progressBar != null) {

            if (duration > 0) {
                // With position 45000 and duration 90000, progress is 45000 * 1000 / 90000 = 500;
                // a zero duration skips the update, avoiding division by zero.
                long pos = position * 1000L / duration;
                progressBar.setProgress((int) pos);
            }

            if (!hideBufferProgress) {
                int percent = videoView.getBufferPercentage();
                // The 0..100 buffer percentage scales to the 0..1000 bar range.
                progressBar.setSecondaryProgress(percent * 10);
            }
        }

        // Cached for the seek listener, which converts bar progress back to milliseconds.
        this.duration = duration;
        currentTimeText.setText(formatTime(position));
        endTimeText.setText(formatTime(this.duration));
        return position;
    }

    /**
     * Runs on the main looper, so these handlers may touch views whichever thread posts to them.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:

                    updateProgress();
                    // The loop ends as soon as a drag starts or the controls hide; showControls or
                    // a frame step starts it again.
                    if (!seeking && controlsShown) {
                        sendMessageDelayed(obtainMessage(1), 1000);
                        updatePlayButton();
                    }
                    break;

                case 2:

                    hideControls();
                    break;

                case 3:

                    // Codes 3 and 4 call back into the gesture helper, which receives this handler
                    // in its constructor.
                    gestures.applySeek();
                    break;

                case 4:

                    gestures.hideOverlays();
                    break;
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            // Set first so a tick already queued returns early in updateProgress.
            seeking = true;
            // Show on seekbar drag
            showControls(60 * 60 * 1000);
            // Cancels the tick showControls just posted, so nothing refreshes the bar during the
            // drag.
            messageHandler.removeMessages(1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Bar progress back to milliseconds: duration 120000 and progress 250 give 30000.
            position = (int) (duration * seekBar.getProgress() * 1.0 / 1000.0);
            videoView.seekTo(position);

            showControls(controlTimeout);
            messageHandler.removeMessages(1);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            seeking = false;
            // The refresh restarts a second later, after seeking is cleared, giving the player
            // time to reach the new position.
            messageHandler.sendEmptyMessageDelayed(1, 1000);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (!fromUser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Only previews the time label during a drag; the seek happens once, on release.
            int newPosition = (int) (duration * progress * 1.0 / 1000.0);
            currentTimeText.setText(formatTime(newPosition));
        }
    };

    static String formatTime(long timeMs) {
        // 3725000 ms is 3725 s, so hours 1, minutes 2, seconds 5, formatted as 01:02:05.
        int totalSeconds = (int) (timeMs / 1000);

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The hour field appears only from one hour up: 59000 ms formats as 00:59.
        return hours > 0 ?
                String.format("%02d:%02d:%02d", hours, minutes, seconds) :
                String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Written on the UI thread by touchListener and read by the Timer threads, hence volatile.
     */
    private volatile boolean prevReleased, nextReleased;

    /**
     * No-op defaults so the listener call sites need no null checks.
     */
    private ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        public void onError(int what, int extra) {
        }
    };
    private InfoCallback infoCallback = new InfoCallback() {
        @Override
        public void onInfo(int what, int extra) {
        }
    };
    /**
     * Called only when the controls' visibility actually changes, with true for shown.
     */
    private PlayStateCallback playStateCallback = new PlayStateCallback() {
        @Override
        public void onPlayStateChanged(boolean isShow) {
        }
    };

    public interface ErrorCallback {
        void onError(int what, int extra);
    }

    public interface InfoCallback {
        void onInfo(int what, int extra);
    }

    /**
     * 控制栏显示状态回调
     */
    public interface PlayStateCallback {
        /**
         * @param isShow 控制栏显示为true,隐藏为false
         */
        void onPlayStateChanged(boolean isShow);
    }

    /**
     * Null until setSnapshotCallback, and the snapshot button does nothing while it is null.
     */
    private SnapshotCallback snapshotCallback;

    /**
     * 截屏回调接口
     */
    public interface SnapshotCallback {

        void onSnapshot(Bitmap bitmap);
    }

    /**
     * 截图
     *
     * @return
     */
    private Bitmap takeSnapshot() {
        Bitmap bm = videoView.getSnapshot();
        // The flash and preview appear only for a real bitmap; null is still returned to the
        // caller.
        if (null != bm) {
            showSnapshot(bm);
        }
        return bm;
    }

    private void nextFrame() {
        // One frame in whole milliseconds: 25 fps gives 40 ms, 30 fps gives 33 ms.
        int step = (int) (1000f / this.frameRate);
        Log.d("TimaFramePlayer", "nextFrame begin position: " + position + " step: " + step);
        position += step;
        // Clamps to the end so repeated steps stop at the last position instead of seeking past
        // it.
        if (position > videoView.getDuration()) {
            position = videoView.getDuration();
        }
        videoView.seekTo(position);
        Log.d("TimaFramePlayer", "nextFrame position> set:" + position + ", result:" + videoView.getCurrentPosition());
        // Removing then sending gives one immediate refresh; it keeps repeating only while the
        // controls are shown.
        messageHandler.removeMessages(1);
        messageHandler.sendEmptyMessage(1);
    }

    /**
     * 下一帧追踪
     */
    private void startNextFrameLoop() {
        // Uses the same step as nextFrame, fixed when the press starts. It runs on its own Timer
        // thread and stops only when nextReleased becomes true.
        final int step = (int) (1000f / this.frameRate);
        Log.d("TimaFramePlayer", "nextLongFrame begin position: " + position + " step: " + step);
        // A new Timer for each press; its thread writes position and calls seekTo off the main
        // thread, while the refresh goes through messageHandler.
        final Timer timer = new Timer();
        TimerTask nextFrameLongTick = new TimerTask() {

            @Override
            public void run() {
                if (nextReleased) {
                    timer.cancel();
                    return;
                }
                position += step;
                if (position > videoView.getDuration()) position = videoView.getDuration();
                videoView.seekTo(position);
                messageHandler.removeMessages(1);
                messageHandler.sendEmptyMessage(1);
            }
        };
        // Held for 2.2 s, the task steps at 1000, 1500 and 2000 ms: three frames, and the release
        // is consumed so no click step follows.
        timer.schedule(nextFrameLongTick, 1000, 500);
    }

    /**
     * 上一帧
     */
    private void previousFrame() {
        int step = (int) (1000f / this.frameRate);
        Log.d("TimaFramePlayer", "previousFrame begin position: " + position + " step: " + step);
        position -= step;
        // Clamps at 0, so stepping back at the start seeks to 0 again.
        if (position < 0) position = 0;
        videoView.seekTo(position);
        Log.d("TimaFramePlayer", "previousFrame position> set:" + position + ", result:" + videoView.getCurrentPosition());
        messageHandler.removeMessages(1);
        messageHandler.sendEmptyMessage(1);
    }

    /**
     * 上一帧追踪
     */

    private void startPreviousFrameLoop() {
        // Mirror of startNextFrameLoop; it stops only when prevReleased becomes true.
        final int step = (int) (1000f / this.frameRate);
        Log.d("TimaFramePlayer", "previousLongFrame begin position: " + position + " step: " + step);
        // Like the forward loop, each press creates its own Timer thread.
        final Timer timer = new Timer();
        TimerTask previousFrameLongTick = new TimerTask() {

            @Override
            public void run() {
                if (prevReleased) {
                    timer.cancel();
                    return;
                }
                position -= step;
                if (position < 0) position = 0;
                videoView.seekTo(position);
                messageHandler.removeMessages(1);
                messageHandler.sendEmptyMessage(1);
            }
        };

        // Same timing as the forward loop: first step after 1000 ms, then every 500 ms.
        timer.schedule(previousFrameLongTick, 1000, 500);
    }

    /**
     * Frame buttons step repeatedly on a long press. ACTION_DOWN pauses playback and starts a loop
     * whose first step comes after 1000 ms, then one every 500 ms. ACTION_UP (or ACTION_CANCEL, when
     * the system takes the touch away) sets the released flag to true, and the loop cancels its
     * timer on its next tick. A press longer than splitTime returns true, which consumes the up
     * event so the click listener adds no extra single step. A shorter press returns false, and the
     * click performs exactly one step.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        long nextDownTime;
        long prevDownTime;
        // Equal to the loops' first delay, so a press short enough to produce no timed step is
        // left to the click listener.
        int splitTime = 1000;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            if (id == R.id.btn_next_frame) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        nextReleased = false;
                        nextDownTime = System.currentTimeMillis();
                        // Pauses the view directly, so playState and the frame layer are not
                        // updated here.
                        if (videoView.isPlaying()) videoView.pause();
                        startNextFrameLoop();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        nextReleased = true;
                        long elapsedTime = System.currentTimeMillis() - nextDownTime;
                        // A press of exactly 1000 ms is not longer than splitTime, so it still
                        // returns false and the click adds a step.
                        if (elapsedTime > splitTime) {
                            return true;
                        }
                }

            } else if (id == R.id.btn_pre_frame) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        prevReleased = false;
                        prevDownTime = System.currentTimeMillis();
                        if (videoView.isPlaying()) videoView.pause();
                        startPreviousFrameLoop();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        prevReleased = true;
                        long elapsedTime = System.currentTimeMillis() - prevDownTime;
                        if (elapsedTime > splitTime) {
                            return true;
                        }
                }

            }

            // ACTION_DOWN and short releases return false so the view still tracks the press and
            // fires its click.
            return false;
        }
    };

}
