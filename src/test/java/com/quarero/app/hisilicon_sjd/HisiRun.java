package com.quarero.app.hisilicon_sjd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarero.app.common.DRActivity;
import com.quarero.app.common.connect.ConnectAdvanceActivity;
import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.device.DeviceKit;
import com.quarero.app.testsupport.Cameras;
import com.quarero.mkd.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.dashcam.StandinDashcam;

/**
 * One run of the app against the stand-in HiSilicon dashcam, driven as a user drives it: the home
 * screen's Wi-Fi button, the connect page's button, the connecting screen, then the live screen.
 */
final class HisiRun implements AutoCloseable {
    final StandinDashcam camera;
    ActivityController<DRActivity> home;
    ActivityController<ConnectAdvanceActivity> connectPage;
    ShadowActivity.IntentForResult connectingIntent;
    ActivityController<ConnectingActivity> connecting;
    /** Every screen this run opened, closed at the end so that none hears the next run's broadcasts. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts the camera with these "KEY=value" settings over its defaults. */
    HisiRun(String... settings) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String kv : settings) {
            map.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        camera = Cameras.start(StandinDashcam.Family.HISILICON, map);
        // Robolectric's MediaPlayer, which the ijkplayer stand-in plays on, plays only sources it was told of.
        for (String channel : new String[] {"1", "2"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE + channel), new ShadowMediaPlayer.MediaInfo(600_000, 0));
        }
    }

    static final String LIVE = "rtsp://192.168.11.1:554/livestream/";

    /** The camera's SD card folder. */
    File card() {
        return ReflectionHelpers.getField(camera, "root");
    }

    DRActivity home() {
        if (home == null) {
            home = track(Robolectric.buildActivity(DRActivity.class).setup());
        }
        return home.get();
    }

    /** Home screen's Wi-Fi button, then the connect page's button: the connecting screen opens. */
    ConnectingActivity openConnecting() {
        unregistered();
        tap(byText(home(), R.string.home_wifi));
        Intent page = shadowOf(home()).getNextStartedActivity();
        assertEquals(ConnectAdvanceActivity.class.getName(), page.getComponent().getClassName());
        connectPage = track(Robolectric.buildActivity(ConnectAdvanceActivity.class, page).setup());
        tap(byText(connectPage.get(), R.string.connect_now));
        // The stand-in's Wi-Fi is not one the app saved, so the page offers to connect anyway.
        Dialog force = ShadowDialog.getLatestDialog();
        if (force != null && force.isShowing()) {
            confirm(force);
        }
        connectingIntent = shadowOf(connectPage.get()).getNextStartedActivityForResult();
        assertNotNull("connecting screen not opened", connectingIntent);
        connecting = track(Robolectric.buildActivity(ConnectingActivity.class, connectingIntent.intent).setup());
        return connecting.get();
    }

    /** Waits until the connecting screen is done and hands its result back to the connect page. */
    Intent finishConnecting() {
        waitFor("connecting screen to finish", () -> connecting.get().isFinishing());
        ShadowActivity done = shadowOf(connecting.get());
        shadowOf(connectPage.get()).receiveResult(connectingIntent.intent, done.getResultCode(), done.getResultIntent());
        ShadowLooper.idleMainLooper();
        return shadowOf(connectPage.get()).getNextStartedActivity();
    }

    /** The whole connect as a user does it; returns the live screen once its preview plays. */
    ActivityController<PlayActivity> connect() {
        openConnecting();
        waitFor("CONNECTED", () -> DeviceManager.getInstance().isConnected());
        Intent live = finishConnecting();
        assertNotNull("live screen not opened", live);
        assertEquals(PlayActivity.class.getName(), live.getComponent().getClassName());
        ActivityController<PlayActivity> play = track(Robolectric.buildActivity(PlayActivity.class, live).setup());
        // Screens this one starts are looked at from here on.
        while (shadowOf(play.get()).getNextStartedActivity() != null) {
            continue;
        }
        waitFor("live preview", () -> {
            ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
            return liveUrl(play.get()) != null;
        });
        return play;
    }

    /** The URL the live screen handed to its player (null before it starts the preview). */
    static String liveUrl(PlayActivity play) {
        return ReflectionHelpers.getField(play.findViewById(R.id.video_view), "path");
    }

    /** A disconnect unregisters the phone in the background: waits until that reached the camera. */
    void unregistered() {
        waitFor("unregister", () -> count("operation=unregister") >= count("operation=register"));
    }

    /** Waits until the activity starts one of that type, and opens it as Android would. */
    <T extends Activity> T open(Activity from, Class<T> type) {
        waitFor(type.getSimpleName(), () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
        ActivityController<T> controller = track(Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).create());
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        opened.add(controller);
        return controller;
    }

    @Override
    public void close() {
        try {
            if (DeviceKit.isConnected() || DeviceKit.isConnecting()) {
                DeviceKit.disconnect();
            }
            unregistered();
            for (ActivityController<?> controller : opened) {
                controller.close();
            }
            ShadowLooper.idleMainLooper();
        } finally {
            camera.stop();
        }
    }

    /** Polls the condition with the main looper idled between tries, for up to 10 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A user's tap, with time passing before it as between two taps; then the main looper idles. */
    static void tap(View view) {
        assertNotNull(view);
        // The app drops a tap that comes within 500 ms of the one before (by the real clock).
        long wait = lastTap + 510 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        view.performClick();
        lastTap = System.currentTimeMillis();
        ShadowLooper.idleMainLooper();
    }

    private static long lastTap;

    /** The confirm button of the app's message dialog (MsgDialog). */
    static void confirm(Dialog dialog) {
        tap(dialog.findViewById(R.id.tvConfirm));
    }

    static View byText(Activity activity, int text) {
        return byText(activity.getWindow().getDecorView(), activity.getString(text));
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

    /** A dialog of this screen that is showing this text, or null. */
    static Dialog showing(Activity owner, String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == owner && dialog.isShowing() && text(dialog).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** All the text a dialog shows. */
    static String text(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** The requests the camera got whose line contains the text. */
    long count(String text) {
        return camera.requests().stream().filter(r -> r.contains(text)).count();
    }
}
