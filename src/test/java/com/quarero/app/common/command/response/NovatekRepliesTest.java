package com.quarero.app.common.command.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The XML replies of the Novatek family (cmd=N requests). */
@RunWith(RobolectricTestRunner.class)
public class NovatekRepliesTest {

	@Test
	public void statusAndValueAreRead() {
		BaseResponse response = new BaseResponse();
		response.parse("<?xml version=\"1.0\"?><Function><Cmd>2016</Cmd><Status>0</Status><Value>3</Value></Function>");
		assertTrue(response.hasResult());
		assertTrue(response.isOk());
		assertEquals(3, response.value);
	}

	@Test
	public void replyWithoutStatusCountsAsNoResult() {
		BaseResponse response = new BaseResponse();
		response.parse("<Function><Cmd>2016</Cmd></Function>");
		assertFalse(response.hasResult());
		assertFalse(response.isOk());
	}

	@Test
	public void stringRepliesKeepTheirText() {
		StringResponse response = new StringResponse();
		response.parse("<Function><Cmd>3012</Cmd><Status>0</Status><String>NT96_V1.2</String></Function>");
		assertEquals("NT96_V1.2", response.text);

		StringStatusResponse status = new StringStatusResponse();
		status.parse("<Function><Cmd>3019</Cmd><Status>-1</Status><String>busy</String></Function>");
		assertEquals(-1, status.status);
		assertEquals("busy", status.text);
	}

	@Test
	public void batchStatusPairsEachCmdWithItsStatus() {
		BatchStatusResponse response = new BatchStatusResponse();
		response.parse("<List><Cmd>2002</Cmd><Status>1</Status><Cmd>2003</Cmd><Status>0</Status><Cmd>2002</Cmd><Status>2</Status></List>");
		assertEquals(2, response.statuses.size());
		assertEquals("2", response.statuses.get(2002));
		assertEquals("0", response.statuses.get(2003));
	}

	@Test
	public void movieSizeItemsStayAligned() {
		MovieSizeResponse response = new MovieSizeResponse();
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
}
