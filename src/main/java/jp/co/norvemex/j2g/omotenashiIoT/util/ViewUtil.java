/*
 * Builds small bitmaps: centre-cropped 64x64 thumbnails from image files, and bitmaps rendered
 * from drawable resources.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class ViewUtil {
	/**
	 * サムネイル画像を作成します。
	 */
	public static Bitmap createThumbnailImage(String absoluteFilePath) {
		// 画像ビューのサイズ
		int viewWidth = 94;
		int viewHeight = 94;

		// サイズ取得のみを行うオプションを設定
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the image bounds, so no pixels are loaded.
		options.inJustDecodeBounds = true;

		// 画像の短辺のピクセル数を取得する。
		BitmapFactory.decodeFile(absoluteFilePath, options);
		int scaleW = options.outWidth / viewWidth;
		int scaleH = options.outHeight / viewHeight;
		// The sample size is the smaller of the two whole ratios to 94; e.g. 4000x3000 gives
		// min(42, 31) = 31. Images under 94 px on a side give 0, which the decoder treats as 1.
		int scale = Math.min(scaleW, scaleH);

		// 画像を読み込む
		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;

		// Bitmap画像の作成
		Bitmap image = BitmapFactory.decodeFile(absoluteFilePath, options);
		// A file that cannot be decoded yields null.
		if (image != null) {
			image = createThumbnailClipImage(image);
		}
		return image;
	}

	protected static Bitmap createThumbnailClipImage(Bitmap srcBmp) {
		// 切り取り範囲の決定
		int height = srcBmp.getHeight();
		int imageOffsetX = 0;
		int imageOffsetY = 0;
		int imageSize = 0;
		// Cuts the largest centred square, e.g. 1000x600 gives offset x 200 and size 600, then
		// scales it to 64x64 with filtering.
		if (srcBmp.getHeight() > srcBmp.getWidth()) {
			imageOffsetY = (srcBmp.getHeight() - srcBmp.getWidth()) / 2;
			imageSize = srcBmp.getWidth();
		} else {
			imageSize = srcBmp.getHeight();
			imageOffsetX = (srcBmp.getWidth() - srcBmp.getHeight()) / 2;
		}
		Bitmap cropedBmp = Bitmap.createBitmap(srcBmp, imageOffsetX, imageOffsetY, imageSize, imageSize);
		Bitmap scaledBmp =  Bitmap.createScaledBitmap(cropedBmp, 64, 64, true);

		return scaledBmp;
	}

	/**
	 * 図形描画用bitmapを生成します。
	 *
	 * @param res
	 *            リソース
	 * @param drawbleId
	 *            XMLのリソースID
	 */
	public static Bitmap createBitmapFromShape(Resources res, int drawbleId) {
		Drawable drawable = res.getDrawable(drawbleId);
		// The drawable must report positive intrinsic sizes; a shape without a declared size
		// reports -1, and createBitmap then throws.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		return bitmap;
	}
}
