/*
 * Unit-tests MobileCache's archive inspection, extraction and recovery on small archives from
 * Fixtures.cacheZip, with expected sizes of 100 and 80 bytes passed to inspect. The inspect helper
 * opens a FileChannel and hands it to MobileCache.inspect. extract takes that same channel and the
 * Archive it returned. Recovery is tested by laying out the .mobile-cache-import folder by hand,
 * as an interrupted install would leave it.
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

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

/** The archive and install rules that the game data jobs rest on, with small expected sizes. */
public class MobileCacheTest {
    private static final long[] SIZES = { 100, 80 };
    private static final String MAIN = MobileCache.NAMES[0], PATCH = MobileCache.NAMES[1];

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private MobileCache.Archive inspect(File zip) throws IOException {
        // The channel closes when this returns, so tests that go on to extract open their own
        // channel and keep it open for both calls.
        try (FileChannel channel = FileChannel.open(zip.toPath())) {
            return MobileCache.inspect(channel, SIZES);
        }
    }

    private File zip(int method, boolean zip64, String[] names, long... lengths) throws IOException {
        return Fixtures.cacheZip(folder.newFile(), method, zip64, names, lengths);
    }

    @Test
    public void inspectReadsStoredDeflatedAndZip64Archives() throws IOException {
        MobileCache.Archive stored = inspect(Fixtures.cacheZip(folder.newFile(), 0, false, SIZES));
        assertFalse(stored.compressed());
        // A stored entry's data starts right after its 30-byte local header and its name, so the
        // offset is 30 plus the main name's length.
        assertEquals(30 + MAIN.length(), stored.entries[0].offset);
        assertEquals(SIZES[1], stored.entries[1].length);
        assertTrue(inspect(Fixtures.cacheZip(folder.newFile(), 8, false, SIZES)).compressed());
        MobileCache.Archive zip64 = inspect(Fixtures.cacheZip(folder.newFile(), 0, true, SIZES));
        // Under ZIP64 the local header gains its 20-byte extra field, and the compressed size
        // equals the length because nothing is packed.
        assertEquals(30 + MAIN.length() + 20, zip64.entries[0].offset);
        assertEquals(SIZES[0], zip64.entries[0].compressed);
    }

    @Test
    public void inspectRefusesWrongSizesNamesHeadersAndMissingEntries() throws IOException {
        // Each archive breaks one rule: a patch of 81 bytes instead of 80, the main name twice, a
        // name behind ../, the patch missing, and a well-formed archive that is altered below.
        File[] bad = {
            zip(0, false, MobileCache.NAMES, 100, 81),
            zip(0, false, new String[] { MAIN, MAIN, PATCH }, 100, 100, 80),
            zip(0, false, new String[] { "../" + MAIN, PATCH }, 100, 80),
            zip(0, false, new String[] { MAIN }, 100),
            zip(0, false, MobileCache.NAMES, 100, 80),
        };
        // The last archive's first local header names a different file than its directory entry.
        try (RandomAccessFile file = new RandomAccessFile(bad[4], "rw")) {
            // Offset 30 is the first character of the first local header's name, so it no longer
            // matches the central directory's name.
            file.seek(30);
            file.write('n');
        }
        for (File zip : bad) assertThrows(zip.getName(), IOException.class, () -> inspect(zip));
    }

    @Test
    public void extractRefusesACrcMismatchAndLeavesNoFiles() throws IOException {
        File zip = Fixtures.cacheZip(folder.newFile(), 0, false, SIZES);
        try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
            // The main entry's content begins at 30 plus its name length; 50 bytes in lies among
            // its zeros, so writing 1 there leaves sizes and headers intact but breaks the CRC.
            file.seek(30 + MAIN.length() + 50);
            file.write(1);
        }
        File dir = folder.newFolder();
        try (FileChannel channel = FileChannel.open(zip.toPath())) {
            MobileCache.Archive archive = MobileCache.inspect(channel, SIZES);
            IOException error = assertThrows(IOException.class, () -> MobileCache.extract(channel, archive, dir));
            assertEquals("Cache OBB checksum mismatch", error.getMessage());
        }
        // After the mismatch the target folder is empty, with neither a data file nor the
        // transaction folder left.
        assertArrayEquals(new String[0], dir.list());
    }

    @Test
    public void extractIntoALinkedFolderInstallsBothFilesAndRemovesItsTransaction() throws IOException {
        File zip = Fixtures.cacheZip(folder.newFile(), 0, false, SIZES);
        // The target is a symbolic link to another folder; extraction goes through it and leaves
        // only the two data files.
        File dir = Files.createSymbolicLink(new File(folder.getRoot(), "linked").toPath(),
                folder.newFolder().toPath()).toFile();
        try (FileChannel channel = FileChannel.open(zip.toPath())) {
            MobileCache.extract(channel, MobileCache.inspect(channel, SIZES), dir);
        }
        assertEquals(Set.of(MobileCache.NAMES), Set.of(dir.list()));
    }

    @Test
    public void recoverPutsBackOldFilesAfterAnInstallInterruptedAfterItsJournal() throws IOException {
        File dir = folder.newFolder(), transaction = new File(dir, ".mobile-cache-import");
        assertTrue(transaction.mkdir());
        Files.writeString(new File(transaction, "owner").toPath(), "RE4-CACHE-1");
        // The main file existed and was moved aside; the patch did not exist; both new ones landed.
        Files.write(new File(transaction, "journal").toPath(), new byte[] { 1, 0 });
        Files.writeString(new File(transaction, "old0").toPath(), "old main");
        Files.writeString(new File(dir, MAIN).toPath(), "new main");
        Files.writeString(new File(dir, PATCH).toPath(), "new patch");
        // Recovery moves old0 back over the main file, deletes the patch that had not existed, and
        // removes the transaction folder.
        MobileCache.recover(dir);
        assertEquals("old main", Files.readString(new File(dir, MAIN).toPath(), StandardCharsets.UTF_8));
        assertArrayEquals(new String[] { MAIN }, dir.list());

        // A committed install keeps the new files.
        assertTrue(transaction.mkdir());
        Files.writeString(new File(transaction, "owner").toPath(), "RE4-CACHE-1");
        Files.write(new File(transaction, "journal").toPath(), new byte[] { 1, 0 });
        Files.write(new File(transaction, "committed").toPath(), new byte[] { 1 });
        Files.writeString(new File(transaction, "old0").toPath(), "old main");
        Files.writeString(new File(dir, MAIN).toPath(), "newer main");
        MobileCache.recover(dir);
        assertEquals("newer main", Files.readString(new File(dir, MAIN).toPath(), StandardCharsets.UTF_8));
        assertArrayEquals(new String[] { MAIN }, dir.list());
    }
}
