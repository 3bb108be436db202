/*
 * Supplies ijkplayer option presets: the live preset unchanged, or the default preset tuned for
 * hardware video decoding with audio and subtitles off.
 */
package com.quarero.app.player2;

import com.quarero.lib.ijkplayer.PlayerOptions;

public class PlayerConfig {
    public static PlayerOptions getDefaultPlayer() {
        return PlayerOptions.liveOptions();
    }

    /**
     * Starts from the default preset, then switches on hardware decoding
     * and turns off audio and subtitles.
     */
    public static PlayerOptions createConfiguredPlayer() {
        PlayerOptions options = PlayerOptions.defaultOptions();
        options.setMediaCodec(true);
        options.setAudioEnabled(false);
        options.setSubtitlesEnabled(false);

        // Player option values are strings: "1" enables hardware decoding for all videos and for
        // HEVC and starts playback once preparation finishes, and max-fps limits output to 30
        // frames per second.
        options.getPlayerOptions()
                .put("mediacodec-all-videos", "1");
        options.getPlayerOptions()
                .put("mediacodec-hevc", "1");
        options.getPlayerOptions()
                .put("start-on-prepared", "1");
        options.getPlayerOptions()
                .put("max-fps", "30");

        options.getCodecOptions()
                .put("skip_frame", "5");
        // These remove calls drop whatever defaultOptions put under these keys.
        options.getCodecOptions()
                .remove("skip_loop_filter");
        options.getFormatOptions()
                .remove("http-detect-range-support");
        options.getFormatOptions()
                .remove("reconnect_streamed");
        options.getFormatOptions()
                .remove("reconnect_delay_max");
        options.getFormatOptions()
                .remove("icy");
        return options;
    }
}
