package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.popup.PoiItem;
import com.quarero.app.testsupport.Cameras;
import com.quarero.app.testsupport.Media;
import com.quarero.mkd.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's album for the playback tests: real videos kept where the app keeps its downloads
 * (<root>/dr/videos/<time>_mkd_<name>), opened as a user opens them, and the waits and clicks that
 * the screens need under Robolectric.
 */
final class PlaybackScreens {
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private PlaybackScreens() {
    }

    /** Before a test: the album's folder holds no files of earlier tests. */
    static void emptyAlbum() {
        Media.deleteTree(new File(MediaConfig.getDefaultRootPath()));
    }

    /**
     * After a test: closes the screens it opened, so that their receivers on the app-wide
     * LocalBroadcastManager and their Glide requests go with them.
     */
    static void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).destroy();
        }
        screens.clear();
        Glide.tearDown();
    }

    static <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        return controller;
    }

    /** A 2-second video in the album's folder, known to Robolectric's media player and retriever. */
    static File video(String name, String time) throws IOException {
        long millis;
        try {
            millis = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            throw new IOException(e);
        }
        File file = Media.make(new File(MediaConfig.getDefaultRootPath() + "videos/" + millis + "_mkd_" + name), time);
        playable(file.getAbsolutePath());
        return file;
    }

    /** Robolectric's media classes play nothing themselves: each source gets the 2 s it holds. */
    static void playable(String path) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
    }

    /** The album as the home screen opens it (phone files), once its video list has loaded. */
    static MediaListActivity open() {
        Cameras.grantAll();
        MediaListActivity album = build(MediaListActivity.class, null).setup().get();
        waitFor(() -> videoList(album).getChildCount() > 1);
        return album;
    }

    static RecyclerView videoList(Activity album) {
        List<View> lists = new ArrayList<>();
        collect(album.getWindow().getDecorView(), RecyclerView.class, lists);
        return (RecyclerView) lists.get(0);
    }

    /**
     * Taps the album's entry of the file. The album opens the map page, which hands a video
     * without a GPS track on to the plain player: returns the screen that stays.
     */
    static Activity play(Activity album, File file) {
        RecyclerView list = videoList(album);
        String name = file.getName().substring(file.getName().indexOf("_mkd_") + 5);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, name)) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(album).getNextStartedActivity();
                assertEquals(PlayVideoWithMapActivity.class.getName(), next.getComponent().getClassName());
                ActivityController<PlayVideoWithMapActivity> map = build(PlayVideoWithMapActivity.class, next).create();
                if (map.get().isFinishing()) {
                    return follow(map.get(), PlayVideoActivity.class);
                }
                map.start().postCreate(null).resume().visible();
                ShadowLooper.idleMainLooper();
                return map.get();
            }
        }
        throw new AssertionError("no entry " + name);
    }

    /** Builds the screen that the given one started last, which must be of the expected class. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T screen = build(expected, next).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Opens the page's "more" menu and taps the row with that label. */
    static void menu(Activity page, int label) {
        click(page.getWindow().getDecorView(), page.getString(R.string.more));
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.popup_list);
        String text = page.getString(label);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (text.equals(((PoiItem) rows.getAdapter().getItem(i)).getText())) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu row " + text);
    }

    /** Taps the confirm button of the dialog on top. */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void click(View root, String text) {
        List<View> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (View v : views) {
            if (text.contentEquals(((TextView) v).getText()) && v.isShown()) {
                v.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("nothing reads " + text);
    }

    /**
     * Robolectric draws no hardware layers, so a TextureView never gets its surface: the test
     * hands the player's picture view the surface a device's renderer would.
     */
    static void giveSurface(View videoView) {
        TextureView picture = (TextureView) ((ViewGroup) videoView).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        picture.setSurfaceTexture(texture);
        picture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, picture.getWidth(), picture.getHeight());
    }

    /** Runs what is due on the main looper until the condition holds, for at most 20 s. */
    static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 400; i++) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    /** The one ffmpeg run whose arguments name the text, e.g. "[-i, /a.MOV, ...]". */
    static String ffmpegRun(String text) {
        String found = null;
        for (String run : ffmpegRuns()) {
            if (run.contains(text)) {
                assertNull("two runs name " + text, found);
                found = run;
            }
        }
        assertNotNull("no run names " + text, found);
        return found;
    }

    /** The argument lists that were handed to ffmpeg, in order. */
    static List<String> ffmpegRuns() {
        List<String> runs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mobile-ffmpeg")) {
            if (item.msg.startsWith("Executing ")) {
                runs.add("[" + item.msg.substring(item.msg.indexOf("ffmpeg, ") + 8));
            }
        }
        return runs;
    }

    /** The one snapshot the phone's album holds: a PNG at DCIM/MKD/Images/MKD_yyyyMMddHHmmss.png. */
    static File snapshot() throws IOException {
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MKD/Images").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName(), shots[0].getName().matches("MKD_\\d{14}\\.png"));
        byte[] head = Arrays.copyOf(Files.readAllBytes(shots[0].toPath()), 4);
        assertEquals("\u0089PNG", new String(head, StandardCharsets.ISO_8859_1));
        return shots[0];
    }

    /** An MP4 (ISO media) file starts with its "ftyp" box. */
    static boolean isMp4(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp");
    }

    /** The media scanner was asked to index the file. */
    static void scanned(File file) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && Uri.fromFile(file).equals(intent.getData())) {
                return;
            }
        }
        fail("not scanned: " + file);
    }

    static boolean hasText(View root, String text) {
        List<View> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (View v : views) {
            if (((TextView) v).getText().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), type, out);
            }
        }
    }
}
