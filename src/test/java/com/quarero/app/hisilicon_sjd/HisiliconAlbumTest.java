package com.quarero.app.hisilicon_sjd;

import static com.quarero.app.hisilicon_sjd.HisiRun.byText;
import static com.quarero.app.hisilicon_sjd.HisiRun.confirm;
import static com.quarero.app.hisilicon_sjd.HisiRun.tap;
import static com.quarero.app.hisilicon_sjd.HisiRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import com.quarero.app.testsupport.Media;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.helper.MediaUtils;

/** The HiSilicon dashcam's album, opened from the live screen: Normal, Event, time-lapse and photo tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HisiliconAlbumTest {
    private PlayActivity play;

    /** The live screen's album button, as the app opens the dashcam's album; its first tab loaded. */
    private MediaListActivity openAlbum(HisiRun run) {
        play = run.connect().get();
        tap(play.findViewById(R.id.btn_dr_gallery));
        MediaListActivity album = run.open(play, MediaListActivity.class);
        loaded(album, 0);
        return album;
    }

    @Test
    public void listsEachTabWithThumbnailsAndSizes() throws Exception {
        try (HisiRun run = new HisiRun()) {
            MediaListActivity album = openAlbum(run);
            String day = "# " + ((TextView) list(album, 0).getChildAt(0).findViewById(R.id.date)).getText();
            waitFor("sizes and thumbnails", () -> !rows(list(album, 0)).toString().contains("--M") && thumbnailsShown(list(album, 0)));
            assertEquals(List.of(day, "NOR20240101-120300F.MP4 " + size(run, "Normal/NOR20240101-120300F.MP4"),
                    "NOR20240101-120000F.MP4 " + size(run, "Normal/NOR20240101-120000F.MP4"),
                    "NOR20240101-120000R.MP4 " + size(run, "Rear_Normal/NOR20240101-120000R.MP4")), rows(list(album, 0)));
            Screens.save(album, "hisilicon_album_normal");

            String[][] tabs = {{"parking_guard_oli", "SOS20240101-121000F.MP4"}, {"timelapse_oli_2", "VTL20240101-122000F.MP4"},
                {"tab_photo", "PIC20240101-123000F.JPG"}};
            for (int group = 1; group <= 3; group++) {
                int title = album.getResources().getIdentifier(tabs[group - 1][0], "string", album.getPackageName());
                tap(byText(album.findViewById(R.id.media_top_tab), album.getString(title)));
                loaded(album, group);
                List<String> rows = rows(list(album, group));
                assertEquals(2, rows.size());
                assertTrue(rows.toString(), rows.get(1).startsWith(tabs[group - 1][1]));
            }
            assertEquals(1, run.count("getdirfilelist.cgi?&-start=0&-end=0&-dir=Rear_Normal"));
            assertEquals(1, run.count("getfileinfo.cgi?&-name=sd/Normal/NOR20240101-120300F.MP4"));
        }
    }

    @Test
    public void playsAFileFromTheCamera() throws Exception {
        try (HisiRun run = new HisiRun()) {
            String url = "http://192.168.11.1/sd/Normal/NOR20240101-120300F.MP4";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
            List<ShadowMediaPlayer> players = new ArrayList<>();
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
            MediaListActivity album = openAlbum(run);
            tap(row(list(album, 0), "NOR20240101-120300F.MP4"));
            // With no GPS track the map page hands the file on to the plain player.
            run.open(album, PlayVideoWithMapActivity.class);
            run.open(album, PlayVideoActivity.class);
            waitFor("playing", () -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
            assertEquals(DataSource.toDataSource(url), players.get(players.size() - 1).getDataSource());
        }
    }

    @Test
    public void downloadsTheSelectedFilesToThePhonesAlbum() throws Exception {
        try (HisiRun run = new HisiRun()) {
            Media.deleteTree(new File(MediaConfig.getDefaultRootPath()));
            MediaListActivity album = openAlbum(run);
            RecyclerView list = list(album, 0);
            tap(album.findViewById(R.id.btn_checking));
            tap(row(list, "NOR20240101-120300F.MP4"));
            tap(list.getRootView().findViewById(R.id.action_download));
            waitFor("download", () -> album.getString(R.string.download_succeed).equals(ShadowToast.getTextOfLatestToast()));
            File[] kept = new File(MediaConfig.getInstance().getVideoPath()).listFiles();
            assertEquals(1, kept.length);
            assertTrue(kept[0].getName(), kept[0].getName().endsWith("NOR20240101-120300F.MP4"));
            assertEquals(new File(run.card(), "Normal/NOR20240101-120300F.MP4").length(), kept[0].length());

            // The live screen's phone album now shows it.
            tap(play.findViewById(R.id.btn_local_gallery));
            MediaListActivity local = run.open(play, MediaListActivity.class);
            loaded(local, 0);
            assertEquals("NOR20240101-120300F.MP4 " + size(run, "Normal/NOR20240101-120300F.MP4"), rows(list(local, 0)).get(1));
        }
    }

    @Test
    public void deletesTheSelectedFilesOnTheCamera() throws Exception {
        try (HisiRun run = new HisiRun()) {
            MediaListActivity album = openAlbum(run);
            RecyclerView list = list(album, 0);
            tap(album.findViewById(R.id.btn_checking));
            tap(row(list, "NOR20240101-120000F.MP4"));
            tap(list.getRootView().findViewById(R.id.action_delete));
            confirm(ShadowDialog.getLatestDialog());
            waitFor("delete", () -> rows(list).size() == 3);
            assertEquals(1, run.count("deletefile.cgi?&-name=sd/Normal/NOR20240101-120000F.MP4"));
            assertFalse(new File(run.card(), "Normal/NOR20240101-120000F.MP4").exists());
            assertTrue(new File(run.card(), "Normal/NOR20240101-120300F.MP4").exists());
        }
    }

    // ---------------------------------------------------------------------------------------

    private static void loaded(MediaListActivity album, int group) {
        waitFor("group " + group, () -> rows(list(album, group)).size() > 1);
    }

    private static String size(HisiRun run, String path) {
        return MediaUtils.formatFileSize(new File(run.card(), path).length());
    }

    /** Every thumbnail in view shows a picture from the camera, not the (smaller) placeholder art. */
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
