/*
 * Stand-in for the system's MediaStore provider (authority "media"), which Robolectric lacks.
 * Rows of the images and videos collections are kept in memory and their files are written under
 * root, at relative_path/_display_name. relative_path is stored with a trailing '/', as MediaStore
 * stores it, and pending rows are left out of queries until is_pending is cleared.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {

    /** The folder that holds the shared storage's public folders. */
    public File root;

    private final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override public boolean onCreate() {
        return true;
    }

    @Override public synchronized Uri insert(Uri collection, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String rel = row.getAsString(MediaColumns.RELATIVE_PATH);
        if (rel != null && !rel.endsWith("/")) row.put(MediaColumns.RELATIVE_PATH, rel + "/");
        Uri item = ContentUris.withAppendedId(collection, nextId++);
        rows.put(item, row);
        return item;
    }

    @Override public synchronized Cursor query(Uri collection, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        for (Map.Entry<Uri, ContentValues> e : rows.entrySet()) {
            ContentValues row = e.getValue();
            if (!e.getKey().toString().startsWith(collection + "/")) continue;
            if (Integer.valueOf(1).equals(row.getAsInteger(MediaColumns.IS_PENDING))) continue;
            if ("relative_path=?".equals(selection)
                    && !selectionArgs[0].equals(row.getAsString(MediaColumns.RELATIVE_PATH))) continue;
            MatrixCursor.RowBuilder b = c.newRow();
            for (String column : projection) {
                b.add(column, MediaColumns.SIZE.equals(column) ? fileOf(row).length() : row.get(column));
            }
        }
        return c;
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri item, String mode)
            throws FileNotFoundException {
        ContentValues row = rows.get(item);
        if (row == null) throw new FileNotFoundException(item.toString());
        File file = fileOf(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public synchronized int update(Uri item, ContentValues values, String selection,
            String[] selectionArgs) {
        ContentValues row = rows.get(item);
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public synchronized int delete(Uri item, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(item);
        if (row == null) return 0;
        fileOf(row).delete();
        return 1;
    }

    /** Where a row's bytes live on disk. */
    private File fileOf(ContentValues row) {
        return new File(root, row.getAsString(MediaColumns.RELATIVE_PATH)
                + row.getAsString(MediaColumns.DISPLAY_NAME));
    }

    @Override public String getType(Uri uri) {
        return null;
    }
}
