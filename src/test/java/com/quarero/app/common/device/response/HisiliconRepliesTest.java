/*
 * Tests the HiSilicon reply parsing in the response classes. var lines become fields and parsing
 * stops at an entry missing its CRLF. Failure codes come from SvrFuncResult, or -1 when it is
 * absent, and numbers that do not parse become zero.
 */
package com.quarero.app.common.device.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The HiSilicon CGI replies: lines of var name="value";. */
public class HisiliconRepliesTest {

    @Test
    public void varLinesBecomeValues() {
        SdCardResponse response = new SdCardResponse();
        // Every entry ends with \r\n, so all three are read.
        response.parse("var sdstatus=\"1\";\r\nvar sdfreespace=\"1024\";\r\nvar sdtotalspace=\"30000\";\r\n");
        assertTrue(response.isSuccess());
        assertEquals("1", response.sdStatus);
        assertEquals("1024", response.freeSpace);
        assertEquals("30000", response.totalSpace);
    }

    @Test
    public void parsingStopsAtAnEntryWithoutItsLineEnd() {
        WorkModeResponse response = new WorkModeResponse();
        // The second entry ends with only \n, so running stays null.
        response.parse("var workmode=\"NORM_REC\";\r\nvar running=\"1\";\n");
        assertEquals("NORM_REC", response.workMode);
        assertNull(response.running);
    }

    @Test
    public void failureCodeComesFromSvrFuncResult() {
        HisnetResponse failed = new HisnetResponse();
        failed.parse("SvrFuncResult=\"-2222\"");
        assertFalse(failed.isSuccess());
        assertEquals(-2222, failed.code);

        HisnetResponse unknown = new HisnetResponse();
        // A reply without SvrFuncResult gives code -1.
        unknown.parse("Error");
        assertEquals(-1, unknown.code);
    }

    @Test
    public void capabilityReplyWithoutItsEntryKeepsTheDevicesCode() {
        CapabilityResponse response = new CapabilityResponse();
        // The code keeps the device's -2222 while capabilities stays null.
        response.parse("SvrFuncResult=\"-2222\"");
        assertEquals(-2222, response.code);
        assertNull(response.capabilities);
    }

    @Test
    public void numbersThatDoNotParseBecomeZero() {
        ItemCountResponse count = new ItemCountResponse();
        count.parse("var count=\"x\";\r\n");
        assertEquals(0, count.count);

        FileInfoResponse info = new FileInfoResponse();
        // A reply without a size entry leaves size at 0.
        info.parse("var path=\"/a.MP4\";\r\n");
        assertEquals(0, info.size);

        // Surrounding spaces are trimmed, so " 12 " gives 12.
        count.parse("var count=\" 12 \";\r\n");
        assertEquals(12, count.count);
    }
}
