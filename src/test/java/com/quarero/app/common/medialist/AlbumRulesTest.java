/*
 * Covers three album rules without a device: how MediaItem.fromLocal reads a downloaded file's
 * name, how MediaDataAccess.loadPages joins the front and rear camera halves of a page, and what
 * TimeFilterActivity returns or refuses. The paging test puts a DeviceSettingsEditor stub into the
 * static DeviceManager listener and records each request. The Page callback turns the callbacks it
 * gets into event strings that are compared whole.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.aigestudio.wheelpicker.WheelPicker;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.MainThreadCallback;
import com.quarero.app.common.medialist.callback.MediaDataAccess;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.mkd.R;

import java.io.File;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the album rests on: names of the phone's files, paged loading, the time filter's bounds. */
@RunWith(RobolectricTestRunner.class)
public class AlbumRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aLocalFileNameGivesTimeNameAndCamera() throws Exception {
        // A <ms>_mkd_<name> file takes its time from the prefix and its name from after _mkd_.
        // This name, ending in F, maps to camId 8, the url doubles as the thumbnail, and the three
        // bytes touch writes show as 3B.
        MediaItem front = MediaItem.fromLocal(touch("1704103200000_mkd_NOR20240101-100000F.MP4"));
        assertEquals(1704103200000L, front.time);
        assertEquals("NOR20240101-100000F.MP4", front.name);
        assertEquals(8, front.camId);
        assertEquals(front.url, front.thumbnail);
        assertEquals("3B", front.sizeStr);

        // A # also separates the time from the name; this name, ending in R, maps to camId 6.
        MediaItem rear = MediaItem.fromLocal(touch("1704103200000#2024_0101_100000_001R.MP4"));
        assertEquals(1704103200000L, rear.time);
        assertEquals("2024_0101_100000_001R.MP4", rear.name);
        assertEquals(6, rear.camId);

        // A name the app did not give keeps its whole name and has no time.
        MediaItem plain = MediaItem.fromLocal(touch("clipF.mp4"));
        assertEquals(0, plain.time);
        assertEquals("clipF.mp4", plain.name);
        // A prefix that is not a number gives time 0, even with _mkd_ in the name.
        assertEquals(0, MediaItem.fromLocal(touch("yesterday_mkd_x.mp4")).time);
    }

    @Test
    public void aPageIsTheFrontCamerasThenTheRearsAndAFailedHalfKeepsTheOther() {
        // Each request is recorded as type/camera/from/count; fails is indexed by camera, 0 or 1.
        final List<String> asked = new ArrayList<>();
        final boolean[] fails = new boolean[2];
        DeviceManager.setListener(new DeviceManager.DeviceSettingsEditor() {
            @Override
            public void loadMediaList(int type, int camera, int from, int count, MainThreadCallback callback) {
                asked.add(type + "/" + camera + "/" + from + "/" + count);
                // The stub calls finish before the result and start after it, which Page records
                // as begin and end.
                callback.dispatchFinish();
                if (fails[camera]) {
                    callback.dispatchError("camera " + camera);
                } else {
                    callback.dispatchLoaded(new ArrayList<>(Arrays.asList(item(camera == 0 ? 8 : 6))));
                }
                callback.dispatchStart();
            }
        });
        MediaDataAccess album = MediaDataAccess.getInstance();

        // Each half starts after the items of its camera already held.
        Page page = new Page();
        // The arguments trace as type 1, front offset 5, rear offset 3 and count 16. The front
        // half asks camera 0 from 5 and the rear half asks camera 1 from 3, each for 16. The two
        // answers reach the list as one begin, one list with the front item first, and one end.
        album.loadPages(1, 5, 3, 16, page);
        assertEquals(Arrays.asList("1/0/5/16", "1/1/3/16"), asked);
        assertEquals(Arrays.asList("begin", "loaded 8,6", "end"), page.events);

        // When the rear half fails, its error is dropped and the front item still comes through.
        fails[1] = true;
        page = new Page();
        album.loadPages(1, 0, 0, 16, page);
        assertEquals(Arrays.asList("begin", "loaded 8", "end"), page.events);

        // When both halves fail, a single error comes through, and it carries the rear camera's
        // message.
        fails[0] = true;
        page = new Page();
        album.loadPages(1, 0, 0, 16, page);
        assertEquals(Arrays.asList("begin", "error camera 1", "end"), page.events);
        DeviceManager.setListener(null);
    }

    @Test
    public void theTimeFilterOffersTheLatestDayWholeAndRefusesAStartAfterTheEnd() {
        // The days come newest first, as millisecond strings of local midnights.
        ArrayList<String> days = new ArrayList<>(Arrays.asList(String.valueOf(at("202401020000")), String.valueOf(at("202401010000"))));
        Intent intent = new Intent().putStringArrayListExtra("times", days);

        TimeFilterActivity filter = Robolectric.buildActivity(TimeFilterActivity.class, intent).setup().get();
        // With no range in the intent, confirming returns the newest day from 00:00 to 23:59.
        filter.clickFilter(null);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals(at("202401020000"), shadowOf(filter).getResultIntent().getLongExtra("start", -1));
        assertEquals(at("202401022359"), shadowOf(filter).getResultIntent().getLongExtra("end", -1));

        // A range already set comes back on the wheels; a start moved past the end is refused.
        intent.putExtra("start", at("202401011000")).putExtra("end", at("202401011000"));
        filter = Robolectric.buildActivity(TimeFilterActivity.class, intent).setup().get();
        ((WheelPicker) filter.findViewById(R.id.hour_start)).setSelectedItemPosition(11, true);
        filter.clickFilter(null);
        assertFalse(filter.isFinishing());
        assertEquals(filter.getString(R.string.start_lt_end_note), ShadowToast.getTextOfLatestToast());
        ((WheelPicker) filter.findViewById(R.id.hour_start)).setSelectedItemPosition(10, true);
        filter.clickFilter(null);
        assertTrue(filter.isFinishing());
        assertEquals(at("202401011000"), shadowOf(filter).getResultIntent().getLongExtra("start", -1));
        assertEquals(at("202401011000"), shadowOf(filter).getResultIntent().getLongExtra("end", -1));
    }

    private File touch(String name) throws Exception {
        File f = new File(folder.getRoot(), name);
        Files.write(f.toPath(), "abc".getBytes());
        return f;
    }

    private static long at(String time) {
        // Parses to the minute in the JVM's default time zone.
        return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).parse(time, new ParsePosition(0)).getTime();
    }

    private static MediaItem item(int camId) {
        MediaItem item = new MediaItem();
        item.camId = camId;
        return item;
    }

    /** What the list hears of a paged load, in the album's reading: finish begins, start ends. */
    private static class Page extends MainThreadCallback {
        final List<String> events = new ArrayList<>();

        Page() {
            super(null);
        }

        @Override
        public void onFinish() {
            events.add("begin");
        }

        @Override
        public void onLoaded(List<MediaItem> items) {
            StringBuilder cams = new StringBuilder();
            for (MediaItem item : items) {
                cams.append(cams.length() > 0 ? "," : "").append(item.camId);
            }
            events.add("loaded " + cams);
        }

        @Override
        public void onError(String msg) {
            events.add("error " + msg);
        }

        @Override
        public void onStart() {
            events.add("end");
        }
    }
}
