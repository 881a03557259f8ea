/*
 * Boots the game past its loading overlay and reads what the settings layer sends into the
 * engine's call log. Display rates are range-checked before they are sent. Gyroscope rates become
 * angles per reading, rotated with the screen and not integrated across gaps. The gyroscope
 * listener is dropped when the game activity pauses.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import phone.Phone;

/** Display rules and job 14: gyro aim reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class MobileSettingsTest {
    /** The game started, its loading over. */
    private static Phone game() throws IOException {
        Phone phone = Fixtures.game();
        phone.command("wait 6");
        return phone;
    }

    private static Display display(Phone phone) {
        return phone.top().getWindowManager().getDefaultDisplay();
    }

    private static String gyro(float roll, float yaw) {
        // A tilt sends ten readings 10 ms apart, giving nine calls, one for each gap between
        // readings.
        return String.format("nativeGyro(%.6f, %.6f)\n", roll, yaw).repeat(9);
    }

    @Test
    public void ratesOutside24To240HertzAreNotSent() throws IOException {
        Phone phone = game();
        String before = Fixtures.engine();
        // Only 24 Hz lies within 24 to 240; 23.9, 240.5 and NaN must send nothing at all, not even
        // the density call.
        for (float rate : new float[] { 23.9f, 240.5f, Float.NaN, 24f }) {
            Fixtures.refreshRate(rate);
            MobileSettings.apply(phone.top());
        }
        String sent = Fixtures.engine().substring(before.length());
        assertTrue(sent, sent.startsWith("nativeDisplay(24000)\nnativeDensity(1000)\n"));
        // 24 Hz arrives as 24000; the replace leaves an empty string only when every call sent is
        // this pair.
        assertEquals("", sent.replace("nativeDisplay(24000)\nnativeDensity(1000)\n", ""));
    }

    @Test
    public void tiltSendsIntegratedAnglesToTheEngine() throws IOException {
        Phone phone = game();
        phone.command("tilt 0.5 0.2 0");
        // 0.5 rad/s over 10 ms is 0.005 rad and 0.2 rad/s is 0.002 rad; in natural rotation the y
        // rate becomes roll and the x rate yaw.
        assertTrue(Fixtures.engine().endsWith(gyro(0.002f, 0.005f)));
    }

    @Test
    public void ratesAreMappedToTheScreenRotation() throws IOException {
        Phone phone = game();
        int[] rotations = { Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270 };
        // At 90 degrees roll is minus x and yaw is y, at 180 roll is minus y and yaw minus x, at
        // 270 roll is x and yaw minus y.
        float[][] angles = { { -0.005f, 0.002f }, { -0.002f, -0.005f }, { 0.005f, -0.002f } };
        for (int index = 0; index < rotations.length; ++index) {
            shadowOf(display(phone)).setRotation(rotations[index]);
            phone.command("tilt 0.5 0.2 0");
            assertTrue(Fixtures.engine().endsWith(gyro(angles[index][0], angles[index][1])));
            // The one-second pause keeps the next tilt's first reading from being integrated
            // across the gap.
            phone.command("wait 1");
        }
    }

    @Test
    public void aGapOverATenthOfASecondIsNotIntegrated() throws IOException {
        Phone phone = game();
        phone.command("tilt 0.5 0.2 0");
        phone.command("wait 0.2");
        phone.command("tilt 0.5 0.2 0");
        // Two tilts give 18 calls, nine each, so the 0.2 s between them adds none.
        assertEquals(18, Fixtures.engine().split("nativeGyro", -1).length - 1);
    }

    @Test
    public void pauseUnregistersTheGyroscope() throws IOException {
        Phone phone = game();
        SensorManager sensors = phone.top().getSystemService(SensorManager.class);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // Tapping Saves opens the saves screen, which pauses the game activity.
        phone.command("Saves");
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
