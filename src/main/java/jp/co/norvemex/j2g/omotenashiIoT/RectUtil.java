/*
 * Static helpers that scale a RectF about its centre, multiply its coordinates by a density, and
 * truncate it to an integer Rect.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.graphics.Rect;
import android.graphics.RectF;

class RectUtil {
	
	public static RectF scaleRectF(RectF rect, double scale) {
		// Each side moves in by half the lost size: a width of 100 at scale 0.8 gives an inset of
		// 10 per side, leaving 80.
		double diffWidth = rect.width() * (1.0 - scale) / 2.0;
		double diffHeight = rect.height() * (1.0 - scale) / 2.0;
		RectF returnRect = new RectF(rect);
		returnRect.inset((float)diffWidth, (float)diffHeight);
		
		return returnRect;
	}
	
	public static RectF applyDensityToRectF(RectF rect, double density) {
		return new RectF(
				(float)(rect.left * density),
				(float)(rect.top * density),
				(float)(rect.right * density),
				(float)(rect.bottom * density));
	}
	
	public static Rect rectFToRect(RectF rectF) {
		return new Rect((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
	}
}
