/*
 * Runs one test's HiSilicon camera through AppDriver. The constructor starts the camera with the
 * test's settings and makes the rear live channel playable. count() reads the camera's request log
 * once the app's requests are done. close() ends the session, so each test opens one in
 * try-with-resources.
 */
package com.quarero.app.hisilicon_sjd;

import com.quarero.app.testsupport.AppDriver;

import java.io.IOException;

import standin.dashcam.StandinDashcam;

/** The stand-in HiSilicon dashcam for one test, for a fresh app; closing it ends the test's session (AppDriver.end). */
final class HisiRun implements AutoCloseable {
    /**
     * Base of the live stream address. Channel "1" is appended at entry and "2" after the switch
     * to the rear camera.
     */
    static final String LIVE = "rtsp://192.168.11.1:554/livestream/";
    final StandinDashcam camera;

    /** Starts the camera with these "KEY=value" settings over its defaults. */
    HisiRun(String... settings) throws IOException {
        camera = AppDriver.start(StandinDashcam.Family.HISILICON, settings);
        // The rear camera's channel plays too (Robolectric's MediaPlayer plays only sources it was told of).
        AppDriver.playable(LIVE + "2", 600_000);
    }

    /** The requests the camera got whose line contains the text, once the app's requests have ended. */
    long count(String text) {
        // Waiting first keeps a count from missing a request the app still has in flight.
        AppDriver.requestsDone();
        return AppDriver.count(camera.requests(), text);
    }

    @Override
    public void close() {
        AppDriver.end(camera);
    }
}
