/*
 * Holds one row of a contents list: either a content item with title, position, photo, tag and
 * category text, or a heading or geodecode row marked by kind. Two instances count as equal when
 * their itemId strings match.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

public class ContentsListData {
    /**
     * One of the KIND_ constants; the no-arg constructor sets KIND_SPOT.
     */
    public int kind;
    static final public int KIND_SPOT = 0;
    static final public int KIND_HEADING = 1;
    static final public int KIND_GEODECODE = 2;
    public String itemId;      //コンテンツアイテムID
    public int searchableType; //TYPE
    public String title;       //タイトル
    public String detail;      //詳細
    public String lastModified;//サーバ最終更新日時
    public double latitude;    //緯度
    public double longitude;   //経度
    public double distcos;     //表示位置
    public String photo1;      //写真1
    public String tags;        //タグ
    public String searchableId; //Searchable id
    public String category1; //カテゴリー１
    public String category2; //カテゴリー２
    public String icon;      //アイコン
    public String searchText; //SearchText
    public String showDetailDate; //詳細表示時刻
    public ContentsListData() {
        itemId = null;
        title = null;
        detail = null;
        lastModified = null;

        latitude = 0;
        longitude = 0;
        distcos = 0;

        photo1 = null;
        tags = null;
        this.kind = KIND_SPOT;
        searchableId = null;
        searchableType = 0;
        this.category1 = null;
        this.category2 = null;
        this.icon = null;
        this.searchText = null;
    }
    
    /**
     * Builds a row such as a heading: every other field keeps the defaults from this(), so itemId
     * stays null.
     */
    public ContentsListData(int kind , String title){
    	this();
    	this.kind = kind;
    	this.title = title;
    }

    //itemIdを比較する
    @Override
    public boolean equals(Object o)
    {
        // Only itemId is compared. An argument of another type throws ClassCastException, and a
        // null itemId on this side throws NullPointerException, as happens for instances made with
        // the two-argument constructor.
        ContentsListData otherObject = (ContentsListData)o;
        return this.itemId.equals(otherObject.itemId);
    }
}
