/*
 * Checks the frame-by-frame viewer reached from the player's menu: the thumbnail strip's ffmpeg
 * calls, one-frame steps forward and back, the snapshot, and that a cancelled press does not keep
 * stepping. Buttons are pressed with raw touch events rather than performClick, so the down, lift
 * and cancel handling on them is exercised. The main looper is idled after each press so posted
 * work has run before the position is read.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.lib.ijkplayer.IjkVideoView;
import com.quarero.mkd.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The frame-by-frame viewer (VideoFrameActivity with FramePlayer), opened from the player's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFrameJobsTest {
    @Before
    public void album() {
        PlaybackScreens.emptyAlbum();
    }

    @After
    public void close() {
        AppDriver.closeScreens();
    }

    @Test
    public void stepsFramesShowsTheStripAndSavesASnapshot() throws Exception {
        File video = PlaybackScreens.video("NOR20240101-120000F.MP4", "20240101120000");
        // The extractor tells FramePlayer the video's frame rate (Media makes 25 fps).
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // At 25 fps one frame lasts 1000 / 25 = 40 ms, which gives the positions 80 and 40
        // asserted below.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        // The track carries no sample bytes; only its format, and with it the frame rate, is read.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, new byte[0]);
        PlayVideoActivity player = (PlayVideoActivity) PlaybackScreens.play(PlaybackScreens.open(), video);
        PlaybackScreens.menu(player, R.string.frame_by_frame);
        VideoFrameActivity frames = AppDriver.follow(player, VideoFrameActivity.class);

        // Ten frames from the middle of each tenth of the video, 44 dp high.
        RecyclerView strip = frames.findViewById(R.id.frame_recyclerView);
        // The strip is filled asynchronously, so the test waits for all ten frames.
        AppDriver.waitFor("the strip", () -> strip.getAdapter().getItemCount() == 10);
        // 44 dp converted to pixels; for example, density 2 gives 88.
        int height = Math.round(44 * frames.getResources().getDisplayMetrics().density);
        // The first strip frame is taken at -ss 0.1. The scale filter sets the height in pixels,
        // and -1 lets ffmpeg keep the aspect ratio.
        assertTrue(PlaybackScreens.ffmpegRun("-ss, 0.1, ").startsWith("[-ss, 0.1, -i, " + video + ", -vframes, 1, -vf, scale=-1:" + height + ", "));
        Screens.save(frames, "video_frames");

        IjkVideoView videoView = frames.findViewById(R.id.video_view);
        tap(frames.findViewById(R.id.btn_next_frame));
        tap(frames.findViewById(R.id.btn_next_frame));
        // Two forward steps of 40 ms from the start give 80.
        assertEquals(80, videoView.getCurrentPosition());
        tap(frames.findViewById(R.id.btn_pre_frame));
        // One step back from 80 gives 40.
        assertEquals(40, videoView.getCurrentPosition());

        // The snapshot reads the picture from the video's surface, so one is supplied first.
        PlaybackScreens.giveSurface(videoView);
        frames.findViewById(R.id.btn_snapshot).performClick();
        AppDriver.waitForToast(frames.getString(R.string.screenshot_has_been_saved_to_the_phone_album));
        // The saved snapshot must also be handed to the media scanner so the phone's gallery shows
        // it.
        PlaybackScreens.scanned(PlaybackScreens.snapshot());
    }

    /** A press that the system cancels, with no lift, ends the long-press stepping as a lift does. */
    @Test
    public void aCancelledPressStopsTheFrameStepping() throws Exception {
        File video = PlaybackScreens.video("NOR20240101-120000F.MP4", "20240101120000");
        PlayVideoActivity player = (PlayVideoActivity) PlaybackScreens.play(PlaybackScreens.open(), video);
        PlaybackScreens.menu(player, R.string.frame_by_frame);
        VideoFrameActivity frames = AppDriver.follow(player, VideoFrameActivity.class);
        IjkVideoView videoView = frames.findViewById(R.id.video_view);
        View next = frames.findViewById(R.id.btn_next_frame);
        long now = SystemClock.uptimeMillis();
        // A down with no lift starts the hold that would step repeatedly.
        next.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The system's cancel replaces the lift; the screen must treat it as the end of the press.
        next.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // Runs anything the down and cancel posted before the baseline position is read.
        ShadowLooper.idleMainLooper();
        int position = videoView.getCurrentPosition();
        // A held press steps first after 1000 ms, then every 500 ms.
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper();
        // A hold still running after 2000 ms would have stepped at 1000 and 1500 ms, so any change
        // here means the cancel did not stop it.
        assertEquals(position, videoView.getCurrentPosition());
    }

    /** A short press: the touch pauses playback, and the click it makes steps one frame. */
    private static void tap(View button) {
        // Down and lift at the same instant count as a short press, so the click fires and no hold
        // stepping starts.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Lets the click's posted step run before the caller reads the position.
        ShadowLooper.idleMainLooper();
    }
}
