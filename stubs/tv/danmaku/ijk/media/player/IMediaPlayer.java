/*
 * Declares a few members of ijkplayer's IMediaPlayer, whose library interface also has start,
 * pause, seekTo, setDataSource and release.
 */
package tv.danmaku.ijk.media.player;

import android.view.Surface;

/*
 * Stand-in for ijkplayer's IMediaPlayer (bilibili ijkplayer, not served by any registry): the
 * player contract as the project calls it, with ijkplayer's info and error codes and listener
 * shapes. IjkMediaPlayer in this folder implements it.
 */
public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;

    int MEDIA_ERROR_UNKNOWN = 1;

    boolean isPlaying();

    /**
     * In ms; 0 while unknown.
     */
    long getDuration();

    void setLooping(boolean looping);

    /**
     * null takes the picture off the surface it had.
     */
    void setSurface(Surface surface);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    /**
     * Returns true when the error was handled.
     */
    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
