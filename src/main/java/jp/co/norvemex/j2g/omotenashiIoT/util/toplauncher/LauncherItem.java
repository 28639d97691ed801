/*
 * Holds one launcher entry's topic fields and moves them between three forms: a JSON object (the
 * JSONObject constructor or applyFromJSONObject), a database cursor row (applyCursor), and back to
 * JSON (toJSONObject). Loading from JSON only overwrites fields whose keys are present, so absent
 * keys keep earlier values. Loading from a cursor overwrites every field and clears the deleted
 * flag. JSON keys equal the field names, so toJSONObject output fed to applyFromJSONObject yields
 * the same values.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * トップランチャー表示用アイテム情報を定義するクラス
 */
public class LauncherItem {
	/*
	 * DB用フィールド
	 */
	public static final int NOT_REGISTERED = 0;
	/**
	 * The 0 and 1 here match the values updateRegistered binds into the registration table, which
	 * queries read back into the registered field.
	 */
	public static final int REGISTERED = 1;
	private int id;
	private String appid;
	private String itemid;
	private String language;
	private int groupsortid;
	private String groupname;
	private int preregistration;
	private int topicsortid;
	private String topicname;
	private String rssurl;
	private String topicicon;
	/**
	 * Filled from the cursor's user_registered alias, which comes from the joined registration
	 * table and not from a topic_menu column.
	 */
	private int registered;
	private String lastmodified;
	/**
	 * Not stored in the database: applyCursor always resets it to false, so it only becomes true
	 * through JSON or the setter; the icon util shows a deleted mark from it.
	 */
	private boolean isDeleted;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		this.appid = appid;
	}
	public String getItemid() {
		return itemid;
	}
	public void setItemid(String itemid) {
		this.itemid = itemid;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public int getGroupsortid() {
		return groupsortid;
	}
	public void setGroupsortid(int groupsortid) {
		this.groupsortid = groupsortid;
	}
	public String getGroupname() {
		return groupname;
	}
	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}
	public int getPreregistration() {
		return preregistration;
	}
	public void setPreregistration(int preregistration) {
		this.preregistration = preregistration;
	}
	public int getTopicsortid() {
		return topicsortid;
	}
	public void setTopicsortid(int topicsortid) {
		this.topicsortid = topicsortid;
	}
	public String getTopicname() {
		return topicname;
	}
	public void setTopicname(String topicname) {
		this.topicname = topicname;
	}
	public String getRssurl() {
		return rssurl;
	}
	public void setRssurl(String rssurl) {
		this.rssurl = rssurl;
	}
	public String getTopicicon() {
		return topicicon;
	}
	public void setTopicicon(String topicicon) {
		this.topicicon = topicicon;
	}
	public int getRegistered() {
		return registered;
	}
	public void setRegistered(int registered) {
		this.registered = registered;
	}
	public String getLastmodified() {
		return lastmodified;
	}
	public void setLastmodified(String lastmodified) {
		this.lastmodified = lastmodified;
	}
	public boolean isDeleted() {
		return isDeleted;
	}
	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
	public LauncherItem() {
		
	}
	/**
	 * Starts from default values (0, null, false), so any key missing in obj leaves its field at
	 * that default.
	 */
	public LauncherItem(JSONObject obj) {
		this();
		applyFromJSONObject(obj);
	}
	
	/**
	 * Each key is checked with has() first, so a partial object updates only its own fields. If a
	 * present value has the wrong type, for example "id":"abc", getInt throws and the remaining
	 * keys are skipped while fields already assigned keep their new values.
	 */
	public void applyFromJSONObject(JSONObject obj) {
		/*
		 * インスタンスに格納
		 */
		try {
			if(obj.has("id")){
				this.id = obj.getInt("id");
			}
			if(obj.has("appid")){
				this.appid = obj.getString("appid");
			}
			if(obj.has("itemid")){
				this.itemid = obj.getString("itemid");
			}
			if(obj.has("language")){
				this.language =obj.getString("language");
			}
			if(obj.has("groupsortid")){
				this.groupsortid =obj.getInt("groupsortid");
			}
			if(obj.has("groupname")){
				this.groupname =obj.getString("groupname");
			}
			if(obj.has("preregistration")){
				this.preregistration =obj.getInt("preregistration");
			}
			if(obj.has("topicsortid")){
				this.topicsortid =obj.getInt("topicsortid");
			}
			if(obj.has("topicname")){
				this.topicname =obj.getString("topicname");
			}
			if(obj.has("rssurl")){
				this.rssurl =obj.getString("rssurl");
			}
			if(obj.has("topicicon")){
				this.topicicon =obj.getString("topicicon");
			}
			if(obj.has("registered")){
				this.registered = obj.getInt("registered");
			}
			if(obj.has("lastmodified")){
				this.lastmodified =obj.getString("lastmodified");
			}
			if(obj.has("isDeleted")){
				this.isDeleted =obj.getBoolean("isDeleted");
			}
		} catch (JSONException e) {
		}

	}
	
	/**
	 * The cursor must sit on a row and expose every named column plus the user_registered alias,
	 * as both queries in LauncherItemDataUtil do. Column indices are looked up by name for each
	 * call.
	 */
	public void applyCursor(Cursor cursor) {
		this.id = cursor.getInt(cursor.getColumnIndex("id"));
		this.appid = cursor.getString(cursor.getColumnIndex("appid"));
		this.itemid = cursor.getString(cursor.getColumnIndex("itemid"));
		this.language =cursor.getString(cursor.getColumnIndex("language"));
		this.groupsortid =cursor.getInt(cursor.getColumnIndex("groupsortid"));
		this.groupname =cursor.getString(cursor.getColumnIndex("groupname"));
		this.preregistration =cursor.getInt(cursor.getColumnIndex("preregistration"));
		this.topicsortid =cursor.getInt(cursor.getColumnIndex("topicsortid"));
		this.topicname =cursor.getString(cursor.getColumnIndex("topicname"));
		this.rssurl =cursor.getString(cursor.getColumnIndex("rssurl"));
		this.topicicon =cursor.getString(cursor.getColumnIndex("topicicon"));
		this.registered = cursor.getInt(cursor.getColumnIndex("user_registered"));
		this.lastmodified =cursor.getString(cursor.getColumnIndex("lastmodified"));
		this.isDeleted =false;
	}
	
	/**
	 * Android's org.json removes a key when put receives a null value, so null string fields are
	 * left out of the result and read back as null.
	 */
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("id",id);
			obj.put("appid", appid);
			obj.put("itemid", itemid);
			obj.put("language", language);
			obj.put("groupsortid", groupsortid);
			obj.put("groupname", groupname);
			obj.put("preregistration", preregistration);
			obj.put("topicsortid", topicsortid);
			obj.put("topicname", topicname);
			obj.put("rssurl", rssurl);
			obj.put("topicicon", topicicon);
			obj.put("registered", registered);
			obj.put("lastmodified", lastmodified);
			obj.put("isDeleted", isDeleted);
			
		} catch (JSONException e) {
		}
		
		return obj;
	}
	
}
