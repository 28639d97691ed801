/*
 * Plain holder for one entry of a contents list popup: an item id, a display name, its layer, a
 * parent id and a count, all null or zero until set.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

/**
 * ---------------------------------------------
 * コンテンツリストポップアップのデータクラス
 */
public class ContentsListPopupData {
    public  String itemid;
    public  String name;
    public  int     layer;
    public  String pearentid;  //親
    public  int     count;

    public ContentsListPopupData(){
        itemid = null;
        name = null;
        layer = 0;
        pearentid = null;
        count = 0;
    }
}
