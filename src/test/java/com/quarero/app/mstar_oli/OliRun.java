package com.quarero.app.mstar_oli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarero.app.common.DRActivity;
import com.quarero.app.common.connect.ConnectAdvanceActivity;
import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.testsupport.Cameras;
import com.quarero.app.testsupport.Media;
import com.quarero.mkd.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.dashcam.StandinDashcam;

/** The app's own path from the home screen to the Sigmastar dashcam's screens, and taps as a user makes them. */
final class OliRun {
    private OliRun() {
    }

    /** The card of the camera that start() started. */
    static File card;

    /** As Cameras.start, on a card this test can look at: a fresh copy of the family's card, its Wi-Fi presented. */
    static StandinDashcam start(Map<String, String> settings) throws IOException {
        card = Media.freshCard(StandinDashcam.Family.SIGMASTAR);
        StandinDashcam camera = StandinDashcam.start(StandinDashcam.Family.SIGMASTAR, card, settings);
        camera.useAsProxy();
        Cameras.joinWifi("AI8X_D069", Cameras.gateway(StandinDashcam.Family.SIGMASTAR));
        Cameras.grantAll();
        return camera;
    }

    /** The home screen as the launcher opens it. */
    static DRActivity home() {
        return Robolectric.buildActivity(DRActivity.class).setup().get();
    }

    /** Home's Wi-Fi button → connect page, forced onto the current Wi-Fi → the connecting page, once the dashcam is connected. */
    static ConnectingActivity connecting(DRActivity home, ConnectAdvanceActivity[] page) throws Exception {
        click(home, R.string.home_wifi);
        page[0] = (ConnectAdvanceActivity) follow(home, ConnectAdvanceActivity.class);
        click(page[0], R.string.connect_now);
        // No saved configuration for this Wi-Fi: the page offers to force the connection.
        clickDialog(ShadowDialog.getLatestDialog(), R.id.tvConfirm);
        // Taken off the started list; the page's request for a result stays until the result comes back.
        Intent intent = shadowOf(page[0]).getNextStartedActivity();
        assertEquals(ConnectingActivity.class.getName(), intent.getComponent().getClassName());
        return connected(Robolectric.buildActivity(ConnectingActivity.class, intent).setup().get());
    }

    /** The connecting page as the connect pages open it, once it has finished with the dashcam connected. */
    static ConnectingActivity connectDevice() throws Exception {
        final ConnectingActivity connecting = connected(Robolectric.buildActivity(ConnectingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConnectingActivity.class)).setup().get());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connecting.isFinishing();
            }
        });
        return connecting;
    }

    private static ConnectingActivity connected(ConnectingActivity connecting) throws Exception {
        wifiAvailable();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().isConnected();
            }
        });
        return connecting;
    }

    /** The whole connect from the home screen: the connecting page finishes with OK and the connect page opens the live screen. */
    static PlayActivity connectFromHome() throws Exception {
        ConnectAdvanceActivity[] page = new ConnectAdvanceActivity[1];
        final ConnectingActivity connecting = connecting(home(), page);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connecting.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(connecting).getResultCode());
        shadowOf(page[0]).receiveResult(shadowOf(page[0]).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        PlayActivity play = (PlayActivity) follow(page[0], PlayActivity.class);
        // Entering play reads the flags and starts recording; the preview starts 800 ms later.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().isPreviewing();
            }
        });
        return play;
    }

    /** What Android does for a joined Wi-Fi: tells the registered network callbacks that it is available. */
    static void wifiAvailable() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
    }

    /** Waits until this activity starts one of that type, and opens it. */
    static Activity opened(final Activity from, final Class<? extends Activity> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(from).peekNextStartedActivity();
                return next != null && type.getName().equals(next.getComponent().getClassName());
            }
        });
        return follow(from, type);
    }

    /** Opens the activity that this one started; one that finishes in onCreate goes no further, as on Android. */
    static Activity follow(Activity from, Class<? extends Activity> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Idles the main looper while the device threads work, until the condition holds (at most 10 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; log: " + DeviceManager.getLog() + DeviceManager.getSendLog());
    }

    /** Lets the device threads and the delayed UI steps (up to the given ms) run. */
    static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    static void click(Activity activity, int text) throws InterruptedException {
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull(activity.getString(text), view);
        tap(view);
    }

    static void clickDialog(Dialog dialog, int id) throws InterruptedException {
        assertNotNull("dialog", dialog);
        tap(dialog.findViewById(id));
    }

    /** A tap the app's double-click guard lets through (it drops taps within 500 ms of the last one). */
    static void tap(View view) throws InterruptedException {
        Thread.sleep(520);
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
