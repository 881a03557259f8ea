/*
 * Drives the game data setup screen through Phone commands: opening the document picker, picking
 * either a stored ZIP64 archive or a file that is not an archive, and choosing Use ZIP. storedZip
 * builds the archive with Fixtures.cacheZip at the full MobileCache sizes, which stays cheap
 * because stored entries are written sparse. One test builds MobileFilesActivity outside Phone and
 * reads the notice it shows. The last test checks three things after Use ZIP: the archive is
 * mounted for the engine, its URI is kept in preferences with a persisted grant, and nothing is
 * written into the OBB folder.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import phone.Documents;
import phone.Phone;

/** Jobs 3 and 5: the game data setup screen, and a stored ZIP used in place. */
@RunWith(RobolectricTestRunner.class)
public class CacheSetupTest {
    /**
     * Method 0 (stored) with ZIP64 records at the full sizes; the data is left as holes, so the
     * large lengths take little disk.
     */
    private static File storedZip(Application app) throws IOException {
        return Fixtures.cacheZip(new File(app.getCacheDir(), "cache.zip"), 0, true, MobileCache.SIZES);
    }

    @Test
    public void theSetupScreenOpensThePickerAndInspectsTheChosenZip() throws IOException {
        Application app = Phone.device();
        Phone phone = new Phone();
        assertTrue(phone.command("Choose ZIP").contains("The document picker is open"));
        assertEquals(MobileFilesActivity.class, phone.top().getClass());
        String screen = phone.command("pick " + storedZip(app));
        assertTrue(screen, screen.startsWith("== dialog over MobileFilesActivity =="));
        assertTrue(screen, screen.contains("Game data found\n"));
        assertTrue(screen, screen.contains("[Cancel]\n[Extract]\n[Use ZIP]"));
        phone.command("Cancel");
        // A text file with a .zip name fails inspection, so the same flow ends on the invalid
        // archive message.
        File notZip = new File(app.getCacheDir(), "notes.zip");
        Files.writeString(notZip.toPath(), "not an archive");
        phone.command("Choose ZIP");
        assertTrue(phone.command("pick " + notZip).contains("Cache archive is invalid or incomplete"));
    }

    @Test
    public void withoutAPickerTheScreenSaysSo() {
        // Started straight from an intent with the cache extra, outside Phone, the activity finds
        // no picker and shows its notice dialog.
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MobileFilesActivity.class,
                new Intent(app, MobileFilesActivity.class).putExtra("cache", true)).setup();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString()
                .startsWith("The system file picker is unavailable."));
    }

    @Test
    public void useZipMountsTheArchiveKeepsItsGrantAndTheNextCheckUsesIt() throws IOException {
        Application app = Phone.device();
        File zip = storedZip(app);
        Phone phone = new Phone();
        phone.command("Choose ZIP");
        phone.command("pick " + zip);
        String screen = phone.command("Use ZIP");
        assertEquals(GameActivity.class, phone.top().getClass());
        assertTrue(screen, screen.startsWith("== overlay over GameActivity =="));
        // The mount line must appear twice before nativeBind: the (?s) flag lets .* cross
        // newlines, and \d+ accepts any first argument.
        String mount = "nativeZip\\(\\d+, 79, " + MobileCache.SIZES[0] + ", 4278831399, " + MobileCache.SIZES[1] + "\\) -> true\n";
        assertTrue(Fixtures.engine(), Fixtures.engine().matches("(?s).*" + mount + ".*" + mount + ".*nativeBind\\(\\).*"));
        // The preference and the persisted permission must both name the picked file's URI.
        String stored = app.getSharedPreferences("mobile_cache", Context.MODE_PRIVATE).getString(MobileCache.ZIP_PREFERENCE, null);
        assertEquals(Documents.uri(zip).toString(), stored);
        assertEquals(Documents.uri(zip), app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertFalse(new File(app.getObbDir(), MobileCache.NAMES[0]).exists());
    }
}
