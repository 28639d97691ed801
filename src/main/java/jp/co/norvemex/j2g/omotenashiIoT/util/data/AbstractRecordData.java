/*
 * Collects parsed tag/value pairs for one content record and writes them to a SQLite table as a
 * single row. Callers feed pairs through setData, which keeps only whitelisted tags and stores
 * them in mData under their column names. execUpdateData then checks whether a row with the same
 * itemid exists and runs either the generated INSERT or the generated UPDATE, followed by a file
 * hook that subclasses override. Subclasses set mCheckTagNames, mTagToColumns, mTableName and
 * mGetCulumn in their constructors. clearData resets the per-record state so one instance can be
 * reused for the next record.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;

public abstract class AbstractRecordData {

    protected AppEnvironment mEnv;
    protected Context mContext;

    /**
     * mTableName and mGetCulumn are spliced straight into SQL text; mGetCulumn must start with a
     * comma because it is appended right after "id" in the existence query.
     */
    protected String mTableName = "";
    protected String mGetCulumn = "";
    /**
     * Item id of the current record; stays "0" until an "id" tag arrives.
     */
    protected String txtId = "0";

    /**
     * Tag whitelist; the base constructor leaves it null, so a subclass must assign it before
     * setData runs.
     */
    protected String[] mCheckTagNames;
    /**
     * Pairs of {tagName, columnName}; each inner array needs at least two entries.
     */
    protected String[][] mTagToColumns;
    protected HashMap<String, String> mData = new HashMap<String, String>();

    /**
     * Set by execUpdateData and never reset in this class, not even by clearData, so
     * getDateUpdated keeps reporting any earlier write.
     */
    protected boolean mIsDataUpdated;

    public AbstractRecordData(Context context , AppEnvironment env) {
        mEnv = env;
        mContext = context;

        //タグ名をカラム名に変換する
        mTagToColumns = new String[][]{};
        mIsDataUpdated = false;
    }

    /**
     * Returns false and stores nothing when tagName isn't in mCheckTagNames. The "id" tag is kept
     * both as txtId and under the "itemid" key, so it becomes a column in the generated SQL. Other
     * tags take the first matching mTagToColumns entry, or keep their own name if none matches. A
     * repeated tag overwrites the earlier value, so two "title" tags leave only the second.
     */
    public boolean setData(String tagName,String tagValue){
        boolean isSetData = false;

        for(int i=0;i<mCheckTagNames.length;i++){
            if(tagName.equals(mCheckTagNames[i])){
                isSetData = true;
                break;
            }
        }

        if(isSetData){
            if(tagName.equals("id")){
                txtId = tagValue;
                mData.put("itemid", tagValue);

            }else{
                String columnName = tagName;
                for(int i=0;i<mTagToColumns.length;i++){
                    if (tagName.equals(mTagToColumns[i][0])) {
                        columnName = mTagToColumns[i][1];
                        break;
                    }
                }
                mData.put(columnName, tagValue);
            }
        }

        return isSetData;
    }

    public void clearData() {
        txtId = "0";
        mData.clear();
    }

    public boolean getDateUpdated() {
        return mIsDataUpdated;
    }

    protected String getItemId() {
        return txtId;
    }

    /**
     * Missing keys read as "" rather than null.
     */
    protected String getNdValue(String key){
        String retVal = mData.get(key);
        if(retVal == null){
            retVal = "";
        }
        return retVal;
    }

    /**
     * The existence query selects id plus the mGetCulumn columns, so the cursor handed to
     * updateContentsFile carries the old row's file names. It is closed only after the hook
     * returns, so a hook must not keep it.
     */
    public void execUpdateData(SQLiteDatabase db) {
        String chkSql = StringUtil.format("SELECT id%s FROM %s WHERE itemid=?", mGetCulumn, mTableName);
        Cursor c = db.rawQuery(chkSql, new String[]{String.valueOf(getItemId())});
        // Set before any SQL runs, so it is already true if execSQL throws.
        mIsDataUpdated = true;

        if (c.getCount() == 0) {
            //挿入処理
            insertDBData(db);
            insertContentsFile();
        }
        else {
            //更新処理
            updateDBData(db);
            updateContentsFile(c);
        }
        c.close();
    }

    /**
     * Only the stored-file hook runs for the given id; the table row itself is not deleted here.
     */
    public void execDeleteData(SQLiteDatabase db,String itemId) {

        String chkSql = StringUtil.format("SELECT id%s FROM %s WHERE itemid=?", mGetCulumn, mTableName);
        Cursor c = db.rawQuery(chkSql, new String[]{String.valueOf(itemId)});

        if (c.getCount() > 0) {
            deleteContentsFile(c);
        }
        c.close();
    }

    protected void insertDBData(SQLiteDatabase db) {

        String sql = getInsertSQL();
        db.execSQL(sql);

    }

    protected void updateDBData(SQLiteDatabase db) {

        String sql = getUpdateSQL();
        db.execSQL(sql);

    }

    /**
     * The three file hooks are empty here; subclasses that keep files for a record override them.
     */
    protected void insertContentsFile(){
        //ファイルがある時だけインスタンス化
    }

    protected void updateContentsFile(Cursor c){
        //ファイルがある時だけインスタンス化
    }

    protected void deleteContentsFile(Cursor c){
        //ファイルがある時だけインスタンス化
    }

    /**
     * Builds for example INSERT INTO modelcourse(itemid,coursename) VALUES('12','O''Hara') from
     * mData {itemid=12, coursename=O'Hara}, doubling single quotes inside values. Columns and
     * values come from the same keySet pass, so they stay aligned whatever order the HashMap
     * yields. With mData empty, substring(0,-1) throws StringIndexOutOfBoundsException, so at
     * least one tag must have been set.
     */
    protected String getInsertSQL() {
        String retValue = "INSERT INTO %s(%s) VALUES(%s)";
        String sqlColumn = "";
        String sqlValue = "";

        for(String key : mData.keySet()){
            sqlColumn += key;
            sqlColumn += ",";

            //データ整形
            sqlValue += "'";
            sqlValue += mData.get(key).replaceAll("'", "''");
            sqlValue += "',";

        }

        return StringUtil.format(retValue,
                mTableName,
                sqlColumn.substring(0,sqlColumn.length()-1),
                sqlValue.substring(0,sqlValue.length()-1));
    }

    /**
     * Produces for example UPDATE modelcourse SET itemid ='12',coursename ='A' WHERE itemid =
     * '12'. When the id tag was set, the itemid column is rewritten with its own value. The same
     * at-least-one-entry rule as getInsertSQL applies.
     */
    protected String getUpdateSQL() {
        String retValue = "UPDATE %s SET %s WHERE itemid = '%s'";
        String sqlValue = "";

        for(String key : mData.keySet()){

            //データ整形
            sqlValue += key;
            sqlValue += " ='";
            sqlValue += mData.get(key).replaceAll("'", "''");
            sqlValue += "',";

        }

        return StringUtil.format(retValue,
                mTableName,
                sqlValue.substring(0,sqlValue.length()-1),
                txtId.replaceAll("'", "''"));
    }


}
