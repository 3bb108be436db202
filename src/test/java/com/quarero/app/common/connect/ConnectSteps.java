package com.quarero.app.common.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.DRActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import app.helper.DeviceUtil;

/** The connect screens' steps as a user takes them, shared by the connect tests. */
final class ConnectSteps {
    private ConnectSteps() {
    }

    private static final List<ActivityController<?>> OPENED = new ArrayList<ActivityController<?>>();

    /** Forgets what earlier tests left in the app's singletons: their receivers and plug-in. */
    static void freshApp() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        DeviceManager.setListener(null);
    }

    /** Opens a screen as Android does when it is started with this intent. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(screen);
        return screen;
    }

    /** Closes every screen the test opened, so that none hears the next test's broadcasts. */
    static void closeScreens() {
        for (ActivityController<?> screen : OPENED) {
            screen.close();
        }
        OPENED.clear();
        ShadowLooper.idleMainLooper();
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    static ScanResult ap(String ssid, String capabilities, int level) {
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:" + (10 + Math.abs(level)), capabilities, level, 2412);
    }

    static void scanResults(ScanResult... results) {
        shadowOf(wifi()).setScanResults(new ArrayList<ScanResult>(Arrays.asList(results)));
    }

    /** A WPA network the phone has saved; returns its network id. */
    static int saveNetwork(String ssid) {
        WifiConfiguration cfg = new WifiConfiguration();
        cfg.SSID = "\"" + ssid + "\"";
        cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return wifi().addNetwork(cfg);
    }

    static View byText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the view showing this text in the window (an activity's or a dialog's root view), a while
     * after the last tap as a person would (the app ignores a tap within 500 ms of the one before).
     */
    static void tap(View root, int textRes) {
        View view = byText(root, root.getContext().getString(textRes));
        assertNotNull("no view shows " + root.getContext().getString(textRes), view);
        ReflectionHelpers.setStaticField(DeviceUtil.class, "lastClickTime", 0L);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tap(Activity activity, int textRes) {
        tap(activity.getWindow().getDecorView(), textRes);
    }

    /**
     * Home screen → Wi-Fi button → (permissions granted) the advanced Wi-Fi list. Android then hands
     * the page's new receiver the phone's sticky Wi-Fi state, after the page has opened
     * (Robolectric would deliver a sticky broadcast inside registerReceiver, before onResume).
     */
    static ActivityController<ConnectAdvanceActivity> openWifiList() {
        Activity home = open(DRActivity.class, null).get();
        tap(home, R.string.home_wifi);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ConnectAdvanceActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ConnectAdvanceActivity> page = open(ConnectAdvanceActivity.class, next);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, wifi().getWifiState()));
        return page;
    }

    /** Each row as the user reads it: "SSID|status or security", plus "|dashcam" when marked. */
    static List<String> rows(Activity list) {
        ListView view = list.findViewById(R.id.wifi_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            rows.add(((TextView) row.findViewById(R.id.wifi_ssid)).getText() + "|" + ((TextView) row.findViewById(R.id.wifi_info)).getText()
                    + (row.findViewById(R.id.guess_dvr).getVisibility() == View.VISIBLE ? "|dashcam" : ""));
        }
        return rows;
    }

    /** Waits (up to 10 s, running the main looper) until the list shows these rows. */
    static void expectRows(final Activity list, String... expected) {
        final List<String> want = Arrays.asList(expected);
        poll(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list).equals(want);
            }
        });
        assertEquals(want, rows(list));
    }

    /** Taps the row of this SSID. */
    static void tapRow(Activity list, String ssid) {
        ListView view = list.findViewById(R.id.wifi_list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (ssid.equals(((ConnectAdvanceActivity.WifiNetwork) view.getAdapter().getItem(i)).scanResult.SSID)) {
                view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row " + ssid);
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        if (!poll(condition)) {
            fail("timed out waiting for " + what);
        }
    }

    /** Runs the main looper until the condition holds, for up to 10 s; false when it never did. */
    static boolean poll(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 200; i++) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return false;
    }
}
