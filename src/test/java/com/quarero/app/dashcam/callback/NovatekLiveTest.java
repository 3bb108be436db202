/*
 * Drives PlayActivity against a NOVATEK-family StandinDashcam through AppDriver: it taps real
 * views, then polls with waitTicking until the camera's own state and the screen agree. Each test
 * keeps its camera in a field so tearDown can end it even after a failed assertion. Request checks
 * use indexOf with a start position, so they prove both that a command was sent and where it fell
 * in the order. waitForPhotos reads the card straight from the camera through RequestApi instead
 * of trusting the screen.
 */
package com.quarero.app.dashcam.callback;

import static com.quarero.app.testsupport.AppDriver.indexOf;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.liveUrl;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.started;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.waitForRequest;
import static com.quarero.app.testsupport.AppDriver.waitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.quarero.app.common.command.response.FileItem;
import com.quarero.app.common.command.response.FileListResponse;
import com.quarero.app.common.http2.ResultCallback;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device.request.RequestApi;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.lib.ijkplayer.PlayerOptions;
import com.quarero.mkd.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.dashcam.StandinDashcam;

/** The Novatek live screen (PlayActivity) on the stand-in camera, opened as the connect page opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NovatekLiveTest {
    /**
     * Kept in a field rather than a local so tearDown always ends whichever camera the test
     * started last.
     */
    private StandinDashcam camera;

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so a camera left running cannot spill into the
        // next test.
        AppDriver.end(camera);
    }

    @Test
    public void previewPlaysTheRtspStreamOrFallsBackToTheHttpStreamWithLiveOptions() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        PlayActivity play = live(camera);
        View video = play.findViewById(R.id.video_view);
        // With the default camera the connect probe finds the RTSP stream, so the player is
        // pointed at the rtsp URL.
        assertEquals("rtsp://192.168.1.254/xxxx.mov", liveUrl(play));
        // Reads the video view's private "options" field by reflection, so renaming that field
        // breaks this test. Comparing optionCategories checks the content of the options, not
        // whether they are the same object.
        PlayerOptions options = ReflectionHelpers.getField(video, "options");
        assertEquals(PlayerOptions.liveOptions().optionCategories, options.optionCategories);
        // The pre-live image must be hidden once the stream is set on the player.
        assertEquals(View.GONE, play.findViewById(R.id.img_pre_live).getVisibility());
        // Ends the first camera before the field is reassigned; tearDown then ends only the second
        // one.
        AppDriver.end(camera);

        // A camera without the RTSP port: the connect probe falls back to its HTTP stream.
        camera = start(StandinDashcam.Family.NOVATEK, "stream=http");
        play = live(camera);
        assertEquals("http://192.168.1.254:8192", liveUrl(play));
    }

    @Test
    public void recordButtonStopsAndStartsRecordingWithItsIndicator() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        final PlayActivity play = live(camera);
        // The indicator is VISIBLE while recording and INVISIBLE (not GONE) when stopped, as the
        // two waits check.
        final View flag = play.findViewById(R.id.iv_record_flag);
        assertEquals(View.VISIBLE, flag.getVisibility());
        tap(play.findViewById(R.id.btn_record_trigger));
        // The wait ends only when both the camera and the indicator have changed, so it covers the
        // full round trip of the tap.
        waitTicking("stopped", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !camera.isRecording() && flag.getVisibility() == View.INVISIBLE;
            }
        });
        Screens.save(play, "novatek_live_not_recording");
        tap(play.findViewById(R.id.btn_record_trigger));
        waitTicking("recording", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isRecording() && flag.getVisibility() == View.VISIBLE;
            }
        });
        // Searching from index 0 is enough here, because a 2001 request with par=0 only appears
        // after the stop tap.
        assertTrue(indexOf(camera.requests(), "cmd=2001&par=0", 0) >= 0);
    }

    @Test
    public void takePhotoWhileRecordingAndInPhotoModeAddsPhotosToTheCard() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        final PlayActivity play = live(camera);
        // The camera starts out recording, so this first photo goes down the while-recording path.
        tap(play.findViewById(R.id.btn_take_photo));
        // The count is absolute and is the number of images on the whole card, not new ones. The
        // later step expects 3 after one more photo.
        waitForPhotos(2);
        // While recording, the capture goes out as the 2017 command.
        assertTrue(indexOf(camera.requests(), "cmd=2017", 0) >= 0);
        waitTicking("success toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(play.getString(R.string.take_picture_success));
            }
        });

        // Not recording: the camera goes to photo mode, takes it, and returns to movie mode.
        tap(play.findViewById(R.id.btn_record_trigger));
        // Waits on the app's DeviceManager state, not the camera's, before the next photo tap.
        waitTicking("stopped", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !DeviceManager.getInstance().isRecording();
            }
        });
        // The request count taken before the second tap; the indexOf calls below search only from
        // here, so the first photo's requests are skipped.
        int from = camera.requests().size();
        tap(play.findViewById(R.id.btn_take_photo));
        waitForPhotos(3);
        int photoMode = indexOf(camera.requests(), "cmd=3001&par=0", from);
        int capture = indexOf(camera.requests(), "cmd=1001", from);
        // Photo mode must be set before the capture. The full request list is the failure message,
        // so the order can be read when this fails.
        assertTrue(camera.requests().toString(), photoMode >= 0 && capture > photoMode);
        // The return to movie mode can arrive after the photo is already on the card, so it is
        // awaited separately before its position is checked.
        waitForRequest(camera, "cmd=3001&par=1");
        assertTrue(indexOf(camera.requests(), "cmd=3001&par=1", capture) > capture);
    }

    @Test
    public void switchCameraAsksTheCameraForTheNextChannelOfItsMenu() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        PlayActivity play = live(camera);
        View switcher = play.findViewById(R.id.im_camera_switch);
        assertEquals(View.VISIBLE, switcher.getVisibility());
        // Each tap moves setting 3028 on to the next value: first "1", then "2".
        tap(switcher);
        waitTicking("rear camera", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(camera.getSetting("3028"));
            }
        });
        tap(switcher);
        waitTicking("both cameras", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2".equals(camera.getSetting("3028"));
            }
        });
        // One success toast is enough; it is checked after both switches.
        assertTrue(ShadowToast.showedToast(play.getString(R.string.switch_camera_success)));
    }

    @Test
    public void micFlagFollowsTheCameraSoundSetting() throws Exception {
        // "2007=0" starts the camera with sound off, so the mic flag is shown with its off
        // drawable, not hidden.
        camera = start(StandinDashcam.Family.NOVATEK, "2007=0");
        final PlayActivity play = live(camera);
        final ImageView mic = play.findViewById(R.id.im_audio_flag);
        assertEquals(View.VISIBLE, mic.getVisibility());
        // getCreatedFromResId tells which drawable resource the ImageView currently holds.
        assertEquals(R.drawable.preview_mic_off, shadowOf(mic.getDrawable()).getCreatedFromResId());
        // The camera turns sound on (notice 4); the next refresh (its record button, notice 2) shows it.
        camera.push("<Cmd>3020</Cmd>\n<Status>4</Status>\n");
        camera.setRecording(false);
        waitTicking("mic on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This is polled because the drawable changes only on the refresh that follows the
                // record-state change.
                return shadowOf(mic.getDrawable()).getCreatedFromResId() == R.drawable.preview_mic_on;
            }
        });
    }

    @Test
    public void albumButtonStopsRecordingEntersPlaybackModeAndOpensTheDashcamAlbum() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        final PlayActivity play = live(camera);
        tap(play.findViewById(R.id.btn_dr_gallery));
        waitTicking("album opened", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent in place, so started(...) below can
                // still read it.
                return shadowOf(play).peekNextStartedActivity() != null;
            }
        });
        Intent album = started(play, MediaListActivity.class);
        // The default in getBooleanExtra is true, so a missing extra also fails here. The album
        // must be opened for the camera, not in local mode.
        assertFalse(album.getBooleanExtra("local_mode", true));
        assertFalse(camera.isRecording());
        // The 3001 request with par=2 must come after the 2001 request with par=0, meaning
        // recording is stopped before the mode change.
        assertTrue(indexOf(camera.requests(), "cmd=3001&par=2", 0) > indexOf(camera.requests(), "cmd=2001&par=0", 0));
        assertTrue(ShadowToast.showedToast(play.getString(R.string.stop_record)));
    }

    @Test
    public void settingsButtonStopsRecordingAndLiveViewAndOpensTheSettingsScreen() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        final PlayActivity play = live(camera);
        // The settings button is found by its label text, not by a view id.
        tap(play, R.string.settings);
        waitTicking("settings opened", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(play).peekNextStartedActivity() != null;
            }
        });
        started(play, com.quarero.app.novatek_wh.eyes.setting.activity.SettingsActivity.class);
        assertFalse(camera.isRecording());
        // The 2015 request with par=0 must come after the recording stop.
        assertTrue(indexOf(camera.requests(), "cmd=2015&par=0", 0) > indexOf(camera.requests(), "cmd=2001&par=0", 0));
    }

    /**
     * Polls until the camera's card holds exactly count images, counting only entries where
     * isImage is true. Because the test is for equality, overshooting the count never ends the
     * wait.
     */
    private void waitForPhotos(final int count) throws Exception {
        waitTicking(count + " photos", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll asks the camera for its file list again and uses the returned response
                // directly.
                FileListResponse list = RequestApi.getFileList(0, ResultCallback.forClass(FileListResponse.class));
                int photos = 0;
                for (FileItem file : list.files) {
                    photos += file.isImage() ? 1 : 0;
                }
                return photos == count;
            }
        });
    }
}
