/*
 * Plain holder for one spot in a model course's detail list, with text, photo and tag id, plus
 * isLoaded and isDownload flags that start false. Fields are public and set directly by callers.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

/**
 * ---------------------------------------------
 * モデルコース詳細スポットリストのデータクラス
 */
public class ModelCourseDetailSpotListData {
    public String itemId;
    public String title;
    public String detail;
    public String photo1;
    public String tagid;
    public boolean isLoaded;
    public boolean isDownload;

    public ModelCourseDetailSpotListData() {
        itemId = null;
        title = null;
        detail = null;
        photo1 = null;
        tagid = null;
        isLoaded = false;
        isDownload = false;
    }
}
