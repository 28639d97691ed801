/*
 * Stores topic menu records in topic_menu and keeps a row per item in
 * user_db.topic_menu_registered. On insert it writes the record, then marks the item registered if
 * it is among the launcher items saved in preferences. On delete it removes that registration row.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItemDataUtil;

public class RecordDataTopicMenu extends AbstractRecordData {
	public RecordDataTopicMenu(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] {"id", "appid", "language", "group", "topicname", "topicicon"
											, "rssurl", "groupsortid", "topicsortid", "defaultflg", "lastmodified" };

		// The group tag goes to column groupname, and defaultflg goes to preregistration.
		mTagToColumns = new String[][] { {"group", "groupname"}, {"defaultflg", "preregistration"} };

		mTableName = "topic_menu";

		mGetCulumn = ",topicicon";
	}
	@Override
	protected String getInsertSQL(){
		final String retValue = "INSERT INTO %s(%s) VALUES(%s)";
		String sqlColume = "";
		String sqlValue = "";

		for(String key : mData.keySet()) {
			sqlColume += key + ",";
			sqlValue += "'"+ mData.get(key).replaceAll("'", "''") + "',";
		}

		return StringUtil.format(retValue, mTableName, sqlColume.substring(0, sqlColume.length() - 1), sqlValue.substring(0, sqlValue.length() - 1));
	}

	@Override
	protected void insertDBData(SQLiteDatabase db) {

        String sql = this.getInsertSQL();
        db.execSQL(sql);

        //現在選択済みのメニューからのみ取得
        List<LauncherItem> launcherItemList = LauncherItemDataUtil.toLauncherItemArrayFromPreference(mContext);

        //選択済みか否か
        boolean isRegistered = false;

        for(LauncherItem launcherItem : launcherItemList){

        	if (launcherItem.getItemid().equals(this.mData.get("itemid"))) {
        		isRegistered = true;
        		break;
        	}
        }

        // Items already chosen in the launcher get registered set to 1; the others take the
        // column's default.
        if(isRegistered){
        	db.execSQL("INSERT INTO user_db.topic_menu_registered(id,registered) VALUES(?,?)", new Object[] { this.mData.get("itemid"), 1 });
        }
        else{
        	db.execSQL("INSERT INTO user_db.topic_menu_registered(id) VALUES(?)", new Object[] { this.mData.get("itemid") });
        }
	}

	@Override
	public void execDeleteData(SQLiteDatabase db, String itemId) {
		String sql = " DELETE FROM user_db.topic_menu_registered "
				+ " WHERE user_db.topic_menu_registered.id = ? ";

		SQLiteStatement stmt = db.compileStatement(sql);
		stmt.bindString(1, itemId);
		stmt.execute();
	}
}
