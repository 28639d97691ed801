/*
 * Keeps tag icon files in step with the tag table. An insert downloads the tagicon file, a delete
 * removes the old icon, and an update deletes and then downloads.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.HttpRequestUtil;

public class RecordDataTag extends AbstractRecordData   {
	public RecordDataTag(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] {"id", "tagicon", "lastmodified" };

		mTableName = "tag";

		mGetCulumn = ",tagicon";
	}

	@Override
	protected void insertContentsFile() {
		String newIcon = this.getNdValue("tagicon");

		File newFile = new File(mEnv.getIconFilePath(newIcon));

		HttpRequestUtil.getServerFile(mContext, mEnv.getServerIconURL(newIcon), newFile);

		// True only if the download left a file at the icon path.
		mIsDataUpdated = newFile.exists();
	}

	@Override
	protected void updateContentsFile(Cursor c) {
		this.deleteContentsFile(c);
		// Deleting first keeps a stale icon at the same path from passing the exists() check.
		this.insertContentsFile();
	}

	@Override
	protected void deleteContentsFile(Cursor c) {
		c.moveToFirst();

		String oldFile = c.getString(1);

		File delFile = new File(mEnv.getIconFilePath(oldFile));

		delFile.delete();
	}

}
