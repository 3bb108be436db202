/*
 * Shared static helpers for the playback tests, used in a set order. emptyAlbum resets the app,
 * video writes a file under the download folder and registers its length, and open waits for the
 * album list. play taps the entry and returns the screen that stays, and menu picks a row from the
 * "more" popup. The later helpers read back what the screens left: the ffmpeg argument lists from
 * the log, the one snapshot PNG, a file's MP4 header and the media scanner broadcasts.
 */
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
import android.net.Uri;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.popup.PoiItem;
import com.quarero.app.testsupport.AppDriver;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The phone's album for the playback tests: real videos kept where the app keeps its downloads
 * (<root>/dr/videos/<time>_mkd_<name>), opened as a user opens them, the players' menu and picture
 * surface, and what the screens leave behind (ffmpeg runs, snapshots, scanned files).
 */
final class PlaybackScreens {
    private PlaybackScreens() {
    }

    /** Before a test: a fresh app whose album's folder holds no files of earlier tests. */
    static void emptyAlbum() {
        AppDriver.freshApp();
        AppDriver.emptyPhoneAlbum();
    }

    /** A 2-second video in the album's folder, known to Robolectric's media player and retriever. */
    static File video(String name, String time) throws IOException {
        long millis;
        try {
            // The time is parsed in the default time zone, so the millis prefix of the file name
            // depends on that zone; the part after "_mkd_" does not.
            millis = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            // A malformed time becomes an IOException, which the callers already declare.
            throw new IOException(e);
        }
        File file = Media.make(new File(MediaConfig.getDefaultRootPath() + "videos/" + millis + "_mkd_" + name), time);
        // Two seconds is the length the players and their end-time labels see for this file.
        AppDriver.playable(file.getAbsolutePath(), 2000);
        return file;
    }

    /** The album as the home screen opens it (phone files), once its video list has loaded. */
    static MediaListActivity open() {
        Cameras.grantAll();
        MediaListActivity album = AppDriver.open(MediaListActivity.class, null);
        // The list counts as loaded only once it holds more than one row.
        AppDriver.waitFor("the album's videos", () -> videoList(album).getChildCount() > 1);
        return album;
    }

    static RecyclerView videoList(Activity album) {
        // The first RecyclerView found under the window is taken as the video list.
        return (RecyclerView) AppDriver.collect(album.getWindow().getDecorView(), RecyclerView.class).get(0);
    }

    /**
     * Taps the album's entry of the file. The album opens the map page, which hands a video
     * without a GPS track on to the plain player: returns the screen that stays.
     */
    static Activity play(Activity album, File file) {
        RecyclerView list = videoList(album);
        // Drops everything up to and including "_mkd_" (five characters) to get the name the list
        // shows, so "123_mkd_A.MP4" gives "A.MP4".
        String name = file.getName().substring(file.getName().indexOf("_mkd_") + 5);
        // Only rows laid out on screen are children, so an entry scrolled out of view is not found
        // and the AssertionError below is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppDriver.hasText(row, name)) {
                return AppDriver.playEntry(album, row);
            }
        }
        throw new AssertionError("no entry " + name);
    }

    /** Opens the page's "more" menu and taps the row with that label. */
    static void menu(Activity page, int label) {
        AppDriver.tap(page, R.string.more);
        // The popup is the latest dialog, and its rows are PoiItem objects matched by their text,
        // not by position.
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.popup_list);
        String text = page.getString(label);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (text.equals(((PoiItem) rows.getAdapter().getItem(i)).getText())) {
                // The click goes through performItemClick with the adapter's own row view and id.
                // The main looper is then idled so the row's action runs before the caller
                // continues.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu row " + text);
    }

    /**
     * Robolectric draws no hardware layers, so a TextureView never gets its surface: the test
     * hands the player's picture view the surface a device's renderer would.
     */
    static void giveSurface(View videoView) {
        // The picture view must be the first child of the video view and a TextureView, or the
        // cast fails.
        TextureView picture = (TextureView) ((ViewGroup) videoView).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        picture.setSurfaceTexture(texture);
        // The listener is called by hand with the view's current size, as a device's renderer
        // would call it once the surface exists.
        picture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, picture.getWidth(), picture.getHeight());
    }

    /** The one ffmpeg run whose arguments name the text, e.g. "[-i, /a.MOV, ...]". */
    static String ffmpegRun(String text) {
        String found = null;
        for (String run : ffmpegRuns()) {
            if (run.contains(text)) {
                // A second match fails here and no match fails below, so the text must pick out
                // exactly one run.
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
                // Keeps what follows the first "ffmpeg, " (eight characters) and reopens the
                // bracket, so the program name is dropped and a run reads like "[-i, /a.MOV,
                // ...]".
                runs.add("[" + item.msg.substring(item.msg.indexOf("ffmpeg, ") + 8));
            }
        }
        return runs;
    }

    /** The one snapshot the phone's album holds: a PNG at DCIM/MKD/Images/MKD_yyyyMMddHHmmss.png. */
    static File snapshot() throws IOException {
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MKD/Images").listFiles();
        // Exactly one file must be there, and its name must hold a 14-digit time stamp.
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName(), shots[0].getName().matches("MKD_\\d{14}\\.png"));
        // Only the first four bytes are compared, and copyOf pads a shorter file with zeros, so
        // such a file fails the check rather than throwing.
        byte[] head = Arrays.copyOf(Files.readAllBytes(shots[0].toPath()), 4);
        assertEquals("\u0089PNG", new String(head, StandardCharsets.ISO_8859_1));
        return shots[0];
    }

    /** An MP4 (ISO media) file starts with its "ftyp" box. */
    static boolean isMp4(File file) throws IOException {
        // Bytes 4 to 7 must read "ftyp", because the first four hold the box size. A file shorter
        // than eight bytes throws instead of returning false.
        return new String(Files.readAllBytes(file.toPath()), 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp");
    }

    /** The media scanner was asked to index the file. */
    static void scanned(File file) {
        // Searches every broadcast the application sent for one with both the scan action and the
        // file's URI; the first match returns.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && Uri.fromFile(file).equals(intent.getData())) {
                return;
            }
        }
        fail("not scanned: " + file);
    }
}
