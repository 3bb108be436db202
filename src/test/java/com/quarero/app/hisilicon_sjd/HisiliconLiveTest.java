/*
 * Checks the live screen's controls against the HiSilicon camera. Each test enters the live screen
 * in a fresh HisiRun, taps a control or reads a view, and waits until the camera's state and the
 * UI agree. It then counts the CGI requests that carried the action. Settings passed to HisiRun,
 * such as workmode or AUDIO, set the camera's starting state.
 */
package com.quarero.app.hisilicon_sjd;

import static com.quarero.app.hisilicon_sjd.HisiRun.LIVE;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.liveUrl;
import static com.quarero.app.testsupport.AppDriver.started;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.hisilicon_sjd.eyes.setting.activity.SettingsActivity;
import com.quarero.lib.ijkplayer.PlayerOptions;
import com.quarero.mkd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The live screen on the HiSilicon stand-in: preview, record, photo, camera switch, mic flag, album, settings. */
@RunWith(RobolectricTestRunner.class)
public class HisiliconLiveTest {

    @Test
    public void entryStartsRecordingAndPlaysTheCamerasRtspChannelWithLiveOptions() throws Exception {
        try (HisiRun run = new HisiRun()) {
            PlayActivity play = live(run.camera);
            // Entry plays channel 1, before any camera switch.
            assertEquals(LIVE + "1", liveUrl(play));
            // The video view's private options field is read by reflection and compared with the
            // live option categories.
            PlayerOptions options = ReflectionHelpers.getField(play.findViewById(R.id.video_view), "options");
            assertEquals(PlayerOptions.liveOptions().optionCategories, options.optionCategories);
            // Both the camera and the flag must show recording, so a flag set without the camera
            // starting times out.
            waitFor("recording", () -> run.camera.isRecording() && play.findViewById(R.id.iv_record_flag).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void entrySwitchesACameraInAnotherModeToNormalRecording() throws Exception {
        // The camera starts in PHOTO mode, so entry has to change it.
        try (HisiRun run = new HisiRun("workmode=PHOTO")) {
            live(run.camera);
            waitFor("normal recording", () -> "NORM_REC".equals(run.camera.getSetting("workmode")));
            // One setworkmode request made the switch.
            assertEquals(1, run.count("setworkmode.cgi?&-workmode=NORM_REC"));
        }
    }

    @Test
    public void recordButtonStopsAndStartsTheCamera() throws Exception {
        try (HisiRun run = new HisiRun()) {
            PlayActivity play = live(run.camera);
            View flag = play.findViewById(R.id.iv_record_flag);
            // The first tap stops recording and the second starts it again; each wait needs both
            // the camera and the flag.
            tap(play.findViewById(R.id.btn_record_trigger));
            waitFor("stop", () -> !run.camera.isRecording() && flag.getVisibility() == View.INVISIBLE);
            tap(play.findViewById(R.id.btn_record_trigger));
            waitFor("start", () -> run.camera.isRecording() && flag.getVisibility() == View.VISIBLE);
            // Exactly one stop request across the two taps.
            assertEquals(1, run.count("workmodecmd.cgi?&-cmd=stop"));
        }
    }

    @Test
    public void photoButtonTakesAPictureOnTheCamera() throws Exception {
        try (HisiRun run = new HisiRun()) {
            PlayActivity play = live(run.camera);
            tap(play.findViewById(R.id.btn_take_photo));
            String done = play.getString(R.string.take_picture_success);
            // Waits until the latest toast is the success text.
            waitFor("photo", () -> done.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, run.count("workmodecmd.cgi?&-cmd=trigger"));
        }
    }

    @Test
    public void switchButtonPlaysTheRearCamerasChannel() throws Exception {
        try (HisiRun run = new HisiRun()) {
            PlayActivity play = live(run.camera);
            ImageView button = play.findViewById(R.id.im_camera_switch);
            assertEquals(View.VISIBLE, button.getVisibility());
            // Before the tap the icon is the front-camera drawable; after it, the rear one.
            assertEquals(R.drawable.preview_switch_camera_front, shadowOf(button.getDrawable()).getCreatedFromResId());
            tap(button);
            waitFor("rear channel", () -> (LIVE + "2").equals(liveUrl(play)));
            assertEquals(R.drawable.preview_switch_camera_rear, shadowOf(button.getDrawable()).getCreatedFromResId());
            // The channel lookup for camid 1 is sent once.
            assertEquals(1, run.count("getcamchnl.cgi?&-camid=1"));
        }
    }

    @Test
    public void micFlagShowsTheCamerasSoundRecordingSetting() throws Exception {
        // Two passes, each with its own HisiRun closed before the next: AUDIO=1 expects the mic-on
        // drawable, 0 the mic-off one.
        for (String audio : new String[] {"1", "0"}) {
            try (HisiRun run = new HisiRun("AUDIO=" + audio)) {
                ImageView mic = live(run.camera).findViewById(R.id.im_audio_flag);
                assertEquals(View.VISIBLE, mic.getVisibility());
                assertEquals(audio.equals("1") ? R.drawable.preview_mic_on : R.drawable.preview_mic_off,
                        shadowOf(mic.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void albumButtonStopsRecordingAndOpensTheDashcamAlbum() throws Exception {
        try (HisiRun run = new HisiRun()) {
            PlayActivity play = live(run.camera);
            tap(play.findViewById(R.id.btn_dr_gallery));
            Intent album = started(play, MediaListActivity.class);
            // The default true fails the assertion if the extra is missing, so the intent must
            // carry local_mode false: the camera's album, not the phone's.
            assertFalse(album.getBooleanExtra("local_mode", true));
            // Opening the album left the camera not recording.
            assertFalse(run.camera.isRecording());
        }
    }

    @Test
    public void settingsButtonStopsRecordingAndOpensTheSettingsScreen() throws Exception {
        try (HisiRun run = new HisiRun()) {
            PlayActivity play = live(run.camera);
            // The settings button is found by its label text.
            tap(play, R.string.settings);
            started(play, SettingsActivity.class);
            assertFalse(run.camera.isRecording());
        }
    }
}
