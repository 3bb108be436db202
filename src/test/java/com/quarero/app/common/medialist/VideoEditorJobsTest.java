/*
 * Drives the video trimmer and the clip's share page through Robolectric and checks the ffmpeg
 * argument lists that PlaybackScreens records. Each test starts from an empty album. It opens a
 * video either from the player's edit menu or directly by intent, then drags or confirms the trim
 * range. The first test follows one clip from trim to share and save. The second checks the range
 * limits and decimal formatting under a German locale. The third checks that the preview's player
 * ends when the page is destroyed. The default locale is captured per instance and restored after
 * each test.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Trimming a video of the album (VideoEditorActivity) and the clip's page (ShareMediaActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEditorJobsTest {
    /**
     * Captured when the test instance is built, before any test body runs, so close() can undo the
     * German default set in trimRangeStaysWithinItsBounds; without the restore, later tests would
     * run under that locale.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void album() {
        PlaybackScreens.emptyAlbum();
    }

    @After
    public void close() {
        AppDriver.closeScreens();
        Locale.setDefault(locale);
    }

    /** A .MOV is remuxed to MP4 for the trimmer, trimmed by ffmpeg, then shared and saved. */
    @Test
    public void trimsAVideoAndSharesAndSavesTheClip() throws Exception {
        File mov = PlaybackScreens.video("FILE240101-120300F.MOV", "20240101120300");
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The 2000 given for both share-cache files matches the "(2.0 s)" label awaited below and
        // the "-t, 2.000000" in the ffmpeg arguments.
        AppDriver.playable(cache + "/share/temp_cache.mp4", 2000);
        AppDriver.playable(cache + "/share/sns_result.mp4", 2000);
        PlayVideoActivity player = (PlayVideoActivity) PlaybackScreens.play(PlaybackScreens.open(), mov);
        PlaybackScreens.menu(player, R.string.edit);
        // follow returns the activity the player started, here the editor reached from the edit
        // menu item.
        VideoEditorActivity editor = AppDriver.follow(player, VideoEditorActivity.class);
        // The trimmer is the panel's first child; its texts include the selected length in
        // parentheses, which appears only once the video's length is known.
        View trimmer = ((ViewGroup) editor.findViewById(R.id.trimmer_view_panel)).getChildAt(0);
        AppDriver.waitFor("the trim length", () -> AppDriver.hasText(trimmer, "(2.0 s)"));
        Screens.save(editor, "video_editor");

        AppDriver.tap(trimmer, R.string.confirm);
        AppDriver.waitForToast(editor.getString(R.string.trimming_completed));
        // Start 0 and length 2 s select the whole 2 s clip. The input is the remuxed
        // temp_cache.mp4 rather than the .MOV, and both streams are copied, not re-encoded.
        assertEquals("[-ss, 0.000000, -t, 2.000000, -i, " + cache + "/share/temp_cache.mp4, -vcodec, copy, -acodec, copy, "
                + cache + "/share/sns_result.mp4, -y]", PlaybackScreens.ffmpegRun("sns_result.mp4"));
        // The output is read back from disk to prove ffmpeg's result is a real MP4, not just that
        // the call happened.
        assertTrue(PlaybackScreens.isMp4(new File(cache, "share/sns_result.mp4")));

        ShareMediaActivity share = AppDriver.follow(editor, ShareMediaActivity.class);
        // Handing off to the share page finishes the editor, so back does not return to it.
        assertTrue(editor.isFinishing());
        Screens.save(share, "share_media");
        AppDriver.tap(share, R.string.share);
        // The share button starts a chooser; the real send intent is carried inside the chooser as
        // its EXTRA_INTENT.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's last path segment names a copy in the share cache, which the test
        // resolves back to a file to inspect.
        File copy = new File(cache, "share/" + new File(stream.getPath()).getName());
        // The shared copy is renamed to MKD_ plus 14 digits, so its name is asserted by pattern
        // rather than compared to a fixed string.
        assertTrue(copy.getName(), copy.getName().matches("MKD_\\d{14}\\.mp4"));
        // The URI must come from the app's FileProvider authority for that exact file, or
        // receiving apps could not open it.
        assertEquals(FileProvider.getUriForFile(share, "com.quarero.mkd", copy), stream);
        assertTrue(PlaybackScreens.isMp4(copy));

        AppDriver.tap(share, R.string.save_to_phone);
        // The saved file sits under DCIM/MKD/Videos and keeps the same name as the shared copy.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MKD/Videos/" + copy.getName());
        assertTrue(PlaybackScreens.isMp4(saved));
        PlaybackScreens.scanned(saved);
        // The dialog after saving shows the saved file's absolute path.
        assertTrue(AppDriver.hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), saved.getAbsolutePath()));
    }

    /**
     * The range keeps at least 1 s and at most 15 s, and ffmpeg gets its start and length in
     * seconds with a '.' whatever the phone's language.
     */
    @Test
    public void trimRangeStaysWithinItsBounds() throws Exception {
        // German formats decimals with a comma, so finding "1.000000" in the arguments proves the
        // numbers ffmpeg receives do not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        File clip = PlaybackScreens.video("NOR20240101-120000F.MP4", "20240101120000");
        // Opened directly with DIRECT_SHARE_VIDEO, so ffmpeg gets the clip path itself, not a
        // remuxed copy.
        VideoEditorActivity editor = editor(clip);
        // A press at fraction 0 grabs the left handle and drags it to the far right. The range
        // cannot fall below 1 s, so on this 2 s clip the result is start 1 s and length 1 s.
        drag(editor, 0, Float.MAX_VALUE);
        assertTrue(PlaybackScreens.ffmpegRun("sns_result").startsWith("[-ss, 1.000000, -t, 1.000000, -i, " + clip));

        // The retriever reports a 60 s video: the range stops at 15 s.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip.getPath()),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        // A new editor is opened so the 60 s duration just registered is read.
        editor = editor(clip);
        // The press lands at 15000/60000 = 0.25 of the bar, 15 s into the video, and is dragged to
        // the end. The result of start 45 s and length 15 s shows the range's other end was pulled
        // along to keep at most 15 s.
        drag(editor, 15000 / 60000f, Float.MAX_VALUE);
        // The list of runs holds both editors' runs, so the last entry belongs to this drag.
        assertTrue(PlaybackScreens.ffmpegRuns().get(PlaybackScreens.ffmpegRuns().size() - 1).startsWith("[-ss, 45.000000, -t, 15.000000, -i, " + clip));
    }

    /** Leaving the clip's page ends the player of its looping preview. */
    @Test
    public void leavingTheClipsPageReleasesItsPlayer() throws Exception {
        File clip = PlaybackScreens.video("NOR20240101-120000F.MP4", "20240101120000");
        List<ShadowMediaPlayer> players = AppDriver.players();
        // The page is opened straight on a clip path, so no trim runs first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareMediaActivity.class).putExtra("TRIMMED_VIDEO_URL", clip.getPath());
        ShareMediaActivity share = AppDriver.open(ShareMediaActivity.class, intent);
        // players collects each media player the app creates; the wait needs exactly one, already
        // started.
        AppDriver.waitFor("the preview's player", () -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // Driving the lifecycle through destroy is what must release the preview's player.
        AppDriver.controller(share).pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    private static VideoEditorActivity editor(File video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditorActivity.class).putExtra("DIRECT_SHARE_VIDEO", video.getPath());
        return AppDriver.open(VideoEditorActivity.class, intent);
    }

    /**
     * Drags on the trimmer's range bar from a point (a fraction of the video) to x, then confirms.
     * The drag moves the handle nearer to where it starts.
     */
    private static void drag(VideoEditorActivity editor, float from, float to) {
        // The range bar is the trimmer's third child; edge is half the width the trimmer has
        // beyond the bar.
        ViewGroup trimmer = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.trimmer_view_panel)).getChildAt(0);
        View bar = trimmer.getChildAt(2);
        float edge = (trimmer.getWidth() - bar.getWidth()) / 2f;
        // Maps the fraction onto the span between the edges. For example, trimmer 1000 and bar 960
        // give edge 20, and from 0.25 gives 20 + 0.25 × 920 = 250.
        float x = edge + from * (bar.getWidth() - 2 * edge);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Float.MAX_VALUE is clamped to the bar's width so the move and the lift land on its right
        // end.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, Math.min(to, bar.getWidth()), 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, Math.min(to, bar.getWidth()), 10, 0));
        // The count is taken before confirming, so the wait below detects this confirm's run
        // rather than an earlier one.
        int runs = PlaybackScreens.ffmpegRuns().size();
        AppDriver.tap(trimmer, R.string.confirm);
        AppDriver.waitFor("another ffmpeg run", () -> PlaybackScreens.ffmpegRuns().size() > runs);
    }
}
