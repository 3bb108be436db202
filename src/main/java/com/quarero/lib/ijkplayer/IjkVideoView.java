/*
 * Wraps an IjkMediaPlayer in a FrameLayout that also serves as a
 * MediaController.MediaPlayerControl. openVideo creates a fresh player for the path, applies the
 * options and installs the internal listeners, then prepares asynchronously. Those listeners
 * update currentState and forward each event to the caller's listeners. On prepared they apply a
 * pending seek and a wanted start. The picture comes from a TextureRender child whose surface
 * callbacks attach whichever player exists, so the surface and the player may appear in either
 * order.
 */
package com.quarero.lib.ijkplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video widget used in layouts. It owns one IjkMediaPlayer at a time and shows its picture on a
 * RenderView. Options set before setVideoPath apply to that source; setVideoPath opens and
 * prepares at once, and playback starts when start() was asked for (before or after prepared) or
 * when the "start-on-prepared" option says so.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    private static final String TAG = "IjkVideoView";

    /**
     * isInPlaybackState treats ERROR, IDLE and PREPARING as not ready and every other state as
     * ready.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    /**
     * Set by the completion listener. A completed player still counts as ready, so start() and
     * seekTo go straight to it.
     */
    private static final int STATE_COMPLETED = 5;

    /**
     * Kept after release, so reset() can reopen the same source.
     */
    private String path;
    private PlayerOptions options;
    /**
     * Replaced on every openVideo. It is null after release or stopPlayback.
     */
    private IjkMediaPlayer mediaPlayer;
    /**
     * currentState is where the player is; targetState is where the caller wants it, applied
     * once the player is prepared.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    /**
     * Milliseconds to seek to once prepared. 0 means no seek, so a pending seek to 0 is never
     * applied.
     */
    private int seekWhenPrepared;
    /**
     * Last percent from the buffering listener; reset to 0 for each new player.
     */
    private int bufferPercentage;
    /**
     * Last size the player reported, kept so a render created later by setRender gets it at once.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Mode handed to each new render view.
     */
    private int aspectRatio = 0;

    /**
     * Null when setRender(0) chose no picture.
     */
    private RenderView renderView;
    /**
     * Set when the render's surface is created and cleared when the render is replaced.
     */
    private RenderView.SurfaceHolder surfaceHolder;

    /**
     * The caller's listeners, any of which may be null. The internal listeners call them after
     * updating state.
     */
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnInfoListener onInfoListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlayer();
    }

    /**
     * Back to the idle state with a fresh picture surface. The constructor runs it too, so a
     * view that is only given a path also shows the picture.
     */
    public void initPlayer() {
        // Clears the old size, so a new render is not sized to the previous video.
        videoWidth = 0;
        videoHeight = 0;
        currentState = STATE_IDLE;
        targetState = STATE_IDLE;
        // Any non-zero value builds the same TextureRender here.
        setRender(2);
        // A focusable, focused view can receive key events.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * The map page's name for initPlayer().
     */
    public void initVideoView() {
        initPlayer();
    }

    /**
     * 0 shows no picture. Every other kind gets a TextureView, because snapshots read the
     * picture back from one.
     */
    public void setRender(int render) {
        // The player is taken off the old surface first, so it does not keep drawing into a view
        // that is being removed.
        if (renderView != null) {
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(null);
            }
            renderView.removeRenderCallback(renderCallback);
            removeView(renderView.getView());
            renderView = null;
            surfaceHolder = null;
        }
        if (render == 0) {
            return;
        }
        renderView = new TextureRender(getContext());
        // The new view gets the current mode and any known video size, so replacing it during
        // playback keeps the layout.
        renderView.setAspectRatio(aspectRatio);
        if (videoWidth > 0 && videoHeight > 0) {
            renderView.setVideoSize(videoWidth, videoHeight);
        }
        // Centred in the frame; its own onMeasure chooses its size within the frame's bounds.
        addView(renderView.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // A brand new view has no surface yet, so the player is attached later, when
        // onSurfaceTextureAvailable reaches renderCallback.
        renderView.addRenderCallback(renderCallback);
    }

    /**
     * One of AspectMeasurer's modes: 0 fit, 1 fill, 2 wrap, 3 match, 4 16:9, 5 4:3.
     */
    public void setAspectRatio(int aspectRatio) {
        // Stored so a render created later gets the same mode.
        this.aspectRatio = aspectRatio;
        if (renderView != null) {
            renderView.setAspectRatio(aspectRatio);
        }
    }

    public void setOptions(PlayerOptions options) {
        // Read only in openVideo, so new options take effect at the next setVideoPath or reset().
        this.options = options;
    }

    public void setVideoPath(String path) {
        this.path = path;
        // A new source drops any pending seek that was meant for the old one.
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Reopens the current path from the start, e.g. to replay after completion or an error. A
     * start() asked for before or after it plays once prepared.
     */
    public void reset() {
        seekWhenPrepared = 0;
        openVideo();
    }

    private void openVideo() {
        // Without a path there is nothing to open, so reset() does nothing before setVideoPath.
        if (path == null) {
            return;
        }
        // false keeps targetState, so a start() asked for earlier still plays the new source.
        release(false);
        try {
            mediaPlayer = new IjkMediaPlayer();
            // Options go on the new player before its data source is set and before prepareAsync.
            applyOptions(mediaPlayer);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
            bufferPercentage = 0;
            mediaPlayer.setDataSource(path);
            // If the surface already exists the player gets it now; otherwise onSurfaceCreated
            // attaches it later.
            if (surfaceHolder != null) {
                surfaceHolder.attachMediaPlayer(mediaPlayer);
            }
            // Returns at once; preparedListener continues the startup.
            mediaPlayer.prepareAsync();
            // Reached only if nothing above threw. Otherwise the catch sets ERROR through
            // errorListener.
            currentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "Unable to open " + path, e);
            // Sent through the same listener as player errors, so the state becomes ERROR and the
            // caller's onErrorListener hears about it.
            errorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Each map of PlayerOptions goes to the ijkplayer category of the same name. The three flags
     * go to the player category: hardware decoding, no audio unless audio is enabled, and
     * subtitle decoding.
     */
    private void applyOptions(IjkMediaPlayer player) {
        // Without options the player is left with ijkplayer's defaults, and even the three flags
        // are not set.
        if (options == null) {
            return;
        }
        // Category names are matched as strings, and an unknown name skips its whole map.
        for (Map.Entry<String, HashMap<String, String>> category : options.optionCategories.entrySet()) {
            int id;
            switch (category.getKey()) {
                case "OPT_CATEGORY_FORMAT":
                    id = IjkMediaPlayer.OPT_CATEGORY_FORMAT;
                    break;
                case "OPT_CATEGORY_CODEC":
                    id = IjkMediaPlayer.OPT_CATEGORY_CODEC;
                    break;
                case "OPT_CATEGORY_PLAYER":
                    id = IjkMediaPlayer.OPT_CATEGORY_PLAYER;
                    break;
                default:
                    continue;
            }
            for (Map.Entry<String, String> option : category.getValue().entrySet()) {
                // Each key and value is passed through as text, in the map's iteration order.
                player.setOption(id, option.getKey(), option.getValue());
            }
        }
        // These three are always set when options exist, after all the category maps.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", options.getMediaCodec() ? 1 : 0);
        // For example, getAudioEnabled() false sends "an" as 1.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "an", options.getAudioEnabled() ? 0 : 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "subtitle", options.getSubtitlesEnabled() ? 1 : 0);
    }

    private boolean isInPlaybackState() {
        // Only in PREPARED, PLAYING, PAUSED or COMPLETED do start, seekTo, getDuration and the
        // other player calls reach the player.
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    @Override
    public void start() {
        // Before prepared only the wish is recorded; preparedListener calls start() again once
        // preparation finishes.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // isPlaying is checked so a paused or completed player keeps its state. targetState is
        // still set, so a pending start is dropped.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    /**
     * In ms; -1 until prepared.
     */
    @Override
    public int getDuration() {
        return isInPlaybackState() ? (int) mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        // Before prepared this returns 0, where getDuration returns -1.
        return isInPlaybackState() ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Before prepared the position is kept and applied once prepared.
     */
    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            // A direct seek replaces any pending one.
            seekWhenPrepared = 0;
        } else {
            // Overwrites an earlier pending seek, so only the last one before prepare is applied,
            // and 0 cancels it.
            seekWhenPrepared = msec;
        }
    }

    @Override
    public int getBufferPercentage() {
        // Kept after completion; it changes back to 0 only when openVideo creates a new player.
        return mediaPlayer != null ? bufferPercentage : 0;
    }

    @Override
    public boolean canPause() {
        return isInPlaybackState();
    }

    /**
     * A live stream has no duration and cannot seek.
     */
    @Override
    public boolean canSeekBackward() {
        // getDuration is -1 before prepared and 0 or less for a source without a length; both give
        // false.
        return getDuration() > 0;
    }

    @Override
    public boolean canSeekForward() {
        return getDuration() > 0;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            if (surfaceHolder != null) {
                // Clears the render's player reference, so onSurfaceTextureDestroyed does not call
                // into a released player.
                surfaceHolder.attachMediaPlayer(null);
            }
            // A player that failed has nothing to stop.
            if (currentState != STATE_ERROR) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            // Unlike release(false), this always clears a wanted start.
            targetState = STATE_IDLE;
        }
    }

    /**
     * Frees the player. With clearTargetState false a start() asked for still applies to the next
     * source.
     */
    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            if (surfaceHolder != null) {
                // Same detach as in stopPlayback, for the same reason.
                surfaceHolder.attachMediaPlayer(null);
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    /**
     * The current picture, or null when there is no surface to read it from.
     */
    public Bitmap getSnapshot() {
        // With setRender(0) there is no render, so this returns null.
        return renderView != null ? renderView.takeScreenshot() : null;
    }

    /**
     * The map page's name for getSnapshot().
     */
    public Bitmap captureFrame() {
        return getSnapshot();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        // Read only when the event fires, so it can be set after setVideoPath, as long as
        // preparation has not finished.
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // Set before the caller's listener runs, so getDuration and seekTo already work inside
            // its onPrepared.
            currentState = STATE_PREPARED;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            // A seekTo made in the caller's onPrepared clears seekWhenPrepared, so the caller's
            // seek wins over one asked for earlier.
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            if (targetState == STATE_PLAYING) {
                // start() now finds PREPARED and starts the player. After a pause() before
                // preparation, targetState is PAUSED and nothing starts.
                start();
            }
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            // Stored even without a render, for setRender to use later.
            videoWidth = width;
            videoHeight = height;
            if (renderView != null) {
                renderView.setVideoSize(width, height);
                // Zero or negative sample-ratio parts are ignored by TextureRender.
                renderView.setVideoSampleAspectRatio(sarNum, sarDen);
            }
            // The render view resizes itself; requestLayout lets the frame measure again around
            // it.
            requestLayout();
        }
    };

    private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            currentState = STATE_COMPLETED;
            // targetState also becomes COMPLETED, so reset() does not play again unless start() is
            // called.
            targetState = STATE_COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.d(TAG, "Error: " + what + "," + extra);
            // Both states become ERROR, so a wanted start is dropped and stopPlayback skips
            // stop().
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (onErrorListener != null) {
                onErrorListener.onError(mp, what, extra);
            }
            // Always reports the error as handled, whatever the caller's listener returns.
            return true;
        }
    };

    private final IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Returns false when no listener is set or the listener declines the event.
            return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            bufferPercentage = percent;
        }
    };

    /**
     * Hands each new surface to the current player. Size changes need nothing here: the render
     * view measures itself.
     */
    private final RenderView.RenderCallback renderCallback = new RenderView.RenderCallback() {
        @Override
        public void onSurfaceCreated(RenderView.SurfaceHolder holder) {
            // Kept so openVideo, stopPlayback and release can attach or detach players later.
            surfaceHolder = holder;
            if (mediaPlayer != null) {
                // A player created before the surface existed gets it here.
                holder.attachMediaPlayer(mediaPlayer);
            }
        }

        @Override
        public void onSurfaceSizeChanged(RenderView.SurfaceHolder holder, int width, int height) {
        }

        @Override
        public void onSurfaceChanged(RenderView.SurfaceHolder holder, int format, int width, int height) {
        }
    };

    /**
     * TextureView picture for the player. It sizes itself with AspectMeasurer, hands its surface
     * to the attached player and can read the current frame back as a bitmap.
     */
    private static class TextureRender extends TextureView implements RenderView, TextureView.SurfaceTextureListener {
        /**
         * Computes the measured size from the video size, sample aspect ratio, rotation and mode.
         */
        private final AspectMeasurer measurer = new AspectMeasurer(this);
        private final List<RenderCallback> callbacks = new ArrayList<>();
        /**
         * Wraps the SurfaceTexture. It is null before the texture is available and after it is
         * destroyed, which is what isReady reports.
         */
        private Surface surface;
        private int surfaceWidth;
        private int surfaceHeight;
        /**
         * Last player given through the holder; it is taken off the surface when the texture is
         * destroyed.
         */
        private IMediaPlayer attachedPlayer;

        private final SurfaceHolder holder = new SurfaceHolder() {
            @Override
            public void attachMediaPlayer(IMediaPlayer mediaPlayer) {
                // A null argument only forgets the player; nothing is called on the old one.
                attachedPlayer = mediaPlayer;
                if (mediaPlayer != null) {
                    // After the texture is destroyed surface is null, so a player attached then
                    // has no surface until the next onSurfaceTextureAvailable.
                    mediaPlayer.setSurface(surface);
                }
            }

            @Override
            public RenderView getRenderView() {
                return TextureRender.this;
            }
        };

        TextureRender(Context context) {
            super(context);
            setSurfaceTextureListener(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The size comes from the measurer rather than TextureView's own measuring, so the
            // aspect mode applies.
            measurer.measure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public boolean isReady() {
            return surface != null;
        }

        @Override
        public Bitmap takeScreenshot() {
            // isAvailable is false until the texture exists, and getBitmap copies the current
            // frame.
            return isAvailable() ? getBitmap() : null;
        }

        @Override
        public void setAspectRatio(int aspectRatio) {
            measurer.setAspectMode(aspectRatio);
            // Runs onMeasure again with the new mode.
            requestLayout();
        }

        @Override
        public void setVideoSize(int videoWidth, int videoHeight) {
            // A size with a zero side is ignored, so the last valid size stays.
            if (videoWidth > 0 && videoHeight > 0) {
                measurer.setVideoSize(videoWidth, videoHeight);
                requestLayout();
            }
        }

        @Override
        public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
            if (videoSarNum > 0 && videoSarDen > 0) {
                measurer.setSampleAspectRatio(videoSarNum, videoSarDen);
                requestLayout();
            }
        }

        @Override
        public void setVideoRotation(int degree) {
            measurer.setVideoRotation(degree);
            // The measurer is told as well as the view, so measuring accounts for the rotation.
            setRotation(degree);
        }

        /**
         * A callback added while the surface exists hears about it at once.
         */
        @Override
        public void addRenderCallback(RenderCallback callback) {
            callbacks.add(callback);
            if (surface != null) {
                callback.onSurfaceCreated(holder);
                callback.onSurfaceSizeChanged(holder, surfaceWidth, surfaceHeight);
            }
        }

        @Override
        public void removeRenderCallback(RenderCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // A new Surface is made for each texture; the previous one was released in
            // onSurfaceTextureDestroyed.
            surface = new Surface(surfaceTexture);
            surfaceWidth = width;
            surfaceHeight = height;
            // Each callback attaches its player here; renderCallback, for example, hands over the
            // current mediaPlayer.
            for (RenderCallback callback : callbacks) {
                callback.onSurfaceCreated(holder);
                callback.onSurfaceSizeChanged(holder, width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
            for (RenderCallback callback : callbacks) {
                // A resize reaches callbacks only through onSurfaceChanged, not
                // onSurfaceSizeChanged.
                callback.onSurfaceChanged(holder, 0, width, height);
            }
        }

        /**
         * The callbacks have no destroyed event, so the player is taken off the surface here.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            if (attachedPlayer != null) {
                attachedPlayer.setSurface(null);
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            // Returning true lets TextureView release the SurfaceTexture; a new one arrives with
            // the next onSurfaceTextureAvailable.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    }
}
