/*
 * Lets the user pick a time range on one video and reports it through TrimListener. loadVideo
 * reads the duration, sets the first range and starts a background thread that fills the shared
 * thumbnails array, which RangeBar draws. Touches on RangeBar move startMs and endMs through
 * moveStart and moveEnd, which keep the length limits. The rangeLoop runnable is posted by start
 * and removed by pause and release; while queued it redraws the bar every 100 ms and keeps
 * playback inside the range. release sets a volatile flag that the thumbnail thread checks, so it
 * stops early.
 */
package app.helper.common.trimmer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.quarero.mkd.R;

import java.util.Locale;

/**
 * Chooses a start and a length on one video: a preview that plays the chosen range, a bar of
 * frames over the video's duration with a handle at each end of the range, and cancel/confirm.
 * The range is at most TrimmerConfig's maximum and at least one second (or the whole video when
 * it is shorter).
 */
public class TrimmerView extends LinearLayout {
    private static final String TAG = "TrimmerView";
    /**
     * Shortest range in ms. moveStart and moveEnd cap it at durationMs, so a video shorter than
     * one second can still be chosen whole.
     */
    private static final long MIN_RANGE_MS = 1000;

    private final TrimmerConfig config;
    private final VideoView videoView;
    private final TextView rangeLabel;
    private final RangeBar rangeBar;
    private TrimListener trimListener;

    /**
     * Stays 0 until a video loads, and also when the duration can't be read. While it is 0,
     * touches, tap-to-play, resume and the range drawing are all skipped.
     */
    private long durationMs;
    private long startMs;
    private long endMs;
    /**
     * A new array is made on every loadVideo, and each thumbnail thread writes only into the array
     * it was given, so frames of an earlier video never land in the current one. release sets it
     * to null, and onDraw then draws no frames.
     */
    private Bitmap[] thumbnails;
    /**
     * Set by the owner. resume consumes it, so one request restarts playback at most once.
     */
    private boolean resumePending;
    /**
     * volatile because the thumbnail thread reads it between frames to stop early.
     */
    private volatile boolean released;

    // While playing, the preview jumps back to the start of the range once it reaches the end.
    private final Runnable rangeLoop = new Runnable() {
        @Override
        public void run() {
            // Once playback passes endMs it jumps back to startMs, so playing never leaves the
            // chosen range.
            if (videoView.isPlaying() && videoView.getCurrentPosition() >= endMs) {
                videoView.seekTo((int) startMs);
            }
            // Redraws on every pass, so the bar's position line follows playback even when no seek
            // happened.
            rangeBar.invalidate();
            // Reposts itself, so the loop runs until pause, start or release removes it.
            postDelayed(this, 100);
        }
    };

    /**
     * Stacks the preview so it fills the spare height (weight 1), then the label, then the bar
     * with handleWidth margins on both sides, then a row of two equal-width buttons.
     */
    public TrimmerView(Context context, TrimmerConfig config) {
        super(context);
        this.config = config;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.BLACK);

        videoView = new VideoView(context);
        videoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the preview toggles playback. It won't start before a video with a known
                // duration has loaded.
                if (videoView.isPlaying()) {
                    pause();
                } else if (durationMs > 0) {
                    start();
                }
            }
        });
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        videoParams.gravity = Gravity.CENTER;
        addView(videoView, videoParams);

        rangeLabel = new TextView(context);
        rangeLabel.setTextColor(Color.WHITE);
        rangeLabel.setGravity(Gravity.CENTER);
        rangeLabel.setPadding(0, config.handleWidth, 0, config.handleWidth);
        addView(rangeLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        rangeBar = new RangeBar(context);
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, config.barHeight);
        barParams.setMargins(config.handleWidth, 0, config.handleWidth, 0);
        addView(rangeBar, barParams);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        Button cancel = new Button(context);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trimListener != null) {
                    trimListener.onCancel();
                }
            }
        });
        Button confirm = new Button(context);
        confirm.setText(R.string.confirm);
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires a non-empty range. With an unreadable video both ends are 0, so confirm
                // does nothing. pause stops the preview and its loop before the listener gets the
                // range.
                if (trimListener != null && endMs > startMs) {
                    pause();
                    trimListener.onTrim(startMs, endMs);
                }
            }
        });
        buttons.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Fills the label with the empty 0 to 0 range before any video loads.
        updateLabel();
    }

    public void setTrimListener(TrimListener listener) {
        this.trimListener = listener;
    }

    /**
     * Reads the duration, selects the first part of the video up to the maximum length, starts
     * the preview when the config asks for it, and extracts the bar's frames in the background.
     */
    public void loadVideo(Uri uri) {
        durationMs = readDuration(uri);
        startMs = 0;
        // For example, with a 30 s maximum, a 95 000 ms video starts as 0 to 30 000, a 12 000 ms
        // video as 0 to 12 000, and an unreadable one as 0 to 0.
        endMs = Math.min(durationMs, config.maxDurationMs);
        thumbnails = new Bitmap[config.thumbnailCount];
        updateLabel();
        rangeBar.invalidate();
        videoView.setVideoURI(uri);
        if (config.autoPlay && durationMs > 0) {
            start();
        }
        // Returns at once. Frames appear on the bar one by one as the background thread decodes
        // them.
        loadThumbnails(uri, thumbnails);
    }

    public void pause() {
        // The loop is removed first, so a paused preview neither redraws every 100 ms nor jumps
        // back to the start.
        removeCallbacks(rangeLoop);
        videoView.pause();
    }

    /**
     * Plays again only when a pause asked for it through setResumePending(true).
     */
    public void resume() {
        // A released view, or one with no loaded video, never restarts. The flag is cleared only
        // when playback actually restarts here.
        if (resumePending && !released && durationMs > 0) {
            resumePending = false;
            start();
        }
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public void release() {
        // Set first so a running thumbnail thread stops at its next frame.
        released = true;
        removeCallbacks(rangeLoop);
        videoView.stopPlayback();
        thumbnails = null;
    }

    private void start() {
        // Always plays from startMs, so tapping play or resuming restarts the range from its
        // beginning.
        videoView.seekTo((int) startMs);
        videoView.start();
        // Removing before posting keeps exactly one rangeLoop queued, however often start is
        // called.
        removeCallbacks(rangeLoop);
        post(rangeLoop);
    }

    private long readDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration key gives 0. A non-numeric value throws NumberFormatException,
            // which is a RuntimeException, so it is caught below and also gives 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            Log.d(TAG, "cannot read duration of " + uri + ": " + e.getMessage());
            return 0;
        } finally {
            // The retriever is released on every path, including both returns.
            releaseQuietly(retriever);
        }
    }

    /**
     * One frame from the middle of each of thumbnailCount equal parts of the video, scaled to the
     * bar's height. Frames that cannot be decoded leave their slot empty.
     */
    private void loadThumbnails(final Uri uri, final Bitmap[] target) {
        // Copied so the thread uses this load's duration even if a later loadVideo changes the
        // field.
        final long duration = durationMs;
        if (duration <= 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(getContext(), uri);
                    for (int i = 0; i < target.length && !released; i++) {
                        // Midpoint of slot i in microseconds. For a 10 000 ms video with 5 frames,
                        // slot 0 gives 10 000 000 * 1 / 10 = 1 000 000 us and slot 4 gives 9 000
                        // 000 us. Multiplying before dividing keeps the precision.
                        long timeUs = duration * 1000 * (2 * i + 1) / (2 * target.length);
                        // OPTION_CLOSEST_SYNC takes the nearest sync frame, so the picture can be
                        // somewhat off the exact midpoint.
                        Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame == null || frame.getHeight() == 0) {
                            continue;
                        }
                        int height = config.barHeight;
                        // Keeps the frame's aspect ratio at the bar's height, with integer
                        // division and at least 1 px wide. For example, a 1920x1080 frame on a 168
                        // px bar becomes 298x168.
                        int width = Math.max(1, frame.getWidth() * height / frame.getHeight());
                        target[i] = Bitmap.createScaledBitmap(frame, width, height, true);
                        // Runs off the UI thread, hence postInvalidate. Each frame shows as soon
                        // as it is decoded.
                        rangeBar.postInvalidate();
                    }
                } catch (RuntimeException e) {
                    Log.d(TAG, "cannot read frames of " + uri + ": " + e.getMessage());
                } finally {
                    releaseQuietly(retriever);
                }
            }
        }, "trimmer-thumbnails").start();
    }

    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Log.d(TAG, "release: " + e.getMessage());
        }
    }

    private void updateLabel() {
        rangeLabel.setText(getContext().getString(R.string.trim_selection,
                formatTime(startMs), formatTime(endMs), (endMs - startMs) / 1000f));
    }

    private static String formatTime(long ms) {
        long seconds = ms / 1000;
        // Minutes, seconds and tenths, with minutes not wrapped into hours. For example, 75 430 ms
        // gives 01:15.4.
        return String.format(Locale.US, "%02d:%02d.%d", seconds / 60, seconds % 60, (ms % 1000) / 100);
    }

    private void moveStart(long t) {
        // Start stays between 0 and one minRange before the end. If the range then exceeds the
        // maximum, the end follows. For example, with a 30 s maximum and a range of 20 000 to 45
        // 000, dragging start to 5 000 makes the range 40 000 long, so the end moves to 35 000.
        long minRange = Math.min(MIN_RANGE_MS, durationMs);
        startMs = Math.max(0, Math.min(t, endMs - minRange));
        if (endMs - startMs > config.maxDurationMs) {
            endMs = startMs + config.maxDurationMs;
        }
    }

    private void moveEnd(long t) {
        long minRange = Math.min(MIN_RANGE_MS, durationMs);
        // Mirror of moveStart: the end stays between startMs + minRange and durationMs, and the
        // start follows when the range grows past the maximum. For example, with start 10 000, a
        // 60 000 ms video and a 30 s maximum, dragging to 50 000 moves the start to 20 000, and
        // dragging to 10 300 gives an end of 11 000.
        endMs = Math.min(durationMs, Math.max(t, startMs + minRange));
        if (endMs - startMs > config.maxDurationMs) {
            startMs = endMs - config.maxDurationMs;
        }
    }

    /**
     * The frames over the whole duration, the parts outside the range shaded, a handle at each end
     * of the range and a line at the preview's position. Dragging moves the nearer handle.
     */
    private class RangeBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect slot = new Rect();
        private boolean draggingStart;

        RangeBar(Context context) {
            super(context);
        }

        private int usableWidth() {
            // Bar width minus a handle margin on each side, at least 1 so a bar that is not yet
            // laid out still gives a finite scale.
            return Math.max(1, getWidth() - 2 * config.handleWidth);
        }

        private float xAt(long t) {
            // Maps a time to x on the bar. For example, on a 1000 px bar with 36 px handles (928
            // px usable), t = 30 000 of a 60 000 ms video gives 36 + 0.5 * 928 = 500.
            return config.handleWidth + (durationMs <= 0 ? 0 : (float) t / durationMs * usableWidth());
        }

        private long timeAt(float x) {
            // Inverse of xAt, clamped to 0..durationMs, so touches on the margins or past the ends
            // still give a valid time.
            long t = (long) ((x - config.handleWidth) / usableWidth() * durationMs);
            return Math.max(0, Math.min(durationMs, t));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            int hw = config.handleWidth;
            canvas.drawColor(Color.DKGRAY);
            // Read once into a local, since release can set the field to null.
            Bitmap[] frames = thumbnails;
            if (frames != null) {
                for (int i = 0; i < frames.length; i++) {
                    if (frames[i] != null) {
                        // Slot i covers the i-th equal share of the usable width, and the frame is
                        // stretched into it. Empty slots keep the dark gray background.
                        slot.set(hw + usableWidth() * i / frames.length, 0, hw + usableWidth() * (i + 1) / frames.length, h);
                        canvas.drawBitmap(frames[i], null, slot, paint);
                    }
                }
            }
            // Without a duration only the background and frames are drawn. There is no range or
            // handle yet.
            if (durationMs <= 0) {
                return;
            }
            float xs = xAt(startMs);
            float xe = xAt(endMs);
            // Shades everything outside the range, margins included. The handles are then painted
            // over the shade.
            paint.setColor(0x99000000);
            canvas.drawRect(0, 0, xs, h, paint);
            canvas.drawRect(xe, 0, w, h, paint);
            paint.setColor(0xFFFF9539);
            // Each handle sits just outside its end of the range, so the range stays unshaded. The
            // thin strips at the top and bottom join the handles into a frame.
            canvas.drawRect(xs - hw, 0, xs, h, paint);
            canvas.drawRect(xe, 0, xe + hw, h, paint);
            canvas.drawRect(xs, 0, xe, hw / 4f, paint);
            canvas.drawRect(xs, h - hw / 4f, xe, h, paint);
            if (videoView.isPlaying()) {
                // A 2 px line at the playback position. rangeLoop's invalidate keeps it moving.
                float xp = xAt(videoView.getCurrentPosition());
                paint.setColor(Color.WHITE);
                canvas.drawRect(xp - 1, 0, xp + 1, h, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (durationMs <= 0) {
                return false;
            }
            float x = event.getX();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The nearer handle is picked once per gesture. On a tie the start handle
                    // wins.
                    draggingStart = Math.abs(x - xAt(startMs)) <= Math.abs(x - xAt(endMs));
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // fall through: a tap moves the nearer handle as well
                case MotionEvent.ACTION_MOVE:
                    if (draggingStart) {
                        moveStart(timeAt(x));
                    } else {
                        moveEnd(timeAt(x));
                    }
                    // While paused, the preview seeks to the moved handle so its frame shows.
                    // While playing, the position is left alone until the finger lifts.
                    if (!videoView.isPlaying()) {
                        videoView.seekTo((int) (draggingStart ? startMs : endMs));
                    }
                    updateLabel();
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (videoView.isPlaying()) {
                        // After the drag ends, playback restarts from the start as it stands now.
                        videoView.seekTo((int) startMs);
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
