/*
 * Checks, without the live screen, the parsing and lookup rules this camera family's jobs depend
 * on. FileListResponse turns the camera's XML directory listing into FileEntry objects, and
 * CameraMenuProperties reads its status-then-key=value menu reply. SettingsLoader supplies the
 * value ids and labels for the settings rows, and MediaPage loads one album page from a simulated
 * camera. setUp installs a fresh DrCallbackImpl as DeviceManager's static listener before each
 * test, and tearDown clears it and stops any camera, so neither leaks into the next test. Only the
 * paging test starts a camera; the others parse literal strings.
 */
package com.quarero.app.mstar_sjd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarero.app.common.http.model.FileEntry;
import com.quarero.app.common.http.model.FileListResponse;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.setting.config.SettingsLoader;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.dashcam.camera.model.CameraMenuProperties;
import com.quarero.app.dashcam.plugin.DrCallbackImpl;
import com.quarero.app.testsupport.Cameras;
import com.quarero.app.testsupport.MediaPage;
import com.quarero.mkd.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.helper.ValueLabels;
import standin.dashcam.StandinDashcam;

/** The rules the Mstar jobs rest on: its file list and menu replies, its settings values and labels, its pages. */
@RunWith(RobolectricTestRunner.class)
public class MstarRulesTest {
    /**
     * Only the paging test assigns this; the other tests leave it null, which is why tearDown
     * checks before stopping it.
     */
    private StandinDashcam camera;

    @Before
    public void setUp() {
        // The listener is static state on DeviceManager, so it is set up fresh here and set back
        // to null in tearDown.
        DeviceManager.setListener(new DrCallbackImpl());
    }

    @After
    public void tearDown() {
        DeviceManager.setListener(null);
        if (camera != null) {
            camera.stop();
        }
    }

    @Test
    public void fileListEntriesPointAtTheCameraAndMoviesAtTheirThumbnails() {
        FileListResponse list = new FileListResponse();
        // Four file elements are given, but the last has no format element and is dropped, so
        // three entries remain even though amount says 4.
        list.parse("<?xml version=\"1.0\"?><DCIM>"
                + "<file><name>/SD/Normal/F/FILE240101-120000F.MOV</name><format time=\"60.7\">mov</format><size>1048576</size>"
                + "<time>2024-01-01 12:00:00</time></file>"
                + "<file><name>/SD/Photo/F/IMG240101-123000F.JPG</name><format>jpeg</format><size>x</size><time>2024-01-01 12:30:00</time></file>"
                + "<file><name>/SD/Normal/F/FILE240101-120300F.TS</name><format>ts</format><size>10</size><time>2024-01-01 12:03:00</time></file>"
                + "<file><name>/SD/Normal/F/NOFORMAT.MOV</name><size>10</size></file>"
                + "<amount>4</amount></DCIM>");
        assertTrue(list.isSuccess());
        assertEquals(3, list.files.size());

        FileEntry movie = list.files.get(0);
        assertEquals("FILE240101-120000F.MOV", movie.name);
        assertEquals("/SD/Normal/F/FILE240101-120000F.MOV", movie.remotePath);
        assertEquals("http://192.72.1.1/SD/Normal/F/FILE240101-120000F.MOV", movie.url);
        // For a movie, the thumbnail path replaces the leading /SD with /thumb: /SD/Normal/F/X.MOV
        // gives /thumb/Normal/F/X.MOV on the same host.
        assertEquals("http://192.72.1.1/thumb/Normal/F/FILE240101-120000F.MOV", movie.thumbnail);
        // The format element's time attribute of 60.7 becomes 60, so the fraction is cut off, not
        // rounded.
        assertEquals(60, movie.duration);
        MediaItem item = movie.toMediaItem();
        // The size of 1048576 bytes is 1024 times 1024, shown as 1M.
        assertEquals("1M", item.sizeStr);
        // The calendar month is zero-based, so 0 here is the first month; the item's time is the
        // listing's time string read in the default time zone.
        assertEquals(new java.util.GregorianCalendar(2024, 0, 1, 12, 0, 0).getTimeInMillis(), item.time);

        FileEntry photo = list.files.get(1);
        // A photo uses its own url as the thumbnail. Its size text "x" is not a number and gives
        // 0, and with no time attribute its duration is -1.
        assertEquals(photo.url, photo.thumbnail);
        assertEquals(0, photo.size);
        assertEquals(-1, photo.duration);
        // The third entry, a .TS movie, gets no thumbnail, unlike the .MOV movie.
        assertNull(list.files.get(2).thumbnail);
    }

    @Test
    public void menuRepliesGiveTheRowsTheVersionTagAndTheCardAndCameraFlags() {
        CameraMenuProperties menu = new CameraMenuProperties();
        // The reply starts with a status line of 0 and an OK line, followed by key=value rows; a
        // row the parser does not use, such as vParkingMonitor's sibling keys, is only read when
        // named.
        menu.parse("0\nOK\nCamera.Menu.v3_Sound_record=OF\nCamera.Menu.SoundIndicator=ON\nCamera.Menu.vParkingMonitor=OFF\n"
                + "Camera.Menu.vParkingTimelapse=ON\nCamera.Menu.v8_Version=AI8X_8830|0|1\n");
        assertTrue(menu.isSuccess());
        // The camera shortens OFF to OF.
        assertEquals("OFF", menu.soundRecord);
        assertEquals("ON", menu.soundIndicator);
        assertEquals("OFF", menu.parkingMonitor);
        assertEquals("ON", menu.parkingTimelapse);
        assertEquals("AI8X_8830|0|1", menu.version);
        // The tag is the text between the first '_' and the first '|': AI8X_8830|0|1 gives 8830.
        assertEquals("8830", menu.versionTag);
        // Flag 1: the card is ready; flag 2: a second camera to switch to.
        assertFalse(menu.sdCardReady);
        assertTrue(menu.cameraSwitchSupported);

        CameraMenuProperties plain = new CameraMenuProperties();
        // With no '|' fields, the tag is everything after '_', and the flags fall back to card
        // ready and no camera switch.
        plain.parse("0\nCamera.Menu.v3_Sound_record=ON\nCamera.Menu.SoundIndicator=OFF\nCamera.Menu.v8_Version=AI8X_8830\n");
        assertEquals("AI8X_8830", plain.versionTag);
        assertTrue(plain.sdCardReady);
        assertFalse(plain.cameraSwitchSupported);
    }

    @Test
    public void aMenuReplyWithoutTheSoundIndicatorOrTheVersionKeepsTheOtherRowsAndTheFlagDefaults() {
        CameraMenuProperties menu = new CameraMenuProperties();
        // Keys missing from the reply stay null, the rows that are present still parse, and
        // sdCardReady keeps its default of true.
        menu.parse("0\nOK\nCamera.Menu.v3_Sound_record=OF\nCamera.Menu.vParkingMonitor=ON\n");
        assertEquals("OFF", menu.soundRecord);
        assertNull(menu.soundIndicator);
        assertEquals("ON", menu.parkingMonitor);
        assertNull(menu.versionTag);
        assertTrue(menu.sdCardReady);
    }

    @Test
    public void eachSettingsRowOffersTheValuesTheCameraTakesWithTheirLabels() {
        // The config is loaded from the application context, so this test needs no activity.
        SettingsLoader config = SettingsLoader.load(RuntimeEnvironment.getApplication());
        String on = RuntimeEnvironment.getApplication().getString(R.string.open);
        String off = RuntimeEnvironment.getApplication().getString(R.string.shut);
        for (String key : new String[] {"parking_monitor", "timelapse_power_off", "volume", "sound_indicator"}) {
            // Each of the four keys lists its ids as OFF then ON, in that order. The labels append
            // the app's shut and open strings in parentheses, giving for example "OFF (" + shut +
            // ")".
            assertEquals(key, List.of("OFF", "ON"), config.listIds(key));
            assertEquals(key, List.of("OFF (" + off + ")", "ON (" + on + ")"), ValueLabels.appendLabels(config.listTexts(key)));
        }
        // A value is matched in any case; one the list lacks is shown as the camera gives it.
        assertEquals("ON", config.findText("volume", "on"));
        assertNull(config.findText("volume", "MID"));
        assertEquals("MID", ValueLabels.appendLabel("MID"));
    }

    @Test
    public void aPageAsksOneCameraForSixteenFilesFromAnOffsetAndTagsThemWithThatCamera() throws Exception {
        camera = Cameras.start(StandinDashcam.Family.MSTAR, null);
        MediaPage page = new MediaPage();
        DeviceManager.DeviceSettingsEditor plugin = DeviceManager.getInstance();
        // The page size of 16 is what shows up as count=16 in every directory request below.
        assertEquals(16, plugin.getPageSize());

        // The arguments (0, 0, 1, 16) produce action dir, property Normal and from=1. The third
        // argument therefore becomes the from offset, the first selects the Normal folder and the
        // second selects the camera.
        page.load(0, 0, 1, plugin.getPageSize());
        // The album's spinner shows first and goes last, once the items are in.
        assertEquals(List.of("loading", "loaded 1", "done"), page.events);
        assertEquals("FILE240101-120000F.MOV", page.items.get(0).name);
        // Items are tagged with the camera the page asked for: camera index 0 gives camId 8 here,
        // and index 1 gives 6.
        assertEquals(8, page.items.get(0).camId);
        assertTrue(camera.requests().contains("192.72.1.1:80 GET /cgi-bin/Config.cgi?&action=dir&property=Normal&format=all&count=16&from=1"));

        // Changing the second argument to 1 switches the action from dir to reardir and returns
        // the rear file, R.MOV, with from=0.
        page.load(0, 1, 0, 16);
        assertEquals("FILE240101-120000R.MOV", page.items.get(0).name);
        assertEquals(6, page.items.get(0).camId);
        assertTrue(camera.requests().contains("192.72.1.1:80 GET /cgi-bin/Config.cgi?&action=reardir&property=Normal&format=all&count=16&from=0"));

        // Parking (2) has no tab but the list knows its folder; photos (3) ask for JPEGs only.
        page.load(2, 0, 0, 16);
        // The first argument is the folder group: 2 returns the parking movie, and 3 switches
        // property to Photo and format to jpeg.
        assertEquals("FILE240101-122000F.MOV", page.items.get(0).name);
        page.load(3, 0, 0, 16);
        assertEquals("IMG240101-123000F.JPG", page.items.get(0).name);
        assertTrue(camera.requests().contains("192.72.1.1:80 GET /cgi-bin/Config.cgi?&action=dir&property=Photo&format=jpeg&count=16&from=0"));
    }
}
