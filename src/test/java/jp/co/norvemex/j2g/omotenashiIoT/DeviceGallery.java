/*
 * A ContentProvider that keeps image rows in an in-memory SQLite table created in onCreate and
 * answers queries, inserts, updates and deletes the way the media store's images collection does.
 * A URI ending in a numeric segment narrows any operation to that _id, which is added to the
 * caller's selection. Inserts return URIs under the external images URI and notify observers, and
 * query cursors watch that same URI, so an open cursor hears about newly added photos. openFile
 * finds the row's _data path and opens that file read-only.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for the phone's media store (the gallery): image rows with their file, place and time,
 * kept in an in-memory database. The start command's {@code photo:} step adds photos to it.
 */
public class DeviceGallery extends ContentProvider {
    /**
     * Opened once in onCreate and kept for the provider's life; a null database name makes
     * SQLiteOpenHelper keep it in memory, so rows last only as long as the process.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The column names follow the MediaStore image columns, so code that reads those
                // columns finds them here.
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                        + " title TEXT, mime_type TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " latitude REAL, longitude REAL, orientation INTEGER, bucket_display_name TEXT, _size INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static String where(Uri uri, String selection) {
        // A URI ending in /7 with selection x=? becomes (x=?) AND _id = 7, where the parentheses
        // keep an OR in the selection from escaping the id filter; a non-numeric last segment
        // leaves the selection unchanged.
        if (!uri.getPathSegments().isEmpty() && uri.getLastPathSegment().matches("\\d+")) {
            String byId = "_id = " + ContentUris.parseId(uri);
            return selection == null ? byId : "(" + selection + ") AND " + byId;
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query("images", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        // Registers the collection URI rather than the request URI; cursor notifications include
        // descendant URIs, so the insert notice for any row reaches every cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows always go into images, whatever URI is passed.
        long id = db.insert("images", null, values);
        System.out.println("Gallery: added " + values.getAsString(MediaStore.MediaColumns.DATA));
        Uri inserted = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("images", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("images", where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports JPEG, whatever file its row names.
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The row is found through query, so the URI's trailing id picks it; the cursor is closed
        // once the descriptor is open.
        try (Cursor cursor = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The caller owns the returned descriptor; if no file exists at _data,
            // ParcelFileDescriptor.open throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
