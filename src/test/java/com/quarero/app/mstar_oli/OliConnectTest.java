package com.quarero.app.mstar_oli;

import static com.quarero.app.testsupport.AppDriver.broadcast;
import static com.quarero.app.testsupport.AppDriver.connect;
import static com.quarero.app.testsupport.AppDriver.connectPage;
import static com.quarero.app.testsupport.AppDriver.connecting;
import static com.quarero.app.testsupport.AppDriver.count;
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
import com.quarero.app.device2.DeviceKit;
import com.quarero.app.dr.DrHelper;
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

/** Connecting to the Sigmastar dashcam (gateway 192.168.20.1) and ending the session; it pushes nothing, the app polls it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OliConnectTest {
    /**
     * Prefix of every expected Config.cgi request; a step appended to it must equal a logged
     * request in full for indexOf, count or contains to find it.
     */
    private static final String CGI = "192.168.20.1:80 GET /cgi-bin/Config.cgi?action=";
    /**
     * The heartbeat request; the number of times it appears in the log shows how many beats have
     * gone out.
     */
    private static final String BEAT = CGI + "set&property=StreamStatus&value=ON";
    private StandinDashcam camera;

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    @Test
    public void connectFromHomeSyncsTimeReadsSettingsAndVersionSavesTheWifiAndOpensTheLiveScreen() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        // live connects and leaves the app on the live screen; that screen is saved as the
        // oli_live image before the log is inspected.
        PlayActivity play = live(camera);
        Screens.save(play, "oli_live");

        List<String> sent = camera.requests();
        // The time sync sends the local date in the pattern yyyy$MM$dd$: a four-digit year, a
        // two-digit month and a two-digit day, each followed by '$'.
        String today = new SimpleDateFormat("yyyy$MM$dd$", Locale.ENGLISH).format(new Date());
        // Index of the previous step in the log; starting at -1 lets the first step sit at
        // position 0.
        int last = -1;
        for (String step : new String[] {"get&property=Camera.menu.FWVersion", "get&property=Camera.Preview.MJPEG.status.*",
                "set&property=TimeSettings&value=" + today, "get&property=Camera.Menu.*", "get&property=Net.WIFI_AP.CryptoKey",
                "get&property=Camera.Preview.RTSP.av", "get&property=Camera.Preview.Source.1.Camid"}) {
            // Each search starts at index 0 and so finds a step's first occurrence. Requiring it
            // to lie after the previous step's index checks that the seven requests went out in
            // this order.
            int at = indexOf(sent, CGI + step, 0);
            assertTrue(step + " after the step before it: " + sent, at > last);
            last = at;
        }
        // Once the menu and the other reads are in, the device manager reports its settings as
        // done.
        assertEquals(DeviceManager.SettingsStatus.SETTINGS_STATUS_DONE, DeviceManager.getInstance().getSettingsStatus());
        // The firmware version is kept in the settings' gSensor field.
        assertEquals("8850.1105", DeviceKit.settings.gSensor);
        // The camera's own Wi-Fi name and key are kept for the next connect.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("dr_wifi", Context.MODE_PRIVATE).getString("1105", "");
        // Only the start is checked: the Wi-Fi name and key joined by ':', with more text after
        // the second colon.
        assertTrue(saved, saved.startsWith("AI8X_D069:12345678:"));
        assertTrue(SharedPrefs.get("SP_CONNECTED_DR").getBoolean("mstar_oli", false));
        assertEquals("1105", SharedPrefs.getDefault().getString("dvr_connected"));
    }

    @Test
    public void theLiveScreenSendsTheHeartbeatEveryFiveSeconds() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        live(camera);
        // Measured from a moment before the next heartbeat to the one after it, so that a beat the
        // test notices late cannot shorten the gap.
        long before = System.currentTimeMillis();
        // Beats already sent are counted first, so the wait needs two more. The second new beat
        // comes a full period after the first, so at least 4000 ms must pass even if the first
        // fires right after before.
        int seen = count(camera.requests(), BEAT);
        waitFor("two more heartbeats", beats(seen + 2));
        assertTrue(System.currentTimeMillis() - before >= 4000);
    }

    @Test
    public void backOnTheLiveScreenAsksAndThenDisconnects() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        PlayActivity play = live(camera);

        // leaveLive goes back and answers the question. Afterwards the session is down, the screen
        // is finishing and the stored connected-camera id is an empty string.
        leaveLive(play);
        assertTrue(DeviceManager.getInstance().isDisconnectedState());
        assertTrue(play.isFinishing());
        assertEquals("", SharedPrefs.getDefault().getString("dvr_connected"));
    }

    @Test
    public void theDisconnectAndSwitchBroadcastsEndTheSession() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        // The flag is cleared first, so the disconnect broadcast is shown to leave it false and
        // the switch broadcast is what sets it.
        DrHelper.deviceSwitching = false;
        connect();
        broadcast("DrHelper.ACTION_DISCONNECT");
        assertTrue(DeviceManager.getInstance().isDisconnectedState());
        assertFalse(DrHelper.deviceSwitching);

        // A second connect is needed because the first broadcast ended the session.
        connect();
        broadcast("DrHelper.ACTION_SWITCH_DEVICE");
        assertTrue(DeviceManager.getInstance().isDisconnectedState());
        assertTrue(DrHelper.deviceSwitching);
    }

    @Test
    public void losingTheWifiDisconnectsWhenItDoesNotComeBackInTenSeconds() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        connect();

        // The phone drops off the camera's network; the Wi-Fi watcher polls every 800 ms. The app
        // waits ten seconds (of the main looper's clock) for the network to come back.
        assertTrue(loseWifi() >= 9000);
    }

    @Test
    public void aWifiLossTimerOfAnEndedSessionDoesNotDropTheNextConnection() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        connect();
        // The helper must report true: a loss timer from the session this connect started must not
        // end the connection made after it.
        assertTrue(reconnectedWithinTheGrace(StandinDashcam.Family.SIGMASTAR));
    }

    @Test
    public void aNewerCameraVersionInUpdateJsonShowsTheNoticeAfterConnecting() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        // The first four characters of the versions compare as numbers (the camera has 8850.1105).
        camera.serveUpdate("{\"Sigmastar_dvr1\": {\"ver\": \"8851.1105\", \"note\": \"Better night video\"}}");
        DRActivity home = home();
        // Waits until the home screen has stored the update.json result, so the connect page
        // opened next has it to compare against.
        waitFor("update.json", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SharedPrefs.getDefault().getString("upgrade_info") != null;
            }
        });
        ConnectingActivity page = connecting(connectPage(home));
        // The message is built from the same resource with the served version and note, so the
        // comparison holds in any test locale.
        final String expected = page.getString(R.string.new_record_version_found, "8851.1105", "Better night video");
        waitFor("the notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest dialog may not yet be the notice, so a missing tvSubMsg view counts
                // as not ready.
                TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tvSubMsg);
                return text != null && expected.contentEquals(text.getText());
            }
        });
        Dialog notice = ShadowDialog.getLatestDialog();
        Screens.save(notice, "oli_update_notice");
        // The connect page stays open while the notice shows and finishes with RESULT_OK only
        // after the confirm tap.
        assertFalse(page.isFinishing());
        tap(notice.findViewById(R.id.tvConfirm));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    /**
     * Condition for the heartbeat test: true once at least n heartbeat requests are in the log. It
     * reads the camera field, so it is built only after start.
     */
    private Callable<Boolean> beats(final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(camera.requests(), BEAT) >= n;
            }
        };
    }
}
