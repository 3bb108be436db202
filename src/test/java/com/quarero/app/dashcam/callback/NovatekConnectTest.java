/*
 * Drives full Novatek sessions against StandinDashcam. It covers connecting from home, the order
 * of setup commands, the heartbeat, notices the camera pushes, the ways a session ends, the Wi-Fi
 * loss grace, the firmware notice, and the hub's delete calls. Each test starts its own camera,
 * which tearDown ends. Most checks read camera.requests(), the camera's log of what the app sent,
 * and the app's state through DeviceManager.getInstance(). waitTicking polls both until the
 * asynchronous work has landed.
 */
package com.quarero.app.dashcam.callback;

import static com.quarero.app.testsupport.AppDriver.broadcast;
import static com.quarero.app.testsupport.AppDriver.byText;
import static com.quarero.app.testsupport.AppDriver.connect;
import static com.quarero.app.testsupport.AppDriver.connectPage;
import static com.quarero.app.testsupport.AppDriver.connected;
import static com.quarero.app.testsupport.AppDriver.connecting;
import static com.quarero.app.testsupport.AppDriver.count;
import static com.quarero.app.testsupport.AppDriver.enterLive;
import static com.quarero.app.testsupport.AppDriver.home;
import static com.quarero.app.testsupport.AppDriver.indexOf;
import static com.quarero.app.testsupport.AppDriver.leaveLive;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.loseWifi;
import static com.quarero.app.testsupport.AppDriver.reconnectedWithinTheGrace;
import static com.quarero.app.testsupport.AppDriver.showing;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.tapDialog;
import static com.quarero.app.testsupport.AppDriver.waitForRequest;
import static com.quarero.app.testsupport.AppDriver.waitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.quarero.app.common.DRActivity;
import com.quarero.app.common.connect.ConnectAdvanceActivity;
import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.common.command.response.FileItem;
import com.quarero.app.common.command.response.FileListResponse;
import com.quarero.app.common.http2.ResultCallback;
import com.quarero.app.device.request.RequestApi;
import com.quarero.app.device4.DeviceInit;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.helper.SharedPrefs;
import standin.dashcam.StandinDashcam;

/** Novatek connect, heartbeat, pushed notices, disconnect and the firmware notice, on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NovatekConnectTest {
    private StandinDashcam camera;
    /**
     * The application context, used to read the preference files the app writes.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    @Test
    public void connectFromHomeSyncsTimeReadsSettingsSavesWifiAndOpensLive() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        // The phone keeps no configuration of this Wi-Fi: the page offers to connect anyway, which is taken.
        ConnectAdvanceActivity advance = connectPage();
        // The connect page leads to the connecting screen, then the connected screen, then the
        // live screen.
        PlayActivity play = enterLive(advance, connected(connecting(advance)));
        Screens.save(play, "novatek_live_after_connect");

        List<String> sent = camera.requests();
        // Formatted with Locale.ENGLISH so the digits match the plain text the app sends with
        // cmd=3005.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        // Each command must appear after the one before it, checked by comparing first
        // occurrences. For example, if cmd=2016 were sent before cmd=3047, its index would be
        // lower than last and the assertion would fail.
        int last = -1;
        for (String cmd : new String[] {"cmd=3047", "cmd=2016", "cmd=3005&str=" + today, "cmd=3006&str=", "cmd=3029", "cmd=3014",
                "cmd=3031&str=all", "cmd=3030"}) {
            int at = indexOf(sent, "GET //?custom=1&" + cmd, 0);
            assertTrue(cmd + " after the step before it: " + sent, at > last);
            last = at;
        }
        // The settings read at connect must have completed.
        assertEquals(DeviceManager.SettingsStatus.SETTINGS_STATUS_DONE, DeviceManager.getInstance().getSettingsStatus());
        // Fully qualified because the imported DeviceManager is the storage hub, a different class
        // with the same simple name.
        assertEquals("8820.1070.1", com.quarero.app.device.request.DeviceManager.deviceId);
        // Saved for reconnecting: the phone's SSID of the camera and the passphrase the camera gave.
        String saved = app.getSharedPreferences("dr_wifi", Context.MODE_PRIVATE).getString("1070", "");
        assertTrue(saved, saved.startsWith("NOVATEK_CAM:12345678:"));
        // The app also opened the camera's socket on port 3333, which the camera logs as a
        // request.
        assertTrue(waitForRequest(camera, "192.168.1.254:3333 connected") >= 0);
        assertFalse(play.isFinishing());
    }

    @Test
    public void heartbeatPollsWhileConnectedAndStopsOnDisconnect() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        connect();
        waitTicking("two heartbeats", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least two heartbeats show the poll repeats rather than running once.
                return count(camera.requests(), "GET //?custom=1&cmd=8888") >= 2;
            }
        });
        DeviceManager.getInstance().disconnect();
        // Counted right after disconnect; over the 5.3 s real-time wait below the count must not
        // grow.
        int beats = count(camera.requests(), "cmd=8888");
        Thread.sleep(5300);
        assertEquals(beats, count(camera.requests(), "cmd=8888"));
    }

    @Test
    public void pushedNoticesChangeRecordAndMicStateShowErrorsAndEndTheSession() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        final PlayActivity play = live(camera);
        waitForRequest(camera, ":3333 connected");
        final View recordFlag = play.findViewById(R.id.iv_record_flag);
        // The camera starts out recording, so the live screen shows the indicator.
        assertEquals(View.VISIBLE, recordFlag.getVisibility());
        // The camera's own record button: it pushes 3020/2, the live screen drops its indicator.
        camera.setRecording(false);
        waitTicking("indicator off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the screen and the hub's state must drop recording.
                return recordFlag.getVisibility() != View.VISIBLE && !DeviceManager.getInstance().isRecording();
            }
        });
        camera.setRecording(true);
        waitTicking("indicator on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recordFlag.getVisibility() == View.VISIBLE;
            }
        });
        // The microphone is on before the mic notice is pushed.
        assertTrue(DeviceManager.getInstance().isMicEnabled());
        // Pushed raw in the camera's notice format, as the camera would send it unprompted.
        camera.push("<Cmd>3020</Cmd>\n<Status>5</Status>\n");
        waitTicking("mic off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !DeviceManager.getInstance().isMicEnabled();
            }
        });
        camera.push("<Cmd>3020</Cmd>\n<Status>-11</Status>\n");
        waitTicking("storage-full notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The notice is a showing dialog whose view contains the storage-full text.
                return d != null && d.isShowing() && byText(d.getWindow().getDecorView(), play.getString(R.string.ret_storage_full)) != null;
            }
        });
        Screens.save(ShadowDialog.getLatestDialog(), "novatek_push_storage_full");
        // Another phone took the camera: the session ends and the live screen closes.
        camera.push("<Cmd>3020</Cmd>\n<Status>7</Status>\n");
        waitTicking("disconnected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().isDisconnectedState() && play.isFinishing();
            }
        });
        // The reason is also shown as a toast.
        assertTrue(ShadowToast.showedToast(play.getString(R.string.ert_new_user_connect_to_dvr)));
    }

    @Test
    public void backOnTheLiveScreenDisconnectsAndLeaves() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        PlayActivity play = live(camera);
        // leaveLive presses back on the live screen.
        leaveLive(play);
        assertTrue(DeviceManager.getInstance().isDisconnectedState());
        assertTrue(play.isFinishing());
        // Left recording, as the screen does on the way out.
        assertTrue(camera.isRecording());
    }

    @Test
    public void disconnectSwitchAndBackgroundBroadcastsEndTheSession() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        // Each action gets a fresh connect, so each is checked against a live session.
        for (String action : new String[] {"DrHelper.ACTION_DISCONNECT", "DrHelper.ACTION_SWITCH_DEVICE",
                "com.quarero.carnet.m.main.activity_bg"}) {
            connect();
            broadcast(action);
            assertTrue(action, DeviceManager.getInstance().isDisconnectedState());
        }
        // Only the switch action is expected to set this static flag.
        assertTrue(DashcamHelper.deviceSwitched);
    }

    @Test
    public void wifiLossEndsTheSessionAfterTenSecondsGrace() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        PlayActivity play = live(camera);
        // Still connected nine seconds (of the main looper's clock) after the loss.
        assertTrue(loseWifi() >= 9000);
        // After the grace period ends, the live screen closes.
        assertTrue(play.isFinishing());
    }

    @Test
    public void aWifiLossTimerOfAnEndedSessionDoesNotDropTheNextConnection() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        connect();
        // A loss timer left from an ended session must not cut a new connection made within the
        // grace.
        assertTrue(reconnectedWithinTheGrace(StandinDashcam.Family.NOVATEK));
    }

    @Test
    public void newerCameraFirmwareInUpdateJsonIsNoticedAfterConnecting() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        // Serves an update document listing a newer camera version with its note.
        camera.serveUpdate("{\"nvt_dvr1\":{\"ver\":\"8830.1070.2\",\"note\":\"Sharper night video\"}}");
        DRActivity home = home();
        // Opening home fetches the update info into upgrade_info before the connect starts.
        waitTicking("upgrade_info stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SharedPrefs.getDefault().getString("upgrade_info") != null;
            }
        });
        final ConnectingActivity connecting = connecting(connectPage(home));
        // The expected notice is the app's string filled with the new version and the note.
        final String notice = app.getString(R.string.new_record_version_found, "8830.1070.2", "Sharper night video");
        waitTicking("firmware notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return showing(connecting, notice) != null;
            }
        });
        // The connecting screen stays open while the notice is showing.
        assertFalse(connecting.isFinishing());
        Screens.save(ShadowDialog.getLatestDialog(), "novatek_firmware_notice");
        tapDialog(R.id.tvConfirm);
        assertTrue(connecting.isFinishing());
        // Confirming the notice finishes the connecting screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(connecting).getResultCode());
    }

    /** Issue 4: a hub call reaches the Novatek plug-in's method for the job (delete a file, by card path and by URL). */
    @Test
    public void hubDeleteReachesThePluginByCardPathAndByUrl() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        // initDevice registers the Novatek plug-in, which the next line checks getInstance now
        // returns.
        DeviceInit.initDevice();
        assertTrue(DeviceManager.getInstance() instanceof DashcamCallbackImpl);
        // A card path with backslashes is accepted and returns 1.
        assertEquals(1, DeviceManager.getInstance().deleteFile("A:\\CARDV\\MOVIE\\2024_0101_120000_001.MP4", 0));
        // A full camera URL with its query is accepted as well.
        assertEquals(1, DeviceManager.getInstance().deleteFile("http://192.168.1.254/CARDV/MOVIE/2024_0101_120300_002.MP4?del=1", 0));
        FileListResponse list = RequestApi.getFileList(0, ResultCallback.forClass(FileListResponse.class));
        for (FileItem file : list.files) {
            assertFalse(file.name, file.name.startsWith("2024_0101_120000") || file.name.startsWith("2024_0101_120300"));
        }
        // After both deletes the camera lists two files.
        assertEquals(2, list.files.size());
        // The URL form reaches the camera as a GET of that path with its query kept.
        assertTrue(indexOf(camera.requests(), "GET /CARDV/MOVIE/2024_0101_120300_002.MP4?del=1", 0) >= 0);
    }
}
