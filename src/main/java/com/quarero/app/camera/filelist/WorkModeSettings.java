/*
 * Plain holder of one device's setting values as strings, next to the option lists it reported.
 * Nothing here checks or converts a value. Every field except snapshot starts null, so a setting
 * the device never reported stays null.
 */
package com.quarero.app.camera.filelist;

import com.quarero.app.common.setting.config.SettingsSnapshot;

/**
 * The HiSilicon device's settings cache, kept in DeviceKit.workModeSettings. DeviceKit fills it at
 * connect from the camera and common parameters; the settings screen shows it and writes a value
 * back once the device has accepted it. Each value is the device's id for that setting, and
 * snapshot holds the option lists the device reported.
 */
public class WorkModeSettings {
    /**
     * Created with the object, so it is never null unless a caller replaces it.
     */
    public SettingsSnapshot snapshot = new SettingsSnapshot();

    // camera parameters (per work mode)
    public String videoResolution;  // MEDIAMODE
    public String videoCodec;       // ENC_PAYLOAD_TYPE
    public String flip;             // FLIP
    public String loopingVideo;     // REC_SPLIT_TIME

    // common parameters
    public String soundIndicator;   // AUDIO: sound recording, "1" = microphone on (also the editor's setStatusFlag)
    public String voice;            // INTELLIGENT_VOICE
    public String screenOff;        // SCREEN_DORMANT
    public String gsensor;          // GSR_SENSITIVITY
    public String timelapse;        // LAPSE_REC_TIME
    public String moviePark;        // GSR_PARKING
}
