/*
 * A map view that limits vertical scrolling to the world's pixel height and handles touch only
 * through its own GestureDetector. scrollTo always keeps y at or above 0, and also caps the bottom
 * edge while a touch is being dispatched with no pinch scaling and no fling running. The
 * replacement detector gives overlays the first chance at a fling and otherwise starts the
 * scroller fling within the same vertical range. Its other gestures return false.
 */
package jp.co.norvemex.j2g.omotenashiIoT.osm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

public class OSMMapView extends MapView {

    public OSMMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mReplacedGestureDetector = new GestureDetector(context, new OSMMapViewGestureDetectorListener());
    }

    /**
     * Keeps the vertical scroll position inside the world while the user is touching the map.
     */
    @Override
    public void scrollTo(int x, int y) {
        // TileSystem.MapSize gives the world's pixel size at this zoom; with a 1024 px world and
        // an 800 px view, y is capped at 223.
        int zoomLevel = getZoomLevel(false);
        int worldSize = TileSystem.MapSize(zoomLevel);
        int height = getHeight();
        if (y < 0) {
            y = 0;
        } else if (mMultiTouchScale == 1 && mTouching && !mIsFlinging && y + height >= worldSize) {
            y = worldSize - height - 1;
        }
        super.scrollTo(x, y);
    }

    private boolean mTouching = false;
    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        // mTouching is true only while a touch event is being dispatched, so only scrollTo calls
        // made during that dispatch get the bottom clamp.
        mTouching = true;
        boolean result = super.dispatchTouchEvent(ev);
        mTouching = false;
        return result;
    }

    // Touch events are handled only by the replaced gesture detector
    private final GestureDetector mReplacedGestureDetector;
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent event) {
        // super.onTouchEvent is not called, so only gestures the listener handles have any effect
        // here.
        boolean result = mReplacedGestureDetector.onTouchEvent(event);
        return result ;
    }

    private class OSMMapViewGestureDetectorListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float aVelocityX,
                               float aVelocityY) {

            // An overlay that consumes the fling stops the map from scrolling.
            if (getOverlayManager().onFling(e1, e2, aVelocityX, aVelocityY, OSMMapView.this))
            {
                return true;
            }

            final int worldSize = TileSystem.MapSize(getZoomLevel(false));

            mIsFlinging = true;
            // Velocities are negated because scrolling moves opposite to the finger; the vertical
            // bounds match the clamp in scrollTo.
            getScroller().fling(getScrollX(), getScrollY(), (int) -aVelocityX,
                    (int) -aVelocityY, -worldSize, worldSize,
                    0,
                    worldSize-getHeight()-1
            );

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

    }

}
