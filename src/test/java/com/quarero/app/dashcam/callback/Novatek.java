package com.quarero.app.dashcam.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.testsupport.Cameras;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.helper.SharedPrefs;
import standin.dashcam.StandinDashcam;

/** Runs the app's Novatek path on the stand-in: connect as the connect page does, the live screen, waits and taps. */
final class Novatek {
    private Novatek() {
    }

    /**
     * The stand-in Novatek camera on this test's Wi-Fi. The app's preference wrappers, the local
     * broadcasts and Glide keep the first application they saw (and the earlier tests' screens as
     * receivers); they are made again for this test's one.
     */
    static StandinDashcam start(Map<String, String> settings) throws Exception {
        ReflectionHelpers.setStaticField(SharedPrefs.class, "instances", new SimpleArrayMap<String, SharedPrefs>());
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Glide.tearDown();
        return Cameras.start(StandinDashcam.Family.NOVATEK, settings);
    }

    /** Ends a session a test left open, so the next test starts from the app's disconnected state. */
    static void end(StandinDashcam camera) {
        if (DeviceManager.getInstance().isConnected() || DeviceManager.getInstance().isConnecting()) {
            com.quarero.app.device.request.DeviceManager.disconnect();
        }
        if (camera != null) {
            camera.stop();
        }
    }

    /** Opens the connecting page with this intent and waits until it finishes with the camera connected. */
    static ConnectingActivity connect(Intent intent) throws Exception {
        final ConnectingActivity connecting = Robolectric.buildActivity(ConnectingActivity.class, intent).setup().get();
        waitFor("connecting page done: " + DeviceManager.getLog() + DeviceManager.getSendLog(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connecting.isFinishing();
            }
        });
        assertTrue(DeviceManager.getInstance().isConnected());
        assertEquals(Activity.RESULT_OK, shadowOf(connecting).getResultCode());
        return connecting;
    }

    /** Connects as the connect page does and opens the live screen as it does after RESULT_OK; waits for play mode and the preview. */
    static PlayActivity live(final StandinDashcam camera) throws Exception {
        connect(new Intent(RuntimeEnvironment.getApplication(), ConnectingActivity.class));
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)).setup().get();
        // Entering play mode starts recording; the preview follows 800 ms later.
        waitFor("recording after play mode", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isRecording() && DeviceManager.getInstance().isRecording();
            }
        });
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return play;
    }

    /** Polls until the condition holds, up to 10 s; the main looper's clock keeps pace with the wait (frames, delays). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the stand-in has been sent a request containing this text; returns its position in the log. */
    static int waitForRequest(final StandinDashcam camera, final String part) throws Exception {
        waitFor(part + " sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return indexOf(camera.requests(), part, 0) >= 0;
            }
        });
        return indexOf(camera.requests(), part, 0);
    }

    static int indexOf(List<String> lines, String part, int from) {
        for (int i = from; i < lines.size(); i++) {
            if (lines.get(i).contains(part)) {
                return i;
            }
        }
        return -1;
    }

    static int count(List<String> lines, String part) {
        int n = 0;
        for (String line : lines) {
            if (line.contains(part)) {
                n++;
            }
        }
        return n;
    }

    /** A tap the app's double-click guard lets through (it drops taps within 500 ms of the last one). */
    static void tap(View view) throws InterruptedException {
        assertNotNull("view to tap", view);
        Thread.sleep(520);
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    static void tapText(Activity activity, int text) throws InterruptedException {
        tap(find(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    /** Taps a view of the latest dialog. */
    static Dialog tapDialog(int id) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("dialog", dialog);
        assertTrue("dialog showing", dialog.isShowing());
        tap(dialog.findViewById(id));
        return dialog;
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

    static Intent started(Activity from, Class<? extends Activity> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }
}
