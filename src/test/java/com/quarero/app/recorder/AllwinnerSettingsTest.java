package com.quarero.app.recorder;

import static com.quarero.app.testsupport.AppDriver.byText;
import static com.quarero.app.testsupport.AppDriver.confirm;
import static com.quarero.app.testsupport.AppDriver.connect;
import static com.quarero.app.testsupport.AppDriver.follow;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.started;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static com.quarero.app.testsupport.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.quarero.app.HelpActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device5.DeviceConnection;
import com.quarero.app.qz.eyes.setting.activity.SettingsActivity;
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

import app.helper.StorageUtil;
import standin.dashcam.StandinDashcam;

/** Allwinner (QZV5) settings screen (qz SettingsActivity), opened from the live screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllwinnerSettingsTest {
    private StandinDashcam camera;

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    @Test
    public void rowsShowTheCamerasValuesCardAndFirmware() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER, "907=1", "916=0", "910=0", "932=1", "933=0", "Version=8862.0001.3");
        final SettingsActivity settings = openSettings(camera);
        // Option rows show the camera's Id followed by a localised word in brackets.
        String on = "ON (" + settings.getString(R.string.open) + ")";
        String off = "OFF (" + settings.getString(R.string.shut) + ")";
        assertEquals(on, text(settings, R.id.tv_movie_park));
        assertEquals(off, text(settings, R.id.tv_timelapse));
        assertEquals(off, text(settings, R.id.tv_sound_indicator));
        assertEquals(on, text(settings, R.id.tv_flip));
        assertEquals(off, text(settings, R.id.tv_voice));
        assertEquals("ALLWINNER_CAM", text(settings, R.id.tv_wifi_ssid_now));
        assertEquals("8862.0001.3", text(settings, R.id.tv_version));
        // 30436 MB in bytes is 31914459136, past the int range, so the product is built as a long.
        // Only the total after the slash is checked, not the free part.
        final String capacity = "/" + StorageUtil.formatSize(30436L * 1024 * 1024);
        waitFor("the card's free and total space", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(settings, R.id.tv_storage_info).endsWith(capacity);
            }
        });
        Screens.save(settings, "allwinner-settings");
    }

    @Test
    public void eachOptionRowSetsItsValueOnTheCamera() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER, "907=0", "916=0", "910=0", "932=0", "933=0");
        final SettingsActivity settings = openSettings(camera);
        final String on = "ON (" + settings.getString(R.string.open) + ")";
        // Each row holds the tappable row, the text view showing its value, and the setting key it
        // sends.
        int[][] rows = {{R.id.rl_movie_park, R.id.tv_movie_park, 907}, {R.id.rl_timelapse, R.id.tv_timelapse, 916},
            {R.id.rl_sound_indicator, R.id.tv_sound_indicator, 910}, {R.id.rl_flip, R.id.tv_flip, 932}, {R.id.rl_voice, R.id.tv_voice, 933}};
        for (final int[] row : rows) {
            tap(settings.findViewById(row[0]));
            Dialog choice = ShadowDialog.getLatestDialog();
            tap(byText(choice.getWindow().getDecorView(), on));
            waitFor("setting " + row[2] + " on the camera and on screen", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "1".equals(camera.getSetting(String.valueOf(row[2]))) && on.equals(text(settings, row[1]));
                }
            });
            // The request carries the row's key and par=1, the value the camera then stores.
            assertTrue(QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=" + row[2] + "&par=1").call());
        }
        // Checked once every row is on, setting 910 included.
        assertTrue("the live screen's mic flag follows", DeviceManager.getInstance().isMicEnabled());
    }

    @Test
    public void formatEmptiesTheCard() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        SettingsActivity settings = openSettings(camera);
        // The card must hold files first, or an empty result would prove nothing.
        assertTrue(QzApp.files(0).size() > 0);
        tap(settings.findViewById(R.id.rl_format));
        confirm();
        waitFor("the format command", QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=1013&par=0"));
        // After the format, the three file lists together hold nothing.
        assertEquals(0, QzApp.files(0).size() + QzApp.files(1).size() + QzApp.files(3).size());
    }

    @Test
    public void factoryResetRestoresTheCameraAndEndsTheSession() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER, "932=0");
        SettingsActivity settings = openSettings(camera);
        tap(settings.findViewById(R.id.rl_flip));
        byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ON (" + settings.getString(R.string.open) + ")").performClick();
        // Flip is changed first, so the reset has a non-default value to restore.
        waitFor("flip on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(camera.getSetting("932"));
            }
        });
        tap(settings.findViewById(R.id.rl_factory_reset));
        confirm();
        waitFor("the session to end after the reset", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().isDisconnectedState();
            }
        });
        assertTrue(QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=1014&par=0").call());
        // The flip setting is back to 0 on the camera after the reset.
        assertEquals("0", camera.getSetting("932"));
        // The settings screen closes along with the session.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void wifiNameAndPasswordChangeOnTheCameraThenItIsReachedUnderTheNewName() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        SettingsActivity settings = openSettings(camera);
        tap(settings.findViewById(R.id.rl_wifi));
        Dialog edit = ShadowDialog.getLatestDialog();
        // The edit dialog opens with the camera's current name.
        assertEquals("ALLWINNER_CAM", ((EditText) edit.findViewById(R.id.etSSID)).getText().toString());
        ((EditText) edit.findViewById(R.id.etSSID)).setText("QZ_ROAD");
        ((EditText) edit.findViewById(R.id.etPWD)).setText("road2024");
        confirm();
        // Waits on the password request, then checks that the name request was sent too.
        waitFor("the new name and password", QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=3004&str=road2024"));
        assertTrue(QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=3003&str=QZ_ROAD").call());
        waitFor("the reconnect notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog notice = ShadowDialog.getLatestDialog();
                return notice != null && notice.isShowing() && byText(notice.getWindow().getDecorView(),
                        RuntimeEnvironment.getApplication().getString(R.string.setting_wifi_reconnect_notice)) != null;
            }
        });
        // Confirming the notice leads to the Wi-Fi restart request and the session end.
        confirm();
        waitFor("the camera's Wi-Fi restart and the session end", QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=3032"));
        waitFor("the session to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().isDisconnectedState();
            }
        });

        // the phone joins the renamed network and connects again
        Cameras.joinWifi("QZ_ROAD", Cameras.gateway(StandinDashcam.Family.ALLWINNER));
        connect();
        assertEquals("QZ_ROAD", DeviceConnection.ssid);
        assertEquals("road2024", DeviceConnection.wifiPassword);
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("dr_wifi", Context.MODE_PRIVATE).getString("0001", "");
        // The saved entry now starts with the new name and password.
        assertTrue(saved, saved.startsWith("QZ_ROAD:road2024:"));
    }

    @Test
    public void helpRowOpensHelp() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        SettingsActivity settings = openSettings(camera);
        tap(settings.findViewById(R.id.rl_help));
        started(settings, HelpActivity.class);
    }

    /** Live screen, Settings button: the camera's settings screen. */
    private static SettingsActivity openSettings(StandinDashcam camera) throws Exception {
        PlayActivity live = live(camera);
        tap(live, R.string.settings);
        return follow(live, SettingsActivity.class);
    }
}
