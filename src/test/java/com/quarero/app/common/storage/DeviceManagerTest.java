/*
 * Exercises DeviceManager's static helpers directly, with no screens open. It covers which
 * DeviceSettingsEditor getInstance returns, the state and Wi-Fi broadcasts sent through
 * LocalBroadcastManager, the preference files it reads and writes, and the diagnostic log. setUp
 * clears the static listener and registers one receiver for both broadcast actions. Each test can
 * then count what was sent in received, once the main looper has been idled.
 */
package com.quarero.app.common.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.helper.SharedPrefs;

/** The hub's own rules: registered plug-in, state broadcast, saved Wi-Fi, connect mode, last IP, the log. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private Context app;
    /**
     * A fresh list per test, since JUnit builds a new instance for each one.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The listener is static, so a plug-in registered by one test would otherwise be handed
        // out in the next.
        DeviceManager.setListener(null);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // Both the state action and the Wi-Fi action land in the same list, so counts cover both.
        IntentFilter filter = new IntentFilter("DrHelper.STATE_CHANGED");
        filter.addAction("com.quarero.carnet.ACTION_DR_WIFI_CHANGED");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @Test
    public void getInstanceHandsOutTheRegisteredPlugin() {
        DeviceManager.DeviceSettingsEditor first = DeviceManager.getInstance();
        // With no listener, each call gives a new fallback object rather than a shared one.
        assertNotSame(first, DeviceManager.getInstance());
        // The fallback reports itself not connected.
        assertFalse(first.isConnected());
        DeviceManager.DeviceSettingsEditor plugin = new DeviceManager.DeviceSettingsEditor() {
        };
        DeviceManager.setListener(plugin);
        // Once set, the registered plug-in is returned as is.
        assertSame(plugin, DeviceManager.getInstance());
    }

    @Test
    public void stateIsBroadcastAndTheConnectedCodeKept() {
        // Saves a camera code so the CONNECTED notice below has one to keep.
        CameraClient.saveDeviceInfo(RuntimeEnvironment.getApplication(), "1095", "HI3X", "D020", "M058");
        DeviceManager.notifyState(DeviceManager.ConnectionState.CONNECTED);
        ShadowLooper.idleMainLooper();
        // CONNECTED copies the saved code into dvr_connected; the idle lets the broadcast arrive
        // first.
        assertEquals("1095", SharedPrefs.getDefault().getString("dvr_connected"));
        assertEquals(DeviceManager.ConnectionState.CONNECTED, DeviceManager.parseState(received.get(0)));

        DeviceManager.notifyState(DeviceManager.ConnectionState.CONNECTING);
        // CONNECTING leaves the kept code untouched.
        assertEquals("1095", SharedPrefs.getDefault().getString("dvr_connected"));
        DeviceManager.notifyState(DeviceManager.ConnectionState.DISCONNECTED);
        ShadowLooper.idleMainLooper();
        // DISCONNECTED clears the kept code to an empty string.
        assertEquals("", SharedPrefs.getDefault().getString("dvr_connected"));
        // One broadcast per notice: CONNECTED, CONNECTING and DISCONNECTED.
        assertEquals(3, received.size());
        // A state name the enum does not know parses to null rather than throwing.
        assertNull(DeviceManager.parseState(new Intent("DrHelper.STATE_CHANGED").putExtra("state", "LOST")));
    }

    @Test
    public void wifiInfoIsRewrittenOnlyWhenItChanges() {
        CameraClient.saveDeviceInfo(RuntimeEnvironment.getApplication(), "1070", "NT9X", "D046", "M000");
        SharedPreferences saved = app.getSharedPreferences("dr_wifi", Context.MODE_PRIVATE);
        // The entry is stored under the camera code as SSID, passphrase and a further part, joined
        // by colons.
        DeviceManager.saveWifiInfo("1070", "NT9X_CAM", "12345678");
        String first = saved.getString("1070", null);
        assertTrue(first.startsWith("NT9X_CAM:12345678:"));
        DeviceManager.saveWifiInfo("1070", "NT9X_CAM", "12345678");
        // Saving identical info leaves the stored entry as it was.
        assertEquals(first, saved.getString("1070", null));
        ShadowLooper.idleMainLooper();
        // Only the first of the two identical saves sent a Wi-Fi broadcast.
        assertEquals(1, received.size());
        // The false argument still rewrites the entry, but sends no broadcast, so the count stays
        // at 1.
        DeviceManager.saveWifiInfo("1070", "NT9X_CAM", "87654321", false);
        assertTrue(saved.getString("1070", null).startsWith("NT9X_CAM:87654321:"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
    }

    @Test
    public void wifiInfoOfAnotherCodeIsComparedWithItsOwnEntry() {
        CameraClient.saveDeviceInfo(RuntimeEnvironment.getApplication(), "1105", "AI8X", "D069", "M000");
        // The saved code is 1105 but the info is for 1082. The repeat is compared with 1082's own
        // entry, so it is seen as unchanged and only one broadcast is sent.
        DeviceManager.saveWifiInfo("1082", "MSTAR_CAM", "12345678");
        DeviceManager.saveWifiInfo("1082", "MSTAR_CAM", "12345678");
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
    }

    @Test
    public void advancedConnectFlagIsTheOneTheConnectScreensWrite() {
        // Writes the flag the way the connect screens store it, in connect_type under advance.
        app.getSharedPreferences("connect_type", Context.MODE_PRIVATE).edit().putBoolean("advance", true).apply();
        assertTrue(DeviceManager.isAdvanceConnect());
        DeviceManager.setAdvanceConnect(false);
        // The read's default is true, so getting false proves setAdvanceConnect wrote false.
        assertFalse(app.getSharedPreferences("connect_type", Context.MODE_PRIVATE).getBoolean("advance", true));
    }

    @Test
    public void lastIpAndSavedNetworkComeFromTheNetworkPrefs() {
        assertNull(DeviceManager.getLastDvrIp());
        // With empty network prefs there is no last IP and no saved network matches.
        assertFalse(DeviceManager.isCurrentNetwork());
        app.getSharedPreferences("SP_NETWORK", Context.MODE_PRIVATE).edit().putString("SP_LAST_DVR_IP", "192.168.10.1").apply();
        // The last IP is read from SP_NETWORK under SP_LAST_DVR_IP.
        assertEquals("192.168.10.1", DeviceManager.getLastDvrIp());
    }

    @Test
    public void diagnosticLogStartsWithAHeaderAndKeepsBothParts() {
        DeviceManager.appendLog("old line");
        DeviceManager.appendSendLog("old result");
        // logSystemInfo starts a new log with a header and empties the send log, dropping the old
        // lines added just before.
        DeviceManager.logSystemInfo();
        assertFalse(DeviceManager.getLog().contains("old line"));
        assertEquals("", DeviceManager.getSendLog());
        // The header carries the version text the assertion looks for.
        assertTrue(DeviceManager.getLog().contains("1.1.6"));
        DeviceManager.logConnectInfo("192.168.1.254");
        DeviceManager.appendSendLog("refused");
        // logConnectInfo appends the given IP as the log's last text.
        assertTrue(DeviceManager.getLog().trim().endsWith("192.168.1.254"));
        // Each send-log entry is prefixed with ">>" and ends with a newline.
        assertEquals(">>refused\n", DeviceManager.getSendLog());

        // The flag is static and may carry over from other tests, so only the flip relative to its
        // current value is checked.
        boolean before = DeviceManager.testInfoOpen;
        DeviceManager.toggleTestInfo();
        assertEquals(!before, DeviceManager.testInfoOpen);
    }
}
