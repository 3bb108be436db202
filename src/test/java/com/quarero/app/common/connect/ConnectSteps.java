/*
 * Helpers that drive the connect page's Wi-Fi list through the shadowed WifiManager and the page's
 * real views. A test stages scan results and saved networks first, opens the page, then waits with
 * expectRows until scanning settles before tapping rows. rows and tapRow both read the adapter of
 * the same ListView, and tapRow finds a row by its SSID rather than its position.
 */
package com.quarero.app.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarero.app.testsupport.AppDriver;
import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;


/** The Wi-Fi list of the connect page as a user sees and taps it, shared by the connect tests. */
final class ConnectSteps {
    private ConnectSteps() {
    }

    static WifiManager wifi() {
        // Every call returns the application's WifiManager, whose shadow holds the state the
        // helpers share within a test.
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static ScanResult ap(String ssid, String capabilities, int level) {
        // The BSSID is derived from the level, so -50 gives "02:00:00:00:00:60". Two access points
        // in one scan differ in BSSID only if their levels differ.
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:" + (10 + Math.abs(level)), capabilities, level, 2412);
    }

    static void scanResults(ScanResult... results) {
        // Copies the arguments into a mutable list; calling it with no arguments stages an empty
        // scan.
        shadowOf(wifi()).setScanResults(new ArrayList<ScanResult>(Arrays.asList(results)));
    }

    /** A WPA network the phone has saved; returns its network id. */
    static int saveNetwork(String ssid) {
        WifiConfiguration cfg = new WifiConfiguration();
        // Configured SSIDs are stored in quotes; configured() in WifiListJobsTest looks them up in
        // the same quoted form.
        cfg.SSID = "\"" + ssid + "\"";
        cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // Returns the id the shadow assigns, which tests later pass to isNetworkEnabled.
        return wifi().addNetwork(cfg);
    }

    /**
     * Home screen → Wi-Fi button → (permissions granted) the advanced Wi-Fi list. Android then hands
     * the page's new receiver the phone's sticky Wi-Fi state, after the page has opened
     * (Robolectric would deliver a sticky broadcast inside registerReceiver, before onResume).
     */
    static ConnectAdvanceActivity openWifiList() {
        ConnectAdvanceActivity page = AppDriver.connectPage();
        // The extra carries the manager's current state, so the page gets the same value it would
        // read for itself.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, wifi().getWifiState()));
        return page;
    }

    /** Each row as the user reads it: "SSID|status or security", plus "|dashcam" when marked. */
    static List<String> rows(Activity list) {
        ListView view = list.findViewById(R.id.wifi_list);
        List<String> rows = new ArrayList<String>();
        // Passing no recycled view builds each row from the adapter item as it stands now.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            rows.add(((TextView) row.findViewById(R.id.wifi_ssid)).getText() + "|" + ((TextView) row.findViewById(R.id.wifi_info)).getText()
                    + (row.findViewById(R.id.guess_dvr).getVisibility() == View.VISIBLE ? "|dashcam" : ""));
        }
        return rows;
    }

    /** Waits (running the main looper) until the page's scans are done and the list shows these rows. */
    static void expectRows(final Activity list, String... expected) {
        final List<String> want = Arrays.asList(expected);
        AppDriver.eventually(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold together: matching rows while a scan is still running
                // could change again straight after.
                return scansDone(list) && rows(list).equals(want);
            }
        });
        // Repeats the check as an assertion so that a mismatch reports the expected and actual
        // lists.
        assertEquals(want, rows(list));
    }

    /**
     * The page's latest scan thread has ended and what it posted has been shown, and showing it
     * started no other: a scan still running when a row is tapped would rebuild the list after the
     * tap, and the row would lose the status the tap gave it.
     */
    static boolean scansDone(Activity list) {
        // Reads the page's private scanThread by reflection, so this name must match the field in
        // the activity.
        Thread scan = ReflectionHelpers.getField(list, "scanThread");
        if (scan != null && scan.isAlive()) {
            return false;
        }
        // Running the posted results may itself start a new scan thread.
        ShadowLooper.idleMainLooper();
        // A reference comparison: if idling replaced the thread, this returns false and the caller
        // polls again.
        return ReflectionHelpers.getField(list, "scanThread") == scan;
    }

    /** Taps the row of this SSID. */
    static void tapRow(Activity list, String ssid) {
        ListView view = list.findViewById(R.id.wifi_list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Matches the item's unquoted scan SSID exactly.
            if (ssid.equals(((ConnectAdvanceActivity.WifiNetwork) view.getAdapter().getItem(i)).scanResult.SSID)) {
                // Passes the row index as both the position and the id.
                view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
                // Runs the work the click posted before the caller looks at dialogs or toasts.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when no row has this SSID.
        fail("no row " + ssid);
    }
}
