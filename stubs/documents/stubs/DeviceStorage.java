/*
 * Stand-in for the device's document storage: the system storage app whose DocumentsProvider is
 * behind a folder (tree URI) that the user picks with ACTION_OPEN_DOCUMENT_TREE. Robolectric has
 * none, so the start and the tests register this one under its own authority; the app's manifest
 * does not name it. It keeps its documents as files in a folder of its own, creates documents
 * under a tree and opens them to read and write, as OROT's folder jobs call it.
 */
package stubs;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

public final class DeviceStorage extends DocumentsProvider {
    public static final String AUTHORITY = "stubs.device.storage";
    private static final String[] DOCUMENT = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    /**
     * Registers the provider with Robolectric and returns the tree URI of its folder "Documents",
     * as the system's folder picker hands it back.
     */
    public static Uri register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(DeviceStorage.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "Documents");
    }

    /** The file behind a document id, a path below the provider's own folder. */
    public File file(String id) throws FileNotFoundException {
        if (id.contains("..")) throw new FileNotFoundException(id);
        return new File(new File(getContext().getDataDir(), "device-storage"), id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor roots = new MatrixCursor(new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        roots.addRow(new Object[]{"device", "Documents", "기기 저장소", Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD});
        return roots;
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(DOCUMENT);
        File file = file(id);
        if (!file.exists() && !"Documents".equals(id)) throw new FileNotFoundException(id);
        cursor.addRow(new Object[]{id, file.getName(), file.isFile() ? "application/octet-stream" : Document.MIME_TYPE_DIR,
                file.length(), file.isFile() ? Document.FLAG_SUPPORTS_WRITE : Document.FLAG_DIR_SUPPORTS_CREATE});
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parent, String[] projection, String order) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(DOCUMENT);
        String[] names = file(parent).list();
        for (String name : names == null ? new String[0] : names) {
            File file = file(parent + "/" + name);
            cursor.addRow(new Object[]{parent + "/" + name, name, "application/octet-stream", file.length(), Document.FLAG_SUPPORTS_WRITE});
        }
        return cursor;
    }

    @Override
    public String createDocument(String parent, String mimeType, String displayName) throws FileNotFoundException {
        File folder = file(parent);
        File created = new File(folder, displayName.replace('/', '_'));
        try {
            if (!folder.isDirectory() && !folder.mkdirs() || !created.createNewFile()) throw new IOException();
        } catch (IOException error) {
            throw new FileNotFoundException("cannot create " + displayName);
        }
        return parent + "/" + created.getName();
    }

    @Override
    public boolean isChildDocument(String parent, String id) {
        return id.startsWith(parent + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }
}
