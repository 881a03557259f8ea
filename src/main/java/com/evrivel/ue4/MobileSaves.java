/*
 * Packs save files under a root directory into a zip archive with a SHA-256 index, checks such an
 * archive back into memory, and writes its saves into the root through a journaled transaction.
 * Only savegame00.sav to savegame99.sav and one fixed system save path are accepted. Each file
 * must be 16 bytes to 16 MiB, the system save must begin with the bytes G, V, A, S, and a whole
 * set is capped at 128 MiB. restore stages copies in a .mobile-import directory, journals which
 * saves already existed, moves old files aside and new ones in, then writes a committed marker.
 * recover, run at the start of export, present and restore, rolls back an uncommitted transaction
 * from the journal and deletes the transaction directory.
 */
package com.evrivel.ue4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class MobileSaves {
    private static final String SYSTEM =
        "UE4Game/VR4/VR4/Saved/SaveGames/System.sav";
    /**
     * Name of the archive entry that holds one "hash, two spaces, name" line per save, in name
     * order.
     */
    private static final String INDEX = "RE4-MOBILE-SAVES-v1.sha256";
    /**
     * Both limits are counted in bytes: 16 MiB for each file and 128 MiB for a whole set.
     */
    private static final int FILE_LIMIT = 16 * 1024 * 1024;
    private static final int TOTAL_LIMIT = 128 * 1024 * 1024;

    private MobileSaves() {
    }

    /**
     * String.matches requires the whole name to match. For example, "savegame07.sav" passes, while
     * "savegame7.sav" and "x/savegame07.sav" fail.
     */
    private static boolean allowed(String name) {
        return SYSTEM.equals(name) || name.matches("savegame[0-9]{2}\\.sav");
    }

    /**
     * Compares the canonical path with root's canonical path plus the name, so "..", or a symbolic
     * link anywhere under root, makes the call throw instead of leaving root. For example,
     * "../x.sav" canonicalizes outside root and is rejected.
     */
    private static File child(File root, String name) throws IOException {
        File result = new File(root, name);
        String expected = root.getCanonicalPath() + File.separator +
            name.replace('/', File.separatorChar);
        if (!result.getCanonicalPath().equals(expected)) {
            throw new IOException("Unsafe save path");
        }
        return result;
    }

    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // Written as size > limit - count so the sum cannot overflow an int. Exactly limit
            // bytes are allowed: with a limit of 64, a stream of 64 bytes passes and one more byte
            // throws.
            if (output.size() > limit - count) {
                throw new IOException("Save archive is too large");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Returns 64 lowercase hex characters, two for each digest byte.
     */
    private static String hash(byte[] bytes) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder builder = new StringBuilder(64);
            // & 0xff turns a negative byte into 0..255, so -1 prints as ff rather than a
            // sign-extended value.
            for (byte value : digest) {
                builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    private static void validate(String name, byte[] bytes)
            throws IOException {
        // The 16-byte minimum also ensures the header bytes read below exist.
        if (bytes.length < 16 || bytes.length > FILE_LIMIT) {
            throw new IOException("Invalid save size: " + name);
        }
        if (SYSTEM.equals(name) &&
                (bytes[0] != 'G' || bytes[1] != 'V' || bytes[2] != 'A' || bytes[3] != 'S')) {
            throw new IOException("Invalid System.sav header");
        }
    }

    /**
     * Every name that export looks for: savegame00.sav to savegame99.sav, then the system save.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 100; ++i) {
            names.add(String.format(Locale.ROOT, "savegame%02d.sav", i));
        }
        names.add(SYSTEM);
        return names;
    }

    /**
     * True when export would find a save, after any interrupted import is finished or rolled back.
     */
    static boolean present(File root) throws IOException {
        // Recovery runs first because an interrupted import can leave saves moved into the
        // transaction directory, where this loop would not find them.
        recover(root);
        for (String name : names()) {
            if (child(root, name).exists()) {
                return true;
            }
        }
        return false;
    }

    public static void export(File root, OutputStream destination)
            throws IOException {
        // Recovery runs first for the same reason as in present, so an interrupted import is
        // finished or undone before saves are read.
        recover(root);
        // TreeMap keeps names sorted, so the archive entries and the index lines come out in the
        // order inspect rebuilds.
        TreeMap<String, byte[]> saves = new TreeMap<>();
        for (String name : names()) {
            snapshot(root, name, saves);
        }
        if (saves.isEmpty()) {
            throw new IOException("No saves found");
        }
        // The total is checked before any zip bytes are written. Because each file is at most 16
        // MiB and the check follows every addition, the int cannot overflow.
        int total = 0;
        for (byte[] save : saves.values()) {
            total += save.length;
            if (total > TOTAL_LIMIT) {
                throw new IOException("Save collection is too large");
            }
        }
        StringBuilder index = new StringBuilder();
        // Closing the ZipOutputStream writes the central directory and also closes destination.
        try (ZipOutputStream output = new ZipOutputStream(destination)) {
            for (Map.Entry<String, byte[]> entry : saves.entrySet()) {
                output.putNextEntry(new ZipEntry(entry.getKey()));
                output.write(entry.getValue());
                output.closeEntry();
                index.append(hash(entry.getValue()))
                    .append("  ")
                    .append(entry.getKey())
                    .append('\n');
            }
            // The index entry is written last. inspect accepts it at any position.
            output.putNextEntry(new ZipEntry(INDEX));
            output.write(index.toString().getBytes(StandardCharsets.UTF_8));
            output.closeEntry();
        }
    }

    /**
     * Missing files are skipped. Size and modification time are taken before and after reading,
     * and any difference, or a byte count that differs from the recorded size, means the file was
     * rewritten mid-read. The export then stops rather than capture a torn copy.
     */
    private static void snapshot(File root, String relative,
            Map<String, byte[]> output) throws IOException {
        File file = child(root, relative);
        if (!file.exists()) {
            return;
        }
        long modified = file.lastModified();
        long size = file.length();
        byte[] bytes;
        try (InputStream input = new FileInputStream(file)) {
            bytes = read(input, FILE_LIMIT);
        }
        if (size != bytes.length || size != file.length() ||
                modified != file.lastModified()) {
            throw new IOException("Save changed while exporting; retry after pausing");
        }
        validate(relative, bytes);
        output.put(relative, bytes);
    }

    /**
     * Loads the whole archive into memory, then requires exactly one index whose bytes equal the
     * index export would write for the same saves. Any added, missing or altered save, and any
     * reordered or reformatted index, therefore fails.
     */
    public static SortedMap<String, byte[]> inspect(InputStream source)
            throws IOException {
        TreeMap<String, byte[]> saves = new TreeMap<>();
        byte[] index = null;
        int total = 0;
        try (ZipInputStream input = new ZipInputStream(source)) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                String name = entry.getName();
                // Directories and unknown names fail before their data is read.
                if (entry.isDirectory() || (!allowed(name) && !INDEX.equals(name))) {
                    throw new IOException("Unexpected archive entry: " + name);
                }
                // The index is limited to 32 KiB, far more than the roughly 8 KiB that 101 index
                // lines need.
                byte[] bytes = read(
                    input,
                    INDEX.equals(name) ? 32 * 1024 : FILE_LIMIT);
                total += bytes.length;
                // The count is checked before the current save is added, so up to 101 saves are
                // allowed: the 100 numbered saves plus the system save.
                if (total > TOTAL_LIMIT || saves.size() > 100) {
                    throw new IOException("Save archive is too large");
                }
                if (INDEX.equals(name)) {
                    if (index != null) {
                        throw new IOException("Duplicate hash index");
                    }
                    index = bytes;
                } else {
                    validate(name, bytes);
                    if (saves.put(name, bytes) != null) {
                        throw new IOException("Duplicate save: " + name);
                    }
                }
                input.closeEntry();
            }
        }
        // An archive must contain both an index and at least one save.
        if (index == null || saves.isEmpty()) {
            throw new IOException("Use an archive exported by RE4 Mobile");
        }
        StringBuilder expected = new StringBuilder();
        for (Map.Entry<String, byte[]> entry : saves.entrySet()) {
            expected.append(hash(entry.getValue()))
                .append("  ")
                .append(entry.getKey())
                .append('\n');
        }
        // Byte equality means the hashes, two-space separators, name order and trailing newline
        // must all match exactly.
        if (!Arrays.equals(
                index,
                expected.toString().getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("Save archive checksums do not match");
        }
        return saves;
    }

    /**
     * Creates the parent directories when needed.
     */
    private static void synced(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create save directory");
        }
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
            // The fsync forces a staged copy or marker to storage before the caller moves on to
            // the next transaction step.
            output.getFD().sync();
        }
    }

    private static void move(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create save directory");
        }
        // renameTo reports failure only through its false return value, which is turned into an
        // IOException naming the target.
        if (!source.renameTo(target)) {
            throw new IOException("Cannot atomically move save: " + target.getName());
        }
    }

    /**
     * Steps run in this order: recover leftovers, create the transaction directory, write the
     * owner marker, validate and stage each save under new/ while journaling whether it already
     * existed, and sync the journal. After that, each existing save moves to old/ and its new copy
     * moves in, and finally committed is written. A failure before the journal exists leaves no
     * journal, so recover only deletes the directory.
     */
    public static void restore(File root, SortedMap<String, byte[]> importedSaves)
            throws IOException {
        recover(root);
        File transaction = child(root, ".mobile-import");
        // After recover the directory is absent, so mkdir fails only if it cannot be created or
        // something else created it in the meantime.
        if (!transaction.mkdir()) {
            throw new IOException("Cannot create import transaction");
        }
        // recover refuses to touch a directory of this name unless this exact marker is present.
        synced(
            child(transaction, "owner"),
            "RE4-MOBILE-IMPORT-1\n".getBytes(StandardCharsets.UTF_8));
        // Journal lines: "1 " if the save already existed, "0 " if new, then its name.
        StringBuilder journal = new StringBuilder();
        for (Map.Entry<String, byte[]> entry : importedSaves.entrySet()) {
            if (!allowed(entry.getKey())) {
                throw new IOException("Unsafe save name");
            }
            validate(entry.getKey(), entry.getValue());
            journal
                .append(child(root, entry.getKey()).exists() ? "1 " : "0 ")
                .append(entry.getKey())
                .append('\n');
            // Staged under new/ with the same relative name, so the later move is a single rename
            // per save.
            synced(child(transaction, "new/" + entry.getKey()), entry.getValue());
        }
        // The journal is synced before the first move, so after a crash recover knows which
        // targets to restore or delete.
        synced(
            child(transaction, "journal"),
            journal.toString().getBytes(StandardCharsets.UTF_8));
        try {
            // Each line is "1 name" or "0 name", and substring(2) drops the flag and the space.
            // Lines follow importedSaves' sorted order.
            for (String line : journal.toString().split("\n")) {
                String name = line.substring(2);
                // An existing save is moved to old/ before the new copy replaces it, so a rollback
                // can put it back.
                if (line.charAt(0) == '1') {
                    move(child(root, name), child(transaction, "old/" + name));
                }
                move(child(transaction, "new/" + name), child(root, name));
            }
            // With committed present, recover keeps the moved-in saves and simply deletes the
            // directory, which discards the old/ copies.
            synced(child(transaction, "committed"), new byte[] {1});
        } catch (IOException error) {
            recover(root);
            throw error;
        }
        // Deletes the committed transaction, including the old/ backups.
        recover(root);
    }

    /**
     * With no directory it does nothing, and a non-directory is an error. An ownerless directory
     * is deleted only when empty, and an unknown owner is refused. When a journal exists without
     * committed, each entry is rolled back. In every case that gets past these checks, the
     * directory tree is then deleted.
     */
    public static void recover(File root) throws IOException {
        File transaction = child(root, ".mobile-import");
        if (!transaction.exists()) {
            return;
        }
        if (!transaction.isDirectory()) {
            throw new IOException("Reserved import path is not a directory");
        }
        File owner = child(transaction, "owner");
        if (!owner.exists()) {
            File[] contents = transaction.listFiles();
            // Only an empty, ownerless directory is deleted, such as one left when the process
            // stopped between mkdir and writing the owner file.
            if (contents == null || contents.length != 0 || !transaction.delete()) {
                throw new IOException("Unrecognized import transaction; existing files preserved");
            }
            return;
        }
        byte[] marker;
        try (InputStream input = new FileInputStream(owner)) {
            // The marker must match exactly, trailing newline included.
            marker = read(input, 64);
        }
        if (!Arrays.equals(
                marker,
                "RE4-MOBILE-IMPORT-1\n".getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("Unrecognized import transaction; existing files preserved");
        }
        File journalFile = child(transaction, "journal");
        // Without a journal no save has been moved yet, so only the staged files remain to delete.
        if (journalFile.exists() && !child(transaction, "committed").exists()) {
            byte[] journalBytes;
            try (InputStream input = new FileInputStream(journalFile)) {
                journalBytes = read(input, 32 * 1024);
            }
            // A malformed line throws before remove runs, leaving the directory for a later
            // attempt. Lines handled before it stay rolled back.
            for (String line : new String(
                    journalBytes,
                    StandardCharsets.UTF_8).split("\n")) {
                if (line.length() < 3 || (!line.startsWith("0 ") && !line.startsWith("1 "))
                        || !allowed(line.substring(2))) {
                    throw new IOException("Invalid save recovery journal");
                }
                String name = line.substring(2);
                File target = child(root, name);
                File old = child(transaction, "old/" + name);
                // A backup in old/ replaces whatever is at the target.
                if (old.exists()) {
                    if (target.exists() && !target.delete()) {
                        throw new IOException("Cannot recover replaced save");
                    }
                    move(old, target);
                } else if (line.charAt(0) == '0' && target.exists() && !target.delete()) {
                    throw new IOException("Cannot recover new save");
                }
            }
        }
        // Reached after a rollback, for a committed transaction, or when no journal was written.
        remove(transaction);
    }

    /**
     * Deletes depth-first. Any child whose canonical path is not its parent's canonical path plus
     * its name, a symbolic link, stops the removal.
     */
    private static void remove(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("Cannot list import transaction");
            }
            for (File child : children) {
                // For example, child new of /r/.mobile-import must canonicalize to
                // /r/.mobile-import/new. A link that resolves elsewhere fails this test before the
                // recursion, so nothing it points to is listed or deleted.
                if (!child.getCanonicalPath().equals(
                        new File(file.getCanonicalPath(), child.getName()).getPath())) {
                    throw new IOException("Unsafe transaction path");
                }
                remove(child);
            }
        }
        // Runs after the children are gone, because File.delete fails on a non-empty directory.
        if (!file.delete()) {
            throw new IOException("Cannot remove completed import transaction");
        }
    }
}
