/*
 * Builds the on-disk state and log readings that the tests share. cacheZip writes a ZIP by hand
 * through RandomAccessFile, so stored entries can be gigabytes long yet sparse, and ZIP64 records
 * can be forced. crc and deflate recompute the same HEAD-then-zeros content that the stored path
 * leaves on disk. dataFiles and game set up the installed OBB case, and interruptedImport, save,
 * indexLine and zip supply the saves fixtures. engine reads the logged native calls, and
 * refreshRate drives display changes.
 */
package com.evrivel.ue4;

import android.view.Display;

import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.Consumer;

import phone.Phone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Archives, saves, display changes and engine log lines for the tests. */
final class Fixtures {
    /**
     * The ZIP local header signature bytes; every generated entry's content starts with them, and
     * ExtractTest looks for them in installed files.
     */
    static final byte[] HEAD = { 'P', 'K', 3, 4 };
    static final String SYSTEM = "UE4Game/VR4/VR4/Saved/SaveGames/System.sav";
    static final String INDEX = "RE4-MOBILE-SAVES-v1.sha256";
    static final String SLOT = "savegame00.sav", NEW_SLOT = "savegame01.sav";

    private Fixtures() {}

    /** The engine stand-in's log lines so far, one a line. */
    static String engine() {
        StringBuilder lines = new StringBuilder();
        // Collects every message logged under the UE4 tag, in order, so tests can match with
        // contains, endsWith or a regex.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UE4")) lines.append(item.msg).append('\n');
        return lines.toString();
    }

    /** The display's mode now runs at this rate: a display change, as the system makes one. */
    static void refreshRate(float rate) {
        // Replaces the supported modes with a single mode at the new rate, keeping the current
        // mode id and size.
        Consumer<DisplayConfig> change = config -> config.supportedModes = new Display.Mode[] {
            new Display.Mode(config.modeId, config.logicalWidth, config.logicalHeight, rate) };
        ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(Consumer.class, change));
        // Idling the main looper delivers the display listener callback before the caller reads
        // the engine log.
        ShadowLooper.idleMainLooper();
    }

    /** The phone with both data files in place, and the game opened on it. */
    static Phone game() throws IOException {
        // The files are in place before new Phone() launches the game, so the first resume's check
        // finds them.
        dataFiles(Phone.device().getObbDir());
        return new Phone();
    }

    /** Both data files at their exact sizes, as sparse files. */
    static void dataFiles(File dir) throws IOException {
        dir.mkdirs();
        for (int index = 0; index < 2; ++index) {
            try (RandomAccessFile file = new RandomAccessFile(new File(dir, MobileCache.NAMES[index]), "rw")) {
                // setLength extends the file without writing data, so files at the real sizes take
                // almost no disk.
                file.setLength(MobileCache.SIZES[index]);
            }
        }
    }

    /** The two data files under their names, at the given lengths, stored or deflated. */
    static File cacheZip(File file, int method, boolean zip64, long... lengths) throws IOException {
        // The lengths line up with MobileCache.NAMES by index.
        return cacheZip(file, method, zip64, MobileCache.NAMES, lengths);
    }

    /**
     * A cache ZIP: each entry holds a ZIP local header, as a data file does, then zeros up to its
     * length, written sparse when stored. With zip64 every size and offset is in ZIP64 records.
     */
    static File cacheZip(File file, int method, boolean zip64, String[] names, long... lengths) throws IOException {
        // The central directory is collected in memory while entries are written, then appended
        // after the last entry's data.
        ByteArrayOutputStream central = new ByteArrayOutputStream();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Truncates an existing file so that no earlier bytes survive past the new archive or
            // in the holes left by seeking.
            out.setLength(0);
            for (int index = 0; index < names.length; ++index) {
                byte[] name = names[index].getBytes(StandardCharsets.UTF_8);
                long length = lengths[index], offset = out.getFilePointer();
                // Method 8 is deflate, and any other value is written as stored content; deflation
                // builds the whole content in an int-sized array.
                byte[] packed = method == 8 ? deflate(length) : null;
                // The CRC always covers the uncompressed content; size is what the entry takes up
                // in the file.
                long size = packed == null ? length : packed.length, crc = crc(length);
                // Local header fields: signature, version 45, flags 0, method, zero time and date,
                // CRC, both sizes, name length and extra length. Under ZIP64 both sizes read -1
                // (0xFFFFFFFF) and the real values go into a 20-byte extra field.
                ByteBuffer local = buffer(30 + name.length + (zip64 ? 20 : 0)).putInt(0x04034b50).putShort((short) 45)
                        .putShort((short) 0).putShort((short) method).putInt(0).putInt((int) crc)
                        .putInt(zip64 ? -1 : (int) size).putInt(zip64 ? -1 : (int) length)
                        .putShort((short) name.length).putShort((short) (zip64 ? 20 : 0)).put(name);
                // Extra id 1 with 16 bytes of data: uncompressed length first, then compressed
                // size, the order the ZIP64 extra requires.
                if (zip64) local.putShort((short) 1).putShort((short) 16).putLong(length).putLong(size);
                out.write(local.array());
                if (packed != null) {
                    out.write(packed);
                } else {
                    // Stored content is HEAD followed by zeros; seeking past the rest leaves a
                    // hole that reads back as zeros, so the file stays sparse.
                    out.write(HEAD);
                    out.seek(out.getFilePointer() + length - HEAD.length);
                }
                // The central header repeats the local fields and adds version made by, comment
                // length, disk, attributes and the local header offset, which is also -1 under
                // ZIP64.
                ByteBuffer header = buffer(46 + name.length + (zip64 ? 28 : 0)).putInt(0x02014b50).putShort((short) 45)
                        .putShort((short) 45).putShort((short) 0).putShort((short) method).putInt(0).putInt((int) crc)
                        .putInt(zip64 ? -1 : (int) size).putInt(zip64 ? -1 : (int) length).putShort((short) name.length)
                        .putShort((short) (zip64 ? 28 : 0)).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                        .putInt(0).putInt(zip64 ? -1 : (int) offset).put(name);
                // This extra holds 24 bytes: length, size and local header offset.
                if (zip64) header.putShort((short) 1).putShort((short) 24).putLong(length).putLong(size).putLong(offset);
                central.write(header.array());
            }
            // start is the central directory's offset; end is where the ZIP64 end record begins,
            // which the locator must point at.
            long start = out.getFilePointer();
            out.write(central.toByteArray());
            long end = out.getFilePointer();
            if (zip64) {
                // ZIP64 end record: 44 is its size after the signature and size field, followed by
                // the entry counts, the directory size and its start.
                out.write(buffer(56).putInt(0x06064b50).putLong(44).putShort((short) 45).putShort((short) 45).putInt(0)
                        .putInt(0).putLong(names.length).putLong(names.length).putLong(central.size()).putLong(start).array());
                // The locator gives disk 0, the ZIP64 end record's offset and a total of one disk.
                out.write(buffer(20).putInt(0x07064b50).putInt(0).putLong(end).putInt(1).array());
            }
            // Classic end record; under ZIP64 its counts, size and offset are set to all ones, so
            // readers turn to the ZIP64 records.
            out.write(buffer(22).putInt(0x06054b50).putShort((short) 0).putShort((short) 0)
                    .putShort((short) (zip64 ? -1 : names.length)).putShort((short) (zip64 ? -1 : names.length))
                    .putInt(zip64 ? -1 : central.size()).putInt(zip64 ? -1 : (int) start).putShort((short) 0).array());
        }
        return file;
    }

    private static ByteBuffer buffer(int size) {
        // ZIP fields are little-endian.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Computes the CRC of HEAD followed by length - 4 zeros, fed in 1 MiB steps, without building
     * the content; for 300,000 bytes that is one update of 299,996 zeros.
     */
    private static long crc(long length) {
        CRC32 crc = new CRC32();
        crc.update(HEAD);
        byte[] zeros = new byte[1 << 20];
        for (long left = length - HEAD.length; left > 0; left -= zeros.length) {
            crc.update(zeros, 0, (int) Math.min(left, zeros.length));
        }
        return crc.getValue();
    }

    private static byte[] deflate(long length) {
        // A new array is all zeros, so copying HEAD in gives the same content as the stored path.
        byte[] content = new byte[(int) length];
        System.arraycopy(HEAD, 0, content, 0, HEAD.length);
        // nowrap true gives raw deflate data without a zlib header or checksum, the form a ZIP
        // entry holds.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(content);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) packed.write(chunk, 0, deflater.deflate(chunk));
        // end releases the deflater's native memory.
        deflater.end();
        return packed.toByteArray();
    }

    /** A saves import interrupted after its journal: the slot was replaced, the new slot landed. */
    static File interruptedImport(File root, boolean committed) throws IOException {
        // The transaction folder gets an owner line and a journal naming both slots, with 1 for
        // the first and 0 for the second. It also gets the replaced slot's old copy under old/,
        // and a one-byte committed file when committed is true. The root gets both imported files.
        File transaction = new File(root, ".mobile-import");
        new File(transaction, "old").mkdirs();
        Files.writeString(new File(transaction, "owner").toPath(), "RE4-MOBILE-IMPORT-1\n");
        Files.writeString(new File(transaction, "journal").toPath(), "1 " + SLOT + "\n0 " + NEW_SLOT + "\n");
        Files.writeString(new File(transaction, "old/" + SLOT).toPath(), "the original slot");
        Files.writeString(new File(root, SLOT).toPath(), "the imported slot");
        Files.writeString(new File(root, NEW_SLOT).toPath(), "the imported new slot");
        if (committed) Files.write(new File(transaction, "committed").toPath(), new byte[] { 1 });
        return root;
    }

    /** A save's bytes: the system save starts with its GVAS header. */
    static byte[] save(String name) {
        // Only the System.sav path gets the GVAS prefix; every other name starts with SAVE, and
        // each array names its save, so contents differ between saves.
        return ((name.equals(SYSTEM) ? "GVAS" : "SAVE") + " bytes of " + name).getBytes(StandardCharsets.UTF_8);
    }

    /** The index line that an export writes for one save. */
    static String indexLine(String name, byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex SHA-256, two spaces, then the name: the sha256sum line format.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value & 0xff));
        return hex + "  " + name + "\n";
    }

    /** A ZIP holding the entries in their order. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        // Entries are written in the map's iteration order, so callers pass an ordered map when
        // order matters.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
