package com.quarero.app.recorder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarero.app.common.DRActivity;
import com.quarero.app.common.connect.ConnectAdvanceActivity;
import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.MainThreadCallback;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.testsupport.Cameras;
import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.dashcam.StandinDashcam;

/**
 * The app on the stand-in Allwinner dashcam, driven as a user drives it: the home screen's Wi-Fi
 * button, the connect page's connect button (and its force-connect dialog), the connecting screen,
 * then the live screen that the connect page opens on success.
 */
final class QzApp {
    private static long lastTap;
    private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    private QzApp() {
    }

    /** The stand-in with these settings ("key", "value", ...) over the family's defaults. */
    static StandinDashcam camera(String... keyValues) throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            settings.put(keyValues[i], keyValues[i + 1]);
        }
        return Cameras.start(StandinDashcam.Family.ALLWINNER, settings);
    }

    /**
     * Builds a screen (created and shown, or only created when its onCreate closes it at once) and
     * keeps it to be closed by end(): the broadcast hub outlives a test, so a screen left open
     * would go on hearing the next test's broadcasts.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent, boolean show) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        opened.add(screen);
        return show ? screen.setup() : screen.create();
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return open(type, intent, true);
    }

    /** Closes the screens the test opened, ends the session it opened and stops the camera. */
    static void end(StandinDashcam camera) {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = opened.get(i);
            try {
                screen.pause().stop();
            } catch (RuntimeException e) {
                // not shown: it closed itself in onCreate
            }
            try {
                screen.destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        opened.clear();
        try {
            if (DeviceManager.getInstance().isConnected() || DeviceManager.getInstance().isConnecting()) {
                DeviceManager.getInstance().disconnect();
            }
            // the plug-in's broadcast receiver goes too, as when the app lets the camera go
            DeviceManager.getInstance().releaseConnection();
            ShadowLooper.idleMainLooper();
        } finally {
            camera.stop();
        }
    }

    /** Home screen, Wi-Fi button: the connect page. */
    static ActivityController<ConnectAdvanceActivity> openConnectPage() throws Exception {
        Activity home = open(DRActivity.class, null).get();
        tap(byText(home.getWindow().getDecorView(), home.getString(R.string.home_wifi)));
        return open(ConnectAdvanceActivity.class, next(home));
    }

    /** Connect page, connect button and force-connect: the connecting screen, run until it closes. */
    static ActivityController<ConnectingActivity> connect(ActivityController<ConnectAdvanceActivity> page) throws Exception {
        Activity activity = page.get();
        tap(byText(activity.getWindow().getDecorView(), activity.getString(R.string.connect_now)));
        confirm();
        final ActivityController<ConnectingActivity> connecting = open(ConnectingActivity.class, next(activity));
        waitFor("the connecting screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connecting.get().isFinishing();
            }
        });
        return connecting;
    }

    /** The whole way from the home screen to the live screen, once it has entered play mode. */
    static ActivityController<PlayActivity> openLive(final StandinDashcam camera) throws Exception {
        ActivityController<PlayActivity> live = enterLive();
        waitFor("recording to start on entering the live screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isRecording() && DeviceManager.getInstance().isRecording();
            }
        });
        return live;
    }

    /** Home screen, connect page, connecting screen, then the live screen the connect page opens. */
    static ActivityController<PlayActivity> enterLive() throws Exception {
        ActivityController<ConnectAdvanceActivity> page = openConnectPage();
        ActivityController<ConnectingActivity> connecting = connect(page);
        shadowOf(page.get()).receiveResult(connecting.get().getIntent(), shadowOf(connecting.get()).getResultCode(), null);
        return open(PlayActivity.class, next(page.get()));
    }

    /** The screen this one opened (waiting for it while the device is asked first). */
    static Intent next(final Activity activity) throws Exception {
        waitFor("a screen opened from " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A click as a finger gives it: at least 500 ms after the last (the app drops faster ones). */
    static void tap(View view) throws InterruptedException {
        assertNotNull("no such view", view);
        long wait = lastTap + 520 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        lastTap = System.currentTimeMillis();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The latest dialog's confirm button (MsgDialog). */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        dialog.findViewById(R.id.tvConfirm).performClick();
        ShadowLooper.idleMainLooper();
    }

    static View byText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the device threads and the main looper work until the condition holds (at most 10 s). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper.idleMainLooper();
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The card's files of one tab type (0 normal, 1 event, 3 photo) as the plug-in lists them. */
    static List<MediaItem> files(int type) throws Exception {
        final List<MediaItem> list = new ArrayList<MediaItem>();
        final boolean[] done = {false};
        DeviceManager.getInstance().loadCategory(type, new MainThreadCallback(new Handler(Looper.getMainLooper())) {
            @Override
            public void onLoaded(List<MediaItem> items) {
                list.addAll(items);
            }

            @Override
            public void onError(String msg) {
                throw new AssertionError("file list: " + msg);
            }

            @Override
            public void onStart() {
                done[0] = true;
            }
        });
        waitFor("the file list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        return list;
    }

    /** Something the app sent on (or did with) the camera's notify socket, e.g. "connected". */
    static Callable<Boolean> sawPush(final StandinDashcam camera, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.requests().contains("192.168.10.1:9999 " + text);
            }
        };
    }

    /** A request the camera saw, e.g. "POST /api/setdeviceinfo/?custom=1&cmd=1100&par=0". */
    static Callable<Boolean> saw(final StandinDashcam camera, final String request) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.requests().contains("192.168.10.1:8082 " + request);
            }
        };
    }
}
