/*
 * Checks that calling HeartBeatKit.startWithInterval again while an earlier beat is still blocked
 * leaves only the new listener beating. The first listener counts its beats, opens the latch on
 * its first beat and then blocks for about a second in Cameras.answerSlowly; the second start
 * happens during that block. After 1.5 s the old listener must still have beaten just once, so its
 * loop did not go on after the slow beat returned.
 */
package com.quarero.app.common.api;

import static org.junit.Assert.assertEquals;

import com.quarero.app.testsupport.Cameras;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HiSilicon heartbeat: one beat thread, also when a beat outlasts the restart. */
@RunWith(RobolectricTestRunner.class)
public class HisiliconHeartbeatTest {

    /**
     * HeartBeatKit's state is static, so stopping after each test keeps a beat thread from running
     * into the next one.
     */
    @After
    public void tearDown() {
        HeartBeatKit.stop();
    }

    @Test
    public void restartDuringASlowBeatLeavesOneBeatThread() throws Exception {
        final AtomicInteger oldBeats = new AtomicInteger();
        final CountDownLatch inBeat = new CountDownLatch(1);
        HeartBeatKit.startWithInterval(new HeartBeatKit.HeartBeatListener() {
            @Override
            public void onBeat() {
                // Only the first beat blocks; any further beat of this listener raises the count
                // and fails the assertion.
                if (oldBeats.incrementAndGet() == 1) {
                    inBeat.countDown();
                    Cameras.answerSlowly(1000);
                }
            }
        }, 50);
        // Waits until the first beat is inside the slow call, so the restart below happens
        // mid-beat; the 5 s cap keeps the test from hanging.
        inBeat.await(5, TimeUnit.SECONDS);
        HeartBeatKit.startWithInterval(new HeartBeatKit.HeartBeatListener() {
            @Override
            public void onBeat() {
            }
        }, 50);
        // 1500 ms outlasts the 1000 ms slow answer plus several 50 ms intervals, giving a
        // surviving old loop time to beat again.
        Thread.sleep(1500);
        assertEquals(1, oldBeats.get());
    }
}
