/*
 * Opens TimaPlayerActivity the way another app would: the intent goes through a Parcel and is
 * checked against the manifest. Each test gets a new app from AppDriver and closes its screens
 * afterwards. The first test walks the playlist with next and previous and stops the player with a
 * broadcast; the second starts it with no playlist.
 */
package com.quarero.lib.ijkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.quarero.app.testsupport.AppDriver;
import com.quarero.mkd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The full-screen playlist player, started by a caller through the app's manifest. */
@RunWith(RobolectricTestRunner.class)
public class TimaPlayerActivityTest {

    @Before
    public void setUp() {
        AppDriver.freshApp();
    }

    @After
    public void tearDown() {
        AppDriver.closeScreens();
    }

    private static TimaPlayerActivity.MediaItem item(String url, String title) {
        Parcel parcel = Parcel.obtain();
        // The url is written before the title, in the order the Parcel constructor reads them
        // back.
        parcel.writeString(url);
        parcel.writeString(title);
        // The position is rewound so that reading starts at the first string.
        parcel.setDataPosition(0);
        return new TimaPlayerActivity.MediaItem(parcel);
    }

    /** Starts the player as a caller does; the intent crosses a Parcel, as between Android's screens. */
    private static TimaPlayerActivity start(TimaPlayerActivity.PlayList playList) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, TimaPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A default PlayerConfig is always sent; the playlist is left out when null, to test the
        // empty case.
        intent.putExtra("config", new TimaPlayerActivity.PlayerConfig());
        if (playList != null) {
            intent.putExtra("play_list", playList);
        }
        Parcel parcel = Parcel.obtain();
        // Writing and reading the intent through a Parcel makes the extras Parcelable copies, as
        // they are when passed between screens.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // checkActivities(true) makes startActivity throw when the manifest does not declare the
        // activity.
        shadowOf(app).checkActivities(true);
        app.startActivity(Intent.CREATOR.createFromParcel(parcel));
        // The intent Robolectric recorded is the one that creates the screen.
        return AppDriver.open(TimaPlayerActivity.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void playsTheFirstItemStepsAroundTheListAndStopsOnTheBroadcast() {
        TimaPlayerActivity.PlayList playList = new TimaPlayerActivity.PlayList();
        playList.items.add(item("trip/a.mp4", "A"));
        playList.items.add(item("trip/b.mp4", "B"));
        TimaPlayerActivity player = start(playList);
        assertEquals("trip/a.mp4", AppDriver.liveUrl(player));
        assertEquals("A", AppDriver.text(player, R.id.app_video_title));

        String[] after = {"b", "a"};
        // Next from "a" goes to "b", then from "b" back to "a", so the list wraps around at its
        // end.
        for (String expected : after) {
            AppDriver.tap(player.findViewById(R.id.app_video_next));
            assertEquals("trip/" + expected + ".mp4", AppDriver.liveUrl(player));
        }
        // Previous from "a" goes to "b", so stepping back from the first item wraps too.
        AppDriver.tap(player.findViewById(R.id.app_video_previous));
        assertEquals("B", AppDriver.text(player, R.id.app_video_title));

        // The stop action broadcast is enough to close the screen, with no tap on it.
        AppDriver.broadcast("om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_STOP_PLAYER");
        assertTrue(player.isFinishing());
    }

    @Test
    public void withoutAPlaylistItSaysSoAndCloses() {
        TimaPlayerActivity player = start(null);
        // With no "play_list" extra the screen finishes during creation and shows the
        // player_url_empty toast.
        assertTrue(player.isFinishing());
        assertEquals(player.getString(R.string.player_url_empty), ShadowToast.getTextOfLatestToast());
    }
}
