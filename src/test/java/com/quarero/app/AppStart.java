/*
 * The app is driven by AppDriver helpers. They open each screen from the intent the previous one
 * started and let the looper and camera threads run for a while (settle). Screens.save renders
 * each activity or dialog to an image. The camera is started first and told what to answer to the
 * update check. It is always ended in finally, whichever step fails.
 */
package com.quarero.app;

import static com.quarero.app.testsupport.AppDriver.connectPage;
import static com.quarero.app.testsupport.AppDriver.connected;
import static com.quarero.app.testsupport.AppDriver.connecting;
import static com.quarero.app.testsupport.AppDriver.enterLive;
import static com.quarero.app.testsupport.AppDriver.follow;
import static com.quarero.app.testsupport.AppDriver.open;
import static com.quarero.app.testsupport.AppDriver.settle;
import static com.quarero.app.testsupport.AppDriver.tap;
import static com.quarero.app.testsupport.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.quarero.app.common.DRActivity;
import com.quarero.app.common.connect.ConnectAdvanceActivity;
import com.quarero.app.common.connect.ConnectingActivity;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.play.PlayActivity;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.dashcam.StandinDashcam;

/**
 * The start (README): the app as a phone starts it, from the launcher, on the stand-in dashcam of
 * one family (-Dfamily=HISILICON by default): licence dialog accepted as a user accepts it, home,
 * connect, live picture, album and settings, each screen saved under target/screens/start_*.png;
 * it prints the profile reports that the stand-in took.
 * Not part of the test suite (its name does not end in Test); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The property must match an enum constant exactly, since valueOf throws
        // IllegalArgumentException otherwise, so -Dfamily=hisilicon fails.
        StandinDashcam.Family family = StandinDashcam.Family.valueOf(System.getProperty("family", "HISILICON"));
        StandinDashcam camera = AppDriver.start(family);
        // The offered version equals the app's own 1.1.6, so home shows only the notice and no
        // upgrade offer.
        camera.serveUpdate("{\"notice\":\"Welcome\",\"android\":{\"ver\":\"1.1.6\",\"note\":\"\"}}");
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Starts from the launcher intent rather than naming a class, so the manifest's
            // launcher entry is what gets exercised.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity main = open(MainActivity.class, launcher);
            // MainActivity shows the licence first. The cast to AlertDialog gives access to its
            // accept button.
            Dialog licence = ShadowDialog.getLatestDialog();
            Screens.save(licence, "start_1_licence");
            tap(((AlertDialog) licence).getButton(AlertDialog.BUTTON_POSITIVE));

            // follow opens whatever DRActivity intent main started once the licence was accepted.
            DRActivity home = follow(main, DRActivity.class);
            settle(1000);
            Screens.save(home, "start_2_home");
            Dialog notice = ShadowDialog.getLatestDialog();
            // The notice may be absent or not up yet, so it is saved and confirmed only when
            // showing, and the run goes on either way.
            if (notice != null && notice.isShowing()) {
                Screens.save(notice, "start_2_home_notice");
                tap(notice.findViewById(R.id.tvConfirm));
            }

            ConnectAdvanceActivity page = connectPage(home);
            Screens.save(page, "start_3_connect");
            ConnectingActivity connecting = connecting(page);
            Screens.save(connecting, "start_4_connecting");
            // connected waits for the connecting screen to succeed, and enterLive then opens the
            // live PlayActivity.
            final PlayActivity play = enterLive(page, connected(connecting));
            settle(3000);
            Screens.save(play, "start_5_live");

            tap(play.findViewById(R.id.btn_dr_gallery));
            MediaListActivity mediaList = follow(play, MediaListActivity.class);
            settle(3000);
            Screens.save(mediaList, "start_6_album");

            // The settings button is found by its text, not its id.
            tap(play, R.string.settings);
            // The settings screen is started later, so the loop polls. Peeking leaves the intent
            // queued for getNextStartedActivity to take.
            waitFor("the settings screen", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(play).peekNextStartedActivity() != null;
                }
            });
            Intent next = shadowOf(play).getNextStartedActivity();
            // The settings class is known only from the intent, so it is loaded by name and opened
            // with that same intent.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity settings = open(type, next);
            settle(3000);
            Screens.save(settings, "start_7_settings");
            System.out.println("The start ran on the " + family + " stand-in; screens in target/screens/start_*.png;"
                    + " profile reports it took: " + camera.profileReports());
        } finally {
            // Ends the camera from AppDriver.start even when an earlier step throws.
            AppDriver.end(camera);
        }
    }
}
