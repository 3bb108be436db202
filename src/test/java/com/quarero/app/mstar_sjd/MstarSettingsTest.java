/*
 * Exercises this camera family's settings screen from end to end. Each test starts the simulated
 * camera and reaches SettingsActivity through the live screen's Settings control by way of
 * openSettings. It then changes a row, formats the card, resets the camera, renames its Wi-Fi or
 * opens help. Every change is confirmed through the screen's dialogs and awaited with waitForText,
 * waitForToast or a waitFor poll before the value stored on the camera is asserted. openSettings
 * keeps the live PlayActivity in a field so that a test can open Settings again from it later.
 */
package com.quarero.app.mstar_sjd;

import static com.quarero.app.testsupport.AppDriver.card;
import static com.quarero.app.testsupport.AppDriver.choose;
import static com.quarero.app.testsupport.AppDriver.confirm;
import static com.quarero.app.testsupport.AppDriver.connect;
import static com.quarero.app.testsupport.AppDriver.follow;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.text;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static com.quarero.app.testsupport.AppDriver.waitForText;
import static com.quarero.app.testsupport.AppDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarero.app.HelpActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.mstar_sjd.eyes.setting.activity.SettingsActivity;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Cameras;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.dashcam.StandinDashcam;

/** The Mstar settings screen (asset settings_mstar_sjd.json), opened from the live screen's Settings button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MstarSettingsTest {
    private StandinDashcam camera;
    /**
     * Set only by openSettings; the card test uses it after leaving Settings to open the screen a
     * second time.
     */
    private PlayActivity play;

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    @Test
    public void eachRowShowsTheCamerasValueAndChangesItOnTheCamera() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        final SettingsActivity settings = openSettings();
        // The SSID row shows the camera's current network name, as read when the screen opens.
        assertEquals("AI8X_D020", text(settings, R.id.tv_wifi_ssid_now));
        // Rows show the camera value with the app's label, built by on and off, so the expected
        // text changes with the string resources.
        assertEquals(off(settings), text(settings, R.id.tv_movie_park));
        assertEquals(off(settings), text(settings, R.id.tv_timelapse));
        assertEquals(on(settings), text(settings, R.id.tv_voice));
        assertEquals(on(settings), text(settings, R.id.tv_sound_indicator));
        Screens.save(settings, "mstar_settings");

        // The row's ids are OFF then ON, so choosing index 1 picks ON and index 0 picks OFF.
        choose(settings.findViewById(R.id.rl_movie_park), 1);
        waitForText(settings, R.id.tv_movie_park, on(settings));
        // The choice is written to the camera under Camera.Menu.vParkingMonitor, and the test
        // reads it back only after the row text has updated.
        assertEquals("ON", camera.getSetting("Camera.Menu.vParkingMonitor"));

        // Parking time-lapse and parking monitor exclude each other: the screen warns first.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_timelapse).getVisibility());
        choose(settings.findViewById(R.id.rl_timelapse), 1);
        // The warning is the latest dialog shown; its tvSubMsg carries the mutual-exclusion text.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.one_of_two_functions1), ((TextView) warning.findViewById(R.id.tvSubMsg)).getText().toString());
        tap(warning.findViewById(R.id.tvConfirm));
        waitForText(settings, R.id.tv_timelapse, on(settings));
        assertEquals("ON", camera.getSetting("Camera.Menu.vParkingTimelapse"));
        // After the confirmation, parking monitor reads OFF again, so the two functions are never
        // on together.
        assertEquals(off(settings), text(settings, R.id.tv_movie_park));

        choose(settings.findViewById(R.id.rl_voice), 0);
        waitForText(settings, R.id.tv_voice, off(settings));
        assertEquals("OFF", camera.getSetting("Camera.Menu.SoundIndicator"));

        choose(settings.findViewById(R.id.rl_sound_indicator), 0);
        waitForText(settings, R.id.tv_sound_indicator, off(settings));
        assertEquals("OFF", camera.getSetting("Camera.Menu.v3_Sound_record"));
    }

    @Test
    public void showsTheCardAndFormatsIt() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        SettingsActivity settings = openSettings();
        // With a card present, the storage row shows the normal string.
        assertEquals(settings.getString(R.string.normal), text(settings, R.id.tv_storage_info));

        tap(settings.findViewById(R.id.rl_format));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.setting_format_message), ((TextView) ask.findViewById(R.id.tvMsg)).getText().toString());
        tap(ask.findViewById(R.id.tvConfirm));
        waitForToast(settings.getString(R.string.format_succeed));
        // A successful format leaves Normal/F on the simulated card empty.
        assertEquals(0, new File(card(camera), "Normal/F").list().length);

        // Without a card the screen refuses to format, and shows so when it opens again.
        camera.setCardInserted(false);
        tap(settings.findViewById(R.id.rl_format));
        confirm();
        waitForToast(settings.getString(R.string.no_sdcard_or_error));
        // clickBack(null) closes Settings. The play field still holds the live screen, so Settings
        // is opened again from there and the new instance reads the card state afresh.
        settings.clickBack(null);
        tap(play, R.string.settings);
        settings = follow(play, SettingsActivity.class);
        // The storage row of the reopened screen now shows the same no-card text as the refused
        // format.
        assertEquals(settings.getString(R.string.no_sdcard_or_error), text(settings, R.id.tv_storage_info));
    }

    @Test
    public void factoryResetRestoresTheCamerasSettingsAndDisconnects() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        final SettingsActivity settings = openSettings();
        // Parking monitor is first switched ON so that the reset can be seen to restore it.
        choose(settings.findViewById(R.id.rl_movie_park), 1);
        waitForText(settings, R.id.tv_movie_park, on(settings));

        tap(settings.findViewById(R.id.rl_factory_reset));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.setting_reset_message), ((TextView) ask.findViewById(R.id.tvMsg)).getText().toString());
        tap(ask.findViewById(R.id.tvConfirm));
        // Confirming the reset disconnects the app; only after DeviceManager reports the
        // disconnected state is the camera's value checked.
        waitFor("the disconnect", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().isDisconnectedState();
            }
        });
        assertEquals("OFF", camera.getSetting("Camera.Menu.vParkingMonitor"));
        // Running the main looper's pending work lets the screen finish in response to the
        // disconnect before isFinishing is read.
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void changesTheCamerasWifiNameAndPasswordAndReconnectsToIt() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        SettingsActivity settings = openSettings();
        tap(settings.findViewById(R.id.rl_wifi));
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText ssid = edit.findViewById(R.id.etSSID);
        EditText password = edit.findViewById(R.id.etPWD);
        // The edit dialog is filled in advance with the camera's current SSID and password.
        assertEquals("AI8X_D020", ssid.getText().toString());
        assertEquals("12345678", password.getText().toString());
        ssid.setText("AI8X_ROAD");
        password.setText("87654321");
        tap(edit.findViewById(R.id.tvConfirm));
        // The new name is awaited on the camera itself, because the write completes
        // asynchronously; the password is checked after it.
        waitFor("the new name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "AI8X_ROAD".equals(camera.getSetting("Net.WIFI_AP.SSID"));
            }
        });
        assertEquals("87654321", camera.getSetting("Net.WIFI_AP.CryptoKey"));

        // The notice says to join the new network; OK restarts the camera's Wi-Fi and ends the session.
        waitFor("the notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg);
                // getLatestDialog may still be the edit dialog, whose tvMsg can be absent, so a
                // null view counts as not yet shown.
                return msg != null && settingsText(R.string.setting_wifi_reconnect_notice).contentEquals(msg.getText());
            }
        });
        confirm();
        waitFor("the disconnect", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().isDisconnectedState();
            }
        });
        // Confirming the notice sends a Net reset request to the camera.
        assertTrue(camera.requests().contains("192.72.1.1:80 GET /cgi-bin/Config.cgi?action=set&property=Net&value=reset"));

        // The phone joins the renamed network before connect(), so that the stored credentials are
        // the new ones.
        Cameras.joinWifi("AI8X_ROAD", "192.72.1.1");
        connect();
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("dr_wifi", Context.MODE_PRIVATE).getString("1082", "");
        // The saved entry in the dr_wifi preferences begins with the SSID and the password, each
        // followed by ':'.
        assertTrue(saved, saved.startsWith("AI8X_ROAD:87654321:"));
    }

    @Test
    public void showsTheFirmwareVersionAndOpensHelp() throws Exception {
        // The tag is the part between '_' and the first '|'; a second character 0 or 1 means no parking time-lapse.
        camera = start(StandinDashcam.Family.MSTAR, "Camera.Menu.v8_Version=AI8X_V10.3|1|1");
        SettingsActivity settings = openSettings();
        // From AI8X_V10.3|1|1 the version row shows V10.3, the part between '_' and the first '|'.
        assertEquals("V10.3", text(settings, R.id.tv_version));
        assertEquals(View.GONE, settings.findViewById(R.id.rl_timelapse).getVisibility());

        tap(settings.findViewById(R.id.rl_help));
        follow(settings, HelpActivity.class);
    }

    // ---------------------------------------------------------------------------------------

    private SettingsActivity openSettings() {
        // The live screen is stored in play before Settings is opened from it.
        play = live(camera);
        tap(play, R.string.settings);
        return follow(play, SettingsActivity.class);
    }

    /**
     * Reads from the application context, so it can run inside a waitFor callable without an
     * activity.
     */
    private static String settingsText(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The rows show the camera's value with the app's label for it. */
    private static String on(Context context) {
        // Must match what ValueLabels.appendLabels produces for ON, or waitForText never matches.
        return "ON (" + context.getString(R.string.open) + ")";
    }

    /**
     * The OFF counterpart of on, using the app's shut string as the label.
     */
    private static String off(Context context) {
        return "OFF (" + context.getString(R.string.shut) + ")";
    }
}
