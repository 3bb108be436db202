/*
 * Plays a file or stream in video_view and runs the optional controls around it. The constructor
 * loads the native libraries and hooks the view's prepared, completion, error and info callbacks.
 * It binds the buttons and creates the PlayerGestures subclass, whose gates read the lock and
 * enable flags. play stores the url and open starts it; an error schedules message 5, which calls
 * open again until retryCount is used up. All timed work runs through one main-looper handler:
 * codes 1 progress refresh, 2 auto-hide, 3 gesture seek, 4 overlay hide and 5 reconnect. Several
 * public methods are other names for the same operation.
 */
package com.quarero.lib.ijkplayer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarero.mkd.R;

import java.util.Arrays;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Player controller around IjkVideoView for file playback and the live preview. Like FramePlayer
 * it finds its views in the activity: video_view must exist, every control view is optional,
 * but app_video_box (tap, drag gestures) brings the volume, brightness and seek overlays that
 * PlayerGestures drives for both players. Controls: layout_media_controller (the bar that shows
 * and hides), app_video_play, app_video_seekBar, app_video_currentTime, app_video_endTime,
 * app_video_title, app_video_loading, app_video_fullscreen, app_video_lock, app_video_previous,
 * app_video_next, btn_snapshot.
 */
public class VideoPlayer {

    private final Activity activity;
    private final IjkVideoView videoView;
    /**
     * Optional; every use is guarded by a null check.
     */
    private final SeekBar progressBar;

    private ImageView playButton;
    private View controlLayout;
    private View videoBox;
    private View loadingView;
    private View fullscreenButton;
    private View lockButton;
    private View previousButton;
    private View nextButton;
    private TextView titleText;
    private TextView currentTimeText;
    private TextView endTimeText;

    /**
     * Created in the constructor, after messageHandler, which the field initializer has already
     * built.
     */
    private final PlayerGestures gestures;

    /**
     * False when the player libraries could not be loaded.
     */
    private boolean supported = true;
    /**
     * The last url given to play. Reconnects and the play button after a failure reopen it.
     */
    private String url;
    /**
     * Null until set or until options() creates defaults; open passes it to the view only when
     * non-null.
     */
    private PlayerOptions playOptions;
    private MediaControls mediaControls;
    /**
     * With autoPlay, resume() restarts the playback that pause() interrupted.
     */
    private boolean autoPlay = true;
    /**
     * Set by pause and cleared by resume.
     */
    private boolean wasPlaying;
    /**
     * Applied on every prepare, so a change takes effect the next time a source is prepared.
     */
    private boolean looping;
    /**
     * Changed only by setFullscreen, never by toggleFullscreen, which only requests an
     * orientation.
     */
    private boolean fullscreen;
    private boolean locked;
    /**
     * Set on error and cleared by open; while set, the play button reopens the url instead of
     * starting.
     */
    private boolean failed;
    /**
     * Defaults to 0, so the first error goes straight to onReconnectFailed.
     */
    private int retryCount;
    /**
     * Reconnects used for the current url; reset by play and by a successful prepare.
     */
    private int retries;

    private boolean controlsEnabled = true;
    /**
     * Tracks whether showControls ran, even when controlLayout is absent; the refresh loop of
     * message 1 runs only while it is true.
     */
    private boolean controlsShown;
    /**
     * With 0, controls shown by a tap stay up until hidden.
     */
    private int controlTimeout = 0;
    private boolean gesturesEnabled = true;
    private boolean seekEnabled = true;
    /**
     * True while the user drags the seek bar, so progress refreshes leave the bar alone.
     */
    private boolean seeking;
    /**
     * The duration cached by updateProgress and zeroed by reset; the seek bar converts its
     * progress to time with it.
     */
    private long duration;

    private PlaylistNavigator navigator;
    private Runnable preparedAction;
    private Runnable completeRunnable;
    private ScreenshotListener screenshotListener;

    /**
     * The default no-op listeners let the player call them without null checks.
     */
    private ErrorListener errorListener = new ErrorListener() {
        @Override
        public void onError(int what, int extra) {
        }
    };
    private InfoListener infoListener = new InfoListener() {
        @Override
        public void onInfo(int what, int extra) {
        }
    };
    private PlayStateListener playStateListener = new PlayStateListener() {
        @Override
        public void onControlsVisibilityChanged(boolean shown) {
        }
    };
    private ReconnectListener reconnectListener = new ReconnectListener() {
        @Override
        public void onReconnectFailed() {
        }
    };

    /**
     * One listener is shared by all buttons and dispatches by view id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();

            if (id == R.id.app_video_play) {

                togglePlayPause();
                // Restarts the auto-hide timer after the press.
                showControls(controlTimeout);

            } else if (id == R.id.app_video_fullscreen) {

                toggleFullscreen();

            } else if (id == R.id.app_video_lock) {

                // While locked, taps and drags on the video do nothing and the controls stay
                // hidden.
                locked = !locked;
                // Non-null here, since the click came from this button.
                lockButton.setSelected(locked);
                if (locked)
                    hideControls();

            } else if (id == R.id.btn_snapshot) {

                // The listener can receive null.
                if (screenshotListener != null)
                    screenshotListener.onScreenshot(videoView.getSnapshot());

            } else if (id == R.id.app_video_previous) {

                if (navigator != null)
                    navigator.playPrevious();

            } else if (id == R.id.app_video_next) {

                if (navigator != null)
                    navigator.playNext();
            }
        }
    };

    public VideoPlayer(final Activity activity) {

        try {
            // If the libraries cannot be loaded the player reports itself unsupported.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Throwable e) {
            // Catching Throwable also covers Errors such as UnsatisfiedLinkError. Construction
            // goes on either way, and isSupported() reports the result.
            supported = false;
            Log.e("VideoPlayer", "loadLibraries error", e);
        }

        this.activity = activity;

        // Required: it is used without a null check.
        videoView = activity.findViewById(R.id.video_view);
        videoView.initPlayer();

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                // A successful prepare resets the retry budget, so retryCount limits consecutive
                // failures rather than the total.
                retries = 0;
                mp.setLooping(looping);
                setVisible(loadingView, false);
                // Runs before the first progress update, so the action sees the freshly prepared
                // player.
                if (preparedAction != null)
                    preparedAction.run();
                updateProgress();
                updatePlayButton();
            }
        });

        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Stops the progress refresh loop at the end of playback.
                messageHandler.removeMessages(1);
                // One hour keeps the controls visible after completion.
                showControls(60 * 60 * 1000);
                updatePlayButton();
                if (completeRunnable != null)
                    completeRunnable.run();
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                failed = true;
                setVisible(loadingView, false);
                updatePlayButton();
                errorListener.onError(what, extra);
                // Up to retryCount reconnects, one second apart, before giving up.
                if (retries < retryCount) {
                    retries++;
                    // Message 5 calls open again one second later, as long as a url is set.
                    messageHandler.sendEmptyMessageDelayed(5, 1000);
                } else {
                    // With retryCount 2, the first two errors in a row schedule reconnects and the
                    // third reports failure, unless a prepare succeeds in between.
                    reconnectListener.onReconnectFailed();
                }
                return true;
            }
        });

        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {

                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        // The loading sign follows buffering and hides when the first frame
                        // renders.
                        setVisible(loadingView, true);
                        break;

                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        setVisible(loadingView, false);
                        break;
                }

                // Listeners are told after the loading sign is updated.
                infoListener.onInfo(what, extra);
                return false;
            }
        });

        progressBar = activity.findViewById(R.id.app_video_seekBar);
        if (progressBar != null) {
            // Zero padding lets the bar's track run to the view's edges.
            progressBar.setPadding(0, 0, 0, 0);
            // Both updateProgress and the seek listener depend on this 0..1000 scale.
            progressBar.setMax(1000);
            progressBar.setOnSeekBarChangeListener(seekBarListener);
        }

        playButton = activity.findViewById(R.id.app_video_play);
        controlLayout = activity.findViewById(R.id.layout_media_controller);
        videoBox = activity.findViewById(R.id.app_video_box);
        loadingView = activity.findViewById(R.id.app_video_loading);
        fullscreenButton = activity.findViewById(R.id.app_video_fullscreen);
        lockButton = activity.findViewById(R.id.app_video_lock);
        previousButton = activity.findViewById(R.id.app_video_previous);
        nextButton = activity.findViewById(R.id.app_video_next);
        titleText = activity.findViewById(R.id.app_video_title);
        currentTimeText = activity.findViewById(R.id.app_video_currentTime);
        endTimeText = activity.findViewById(R.id.app_video_endTime);

        // btn_snapshot is looked up only here, for its click listener.
        bindClickListeners(playButton, fullscreenButton, lockButton, previousButton, nextButton,
                activity.findViewById(R.id.btn_snapshot));

        // Prev and next show only once a navigator is set, the lock only in fullscreen.
        setVisible(previousButton, false);
        setVisible(nextButton, false);
        setVisible(lockButton, false);

        // While locked, taps and drags do nothing. Horizontal drags seek when seeking is enabled
        // and the video has a duration (a live stream has none); vertical drags change the volume
        // or brightness when gestures are enabled.
        gestures = new PlayerGestures(activity, videoView, messageHandler) {

            @Override
            void onTap() {
                if (!locked)
                    toggleControls();
            }

            @Override
            boolean canSeek() {
                // A duration of 0 or less, as with a live stream, turns seeking by drag off.
                return !locked && seekEnabled && videoView.getDuration() > 0;
            }

            @Override
            boolean canAdjust() {
                return !locked && gesturesEnabled;
            }
        };

        // Without app_video_box there are no taps or drags, so controls can't be toggled by touch.
        if (videoBox != null)
            gestures.attach(videoBox);
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * Options applied to each following play().
     */
    public void setPlayOptions(PlayerOptions options) {
        playOptions = options;
    }

    /**
     * The live screen's name for setPlayOptions.
     */
    public void setSourceUrl(PlayerOptions options) {
        setPlayOptions(options);
    }

    /**
     * Created lazily, so the setters below all change the same object that open later passes on.
     */
    private PlayerOptions options() {
        if (playOptions == null)
            playOptions = PlayerOptions.defaultOptions();
        return playOptions;
    }

    public void setMediaCodecEnabled(boolean enabled) {
        options().setMediaCodec(enabled);
    }

    /**
     * Cache on lets the player hold back output until enough packets are buffered.
     */
    public void setCacheEnabled(boolean enabled) {
        // The value goes into the player option map as the string "1" or "0".
        options().getPlayerOptions().put("packet-buffering", enabled ? "1" : "0");
    }

    /**
     * Binds an on-screen controller: it gets the video view as its player and is shown or hidden
     * by taps on the video.
     */
    public void setMediaControls(MediaControls controls) {
        mediaControls = controls;
        // The controller drives the video view directly and is placed against the video box when
        // there is one.
        controls.setPlayer(videoView);
        controls.setAnchorView(videoBox != null ? videoBox : videoView);
        controls.setEnabled(controlsEnabled);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTitle(String title) {
        if (titleText != null)
            titleText.setText(title);
    }

    public void setGestureEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public void setSeekEnabled(boolean enabled) {
        seekEnabled = enabled;
        if (progressBar != null)
            progressBar.setEnabled(enabled);
    }

    public void setControllerTimeout(long timeout) {
        // The long is cast to int ms; 0 means controls shown by a tap do not hide on their own.
        controlTimeout = (int) timeout;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        videoView.setKeepScreenOn(keepScreenOn);
    }

    /**
     * Scale names "fitParent", "fillParent", "wrapContent", "fitXY", "16:9", "4:3", in the order
     * of AspectMeasurer's modes. An unknown name fits the parent.
     */
    public void setAspectRatio(String aspectRatio) {
        // indexOf gives -1 for an unknown name or null, which falls back to mode 0; "16:9" gives
        // 4.
        int mode = Arrays.asList("fitParent", "fillParent", "wrapContent", "fitXY", "16:9", "4:3").indexOf(aspectRatio);
        videoView.setAspectRatio(mode < 0 ? 0 : mode);
    }

    /**
     * With controls disabled, taps no longer show the controls.
     */
    public void setControlsEnabled(boolean enabled) {
        controlsEnabled = enabled;
        if (mediaControls != null)
            mediaControls.setEnabled(enabled);
        // Disabling also takes down a bar that is already showing.
        if (!enabled)
            hideControls();
    }

    /**
     * Puts the control views in their first state: no loading sign, the bar up when controls are
     * enabled.
     */
    public void initViews() {
        // Sets the loading sign and play button to match the current state of the view.
        setVisible(loadingView, false);
        updatePlayButton();
        if (controlsEnabled)
            showControls(controlTimeout);
        else
            hideControls();
    }

    public void setNavigator(PlaylistNavigator navigator) {
        this.navigator = navigator;
        // Both buttons follow the navigator: shown when one is set, hidden when it is cleared.
        setVisible(previousButton, navigator != null);
        setVisible(nextButton, navigator != null);
    }

    public void setPreparedAction(Runnable action) {
        preparedAction = action;
    }

    public void setOnCompleteRunnable(Runnable runnable) {
        completeRunnable = runnable;
    }

    public void setScreenshotListener(ScreenshotListener listener) {
        screenshotListener = listener;
    }

    public void setPlayStateListener(PlayStateListener listener) {
        playStateListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setReconnectListener(ReconnectListener listener) {
        reconnectListener = listener;
    }

    /**
     * Opens url with the play options and starts it once prepared.
     */
    public void play(String url) {
        this.url = url;
        retries = 0;
        // Cancels a reconnect queued for an earlier url, so it can't reopen the new one.
        messageHandler.removeMessages(5);
        open();
    }

    private void open() {
        // Clearing failed here means each reconnect attempt starts from a clean state.
        failed = false;
        // Plays with the view's current options when none were ever set.
        if (playOptions != null)
            videoView.setOptions(playOptions);
        videoView.setVideoPath(url);
        videoView.start();
        // The loading sign stays until prepare, an error or the first rendered frame hides it.
        setVisible(loadingView, true);
    }

    /**
     * Plays url from positionMs, e.g. the downloaded copy of what was playing.
     */
    public void playFrom(String url, int positionMs) {
        play(url);
        // The seek is issued right after start, before the new source is prepared.
        videoView.seekTo(positionMs);
    }

    /**
     * Clears what was playing and plays url from the start.
     */
    public void changeSource(String url) {
        reset();
        play(url);
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    /**
     * Stops the current item and clears its progress, before another item is played.
     */
    public void reset() {
        stopPlayback();
        duration = 0;
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
        }
        // The time labels show formatTime(0) until the next item reports its progress.
        setText(currentTimeText, FramePlayer.formatTime(0));
        setText(endTimeText, FramePlayer.formatTime(0));
    }

    public void stopPlayback() {
        // A pending reconnect would restart what was stopped.
        messageHandler.removeMessages(5);
        // The loading sign is hidden because a stopped source no longer reports prepare or
        // rendering.
        videoView.stopPlayback();
        setVisible(loadingView, false);
        updatePlayButton();
    }

    /**
     * The live screen's name for stopPlayback.
     */
    public void stopPlayer() {
        stopPlayback();
    }

    /**
     * Remembers whether it was playing, for resume().
     */
    public void pause() {
        // Must be read before pausing, since afterwards isPlaying is false.
        wasPlaying = videoView.isPlaying();
        videoView.pause();
        updatePlayButton();
    }

    /**
     * The live screen's name for pause.
     */
    public void pausePlayback() {
        pause();
    }

    public void resume() {
        if (autoPlay && wasPlaying)
            videoView.start();
        // Cleared so a second resume without a pause does nothing.
        wasPlaying = false;
        updatePlayButton();
    }

    public void release() {
        FramePlayer.releasePlayer(messageHandler, videoView);
    }

    /**
     * Fullscreen is landscape: this requests the other orientation, and the activity's
     * configuration change then reports the new one through setFullscreen or
     * onOrientationChanged.
     */
    public void toggleFullscreen() {
        activity.setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Returns true when it was fullscreen and went back to portrait.
     */
    public boolean exitFullscreen() {
        if (!fullscreen)
            return false;
        // Only a request; the fullscreen flag changes when the activity reports the new
        // orientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return true;
    }

    /**
     * The lock belongs to fullscreen, so leaving it unlocks.
     */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (fullscreenButton != null)
            fullscreenButton.setSelected(fullscreen);
        if (!fullscreen && locked) {
            locked = false;
            // Non-null: locked can only become true through a click on this button.
            lockButton.setSelected(false);
        }
        // The lock button shows only in fullscreen.
        setVisible(lockButton, fullscreen);
    }

    public void onOrientationChanged(boolean portrait) {
        setFullscreen(!portrait);
    }

    /**
     * The live screen's name for onOrientationChanged.
     */
    public void setPortraitMode(boolean portrait) {
        onOrientationChanged(portrait);
    }

    public boolean isControlLocked() {
        return locked;
    }

    private void togglePlayPause() {
        // Three cases: playing pauses; after a failure with a url, play reopens it with a fresh
        // retry budget; otherwise the view starts.
        if (videoView.isPlaying())
            videoView.pause();
        else if (failed && url != null)
            play(url);
        else
            videoView.start();
        updatePlayButton();
    }

    private void updatePlayButton() {
        if (playButton != null)
            playButton.setImageResource(videoView.isPlaying() ? R.drawable.ic_tima_player_pause : R.drawable.ic_tima_player_play);
    }

    /**
     * Taps toggle the bound controller by its own isShowing(), and this player's bar by its flag.
     */
    private void toggleControls() {
        // The bound controller is shown only when controls are enabled, but it can always be
        // hidden.
        if (mediaControls != null) {
            if (mediaControls.isShowing())
                mediaControls.hide();
            else if (controlsEnabled)
                mediaControls.show();
        }
        if (controlsShown)
            hideControls();
        else
            showControls(controlTimeout);
    }

    private void showControls(int timeout) {

        // Returning early leaves any queued hide or refresh messages as they are.
        if (!controlsEnabled || locked)
            return;

        // The listener hears only actual changes, not every repeated show.
        if (!controlsShown) {
            setVisible(controlLayout, true);
            controlsShown = true;
            playStateListener.onControlsVisibilityChanged(true);
        }

        updatePlayButton();
        // Starts the refresh loop at once, so the bar and labels are current when they appear.
        messageHandler.sendEmptyMessage(1);
        messageHandler.removeMessages(2);

        // Removing the old hide message first means a timeout of 0 also cancels an earlier pending
        // hide.
        if (timeout != 0)
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(2), timeout);
    }

    private void hideControls() {

        if (controlsShown) {
            setVisible(controlLayout, false);
            // Removing message 1 ends the refresh loop, and the flag keeps it from being
            // re-posted.
            messageHandler.removeMessages(1);
            controlsShown = false;
            playStateListener.onControlsVisibilityChanged(false);
        }
    }

    private void bindClickListeners(View... views) {

        // Null views are skipped, so any button may be left out of the layout.
        for (View view : views) {
            if (view != null)
                view.setOnClickListener(clickListener);
        }
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static void setText(TextView view, String text) {
        if (view != null)
            view.setText(text);
    }

    /**
     * The seek bar runs 0..1000, in per mille of duration. Returns 0 without touching the UI
     * while the user drags the bar.
     */
    private long updateProgress() {
        if (seeking) return 0;

        long position = videoView.getCurrentPosition();
        long duration = videoView.getDuration();

        if (progressBar != null) {

            // Skipped while the duration is unknown or zero (a live stream), which avoids a
            // division by zero.
            if (duration > 0)
                progressBar.setProgress((int) (position * 1000L / duration));

            // The buffer percentage runs 0..100, so times 10 matches the 0..1000 scale; 45% gives
            // 450.
            progressBar.setSecondaryProgress(videoView.getBufferPercentage() * 10);
        }

        // The seek-bar listener converts progress back to time with this cached value.
        this.duration = duration;
        setText(currentTimeText, FramePlayer.formatTime(position));
        // A negative duration shows as zero.
        setText(endTimeText, FramePlayer.formatTime(Math.max(duration, 0)));
        return position;
    }

    /**
     * Message codes. 1 refreshes progress every 1000 ms while controls are shown and no seek-bar
     * drag is active. 2 hides the controls, and a bound controller too. 3 applies the pending
     * gesture seek. 4 hides the volume, brightness and seek overlays. 5 reopens the url after an
     * error.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:

                    updateProgress();
                    if (!seeking && controlsShown) {
                        // The loop re-posts itself only while controls are shown and no drag is
                        // active, which keeps the labels current.
                        sendMessageDelayed(obtainMessage(1), 1000);
                        updatePlayButton();
                    }
                    break;

                case 2:

                    hideControls();
                    // The auto-hide also takes down the bound controller.
                    if (mediaControls != null && mediaControls.isShowing())
                        mediaControls.hide();
                    break;

                case 3:

                    gestures.applySeek();
                    break;

                case 4:

                    gestures.hideOverlays();
                    break;

                case 5:

                    if (url != null) {
                        Log.d("VideoPlayer", "reconnect " + retries + "/" + retryCount + ": " + url);
                        // open does not reset retries, so the count keeps rising across reconnect
                        // attempts.
                        open();
                    }
                    break;
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            seeking = true;
            // One hour keeps the controls up for the whole drag.
            showControls(60 * 60 * 1000);
            // showControls has just queued message 1. Removing it keeps progress refreshes from
            // moving the bar during the drag.
            messageHandler.removeMessages(1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Progress 250 with a duration of 120000 ms seeks to 30000.
            videoView.seekTo((int) (duration * seekBar.getProgress() / 1000));

            showControls(controlTimeout);
            // showControls queued an immediate refresh; it is dropped so the refresh waits 1 s for
            // the seek to land.
            messageHandler.removeMessages(1);
            seeking = false;
            messageHandler.sendEmptyMessageDelayed(1, 1000);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // During a drag this only updates the time label.
            if (fromUser)
                setText(currentTimeText, FramePlayer.formatTime(duration * progress / 1000));
        }
    };

    public interface ErrorListener {
        void onError(int what, int extra);
    }

    public interface InfoListener {
        void onInfo(int what, int extra);
    }

    /**
     * Controls-visibility callback.
     */
    public interface PlayStateListener {
        /**
         * @param shown true when the controls show, false when they hide
         */
        void onControlsVisibilityChanged(boolean shown);
    }

    public interface ScreenshotListener {
        void onScreenshot(Bitmap bitmap);
    }

    /**
     * Called when the last of retryCount reconnects has failed too.
     */
    public interface ReconnectListener {
        void onReconnectFailed();
    }
}
