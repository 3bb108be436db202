/*
 * Drives the map page with a three-sample GPS track set into MediaState before the page opens. The
 * first test checks the markers drawn for the track, where the car stands after a second of
 * playback, and the edit and frame-by-frame menu rows. The second goes to the landscape page and
 * hands its result back. The third deletes a recorder file that no recorder answers for. Each test
 * starts from an empty album, and the After step closes the screens and clears the track. The
 * track is cleared because MediaState is set through static calls, so it would otherwise carry
 * into the next test.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.config.MediaState;
import com.quarero.app.common.medialist.poi.PoiInfo;
import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The map page (PlayVideoWithMapActivity) and its landscape page. Nothing in the app makes a GPS
 * track (MediaState.setTrack has no caller that fills it), so the run hands the page one: a
 * sample per second of the 2 s video.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapPageJobsTest {
    /**
     * One sample per second of the two-second video, and only the middle one is an event. Its
     * speed of 100 and heading of 45 are what the marker snippet and the car's rotation are
     * checked against.
     */
    private final List<PoiInfo> track = Arrays.asList(
            poi("2024-01-01 12:00:00", 22.5430f, 113.9400f, 30, 90, false),
            poi("2024-01-01 12:00:01", 22.5440f, 113.9410f, 100, 45, true),
            poi("2024-01-01 12:00:02", 22.5450f, 113.9420f, 60, 0, false));

    @Before
    public void album() {
        PlaybackScreens.emptyAlbum();
    }

    @After
    public void close() {
        AppDriver.closeScreens();
        MediaState.setTrack(null);
    }

    @Test
    public void followsTheTrackOnTheMap() throws Exception {
        File video = PlaybackScreens.video("NOR20240101-120000F.MP4", "20240101120000");
        MediaState.setTrack(track);
        PlayVideoWithMapActivity page = (PlayVideoWithMapActivity) PlaybackScreens.play(PlaybackScreens.open(), video);
        assertEquals("NOR20240101-120000F.MP4", ((TextView) page.findViewById(R.id.map_title_name)).getText().toString());

        // The event marker with its details, then the start and stop markers.
        List<Marker> markers = ((MapView) page.findViewById(R.id.map_view)).getMap().getMapScreenMarkers();
        // The map lists the event marker first, then start and stop. Positions are compared after
        // the WGS-84 to GCJ-02 conversion, so the raw sample coordinates would not match.
        assertEquals(gcj(track.get(1)), markers.get(0).getPosition());
        // The float speed 100 shows as "100.0" with its unit, so the check looks for that text in
        // the snippet.
        assertTrue(markers.get(0).getSnippet(), markers.get(0).getSnippet().contains("100.0km/h"));
        assertEquals(gcj(track.get(0)), markers.get(1).getPosition());
        assertEquals(gcj(track.get(2)), markers.get(2).getPosition());

        // Paused after a second of playback, the car stands on the second sample, turned by its heading.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // One second of idling brings playback to the second sample; pausing keeps the car there,
        // and the extra half second lets the pause settle before the car is read.
        page.findViewById(R.id.play_pause_button).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The car is the fourth marker, after the event, start and stop markers.
        Marker car = ((MapView) page.findViewById(R.id.map_view)).getMap().getMapScreenMarkers().get(3);
        assertEquals(gcj(track.get(1)), car.getPosition());
        // The rotation is expected as 360 minus the heading, which is 315 for the 45-degree
        // sample.
        assertEquals(360 - 45, car.getRotateAngle(), 0);
        assertEquals("2024-01-01 12:00:01", ((TextView) page.findViewById(R.id.map_time_label)).getText().toString());
        assertTrue(page.findViewById(R.id.speed_dashboard).isShown());
        Screens.save(page, "map_page");

        PlaybackScreens.menu(page, R.string.edit);
        // Each menu row starts its screen with the video's path in its own extra. started consumes
        // the next queued intent, so the edit check must come before the frame-by-frame one.
        assertEquals(video.getPath(), started(page, VideoEditorActivity.class).getStringExtra("DIRECT_SHARE_VIDEO"));
        PlaybackScreens.menu(page, R.string.frame_by_frame);
        assertEquals(video.getPath(), started(page, VideoFrameActivity.class).getStringExtra("CHECK_FRAME_VIDEO"));
    }

    @Test
    public void landscapePageShowsTheDashboardsAndHandsBackThePosition() throws Exception {
        File video = PlaybackScreens.video("NOR20240101-120000F.MP4", "20240101120000");
        MediaState.setTrack(track);
        PlayVideoWithMapActivity page = (PlayVideoWithMapActivity) PlaybackScreens.play(PlaybackScreens.open(), video);
        AppDriver.tap(page, R.string.player_fullscreen);
        // Peeking, unlike getNextStartedActivity, leaves the intent queued. The request is kept to
        // feed the landscape page's result back to the map page.
        Intent request = shadowOf(page).peekNextStartedActivityForResult().intent;
        PlayVideoLandActivity land = AppDriver.follow(page, PlayVideoLandActivity.class);
        assertEquals(video.getPath(), request.getStringExtra("url"));

        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("2024-01-01 12:00:01", ((TextView) land.findViewById(R.id.map_time_label)).getText().toString());
        assertTrue(land.findViewById(R.id.speed_dashboard).isShown());
        assertTrue(land.findViewById(R.id.compress_dashboard).isShown());
        Screens.save(land, "map_page_landscape");
        // Hiding the speed dashboard here is what the map page is expected to show once the result
        // comes back.
        AppDriver.tap(land, R.string.player_dashboard);
        assertFalse(land.findViewById(R.id.speed_dashboard).isShown());

        land.onBackPressed();
        Intent result = shadowOf(land).getResultIntent();
        // The position comes back in "pos" and is at least the 1000 ms idled; the default of -1
        // makes a missing extra fail.
        assertTrue(result.getIntExtra("pos", -1) >= 1000);
        // The result is delivered with the landscape page's own result code.
        shadowOf(page).receiveResult(request, shadowOf(land).getResultCode(), result);
        assertFalse(page.findViewById(R.id.speed_dashboard).isShown());

        // A landscape page that had no url ends with no data.
        shadowOf(page).receiveResult(request, Activity.RESULT_CANCELED, null);
        // A cancelled result with null data must leave the map page open.
        assertFalse(page.isFinishing());
    }

    /** A file of the recorder is deleted on the recorder: here no recorder answers, so it stays. */
    @Test
    public void leavesARecorderFileToTheRecorder() throws Exception {
        MediaItem item = new MediaItem();
        item.name = "NOR20240101-120000F.MP4";
        item.url = "http://192.168.11.1/Normal/" + item.name;
        item.remotePath = "/Normal/" + item.name;
        // Marked playable for two seconds, so the page can open the recorder URL without a
        // recorder.
        AppDriver.playable(item.url, 2000);
        List<MediaItem> items = new ArrayList<>(Arrays.asList(item));
        MediaState.setPlayback(items, 0, false);
        MediaState.setLocal(false);
        // A single non-local item with delete allowed is what makes the delete row ask about the
        // recorder rather than the phone.
        MediaState.setCanDelete(true);
        MediaState.setTrack(track);
        PlayVideoWithMapActivity page = AppDriver.open(PlayVideoWithMapActivity.class, null);

        PlaybackScreens.menu(page, R.string.delete);
        assertEquals(page.getString(R.string.delete_video_from_recorder),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg)).getText().toString());
        AppDriver.confirm();
        AppDriver.waitForToast(page.getString(R.string.delete_failed));
        // The failed delete leaves the item in the shared list and keeps the page open.
        assertEquals(1, items.size());
        assertFalse(page.isFinishing());
    }

    private static Intent started(Activity page, Class<?> screen) {
        // Takes the next started intent off the queue, checks it names the screen class and
        // returns it for its extras.
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Where AMap puts a GPS sample (WGS-84 to GCJ-02). */
    private static LatLng gcj(PoiInfo poi) {
        // A new converter on the test application is built for each call, reading the sample as a
        // GPS coordinate.
        return new CoordinateConverter(RuntimeEnvironment.getApplication()).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(poi.latitude, poi.longitude)).convert();
    }

    static PoiInfo poi(String date, float latitude, float longitude, float speed, float angle, boolean event) {
        PoiInfo poi = new PoiInfo();
        poi.date = date;
        poi.latitude = latitude;
        poi.longitude = longitude;
        // Every sample is active; only the date, position, speed, heading and event flag vary.
        poi.active = true;
        poi.speed = speed;
        poi.angle = angle;
        poi.event = event;
        return poi;
    }
}
