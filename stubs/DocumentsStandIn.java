/*
 * Stand-in for the system's external-storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric lacks. It serves the folders under
 * root: document ids are "primary:relative/path". It answers the two URI forms MainActivity
 * builds under a tree: a folder's children and one document (its row, and openFile for reading).
 * Like the real provider it serves no bare tree URI, which names no document.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class DocumentsStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** The folder that "primary:" names. */
    public File root;

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Throws for a bare tree URI, as the real provider refuses it.
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection);
        File file = fileOf(id);
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            if (children == null) return c;
            for (File child : children) {
                addRow(c, (id.endsWith(":") ? id : id + "/") + child.getName(), child);
            }
        } else if (file.exists()) {
            addRow(c, id, file);
        }
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private File fileOf(String documentId) {
        return new File(root, documentId.substring(documentId.indexOf(':') + 1));
    }

    private static void addRow(MatrixCursor c, String id, File file) {
        MatrixCursor.RowBuilder row = c.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                : mime != null ? mime : "application/octet-stream");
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

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
