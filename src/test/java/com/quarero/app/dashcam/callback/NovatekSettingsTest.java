/*
 * Opens the novatek_wh SettingsActivity the way a user does: from the live screen's settings
 * button, then through AppDriver.open on the intent that tap started. The tests check that rows
 * show the camera's values, and that edits, format, factory reset and Wi-Fi changes reach the
 * StandinDashcam and end the session where they should. settings() waits until the storage row
 * holds "/", so every test starts from a screen that has loaded its card info. The last test uses
 * no camera. It seeds the static session in com.quarero.app.device.request.DeviceManager directly
 * to check label formatting, then clears deviceSettings.
 */
package com.quarero.app.dashcam.callback;

import static com.quarero.app.testsupport.AppDriver.byText;
import static com.quarero.app.testsupport.AppDriver.choose;
import static com.quarero.app.testsupport.AppDriver.connect;
import static com.quarero.app.testsupport.AppDriver.indexOf;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.open;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.started;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.tapDialog;
import static com.quarero.app.testsupport.AppDriver.waitTicking;
import static com.quarero.app.testsupport.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarero.app.HelpActivity;
import com.quarero.app.common.command.response.BatchStatusResponse;
import com.quarero.app.common.command.response.FileListResponse;
import com.quarero.app.common.command.response.ItemListResponse;
import com.quarero.app.common.http2.ResultCallback;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device.request.RequestApi;
import com.quarero.app.novatek_wh.eyes.setting.activity.SettingsActivity;
import com.quarero.app.testsupport.Cameras;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.helper.StorageUtil;
import standin.dashcam.StandinDashcam;

/** The Novatek settings screen (novatek_wh SettingsActivity), opened from the live screen, on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NovatekSettingsTest {
    /**
     * Kept in a field so tearDown ends the camera even when an assertion fails.
     */
    private StandinDashcam camera;

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    @Test
    public void eachRowShowsTheCameraValueAndChangesItOnTheCamera() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        final SettingsActivity settings = settings();
        // The Wi-Fi name and firmware version are read from the camera when the screen loads.
        assertEquals("NOVATEK_CAM", text(settings, R.id.tv_wifi_ssid_now));
        assertEquals("8820.1070.1", text(settings, R.id.tv_version));
        Screens.save(settings, "novatek_settings");
        // row, its label, the camera's command, the option to pick, the label before and after
        Object[][] rows = {
            {R.id.rl_video_Resolution, R.id.tv_video_Resolution, "2002", 1, "1080P30", "720P30"},
            {R.id.rl_record_loop, R.id.tv_record_loop, "2003", 2, "1MIN", "3MIN"},
            {R.id.rl_gsensor, R.id.tv_gsensor, "2011", 3, "MED", "HIGH"},
            {R.id.rl_timelapse, R.id.tv_timelapse, "3041", 2, "24H", "48H"},
            {R.id.rl_movie_park, R.id.tv_movie_park, "3038", 1, "OFF", "ON"},
            {R.id.rl_sound_indicator, R.id.tv_sound_indicator, "2007", 0, "ON", "OFF"},
            {R.id.rl_flip, R.id.tv_flip, "3044", 1, "OFF", "ON"},
            {R.id.rl_voice, R.id.tv_voice, "3043", 0, "ON", "OFF"},
        };
        // Each row holds the row view, its label view, the camera setting id, the option index to
        // choose, and the label text before and after. The camera stores the chosen index as text.
        // For example, choosing 1 on row 2002 must make getSetting("2002") return "1" and change
        // the label from "1080P30" to "720P30".
        for (final Object[] row : rows) {
            // startsWith is used because labels can carry a readable suffix in brackets after the
            // menu text; the failure message shows the actual label.
            assertTrue(text(settings, (Integer) row[1]), text(settings, (Integer) row[1]).startsWith((String) row[4]));
            choose(settings.findViewById((Integer) row[0]), (Integer) row[3]);
            // Each row waits until both the camera and the label have changed, so one change is
            // complete before the next row is tried.
            waitTicking(row[2] + " set", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return String.valueOf(row[3]).equals(camera.getSetting((String) row[2]))
                            && text(settings, (Integer) row[1]).startsWith((String) row[5]);
                }
            });
        }
        // The success toast is checked once, after all rows have changed.
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.set_success)));
    }

    @Test
    public void sdCardInfoShowsFreeAndTotalAndFormatEmptiesTheCard() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        final SettingsActivity settings = settings();
        // The expected total is made with StorageUtil.formatSize from 30436 MiB in bytes, so its
        // rounding and units match what the screen shows.
        final String total = StorageUtil.formatSize(30436.0 * 1024 * 1024);
        // The label is free/total; only the total is checked, because the free part depends on
        // what is on the card.
        assertTrue(text(settings, R.id.tv_storage_info), text(settings, R.id.tv_storage_info).endsWith("/" + total));
        tap(settings.findViewById(R.id.rl_format));
        tapDialog(R.id.tvConfirm);
        waitTicking("formatted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After formatting, the free size must equal the total, as on an empty card.
                return ShadowToast.showedToast(settings.getString(R.string.format_succeed))
                        && text(settings, R.id.tv_storage_info).equals(total + "/" + total);
            }
        });
        // The card's emptiness is confirmed by asking the camera for its file list directly.
        assertEquals(0, RequestApi.getFileList(0, ResultCallback.forClass(FileListResponse.class)).files.size());
    }

    @Test
    public void factoryResetRestoresTheCameraAndEndsTheSession() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        final SettingsActivity settings = settings();
        tap(settings.findViewById(R.id.rl_factory_reset));
        tapDialog(R.id.tvConfirm);
        waitTicking("disconnected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The session must be disconnected and the settings screen closing before the
                // request order is checked.
                return DeviceManager.getInstance().isDisconnectedState() && settings.isFinishing();
            }
        });
        // liveOn is the first 2015 request with par=1 found after the first one with par=0. The
        // 3011 request must come after liveOn, so it is sent only once that one has gone out.
        int liveOn = indexOf(camera.requests(), "cmd=2015&par=1", indexOf(camera.requests(), "cmd=2015&par=0", 0));
        assertTrue(camera.requests().toString(), liveOn >= 0 && indexOf(camera.requests(), "cmd=3011", liveOn) > liveOn);
    }

    @Test
    public void wifiNameAndPasswordChangeOnTheCameraThenTheAppReconnects() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        final SettingsActivity settings = settings();
        tap(settings.findViewById(R.id.rl_wifi));
        // The row tap opens the edit dialog, which is the latest dialog at this point.
        Dialog edit = ShadowDialog.getLatestDialog();
        // The fields are filled in from the camera's current SSID and password.
        assertEquals("NOVATEK_CAM", ((EditText) edit.findViewById(R.id.etSSID)).getText().toString());
        assertEquals("12345678", ((EditText) edit.findViewById(R.id.etPWD)).getText().toString());
        ((EditText) edit.findViewById(R.id.etSSID)).setText("ROAD_CAM");
        ((EditText) edit.findViewById(R.id.etPWD)).setText("roadpass99");
        tapDialog(R.id.tvConfirm);
        waitTicking("reconnect notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After the change, the latest dialog is the reconnect notice; its text is
                // searched for in the dialog's decor view.
                Dialog d = ShadowDialog.getLatestDialog();
                return d.isShowing() && byText(d.getWindow().getDecorView(), settings.getString(R.string.setting_wifi_reconnect_notice)) != null;
            }
        });
        // The camera already holds the new credentials before the notice is confirmed.
        assertEquals("ROAD_CAM", camera.getSetting("SSID"));
        assertEquals("roadpass99", camera.getSetting("PASSPHRASE"));
        tapDialog(R.id.tvConfirm);
        waitTicking("session ended", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().isDisconnectedState() && settings.isFinishing();
            }
        });
        // The 3018 request is among those sent for the change.
        assertTrue(indexOf(camera.requests(), "cmd=3018", 0) >= 0);

        // The phone joins the renamed network and connects again; the new credentials are kept.
        Cameras.joinWifi("ROAD_CAM", Cameras.gateway(StandinDashcam.Family.NOVATEK));
        connect();
        // The app keeps credentials in the "dr_wifi" preferences under the key "1070". An empty
        // default makes a missing entry fail the check below.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("dr_wifi", Context.MODE_PRIVATE).getString("1070", "");
        // The saved entry starts with name and password separated by colons, followed by more
        // fields.
        assertTrue(saved, saved.startsWith("ROAD_CAM:roadpass99:"));
    }

    @Test
    public void helpRowOpensHelp() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        SettingsActivity settings = settings();
        tap(settings.findViewById(R.id.rl_help));
        started(settings, HelpActivity.class);
    }

    @Test
    public void labelsAreTheCameraMenuTextsWithReadableWordsAndOtherValuesAsTheyAre() throws Exception {
        // Installs DashcamCallbackImpl as the listener without starting any camera.
        DeviceManager.setListener(new DashcamCallbackImpl());
        ItemListResponse menu = new ItemListResponse();
        // Menu 2011 lists OFF at Index 0 and med at Index 2. With gsensor "2", the chosen option
        // is matched by its Index value, not by its position in the list.
        menu.parse("<LIST>" + menu(2011, "<Index>0</Index><Id>OFF</Id><Index>2</Index><Id>med</Id>")
                + menu(2003, "<Index>1</Index><Id>1MIN</Id>") + menu(3041, "<Index>1</Index><Id>24H</Id>") + "</LIST>");
        BatchStatusResponse values = new BatchStatusResponse();
        // The values share the parsed menu's config, so the screen reads option texts from this
        // menu.
        values.config = menu.config;
        // The session as the connect step leaves it: the camera's menu and values (3031, 3014), no card.
        com.quarero.app.device.request.DeviceManager.deviceSettings = values;
        com.quarero.app.device.request.DeviceManager.gsensor = "2";
        com.quarero.app.device.request.DeviceManager.loopingVideo = "1";
        com.quarero.app.device.request.DeviceManager.parkGuardTime = "1";
        // No menu is given for the voice setting, so "7" must show as it is.
        com.quarero.app.device.request.DeviceManager.voice = "7";
        // A card status of 0 makes the storage row show the no-card message instead of sizes.
        com.quarero.app.device.request.DeviceManager.sdCardStatus = 0;
        SettingsActivity settings = open(SettingsActivity.class, null);
        // Known words get a readable word in brackets: "med" gets the middle text and "1MIN" gets
        // "1" plus the minutes text, while "24H" is left as it is.
        assertEquals("med (" + settings.getString(R.string.middle) + ")", text(settings, R.id.tv_gsensor));
        assertEquals("1MIN (1" + settings.getString(R.string.min) + ")", text(settings, R.id.tv_record_loop));
        assertEquals("24H", text(settings, R.id.tv_timelapse));
        assertEquals("7", text(settings, R.id.tv_voice));
        assertEquals(settings.getString(R.string.no_sdcard_or_error), text(settings, R.id.tv_storage_info));
        // The G-sensor choices are the menu's texts, labelled the same way.
        tap(settings.findViewById(R.id.rl_gsensor));
        RadioGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup);
        assertEquals("OFF (" + settings.getString(R.string.shut) + ")", ((TextView) options.getChildAt(0)).getText().toString());
        // med is the second radio button (position 1) even though its Index is 2, so the checked
        // option follows the Index match.
        assertTrue(((RadioButton) options.getChildAt(1)).isChecked());
        // Clears the static settings so later tests in the same JVM do not see this menu.
        com.quarero.app.device.request.DeviceManager.deviceSettings = null;
    }

    /**
     * Builds one menu Item for a command, with a fixed name and the given option XML.
     */
    private static String menu(int cmd, String options) {
        return "<Item><Name>N</Name><Cmd>" + cmd + "</Cmd><MenuList><Option>" + options + "</Option></MenuList></Item>";
    }

    /** The settings screen as the live screen's settings button opens it. */
    private SettingsActivity settings() throws Exception {
        final PlayActivity play = live(camera);
        tap(play, R.string.settings);
        waitTicking("settings opened", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(play).peekNextStartedActivity() != null;
            }
        });
        // Opens the activity from the intent the live screen actually started, so it gets the same
        // extras.
        final SettingsActivity settings = open(SettingsActivity.class, started(play, SettingsActivity.class));
        waitTicking("card info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The storage row holds "/" only once the free and total sizes have arrived.
                return text(settings, R.id.tv_storage_info).contains("/");
            }
        });
        return settings;
    }
}
