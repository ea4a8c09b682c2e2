/*
 * Lets tests hand a folder on the test machine to the app as a picked document tree. tree() stores
 * the folder in a static field, registers the provider with Robolectric under a fixed authority
 * and returns a tree Uri. query lists the children of a document, and openFile opens a file. Both
 * resolve a document id as a path under that folder, and a child's id is its parent's id plus "/"
 * plus its name. The insert, update and delete methods change nothing, and getType gives no type.
 */
package io.github.veldatra.takedawn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * A phone's documents provider over a folder, as far as a chosen folder tree is read: its
 * children listed and its files opened. Document ids are paths under the folder.
 */
public class FolderProvider extends ContentProvider {
    private static final String AUTHORITY = "io.github.veldatra.takedawn.test.folders";
    /**
     * Static and shared by every instance, so the latest tree() call decides the folder that all
     * Uris of this authority resolve against.
     */
    private static File base;

    /** Registers the provider over base; returns the tree Uri of the folder id under it. */
    static Uri tree(File folder, String id) {
        base = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        // Registers a provider instance for AUTHORITY, so resolver calls on the returned Uri reach
        // query and openFile.
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id);
    }

    @Override public boolean onCreate() {
        return true;
    }

    /** The children of a document. */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The id is a relative path; for example, parent "card" with a child "Burnout 3" yields
        // the child id "card/Burnout 3", which the caller can query again one level down.
        String parent = DocumentsContract.getDocumentId(uri);
        // RowBuilder.add by column name skips any column the caller's projection does not ask for,
        // so callers get only the columns they requested.
        MatrixCursor rows = new MatrixCursor(projection);
        for (String name : new File(base, parent).list()) {
            File file = new File(base, parent + "/" + name);
            rows.newRow().add(Document.COLUMN_DOCUMENT_ID, parent + "/" + name)
                    .add(Document.COLUMN_DISPLAY_NAME, name)
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory()
                        ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, file.length());
        }
        return rows;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // The mode argument is not used: the file opens read-only.
        return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
