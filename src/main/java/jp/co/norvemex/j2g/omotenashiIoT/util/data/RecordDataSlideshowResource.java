/*
 * Keeps slideshow resource files on the device in step with slideshow_resource rows. An insert
 * downloads the file named by filename to a path chosen by filename and kbn, a delete removes it,
 * and an update runs delete then insert.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.HttpRequestUtil;

public class RecordDataSlideshowResource extends AbstractRecordData {
	public RecordDataSlideshowResource(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] {"id", "appid", "language", "kbn", "filename", "label", "linkurl", "lastmodified" };

		mTableName = "slideshow_resource";
		mGetCulumn = ",filename,kbn";
	}

	@Override
	protected void insertContentsFile() {
		String newFile = this.getNdValue("filename");
		// kbn must be numeric text, or Integer.parseInt throws NumberFormatException.
		int kbn = Integer.parseInt(this.getNdValue("kbn"));
		File f = new File(mEnv.getSlideshowResourceFilePath(newFile, kbn));


		HttpRequestUtil.getServerFile(mContext, mEnv.getServerSlideshowResourceURL(newFile, kbn), f);

		// The record counts as updated only when the download left a file at the target path.
		mIsDataUpdated = f.exists();
	}

	@Override
	protected void updateContentsFile(Cursor c) {
		// Deleting first stops an old file at the same path from passing the later exists() check.
		this.deleteContentsFile(c);
		this.insertContentsFile();
	}

	@Override
	protected void deleteContentsFile(Cursor c) {
		c.moveToFirst();

		String oldFile = c.getString(1);
		int kbn = c.getInt(c.getColumnIndex("kbn"));
		File delFile = new File(mEnv.getSlideshowResourceFilePath(oldFile, kbn));

		delFile.delete();
		// The folder is removed only if it is now empty, since File.delete fails on a non-empty
		// directory.
		delFile.getParentFile().delete();
	}

}
