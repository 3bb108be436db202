/*
 * Robolectric tests of the home screen, each starting from the launcher through openHome. Screens
 * are followed by taking the intents an activity started and opening them. Permission requests are
 * answered by feeding results back to the activity. Dialogs and texts that the app's threads post
 * are waited for by polling. Update checks are answered by a NOVATEK StandinDashcam used as a
 * proxy, and connection tests use Cameras.start instead. tearDown ends the camera, deletes the
 * large cache file and resets the debug flag.
 */
package com.quarero.app;

import static com.quarero.app.testsupport.AppDriver.connectPage;
import static com.quarero.app.testsupport.AppDriver.connecting;
import static com.quarero.app.testsupport.AppDriver.open;
import static com.quarero.app.testsupport.AppDriver.showing;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static com.quarero.app.testsupport.AppDriver.waitForText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quarero.app.common.DRActivity;
import com.quarero.app.common.connect.ConnectAdvanceActivity;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.common.storage.StorageActivity;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Cameras;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import app.helper.SharedPrefs;
import app.helper.StorageUtil;
import d.b.a.dialog.MsgDialog;
import standin.dashcam.StandinDashcam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The home screen (DRActivity) and what it leads to, reached from the launcher through the licence gate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {
    /**
     * The exact list and order that the home screen requests, compared with assertArrayEquals, so
     * a reordering fails the tests.
     */
    private static final String[] ASKED = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * %s takes the offered version. The notice text and the note reappear in the dialogs awaited
     * below.
     */
    private static final String NOTICE = "{\"notice\":\"Road works on the A1\",\"android\":{\"ver\":\"%s\",\"note\":\"Faster album\"}}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that start a camera, and null in the others.
     */
    private StandinDashcam camera;
    /**
     * Set only by the cache test. Deleted afterwards because the file is sized at 5 GB.
     */
    private File bigCache;

    @After
    public void tearDown() {
        // Screens are closed as the phone would close them, so none stays registered for later tests.
        AppDriver.end(camera);
        if (bigCache != null) {
            bigCache.delete();
        }
        // A static flag that outlives the test, so it is reset for the next one.
        DeviceManager.testInfoOpen = false;
    }

    /** Starts the app from its launcher entry, accepting the licence when it is asked for. */
    private DRActivity openHome() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = open(MainActivity.class, launcher);
        // The licence dialog appears only after posted work runs, hence the idle before looking
        // for it.
        ShadowLooper.idleMainLooper();
        Dialog licence = ShadowDialog.getLatestDialog();
        // Accepting only when it is showing lets openHome run whether or not the licence is asked,
        // as with the second call in newerVersionOffersTheStoreThenTheNotice.
        if (licence instanceof AlertDialog && licence.isShowing()) {
            ((AlertDialog) licence).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // After acceptance MainActivity has started DRActivity, which is opened from that intent.
        return open(DRActivity.class, next(main));
    }

    private static Intent next(Activity activity) {
        // Takes the oldest queued started intent, or null when there is none. Tests use the null
        // to assert that nothing was opened.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits until a MsgDialog showing this text is up, as the app's threads post it. */
    private static MsgDialog awaitDialog(final String shown) {
        // The lookup repeats on each poll until a MsgDialog with the text is up, and is then run
        // once more to return it.
        waitFor("a dialog with: " + shown, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return showing(null, shown) instanceof MsgDialog;
            }
        });
        return (MsgDialog) showing(null, shown);
    }

    private StandinDashcam serveUpdate(String json) throws Exception {
        // Each call uses a fresh temporary card directory. As proxy, the camera records the app's
        // requests and answers the update check with the given JSON.
        camera = StandinDashcam.start(StandinDashcam.Family.NOVATEK, Files.createTempDirectory("card").toFile(), null);
        camera.useAsProxy();
        camera.serveUpdate(json);
        return camera;
    }

    @Test
    public void homeShowsVersionAndOpensLicenceIcpAndHelp() throws Exception {
        DRActivity home = openHome();
        // The app's own version, 1.1.6, is what the update tests compare against.
        assertEquals("Version 1.1.6", ((TextView) home.findViewById(R.id.version)).getText().toString());
        Screens.save(home, "home");
        tap(home, R.string.licence_title);
        // Each link is checked by the intent it started, not by opening the screen.
        assertEquals(LicenseActivity.class.getName(), screen(next(home)));
        tap(home, R.string.home_icp);
        Intent icp = next(home);
        assertEquals(Intent.ACTION_VIEW, icp.getAction());
        assertEquals("https://beian.miit.gov.cn", icp.getDataString());

        tap(home, R.string.home_help);
        HelpActivity help = open(HelpActivity.class, next(home));
        Screens.save(help, "home_help");
        // A long press saves the QR image to DCIM. It is compared byte for byte with the bundled
        // asset.
        help.findViewById(R.id.help_qr).performLongClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Acme_qr.jpg");
        try (InputStream in = help.getAssets().open("help/help_qr.jpg")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
        // The confirmation is posted after the save, so it is awaited and then dismissed.
        awaitDialog("The QR code was saved to the album: " + saved.getPath()).dismiss();
        tap(help, R.string.help_web);
        assertEquals("http://www.vendor.example", next(help).getDataString());
        tap(help, R.string.help_tel);
        Intent dial = next(help);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-555-0100", dial.getDataString());

        // Back on the home screen finishes it.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void threeLongPressesOnTheLogoTurnOnTheDebugLog() {
        DRActivity home = openHome();
        View logo = home.findViewById(R.id.logo);
        // Two long presses leave the flag off and the third turns it on. The idle lets the
        // confirming toast appear.
        logo.performLongClick();
        logo.performLongClick();
        assertFalse(DeviceManager.testInfoOpen);
        logo.performLongClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DeviceManager.testInfoOpen);
        assertEquals(home.getString(R.string.open_test_information), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backDisconnectsAConnectedDashcam() throws Exception {
        camera = Cameras.start(StandinDashcam.Family.HISILICON, null);
        DRActivity home = openHome();
        // Wi-Fi button, connect page, its connect button and the offer to connect anyway.
        connecting(connectPage(home));
        // The connection completes on other threads, so the loop polls until the manager reports
        // it.
        waitFor("CONNECTED", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().isConnected();
            }
        });

        home.onBackPressed();
        assertTrue(home.isFinishing());
        // onBackPressed both finishes home and disconnects before it returns, so the check needs
        // no wait.
        assertFalse(DeviceManager.getInstance().isConnected());
    }

    @Test
    public void newerVersionOffersTheStoreThenTheNotice() throws Exception {
        // 1.2.0 is newer than 1.1.6, so an offer comes before the notice.
        serveUpdate(String.format(NOTICE, "1.2.0"));
        DRActivity home = openHome();
        // The offer joins the version and the note with a newline.
        MsgDialog offer = awaitDialog("New app version 1.2.0\nFaster album");
        Screens.save(offer, "home_new_version");
        // Confirming closes the offer and opens the store page. The notice follows only after the
        // offer is gone.
        offer.findViewById(R.id.tvConfirm).performClick();
        assertFalse(offer.isShowing());
        assertEquals("https://a.app.qq.com/o/simple.jsp?pkgname=com.quarero.mkd", next(home).getDataString());
        awaitDialog("Road works on the A1").findViewById(R.id.tvConfirm).performClick();
        // The recorded request shows the check went through the proxy, and the answer was stored
        // under upgrade_info.
        assertTrue(camera.requests().contains("updates.example:80 GET /update.json"));
        assertTrue(SharedPrefs.getDefault().getString("upgrade_info").contains("\"ver\":\"1.2.0\""));

        // A second start makes the offer again. Cancelling opens nothing, and the notice still
        // follows.
        DRActivity again = openHome();
        offer = awaitDialog("New app version 1.2.0");
        offer.findViewById(R.id.tvCancel).performClick();
        assertFalse(offer.isShowing());
        assertNull(next(again));
        awaitDialog("Road works on the A1");
    }

    @Test
    public void sameVersionShowsTheNotice() throws Exception {
        serveUpdate(String.format(NOTICE, "1.1.6"));
        openHome();
        Screens.save(awaitDialog("Road works on the A1"), "home_notice");
        // No toast appears either, so the same version gives the notice alone.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void newerVersionWithFewerPartsIsOffered() throws Exception {
        // The two-part 2.0 still counts as newer than the three-part 1.1.6.
        serveUpdate(String.format(NOTICE, "2.0"));
        openHome();
        awaitDialog("New app version 2.0\nFaster album");
    }

    /**
     * Answers the system's permission screen that the last request opened: every asked permission
     * with this result, or, with null, no answer at all (the screen closed before the user chose).
     */
    private static void answerPermissions(Activity activity, Integer result) {
        // Reads the names from the last request, so the answer covers exactly what was asked.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        Intent answer = null;
        // Builds the result as the system screen sends it: the asked names and one equal result
        // per name, e.g. three names denied give three PERMISSION_DENIED entries.
        if (result != null) {
            int[] results = new int[asked.length];
            Arrays.fill(results, result);
            answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        }
        // The request appears as an activity started for result. The assert makes sure it is the
        // permission screen before the answer is delivered to it.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen.getAction());
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void grantedPermissionsOpenTheAlbumAndTheWifiPage() throws Exception {
        DRActivity home = openHome();
        tap(home, R.string.home_wifi);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertArrayEquals(ASKED, asked.requestedPermissions);
        // Granting before the answer lets any later check by the app find the permissions held, as
        // it will on the media tap below.
        Cameras.grantAll();
        answerPermissions(home, PackageManager.PERMISSION_GRANTED);
        assertEquals(ConnectAdvanceActivity.class.getName(), screen(next(home)));

        // All permissions are now held, so the album opens at once with no new request.
        tap(home, R.string.home_media);
        assertEquals(MediaListActivity.class.getName(), screen(next(home)));
    }

    @Test
    public void deniedPermissionsShowTheRationaleWithSettings() throws Exception {
        DRActivity home = openHome();
        tap(home, R.string.home_media);
        // A denial brings up the rationale dialog.
        answerPermissions(home, PackageManager.PERMISSION_DENIED);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.format_rationale_other), text(rationale, R.id.rational_message_tv));
        Screens.save(rationale, "home_permission_rationale");
        // Go-to-settings opens the app's system details for result with the same code. On return,
        // CANCELED still opens the album because the permissions are now granted.
        rationale.findViewById(R.id.go_settings_btn).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(101, settings.requestCode);
        Cameras.grantAll();
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(MediaListActivity.class.getName(), screen(next(home)));

        // Takes the permissions away again to exercise the cancel path.
        shadowOf(app).denyPermissions(ASKED);
        tap(home, R.string.home_media);
        answerPermissions(home, PackageManager.PERMISSION_DENIED);
        // Drops the intents queued so far, so the null check below sees only what cancel started.
        shadowOf(home).clearNextStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        assertEquals(home.getString(R.string.format_rationale_other), ShadowToast.getTextOfLatestToast());
        assertNull(next(home));
    }

    @Test
    public void wifiWithoutLocationOffersTheSystemSettings() throws Exception {
        // Storage is held but location is not. Answering with null mimics the screen closing
        // without a choice.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        DRActivity home = openHome();
        tap(home, R.string.home_wifi);
        answerPermissions(home, null);
        MsgDialog dialog = awaitDialog(home.getString(R.string.wifi_gps_permission_system_setting));
        Screens.save(dialog, "home_wifi_location");
        // It is this dialog's cancel button that opens the system settings.
        dialog.findViewById(R.id.tvCancel).performClick();
        assertEquals(Settings.ACTION_SETTINGS, next(home).getAction());
    }

    @Test
    public void cacheOverTheLimitLeadsToTheStorageScreen() throws Exception {
        // The file sits in the video cache, whose default limit is 5GB (index 2).
        bigCache = new File(StorageUtil.videoCacheDir, "big.mp4");
        bigCache.getParentFile().mkdirs();
        try (RandomAccessFile sparse = new RandomAccessFile(bigCache, "rw")) {
            // setLength sizes the file to exactly 5 GB without writing data, and reaching the
            // limit already brings the warning.
            sparse.setLength(5120L * 1024 * 1024);
        }
        DRActivity home = openHome();
        MsgDialog warning = awaitDialog(home.getString(R.string.stroage_clean_note));
        Screens.save(warning, "home_cache_warning");
        // This warning's cancel button leads to the storage screen.
        warning.findViewById(R.id.tvCancel).performClick();
        StorageActivity storage = open(StorageActivity.class, next(home));
        TextView cache = storage.findViewById(R.id.storage_dr_tx);
        TextView limit = storage.findViewById(R.id.storage_notify_tx);
        // The storage values are filled in later, so the test waits for the limit text first.
        waitForText(storage, R.id.storage_notify_tx, "5GB");
        assertTrue(cache.getText().toString().startsWith("5.00GB"));
        // Total and free space depend on the host disk, so only the form is checked: a number
        // followed by KB, MB, GB or TB.
        assertTrue(((TextView) storage.findViewById(R.id.storage_total_tx)).getText().toString().matches("[0-9.]+[KMGT]B"));
        assertTrue(((TextView) storage.findViewById(R.id.storage_free_tx)).getText().toString().matches("[0-9.]+[KMGT]B"));
        Screens.save(storage, "storage");

        ((View) limit.getParent()).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        ((RadioGroup) choice.findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        assertFalse(choice.isShowing());
        waitForText(storage, R.id.storage_notify_tx, "2GB");
        assertEquals(1, StorageUtil.getSizeLimitIndex());
    }
}
