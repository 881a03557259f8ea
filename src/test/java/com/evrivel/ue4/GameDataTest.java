/*
 * Checks the game data check that runs when the game resumes, reading results from Phone's screen
 * text and the UE4 engine log. With both sparse data files present, the engine receives display,
 * density and its external root before nativeBind, and the menu shows after six seconds. A patch
 * file one byte short keeps the prompt up and nothing binds. A leftover install transaction is
 * rolled back before the check runs.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import phone.Phone;

/** Job 2: the game data check at each resume of the game. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    @Test
    public void bothDataFilesStartTheGameUnderTheLoadingOverlay() throws IOException {
        Phone phone = Fixtures.game();
        String screen = phone.screen();
        assertTrue(screen, screen.startsWith("== overlay over GameActivity ==\nRESIDENT EVIL 4\nPreparing graphics"));
        String engine = Fixtures.engine();
        assertTrue(engine, engine.contains("nativeDisplay(60000)\nnativeDensity(1000)\n"));
        // The external root is the activity's external files folder, and nativeBind follows
        // directly after that call returns true.
        assertTrue(engine, engine.contains("nativeExternalRoot(" + phone.top().getExternalFilesDir(null) + ") -> true\nnativeBind()\n"));
        screen = phone.command("wait 6");
        assertTrue(screen, screen.startsWith("== GameActivity ==\n[Saves]\n[Language]\n[Confirm]\n[Vibrate]"));
        assertTrue(Fixtures.engine().endsWith("nativeState() -> stage 0, 0 shaders remaining\n"));
    }

    @Test
    public void withoutBothFilesAtTheirExactSizesThePromptShowsAndTheGameWaits() throws IOException {
        Application app = Phone.device();
        Phone phone = new Phone();
        String prompt = "== dialog over GameActivity ==\nRESIDENT EVIL 4  /  GAME DATA\nCache not found\n";
        assertTrue(phone.screen().startsWith(prompt));
        assertTrue(phone.screen().contains("[Exit]\n[Retry]\n[Choose ZIP]"));
        Fixtures.dataFiles(app.getObbDir());
        try (RandomAccessFile patch = new RandomAccessFile(new File(app.getObbDir(), MobileCache.NAMES[1]), "rw")) {
            // One byte under the expected size is enough for Retry to show the prompt again.
            patch.setLength(MobileCache.SIZES[1] - 1);
        }
        assertTrue(phone.command("Retry").startsWith(prompt));
        assertFalse(Fixtures.engine().contains("nativeBind()"));
    }

    @Test
    public void anInterruptedInstallIsRolledBackBeforeTheCheck() throws IOException {
        Application app = Phone.device();
        Fixtures.dataFiles(app.getObbDir());
        // The install had journaled that neither file was there before it, and was cut short.
        File transaction = new File(app.getObbDir(), ".mobile-cache-import");
        assertTrue(transaction.mkdir());
        Files.writeString(new File(transaction, "owner").toPath(), "RE4-CACHE-1");
        Files.write(new File(transaction, "journal").toPath(), new byte[] { 0, 0 });
        Phone phone = new Phone();
        // Opening the game rolls the transaction back before the check: the folder is gone and the
        // main file is removed, so the prompt shows even though both files had the right sizes.
        assertTrue(phone.screen().contains("Cache not found"));
        assertFalse(transaction.exists());
        assertFalse(new File(app.getObbDir(), MobileCache.NAMES[0]).exists());
    }
}
