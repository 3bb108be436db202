package com.quarero.app.recorder;

import static com.quarero.app.testsupport.AppDriver.broadcast;
import static com.quarero.app.testsupport.AppDriver.confirm;
import static com.quarero.app.testsupport.AppDriver.connect;
import static com.quarero.app.testsupport.AppDriver.connectPage;
import static com.quarero.app.testsupport.AppDriver.connected;
import static com.quarero.app.testsupport.AppDriver.connecting;
import static com.quarero.app.testsupport.AppDriver.debugCount;
import static com.quarero.app.testsupport.AppDriver.debugLogged;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.showing;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.started;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

import com.quarero.app.common.connect.ConnectAdvanceActivity;
import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device5.DeviceConnection;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Cameras;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.helper.SharedPrefs;
import standin.dashcam.StandinDashcam;

/** Allwinner (QZV5) session jobs: connect, heartbeat, device pushes, disconnect, firmware notice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllwinnerConnectTest {
    /**
     * Each logged request starts with the camera's address and port, then a space, then the method
     * and path. So this prefix plus a step such as GET /api/... matches one request line.
     */
    private static final String API = "192.168.10.1:8082 ";
    /**
     * These are the debug lines DeviceConnection writes when it posts or removes the Wi-Fi loss
     * timer. Counting them lets a test wait for exactly one new occurrence.
     */
    private static final String TIMER_SET = "startDelayDisConnect";
    private static final String TIMER_CANCELLED = "stopDelayDisConnect";
    private StandinDashcam camera;

    @After
    public void tearDown() {
        // Statics survive between tests in one JVM, and the broadcast test leaves this flag set,
        // so it is cleared before the next test.
        DrHelper.switchingDevice = false;
        AppDriver.end(camera);
    }

    @Test
    public void connectSyncsTimeReadsTheCameraAndSavesItsWifiThenOpensTheLiveScreen() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER, "Version=8861.0002.7", "pwd=secret88");
        camera.setRecording(true);
        ConnectAdvanceActivity page = connectPage();
        ConnectingActivity connecting = connected(connecting(page));
        assertEquals(Activity.RESULT_OK, shadowOf(connecting).getResultCode());
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        List<String> seen = camera.requests();
        // Holds the index of the last matched step. Each handshake step must be found at a later
        // position, so other requests may sit between steps but the order must hold.
        int at = -1;
        for (String step : new String[] {"GET /api/getdeviceinfo/?custom=1&cmd=2001", "GET /api/getdeviceinfo/?custom=1&cmd=2005",
                "POST /api/setdeviceinfo/?custom=1&cmd=3005&str=" + today, "POST /api/setdeviceinfo/?custom=1&cmd=3006&str=",
                "GET /api/getdeviceinfo/?custom=1&cmd=3007", "GET /api/getdeviceinfo/?custom=1&cmd=2002",
                "GET /api/getdeviceinfo/?custom=1&cmd=3031"}) {
            int found = -1;
            // The search stops at the first match after at. Example: with step one at index 0,
            // another request at 1 and step two at 2, at goes -1, 0, 2. A missing step leaves
            // found at -1, which is never greater than at, so the assertion fails.
            for (int i = at + 1; i < seen.size() && found < 0; i++) {
                found = seen.get(i).startsWith(API + step) ? i : -1;
            }
            assertTrue("handshake step " + step + " in order: " + seen, found > at);
            at = found;
        }
        waitFor("the notify socket", QzApp.sawPush(camera, "connected"));
        assertEquals("8861.0002.7", DeviceConnection.dvrVersion);
        assertTrue("the record state read at connect", DeviceManager.getInstance().isRecording());
        assertEquals(DeviceManager.SettingsStatus.SETTINGS_STATUS_DONE, DeviceManager.getInstance().getSettingsStatus());
        // credentials for the next connect: the camera's Wi-Fi and password, its network and address
        Context app = RuntimeEnvironment.getApplication();
        String wifi = app.getSharedPreferences("dr_wifi", Context.MODE_PRIVATE).getString("0001", "");
        // The value is stored under the same key that dvr_connected holds, as SSID, password and a
        // trailing number joined by colons.
        assertTrue(wifi, wifi.matches("ALLWINNER_CAM:secret88:\\d+"));
        assertEquals("192.168.10.1", DeviceManager.getLastDvrIp());
        assertEquals("0001", SharedPrefs.getDefault().getString("dvr_connected"));

        // Hands the connecting screen's OK result back to the connect page, and that result is
        // what makes the page start the live screen.
        shadowOf(page).receiveResult(connecting.getIntent(), Activity.RESULT_OK, null);
        started(page, PlayActivity.class);
    }

    @Test
    public void heartbeatGoesOutOnTheNotifySocket() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        connect();
        waitFor("the notify socket", QzApp.sawPush(camera, "connected"));
        // The device layer starts the 30 s beat when it reports CONNECTED, a moment before its
        // socket is up; starting it again now gives the first beat at once.
        DeviceManager.getInstance().notifyConnected();
        waitFor("a heartbeat", QzApp.sawPush(camera, "{\"cmd_id\":\"4016\"}"));
    }

    @Test
    public void recordEventsPushedByTheCameraShowOnTheLiveScreen() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        final View flag = live(camera).findViewById(R.id.iv_record_flag);
        waitFor("the record flag", shown(flag, true));
        camera.setRecording(false);
        waitFor("the flag to go off after the camera's stop event", shown(flag, false));
        assertFalse(DeviceManager.getInstance().isRecording());
        // a message with an object nested on its own lines leaves the socket listening
        assertTrue(camera.push("{\n  \"event\": 5003,\n  \"info\": {\n    \"id\": 1\n  }\n}\n"));
        // an event the camera writes over several lines
        assertTrue(camera.push("{\n  \"event\": 5001,\n  \"status\": 1\n}\n"));
        waitFor("the flag to come back after the start event", shown(flag, true));
        assertTrue(DeviceManager.getInstance().isRecording());
    }

    @Test
    public void backOnTheLiveScreenDisconnects() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        PlayActivity live = live(camera);
        live.onBackPressed();
        ShadowLooper.idleMainLooper();
        Screens.save(ShadowDialog.getLatestDialog(), "allwinner-leave");
        confirm();
        waitFor("the session to end", disconnected());
        assertTrue(live.isFinishing());
        assertEquals("", SharedPrefs.getDefault().getString("dvr_connected"));
    }

    @Test
    public void disconnectSwitchAndBackgroundBroadcastsEndTheSession() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        // Each action needs a live session to end, so the loop connects again before every
        // broadcast.
        for (String action : new String[] {"DrHelper.ACTION_DISCONNECT", "DrHelper.ACTION_SWITCH_DEVICE",
                "com.quarero.carnet.m.main.activity_bg"}) {
            connect();
            assertTrue(DeviceManager.getInstance().isConnected());
            broadcast(action);
            waitFor("the session to end on " + action, disconnected());
        }
        // The flag is still set after the loop, and tearDown clears it.
        assertTrue(DrHelper.switchingDevice);
    }

    @Test
    public void wifiLossEndsTheSessionAfterTenSecondsUnlessItComesBack() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        connect();
        final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

        // Counted before Wi-Fi goes off, so waitForStep waits for the line this loss writes rather
        // than an earlier one.
        int timers = debugCount(TIMER_SET);
        wifi.setWifiEnabled(false);
        waitForStep(TIMER_SET, timers);
        // Nine seconds of looper time is one short of the ten-second grace, so the posted timer
        // must not have fired yet.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue("still connected within the grace time", DeviceManager.getInstance().isConnected());
        int cancels = debugCount(TIMER_CANCELLED);
        wifi.setWifiEnabled(true);
        waitForStep(TIMER_CANCELLED, cancels);
        // This makes 9 plus 2, which is 11 seconds, after the first timer was posted. Still being
        // connected shows the cancel removed that timer, not just that it was not yet due.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue("the same network came back in time", DeviceManager.getInstance().isConnected());

        timers = debugCount(TIMER_SET);
        wifi.setWifiEnabled(false);
        waitForStep(TIMER_SET, timers);
        // A second loss with the full ten seconds elapsed lets the timer run and end the session.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitFor("the session to end", disconnected());
    }

    @Test
    public void aWifiLossTimerOfAnEndedSessionDoesNotDropTheNextConnection() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        connect();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        int timers = debugCount(TIMER_SET);
        wifi.setWifiEnabled(false);
        waitForStep(TIMER_SET, timers);
        // The session ends within the 10 s grace; the phone is back on the camera and connects again.
        broadcast("DrHelper.ACTION_DISCONNECT");
        Cameras.joinWifi("ALLWINNER_CAM", "192.168.10.1");
        connect();
        // Ten seconds passes the old timer's deadline while the new session is up. A timer left
        // over from the ended session would drop it here.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(DeviceManager.getInstance().isConnected());
    }

    @Test
    public void newerCameraFirmwareInUpdateJsonIsAnnouncedAfterConnecting() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER, "Version=8860.0001.1");
        camera.serveUpdate("{\"Allwinner_dvr1\":{\"ver\":\"8871.0001.0\",\"note\":\"Parking fix\"}}");
        final ConnectAdvanceActivity page = connectPage();
        // The update reply must be stored in upgrade_info before the connecting screen opens,
        // since the notice is built from it.
        waitFor("the home screen's update check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !SharedPrefs.getDefault().getString("upgrade_info").isEmpty();
            }
        });
        final ConnectingActivity connecting = connecting(page);
        // The expected notice text, built from the version and note in the served JSON.
        final String notice = page.getString(R.string.new_record_version_found, "8871.0001.0", "Parking fix");
        waitFor("the firmware notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return showing(connecting, notice) != null;
            }
        });
        Screens.save(ShadowDialog.getLatestDialog(), "allwinner-firmware-notice");
        assertFalse("the connecting screen waits for the notice", connecting.isFinishing());
        confirm();
        assertTrue(connecting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(connecting).getResultCode());
    }

    /** Issue 4: the hub hands out this family's plug-in, and a hub call runs the plug-in's own job. */
    @Test
    public void hubSwitchCameraReachesThePluginsStreamSwitch() {
        com.quarero.app.startup2.Bootstrap.initDevice();
        assertTrue(DeviceManager.getInstance() instanceof DrCallbackImpl);
        assertEquals("rtsp://192.168.10.1:8554/ch01", DeviceManager.getInstance().getLiveUrl());
        // A one-element array lets the anonymous callback set the value. The assertion right after
        // switchCamera needs onSuccess to have run before switchCamera returns.
        final boolean[] ok = {false};
        DeviceManager.getInstance().switchCamera(new DeviceManager.Callback() {
            @Override
            public void onSuccess() {
                ok[0] = true;
            }
        });
        try {
            assertTrue(ok[0]);
            assertEquals("rtsp://192.168.10.1:8554/ch13", DeviceManager.getInstance().getLiveUrl());
        } finally {
            // Restores the static stream flag even when an assertion fails, since the value would
            // otherwise carry into the next test.
            DeviceConnection.useMainStream = true;
        }
    }

    private static Callable<Boolean> shown(final View view, final boolean visible) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both GONE and INVISIBLE count as not shown.
                return (view.getVisibility() == View.VISIBLE) == visible;
            }
        };
    }

    private static Callable<Boolean> disconnected() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().isDisconnectedState();
            }
        };
    }

    /**
     * Waits until DeviceConnection has written this debug line once more than it had, and has left
     * the synchronized step that writes it, the loss timer posted or removed.
     */
    private static void waitForStep(String line, int before) {
        // debugLogged takes the count to reach; with two earlier lines it waits for the third.
        waitFor(line, debugLogged(line, before + 1));
        synchronized (DeviceConnection.class) {
            // startDelayDisconnect and cancelDelayDisconnect hold this lock until they are done.
        }
    }
}
