/*
 * Runs the plain player on two album files, an .MP4 and a .MOV made fresh before each test, and
 * checks what its jobs leave behind. These are the share intent with its remuxed copy, the
 * snapshot in the album, the deleted file with the refresh flag, and the saved copy with its
 * ffmpeg arguments. PlaybackScreens opens the album and taps the entry, so each test reaches the
 * player as a user would.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The player's jobs on files of the phone's album, opened from the album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayVideoJobsTest {
    private File mp4;
    private File mov;

    @Before
    public void album() throws Exception {
        PlaybackScreens.emptyAlbum();
        mp4 = PlaybackScreens.video("NOR20240101-120000F.MP4", "20240101120000");
        // The share and delete tests rely on the player's next step going from the .MP4 to this
        // .MOV.
        mov = PlaybackScreens.video("FILE240101-120300F.MOV", "20240101120300");
    }

    @After
    public void close() {
        AppDriver.closeScreens();
    }

    /** After stepping from an .MP4 to a .MOV, share remuxes the .MOV and names the copy after it. */
    @Test
    public void sharesTheVideoSteppedTo() throws Exception {
        PlayVideoActivity player = (PlayVideoActivity) PlaybackScreens.play(PlaybackScreens.open(), mp4);
        assertEquals("NOR20240101-120000F.MP4", title(player));
        // The end-time label reads 00:02 once the player knows the two seconds set for the file,
        // so the screenshot shows a loaded player.
        AppDriver.waitFor("the length", () -> "00:02".contentEquals(((TextView) player.findViewById(R.id.app_video_endTime)).getText()));
        Screens.save(player, "play_video");

        player.findViewById(R.id.app_video_next).performClick();
        assertEquals("FILE240101-120300F.MOV", title(player));
        PlaybackScreens.menu(player, R.string.share);
        // The share screen may start after the menu row returns, so the test polls for it.
        AppDriver.waitFor("the share screen", () -> shadowOf(player).peekNextStartedActivity() != null);

        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quarero.mkd", stream.getAuthority());
        // A copy named after the file (with the album's time prefix) and remuxed to MP4.
        File copy = new File(player.getCacheDir(), "share/" + mov.getName().replace(".MOV", ".mp4"));
        // The stream must be the FileProvider URI of the cache copy under the app's authority.
        assertEquals(FileProvider.getUriForFile(player, "com.quarero.mkd", copy), stream);
        assertTrue(PlaybackScreens.isMp4(copy));
        // The run that writes temp_cache.mp4 must read the .MOV, copy its video and encode its
        // audio to AAC.
        assertTrue(PlaybackScreens.ffmpegRun("temp_cache.mp4").startsWith("[-i, " + mov.getAbsolutePath() + ", -vcodec, copy, -acodec, aac"));
    }

    @Test
    public void savesASnapshotWhilePlaying() throws Exception {
        PlayVideoActivity player = (PlayVideoActivity) PlaybackScreens.play(PlaybackScreens.open(), mp4);
        // The snapshot needs a picture, which under Robolectric only exists once giveSurface has
        // run.
        PlaybackScreens.giveSurface(player.findViewById(R.id.video_view));
        player.findViewById(R.id.btn_snapshot).performClick();
        AppDriver.waitForToast(player.getString(R.string.screenshot_has_been_saved_to_the_phone_album));

        // The snapshot must be the album's single PNG, and it must have been sent to the media
        // scanner.
        PlaybackScreens.scanned(PlaybackScreens.snapshot());
    }

    @Test
    public void deletesTheFileBeingPlayedAndPlaysTheNext() throws Exception {
        PlayVideoActivity player = (PlayVideoActivity) PlaybackScreens.play(PlaybackScreens.open(), mp4);
        PlaybackScreens.menu(player, R.string.delete);
        // The phone message gets a full-width question mark appended.
        assertEquals(player.getString(R.string.delete_video_from_phone) + "？",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg)).getText().toString());
        AppDriver.confirm();
        AppDriver.waitForToast(player.getString(R.string.delete_succeed));

        assertFalse(mp4.exists());
        // After the delete the player has moved on to the .MOV.
        assertEquals("FILE240101-120300F.MOV", title(player));
        player.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // Going back returns RESULT_OK with NEED_REFRESH set.
        assertTrue(shadowOf(player).getResultIntent().getBooleanExtra("NEED_REFRESH", false));
    }

    @Test
    public void savesTheVideoToThePhoneAlbum() throws Exception {
        PlayVideoActivity player = (PlayVideoActivity) PlaybackScreens.play(PlaybackScreens.open(), mp4);
        PlaybackScreens.menu(player, R.string.save_to_phone);
        // The copy lands in DCIM/MKD/Videos under the same name with a lowercase .mp4 extension.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MKD/Videos/" + mp4.getName().replace(".MP4", ".mp4"));
        AppDriver.waitFor("the saved copy", () -> saved.isFile());

        assertTrue(PlaybackScreens.isMp4(saved));
        PlaybackScreens.scanned(saved);
        // The notice naming the saved path appears after the copy exists, so it is polled for too.
        AppDriver.waitFor("the saved notice", () -> ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), saved.getAbsolutePath()));
        Screens.save(ShadowDialog.getLatestDialog(), "play_video_saved");
        // Saving copies both streams into the cache's share/temp_cache.mp4, and -y lets ffmpeg
        // overwrite an earlier copy.
        assertEquals("[-i, " + mp4.getAbsolutePath() + ", -vcodec, copy, -acodec, copy, "
                + new File(RuntimeEnvironment.getApplication().getCacheDir(), "share/temp_cache.mp4") + ", -y]",
                PlaybackScreens.ffmpegRun("temp_cache.mp4"));
    }

    private static String title(Activity player) {
        return ((TextView) player.findViewById(R.id.tv_title)).getText().toString();
    }
}
