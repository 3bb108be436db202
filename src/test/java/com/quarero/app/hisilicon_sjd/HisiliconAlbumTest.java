/*
 * Drives the HiSilicon camera's album through the app. Each test opens a HisiRun, enters the live
 * screen and opens the camera's album from it. It then checks listing, playback, download to the
 * phone or deletion, comparing the UI rows with the camera's request log and its card files. The
 * play field keeps the live screen so the download test can open the phone album from it
 * afterwards.
 */
package com.quarero.app.hisilicon_sjd;

import static com.quarero.app.testsupport.AppDriver.actOn;
import static com.quarero.app.testsupport.AppDriver.album;
import static com.quarero.app.testsupport.AppDriver.emptyPhoneAlbum;
import static com.quarero.app.testsupport.AppDriver.phoneAlbum;
import static com.quarero.app.testsupport.AppDriver.phoneVideos;
import static com.quarero.app.testsupport.AppDriver.waitForToast;
import static com.quarero.app.testsupport.AppDriver.albumList;
import static com.quarero.app.testsupport.AppDriver.byText;
import static com.quarero.app.testsupport.AppDriver.card;
import static com.quarero.app.testsupport.AppDriver.cardSize;
import static com.quarero.app.testsupport.AppDriver.confirm;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.loaded;
import static com.quarero.app.testsupport.AppDriver.playEntry;
import static com.quarero.app.testsupport.AppDriver.playable;
import static com.quarero.app.testsupport.AppDriver.row;
import static com.quarero.app.testsupport.AppDriver.rows;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.thumbnailsShown;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


/** The HiSilicon dashcam's album, opened from the live screen: Normal, Event, time-lapse and photo tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HisiliconAlbumTest {
    /**
     * Set by openAlbum; the download test reuses it to reach the phone album from the same live
     * screen.
     */
    private PlayActivity play;

    /** The live screen's album button, as the app opens the dashcam's album; its first tab loaded. */
    private MediaListActivity openAlbum(HisiRun run) {
        play = live(run.camera);
        // The index names the tab to wait for: 0 is Normal, where this album opens.
        return album(play, 0);
    }

    @Test
    public void listsEachTabWithThumbnailsAndSizes() throws Exception {
        try (HisiRun run = new HisiRun()) {
            MediaListActivity album = openAlbum(run);
            // The list's first child is the day header; its date text builds the expected header
            // row, so the date format is not hard-coded.
            String day = "# " + ((TextView) albumList(album, 0).getChildAt(0).findViewById(R.id.date)).getText();
            // Rows are compared only once no row holds "--M" and the thumbnails are drawn, so the
            // assertion never sees half-filled rows.
            waitFor("sizes and thumbnails", () -> !rows(albumList(album, 0)).toString().contains("--M") && thumbnailsShown(albumList(album, 0)));
            // Expected order: the newer front file, then the older front file, then the rear file
            // from Rear_Normal. Each size is taken from the card file itself.
            assertEquals(List.of(day, "NOR20240101-120300F.MP4 " + cardSize(run.camera, "Normal/NOR20240101-120300F.MP4"),
                    "NOR20240101-120000F.MP4 " + cardSize(run.camera, "Normal/NOR20240101-120000F.MP4"),
                    "NOR20240101-120000R.MP4 " + cardSize(run.camera, "Rear_Normal/NOR20240101-120000R.MP4")), rows(albumList(album, 0)));
            Screens.save(album, "hisilicon_album_normal");

            // Each pair holds the string resource name of a tab title and the first file expected
            // under that tab. The names are resolved at run time with getIdentifier.
            String[][] tabs = {{"parking_guard_oli", "SOS20240101-121000F.MP4"}, {"timelapse_oli_2", "VTL20240101-122000F.MP4"},
                {"tab_photo", "PIC20240101-123000F.JPG"}};
            // group is the tab index (1 event, 2 time-lapse, 3 photos), and tabs[group - 1] lines
            // up with it.
            for (int group = 1; group <= 3; group++) {
                int title = album.getResources().getIdentifier(tabs[group - 1][0], "string", album.getPackageName());
                tap(byText(album.findViewById(R.id.media_top_tab), album.getString(title)));
                loaded(album, group);
                List<String> rows = rows(albumList(album, group));
                // Two rows: the day header and the one file the card holds for that tab.
                assertEquals(2, rows.size());
                // startsWith, because a video row also carries its size after the name.
                assertTrue(rows.toString(), rows.get(1).startsWith(tabs[group - 1][1]));
            }
            // The rear Normal folder is listed exactly once over all the tab switches above.
            assertEquals(1, run.count("getdirfilelist.cgi?&-start=0&-end=0&-dir=Rear_Normal"));
            // The newest file's info is fetched once, even though the Normal tab was shown before
            // the other tabs.
            assertEquals(1, run.count("getfileinfo.cgi?&-name=sd/Normal/NOR20240101-120300F.MP4"));
        }
    }

    @Test
    public void playsAFileFromTheCamera() throws Exception {
        try (HisiRun run = new HisiRun()) {
            String url = "http://192.168.11.1/sd/Normal/NOR20240101-120300F.MP4";
            playable(url, 2000);
            // Taken before playback, so the last player in the list is the one the tapped row
            // created.
            List<ShadowMediaPlayer> players = AppDriver.players();
            MediaListActivity album = openAlbum(run);
            // With no GPS track the map page hands the file on to the plain player.
            playEntry(album, row(albumList(album, 0), "NOR20240101-120300F.MP4"));
            // The isEmpty check guards the get while no player exists yet.
            waitFor("playing", () -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
            assertEquals(DataSource.toDataSource(url), players.get(players.size() - 1).getDataSource());
        }
    }

    @Test
    public void downloadsTheSelectedFilesToThePhonesAlbum() throws Exception {
        try (HisiRun run = new HisiRun()) {
            // Starting from an empty phone album makes "exactly one video" below prove this
            // download.
            emptyPhoneAlbum();
            MediaListActivity album = openAlbum(run);
            actOn(album, albumList(album, 0), "NOR20240101-120300F.MP4", R.id.action_download);
            waitForToast(album.getString(R.string.download_succeed));
            File[] kept = phoneVideos();
            assertEquals(1, kept.length);
            assertTrue(kept[0].getName(), kept[0].getName().endsWith("NOR20240101-120300F.MP4"));
            // The kept file has the same byte length as the card file, so the whole file arrived.
            assertEquals(new File(card(run.camera), "Normal/NOR20240101-120300F.MP4").length(), kept[0].length());

            // The live screen's phone album now shows it.
            MediaListActivity local = phoneAlbum(play);
            // Index 1 skips the day header at index 0.
            assertEquals("NOR20240101-120300F.MP4 " + cardSize(run.camera, "Normal/NOR20240101-120300F.MP4"), rows(albumList(local, 0)).get(1));
        }
    }

    @Test
    public void deletesTheSelectedFilesOnTheCamera() throws Exception {
        try (HisiRun run = new HisiRun()) {
            MediaListActivity album = openAlbum(run);
            // Held once so the wait below polls the same list the delete acted on.
            RecyclerView list = albumList(album, 0);
            actOn(album, list, "NOR20240101-120000F.MP4", R.id.action_delete);
            confirm();
            // Four rows before the delete (header and three files), three after.
            waitFor("delete", () -> rows(list).size() == 3);
            assertEquals(1, run.count("deletefile.cgi?&-name=sd/Normal/NOR20240101-120000F.MP4"));
            // Only the chosen file is gone; its neighbour in the same folder stays.
            assertFalse(new File(card(run.camera), "Normal/NOR20240101-120000F.MP4").exists());
            assertTrue(new File(card(run.camera), "Normal/NOR20240101-120300F.MP4").exists());
        }
    }
}
