/*
 * Builds ijkplayer options for device playback, starting from the library defaults. It turns on
 * hardware decoding for all videos and HEVC, turns off audio and subtitles, starts playback once
 * prepared and caps the rate at 30 fps. It also sets skip_frame and removes several HTTP range and
 * reconnect format options.
 */
package com.quarero.app.device.player;

import com.quarero.lib.ijkplayer.PlayerOptions;

public class PlayerOptionsFactory {

    public static PlayerOptions createPlayerOptions(String url) {
        PlayerOptions options = PlayerOptions.defaultOptions();

        options.setMediaCodec(true);
        options.setAudioEnabled(false);
        options.setSubtitlesEnabled(false);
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

        // A URL ending in .ts, in any letter case, forces the mpegts input format. A null or other
        // URL leaves iformat unset here.
        if (url != null && url.toLowerCase().endsWith(".ts")) {
            options.getPlayerOptions().put("iformat", "mpegts");
        }

        return options;
    }

}
