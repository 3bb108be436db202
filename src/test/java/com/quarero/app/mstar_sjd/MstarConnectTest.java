/*
 * Covers the connection life cycle of the MSTAR family. The tests check the order of requests when
 * connecting, what is kept afterwards, and each way a session ends: back on the live screen,
 * broadcasts or Wi-Fi loss. They also check the update notice shown while connecting. Each test
 * starts the camera, drives the app through AppDriver helpers and checks DeviceManager's shared
 * disconnected state, DeviceConnection's settings and values in shared preferences. tearDown ends
 * the camera after each test.
 */
package com.quarero.app.mstar_sjd;

import static com.quarero.app.testsupport.AppDriver.broadcast;
import static com.quarero.app.testsupport.AppDriver.connect;
import static com.quarero.app.testsupport.AppDriver.connectPage;
import static com.quarero.app.testsupport.AppDriver.connecting;
import static com.quarero.app.testsupport.AppDriver.home;
import static com.quarero.app.testsupport.AppDriver.indexOf;
import static com.quarero.app.testsupport.AppDriver.leaveLive;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.loseWifi;
import static com.quarero.app.testsupport.AppDriver.reconnectedWithinTheGrace;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.quarero.app.common.DRActivity;
import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.dashcam.plugin.DrHelper;
import com.quarero.app.device.control.DeviceConnection;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.helper.SharedPrefs;
import standin.dashcam.StandinDashcam;

/** Connecting to the Mstar dashcam (gateway 192.72.1.1) and ending the session; it has no heartbeat and pushes nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MstarConnectTest {
    /**
     * Prefix of every logged request, up to the value of the action parameter.
     */
    private static final String CGI = "192.72.1.1:80 GET /cgi-bin/Config.cgi?action=";
    private StandinDashcam camera;

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    @Test
    public void connectFromHomeSyncsTimeReadsSettingsSavesTheWifiAndOpensTheLiveScreen() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        PlayActivity play = live(camera);
        Screens.save(play, "mstar_live");

        List<String> sent = camera.requests();
        // The pattern gives a four-digit year, a two-digit month and a two-digit day, each
        // followed by $. It is formatted when the test runs so that it matches the app's own idea
        // of today.
        String today = new SimpleDateFormat("yyyy$MM$dd$", Locale.ENGLISH).format(new Date());
        int last = -1;
        for (String step : new String[] {"get&property=Camera.Preview.MJPEG.status.record", "set&property=TimeSettings&value=" + today,
                "get&property=Camera.Menu.*", "get&property=Net.WIFI_AP.*", "get&property=Camera.Preview.RTSP.av",
                "get&property=Camera.Preview.Source.1.Camid"}) {
            // Each search starts at 0, and requiring an index above the previous step's proves the
            // steps came in this order, not only that each was sent.
            int at = indexOf(sent, CGI + step, 0);
            assertTrue(step + " after the step before it: " + sent, at > last);
            last = at;
        }
        assertEquals(DeviceManager.SettingsStatus.SETTINGS_STATUS_DONE, DeviceManager.getInstance().getSettingsStatus());
        assertEquals("AI8X_8830|1|1", DeviceConnection.deviceSettings.version);
        // The camera's own Wi-Fi name and key are kept for the next connect.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("dr_wifi", Context.MODE_PRIVATE).getString("1082", "");
        assertTrue(saved, saved.startsWith("AI8X_D020:12345678:"));
        assertTrue(SharedPrefs.get("SP_CONNECTED_DR").getBoolean("mstar_sjd", false));
        // dvr_connected holds the connected camera's key; ending the session from the live screen
        // sets it back to an empty string.
        assertEquals("1082", SharedPrefs.getDefault().getString("dvr_connected"));
    }

    @Test
    public void backOnTheLiveScreenAsksAndThenDisconnects() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        PlayActivity play = live(camera);

        leaveLive(play);
        assertTrue(DeviceManager.getInstance().isDisconnectedState());
        assertTrue(play.isFinishing());
        assertEquals("", SharedPrefs.getDefault().getString("dvr_connected"));
    }

    @Test
    public void theDisconnectAndSwitchBroadcastsEndTheSession() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        // Reset first so the disconnect broadcast is shown to leave the flag false, and only the
        // switch broadcast sets it.
        DrHelper.switchingDevice = false;
        connect();
        broadcast("DrHelper.ACTION_DISCONNECT");
        assertTrue(DeviceManager.getInstance().isDisconnectedState());
        assertFalse(DrHelper.switchingDevice);

        connect();
        broadcast("DrHelper.ACTION_SWITCH_DEVICE");
        assertTrue(DeviceManager.getInstance().isDisconnectedState());
        assertTrue(DrHelper.switchingDevice);
    }

    @Test
    public void losingTheWifiDisconnectsWhenItDoesNotComeBackInTenSeconds() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        connect();

        // The phone drops off the camera's network; the Wi-Fi watcher polls every 800 ms. The app
        // waits ten seconds (of the main looper's clock) for the network to come back.
        assertTrue(loseWifi() >= 9000);
    }

    @Test
    public void aWifiLossTimerOfAnEndedSessionDoesNotDropTheNextConnection() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        connect();
        assertTrue(reconnectedWithinTheGrace(StandinDashcam.Family.MSTAR));
    }

    @Test
    public void aNewerCameraVersionInUpdateJsonShowsTheNoticeAfterConnecting() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR, "Camera.Menu.v8_Version=2401_V2.0|1|1");
        // The list is picked by the version's first two characters, then the first four compare as numbers.
        camera.serveUpdate("{\"Mstar_dvr1\": [{\"ver\": \"1105_V3.0\", \"note\": \"other model\"},"
                + " {\"ver\": \"2402_V2.1\", \"note\": \"Better night video\"}]}");
        DRActivity home = home();
        // A non-null upgrade_info shows update.json was fetched and saved before connecting
        // starts.
        waitFor("update.json", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SharedPrefs.getDefault().getString("upgrade_info") != null;
            }
        });
        ConnectingActivity page = connecting(connectPage(home));
        // The expected notice is the formatted resource, carrying the newer version and its note.
        final String expected = page.getString(R.string.new_record_version_found, "2402_V2.1", "Better night video");
        waitFor("the notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tvSubMsg);
                return expected.contentEquals(text.getText());
            }
        });
        Dialog notice = ShadowDialog.getLatestDialog();
        Screens.save(notice, "mstar_update_notice");
        assertFalse(page.isFinishing());
        // Confirming the notice finishes the connecting page with RESULT_OK; before the tap the
        // page must still be open.
        tap(notice.findViewById(R.id.tvConfirm));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }
}
