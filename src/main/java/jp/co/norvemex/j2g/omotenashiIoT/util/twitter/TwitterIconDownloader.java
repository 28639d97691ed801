/*
 * Loads Twitter profile icons into list cells and keeps every successfully decoded bitmap in a
 * static map keyed by URL that all instances share. A cache hit is shown at once. A miss is
 * fetched in the background by getBitmap, then stored and shown on the UI thread only if the cell
 * still displays that URL. clearCache empties the shared map.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.twitter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.R;

public class TwitterIconDownloader {

    /** アイコン画像のキャッシュ */
    public static HashMap<String, Bitmap>  bitmapHash = new HashMap<String, Bitmap>();
    
    /**
     * Twitterのアイコン画像をダウンロードします
     * @param convertView 呼び出し元のConvertView
     * @param url 対象アイコン画像のURL
     */
    @SuppressLint("NewApi")
    public void downloadTwitterIcon(final View convertView, final String url) {
        final ImageView imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
        // The icon is cleared first so a recycled cell does not show the previous tweet's picture
        // while the new one loads.
        imageViewIcon.setImageBitmap(null);
        // キャッシュに存在するなら再取得はしない
        if (bitmapHash.keySet().contains(url)) {
            imageViewIcon.setImageBitmap(bitmapHash.get(url));
        }
        else {
            AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    return getBitmap(url);
                }
                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    
                    // A failed download is not cached, so the next request for the same URL tries
                    // again.
                    if (result != null) {
                        // キャッシュへの格納
                        bitmapHash.put(url, result);

                        // 見えているなら画像を設定
                        // convertViewがリサイクルされ、現在の選択項目外の可能性もあるので、画面に見えている画像URLを取得して一致するかどうかをチェック
                        TextView textViewHiddenImageURL = (TextView) convertView.findViewById(R.id.textViewHiddenImageURL);
                        if (textViewHiddenImageURL.getText().toString().equals(url)) {
                            imageViewIcon.setImageBitmap(result);
                        }
                    }
                }
            };
            //  Sdk_int＝１１以上であれば並列実行し、未満であれば直列実行する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
            }
            else {
                task.execute((Void)null);
            }
        }
    }
    
    /**
     * 指定の URL から Bitmap クラスを取得します。<br>
     * @param url 画像のURL
     * @return Bitmap クラス。取得できなかった場合はnull。
     */
    protected Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        // Any exception, such as a malformed URL or a network error, is swallowed and yields null;
        // decodeStream also returns null when the data cannot be decoded as an image.
        try {
            URL bitmapImgUrl = new URL(url);
            // Web 上の画像を読み込む。
            BufferedInputStream bufbmp = new BufferedInputStream(
                (InputStream)bitmapImgUrl.getContent()
            );
            bitmap = BitmapFactory.decodeStream(bufbmp);
            bufbmp.close();
        } catch (Exception e) {
        }
        return bitmap;
    }

    public static void clearCache()
    {
        // Nothing in this class removes single entries, so this is how the cached bitmaps are
        // released.
        bitmapHash.clear();
    }
}
