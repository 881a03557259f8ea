/*
 * Stand-in for the phone's documents provider, the storage behind the system file picker. It
 * serves local files as content:// URIs: opening for r, w and wt (wt truncates first), and
 * DocumentsContract.deleteDocument deleting the file. Nothing of it is part of the layer.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Documents extends ContentProvider {
    static final String AUTHORITY = "phone.documents";

    public static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .path(file.getAbsolutePath()).build();
    }

    private static File file(Uri uri) {
        return new File(uri.getPath());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (mode.contains("t")) {
            try {
                new FileOutputStream(file).close();
            } catch (IOException error) {
                throw new FileNotFoundException(error.getMessage());
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
            throw new UnsupportedOperationException(method);
        }
        File file = file(extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class));
        if (!file.delete()) {
            throw new IllegalStateException("Cannot delete " + file);
        }
        return null;
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Every document reports application/octet-stream here, whereas a documents provider reports
     * each document's own MIME type.
     */
    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    /**
     * Queries get null here, so name and size lookups fail, unlike a documents provider, which
     * answers with document rows.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
