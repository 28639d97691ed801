/*
 * Clears directory trees, either entirely or only files older than a given age, and writes a
 * Bitmap as a JPEG into a DCIM subfolder. The JPEG is then registered in the media store, and the
 * new media row ID is returned.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FileUtil {

	/**
	 * 指定フォルダ以下を再帰的に削除。<br>
	 * 
	 * @param targetdir 削除するディレクトリ。
	 */
	public static void deleteFilesRecursive(File targetdir) {
        // Only the contents are deleted and targetdir itself is kept; each subfolder is emptied
        // before its own delete, since deleting a non-empty directory fails. Delete results are
        // not checked.
        if (targetdir.exists()) {
            for (File subFolderFile : targetdir.listFiles()) {
                if (subFolderFile.isFile()) {
                    subFolderFile.delete();
                } else {
                	deleteFilesRecursive(subFolderFile);
                    subFolderFile.delete();
                }
            }
        }
	}

	/**
	 * 指定フォルダ以下を再帰的に削除。<br>
	 * 最終更新からdeleteSpan分以上期間がたっているファイルのみ削除し、
	 * 空になったサブディレクトリも削除する。<br>
	 * 
	 * @param targetdir 削除するディレクトリ。
	 * @param deleteSpan 最終更新からこの時間（mSec）以上経過しているファイルのみ削除する。
	 */
	public static void deleteFilesRecursive(File targetdir, long deleteSpan) {
        if (targetdir.exists()) {
            Calendar cal = Calendar.getInstance();
            // Files last modified at or before now minus deleteSpan are removed; with deleteSpan
            // 86,400,000 (one day), a file touched 25 hours ago is deleted and one touched 23
            // hours ago stays.
            long lastModefiedThreshold = cal.getTimeInMillis() - deleteSpan;

            for (File subFolderFile : targetdir.listFiles()) {
                if (subFolderFile.isFile()) {
                	if( subFolderFile.lastModified() <= lastModefiedThreshold )
                		subFolderFile.delete();
                } else {
                	deleteFilesRecursive(subFolderFile, deleteSpan);
                	
                	// サブディレクトリが空になっていたら、ディレクトリごと消す。
                	if( subFolderFile.listFiles().length == 0 )
                	{
                		subFolderFile.delete();
                	}
                }
            }
        }
	}

	/**
	 * 保存に成功したファイルのIDを返します。
	 */
	public static long saveBitmap(Context context, Bitmap saveImage, String title) throws IOException {
		File file = new File(
		                    Environment.getExternalStoragePublicDirectory(
		                                Environment.DIRECTORY_DCIM).getPath()
		                                + "/MyPhoto/");

		try {
			if (!file.exists()) {
		    	// mkdir creates only the final MyPhoto level, so DCIM must already exist.
		    	file.mkdir();
		    }
		} catch (SecurityException e) {
			e.printStackTrace();
			throw e;
		}

		Date mDate = new Date();
		SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		// The name is built from the current time to the second in yyyyMMdd_HHmmss form, so two
		// saves within the same second write to the same path.
		String fileName = fileNameDate.format(mDate) + ".jpg";
		String AttachName = file.getAbsolutePath() + "/" + fileName;

		// A null title falls back to the generated file name.
		if (title == null) {
			title = fileName;
		}

		FileOutputStream out = null;
		try {
		        out = new FileOutputStream(AttachName);
		        // Quality 100 is the highest JPEG setting.
		        saveImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
		        out.flush();
		        out.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		ContentValues values = new ContentValues();
		ContentResolver contentResolver = context.getContentResolver();
		values.put(Media.MIME_TYPE,"image/jpeg");
		values.put(Media.TITLE, title);
		values.put(Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(Media.ORIENTATION, 0);
		values.put(Media.DATA, AttachName);

		// Registering the file lets gallery apps list it; DATA holds the absolute path written
		// above.
		Uri mImageUri = contentResolver.insert(Media.EXTERNAL_CONTENT_URI, values);

		// The last path segment of the returned content URI is the new row ID, parsed as the
		// result.
		return Long.valueOf(mImageUri.getLastPathSegment());
	}
}
