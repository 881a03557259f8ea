/*
 * Leaves an uncommitted import in the app's external files folder, then starts the game. Start-up
 * must roll the import back, then pass the engine its save root and bind it. A vibrate call made
 * before the start must do nothing, and one made after it must vibrate.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;


/** Job 8: save recovery when the game starts (this class runs in its own JVM). */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    @Test
    public void theStartRollsBackAnInterruptedImportThenBindsTheEngineAndHaptics() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File root = Fixtures.interruptedImport(app.getExternalFilesDir(null), false);
        MobileAndroid.vibrate(100, 50);
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        Fixtures.game();
        assertEquals("the original slot", Files.readString(new File(root, Fixtures.SLOT).toPath()));
        assertFalse(new File(root, Fixtures.NEW_SLOT).exists());
        assertFalse(new File(root, ".mobile-import").exists());
        // The root call and its true result must come directly before the bind, in that order.
        assertTrue(Fixtures.engine().contains("nativeExternalRoot(" + root + ") -> true\nnativeBind()\n"));
        MobileAndroid.vibrate(100, 50);
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }
}
