/*
 * Lets the player move game saves in and out through the system document picker, and, when started
 * with the boolean extra "cache", set up the game's two OBB data files from a user-chosen ZIP.
 * Button actions launch picker intents, and onActivityResult routes the returned URI by request
 * code to export, import or cache inspection. Every slow step runs through work, which owns the
 * busy flag, so only one background job runs at a time and taps that arrive meanwhile are ignored.
 * Worker threads never touch views directly: results and errors reach the screen through
 * runOnUiThread, usually via showMessage.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.SortedMap;

public final class MobileFilesActivity extends Activity
{
    /**
     * Request codes passed to startActivityForResult. onActivityResult compares the returned code
     * against them to decide what the document URI is for, and a result whose code matches none of
     * the three is ignored.
     */
    private static final int EXPORT = 451;
    private static final int IMPORT = 452;
    private static final int CACHE = 453;

    /**
     * Set once in onCreate from the startup locale. text() reads it to pick Russian or English for
     * every string, so the language stays fixed for this Activity instance.
     */
    private boolean russian;
    /**
     * Non-null only when the Activity was started with the "cache" extra. showMessage, work and
     * the extraction progress callback check it to choose between the cache panel and the plain
     * saves layout.
     */
    private MobileCacheUi.Panel cacheUi;
    /**
     * Status line for the saves layout. In cache mode it points at the panel's own status view,
     * though showMessage then writes through cacheUi instead.
     */
    private TextView status;
    /**
     * True while a work job runs. work raises it, and the reset is posted to the UI thread. Click
     * handlers, the cache panel actions and onActivityResult check it, so a second job or picker
     * cannot start in the middle of an operation.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Only the language code is compared, so any Russian regional locale selects Russian text.
        russian = MobileAndroid.startupLocale(this).getLanguage().equals("ru");
        // Cache mode builds the shared cache panel, which shows the target folder and both
        // expected OBB names. It returns before the saves layout is built.
        if (getIntent().getBooleanExtra("cache", false))
        {
            cacheUi = MobileCacheUi.activity(this,
                text("Подключить кеш игры", "Set up game data"),
                text("Выберите ZIP с обоими оригинальными OBB-файлами. Несжатый архив можно использовать без распаковки.",
                    "Choose a ZIP containing both original OBB files. A stored archive can be used without extracting it."),
                text("ПАПКА КЕША И ИМЕНА ФАЙЛОВ", "CACHE FOLDER AND FILE NAMES"),
                MobileCache.directoryPath(this) + "\n\n" + MobileCache.NAMES[0] + "\n" + MobileCache.NAMES[1]);
            status = cacheUi.status;
            cacheUi.actions(null,
                MobileCacheUi.quiet(text("Назад", "Back"), new Runnable() { @Override public void run() { if (!busy) finish(); }}),
                MobileCacheUi.primary(text("Выбрать ZIP", "Choose ZIP"), new Runnable() { @Override public void run() { if (!busy) chooseCache(); }}));
            // The picker opens straight away only on a fresh start. When the Activity is recreated
            // with saved state it is not relaunched, so a rotation does not bring it up a second
            // time.
            if (bundle == null)
                chooseCache();
            return;
        }
        // Saves mode is a vertical column holding the explanatory status text followed by four
        // buttons. Each button goes through addButton, so it does nothing while a job is running.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(36, 24, 36, 24);
        root.setBackgroundColor(0xff14171a);
        status = new TextView(this);
        status.setTextColor(0xffeeeeee);
        status.setTextSize(18);
        status.setText(text(
                "Сохранения\n\nПеред экспортом сохраните игру на машинке. Архив содержит игровые сохранения и штатные настройки. Импорт сохраняет резервную копию и завершает игру: затем запустите её снова. Язык меняется при следующем запуске игры.",
                "Saves\n\nSave at a typewriter before exporting. The archive contains game saves and the original game settings. Import preserves a backup and closes the game; launch it again afterward. Language changes apply at the next game launch."));
        root.addView(status);
        addButton(root, text("Экспорт сохранений", "Export saves"), new Runnable()
        {
            @Override
            public void run()
            {
                // ACTION_CREATE_DOCUMENT lets the user choose where a new ZIP is created. The
                // resulting URI comes back to onActivityResult under EXPORT.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");
                intent.putExtra(Intent.EXTRA_TITLE, "RE4-saves.zip");
                openDocument(intent, EXPORT);
            }
        });
        addButton(root, text("Импорт сохранений", "Import saves"), new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");
                openDocument(intent, IMPORT);
            }
        });
        addButton(root, text("Язык игры", "Game language"), new Runnable()
        {
            @Override
            public void run()
            {
                // Language choice is handed entirely to MobileAndroid, and nothing here waits for
                // its outcome.
                MobileAndroid.showLanguagePicker(MobileFilesActivity.this);
            }
        });
        addButton(root, text("Назад", "Back"), new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        });
        setContentView(root);
    }

    /**
     * Each call site supplies both translations, and the russian flag picks which one is returned.
     */
    private String text(String ru, String en)
    {
        return russian ? ru : en;
    }

    /**
     * Wraps each button action so that a tap while busy is dropped silently instead of starting an
     * overlapping job or picker.
     */
    private void addButton(LinearLayout root, String label, final Runnable action)
    {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!busy)
                    action.run();
            }
        });
        root.addView(button);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        super.onActivityResult(request, result, data);
        // Cancelled pickers, empty results and results that arrive while a job is running are all
        // dropped without any message.
        if (result != RESULT_OK || data == null || data.getData() == null || busy)
            return;
        final Uri uri = data.getData();
        // Cache selections go to inspectCache, which starts its own background job. Export and
        // import each run their I/O inside work here.
        if (request == CACHE)
            inspectCache(uri);
        else if (request == EXPORT)
        {
            work(new Runnable()
            {
                @Override
                public void run()
                {
                    // Mode "wt" opens the document for writing with truncation, so re-exporting
                    // over an existing document leaves no stale bytes from a longer earlier
                    // archive after the new ZIP.
                    try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt"))
                    {
                        // The resolver may return null instead of throwing. This check turns that
                        // case into an ordinary failure, which is shown through error.
                        if (stream == null)
                            throw new IOException(text("Не удалось открыть файл", "Cannot open output file"));
                        // Saves are read from the directory returned by root(), the same directory
                        // that importSaves later writes into.
                        MobileSaves.export(root(), stream);
                        message(text("Архив сохранений записан.", "Save archive exported."));
                    }
                    catch (Exception exception)
                    {
                        error(exception);
                    }
                }
            });
        }
        else if (request == IMPORT)
        {
            work(new Runnable()
            {
                @Override
                public void run()
                {
                    try (InputStream stream = getContentResolver().openInputStream(uri))
                    {
                        if (stream == null)
                            throw new IOException(text("Не удалось открыть архив", "Cannot open archive"));
                        // The whole archive is read and checked on the worker thread before
                        // anything changes. The map keys are the file names listed in the
                        // confirmation, and the values are the bytes to be written.
                        final SortedMap<String, byte[]> saves = MobileSaves.inspect(stream);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Nothing is written until the user confirms. Restore passes the
                                // already parsed map to importSaves, which runs the write as a new
                                // job through work.
                                new AlertDialog.Builder(MobileFilesActivity.this)
                                    .setTitle(text("Восстановить сохранения?", "Restore saves?"))
                                    .setMessage(text("Будут заменены файлы: ", "Files to replace: ") + saves.size() + "\n" +
                                        TextUtils.join("\n", saves.keySet()) + text("\n\nТекущие сохранения останутся в резервном архиве. После импорта игра завершится.", "\n\nCurrent saves will be backed up. The game will close after import."))
                                    .setNegativeButton(text("Отмена", "Cancel"), null)
                                    .setPositiveButton(text("Восстановить", "Restore"), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            importSaves(saves);
                                        }
                                    })
                                    .show();
                            }
                        });
                    }
                    catch (Exception exception)
                    {
                        error(exception);
                    }
                }
            });
        }
    }

    /**
     * Any MIME type is accepted. Whether the document is a usable ZIP is decided afterwards by
     * inspectCache, not by the picker filter.
     */
    private void chooseCache()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Read, write and persistable grants are requested for the picked document. useCache later
        // persists read access for direct ZIP use, and it may delete the document after
        // extraction.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        openDocument(intent, CACHE);
    }

    /**
     * Checks first that some app can handle the intent, and also catches launch failures. A device
     * with the documents UI disabled therefore gets an explanation instead of a crash.
     */
    private void openDocument(Intent intent, int request)
    {
        try
        {
            if (intent.resolveActivity(getPackageManager()) == null)
            {
                documentsUnavailable();
                return;
            }
            startActivityForResult(intent, request);
        }
        catch (ActivityNotFoundException | SecurityException exception)
        {
            documentsUnavailable();
        }
    }

    private void documentsUnavailable()
    {
        String message = text(
            "Системный выбор файлов недоступен. Включите или восстановите приложение «Файлы» (DocumentsUI) в настройках Android, затем повторите выбор файла. OBB-файлы кеша также можно поместить вручную в папку кеша.",
            "The system file picker is unavailable. Enable or restore Files (DocumentsUI) in Android settings, then try selecting a file again. You can also place the OBB files in the game cache folder.");
        // The same text goes into the status area, where it stays, and into a dialog that the user
        // dismisses.
        showMessage(message, true);
        new AlertDialog.Builder(this)
            .setTitle(text("Выбор файлов недоступен", "File picker unavailable"))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    /**
     * Checks the archive in the background, then offers choices that depend on how the OBB entries
     * are stored. MobileCache.inspect receives the expected SIZES, and any exception it throws
     * ends in the invalid-archive message below.
     */
    private void inspectCache(final Uri uri)
    {
        message(text("Проверяем состав архива…", "Checking archive contents…"));
        work(new Runnable()
        {
            @Override
            public void run()
            {
                // A file descriptor is opened instead of a plain stream, so the inspection gets a
                // FileChannel to work with.
                try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r"))
                {
                    if (descriptor == null)
                        throw new IOException(text("Не удалось открыть архив", "Cannot open archive"));
                    try (FileInputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(descriptor))
                    {
                        // Only the compressed flag is kept. useCache inspects the archive again,
                        // on a new descriptor, once the user picks an action.
                        final boolean compressed = MobileCache.inspect(stream.getChannel(), MobileCache.SIZES).compressed();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The user may have left while the check ran, so no dialog is
                                // shown on a finishing or destroyed Activity.
                                if (isFinishing() || isDestroyed())
                                    return;
                                String title = compressed
                                    ? text("Архив нужно распаковать", "Extract this archive")
                                    : text("Кеш готов к подключению", "Game data found");
                                String body = compressed
                                    ? text("Оба OBB-файла найдены, но они сжаты. Для распаковки и проверки нужно 8,52 ГБ свободного места.",
                                        "Both OBB files are present and compressed. Extracting and verifying them requires 8.52 GB of free space.")
                                    : text("OBB-файлы не сжаты. ZIP можно читать напрямую — сохраните архив на устройстве. Распаковка потребует ещё 8,52 ГБ.",
                                        "The OBB files are stored without compression. Use the ZIP directly and keep it on this device, or extract it using another 8.52 GB.");
                                MobileCacheUi.Action choice = MobileCacheUi.quiet(
                                    text("Отмена", "Cancel"), null);
                                // Extract is always offered. It is the primary action when the
                                // entries are compressed and a secondary one when they are stored.
                                MobileCacheUi.Action extractChoice = compressed
                                    ? MobileCacheUi.primary(text("Распаковать", "Extract"), new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            useCache(uri, true);
                                        }
                                    })
                                    : MobileCacheUi.secondary(text("Распаковать", "Extract"), new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            useCache(uri, true);
                                        }
                                    });
                                // Compressed entries give only Cancel and Extract. Stored entries
                                // add Use ZIP, which calls useCache without extraction so that the
                                // ZIP is mounted as it is.
                                if (compressed)
                                    MobileCacheUi.show(MobileFilesActivity.this, title, body,
                                        text("СОДЕРЖИМОЕ ZIP", "ZIP CONTENTS"), MobileCache.NAMES[0] + "\n" + MobileCache.NAMES[1], true,
                                        choice, extractChoice);
                                else
                                    MobileCacheUi.show(MobileFilesActivity.this, title, body,
                                        text("СОДЕРЖИМОЕ ZIP", "ZIP CONTENTS"), MobileCache.NAMES[0] + "\n" + MobileCache.NAMES[1], true,
                                        choice, extractChoice, MobileCacheUi.primary(text("Использовать ZIP", "Use ZIP"), new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                useCache(uri, false);
                                            }
                                        }));
                            }
                        });
                    }
                }
                catch (Exception exception)
                {
                    // Any failure, whether in opening the document or in inspecting it, is logged
                    // with its stack trace. It is then reported as an incomplete archive, with
                    // both required file names listed.
                    Log.w("RE4Cache", "Cache archive validation failed", exception);
                    showMessage(text("Архив кеша бракованный или неполный. Требуются оба оригинальных OBB-файла:\n", "Cache archive is invalid or incomplete. Both original OBB files are required:\n") +
                        MobileCache.NAMES[0] + "\n" + MobileCache.NAMES[1], true);
                }
            }
        });
    }

    /**
     * Installs the chosen ZIP in one of two ways. With extract, both OBB files are copied into
     * getObbDir and any stored ZIP selection is cleared. Otherwise the ZIP is mounted, given a
     * persisted read grant and recorded under ZIP_PREFERENCE. Any failure in either branch ends as
     * a status message.
     */
    private void useCache(final Uri uri, final boolean extract)
    {
        work(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (extract)
                    {
                        message(text("Читаем данные из ZIP и проверяем контрольные суммы. Не закрывайте игру.",
                            "Reading the ZIP and verifying checksums. Keep the game open."));
                        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r"))
                        {
                            if (descriptor == null)
                                throw new IOException("Cannot open cache ZIP");
                            try (FileInputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(descriptor))
                            {
                                // The archive is inspected again instead of reusing the earlier
                                // result, so extraction works from the document as it is now.
                                MobileCache.Archive archive = MobileCache.inspect(stream.getChannel(), MobileCache.SIZES);
                                // Progress arrives on the extraction thread and is posted to the
                                // UI thread. Updates that arrive after the Activity starts
                                // finishing are dropped.
                                MobileCache.extract(stream.getChannel(), archive, getObbDir(), new MobileCache.Progress()
                                {
                                    @Override
                                    public void update(final int file, final long completed, final long total)
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (cacheUi != null && !isFinishing() && !isDestroyed())
                                                    cacheUi.progress(file, completed, total);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                        // Extracted files replace any previously selected ZIP, so the stored
                        // selection is removed. Its read grant is released only once the removal
                        // is committed, which keeps the old entry and its grant together if the
                        // write fails. Passing null as kept releases any stored URI.
                        String old = getSharedPreferences("mobile_cache", MODE_PRIVATE).getString(MobileCache.ZIP_PREFERENCE, null);
                        if (getSharedPreferences("mobile_cache", MODE_PRIVATE).edit().remove(MobileCache.ZIP_PREFERENCE).commit())
                            releaseCacheZip(old, null);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (isFinishing() || isDestroyed()) return;
                                if (cacheUi != null) cacheUi.complete();
                                // This is the final choice. Delete ZIP removes the picked document
                                // through its provider and then closes the Activity, while Keep
                                // ZIP only closes it.
                                MobileCacheUi.show(MobileFilesActivity.this,
                                    text("Данные игры готовы", "Game data is ready"),
                                    text("Оба OBB-файла проверены и установлены. ZIP больше не нужен — его можно удалить, чтобы освободить место.",
                                        "Both OBB files were verified and installed. The ZIP is no longer needed; delete it to free storage or keep a copy."),
                                    text("УСТАНОВЛЕНО В", "INSTALLED IN"),
                                    MobileCache.directoryPath(MobileFilesActivity.this), false,
                                    MobileCacheUi.quiet(text("Удалить ZIP", "Delete ZIP"), new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        message(text("Удаляем ZIP-архив…", "Deleting ZIP archive…"));
                                        work(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                try
                                                {
                                                    // deleteDocument signals refusal by returning false.
                                                    // That is turned into an exception, so the failure
                                                    // message below is shown and the Activity stays
                                                    // open.
                                                    if (!DocumentsContract.deleteDocument(getContentResolver(), uri))
                                                        throw new IOException("Archive deletion refused");
                                                    runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            finish();
                                                        }
                                                    });
                                                }
                                                catch (Exception exception)
                                                {
                                                    showMessage(text("Кеш установлен. Удалить архив не удалось: ", "Cache is installed. The archive could not be deleted: ") + exception.getMessage(), true);
                                                }
                                            }
                                        });
                                    }
                                }), MobileCacheUi.primary(text("Оставить ZIP", "Keep ZIP"), new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            finish();
                                        }
                                    }));
                            }
                        });
                    }
                    else
                    {
                        // The previous selection is read before anything changes. That way it can
                        // be released after the new URI is stored, or kept if storing fails.
                        String old = getSharedPreferences("mobile_cache", MODE_PRIVATE)
                                .getString(MobileCache.ZIP_PREFERENCE, null);
                        MobileCache.mount(MobileFilesActivity.this, uri);
                        try
                        {
                            // Without a persisted grant, the URI would stop being readable once
                            // the picker's temporary grant ends. A provider that refuses produces
                            // a message suggesting extraction instead.
                            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        catch (SecurityException exception)
                        {
                            throw new IOException(text("Хранилище не позволяет сохранить доступ к ZIP. Архив можно распаковать.", "The provider cannot preserve ZIP access. Extract the archive instead."), exception);
                        }
                        // A normal return from takePersistableUriPermission is not relied upon.
                        // The persisted grant list is scanned for this exact URI with read access,
                        // and finding none counts as failure.
                        boolean persisted = false;
                        for (UriPermission permission : getContentResolver().getPersistedUriPermissions())
                            if (permission.getUri().equals(uri) && permission.isReadPermission())
                                persisted = true;
                        if (!persisted)
                            throw new IOException(text("Хранилище не сохранило доступ к ZIP. Выберите локальный архив или распакуйте его.", "Persistent ZIP access was not granted. Choose a local archive or extract it."));
                        // commit() writes synchronously and reports success. If it fails, the new
                        // grant is dropped, unless the same URI was already the stored selection
                        // and still needs it.
                        if (!getSharedPreferences("mobile_cache", MODE_PRIVATE).edit()
                                .putString(MobileCache.ZIP_PREFERENCE, uri.toString()).commit())
                        {
                            releaseCacheZip(uri.toString(), old);
                            throw new IOException("Cannot save cache ZIP selection");
                        }
                        // On success the previous ZIP's grant is released. Choosing the same ZIP
                        // again leaves the grant alone, because old then equals the new URI.
                        releaseCacheZip(old, uri.toString());
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                finish();
                            }
                        });
                    }
                }
                catch (Exception | UnsatisfiedLinkError exception)
                {
                    // UnsatisfiedLinkError is caught along with exceptions, so it is reported in
                    // the status line instead of ending the worker thread with an uncaught error.
                    showMessage(text("Кеш не установлен: ", "Cache was not installed: ") + exception.getMessage(), true);
                }
            }
        });
    }

    /**
     * Drops the persisted read grant for old unless old is null or is still in use as kept. For
     * example, switching from ZIP A to ZIP B calls releaseCacheZip(A, B) and releases A, while
     * picking A again calls releaseCacheZip(A, A) and does nothing. A SecurityException, which is
     * raised when no such grant is held, is ignored.
     */
    private void releaseCacheZip(String old, String kept)
    {
        if (old == null || old.equals(kept))
            return;
        try { getContentResolver().releasePersistableUriPermission(Uri.parse(old), Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (SecurityException ignored) {}
    }

    /**
     * Export and import both use the app-specific external files directory. It is null when shared
     * storage is unavailable, and that case becomes an IOException with a readable message.
     */
    private File root() throws IOException
    {
        File directory = getExternalFilesDir(null);
        if (directory == null || !directory.isDirectory())
            throw new IOException(text("Хранилище сохранений недоступно", "Save storage unavailable"));
        return directory;
    }

    private void importSaves(final SortedMap<String, byte[]> saves)
    {
        work(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    File directory = root();
                    // Naming the backup by the current time in milliseconds keeps a later import
                    // from overwriting the backup from an earlier one.
                    File backup = new File(directory, "mobile-save-backup-" + System.currentTimeMillis() + ".zip");
                    // A first import finds no current saves, and so has nothing to back up.
                    if (MobileSaves.present(directory))
                    {
                        try (FileOutputStream stream = new FileOutputStream(backup))
                        {
                            MobileSaves.export(directory, stream);
                        }
                        // Make the backup durable before overwriting any current save.
                        try (RandomAccessFile sync = new RandomAccessFile(backup, "rw"))
                        {
                            sync.getFD().sync();
                        }
                    }
                    // The restore runs only after the backup, when one is made, has been written
                    // and synced. Any exception before this point leaves the current saves
                    // unchanged by this method.
                    MobileSaves.restore(directory, saves);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The dialog cannot be cancelled, so the only way on is to end the
                            // process, as its message instructs.
                            new AlertDialog.Builder(MobileFilesActivity.this)
                                .setCancelable(false)
                                .setTitle(text("Сохранения восстановлены", "Saves restored"))
                                .setMessage(text("Резервный архив сохранён рядом с игровыми файлами. Закройте игру и запустите её снова.", "A backup archive was saved beside the game files. Close the game and launch it again."))
                                .setPositiveButton(text("Закрыть игру", "Close game"), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Ends the whole game process, not only this Activity.
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                })
                                .show();
                        }
                    });
                }
                catch (Exception exception)
                {
                    error(exception);
                }
            }
        });
    }

    /**
     * Runs operation on a new thread named "RE4 saves", and refuses to start while another job is
     * running. busy is raised here and cleared in finally through the UI thread, so it is released
     * even when operation throws. The cache panel's controls stay disabled for the duration. For
     * example, a second tap on Export during an export returns at the busy check without starting
     * a thread.
     */
    private void work(final Runnable operation)
    {
        if (busy)
            return;
        busy = true;
        if (cacheUi != null) cacheUi.enabled(false);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    operation.run();
                }
                finally
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            busy = false;
                            if (cacheUi != null) cacheUi.enabled(true);
                        }
                    });
                }
            }
        }, "RE4 saves").start();
    }

    private void message(String text)
    {
        showMessage(text, false);
    }

    /**
     * Can be called from any thread, because the update is posted to the UI thread. Nothing is
     * shown once the Activity is finishing or destroyed. In cache mode the panel also receives the
     * error flag, while the saves layout shows only the text.
     */
    private void showMessage(final String text, final boolean error)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinishing() || isDestroyed()) return;
                if (cacheUi != null) cacheUi.status(text, error);
                else status.setText(text);
            }
        });
    }

    /**
     * Reports export and import failures by putting a localized prefix in front of the exception's
     * own message.
     */
    private void error(Exception exception)
    {
        showMessage(text("Операция не завершена: ", "Operation did not complete: ") + exception.getMessage(), true);
    }
}
