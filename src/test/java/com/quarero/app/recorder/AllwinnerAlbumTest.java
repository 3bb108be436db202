/*
 * Tests the camera album for the ALLWINNER family of simulated dashcams. openAlbum opens the live
 * screen, taps its gallery button and follows it to MediaListActivity. Each test then waits with
 * shows until a tab lists the expected number of rows before it acts. The tests cover listing and
 * thumbnails on the three tabs, playing a video through PlayVideoActivity, downloading a selection
 * into the phone's video folder and finding it in the local album, and deleting a file on the
 * camera. QzApp.files(0) supplies the camera's MediaItems, whose names and sizes the download and
 * delete checks compare against.
 */
package com.quarero.app.recorder;

import static com.quarero.app.testsupport.AppDriver.action;
import static com.quarero.app.testsupport.AppDriver.albumList;
import static com.quarero.app.testsupport.AppDriver.confirm;
import static com.quarero.app.testsupport.AppDriver.follow;
import static com.quarero.app.testsupport.AppDriver.home;
import static com.quarero.app.testsupport.AppDriver.laidOut;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.names;
import static com.quarero.app.testsupport.AppDriver.row;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.thumbnailShown;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.medialist.PlayVideoActivity;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.dashcam.StandinDashcam;

/** Allwinner (QZV5) dashcam album: opened from the live screen's album button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllwinnerAlbumTest {
    /**
     * Assigned first in each test and passed to AppDriver.end by tearDown.
     */
    private StandinDashcam camera;

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    @Test
    public void eachTabListsItsFilesWithThumbnailsAndSizes() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        final MediaListActivity album = openAlbum(camera);
        // Tab 0 must show all three rows before its names and thumbnails are read.
        waitFor("the normal videos", shows(album, 0, 3));
        RecyclerView normal = albumList(album, 0);
        // Both the names and their order are asserted.
        assertEquals(Arrays.asList("20240101120300_F.ts", "20240101120000_F.ts", "20240101120000_R.ts"), names(normal));
        for (final String name : names(normal)) {
            // the camera's NAME_ths.jpg (Glide may hold it from an earlier run), not the placeholder or failure art
            waitFor("the thumbnail of " + name, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return thumbnailShown(row(laidOut(albumList(album, 0)), name));
                }
            });
        }
        View rear = row(laidOut(normal), "20240101120000_R.ts");
        String size = ((TextView) rear.findViewById(R.id.size)).getText().toString();
        // The size text must be a number followed by a K, M or G unit, with an optional space and
        // B, such as "10K" or "1.5 MB".
        assertTrue(size, size.matches("[0-9.]+ ?[KMG]B?"));
        // The rear file, named with _R, shows the right_icon camera indicator.
        assertEquals(R.drawable.right_icon, shadowOf(((ImageView) rear.findViewById(R.id.camera_indicator)).getDrawable()).getCreatedFromResId());
        Screens.save(album, "allwinner-album-normal");

        // Tabs are reached by their label text; the emergency tab is group 1 with one file, and
        // the photo tab is group 2.
        tap(album, R.string.emergency_video);
        waitFor("the event videos", shows(album, 1, 1));
        assertEquals(Arrays.asList("20240101121000_F.ts"), names(albumList(album, 1)));
        tap(album, R.string.tab_photo);
        waitFor("the photos", shows(album, 2, 1));
        assertEquals(Arrays.asList("20240101123000_F.jpg"), names(albumList(album, 2)));
        Screens.save(album, "allwinner-album-photo");
    }

    @Test
    public void tappingAVideoPlaysItFromTheCamera() throws Exception {
        final List<ShadowMediaPlayer> players = AppDriver.players();
        // The camera's file URL is registered as playable before the camera starts, so the player
        // can open it.
        AppDriver.playable("http://192.168.10.1:8082/sdcard/normal/20240101120300_F.ts", 2000);
        camera = start(StandinDashcam.Family.ALLWINNER);
        MediaListActivity album = openAlbum(camera);
        waitFor("the normal videos", shows(album, 0, 3));
        // the map page hands a file without a GPS track on to the plain player
        assertTrue(AppDriver.playEntry(album, row(laidOut(albumList(album, 0)), "20240101120300_F.ts")) instanceof PlayVideoActivity);
        final DataSource file = DataSource.toDataSource("http://192.168.10.1:8082/sdcard/normal/20240101120300_F.ts");
        waitFor("the player to open the camera's file", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The player whose data source is this file is looked up with AllwinnerLiveTest's
                // helper, which returns null until such a player exists.
                return AllwinnerLiveTest.streamPlayer(players, file) != null;
            }
        });
    }

    @Test
    public void selectedVideosDownloadToThePhoneAndShowInTheLocalAlbum() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        MediaListActivity album = openAlbum(camera);
        waitFor("the normal videos", shows(album, 0, 3));
        RecyclerView normal = albumList(album, 0);
        // A long click enters checking mode with this row selected; a plain click on a second row
        // then adds it.
        row(laidOut(normal), "20240101120300_F.ts").performLongClick();
        waitFor("checking mode", shows(album, 0, 3));
        row(laidOut(normal), "20240101120000_R.ts").performClick();
        // The selection has to be applied on the main looper before the download action's enabled
        // state is read.
        ShadowLooper.idleMainLooper();
        View download = action(normal, R.id.action_download);
        assertTrue("download enabled for the selection", download.isEnabled());
        download.performClick();
        final File videos = new File(MediaConfig.getInstance().getVideoPath());
        // The camera's sizes are recorded before the wait, so downloaded can require a full-length
        // copy and not a partial one.
        final Map<String, Long> sizes = new HashMap<String, Long>();
        for (MediaItem file : QzApp.files(0)) {
            sizes.put(file.name, file.size);
        }
        waitFor("both downloads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return downloaded(videos, "20240101120300_F.ts", sizes) && downloaded(videos, "20240101120000_R.ts", sizes);
            }
        });
        // The unselected file must not appear, which proves that only the selection was
        // downloaded.
        assertFalse(downloaded(videos, "20240101120000_F.ts", sizes));

        Activity home = home();
        tap(home, R.string.home_media);
        MediaListActivity local = follow(home, MediaListActivity.class);
        // The local album reads the phone's folder and must list exactly the two downloaded files.
        waitFor("the downloaded videos in the local album", shows(local, 0, 2));
        assertEquals(Arrays.asList("20240101120300_F.ts", "20240101120000_R.ts"), names(albumList(local, 0)));
        Screens.save(local, "allwinner-local-album");
    }

    @Test
    public void deleteRemovesTheFileFromTheCamera() throws Exception {
        camera = start(StandinDashcam.Family.ALLWINNER);
        MediaListActivity album = openAlbum(camera);
        waitFor("the normal videos", shows(album, 0, 3));
        RecyclerView normal = albumList(album, 0);
        row(laidOut(normal), "20240101120000_F.ts").performLongClick();
        // The main looper is idled so that checking mode and the selection are in place before the
        // delete action is clicked.
        ShadowLooper.idleMainLooper();
        action(normal, R.id.action_delete).performClick();
        confirm();
        // The delete goes to the camera as a POST carrying cmd=4003 and the file's path on the
        // card.
        waitFor("the delete command", QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=4003&str=/sdcard/normal/20240101120000_F.ts"));
        waitFor("the list to drop the file", shows(album, 0, 2));
        assertEquals(Arrays.asList("20240101120300_F.ts", "20240101120000_R.ts"), names(normal));
        List<String> left = new ArrayList<String>();
        // The camera's own list must drop the file too, leaving two entries.
        for (MediaItem file : QzApp.files(0)) {
            left.add(file.name);
        }
        assertFalse(left.contains("20240101120000_F.ts"));
        assertEquals(2, left.size());
    }

    /**
     * Returns the album that the live screen's gallery button opens; the live screen stays
     * underneath it.
     */
    static MediaListActivity openAlbum(StandinDashcam camera) throws Exception {
        PlayActivity live = live(camera);
        tap(live.findViewById(R.id.btn_dr_gallery));
        return follow(live, MediaListActivity.class);
    }

    /** A whole copy of the camera's file in the phone's video folder. */
    static boolean downloaded(File folder, String name, Map<String, Long> sizes) {
        // listFiles gives null when the folder does not exist yet, and that case is treated as an
        // empty folder.
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            // A downloaded copy's name ends with "_mkd_" followed by the camera file name, and its
            // length must equal the camera's size. The name must be a key in sizes, otherwise
            // unboxing null throws.
            if (f.getName().endsWith("_mkd_" + name) && f.length() == sizes.get(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a poll for waitFor that counts the laid-out rows of one tab, counted from 0, and
     * compares that count with the expected number.
     */
    static Callable<Boolean> shows(final MediaListActivity album, final int group, final int files) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(laidOut(albumList(album, group))).size() == files;
            }
        };
    }
}
