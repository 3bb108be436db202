/*
 * Starts a HiSilicon StandinDashcam, runs PlayerSetup.init as the connect flow does, and checks
 * that DeviceManager.getInstance() then returns the DrCallbackImpl plug-in with id
 * hisilicon_sjd_mkd. Its deleteFile must send the camera's delete CGI request. The camera keeps
 * its card contents between requests, so a second delete of the same path returns -1. The finally
 * block stops the camera even when an assertion fails.
 */
package com.quarero.app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarero.app.camera.callback.DrCallbackImpl;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.player.PlayerSetup;
import com.quarero.app.testsupport.Cameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.dashcam.StandinDashcam;

/** The hub hands its calls to the HiSilicon plug-in that the family's bootstrap registers. */
@RunWith(RobolectricTestRunner.class)
public class HisiliconHubTest {

    @Test
    public void theHubsDeleteReachesThePlugInsDeleteOnTheCamera() throws Exception {
        StandinDashcam camera = Cameras.start(StandinDashcam.Family.HISILICON, null);
        try {
            // What ConnectingActivity runs for the gateway 192.168.11.1.
            PlayerSetup.init();
            assertTrue(DeviceManager.getInstance() instanceof DrCallbackImpl);
            assertEquals("hisilicon_sjd_mkd", DeviceManager.getInstance().getDeviceId());

            // deleteFile returns 1 when the camera accepted the delete.
            assertEquals(1, DeviceManager.getInstance().deleteFile("sd/Event/SOS20240101-121000F.MP4", 0));
            // requests() records each call as host:port, method and path with its query, so the
            // exact delete URL can be matched.
            assertTrue(camera.requests().contains("192.168.11.1:80 GET /cgi-bin/hisnet/deletefile.cgi?&-name=sd/Event/SOS20240101-121000F.MP4"));
            // It is gone from the card, so a second delete fails.
            assertEquals(-1, DeviceManager.getInstance().deleteFile("sd/Event/SOS20240101-121000F.MP4", 0));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the camera running into
            // later tests.
            camera.stop();
        }
    }
}
