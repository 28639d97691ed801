/*
 * Deletes the debug log file if it exists. The result of delete is ignored, so a failed deletion
 * goes unreported.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.os.Environment;

import java.io.File;

/**
 * The debug log file on external storage, in a folder named after the app package.
 */
public class SdLog {

    private static final String LOG_DIR_NAME = "jp.co.norvemex.j2g.omotenashiIoT";
    private static final String LOG_FILE_NAME = "log.txt";

    public static void deleteLogFile() {
        // The path is <external storage root>/jp.co.norvemex.j2g.omotenashiIoT/log.txt.
        File file = new File(new File(Environment.getExternalStorageDirectory(), LOG_DIR_NAME), LOG_FILE_NAME);
        if (file.exists()) {
            file.delete();
        }
    }
}
