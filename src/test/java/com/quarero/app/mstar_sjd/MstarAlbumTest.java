package com.quarero.app.mstar_sjd;

import static com.quarero.app.mstar_sjd.MstarRun.card;
import static com.quarero.app.mstar_sjd.MstarRun.clickDialog;
import static com.quarero.app.mstar_sjd.MstarRun.connectFromHome;
import static com.quarero.app.mstar_sjd.MstarRun.find;
import static com.quarero.app.mstar_sjd.MstarRun.opened;
import static com.quarero.app.mstar_sjd.MstarRun.start;
import static com.quarero.app.mstar_sjd.MstarRun.tap;
import static com.quarero.app.mstar_sjd.MstarRun.waitFor;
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
import com.quarero.app.device.control.DeviceConnection;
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

/** The Mstar dashcam's album, opened from the live screen: tabs Normal, Event and Photos, 16 files a page per camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MstarAlbumTest {
    private static final String CGI = "192.72.1.1:80 GET /cgi-bin/Config.cgi?";
    private StandinDashcam camera;
    private PlayActivity play;

    @After
    public void tearDown() {
        DeviceConnection.disconnect();
        if (camera != null) {
            camera.stop();
        }
    }

    @Test
    public void listsEachTabWithThumbnailsAndSizes() throws Exception {
        camera = start(null);
        final MediaListActivity album = openAlbum();
        assertEquals(List.of("# 2024-01-01 Monday", "FILE240101-120300F.MOV " + size("Normal/F/FILE240101-120300F.MOV"),
                "FILE240101-120000F.MOV " + size("Normal/F/FILE240101-120000F.MOV"),
                "FILE240101-120000R.MOV " + size("Normal/R/FILE240101-120000R.MOV")), rows(list(album, 0)));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbnailsShown(list(album, 0));
            }
        });
        Screens.save(album, "mstar_album_normal");

        tap(find(album.findViewById(R.id.media_top_tab), album.getString(R.string.emergency_video)));
        loaded(album, 1);
        assertEquals(List.of("# 2024-01-01 Monday", "FILE240101-121000F.MOV " + size("Event/F/FILE240101-121000F.MOV")),
                rows(list(album, 1)));

        tap(find(album.findViewById(R.id.media_top_tab), album.getString(R.string.tab_photo)));
        loaded(album, 2);
        assertEquals(List.of("# 2024-01-01 Monday", "IMG240101-123000F.JPG"), rows(list(album, 2)));
        assertTrue(camera.requests().contains(CGI + "&action=dir&property=Photo&format=jpeg&count=16&from=0"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbnailsShown(list(album, 2));
            }
        });
        Screens.save(album, "mstar_album_photos");
    }

    @Test
    public void pagesSixteenFilesACameraAtATime() throws Exception {
        camera = start(null);
        File template = new File(card, "Normal/F/FILE240101-120000F.MOV");
        for (int i = 10; i < 28; i++) {
            File f = new File(card, "Normal/F/FILE240101-1300" + i + "F.MOV");
            Files.copy(template.toPath(), f.toPath());
            f.setLastModified(template.lastModified() + 3600000L + i * 1000L);
        }
        final MediaListActivity album = openAlbum();
        final RecyclerView list = list(album, 0);
        // 16 front files and the one rear file, a day header and the footer that loads more.
        assertEquals(19, list.getAdapter().getItemCount());
        assertTrue(camera.requests().contains(CGI + "&action=dir&property=Normal&format=all&count=16&from=0"));
        assertTrue(camera.requests().contains(CGI + "&action=reardir&property=Normal&format=all&count=16&from=0"));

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
        assertTrue(camera.requests().contains(CGI + "&action=dir&property=Normal&format=all&count=16&from=16"));
        assertTrue(camera.requests().contains(CGI + "&action=reardir&property=Normal&format=all&count=16&from=1"));
    }

    @Test
    public void playsAFileFromTheCamera() throws Exception {
        camera = start(null);
        String url = "http://192.72.1.1/SD/Normal/F/FILE240101-120300F.MOV";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        MediaListActivity album = openAlbum();
        tap(row(list(album, 0), "FILE240101-120300F.MOV"));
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
        assertEquals("FILE240101-120300F.MOV", ((TextView) video.findViewById(R.id.tv_title)).getText().toString());
        Screens.save(video, "mstar_album_play");
    }

    @Test
    public void downloadsTheSelectedFilesToThePhonesAlbum() throws Exception {
        camera = start(null);
        Media.deleteTree(new File(MediaConfig.getDefaultRootPath()));
        final MediaListActivity album = openAlbum();
        RecyclerView list = list(album, 0);
        tap(album.findViewById(R.id.btn_checking));
        tap(row(list, "FILE240101-120300F.MOV"));
        tap(list.getRootView().findViewById(R.id.action_download));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album.getString(R.string.download_succeed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        File[] kept = new File(MediaConfig.getInstance().getVideoPath()).listFiles();
        assertEquals(1, kept.length);
        assertTrue(kept[0].getName(), kept[0].getName().endsWith("_mkd_FILE240101-120300F.MOV"));
        assertEquals(new File(card, "Normal/F/FILE240101-120300F.MOV").length(), kept[0].length());

        // The live screen's phone album now shows it.
        tap(play.findViewById(R.id.btn_local_gallery));
        MediaListActivity local = (MediaListActivity) opened(play, MediaListActivity.class);
        loaded(local, 0);
        assertEquals(List.of("# 2024-01-01 Monday", "FILE240101-120300F.MOV " + size("Normal/F/FILE240101-120300F.MOV")),
                rows(list(local, 0)));
    }

    @Test
    public void deletesTheSelectedFilesOnTheCamera() throws Exception {
        camera = start(null);
        final MediaListActivity album = openAlbum();
        final RecyclerView list = list(album, 0);
        tap(album.findViewById(R.id.btn_checking));
        tap(row(list, "FILE240101-120000F.MOV"));
        tap(list.getRootView().findViewById(R.id.action_delete));
        clickDialog(ShadowDialog.getLatestDialog(), R.id.tvConfirm);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list).size() == 3;
            }
        });
        assertTrue(camera.requests().contains(CGI + "action=del&property=/SD/Normal/F/FILE240101-120000F.MOV"));
        assertFalse(new File(card, "Normal/F/FILE240101-120000F.MOV").exists());
        assertTrue(new File(card, "Normal/F/FILE240101-120300F.MOV").exists());
        assertEquals(album.getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------------------------------

    /** The live screen's album button, as the app opens the dashcam's album; its first tab loaded. */
    private MediaListActivity openAlbum() throws Exception {
        play = connectFromHome();
        tap(play.findViewById(R.id.btn_dr_gallery));
        MediaListActivity album = (MediaListActivity) opened(play, MediaListActivity.class);
        loaded(album, 0);
        return album;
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
