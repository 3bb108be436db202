/*
 * Feeds FileListResponse.parse the HiSilicon file-list reply and checks the RemoteMediaRecord list
 * it builds. Each ';'-terminated path gives one record whose name, time, camId, event flag, URL
 * and thumbnail all come from that path. A name too short to carry a timestamp gets "n/a" as its
 * time without spoiling later records, and a SvrFuncResult reply is a failure that leaves files
 * null.
 */
package com.quarero.app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarero.app.camera.callback.DrHelper;
import com.quarero.app.camera.filelist.FileListResponse;
import com.quarero.app.common.device.response.RemoteMediaRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HiSilicon file list reply: paths joined by ';', names that carry the time, camera and kind. */
@RunWith(RobolectricTestRunner.class)
public class HisiliconFileListTest {

    @Test
    public void eachPathBecomesARecordWithItsTimeCameraKindAndUrls() {
        // DrHelper gets the application before parsing here; the second test parses without it.
        DrHelper.init(RuntimeEnvironment.getApplication());
        FileListResponse reply = new FileListResponse();
        // The trailing ';' ends the last path, so three paths give three records in their given
        // order.
        reply.parse("sd/Normal/NOR20240101-120000F.MP4;sd/Rear_Event/SOS20240101-121000R.MP4;sd/Photo/PIC20240101-123000F.JPG;");
        assertTrue(reply.isSuccess());
        assertEquals(3, reply.files.size());

        RemoteMediaRecord front = reply.files.get(0);
        assertEquals("NOR20240101-120000F.MP4", front.name);
        assertEquals("2024-01-01 12:00:00", front.time);
        // The letter before the extension selects camId: F gives 8 here, R gives 6 in the second
        // record.
        assertEquals(8, front.camId);
        assertFalse(front.event);
        assertEquals("http://192.168.11.1/sd/Normal/NOR20240101-120000F.MP4", front.url);
        // The thumbnail keeps the folder and swaps the extension for .THM; the photo in the third
        // record gets one the same way.
        assertEquals("http://192.168.11.1/sd/Normal/NOR20240101-120000F.THM", front.thumbnail);

        RemoteMediaRecord rear = reply.files.get(1);
        assertEquals(6, rear.camId);
        assertTrue(rear.event);
        assertEquals("http://192.168.11.1/sd/Photo/PIC20240101-123000F.THM", reply.files.get(2).thumbnail);
    }

    @Test
    public void aShortNameKeepsTheRestOfTheFolder() {
        FileListResponse reply = new FileListResponse();
        reply.parse("sd/Normal/A.MP4;sd/Normal/NOR20240101-120300F.MP4;");
        assertEquals(2, reply.files.size());
        // "A.MP4" has no digits where the time sits, so its time is "n/a", while the next path
        // still yields its own time.
        assertEquals("n/a", reply.files.get(0).time);
        assertEquals("2024-01-01 12:03:00", reply.files.get(1).time);
    }

    @Test
    public void aRefusalIsAFailureWithNoList() {
        FileListResponse reply = new FileListResponse();
        // This reply carries no paths: isSuccess() is false and files stays null rather than
        // empty, so it must be checked before use.
        reply.parse("SvrFuncResult=\"-1003\"");
        assertFalse(reply.isSuccess());
        assertNull(reply.files);
    }
}
