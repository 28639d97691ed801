/*
 * Wraps one MediaStore image with a selection flag, its ID, its date taken, its content Uri and
 * its orientation. The Context-based constructor fills those fields by querying the external and
 * then the internal image store by ID. getThumbnailBitmap builds a density-scaled micro thumbnail
 * once and caches it. getPhotoBitmap decodes a screen-sized, rotated full image anew on every call
 * without caching it. The nested comparator orders instances newest first.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;

/**
 * コンテンツギャラリーに追加されるチェック用クラス
 */
public class CheckedImage {
	private static final String TAG = "CheckedImage" ;
	
	// 写真参照用フィールド
	private boolean mChecked = false; // 写真を選択したか
	private long mBitmapId; // サムネイルBMPのデータベースID

	private Bitmap mThumbnailBitmap = null;

	private long mDateTake = 0;

	private Uri mMediaUri = null;

	private int mOrientation;

	/**
	 * コンストラクタ
	 * @param checked チェック情報
	 * @param bitmapId BMPのデータベースID
	 * @param dateTaken DataBaseより取得した撮影日時
	 * @param mediaUri コンテンツギャラリー優位のメディアUri
	 * @param orientation 撮影時の向きに関する値
	 */
	public CheckedImage(
			boolean checked, 
			long bitmapId, 
			long dateTaken, 
			Uri mediaUri, 
			int orientation) {
			mChecked = checked;
			mBitmapId = bitmapId;
			mDateTake = dateTaken;
			mMediaUri = mediaUri;
			mOrientation = orientation;
	}

	/**
	 * The locals shadow the fields and are copied into them at the end. If both stores match the
	 * ID, the internal store's values win because they are read last; if neither matches, the date
	 * is 0, the Uri null and the orientation 0.
	 */
	public CheckedImage(Context context, long bitmapId){
		long mDateTake = 0;
		Uri mMediaUri = null;
		int mOrientation = 0;
		String whereStr = MediaStore.Images.ImageColumns._ID + "=?";
		String [] whereArg = { String.valueOf(bitmapId)};

		Uri allUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(
                allUri, // Uri
                null, // projection
                whereStr, // selection
                whereArg, // selectionArgs
                null); // sortOrder
		if(cursor.moveToFirst()){
			// 該当するサムネイルBMPのindex
			final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
			mDateTake = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN));
			mMediaUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			mOrientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
		}
		cursor.close();
		allUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		cursor = context.getContentResolver().query(
		        allUri, // Uri
		        null, // projection は、取得するカラム、全項目はnull
		        whereStr, // selection は、条件
		        whereArg, // selectionArgsはselectionに？（クエスチョン）を使った場合、その？に当てはめる文字列
		        null); // sortOrder は、結果セット取得後の並び替え条件
		if(cursor.moveToFirst()){
			// 該当するサムネイルBMPのindex
			final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
			mDateTake = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN));
			mMediaUri = ContentUris.withAppendedId(MediaStore.Images.Media.INTERNAL_CONTENT_URI, id);
			mOrientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
		}
		cursor.close();
		
		
		mChecked = false;
		mBitmapId = bitmapId;
		this.mDateTake = mDateTake;
		this.mMediaUri = mMediaUri;
		this.mOrientation = mOrientation;
	}
	
	/**
	 * Get Bitmap Uri
	 */
	public Uri getMediaUri() {
		return mMediaUri;
	}

	/**
	 * Set Bitmap Uri
	 * @param mediaUri
	 */
	public void setMediaUri(Uri mediaUri) {
		mMediaUri = mediaUri;
	}

	/**
	 * Get Bitmap take date
	 */
	public long getDateTake(){
		return mDateTake;
	}
	
	/**
	 * Set Bitmap take date
	 * @param takeDate
	 */
	public void setDateTake(long takeDate){
		mDateTake = takeDate;
	}
	
	/**
	 * Get Checked
	 */
	public boolean getChecked() {
		return mChecked;
	}

	/**
	 * Set Checked
	 */
	public void setChecked(boolean checked) {
		mChecked = checked;
	}

	/**
	 * Get Bitmap ID
	 */
	public long getBitmapId() {
		return mBitmapId;
	}

	/**
	 * Set Bitmap ID
	 */
	public void setBitmapId(long bitmapId) {
		mBitmapId = bitmapId;
	}

	
	/**
	 * サムネイルBMPを取得する。
	 * @return null or Bitmap
	 */
	public Bitmap getThumbnailBitmap(Context context) {
		// A null result is not cached, so a later call retries the thumbnail lookup.
		if(mThumbnailBitmap == null){
			float scale = context.getResources().getDisplayMetrics().density;
			final Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(
					context.getContentResolver(), 
					mBitmapId, 
					MediaStore.Images.Thumbnails.MICRO_KIND, 
					null);
			if(bmp != null){
				// The micro thumbnail is scaled by screen density, e.g. a 96px thumbnail at
				// density 3.0 becomes 288px, and the unscaled original is recycled right after
				// (at density 1.0 the scaled bitmap is the original, which is kept).
				mThumbnailBitmap = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()*scale), (int)(bmp.getHeight()*scale), false);
				if (mThumbnailBitmap != bmp) bmp.recycle();
			}else{
				mThumbnailBitmap = null;
			}
		}
		return mThumbnailBitmap;
	}
	
	/**
	 * PagerAdapterの動的生成用に継承される写真Bitmap取得メソッド
	 * @return Bitmap Bitmapインスタンス
	 */
    public Bitmap getPhotoBitmap(Context context){
        //表示サイズに合わせたcmapが欲しい
		WindowManager windowManager = (WindowManager)  
				context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics(); 
        disp.getMetrics(dm);

        ContentResolver cr = context.getContentResolver();
        InputStream is;

        Bitmap mBitmap = null;
        try { 
            //全体のデータ用
            BitmapFactory.Options opt=new BitmapFactory.Options(); 
            // The first pass only reads the image dimensions; the stream must then be reopened
            // because it has been consumed.
            opt.inJustDecodeBounds=true; 
            is=cr.openInputStream(mMediaUri); 
            BitmapFactory.decodeStream(is, null, opt); 
            is.close();

            //画面サイズに対してのオプションを追加。
            int wScale=opt.outWidth/dm.widthPixels; 
            int hScale=opt.outHeight/dm.heightPixels; 
            int scale=Math.max(wScale, hScale); 
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;  
            opt.inSampleSize = scale; 
            opt.inJustDecodeBounds=false; 
            opt.inPurgeable=true;  

            //ビットマップの生成
            is=cr.openInputStream(mMediaUri); 
            mBitmap=BitmapFactory.decodeStream(is, null, opt); 
            is.close();

            //向きの変更
            if(mOrientation != 0 && mBitmap != null){
                Matrix mtx = new Matrix();
                //回転用の行列を生成
                mtx.postRotate(mOrientation);
                // The stored orientation is applied in degrees. If this rotation runs out of
                // memory, the catch below leaves the unrotated decoded bitmap as the result.
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), mtx, false);
            }

        } catch (OutOfMemoryError e) { 
            Log.d(TAG, e.getLocalizedMessage());
        } catch (FileNotFoundException e) { 
            Log.d(TAG, e.getLocalizedMessage());
        } catch (IOException e) { 
            Log.d(TAG, e.getLocalizedMessage());
        } 
        // Returns null when the decode itself fails or throws; errors are only logged.
        return mBitmap;
    }

	/**
	 * コンテンツチェック情報を投稿日時の降順でソートするためのComparator
	 */
	public static class CheckedImageDateTakeComparator implements Comparator{
		/**
		 * Returns 1 when lhs is older, so sorting puts the most recent date first; elements must
		 * be CheckedImage or the cast fails.
		 */
		@Override
		public int compare(Object lhs, Object rhs) {
			long a = ((CheckedImage)lhs).getDateTake();
			long b = ((CheckedImage)rhs).getDateTake();
			if(a < b){
				return 1;
			}else if(a > b){
				return -1;
			}else{
				return 0;
			}
		}
	}
}
