/*
 * Clips its children to a rounded rectangle with both sides equal to the view height and corner
 * radius half of that, a circle at the left edge, only on API 18 and above; a flag is set after
 * every draw so a caller can clear it and later see that a draw finished.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 複数のViewが入るレイアウトを角丸四角形でクリッピングする。
 * クリッピングはAPIレベル18以上の場合のみ行い、それ以下の場合はクリッピングしない。
 */
public class ClipFrameLayout extends FrameLayout {
  private boolean drawFinished = true;

  public ClipFrameLayout(Context context) {
    super(context);
  }

  public ClipFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ClipFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // androidのAPIレベル18以上の場合のみ、角丸四角形クリッピング。
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
      Path p = new Path();
      int clipRectSize = getHeight();
      p.addRoundRect(new RectF(0, 0, clipRectSize, clipRectSize), clipRectSize/2, clipRectSize/2, Path.Direction.CW);
      canvas.clipPath(p);
    }
    super.dispatchDraw(canvas);
    // Set after every pass, so a false from setDrawFinished lasts only until the next draw.
    drawFinished = true;
  }
  
  /** 
   * 描画終了フラグを設定する。
   * @param clipFlag 描画終了フラグ
   */
  public void setDrawFinished(boolean clipFlag) {
    drawFinished = clipFlag;
  }

  /**
   * 描画終了フラグを取得する。
   * @return drawFinished　描画終了フラグ
   */
  public boolean getDrawFinished() {
    return drawFinished;
  }
}
