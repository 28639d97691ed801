/*
 * Serves files read-only through openFile, with each subclass turning the name in the URI into a
 * path through getFilePath. The caller's process id is passed to limitAccessFromThisAppOnly before
 * any path is built or opened. Query, insert, delete and update do nothing and return null or 0.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * content://&lt;authority&gt;/&lt;名前&gt; のファイルを、このアプリにだけ読み取り専用で提供する.
 */
public abstract class FileContentProvider extends AbstractContentProvider {

    /** 名前に対応するファイルのパス */
    protected abstract String getFilePath(String name);

    @Override
    public boolean onCreate() {
        // There is nothing to set up here, because each path is resolved when it is requested.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        limitAccessFromThisAppOnly(Binder.getCallingPid());
        File file = new File(getFilePath(uri.getPath().substring(1)));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type comes only from the extension of the URI: ".mp4" yields video/mp4, and a
        // name with no known extension yields null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
