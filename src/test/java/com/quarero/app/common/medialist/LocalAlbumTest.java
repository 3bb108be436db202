/*
 * Drives the album through the app's own screens on files written to the phone's album folders.
 * The tests open it from the home screen and check the day-grouped lists with sizes and
 * thumbnails, playing videos, viewing photos, selecting, deleting, time filtering, layout
 * switching and the pause-by-home signal. Started activities are only recorded, so each test
 * builds the next screen from the recorded intent and returns results with receiveResult. Clicks
 * and idle advance the main looper, so posted work has run before each check.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.aigestudio.wheelpicker.WheelPicker;

import com.quarero.app.common.DRActivity;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Cameras;
import com.quarero.app.testsupport.Media;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.helper.MediaUtils;

/**
 * The album on the phone's own files, opened as the home screen's Media button opens it: files
 * made under the album's folders, named as downloads are named ("<ms>_mkd_<name>").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalAlbumTest {
    /**
     * The album folders under the default root; set in setUp and created on demand by file.
     */
    private File videos;
    private File photos;

    @Before
    public void setUp() {
        // The app is reset first, then the whole root is deleted, so files left by an earlier test
        // never show in a list.
        AppDriver.freshApp();
        File root = new File(MediaConfig.getDefaultRootPath());
        Media.deleteTree(root);
        videos = new File(root, "videos");
        photos = new File(root, "photos");
    }

    /** Closes what a test opened: its receivers on the app-wide broadcast bus go with it. */
    @After
    public void tearDown() {
        AppDriver.closeScreens();
    }

    @Test
    public void opensOnThePhonesFilesGroupedByDayWithThumbnailsAndSizes() throws Exception {
        // Three videos over two days and one photo, so the lists must split both by day and by
        // tab.
        file(videos, "20240101120000", "NOR20240101-120000F.MP4");
        file(videos, "20240101120300", "NOR20240101-120300R.MP4");
        file(videos, "20240102090000", "SOS20240102-090000F.MP4");
        file(photos, "20240101123000", "PIC20240101-123000F.JPG");

        DRActivity home = start(DRActivity.class, null).get();
        // Permissions are not granted yet, so the Media button asks for them instead of opening
        // the album.
        click(AppDriver.byText(home.getWindow().getDecorView(), home.getString(R.string.home_media)));
        // The permission gate asks first; the album opens once the answer comes back.
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        Cameras.grantAll();
        // An array of zeros reports every permission as granted, since PERMISSION_GRANTED is 0.
        // The answer is passed in by hand because Robolectric does not call it back on its own.
        home.onRequestPermissionsResult(101, asked, new int[asked.length]);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaListActivity.class.getName(), intent.getComponent().getClassName());

        MediaListActivity album = start(MediaListActivity.class, intent).get();
        idle();
        assertEquals(album.getString(R.string.gallery_local), text(album.findViewById(R.id.tvMediaTitle)));
        // Days run newest first, and so do the files within a day. A heading row reads # date
        // weekday, and each video row shows its name, then its formatted size.
        assertEquals(List.of("# 2024-01-02 Tuesday", "SOS20240102-090000F.MP4 " + size("SOS20240102-090000F.MP4"),
                "# 2024-01-01 Monday", "NOR20240101-120300R.MP4 " + size("NOR20240101-120300R.MP4"),
                "NOR20240101-120000F.MP4 " + size("NOR20240101-120000F.MP4")), AppDriver.rows(AppDriver.albumList(album, 0)));
        // Each video shows a frame of itself once ffmpeg has grabbed it.
        final RecyclerView videoList = AppDriver.albumList(album, 0);
        // Frames arrive asynchronously, so the check is repeated until thumbnailsShown holds.
        AppDriver.waitTicking("the video frames", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.thumbnailsShown(videoList);
            }
        });
        Screens.save(album, "album-local-videos");

        // The photo tab's list is index 1 of albumList and the videos are index 0; photo rows show
        // no size.
        click(AppDriver.byText(album.findViewById(R.id.media_top_tab), album.getString(R.string.tab_photo)));
        assertEquals(List.of("# 2024-01-01 Monday", "PIC20240101-123000F.JPG"), AppDriver.rows(AppDriver.albumList(album, 1)));
        AppDriver.waitTicking("the photos", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.thumbnailsShown(AppDriver.albumList(album, 1));
            }
        });
        Screens.save(album, "album-local-photos");
    }

    @Test
    public void playsAVideoOnTheStandInPlayerWithTheFilesOptions() throws Exception {
        file(videos, "20240101120000", "NOR20240101-120000F.MP4");
        File played = file(videos, "20240101120300", "NOR20240101-120300F.MP4");
        // Recorded before the album opens, so every player the app makes is captured.
        final List<ShadowMediaPlayer> players = players();
        ActivityController<MediaListActivity> album = openAlbum();

        // A tap opens the map page first; handedOn follows it on to the plain player.
        click(AppDriver.row(AppDriver.albumList(album.get(), 0), "NOR20240101-120300F.MP4"));
        Intent intent = shadowOf(album.get()).getNextStartedActivity();
        PlayVideoActivity video = start(PlayVideoActivity.class, handedOn(intent)).get();
        idle();
        // The newest player is the one the app made for this file.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(played.getAbsolutePath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The file preset (DeviceManager.getPlayOptions) plays without sound.
        assertEquals(0f, player.getLeftVolume(), 0f);
        assertEquals("NOR20240101-120300F.MP4", text(video.findViewById(R.id.tv_title)));
        Screens.save(video, "album-play-video");

        video.onBackPressed();
        // Robolectric does not pass one activity's result to another, so the player's result is
        // given to the album by hand. The album then marks only the file just played.
        shadowOf(album.get()).receiveResult(intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        idle();
        assertEquals(View.VISIBLE, AppDriver.row(AppDriver.albumList(album.get(), 0), "NOR20240101-120300F.MP4").findViewById(R.id.last_played_mark).getVisibility());
        assertEquals(View.GONE, AppDriver.row(AppDriver.albumList(album.get(), 0), "NOR20240101-120000F.MP4").findViewById(R.id.last_played_mark).getVisibility());
    }

    @Test
    public void thePlayersNextAndPreviousStepThroughTheAlbumsList() throws Exception {
        File older = file(videos, "20240101120000", "NOR20240101-120000F.MP4");
        File middle = file(videos, "20240101120300", "NOR20240101-120300F.MP4");
        File newest = file(videos, "20240101120600", "NOR20240101-120600F.MP4");
        final List<ShadowMediaPlayer> players = players();
        ActivityController<MediaListActivity> album = openAlbum();

        click(AppDriver.row(AppDriver.albumList(album.get(), 0), "NOR20240101-120300F.MP4"));
        PlayVideoActivity video = start(PlayVideoActivity.class, handedOn(shadowOf(album.get()).getNextStartedActivity())).get();
        idle();
        // The list runs newest first; next goes to the older file, and previous wraps round.
        assertEquals(View.VISIBLE, video.findViewById(R.id.app_video_next).getVisibility());
        click(video.findViewById(R.id.app_video_next));
        assertPlaying(players, older);
        assertEquals("NOR20240101-120000F.MP4", text(video.findViewById(R.id.tv_title)));
        // Next from the oldest file wraps round to the newest.
        click(video.findViewById(R.id.app_video_next));
        assertPlaying(players, newest);
        // Previous from the newest wraps back to the oldest, and previous again returns to the
        // middle file.
        click(video.findViewById(R.id.app_video_previous));
        assertPlaying(players, older);
        click(video.findViewById(R.id.app_video_previous));
        assertPlaying(players, middle);
    }

    @Test
    public void viewsAPhoto() throws Exception {
        file(photos, "20240101123000", "PIC20240101-123000F.JPG");
        ActivityController<MediaListActivity> album = openAlbum();
        click(AppDriver.byText(album.get().findViewById(R.id.media_top_tab), album.get().getString(R.string.tab_photo)));

        click(AppDriver.row(AppDriver.albumList(album.get(), 1), "PIC20240101-123000F.JPG"));
        Intent intent = shadowOf(album.get()).getNextStartedActivity();
        // Photos open their viewer directly, with no map page in between.
        assertEquals(PlayPhotoActivity.class.getName(), intent.getComponent().getClassName());
        final PlayPhotoActivity photo = start(PlayPhotoActivity.class, intent).get();
        assertEquals("PIC20240101-123000F.JPG", text(photo.findViewById(R.id.tv_title)));
        // The picture loads after the screen opens, so the check waits until the image view has a
        // drawable.
        AppDriver.waitTicking("the photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) photo.findViewById(R.id.iv_photo)).getDrawable() != null;
            }
        });
        Screens.save(photo, "album-view-photo");

        photo.onBackPressed();
        shadowOf(album.get()).receiveResult(intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        idle();
        // The viewed photo gets the last-played mark, just as a played video does.
        assertEquals(View.VISIBLE, AppDriver.row(AppDriver.albumList(album.get(), 1), "PIC20240101-123000F.JPG").findViewById(R.id.last_played_mark).getVisibility());
    }

    @Test
    public void selectsOneSeveralAndAll() throws Exception {
        file(videos, "20240101120000", "NOR20240101-120000F.MP4");
        file(videos, "20240101120300", "NOR20240101-120300F.MP4");
        file(videos, "20240101120600", "NOR20240101-120600F.MP4");
        MediaListActivity album = openAlbum().get();
        RecyclerView list = AppDriver.albumList(album, 0);
        TextView selectAll = album.findViewById(R.id.btn_checking_all);

        // A long press starts selecting with that file; taps add more.
        assertTrue(AppDriver.row(list, "NOR20240101-120600F.MP4").performLongClick());
        idle();
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        click(AppDriver.row(list, "NOR20240101-120000F.MP4"));
        assertEquals(List.of("NOR20240101-120600F.MP4", "NOR20240101-120000F.MP4"), checked(list));
        // While selecting, the title is the tab's name with the count in parentheses, here 2.
        assertEquals(album.getString(R.string.tab_video) + "(2)", text(album.findViewById(R.id.tvMediaTitle)));
        Screens.save(album, "album-select");

        // Select all ticks all three and relabels itself unselect all; a second tap clears every
        // tick and restores the label.
        click(selectAll);
        assertEquals(3, checked(list).size());
        assertEquals(album.getString(R.string.media_list_unselect_all), text(selectAll));
        click(selectAll);
        assertEquals(0, checked(list).size());
        assertEquals(album.getString(R.string.media_list_select_all), text(selectAll));

        // Cancel hides the selection controls and brings back the album title.
        click(album.findViewById(R.id.btn_checking_cancel));
        assertEquals(View.GONE, selectAll.getVisibility());
        assertEquals(album.getString(R.string.gallery_local), text(album.findViewById(R.id.tvMediaTitle)));
    }

    @Test
    public void deletesTheSelectedFiles() throws Exception {
        File kept = file(videos, "20240101120000", "NOR20240101-120000F.MP4");
        File gone1 = file(videos, "20240101120300", "NOR20240101-120300F.MP4");
        File gone2 = file(videos, "20240102120000", "NOR20240102-120000F.MP4");
        MediaListActivity album = openAlbum().get();
        final RecyclerView list = AppDriver.albumList(album, 0);

        // Here selection starts from btn_checking instead of a long press; the taps then tick two
        // files on different days.
        click(album.findViewById(R.id.btn_checking));
        click(AppDriver.row(list, "NOR20240101-120300F.MP4"));
        click(AppDriver.row(list, "NOR20240102-120000F.MP4"));
        click(list.getRootView().findViewById(R.id.action_delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(album.getString(R.string.delete_download_files), text(confirm.findViewById(R.id.tvMsg)));
        click(confirm.findViewById(R.id.tvConfirm));
        // The delete finishes after the dialog closes, so the test waits until only the heading
        // and the kept file are left.
        AppDriver.waitTicking("the delete", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.rows(list).size() == 2;
            }
        });
        assertEquals(List.of("# 2024-01-01 Monday", "NOR20240101-120000F.MP4 " + size("NOR20240101-120000F.MP4")), AppDriver.rows(list));
        assertTrue(kept.exists());
        // The files are removed from disk too, not just from the list.
        assertFalse(gone1.exists() || gone2.exists());
        assertEquals(album.getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, album.findViewById(R.id.btn_checking_all).getVisibility());
    }

    @Test
    public void filtersByTime() throws Exception {
        file(videos, "20240101100000", "NOR20240101-100000F.MP4");
        file(videos, "20240101120000", "NOR20240101-120000F.MP4");
        file(videos, "20240101140000", "NOR20240101-140000F.MP4");
        file(videos, "20240102090000", "NOR20240102-090000F.MP4");
        MediaListActivity album = openAlbum().get();
        RecyclerView list = AppDriver.albumList(album, 0);

        click(list.getRootView().findViewById(R.id.media_filter));
        Intent intent = shadowOf(album).getNextStartedActivity();
        // The filter receives the local midnight of each day that has files, newest first, as
        // millisecond strings.
        assertEquals(List.of(String.valueOf(at("20240102000000")), String.valueOf(at("20240101000000"))),
                intent.getStringArrayListExtra("times"));
        TimeFilterActivity filter = start(TimeFilterActivity.class, intent).get();
        // These wheel positions set a range of 10:00 to 12:00 on 2024-01-01.
        turn(filter, R.id.day_start, 0);
        turn(filter, R.id.hour_start, 10);
        turn(filter, R.id.day_end, 0);
        turn(filter, R.id.hour_end, 12);
        turn(filter, R.id.min_end, 0);
        Screens.save(filter, "album-time-filter");
        click(AppDriver.byText(filter.getWindow().getDecorView(), filter.getString(R.string.confirm)));
        shadowOf(album).receiveResult(intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        idle();

        // Both ends are kept.
        assertEquals(List.of("# 2024-01-01 Monday", "NOR20240101-120000F.MP4 " + size("NOR20240101-120000F.MP4"),
                "NOR20240101-100000F.MP4 " + size("NOR20240101-100000F.MP4")), AppDriver.rows(list));
        // The bar shows the range as start-end in yyyy/MM/dd HH:mm.
        assertEquals("2024/01/01 10:00-2024/01/01 12:00", text(list.getRootView().findViewById(R.id.media_filter_text)));
        Screens.save(album, "album-filtered");

        // Closing the filter brings back all six rows: two headings and four files.
        click(list.getRootView().findViewById(R.id.media_filter_close));
        assertEquals(6, AppDriver.rows(list).size());
    }

    @Test
    public void aDeleteUnderATimeFilterKeepsToItsRange() throws Exception {
        file(videos, "20240101120000", "NOR20240101-120000F.MP4");
        file(videos, "20240102090000", "NOR20240102-090000F.MP4");
        file(videos, "20240102100000", "NOR20240102-100000F.MP4");
        MediaListActivity album = openAlbum().get();
        RecyclerView list = AppDriver.albumList(album, 0);
        // The filter opens on the latest day whole.
        click(list.getRootView().findViewById(R.id.media_filter));
        Intent intent = shadowOf(album).getNextStartedActivity();
        TimeFilterActivity filter = start(TimeFilterActivity.class, intent).get();
        // Confirming without turning a wheel applies the newest day, 2024-01-02, whole.
        click(AppDriver.byText(filter.getWindow().getDecorView(), filter.getString(R.string.confirm)));
        shadowOf(album).receiveResult(intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        idle();

        click(album.findViewById(R.id.btn_checking));
        click(AppDriver.row(list, "NOR20240102-100000F.MP4"));
        click(list.getRootView().findViewById(R.id.action_delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm));
        AppDriver.waitForToast(album.getString(R.string.delete_succeed));
        idle();
        // After the delete the list still keeps to that day: the 2024-01-01 file stays hidden and
        // only the other 2024-01-02 file remains.
        assertEquals(List.of("# 2024-01-02 Tuesday", "NOR20240102-090000F.MP4 " + size("NOR20240102-090000F.MP4")), AppDriver.rows(list));
    }

    @Test
    public void switchesBetweenGridAndList() throws Exception {
        file(videos, "20240101120000", "NOR20240101-120000F.MP4");
        file(photos, "20240101123000", "PIC20240101-123000F.JPG");
        MediaListActivity album = openAlbum().get();

        click(AppDriver.albumList(album, 0).getRootView().findViewById(R.id.media_list_layout));
        // Every tab turns to one-column rows without thumbnails, and the choice is kept.
        assertEquals(1, columns(AppDriver.albumList(album, 0)));
        assertEquals(null, AppDriver.albumList(album, 0).getChildAt(1).findViewById(R.id.preview));
        // The choice is stored as grid false in the layout preferences.
        assertFalse(album.getSharedPreferences("layout", 0).getBoolean("grid", true));
        click(AppDriver.byText(album.findViewById(R.id.media_top_tab), album.getString(R.string.tab_photo)));
        assertEquals(1, columns(AppDriver.albumList(album, 1)));
        assertEquals(null, AppDriver.albumList(album, 1).getChildAt(1).findViewById(R.id.preview));
        Screens.save(album, "album-list-layout");

        // Tapping the toggle again from the photo tab restores the grid on both tabs, with two
        // columns for videos and three for photos.
        click(AppDriver.albumList(album, 1).getRootView().findViewById(R.id.media_list_layout));
        assertEquals(2, columns(AppDriver.albumList(album, 0)));
        assertEquals(3, columns(AppDriver.albumList(album, 1)));
        assertTrue(AppDriver.albumList(album, 1).getChildAt(1).findViewById(R.id.preview) != null);
    }

    @Test
    public void homeTellsTheAppItLeftWhileItsOwnScreensDoNot() throws Exception {
        file(videos, "20240101120000", "NOR20240101-120000F.MP4");
        final List<Intent> heard = new ArrayList<>();
        // Counts every pause-by-home broadcast sent on the app's local bus.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.quarero.lib.dr.res.utils.ACTION_PAUSE_BY_HOME"));
        ActivityController<MediaListActivity> album = openAlbum();

        // Stopping the album while none of the app's screens takes its place counts as leaving, so
        // exactly one broadcast is sent.
        album.pause().stop();
        idle();
        assertEquals(1, heard.size());
        // With no dashcam that asks for it, the album stays and comes back as it was.
        assertFalse(album.get().isFinishing());
        album.restart().resume();
        idle();
        // Two rows, the heading and the file, show that the list came through the stop.
        assertEquals(2, AppDriver.rows(AppDriver.albumList(album.get(), 0)).size());

        // Once the album has started one of its own screens, stopping it sends nothing more.
        click(AppDriver.row(AppDriver.albumList(album.get(), 0), "NOR20240101-120000F.MP4"));
        album.pause().stop();
        idle();
        assertEquals(1, heard.size());
    }

    // ---------------------------------------------------------------------------------------

    /** A real video or photo under dir, named as the album names downloads. */
    private static File file(File dir, String time, String name) throws IOException {
        // The lower-cased extension picks the template, so .MP4 and .JPG names share the .mp4 and
        // .jpg templates.
        String ext = name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT);
        File template = new File("target/media-templates/album" + ext);
        // Each template is made once and then reused by later tests, since it stays under target.
        if (!template.isFile()) {
            Media.make(template, null);
        }
        // The file name is the time in milliseconds, then _mkd_, then the given name;
        // NOR20240101-120000F.MP4 at 20240101120000 becomes <ms>_mkd_NOR20240101-120000F.MP4.
        File f = new File(dir, at(time) + "_mkd_" + name);
        f.getParentFile().mkdirs();
        Files.copy(template.toPath(), f.toPath());
        if (!ext.equals(".jpg")) {
            // Videos are registered with Robolectric's MediaPlayer shadow as 2000 ms long with no
            // preparation delay, so a player given this path can prepare and start.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        return f;
    }

    private static long at(String time) {
        // Parses the 14-digit time in the JVM's default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time, new ParsePosition(0)).getTime();
    }

    private String size(String name) {
        // Finds the file by its _mkd_ suffix in either folder and formats its length as the rows
        // do; a name that is not found fails the test.
        for (File dir : new File[] {videos, photos}) {
            for (File f : dir.listFiles()) {
                if (f.getName().endsWith("_mkd_" + name)) {
                    return MediaUtils.formatFileSize(f.length());
                }
            }
        }
        throw new AssertionError(name);
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so it is on screen.
        return AppDriver.build(type, intent).setup();
    }

    /** The album as the home screen's Media button opens it, the phone's permissions granted. */
    private static ActivityController<MediaListActivity> openAlbum() {
        // Granting before the tap lets the Media button open the album straight away, without a
        // permission request.
        Cameras.grantAll();
        DRActivity home = start(DRActivity.class, null).get();
        click(AppDriver.byText(home.getWindow().getDecorView(), home.getString(R.string.home_media)));
        ActivityController<MediaListActivity> album = start(MediaListActivity.class, shadowOf(home).getNextStartedActivity());
        idle();
        return album;
    }

    /**
     * The album opens a video on the map page, which, with no GPS track for it, hands it on to the
     * plain player and closes; the player's result goes back to the album.
     */
    private static Intent handedOn(Intent mapPage) {
        assertEquals(PlayVideoWithMapActivity.class.getName(), mapPage.getComponent().getClassName());
        // Only create runs; the page has already finished by then, as the next line checks.
        PlayVideoWithMapActivity map = Robolectric.buildActivity(PlayVideoWithMapActivity.class, mapPage).create().get();
        assertTrue(map.isFinishing());
        Intent player = shadowOf(map).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), player.getComponent().getClassName());
        return player;
    }

    /** The stand-in's Android players, as the app makes them. */
    private static List<ShadowMediaPlayer> players() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Replaces any listener set earlier. Players are appended in creation order, so the last
        // one is the newest.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                // A new player starts at full volume; only the "no audio" option turns it down.
                player.setVolume(1f, 1f);
                players.add(shadow);
            }
        });
        return players;
    }

    private static void assertPlaying(List<ShadowMediaPlayer> players, File file) {
        // The last player made must be playing the given file.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /** Turns a wheel of the time filter to a position, as a scroll that ends there does. */
    private static void turn(TimeFilterActivity filter, int wheel, int position) {
        ((WheelPicker) filter.findViewById(wheel)).setSelectedItemPosition(position, true);
    }

    private static void idle() {
        // Runs half a second of main-looper time in five 100 ms steps, so work posted by earlier
        // steps also gets to run.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A click as a user makes it, a while after the one before: the home screen ignores a second
     * tap within half a second (by the real clock, so the guard is waited for in AppDriver.tap).
     */
    private static void click(View view) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppDriver.tap(view);
        idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int columns(RecyclerView list) {
        // The staggered grid's span count: 1 in list layout, 2 or 3 in grid.
        return ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    /** The names of the ticked rows, in list order. */
    private static List<String> checked(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only rows laid out as children are seen, so a file scrolled out of view is not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.checkbox);
            // A hidden box, as outside selection, counts as unticked.
            if (box != null && box.getVisibility() == View.VISIBLE && box.isChecked()) {
                names.add(text(list.getChildAt(i).findViewById(R.id.file_name)));
            }
        }
        return names;
    }
}
