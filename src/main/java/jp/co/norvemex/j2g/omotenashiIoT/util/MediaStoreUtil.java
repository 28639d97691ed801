/*
 * Queries the device's external MediaStore images for photos that carry a location and turns them
 * into map data. The first getMapImageDataList narrows by optional map bounds and optional day,
 * keeps one entry per rounded position, and draws each entry's framed 66-pixel thumbnail through
 * createMapThumbnail. The second overload finds photos at one exact point for a "yyyy-MM-dd" day
 * and returns up to photoNum URIs with their orientation; getMediaStoreImage then decodes such a
 * URI, downsampled toward the screen size and rotated. All methods are static and share no state.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * MediaStoreに対する共通処理を実装したクラスです<BR>
 * <P>
 * ＜使い方＞<BR>
 * staticメソッドを他のクラスから呼び出して利用します<BR>
 */
public class MediaStoreUtil {

	/**
	 * マップに表示するデバイス画像用のデータを保持するためのデータクラスです<BR>
	 */
	public static class DeviceImageMapData {

		/**
		 * 緯度です<BR>
		 */
		public double latitude;

		/**
		 * 経度です<BR>
		 */
		public double longitude;

		/**
		 * マップ上に表示するサムネイルです<BR>
		 */
		public Bitmap thumbnail;

	}

	/**
	 * デバイス画像用のデータを保持するためのデータクラスです<BR>
	 */
	public static class DeviceImageData {

		/**
		 * 画像URIです<BR>
		 */
		public Uri uri;

		/**
		 * 画像回転角度です<BR>
		 */
		public int orientation;

	}

	/**
	 * マップ表示用のサムネイル画像を取得します<BR>
	 * @param targetDate 取得したい日(Nullの場合すべての画像)<BR>
	 * @param contentResolver MediaStoreを取得するためのContentResolver<BR>
	 * @param latlngBounds 取得対象にしたいエリア<BR>
	 * @return 位置ごとの画像サムネイル画像データです<BR>
	 * 同じ位置の画像は先頭のものを1件のデータとして入れます<BR>
	 */
	public static List<DeviceImageMapData> getMapImageDataList(
			ContentResolver contentResolver,
			Calendar targetDate,
			LatLngBounds latlngBounds) {

		// 戻り値を作成
		List<DeviceImageMapData> retData = new ArrayList<>();


		// When targetDate is null this stays 0, but the date clause below is then skipped too, so
		// 0 never reaches the filter; otherwise the day window is targetMSec up to targetMSec +
		// 86,400,000 ms, end excluded.
		long targetMSec = 0;
		if (targetDate != null) {
			targetMSec = targetDate.getTimeInMillis();
		}

		// 位置情報を持つ画像を検索
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Images.Media.LATITUDE + " is not null");
		where.append(" AND " + MediaStore.Images.Media.LONGITUDE + " is not null");

		// 必要な場合は位置情報でデータを絞り込む
		if (latlngBounds != null) {

			// 始点と終点の位置を定義する
			double minLatitude = Math.min(latlngBounds.northeast.latitude, latlngBounds.southwest.latitude);
			// Taking min and max makes the corner order of the bounds irrelevant; the strict > and
			// < below leave out photos lying exactly on an edge.
			double minLongitude = Math.min(latlngBounds.northeast.longitude, latlngBounds.southwest.longitude);
			double maxLatitude = Math.max(latlngBounds.northeast.latitude, latlngBounds.southwest.latitude);
			double maxLongitude = Math.max(latlngBounds.northeast.longitude, latlngBounds.southwest.longitude);

			where.append(" AND " + MediaStore.Images.Media.LATITUDE + " > " + Double.toString(minLatitude));
			where.append(" AND " + MediaStore.Images.Media.LATITUDE + " < " + Double.toString(maxLatitude));
			where.append(" AND " + MediaStore.Images.Media.LONGITUDE + " > " + Double.toString(minLongitude));
			where.append(" AND " + MediaStore.Images.Media.LONGITUDE + " < " + Double.toString(maxLongitude));

		}

		// 必要な場合は時間で絞り込む
		if (targetDate != null) {
			where.append(" AND " + MediaStore.Images.Media.DATE_TAKEN + " >= " + Long.toString(targetMSec));
			where.append(" AND " + MediaStore.Images.Media.DATE_TAKEN + " < " + Long.toString(targetMSec + (24L * 60L * 60L * 1000L)));
		}

		// Newest first, so the first photo kept for each position is the most recently taken one.
		String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " desc";

		// A null projection returns all columns, which the column lookups below depend on.
		Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  null, where.toString(), null, sortOrder);

		// Positions already given a marker; LatLng compares by value, so two photos with equal
		// rounded coordinates collide here.
		HashSet<LatLng> checkPhoto = new HashSet<> ();

		if (cursor != null) {

			cursor.moveToFirst();

			// False for an empty result, in which case the loop is skipped and an empty list is
			// returned.
			boolean hasRow = cursor.moveToFirst();

			int mediaIdIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);

			int latitudeIndex = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
			int longitudeIndex = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);

			int orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

			while(hasRow) {

				// mediaIDを取得する
				long mediaId = cursor.getLong(mediaIdIndex);

				double latitude = cursor.getDouble(latitudeIndex);
				double longitude = cursor.getDouble(longitudeIndex);

				int orientation = cursor.getInt(orientationIndex);

				// The rounded values are both the duplicate key and the marker position, so photos
				// that round to the same point share a single marker.
				double roundLatitude = LatLngUtil.roundLatLng(latitude);
				double roundLongitude= LatLngUtil.roundLatLng(longitude);

				LatLng latlng = new LatLng(roundLatitude, roundLongitude);

				// すでに含まれていたら処理をスルーする
				if (!checkPhoto.contains(latlng)) {

					// Recorded before the thumbnail is fetched, so if that thumbnail is null the
					// position gets no marker and older photos at the same spot are skipped.
					checkPhoto.add(latlng);

					// A MICRO_KIND thumbnail is requested by media ID; null means none could be
					// produced.
					Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, null);

					if (bmp != null) {

						DeviceImageMapData data = new DeviceImageMapData();

						data.latitude = roundLatitude;
						data.longitude = roundLongitude;
						data.thumbnail = createMapThumbnail(bmp, orientation);

						retData.add(data);

					}

				}

				// 次のカーソルに移動する
				hasRow = cursor.moveToNext();

			}

			// Reached only when the query returned a cursor.
			cursor.close();

		}

		// 終了する
		return retData;

	}

	/**
	 * マップ上に表示するサムネイルデータを加工して渡すメソッド
	 * @param srcBmp ソースとなるビットマップデータ
	 * @param orientation 回転角度
	 * @return フチを付けたサムネイル画像
	 */
	protected static Bitmap createMapThumbnail(Bitmap srcBmp, int orientation) {

		// サムネイルのサイズとフチの幅
		int mainsize = 66;
		// Result layout on the 66×66 bitmap: rows and columns 0–3 from each edge are white, index
		// 4 from each edge gets the fixed colour value, leaving a 56×56 picture inside (66 − 2×5).
		int bodersize = 5;
		int topborder = 4;

		// マトリックスを作成
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);

		// Scaling to a square before rotating keeps the size at 66×66 for quarter-turn
		// orientations such as 90 or 270.
		Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(srcBmp, mainsize, mainsize, false);

		Bitmap editableBitmap;

		if (orientation != 0) {

			Bitmap rotBitmap = Bitmap.createBitmap(thumbnailBitmap, 0, 0, mainsize, mainsize, matrix, false);

			// The copy is made mutable because setPixel below only works on a mutable bitmap.
			editableBitmap = rotBitmap.copy(rotBitmap.getConfig(), true);

		} else {

			editableBitmap = thumbnailBitmap.copy(thumbnailBitmap.getConfig(), true);

		}

		// フチを付ける
		for (int y = 0; y < editableBitmap.getHeight(); y++) {
			// Bounds come from the edited bitmap itself, so the frame follows its actual size.
			for (int x = 0; x < editableBitmap.getWidth(); x++) {

				// White is tested first, so the outer 4 pixels win over the coloured ring; the
				// ring only hits pixels 4 from an edge, since 0–3 were already taken.
				if (y < topborder || y >= editableBitmap.getHeight() - topborder) {

					editableBitmap.setPixel(x, y, Color.WHITE);

				} else if (x < topborder || x >= editableBitmap.getWidth() - topborder) {

					editableBitmap.setPixel(x, y, Color.WHITE);

				} else if (y < bodersize || y >= editableBitmap.getHeight() - bodersize) {

					editableBitmap.setPixel(x, y, 10000536);

				} else if (x < bodersize || x >= editableBitmap.getWidth() - bodersize) {

					editableBitmap.setPixel(x, y, 10000536);

				}
			}
		}

		return editableBitmap;
	}

	/**
	 * マップ表示用の画像サムネイルを取得します<BR>
	 * @param latitude 取得したい場所の緯度<BR>
	 * @param longitude 取得したい場所の経度<BR>
	 * @param targetDate 取得したい日付<BR>
	 * @param photoNum 取得してほしい写真の枚数<BR>
	 * @param contentResolver MediaStoreが取得可能なContentResolver<BR>
	 * @return 画像リストが格納されたリスト<BR>
	 */
	public static List<DeviceImageData> getMapImageDataList(
			ContentResolver contentResolver,
			double latitude, double longitude, String targetDate, int photoNum) {

		// 戻り値を作成
		List <DeviceImageData> retData = new ArrayList<>();

		// 日付を変換
		long targetMSec = 0;

		// 日付文字列をミリ秒に変換
		if (targetDate != null) {

			// Parses with the default time zone, so the day starts at local midnight.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

			try {
				Date d = df.parse(targetDate);
				targetMSec = d.getTime();
			} catch (ParseException e) {
				// On a parse failure targetMSec stays 0, so the date filter is skipped and photos
				// from every date match.
				LogEx.d(e.getMessage());
			}

		}

		// A half-open box of ±0.0000005 degrees around the point; for latitude 35.0 this matches
		// 34.9999995 up to, but not including, 35.0000005.
		StringBuilder where = new StringBuilder();

		// 指定位置の周辺で絞り込む
		where.append(MediaStore.Images.Media.LATITUDE + " >= " + Double.toString(latitude - 0.0000005D));
		where.append(" AND " + MediaStore.Images.Media.LATITUDE + " < " + Double.toString(latitude + 0.0000005D));
		where.append(" AND " + MediaStore.Images.Media.LONGITUDE + " >= " + Double.toString(longitude - 0.0000005D));
		where.append(" AND " + MediaStore.Images.Media.LONGITUDE + " < " + Double.toString(longitude + 0.0000005D));

		// 必要な場合は時間で絞り込む
		if (targetMSec != 0) {

			where.append(" AND " + MediaStore.Images.Media.DATE_TAKEN + " >= " + Long.toString(targetMSec));
			where.append(" AND " + MediaStore.Images.Media.DATE_TAKEN + " < " + Long.toString(targetMSec + (24L * 60L * 60L * 1000L)));

		}

		// Newest first, so the photoNum limit keeps the most recent photos.
		String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " desc";

		Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  null, where.toString(), null, sortOrder);

		if (cursor != null) {

			cursor.moveToFirst();

			int photocount = 0;

			boolean hasRow = cursor.moveToFirst();

			int mediaIdIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

			while(hasRow) {

				// mediaIDを取得する
				long mediaId = cursor.getLong(mediaIdIndex);

				int orientation = cursor.getInt(orientationIndex);

				// The content URI is built from _ID and is what getMediaStoreImage later opens.
				Uri bmpUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);

				DeviceImageData data = new DeviceImageData();

				data.orientation = orientation;
				data.uri = bmpUri;

				retData.add(data);

				// photocountを加算
				photocount++;

				// 画像の数が取得したい最大数を上回った場合、処理を抜ける
				if (photocount >= photoNum) {
					// The check follows the add, so at most photoNum items are returned; a
					// photoNum of 0 or less still yields one item when any row matches.
					break;
				}

				// 次のカーソルに移動する
				hasRow = cursor.moveToNext();

			}

			// Also reached after the break above.
			cursor.close();

		}

		return retData;

	}

	/**
	 * 指定されたMediaStoreIDから画像を取得<BR>
	 * @param contentResolver 接続する ContentResolver<BR>
	 * @param windowManager スクリーンの縮小率を取得するための windowManager<BR>
	 * @param bmpUri 画像を取得する対象のファイルURI<BR>
	 * @param orientation 回転角度<BR>
	 * @return 縮小した Bitmap<BR>
	 */
	public static Bitmap getMediaStoreImage(
			ContentResolver contentResolver, WindowManager windowManager, Uri bmpUri, int orientation) {

		// Bitmap 宣言
		Bitmap bmp = null;

		// ディスプレイのサイズを取得します
		Display disp = windowManager.getDefaultDisplay();

		// サイズの対応で利用する画像の整理を行う
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Screen pixel sizes drive the downsampling factor below.
		disp.getMetrics(displayMetrics);

		try {

			// 画像のサイズの取得のみで、画像のロードは行わない
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass: only outWidth and outHeight are filled, and no pixel memory is
			// allocated.
			options.inJustDecodeBounds = true;

			// イメージの取得
			InputStream is = contentResolver.openInputStream(bmpUri);
			// Bitmap のロードは行わず、サイズの読み込みのみ
			BitmapFactory.decodeStream(is, null, options);
			// InputStream を閉じる
			is.close();

			// 出力サイズとディスプレイのサイズが網羅されるサイズを取得します
			int scaleW = options.outWidth / displayMetrics.widthPixels;
			// Integer division, e.g. a 4000×3000 image on a 1080×1920 screen gives scaleW 3 and
			// scaleH 1, so scale is 3; an image smaller than the screen gives 0, which the decoder
			// treats as 1 (full size).
			int scaleH = options.outHeight / displayMetrics.heightPixels;

			int scale = Math.max(scaleW, scaleH);

			// RGB_565 uses 2 bytes per pixel and has no alpha, halving memory against ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			// サイズを調整して読み込み
			options.inSampleSize = scale;
			// Second pass decodes pixels, which needs the freshly opened stream below because the
			// first one was already read.
			options.inJustDecodeBounds = false;
			// リサイクル可能な状態に変更
			options.inPurgeable = true;

			is = contentResolver.openInputStream(bmpUri);
			bmp = BitmapFactory.decodeStream(is, null, options);
			is.close();

			// 回転角度が0以外だったら回転を行う
			if (orientation != 0 && bmp != null) {

				// マトリクス作成
				Matrix matrix = new Matrix();

				matrix.postRotate(orientation);

				// The rotated copy replaces bmp; if it fails with OutOfMemoryError, the unrotated
				// decode is returned instead.
				Bitmap rotBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);

				bmp = rotBitmap;

			}

		} catch (OutOfMemoryError e) {
			// Errors are only logged, so the caller gets whatever bmp held at that point, often
			// null.
			LogEx.d(e.getLocalizedMessage());
		} catch (FileNotFoundException e) {
			LogEx.d(e.getLocalizedMessage());
		} catch (IOException e) {
			LogEx.d(e.getLocalizedMessage());
		}

		// Null when the URI can't be opened or decoded.
		return bmp;

	}

}
