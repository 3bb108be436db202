/*
 * Starts the app under Robolectric, checks what App sets up at start, then walks the launcher's
 * licence dialog through quit, reading the agreement, accepting, and a later launch that skips it.
 * launch() builds MainActivity from the package's own launch intent. licenceDialog() drains the
 * main looper so the dialog posted during setup is showing before it is read. press() clicks a
 * button and drains again so its handler runs. Acceptance is remembered across launches within one
 * test, so the order of the three launches in the gate test matters; the page test reads back the
 * asset the WebView loaded, in English and then in Chinese.
 */
package com.quarero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.LogUtils;
import com.quarero.app.common.DRActivity;
import com.quarero.app.common.medialist.callback.MediaDataAccess;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.helper.AppHolder;
import network.connectivity.NetworkMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The start: App, the launcher's licence gate and the licence page, as a phone starts the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {
    /**
     * The application Robolectric created for this test; the first test checks that it is App.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Uses the launcher intent a home screen would send, so MainActivity is reached the way a
     * phone starts it; setup() runs create, start and resume.
     */
    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * Idling first lets work posted during setup run before the latest dialog is read; the cast
     * requires the latest dialog to be an androidx AlertDialog.
     */
    private static AlertDialog licenceDialog() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * which is AlertDialog.BUTTON_POSITIVE, NEGATIVE or NEUTRAL; idling afterwards lets whatever
     * the click posts, such as finishing or starting an activity, happen before the caller
     * asserts.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void appStartUpSetsUpLoggingHelpersAndMedia() {
        assertTrue(app instanceof App);
        assertSame(app, AppHolder.getApplication());
        assertEquals("TMLog", LogUtils.getConfig().getGlobalTag());
        assertEquals(7, LogUtils.getConfig().getSaveDays());
        assertNotNull(NetworkMonitor.getInstance());
        assertNotNull(MediaDataAccess.getInstance());
        // The first log line under the tag "Analytics" must be the init message carrying the
        // package name.
        assertEquals("init com.quarero.mkd", ShadowLog.getLogsForTag("Analytics").get(0).msg);
    }

    @Test
    public void licenceGateQuitKeepsItAcceptLetsIn() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // DRActivity is not exported, so from outside the app it can only be reached through
        // MainActivity and its gate.
        assertFalse(app.getPackageManager().getActivityInfo(new ComponentName(app, DRActivity.class), 0).exported);

        MainActivity first = launch();
        assertEquals("Version 1.1.6", ((TextView) first.findViewById(R.id.version)).getText().toString());
        AlertDialog dialog = licenceDialog();
        // Not cancelable, so back or a touch outside cannot get past the gate.
        assertFalse(shadowOf(dialog).isCancelable());
        Screens.save(dialog, "start_licence_dialog");
        // Quit finishes the launcher without starting anything and records no acceptance, which is
        // why the second launch shows the dialog again.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());

        MainActivity second = launch();
        dialog = licenceDialog();
        // The neutral button opens LicenseActivity but leaves the dialog up, so the user can still
        // accept or quit after reading.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(LicenseActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isShowing());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertTrue(second.isFinishing());
        assertEquals(DRActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        // After accepting, no new dialog appears (the latest is still the one from the second
        // launch) and DRActivity starts at once.
        MainActivity third = launch();
        ShadowLooper.idleMainLooper();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(third.isFinishing());
        assertEquals(DRActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void licencePageShowsTheAgreementInTheUsersLanguage() throws Exception {
        MainActivity main = launch();
        // The intent the neutral button started is reused, so the page gets the same extras as in
        // the app.
        press(licenceDialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent agreement = shadowOf(main).getNextStartedActivity();
        LicenseActivity page = Robolectric.buildActivity(LicenseActivity.class, agreement).setup().get();
        assertEquals("<h1>User agreement</h1>", loadedHeading(page));
        Screens.save(page, "start_licence_page");
        ArrayList<View> back = new ArrayList<View>();
        // The back control is found by its visible text, not by an id.
        page.getWindow().getDecorView().findViewsWithText(back, page.getString(R.string.back), View.FIND_VIEWS_WITH_TEXT);
        back.get(0).performClick();
        assertTrue(page.isFinishing());

        // Changes the locale for activities built afterwards; the same intent then loads the
        // Chinese asset.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        LicenseActivity zh = Robolectric.buildActivity(LicenseActivity.class, agreement).setup().get();
        assertEquals("<h1>用户协议</h1>", loadedHeading(zh));
    }

    /** The heading of the asset that the page's WebView was told to load (the asset must exist). */
    private static String loadedHeading(LicenseActivity page) throws Exception {
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        String asset = url.substring(url.indexOf("android_asset/") + "android_asset/".length());
        try (InputStream in = page.getAssets().open(asset)) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Returns from the first "<h1>" through the first "</h1>" inclusive, 5 being the
            // length of "</h1>"; the asset must contain both tags.
            return html.substring(html.indexOf("<h1>"), html.indexOf("</h1>") + 5);
        }
    }
}
