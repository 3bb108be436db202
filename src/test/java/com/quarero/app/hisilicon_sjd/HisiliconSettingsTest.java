/*
 * Tests the HiSilicon settings screen against the camera. openSettings enters the live screen,
 * taps its settings button and waits for the card row to fill. Each test then edits or reads rows
 * and checks both the camera's stored setting and its request log. Format, factory reset and Wi-Fi
 * rename also check the after-effects: the card's files, a default value back in place, and the
 * session ending and reconnecting with new credentials.
 */
package com.quarero.app.hisilicon_sjd;

import static com.quarero.app.testsupport.AppDriver.card;
import static com.quarero.app.testsupport.AppDriver.choose;
import static com.quarero.app.testsupport.AppDriver.confirm;
import static com.quarero.app.testsupport.AppDriver.follow;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.started;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.text;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.quarero.app.HelpActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.hisilicon_sjd.eyes.setting.activity.SettingsActivity;
import com.quarero.app.testsupport.Cameras;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.helper.StorageUtil;

/** The HiSilicon settings screen, opened from the live screen's settings button, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HisiliconSettingsTest {

    /** Connects and opens the settings screen as the live screen does; waits for the card row. */
    private static SettingsActivity openSettings(HisiRun run) {
        PlayActivity play = live(run.camera);
        tap(play, R.string.settings);
        // follow gives the SettingsActivity the tap started, so the rows can be read from it.
        SettingsActivity settings = follow(play, SettingsActivity.class);
        TextView storage = settings.findViewById(R.id.tv_storage_info);
        // The card row fills only after the screen has read the card, so callers start from loaded
        // values.
        waitFor("card row", () -> storage.getText().length() > 0);
        return settings;
    }

    @Test
    public void eachRowShowsTheCamerasValueAndAChoiceSetsIt() throws Exception {
        try (HisiRun run = new HisiRun()) {
            SettingsActivity settings = openSettings(run);
            Screens.save(settings, "hisilicon_settings");
            // The on and off labels appear inside the sound, flip and voice rows' expected text.
            String on = settings.getString(R.string.open);
            String off = settings.getString(R.string.shut);
            // row, its value text, the camera's setting, the value shown, the option picked, the value it sets
            Object[][] rows = {
                {R.id.rl_video_Resolution, R.id.tv_video_Resolution, "MEDIAMODE", "1080P30", 2, "720P30"},
                {R.id.rl_video_codec, R.id.tv_video_codec, "ENC_PAYLOAD_TYPE", "H264", 1, "H265"},
                {R.id.rl_record_loop, R.id.tv_record_loop, "REC_SPLIT_TIME", "60", 2, "300"},
                {R.id.rl_movie_park, R.id.tv_movie_park, "GSR_PARKING", "0", 1, "1"},
                {R.id.rl_screen_off, R.id.tv_screen_off, "SCREEN_DORMANT", "60", 0, "0"},
                {R.id.rl_gsensor, R.id.tv_gsensor, "GSR_SENSITIVITY", "MID", 3, "HIGH"},
                {R.id.rl_timelapse, R.id.tv_timelapse, "LAPSE_REC_TIME", "0", 3, "5"},
                {R.id.rl_sound_indicator, R.id.tv_sound_indicator, "AUDIO", "ON (" + on + ")", 0, "0"},
                {R.id.rl_flip, R.id.tv_flip, "FLIP", "OFF (" + off + ")", 1, "1"},
                {R.id.rl_voice, R.id.tv_voice, "INTELLIGENT_VOICE", "ON (" + on + ")", 0, "0"},
            };
            // Each row: check the shown value, pick the option at the given index, then wait. For
            // example, resolution shows 1080P30, and option 2 sets MEDIAMODE to 720P30.
            for (Object[] row : rows) {
                // The setting name is the failure message.
                assertEquals((String) row[2], row[3], text(settings, (Integer) row[1]));
                String shown = choose(settings.findViewById((Integer) row[0]), (Integer) row[4]);
                // Both the camera value and the row text must change, so one without the other
                // times out.
                waitFor((String) row[2], () -> row[5].equals(run.camera.getSetting((String) row[2]))
                        && shown.equals(text(settings, (Integer) row[1])));
            }
            // Two rows are checked on the wire: resolution goes through setcamparam with the work
            // mode, sensitivity through setcommparam. Their sum must be 2.
            assertEquals(2, run.count("setcamparam.cgi?&-workmode=NORM_REC&-type=MEDIAMODE&-value=720P30")
                    + run.count("setcommparam.cgi?&-type=GSR_SENSITIVITY&-value=HIGH"));
        }
    }

    @Test
    public void cardRowShowsFreeAndTotalSpaceAndFormatEmptiesTheCard() throws Exception {
        try (HisiRun run = new HisiRun()) {
            SettingsActivity settings = openSettings(run);
            String before = text(settings, R.id.tv_storage_info);
            // Only the total after "/" is pinned, formatted with StorageUtil.formatSize as the row
            // shows it; the free part may vary.
            assertTrue(before, before.endsWith("/" + StorageUtil.formatSize(30436d * 1024 * 1024)));
            // Reads so far; the wait below needs at least one more.
            long reads = run.count("getsdstatus.cgi");
            tap(settings.findViewById(R.id.rl_format));
            confirm();
            // After the format the screen reads the card again.
            waitFor("format", () -> run.count("getsdstatus.cgi") > reads);
            assertEquals(1, run.count("sdcommand.cgi?&-format="));
            // The Normal folder is left with no files.
            assertEquals(0, new File(card(run.camera), "Normal").list().length);
        }
    }

    @Test
    public void factoryResetResetsTheCameraAndDisconnects() throws Exception {
        try (HisiRun run = new HisiRun()) {
            SettingsActivity settings = openSettings(run);
            // Changes the resolution first so the reset has a changed value to undo.
            choose(settings.findViewById(R.id.rl_video_Resolution), 2);
            waitFor("resolution", () -> "720P30".equals(run.camera.getSetting("MEDIAMODE")));
            tap(settings.findViewById(R.id.rl_factory_reset));
            confirm();
            // The settings screen closes itself when the session ends.
            waitFor("disconnect", () -> DeviceManager.getInstance().isDisconnectedState() && settings.isFinishing());
            // Exactly one reset request.
            assertEquals(1, run.count("GET /cgi-bin/hisnet/reset.cgi"));
            // The resolution is back at 1080P30.
            assertEquals("1080P30", run.camera.getSetting("MEDIAMODE"));
        }
    }

    @Test
    public void wifiRowRenamesTheCamerasWifiAndTheAppReconnectsToIt() throws Exception {
        try (HisiRun run = new HisiRun()) {
            SettingsActivity settings = openSettings(run);
            tap(settings.findViewById(R.id.rl_wifi));
            // A confirmation comes before the edit dialog opens.
            confirm();
            // The newest dialog is the Wi-Fi edit dialog.
            Dialog edit = ShadowDialog.getLatestDialog();
            assertEquals("Wi-Fi settings", ((TextView) edit.findViewById(R.id.tvTitle)).getText().toString());
            assertEquals("Enter the password", ((EditText) edit.findViewById(R.id.etPWD)).getHint().toString());
            ((EditText) edit.findViewById(R.id.etSSID)).setText("ROAD_CAM");
            ((EditText) edit.findViewById(R.id.etPWD)).setText("87654321");
            tap(edit.findViewById(R.id.tvConfirm));
            // Saving the new Wi-Fi ends the session.
            waitFor("disconnect", () -> DeviceManager.getInstance().isDisconnectedState());
            assertEquals("ROAD_CAM", run.camera.getSetting("wifissid"));
            assertEquals("87654321", run.camera.getSetting("wifikey"));

            // The phone joins the renamed network and live() connects again, so the saved
            // credentials take the new SSID and key.
            Cameras.joinWifi("ROAD_CAM", "192.168.11.1");
            live(run.camera);
            String saved = RuntimeEnvironment.getApplication().getSharedPreferences("dr_wifi", Context.MODE_PRIVATE).getString("1095", "");
            assertTrue(saved, saved.startsWith("ROAD_CAM:87654321:"));
        }
    }

    @Test
    public void versionRowShowsTheFirmwareAndHelpOpensTheHelpScreen() throws Exception {
        // "softversion" sets the firmware version the camera reports.
        try (HisiRun run = new HisiRun("softversion=8812.3.4")) {
            SettingsActivity settings = openSettings(run);
            assertEquals("8812.3.4", text(settings, R.id.tv_version));
            tap(settings.findViewById(R.id.rl_help));
            started(settings, HelpActivity.class);
            // After Help opens, the current-network row still shows the camera's default SSID.
            assertEquals("HISILICON_CAM", text(settings, R.id.tv_wifi_ssid_now));
        }
    }
}
