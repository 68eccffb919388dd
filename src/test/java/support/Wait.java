package support;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Drives the paused main looper while work on other threads (network, executor) comes back.
 */
public final class Wait {

    private Wait() {
    }

    /**
     * Runs the main looper, its clock moving on 10 ms for each 10 ms of real sleep, until the
     * condition holds; at most 10 s on that clock.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met within 10 s");
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Moves the clock on by millis in 100 ms steps, letting background loopers post back between
     * steps.
     */
    public static void advance(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
    }
}
