package com.quarero.app.mstar_oli;

import static com.quarero.app.testsupport.AppDriver.follow;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static com.quarero.app.testsupport.AppDriver.waitForToast;
import static com.quarero.app.testsupport.AppDriver.waitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.mstar_oli.eyes.setting.activity.SettingsActivity;
import com.quarero.app.startup.config.PlayerPresets;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.dashcam.StandinDashcam;

/** The live screen on the Sigmastar dashcam, opened as the connect page opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OliLiveTest {
    /**
     * Prefix each expected request is appended to; matching is on whole logged strings.
     */
    private static final String CGI = "192.168.20.1:80 GET /cgi-bin/Config.cgi?action=";
    private StandinDashcam camera;

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    @Test
    public void previewPlaysTheCamerasRtspStreamWithTheFamilysLiveOptionsAndShowsTheMicrophone() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        // Obtained before the live screen opens and read after it; its last entry is taken as the
        // preview's player.
        final List<ShadowMediaPlayer> players = AppDriver.players();
        PlayActivity play = live(camera);

        // The stream number comes from Camera.Preview.RTSP.av (1 on this camera).
        assertEquals(DataSource.toDataSource("rtsp://192.168.20.1/liveRTSP/av1"), players.get(players.size() - 1).getDataSource());
        // The video view keeps its options in a private field named options, read here by
        // reflection. Renaming that field breaks this lookup.
        PlayerOptions options = ReflectionHelpers.getField(play.findViewById(R.id.video_view), "options");
        // The option categories must equal those of a freshly built RTSP preset, the family's live
        // options.
        assertEquals(PlayerPresets.buildRtspOptions().optionCategories, options.optionCategories);
        // The firmware's status digit 23 is 1: the stream goes over TCP.
        assertEquals("tcp", options.getFormatOptions().get("rtsp_transport"));
        // Camera.Menu.SoundRecord=ON shows the microphone on.
        ImageView mic = play.findViewById(R.id.im_audio_flag);
        assertEquals(View.VISIBLE, mic.getVisibility());
        // getCreatedFromResId tells which drawable resource the icon was made from, here the
        // mic-on image.
        assertEquals(R.drawable.preview_mic_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theRecordButtonStopsAndStartsRecordingAndTheIndicatorFollows() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        final PlayActivity play = live(camera);
        // Entering the live screen starts recording.
        assertTrue(camera.isRecording());
        assertEquals(View.VISIBLE, play.findViewById(R.id.iv_record_flag).getVisibility());

        // The first tap stops recording. The indicator is polled because the change comes back
        // asynchronously, and only then are the camera's state and the recordoff request checked.
        tap(play.findViewById(R.id.btn_record_trigger));
        waitFor("the indicator off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return play.findViewById(R.id.iv_record_flag).getVisibility() == View.INVISIBLE;
            }
        });
        assertFalse(camera.isRecording());
        assertTrue(camera.requests().contains(CGI + "set&property=Video&value=recordoff"));
        Screens.save(play, "oli_live_stopped");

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
        camera = start(StandinDashcam.Family.SIGMASTAR);
        final PlayActivity play = live(camera);
        tap(play.findViewById(R.id.btn_take_photo));
        // Waiting for the success toast first means the capture has run before the log and the
        // card folder are inspected.
        waitForToast(play.getString(R.string.take_picture_success));
        assertTrue(camera.requests().contains(CGI + "set&property=Video&value=capture"));
        assertEquals(2, new java.io.File(AppDriver.card(camera), "Photo/F").list().length);
    }

    @Test
    public void withoutACardThePhotoButtonShowsTheNoCardNotice() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        final PlayActivity play = live(camera);
        // The card is removed after the live screen is open, so only the photo tap meets the
        // missing card.
        camera.setCardInserted(false);
        tap(play.findViewById(R.id.btn_take_photo));
        // The camera pushes nothing; the plug-in's card check sends the notice to the live screen.
        waitFor("the no-card notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView sub = ShadowDialog.getLatestDialog().findViewById(R.id.tvSubMsg);
                return sub != null && play.getString(R.string.no_sdcard_or_error).contentEquals(sub.getText());
            }
        });
        // No capture request may go out once the card check has failed.
        assertFalse(camera.requests().contains(CGI + "set&property=Video&value=capture"));
        Screens.save(ShadowDialog.getLatestDialog(), "oli_no_card_notice");
    }

    @Test
    public void switchesBetweenTheFrontAndRearCamera() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        final PlayActivity play = live(camera);
        View button = play.findViewById(R.id.im_camera_switch);
        assertEquals(View.VISIBLE, button.getVisibility());

        tap(button);
        waitFor("the rear camera", setting("Camera.Preview.Source.1.Camid", "rear"));
        assertTrue(camera.requests().contains(CGI + "setcamid&property=Camera.Preview.Source.1.Camid&value=rear"));
        waitForToast(play.getString(R.string.switch_camera_success));

        // A second tap returns to front, so the button toggles between the two.
        tap(button);
        waitFor("the front camera", setting("Camera.Preview.Source.1.Camid", "front"));
    }

    @Test
    public void theAlbumButtonEntersPlaybackAndOpensTheDashcamsAlbumAndAFailedCardQueryEndsTheLoading() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        final PlayActivity play = live(camera);
        tap(play.findViewById(R.id.btn_dr_gallery));
        // follow returns the activity the live screen started. The album must open in remote mode:
        // local_mode defaults to true here, so a missing extra also fails.
        MediaListActivity album = follow(play, MediaListActivity.class);
        assertTrue(camera.requests().contains(CGI + "set&property=Playback&value=enter"));
        assertFalse(album.getIntent().getBooleanExtra("local_mode", true));
        album.finish();
        // The live screen's private loadingDialog is read once by reflection, and the same object
        // is polled after both album taps.
        final Dialog loading = ReflectionHelpers.getField(play, "loadingDialog");
        waitTicking("the loading to go", gone(loading));

        // The camera stops answering: the card query fails and the loading goes away.
        camera.stop();
        camera.useAsProxy();
        tap(play.findViewById(R.id.btn_dr_gallery));
        assertTrue(loading.isShowing());
        waitTicking("the loading to go after the failed card query", gone(loading));
        // A null next activity shows the failed query opened no album.
        assertNull(shadowOf(play).getNextStartedActivity());
    }

    @Test
    public void theSettingsButtonEntersSettingModeAndOpensTheSettingsScreen() throws Exception {
        camera = start(StandinDashcam.Family.SIGMASTAR);
        final PlayActivity play = live(camera);
        tap(play, R.string.settings);
        follow(play, SettingsActivity.class);
        // The enter-setting request is checked only after the settings screen has opened.
        assertTrue(camera.requests().contains(CGI + "set&property=Setting&value=enter"));
    }

    /**
     * True once the given dialog is no longer showing. It keeps the Dialog object it was given, so
     * callers pass the instance they read earlier.
     */
    private static Callable<Boolean> gone(final Dialog dialog) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        };
    }

    private Callable<Boolean> setting(final String key, final String value) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(camera.getSetting(key));
            }
        };
    }
}
