/*
 * Builds option sets for the ijkplayer wrapper's PlayerOptions. getPlayer hands back the library's
 * live preset untouched. createConfiguredPlayer starts from the default preset and changes it in
 * place. It turns on MediaCodec decoding, turns off audio and subtitles, writes several
 * string-valued player and codec entries, and removes some codec and format keys. The caller gets
 * the resulting object.
 */
package com.quarero.app.device.player2;

import com.quarero.lib.ijkplayer.PlayerOptions;

public class PlayerConfig {


    /**
     * Nothing below is applied here, so callers of this method get the plain live preset.
     */
    public static PlayerOptions getPlayer() {
        PlayerOptions options = PlayerOptions.liveOptions();
        return options;
    }

    public static PlayerOptions createConfiguredPlayer() {
        // This starts from the default preset, not the live one, so defaults that are not
        // overridden below stay in effect.
        PlayerOptions options = PlayerOptions.defaultOptions();

        // 启用mediacodec硬解码
        options.setMediaCodec(true);
        // 是否播放音频
        options.setAudioEnabled(false);
        // 是否播放字幕
        options.setSubtitlesEnabled(false);

        // 视频文件是否使用硬件解码 ，1使用硬件解码，0使用软件解码，对ijkplayer有用
        options.getPlayerOptions().put("mediacodec-all-videos", "1");
        // 使用h265硬解码，对ijkplayer有用
        options.getPlayerOptions().put("mediacodec-hevc", "1");
        // 准备好就自动播放，对ijkplayer有用
        options.getPlayerOptions().put("start-on-prepared", "1");
        // 设置最大帧率，超过这个帧率的会跳帧，对ijkplayer有用
        options.getPlayerOptions().put("max-fps", "30");

        // 设置跳帧
        options.getCodecOptions().put("skip_frame", "5");
        // 跳过循环过滤  ，不需要设置跳过循环过滤
        options.getCodecOptions().remove("skip_loop_filter");


        // 不让IJKPlayer 检测远程 ，不需要设置不让IJKPlayer 检测远程 范围支持
        options.getFormatOptions().remove("http-detect-range-support");
        // 不启用 重连数据流 ，不需要设置不启用 重连数据流
        options.getFormatOptions().remove("reconnect_streamed");
        // reconnect_delay_max is dropped together with reconnect_streamed, so neither reconnect
        // key is left in the format options.
        options.getFormatOptions().remove("reconnect_delay_max");
        // 从http服务器获取icy信息,不需要设置从http服务器获取icy信息
        options.getFormatOptions().remove("icy");

        return options;

    }
}
