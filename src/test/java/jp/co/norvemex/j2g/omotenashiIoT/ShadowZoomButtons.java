/*
 * Makes the zoom controller harmless in tests by turning the calls that would reach the zoom
 * button views into no-ops. Only a visible flag is kept: setVisible writes it and isVisible reads
 * it back. Touches are never consumed.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's ZoomButtonsController shadow skips the constructor that builds the zoom buttons,
 * so the controller's own methods fail on the missing views (osmdroid's MapView calls them as soon
 * as it gets a tile source). Here the controller keeps only whether it is shown; no buttons are drawn.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {
    /**
     * Starts false, so isVisible reports hidden until setVisible(true) is called.
     */
    private boolean visible;

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    /**
     * Returning false leaves the touch unconsumed, so the touched view's own handling still runs.
     */
    @Implementation
    protected boolean onTouch(View view, MotionEvent event) {
        return false;
    }
}
