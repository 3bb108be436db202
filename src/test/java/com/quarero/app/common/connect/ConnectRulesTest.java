/*
 * Checks three rules of the connect code in isolation: collapsing scan results to one access point
 * per SSID, recognising a dashcam SSID by its marker, and working out the camera's gateway
 * address. Each test builds its input directly, as scan results, SSID strings or shadowed Wi-Fi
 * manager state, and asserts on the result without opening any page flow.
 */
package com.quarero.app.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.quarero.app.testsupport.Cameras;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import app.helper.WifiUtils;

/** The rules the Wi-Fi list and the family choice rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectRulesTest {
    /**
     * Builds a 2.4 GHz (2412 MHz) result flagged only as ESS, so entries differ only in SSID,
     * BSSID and level.
     */
    private static ScanResult ap(String ssid, String bssid, int level) {
        return ShadowScanResult.newInstance(ssid, bssid, "[ESS]", level, 2412);
    }

    @Test
    public void dedupeKeepsEachSsidsStrongestAccessPointAndDropsHiddenOnes() {
        // Lab's two access points tie at -55 and the test expects l1, the earlier one, to stay.
        // The empty SSID must be dropped even though -20 is the strongest level in the list.
        List<ScanResult> list = new ArrayList<ScanResult>(Arrays.asList(ap("Home", "h1", -60), ap("Home", "h2", -45),
                ap("Cafe", "c1", -50), ap("Cafe", "c2", -70), ap("Lab", "l1", -55), ap("Lab", "l2", -55), ap("", "x", -20)));
        Robolectric.buildActivity(ConnectAdvanceActivity.class).get().removeDuplicateSsids(list);
        // A TreeMap sorts by SSID, so the string compared below does not depend on the order the
        // list is left in.
        Map<String, String> kept = new TreeMap<String, String>();
        for (ScanResult sr : list) {
            kept.put(sr.SSID, sr.BSSID);
        }
        assertEquals(3, list.size());
        assertEquals("{Cafe=c1, Home=h2, Lab=l1}", kept.toString());
    }

    @Test
    public void dashcamMarkerIsTheMkdNameAnywhereInTheSsid() {
        assertTrue(DeviceSsidFilter.containsIgnoredSsid("CarDV_MKD_1234"));
        assertTrue(DeviceSsidFilter.containsIgnoredSsid("My-CarDV_MKD"));
        assertFalse(DeviceSsidFilter.containsIgnoredSsid("CarDV_ABC_1234"));
        // The same marker in lower case does not match, so the check is case sensitive.
        assertFalse(DeviceSsidFilter.containsIgnoredSsid("cardv_mkd_1234"));
        // A null SSID gives false rather than an exception.
        assertFalse(DeviceSsidFilter.containsIgnoredSsid(null));
    }

    @Test
    public void gatewayIsReadLowByteFirstElseMadeFromThePhoneAddress() throws Exception {
        Cameras.joinWifi("CAM", "192.72.1.1");
        // With a DHCP gateway present, the dotted address comes back in the same octet order that
        // joinWifi set it.
        assertEquals("192.72.1.1", WifiUtils.getInstance().getDhcpIp());

        Cameras.joinWifi("CAM", "10.0.5.1");
        android.net.wifi.WifiManager wifi = ConnectSteps.wifi();
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.5.23"));
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("10.0.5.1", WifiUtils.getInstance().getDhcpIp());

        // With neither a gateway nor a phone address, the result is null.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        assertNull(WifiUtils.getInstance().getDhcpIp());
    }
}
