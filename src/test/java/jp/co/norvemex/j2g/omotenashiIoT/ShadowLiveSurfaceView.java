/*
 * Drives a SurfaceView's holder callbacks from the view's own life. A pre-draw listener added on
 * attach compares each frame's shown state and size against the last reported ones, and update()
 * sends surfaceCreated, surfaceChanged or surfaceDestroyed to match. Hiding the view through
 * setVisibility, or detaching it, also reports destruction. The created flag and the last width
 * and height are the only state, kept per view.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's SurfaceView shadow keeps the holder's callbacks but never calls them, so a camera
 * preview that opens its camera in surfaceCreated never starts. Here the surface comes and goes as
 * on Android: created and sized when the view is first drawn shown and laid out, changed when its
 * size changes, destroyed when it is hidden or leaves the window.
 */
@Implements(SurfaceView.class)
public class ShadowLiveSurfaceView extends ShadowSurfaceView {
    /**
     * True between a surfaceCreated and the next surfaceDestroyed; it keeps either callback from
     * being sent twice in a row.
     */
    private boolean created;
    /**
     * The size last reported through surfaceChanged.
     */
    private int width;
    private int height;

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final View view = realView;
        // Checked before every draw: the surface exists only while the view is shown and has a
        // non-zero width and height.
        final ViewTreeObserver.OnPreDrawListener frame = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                update(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
                // Returning true lets the draw go ahead.
                return true;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(frame);
        // On detach both listeners are removed, so a view attached again gets one fresh pre-draw
        // listener from onAttachedToWindow.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                v.getViewTreeObserver().removeOnPreDrawListener(frame);
                update(false);
            }
        });
    }

    @Implementation
    protected void setVisibility(int visibility) {
        // Calls SurfaceView's real setVisibility through the @Direct reflector, not back into this
        // shadow.
        reflector(SurfaceViewReflector.class, realView).setVisibility(visibility);
        // Only hiding is reported here; a view made visible gets its surface back at its next
        // pre-draw.
        if (visibility != View.VISIBLE) {
            update(false);
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void setVisibility(int visibility);
    }

    /**
     * A VideoView is a SurfaceView too: it gets this shadow's surface handling, but its surface never
     * comes, as no video is decoded here (the player stays idle, as with Robolectric's own shadow).
     */
    @Implements(VideoView.class)
    public static class ShadowIdleVideoView extends ShadowLiveSurfaceView {
    }

    private void update(boolean shown) {
        // VideoViews share this shadow's class but never get surface callbacks.
        if (realView instanceof VideoView) {
            return;
        }
        SurfaceHolder holder = getFakeSurfaceHolder();
        if (!shown) {
            if (created) {
                created = false;
                // A copy of the callback list, so a callback may add or remove callbacks while the
                // loop runs.
                for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceDestroyed(holder);
                }
            }
            return;
        }
        if (!created) {
            created = true;
            // Resetting width forces a surfaceChanged right after every creation. For example, a
            // 1080x600 view hidden and shown again compares 0 with 1080 and reports its size once
            // more, although the size has not changed.
            width = 0;
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        if (width != realView.getWidth() || height != realView.getHeight()) {
            width = realView.getWidth();
            height = realView.getHeight();
            // Sent with the holder's requested format and the new size.
            getFakeSurfaceHolder().emitSurfaceChanged(getFakeSurfaceHolder().getRequestedFormat(), width, height);
        }
    }
}
