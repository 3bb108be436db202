/*
 * Checks the parsers and loaders the Sigmastar plug-in relies on by feeding them literal camera
 * replies, then checks paging and heartbeat polling. FileListParser, CameraMenuConfig,
 * FirmwareInfo and CardInfo each take a reply string and expose fields asserted directly, with no
 * camera. setUp runs Bootstrap.init before every test so DeviceManager holds the family's plug-in.
 * Only the paging test starts a camera, which is why tearDown checks for null. The last test
 * drives PollingTask directly and times it with sleeps.
 */
package com.quarero.app.mstar_oli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarero.app.common.http.model.FileEntry;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.setting.config.SettingsLoader;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.dashcam.protocol.model.CameraMenuConfig;
import com.quarero.app.dashcam.protocol.model.CardInfo;
import com.quarero.app.dashcam.protocol.model.FileListParser;
import com.quarero.app.dashcam.protocol.model.FirmwareInfo;
import com.quarero.app.device2.PollingTask;
import com.quarero.app.startup.Bootstrap;
import com.quarero.app.testsupport.Cameras;
import com.quarero.app.testsupport.MediaPage;
import com.quarero.mkd.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.helper.ValueLabels;
import standin.dashcam.StandinDashcam;

/** The rules the Sigmastar jobs rest on: its file list, menu, firmware and card replies, its settings values and labels, its pages. */
@RunWith(RobolectricTestRunner.class)
public class OliRulesTest {
    /**
     * Stays null in every test except the paging one.
     */
    private StandinDashcam camera;

    @Before
    public void setUp() {
        // What ConnectingActivity runs for the gateway 192.168.20.1.
        Bootstrap.init();
    }

    @After
    public void tearDown() {
        if (camera != null) {
            camera.stop();
        }
    }

    @Test
    public void fileListKeepsMediaWithAFormatPointsAtTheCameraAndMakesThumbnailUrls() {
        FileListParser list = new FileListParser();
        // Five entries go in: three media files with a format, one text file and one MP4 with no
        // format. Although amount says 5, only the three media entries survive.
        list.parse("<?xml version=\"1.0\"?><DCIM>"
                + "<file><name>/SD/Normal/F/FILE240101-120000F.MP4</name><format>mp4</format><size>1048576</size>"
                + "<attr>RW</attr><time>2024-01-01 12:00:00</time></file>"
                + "<file><name>/SD/Photo/F/IMG240101-123000F.JPG</name><format>jpeg</format><size>3000000000</size><time>2024-01-01 12:30:00</time></file>"
                + "<file><name>/mnt/Park/F/FILE240101-122000F.TS</name><format>ts</format><size>10</size><time>2024-01-01 12:20:00</time></file>"
                + "<file><name>/SD/Normal/F/LOG.TXT</name><format>txt</format><size>10</size></file>"
                + "<file><name>/SD/Normal/F/NOFORMAT.MP4</name><size>10</size></file>"
                + "<amount>5</amount></DCIM>");
        // Any listing counts as success; only media files with a format are kept.
        assertTrue(list.isSuccess());
        assertEquals(3, list.files.size());

        // Entries keep their listing order, so index 0 is the first MP4.
        FileEntry movie = list.files.get(0);
        assertEquals("FILE240101-120000F.MP4", movie.name);
        assertEquals("/SD/Normal/F/FILE240101-120000F.MP4", movie.remotePath);
        // The download URL is the remote path on the camera's HTTP server, while the thumbnail
        // replaces the leading /SD with /thumb.
        assertEquals("http://192.168.20.1/SD/Normal/F/FILE240101-120000F.MP4", movie.url);
        assertEquals("http://192.168.20.1/thumb/Normal/F/FILE240101-120000F.MP4", movie.thumbnail);
        MediaItem item = movie.toMediaItem();
        // 1048576 bytes is exactly 1024 × 1024, shown as 1M.
        assertEquals("1M", item.sizeStr);
        // GregorianCalendar counts months from 0, so month 0 is January. The listing's time text
        // must give the same instant as this calendar in the default zone.
        assertEquals(new java.util.GregorianCalendar(2024, 0, 1, 12, 0, 0).getTimeInMillis(), item.time);
        // The listing carries no duration, so it stays -1.
        assertEquals(-1, movie.duration);

        // A size beyond an int is read whole.
        assertEquals(3000000000L, list.files.get(1).size);
        // A path without "SD" gets "/thumb" in front.
        assertEquals("http://192.168.20.1/thumb/mnt/Park/F/FILE240101-122000F.TS", list.files.get(2).thumbnail);
    }

    @Test
    public void menuRepliesGiveTheRowsThePlaybackFlagAndTheCameras() {
        CameraMenuConfig menu = new CameraMenuConfig();
        // A reply is a status line, an optional OK, then key=value lines; each value is kept as
        // text.
        menu.parse("0\nOK\nCamera.Menu.SoundRecord=ON\nCamera.Menu.Volume=2\nCamera.Menu.ParkingMonitor=OFF\n"
                + "Camera.Menu.TimelapsePowerOff=ON\nCamera.Menu.MirrorFlip=OFF\nCamera.Menu.PlayBackMode=1\n"
                + "Camera.Menu.RearStarus=FMR\nCamera.Menu.Flicker=50HZ\nCamera.Menu.VideoClipTime=1MIN\nCamera.Menu.GSensor=MID\n");
        assertTrue(menu.isSuccess());
        assertEquals("ON", menu.soundRecord);
        assertEquals("2", menu.volume);
        assertEquals("OFF", menu.parkingMonitor);
        assertEquals("ON", menu.timelapsePowerOff);
        assertEquals("OFF", menu.mirrorFlip);
        // Kept until the connect puts the camera's Wi-Fi name, key and version in these fields.
        assertEquals("50HZ", menu.flicker);
        assertEquals("1MIN", menu.videoClipTime);
        assertEquals("MID", menu.gSensor);
        // PlayBackMode 1 or less: no remote playback.
        assertFalse(menu.playbackEnabled);
        // RearStarus=FMR gives three channels, in the order front, mid, rear.
        assertEquals(List.of("front", "mid", "rear"), menu.cameraChannels);

        CameraMenuConfig plain = new CameraMenuConfig();
        // With no OK line and no PlayBackMode, playback stays enabled. RearStarus=ON gives front
        // and rear.
        plain.parse("0\nCamera.Menu.RearStarus=ON\n");
        assertTrue(plain.playbackEnabled);
        assertEquals(List.of("front", "rear"), plain.cameraChannels);
        CameraMenuConfig single = new CameraMenuConfig();
        // PlayBackMode 2 is above 1, so playback is on. RearStarus=OFF leaves the channel list
        // empty, without even front.
        single.parse("0\nCamera.Menu.PlayBackMode=2\nCamera.Menu.RearStarus=OFF\n");
        assertTrue(single.playbackEnabled);
        assertTrue(single.cameraChannels.isEmpty());
    }

    @Test
    public void firmwareReplyGivesTheVersionAndTheStatusDigitAndCardInfoItsTwoValues() {
        FirmwareInfo firmware = new FirmwareInfo();
        // The version is the text before '$'. The status after it has 24 digits, and digit 23,
        // counting from 0, is the last one, here 1.
        firmware.parse("0\nOK\nCamera.Menu.FWversion=8850.1105$000000000000000000000001\n");
        assertTrue(firmware.isSuccess());
        assertEquals("8850.1105", firmware.version);
        // Digit 23 of the status: 1 plays the live stream over TCP.
        assertEquals(1, firmware.status.status);

        FirmwareInfo at = new FirmwareInfo();
        // '@' also separates version and status; a final 0 gives status 0.
        at.parse("0\nCamera.Menu.FWversion=V2.0@000000000000000000000000\n");
        assertEquals("V2.0", at.version);
        assertEquals(0, at.status.status);
        // The key as the app asks for it.
        FirmwareInfo asked = new FirmwareInfo();
        // This reply spells the key Camera.menu.FWVersion, unlike Camera.Menu.FWversion above, and
        // both spellings give the version.
        asked.parse("0\nOK\nCamera.menu.FWVersion=8850.1105$000000000000000000000001\n");
        assertEquals("8850.1105", asked.version);

        FirmwareInfo none = new FirmwareInfo();
        // With no version line, the version is the text N/a and the status -1, which sets a
        // missing reply apart from status 0.
        none.parse("0\nOK\n");
        assertEquals("N/a", none.version);
        assertEquals(-1, none.status.status);
        FirmwareInfo refused = new FirmwareInfo();
        // A non-zero first line, here 703, marks the reply as failed.
        refused.parse("703\nFAIL\n");
        assertFalse(refused.isSuccess());

        CardInfo card = new CardInfo();
        // Card values stay as the text the camera sends, unit included.
        card.parse("0\nOK\nCamera.Menu.CardInfo.LifeTimeTotal=29.72GB\nCamera.Menu.CardInfo.RemainLifeTime=12.50GB\n");
        assertEquals("29.72GB", card.lifeTimeTotal);
        assertEquals("12.50GB", card.remainLifeTime);
    }

    @Test
    public void eachSettingsRowOffersTheValuesTheCameraTakesWithTheirLabels() {
        SettingsLoader config = SettingsLoader.load(RuntimeEnvironment.getApplication());
        String on = RuntimeEnvironment.getApplication().getString(R.string.open);
        String off = RuntimeEnvironment.getApplication().getString(R.string.shut);
        for (String key : new String[] {"parking_monitor", "sound_indicator", "mirror_flip", "timelapse_power_off"}) {
            // Each on/off row offers exactly OFF and ON as the values sent to the camera, in that
            // order.
            assertEquals(key, List.of("OFF", "ON"), config.listIds(key));
            // After appendLabels, the texts read OFF and ON followed by the app's translated word
            // in brackets, so the expected strings come from the same resources.
            assertEquals(key, List.of("OFF (" + off + ")", "ON (" + on + ")"), ValueLabels.appendLabels(config.listTexts(key)));
        }
        // The volume is a level number on the camera.
        assertEquals(List.of("0", "1", "2", "3"), config.listIds("volume"));
        // Volume 1 is shown as LOW with its translated word in brackets.
        assertEquals("LOW (" + RuntimeEnvironment.getApplication().getString(R.string.low) + ")",
                ValueLabels.appendLabel(config.findText("volume", "1")));
        // A value the list lacks is shown as the camera gives it.
        assertNull(config.findText("volume", "7"));
        // appendLabel leaves a value it has no label for unchanged, so 7 shows as 7.
        assertEquals("7", ValueLabels.appendLabel("7"));
    }

    @Test
    public void aPageAsksOneCameraForSixteenFilesFromAnOffsetAndTagsThemWithThatCamera() throws Exception {
        camera = Cameras.start(StandinDashcam.Family.SIGMASTAR, null);
        MediaPage page = new MediaPage();
        DeviceManager.DeviceSettingsEditor plugin = DeviceManager.getInstance();
        // The page size of 16 becomes count=16 in the dir request.
        assertEquals(16, plugin.getPageSize());

        // As the requests show, the arguments are type, camera, offset and count. Type 0, camera
        // 0, offset 1 sends dir with property=Normal, from=1 and count=16.
        page.load(0, 0, 1, plugin.getPageSize());
        // The album's spinner shows first and goes last, once the items are in.
        assertEquals(List.of("loading", "loaded 1", "done"), page.events);
        assertEquals("FILE240101-120000F.MP4", page.items.get(0).name);
        assertEquals(8, page.items.get(0).camId);
        assertTrue(camera.requests().contains("192.168.20.1:80 GET /cgi-bin/Config.cgi?&action=dir&property=Normal&format=all&count=16&from=1&backward="));

        // Camera 1 switches the action to reardir and returns the rear files, tagged with a
        // different camId from the front ones.
        page.load(0, 1, 0, 16);
        assertEquals("FILE240101-120000R.MP4", page.items.get(0).name);
        assertEquals(6, page.items.get(0).camId);
        assertTrue(camera.requests().contains("192.168.20.1:80 GET /cgi-bin/Config.cgi?&action=reardir&property=Normal&format=all&count=16&from=0&backward="));

        // Parking (2) has no tab but the list knows its folder.
        page.load(2, 0, 0, 16);
        assertEquals("FILE240101-122000F.MP4", page.items.get(0).name);
        assertTrue(camera.requests().contains("192.168.20.1:80 GET /cgi-bin/Config.cgi?&action=dir&property=Park&format=all&count=16&from=0&backward="));
    }

    @Test
    public void aHeartbeatRestartedWhileTheCameraIsSlowToAnswerLeavesOneHeartbeat() throws Exception {
        // Counts how many times the slow task ran; a restart must not leave a copy of it running.
        final AtomicInteger slow = new AtomicInteger();
        // The first task polls every 100 ms, and each run blocks for a second.
        PollingTask.startPollingWithInterval(new PollingTask.Task() {
            @Override
            public void execute() {
                slow.incrementAndGet();
                // A reply that takes a second; the stop's interrupt does not cut it short.
                Cameras.answerSlowly(1000);
            }
        }, 100);
        // By now the first run has started or is about to. startPolling then replaces it with an
        // empty task.
        Thread.sleep(100);
        PollingTask.startPolling(new PollingTask.Task() {
            @Override
            public void execute() {
            }
        });
        // 1500 ms covers the one-second reply and many 100 ms periods, so a count of exactly 1
        // shows the slow task never ran again after the restart.
        Thread.sleep(1500);
        // Stopped before asserting, so no polling carries on into the next test.
        PollingTask.stopPolling();
        assertEquals(1, slow.get());
    }
}
