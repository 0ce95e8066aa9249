/*
 * Serves files from the reports folder of the app's cache directory as read-only content URIs. The
 * uri method builds a one-segment address under AUTHORITY, and both openFile and query resolve
 * that address through file, which checks the name and that the file exists before anything is
 * opened or measured. Insert, delete and update always throw, and every report is typed as plain
 * text.
 */
package org.zalbenix.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Exposes support reports from app-private cache to Android's share sheet. */
public final class ReportProvider extends ContentProvider {
    static final String AUTHORITY = "org.zalbenix.android.reports";
    static final String DIRECTORY = "reports";

    static Uri uri(String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    /**
     * The name may use only letters, digits, dot, underscore and hyphen, must not start with a dot
     * and must be the only path segment, so it always lands directly inside cacheDir/reports; a
     * missing context, a rejected name or a path that is not an existing regular file all end in
     * FileNotFoundException.
     */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (getContext() == null || name == null || !name.matches("[A-Za-z0-9._-]+")
                || name.startsWith(".") || uri.getPathSegments().size() != 1) {
            throw new FileNotFoundException(String.valueOf(uri));
        }

        var file = new File(new File(getContext().getCacheDir(), DIRECTORY), name);
        if (!file.isFile()) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is served; "w", "rw" or "rwt" are refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Reports are read-only");
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file;
        try {
            // An unknown or rejected report gives a null cursor instead of an exception.
            file = file(uri);
        } catch (FileNotFoundException exception) {
            return null;
        }

        // Without a projection the row holds the display name and size; any other requested column
        // is left null in the single row.
        var columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        var values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                values[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                values[i] = file.length();
            }
        }
        var cursor = new MatrixCursor(columns, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Reports are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Reports are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Reports are read-only");
    }
}
