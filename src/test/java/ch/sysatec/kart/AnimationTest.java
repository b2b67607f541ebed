/*
 * Runs Animation on an unconnected Kart under Robolectric's paused main looper, where each idleFor
 * advances virtual time, so LED state and the perform counter can be read between steps. One test
 * follows a single run step by step, then a loop and its cancel; the other checks ExclusiveRunner.
 */
package ch.sysatec.kart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ch.sysatec.kart.utils.Animation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

    private final Kart kart = new Kart();
    private boolean go = false;
    private int performed = 0;

    private static void idleFor(int milliseconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void animationChangesLedsInOrderUntilCancelled() {
        // LED 0 goes on at once; after 100 ms LED 0 goes off and LED 1 on; then until holds the
        // animation while go is false, and only after that does perform count.
        Animation animation = Animation.Builder(kart).ledOn(0).wait(100).ledOff(0).ledOn(1)
                .until(() -> go).perform(() -> performed++).build();
        animation.run();
        assertTrue(kart.getLed(0));
        idleFor(50);
        assertTrue(kart.getLed(0));
        idleFor(50);
        assertFalse(kart.getLed(0));
        assertTrue(kart.getLed(1));
        idleFor(500);
        assertEquals(0, performed);
        go = true;
        idleFor(100);
        assertEquals(1, performed);
        assertFalse(animation.isRunning());

        // loop starts the animation again; with go already true the count reaches 2 within 100 ms,
        // and the animation keeps running until cancel.
        animation.loop();
        idleFor(100);
        assertEquals(2, performed);
        assertTrue(animation.isRunning());
        animation.cancel();
        idleFor(1000);
        assertEquals(2, performed);
    }

    @Test
    public void exclusiveRunnerKeepsOneAnimationRunning() {
        Animation first = Animation.Builder(kart).ledOn(0).wait(1000).build();
        Animation second = Animation.Builder(kart).ledOn(1).wait(1000).build();
        Animation.ExclusiveRunner runner = new Animation.ExclusiveRunner();
        runner.loop(first);
        // Running second through the same runner cancels the looping first.
        runner.run(second);
        assertFalse(first.isRunning());
        assertTrue(second.isRunning());
        runner.cancel();
        assertFalse(second.isRunning());
        assertThrows(IndexOutOfBoundsException.class, () -> Animation.Builder(kart).ledOff(4));
    }
}
