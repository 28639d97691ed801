/*
 * Maps tour category records onto tour_category using only the accepted tag list. These records
 * own no files, so no file hooks are overridden.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

import android.content.Context;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;

public class RecordDataTourCategory extends AbstractRecordData {
	public RecordDataTourCategory(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] {"id", "appid", "language", "name", "sortid", "seqid", "lastmodified"};

		mTableName = "tour_category";
	}

}
