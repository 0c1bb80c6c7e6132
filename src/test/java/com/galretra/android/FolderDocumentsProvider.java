package com.galretra.android;

import android.content.ContentProvider;
import android.content.ContentValues;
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
 * Android's storage access framework for the tests: a documents provider over a folder, whose
 * document ids are "root" and the paths under it ("root/sub/data.grf"), as a file picker or a
 * picked client folder hands them to the app. It answers DocumentsContract's URIs as a plain
 * ContentProvider: Robolectric's ContentResolver calls the query form that DocumentsProvider
 * makes final.
 */
public class FolderDocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "com.galretra.android.test.documents";
    static File root;

    /** Registers the provider over the folder. */
    static void serve(File folder) {
        root = folder;
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
    }

    static Uri tree() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    static Uri document(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "root/" + path);
    }

    private static File file(String id) {
        return new File(root, id.substring("root".length()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** One row for a document, or one for each child of a tree's document ("…/children"). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        String[] names = "children".equals(uri.getLastPathSegment()) ? file(id).list() : new String[] {null};
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String name : names == null ? new String[0] : names) {
            String rowId = name == null ? id : id + "/" + name;
            File file = file(rowId);
            cursor.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, rowId)
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, file.length());
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
