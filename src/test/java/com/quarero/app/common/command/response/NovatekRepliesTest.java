/*
 * Parses Novatek cmd=N XML replies with each response class and checks the fields they fill.
 * BaseResponse reads Status and Value, and a missing Status means no result. The string,
 * batch-status, movie-size, Wi-Fi and menu-item replies each read their own tags. FileListResponse
 * turns card paths into camera URLs, thumbnails and MediaItems. The menu and file-list tests first
 * give DeviceManager a DashcamCallbackImpl listener, whose device IP the file URLs are built from.
 */
package com.quarero.app.common.command.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.dashcam.callback.DashcamCallbackImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.helper.MediaUtils;

/** The XML replies of the Novatek family (cmd=N requests). */
@RunWith(RobolectricTestRunner.class)
public class NovatekRepliesTest {

	@Test
	public void statusAndValueAreRead() {
		BaseResponse response = new BaseResponse();
		response.parse("<?xml version=\"1.0\"?><Function><Cmd>2016</Cmd><Status>0</Status><Value>3</Value></Function>");
		// Status 0 makes both hasResult and isOk true, and Value is read as an int.
		assertTrue(response.hasResult());
		assertTrue(response.isOk());
		assertEquals(3, response.value);
	}

	@Test
	public void replyWithoutStatusCountsAsNoResult() {
		BaseResponse response = new BaseResponse();
		response.parse("<Function><Cmd>2016</Cmd></Function>");
		// With no Status tag, isOk is false as well as hasResult.
		assertFalse(response.hasResult());
		assertFalse(response.isOk());
	}

	@Test
	public void stringRepliesKeepTheirText() {
		StringResponse response = new StringResponse();
		response.parse("<Function><Cmd>3012</Cmd><Status>0</Status><String>NT96_V1.2</String></Function>");
		assertEquals("NT96_V1.2", response.text);

		StringStatusResponse status = new StringStatusResponse();
		// A negative status and the text are kept together, so an error reply still carries its
		// message.
		status.parse("<Function><Cmd>3019</Cmd><Status>-1</Status><String>busy</String></Function>");
		assertEquals(-1, status.status);
		assertEquals("busy", status.text);
	}

	@Test
	public void batchStatusPairsEachCmdWithItsStatus() {
		BatchStatusResponse response = new BatchStatusResponse();
		// Cmd 2002 appears twice; the map keeps one entry per command and the later Status wins,
		// giving 2 entries with 2002 mapped to "2".
		response.parse("<List><Cmd>2002</Cmd><Status>1</Status><Cmd>2003</Cmd><Status>0</Status><Cmd>2002</Cmd><Status>2</Status></List>");
		assertEquals(2, response.statuses.size());
		assertEquals("2", response.statuses.get(2002));
		assertEquals("0", response.statuses.get(2003));
	}

	@Test
	public void movieSizeItemsStayAligned() {
		MovieSizeResponse response = new MovieSizeResponse();
		// The second Item has no Name, so names holds null at index 1 and names.get(i) stays
		// paired with indexes.get(i).
		response.parse("<LIST><Item><Name>1080P</Name><Index>0</Index></Item><Item><Index>1</Index></Item></LIST>");
		assertEquals(Arrays.asList("0", "1"), response.indexes);
		assertEquals("1080P", response.names.get(0));
		assertNull(response.names.get(1));
	}

	@Test
	public void wifiConfigReadsNameAndPassphrase() {
		WifiConfigResponse response = new WifiConfigResponse();
		response.parse("<LIST><SSID>NT9X_1234</SSID><PASSPHRASE>12345678</PASSPHRASE></LIST>");
		assertEquals("NT9X_1234", response.ssid);
		assertEquals("12345678", response.passphrase);
	}

	@Test
	public void menuItemsKeepOnlyKnownCommandsWithMatchingIndexAndIdLists() {
		// The listener is set on the storage DeviceManager, and the settingsStale flag is cleared
		// on the separate request DeviceManager class.
		DeviceManager.setListener(new DashcamCallbackImpl());
		com.quarero.app.device.request.DeviceManager.settingsStale = false;
		ItemListResponse response = new ItemListResponse();
		response.parse("<LIST><Item><Name>MOVIE_CYCLIC_REC</Name><Cmd>2003</Cmd><MenuList>"
				+ "<Option><Index>0</Index><Id>OFF</Id></Option><Option><Index>3</Index><Id>5MIN</Id></Option></MenuList></Item>"
				+ "<Item><Name>UNKNOWN</Name><Cmd>3042</Cmd><MenuList><Option><Index>0</Index><Id>A</Id></Option></MenuList></Item>"
				+ "<Item><Name>VOICE</Name><Cmd>3043</Cmd><MenuList><Option><Index>0</Index><Id>OFF</Id></Option>"
				+ "<Option><Index>1</Index></Option></MenuList></Item>"
				+ "<Item><Name>DUAL_CAM</Name><Cmd>3028</Cmd><MenuList><Option><Index>0</Index><Id>FRONT</Id></Option>"
				+ "<Option><Index>1</Index><Id>REAR</Id></Option></MenuList></Item>"
				+ "<Item><Name>BAD</Name><Cmd>x</Cmd><MenuList><Option><Index>0</Index><Id>A</Id></Option></MenuList></Item></LIST>");
		assertTrue(response.isOk());
		// Only two items survive: 3042 maps to no key, VOICE has an Option without an Id so its
		// index and id lists differ in length, and BAD's Cmd "x" is not a number; 2003 becomes
		// looping_video and 3028 dual_cam.
		assertEquals(Arrays.asList("0", "3"), response.config.listIds("looping_video"));
		assertEquals(Arrays.asList("OFF", "5MIN"), response.config.listTexts("looping_video"));
		// findText maps an option index to its Id text: index "3" gives "5MIN".
		assertEquals("5MIN", response.config.findText("looping_video", "3"));
		assertEquals(new HashSet<>(Arrays.asList("looping_video", "dual_cam")), response.config.itemsByKey.keySet());
		// A camera whose menu lists 3028 can switch cameras.
		assertTrue(DeviceManager.getInstance().supportsCameraSwitch());
	}

	@Test
	public void fileListGivesCameraUrlsThumbnailsCameraSideAndKind() {
		DeviceManager.setListener(new DashcamCallbackImpl());
		FileListResponse response = new FileListResponse();
		response.parse("<LIST>" + file("2024_0101_120000_001R.MP4", "A:\\CARDV\\MOVIE\\RO\\2024_0101_120000_001R.MP4", 33)
				+ file("2024_0101_123000_004.JPG", "A:\\CARDV\\PHOTO\\2024_0101_123000_004.JPG", 32)
				+ file("NOPATH.MP4", "NOPATH.MP4", 32) + file("AFTER.MP4", "A:\\CARDV\\MOVIE\\AFTER.MP4", 32) + "</LIST>");
		// A path without a separator ends the list; the files before it stay.
		assertEquals(2, response.files.size());
		FileItem video = response.files.get(0);
		String ip = DeviceManager.getInstance().getDeviceIp();
		assertEquals("http://" + ip + "/CARDV/MOVIE/RO/2024_0101_120000_001R.MP4", video.url);
		// The thumbnail is the file URL with ?custom=1&cmd=4001 appended.
		assertEquals(video.url + "?custom=1&cmd=4001", video.thumbnail);
		// The name ending in R gives camId 6; this video, with ATTR 33 in the RO folder, counts as
		// an event, while the photo with ATTR 32 does not.
		assertEquals(6, video.camId);
		assertTrue(video.isEvent());
		assertFalse(video.isImage());
		// TIME 2024/01/01 12:00:00 comes out with dashes as 2024-01-01 12:00:00.
		assertEquals("2024-01-01 12:00:00", video.time);
		MediaItem item = video.toMediaItem();
		// SIZE becomes a number, and its text and the time go through MediaUtils, so they match
		// what those helpers give for the same input.
		assertEquals(12712, item.size);
		assertEquals(MediaUtils.formatFileSize(12712), item.sizeStr);
		assertEquals(MediaUtils.parseTime("2024-01-01 12:00:00"), item.time);
		FileItem photo = response.files.get(1);
		assertEquals(8, photo.camId);
		assertTrue(photo.isImage());
		assertFalse(photo.isEvent());
	}

	/**
	 * Wraps one File entry in its own ALLFile element; SIZE and TIME are fixed, so files differ
	 * only in name, path and ATTR.
	 */
	private static String file(String name, String path, int attr) {
		return "<ALLFile><File><NAME>" + name + "</NAME><FPATH>" + path + "</FPATH><SIZE>12712</SIZE>"
				+ "<TIME>2024/01/01 12:00:00</TIME><ATTR>" + attr + "</ATTR></File></ALLFile>";
	}
}
