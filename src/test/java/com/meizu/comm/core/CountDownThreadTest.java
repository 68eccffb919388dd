/*
 * Checks CountDownThread by acting as its listener: onTick and onFinish record their value
 * together with whether they ran on the main looper. The records go into a CopyOnWriteArrayList,
 * so writes from any thread are visible to the test's polling. One test runs a 3000 ms count in
 * 1000 ms steps to its end; the other quits after the first tick and checks that nothing more
 * arrives.
 */
package com.meizu.comm.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class CountDownThreadTest implements CountDownThread.CountDownListener {

    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    public void onTick(long millisUntilFinished) {
        // The prefix records the thread; a callback that arrived off the main looper would read
        // "other" and fail the startsWith check below.
        calls.add((Looper.myLooper() == getMainLooper() ? "main " : "other ") + millisUntilFinished);
    }

    @Override
    public void onFinish() {
        calls.add((Looper.myLooper() == getMainLooper() ? "main " : "other ") + "finish");
    }

    @Test
    public void ticksThenFinishArriveOnTheMainThread() throws Exception {
        new CountDownThread(3000, 1000, this).start();
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls.contains("main finish");
            }
        });

        // The timer starts on its own thread, so the tick values shift with that start.
        assertEquals(4, calls.size());
        // Finish must come last, after the three ticks counted by the size check.
        assertEquals("main finish", calls.get(3));
        for (String call : calls) {
            assertTrue(call, call.startsWith("main "));
        }
    }

    @Test
    public void quitBeforeTheEndStopsTicksAndFinish() throws Exception {
        CountDownThread thread = new CountDownThread(3000, 1000, this);
        thread.start();
        Wait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !calls.isEmpty();
            }
        });
        Wait.advance(1000);
        // After quit, the sleep gives the timer thread time to stop, and idle runs any callbacks
        // it had already posted, so the snapshot holds everything sent before quitting.
        thread.quit();
        Thread.sleep(20);
        shadowOf(getMainLooper()).idle();
        List<String> beforeQuit = new ArrayList<>(calls);
        assertFalse(beforeQuit.isEmpty());
        // Three more seconds of clock, longer than the whole count, must add no entry.
        Wait.advance(3000);

        assertEquals(beforeQuit, calls);
        assertFalse(calls.contains("main finish"));
    }
}
