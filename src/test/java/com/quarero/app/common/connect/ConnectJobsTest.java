/*
 * Drives the connect pages through AppDriver against a HiSilicon StandinDashcam started by
 * Cameras. It covers the advanced and normal connect paths ending on PlayActivity, switching
 * modes, the help dialogs, a failed connection with its retry, log and WLAN hint, Back while
 * connected, and the live screen closing when the Wi-Fi goes. Each test starts from
 * AppDriver.freshApp, and tearDown ends the camera and clears RomDetector's static instance, which
 * one test replaces. The usual sequence is: dashcam() starts the camera and saves its network, the
 * test taps connect, opens the ConnectingActivity that was started, waits in endOf() for it to
 * finish by itself, then hands its result back to the page that started it.
 */
package com.quarero.app.common.connect;

import static com.quarero.app.common.connect.ConnectSteps.openWifiList;
import static com.quarero.app.common.connect.ConnectSteps.saveNetwork;
import static com.quarero.app.common.connect.ConnectSteps.wifi;
import static com.quarero.app.testsupport.AppDriver.byText;
import static com.quarero.app.testsupport.AppDriver.follow;
import static com.quarero.app.testsupport.AppDriver.open;
import static com.quarero.app.testsupport.AppDriver.started;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Cameras;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import app.helper.RomDetector;
import standin.dashcam.StandinDashcam;

/** Connecting to the HiSilicon stand-in dashcam from the connect pages, and what follows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectJobsTest {
    /**
     * Set by dashcam(); stays null in tests that never start a camera, and AppDriver.end receives
     * it either way.
     */
    private StandinDashcam camera;

    @Before
    public void setUp() {
        AppDriver.freshApp();
    }

    @After
    public void tearDown() {
        AppDriver.end(camera);
        // One test puts a MIUI RomDetector into this static field; clearing it lets the next test
        // get its own.
        ReflectionHelpers.setStaticField(RomDetector.class, "instance", null);
    }

    /** A HiSilicon dashcam with these settings; the phone is on its Wi-Fi and has it saved. */
    private void dashcam(Map<String, String> settings) throws Exception {
        camera = Cameras.start(StandinDashcam.Family.HISILICON, settings);
        saveNetwork("HISILICON_CAM");
    }

    /** Waits until the connecting page ends by itself and returns its result code. */
    private static int endOf(final Activity connecting) {
        // The page finishes from its own connect work, so the test polls instead of finishing it.
        waitFor("the connecting page to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connecting.isFinishing();
            }
        });
        // The code the page set before finishing; the tests expect RESULT_OK when the camera was
        // connected.
        return shadowOf(connecting).getResultCode();
    }

    /** The connecting page that this page has just started. */
    private static Intent connecting(Activity from) {
        return started(from, ConnectingActivity.class);
    }

    @Test
    public void advancedConnectEndsInLiveScreen() throws Exception {
        dashcam(Collections.<String, String>emptyMap());
        Activity list = openWifiList();
        // The list opens in advanced mode, the stored default on a fresh app.
        assertTrue(DeviceManager.isAdvanceConnect());
        tap(list, R.string.connect_now);
        Intent started = connecting(list);
        Activity connecting = open(ConnectingActivity.class, started);
        assertEquals(Activity.RESULT_OK, endOf(connecting));
        // While connecting, the page asked the camera for its device attributes.
        assertTrue(camera.requests().toString().contains("GET /cgi-bin/hisnet/getdeviceattr.cgi"));

        // Hands the connecting result back to the list as Android would on return; with RESULT_OK
        // the list starts PlayActivity.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        Intent live = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), live.getComponent().getClassName());
        Screens.save(open(PlayActivity.class, live), "connect_live_screen");
    }

    @Test
    public void normalConnectEndsInLiveScreen() throws Exception {
        dashcam(Collections.<String, String>emptyMap());
        Activity list = openWifiList();
        tap(list, R.string.connect_normal_mode);
        Intent normal = shadowOf(list).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), normal.getComponent().getClassName());
        Activity page = open(ConnectActivity.class, normal);
        // Opening the normal page has switched the stored mode away from advanced.
        assertFalse(DeviceManager.isAdvanceConnect());
        // The page refreshes its SSID on a Wi-Fi state broadcast; idling the looper delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("HISILICON_CAM", ((TextView) page.findViewById(R.id.ssid)).getText().toString());
        Screens.save(page, "connect_normal_page");
        tap(page, R.string.connect_now);

        Intent started = connecting(page);
        Activity connecting = open(ConnectingActivity.class, started);
        assertEquals(Activity.RESULT_OK, endOf(connecting));
        shadowOf(page).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(PlayActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void switchModesAndOpenSystemWifiSettings() {
        Cameras.grantAll();
        Cameras.joinWifi("Home", "192.168.0.1");
        Activity list = openWifiList();
        tap(list, R.string.open_wifi_settings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());

        tap(list, R.string.connect_normal_mode);
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("connect_type", Context.MODE_PRIVATE).getBoolean("advance", true));
        assertTrue(list.isFinishing());
        Activity normal = follow(list, ConnectActivity.class);

        // No Wi-Fi and no dashcam met before: the page offers the system's Wi-Fi settings.
        shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
        tap(normal, R.string.connect_now);
        // The not-connected dialog puts its message in tvMsg and offers an open_settings button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(normal.getString(R.string.wifi_not_connected), ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString());
        // tap with a view searches that view tree, here the dialog's decor view, for the text.
        tap(dialog.getWindow().getDecorView(), R.string.open_settings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(normal).getNextStartedActivity().getAction());

        tap(normal, R.string.connect_advance_mode);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("connect_type", Context.MODE_PRIVATE).getBoolean("advance", false));
        assertEquals(ConnectAdvanceActivity.class.getName(), shadowOf(normal).getNextStartedActivity().getComponent().getClassName());
        assertTrue(normal.isFinishing());
    }

    @Test
    public void helpAndExplanations() {
        Cameras.grantAll();
        Cameras.joinWifi("Home", "192.168.0.1");
        Activity list = openWifiList();
        tap(list, R.string.what_is_advance_connect_short);
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.what_is_advance_connect), ((TextView) help.findViewById(R.id.tvMsg)).getText().toString());
        // The help dialog splits its text between tvMsg and tvSubMsg.
        assertEquals(list.getString(R.string.advance_connect_desc), ((TextView) help.findViewById(R.id.tvSubMsg)).getText().toString());
        tap(help.getWindow().getDecorView(), R.string.got_it);
        assertFalse(help.isShowing());

        tap(list, R.string.connect_normal_mode);
        Activity normal = follow(list, ConnectActivity.class);
        tap(normal, R.string.connect_help);
        Dialog steps = ShadowDialog.getLatestDialog();
        assertTrue(steps.isShowing());
        assertNotNull(byText(steps.getWindow().getDecorView(), normal.getString(R.string.connect_common_steps_des)));
        Screens.save(steps, "connect_help");
    }

    @Test
    public void failedConnectionOffersRetryLogAndWlanHint() throws Exception {
        // A MIUI phone whose WLAN assistant may leave a Wi-Fi without internet.
        RomDetector rom = ReflectionHelpers.callConstructor(RomDetector.class);
        // The flag is set on a fresh instance placed in the static field, so the app treats the
        // phone as MIUI.
        ReflectionHelpers.setField(rom, "miui", true);
        ReflectionHelpers.setStaticField(RomDetector.class, "instance", rom);
        // Sets data_and_wifi_roam to 1; with the MIUI flag, this test then expects the WLAN
        // assistant hint after the failed connect.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "data_and_wifi_roam", 1);
        dashcam(Collections.singletonMap("type", "OTHER")); // a camera of another maker
        Activity list = openWifiList();
        tap(list, R.string.connect_now);
        Activity connecting = open(ConnectingActivity.class, connecting(list));
        final View retry = connecting.findViewById(R.id.retry_btn);
        // Failure is reported asynchronously, so the test waits for the retry button before
        // checking the log link.
        waitFor("the retry button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return retry.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, connecting.findViewById(R.id.log_link).getVisibility());
        Screens.save(connecting, "connect_failed");
        // The hint is a framework AlertDialog, so it is read through ShadowAlertDialog.
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.off_the_wlan_assistant), shadowOf(hint).getMessage().toString());
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The settings intent is started from the application, so it is read from the
        // application's shadow, not the page's.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        tap(connecting, R.string.connection_log);
        Activity log = follow(connecting, ConnectionLogActivity.class);
        // Both log texts joined; also used as the assertion message so a failure prints what the
        // page showed.
        String shown = ((TextView) log.findViewById(R.id.tv_connect_msg)).getText() + "" + ((TextView) log.findViewById(R.id.tv_result_msg)).getText();
        assertTrue(shown, shown.contains(log.getString(R.string.checking_device)));
        assertTrue(shown, shown.contains(log.getString(R.string.dvr_auth_failed)));
        Screens.save(log, "connect_log");
        tap(log, R.string.copy);
        ClipboardManager clipboard = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts exactly both texts, in this order, on the clipboard and confirms with a toast.
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(log.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

        // The user turns to the right dashcam and retries.
        camera.stop();
        // A new camera on the same saved network; retry on the same page then reaches RESULT_OK
        // without reopening it.
        dashcam(Collections.<String, String>emptyMap());
        tap(connecting, R.string.retry);
        assertEquals(Activity.RESULT_OK, endOf(connecting));
    }

    @Test
    public void backWhileConnectedAsksAndDisconnects() throws Exception {
        dashcam(Collections.<String, String>emptyMap());
        Activity list = openWifiList();
        tap(list, R.string.connect_now);
        Intent started = connecting(list);
        Activity connecting = open(ConnectingActivity.class, started);
        // Back as the camera has just let the phone in (its first heartbeat), before the page has heard of it.
        for (int i = 0; i < 200 && !camera.requests().toString().contains("checkconnect.cgi"); i++) {
            // Up to 200 polls of 50 ms, about 10 s, for the camera's first checkconnect.cgi
            // request.
            Thread.sleep(50);
        }
        // DeviceManager already counts as connected though the page has not finished.
        assertTrue(DeviceManager.getInstance().isConnected());
        byText(connecting.getWindow().getDecorView(), connecting.getString(R.string.back)).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(connecting.getString(R.string.disconnect_and_exit_note), ((TextView) ask.findViewById(R.id.tvMsg)).getText().toString());
        // Confirming disconnects at once and finishes the page with RESULT_CANCELED; the
        // unregister reaches the camera later, hence the wait below.
        ask.findViewById(R.id.tvConfirm).performClick();
        assertFalse(DeviceManager.getInstance().isConnected());
        assertTrue(connecting.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(connecting).getResultCode());
        waitFor("the camera to let the phone go", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.requests().toString().contains("operation=unregister");
            }
        });
        // A cancelled result leaves the list without starting PlayActivity.
        shadowOf(list).receiveResult(started, shadowOf(connecting).getResultCode(), null);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void liveScreenClosesWhenThePhoneLeavesTheDashcamWifi() throws Exception {
        dashcam(Collections.<String, String>emptyMap());
        Activity list = openWifiList();
        tap(list, R.string.connect_now);
        Intent started = connecting(list);
        assertEquals(Activity.RESULT_OK, endOf(open(ConnectingActivity.class, started)));
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        final Activity live = follow(list, PlayActivity.class);

        // Empty connection info makes the phone appear off the dashcam's Wi-Fi.
        shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
        // The app polls the Wi-Fi and, connected, waits 10 s for the network to come back.
        waitFor("the live screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves the main looper on 10 s, so the app's wait runs out without real
                // waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                return live.isFinishing();
            }
        });
        // Closing the live screen also drops the DeviceManager connection.
        assertFalse(DeviceManager.getInstance().isConnected());
    }
}
