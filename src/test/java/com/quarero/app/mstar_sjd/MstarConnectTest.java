package com.quarero.app.mstar_sjd;

import static com.quarero.app.mstar_sjd.MstarRun.clickDialog;
import static com.quarero.app.mstar_sjd.MstarRun.connectDevice;
import static com.quarero.app.mstar_sjd.MstarRun.connectFromHome;
import static com.quarero.app.mstar_sjd.MstarRun.connecting;
import static com.quarero.app.mstar_sjd.MstarRun.home;
import static com.quarero.app.mstar_sjd.MstarRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.DRActivity;
import com.quarero.app.common.connect.ConnectAdvanceActivity;
import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.dashcam.plugin.DrHelper;
import com.quarero.app.device.control.DeviceConnection;
import com.quarero.app.testsupport.Cameras;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowWifiInfo;

import app.helper.SharedPrefs;
import standin.dashcam.StandinDashcam;

/** Connecting to the Mstar dashcam (gateway 192.72.1.1) and ending the session; it has no heartbeat and pushes nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MstarConnectTest {
    private static final String CGI = "192.72.1.1:80 GET /cgi-bin/Config.cgi?action=";
    private StandinDashcam camera;

    @After
    public void tearDown() {
        DeviceConnection.disconnect();
        if (camera != null) {
            camera.stop();
        }
    }

    @Test
    public void connectFromHomeSyncsTimeReadsSettingsSavesTheWifiAndOpensTheLiveScreen() throws Exception {
        camera = Cameras.start(StandinDashcam.Family.MSTAR, null);
        PlayActivity play = connectFromHome();
        Screens.save(play, "mstar_live");

        List<String> sent = camera.requests();
        String today = new SimpleDateFormat("yyyy$MM$dd$", Locale.ENGLISH).format(new Date());
        int last = -1;
        for (String step : new String[] {"get&property=Camera.Preview.MJPEG.status.record", "set&property=TimeSettings&value=" + today,
                "get&property=Camera.Menu.*", "get&property=Net.WIFI_AP.*", "get&property=Camera.Preview.RTSP.av",
                "get&property=Camera.Preview.Source.1.Camid"}) {
            int at = indexOf(sent, CGI + step);
            assertTrue(step + " after the step before it: " + sent, at > last);
            last = at;
        }
        assertEquals(DeviceManager.SettingsStatus.SETTINGS_STATUS_DONE, DeviceManager.getInstance().getSettingsStatus());
        assertEquals("AI8X_8830|1|1", DeviceConnection.deviceSettings.version);
        // The camera's own Wi-Fi name and key are kept for the next connect.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("dr_wifi", Context.MODE_PRIVATE).getString("1082", "");
        assertTrue(saved, saved.startsWith("AI8X_D020:12345678:"));
        assertTrue(SharedPrefs.get("SP_CONNECTED_DR").getBoolean("mstar_sjd", false));
        assertEquals("1082", SharedPrefs.getDefault().getString("dvr_connected"));
    }

    @Test
    public void backOnTheLiveScreenAsksAndThenDisconnects() throws Exception {
        camera = Cameras.start(StandinDashcam.Family.MSTAR, null);
        PlayActivity play = connectFromHome();

        play.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(play.getString(R.string.disconnect_and_exit_note), ((TextView) ask.findViewById(R.id.tvMsg)).getText().toString());
        clickDialog(ask, R.id.tvConfirm);
        assertTrue(DeviceManager.getInstance().isDisconnectedState());
        assertTrue(play.isFinishing());
        assertEquals("", SharedPrefs.getDefault().getString("dvr_connected"));
    }

    @Test
    public void theDisconnectAndSwitchBroadcastsEndTheSession() throws Exception {
        camera = Cameras.start(StandinDashcam.Family.MSTAR, null);
        DrHelper.switchingDevice = false;
        connectDevice();
        send("DrHelper.ACTION_DISCONNECT");
        assertTrue(DeviceManager.getInstance().isDisconnectedState());
        assertFalse(DrHelper.switchingDevice);

        connectDevice();
        send("DrHelper.ACTION_SWITCH_DEVICE");
        assertTrue(DeviceManager.getInstance().isDisconnectedState());
        assertTrue(DrHelper.switchingDevice);
    }

    @Test
    public void losingTheWifiDisconnectsWhenItDoesNotComeBackInTenSeconds() throws Exception {
        camera = Cameras.start(StandinDashcam.Family.MSTAR, null);
        connectDevice();

        // The phone drops off the camera's network; the Wi-Fi watcher polls every 800 ms.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        final String dropped = RuntimeEnvironment.getApplication().getString(R.string.wifi_changed_disconnected);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getLog().contains(dropped);
            }
        });
        // It waits ten seconds (of the main looper's clock) for the network to come back.
        long dropAt = SystemClock.uptimeMillis();
        for (int i = 0; i < 150 && !DeviceManager.getInstance().isDisconnectedState(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(DeviceManager.getInstance().isDisconnectedState());
        assertTrue(SystemClock.uptimeMillis() - dropAt >= 9000);
    }

    @Test
    public void aNewerCameraVersionInUpdateJsonShowsTheNoticeAfterConnecting() throws Exception {
        camera = Cameras.start(StandinDashcam.Family.MSTAR, Collections.singletonMap("Camera.Menu.v8_Version", "2401_V2.0|1|1"));
        // The list is picked by the version's first two characters, then the first four compare as numbers.
        camera.serveUpdate("{\"Mstar_dvr1\": [{\"ver\": \"1105_V3.0\", \"note\": \"other model\"},"
                + " {\"ver\": \"2402_V2.1\", \"note\": \"Better night video\"}]}");
        DRActivity home = home();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SharedPrefs.getDefault().getString("upgrade_info") != null;
            }
        });
        ConnectingActivity page = connecting(home, new ConnectAdvanceActivity[1]);
        final String expected = page.getString(R.string.new_record_version_found, "2402_V2.1", "Better night video");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tvSubMsg);
                return expected.contentEquals(text.getText());
            }
        });
        Dialog notice = ShadowDialog.getLatestDialog();
        Screens.save(notice, "mstar_update_notice");
        assertFalse(page.isFinishing());
        clickDialog(notice, R.id.tvConfirm);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    private static void send(String action) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    static int indexOf(List<String> lines, String part) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(part)) {
                return i;
            }
        }
        return -1;
    }
}
