/*
 * Holds an item's id, title and on-screen rectangle, and rescales that rectangle relative to a
 * remembered default size. The first setCurRect call also records the default rectangle, and
 * getScale and applySizeDiffToRect divide by and scale from it, so a rectangle must be set before
 * either is used. Size changes are pixel height differences: refSizeDiff is the part already
 * applied and sizeDiff a pending part. Applying folds the pending part into refSizeDiff. The Rect
 * getters return copies, so callers cannot change the stored rectangles.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.graphics.Rect;
import android.graphics.RectF;

class BoundData {
    private String itemId;

    private String title;

    private Rect defaultRect;
    private double sizeDiff = 0.0;
    private double refSizeDiff = 0.0;
    private Rect curRect = new Rect();

    private ARActivity.PhotoFrameInfo photoFrameInfo;

    public BoundData(){
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getSizeDiff() {
        return sizeDiff;
    }

    public void setSizeDiff(double sizeDiff) {
        this.sizeDiff = sizeDiff;
    }

    public double getRefSizeDiff() {
        return refSizeDiff;
    }

    public void setRefSizeDiff(double refSizeDiff) {
        this.refSizeDiff = refSizeDiff;
    }

    public ARActivity.PhotoFrameInfo getPhotoFrameInfo() {
        return photoFrameInfo;
    }

    public void setPhotoFrameInfo(ARActivity.PhotoFrameInfo photoFrameInfo) {
        this.photoFrameInfo = photoFrameInfo;
    }

    void setCurRect(Rect rect){
        curRect = new Rect(rect);
        if(defaultRect == null){
            saveDefaultRect();
        }
    }
    void setCurRectF(RectF rect){
        setCurRect(RectUtil.rectFToRect(rect));
    }
    Rect getCurRect() { return new Rect(curRect); }
    RectF getCurRectF(){ return new RectF(curRect);}

    public void saveDefaultRect(){
        defaultRect = new Rect(curRect);
    }
    public Rect getDefaultRect()        { return new Rect(defaultRect); }
    public RectF getDefaultRectF()      { return new RectF(defaultRect); }

    public double getScale(){
        // Scale is the target height over the default height, e.g. default height 100, refSizeDiff
        // 20, sizeDiff 30 gives (100+50)/100 = 1.5. A zero-height default yields Infinity or NaN,
        // since this is double division.
        return (defaultRect.height() + (refSizeDiff + sizeDiff))/(defaultRect.height());
    }
    public void applySizeDiffToRect(){
        // scaleで倍率を計算
        double scale = getScale();

        // 現在の矩形を保持しておく
        Rect prevCurRect = new Rect(curRect);

        RectF newRectF = new RectF(defaultRect);
        newRectF = RectUtil.scaleRectF(newRectF, scale);
        // The int casts truncate toward zero, so the new height can be a pixel off the exact
        // scaled value.
        curRect = new Rect((int) newRectF.left, (int) newRectF.top, (int) newRectF.right, (int) newRectF.bottom);

        // 中心点を同じにする
        curRect.offset(prevCurRect.centerX() - curRect.centerX(), prevCurRect.centerY() - curRect.centerY());

        sizeDiff = 0; // 差分を0クリア
        // refSizeDiff is taken from the rounded integer height, so later scales start from what is
        // actually drawn. With the example above it becomes 150-100 = 50.
        refSizeDiff = curRect.height() - defaultRect.height(); // 相対では、現サイズ - 標準サイズ = 差分
    }

    /**
     * With both differences zero, getScale returns 1, so the rectangle returns to its default
     * size, centred where it currently is.
     */
    public void resetSizeDiffAndRect(){
        // 表示がｘ１倍に戻るようリセットする。
        setRefSizeDiff(0);
        setSizeDiff(0);

        applySizeDiffToRect();
    }
}
