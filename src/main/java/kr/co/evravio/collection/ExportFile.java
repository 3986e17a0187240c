package kr.co.evravio.collection;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves, read-only, the files that SeeActivity writes into {@link #directory} to share them with
 * another app. Only plain file names in that folder are served.
 */
public final class ExportFile extends ContentProvider {
    private static final String AUTHORITY = "kr.co.evravio.collection.export";

    /** The app's private folder of files to share. */
    public static File directory(Context context) {
        return new File(context.getCacheDir(), "exports");
    }

    /** The content URI of a file in {@link #directory}. */
    public static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
    }

    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (!AUTHORITY.equals(uri.getAuthority()) || uri.getPathSegments().size() != 1 || name.startsWith(".")) {
            throw new FileNotFoundException(uri.toString());
        }
        return new File(directory(getContext()), name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new SecurityException("공유 파일은 읽기만 할 수 있습니다.");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The type that the file's extension gives, as SeeActivity's export formats name them. */
    @Override
    public String getType(Uri uri) {
        for (SeeActivity.Format format : SeeActivity.Format.values()) {
            if (uri.getPath().endsWith("." + format.extension)) return format.mime;
        }
        return "application/octet-stream";
    }

    /** The name and size that a receiving app asks for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        try {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            if (file.isFile()) cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException unknown) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
