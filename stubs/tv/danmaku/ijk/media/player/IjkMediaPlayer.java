package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.HashMap;

/*
 * Stand-in for ijkplayer's IjkMediaPlayer (bilibili ijkplayer, not served by any registry): a
 * renderer. It has no native libraries of its own and hands playback on to Android's
 * android.media.MediaPlayer, which opens the same file paths and http/rtsp URLs. Options are kept
 * per category as ijkplayer takes them; the stand-in acts on the two that MediaPlayer can follow:
 * player "start-on-prepared" (ijkplayer's default 1: start by itself once prepared) and player "an"
 * (1: no audio). The others (codec, buffering, format and demuxer tuning) have no MediaPlayer
 * counterpart and are only kept.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private static boolean librariesLoaded;
    private static String profiledLibrary;
    private static long profileStart;

    private final MediaPlayer player = new MediaPlayer();
    /**
     * Keyed by "category:name", e.g. "4:start-on-prepared".
     */
    private final HashMap<String, String> options = new HashMap<>();

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    /**
     * ijkplayer loads ijkffmpeg, ijksdl and ijkplayer here, through the given loader or
     * System.loadLibrary. This stand-in's engine is MediaPlayer, so with no loader there is nothing
     * to load; a caller's loader is still handed the three names, once per process.
     */
    public static synchronized void loadLibrariesOnce(IjkLibLoader libLoader) {
        if (librariesLoaded) {
            return;
        }
        if (libLoader != null) {
            libLoader.loadLibrary("ijkffmpeg");
            libLoader.loadLibrary("ijksdl");
            libLoader.loadLibrary("ijkplayer");
        }
        librariesLoaded = true;
    }

    /**
     * Starts timing the named library; native_profileEnd logs how long it ran.
     */
    public static synchronized void native_profileBegin(String libName) {
        // ijkplayer declares the profile calls as native methods; this stub only logs elapsed time
        // and tracks one library at a time, so a second begin before an end replaces the first
        // name and start time.
        profiledLibrary = libName;
        profileStart = SystemClock.elapsedRealtime();
        Log.d(TAG, "profile begin: " + libName);
    }

    public static synchronized void native_profileEnd() {
        if (profiledLibrary != null) {
            Log.d(TAG, "profile end: " + profiledLibrary + ", "
                    + (SystemClock.elapsedRealtime() - profileStart) + " ms");
            profiledLibrary = null;
        }
    }

    /**
     * Unlike ijkplayer, whose constructor loads its native libraries through loadLibrariesOnce
     * with its default loader, this constructor loads nothing and leaves librariesLoaded
     * untouched, so a loader only ever runs when a caller invokes loadLibrariesOnce itself.
     */
    public IjkMediaPlayer() {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
                // The listener may have started playback itself.
                if (!"0".equals(options.get(OPT_CATEGORY_PLAYER + ":start-on-prepared")) && !player.isPlaying()) {
                    player.start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(IjkMediaPlayer.this);
                }
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (onBufferingUpdateListener != null) {
                    onBufferingUpdateListener.onBufferingUpdate(IjkMediaPlayer.this, percent);
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // MediaPlayer reports the display size, with the sample aspect ratio already
                // applied, so the pixels it reports are square.
                if (onVideoSizeChangedListener != null) {
                    onVideoSizeChangedListener.onVideoSizeChanged(IjkMediaPlayer.this, width, height, 1, 1);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return onErrorListener != null && onErrorListener.onError(IjkMediaPlayer.this, what, extra);
            }
        });
        // Info codes that ijkplayer's native player adds beyond MediaPlayer's, such as video
        // rotation changes, never arrive through this stub.
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // MediaPlayer's info codes are the same numbers (3, 701, 702).
                return onInfoListener != null && onInfoListener.onInfo(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        setOption(category, name, String.valueOf(value));
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    public void prepareAsync() {
        if ("1".equals(options.get(OPT_CATEGORY_PLAYER + ":an"))) {
            // Here "an" only sets the volume to zero, so the audio track is still decoded and
            // keeps its audio session, whereas in ijkplayer the option disables the audio stream
            // before decoding.
            player.setVolume(0f, 0f);
        }
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void reset() {
        player.reset();
    }

    public void release() {
        player.release();
    }

    public void seekTo(long msec) {
        player.seekTo((int) msec);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }
}
