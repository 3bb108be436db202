package com.quarero.app.mstar_oli;

import static com.quarero.app.mstar_oli.OliRun.card;
import static com.quarero.app.mstar_oli.OliRun.clickDialog;
import static com.quarero.app.mstar_oli.OliRun.connectFromHome;
import static com.quarero.app.mstar_oli.OliRun.find;
import static com.quarero.app.mstar_oli.OliRun.opened;
import static com.quarero.app.mstar_oli.OliRun.settle;
import static com.quarero.app.mstar_oli.OliRun.start;
import static com.quarero.app.mstar_oli.OliRun.tap;
import static com.quarero.app.mstar_oli.OliRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.medialist.PlayVideoActivity;
import com.quarero.app.common.medialist.PlayVideoWithMapActivity;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.ui.MediaGroupFragment;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.device2.DeviceKit;
import com.quarero.app.device2.PollingTask;
import com.quarero.app.testsupport.Media;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.helper.MediaUtils;
import standin.dashcam.StandinDashcam;

/** The Sigmastar dashcam's album, opened from the live screen: tabs Normal, Event and Photos, 16 files a page per camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OliAlbumTest {
    private static final String CGI = "192.168.20.1:80 GET /cgi-bin/Config.cgi?";
    private StandinDashcam camera;
    private PlayActivity play;

    @After
    public void tearDown() {
        PollingTask.stopPolling();
        DeviceKit.disconnect();
        if (camera != null) {
            camera.stop();
        }
    }

    @Test
    public void listsEachTabWithThumbnailsAndSizes() throws Exception {
        camera = start(null);
        final MediaListActivity album = openAlbum();
        // The album opens on the photos.
        assertEquals(List.of("# 2024-01-01 Monday", "IMG240101-123000F.JPG"), rows(list(album, 2)));
        assertTrue(camera.requests().contains(CGI + "&action=dir&property=Photo&format=all&count=16&from=0&backward="));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbnailsShown(list(album, 2));
            }
        });
        Screens.save(album, "oli_album_photos");

        normalVideos(album);
        assertEquals(List.of("# 2024-01-01 Monday", "FILE240101-120300F.MP4 " + size("Normal/F/FILE240101-120300F.MP4"),
                "FILE240101-120000F.MP4 " + size("Normal/F/FILE240101-120000F.MP4"),
                "FILE240101-120000R.MP4 " + size("Normal/R/FILE240101-120000R.MP4")), rows(list(album, 0)));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbnailsShown(list(album, 0));
            }
        });
        Screens.save(album, "oli_album_normal");

        tap(find(album.findViewById(R.id.media_top_tab), album.getString(R.string.emergency_video)));
        loaded(album, 1);
        assertEquals(List.of("# 2024-01-01 Monday", "FILE240101-121000F.MP4 " + size("Event/F/FILE240101-121000F.MP4")),
                rows(list(album, 1)));
    }

    @Test
    public void pagesSixteenFilesACameraAtATime() throws Exception {
        camera = start(null);
        File template = new File(card, "Normal/F/FILE240101-120000F.MP4");
        for (int i = 10; i < 28; i++) {
            File f = new File(card, "Normal/F/FILE240101-1300" + i + "F.MP4");
            Files.copy(template.toPath(), f.toPath());
            f.setLastModified(template.lastModified() + 3600000L + i * 1000L);
        }
        final MediaListActivity album = openAlbum();
        final RecyclerView list = normalVideos(album);
        // 16 front files and the one rear file, a day header and the footer that loads more.
        assertEquals(19, list.getAdapter().getItemCount());
        assertTrue(camera.requests().contains(CGI + "&action=dir&property=Normal&format=all&count=16&from=0&backward="));
        assertTrue(camera.requests().contains(CGI + "&action=reardir&property=Normal&format=all&count=16&from=0&backward="));

        list.scrollToPosition(18);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        tap(find(list, album.getString(R.string.tap_to_load_more)));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 22;
            }
        });
        // The next page starts after what each camera already gave; a short page ends the paging.
        assertTrue(camera.requests().contains(CGI + "&action=dir&property=Normal&format=all&count=16&from=16&backward="));
        assertTrue(camera.requests().contains(CGI + "&action=reardir&property=Normal&format=all&count=16&from=1&backward="));
    }

    @Test
    public void playsAFileFromTheCamera() throws Exception {
        camera = start(null);
        String url = "http://192.168.20.1/SD/Normal/F/FILE240101-120300F.MP4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        MediaListActivity album = openAlbum();
        tap(row(normalVideos(album), "FILE240101-120300F.MP4"));
        // With no GPS track the map page hands the file on to the plain player.
        opened(album, PlayVideoWithMapActivity.class);
        Activity video = opened(album, PlayVideoActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED;
            }
        });
        assertEquals(DataSource.toDataSource(url), players.get(players.size() - 1).getDataSource());
        assertEquals("FILE240101-120300F.MP4", ((TextView) video.findViewById(R.id.tv_title)).getText().toString());
        Screens.save(video, "oli_album_play");
    }

    @Test
    public void downloadsTheSelectedFilesToThePhonesAlbum() throws Exception {
        camera = start(null);
        Media.deleteTree(new File(MediaConfig.getDefaultRootPath()));
        final MediaListActivity album = openAlbum();
        RecyclerView list = normalVideos(album);
        tap(album.findViewById(R.id.btn_checking));
        tap(row(list, "FILE240101-120300F.MP4"));
        tap(near(list, R.id.action_download));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album.getString(R.string.download_succeed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        File[] kept = new File(MediaConfig.getInstance().getVideoPath()).listFiles();
        assertEquals(1, kept.length);
        assertTrue(kept[0].getName(), kept[0].getName().endsWith("_mkd_FILE240101-120300F.MP4"));
        assertEquals(new File(card, "Normal/F/FILE240101-120300F.MP4").length(), kept[0].length());

        // The live screen's phone album now shows it.
        tap(play.findViewById(R.id.btn_local_gallery));
        MediaListActivity local = (MediaListActivity) opened(play, MediaListActivity.class);
        loaded(local, 0);
        assertEquals(List.of("# 2024-01-01 Monday", "FILE240101-120300F.MP4 " + size("Normal/F/FILE240101-120300F.MP4")),
                rows(list(local, 0)));
    }

    @Test
    public void deletesTheSelectedFilesOnTheCamera() throws Exception {
        camera = start(null);
        final MediaListActivity album = openAlbum();
        final RecyclerView list = normalVideos(album);
        tap(album.findViewById(R.id.btn_checking));
        tap(row(list, "FILE240101-120000F.MP4"));
        tap(near(list, R.id.action_delete));
        clickDialog(ShadowDialog.getLatestDialog(), R.id.tvConfirm);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list).size() == 3;
            }
        });
        assertTrue(camera.requests().contains(CGI + "action=del&property=$SD$Normal$F$FILE240101-120000F.MP4"));
        assertFalse(new File(card, "Normal/F/FILE240101-120000F.MP4").exists());
        assertTrue(new File(card, "Normal/F/FILE240101-120300F.MP4").exists());
        assertEquals(album.getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------------------------------

    /** The live screen's album button, as the app opens the dashcam's album; the tab it opens on (photos) loaded. */
    private MediaListActivity openAlbum() throws Exception {
        play = connectFromHome();
        tap(play.findViewById(R.id.btn_dr_gallery));
        MediaListActivity album = (MediaListActivity) opened(play, MediaListActivity.class);
        loaded(album, 2);
        return album;
    }

    /** Taps the normal videos' tab and gives its list once loaded. */
    private static RecyclerView normalVideos(MediaListActivity album) throws Exception {
        tap(find(album.findViewById(R.id.media_top_tab), album.getString(R.string.general_video)));
        loaded(album, 0);
        // The album takes no selection while the pager moves. Robolectric draws no frames, so the
        // frames that end the pager's scroll to the tab are run here.
        View pager = album.findViewById(R.id.view_pager);
        for (int i = 0; i < 3; i++) {
            settle(200);
            pager.computeScroll();
        }
        settle(100);
        return list(album, 0);
    }

    private static void loaded(final MediaListActivity album, final int group) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list(album, group)).size() > 1;
            }
        });
    }

    private static String size(String path) {
        return MediaUtils.formatFileSize(new File(card, path).length());
    }

    /** Every thumbnail in view shows a picture from the camera, not the (smaller) placeholder or failure art. */
    private static boolean thumbnailsShown(RecyclerView list) {
        int artWidth = list.getContext().getDrawable(R.drawable.default_pic).getIntrinsicWidth();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView preview = list.getChildAt(i).findViewById(R.id.preview);
            if (preview != null && (preview.getDrawable() == null || preview.getDrawable().getIntrinsicWidth() <= artWidth)) {
                return false;
            }
        }
        return true;
    }

    /** The view with this id on the list's own page (each tab has its own action bar), found from the list up. */
    private static View near(View list, int id) {
        View found = null;
        for (View v = list; found == null; v = (View) v.getParent()) {
            found = v.findViewById(id);
        }
        return found;
    }

    /** The list of the album's group (tab) at this position. */
    private static RecyclerView list(MediaListActivity album, int group) {
        for (Fragment f : album.getSupportFragmentManager().getFragments()) {
            if (f instanceof MediaGroupFragment && f.getArguments().getInt("ARG_IDX") == group) {
                return f.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycleView);
            }
        }
        throw new AssertionError("no group " + group);
    }

    /** The rows the list shows: "# day" for a day header, else the name and the size where shown. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView date = row.findViewById(R.id.date);
            TextView name = row.findViewById(R.id.file_name);
            if (date != null) {
                rows.add("# " + date.getText());
            } else if (name != null) {
                TextView size = row.findViewById(R.id.size);
                rows.add(name.getText() + (size.getVisibility() == View.VISIBLE ? " " + size.getText() : ""));
            }
        }
        return rows;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView fileName = list.getChildAt(i).findViewById(R.id.file_name);
            if (fileName != null && name.contentEquals(fileName.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
