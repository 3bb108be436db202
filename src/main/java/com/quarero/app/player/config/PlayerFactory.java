/*
 * Starts from the default player options and turns on hardware decoding with audio and subtitles
 * off. It adds player keys for hardware decoding of all and HEVC video, start on prepared and a 30
 * fps cap, sets skip_frame to 5, and removes several default codec and format keys.
 */
package com.quarero.app.player.config;

import com.quarero.lib.ijkplayer.PlayerOptions;

public class PlayerFactory {

  public static PlayerOptions createPlayer(){

    PlayerOptions options = PlayerOptions.defaultOptions();
    options.setMediaCodec(true);
    options.setAudioEnabled(false);
    options.setSubtitlesEnabled(false);

    //setup all videos op
    options.getPlayerOptions().put("mediacodec-all-videos","1");
    options.getPlayerOptions().put("mediacodec-hevc","1");

    options.getPlayerOptions().put("start-on-prepared","1");
    options.getPlayerOptions().put("max-fps","30");

    options.getCodecOptions().put("skip_frame","5");


    options.getCodecOptions().remove("skip_loop_filter");

    options.getFormatOptions().remove("http-detect-range-support");
    options.getFormatOptions().remove("reconnect_streamed");
    options.getFormatOptions().remove("reconnect_delay_max");
    options.getFormatOptions().remove("icy");
    return options;
  }
}
