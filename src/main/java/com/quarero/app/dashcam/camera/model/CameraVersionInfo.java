package com.quarero.app.dashcam.camera.model;

import com.quarero.app.common.http.model.BaseResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads only the version property and its '|'-separated flag fields. Both flags keep their
 * defaults (true, false) when there are fewer than three fields.
 */
public class CameraVersionInfo extends BaseResponse {
    public String version;
    public boolean sdCardReady = true;
    public boolean cameraSwitchSupported = false;

    private void parseVersion(Properties props) {
        try {
            version = props.getProperty("Camera.Menu.v8_Version");
            // For "X|1|0", parts[1] sets sdCardReady and parts[2] clears cameraSwitchSupported. Any
            // value other than "1" counts as off. A missing key lands in the catch with the
            // defaults kept.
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
    public void parseBody(String text) {
        Properties props = new Properties();
        try (InputStream is = new ByteArrayInputStream(text.getBytes())) {
            props.load(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        parseVersion(props);
    }
}
