package com.quarero.app.recorder;

import static com.quarero.app.testsupport.AppDriver.enterLive;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.started;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device5.DeviceConnection;
import com.quarero.app.qz.eyes.setting.activity.SettingsActivity;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.lib.ijkplayer.PlayerOptions;
import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.dashcam.StandinDashcam;

/** Allwinner (QZV5) live screen jobs, from the live screen that the connect page opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllwinnerLiveTest {
    private StandinDashcam camera;

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    @Test
    public void previewPlaysTheMainStreamWithTheLivePresetsSoundOff() throws Exception {
        // Taken before the screen opens so the players it creates can be looked up afterwards.
        final List<ShadowMediaPlayer> players = AppDriver.players();
        // Registers the main stream as playable, with a 60000 duration, before the player asks for
        // it.
        AppDriver.playable("rtsp://192.168.10.1:8554/ch01", 60000);
        camera = start(StandinDashcam.Family.ALLWINNER);
        PlayActivity live = live(camera);
        final DataSource stream = DataSource.toDataSource("rtsp://192.168.10.1:8554/ch01");
        waitFor("the player to open the main stream", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return streamPlayer(players, stream) != null;
            }
        });
        // the live preset: no buffering, frames dropped to keep up, sound off ("an" = 1, so muted)
        PlayerOptions options = ReflectionHelpers.getField(live.findViewById(R.id.video_view), "options");
        assertEquals("0", options.getPlayerOptions().get("packet-buffering"));
        assertEquals("1", options.getPlayerOptions().get("framedrop"));
        // A left volume of 0 confirms the sound is off at the player, as well as in the options.
        assertEquals(0f, streamPlayer(players, stream).getLeftVolume(), 0f);
        assertTrue(QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=3033&par=0").call());
        assertEquals(View.GONE, live.findViewById(R.id.img_pre_live).getVisibility());
        Screens.save(live, "allwinner-live");
    }

    @Test
    public void recordButtonStopsAndStartsTheCameraAndItsIndicator() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        PlayActivity live = live(camera);
        final View flag = live.findViewById(R.id.iv_record_flag);
        View button = live.findViewById(R.id.btn_record_trigger);
        tap(button);
        waitFor("recording to stop", recording(camera, false));
        assertTrue(QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=1100&par=0").call());
        assertFalse(flag.getVisibility() == View.VISIBLE);
        tap(button);
        waitFor("recording to start again", recording(camera, true));
        assertEquals(View.VISIBLE, flag.getVisibility());
    }

    @Test
    public void photoButtonTakesAPictureOnTheCard() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        PlayActivity live = live(camera);
        // Counted first, so the check is for exactly one new file after the tap.
        int before = QzApp.files(3).size();
        tap(live.findViewById(R.id.btn_take_photo));
        waitFor("the photo command", QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=1101&par=0"));
        assertEquals(before + 1, QzApp.files(3).size());
    }

    @Test
    public void withoutACardTheCameraIsAskedNeitherToRecordNorToTakePhotos() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        camera.setCardInserted(false);
        PlayActivity live = enterLive();
        waitFor("the card state read on entering", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !DeviceConnection.isSdCardReady();
            }
        });
        tap(live.findViewById(R.id.btn_take_photo));
        tap(live.findViewById(R.id.btn_record_trigger));
        // No request should go out here, so there is nothing to wait for. A short pause and an
        // idle give any stray request time to reach the log before it is scanned.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        for (String request : camera.requests()) {
            // Each logged request is scanned for either command, and the request itself is the
            // failure message.
            assertFalse(request, request.contains("cmd=1101") || request.contains("cmd=1100"));
        }
        assertFalse(DeviceManager.getInstance().isRecording());
        assertFalse(live.findViewById(R.id.iv_record_flag).getVisibility() == View.VISIBLE);
    }

    @Test
    public void micFlagShowsTheCamerasSoundRecordingSetting() throws Exception {
        // Starts with setting 910 at 0 and expects the flag still visible, but with the mic-off
        // drawable.
        camera = start(StandinDashcam.Family.ALLWINNER, "910=0");
        PlayActivity live = live(camera);
        View mic = live.findViewById(R.id.im_audio_flag);
        assertEquals(View.VISIBLE, mic.getVisibility());
        assertEquals(R.drawable.preview_mic_off, shadowOf(((android.widget.ImageView) mic).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void albumButtonStopsRecordingAndOpensTheDashcamAlbum() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        PlayActivity live = live(camera);
        tap(live.findViewById(R.id.btn_dr_gallery));
        waitFor("recording to stop for the album", recording(camera, false));
        Intent album = started(live, MediaListActivity.class);
        // The extra defaults to true here, so false proves the screen set it explicitly.
        assertFalse(album.getBooleanExtra("local_mode", true));
    }

    @Test
    public void settingsButtonOpensTheCamerasSettingsScreen() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        PlayActivity live = live(camera);
        tap(live, R.string.settings);
        started(live, SettingsActivity.class);
    }

    /** The player that opened this source, or null. */
    static ShadowMediaPlayer streamPlayer(List<ShadowMediaPlayer> players, DataSource stream) {
        // Iterates a copy, so a player added to the list during the loop cannot disturb the
        // iteration.
        for (ShadowMediaPlayer player : new ArrayList<ShadowMediaPlayer>(players)) {
            if (stream.equals(player.getDataSource())) {
                return player;
            }
        }
        return null;
    }

    private static Callable<Boolean> recording(final StandinDashcam camera, final boolean on) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isRecording() == on && DeviceManager.getInstance().isRecording() == on;
            }
        };
    }
}
