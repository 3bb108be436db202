package com.quarero.app.dashcam.camera.model;

import com.quarero.app.common.http.model.BaseResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Menu settings read from a properties-format body. The SD card and camera switch flags keep
 * their defaults (on, off) when the version is missing or has fewer than three '|' fields.
 */
public class CameraMenuProperties extends BaseResponse {
    public String soundRecord;
    public String soundIndicator;
    public String parkingMonitor;
    public String parkingTimelapse;
    public boolean sdCardReady = true;
    public boolean cameraSwitchSupported = false;

    public String version;
    public String versionTag;
    public String wifiSsid;
    public String wifiPassword;

    /**
     * Maps the short "OF" to "OFF". Every other value passes through unchanged.
     */
    private String fixOffValue(String value) {
        return "OF".equals(value) ? "OFF" : value;
    }

    private void parseProperties(Properties props) {
        soundRecord = fixOffValue(props.getProperty("Camera.Menu.v3_Sound_record"));
        soundIndicator = fixOffValue(props.getProperty("Camera.Menu.SoundIndicator"));
        parkingMonitor = props.getProperty("Camera.Menu.vParkingMonitor");
        parkingTimelapse = props.getProperty("Camera.Menu.vParkingTimelapse");

        String rawVersion = props.getProperty("Camera.Menu.v8_Version");
        // versionTag starts as the whole version string. It is narrowed only when both '_' and '|'
        // are present.
        versionTag = version = rawVersion;
        if (version == null) {
            return;
        }
        int start = version.indexOf('_');
        int end = version.indexOf('|');

        try {
            if (start != -1 && end != -1) {
                // For "AB_1.2|1|0" this gives tag "1.2", SD card ready and no camera switch. A '|'
                // before the first '_' throws here, and versionTag stays the full string.
                versionTag = version.substring(start + 1, end);
            }
            String[] parts = version.split("\\|");
            if (parts.length >= 3) {
                sdCardReady = "1".equals(parts[1]);
                cameraSwitchSupported = "1".equals(parts[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void parseBody(String content) {
        Properties props = new Properties();
        // A load failure is only logged. Parsing then runs on whatever properties were loaded.
        try (InputStream is = new ByteArrayInputStream(content.getBytes())) {
            props.load(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        parseProperties(props);
    }
}
