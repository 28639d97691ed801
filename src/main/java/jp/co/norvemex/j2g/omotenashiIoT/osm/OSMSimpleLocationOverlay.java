/*
 * Draws the user's stored location as a blue disc of radius 12 px with a white outline. The
 * outline uses the 4 px stroke width set in the constructor. It replaces the superclass drawing,
 * and nothing is drawn on the shadow pass or when no location is set.
 */
package jp.co.norvemex.j2g.omotenashiIoT.osm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.SimpleLocationOverlay;

public class OSMSimpleLocationOverlay extends SimpleLocationOverlay {

	/**
	 * Reused on each draw to receive the location's screen position.
	 */
	private final Point screenCoords = new Point();
	private Paint mCirclePaint = null;
	public OSMSimpleLocationOverlay(final Context ctx) {
		super(ctx);
		mCirclePaint = new Paint();	
		mCirclePaint.setStrokeWidth(4);

	}

	@Override
	public void draw(final Canvas c, final MapView mapView, final boolean shadow) {
		if (shadow || mLocation == null)
			return;

		final Projection pj = mapView.getProjection();

		// Calculate the screen position of the user's location
		pj.toPixels(mLocation, screenCoords);

		// One paint is used twice, first filled blue and then stroked white, so the outline sits
		// on top of the disc.
		mCirclePaint.setStyle(Paint.Style.FILL);
		mCirclePaint.setColor(Color.BLUE);
		c.drawCircle(screenCoords.x, screenCoords.y, 12, mCirclePaint);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setColor(Color.WHITE);
		c.drawCircle(screenCoords.x, screenCoords.y, 12, mCirclePaint);

	}
}
