package kr.co.evravio.collection;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the one photo file that a camera app writes through {@link #URI}. The camera opens it to
 * write, the WebView's file chooser and the activities read it back; every other URI is unknown.
 */
public final class CameraFile extends ContentProvider {
    /** The fixed output URI handed to the camera app and to the page's file chooser. */
    public static final Uri URI = Uri.parse("content://kr.co.evravio.collection.camera/photo.jpg");

    /** The file behind {@link #URI}; callers delete it before each capture and after reading it. */
    public static File photo(Context context) {
        return new File(context.getCacheDir(), "photo.jpg");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!URI.equals(uri)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(photo(getContext()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return URI.equals(uri) ? "image/jpeg" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        return null;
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
