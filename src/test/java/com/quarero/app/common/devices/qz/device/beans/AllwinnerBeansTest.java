/*
 * Checks the Allwinner request paths and how Gson maps the device's JSON replies onto the response
 * beans, along with the status and file-kind checks those beans answer. Each test builds its bean
 * from a literal reply or sets fields directly, so no device or network takes part.
 */
package com.quarero.app.common.devices.qz.device.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Allwinner JSON replies, read with Gson as the device engine reads them. */
@RunWith(RobolectricTestRunner.class)
public class AllwinnerBeansTest {

    private final Gson gson = new Gson();

    @Test
    public void requestPathsCarryCommandAndParameters() {
        // Every path carries custom=1; get adds only cmd, setParam adds par and setStr adds str,
        // each value written as given.
        assertEquals("api/getdeviceinfo/?custom=1&cmd=2001", DeviceRequest.get(DeviceRequest.IOTYPE_CDR_GETVERSION));
        assertEquals("api/setdeviceinfo/?custom=1&cmd=3031&par=1", DeviceRequest.setParam(3031, "1"));
        assertEquals("api/setdeviceinfo/?custom=1&cmd=3003&str=CAM", DeviceRequest.setStr(3003, "CAM"));
    }

    @Test
    public void versionIsOkOnlyWithVersionText() {
        // Status 0 alone is not enough: isOK also needs non-empty Version text, so the same reply
        // with an empty Version fails.
        VersionResponse withText = gson.fromJson("{\"cmd\":2001,\"status\":0,\"Version\":\"QZV5_1.0\"}", VersionResponse.class);
        assertTrue(withText.isOK());
        VersionResponse empty = gson.fromJson("{\"cmd\":2001,\"status\":0,\"Version\":\"\"}", VersionResponse.class);
        assertFalse(empty.isOK());
    }

    @Test
    public void cardInfoAndMenuListsAreRead() {
        // The capacity 31914983424 is beyond the int range of 2147483647, so the field has to be a
        // long for Gson to read it.
        SDInfoResponse card = gson.fromJson("{\"status\":0,\"capacity\":31914983424,\"free_space\":1024,\"disk_status\":1}", SDInfoResponse.class);
        assertEquals(31914983424L, card.capacity);
        assertEquals(1, card.disk_status);

        MenuItemResponse menu = gson.fromJson("{\"status\":0,\"Menu\":[{\"Name\":\"Voice\",\"Cmd\":933,\"MenuList\":[{\"Index\":0,\"Id\":\"OFF\"},{\"Index\":1,\"Id\":\"ON\"}]}]}", MenuItemResponse.class);
        assertEquals(933, menu.Menu.get(0).Cmd);
        assertEquals("ON", menu.Menu.get(0).MenuList.get(1).Id);
    }

    @Test
    public void onlyClientSideCodesMeanNoDevice() {
        DeviceResponse response = new DeviceResponse();
        // Of the three codes, only TIMA_ERROR_FAIL makes isDVRNetwork true; the network and
        // content errors both report false.
        response.status = DeviceResponse.TIMA_ERROR_FAIL;
        assertTrue(response.isDVRNetwork());
        response.status = DeviceResponse.TIMA_ERROR_NETWORK;
        assertFalse(response.isDVRNetwork());
        response.status = DeviceResponse.TIMA_ERROR_CONTENT;
        assertFalse(response.isDVRNetwork());
    }

    @Test
    public void fileKindFollowsTheRawType() {
        // rawType 3 reads as an event, 1 as normal and 7 as a picture; 4 matches none of the three
        // checks.
        MediaFile file = gson.fromJson("{\"name\":\"a.mp4\",\"rawType\":3}", MediaFile.class);
        assertTrue(file.isEvent());
        file.rawType = 1;
        assertTrue(file.isNormal());
        file.rawType = 7;
        assertTrue(file.isPicture());
        file.rawType = 4;
        assertFalse(file.isEvent() || file.isNormal() || file.isPicture());
    }
}
