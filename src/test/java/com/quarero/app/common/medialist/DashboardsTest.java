/*
 * Draws the speed gauge and the compass into 500 by 500 bitmaps with native graphics and reads
 * back their pixels. The gauge test samples colours on the arc on either side of where a speed
 * should end the fill. The compass test compares a compass turned a full circle with one set
 * straight to the same heading.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** What the map pages' speed gauge and compass show for a GPS sample's speed and heading. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardsTest {
    /**
     * Serves as both the layout bounds and the bitmap size, so arcColour's centre is at 250, 250.
     */
    private static final int SIZE = 500;

    /** 0..240 km/h fill the 270° scale from 135° clockwise, 1.125° per km/h; faster stays full. */
    @Test
    public void speedGaugeFillsItsScaleWithTheSpeed() {
        SpeedDashboard gauge = laidOut(new SpeedDashboard(RuntimeEnvironment.getApplication(), null));
        gauge.setTargetSpeed(80);
        Bitmap picture = draw(gauge);
        // 80 km/h × 1.125 = 90°, so the fill ends at 225°; 2° before that is the fill colour and
        // 2° after it is the track colour.
        assertEquals(Color.parseColor("#76D3FD"), arcColour(picture, 135 + 88));
        assertEquals(Color.parseColor("#545450"), arcColour(picture, 135 + 92));

        // 300 km/h is above 240, so the fill stays at the full 270°, and 268° is still filled.
        gauge.setTargetSpeed(300);
        picture = draw(gauge);
        assertEquals(Color.parseColor("#76D3FD"), arcColour(picture, 135 + 268));
    }

    /** Turning a full circle to the left, the compass keeps turning left: never the long way round. */
    @Test
    public void compassTakesTheShortWayRound() {
        CompressDashboard compass = laidOut(new CompressDashboard(RuntimeEnvironment.getApplication(), null));
        for (int heading = 350; heading >= 0; heading -= 10) {
            turn(compass, heading);
        }
        // This last turn goes from 0 to 350, which is 10° to the left the short way. Within the
        // 100 ms a turn is given, it must then draw exactly like a fresh compass set to 350.
        turn(compass, 350);

        CompressDashboard reference = laidOut(new CompressDashboard(RuntimeEnvironment.getApplication(), null));
        turn(reference, 350);
        assertTrue(draw(compass).sameAs(draw(reference)));
    }

    /** A 10° turn takes two 50 ms steps. */
    private static void turn(CompressDashboard compass, int heading) {
        compass.setAngle(heading);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static <T extends View> T laidOut(T view) {
        view.layout(0, 0, SIZE, SIZE);
        // Runs a second of main-looper time, so anything the view posts on layout has run before
        // it is drawn.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return view;
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour in the middle of the gauge's arc at the angle (clockwise from 3 o'clock). */
    private static int arcColour(Bitmap picture, double degrees) {
        // 500 × (1 − 2 × 0.20318) / 2 ≈ 148.4 px from the centre. Because screen y grows downward,
        // adding sin to y makes the angles run clockwise.
        double radius = SIZE * (1 - 2 * 0.20318) / 2;
        double rad = Math.toRadians(degrees);
        return picture.getPixel((int) Math.round(SIZE / 2.0 + radius * Math.cos(rad)), (int) Math.round(SIZE / 2.0 + radius * Math.sin(rad)));
    }
}
