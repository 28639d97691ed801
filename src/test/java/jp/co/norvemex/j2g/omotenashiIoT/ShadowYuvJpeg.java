/*
 * Replaces YuvImage.compressToJpeg under Robolectric by decoding the requested rectangle of an
 * NV21 buffer into opaque ARGB pixels in plain Java. The pixels go into an ARGB_8888 Bitmap, and
 * that Bitmap's own JPEG compression writes the stream and gives the result. Images in any format
 * other than NV21 return false and write nothing.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * YuvImage's JPEG encoder is native code that Robolectric does not carry, so compressToJpeg wrote
 * nothing. Here an NV21 image (the camera's preview format) is turned into colours and written as
 * JPEG, as Android does.
 */
@Implements(YuvImage.class)
public class ShadowYuvJpeg {
    /**
     * The YuvImage being shadowed; every call reads its format, buffer, width and height.
     */
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (image.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] data = image.getYuvData();
        int width = image.getWidth();
        int height = image.getHeight();
        // One int per pixel of the rectangle, row by row, so a 4x2 rectangle gives 8 entries
        // whatever its offset in the image.
        int[] colors = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                // NV21 puts width*height luma bytes first, one per pixel; the byte is read
                // unsigned and lowered by 16 before scaling.
                int luma = (data[y * width + x] & 0xff) - 16;
                // Chroma follows the luma plane with one interleaved V,U pair per 2x2 block, so
                // odd x and odd y share their neighbour's pair: for width 4 and height 2, pixel
                // (3,1) gives 8 + 0*4 + 2 = 10, reading V at index 10 and U at index 11.
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                int r = clamp(1.164 * luma + 1.596 * v);
                int g = clamp(1.164 * luma - 0.813 * v - 0.391 * u);
                int b = clamp(1.164 * luma + 2.018 * u);
                // Alpha is always 0xff; the index is taken relative to the rectangle's top-left
                // corner, so a rectangle that does not start at 0,0 still fills the array from
                // index 0.
                colors[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Limits a channel to 0..255 before the cast; white luma 255 gives 1.164*239 = 278.2, which
     * becomes 255, and negative sums become 0.
     */
    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
