/*
 * Records update_log entries, renaming UpdateType to update_type. setData also keeps the accepted
 * lastmodified value, so execUpdateData can use it in its query before inserting the row.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;

public class RecordDataUpdateLog extends AbstractRecordData {
	private String mLastmodified;

	public RecordDataUpdateLog(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] {"appid", "tablename", "id", "UpdateType", "lastmodified" };

		mTagToColumns = new String[][] {
				{"UpdateType", "update_type"}
		};

		mTableName = "update_log";
	}

	@Override
	public boolean setData(String tagName, String tagValue) {
		boolean isSetData = super.setData(tagName, tagValue);

		// The value is saved only when the base class accepted the tag.
		if (isSetData && tagName.equals("lastmodified"))
		{
			mLastmodified = tagValue;
		}

		return isSetData;
	}

	@Override
	public void execUpdateData(SQLiteDatabase db) {
		String chkSql = StringUtil.format("SELECT id FROM %s WHERE itemid=? and lastmodified=?", mTableName);

		// A lastmodified that was never set is passed as the text "null" by String.valueOf.
		Cursor c = db.rawQuery(chkSql, new String[] { String.valueOf(this.getItemId()), String.valueOf(mLastmodified) });

		db.execSQL(getInsertSQL());

		c.close();
	}
}
