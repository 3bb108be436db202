/*
 * Holds option sets for the IJK media player as string maps grouped under three category keys,
 * plus three boolean flags. Each factory builds a fresh instance and fills the player, codec and
 * format maps with its own preset. The getters hand back those same stored maps, so edits made
 * through them change the options.
 */
package com.quarero.lib.ijkplayer;

import java.util.HashMap;

/**
 * Describes IJKPlayer media options
 */
public class PlayerOptions {
    /**
     * Neither factory sets these three flags; only the setters change them from false.
     */
    private boolean mediaCodec = false;
    private boolean audioEnabled = false;
    private boolean subtitlesEnabled = false;
    /**
     * Maps a category key to an option name and its value, with every value stored as a string,
     * numbers included. The field is public and mutable, so callers can add categories or options
     * directly.
     */
    public HashMap<String, HashMap<String, String>> optionCategories = new HashMap<String, HashMap<String, String>>();

    /**
     * Each call builds new maps, so instances never share option state.
     */
    public static PlayerOptions defaultOptions() {
        PlayerOptions options = new PlayerOptions();
        HashMap<String, String> playerOpts = new HashMap<>();
        HashMap<String, String> codecOpts = new HashMap<>();
        HashMap<String, String> formatOpts = new HashMap<>();
        options.optionCategories.put("OPT_CATEGORY_PLAYER", playerOpts);
        options.optionCategories.put("OPT_CATEGORY_CODEC", codecOpts);
        options.optionCategories.put("OPT_CATEGORY_FORMAT", formatOpts);

        // Player
        playerOpts.put("start-on-prepared", "0");

        // Codec
        codecOpts.put("skip_loop_filter", "0");
        codecOpts.put("skip_frame", "0");

        // Format
        formatOpts.put("http-detect-range-support", "0");
        formatOpts.put("reconnect_streamed", "1");
        formatOpts.put("reconnect_delay_max", "1");
        formatOpts.put("icy", "0");
        return options;
    }

    /**
     * Uses the same three categories as defaultOptions with a different preset, and the boolean
     * flags stay false here too.
     */
    public static PlayerOptions liveOptions() {
        PlayerOptions options = new PlayerOptions();
        HashMap<String, String> playerOpts = new HashMap<>();
        HashMap<String, String> formatOpts = new HashMap<>();
        HashMap<String, String> codecOpts = new HashMap<>();
        options.optionCategories.put("OPT_CATEGORY_PLAYER", playerOpts);
        options.optionCategories.put("OPT_CATEGORY_FORMAT", formatOpts);
        options.optionCategories.put("OPT_CATEGORY_CODEC", codecOpts);

        // Player
        playerOpts.put("packet-buffering", "0");
        playerOpts.put("infbuf", "1");
        playerOpts.put("an", "1");
        playerOpts.put("framedrop", "1");
        playerOpts.put("live-optimize", "1");
        playerOpts.put("max-read-error", "1");
        playerOpts.put("max-cached-duration", "2000");

        // Codec
        codecOpts.put("tune", "zerolatency");
        codecOpts.put("preset", "ultrafast");

        // Format
        formatOpts.put("flush_packets", "1");
        formatOpts.put("reconnect_streamed", "1");
        formatOpts.put("reconnect", "1");
        formatOpts.put("reconnect_delay_max", "100");
        formatOpts.put("analyzeduration", "1000000");
        return options;
    }

    /**
     * Returns null on an instance made with the plain constructor, since only the factories insert
     * the categories.
     */
    public HashMap<String, String> getCodecOptions() {
        return optionCategories.get("OPT_CATEGORY_CODEC");
    }

    public HashMap<String, String> getFormatOptions() {
        return optionCategories.get("OPT_CATEGORY_FORMAT");
    }

    public boolean getSubtitlesEnabled() {
        return subtitlesEnabled;
    }

    public boolean getMediaCodec() {
        return mediaCodec;
    }

    public boolean getAudioEnabled() {
        return audioEnabled;
    }

    public HashMap<String, String> getPlayerOptions() {
        return optionCategories.get("OPT_CATEGORY_PLAYER");
    }

    public void setSubtitlesEnabled(boolean subtitlesEnabled) {
        this.subtitlesEnabled = subtitlesEnabled;
    }

    public void setMediaCodec(boolean mediaCodec) {
        this.mediaCodec = mediaCodec;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }
}
