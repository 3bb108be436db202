/*
 * Prepares a video view with a fixed set of player options, but only for local .mp4 or .ts files
 * that exist.
 */
package app.helper;

import com.quarero.lib.ijkplayer.IjkVideoView;
import com.quarero.lib.ijkplayer.PlayerOptions;

import java.io.File;

public class VideoPlayerHelper {
    
    public static boolean setupPlayer(IjkVideoView videoView, String url) {
        // A false result leaves the view untouched; it comes from a null argument or a path that
        // isPlayableVideo rejects.
        if (videoView == null || url == null || !isPlayableVideo(url)) {
            return false;
        }
        
        // Starts from the library defaults and then sets, adds and removes keys; the removed keys
        // are simply not passed to the player.
        PlayerOptions defaultOptions = PlayerOptions.defaultOptions();
        defaultOptions.setMediaCodec(true); // always use hard-decoding
        defaultOptions.setAudioEnabled(false); // disable sound by default
        defaultOptions.setSubtitlesEnabled(false); // disable subtitles
        defaultOptions.getPlayerOptions().put("mediacodec-all-videos", "1");
        defaultOptions.getPlayerOptions().put("mediacodec-hevc", "1");
        defaultOptions.getPlayerOptions().put("start-on-prepared", "1");
        defaultOptions.getPlayerOptions().put("max-fps", "30"); // limit fps
        defaultOptions.getCodecOptions().put("skip_frame", "5");
        defaultOptions.getCodecOptions().remove("skip_loop_filter");
        defaultOptions.getFormatOptions().remove("http-detect-range-support");
        defaultOptions.getFormatOptions().remove("reconnect_streamed");
        defaultOptions.getFormatOptions().remove("reconnect_delay_max");
        defaultOptions.getFormatOptions().remove("icy");
        videoView.setOptions(defaultOptions);
        return true;
    }
    
    /**
     * 检查是否为可播放的视频文件
     */
    public static boolean isPlayableVideo(String url) {
        try {
            return url != null &&
                    !url.startsWith("http") &&
                    new File(url).exists() &&
                    (url.toLowerCase().endsWith(".mp4") ||
                            url.toLowerCase().endsWith(".ts"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
