package com.quarero.app.recorder;

import static com.quarero.app.testsupport.AppDriver.confirm;
import static com.quarero.app.testsupport.AppDriver.follow;
import static com.quarero.app.testsupport.AppDriver.home;
import static com.quarero.app.testsupport.AppDriver.live;
import static com.quarero.app.testsupport.AppDriver.start;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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

    @Test
    public void eachTabListsItsFilesWithThumbnailsAndSizes() throws Exception {
        StandinDashcam camera = start(StandinDashcam.Family.ALLWINNER);
        try {
            final MediaListActivity album = openAlbum(camera);
            waitFor("the normal videos", shows(album, 0, 3));
            RecyclerView normal = list(album, 0);
            assertEquals(Arrays.asList("20240101120300_F.ts", "20240101120000_F.ts", "20240101120000_R.ts"), names(normal));
            for (final String name : names(normal)) {
                // the camera's NAME_ths.jpg (Glide may hold it from an earlier run), not the placeholder or failure art
                waitFor("the thumbnail of " + name, new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        Drawable picture = ((ImageView) item(list(album, 0), name).findViewById(R.id.preview)).getDrawable();
                        return picture instanceof BitmapDrawable && shadowOf(picture).getCreatedFromResId() != R.drawable.default_pic
                                && shadowOf(picture).getCreatedFromResId() != R.drawable.default_pic_failed;
                    }
                });
            }
            View rear = item(normal, "20240101120000_R.ts");
            String size = ((TextView) rear.findViewById(R.id.size)).getText().toString();
            assertTrue(size, size.matches("[0-9.]+ ?[KMG]B?"));
            assertEquals(R.drawable.right_icon, shadowOf(((ImageView) rear.findViewById(R.id.camera_indicator)).getDrawable()).getCreatedFromResId());
            Screens.save(album, "allwinner-album-normal");

            tap(album, R.string.emergency_video);
            waitFor("the event videos", shows(album, 1, 1));
            assertEquals(Arrays.asList("20240101121000_F.ts"), names(list(album, 1)));
            tap(album, R.string.tab_photo);
            waitFor("the photos", shows(album, 2, 1));
            assertEquals(Arrays.asList("20240101123000_F.jpg"), names(list(album, 2)));
            Screens.save(album, "allwinner-album-photo");
        } finally {
            AppDriver.end(camera);
        }
    }

    @Test
    public void tappingAVideoPlaysItFromTheCamera() throws Exception {
        final List<ShadowMediaPlayer> players = AppDriver.players();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        StandinDashcam camera = start(StandinDashcam.Family.ALLWINNER);
        try {
            MediaListActivity album = openAlbum(camera);
            waitFor("the normal videos", shows(album, 0, 3));
            // the map page hands a file without a GPS track on to the plain player
            assertTrue(AppDriver.playEntry(album, item(list(album, 0), "20240101120300_F.ts")) instanceof PlayVideoActivity);
            final DataSource file = DataSource.toDataSource("http://192.168.10.1:8082/sdcard/normal/20240101120300_F.ts");
            waitFor("the player to open the camera's file", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    for (ShadowMediaPlayer player : new ArrayList<ShadowMediaPlayer>(players)) {
                        if (file.equals(player.getDataSource())) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        } finally {
            AppDriver.end(camera);
        }
    }

    @Test
    public void selectedVideosDownloadToThePhoneAndShowInTheLocalAlbum() throws Exception {
        StandinDashcam camera = start(StandinDashcam.Family.ALLWINNER);
        try {
            MediaListActivity album = openAlbum(camera);
            waitFor("the normal videos", shows(album, 0, 3));
            RecyclerView normal = list(album, 0);
            item(normal, "20240101120300_F.ts").performLongClick();
            waitFor("checking mode", shows(album, 0, 3));
            item(normal, "20240101120000_R.ts").performClick();
            ShadowLooper.idleMainLooper();
            View download = page(album, 0).findViewById(R.id.action_download);
            assertTrue("download enabled for the selection", download.isEnabled());
            download.performClick();
            final File videos = new File(MediaConfig.getInstance().getVideoPath());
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
            assertFalse(downloaded(videos, "20240101120000_F.ts", sizes));

            Activity home = home();
            tap(home, R.string.home_media);
            MediaListActivity local = follow(home, MediaListActivity.class);
            waitFor("the downloaded videos in the local album", shows(local, 0, 2));
            assertEquals(Arrays.asList("20240101120300_F.ts", "20240101120000_R.ts"), names(list(local, 0)));
            Screens.save(local, "allwinner-local-album");
        } finally {
            AppDriver.end(camera);
        }
    }

    @Test
    public void deleteRemovesTheFileFromTheCamera() throws Exception {
        StandinDashcam camera = start(StandinDashcam.Family.ALLWINNER);
        try {
            MediaListActivity album = openAlbum(camera);
            waitFor("the normal videos", shows(album, 0, 3));
            RecyclerView normal = list(album, 0);
            item(normal, "20240101120000_F.ts").performLongClick();
            ShadowLooper.idleMainLooper();
            page(album, 0).findViewById(R.id.action_delete).performClick();
            confirm();
            waitFor("the delete command", QzApp.saw(camera, "POST /api/setdeviceinfo/?custom=1&cmd=4003&str=/sdcard/normal/20240101120000_F.ts"));
            waitFor("the list to drop the file", shows(album, 0, 2));
            assertEquals(Arrays.asList("20240101120300_F.ts", "20240101120000_R.ts"), names(normal));
            List<String> left = new ArrayList<String>();
            for (MediaItem file : QzApp.files(0)) {
                left.add(file.name);
            }
            assertFalse(left.contains("20240101120000_F.ts"));
            assertEquals(2, left.size());
        } finally {
            AppDriver.end(camera);
        }
    }

    static MediaListActivity openAlbum(StandinDashcam camera) throws Exception {
        PlayActivity live = live(camera);
        tap(live.findViewById(R.id.btn_dr_gallery));
        return follow(live, MediaListActivity.class);
    }

    /** One tab group's page (each of this family's groups has a single tab, so one list). */
    static View page(MediaListActivity album, int group) {
        Fragment page = album.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + group);
        assertNotNull("tab group " + group, page);
        return page.getView();
    }

    static RecyclerView list(MediaListActivity album, int group) {
        return (RecyclerView) page(album, group).findViewById(R.id.recycleView);
    }

    /** The row of this file, as a finger finds it: after the list has laid out what it was told. */
    static View item(RecyclerView list, String name) {
        settle(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.file_name);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    /** A whole copy of the camera's file in the phone's video folder. */
    static boolean downloaded(File folder, String name, Map<String, Long> sizes) {
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().endsWith("_mkd_" + name) && f.length() == sizes.get(name)) {
                return true;
            }
        }
        return false;
    }

    /** A layout pass at the list's own size (its rows' positions are void after each data change until then). */
    static void settle(RecyclerView list) {
        int width = list.getWidth() > 0 ? list.getWidth() : 720;
        int height = list.getHeight() > 0 ? list.getHeight() : 1280;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + height);
    }

    /** File names the list shows, in order. */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.file_name);
            if (name != null && name.getText().length() > 0) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static Callable<Boolean> shows(final MediaListActivity album, final int group, final int files) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = list(album, group);
                settle(list);
                return names(list).size() == files;
            }
        };
    }
}
