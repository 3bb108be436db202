/*
 * Exercises the album of an MSTAR-family dashcam. openAlbum connects, keeps the live screen in
 * play and opens the album's first tab. Each test then reads rows, taps tabs or rows, or runs row
 * actions, and checks the results against the camera's request log and the files in its card
 * folder. Rows are compared as text: a day header, then file names with sizes that size takes from
 * the card. Paging tests add files with addEighteenFrontFiles before the album opens, because the
 * first page is requested on opening.
 */
package com.quarero.app.mstar_sjd;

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
import static com.quarero.app.testsupport.AppDriver.laidOut;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.loaded;
import static com.quarero.app.testsupport.AppDriver.playEntry;
import static com.quarero.app.testsupport.AppDriver.playable;
import static com.quarero.app.testsupport.AppDriver.row;
import static com.quarero.app.testsupport.AppDriver.rows;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.thumbnailsShown;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.dashcam.StandinDashcam;

/** The Mstar dashcam's album, opened from the live screen: tabs Normal, Event and Photos, 16 files a page per camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MstarAlbumTest {
    /**
     * Ends at the query's question mark. Most tests append "&action=...", so those expected
     * strings start with an empty parameter, while the delete check appends "action=" directly.
     */
    private static final String CGI = "192.72.1.1:80 GET /cgi-bin/Config.cgi?";
    private StandinDashcam camera;
    private PlayActivity play;

    @After
    public void tearDown() {
        AppDriver.end(camera);
    }

    @Test
    public void listsEachTabWithThumbnailsAndSizes() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        final MediaListActivity album = openAlbum();
        // Normal tab: the header, then the front files newest first, then the rear file. Each size
        // text is computed from the same card file the camera serves.
        assertEquals(List.of("# 2024-01-01 Monday", "FILE240101-120300F.MOV " + size("Normal/F/FILE240101-120300F.MOV"),
                "FILE240101-120000F.MOV " + size("Normal/F/FILE240101-120000F.MOV"),
                "FILE240101-120000R.MOV " + size("Normal/R/FILE240101-120000R.MOV")), rows(albumList(album, 0)));
        waitFor("the thumbnails", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbnailsShown(albumList(album, 0));
            }
        });
        Screens.save(album, "mstar_album_normal");

        // Tabs are found by their label, and loaded waits for that tab's list before its rows are
        // read.
        tap(byText(album.findViewById(R.id.media_top_tab), album.getString(R.string.emergency_video)));
        loaded(album, 1);
        assertEquals(List.of("# 2024-01-01 Monday", "FILE240101-121000F.MOV " + size("Event/F/FILE240101-121000F.MOV")),
                rows(albumList(album, 1)));

        tap(byText(album.findViewById(R.id.media_top_tab), album.getString(R.string.tab_photo)));
        loaded(album, 2);
        assertEquals(List.of("# 2024-01-01 Monday", "IMG240101-123000F.JPG"), rows(albumList(album, 2)));
        // The photo list is fetched as a first page of sixteen jpeg files starting at 0.
        assertTrue(camera.requests().contains(CGI + "&action=dir&property=Photo&format=jpeg&count=16&from=0"));
        waitFor("the thumbnails", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbnailsShown(albumList(album, 2));
            }
        });
        Screens.save(album, "mstar_album_photos");
    }

    /** Eighteen more front videos on the card, an hour after the first, a second apart. */
    private void addEighteenFrontFiles() throws IOException {
        // Each copy gets the template's content and a later modified time, so the new files sort
        // as newer than the originals.
        File template = new File(card(camera), "Normal/F/FILE240101-120000F.MOV");
        // Starting at 10 keeps i two digits, so "1300" + i always makes six digits. For i = 10 the
        // file is FILE240101-130010F.MOV, 3,610,000 ms after the template; i = 27 gives 130027 at
        // 3,627,000 ms, the newest file.
        for (int i = 10; i < 28; i++) {
            File f = new File(card(camera), "Normal/F/FILE240101-1300" + i + "F.MOV");
            // Files.copy without REPLACE_EXISTING throws if the target already exists, so this
            // runs once per started camera.
            Files.copy(template.toPath(), f.toPath());
            f.setLastModified(template.lastModified() + 3600000L + i * 1000L);
        }
    }

    @Test
    public void pagesSixteenFilesACameraAtATime() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        addEighteenFrontFiles();
        final MediaListActivity album = openAlbum();
        final RecyclerView list = albumList(album, 0);
        // 16 front files and the one rear file, a day header and the footer that loads more.
        assertEquals(19, list.getAdapter().getItemCount());
        assertTrue(camera.requests().contains(CGI + "&action=dir&property=Normal&format=all&count=16&from=0"));
        assertTrue(camera.requests().contains(CGI + "&action=reardir&property=Normal&format=all&count=16&from=0"));

        // Scrolling to the last position, 18, lays out the load-more footer so byText can find and
        // tap it.
        list.scrollToPosition(18);
        tap(byText(laidOut(list), album.getString(R.string.tap_to_load_more)));
        waitFor("the next page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The card holds 20 front files, so the second page brings 4 more. The short page
                // removes the footer: 16 + 4 front files, 1 rear and 1 header make 22.
                return list.getAdapter().getItemCount() == 22;
            }
        });
        // The next page starts after what each camera already gave; a short page ends the paging.
        assertTrue(camera.requests().contains(CGI + "&action=dir&property=Normal&format=all&count=16&from=16"));
        // The rear camera gave one file on the first page, so its next page starts from 1.
        assertTrue(camera.requests().contains(CGI + "&action=reardir&property=Normal&format=all&count=16&from=1"));
    }

    /** A file deleted from the first page leaves none of the card's files out of the next page. */
    @Test
    public void theNextPageAfterADeleteStartsWhereTheCardNowIs() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        addEighteenFrontFiles();
        final MediaListActivity album = openAlbum();
        final RecyclerView list = albumList(album, 0);
        // File 130027 is the newest, so it sits on the first page; deleting it leaves 15 front
        // files shown out of 19 on the card.
        actOn(album, list, "FILE240101-130027F.MOV", R.id.action_delete);
        confirm();
        waitForToast(album.getString(R.string.delete_succeed));
        // 15 front files and the rear one, the day header and the footer.
        assertEquals(18, list.getAdapter().getItemCount());

        list.scrollToPosition(17);
        tap(byText(laidOut(list), album.getString(R.string.tap_to_load_more)));
        waitFor("the next page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 18;
            }
        });
        // The next page starts at 15 rather than 16. With 19 front files left and 15 shown,
        // starting at 16 would skip one.
        assertTrue(camera.requests().contains(CGI + "&action=dir&property=Normal&format=all&count=16&from=15"));
        // All 19 front files and the rear one under the day header; the short page ends the paging.
        assertEquals(21, list.getAdapter().getItemCount());
    }

    @Test
    public void playsAFileFromTheCamera() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        String url = "http://192.72.1.1/SD/Normal/F/FILE240101-120300F.MOV";
        // The URL is set up as playable before the album opens, so it is ready when the row is
        // tapped.
        playable(url, 2000);
        // Held before playback; each poll reads the last entry, which is the player the tap
        // created.
        final List<ShadowMediaPlayer> players = AppDriver.players();
        MediaListActivity album = openAlbum();
        // With no GPS track the map page hands the file on to the plain player.
        Activity video = playEntry(album, row(albumList(album, 0), "FILE240101-120300F.MOV"));
        waitFor("playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED;
            }
        });
        // The player must stream the camera's URL, not a downloaded copy.
        assertEquals(DataSource.toDataSource(url), players.get(players.size() - 1).getDataSource());
        assertEquals("FILE240101-120300F.MOV", ((TextView) video.findViewById(R.id.tv_title)).getText().toString());
        Screens.save(video, "mstar_album_play");
    }

    @Test
    public void downloadsTheSelectedFilesToThePhonesAlbum() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        // Emptying the phone album first means the single kept file can only be the download.
        emptyPhoneAlbum();
        final MediaListActivity album = openAlbum();
        actOn(album, albumList(album, 0), "FILE240101-120300F.MOV", R.id.action_download);
        waitForToast(album.getString(R.string.download_succeed));
        File[] kept = phoneVideos();
        assertEquals(1, kept.length);
        // Only the ending, "_mkd_" plus the camera's name, is checked. The matching length shows
        // the whole card file was copied.
        assertTrue(kept[0].getName(), kept[0].getName().endsWith("_mkd_FILE240101-120300F.MOV"));
        assertEquals(new File(card(camera), "Normal/F/FILE240101-120300F.MOV").length(), kept[0].length());

        // The live screen's phone album now shows it.
        MediaListActivity local = phoneAlbum(play);
        assertEquals(List.of("# 2024-01-01 Monday", "FILE240101-120300F.MOV " + size("Normal/F/FILE240101-120300F.MOV")),
                rows(albumList(local, 0)));
    }

    @Test
    public void deletesTheSelectedFilesOnTheCamera() throws Exception {
        camera = start(StandinDashcam.Family.MSTAR);
        final MediaListActivity album = openAlbum();
        final RecyclerView list = albumList(album, 0);
        actOn(album, list, "FILE240101-120000F.MOV", R.id.action_delete);
        confirm();
        waitFor("the delete", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three rows remain, down from four: the header, the other front file and the rear
                // file.
                return rows(list).size() == 3;
            }
        });
        // The delete names the file by its card path under /SD.
        assertTrue(camera.requests().contains(CGI + "action=del&property=/SD/Normal/F/FILE240101-120000F.MOV"));
        assertFalse(new File(card(camera), "Normal/F/FILE240101-120000F.MOV").exists());
        assertTrue(new File(card(camera), "Normal/F/FILE240101-120300F.MOV").exists());
        assertEquals(album.getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------------------------------

    /** The live screen's album button, as the app opens the dashcam's album; its first tab loaded. */
    private MediaListActivity openAlbum() {
        play = live(camera);
        return album(play, 0);
    }

    private String size(String path) {
        // cardSize gives the size text for the file at path on this camera's card, in the form the
        // rows show.
        return cardSize(camera, path);
    }
}
