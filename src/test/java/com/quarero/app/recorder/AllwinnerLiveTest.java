package com.quarero.app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device5.DeviceConnection;
import com.quarero.app.qz.eyes.setting.activity.SettingsActivity;
import com.quarero.app.testsupport.Screens;
import com.quarero.lib.ijkplayer.PlayerOptions;
import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

    @Test
    public void previewPlaysTheMainStreamWithTheLivePresetsSoundOff() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        StandinDashcam camera = QzApp.camera();
        try {
            ActivityController<PlayActivity> live = QzApp.openLive(camera);
            final DataSource stream = DataSource.toDataSource("rtsp://192.168.10.1:8554/ch01");
            QzApp.waitFor("the player to open the main stream", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return streamPlayer(players, stream) != null;
                }
            });
            // the live preset: no buffering, frames dropped to keep up, sound off ("an" = 1, so muted)
            PlayerOptions options = ReflectionHelpers.getField(live.get().findViewById(R.id.video_view), "options");
            assertEquals("0", options.getPlayerOptions().get("packet-buffering"));
            assertEquals("1", options.getPlayerOptions().get("framedrop"));
            assertEquals(0f, streamPlayer(players, stream).getLeftVolume(), 0f);
            assertTrue(QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=3033&par=0").call());
            assertEquals(View.GONE, live.get().findViewById(R.id.img_pre_live).getVisibility());
            Screens.save(live.get(), "allwinner-live");
        } finally {
            QzApp.end(camera);
        }
    }

    @Test
    public void recordButtonStopsAndStartsTheCameraAndItsIndicator() throws Exception {
        final StandinDashcam camera = QzApp.camera();
        try {
            ActivityController<PlayActivity> live = QzApp.openLive(camera);
            final View flag = live.get().findViewById(R.id.iv_record_flag);
            View button = live.get().findViewById(R.id.btn_record_trigger);
            QzApp.tap(button);
            QzApp.waitFor("recording to stop", recording(camera, false));
            assertTrue(QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=1100&par=0").call());
            assertFalse(flag.getVisibility() == View.VISIBLE);
            QzApp.tap(button);
            QzApp.waitFor("recording to start again", recording(camera, true));
            assertEquals(View.VISIBLE, flag.getVisibility());
        } finally {
            QzApp.end(camera);
        }
    }

    @Test
    public void photoButtonTakesAPictureOnTheCard() throws Exception {
        final StandinDashcam camera = QzApp.camera();
        try {
            ActivityController<PlayActivity> live = QzApp.openLive(camera);
            int before = QzApp.files(3).size();
            QzApp.tap(live.get().findViewById(R.id.btn_take_photo));
            QzApp.waitFor("the photo command", QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=1101&par=0"));
            assertEquals(before + 1, QzApp.files(3).size());
        } finally {
            QzApp.end(camera);
        }
    }

    @Test
    public void withoutACardTheCameraIsAskedNeitherToRecordNorToTakePhotos() throws Exception {
        final StandinDashcam camera = QzApp.camera();
        camera.setCardInserted(false);
        try {
            ActivityController<PlayActivity> live = QzApp.enterLive();
            QzApp.waitFor("the card state read on entering", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !DeviceConnection.isStatusZero();
                }
            });
            QzApp.tap(live.get().findViewById(R.id.btn_take_photo));
            QzApp.tap(live.get().findViewById(R.id.btn_record_trigger));
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            for (String request : camera.requests()) {
                assertFalse(request, request.contains("cmd=1101") || request.contains("cmd=1100"));
            }
            assertFalse(DeviceManager.getInstance().isRecording());
            assertFalse(live.get().findViewById(R.id.iv_record_flag).getVisibility() == View.VISIBLE);
        } finally {
            QzApp.end(camera);
        }
    }

    @Test
    public void micFlagShowsTheCamerasSoundRecordingSetting() throws Exception {
        StandinDashcam camera = QzApp.camera("910", "0");
        try {
            ActivityController<PlayActivity> live = QzApp.openLive(camera);
            View mic = live.get().findViewById(R.id.im_audio_flag);
            assertEquals(View.VISIBLE, mic.getVisibility());
            assertEquals(R.drawable.preview_mic_off, shadowOf(((android.widget.ImageView) mic).getDrawable()).getCreatedFromResId());
        } finally {
            QzApp.end(camera);
        }
    }

    @Test
    public void albumButtonStopsRecordingAndOpensTheDashcamAlbum() throws Exception {
        final StandinDashcam camera = QzApp.camera();
        try {
            ActivityController<PlayActivity> live = QzApp.openLive(camera);
            QzApp.tap(live.get().findViewById(R.id.btn_dr_gallery));
            QzApp.waitFor("recording to stop for the album", recording(camera, false));
            Intent album = QzApp.next(live.get());
            assertEquals(MediaListActivity.class.getName(), album.getComponent().getClassName());
            assertFalse(album.getBooleanExtra("local_mode", true));
        } finally {
            QzApp.end(camera);
        }
    }

    @Test
    public void settingsButtonOpensTheCamerasSettingsScreen() throws Exception {
        StandinDashcam camera = QzApp.camera();
        try {
            ActivityController<PlayActivity> live = QzApp.openLive(camera);
            QzApp.tap(QzApp.byText(live.get().getWindow().getDecorView(), live.get().getString(R.string.settings)));
            assertEquals(SettingsActivity.class.getName(), QzApp.next(live.get()).getComponent().getClassName());
        } finally {
            QzApp.end(camera);
        }
    }

    private static ShadowMediaPlayer streamPlayer(List<ShadowMediaPlayer> players, DataSource stream) {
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
