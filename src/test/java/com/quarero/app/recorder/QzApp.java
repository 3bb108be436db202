/*
 * Helpers for one camera family's recorder tests. files has DeviceManager load one tab's listing
 * into a MediaPage, fails the test if any recorded event mentions an error, and returns the items.
 * saw and sawPush build conditions over the camera's request log for the driver's polling waits.
 */
package com.quarero.app.recorder;

import static org.junit.Assert.assertFalse;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.testsupport.MediaPage;

import java.util.List;
import java.util.concurrent.Callable;

import standin.dashcam.StandinDashcam;

/** What the Allwinner tests ask of this family's camera: its file lists, and what it saw on its ports. */
final class QzApp {
    private QzApp() {
    }

    /** The card's files of one tab type (0 normal, 1 event, 3 photo) as the plug-in lists them. */
    static List<MediaItem> files(int type) {
        MediaPage page = new MediaPage();
        DeviceManager.getInstance().loadCategory(type, page);
        page.done();
        assertFalse("file list: " + page.events, page.events.toString().contains("error"));
        return page.items;
    }

    /** Something the app sent on (or did with) the camera's notify socket, e.g. "connected". */
    static Callable<Boolean> sawPush(final StandinDashcam camera, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // List.contains compares whole lines, so the logged line must equal host and port,
                // one space, then the text exactly. A text that is only part of a logged line
                // never matches.
                return camera.requests().contains("192.168.10.1:9999 " + text);
            }
        };
    }

    /** A request the camera saw, e.g. "POST /api/setdeviceinfo/?custom=1&cmd=1100&par=0". */
    static Callable<Boolean> saw(final StandinDashcam camera, final String request) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The same whole-line match on the other port, so method, path and query must all
                // equal the logged request; a reordered query never matches.
                return camera.requests().contains("192.168.10.1:8082 " + request);
            }
        };
    }
}
