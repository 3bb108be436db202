/*
 * Checks which player options DeviceSettingsEditor implementations return for a recorded file and
 * for the live preview, and which local paths VideoPlayerHelper.setupPlayer accepts. The
 * file-preset part runs all five editors. The preview part sets the static
 * DeviceKit.recordingEnabled, so those checks depend on the order of the steps. The last part
 * registers a media file with ShadowMediaPlayer and catches the created player through a create
 * listener, to confirm that a real play starts with the volume turned down.
 */
package com.quarero.lib.ijkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device2.DeviceKit;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.helper.VideoPlayerHelper;

/** Which player options each use gets: a dashcam's file per family, the live picture, a file on the phone. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPresetsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachUseGetsItsPreset() throws Exception {
        // A recorded file plays video only, hardware decoded, at once, without the stream's
        // reconnect tuning, whichever family it comes from.
        DeviceManager.DeviceSettingsEditor[] families = {new com.quarero.app.camera.callback.DrCallbackImpl(),
            new com.quarero.app.dashcam.callback.DashcamCallbackImpl(), new com.quarero.app.dashcam.plugin.DrCallbackImpl(),
            new com.quarero.app.dr.DrCallbackImpl(), new com.quarero.app.recorder.DrCallbackImpl()};
        // The same remote MP4 address is given to every editor, so any editor whose file preset
        // differs fails here.
        for (DeviceManager.DeviceSettingsEditor family : families) {
            PlayerOptions file = family.getPlayOptions("http://192.72.1.1/SD/Normal/F/FILE240101-120000F.MP4");
            assertTrue(file.getMediaCodec());
            assertFalse(file.getAudioEnabled());
            assertEquals("1", file.getPlayerOptions().get("start-on-prepared"));
            assertEquals("5", file.getCodecOptions().get("skip_frame"));
            assertFalse(file.getFormatOptions().containsKey("reconnect_streamed"));
            assertNull(file.getPlayerOptions().get("iformat"));
        }
        // Mstar and Sigmastar name MPEG-TS files; the player is told, whatever the case.
        assertEquals("mpegts", families[2].getPlayOptions("http://192.72.1.1/SD/Normal/F/A.TS").getPlayerOptions().get("iformat"));
        assertEquals("mpegts", families[3].getPlayOptions("http://192.72.1.1/SD/Normal/F/a.ts").getPlayerOptions().get("iformat"));

        // The live picture: no sound, late frames dropped; Sigmastar's RTSP goes over TCP while
        // the camera records, else over UDP.
        assertEquals("1", new DeviceManager.DeviceSettingsEditor() {
        }.getPreviewSource().getPlayerOptions().get("an"));
        assertEquals("1", families[4].getPreviewSource().getPlayerOptions().get("framedrop"));
        // The static flag is shared with the rest of the app, so it is set before each read and
        // left false at the end.
        DeviceKit.recordingEnabled = true;
        assertEquals("tcp", families[3].getPreviewSource().getFormatOptions().get("rtsp_transport"));
        DeviceKit.recordingEnabled = false;
        assertEquals("udp", families[3].getPreviewSource().getFormatOptions().get("rtsp_transport"));

        // A file on the phone (share and map pages) gets the file preset only when it is a local
        // .mp4 or .ts; the stand-in player then plays it without sound.
        File local = folder.newFile("clip.mp4");
        // One byte is enough to make the file exist; ShadowMediaPlayer plays it using the duration
        // registered below.
        Files.write(local.toPath(), new byte[] {0});
        // MediaInfo(2000, 0) registers 2000 ms of media with no preparation delay, so preparation
        // finishes as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                // A new player starts at full volume; only the "no audio" option turns it down.
                mediaPlayer.setVolume(1f, 1f);
                player[0] = shadow;
            }
        });
        IjkVideoView view = new IjkVideoView(RuntimeEnvironment.getApplication(), null);
        // Rejected in turn: a remote address, a missing local .mp4 and an existing .MOV; only the
        // existing local .mp4 is accepted.
        assertFalse(VideoPlayerHelper.setupPlayer(view, "http://192.168.1.254/CARDV/MOVIE/a.MP4"));
        assertFalse(VideoPlayerHelper.setupPlayer(view, new File(folder.getRoot(), "gone.mp4").getAbsolutePath()));
        assertFalse(VideoPlayerHelper.setupPlayer(view, folder.newFile("clip.MOV").getAbsolutePath()));
        assertTrue(VideoPlayerHelper.setupPlayer(view, local.getAbsolutePath()));
        view.setVideoPath(local.getAbsolutePath());
        // Running the main looper performs the prepare and start that setVideoPath posts.
        ShadowLooper.idleMainLooper();
        assertEquals(DataSource.toDataSource(local.getAbsolutePath()), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // Left volume 0 after the listener set 1 shows that the file preset turned the sound off.
        assertEquals(0f, player[0].getLeftVolume(), 0f);
    }
}
