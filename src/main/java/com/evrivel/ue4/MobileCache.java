/*
 * Checks that the two expansion data files are available before the app's main initialisation
 * runs, and can install or mount them from a ZIP chosen by the user. missing() first rolls back
 * any interrupted import with recover(). It then accepts a stored ZIP URI if mount() succeeds, and
 * otherwise looks for each name as a packaged asset or as a file in the OBB folder with the
 * expected size. resumeMainInit() runs the start callback when nothing is missing, and otherwise
 * shows one dialog per activity offering exit, retry or ZIP selection. inspect() parses the ZIP
 * central directory, including ZIP64, to locate both entries; extract() writes them into a
 * transaction folder, verifies them, and swaps them in under a journal that recover() uses to
 * restore the earlier state. The static extracting flag, changed only under the class lock, keeps
 * extraction, recovery and missing() from acting on a half-finished import.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.WeakHashMap;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class MobileCache {
	/**
	 * Key inside the "mobile_cache" preferences that holds the chosen ZIP's URI string;
	 * selectedZip reads it back.
	 */
	static final String ZIP_PREFERENCE = "cache_zip_uri";
	/**
	 * Slot 0 is the main file and slot 1 the patch, and every array indexed by slot follows this
	 * order: SIZES, Archive.entries and the new0/old0 transaction files.
	 */
	static final String[] NAMES = {
		"main.201.com.Armature.VR4.obb",
		"patch.201.com.Armature.VR4.obb"
	};
	/**
	 * Exact byte lengths expected per slot, compared by the asset, folder and ZIP checks and
	 * passed to the native mount.
	 */
	static final long[] SIZES = {4278831240L, 4237413580L};
	/**
	 * While true, missing reports both files and recover returns without acting, so an import in
	 * progress is neither used nor rolled back.
	 */
	private static volatile boolean extracting;
	/**
	 * Weak keys let a destroyed activity be collected together with its dialog; the map stops a
	 * second dialog from stacking and lets detach dismiss it.
	 */
	private static final WeakHashMap<Activity, AlertDialog> dialogs = new WeakHashMap<>();

	private MobileCache() {}

	/**
	 * Returns true when length bytes starting at offset lie inside the channel and both the first
	 * and last byte actually read; with exact, the file size must also equal length. Example: size
	 * 100 and offset 10 allow a length of up to 90, because 91 > 100 - 10; subtracting instead of
	 * adding avoids overflow.
	 */
	private static boolean readableRange(FileInputStream stream, long offset, long length, boolean exact) throws IOException {
		FileChannel channel = stream.getChannel();
		long size = channel.size();
		if (offset < 0 || offset > size || length > size - offset || exact && size != length) return false;
		ByteBuffer b = ByteBuffer.allocate(1);
		// Positional reads leave the channel position alone; anything other than one byte counts
		// as unreadable.
		if (channel.read(b, offset) != 1) return false;
		b.clear();
		// The last byte of the range must be readable as well.
		return channel.read(b, offset + length - 1) == 1;
	}

	/**
	 * Asset descriptors can only be opened for uncompressed assets, and their offsets refer to the
	 * underlying file, so the range starts at getStartOffset and the file may be larger than the
	 * entry (exact is false).
	 */
	private static boolean packaged(Context context, int index) {
		try (AssetFileDescriptor d = context.getAssets().openFd(NAMES[index])) {
			if (d.getLength() != SIZES[index]) return false;
			try (FileInputStream s = d.createInputStream()) {
				return readableRange(s, d.getStartOffset(), SIZES[index], false);
			}
		} catch (IOException | SecurityException e) { return false; }
	}

	/**
	 * A file in the OBB folder counts only if it is a regular file whose size equals the expected
	 * size exactly.
	 */
	private static boolean external(File dir, int index) {
		if (dir == null) return false;
		try {
			File file = new File(dir, NAMES[index]);
			if (!file.isFile()) return false;
			try (FileInputStream stream = new FileInputStream(file)) {
				return readableRange(stream, 0, SIZES[index], true);
			}
		} catch (IOException | SecurityException e) { return false; }
	}

	// Returns the missing file names, one per line, or an empty string.
	static synchronized String missing(Context context) {
		// Reporting both names while extracting makes startup wait instead of opening files that
		// are being replaced.
		if (extracting) return NAMES[0] + "\n" + NAMES[1];
		File dir = null;
		// getObbDir can be null or throw; dir then stays null and external() rejects every slot.
		try { dir = context.getObbDir(); } catch (SecurityException ignored) {}
		// Recovery runs first so the checks see the rolled-back state; if recovery fails, both
		// files are treated as missing.
		if (dir != null) try { recover(dir); } catch (IOException e) { return NAMES[0] + "\n" + NAMES[1]; }
		// A stored ZIP that mounts covers both files and skips the per-file checks; the mount
		// happens here as a side effect.
		if (selectedZip(context)) return "";
		StringBuilder missing = new StringBuilder();
		// Example: main packaged and patch absent everywhere gives just the patch name; if both
		// are absent, the two names are joined by a newline.
		for (int index = 0; index < NAMES.length; ++index)
			if (!packaged(context, index) && !external(dir, index)) {
				if (missing.length() != 0) missing.append('\n');
				missing.append(NAMES[index]);
			}
		return missing.toString();
	}

	/**
	 * Folder shown to the user; when getObbDir is unavailable, Android/obb/<package> under
	 * external storage is shown instead.
	 */
	static String directoryPath(Context context) {
		File dir = null;
		try { dir = context.getObbDir(); } catch (SecurityException ignored) {}
		if (dir != null) return dir.getAbsolutePath();
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName()).getAbsolutePath();
	}

	/**
	 * Returns early for a finishing activity or one whose dialog is already showing, so repeated
	 * lifecycle calls do not stack dialogs. The loading state is set to 1 while checking, to 2
	 * just before start runs, and to 0 before the dialog appears.
	 */
	public static void resumeMainInit(final Activity activity, final Runnable start) {
		if (activity.isFinishing() || activity.isDestroyed()) return;
		AlertDialog dialog = dialogs.get(activity);
		if (dialog != null && dialog.isShowing()) return;
		MobileLoading.update(activity, 1);
		if (missing(activity).length() == 0) {
			MobileLoading.update(activity, 2);
			start.run();
			return;
		}
		MobileLoading.update(activity, 0);
		// Russian texts are used when the startup locale's language is "ru", English otherwise.
		boolean russian = MobileAndroid.startupLocale(activity).getLanguage().equals("ru");
		String title = russian ? "Кеш не найден" : "Cache not found";
		String message = russian
			? "Для запуска нужны оба файла данных игры. Выберите ZIP-архив или поместите оригинальные OBB-файлы в папку ниже и нажмите «Повторить»."
			: "Both game data files are required. Choose a ZIP archive, or place the original OBB files in the folder below and tap Retry.";
		// Gives the folder and both exact names so the user can place the files by hand.
		String details = directoryPath(activity) + "\n\n" + NAMES[0] + "\n" + NAMES[1];
		AlertDialog created = MobileCacheUi.create(activity, title, message,
			russian ? "ПАПКА КЕША И ИМЕНА ФАЙЛОВ" : "CACHE FOLDER AND FILE NAMES", details, false,
			MobileCacheUi.quiet(russian ? "Выход" : "Exit", new Runnable() { @Override public void run() {
				// Each button first removes the map entry so that a later resumeMainInit is not
				// blocked by a dialog that is going away.
				dialogs.remove(activity);
				// The finally kills the process even if finishAndRemoveTask throws.
				try { activity.finishAndRemoveTask(); } finally { Process.killProcess(Process.myPid()); }
			}}),
			MobileCacheUi.secondary(russian ? "Повторить" : "Retry", new Runnable() { @Override public void run() {
				// Retry repeats the whole check, including recovery and the ZIP mount.
				dialogs.remove(activity); resumeMainInit(activity, start);
			}}),
			MobileCacheUi.primary(russian ? "Выбрать ZIP" : "Choose ZIP", new Runnable() { @Override public void run() {
				dialogs.remove(activity);
				activity.startActivity(new Intent(activity, MobileFilesActivity.class).putExtra("cache", true));
			}}));
		// Stored before show so the isShowing guard and detach can find it.
		dialogs.put(activity, created);
		created.show();
	}

	/**
	 * Dismisses any cache dialog for the activity; when the activity is not being destroyed, the
	 * process is killed.
	 */
	public static void detach(Activity activity, boolean destroying) {
		MobileLoading.detach(activity);
		AlertDialog dialog = dialogs.remove(activity);
		if (dialog != null) dialog.dismiss();
		if (!destroying) Process.killProcess(Process.myPid());
	}

	/**
	 * Any failure to mount the stored URI, including an unloaded native library
	 * (UnsatisfiedLinkError), counts as no ZIP, so the per-file checks run instead; the preference
	 * is kept.
	 */
	private static boolean selectedZip(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("mobile_cache", Context.MODE_PRIVATE);
		String text = preferences.getString(ZIP_PREFERENCE, null);
		if (text == null) return false;
		try {
			mount(context, Uri.parse(text));
			return true;
		} catch (IOException | SecurityException | UnsatisfiedLinkError e) { return false; }
	}

	/**
	 * Opens the URI read-only and inspects it; both entries must be stored (method 0) so the
	 * native side can read them in place from the descriptor at the given data offsets.
	 */
	static void mount(Context context, Uri uri) throws IOException {
		try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
			if (descriptor == null) throw new IOException("Cannot open cache ZIP");
			try (FileInputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
				Archive archive = inspect(stream.getChannel(), SIZES);
				// Deflated entries cannot be read in place and must go through extract().
				if (archive.compressed()) throw new IOException("Compressed OBB files must be extracted");
				if (!nativeZip(descriptor.getFd(), archive.entries[0].offset, SIZES[0], archive.entries[1].offset, SIZES[1]))
					throw new IOException("Cannot mount cache ZIP");
			}
		}
	}

	private static native boolean nativeZip(int descriptor, long mainOffset, long mainSize, long patchOffset, long patchSize);

	/**
	 * offset is where the entry's data starts, past its local header; length is the uncompressed
	 * size, compressed the stored size, crc comes from the directory, and method is 0 (stored) or
	 * 8 (deflate).
	 */
	static final class Entry { long offset, length, compressed, crc; int method; }
	/**
	 * Entries are indexed by slot like NAMES; compressed() is true when either entry is deflated.
	 */
	static final class Archive { final Entry[] entries = new Entry[2]; boolean compressed() { return entries[0].method != 0 || entries[1].method != 0; } }

	/**
	 * Loops because positional reads may return fewer bytes than asked; returns a little-endian
	 * buffer at position 0 holding exactly length bytes, and the bounds test is written as a
	 * subtraction to avoid overflow.
	 */
	private static ByteBuffer read(FileChannel channel, long offset, int length) throws IOException {
		if (offset < 0 || length < 0 || offset > channel.size() - length) throw new IOException("Truncated cache ZIP");
		ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		while (b.hasRemaining()) {
			if (channel.read(b, offset + b.position()) <= 0) throw new IOException("Cannot read cache ZIP");
		}
		b.flip();
		return b;
	}
	/**
	 * ZIP fields are unsigned, so the masks keep high values from turning negative.
	 */
	private static int u16(ByteBuffer b, int offset) { return b.getShort(offset) & 0xffff; }
	private static long u32(ByteBuffer b, int offset) { return b.getInt(offset) & 0xffffffffL; }
	/**
	 * An 8-byte ZIP64 value above Long.MAX_VALUE reads as negative and is rejected here.
	 */
	private static long positive(long value) throws IOException { if (value < 0) throw new IOException("ZIP64 value exceeds supported file size"); return value; }

	static Archive inspect(FileChannel channel, long[] expectedSizes) throws IOException {
		long fileSize = channel.size();
		// The end record is 22 bytes followed by a comment of up to 65535 bytes, so at most 65557
		// trailing bytes need scanning.
		int searchLength = (int) Math.min(fileSize, 65557L);
		ByteBuffer tail = read(channel, fileSize - searchLength, searchLength);
		int eocd = -1;
		// Scans backwards and accepts a signature only if its comment length reaches exactly the
		// end of the file. Example: a 1000-byte file with no comment gives 978 + 22 + 0 = 1000.
		for (int offset = tail.limit() - 22; offset >= 0; --offset) {
			if (tail.getInt(offset) == 0x06054b50 && offset + 22 + u16(tail, offset + 20) == tail.limit()) { eocd = offset; break; }
		}
		if (eocd < 0) throw new IOException("Invalid cache ZIP directory");
		long eocdOffset = fileSize - tail.limit() + eocd;
		// The disk number and the directory's start disk must both be 0.
		if (u16(tail, eocd + 4) != 0 || u16(tail, eocd + 6) != 0) throw new IOException("Split ZIP archives are not supported");
		long records = u16(tail, eocd + 10), directorySize = u32(tail, eocd + 12), directoryOffset = u32(tail, eocd + 16);
		long directoryEnd = eocdOffset;
		// A saturated field means the real values live in the ZIP64 record, whose 20-byte locator
		// sits just before the end record.
		if (records == 0xffff || directorySize == 0xffffffffL || directoryOffset == 0xffffffffL) {
			long locatorOffset = eocdOffset - 20;
			ByteBuffer locator = read(channel, locatorOffset, 20);
			// The locator must point to disk 0 and declare exactly one disk.
			if (locator.getInt(0) != 0x07064b50 || locator.getInt(4) != 0 || locator.getInt(16) != 1)
				throw new IOException("Invalid ZIP64 locator");
			// The ZIP64 record's offset becomes the bound the central directory must end before.
			directoryEnd = positive(locator.getLong(8));
			ByteBuffer zip64 = read(channel, directoryEnd, 56);
			long zip64Size = positive(zip64.getLong(4));
			// The size field excludes the record's first 12 bytes, hence the minimum of 44 and the
			// - 12 in the bound; disk fields must be zero and the entry counts for this disk and
			// in total must agree.
			if (zip64.getInt(0) != 0x06064b50 || zip64Size < 44 || zip64Size > locatorOffset - directoryEnd - 12 || zip64.getInt(16) != 0 || zip64.getInt(20) != 0 || zip64.getLong(24) != zip64.getLong(32)) throw new IOException("Invalid ZIP64 directory");
			records = positive(zip64.getLong(32));
			directorySize = positive(zip64.getLong(40));
			directoryOffset = positive(zip64.getLong(48));
		} else if (u16(tail, eocd + 8) != records) throw new IOException("Split ZIP directory");
		// At least two records are needed for both files, the 100000 cap bounds the loop, and the
		// directory must fit before directoryEnd.
		if (records < 2 || records > 100000 || directoryOffset > directoryEnd || directorySize > directoryEnd - directoryOffset)
			throw new IOException("Invalid cache ZIP directory bounds");
		Archive archive = new Archive();
		long pos = directoryOffset, end = pos + directorySize;
		// Each central header is 46 fixed bytes followed by name, extra and comment.
		for (long record = 0; record < records; ++record) {
			if (pos > end - 46) throw new IOException("Truncated ZIP directory entry");
			ByteBuffer h = read(channel, pos, 46);
			if (h.getInt(0) != 0x02014b50) throw new IOException("Invalid ZIP entry");
			int nameLength = u16(h, 28), extraLength = u16(h, 30), commentLength = u16(h, 32);
			long next = pos + 46L + nameLength + extraLength + commentLength;
			if (next > end) throw new IOException("Invalid ZIP entry length");
			byte[] nameBytes = read(channel, pos + 46, nameLength).array();
			String name = new String(nameBytes, StandardCharsets.UTF_8);
			int slash = name.lastIndexOf('/');
			// Only the part after the last slash is compared, so the files may sit in any folder
			// of the archive.
			String base = name.substring(slash + 1);
			// Entries are matched by file name; the VRLOC variant counts as the original name.
			for (int slot = 0; slot < 2; ++slot) if (NAMES[slot].equals(base.replace(".201.VRLOC.com.Armature.VR4.obb", ".201.com.Armature.VR4.obb"))) {
				// Each slot may be matched once; absolute paths, backslashes, "../" and NUL
				// characters are rejected.
				if (archive.entries[slot] != null || name.startsWith("/") || name.contains("\\") || name.contains("../") || name.indexOf(0) >= 0) throw new IOException("Duplicate or unsafe cache OBB path");
				// Header offsets: uncompressed size 24, compressed size 20, local header offset
				// 42, start disk 34.
				long length = u32(h, 24), compressed = u32(h, 20), offset = u32(h, 42);
				long disk = u16(h, 34);
				ByteBuffer extra = read(channel, pos + 46 + nameLength, extraLength);
				// Walks the extra fields as id/size pairs; in the ZIP64 field (id 1), 8-byte
				// values appear only for saturated fields, in the order size, packed size, offset,
				// then a 4-byte disk, so the cursor advances only past fields that are present.
				for (int offsetInExtra = 0; offsetInExtra + 4 <= extraLength;) { int id = u16(extra, offsetInExtra), size = u16(extra, offsetInExtra + 2); offsetInExtra += 4; if (size > extraLength - offsetInExtra) throw new IOException("Invalid ZIP extra field"); if (id == 1) {
						int cursor = offsetInExtra;
						if (length == 0xffffffffL) { if (cursor + 8 > offsetInExtra + size) throw new IOException("Missing ZIP64 length"); length = positive(extra.getLong(cursor)); cursor += 8; }
						if (compressed == 0xffffffffL) { if (cursor + 8 > offsetInExtra + size) throw new IOException("Missing ZIP64 packed length"); compressed = positive(extra.getLong(cursor)); cursor += 8; }
						if (offset == 0xffffffffL) { if (cursor + 8 > offsetInExtra + size) throw new IOException("Missing ZIP64 offset"); offset = positive(extra.getLong(cursor)); cursor += 8; }
						if (disk == 0xffff) { if (cursor + 4 > offsetInExtra + size) throw new IOException("Missing ZIP64 disk"); disk = u32(extra, cursor); }
					} offsetInExtra += size; } int flags = u16(h, 8), method = u16(h, 10);
				// Rejects entries off disk 0, flag bits 0 or 6 (encryption), methods other than
				// stored or deflate, a size differing from the expected one, an empty packed size,
				// stored entries whose sizes differ, and local headers not before the directory.
				if (disk != 0 || (flags & 0x41) != 0 || (method != 0 && method != 8) || length != expectedSizes[slot] || compressed <= 0 || (method == 0 && compressed != length) || offset >= directoryOffset) throw new IOException("Invalid, encrypted, or wrong-size OBB: " + base);
				// The local header has 30 fixed bytes; its flags, method, name length and name
				// bytes must match the directory, while its extra length may differ and is used
				// only to find the data.
				ByteBuffer local = read(channel, offset, 30);
				int localNameLength = u16(local, 26), localExtraLength = u16(local, 28);
				if (local.getInt(0) != 0x04034b50 || u16(local, 6) != flags || u16(local, 8) != method || localNameLength != nameLength || !Arrays.equals(nameBytes, read(channel, offset + 30L, localNameLength).array()))
					throw new IOException("Cache ZIP local header disagrees with directory");
				long dataOffset = offset + 30L + localNameLength + localExtraLength;
				// The packed data must end at or before the central directory.
				if (dataOffset > directoryOffset || compressed > directoryOffset - dataOffset) throw new IOException("Cache OBB exceeds ZIP data bounds");
				Entry entry = new Entry(); entry.offset = dataOffset; entry.length = length; entry.compressed = compressed; entry.method = method; entry.crc = u32(h, 16); archive.entries[slot] = entry; } pos = next; }
		// pos must land exactly on end, so the declared directory size matches the records read.
		if (pos != end || archive.entries[0] == null || archive.entries[1] == null) throw new IOException("Cache ZIP must contain both original OBB files");
		// Two ranges overlap when each starts before the other ends. Example: 100..200 and
		// 150..250 give 100 < 250 and 150 < 200, so they overlap.
		if (archive.entries[0].offset < archive.entries[1].offset + archive.entries[1].compressed && archive.entries[1].offset < archive.entries[0].offset + archive.entries[0].compressed) throw new IOException("Overlapping cache OBB files");
		// Stored data must itself start with a ZIP local header signature; deflated entries get
		// the same check after extraction.
		for (Entry entry : archive.entries) if (entry.method == 0 && read(channel, entry.offset, 4).getInt(0) != 0x04034b50) throw new IOException("Invalid OBB container header");
		return archive;
	}

	/**
	 * Receives the slot being written, the bytes done across both files, and the combined total.
	 */
	interface Progress { void update(int slot, long done, long total); }
	static void extract(FileChannel channel, Archive archive, File dir) throws IOException { extract(channel, archive, dir, null); }
	/**
	 * Needs a usable folder with room for both files plus 1 MiB. The steps are: claim the
	 * transaction folder, write verified copies, journal the earlier state, swap the files in,
	 * mark the commit; the finally clears the flag and runs recover to roll back or clean up.
	 */
	static void extract(FileChannel channel, Archive archive, File dir, Progress progress) throws IOException {
		if (dir == null || !dir.isDirectory() && !dir.mkdirs()) throw new IOException("OBB storage unavailable");
		long total = archive.entries[0].length + archive.entries[1].length;
		if (dir.getUsableSpace() < total + 1024L * 1024L) throw new IOException("Not enough free space to extract both OBB files");
		File transaction = new File(dir, ".mobile-cache-import");
		// recover must run before extracting is set, because it returns early while the flag is
		// true; mkdir fails if a transaction folder still exists.
		synchronized (MobileCache.class) { if (extracting) throw new IOException("Cache extraction is already running"); recover(dir);
			if (!transaction.mkdir()) throw new IOException("Cannot create cache import transaction");
			extracting = true; }
		try {
			long last = System.nanoTime(), doneTotal = 0;
			if (progress != null) progress.update(0, 0, total);
			// The fixed marker is written and synced first; recover refuses to delete anything in
			// a folder lacking it.
			try (FileOutputStream owner = new FileOutputStream(new File(transaction, "owner"))) { owner.write("RE4-CACHE-1".getBytes(StandardCharsets.UTF_8)); owner.getFD().sync(); }
			for (int slot = 0; slot < 2; ++slot) { Entry entry = archive.entries[slot];
				// Bounded view of the packed bytes using positional reads: it ends at
				// entry.compressed and throws when a read returns nothing before that.
				InputStream stream = new InputStream() { private long position; @Override public int read() throws IOException { byte[] b = new byte[1]; return read(b, 0, 1) == -1 ? -1 : b[0] & 255; } @Override public int read(byte[] b, int off, int len) throws IOException { if (len == 0) return 0; if (position == entry.compressed) return -1; int n = channel.read(ByteBuffer.wrap(b, off, (int) Math.min(len, entry.compressed - position)), entry.offset + position); if (n <= 0) throw new IOException("Truncated cache OBB data"); position += n; return n; } };
				// Raw inflate (nowrap), because ZIP stores deflate data without a zlib header.
				final Inflater inflater = entry.method == 8 ? new Inflater(true) : null;
				if (inflater != null) stream = new InflaterInputStream(stream, inflater, 64 * 1024);
				// Copies in 1 MiB chunks and fails once the output passes the expected length;
				// progress is sent at most every 100 ms or at end of file. The file must match
				// length and CRC32 exactly, and a deflate stream must finish having consumed
				// exactly the packed bytes; sync precedes the later rename, and end() frees the
				// inflater.
				try (InputStream input = stream; FileOutputStream out = new FileOutputStream(new File(transaction, "new" + slot))) { byte[] b = new byte[1024 * 1024]; CRC32 crc = new CRC32(); long done = 0; for (int n; (n = input.read(b)) != -1;) { if (n > entry.length - done) throw new IOException("Cache OBB exceeds expected size"); out.write(b, 0, n); crc.update(b, 0, n); done += n; long now = System.nanoTime(); if (progress != null && (now - last >= 100_000_000L || done == entry.length)) { progress.update(slot, doneTotal + done, total); last = now; } } if (done != entry.length || crc.getValue() != entry.crc || inflater != null && (!inflater.finished() || inflater.getBytesRead() != entry.compressed)) throw new IOException("Cache OBB checksum mismatch"); out.getFD().sync(); } finally { if (inflater != null) inflater.end(); }
				try (FileInputStream check = new FileInputStream(new File(transaction, "new" + slot))) { if (read(check.getChannel(), 0, 4).getInt(0) != 0x04034b50) throw new IOException("Invalid extracted OBB container"); }
				doneTotal += entry.length; }
			// Byte 1 means a file with that slot's name existed before the install.
			byte[] oldState = new byte[]{(byte) (new File(dir, NAMES[0]).exists() ? 1 : 0), (byte) (new File(dir, NAMES[1]).exists() ? 1 : 0)};
			File journalFile = new File(transaction, "journal-new");
			// Written under a temporary name and renamed, so "journal" only ever holds two
			// complete bytes.
			try (FileOutputStream journal = new FileOutputStream(journalFile)) { journal.write(oldState); journal.getFD().sync(); }
			if (!journalFile.renameTo(new File(transaction, "journal"))) throw new IOException("Cannot prepare cache recovery journal");
			// Each existing target is moved to old<slot> before new<slot> takes its name.
			for (int slot = 0; slot < 2; ++slot) { File target = new File(dir, NAMES[slot]); if (oldState[slot] == 1 && !target.renameTo(new File(transaction, "old" + slot))) throw new IOException("Cannot back up existing OBB"); if (!new File(transaction, "new" + slot).renameTo(target)) throw new IOException("Cannot install cache OBB"); }
			// Once committed exists, recover deletes the backups instead of restoring them.
			try (FileOutputStream committed = new FileOutputStream(new File(transaction, "committed"))) { committed.write(1); committed.getFD().sync(); }
		} finally { synchronized (MobileCache.class) { extracting = false; recover(dir); } }
	}

	// Rolls back an interrupted two-file import and removes the transaction directory.
	static synchronized void recover(File dir) throws IOException {
		// An import in progress owns its transaction folder and is left alone.
		if (extracting) return;
		File transaction = new File(dir, ".mobile-cache-import");
		if (!transaction.exists()) return;
		// A canonical path other than the folder's canonical path plus the name means a link, so
		// nothing is deleted through it.
		if (!transaction.isDirectory() || !transaction.getCanonicalPath().equals(new File(dir.getCanonicalPath(), transaction.getName()).getPath()))
			throw new IOException("Unsafe cache import transaction");
		// Only known names are allowed, and each must be a regular file directly inside the
		// folder.
		File[] children = transaction.listFiles();
		if (children == null) throw new IOException("Cannot list cache transaction");
		for (File child : children)
			if (!child.getName().matches("new[01]|old[01]|journal|journal-new|committed|owner") || !child.isFile() || !child.getCanonicalPath().equals(new File(transaction.getCanonicalPath(), child.getName()).getPath()))
				throw new IOException("Unrecognized cache transaction file");
		// The owner file must hold exactly the marker bytes; if it is absent, opening it throws
		// and nothing is deleted.
		try (FileInputStream owner = new FileInputStream(new File(transaction, "owner"))) {
			byte[] expected = "RE4-CACHE-1".getBytes(StandardCharsets.UTF_8), actual = new byte[expected.length];
			if (owner.read(actual) != actual.length || owner.read() != -1 || !Arrays.equals(actual, expected)) throw new IOException("Unrecognized cache import transaction");
		}
		File journalFile = new File(transaction, "journal");
		// A journal without a commit means a rollback; with no journal the swap never started, so
		// only the copies are removed.
		if (journalFile.exists() && !new File(transaction, "committed").exists()) {
			byte[] journal = new byte[2];
			try (FileInputStream in = new FileInputStream(journalFile)) {
				// Exactly two bytes, each 0 or 1.
				if (in.read(journal) != 2 || in.read() != -1 || journal[0] > 1 || journal[1] > 1 || journal[0] < 0 || journal[1] < 0)
					throw new IOException("Invalid cache recovery journal");
			}
			// Example: journal {1,0} with old0 present restores main from old0 and deletes the
			// installed patch; with a 1 and no backup, the original was never moved and stays.
			for (int slot = 0; slot < 2; ++slot) {
				File target = new File(dir, NAMES[slot]), backup = new File(transaction, "old" + slot);
				if (backup.exists()) { if (target.exists() && !target.delete()) throw new IOException("Cannot restore old cache OBB"); if (!backup.renameTo(target)) throw new IOException("Cannot restore cache backup"); }
				else if (journal[slot] == 0 && target.exists() && !target.delete()) throw new IOException("Cannot roll back cache import");
			}
		}
		// Removes every remaining file, keeping owner until last, so a cleanup cut short still
		// leaves a folder recover recognises.
		File[] remaining = transaction.listFiles();
		if (remaining == null) throw new IOException("Cannot list completed cache transaction");
		for (File child : remaining) if (!child.getName().equals("owner") && !child.delete()) throw new IOException("Cannot remove cache transaction file");
		if (!new File(transaction, "owner").delete()) throw new IOException("Cannot remove cache transaction owner");
		if (!transaction.delete()) throw new IOException("Cannot remove cache transaction");
	}
}
