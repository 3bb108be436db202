/*
 * Parses a key=value properties body from the camera into public string fields for its menu
 * settings, then derives a playback flag and a list of camera channel names. parseBody loads the
 * body into java.util.Properties, only logs an IOException, and always hands the result, full or
 * partial, to applyProperties. Each string field is null when its key is absent.
 */
package com.quarero.app.dashcam.protocol.model;

import android.text.TextUtils;

import com.quarero.app.common.http.model.BaseResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CameraMenuConfig extends BaseResponse {
    public String videoClipTime;
    public String timelapsePowerOff;
    //闪烁
    public String flicker;
    //gsensor
    public String gSensor;
    public String mirrorFlip;
    public String soundRecord;
    //音量
    public String volume;
    //是否启用停车监控
    public String parkingMonitor;
    public String rearStatus;
    //playback 模式(如果是<=1则不支持远程播放)
    public String playBackMode;

    /**
     * Starts true and is only ever cleared, so a missing or non-numeric PlayBackMode leaves it
     * true; for example "1" sets it false and "2" keeps it true.
     */
    public boolean playbackEnabled  = true;

    /**
     * applyProperties only appends and never clears, so parsing twice on one instance repeats the
     * channel names.
     */
    public List<String> cameraChannels = new ArrayList<>();

    @Override
    public void parseBody(String body) {
        final Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(body.getBytes());
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
        // Runs even after a failed load; every field is then overwritten, with null for each key
        // that was not read.
        applyProperties(properties);
    }

    private void applyProperties(Properties properties) {
        flicker = properties.getProperty("Camera.Menu.Flicker");
        videoClipTime = properties.getProperty("Camera.Menu.VideoClipTime");
        soundRecord = properties.getProperty("Camera.Menu.SoundRecord");
        volume = properties.getProperty("Camera.Menu.Volume");
        properties.getProperty("Camera.Menu.RecStamp");
        parkingMonitor = properties.getProperty("Camera.Menu.ParkingMonitor");
        timelapsePowerOff = properties.getProperty("Camera.Menu.TimelapsePowerOff");
        gSensor = properties.getProperty("Camera.Menu.GSensor");
        mirrorFlip = properties.getProperty("Camera.Menu.MirrorFlip");
        playBackMode = properties.getProperty("Camera.Menu.PlayBackMode");
        try {
            // A null value makes parseInt throw NumberFormatException, which the catch below logs,
            // so playbackEnabled stays as it was.
            int playbackMode = Integer.parseInt(playBackMode);
            if (playbackMode <= 1) { //不支持远程播放
                playbackEnabled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ON gives front and rear, OFF gives no channels, and any other value is scanned for
        // letters: "RF" gives front then rear, because the checks run in the fixed order F, M, R.
        // The match is case-sensitive, so "on" has none of those letters and adds nothing.
        rearStatus = properties.getProperty("Camera.Menu.RearStarus");
        if (!TextUtils.isEmpty(rearStatus)) {
            if ("ON".equals(rearStatus)) {
                cameraChannels.add("front");
                cameraChannels.add("rear");
            } else if ("OFF".equals(rearStatus)) {

            } else {
                if (rearStatus.contains("F")) {
                    cameraChannels.add("front");
                }
                if (rearStatus.contains("M")) {
                    cameraChannels.add("mid");
                }
                if (rearStatus.contains("R")) {
                    cameraChannels.add("rear");
                }
            }
        }
    }

}
