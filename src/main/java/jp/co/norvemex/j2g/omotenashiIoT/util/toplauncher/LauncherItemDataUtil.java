/*
 * Loads launcher items from topic_menu left-joined with the per-user registration table in the
 * attached user_db, converts item lists to and from a JSON array string, and keeps that string in
 * the default SharedPreferences under a language-specific key. The usual path is
 * getLauncherItemList, then toJSONObjectFromLauncherItemArray, then
 * saveLauncherItemArrayToPreference. toLauncherItemArrayFromPreference later rebuilds the list.
 * updateRegistered writes a per-item registration flag that the queries read back as
 * user_registered.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class LauncherItemDataUtil {
	/**
	 * DBからJSON用のクエリーを実行してList<LauncherItem>を取得
	 * @param context
	 * @param preRegistrationOnly		PreRegistration したアイテムのみ抽出
	 * @return
	 */
	public static List<LauncherItem> getLauncherItemList(Context context,boolean preRegistrationOnly) {
		// Delegates with registeredOnly set to false, so registration state does not filter the
		// rows.
		return getLauncherItemList(context, preRegistrationOnly, false);
	}
	/**
	 * DBからJSON用のクエリーを実行してList<LauncherItem>を取得2
	 * @param context
	 * @param preRegistrationOnly			PreRegistration したアイテムのみ抽出
	 * @param registeredOnly				topic_menu_registered.registered > 0 のものを抽出
	 * @return
	 */
	public static List<LauncherItem> getLauncherItemList(Context context,boolean preRegistrationOnly,boolean registeredOnly) {
		ArrayList<LauncherItem> arrayLauncherItem = new ArrayList<LauncherItem>();
		
		AppEnvironment env = new AppEnvironment(context);
		SQLiteDatabase db = DatabaseUtil.getDataBase(env);
		
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(" SELECT topic_menu.* ");
		// The alias must stay user_registered because LauncherItem.applyCursor reads that column
		// name.
		sqlBuilder.append(" ,user_db.topic_menu_registered.registered AS user_registered ");
		sqlBuilder.append(" FROM topic_menu ");
		// The outer join keeps topics that have no registration row; for those rows
		// user_registered is NULL.
		sqlBuilder.append(" LEFT OUTER JOIN user_db.topic_menu_registered " );
		sqlBuilder.append(" ON (user_db.topic_menu_registered.id = topic_menu.itemid) ");
		// The WHERE clause is built only when a filter is requested. With both flags it reads
		// "topic_menu.preregistration > 0 AND user_registered > 0", and a NULL user_registered
		// fails the comparison, so topics without a registration row drop out.
		if(preRegistrationOnly || registeredOnly) {
			StringBuilder sqlWhereBuilder = new StringBuilder();
			if(preRegistrationOnly) {
				sqlWhereBuilder.append(" topic_menu.preregistration > 0 ");
			} 
			if(registeredOnly) {
				if(sqlWhereBuilder.length()>0) {
					sqlWhereBuilder.append(" AND ");
				}
				sqlWhereBuilder.append(" user_registered > 0 ");
			}
			sqlBuilder.append(" WHERE " + sqlWhereBuilder.toString());
		}
		// Rows come sorted by group sort id, then group name, then topic sort id, and callers
		// receive the list in that order.
		sqlBuilder.append(" ORDER BY topic_menu.groupsortid,topic_menu.groupname,topic_menu.topicsortid ");
		Cursor cursor = db.rawQuery(sqlBuilder.toString(),null);
        
        // An empty result makes moveToFirst false, so the method returns an empty list.
        for (boolean hasData = cursor.moveToFirst(); hasData; hasData = cursor.moveToNext()) {
        	LauncherItem item = new LauncherItem();
        	item.applyCursor(cursor);
        	arrayLauncherItem.add(item);
        }
        cursor.close();
        
        return arrayLauncherItem;
	}
	
	
	/**
	 * List<LauncherItem>をJSONObjectに変換
	 * @param listLauncherItem
	 * @return
	 */
	public static String toJSONObjectFromLauncherItemArray(List<LauncherItem> listLauncherItem) {
		// Each item becomes one array element in list order; an empty list gives "[]".
		JSONArray jsonArray = new JSONArray();
		
		for(LauncherItem item : listLauncherItem) {
			jsonArray.put(item.toJSONObject());
		}
		
		return jsonArray.toString();
	}
	
	/**
	 * DBからJSON用のクエリーを実行してJSON形式の文字列を取得
	 * @param context
	 * @param preRegistrationOnly 事前登録のみ取得
	 * @return
	 */
	public static String getLauncherItemJSON(Context context,boolean preRegistrationOnly) {
		// Calls the two-argument overload, so registeredOnly is false here.
		List<LauncherItem> listLauncherItems = getLauncherItemList(context, preRegistrationOnly);
		
		return toJSONObjectFromLauncherItemArray(listLauncherItems);
	}
	
	/**
	 * JSONStringからList<LauncherItem>を生成
	 * @param jsonString
	 * @return
	 */
	public static List<LauncherItem> toLauncherItemArrayFromJSONString(String jsonString) {
		ArrayList<LauncherItem> arrayLauncherItem = new ArrayList<LauncherItem>();
		try {
			// If the text is not a JSON array, or an element is not an object, the JSONException
			// ends parsing and the items built so far are returned. A missing preference yields ""
			// and therefore an empty list.
			JSONArray jsonArray = new JSONArray(jsonString);
			
			for(int i=0;i < jsonArray.length();i++) {
				
				arrayLauncherItem.add(new LauncherItem(jsonArray.getJSONObject(i)));
			}
			
		} catch (JSONException e) {
		}

		return arrayLauncherItem;
	}
	
	
	/**
	 * Preferenceに保存された内容を取得する
	 * @param context
	 * @return
	 */
	public static List<LauncherItem> toLauncherItemArrayFromPreference(Context context) {
		
		SharedPreferences sharedPreferencesLoad = PreferenceManager.getDefaultSharedPreferences(context);

		// The key depends on the current language code, so each language keeps its own saved list.
		String launcherItemsJSON = sharedPreferencesLoad.getString(getLauncherItemPrefKey(context) , "");
		
		return toLauncherItemArrayFromJSONString(launcherItemsJSON);
	}
	
	/**
	 * Preferenceに保存する
	 * @param context
	 * @param listLauncherItem
	 */
	public static void saveLauncherItemArrayToPreference(Context context,List<LauncherItem> listLauncherItem) {
		String launcherItemsJSON = toJSONObjectFromLauncherItemArray(listLauncherItem);
		SharedPreferences sharedPreferencesLoad = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = sharedPreferencesLoad.edit();
		editor.putString(getLauncherItemPrefKey(context), launcherItemsJSON);
		// commit() writes synchronously before returning, so an immediate
		// toLauncherItemArrayFromPreference sees the new value.
		editor.commit();
	}
	
	/**
	 * プリファレンスのキーを取得
	 * @return
	 */
	public static String getLauncherItemPrefKey(Context context) {
		AppEnvironment env = new AppEnvironment(context);
		// For example, a language code of "en" gives the key "en_keyTopLauncherItems".
		String confKey = env.getLangCode() + "_keyTopLauncherItems";
		return confKey;
	}
	
	/**
	 * Performs an upsert keyed by the item's itemid: it updates the existing registration row, or
	 * inserts one if none exists, storing 1 for registered and 0 otherwise.
	 */
	public static void updateRegistered(Context context,LauncherItem launcherItem,boolean isRegistered) {
		String sqlupdate = "UPDATE user_db.topic_menu_registered SET registered = ? WHERE id = ? ";
		String sqlinsert = "INSERT INTO user_db.topic_menu_registered(registered,id) VALUES(?,?) ";
		
		SQLiteDatabase db = DatabaseUtil.getDataBase(new AppEnvironment(context));
		
		Cursor cr = db.rawQuery("SELECT id FROM user_db.topic_menu_registered WHERE id = ?", new String[] { launcherItem.getItemid() });
		String sql = sqlinsert;
		if(cr.moveToFirst()) {
			sql = sqlupdate;
		}
		cr.close();
		
		// Both statements take registered first and id second (the INSERT lists its columns in
		// that order), so one set of bindings serves either SQL.
		SQLiteStatement stmt = db.compileStatement(sql);
		
		stmt.bindLong(1, isRegistered ? 1 : 0);
		stmt.bindString(2, launcherItem.getItemid());
		stmt.execute();
	}
	
	/**
	 * Uses the same join as the list query, so the alias is present for applyCursor. It returns
	 * null when no topic_menu row has this itemid, and only the first row if several match.
	 */
	public static LauncherItem getLauncherItem(Context context,String itemid) {
		LauncherItem launcherItem = null; 
		String sql = " SELECT topic_menu.*,user_db.topic_menu_registered.registered AS user_registered FROM topic_menu "
					+" LEFT OUTER JOIN user_db.topic_menu_registered "
					+" ON (user_db.topic_menu_registered.id = topic_menu.itemid) "
					+" WHERE topic_menu.itemid = ? ";
		SQLiteDatabase db = DatabaseUtil.getDataBase(new AppEnvironment(context));

		Cursor cursor = db.rawQuery(sql,new String[] { itemid });
        
		if(cursor.moveToFirst()) {
			launcherItem = new LauncherItem();
			launcherItem.applyCursor(cursor);
		}
		
        cursor.close();
		return launcherItem;
	}
}
