/*
 * Lets a map inside the scrolling detail screen take drag gestures by stopping the enclosing
 * scroll view from intercepting touches while a finger is down.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import jp.co.norvemex.j2g.omotenashiIoT.R;

public class ModelCourseDetailMapRelativeLayout extends RelativeLayout {

	private Activity mActivity;

	// Constructor
	public ModelCourseDetailMapRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (! isInEditMode()) {
			// The context must be an Activity that contains modelCourseDetailScrollView; in the
			// layout editor mActivity stays null.
			mActivity = (Activity)context;
		}
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ScrollView scrollView =
             (ScrollView) mActivity.findViewById(
                 R.id.modelCourseDetailScrollView);

        int action = ev.getAction();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                // Released again on up or cancel, so page scrolling resumes after the gesture
                // ends.
                scrollView.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrollView.requestDisallowInterceptTouchEvent(false);
                break;
        }
        super.onTouchEvent(ev);

        // Returning false means no event is intercepted, so the children, such as the map, still
        // receive every touch.
        return false;
    }
}
