/*
 * Drives the settings screen of a SIGMASTAR-family camera end to end under Robolectric. Each test
 * starts the camera, reaches the live screen and taps Settings through openSettings, then acts on
 * rows and dialogs. It checks both the text the screen shows and what the camera recorded, through
 * getSetting or the logged requests. The camera and the live screen are held in fields so the
 * helpers and tearDown share them, and tearDown ends the camera after every test. Wi-Fi tests also
 * read what the app persisted in shared preferences, through savedWifi.
 */
package com.quarero.app.mstar_oli;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarero.app.HelpActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device2.DeviceKit;
import com.quarero.app.mstar_oli.eyes.setting.activity.SettingsActivity;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.helper.HomeKeyHandler;
import standin.dashcam.StandinDashcam;

/** The Sigmastar settings screen (asset settings_mstar_oli.json), opened from the live screen's Settings button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OliSettingsTest {
    /**
     * Prefix of every logged camera request: host and port, method, and the Config.cgi path up to
     * the action parameter. Tests append the rest of the query and look for the whole string in
     * camera.requests().
     */
    private static final String CGI = "192.168.20.1:80 GET /cgi-bin/Config.cgi?action=";
    private StandinDashcam camera;
    /**
     * Kept after openSettings so showsTheCardAndFormatsIt can open settings again from the same
     * live screen once the first settings screen has closed.
     */
    private PlayActivity play;

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    @Test
    public void eachRowShowsTheCamerasValueAndChangesItOnTheCamera() throws Exception {
        // The starting values read by the assertions below come from this camera: the SSID, volume
        // MIDDLE, sound indicator on, and parking, flip and timelapse off.
        camera = start(StandinDashcam.Family.SIGMASTAR);
        SettingsActivity settings = openSettings();
        assertEquals("AI8X_D069", text(settings, R.id.tv_wifi_ssid_now));
        // A row shows the camera's raw value followed by the app's label in brackets; on and off
        // build the same pattern for switch rows.
        assertEquals("MIDDLE (" + settings.getString(R.string.middle) + ")", text(settings, R.id.tv_voice));
        assertEquals(off(settings), text(settings, R.id.tv_movie_park));
        assertEquals(on(settings), text(settings, R.id.tv_sound_indicator));
        assertEquals(off(settings), text(settings, R.id.tv_flip));
        assertEquals(off(settings), text(settings, R.id.tv_timelapse));
        Screens.save(settings, "oli_settings");

        // Index 3 in the volume picker gives HIGH, and the camera stores it as "3". One choice is
        // therefore checked three ways: the row text, the camera value and the success toast.
        choose(settings.findViewById(R.id.rl_voice), 3);
        waitForText(settings, R.id.tv_voice, "HIGH (" + settings.getString(R.string.high) + ")");
        assertEquals("3", camera.getSetting("Camera.Menu.Volume"));
        assertEquals(settings.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());

        // In switch rows index 1 is ON and index 0 is OFF, as this and the next two choices show.
        choose(settings.findViewById(R.id.rl_movie_park), 1);
        waitForText(settings, R.id.tv_movie_park, on(settings));
        assertEquals("ON", camera.getSetting("Camera.Menu.ParkingMonitor"));

        choose(settings.findViewById(R.id.rl_sound_indicator), 0);
        waitForText(settings, R.id.tv_sound_indicator, off(settings));
        assertEquals("OFF", camera.getSetting("Camera.Menu.SoundRecord"));

        choose(settings.findViewById(R.id.rl_flip), 1);
        waitForText(settings, R.id.tv_flip, on(settings));
        assertEquals("ON", camera.getSetting("Camera.Menu.MirrorFlip"));

        // Timelapse opens its own dialog rather than the picker, so its description and radio
        // group are reached directly; the radio group's second child turns it on.
        tap(settings.findViewById(R.id.rl_timelapse));
        Dialog lapse = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.setting_desc_time_landscape), ((TextView) lapse.findViewById(R.id.tvDesc)).getText().toString());
        tap(((RadioGroup) lapse.findViewById(R.id.radioGroup)).getChildAt(1));
        waitForText(settings, R.id.tv_timelapse, on(settings));
        assertEquals("ON", camera.getSetting("Camera.Menu.TimelapsePowerOff"));

        // Back leaves setting mode on the camera and closes the screen.
        settings.clickBack(null);
        // waitFor polls the callable until it returns true. finishing wraps isFinishing so the
        // close can be awaited instead of being read once.
        waitFor("the screen to close", finishing(settings));
        // The exit request is checked only after the screen has closed, so it must already have
        // been sent by the time the close is seen.
        assertTrue(camera.requests().contains(CGI + "set&property=Setting&value=dvr_exit"));
    }

    @Test
    public void showsTheCardAndFormatsIt() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        SettingsActivity settings = openSettings();
        // Remaining over total, as the camera gives them (its card is nearly empty).
        waitForText(settings, R.id.tv_storage_info, "29.72GB/29.72GB");

        tap(settings.findViewById(R.id.rl_format));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.setting_format_message), ((TextView) ask.findViewById(R.id.tvMsg)).getText().toString());
        tap(ask.findViewById(R.id.tvConfirm));
        waitForToast(settings.getString(R.string.format_succeed));
        // The card's front normal folder is empty after the format, which proves the camera acted
        // and not only that the toast appeared.
        assertEquals(0, new File(card(camera), "Normal/F").list().length);

        // Without a card the camera refuses to format, and the screen says so when it opens again.
        camera.setCardInserted(false);
        // confirm accepts the dialog without reading its message, which the first format already
        // checked.
        tap(settings.findViewById(R.id.rl_format));
        confirm();
        waitForToast(settings.getString(R.string.format_failed));
        settings.clickBack(null);
        waitFor("the screen to close", finishing(settings));
        // Opening settings again from the kept live screen queries the storage anew, and it now
        // reports that there is no card.
        tap(play, R.string.settings);
        settings = follow(play, SettingsActivity.class);
        waitForText(settings, R.id.tv_storage_info, settings.getString(R.string.no_sdcard_or_error));
    }

    @Test
    public void factoryResetRestoresTheCamerasSettingsAndDisconnects() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        final SettingsActivity settings = openSettings();
        // Parking is switched on first so that the reset has a value that differs from the
        // camera's default.
        choose(settings.findViewById(R.id.rl_movie_park), 1);
        waitForText(settings, R.id.tv_movie_park, on(settings));

        tap(settings.findViewById(R.id.rl_factory_reset));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.setting_reset_message), ((TextView) ask.findViewById(R.id.tvMsg)).getText().toString());
        tap(ask.findViewById(R.id.tvConfirm));
        // A reset ends the session, so the test waits for DeviceManager to report the disconnect
        // before it checks the camera's value.
        waitFor("the disconnect", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().isDisconnectedState();
            }
        });
        assertEquals("OFF", camera.getSetting("Camera.Menu.ParkingMonitor"));
        // Running the queued main-looper work lets the disconnect finish the settings screen
        // before isFinishing is read.
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void changesTheCamerasWifiNameAndPasswordKeepsThemAndReconnects() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        SettingsActivity settings = openSettings();
        tap(settings.findViewById(R.id.rl_wifi));
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText ssid = edit.findViewById(R.id.etSSID);
        EditText password = edit.findViewById(R.id.etPWD);
        // The edit dialog opens already filled with the camera's current name and key.
        assertEquals("AI8X_D069", ssid.getText().toString());
        assertEquals("12345678", password.getText().toString());
        ssid.setText("AI8X_ROAD");
        password.setText("87654321");
        tap(edit.findViewById(R.id.tvConfirm));

        // The notice says to join the new network; the new name and key are already kept for that.
        waitFor("the notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg);
                return msg != null && RuntimeEnvironment.getApplication().getString(R.string.setting_wifi_reconnect_notice).contentEquals(msg.getText());
            }
        });
        assertEquals("AI8X_ROAD", camera.getSetting("Net.WIFI_AP.SSID"));
        assertEquals("87654321", camera.getSetting("Net.WIFI_AP.CryptoKey"));
        // The saved value begins with the name and the key joined by colons. Only that prefix is
        // compared because more follows, and the value itself is the failure message.
        assertTrue(savedWifi(), savedWifi().startsWith("AI8X_ROAD:87654321:"));
        assertEquals("AI8X_ROAD", text(settings, R.id.tv_wifi_ssid_now));

        // OK restarts the camera's Wi-Fi and ends the session; the phone joins the new network.
        confirm();
        waitFor("the disconnect", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().isDisconnectedState();
            }
        });
        // Checked after the disconnect, so the Wi-Fi restart request has already been logged.
        assertTrue(camera.requests().contains(CGI + "set&property=Net&value=reset"));
        // joinWifi puts the phone on the renamed network at the same gateway. connect then runs a
        // fresh session that has to read the new name back.
        Cameras.joinWifi("AI8X_ROAD", "192.168.20.1");
        connect();
        // The fresh session stores the new name in DeviceKit.settings.flicker.
        assertEquals("AI8X_ROAD", DeviceKit.settings.flicker);
    }

    @Test
    public void aFailedWifiChangeSaysSoAndTurnsHomeHandlingBackOn() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        final SettingsActivity settings = openSettings();
        tap(settings.findViewById(R.id.rl_wifi));
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.etSSID)).setText("AI8X_ROAD");
        // homeKeyHandler is a private field, so it is read through reflection. Opening the Wi-Fi
        // dialog leaves it disabled, as the assert shows.
        HomeKeyHandler home = ReflectionHelpers.getField(settings, "homeKeyHandler");
        assertFalse(home.enabled);

        // The camera stops answering.
        camera.stop();
        camera.useAsProxy();
        // On failure the screen must show the retry toast and enable the home handler again. The
        // saved name and key must also keep their old prefix.
        tap(edit.findViewById(R.id.tvConfirm));
        waitForToast(settings.getString(R.string.update_failed_please_try_again_later));
        assertTrue(home.enabled);
        assertTrue(savedWifi(), savedWifi().startsWith("AI8X_D069:12345678:"));
    }

    @Test
    public void showsTheFirmwareVersionAndOpensHelp() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        SettingsActivity settings = openSettings();
        assertEquals("8850.1105", text(settings, R.id.tv_version));

        tap(settings.findViewById(R.id.rl_help));
        // The test ends here: follow resolving HelpActivity from the tap is the check that help
        // opened.
        follow(settings, HelpActivity.class);
    }

    // ---------------------------------------------------------------------------------------

    private SettingsActivity openSettings() {
        // live connects and returns the live screen. It is stored in play before the Settings
        // button is tapped so that tests can reopen settings from it.
        play = live(camera);
        tap(play, R.string.settings);
        return follow(play, SettingsActivity.class);
    }

    private static String savedWifi() {
        // Reads what the app saved for this camera under the key "1105" in dr_wifi. When nothing
        // is saved it returns an empty string, so a startsWith check then fails and shows that
        // empty value.
        return RuntimeEnvironment.getApplication().getSharedPreferences("dr_wifi", Context.MODE_PRIVATE).getString("1105", "");
    }

    /**
     * Wraps isFinishing in a callable for waitFor. The parameter is final so the anonymous class
     * can capture it.
     */
    private static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /** The rows show the camera's value with the app's label for it. */
    private static String on(Context context) {
        return "ON (" + context.getString(R.string.open) + ")";
    }

    /**
     * The off counterpart of on, used for every switch row's off state, including the starting
     * values.
     */
    private static String off(Context context) {
        return "OFF (" + context.getString(R.string.shut) + ")";
    }
}
