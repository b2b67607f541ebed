/*
 * Checks Timer's one-shot and periodic scheduling on the main looper by counting onTimeout calls
 * while the test advances the looper's clock.
 */
package ch.sysatec.kart.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private int fired = 0;
    private final Timer timer = new Timer() {
        @Override
        public void onTimeout() {
            fired++;
        }
    };

    private static void idleFor(int milliseconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void onceFiresOnceAndPeriodicallyRepeatsUntilStopped() {
        timer.scheduleOnce(100);
        assertFalse(timer.ready());
        // This call is made while the 100 ms one-shot is still pending and has no effect: after
        // 1099 ms only one timeout has fired.
        timer.schedulePeriodically(10);
        idleFor(99);
        assertEquals(0, fired);
        idleFor(1000);
        assertEquals(1, fired);
        assertTrue(timer.ready());

        timer.scheduleOnce(0);
        assertTrue(timer.ready());
        // After a zero-delay one-shot the timer still reports ready. One idle then brings the
        // count to 2, and 100 ms at a 50 ms period adds two more.
        timer.schedulePeriodically(50);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, fired);
        idleFor(100);
        assertEquals(4, fired);
        // stop ends the periodic run: 200 ms later the count is still 4 and the timer reports
        // ready.
        timer.stop();
        idleFor(200);
        assertEquals(4, fired);
        assertTrue(timer.ready());
    }
}
