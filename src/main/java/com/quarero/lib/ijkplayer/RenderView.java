package com.quarero.lib.ijkplayer;

import android.graphics.Bitmap;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Video surface. Callers feed it the video size, sample aspect ratio and rotation so it can size
 * itself.
 */
public interface RenderView {
    View getView();

    boolean isReady();

    Bitmap takeScreenshot();

    void setAspectRatio(int aspectRatio);

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setVideoRotation(int degree);

    void addRenderCallback(RenderCallback callback);

    void removeRenderCallback(RenderCallback callback);

    /**
     * Surface lifecycle events. Each event passes the holder of the surface.
     */
    interface RenderCallback {
        void onSurfaceCreated(SurfaceHolder surfaceHolder);

        void onSurfaceSizeChanged(SurfaceHolder surfaceHolder, int width, int height);

        void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height);
    }

    /**
     * Links a media player to a surface and gives the view that renders it.
     */
    interface SurfaceHolder {
        void attachMediaPlayer(IMediaPlayer mediaPlayer);

        RenderView getRenderView();
    }
}
