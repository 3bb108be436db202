/*
 * Drives the app under Robolectric as a user would, for every test. A test begins with start,
 * which resets the app's long-lived static singletons through freshApp and brings up the camera.
 * It ends with end, which closes the screens recorded in OPENED, ends any session, waits for the
 * app's HTTP clients to drain and stops the camera. Screens are opened only through build or open
 * so that they are tracked, and the connect helpers chain home, connect page, connecting screen
 * and live screen, each following the intent the previous screen started. Every wait funnels into
 * poll, which idles the main looper and sleeps in real time for up to 20 s, and taps respect the
 * app's click throttle by reading DeviceUtil's lastClickTime.
 */
package com.quarero.app.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quarero.app.common.DRActivity;
import com.quarero.app.common.connect.ConnectAdvanceActivity;
import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.medialist.PlayVideoActivity;
import com.quarero.app.common.medialist.PlayVideoWithMapActivity;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.ui.MediaGroupFragment;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.mkd.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.helper.DeviceUtil;
import app.helper.MediaUtils;
import app.helper.SharedPrefs;
import app.helper.WifiUtils;
import standin.dashcam.StandinDashcam;

/**
 * The app driven as a user drives it, for every test: screens opened as the app opens them and
 * closed after the test, taps that the app's double-tap guard lets through, bounded waits that idle
 * the main looper while the app's threads work, and the way from the home screen through the
 * connect page and the connecting screen to the live screen.
 */
public final class AppDriver {
    /**
     * Every controller built here, in build order, so closeScreens can close them last first. It
     * is static and outlives a test, so end or closeScreens has to run after each test, or earlier
     * screens stay open and keep receiving broadcasts.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();
    /** Network callbacks already told that the Wi-Fi is available. */
    private static final Set<Object> TOLD = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    private AppDriver() {
    }

    // ---- the app's state between tests ------------------------------------------------------

    /**
     * Before a test: the app's singletons that outlive a test are made anew (the preference
     * wrappers, the local broadcasts and Glide keep the first application they saw, and earlier
     * tests' screens as receivers; WifiUtils its WifiManager), and no plug-in is registered.
     */
    public static void freshApp() {
        // Each static is replaced by its field name through reflection, so these steps depend on
        // the fields instances, mInstance and instance keeping those names.
        ReflectionHelpers.setStaticField(SharedPrefs.class, "instances", new SimpleArrayMap<String, SharedPrefs>());
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(WifiUtils.class, "instance", null);
        Glide.tearDown();
        DeviceManager.setListener(null);
        // Cleared so the set does not keep earlier tests' callbacks alive, and so the callbacks
        // registered in this test are all told afresh.
        TOLD.clear();
    }

    /** The stand-in camera of this family with these "KEY=value" settings over its defaults, for a fresh app. */
    public static StandinDashcam start(StandinDashcam.Family family, String... settings) throws IOException {
        // A later setting with the same key replaces an earlier one, since each goes into the map
        // in the order given.
        Map<String, String> map = new HashMap<>();
        for (String kv : settings) {
            // Each setting splits at its first '=' only, so a value may itself hold '='; e.g.
            // "A=b=c" gives key "A" and value "b=c". A setting with no '=' makes indexOf return
            // -1, and substring(0, -1) throws.
            map.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        // The reset runs before Cameras.start, so any state that starting the camera sets in the
        // app is not wiped afterwards.
        freshApp();
        return Cameras.start(family, map);
    }

    /** The camera's SD card: the folder it serves. */
    public static File card(StandinDashcam camera) {
        // Read from the camera's private field root, so this depends on that field's name and
        // type.
        return ReflectionHelpers.getField(camera, "root");
    }

    /**
     * After a test: closes every screen it opened, so that none hears the next test's broadcasts,
     * ends the session it left open, lets the app's requests to the camera end (so that none
     * reaches the next test's camera) and stops the camera.
     */
    public static void end(StandinDashcam camera) {
        // The cleanup sits in try so that the camera stops even when closing screens,
        // disconnecting or waiting throws.
        try {
            closeScreens();
            // disconnect is called only for a session that is up or being set up; with neither,
            // the app is left as it is.
            if (DeviceManager.getInstance().isConnected() || DeviceManager.getInstance().isConnecting()) {
                DeviceManager.getInstance().disconnect();
            }
            // Idling runs the main-looper work the disconnect posted before the check of the HTTP
            // clients begins.
            ShadowLooper.idleMainLooper();
            // poll's result is ignored: if clients stay busy for 20 s, the camera is stopped
            // anyway with no failure, unlike requestsDone. Step 0 leaves the looper's clock where
            // it is.
            poll(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return requestsIdle();
                }
            }, 0);
        } finally {
            // A null camera is allowed, so a test that started none can still close its screens
            // and session.
            if (camera != null) {
                camera.stop();
            }
        }
    }

    /** Waits until none of the app's HTTP clients has a request running or queued. */
    public static void requestsDone() {
        // Fails the test with an AssertionError, carrying DeviceManager's logs, when clients are
        // still busy after 20 s.
        waitFor("the app's requests to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requestsIdle();
            }
        });
    }

    private static boolean requestsIdle() {
        // Scans each listed engine class for static OkHttpClient fields and answers false as soon
        // as one dispatcher has running plus queued calls above zero. E.g. one running call and
        // none queued gives 1, so the app is not idle.
        for (String engine : new String[] {"com.quarero.app.common.api.DeviceHttpEngine", "com.quarero.app.common.http.DeviceHttpEngine",
                "com.quarero.app.common.http2.HttpEngine", "com.quarero.app.common.device.net.DeviceHttpEngine",
                "com.quarero.app.common.medialist.callback.Downloader", "app.helper.HttpClient"}) {
            try {
                // Every listed class must load: one that is absent raises ClassNotFoundException,
                // a ReflectiveOperationException, which is rethrown as IllegalStateException.
                for (Field f : Class.forName(engine).getDeclaredFields()) {
                    // Only static fields whose declared type is exactly OkHttpClient count;
                    // instance fields and fields of other declared types are passed over.
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == OkHttpClient.class) {
                        f.setAccessible(true);
                        OkHttpClient client = (OkHttpClient) f.get(null);
                        if (client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() > 0) {
                            return false;
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    /** The size of a file of the camera's card as the album shows it. */
    public static String cardSize(StandinDashcam camera, String path) {
        // File.length gives 0 for a path that is not on the card, so such a path yields the
        // formatted size of zero bytes.
        return MediaUtils.formatFileSize(new File(card(camera), path).length());
    }

    // ---- screens ---------------------------------------------------------------------------

    /** A screen to be built step by step; closed after the test like every screen opened here. */
    public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        // The controller is recorded before any lifecycle step runs, so even a screen whose
        // creation throws is closed after the test.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        OPENED.add(screen);
        return screen;
    }

    /** Opens a screen as Android does for this intent; one that finishes in onCreate goes no further. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // create runs alone first: a screen that finishes in onCreate is not started, resumed or
        // made visible, as Android skips those steps.
        ActivityController<T> screen = build(type, intent).create();
        if (!screen.get().isFinishing()) {
            screen.start().postCreate(null).resume().visible();
        }
        // Idling runs whatever the screen posted while coming up, so the caller sees that work
        // done.
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /** The controller of a screen opened here, to take it through more of its life. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T screen) {
        // Matched by identity against the screens opened here; a screen that Android started but
        // nothing here opened is not found and fails the test.
        for (ActivityController<?> c : OPENED) {
            if (c.get() == screen) {
                return (ActivityController<T>) c;
            }
        }
        throw new AssertionError("not opened here: " + screen);
    }

    /** Waits until this screen has started another (at most the bound), which must be of this type; its intent. */
    public static Intent started(final Activity from, Class<? extends Activity> type) {
        waitFor(type.getSimpleName() + " started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent in place, so it is still there for getNextStartedActivity
                // below.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        // get consumes the intent, so a second call on the same screen waits for a newer start.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Compares full class names against the first start still waiting, so a different screen
        // started first fails here even if the wanted one comes after it.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the screen this one starts, which must be of this type. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        return open(type, started(from, type));
    }

    /** Closes every screen opened here, the last first. */
    public static void closeScreens() {
        // The last opened closes first, so a screen closes before the one that opened it; a close
        // that throws is printed and the rest still close.
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            try {
                OPENED.get(i).close();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Cleared after closing so that no controller is closed twice, and so that controller
        // finds none of the closed screens.
        OPENED.clear();
        ShadowLooper.idleMainLooper();
    }

    // ---- the way to the live screen --------------------------------------------------------

    /** The home screen, as the launcher opens it. */
    public static DRActivity home() {
        return open(DRActivity.class, null);
    }

    /** A new home screen's Wi-Fi button: the connect page. */
    public static ConnectAdvanceActivity connectPage() {
        return connectPage(home());
    }

    /** The home screen's Wi-Fi button: the connect page. */
    public static ConnectAdvanceActivity connectPage(DRActivity home) {
        // The button is found by the text it shows, read from the home screen's resources.
        tap(home, R.string.home_wifi);
        return follow(home, ConnectAdvanceActivity.class);
    }

    /**
     * The connect page's connect button; where the phone has not saved the Wi-Fi it is on, the
     * page offers to connect anyway, and that is taken. The connecting screen, as the page opens it.
     */
    public static ConnectingActivity connecting(final ConnectAdvanceActivity page) {
        tap(page, R.string.connect_now);
        // The offer's text comes from the page's resources, so the check matches whatever locale
        // the test runs under.
        final String force = page.getString(R.string.advance_connect_des_force);
        waitFor("the connecting screen or the offer to connect anyway", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either outcome ends the wait: a screen started by the page, or a showing dialog
                // of the page with the offer's text.
                return shadowOf(page).peekNextStartedActivity() != null || showing(page, force) != null;
            }
        });
        // The confirm button is tapped only when the offer is showing; otherwise the started
        // intent is already waiting for follow.
        if (showing(page, force) != null) {
            tap(showing(page, force).findViewById(R.id.tvConfirm));
        }
        ConnectingActivity connecting = follow(page, ConnectingActivity.class);
        // The connecting screen is open by now, so callbacks registered while it opened are told
        // of the network.
        wifiAvailable();
        return connecting;
    }

    /** Waits until the connecting screen is done, with the camera connected and the result OK. */
    public static ConnectingActivity connected(final ConnectingActivity connecting) {
        waitFor("the connecting screen to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Repeated on every try because callbacks can register at any point of the
                // connect; TOLD keeps each from being told twice.
                wifiAvailable();
                return connecting.isFinishing();
            }
        });
        // The result code is read only once the screen is finishing; on failure the message
        // carries DeviceManager's connect and send logs.
        assertEquals("connect result; log: " + DeviceManager.getLog() + DeviceManager.getSendLog(), Activity.RESULT_OK,
                shadowOf(connecting).getResultCode());
        // An OK result is not taken as a session: the connected state is awaited on its own.
        waitFor("CONNECTED", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().isConnected();
            }
        });
        return connecting;
    }

    /** The whole connect from a new home screen, up to the connecting screen's OK. */
    public static ConnectingActivity connect() {
        return connected(connecting(connectPage()));
    }

    /**
     * The connecting screen's result goes back to the page, which opens the live screen; the live
     * stream is one the player can play (Robolectric's MediaPlayer plays only sources it was told of).
     */
    public static PlayActivity enterLive(ConnectAdvanceActivity page, ConnectingActivity connecting) {
        // The connecting screen's own intent, result code and result data reach the page as the
        // answer to the start that opened it, as Android delivers them on return.
        shadowOf(page).receiveResult(connecting.getIntent(), shadowOf(connecting).getResultCode(), shadowOf(connecting).getResultIntent());
        String url = DeviceManager.getInstance().getLiveUrl();
        // Only a non-empty live URL is registered, as a source lasting 600 000 ms, so the live
        // screen's player has something it can play.
        if (!TextUtils.isEmpty(url)) {
            playable(url, 600_000);
        }
        PlayActivity play = follow(page, PlayActivity.class);
        // What it starts is looked at from here on.
        shadowOf(play).clearNextStartedActivities();
        return play;
    }

    /** Home screen, connect page, connecting screen, then the live screen the page opens. */
    public static PlayActivity enterLive() {
        ConnectAdvanceActivity page = connectPage();
        // The page is kept so that the connecting screen's result can be handed back to it.
        return enterLive(page, connected(connecting(page)));
    }

    /** The live screen once entering it has done its work: the camera records and the preview plays. */
    public static PlayActivity live(final StandinDashcam camera) {
        PlayActivity play = enterLive();
        // waitTicking moves the looper's clock 50 ms per try, so delayed steps such as the
        // preview's start can run; the camera's flag and both of the app's flags must all hold at
        // once.
        waitTicking("the live screen's recording and preview", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isRecording() && DeviceManager.getInstance().isRecording() && DeviceManager.getInstance().isPreviewing();
            }
        });
        return play;
    }

    /** The URL a screen (the live one, the playlist player) handed to its player (null before it starts). */
    public static String liveUrl(Activity play) {
        // Read from the private field path of the view with id video_view.
        return ReflectionHelpers.getField(play.findViewById(R.id.video_view), "path");
    }

    /**
     * What Android does for a joined Wi-Fi: a network callback that registers (Mstar and Sigmastar
     * bind the app to the Wi-Fi and wait for it) is told that the network is available.
     */
    public static void wifiAvailable() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // TOLD.add is false for a callback already told, so repeated calls tell each
            // registered callback once, with the active network passed as the available one.
            if (TOLD.add(callback)) {
                callback.onAvailable(cm.getActiveNetwork());
            }
        }
    }

    /**
     * The phone drops off the camera's Wi-Fi. Waits until the app has set its timer for the loss,
     * the session still up; then runs the main looper's clock in steps until the session ends (for
     * up to 15 s of it). Returns how long that took on that clock.
     */
    public static long loseWifi() {
        // The timer is awaited first and the session must still be up then, so the time returned
        // runs from the loss's timer, not from the test's start.
        noticeWifiLoss();
        assertTrue("connected when the loss is noticed", DeviceManager.getInstance().isConnected());
        // Measured on SystemClock's uptime, which Robolectric's looper clock drives: only the
        // idles below move it, and the real sleeps add nothing.
        long at = SystemClock.uptimeMillis();
        // At most 150 rounds of 100 ms on the looper's clock, so 15 s. E.g. a session that ends at
        // a ten-second timer is seen after about 100 rounds, and about 10 000 is returned.
        for (int i = 0; i < 150 && !DeviceManager.getInstance().isDisconnectedState(); i++) {
            try {
                // The short real sleep gives the app's threads time to act between clock steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("disconnected", DeviceManager.getInstance().isDisconnectedState());
        return SystemClock.uptimeMillis() - at;
    }

    /**
     * Waits for the family's layer to set its ten seconds' timer for the loss: it writes
     * startDelayDisConnect in the step that posts the timer, and its later cancel waits for that
     * step.
     */
    private static void noticeWifiLoss() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Counted before the loss, so the wait needs one line more than now, and a write earlier
        // in this test cannot satisfy it.
        int timers = debugCount("startDelayDisConnect");
        // An empty connection info is what the app reads from WifiManager from here on, as for a
        // phone that has left the network.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        waitFor("the Wi-Fi loss's timer", debugLogged("startDelayDisConnect", timers + 1));
    }

    /** How many times the app has written this debug line (Robolectric's ShadowLog keeps them). */
    public static int debugCount(String line) {
        int times = 0;
        // Counts whole-message matches over every logged line of every tag; a line that only
        // contains the text does not count.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (line.equals(item.msg)) {
                times++;
            }
        }
        return times;
    }

    /** Holds once the app has written this debug line so many times. */
    public static Callable<Boolean> debugLogged(final String line, final int times) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least, not exactly, so further writes after the wanted one still satisfy it.
                return debugCount(line) >= times;
            }
        };
    }

    /**
     * The Wi-Fi drops, the session ends within the ten seconds' grace, and the phone joins the
     * family's camera again and connects: whether it is still connected once the grace is over.
     */
    public static boolean reconnectedWithinTheGrace(StandinDashcam.Family family) {
        noticeWifiLoss();
        // The local broadcast ends the session inside the grace; the phone then joins the network
        // named after the family with "_CAM" on the family's gateway, and connect runs from a new
        // home screen.
        broadcast("DrHelper.ACTION_DISCONNECT");
        Cameras.joinWifi(family.name() + "_CAM", Cameras.gateway(family));
        connect();
        // Ten seconds on the looper's clock carry past the timer set at the loss, so the answer
        // shows whether that timer still ended the new session.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return DeviceManager.getInstance().isConnected();
    }

    /** Robolectric's media player and retriever play a source only when told of it: this one lasts so long. */
    public static void playable(String source, int millis) {
        // The second argument of MediaInfo is the preparation delay, so with 0 the player prepares
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(millis, 0));
        // The retriever gets the same duration as a string, in the form its duration key's values
        // take.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(millis));
    }

    /** Sends this local broadcast, as the app's other parts send it, and idles the main looper. */
    public static void broadcast(String action) {
        // Sent through the application's LocalBroadcastManager, which freshApp resets before each
        // test, so only this test's receivers hear it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    // ---- what the camera saw ---------------------------------------------------------------

    /** The position of the first line from this one on that contains the part, or -1. */
    public static int indexOf(List<String> lines, String part, int from) {
        // A from at or past the end gives -1 at once; a negative from makes get throw.
        for (int i = from; i < lines.size(); i++) {
            if (lines.get(i).contains(part)) {
                return i;
            }
        }
        return -1;
    }

    /** How many lines contain the part. */
    public static int count(List<String> lines, String part) {
        int n = 0;
        for (String line : lines) {
            // A line is counted once however many times it holds the part.
            n += line.contains(part) ? 1 : 0;
        }
        return n;
    }

    /** Waits until the camera has been sent a request containing the part; its position among the requests. */
    public static int waitForRequest(final StandinDashcam camera, final String part) {
        waitFor(part + " sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches any request that contains the part, so a part shared by several requests
                // is satisfied by the first of them.
                return indexOf(camera.requests(), part, 0) >= 0;
            }
        });
        // The list is searched again after the wait, so the first matching request is returned,
        // even if a later one is what ended the wait.
        return indexOf(camera.requests(), part, 0);
    }

    /** The players (Robolectric's shadows of them) that the app makes from now on, in order. */
    public static List<ShadowMediaPlayer> players() {
        // A CopyOnWriteArrayList, so the test can read the list while the listener adds to it.
        // Setting the listener replaces any earlier one, so only the list from the latest call
        // keeps growing.
        final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        return players;
    }

    // ---- waits -----------------------------------------------------------------------------

    /** Polls the condition, the main looper idled before each try, for up to 20 s; the looper's clock stands. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // With step 0 the looper's clock never moves, so only steps already due run; a condition
        // that depends on a delayed step needs waitTicking.
        if (!poll(condition, 0)) {
            throw new AssertionError("timed out waiting for " + what + "; log: " + DeviceManager.getLog() + DeviceManager.getSendLog());
        }
    }

    /** Polls the condition as waitFor does; false where it never held. */
    public static boolean eventually(Callable<Boolean> condition) {
        return poll(condition, 0);
    }

    /** As waitFor, with the main looper's clock keeping pace with the wait (delayed steps run: frames, the preview's start). */
    public static void waitTicking(String what, Callable<Boolean> condition) {
        // Each try moves the looper's clock 50 ms after the 50 ms real sleep, so the looper's
        // clock keeps roughly even with real time.
        if (!poll(condition, 50)) {
            throw new AssertionError("timed out waiting for " + what + "; log: " + DeviceManager.getLog() + DeviceManager.getSendLog());
        }
    }

    /** Waits until the screen's text view with this id shows this text. */
    public static void waitForText(final Activity activity, final int id, final String expected) {
        waitFor(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(activity, id));
            }
        });
    }

    /** Waits until the latest toast says this. */
    public static void waitForToast(final String expected) {
        waitFor("the toast " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Lets this many milliseconds pass for the app's threads and for the main looper's delayed steps. */
    public static void settle(long millis) {
        // The end is on the real clock. poll gives up after 20 s, so a request for more than that
        // still ends at about 20 s, and the result is ignored.
        final long end = System.currentTimeMillis() + millis;
        poll(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        }, 50);
    }

    private static boolean poll(Callable<Boolean> condition, long clockStep) {
        // The deadline is real time. The condition is checked before the deadline is, so a
        // condition that holds on the try just after the deadline still counts.
        long end = System.currentTimeMillis() + 20_000;
        try {
            while (true) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                // The real sleep gives the app's threads time to work between checks; the clock
                // step after it runs the looper's delayed steps that fall due.
                Thread.sleep(50);
                if (clockStep > 0) {
                    ShadowLooper.idleMainLooper(clockStep, TimeUnit.MILLISECONDS);
                }
            }
        } catch (Exception e) {
            // Any exception the condition throws, or an interrupted sleep, fails the test at once
            // as an AssertionError.
            throw new AssertionError(e);
        }
    }

    // ---- taps, views and dialogs -------------------------------------------------------------

    /**
     * A user's tap: the app drops a tap within 500 ms of the last one it took (DeviceUtil, by the
     * real clock), so it comes after that; then the main looper idles.
     */
    public static void tap(View view) {
        assertNotNull("no view to tap", view);
        // lastClickTime is on the real clock, and 510 ms keeps 10 ms over the 500 ms guard. E.g. a
        // tap 200 ms after the last taken one sleeps 310 ms first.
        long wait = (Long) ReflectionHelpers.getStaticField(DeviceUtil.class, "lastClickTime") + 510 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A radio button checks itself with no click listener of its own.
        assertTrue("nothing takes the tap", view.performClick() || view instanceof CompoundButton);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view of the screen that shows this text. */
    public static void tap(Activity activity, int text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the view under root (a screen's or a dialog's) that shows this text. */
    public static void tap(View root, int text) {
        // The text is read from the root's context's resources, and byText prefers a view that is
        // shown.
        View view = byText(root, root.getContext().getString(text));
        assertNotNull("no view shows " + root.getContext().getString(text), view);
        tap(view);
    }

    /** Taps this view of the dialog on top, which must be showing; returns the dialog. */
    public static Dialog tapDialog(int id) {
        // The latest dialog may already be dismissed, so whether it is showing is checked before
        // the tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("dialog not showing", dialog.isShowing());
        tap(dialog.findViewById(id));
        return dialog;
    }

    /** Taps the settings row, then the option at this position in the list it offers; the option's text. */
    public static String choose(View row, int position) {
        tap(row);
        // The option is the child at this position in the latest dialog's radioGroup; a position
        // out of range gives null, which tap refuses with "no view to tap".
        View option = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup)).getChildAt(position);
        tap(option);
        return ((TextView) option).getText().toString();
    }

    /** The confirm button of the app's message dialog on top. */
    public static Dialog confirm() {
        return tapDialog(R.id.tvConfirm);
    }

    /** The view under root that shows exactly this text (a shown one first), or null. */
    public static View byText(View root, String text) {
        View found = null;
        for (View view : collect(root, TextView.class)) {
            // contentEquals asks for the whole text; a view whose text only contains this one does
            // not match.
            if (text.contentEquals(((TextView) view).getText())) {
                if (view.isShown()) {
                    return view;
                }
                // The first hidden match is kept as a fallback and returned only if no shown view
                // matches.
                found = found == null ? view : found;
            }
        }
        return found;
    }

    /** Whether a text view under root shows this text as part of its own. */
    public static boolean hasText(View root, String part) {
        for (View view : collect(root, TextView.class)) {
            // Unlike byText, a part of the text is enough, and hidden views count too.
            if (((TextView) view).getText().toString().contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** The text of the screen's text view with this id. */
    public static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** All the text a dialog shows, a line for each view. */
    public static String text(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        for (View view : collect(dialog.getWindow().getDecorView(), TextView.class)) {
            // Only a view's own visibility is checked, so a visible view inside a hidden parent
            // still adds its line.
            if (view.getVisibility() == View.VISIBLE) {
                sb.append(((TextView) view).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    /** A showing dialog of this screen (of any, for null) with this text, the latest first; or null. */
    public static Dialog showing(Activity owner, String text) {
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        // Reversed so that the latest shown dialog is tried first.
        Collections.reverse(dialogs);
        for (Dialog dialog : dialogs) {
            Context context = dialog.getContext();
            // A dialog's context can be wrapped; unwrapping ContextWrapper layers stops at the
            // first Activity, or at the first context that is not a wrapper.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // A null owner matches a dialog of any screen; the text must be contained in the
            // dialog's visible text.
            if ((owner == null || context == owner) && dialog.isShowing() && text(dialog).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** The views of this type under root, in drawing order. */
    public static List<View> collect(View root, Class<?> type) {
        List<View> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static void collect(View view, Class<?> type, List<View> out) {
        // Depth first: a view is added before its children, and the children in index order.
        if (type.isInstance(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    // ---- the album -------------------------------------------------------------------------

    /** The list of the album's group (tab) at this position. */
    public static RecyclerView albumList(MediaListActivity album, int group) {
        for (Fragment f : album.getSupportFragmentManager().getFragments()) {
            // A group is matched by the int under "ARG_IDX" in its fragment's arguments.
            if (f instanceof MediaGroupFragment && f.getArguments().getInt("ARG_IDX") == group) {
                // The list is the view with id recycleView in the root view of the group
                // fragment's first child fragment.
                return f.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycleView);
            }
        }
        throw new AssertionError("no group " + group);
    }

    /** The live screen's album button: the dashcam's album, once the group (tab) it opens on has loaded. */
    public static MediaListActivity album(PlayActivity play, int group) {
        tap(play.findViewById(R.id.btn_dr_gallery));
        MediaListActivity album = follow(play, MediaListActivity.class);
        // The album is returned only once the chosen group shows rows, so callers can read its
        // list at once.
        loaded(album, group);
        return album;
    }

    /**
     * Taps an album's entry: the album opens the map page, which hands a video without a GPS track
     * on to the plain player and closes. The screen that stays.
     */
    public static Activity playEntry(Activity album, View entry) {
        tap(entry);
        PlayVideoWithMapActivity map = follow(album, PlayVideoWithMapActivity.class);
        // A map page that is already finishing has passed the video to the plain player, so that
        // player is followed; otherwise the map page stays and is returned.
        return map.isFinishing() ? follow(map, PlayVideoActivity.class) : map;
    }

    /** Back on the live screen: the app asks whether to disconnect and leave, and the user says OK. */
    public static void leaveLive(PlayActivity play) {
        play.onBackPressed();
        ShadowLooper.idleMainLooper();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The latest dialog's message must be exactly the disconnect-and-exit note, or the test
        // fails before anything is confirmed.
        assertEquals(play.getString(R.string.disconnect_and_exit_note), ((TextView) ask.findViewById(R.id.tvMsg)).getText().toString());
        tap(ask.findViewById(R.id.tvConfirm));
    }

    /** Ticks the file in the album's list and taps the action (e.g. R.id.action_delete) of the list's own page. */
    public static void actOn(MediaListActivity album, RecyclerView list, String name, int action) {
        // The checking button is tapped first so that the row tap ticks the file; the action is
        // tapped last.
        tap(album.findViewById(R.id.btn_checking));
        tap(row(list, name));
        tap(action(list, action));
    }

    /** The action (e.g. R.id.action_delete) of the list's own page: each tab has its own action bar, found from the list up. */
    public static View action(RecyclerView list, int action) {
        View found = null;
        // Walks up from the list through its parents until one finds the id in itself or beneath
        // it, so the action nearest the list wins over other tabs' actions with the same id.
        for (View v = list; found == null; v = (View) v.getParent()) {
            found = v.findViewById(action);
        }
        return found;
    }

    /** The live screen's button for the phone's album: the album, its videos loaded. */
    public static MediaListActivity phoneAlbum(PlayActivity play) {
        tap(play.findViewById(R.id.btn_local_gallery));
        MediaListActivity album = follow(play, MediaListActivity.class);
        // Group 0 is awaited, the tab holding the phone's videos.
        loaded(album, 0);
        return album;
    }

    /** The phone's album holds no files of earlier tests. */
    public static void emptyPhoneAlbum() {
        // Removes the whole folder tree under the default root path, not only the videos.
        Media.deleteTree(new File(MediaConfig.getDefaultRootPath()));
    }

    /** The videos in the phone's album (downloads among them). */
    public static File[] phoneVideos() {
        // listFiles gives null when the video folder does not exist.
        return new File(MediaConfig.getInstance().getVideoPath()).listFiles();
    }

    /** Waits until the album's group (tab) shows its files. */
    public static void loaded(final MediaListActivity album, final int group) {
        waitFor("the files of group " + group, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one row is needed because a day header counts as a row: a header alone
                // does not end the wait, a file under it does.
                return rows(albumList(album, group)).size() > 1;
            }
        });
    }

    /** The rows the list shows: "# day" for a day header, else the name and the size where shown. */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only the list's current child views are read, so rows scrolled out of view or not yet
        // laid out are missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView date = row.findViewById(R.id.date);
            TextView name = row.findViewById(R.id.file_name);
            // A row with a date view is a day header; for a file row the size is added only while
            // its size view is visible.
            if (date != null) {
                rows.add("# " + date.getText());
            } else if (name != null) {
                TextView size = row.findViewById(R.id.size);
                rows.add(name.getText() + (size.getVisibility() == View.VISIBLE ? " " + size.getText() : ""));
            }
        }
        return rows;
    }

    /** The file names the list shows, in order. */
    public static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.file_name);
            // Rows without a name view, or with an empty name, are left out.
            if (name != null && name.getText().length() > 0) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The list after a layout pass at 720 x 2560 (its rows' positions are void after each data change until then). */
    public static RecyclerView laidOut(RecyclerView list) {
        // EXACTLY specs fix the list at 720 by 2560, so it lays out as many rows as fit that
        // height.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2560);
        return list;
    }

    /** The row of this file. */
    public static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView fileName = list.getChildAt(i).findViewById(R.id.file_name);
            // The first row whose name equals the text exactly; only rows currently laid out are
            // searched.
            if (fileName != null && name.contentEquals(fileName.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The row's picture is a loaded image, not the placeholder or the failure art. */
    public static boolean thumbnailShown(View row) {
        ImageView preview = row.findViewById(R.id.preview);
        // A drawable that is not a BitmapDrawable, or none at all, counts as no loaded picture.
        if (!(preview.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        // The resource the bitmap was made from tells the placeholder and failure art apart from a
        // picture loaded from elsewhere.
        int res = shadowOf(preview.getDrawable()).getCreatedFromResId();
        return res != R.drawable.default_pic && res != R.drawable.default_pic_failed;
    }

    /** Every thumbnail in view shows a loaded picture, not the placeholder or the failure art. */
    public static boolean thumbnailsShown(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without a preview, such as day headers, are skipped, and an empty list counts
            // as all shown.
            if (row.findViewById(R.id.preview) != null && !thumbnailShown(row)) {
                return false;
            }
        }
        return true;
    }
}
