/*
 * Checks that restarting the shared Novatek poller with a new task stops the old task for good,
 * even while that task is still inside a slow poll.
 */
package com.quarero.app.common.http2;

import static org.junit.Assert.assertEquals;

import com.quarero.app.testsupport.Cameras;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/** The Novatek progress poller: one polling thread, also when a poll outlasts the restart. */
public class NovatekPollerTest {

    @After
    public void tearDown() {
        // Stops the static poller so its thread does not carry over into the next test.
        Poller.stop();
    }

    @Test
    public void restartDuringASlowPollLeavesOnePoller() throws Exception {
        final AtomicInteger oldPolls = new AtomicInteger();
        final CountDownLatch inPoll = new CountDownLatch(1);
        Poller.startWithInterval(new Poller.Task() {
            @Override
            public void execute() {
                // Every run is counted; only the first signals the latch and then calls
                // Cameras.answerSlowly(1000), so that poll is still running when the restart below
                // happens.
                if (oldPolls.incrementAndGet() == 1) {
                    inPoll.countDown();
                    Cameras.answerSlowly(1000);
                }
            }
        }, 50);
        inPoll.await(5, TimeUnit.SECONDS);
        Poller.startWithInterval(new Poller.Task() {
            @Override
            public void execute() {
            }
        }, 50);
        Thread.sleep(1500);
        // At a 50 ms interval, 1.5 s would allow many more runs, so a count of 1 shows the old
        // task never ran again.
        assertEquals(1, oldPolls.get());
    }
}
