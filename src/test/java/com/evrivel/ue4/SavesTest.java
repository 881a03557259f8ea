/*
 * Runs export and import from the saves screen the way a user does. The game boots with the given
 * save files in its external files folder, and the Saves button opens MobileFilesActivity. The
 * document picker is answered through the phone console, and the archive written, or the folder
 * after import, is then compared byte for byte.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import phone.Phone;

/** Jobs 6 and 7: the saves screen's export and import. */
@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saves are planted here before the game starts, and imports land here.
     */
    private final File root = app.getExternalFilesDir(null);

    /** The game started, with current saves or none, and its saves screen open. */
    private Phone savesScreen(String... current) throws IOException {
        for (String name : current) {
            // Parents are created in case a save name includes folders.
            new File(root, name).getParentFile().mkdirs();
            Files.write(new File(root, name).toPath(), Fixtures.save(name));
        }
        Phone phone = Fixtures.game();
        // Six seconds let the loading overlay go, so that the Saves button can be tapped.
        phone.command("wait 6");
        phone.command("Saves");
        assertEquals(MobileFilesActivity.class, phone.top().getClass());
        return phone;
    }

    private static Map<String, byte[]> entries(File zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
            // The LinkedHashMap keeps the archive's entry order, which the export test checks.
            for (ZipEntry entry; (entry = input.getNextEntry()) != null;) entries.put(entry.getName(), input.readAllBytes());
        }
        return entries;
    }

    @Test
    public void exportWritesTheSavesAndTheirIndex() throws Exception {
        Phone phone = savesScreen(Fixtures.SYSTEM, Fixtures.SLOT);
        // Export asks for a document to create, so the phone holds the request until pick names a
        // path.
        assertTrue(phone.command("Export saves").contains("The document picker is open"));
        File exported = new File(app.getCacheDir(), "exported.zip");
        assertTrue(phone.command("pick " + exported).contains("Save archive exported."));
        Map<String, byte[]> entries = entries(exported);
        // The order is part of the format: system save, slot, then the index last.
        assertEquals("[" + Fixtures.SYSTEM + ", " + Fixtures.SLOT + ", " + Fixtures.INDEX + "]", entries.keySet().toString());
        assertArrayEquals(Fixtures.save(Fixtures.SLOT), entries.get(Fixtures.SLOT));
        // The index holds one line for each save, in entry order.
        assertEquals(Fixtures.indexLine(Fixtures.SYSTEM, Fixtures.save(Fixtures.SYSTEM))
                + Fixtures.indexLine(Fixtures.SLOT, Fixtures.save(Fixtures.SLOT)),
                new String(entries.get(Fixtures.INDEX), StandardCharsets.UTF_8));
    }

    /** An exported archive of the given system save and a new slot. */
    private File archive(byte[] system) throws Exception {
        Map<String, byte[]> archive = new LinkedHashMap<>();
        archive.put(Fixtures.SYSTEM, system);
        archive.put(Fixtures.NEW_SLOT, Fixtures.save(Fixtures.NEW_SLOT));
        archive.put(Fixtures.INDEX, (Fixtures.indexLine(Fixtures.SYSTEM, system)
                + Fixtures.indexLine(Fixtures.NEW_SLOT, Fixtures.save(Fixtures.NEW_SLOT))).getBytes(StandardCharsets.UTF_8));
        File picked = new File(app.getCacheDir(), "saves.zip");
        Files.write(picked.toPath(), Fixtures.zip(archive));
        return picked;
    }

    @Test
    public void importConfirmsBacksUpRestoresThenClosesTheGame() throws Exception {
        Phone phone = savesScreen(Fixtures.SYSTEM, Fixtures.SLOT);
        // Content that differs from the planted system save, so a replaced file can be told from
        // the old one.
        byte[] system = "GVAS the imported settings".getBytes(StandardCharsets.UTF_8);
        File picked = archive(system);
        phone.command("Import saves");
        String screen = phone.command("pick " + picked);
        // The confirmation counts and names each file that the archive writes, before anything
        // changes on disk.
        assertTrue(screen, screen.contains("Restore saves?\nFiles to replace: 2\n" + Fixtures.SYSTEM + "\n" + Fixtures.NEW_SLOT + "\n"));
        screen = phone.command("Restore");
        assertTrue(screen, screen.contains("Saves restored\n"));
        assertArrayEquals(system, Files.readAllBytes(new File(root, Fixtures.SYSTEM).toPath()));
        assertArrayEquals(Fixtures.save(Fixtures.NEW_SLOT), Files.readAllBytes(new File(root, Fixtures.NEW_SLOT).toPath()));
        // SLOT is not in the archive, so import leaves it as it was instead of deleting it.
        assertArrayEquals(Fixtures.save(Fixtures.SLOT), Files.readAllBytes(new File(root, Fixtures.SLOT).toPath()));
        // Import zips the replaced saves into one mobile-save-backup file in the root, which must
        // hold the old system save.
        File[] backups = root.listFiles((dir, name) -> name.startsWith("mobile-save-backup-"));
        assertEquals(1, backups.length);
        assertArrayEquals(Fixtures.save(Fixtures.SYSTEM), entries(backups[0]).get(Fixtures.SYSTEM));
        // Close game ends the app's process, which the phone reports as ended.
        phone.command("Close game");
        assertTrue(phone.ended());
    }

    @Test
    public void aFirstImportHasNothingToBackUpAndRestores() throws Exception {
        Phone phone = savesScreen();
        phone.command("Import saves");
        phone.command("pick " + archive(Fixtures.save(Fixtures.SYSTEM)));
        assertTrue(phone.command("Restore").contains("Saves restored\n"));
        assertArrayEquals(Fixtures.save(Fixtures.NEW_SLOT), Files.readAllBytes(new File(root, Fixtures.NEW_SLOT).toPath()));
        // With no current saves nothing is replaced, so no backup archive is written.
        assertEquals(0, root.listFiles((dir, name) -> name.startsWith("mobile-save-backup-")).length);
    }
}
