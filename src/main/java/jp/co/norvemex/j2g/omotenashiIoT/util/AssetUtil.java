/*
 * Reads a whole asset file into a String by copying 1 KB chunks into an in-memory buffer and
 * decoding the bytes as UTF-8. Both streams are closed in finally with close errors ignored, while
 * open and read errors propagate to the caller.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AssetUtil {

	public AssetUtil() {
	}
	
	public static String readAssetFile(Context context, String assetPath) throws Exception {
		AssetManager as = context.getResources().getAssets();
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		
		try {
			is = as.open(assetPath);
			bos = new ByteArrayOutputStream();
			int length = 0;
			byte buff[] = new byte[1024];
			while ( (length = is.read(buff)) > 0 ) {
				bos.write(buff, 0, length);
			}
			
			// The whole byte buffer is decoded at once, so a multi-byte character split across
			// chunks is still decoded correctly.
			return new String(bos.toByteArray(), "utf-8");
		} finally {
			if ( is != null ) {
				try { is.close();} catch (Exception ignore) {}
			}
			if ( bos != null ) {
				try { bos.close();} catch (Exception ignore) {}
			}
		}
	}
}
