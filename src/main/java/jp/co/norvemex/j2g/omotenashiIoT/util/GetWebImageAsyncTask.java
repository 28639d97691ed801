/*
 * Downloads the image at the first URL passed to execute on a background thread and decodes it
 * into a Bitmap, using this task's own options object. It keeps the decoded bitmap in a field as
 * well as returning it, and gives null when the request or decoding fails.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetWebImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

	private Bitmap image;
	BitmapFactory.Options options =  new BitmapFactory.Options();

	public GetWebImageAsyncTask(BitmapFactory.Options option) {
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {

		HttpURLConnection con;
		URL url;
		
		try {
			// Only the first argument is used; further URLs are ignored.
			url = new URL(params[0].toString());
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setInstanceFollowRedirects(false);
			con.setDoOutput(false);
			con.setDoInput(true);
			con.setUseCaches(true);		// キャッシュの使用
			con.connect();
			
			InputStream in = con.getInputStream();

			// decodeStream gives null for data it cannot decode; any exception above also ends in
			// a null result.
			image = BitmapFactory.decodeStream(in, null, options);
			
			return image;
			
		} catch (Exception e) {
		}
		
		return null;
	}
	
	// バックグラウンドで行われた処理の結果を受け取る
	protected Bitmap onPostExecute() {
		
		// Returns the bitmap stored by doInBackground, or null if it has not run or failed.
		try {
			return image;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
