/*
 * Stores model course records in the modelcourse table and keeps each course's ordered spot list
 * in modelcourse_spot. Repeated "spot" tags are collected in mSpotData instead of becoming
 * columns. After the base class inserts or updates the course row, the spot relation rows for that
 * item id are deleted and rewritten in arrival order. When a course row is updated or deleted, the
 * photo and local map files named in the old row are removed from storage.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;

public class RecordDataModelCourse extends AbstractRecordData {
    
	final static boolean MODEL_COURSE_ROUTE_SPOT_INCLUDED = false;
	
    /**
     * Spot item ids in the order their tags arrived; duplicates are kept.
     */
    protected ArrayList<String> mSpotData;
    protected RecordDataSpot mDataSpot;

    public RecordDataModelCourse(Context context , AppEnvironment env){
        super(context, env);

        // Tags accepted by the base setData; "spot" is listed but this class's setData catches it
        // first.
        mCheckTagNames = new String[]{
                "id",
                "appid",
                "seqid",
                "language",
                "sortid",
                "title",
                "description",
                "photo1",
                "photo2",
                "photo3",
                "photo4",
                "photo5",
                "spot",
                "localmap",
                "topleft_latitude",
                "topleft_longitude",
                "bottomright_latitude",
                "bottomright_longitude",
                "mapimage",
                "lastmodified",
                "stamprallyflg",
                "stamprally_span_fr",
                "stamprally_span_to"
        };


        //タグ名をカラム名に変換する
        mTagToColumns = new String[][]{
                {"title", "coursename"},
                {"description", "modelcourseexplain"},
                {"localmap", "mapmode"},
                {"topleft_latitude", "localmap_topleft_latitude"},
                {"topleft_longitude", "localmap_topleft_longitude"},
                {"bottomright_latitude", "localmap_bottomright_latitude"},
                {"bottomright_longitude", "localmap_bottomright_longitude"},
                {"mapimage", "localmapphoto"}
        };

        // mGetCulumn lists six file columns, which become cursor columns 1 to 6 after id in the
        // existence query; deleteContentsFile relies on this order.
        mTableName = "modelcourse";
        mGetCulumn = ",photo1,photo2,photo3,photo4,photo5,localmapphoto";

        //モデルコーススポット用データ保持
        mSpotData = new ArrayList<String>();

        //モデルコーススポット用データハンドラー
        mDataSpot = new RecordDataSpot(context, env);

    }

    /**
     * Each "spot" tag appends to mSpotData and returns true, so a course with three spot tags
     * keeps all three. Every other tag goes through the base whitelist and column mapping.
     */
    @Override
    public boolean setData(String tagName, String tagValue) {
        boolean result = false;

        if (tagName.equals("spot")) {
            mSpotData.add(tagValue);
            result = true;

        } else {
            result = super.setData(tagName, tagValue);
        }

        return result;
    }

    /**
     * mSpotData must be cleared too, or the next record would inherit this course's spots.
     */
    @Override
    public void clearData() {
        super.clearData();
        mSpotData.clear();
    }

    /**
     * Deleting before inserting means rerunning for the same item id leaves one set of relation
     * rows rather than a doubled one.
     */
    @Override
    protected void insertDBData(SQLiteDatabase db) {
        super.insertDBData(db);

        //既存データを削除
        deleteModelCourseSpot(db, getItemId());
        //モデルコースとスポットの関連を作成
        insertModelCourseSpot(db);
    }

    /**
     * Same delete-then-insert as insertDBData, so the stored spots always match the latest spot
     * tags.
     */
    @Override
    protected void updateDBData(SQLiteDatabase db) {
        super.updateDBData(db);

        //既存データを削除
        deleteModelCourseSpot(db, getItemId());
        //モデルコースとスポットの関連を作成
        insertModelCourseSpot(db);
    }

    /**
     * The base call removes the old files. Here only the spot relations are deleted; the course
     * row stays in modelcourse.
     */
    @Override
    public void execDeleteData(SQLiteDatabase db, String itemId) {
        super.execDeleteData(db, itemId);

        //既存データを削除
        deleteModelCourseSpot(db, itemId);
    }

    /**
     * An update discards the files named in the old row; no new files are fetched here.
     */
    @Override
    protected void updateContentsFile(Cursor c) {
        deleteContentsFile(c);
    }

    @Override
    protected void deleteContentsFile(Cursor c) {

        // Positions on the single matching row. Column 0 is id, so i=1 reads photo1 and i=6 reads
        // localmapphoto.
        c.moveToFirst();
        for (int i=1; i<7; i++) {
            String photoFileName = c.getString(i);
            // An empty name means there is no file. Otherwise the file and then its parent
            // directory are deleted; File.delete leaves the directory in place unless it is empty.
            if (photoFileName.length() > 0) {
                File oldPhotoFile = new File(mEnv.getImageFilePath(photoFileName));
                oldPhotoFile.delete();
                oldPhotoFile.getParentFile().delete();
            }
        }

    }

    /**
     * The id is a bound parameter, so it needs no quote doubling here, unlike the base SQL
     * builders.
     */
    private void deleteModelCourseSpot(SQLiteDatabase db, String itemId) {
        String delSql = "DELETE FROM modelcourse_spot WHERE modelcourseitemid = ?";
        db.execSQL(delSql, new Object[]{itemId});
    }

    /**
     * Writes one row per collected spot, with sortid starting at 1: spots [A, B] give (course, A,
     * 1) and (course, B, 2). lastmodified comes from the course's own tag, or "" when absent. With
     * no spots, only the earlier delete has any effect.
     */
    private void insertModelCourseSpot(SQLiteDatabase db) {
        String insSQLTable = "INSERT INTO modelcourse_spot(modelcourseitemid, spotitemid, sortid, lastmodified) ";
        String lastmodified= getNdValue("lastmodified");

        HashMap<String, String> map = new HashMap<String, String>();

        for (int i = 0; i < mSpotData.size(); i++) {
            String insSQLValues = "Values(?,?,?,?)";

            db.execSQL(insSQLTable + insSQLValues, new Object[]{getItemId(), mSpotData.get(i), i + 1, lastmodified});
        }
    }
}
