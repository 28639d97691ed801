package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.view.MotionEvent;

/**
 * ViewPagerに配置するページFragmentの基底クラス
 */
public class BaseTopViewPagerFragment extends BaseFragment {

  /**
   * Null until setDragLayer is called; subclasses must allow for that before touch events are
   * routed.
   */
  protected TopViewPagerDragLayer topDragLayer;
  /**
   * Position of this page in the ViewPager, as given by the caller; no range is checked here.
   */
  protected int pageIndex;

  /**
   * DragLayerをセットする
   * 
   * @param dragLayer レイアウト内に設置されたDragLayer
   */
  public void setDragLayer(TopViewPagerDragLayer dragLayer) {
    topDragLayer = dragLayer;
  }

  /**
   * ページインデックスをセットする
   * 
   * @param pageIndex ページインデックス
   */
  public void setPageIndex(int pageIndex) {
    this.pageIndex = pageIndex;
  }

  /**
   * 編集モードを決定する
   * 
   * @param isEditingMode 編集モード
   */
  public void setEditingMode(boolean isEditingMode) {
    // 派生クラスに実装してもらうが、呼び出されたときに
    // 派生クラスにこの関数が実装されていなくてもエラーにならないように、なにも実装しない。
  }

  /**
   * アイコンを再描画する
   */
  public void redrawIcons() {
    // 派生クラスに実装してもらうが、呼び出されたときに
    // 派生クラスにこの関数が実装されていなくてもエラーにならないように、なにも実装しない。
  }

  /**
   * アイコンをアニメーションする
   */
  public void animateIcons() {
    // 派生クラスに実装してもらうが、呼び出されたときに
    // 派生クラスにこの関数が実装されていなくてもエラーにならないように、なにも実装しない。
  }
  
  /**
   * タッチイベントを伝達
   * @param ev DragLayerで受け取ったタッチイベント
   */
  public void onDragLayerTouchEvent(MotionEvent ev) {
  }
}
