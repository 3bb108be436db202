package com.quarero.app.mstar_oli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.dr.DrCallbackImpl;
import com.quarero.app.startup.Bootstrap;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Cameras;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.dashcam.StandinDashcam;

/** The hub hands its calls to the Sigmastar plug-in that the family's bootstrap registers. */
@RunWith(RobolectricTestRunner.class)
public class OliHubTest {

    @Test
    public void theHubsDeleteReachesThePlugInsDeleteOnTheCamera() throws Exception {
        StandinDashcam camera = Cameras.start(StandinDashcam.Family.SIGMASTAR, null);
        try {
            // What ConnectingActivity runs for the gateway 192.168.20.1.
            Bootstrap.init();
            assertTrue(DeviceManager.getInstance() instanceof DrCallbackImpl);
            assertEquals("mstar_oli", DeviceManager.getInstance().getDeviceId());

            // The path goes to the camera with '$' for each '/'.
            assertEquals(1, DeviceManager.getInstance().deleteFile("/SD/Event/F/FILE240101-121000F.MP4", 0));
            assertTrue(camera.requests().contains("192.168.20.1:80 GET /cgi-bin/Config.cgi?action=del&property=$SD$Event$F$FILE240101-121000F.MP4"));
            assertFalse(new File(AppDriver.card(camera), "Event/F/FILE240101-121000F.MP4").exists());
            // It is gone from the card, so a second delete fails.
            assertEquals(-1, DeviceManager.getInstance().deleteFile("/SD/Event/F/FILE240101-121000F.MP4", 0));
        } finally {
            camera.stop();
        }
    }
}
