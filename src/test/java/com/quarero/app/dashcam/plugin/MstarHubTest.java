/*
 * Starts a MSTAR-family StandinDashcam and runs DeviceBootstrap.start() as the connect screen
 * does. It then checks that DeviceManager.getInstance() is a DrCallbackImpl reporting "mstar_sjd".
 * A delete through the hub must become the camera's Config.cgi del request: it returns 1 the first
 * time and -1 once the file is gone. The finally block clears the listener and stops the camera,
 * so later tests start without a registered plug-in.
 */
package com.quarero.app.dashcam.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device3.DeviceBootstrap;
import com.quarero.app.testsupport.Cameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.dashcam.StandinDashcam;

/** The hub hands its calls to the Mstar plug-in that the family's bootstrap registers. */
@RunWith(RobolectricTestRunner.class)
public class MstarHubTest {

    @Test
    public void theHubsDeleteReachesThePlugInsDeleteOnTheCamera() throws Exception {
        StandinDashcam camera = Cameras.start(StandinDashcam.Family.MSTAR, null);
        try {
            // What ConnectingActivity runs for the gateway 192.72.1.1.
            DeviceBootstrap.start();
            assertTrue(DeviceManager.getInstance() instanceof DrCallbackImpl);
            assertEquals("mstar_sjd", DeviceManager.getInstance().getDeviceId());

            assertEquals(1, DeviceManager.getInstance().deleteFile("/SD/Event/F/FILE240101-121000F.MOV", 0));
            // Requests are recorded as host:port, method and path, so this pins the exact delete
            // URL.
            assertTrue(camera.requests().contains("192.72.1.1:80 GET /cgi-bin/Config.cgi?action=del&property=/SD/Event/F/FILE240101-121000F.MOV"));
            // It is gone from the card, so a second delete fails.
            assertEquals(-1, DeviceManager.getInstance().deleteFile("/SD/Event/F/FILE240101-121000F.MOV", 0));
        } finally {
            // Runs even when an assertion fails, so the registered instance does not leak into
            // other tests.
            DeviceManager.setListener(null);
            camera.stop();
        }
    }
}
