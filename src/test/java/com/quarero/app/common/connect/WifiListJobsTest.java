/*
 * End-to-end tests of the Wi-Fi list page, driven the way a user would drive it. Each test starts
 * a fresh app with permissions granted on Home Wi-Fi, stages scan results and saved networks in
 * the shadowed WifiManager, and opens the page. It then taps rows, dialog buttons, the message
 * view or the refresh gesture. Broadcasts sent to the application stand in for the phone's Wi-Fi,
 * supplicant and network state changes. expectRows and expectMessage wait for the page to settle
 * before asserting, and Screens.save captures screenshots at chosen points.
 */
package com.quarero.app.common.connect;

import static com.quarero.app.common.connect.ConnectSteps.ap;
import static com.quarero.app.common.connect.ConnectSteps.expectRows;
import static com.quarero.app.common.connect.ConnectSteps.openWifiList;
import static com.quarero.app.common.connect.ConnectSteps.saveNetwork;
import static com.quarero.app.common.connect.ConnectSteps.scanResults;
import static com.quarero.app.common.connect.ConnectSteps.tapRow;
import static com.quarero.app.common.connect.ConnectSteps.wifi;
import static com.quarero.app.testsupport.AppDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Cameras;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import app.helper.WifiUtils;

/** The advanced connect page's Wi-Fi list, opened from the home screen's Wi-Fi button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WifiListJobsTest.DisconnectingWifiManager.class)
public class WifiListJobsTest {
    /**
     * Rows show this capability string as "PSK" and OPEN as "OPEN", as the expected rows below
     * spell out.
     */
    private static final String PSK = "[WPA2-PSK-CCMP][ESS]";
    private static final String OPEN = "[ESS]";

    /** Robolectric's WifiManager refuses disconnect(); the phone (the app targets SDK 28) drops the network. */
    @Implements(WifiManager.class)
    public static class DisconnectingWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean disconnect() {
            // An empty connection info leaves the app with no current network, which is what the
            // connected-network dialog's disconnect test checks.
            setConnectionInfo(ShadowWifiInfo.newInstance());
            return true;
        }
    }

    @Before
    public void phoneOnHomeWifi() {
        // The order matters: a fresh app, then permissions, then joining Home, so Home is the
        // connected network unless a test changes it.
        AppDriver.freshApp();
        Cameras.grantAll();
        Cameras.joinWifi("Home", "192.168.0.1");
    }

    @After
    public void closeScreens() {
        // Closes each test's screens so that its dialogs and pages cannot leak into the next test.
        AppDriver.closeScreens();
    }

    @Test
    public void listShowsOneRowPerSsidSortedWithDashcamMarker() {
        saveNetwork("Home");
        saveNetwork("Office");
        // CarDV has access points at -70 and -45, so its -45 ranks it above Cafe at -50. Home
        // comes first although it is the weakest (-85) because it is connected, Office second
        // because it is saved, and the empty SSID is dropped.
        scanResults(ap("Cafe", "[WEP]", -50), ap("CarDV_MKD_1234", OPEN, -70), ap("CarDV_MKD_1234", OPEN, -45),
                ap("", OPEN, -30), ap("Office", PSK, -80), ap("Home", PSK, -85));
        Activity list = openWifiList();
        // Connected first, then saved, then by signal (the dashcam's strongest access point counts).
        expectRows(list, "Home|Connected", "Office|Saved", "CarDV_MKD_1234|OPEN|dashcam", "Cafe|WEP");
        Screens.save(list, "connect_wifi_list");
    }

    @Test
    public void rescanByTapPullAndResume() {
        // An empty scan, so the first results broadcast finds nothing.
        scanResults();
        ConnectAdvanceActivity list = openWifiList();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)); // found nothing
        expectMessage(list, R.string.no_wifi_found_try_again);

        scanResults(ap("Cafe", OPEN, -50));
        // Tapping the message view starts a new scan, which picks up the Cafe result just staged.
        list.findViewById(R.id.wifi_msg).performClick();
        expectRows(list, "Cafe|OPEN");

        scanResults(ap("Cafe", OPEN, -50), ap("Shop", OPEN, -60));
        SwipeRefreshLayout swipe = list.findViewById(R.id.wifi_swipe);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        expectRows(list, "Cafe|OPEN", "Shop|OPEN");

        scanResults(ap("Cafe", OPEN, -50), ap("Shop", OPEN, -60), ap("Lab", OPEN, -70));
        // Pausing and resuming scans again and picks up Lab.
        AppDriver.controller(list).pause().resume();
        expectRows(list, "Cafe|OPEN", "Shop|OPEN", "Lab|OPEN");
    }

    @Test
    public void messagesWhenLocationOrWifiIsOff() {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off, which the page treats as location off.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        scanResults(); // the phone gives no scan results while location is off
        ConnectAdvanceActivity list = openWifiList();
        expectMessage(list, R.string.eanble_location_function_to_scan_wifi_list);
        AppDriver.controller(list).pause().resume(); // back from elsewhere, location still off
        expectMessage(list, R.string.eanble_location_function_to_scan_wifi_list);

        // Turning the network provider back on by itself is enough for the tap to scan again.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        scanResults(ap("Cafe", OPEN, -50));
        list.findViewById(R.id.wifi_msg).performClick();
        expectRows(list, "Cafe|OPEN");

        // Wi-Fi is turned off, and the phone does not let the app turn it on again.
        wifi().setWifiEnabled(false);
        // With the manager made unmodifiable, the app cannot turn Wi-Fi back on.
        shadowOf(wifi()).setWifiModifiable(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        expectMessage(list, R.string.enable_wifi_and_try_again);
        list.findViewById(R.id.wifi_msg).performClick();
        // A tap while Wi-Fi cannot be turned on leaves the same message showing.
        expectMessage(list, R.string.enable_wifi_and_try_again);
        Screens.save(list, "connect_wifi_off");

        // Where the app may turn Wi-Fi on, a tap does so and scans.
        shadowOf(wifi()).setWifiModifiable(true);
        list.findViewById(R.id.wifi_msg).performClick();
        assertTrue(wifi().isWifiEnabled());
        // Cafe is still staged from the earlier scan, so turning Wi-Fi on lists it again.
        expectRows(list, "Cafe|OPEN");
    }

    @Test
    public void joinOpenAndSecuredNetworks() {
        scanResults(ap("Shop", OPEN, -50), ap("Cafe", PSK, -60));
        Activity list = openWifiList();
        expectRows(list, "Shop|OPEN", "Cafe|PSK");

        tapRow(list, "Shop");
        // An open network is joined straight away, with no password dialog: a toast appears and
        // the page has added and enabled a configuration for it.
        assertEquals(list.getString(R.string.connecting_wait), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(wifi()).isNetworkEnabled(configured("Shop").networkId));

        tapRow(list, "Cafe");
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.wifi_dialog_pwd);
        // Seven characters are refused: a toast, the dialog stays open and nothing is saved.
        password.setText("1234567");
        Screens.save(dialog, "connect_wifi_password");
        dialog.findViewById(R.id.btn_sure).performClick();
        assertEquals(list.getString(R.string.wifi_input_pwd_not_enough), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(configured("Cafe"));

        // Eight characters is the shortest password accepted.
        password.setText("12345678");
        dialog.findViewById(R.id.btn_sure).performClick();
        assertFalse(dialog.isShowing());
        WifiConfiguration cafe = configured("Cafe");
        // The key is stored in quotes, like the SSID.
        assertEquals("\"12345678\"", cafe.preSharedKey);
        assertTrue(shadowOf(wifi()).isNetworkEnabled(cafe.networkId));
        // Enabling a network here does not change the connection info, so both rows show Saved
        // rather than Connected.
        expectRows(list, "Shop|Saved", "Cafe|Saved");
    }

    @Test
    public void savedNetworkDialogConnectsDisablesAndRemoves() {
        int office = saveNetwork("Office");
        saveNetwork("Lab");
        scanResults(ap("Office", PSK, -50), ap("Lab", PSK, -60));
        Activity list = openWifiList();
        // Both are saved, so they are ordered by signal: Office at -50, then Lab at -60.
        expectRows(list, "Office|Saved", "Lab|Saved");

        tapRow(list, "Office");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.status_saved), text(dialog, R.id.wifi_dialog_status));
        Screens.save(dialog, "connect_wifi_saved_dialog");
        // The saved dialog's confirm button enables the network, and the row then shows
        // Connecting….
        dialog.findViewById(R.id.btn_sure).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(wifi()).isNetworkEnabled(office));
        expectRows(list, "Office|Connecting…", "Lab|Saved");

        tapRow(list, "Office");
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_disable).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(wifi()).isNetworkEnabled(office));
        // Disabling an enabled network opens no further dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // The phone refuses to disable Lab (it is not enabled): the page says to forget it in the settings.
        tapRow(list, "Lab");
        // Lab was never enabled, so the disable is refused and a dialog naming Lab appears
        // instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disable).performClick();
        ShadowLooper.idleMainLooper();
        Dialog forget = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.not_rady_for_advance_connect, "Lab"), text(forget, R.id.tvMsg));
        Screens.save(forget, "connect_wifi_forget_dialog");
        // Taps the view showing the got_it text inside the dialog's window.
        tap(forget.getWindow().getDecorView(), R.string.got_it);
        assertFalse(forget.isShowing());

        tapRow(list, "Office");
        // The cancel button removes the saved configuration.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertNull(configured("Office"));
        // Lab, still saved, ranks above Office, which is now unsaved and shows its security even
        // though its signal is stronger.
        expectRows(list, "Lab|Saved", "Office|PSK");
    }

    @Test
    public void connectedNetworkDialogDisablesOrDisconnects() {
        int home = saveNetwork("Home");
        // Enabled first, because disabling a network that is not enabled is refused, as the Lab
        // case above shows.
        wifi().enableNetwork(home, true);
        scanResults(ap("Home", PSK, -50));
        Activity list = openWifiList();
        expectRows(list, "Home|Connected");

        tapRow(list, "Home");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.status_connected), text(dialog, R.id.wifi_dialog_status));
        Screens.save(dialog, "connect_wifi_connected_dialog");
        dialog.findViewById(R.id.btn_disable).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(wifi()).isNetworkEnabled(home));

        tapRow(list, "Home");
        // Confirming on the connected network disconnects through DisconnectingWifiManager, and
        // the row drops to Saved.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        assertFalse(WifiUtils.getInstance().isWifiConnected());
        expectRows(list, "Home|Saved");
    }

    @Test
    public void rowStatusFollowsWifiBroadcasts() {
        saveNetwork("Home");
        int office = saveNetwork("Office");
        scanResults(ap("Home", PSK, -60), ap("Office", PSK, -50));
        Activity list = openWifiList();
        // Home is connected from setup, so it comes first although Office is stronger.
        expectRows(list, "Home|Connected", "Office|Saved");
        tapRow(list, "Office");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        assertTrue(shadowOf(wifi()).isNetworkEnabled(office));

        // The phone leaves Home and joins Office, telling the app each step.
        WifiInfo joining = ShadowWifiInfo.newInstance();
        shadowOf(joining).setSSID("Office");
        shadowOf(joining).setSupplicantState(SupplicantState.AUTHENTICATING);
        shadowOf(wifi()).setConnectionInfo(joining);
        networkState(NetworkInfo.DetailedState.AUTHENTICATING);
        expectRows(list, "Home|Saved", "Office|Checking the password…");
        // A supplicant disconnect carrying an authentication error turns the row into Wrong
        // password.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        expectRows(list, "Home|Saved", "Office|Wrong password");
        networkState(NetworkInfo.DetailedState.OBTAINING_IPADDR);
        expectRows(list, "Home|Saved", "Office|Getting an IP address…");
        // The connection info is switched to Office before the CONNECTED broadcast, which puts
        // Office first.
        Cameras.joinWifi("Office", "192.168.5.1");
        networkState(NetworkInfo.DetailedState.CONNECTED);
        expectRows(list, "Office|Connected", "Home|Saved");
        Screens.save(list, "connect_wifi_joined");
    }

    private static void networkState(NetworkInfo.DetailedState state) {
        // The coarse state is CONNECTING on every call, even with CONNECTED detail; only the
        // detailed state differs between calls.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTING)));
    }

    private static void expectMessage(final Activity list, int message) {
        // Waits only for the message to become visible, then checks its text and that the list's
        // swipe layout is hidden.
        final TextView view = list.findViewById(R.id.wifi_msg);
        AppDriver.eventually(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(list.getString(message), view.getText().toString());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.wifi_swipe).getVisibility());
    }

    private static WifiConfiguration configured(String ssid) {
        // Compares against the quoted SSID and returns null when the network is not configured.
        for (WifiConfiguration cfg : wifi().getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(cfg.SSID)) {
                return cfg;
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
