/*
 * Drives the app's live screen against a simulated dashcam of the MSTAR family under Robolectric.
 * Each test starts the camera, opens the live screen with AppDriver.live, acts on one control and
 * then checks both the screen and the camera's own state. Camera replies arrive asynchronously, so
 * every tap is followed by a waitFor poll on a view or a toast before anything on the camera is
 * asserted. The camera field is the only state shared between a test and tearDown, which passes it
 * to AppDriver.end after each test, whether it passed or failed.
 */
package com.quarero.app.mstar_sjd;

import static com.quarero.app.testsupport.AppDriver.follow;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;

import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.mstar_sjd.eyes.setting.activity.SettingsActivity;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.lib.ijkplayer.PlayerOptions;
import com.quarero.mkd.R;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.dashcam.StandinDashcam;

/** The live screen on the Mstar dashcam, opened as the connect page opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MstarLiveTest {
    /**
     * Every test assigns this first; if start itself throws, tearDown passes null to
     * AppDriver.end.
     */
    private StandinDashcam camera;

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    @Test
    public void previewPlaysTheCamerasRtspStreamWithTheLiveOptions() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        // The player list is read after the camera starts and before the live screen opens; its
        // last entry is taken as the preview's player once live(camera) returns.
        final List<ShadowMediaPlayer> players = AppDriver.players();
        PlayActivity play = live(camera);

        // The stream number comes from Camera.Preview.RTSP.av (1 on this camera).
        assertEquals(DataSource.toDataSource("rtsp://192.72.1.1/liveRTSP/av1"), players.get(players.size() - 1).getDataSource());
        // The video view keeps its PlayerOptions only in a private field named options, so the
        // field is read by reflection; renaming that field breaks this test.
        PlayerOptions options = ReflectionHelpers.getField(play.findViewById(R.id.video_view), "options");
        // The family keeps the app's live preset (DeviceManager's default getPreviewSource).
        assertEquals(PlayerOptions.liveOptions().optionCategories, options.optionCategories);
        // Its plug-in does not report the microphone (isMicEnabled stays unknown), so the flag is hidden.
        assertEquals(View.GONE, play.findViewById(R.id.im_audio_flag).getVisibility());
    }

    @Test
    public void theRecordButtonStopsAndStartsRecordingAndTheIndicatorFollows() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        final PlayActivity play = live(camera);
        // Entering the live screen starts recording.
        assertTrue(camera.isRecording());
        // Entering the live screen shows the record indicator, which gives the first tap a known
        // starting state to toggle from.
        assertEquals(View.VISIBLE, play.findViewById(R.id.iv_record_flag).getVisibility());

        // Each tap flips recording on the camera. The indicator is polled rather than checked at
        // once, and camera.isRecording is asserted only after it has changed, so the camera's
        // reply has already been handled.
        tap(play.findViewById(R.id.btn_record_trigger));
        waitFor("the indicator off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return play.findViewById(R.id.iv_record_flag).getVisibility() == View.INVISIBLE;
            }
        });
        assertFalse(camera.isRecording());
        // The snapshot is taken in the stopped state; NATIVE graphics mode on the class lets
        // Screens.save draw real pixels.
        Screens.save(play, "mstar_live_stopped");

        // The second tap must bring back both the VISIBLE indicator and recording on the camera,
        // which shows the button toggles both ways.
        tap(play.findViewById(R.id.btn_record_trigger));
        waitFor("the indicator on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return play.findViewById(R.id.iv_record_flag).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(camera.isRecording());
    }

    @Test
    public void takesAPhotoOnTheCamerasCard() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        final PlayActivity play = live(camera);
        // The success toast is the only sign that the capture round trip has finished, so the
        // request log and the card are checked after it appears.
        tap(play.findViewById(R.id.btn_take_photo));
        waitFor("the photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return play.getString(R.string.take_picture_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The capture goes out as a Config.cgi set request, with property Video and value capture.
        assertTrue(camera.requests().contains("192.72.1.1:80 GET /cgi-bin/Config.cgi?action=set&property=Video&value=capture"));
        // A count of 2 relies on the simulated card already holding one photo in Photo/F, and the
        // capture adds one more.
        assertEquals(2, new java.io.File(AppDriver.card(camera), "Photo/F").list().length);
    }

    @Test
    public void switchesBetweenTheFrontAndRearCamera() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        final PlayActivity play = live(camera);
        // The same button is tapped twice. Which camera it shows is read from the resource id of
        // its current drawable, not from any text.
        final ImageButton button = play.findViewById(R.id.im_camera_switch);
        assertEquals(View.VISIBLE, button.getVisibility());

        tap(button);
        waitFor("the rear camera", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.preview_switch_camera_rear;
            }
        });
        // After one tap Camera.Preview.Source.1.Camid holds rear, and after the second it holds
        // front, so each tap flips the stored source.
        assertEquals("rear", camera.getSetting("Camera.Preview.Source.1.Camid"));
        assertEquals(play.getString(R.string.switch_camera_success), ShadowToast.getTextOfLatestToast());

        tap(button);
        waitFor("the front camera", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.preview_switch_camera_front;
            }
        });
        assertEquals("front", camera.getSetting("Camera.Preview.Source.1.Camid"));
    }

    @Test
    public void theAlbumButtonStopsRecordingAndOpensTheDashcamsAlbum() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        final PlayActivity play = live(camera);
        // The gallery button must stop recording before it leaves the live screen; follow returns
        // the MediaListActivity that the tap started.
        tap(play.findViewById(R.id.btn_dr_gallery));
        MediaListActivity album = follow(play, MediaListActivity.class);
        assertFalse(camera.isRecording());
        // The default passed here is true, so the assertion holds only if the intent carries
        // local_mode set to false; that marks the album as the camera's, not the phone's.
        assertFalse(album.getIntent().getBooleanExtra("local_mode", true));
    }

    @Test
    public void theSettingsButtonStopsRecordingAndOpensTheSettingsScreen() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        final PlayActivity play = live(camera);
        // Once Settings has opened, recording on the camera must already be off, just as with the
        // album button.
        tap(play, R.string.settings);
        follow(play, SettingsActivity.class);
        assertFalse(camera.isRecording());
    }
}
