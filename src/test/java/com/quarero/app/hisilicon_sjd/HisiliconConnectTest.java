package com.quarero.app.hisilicon_sjd;

import static com.quarero.app.hisilicon_sjd.HisiRun.byText;
import static com.quarero.app.hisilicon_sjd.HisiRun.confirm;
import static com.quarero.app.hisilicon_sjd.HisiRun.tap;
import static com.quarero.app.hisilicon_sjd.HisiRun.showing;
import static com.quarero.app.hisilicon_sjd.HisiRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device.DeviceKit;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import app.helper.SharedPrefs;

/** Connect, heartbeat, the camera's pushed events and disconnect, from the home screen's Wi-Fi button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HisiliconConnectTest {

    @Test
    public void connectSyncsTimeReadsSettingsAndVersionSavesCredentialsAndOpensTheLiveScreen() throws Exception {
        try (HisiRun run = new HisiRun()) {
            ActivityController<PlayActivity> play = run.connect();
            Screens.save(play.get(), "hisilicon_live");

            String sync = run.camera.requests().stream().filter(r -> r.contains("setsystime.cgi")).findFirst().get();
            Date sent = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(sync.substring(sync.indexOf("-time=") + 6));
            assertTrue(sync, Math.abs(sent.getTime() - System.currentTimeMillis()) < 60_000);
            assertEquals(DeviceManager.SettingsStatus.SETTINGS_STATUS_DONE, DeviceManager.getInstance().getSettingsStatus());
            assertEquals(1, run.count("getcommparam.cgi?&-type=GSR_PARKING"));
            Context app = RuntimeEnvironment.getApplication();
            String saved = app.getSharedPreferences("dr_wifi", Context.MODE_PRIVATE).getString("1095", "");
            assertTrue(saved, saved.startsWith("HISILICON_CAM:12345678:"));
            assertTrue(SharedPrefs.get("SP_CONNECTED_DR").getBoolean("hisilicon_sjd_mkd", false));
            assertFalse(play.get().isFinishing());
        }
    }

    @Test
    public void aCameraOfAnotherMakeIsRefused() throws Exception {
        try (HisiRun run = new HisiRun("type=OTHER")) {
            ConnectingActivity connecting = run.openConnecting();
            waitFor("refusal", () -> connecting.findViewById(R.id.retry_btn).getVisibility() == View.VISIBLE);
            assertFalse(DeviceManager.getInstance().isConnected());
            assertTrue(DeviceManager.getSendLog().contains(connecting.getString(R.string.dvr_auth_failed)));
            run.unregistered();
            assertEquals(1, run.count("client.cgi?&-ip=192.168.11.100&-operation=unregister"));
        }
    }

    @Test
    public void heartbeatFollowsTheCamerasOwnRecordButton() throws Exception {
        try (HisiRun run = new HisiRun()) {
            ActivityController<PlayActivity> play = run.connect();
            View flag = play.get().findViewById(R.id.iv_record_flag);
            waitFor("recording at entry", () -> flag.getVisibility() == View.VISIBLE);

            run.camera.setRecording(false);
            waitFor("heartbeat", () -> flag.getVisibility() == View.INVISIBLE);
            assertFalse(DeviceManager.getInstance().isRecording());
            assertTrue(run.count("checkconnect.cgi?&-ip=192.168.11.100") > 0);
        }
    }

    @Test
    public void cardTakenOutIsPushedToThePhoneAndShown() throws Exception {
        try (HisiRun run = new HisiRun()) {
            PlayActivity play = run.connect().get();
            run.camera.setCardInserted(false);
            assertEquals(1, run.count("phone:9002 <- STORAGEMNG_DEV_UNPLUGED"));
            String notice = RuntimeEnvironment.getApplication().getString(R.string.memory_card_unplugged);
            waitFor("card notice", () -> showing(play, notice) != null);
            assertFalse(DeviceManager.getInstance().isRecording());

            run.camera.setCardInserted(true);
            waitFor("card back", () -> DeviceKit.isDvrFlagOn());
        }
    }

    @Test
    public void backOnTheLiveScreenRestartsRecordingAndDisconnects() throws Exception {
        try (HisiRun run = new HisiRun()) {
            ActivityController<PlayActivity> play = run.connect();
            tap(play.get().findViewById(R.id.btn_record_trigger));
            waitFor("recording stopped", () -> !run.camera.isRecording());
            tap(byText(play.get(), R.string.back));
            confirm(ShadowDialog.getLatestDialog());
            waitFor("disconnect and leave", () -> DeviceManager.getInstance().isDisconnectedState() && play.get().isFinishing());
            // The app leaves the camera recording.
            assertTrue(run.camera.isRecording());
            run.unregistered();
            assertEquals(1, run.count("client.cgi?&-ip=192.168.11.100&-operation=unregister"));
        }
    }

    @Test
    public void disconnectAndSwitchBroadcastsEndTheSession() throws Exception {
        try (HisiRun run = new HisiRun()) {
            for (String action : new String[] {"DrHelper.ACTION_DISCONNECT", "DrHelper.ACTION_SWITCH_DEVICE"}) {
                ActivityController<PlayActivity> play = run.connect();
                LocalBroadcastManager.getInstance(play.get()).sendBroadcast(new Intent(action));
                // The live screen closes itself when the session ends.
                waitFor(action, () -> DeviceManager.getInstance().isDisconnectedState() && play.get().isFinishing());
            }
            run.unregistered();
            assertEquals(2, run.count("operation=unregister"));
        }
    }

    @Test
    public void losingTheCamerasWifiDisconnectsAfterTenSeconds() throws Exception {
        try (HisiRun run = new HisiRun()) {
            run.connect();
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
            String lost = RuntimeEnvironment.getApplication().getString(R.string.wifi_changed_disconnected);
            waitFor("Wi-Fi loss noticed", () -> DeviceManager.getLog().contains(lost));
            ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
            assertTrue(DeviceManager.getInstance().isConnected());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            waitFor("disconnect", () -> DeviceManager.getInstance().isDisconnectedState());
        }
    }

    @Test
    public void newerCameraFirmwareIsAnnouncedAtConnect() throws Exception {
        try (HisiRun run = new HisiRun()) {
            run.camera.serveUpdate("{\"dvr1\":{\"ver\":\"8811.0.0\",\"note\":\"faster start\"}}");
            run.home();
            waitFor("update.json", () -> SharedPrefs.getDefault().getString("upgrade_info") != null);
            run.openConnecting();
            String notice = run.connecting.get().getString(R.string.new_record_version_found, "8811.0.0", "faster start");
            ConnectingActivity connecting = run.connecting.get();
            waitFor("firmware notice", () -> showing(connecting, notice) != null);
            Screens.save(showing(connecting, notice), "hisilicon_firmware_notice");
            assertFalse(connecting.isFinishing());
            confirm(showing(connecting, notice));
            assertEquals(PlayActivity.class.getName(), run.finishConnecting().getComponent().getClassName());
        }
    }
}
