/*
 * Runs the remote album against a Novatek-family StandinDashcam. album() goes from the live
 * screen's gallery button to MediaListActivity. The static helpers tab, list, item and names find
 * a tab group's list fragment and read its rows. Tests check names and sizes per tab, the playback
 * URL, downloading to the phone and the files appearing in the local album, and deleting on the
 * camera. names waits until a list has rows, so callers also use it to wait for a tab to load.
 */
package com.quarero.app.dashcam.callback;

import static com.quarero.app.testsupport.AppDriver.action;
import static com.quarero.app.testsupport.AppDriver.indexOf;
import static com.quarero.app.testsupport.AppDriver.laidOut;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.open;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.started;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.tapDialog;
import static com.quarero.app.testsupport.AppDriver.thumbnailShown;
import static com.quarero.app.testsupport.AppDriver.waitForRequest;
import static com.quarero.app.testsupport.AppDriver.waitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quarero.app.common.command.response.FileItem;
import com.quarero.app.common.command.response.FileListResponse;
import com.quarero.app.common.http2.ResultCallback;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.medialist.PlayVideoActivity;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.ui.MediaGroupFragment;
import com.quarero.app.common.medialist.ui.MediaListFragment;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.device.request.RequestApi;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.helper.MediaUtils;

import standin.dashcam.StandinDashcam;

/** The dashcam album (MediaListActivity, remote mode) with the Novatek tab groups, on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NovatekAlbumTest {
    /**
     * Ended in tearDown after every test.
     */
    private StandinDashcam camera;

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    @Test
    public void eachTabListsItsFilesWithThumbnailsAndSizes() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        final MediaListActivity album = album();
        // Group 0 lists the two normal videos with the later one first.
        assertEquals(Arrays.asList("2024_0101_120300_002.MP4", "2024_0101_120000_001.MP4"), names(album, 0));
        final RecyclerView normal = list(album, 0);
        // Expected text comes from the app's own size formatter, so it follows the same units and
        // rounding.
        assertEquals(MediaUtils.formatFileSize(12712), ((TextView) item(normal, 0).findViewById(R.id.size)).getText().toString());
        // The video tab's pictures are the camera's thumbnails (cmd 4001) of each file.
        waitForRequest(camera, "GET /CARDV/MOVIE/2024_0101_120000_001.MP4?custom=1&cmd=4001");
        // Rows are laid out again on every poll, since thumbnails arrive after the list is first
        // drawn.
        waitTicking("thumbnails shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                laidOut(normal);
                return thumbnailShown(item(normal, 0)) && thumbnailShown(item(normal, 1));
            }
        });
        Screens.save(album, "novatek_album_normal");
        // Tapping the emergency tab loads group 1, whose file carries a visible lock indicator.
        tap(album, R.string.emergency_video);
        assertEquals(Arrays.asList("2024_0101_121000_003.MP4"), names(album, 1));
        assertEquals(View.VISIBLE, item(list(album, 1), 0).findViewById(R.id.lock_indicator).getVisibility());
        // The photo tab is group 2.
        tap(album, R.string.tab_photo);
        assertEquals(Arrays.asList("2024_0101_123000_004.JPG"), names(album, 2));
        Screens.save(album, "novatek_album_photos");
    }

    @Test
    public void tappingARemoteVideoPlaysItsCameraUrl() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        MediaListActivity album = album();
        // Called only for its wait, so the list has rows before one is tapped.
        names(album, 0);
        // The camera's MP4 has no GPS track: the map page hands it on to the plain player.
        PlayVideoActivity player = (PlayVideoActivity) AppDriver.playEntry(album, item(list(album, 0), 0));
        // The player is handed the camera's HTTP URL for the file, read from the view's private
        // path field.
        assertEquals("http://192.168.1.254/CARDV/MOVIE/2024_0101_120300_002.MP4",
                ReflectionHelpers.getField(player.findViewById(R.id.video_view), "path"));
    }

    @Test
    public void selectedFilesDownloadToThePhoneAndShowInTheLocalAlbum() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        final MediaListActivity album = album();
        names(album, 0);
        // Enters selection mode, so the row taps below select rows instead of opening them.
        tap(album.findViewById(R.id.btn_checking));
        RecyclerView normal = list(album, 0);
        tap(item(normal, 0));
        tap(item(normal, 1));
        tap(action(normal, R.id.action_download));
        waitTicking("download done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(album.getString(R.string.download_succeed));
            }
        });
        List<String> saved = new ArrayList<>();
        // Downloaded files are found by their size of 12712 bytes, the size the album listed,
        // which skips any other file in the folder.
        for (File f : new File(MediaConfig.getInstance().getVideoPath()).listFiles()) {
            if (f.length() == 12712) {
                // The part after "_mkd_" is the camera's file name; +5 is that marker's length.
                saved.add(f.getName().substring(f.getName().indexOf("_mkd_") + 5));
            }
        }
        assertTrue(saved.toString(), saved.containsAll(Arrays.asList("2024_0101_120000_001.MP4", "2024_0101_120300_002.MP4")));

        // goto_page 0 with local_mode true opens the phone's own album on its first page.
        Intent local = new Intent(album, MediaListActivity.class).putExtra("goto_page", 0).putExtra("local_mode", true);
        MediaListActivity phone = open(MediaListActivity.class, local);
        List<String> kept = names(phone, 0);
        assertTrue(kept.toString(), kept.containsAll(Arrays.asList("2024_0101_120000_001.MP4", "2024_0101_120300_002.MP4")));
        Screens.save(phone, "novatek_local_album_after_download");
    }

    @Test
    public void deleteRemovesTheSelectedFileFromTheCameraAndTheList() throws Exception {
        camera = start(StandinDashcam.Family.NOVATEK);
        final MediaListActivity album = album();
        names(album, 0);
        tap(album.findViewById(R.id.btn_checking));
        RecyclerView normal = list(album, 0);
        tap(item(normal, 0));
        tap(action(normal, R.id.action_delete));
        // The delete asks for confirmation in a dialog.
        tapDialog(R.id.tvConfirm);
        // Row 0 was the later video, so only the earlier one should remain.
        waitTicking("one file left", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return names(album, 0).equals(Arrays.asList("2024_0101_120000_001.MP4"));
            }
        });
        // The camera received the delete command with a card path.
        assertTrue(indexOf(camera.requests(), "cmd=4003&str=A:", 0) >= 0);
        // The camera's listing is fetched again, so the check does not rest on the app's list
        // alone.
        FileListResponse files = RequestApi.getFileList(0, ResultCallback.forClass(FileListResponse.class));
        for (FileItem file : files.files) {
            assertFalse(file.name.equals("2024_0101_120300_002.MP4"));
        }
    }

    private MediaListActivity album() throws Exception {
        // live connects to the camera and returns its live screen.
        final PlayActivity play = live(camera);
        tap(play.findViewById(R.id.btn_dr_gallery));
        // The gallery button starts the album asynchronously, so the test waits for the started
        // intent.
        waitTicking("album opened", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(play).peekNextStartedActivity() != null;
            }
        });
        // Opens MediaListActivity with exactly the intent the live screen started.
        return open(MediaListActivity.class, started(play, MediaListActivity.class));
    }

    /** The list fragment of a tab group. */
    static MediaListFragment tab(FragmentActivity activity, int group) {
        // Tab lists are children of a MediaGroupFragment, so both fragment managers are searched.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MediaGroupFragment) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    // ARG_IDX is the group index: 0 normal, 1 emergency, 2 photos.
                    if (child instanceof MediaListFragment && child.getArguments().getInt("ARG_IDX") == group) {
                        return (MediaListFragment) child;
                    }
                }
            }
        }
        // Fails with the group number rather than returning null.
        throw new AssertionError("no list for group " + group);
    }

    /** Waits for the tab's list and returns the file names it shows, in order. */
    static List<String> names(final FragmentActivity activity, final int group) throws Exception {
        final List<String> names = new ArrayList<>();
        waitTicking("files of group " + group, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Cleared on every poll, so a retry does not keep the rows of a failed attempt.
                names.clear();
                RecyclerView list = list(activity, group);
                // Stops at the first null, which item returns past the last file row.
                for (int i = 0; item(list, i) != null; i++) {
                    names.add(((TextView) item(list, i).findViewById(R.id.file_name)).getText().toString());
                }
                // An empty list keeps the wait going, so a tab with no files ends in the wait's
                // failure.
                return !names.isEmpty();
            }
        });
        return names;
    }

    static RecyclerView list(FragmentActivity activity, int group) {
        // Laid out before returning, so its child rows exist for item to read.
        return laidOut((RecyclerView) tab(activity, group).getView().findViewById(R.id.recycleView));
    }

    /** The n-th file row of a list (day headers left out); null past the last. */
    static View item(RecyclerView list, int n) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only file rows have a size view. n counts down over them: n = 1 skips the first file
            // row and returns the second.
            if (row.findViewById(R.id.size) != null && n-- == 0) {
                return row;
            }
        }
        return null;
    }
}
