/*
 * When constructed, copies the bundled database file from assets into the app's database folder if
 * no file is there yet. SQLiteOpenHelper then opens that copy, and the schema comes entirely from
 * it. onCreate and onUpgrade are empty. One helper is kept statically and handed out by
 * getSharedInstnace, which returns null until createSharedInstance has run.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.kochizu;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the bundled mapping database (assets kochizu/mapping.db, copied once into the database
 * folder), the source MappingDBUtils.init copies from, and keeps one shared instance.
 */
public class OriginalMappingDBOpenHelper extends SQLiteOpenHelper
{
    private static OriginalMappingDBOpenHelper sHelper = null;
    private static String DB_NAME = "mapping.db";
    private static String DB_SRC_NAME = "kochizu/" + DB_NAME;	// assets内のパス
    private static int DB_VERSION = 1;

    public OriginalMappingDBOpenHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);

        File dbPath = context.getDatabasePath(DB_NAME);
        // The copy happens only when the file is absent. An existing file is never replaced, so a
        // newer asset takes effect only after the old file has been removed.
        if (!dbPath.exists()) {
            copyDatabaseFromAssets(context, dbPath);
        }
    }

    public static void createSharedInstance(Context context)
    {
        // Later calls keep the first helper and ignore their context.
        if (sHelper == null) {
            sHelper = new OriginalMappingDBOpenHelper(context);
        }
    }

    public static OriginalMappingDBOpenHelper getSharedInstnace()
    {
        return sHelper;
    }

    private static void copyDatabaseFromAssets(Context context, File dbPath)
    {
        // The database folder may not exist before the first database is opened, so it is created
        // before the file is written.
        dbPath.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(DB_SRC_NAME);
            out = new FileOutputStream(dbPath);
            // Copies in 8 KB chunks until read returns -1 at the end of the asset.
            byte[] buffer = new byte[8192];
            int size;
            while ((size = in.read(buffer)) > 0) {
                out.write(buffer, 0, size);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partly written file is deleted so the next construction tries the copy again,
            // instead of finding a truncated file and skipping the copy.
            dbPath.delete();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the copied file's stored version is 0, SQLiteOpenHelper calls this and then records
     * version 1. There is nothing to create, because the tables came with the file.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
