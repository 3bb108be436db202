/*
 * Builds ijkplayer option sets by editing their player, codec and format maps. buildForUrl starts
 * from the default options for file playback, with hardware decoding and no audio or subtitles.
 * buildRtspOptions starts from the live options for RTSP and sets small probing limits and a cache
 * cap.
 */
package com.quarero.app.startup.config;

import com.quarero.app.device2.DeviceKit;

public class PlayerPresets {

    public static com.quarero.lib.ijkplayer.PlayerOptions buildForUrl(String url) {
        com.quarero.lib.ijkplayer.PlayerOptions options = com.quarero.lib.ijkplayer.PlayerOptions.defaultOptions();
        options.setMediaCodec(true);
        options.setAudioEnabled(false);
        options.setSubtitlesEnabled(false);
        // Hardware decoding is requested for all videos and for HEVC, on top of
        // setMediaCodec(true).
        options.getPlayerOptions().put("mediacodec-all-videos", "1");
        options.getPlayerOptions().put("mediacodec-hevc", "1");
        options.getPlayerOptions().put("start-on-prepared", "1");
        options.getPlayerOptions().put("max-fps", "30");
        options.getCodecOptions().put("skip_frame", "5");
        options.getCodecOptions().remove("skip_loop_filter");
        options.getFormatOptions().remove("http-detect-range-support");
        options.getFormatOptions().remove("reconnect_streamed");
        options.getFormatOptions().remove("reconnect_delay_max");
        options.getFormatOptions().remove("icy");
        // The suffix test ignores case. For example, "CLIP.TS" lowercases to "clip.ts" and sets
        // the mpegts input format instead of leaving it to probing.
        if (url != null && url.toLowerCase().endsWith(".ts")) {
            options.getPlayerOptions().put("iformat", "mpegts");
        }
        options.getFormatOptions().put("seekable", "1");
        return options;
    }

    public static com.quarero.lib.ijkplayer.PlayerOptions buildRtspOptions() {
        com.quarero.lib.ijkplayer.PlayerOptions options = com.quarero.lib.ijkplayer.PlayerOptions.liveOptions();
        options.getPlayerOptions().remove("infbuf");
        options.getPlayerOptions().put("flush_packets", "1");
        options.getPlayerOptions().put("framedrop", "10");
        options.getPlayerOptions().put("max_cached_duration", "2000");
        options.getPlayerOptions().put("min-frames", "10");
        options.getPlayerOptions().put("start-on-prepared", "1");
        options.getCodecOptions().remove("skip_frame");
        options.getCodecOptions().put("skip_loop_filter", "-16");
        options.getFormatOptions().remove("fflags");
        // analyzeduration is in microseconds, so 100000 gives 0.1 s of analysis, and probesize
        // caps probing at 8192 bytes.
        options.getFormatOptions().put("analyzeduration", "100000");
        options.getFormatOptions().put("max_delay", "5000");
        options.getFormatOptions().put("probesize", "8192");
        // TCP is chosen while DeviceKit.recordingEnabled is true, otherwise UDP. The flag is read
        // only when the options are built, so a later change needs a rebuild.
        if (DeviceKit.recordingEnabled) {
            options.getFormatOptions().put("rtsp_transport", "tcp");
        } else {
            options.getFormatOptions().put("rtsp_transport", "udp");
        }
        return options;
    }

}
