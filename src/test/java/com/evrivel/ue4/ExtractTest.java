/*
 * Runs the extract path end to end. A deflated archive cannot be used in place, so the setup
 * dialog offers Extract instead of Use ZIP. Extract must leave both data files in the OBB folder
 * at their set sizes, each starting with HEAD, and nothing else there. Deleting the ZIP afterwards
 * returns to the game under its loading overlay.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import phone.Phone;

/** Job 4: extracting a compressed archive into the OBB folder. */
@RunWith(RobolectricTestRunner.class)
public class ExtractTest {
    @Test
    public void extractInstallsBothFilesThenOffersToDeleteTheZip() throws IOException {
        // Small data files: the same install, without writing 8.5 GB. This JVM is this class's own.
        MobileCache.SIZES[0] = 300_000;
        // Writing to the static SIZES array also changes the sizes the app checks against; the
        // deflated archive then holds 500,000 bytes of content.
        MobileCache.SIZES[1] = 200_000;
        Application app = Phone.device();
        File zip = Fixtures.cacheZip(new File(app.getCacheDir(), "cache.zip"), 8, false, MobileCache.SIZES);
        Phone phone = new Phone();
        phone.command("Choose ZIP");
        String screen = phone.command("pick " + zip);
        assertTrue(screen, screen.contains("Extract this archive\n"));
        assertFalse(screen, screen.contains("[Use ZIP]"));
        screen = phone.command("Extract");
        assertTrue(screen, screen.contains("Game data is ready\n"));
        assertTrue(screen, screen.contains("[Delete ZIP]\n[Keep ZIP]"));
        for (int index = 0; index < 2; ++index) {
            byte[] data = Files.readAllBytes(new File(app.getObbDir(), MobileCache.NAMES[index]).toPath());
            assertEquals(MobileCache.SIZES[index], data.length);
            // Fixtures fills each entry with HEAD and then zeros, so these four bytes show that
            // the content came out of the archive.
            assertArrayEquals(Fixtures.HEAD, Arrays.copyOf(data, 4));
        }
        // Both installed, and no journal left behind.
        assertEquals(Set.of(MobileCache.NAMES), Set.of(app.getObbDir().list()));
        screen = phone.command("Delete ZIP");
        assertFalse(zip.exists());
        assertEquals(GameActivity.class, phone.top().getClass());
        assertTrue(screen, screen.startsWith("== overlay over GameActivity =="));
    }
}
