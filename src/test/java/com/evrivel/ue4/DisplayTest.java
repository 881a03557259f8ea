package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;

import phone.Phone;

/**
 * Job 13: display values reach the engine, at the start and through the display listener, which
 * the layer registers once per process (this class runs in its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    @Test
    public void displayChangesReachTheEngineInThousandths() throws IOException {
        Phone phone = Fixtures.game();
        assertTrue(Fixtures.engine().contains("nativeDisplay(60000)\nnativeDensity(1000)\n"));
        Fixtures.refreshRate(90f);
        assertTrue(Fixtures.engine().endsWith("nativeDisplay(90000)\nnativeDensity(1000)\n"));
        // A change while the game is paused leaves it paused: no gyro watch is scheduled, and the
        // rate reaches the engine when the game resumes.
        phone.command("wait 6");
        phone.command("Saves");
        Fixtures.refreshRate(120f);
        assertEquals(Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
        phone.command("back");
        assertTrue(Fixtures.engine().endsWith("nativeDisplay(120000)\nnativeDensity(1000)\n"));
    }
}
