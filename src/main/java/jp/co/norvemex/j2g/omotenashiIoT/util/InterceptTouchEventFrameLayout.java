/*
 * Feeds every touch event to a GestureDetector before passing it to the children as usual, so a
 * listener hears of scrolls and confirmed single taps without taking the touch away from them. One
 * listener, set by setOnDownListener, serves both the gesture callbacks and finishTouch, which
 * marks the end of each touch once.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * タッチイベントをリスナーに通知するだけでタッチイベント（タップの検出など）を横取りしないFrameLayout.
 * <p>
 *     {@link #setOnDownListener}で設定したInterceptTouchEventListener経由でタッチイベントを通知する。
 * </p>
 */
public class InterceptTouchEventFrameLayout extends FrameLayout{

    /**
     * True from a touch-down that some child takes until its up or cancel.
     */
    private boolean mIsTouching = false;
    private InterceptTouchEventListener mTouchEventListener = null;

    private GestureDetector gestureDetector;
    private GestureListener gestureListener = new GestureListener();

    public InterceptTouchEventFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    /**
     * タッチイベントを通知するリスナーを設定.
     */
    public void setOnDownListener(InterceptTouchEventListener l){
        // Both references change together, so gesture callbacks and finishTouch reach one
        // listener; passing null silences both.
        gestureListener.setCallBack(l);
        mTouchEventListener = l;
    }

    /**
     * タッチイベントをインターセプトしない.
     * <p>
     *     Watched in dispatchTouchEvent, which every event passes: onInterceptTouchEvent misses the
     *     lift once a child disallows interception or when no child takes the touch-down.
     * </p>
     * @param ev タッチされたMotionEvent
     * @return 子のViewの処理結果
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event first, even those a child consumes, and its result is
        // discarded, so a gesture callback returning true never keeps an event from the children.
        gestureDetector.onTouchEvent(ev);
        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                mIsTouching = true;
                break;
            case MotionEvent.ACTION_UP:
                //タッチの終了を通知する.
                if(mIsTouching){
                    mIsTouching = false;
                    if(mTouchEventListener != null){
                        mTouchEventListener.finishTouch();
                    }
                }
                break;
            // A cancel ends the touch like an up; the flag check limits finishTouch to one call,
            // so a down, an up and then a cancel report once.
            case MotionEvent.ACTION_CANCEL:
                if(mIsTouching){
                    mIsTouching = false;
                    if(mTouchEventListener != null){
                        mTouchEventListener.finishTouch();
                    }
                }
        }
        //子のViewに処理を委譲する
        boolean handled = super.dispatchTouchEvent(ev);
        // A touch-down that no child takes ends the gesture here: no later event comes.
        if (!handled && ev.getAction() == MotionEvent.ACTION_DOWN) {
            mIsTouching = false;
        }
        return handled;
    }

    /**
     * Stays false for a down that no child takes, since that touch is reset after dispatch and
     * never reports finishTouch.
     */
    public boolean isTouching(){
        return mIsTouching;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener{
        private InterceptTouchEventListener callback = null;
        public void setCallBack(InterceptTouchEventListener l){
            this.callback = l;
        }
        public GestureListener(){
            super();
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return (callback != null)?callback.InterceptTouchEventOnScroll(e1, e2, distanceX, distanceY):false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The detector reports this only after its double-tap wait passes with no second tap,
            // so the listener hears of a tap late.
            return (callback != null)?callback.InterceptTouchEventOnSingleTap(e):false;
        }
    }

    public interface InterceptTouchEventListener {
        /**
         * スクロール処理.
         */
        boolean InterceptTouchEventOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        /**
         * タップ処理.
         */
        boolean InterceptTouchEventOnSingleTap(MotionEvent e);

        /**
         * タッチの終了.
         */
        void finishTouch();
    }
}
