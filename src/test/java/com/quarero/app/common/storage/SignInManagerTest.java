/*
 * Checks the profile report the app sends after connecting to a camera. The report goes out on a
 * connectivity change, carries the phone's and the camera's fields, and is sent only once.
 * network() plays the system's part: it sets the active network, broadcasts CONNECTIVITY_ACTION,
 * then waits for the app's requests to finish. Without a saved camera code, starting SignInManager
 * and changing networks sends nothing.
 */
package com.quarero.app.common.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.quarero.app.testsupport.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.dashcam.StandinDashcam;

/** The profile report: started at a connect, sent on a network change, to the stand-in's profile service. */
@RunWith(RobolectricTestRunner.class)
public class SignInManagerTest {

    /**
     * Ended in tearDown whether or not the test passed.
     */
    private StandinDashcam camera;

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    /** The phone's network becomes this type (-1 for none), as Android broadcasts it; the app's requests then end. */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network, as when the phone is offline.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        // The same action Android broadcasts, so the app's own receiver reacts as it would on a
        // device.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // The report's request is asynchronous, so the counts below are read only after it has
        // finished.
        AppDriver.requestsDone();
    }

    @Test
    public void afterAConnectANetworkChangeSendsOneReportOfThePhoneAndTheCamera() throws Exception {
        camera = AppDriver.start(StandinDashcam.Family.HISILICON);
        // Connecting saves the camera's code, which the report needs.
        AppDriver.connect();
        network(ConnectivityManager.TYPE_MOBILE);
        // Exactly one report after the first network change.
        assertEquals(1, camera.profileReports().size());
        JSONObject report = new JSONObject(camera.profileReports().get(0));
        assertEquals("ANDROID", report.getString("deviceOsType"));
        assertEquals(Build.MODEL, report.getString("deviceModuleType"));
        assertEquals("com.quarero.mkd", report.getString("packageName"));
        JSONObject device = report.getJSONObject("connectedDevice");
        assertEquals("TACHOGRAPH", device.getString("deviceType"));
        assertEquals("HI3X", device.getString("icChip"));
        // "MRL00", the chip, the solution, "00", the manufacturer, the version
        assertEquals("MRL00HI3XD02000M0581.1.6", device.getString("identificationCode"));

        // The answer ended the reporting.
        network(ConnectivityManager.TYPE_WIFI);
        // The second change sends nothing more, so reporting stopped after the answer.
        assertEquals(1, camera.profileReports().size());
    }

    @Test
    public void withNoCameraCodeSavedNothingIsSent() throws Exception {
        camera = AppDriver.start(StandinDashcam.Family.HISILICON);
        // Started directly with no connect, so no camera code has been saved.
        SignInManager.start(RuntimeEnvironment.getApplication());
        // Going offline and then onto mobile is a full network change, yet no report follows.
        network(-1);
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(0, camera.profileReports().size());
    }
}
