/*
 * Sets up a StandinDashcam of one family for a test and makes the Robolectric phone look connected
 * to that camera's Wi-Fi. start runs the whole sequence: it copies a fresh card from Media, starts
 * the camera on it, routes the app's device traffic to it, then builds the Wi-Fi, DHCP and
 * connectivity state through joinWifi and grants the permissions. joinWifi clears WifiUtils'
 * shared static instance, so each call affects only the app objects created after it. gateway
 * links the two halves, so the phone's gateway always matches the family whose camera is running.
 */
package com.quarero.app.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import app.helper.WifiUtils;

import standin.dashcam.StandinDashcam;

/**
 * Runs the stand-in dashcam of a family for a test: its card is a folder of real media made with
 * ffmpeg, the JVM's SOCKS properties point the app's device addresses at it, and the phone's Wi-Fi
 * presents the family's gateway.
 */
public final class Cameras {
    private Cameras() {
    }

    /**
     * Each family has one fixed gateway, and every family without its own case shares the default
     * address; start passes the result to joinWifi.
     */
    public static String gateway(StandinDashcam.Family family) {
        switch (family) {
            case HISILICON:
                return "192.168.11.1";
            case NOVATEK:
                return "192.168.1.254";
            case MSTAR:
                return "192.72.1.1";
            case SIGMASTAR:
                return "192.168.20.1";
            default:
                return "192.168.10.1";
        }
    }

    /** A camera slow to answer: holds the calling thread so long, and an interrupt does not cut it short. */
    public static void answerSlowly(long millis) {
        // The deadline is on the wall clock and is checked in 10 ms sleeps, so the call returns at
        // most about one step after millis, and at once when millis is zero or negative.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // still waiting for the reply
            }
        }
    }

    /** Starts the camera on a fresh copy of the family's card and presents its Wi-Fi and gateway. */
    public static StandinDashcam start(StandinDashcam.Family family, Map<String, String> settings) throws IOException {
        // The card is a new temporary copy each time, so one test's changes to its files never
        // reach the next test.
        File card = Media.freshCard(family);
        StandinDashcam camera = StandinDashcam.start(family, card, settings);
        camera.useAsProxy();
        // The SSID is the family's enum name plus "_CAM", and the gateway comes from the same
        // family.
        joinWifi(family.name() + "_CAM", gateway(family));
        grantAll();
        return camera;
    }

    /**
     * Presents a connected Wi-Fi network with this SSID (plain, as the user sees it; WifiInfo quotes
     * it) whose DHCP gateway is the given address. WifiUtils is made anew so that it reads this
     * test's WifiManager (it keeps the one of the application it first saw).
     */
    public static void joinWifi(String ssid, String gateway) {
        // Clearing the static field makes the next WifiUtils user build a new instance against
        // this test's application.
        ReflectionHelpers.setStaticField(WifiUtils.class, "instance", null);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = toInt(gateway);
        String[] parts = gateway.split("\\.");
        // The phone's own address is host 100 in the gateway's first three octets; the gateway
        // must be dotted with four parts, or parts[2] throws.
        dhcp.ipAddress = toInt(parts[0] + "." + parts[1] + "." + parts[2] + ".100");
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        try {
            // The argument is an IP literal, so getByName parses it without a lookup; the catch
            // only wraps the checked exception.
            shadowOf(info).setInetAddress(java.net.InetAddress.getByName(parts[0] + "." + parts[1] + "." + parts[2] + ".100"));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        // A COMPLETED supplicant state with a real network id makes the connection look associated
        // and not merely enabled.
        shadowOf(info).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // ConnectivityManager must also report connected Wi-Fi, because the WifiManager shadow
        // alone does not change the active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static void grantAll() {
        // The location and storage permissions are granted on the application's shadow, for every
        // screen opened after this call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** An IPv4 address as Android's DhcpInfo keeps it (first octet in the low byte). */
    static int toInt(String ip) {
        String[] p = ip.split("\\.");
        return Integer.parseInt(p[0]) | Integer.parseInt(p[1]) << 8 | Integer.parseInt(p[2]) << 16 | Integer.parseInt(p[3]) << 24;
    }
}
