/*
 * Turns touches on the video box into three drag actions and a tap: seeking, stream volume and
 * window brightness. attach feeds every touch to a GestureDetector that reports back to this
 * listener. onDown marks a new gesture, and the first onScroll of that gesture fixes its axis and
 * screen half. Later scrolls go to seekByGesture, adjustVolume or adjustBrightness, which measure
 * from values captured at the gesture's start and keep only one overlay visible. On ACTION_UP,
 * endGesture clears those values and posts messages 3 and 4 to the owner's handler, which must
 * call applySeek and hideOverlays back. The subclass supplies onTap and the canSeek and canAdjust
 * gates.
 */
package com.quarero.lib.ijkplayer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarero.mkd.R;

/**
 * The drag gestures on the video box and the overlays they show, for FramePlayer and VideoPlayer:
 * horizontal drags seek, vertical drags change the volume on the right half and the brightness on
 * the left half, and a single tap goes to the player. The overlays are the activity's
 * app_video_volume_box, app_video_brightness_box and app_video_fastForward_box views. A gesture's
 * end sends the player's handler message 3 (applySeek) and message 4 (hideOverlays).
 */
abstract class PlayerGestures extends GestureDetector.SimpleOnGestureListener {

    /**
     * Supplies the display metrics, the audio service, the overlay views and the window whose
     * brightness is changed.
     */
    private final Activity activity;
    /**
     * Gives the position and duration for seeking, and its width and height turn drag distances
     * into fractions.
     */
    private final IjkVideoView videoView;
    /**
     * The owner's handler: this class posts codes 1, 3 and 4 to it and relies on it to route 3 and
     * 4 back here.
     */
    private final Handler messageHandler;

    /**
     * Read only in the constructor and used only to decide which half of the screen a gesture
     * starts on.
     */
    private int screenWidth;

    /**
     * Top of the STREAM_MUSIC range; a full-height drag moves the volume by this many steps.
     */
    private final int maxVolume;
    private final AudioManager audioManager;

    private View volumeBox;
    private ImageView volumeIcon;
    private View brightnessBox;
    private View fastForwardBox;

    private TextView volumeText;
    private TextView fastForwardText;
    private TextView fastForwardTargetText;
    private TextView fastForwardAllText;
    private TextView brightnessText;

    /**
     * Set by onDown and cleared by the first onScroll, so the axis and side below are decided once
     * per gesture.
     */
    private boolean firstScroll;
    private boolean rightSide;
    private boolean horizontalScroll;

    /**
     * The activity's content view must already be set, because the overlay views are looked up
     * here and later used without null checks.
     */
    PlayerGestures(Activity activity, IjkVideoView videoView, Handler messageHandler) {

        this.activity = activity;
        this.videoView = videoView;
        this.messageHandler = messageHandler;

        // 获取屏幕的宽度
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        volumeBox = activity.findViewById(R.id.app_video_volume_box);
        volumeIcon = activity.findViewById(R.id.app_video_volume_icon);
        brightnessBox = activity.findViewById(R.id.app_video_brightness_box);
        fastForwardBox = activity.findViewById(R.id.app_video_fastForward_box);

        volumeText = activity.findViewById(R.id.app_video_volume);
        fastForwardText = activity.findViewById(R.id.app_video_fastForward);
        fastForwardTargetText = activity.findViewById(R.id.app_video_fastForward_target);
        fastForwardAllText = activity.findViewById(R.id.app_video_fastForward_all);
        brightnessText = activity.findViewById(R.id.app_video_brightness);
    }

    /**
     * A single tap on the video.
     */
    abstract void onTap();

    /**
     * Whether a horizontal drag seeks now.
     */
    abstract boolean canSeek();

    /**
     * Whether a vertical drag changes the volume or the brightness now.
     */
    abstract boolean canAdjust();

    /**
     * Each new gesture seek target, in ms, before it is applied.
     */
    void onSeekTarget(long target) {
    }

    /**
     * Lets the touches on videoBox drive the gestures.
     */
    void attach(View videoBox) {

        // The detector calls this object's onDown, onScroll and onSingleTapConfirmed.
        final GestureDetector detector = new GestureDetector(activity, this);

        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (detector.onTouchEvent(event))
                    return true;

                // An ACTION_UP the detector did not consume ends the gesture.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
                    endGesture();

                // Returning false leaves the event to the view's own handling.
                return false;
            }
        });
    }

    /**
     * Message 3: seeks to the pending gesture target and refreshes the progress (message 1).
     */
    void applySeek() {

        // -1 means no seek is pending, so a repeated message 3 does nothing.
        if (seekTarget >= 0) {

            videoView.seekTo((int) seekTarget);
            // Cancelling the queued refresh first means the seek bar shows the new position at
            // once rather than on the old schedule.
            messageHandler.removeMessages(1);
            messageHandler.sendEmptyMessage(1);
            // Clearing the target stops endGesture from queuing another seek for the same drag.
            seekTarget = -1;
        }
    }

    /**
     * Message 4: hides the volume, brightness and seek overlays.
     */
    void hideOverlays() {

        volumeBox.setVisibility(View.GONE);
        brightnessBox.setVisibility(View.GONE);
        fastForwardBox.setVisibility(View.GONE);
    }

    @Override
    public boolean onDown(MotionEvent e) {

        firstScroll = true;
        return super.onDown(e);
    }

    /**
     * Gesture to tap comfirmed.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        // Confirmed taps come only when no second tap follows, so double taps never reach onTap.
        onTap();
        return true;
    }

    /**
     * Fired on drag seek gesture.
     * Horizontal gestures fires seek intent.
     * Vertical gestures adjusts volume and brightness.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {

        // e1 is the down event, so dx and dy are totals since the gesture began. The
        // adjustments below are therefore relative to values captured at its start, not summed
        // per event. Dragging right or up gives a positive fraction.
        float dx = e1.getX() - e2.getX();
        float dy = e1.getY() - e2.getY();

        // Direction and screen half are fixed by the first scroll of each gesture, since
        // onDown resets the flag. The right half changes volume and the left half brightness.
        // canSeek gates the horizontal seeking and canAdjust the vertical adjustments.
        if (firstScroll) {

            // distX and distY are the step since the previous event, so the first step's larger
            // axis wins. For example, distX 12 and distY -5 give a horizontal drag, and a tie also
            // counts as horizontal.
            horizontalScroll = Math.abs(distX) >= Math.abs(distY);
            // Uses the down point, so a drag that crosses the middle keeps the side it started on.
            rightSide = e1.getX() > screenWidth * 0.5f;
            firstScroll = false;
        }

        if (horizontalScroll) {
            // A drag 300 px to the right on a 1000 px wide view gives -(-300)/1000 = 0.3.
            if (canSeek())
                seekByGesture(-dx / videoView.getWidth());

        } else if (canAdjust()) {

            // Screen y grows downward, so dragging 200 px up on an 800 px tall view gives 0.25.
            float percent = dy / videoView.getHeight();
            if (rightSide) adjustVolume(percent);
            else adjustBrightness(percent);
        }

        return super.onScroll(e1, e2, distX, distY);
    }

    /**
     * Clearing the originals makes the next volume or brightness gesture start again from the
     * current values. A pending gesture seek is applied at once, and the overlays hide 500 ms
     * later.
     */
    private void endGesture() {

        // -1 makes adjustVolume and adjustBrightness read fresh starting values on the next
        // gesture.
        originalVolume = -1;
        originalBrightness = -1;

        if (seekTarget >= 0) {
            // Removing before sending leaves exactly one message 3 in the queue.
            messageHandler.removeMessages(3);
            messageHandler.sendEmptyMessage(3);
        }

        // Hide video brightness box and video volume box and video fastForward box
        messageHandler.removeMessages(4);
        // Removing first restarts the 500 ms delay, so a gesture ending soon after another one
        // postpones the hide.
        messageHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Starting values of the current gesture, with -1 meaning not captured yet.
     */
    private float originalBrightness = -1;
    private int originalVolume = -1;

    /**
     * Target in ms of the drag in progress, with -1 meaning none.
     */
    private long seekTarget = -1;

    /**
     * Example: maxVolume 15, starting volume 5 and fraction 0.4 give 6 + 5 = 11, shown as 73%. The
     * result is clamped to 0..maxVolume, and 0% shows "off" with the muted icon.
     */
    private void adjustVolume(float percent) {

        // The starting volume is read only once per gesture, so every scroll event measures from
        // the same base.
        if (originalVolume == -1) {

            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (originalVolume < 0)
                originalVolume = 0;
        }

        // The cast truncates toward zero, so with maxVolume 15 any fraction between -0.0667 and
        // 0.0667 leaves the volume unchanged.
        int targetVolume = (int) (maxVolume * percent) + originalVolume;
        if (targetVolume > maxVolume) targetVolume = maxVolume;
        else if (targetVolume < 0) targetVolume = 0;

        // Flags 0 changes the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
        // The percentage is truncated, so 11 of 15 shows 73 rather than 73.3.
        int percentage = (int) (targetVolume * 1.0 / maxVolume * 100);
        String volume = percentage + "%";

        if (percentage == 0)
            volume = "off";

        volumeIcon.setImageResource(percentage == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);

        // Show video volume box
        volumeBox.setVisibility(View.VISIBLE);
        volumeText.setText(volume);
        volumeText.setVisibility(View.VISIBLE);

        // Hide video fastForward box and video brightness box
        brightnessBox.setVisibility(View.GONE);
        fastForwardBox.setVisibility(View.GONE);
    }

    /**
     * A negative window brightness means the window follows the system setting; both that and 0
     * start from 0.5. The result is clamped to 0.01..1.0, so the screen never goes fully dark.
     * Example: 0.5 plus an upward drag of 0.3 of the height gives 0.8, shown as 80%.
     */
    private void adjustBrightness(float percent) {

        if (originalBrightness < 0) {

            originalBrightness = activity.getWindow().getAttributes().screenBrightness;

            // The else branch catches values between 0 and 0.01, which are raised to the lowest
            // allowed level.
            if (originalBrightness <= 0)
                originalBrightness = 0.50f;
            else if (originalBrightness < 0.01f)
                originalBrightness = 0.01f;
        }

        Log.d(FramePlayer.class.getSimpleName(), "brightness:" + originalBrightness + ",percent:" + percent);
        // Show video brightness box
        brightnessBox.setVisibility(View.VISIBLE);

        // Hide video volume box and video fastForward box
        volumeBox.setVisibility(View.GONE);
        fastForwardBox.setVisibility(View.GONE);

        // The window's attributes are edited in place and take effect only through setAttributes
        // below.
        WindowManager.LayoutParams wpm = activity.getWindow().getAttributes();
        wpm.screenBrightness = originalBrightness + percent;

        if (wpm.screenBrightness > 1.0f)
            wpm.screenBrightness = 1.0f;
        else if (wpm.screenBrightness < 0.01f)
            wpm.screenBrightness = 0.01f;

        // Truncated, so the lowest level of 0.01 shows as 1%.
        int percentage = ((int) (wpm.screenBrightness * 100));
        brightnessText.setText(percentage + "%");
        activity.getWindow().setAttributes(wpm);
    }

    /**
     * The seek span is the drag fraction times the smaller of 100000 ms and the remaining time.
     * Example: at 20000 of 300000 ms, dragging half the width right gives 50000, so the target is
     * 70000 and the label shows "+50s". Dragging half the width left gives -50000, so the target
     * clamps to 0 and the label shows "-20s". The seek is applied only when the gesture ends,
     * through message 3.
     */
    private void seekByGesture(float percent) {

        // Current position and duration in ms, read fresh on every scroll event.
        long current = videoView.getCurrentPosition();
        long duration = videoView.getDuration();
        // The remaining time also caps the span. At 290000 of 300000 ms, a drag of the full width
        // adds only 10000.
        long add = (long) (Math.min(100000L, duration - current) * percent);
        seekTarget = current + add;

        if (seekTarget > duration)
            seekTarget = duration;

        else if (seekTarget <= 0) {

            seekTarget = 0;
            // After clamping to 0, the label shows the real move back to the start rather than the
            // larger requested one.
            add = -current;
        }

        // Runs on every scroll event, before any seek happens.
        onSeekTarget(seekTarget);

        // The cast applies before the division, giving whole seconds, so moves under one second
        // show no overlay.
        int showTime = (int) add / 1000;

        if (showTime != 0) {

            // Show video fastForward box
            fastForwardBox.setVisibility(View.VISIBLE);

            // Hide video volume box and video brightness box
            volumeBox.setVisibility(View.GONE);
            brightnessBox.setVisibility(View.GONE);

            String fastForwardTime = (showTime > 0 ? "+" : "") + showTime;
            fastForwardText.setText(fastForwardTime + "s");
            String fastForwardTarget = FramePlayer.formatTime(seekTarget) + "/";
            fastForwardTargetText.setText(fastForwardTarget);
            String videoDuration = FramePlayer.formatTime(duration);
            fastForwardAllText.setText(videoDuration);
        }
    }
}
