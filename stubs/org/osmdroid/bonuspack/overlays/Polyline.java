/* Stand-in for osmbonuspack (org.osmdroid.bonuspack.overlays.Polyline): written for this project's build; not the real library. */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Map overlay that draws a list of points as a connected line. When geodesic, legs longer than
 * GEODESIC_STEP_METERS are split so that they follow the great circle.
 */
public class Polyline extends Overlay {

    private static final double GEODESIC_STEP_METERS = 100000;

    private final Paint mPaint = new Paint();
    private List<GeoPoint> mPoints = new ArrayList<GeoPoint>();
    private boolean mGeodesic = false;

    public Polyline(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    /**
     * Here the flag is read on every draw, so it applies whenever it is set, whereas
     * osmbonuspack's Polyline applies it only to points set after it.
     */
    public void setGeodesic(boolean geodesic) {
        mGeodesic = geodesic;
    }

    public void setPoints(List<GeoPoint> points) {
        mPoints = new ArrayList<GeoPoint>(points);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mPoints.size() < 2) {
            return;
        }
        Projection projection = mapView.getProjection();
        Path path = new Path();
        Point pixel = new Point();
        projection.toPixels(mPoints.get(0), pixel);
        path.moveTo(pixel.x, pixel.y);
        for (int i = 1; i < mPoints.size(); i++) {
            GeoPoint end = mPoints.get(i);
            if (mGeodesic) {
                GeoPoint point = mPoints.get(i - 1);
                while (point.distanceTo(end) > GEODESIC_STEP_METERS) {
                    point = point.destinationPoint(GEODESIC_STEP_METERS, (float) point.bearingTo(end));
                    projection.toPixels(point, pixel);
                    path.lineTo(pixel.x, pixel.y);
                }
            }
            projection.toPixels(end, pixel);
            path.lineTo(pixel.x, pixel.y);
        }
        canvas.drawPath(path, mPaint);
    }
}
