/*
 * Feeds literal Config.cgi reply texts to the response classes' parse methods and checks the
 * fields they set, then checks the query strings ConfigCommands builds. A reply is a code on its
 * first line followed by key=value lines. The reused instances show that each parse call
 * overwrites what the call before it set.
 */
package com.quarero.app.common.http.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Mstar and Sigmastar Config.cgi replies: a leading code, then key=value lines. */
public class MstarRepliesTest {

    @Test
    public void leadingCodeDecidesSuccess() {
        BaseResponse ok = new BaseResponse();
        // Only the first line decides: 0 succeeds, 715 also counts as success, and 709 fails,
        // whatever follows.
        ok.parse("0\nOK\n");
        assertTrue(ok.isSuccess());
        BaseResponse busy = new BaseResponse();
        busy.parse("715\n");
        assertTrue(busy.isSuccess());
        BaseResponse failed = new BaseResponse();
        failed.parse("709\n?");
        assertFalse(failed.isSuccess());
    }

    @Test
    public void valueRunsToTheEndOfItsLine() {
        String nl = System.getProperty("line.separator");
        // The value runs from the end of the key to the line separator; with the key absent the
        // result is the empty string, not null.
        assertEquals("Recording", BaseResponse.extractValue("0" + nl + "OK" + nl + "record=Recording" + nl, "record="));
        assertEquals("", BaseResponse.extractValue("0" + nl, "record="));
    }

    @Test
    public void cardAndRecordingStates() {
        String nl = System.getProperty("line.separator");
        SdInfoResponse card = new SdInfoResponse();
        // SDInfo is compared case-sensitively: ON sets sdAvailable, on does not.
        card.parse("0" + nl + "Camera.Menu.SDInfo=ON" + nl);
        assertTrue(card.sdAvailable);
        card.parse("0" + nl + "Camera.Menu.SDInfo=on" + nl);
        assertFalse(card.sdAvailable);

        RecordingStateResponse recording = new RecordingStateResponse();
        // Recording and Unknown both count as recording; only Standby clears it here.
        recording.parse("0" + nl + "record=Recording" + nl);
        assertTrue(recording.recording);
        recording.parse("0" + nl + "record=Unknown" + nl);
        assertTrue(recording.recording);
        recording.parse("0" + nl + "record=Standby" + nl);
        assertFalse(recording.recording);
    }

    @Test
    public void propertyRepliesFallBackToDefaults() {
        RtspResponse rtsp = new RtspResponse();
        // A reply without the av line resets rtspAv to 0, while a reply without the key line
        // leaves cryptoKey null.
        rtsp.parse("0\nCamera.Preview.RTSP.av=4\n");
        assertEquals("4", rtsp.rtspAv);
        rtsp.parse("0\n");
        assertEquals("0", rtsp.rtspAv);

        WifiApResponse ap = new WifiApResponse();
        ap.parse("0\nNet.WIFI_AP.SSID=AI8X_01\n");
        assertEquals("AI8X_01", ap.ssid);
        assertNull(ap.cryptoKey);
    }

    @Test
    public void commandsSkipMissingParts() {
        // Nothing is escaped: the dollar signs of the file path pass through unchanged.
        assertEquals("cgi-bin/Config.cgi?action=set&property=A&value=1&property=B&value=2", ConfigCommands.buildSetPair("A", "1", "B", "2"));
        assertEquals("cgi-bin/Config.cgi?action=get&property=Camera.Menu.*", ConfigCommands.buildGet("Camera.Menu.*"));
        assertEquals("cgi-bin/Config.cgi?action=del&property=$SD$Normal$a.MOV", ConfigCommands.buildDelete("$SD$Normal$a.MOV"));
    }
}
