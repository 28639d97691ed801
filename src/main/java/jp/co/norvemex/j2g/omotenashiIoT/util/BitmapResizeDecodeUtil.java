/*
 * Decodes a downscaled bitmap from a file path or a resource in two passes: the first reads only
 * the image bounds, getResizeThumbnailOption turns them into a power-of-two sample size and an
 * RGB_565 config, and the second decodes the pixels with those options.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapResizeDecodeUtil {

  public static Bitmap getResizeThumbnailImageFromFile(String path, Point compareSize) {
    Bitmap resizeThumbnailImage = null;
    try {
      BitmapFactory.Options option = new BitmapFactory.Options();
      //Bitmap画像を取得する（ヘッダ情報のみ）※まだメモリは消費しない
      option.inJustDecodeBounds = true;
      // The bounds pass reads from this stream, so a fresh stream is opened for the pixel pass.
      FileInputStream boundsStream = new FileInputStream(path);
      try {
        BitmapFactory.decodeStream(boundsStream, null, option);
      } finally {
        closeQuietly(boundsStream);
      }

      //画像サイズの再設定
      option = BitmapResizeDecodeUtil.getResizeThumbnailOption(option, compareSize);

      //Bitmap画像を取得(option.inJustDecodeBounds = false としたので実際のBitmapデータ）
      FileInputStream imageStream = new FileInputStream(path);
      try {
        resizeThumbnailImage = BitmapFactory.decodeStream(imageStream, null, option);
      } finally {
        closeQuietly(imageStream);
      }
    } catch (FileNotFoundException e) {
      // A missing file is only logged, and the method then returns null.
      e.printStackTrace();
    }
    return resizeThumbnailImage;
  }
  
  public static Bitmap getResizeThumbnailImageFromResource(Resources res, int resId, Point compareSize) {
    Bitmap resizeThumbnailImage = null;
    BitmapFactory.Options option = new BitmapFactory.Options();
    //Bitmap画像を取得する（ヘッダ情報のみ）※まだメモリは消費しない
    option.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(res, resId, option);

    //画像サイズの再設定
    option = BitmapResizeDecodeUtil.getResizeThumbnailOption(option, compareSize);

    //Bitmap画像を取得(option.inJustDecodeBounds = false としたので実際のBitmapデータ）
    resizeThumbnailImage = BitmapFactory.decodeResource(res, resId, option);
    return resizeThumbnailImage;
  }

  private static void closeQuietly(FileInputStream stream) {
    try {
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Only the width is compared; disp.x is a divisor, so it must be positive whenever the image is
   * wider.
   */
  private static BitmapFactory.Options getResizeThumbnailOption(BitmapFactory.Options option, Point disp) {
    if (option.outWidth > disp.x) {
      int div = option.outWidth / disp.x;
      // Leaves inSampleSize at the largest power of two not above div: outWidth 1000 and disp.x
      // 300 give div 3, so only i = 2 is set and the image decodes at half size; with div 1 the
      // loop never runs.
      for (int i = 2; i <= div; i*=2) {
        option.inSampleSize = i;
      }
    }
    // RGB_565 uses two bytes per pixel and has no alpha.
    option.inPreferredConfig = Bitmap.Config.RGB_565;

    option.inJustDecodeBounds = false;
    return option;
  }

}
