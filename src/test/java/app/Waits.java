package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waiting for the app's clients and the server stand-in, which answer on threads of their own. */
public class Waits {
    /** Runs the main looper until the condition holds (20 s at most), then asserts it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The clock is checked between rounds, so the wait can run past 20 s by one round.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets the other threads make progress between two runs of the looper.
            Thread.sleep(20);
        }
        // One more run handles what was posted as the condition came true; the assert then fails
        // if the 20 s ran out instead.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
