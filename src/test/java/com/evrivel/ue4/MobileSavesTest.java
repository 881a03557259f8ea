/*
 * Checks the save layer's archive and journal rules directly, without booting the app. Inspect
 * must accept only an archive whose index lists exactly its saves. Recover must undo an
 * uncommitted import and finish a committed one. Restore must work through a symbolic link, and
 * export must refuse an empty save folder. Each test builds its roots under a fresh
 * TemporaryFolder.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** The archive and journal rules that saves export, import and recovery rest on. */
public class MobileSavesTest {
    private static final String SLOT = Fixtures.SLOT, NEW_SLOT = Fixtures.NEW_SLOT;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** An archive of the system save and one slot, with the index that export writes, then extras. */
    private static byte[] archive(byte[] system, String index, String... extra) throws Exception {
        // Insertion order becomes the zip's entry order: system save, slot, any extras, index
        // last, which is the order that export writes.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(Fixtures.SYSTEM, system);
        entries.put(SLOT, Fixtures.save(SLOT));
        for (String name : extra) entries.put(name, Fixtures.save(name));
        // A null index means the correct one for the system save and the slot only, so extras are
        // left out of it; a given index is used verbatim.
        entries.put(Fixtures.INDEX, (index != null ? index
                : Fixtures.indexLine(Fixtures.SYSTEM, system) + Fixtures.indexLine(SLOT, Fixtures.save(SLOT)))
                .getBytes(StandardCharsets.UTF_8));
        return Fixtures.zip(entries);
    }

    @Test
    public void inspectRefusesAnExtraEntryAChangedIndexAndASystemSaveWithoutItsHeader() throws Exception {
        byte[] system = Fixtures.save(Fixtures.SYSTEM);
        // A valid archive of three entries yields two, the system save and the slot, so the index
        // is checked but not returned.
        assertEquals(2, MobileSaves.inspect(new ByteArrayInputStream(archive(system, null))).size());
        String index = Fixtures.indexLine(Fixtures.SYSTEM, system) + Fixtures.indexLine(SLOT, Fixtures.save(SLOT));
        // Each archive breaks one rule: an entry that the index does not list, an index naming a
        // slot that is not in the archive, and a system save lacking its header.
        byte[][] bad = {
            archive(system, null, "notes.txt"),
            archive(system, index.replace(SLOT, "savegame02.sav")),
            archive("SAVE without its header".getBytes(StandardCharsets.UTF_8), null),
        };
        for (byte[] zip : bad) {
            assertThrows(IOException.class, () -> MobileSaves.inspect(new ByteArrayInputStream(zip)));
        }
    }

    @Test
    public void recoverRollsBackAnInterruptedImportAndKeepsACommittedOne() throws IOException {
        // With false the import never committed, so recovery must put the original slot back and
        // drop the new one.
        File root = Fixtures.interruptedImport(folder.newFolder(), false);
        MobileSaves.recover(root);
        assertEquals("the original slot", Files.readString(new File(root, SLOT).toPath()));
        assertFalse(new File(root, NEW_SLOT).exists());
        assertFalse(new File(root, ".mobile-import").exists());

        // With true the import committed, so recovery keeps the imported files; in both cases the
        // .mobile-import journal must be gone.
        root = Fixtures.interruptedImport(folder.newFolder(), true);
        MobileSaves.recover(root);
        assertEquals("the imported slot", Files.readString(new File(root, SLOT).toPath()));
        assertTrue(new File(root, NEW_SLOT).exists());
        assertFalse(new File(root, ".mobile-import").exists());
    }

    @Test
    public void restoreThroughALinkedRootCommitsAndRemovesItsTransaction() throws IOException {
        // The save root is a symbolic link to a real folder, so restore must write and clean up
        // through the link.
        File root = Files.createSymbolicLink(new File(folder.getRoot(), "linked").toPath(),
                folder.newFolder().toPath()).toFile();
        MobileSaves.restore(root, new TreeMap<>(Map.of(SLOT, Fixtures.save(SLOT))));
        assertArrayEquals(Fixtures.save(SLOT), Files.readAllBytes(new File(root, SLOT).toPath()));
        assertFalse(new File(root, ".mobile-import").exists());
    }

    @Test
    public void exportRefusesWhenThereAreNoSaves() throws IOException {
        ByteArrayOutputStream destination = new ByteArrayOutputStream();
        IOException error = assertThrows(IOException.class,
                () -> MobileSaves.export(folder.newFolder(), destination));
        assertEquals("No saves found", error.getMessage());
        // Nothing may reach the destination before the refusal.
        assertEquals(0, destination.size());
    }
}
