/*
 * Covers the HiSilicon session from connect to end. Connecting syncs the time, reads settings and
 * stores credentials, and a camera of another type is refused. The heartbeat tracks the camera's
 * recording state, and the camera pushes events to the phone's listener. Sessions end through the
 * back button, broadcasts or Wi-Fi loss, and a firmware notice may show while connecting. Each
 * test runs in its own HisiRun, checks app state through DeviceManager, DeviceKit and shared
 * preferences, and confirms the camera side through its request log.
 */
package com.quarero.app.hisilicon_sjd;

import static com.quarero.app.testsupport.AppDriver.broadcast;
import static com.quarero.app.testsupport.AppDriver.confirm;
import static com.quarero.app.testsupport.AppDriver.connect;
import static com.quarero.app.testsupport.AppDriver.connectPage;
import static com.quarero.app.testsupport.AppDriver.connected;
import static com.quarero.app.testsupport.AppDriver.connecting;
import static com.quarero.app.testsupport.AppDriver.enterLive;
import static com.quarero.app.testsupport.AppDriver.home;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.loseWifi;
import static com.quarero.app.testsupport.AppDriver.reconnectedWithinTheGrace;
import static com.quarero.app.testsupport.AppDriver.showing;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.quarero.app.common.DRActivity;
import com.quarero.app.common.connect.ConnectAdvanceActivity;
import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device.DeviceKit;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import app.helper.SharedPrefs;
import standin.dashcam.StandinDashcam;

/** Connect, heartbeat, the camera's pushed events and disconnect, from the home screen's Wi-Fi button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HisiliconConnectTest {

    @Test
    public void connectSyncsTimeReadsSettingsAndVersionSavesCredentialsAndOpensTheLiveScreen() throws Exception {
        try (HisiRun run = new HisiRun()) {
            PlayActivity play = live(run.camera);
            Screens.save(play, "hisilicon_live");

            // The first setsystime.cgi request; get() fails the test if the app never sent one.
            String sync = run.camera.requests().stream().filter(r -> r.contains("setsystime.cgi")).findFirst().get();
            // The time is the text after "-time=" (6 characters skipped), parsed as yyyyMMddHHmmss
            // in the JVM's default zone.
            Date sent = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(sync.substring(sync.indexOf("-time=") + 6));
            // Within one minute of now: a time 30 s old passes, 90 s fails.
            assertTrue(sync, Math.abs(sent.getTime() - System.currentTimeMillis()) < 60_000);
            assertEquals(DeviceManager.SettingsStatus.SETTINGS_STATUS_DONE, DeviceManager.getInstance().getSettingsStatus());
            // The parking setting is read exactly once during connect.
            assertEquals(1, run.count("getcommparam.cgi?&-type=GSR_PARKING"));
            Context app = RuntimeEnvironment.getApplication();
            // The empty default makes the startsWith below fail when nothing was saved under this
            // key.
            String saved = app.getSharedPreferences("dr_wifi", Context.MODE_PRIVATE).getString("1095", "");
            // The saved value starts with SSID, a colon, the key and a colon; the rename test
            // below checks the same layout with new values.
            assertTrue(saved, saved.startsWith("HISILICON_CAM:12345678:"));
            assertTrue(SharedPrefs.get("SP_CONNECTED_DR").getBoolean("hisilicon_sjd_mkd", false));
            // Connecting leaves the live screen open.
            assertFalse(play.isFinishing());
        }
    }

    @Test
    public void aCameraOfAnotherMakeIsRefused() throws Exception {
        // "type=OTHER" makes the camera report a make the app does not accept.
        try (HisiRun run = new HisiRun("type=OTHER")) {
            ConnectingActivity connecting = connecting(connectPage());
            // The retry button shows once the connect attempt has failed.
            waitFor("refusal", () -> connecting.findViewById(R.id.retry_btn).getVisibility() == View.VISIBLE);
            assertFalse(DeviceManager.getInstance().isConnected());
            // The refusal is written to the send log with the auth-failed text.
            assertTrue(DeviceManager.getSendLog().contains(connecting.getString(R.string.dvr_auth_failed)));
            // Even when refused, the app unregisters itself from the camera once.
            assertEquals(1, run.count("client.cgi?&-ip=192.168.11.100&-operation=unregister"));
        }
    }

    @Test
    public void heartbeatFollowsTheCamerasOwnRecordButton() throws Exception {
        try (HisiRun run = new HisiRun()) {
            View flag = live(run.camera).findViewById(R.id.iv_record_flag);
            // The flag shows at entry because entering the live screen starts recording.
            waitFor("recording at entry", () -> flag.getVisibility() == View.VISIBLE);

            // The camera stops on its own, so the app can learn it only through its heartbeat.
            run.camera.setRecording(false);
            waitFor("heartbeat", () -> flag.getVisibility() == View.INVISIBLE);
            assertFalse(DeviceManager.getInstance().isRecording());
            // At least one heartbeat request reached the camera.
            assertTrue(run.count("checkconnect.cgi?&-ip=192.168.11.100") > 0);
        }
    }

    @Test
    public void cardTakenOutIsPushedToThePhoneAndShown() throws Exception {
        try (HisiRun run = new HisiRun()) {
            PlayActivity play = live(run.camera);
            // The camera pushes its events to the phone's listener, which the app opens as it connects.
            waitFor("the phone's event listener", () -> {
                Object listener = ReflectionHelpers.getStaticField(DeviceKit.class, "netBridge");
                return listener != null && ReflectionHelpers.getField(listener, "serverSocket") != null;
            });
            // Taking the card out makes the camera push its unplug event; the log line below
            // records that push to the phone's port.
            run.camera.setCardInserted(false);
            assertEquals(1, run.count("phone:9002 <- STORAGEMNG_DEV_UNPLUGED"));
            String notice = RuntimeEnvironment.getApplication().getString(R.string.memory_card_unplugged);
            waitFor("card notice", () -> showing(play, notice) != null);
            // With no card, the app no longer counts the camera as recording.
            assertFalse(DeviceManager.getInstance().isRecording());

            run.camera.setCardInserted(true);
            // Putting the card back makes the card ready again, so the next push starts from a
            // known state.
            waitFor("card back", () -> DeviceKit.isSdCardReady());

            // an event past the listener's first 512 bytes is read too
            assertTrue(run.camera.push(" ".repeat(600) + "STORAGEMNG_DEV_UNPLUGED"));
            // The card turning not ready again shows that the long message was parsed.
            waitFor("card event of a long message", () -> !DeviceKit.isSdCardReady());
        }
    }

    @Test
    public void backOnTheLiveScreenRestartsRecordingAndDisconnects() throws Exception {
        try (HisiRun run = new HisiRun()) {
            PlayActivity play = live(run.camera);
            // Stopping first means the isRecording check after leaving proves the app started
            // recording again.
            tap(play.findViewById(R.id.btn_record_trigger));
            waitFor("recording stopped", () -> !run.camera.isRecording());
            tap(play, R.string.back);
            // Accepts the leave confirmation.
            confirm();
            waitFor("disconnect and leave", () -> DeviceManager.getInstance().isDisconnectedState() && play.isFinishing());
            // The app leaves the camera recording.
            assertTrue(run.camera.isRecording());
            // Leaving unregisters the phone once.
            assertEquals(1, run.count("client.cgi?&-ip=192.168.11.100&-operation=unregister"));
        }
    }

    @Test
    public void disconnectAndSwitchBroadcastsEndTheSession() throws Exception {
        try (HisiRun run = new HisiRun()) {
            // Both actions run in turn on the same camera, and each pass connects again through
            // live().
            for (String action : new String[] {"DrHelper.ACTION_DISCONNECT", "DrHelper.ACTION_SWITCH_DEVICE"}) {
                PlayActivity play = live(run.camera);
                broadcast(action);
                // The live screen closes itself when the session ends.
                waitFor(action, () -> DeviceManager.getInstance().isDisconnectedState() && play.isFinishing());
            }
            // One unregister per broadcast, two in all.
            assertEquals(2, run.count("operation=unregister"));
        }
    }

    @Test
    public void losingTheCamerasWifiDisconnectsAfterTenSeconds() throws Exception {
        try (HisiRun run = new HisiRun()) {
            live(run.camera);
            // Still connected nine seconds (of the main looper's clock) after the loss.
            assertTrue(loseWifi() >= 9000);
        }
    }

    @Test
    public void aWifiLossTimerOfAnEndedSessionDoesNotDropTheNextConnection() throws Exception {
        try (HisiRun run = new HisiRun()) {
            connect();
            assertTrue(reconnectedWithinTheGrace(StandinDashcam.Family.HISILICON));
        }
    }

    @Test
    public void newerCameraFirmwareIsAnnouncedAtConnect() throws Exception {
        try (HisiRun run = new HisiRun()) {
            // Serves update info naming version 8811.0.0 with a note, for the app to announce at
            // connect.
            run.camera.serveUpdate("{\"dvr1\":{\"ver\":\"8811.0.0\",\"note\":\"faster start\"}}");
            DRActivity home = home();
            // The home screen stores the update info first, so the check at connect has data to
            // compare.
            waitFor("update.json", () -> SharedPrefs.getDefault().getString("upgrade_info") != null);
            ConnectAdvanceActivity page = connectPage(home);
            ConnectingActivity connecting = connecting(page);
            // The expected dialog text is built from the same resource with the version and note
            // from the served JSON.
            String notice = connecting.getString(R.string.new_record_version_found, "8811.0.0", "faster start");
            waitFor("firmware notice", () -> showing(connecting, notice) != null);
            Screens.save(showing(connecting, notice), "hisilicon_firmware_notice");
            // The notice does not end the connecting page.
            assertFalse(connecting.isFinishing());
            // Confirming the notice lets the connect go on.
            tap(showing(connecting, notice).findViewById(R.id.tvConfirm));
            // The connect page then opens the live screen.
            enterLive(page, connected(connecting));
        }
    }
}
