/*
 * Plain holder for one entry in the model course list, which covers both ordinary model courses
 * and stamp rallies, told apart by kind. The period, stamp counts and load flags are set directly
 * by callers; the constructor starts counts at 0 and flags at false.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

/**
 * ---------------------------------------------
 * モデルコースリストのデータクラス
 */
public class ModelCourseListData {
    /**
     * Values for kind; the constructor picks MODEL_COURSE.
     */
    public static final int MODEL_COURSE = 0;
    public static final int STAMP_RALLY = 1;

    public String itemId;
    public String title;
    public String detail;
    public String photo1;
    public String yoripUrl;
    public int kind;
    public String fromDate;
    public String toDate;
    /**
     * Both counts start at 0; nothing here keeps checkedStamp at or below totalStamp.
     */
    public int totalStamp;
    public int checkedStamp;
    public boolean isLoaded;
    public boolean isDownload;

    public ModelCourseListData() {
        itemId = null;
        title = null;
        detail = null;
        photo1 = null;
        yoripUrl = null;
        kind = MODEL_COURSE;
        fromDate = null;
        toDate = null;
        totalStamp = 0;
        checkedStamp = 0;
        isLoaded = false;
        isDownload = false;
    }
}
