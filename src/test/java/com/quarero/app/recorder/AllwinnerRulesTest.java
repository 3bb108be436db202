/*
 * Checks the Allwinner reply parsing and menu rules without a running camera. Gson turns fixed
 * JSON into the reply beans, and the tests read the MediaItem and settings-screen values built
 * from them. The plug-in is registered as the DeviceManager listener before each test, and the
 * DeviceConnection statics the tests set are put back afterwards.
 */
package com.quarero.app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.quarero.app.common.devices.qz.device.beans.AllMenuSettingResponse;
import com.quarero.app.common.devices.qz.device.beans.FileListResponse;
import com.quarero.app.common.devices.qz.device.beans.MenuItemResponse;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device5.DeviceConnection;
import com.quarero.app.qz.eyes.setting.activity.SettingsActivity;
import com.quarero.mkd.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Allwinner (QZV5) rules: the file list and menu replies as the album and settings screen get them. */
@RunWith(RobolectricTestRunner.class)
public class AllwinnerRulesTest {

    private final Gson gson = new Gson();

    @Before
    public void registerThePlugin() {
        DeviceManager.setListener(new DrCallbackImpl());
    }

    @After
    public void forgetTheCamera() {
        DeviceConnection.menuSettings = null;
        DeviceConnection.dvrIp = "192.168.10.1";
        DeviceConnection.diskStatus = 0;
    }

    @Test
    public void fileListEntriesBecomeAlbumItemsOnTheCamerasAddress() throws Exception {
        DeviceConnection.dvrIp = "192.168.10.7";
        FileListResponse reply = gson.fromJson("{\"status\":0,\"total\":2,\"List\":["
                + "{\"size\":2048,\"type\":3,\"time\":20240102030405,\"name\":\"20240102030405_R.ts\",\"fpath\":\"/sdcard/event/20240102030405_R.ts\"},"
                + "{\"size\":5242880,\"type\":6,\"time\":20240102030500,\"name\":\"20240102030500_F.jpg\",\"fpath\":\"/sdcard/photo/20240102030500_F.jpg\"}]}",
                FileListResponse.class);
        // Fills mediaFileList from the List entries, so it must run before the items are read.
        reply.parseToMediaFileList();

        MediaItem rearEvent = reply.mediaFileList.get(0).toMediaItem();
        assertEquals("http://192.168.10.7:8082/sdcard/event/20240102030405_R.ts", rearEvent.url);
        // The thumbnail swaps the .ts ending for _ths.jpg on the same path.
        assertEquals("http://192.168.10.7:8082/sdcard/event/20240102030405_R_ths.jpg", rearEvent.thumbnail);
        assertEquals("/sdcard/event/20240102030405_R.ts", rearEvent.remotePath);
        assertEquals(6, rearEvent.camId);
        assertTrue(rearEvent.isEvent);
        // 2048 bytes is 2 × 1024, so 2K. The photo's 5242880 is 5 × 1024 × 1024, so 5M.
        assertEquals("2K", rearEvent.sizeStr);
        // The 14-digit time field is read as yyyyMMddHHmmss in the default time zone.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse("20240102030405").getTime(), rearEvent.time);

        MediaItem frontPhoto = reply.mediaFileList.get(1).toMediaItem();
        assertEquals(8, frontPhoto.camId);
        assertEquals("5M", frontPhoto.sizeStr);
        // a photo has no .ts to swap, so its own picture serves as the thumbnail
        assertEquals(frontPhoto.url, frontPhoto.thumbnail);
    }

    @Test
    public void menuOptionsAreSentByIndexAndShownByNameWithTheirLabel() {
        DeviceConnection.menuSettings = new AllMenuSettingResponse();
        MenuItemResponse menu = gson.fromJson("{\"status\":0,\"Menu\":[{\"Name\":\"Parking time-lapse\",\"Cmd\":916,\"MenuList\":["
                + "{\"Index\":0,\"Id\":\"OFF\"},{\"Index\":1,\"Id\":\"1min\"},{\"Index\":2,\"Id\":\"30min\"}]}]}", MenuItemResponse.class);
        DeviceConnection.buildDynamicConfig(menu.Menu);
        // The current value is an index, here the third option.
        DeviceConnection.timelapse = "2";
        DeviceConnection.diskStatus = 1; // no card: the screen asks the camera nothing

        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        try {
            SettingsActivity settings = screen.get();
            String min = settings.getString(R.string.min);
            // Options go to the camera as their indexes in string form. Their labels show each Id
            // followed by a localised word in brackets.
            assertEquals(Arrays.asList("0", "1", "2"), settings.getOptionValues("916"));
            assertEquals(Arrays.asList("OFF (" + settings.getString(R.string.shut) + ")", "1min (1" + min + ")", "30min (30" + min + ")"),
                    settings.getOptions("916"));
            assertEquals("30min (30" + min + ")", settings.getDisplayValue("916", "2"));
            // a value the menu does not list is shown as the camera gave it
            assertEquals("7", settings.getDisplayValue("916", "7"));
            assertEquals("30min (30" + min + ")", ((android.widget.TextView) settings.findViewById(R.id.tv_timelapse)).getText().toString());
        } finally {
            // Torn down even when an assertion fails, so no activity outlives the test.
            screen.pause().stop().destroy();
        }

        // a later menu replaces the earlier one; an empty one leaves no options behind
        DeviceConnection.buildDynamicConfig(null);
        assertTrue(DeviceConnection.menuSettings.dynamicConfig.listIds("916").isEmpty());
    }
}
