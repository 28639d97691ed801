/*
 * Runs a camera augmented-reality screen. Nearby spots come from a local SQLite table and
 * photo-frame points from a JSON asset; both are filtered by a user-chosen range and handed to an
 * overlay view that draws tags over the live camera preview. A small map, either Google Maps or an
 * osmdroid fragment, follows the user's position and heading. Location updates and
 * magnetometer/accelerometer readings drive the flow: an accepted position change rebuilds the
 * spot SQL and reruns a background task that refills the shared spot list, and a heading change
 * re-aims the map. Capturing composes the preview, the tag overlay, an optional map image and an
 * optional logo into one saved bitmap. The spot list is shared between the background task and the
 * UI, and both synchronize on it.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.PopupChooser;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMFragment;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMSimpleLocationOverlay;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AssetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.CameraUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ContentsBaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.FileUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.PermissionAlertUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsListPopupData;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 *
 * AR画面のアクティビティ
 *
 */

public class ARActivity  extends ContentsBaseActivity
		implements SensorEventListener, LocationListener, LocationSource, GoogleMap.CancelableCallback {

	/* 定数 */
	private final float SPOT_REDRAW_DIRECTION = 1f;
	public static final int AR_ACTIVITY_REQUEST_CODE = 1801;

	/**
	 * Boolean intent extra. When true, onCreate sets mCallFormTimeLine. A finished capture then
	 * returns its media id and closes the screen, and the back-button action ID and log IDs
	 * change.
	 */
	public static final String AR_ACTIVITY_REQUEST_FORM_TIMELINE = "ArActitvityReqestFormTimeLine";

	/**
	 * Result extras key. Its value is the saved image's media id as a single decimal string, or
	 * "0" if saving failed.
	 */
	public static final String AR_ACTIVITY_RESULT_IMAGE_MEDIA_ID_LIST = "ArActivityResultImageMediaIdList";

	/**
	 * DEFAULT shows the map and live tags. PHOTOFRAME hides the map, shows the logo, and makes
	 * onSensorChanged and onLocationChanged return early, so the view stays still.
	 */
	public enum DisplayMode {
		DEFAULT,
		PHOTOFRAME
	};

	/**
	 * Runs the SQL built by spotSearchSql off the UI thread and rebuilds mSpotList in place. It
	 * then pushes the list to the tag view and the map on the UI thread. Several instances can be
	 * started: on a position change, a range or number change, or a search. Each one clears and
	 * refills the same list under its lock, so the last to finish wins.
	 */
	protected class GetARDataAsyncTask extends AsyncTask<String, Void, Void> {
		public GetARDataAsyncTask() {
			super();
		}

		@Override
		protected Void doInBackground(String... sql) {
			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
			// The cursor is read by column position: 0 itemid, 1 title, 2 detail, 3 distcos, 4
			// latitude, 5 longitude, 6 category1, 7 category2. This order must match the SELECT in
			// spotSearchSql.
			Cursor cr = db.rawQuery(sql[0], null);

			boolean isRecordExists = cr.moveToFirst();
			AugmentedRealityData pinData;

			/* スポット情報を mSpotList に追加 */
			synchronized(mSpotList){
				// Clearing and refilling happen under the same lock that mapShowAroundIcons takes,
				// so the map never iterates a half-built list.
				mSpotList.clear();
				while(isRecordExists) {
					pinData = new AugmentedRealityData();
					// Turns the cosine of the angular separation back into meters. acos gives the
					// central angle in radians, which is multiplied by the Earth radius of 6371 km
					// and then by 1000. For example, 0.99999999 gives an angle of about 1.414e-4
					// rad, about 0.901 km, so 901 m. If rounding pushes the cosine above 1, acos
					// yields NaN and Math.round turns it into 0.
					int distance = (int) Math.round((6371*(Math.acos(cr.getDouble(3))))*1000+0.1f);

					// 範囲外になったら終了
					if(mArRange < distance) {
						// Rows arrive sorted by distcos descending, which means nearest first.
						// Once one row is beyond mArRange, every later row is farther too, so the
						// loop stops instead of skipping.
						break;
					}
					pinData.itemId = cr.getString(0);
					String allTitle = cr.getString(1);
					// Keeps only the text before the first newline. A title without a newline is
					// kept whole.
					allTitle = allTitle.split("\n")[0];		// 改行以降削除
					pinData.title = allTitle;
					pinData.detail = cr.getString(2);
					pinData.distcos = distance;
					pinData.latitude = cr.getDouble(4);
					pinData.longitude = cr.getDouble(5);
					pinData.category1 = cr.getString(6);
					pinData.category2 = cr.getString(7);
					mSpotList.add(pinData);
					isRecordExists = cr.moveToNext();
				}
				// The cursor is closed on both exits: after the last row and after an early break
				// for range.
				cr.close();

				// フォトフレーム情報を追加
				initPhotoFrameArrayIfNeeded();
				// Photo-frame points are appended after the database spots. Each is tested against
				// its own distance threshold rather than mArRange, measured from mMyLocation as
				// read on this worker thread.
				for(PhotoFrameInfo item : mPhotoFrameArray) {
					// distanceBetween writes the distance in meters to results[0]. The extra slots
					// receive the bearings.
					float[] results = new float[3];
					Location.distanceBetween(mMyLocation.getLatitude(), mMyLocation.getLongitude(),
							item.latitude, item.longitude, results);
					// item.distance comes from the JSON "distance" field and is compared directly
					// with meters.
					if(results[0] > item.distance) {
						// 距離範囲外なので表示しない
						continue;
					}
					// 表示用の距離 (m)
					item.distcosDisp = (int)results[0];
					// リスト追加
					mSpotList.add(item);
				}

			}


			/* 描画中は待機する */
			while (mTagView.getIsDrawing()) {
				// Polls every 1 ms on the worker thread until the tag view reports that it has
				// finished drawing. This keeps onPostExecute from handing over the list in the
				// middle of a draw.
				try {
				    Thread.sleep(1);
				} catch (InterruptedException e) {
					// An interrupt is only printed, and polling continues.
					e.printStackTrace();
				}
			}

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread. The tag view gets the list first, then the map markers are
			// rebuilt from it.
			showARSpotData();
			mapShowAroundIcons();
		}
	}

	/**
	 * Builds one captured image in two stages. doCapture copies the tag overlay at once and then
	 * asks the camera preview for a frame. The callback composites preview, tags, an optional map
	 * and an optional logo onto a bitmap the size of the tag view, saves it, and re-enables the
	 * shot button. Its bitmaps are recycled during that callback, so each capture uses a new
	 * instance.
	 */
	class ARCaptureExecuter {
		private Bitmap previewBitmap;
		private Bitmap arTagBitmap;
		private Bitmap mapBitmap;


		public void doCapture(Bitmap bmp) {
			// May be null, in photo-frame mode or when the caller has no map image; the map step
			// is then skipped.
			mapBitmap = bmp;

			mTagView.setDrawingCacheEnabled(true);
			Bitmap	arTagSrcBitmap = mTagView.getDrawingCache();
			// The drawing cache belongs to the view and is released when caching is turned off on
			// the next line, so it is copied first.
			arTagBitmap = Bitmap.createBitmap(arTagSrcBitmap);
			mTagView.setDrawingCacheEnabled(false);

			mCameraPreview.setOnCaptureListener(new ARCameraPreView.ARCameraPreViewCaptureListener() {
				@Override
				public void ARCameraPreViewCaptureCallback(Bitmap bmp) {
					// Stays 0 when saving throws, and 0 is what the timeline caller then receives.
					long	baseMediaId		= 0;

					previewBitmap = bmp;

					// アスペクト比が画面と異なるため、中央切り出しをして AR タグを重ねる
					Bitmap	newBaseBitmap = Bitmap.createBitmap(
							arTagBitmap.getWidth(),
							arTagBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas		newCanvas = new Canvas(newBaseBitmap);
					// 切り出し部分の設定
					double scaledDestLeft   = Double.NaN;
					double scaledDestTop    = Double.NaN;
					double scaledDestWidth  = Double.NaN;
					double scaledDestHeight = Double.NaN;

					// カメラプレビューを貼り付け
					double previewAspectRate = (double) previewBitmap.getHeight() / previewBitmap.getWidth();
					double arTagAspectRate = (double) arTagBitmap.getHeight() / arTagBitmap.getWidth();
					// Scales the preview to cover the tag-view area and centers it, cropping the
					// overflow. Example: a 1280x720 preview (0.5625) on a 1080x1920 view (1.78)
					// takes the else branch. Height becomes 1920 and width 1920*1280/720 ≈ 3413,
					// so left ≈ (1080-3413)/2 ≈ -1167 and both sides are cut. A relatively taller
					// preview fills the width and is centered vertically instead.
					if (previewAspectRate > arTagAspectRate) {
						// 水平位置
						scaledDestLeft   = 0;
						scaledDestWidth  = arTagBitmap.getWidth();
						// 垂直位置
						scaledDestHeight = (arTagBitmap.getWidth() * (double) previewBitmap.getHeight()) / previewBitmap.getWidth();
						scaledDestTop    = (arTagBitmap.getHeight() - scaledDestHeight) / 2;
					} else {
						// 垂直位置
						scaledDestTop    = 0;
						scaledDestHeight = arTagBitmap.getHeight();
						// 水平位置
						scaledDestWidth  = (arTagBitmap.getHeight() * (double) previewBitmap.getWidth()) / previewBitmap.getHeight();
						scaledDestLeft   = (arTagBitmap.getWidth() - scaledDestWidth) / 2;
					}
					// A null source rectangle draws the whole preview. The destination edges are
					// truncated to int.
					newCanvas.drawBitmap(previewBitmap,
							null,
							new Rect(
									(int) scaledDestLeft,
									(int) scaledDestTop,
									(int) (scaledDestLeft + scaledDestWidth),
									(int) (scaledDestTop + scaledDestHeight)),
							null);
					// The preview is not used after this draw, so its memory is released right
					// away.
					previewBitmap.recycle();

					// カメラプレビューに AR タグを重ねる
					newCanvas.drawBitmap(arTagBitmap,
							null,
							new Rect(
									0,
									0,
									arTagBitmap.getWidth(),
									arTagBitmap.getHeight()),
							null);
					// The tag copy is spent after this. A later capture needs a new
					// ARCaptureExecuter and a fresh doCapture.
					arTagBitmap.recycle();
					// カメラプレビューに地図を重ねる
					if (mapBitmap != null) {
						// drawMap recycles mapBitmap itself, in both of its branches.
						drawMap(newCanvas, newBaseBitmap);

					}

					// The logo is drawn at the composite's top-left corner, sized to mLogoView's
					// current width and height. This assumes its drawable is a BitmapDrawable.
					if (getDisplayMode() == DisplayMode.PHOTOFRAME) {
						// ロゴ合成
						BitmapDrawable drawLogo = new BitmapDrawable(getResources(),
								((BitmapDrawable) mLogoView.getDrawable()).getBitmap());
						drawLogo.setBounds(0, 0, mLogoView.getWidth(), mLogoView.getHeight());
						drawLogo.draw(newCanvas);
					}

					// 保存
					try {
						// On IOException the trace is printed and baseMediaId stays 0. The bitmap
						// is still recycled and the button restored below.
						baseMediaId = FileUtil.saveBitmap(mContext, newBaseBitmap, null);
					} catch (IOException e) {
						e.printStackTrace();
					}

					newBaseBitmap.recycle();

					/* AR 実行中フラグを false にし、撮影ボタンを有効にする */
					mCapture = false;
					// Restored only once the save attempt is over. Clearing mCapture also lets
					// sensor and location updates through again.
					mShotButton.setEnabled(true);

					// Outside the timeline flow, the screen stays open for more shots.
					if(mCallFormTimeLine) {
						// タイムラインから呼ばれた場合は保存した画像の ID を返して終了する
						Intent data = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString(AR_ACTIVITY_RESULT_IMAGE_MEDIA_ID_LIST, String.valueOf(baseMediaId));
						data.putExtras(bundle);
						setResult(RESULT_OK, data);
						finish();
					}
				}
			});
			/* 撮影 */
			mCameraPreview.getCapture();
		}
		/**
		 * Uses the same API-level test that setupView uses to choose the clipped map layout, so
		 * the circular drawing matches what was shown on screen.
		 */
		private void drawMap(Canvas canvas, Bitmap tmpBitmap) {
			if (isMapMovable()) {
				drawMovableMap(canvas);
			} else {
				drawFixedMap(canvas, tmpBitmap);
			}
		}

		/**
		 * Crops the map image to a circle and draws it where the map view sits on screen. A filled
		 * circle is drawn first, then SRC_IN keeps map pixels only where the circle is. The radius
		 * is half the map width, so a 400 px wide image gives a circle centered at (200,200) with
		 * radius 200.
		 */
		private void drawMovableMap(Canvas canvas) {
		// 地図を円形に切り抜く
			FrameLayout	 view				= (FrameLayout) findViewById(R.id.ar_map_container_layout);
			Bitmap 		mapMaskBitmap		= Bitmap.createBitmap(mapBitmap.getWidth(), mapBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas 		tmpCanvas 			= new Canvas(mapMaskBitmap);
			Paint 		paint 				= new Paint(Paint.ANTI_ALIAS_FLAG);
			final int 	radius 				= mapBitmap.getWidth() / 2;

			tmpCanvas.drawCircle(radius, radius, radius, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			tmpCanvas.drawBitmap(mapBitmap, 0, 0, paint);
			paint.setXfermode(null);

		// 青い円を表示 (OSM の場合は表示しない)
			if (!mIsUsingOSM) {
				// The blue disc uses the container's own size and position. The masked map is then
				// drawn on top, inset by half the frame width, so the disc shows as a ring around
				// it.
				final int viewRadius = view.getWidth() / 2;
				paint.setColor(Color.BLUE);
				canvas.drawCircle((int) view.getX() + viewRadius, (int) view.getY() + viewRadius, viewRadius, paint);
			}

		// 枠の部分の設定
			final float density = mContext.getResources().getDisplayMetrics().density;
			// The frame is 5 dp, converted with the screen density and then through the app's view
			// scale.
			final int frameWidth = ViewScaleUtil.getInstance(mContext).getScaledValue(5f * density);
		// 地図マスク画像を表示
			canvas.drawBitmap(
					mapMaskBitmap,
					null,
					new Rect((int) view.getX() + (frameWidth / 2),
							(int) view.getY() + (frameWidth / 2),
							(int) view.getX() + (frameWidth / 2) + mapMaskBitmap.getWidth(),
							(int) view.getY() + (frameWidth / 2) + mapMaskBitmap.getHeight()),
					null);
			// Only the source map is recycled here. mapMaskBitmap is left to the garbage
			// collector.
			mapBitmap.recycle();
		}

		/**
		 * Draws the map image unscaled in the composite's bottom-left corner. The top edge is the
		 * composite height minus the map height.
		 */
		private void drawFixedMap(Canvas canvas, Bitmap tmpBitmap) {
			canvas.drawBitmap(mapBitmap,
					null,
					new Rect(
							0,
							tmpBitmap.getHeight() - mapBitmap.getHeight(),
							mapBitmap.getWidth(),
							tmpBitmap.getHeight()),
					null);
			mapBitmap.recycle();
		}
	}

	/**
	 * Holds one spot for the tag view and the map. distcos holds the distance in meters, rounded
	 * in doInBackground, and title holds only the first line of the database title.
	 */
	public static class AugmentedRealityData {
		public String itemId = "";
		public String title = "";
		public String detail = "";
		public int distcos = 0;
		public double latitude = 0;
		public double longitude = 0;
		public String category1 = "";
		public String category2 = "";
		public String getTitle() {return title;}
		public String getDetail() {return detail;}
	};

	/**
	 * A photo-frame point read from the JSON asset. Its title and detail are treated as
	 * string-resource names and resolved each time they are read, so they follow the device
	 * language.
	 */
	public static class PhotoFrameInfo extends AugmentedRealityData {
		public String balloonIndex;
		public double distance;			// 表示する距離範囲
		public int distcosDisp = 0;		// 表示用 自分の現在位置からの距離
		public String extendIndex;
		public String logoFile;
		public String logoSize;
		/**
		 * Used only to look up string resources.
		 */
		private Context mContext;
		public PhotoFrameInfo(Context context) {mContext = context;}


		@Override
		public String getTitle() {
			// リソースから国際化した文字列を取得
			return getLocalizedString(this.title);
		}
		@Override
		public String getDetail() {
			return getLocalizedString(this.detail);
		}

		/**
		 * getIdentifier returns 0 when no string resource has that name, and the raw text is then
		 * returned unchanged. For example, a name with no matching resource comes back as-is, and
		 * null becomes "".
		 */
		private String getLocalizedString(String name) {
			// リソースから国際化した文字列を取得
			if (name == null) {
				name = "";
			} else {
				int strId = mContext.getResources().getIdentifier(
						name,
						"string",
						mContext.getPackageName());
				if (strId != 0) {
					name = mContext.getResources().getString(strId);
				}
			}
			return name;
		}
	}

	public class DbSpotData {
		public String itemId;
		public String title;
		public String detail;
		public String photo1;
		public String icon;
		public LatLng latlng;
	};

	// =================================================
	//  スポットアイコン用アイテム(マップモード用)
	// =================================================
	private class MapIconInfo {
		/**
		 * Wraps a marker so that List.contains in isExistsIconList can find an entry by its
		 * marker.
		 */
		public Marker marker;
		public MapIconInfo(Marker m) {
			marker = m;
		}
		public MapIconInfo() {
		}
		/**
		 * Two entries are equal when their markers are equal. The argument is cast to MapIconInfo
		 * without a type check.
		 */
		@Override
		public boolean equals(Object o) {
			// リスト内の項目比較
			MapIconInfo other = (MapIconInfo)o;
			return this.marker.equals(other.marker);
		}
	}

	/* メンバ変数 */
	private Context mContext;
	private AppEnvironment  mEnv;
	private SensorManager mSensorManager;
	/**
	 * The last accepted location. It starts from LocationUtil and is replaced only by moves over 1
	 * m. Every spot search requires it to be non-null.
	 */
	private Location mMyLocation;
	private LocationManager mLocationManager;
	private ARCameraPreView mCameraPreview;
	private ARTagView mTagView;
	private ImageView mLogoView;
	private int mDefaultLogoWidth;				// XMLで定義済みの mLogoView の default width
	private int mDefaultLogoHeight;				// XMLで定義済みの mLogoView の default height
	private float[] mCustomLogoSize;			// カスタムロゴサイズ (未指定時は null)

	/**
	 * The latest raw magnetometer reading. An orientation is computed only after both this and
	 * mAccelerometer have arrived.
	 */
	private float[] mMagnetic;
	private float[] mAccelerometer;
	private boolean mCapture = false;					// AR 実行中フラグ ( true の時に撮影ボタンを無効にする)

	private Button  mFlipCameraButton;
	private boolean mIsCameraFront;						// 前面カメラ使用中フラグ
	private TintableImageButton mShotButton;
	/**
	 * Sliding windows of accelerometer samples, one per axis. SensorFilter keeps them at eight
	 * entries between events once nine have been collected.
	 */
	private ArrayList<Float> mSensorFilterX = new ArrayList<Float>();
	private ArrayList<Float> mSensorFilterY = new ArrayList<Float>();
	private ArrayList<Float> mSensorFilterZ = new ArrayList<Float>();
	/**
	 * The smoothed accelerometer vector passed to getRotationMatrix in place of the raw reading.
	 * It starts at zero and rises toward the real value over many samples.
	 */
	private float[] mSensorOptimize = new float[3];
	/**
	 * Heading in degrees, 0 to 360, as last used to aim the map. It changes only when a reading
	 * differs by 5 degrees or more.
	 */
	private float mMyOrientation;			// 自分の位置の向いている方向

	/**
	 * One popup is shared by the range and number choosers. mIsShowingRangeChosser and
	 * mIsShowingNumberChosser record which of the two it currently shows.
	 */
	private PopupChooser mChooser;

	/* AR 設定関連 */
	private TintableImageButton mArRangeButton;
	private Button mArNumberButton;
	private String[] choiceArrayARRangeName;
	/**
	 * Parallel to choiceArrayARRangeName. Preferences store the index into these arrays, not the
	 * value itself.
	 */
	private int[] choiceArrayARRangeValue;						// 範囲の中身(1000 m , 500 mなど)を格納する
	private String[] choiceArrayARNumberName;
	private int[] choiceArrayARNumberValue;
	private boolean mIsShowingRangeChosser = false;
	private boolean mIsShowingNumberChosser = false;
	private int mArRange;										// 有効な範囲
	private int mArNumber;										// 有効なスポット数
	/**
	 * Set by the Google map through activate and cleared by deactivate. Each accepted location is
	 * forwarded to it so the map's my-location dot moves.
	 */
	private LocationSource.OnLocationChangedListener mLocationChangedListener = null;

	// 前画面指定
	private boolean mCallFormTimeLine = false;					// タイムラインから起動されたか

	private ArrayList<AugmentedRealityData> mSpotList;			// AR カメラビュー用スポット情報リスト

	// MAP
	private SupportMapFragment mMapFragment;					// マップフラグメント

	/**
	 * Built by makeAdditionalWhereSql. Each fragment starts with " AND", and the whole string is
	 * appended verbatim after the distance condition.
	 */
	private String mAdditionalWhereSql = null;					// カテゴリレイヤー検索用WHERE句

	/**
	 * Created once, the first time updateMapCameraPosition runs on the OSM path.
	 */
	private OSMSimpleLocationOverlay mOSMMyLocationOverlay = null;
	private int prevTouchX = -1;
	private int prevTouchY = -1;
	/**
	 * True from an ACTION_DOWN on the map until ACTION_UP or a second pointer. Only while it is
	 * true do moves drag the map.
	 */
	private boolean isMovingMapView = false;

	private DisplayMode mDisplayMode = DisplayMode.DEFAULT;


	private GoogleMap mMap = null;

	private boolean	isMapCameraMove				= false;	/* カメラ移動中フラグ */

	/* マップモード スポットアイコン用リスト */
	protected List<MapIconInfo> mMapAroundIconsList = new ArrayList<MapIconInfo>();

	/**
	 * Null until initPhotoFrameArrayIfNeeded first runs; from then on it is a list, possibly
	 * empty.
	 */
	private ArrayList<PhotoFrameInfo> mPhotoFrameArray = null;


	/* onCreate 処理 ================================================================
		 前画面の判定、初回のみ操作説明ポップアップを表示
	================================================================ */
	@Override
	protected  void onCreate(Bundle savedInstanceState) {
		/* アクションIDの強制設定を解除 */
		isSuppressBackButtonPressedLog = false;

		/* コンテキスト取得 */
		mContext = this;

		/* 前画面設定 ( タイムラインから来ているか ) */
		mCallFormTimeLine = getIntent().getBooleanExtra(AR_ACTIVITY_REQUEST_FORM_TIMELINE, false);

		/* 親共通onCreate呼び出し */
		super.onCreate(savedInstanceState);

		// BitmapDescriptorFactoryを初期化する
		MapsInitializer.initialize(this);

		/* 説明ポップアップ表示 */
		if (getPrefs().getBoolean("keyDisplayArScreenGuidance",false) == false) {
			// The guidance dialog is shown only while the preference is false. The flag is saved
			// right after showing, so the dialog appears once even if it is dismissed without OK.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.ar_popup_message);
			// The OK button only dismisses the dialog.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
				}
			});

			AlertDialog ad = builder.create();
			ad.show();

			/* 説明を表示したことを保存 */
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putBoolean("keyDisplayArScreenGuidance",true);
			// commit writes synchronously, so the flag is stored before creation continues.
			editor.commit();
		}
	}


	/**
	 * Lets the click listener below close the AR settings popup.
	 */
	private void chooserhide() {
		mChooser.hide();
	}

	@Override
	protected	void	setupView(){
		// Builds the screen after the base setup. The order is: layout, camera preview and tag
		// overlay, AR settings, choice of map backend, buttons, sensors, category state, and
		// finally the first spot search. The search needs mEnv, mSpotList, mArRange and
		// mMyLocation, all of which are set earlier here.
		super.setupView();

		setContentView(R.layout.activity_ar);

		LinearLayout mapContainer = ((LinearLayout) findViewById(R.id.map_container));
		// API 18 and above get the clipped, draggable map layout; older versions get the fixed
		// one.
		if (isMapMovable()) {
			getLayoutInflater().inflate(R.layout.activity_ar_map_container_clip, mapContainer);
		} else {
			// 従来のMAPがクリップされない描画
			getLayoutInflater().inflate(R.layout.activity_ar_map_container, mapContainer);
		}


		/* AR 設定用ポップアップ */
		mChooser = new PopupChooser(this);

		final FrameLayout 	ar_container_layout = (FrameLayout) findViewById(R.id.ar_container_layout);
		// A tap on the AR area closes both the AR settings popup and the category list.
		ar_container_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// popup を隠す
			chooserhide();
			popupHideCategoryList();
			}
		});

		/* 環境変数設定 */
		mEnv = new AppEnvironment(this);

		/* スポット情報リスト作成 */
		mSpotList = new ArrayList<AugmentedRealityData>();

		/* 自分の位置を取得 */
		mMyLocation = LocationUtil.getCurrentLocation(this);

		/* カメラプレビュービューの生成 */
		mCameraPreview = new ARCameraPreView(this);
		// HINT: SurfaceView を動くものの下に表示させるための方法
		mCameraPreview.setZOrderOnTop(false);

		// The preview is added first. The tag view, added later to the same container, draws above
		// it.
		ar_container_layout.addView(mCameraPreview);


		/* AR 設定値の選択肢 */
		choiceArrayARRangeValue = getResources().getIntArray(R.array.array_app_setting_ar_range_value);
		choiceArrayARNumberValue = getResources().getIntArray(R.array.array_app_setting_ar_number_value);
		choiceArrayARRangeName = getResources().getStringArray(R.array.array_app_setting_ar_range);
		choiceArrayARNumberName = getResources().getStringArray(R.array.array_app_setting_ar_number);

		/* AR 範囲を取得 */
		int arRange = getPrefs().getInt(
				"keyAppSettingARRange",
				getResources().getInteger(R.integer.value_init_app_setting_ar_range)
		);

		/* AR 数を取得 */
		int arNumber = getPrefs().getInt(
				"keyAppSettingARNumber",
				getResources().getInteger(R.integer.value_init_app_setting_ar_number)
		);

		// The stored index selects the value. If the value array were {500, 1000, 3000} and the
		// stored index 1, mArRange would be 1000 m. An index outside the array throws.
		mArRange  = Integer.valueOf(choiceArrayARRangeValue[arRange]);
		mArNumber = Integer.valueOf(choiceArrayARNumberValue[arNumber]);

		/* AR オーバレイビュー設定 */
		mTagView = new ARTagView(this, mSpotList, mArNumber);
		// The tag view keeps this same mSpotList object, so every later refill is visible to it.
		ar_container_layout.addView(mTagView);

		/*  ロゴビュー設定 */
		mLogoView = (ImageView) findViewById(R.id.ar_logo_view);
		mLogoView.setVisibility(View.INVISIBLE);		// フォトフレーム の時だけ表示

		/* 地図フラグメント設定 */
		FragmentManager fm = getSupportFragmentManager();

		// The Google map fragment declared in the layout. It is hidden below when OSM or the
		// placeholder takes its place.
		mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.ar_map);

		// ----------------------------------------------
		//  オンライン状態チェック
		// ----------------------------------------------
		boolean isNotOnline = false;
		// Being offline both suppresses the Play services error dialog and rules out the OSM map.
		if(!Connectivity.isOnline(this)) {	/* インターネット接続確認 */
			isNotOnline = true;
		}

		/* Google Play 開発者サービスが利用可能な時 */
		int checkGApiAvailableResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		// The Google map path is taken only when Play services report success and the
		// application's blocked flag is false.
		if(ConnectionResult.SUCCESS == checkGApiAvailableResult &&
				!((ApplicationShare)getApplicationContext()).isGoogleBlockedIndeed() ){
			/* ========== マップ関連  ==========*/
			mMap = mMapFragment.getMap();

			/* 現在位置の提供元としてこのアクティビティを登録 */
			mMap.setLocationSource(this);

			/* 自分の位置表示 有効 */
			mMap.setMyLocationEnabled(true);

			/* 屋内地図表示無効 */
			mMap.setIndoorEnabled(false);

			/* マイ位置ボタン無効 */
			mMap.getUiSettings().setMyLocationButtonEnabled(false);

			/* マップツールバー表示無効 */
			mMap.getUiSettings().setMapToolbarEnabled(false);

			/* マップ上のジェスチャ無効 */
			mMap.getUiSettings().setAllGesturesEnabled(false);

			/** ======== 撮影ボタン ======== */
			mShotButton = (TintableImageButton) findViewById(R.id.CameraButton);
			// The shot button gets a listener only here and in the OSM branch. When neither map is
			// available, no listener is attached.
			mShotButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without camera permission an alert is shown and no capture starts.
					if(! mCameraPreview.getCameraPermission()){
						// カメラの利用権限がない場合はアラートを表示
						PermissionAlertUtil.showAlertDialog(v.getContext());
					} else {
						ArCapture();     /* AR スポット撮影関数 */
					}
				}
			});
		}
		else{
			// サービス異常
			if( checkGApiAvailableResult != ConnectionResult.SUCCESS &&			// 処理に何かしらのエラーがある
					!isNotOnline) {												// ネット接続エラーではない
				// The Play services dialog appears only when online, not blocked, and the error is
				// one the user can resolve.
				if (   !((ApplicationShare)getApplicationContext()).isGoogleBlockedIndeed() &&	// ユーザが拒否していない
						GoogleApiAvailability.getInstance().isUserResolvableError(checkGApiAvailableResult)	// ユーザーが対処するようなエラーである
						) {
					// Google Play Services のエラーダイアログを表示

					Dialog checkInstallGoogleAPIDialog = GoogleApiAvailability.getInstance().getErrorDialog(
							this, checkGApiAvailableResult,
							0);
					// getErrorDialog can return null, so the dialog is shown only when one was
					// built.
					if(checkInstallGoogleAPIDialog != null) {
						checkInstallGoogleAPIDialog.show();
					}
				}
			}

			/* ※OSMの場合マップ関連オブジェクトを取得しない */
			if (getResources().getBoolean(R.bool.app_function_use_osm)
					&& !isNotOnline) {
				// Switches updateMapCameraPosition and drawMovableMap to their OSM paths.
				mIsUsingOSM = true;		/* OSM地図表示 */

				// Fragment および MapView のインスタンスを保持しておく
				if (mOSMFragment == null) {
					// The OSM fragment is created once and reused. Touch is disabled on it, it
					// cannot zoom out past level 3, and it starts at level 3 on a point read from
					// string resources.
					mOSMFragment = new OSMFragment();
					mOSMFragment.setOnTouchDisabled();	/* OSMフラグメントのタッチ操作無効化 */
					mOSMFragment.setMapMinZoomLevel(3);	/* 縮小可能範囲設定 */


					// 画面表示時の初期地点は、空港に設定する。
					float lat = Float.valueOf(getResources().getString(R.string.map_area_airport_latitude)),
							lon = Float.valueOf(getResources().getString(R.string.map_area_airport_longitude));
					mOSMFragment.setInitialPointAndZoom(new GeoPoint(lat, lon), 3);
				}
				// 現在使うべき Mapフラグメントを設定
				if (mCurFragment == null || mCurFragment != mOSMFragment) {
					// 画面に表示する Fragment を OSM に切り替える
					FragmentTransaction fragmentTransaction = fm.beginTransaction();
					// The Google fragment is hidden and the container's content is replaced with
					// the OSM fragment. This happens only when OSM is not already the current
					// fragment.
					fragmentTransaction.hide(mMapFragment);
					fragmentTransaction.replace(R.id.ar_map_container_layout, mOSMFragment);
					fragmentTransaction.commit();
					mCurFragment = mOSMFragment;

					/* 撮影ボタン */
					mShotButton = (TintableImageButton) findViewById(R.id.CameraButton);
					// OSM captures take the map image from the view's drawing cache, not from a
					// map snapshot.
					mShotButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ArOSMCapture(); // OSM地図での撮影
						}
					});
				}
			} else {
				// OSMもGoogleMapも使えない場合は、代替のフラグメントに切り替える
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				// With no usable map, a placeholder fragment fills the map container.
				fragmentTransaction.hide(mMapFragment);		/* 地図フラグメント非表示 */
				ARGoogleBlockedFragment mARGoogleBlockedFragment = new ARGoogleBlockedFragment();
				fragmentTransaction.replace(R.id.ar_map_container_layout, mARGoogleBlockedFragment);
				fragmentTransaction.commit();
			}
		}
		/** ======== フリップボタン ======== */
		mFlipCameraButton = (Button) findViewById(R.id.FlipCameraButton);
		// The flip button is wired here. gotoPhotoFrameDisplayMode decides whether it is visible.
		mFlipCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doFlipCamera();    /* カメラフリップ関数 */
			}
		});

		// Shows the offline indicator inside its own container.
		if(isNotOnline) {
			// ネットワーク未接続のインジケート表示
			FrameLayout container = (FrameLayout) findViewById(R.id.notOnlineErrorContainer);
			ErrorDialogUtil.showInternetConnectionError(this, container, null);
		}

		/* 画面スリープ無効 */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		/* センサ、リスナ の設定 */
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		/* GPS */
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Clears any earlier registration. Location updates are requested in onResume.
		mLocationManager.removeUpdates(this);

		// ARコントローラー : AR 範囲 ボタン
		mArRangeButton = (TintableImageButton) findViewById(R.id.ar_showing_area_button);
		mArRangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				arRangeButtonClick(v);        /* AR範囲ボタンクリック時処理関数 */
			}
		});

		 /* ARコントローラ : AR 数ボタン */
		mArNumberButton = (Button) findViewById(R.id.ar_spot_value_button);
		// Uses the same shared popup as the range button.
		mArNumberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				arNuberButton(v);   /* AR 数ボタンクリック時処理関数 */
			}
		});
		/* UI 要素の設定 */
		setupUIElements();

		/* 前画面を検査し、j2g アプリからのカテゴリ指定による場合 */
		setMyInfo();


		/* 周辺データ検索 */
		mapSearchAroundData();

		/* スポット検索 ( AsyncTask の実行) */
		if( mMyLocation != null ){
			// makeAdditionalWhereSql must run before spotSearchSql, which appends its result.
			// setMyInfo, just above, has already applied any category given in the intent.
			makeAdditionalWhereSql();
			String sql = spotSearchSql();
			GetARDataAsyncTask mGetSpotDataAsyncTask = new GetARDataAsyncTask();
			mGetSpotDataAsyncTask.execute(new String[]{sql});
		}
	}

	/**
	 * タッチイベント処理
	 * コントローラーより下にある map の処理を行う
	 *
	 * @param event trigger event
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		// The map is dragged by intercepting touches at the activity level, yet every event is
		// still dispatched normally afterward.
		final FrameLayout mapView = (FrameLayout) findViewById(R.id.ar_map_container_layout);
		if (!isMapMovable() || mapView.getVisibility() != View.VISIBLE) {
			// 地図がない
			return super.dispatchTouchEvent(event);
		}

		// 複数点のタッチ時は地図移動を行わない
		if(event.getPointerCount() >= 2){
			// A second finger cancels the drag. Later single-finger moves are ignored until the
			// next ACTION_DOWN on the map.
			isMovingMapView = false;
			return super.dispatchTouchEvent(event);
		} else {
			moveMapView(mapView, event);
		return super.dispatchTouchEvent(event);
		}
	}

	private boolean isMapMovable() {
		// JELLY_BEAN_MR1 is API 17, so this is true from API 18 on.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	private void moveMapView(FrameLayout mapView, MotionEvent event) {
		final int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			final int xViewPos = (int) event.getX();
			final int yViewPos = (int) event.getY();

			// A drag starts only on the map, between the header and footer, and outside any open
			// popup.
			if (isMapTouched(xViewPos, yViewPos, mapView)) {
				prevTouchX = xViewPos;
				prevTouchY = yViewPos;

				isMovingMapView = true;	// 移動処理開始フラグをON
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			if(isMovingMapView){
				updateMapPosition(event, mapView);

				// 画面再描画
				mapView.invalidate();
			}
		} else if (action == MotionEvent.ACTION_UP) {

			isMovingMapView = false;// 移動処理開始フラグをOFF
		}
	}

	private boolean isMapTouched(int x, int y, View mapView) {
		Rect mapViewRect = new Rect();		mapView.getGlobalVisibleRect(mapViewRect);
		LinearLayout rangePopup = (LinearLayout) findViewById(R.id.PopupChooser);
		// The popup rectangles are built from getX/getY, which are positions relative to each
		// popup's parent.
		Rect rangePopupRect = new Rect((int) rangePopup.getX(), (int) rangePopup.getY(), (int) rangePopup.getX() + rangePopup.getWidth(), (int) rangePopup.getY() + rangePopup.getHeight());
		boolean isRangePopupArea = mChooser.isShow() && rangePopupRect.contains(x, y);
		Rect categoryPopupRect = new Rect((int) popupCategory.getX(), (int) popupCategory.getY(), (int) popupCategory.getX() + popupCategory.getWidth(), (int) popupCategory.getY() + popupCategory.getHeight());
		boolean isCategoryPopupArea = popupCategory.getVisibility() == View.VISIBLE && categoryPopupRect.contains(x, y);

		return mapViewRect.contains(x, y)
				&& isMapDrawArea(y)
				&& !isRangePopupArea
				&& !isCategoryPopupArea;
	}

	// 地図表示可能領域
	// header の下端から footer の上端の間
	private boolean isMapDrawArea(int y) {
		LinearLayout header = (LinearLayout) findViewById(R.id.ar_header);
		FrameLayout  footer = (FrameLayout) findViewById(R.id.ar_footer);
		Rect headerRect = new Rect();	header.getGlobalVisibleRect(headerRect);
		Rect footerRect = new Rect();	footer.getGlobalVisibleRect(footerRect);
		// Both tests are strict, so a touch exactly on the header's bottom or the footer's top
		// counts as outside.
		return y > headerRect.bottom && y < footerRect.top;
	}

	private void updateMapPosition(MotionEvent event, FrameLayout mapView) {
		// タッチ位置の移動差分だけ地図を移動する
		final int xViewPos = (int) event.getX();
		final int yViewPos = (int) event.getY();
		// X always follows the finger. Y moves only while the finger is between header and footer,
		// and prevTouchY is not updated outside that band. Example: prevTouchY 500, the finger
		// leaves the band, then returns at 540; the map jumps 40 px in one step.
		final int diffX = xViewPos - prevTouchX; final int nextX = (int) mapView.getX() + diffX; prevTouchX = xViewPos;
		final int diffY = yViewPos - prevTouchY;
		mapView.setX(nextX);

		if (isMapDrawArea(yViewPos)) {
			final int nextY = (int) mapView.getY() + diffY;
			prevTouchY = yViewPos;
			mapView.setY(nextY);
		}
	}

	/** カメラフリップ関数 */
	private void doFlipCamera() {

		/* カメラプレビューの破棄、生成 */
		FrameLayout ar_container_layout = (FrameLayout) findViewById(R.id.ar_container_layout);
		// The old preview is removed and a new one is built for the other camera.
		ar_container_layout.removeView(mCameraPreview);

		mIsCameraFront = !mIsCameraFront;	// 表示カメラを切り替える
		mCameraPreview = new ARCameraPreView(this, mIsCameraFront);
		mCameraPreview.setZOrderOnTop(false);  // HINT: SurfaceView を動くものの下に表示させるための方法
		ar_container_layout.addView(mCameraPreview);

		// addView appended the new preview at the end, so the tag view is raised again to stay
		// above it.
		ar_container_layout.bringChildToFront(mTagView);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Sizes are known only after layout, so the logo is adjusted on focus. This runs on every
		// focus gain.
		super.onWindowFocusChanged(hasFocus);
		// ロゴの表示サイズ調整 (ビューの大きさが確定してから行う)
		if(hasFocus) {
			if (mCustomLogoSize == null) {
				adjustDefaultLogoSize();
			} else {
				adjustCustomLogoSize(mCustomLogoSize);
			}
		}
	}

	/** ロゴのサイズ(default)を調整 */
	private void adjustDefaultLogoSize() {
		// get width if empty
		mDefaultLogoWidth = mDefaultLogoWidth==0 ? mLogoView.getWidth() : mDefaultLogoWidth;
		mDefaultLogoHeight = mDefaultLogoHeight==0 ? mLogoView.getHeight() : mDefaultLogoHeight;

		// カスタムロゴサイズを解除
		mCustomLogoSize = null;

		double logoWidth;
		double logoHeight;

		double density = getResources().getDisplayMetrics().density;
		/* 画面スケールを反映 */
		density *= ViewScaleUtil.getInstance(this).getScale();
		logoWidth = (mDefaultLogoWidth * density);
		logoHeight = (mDefaultLogoHeight * density);

		/* タグビュー幅の半分を超えていたらそれより小さくする */
		if (logoWidth > mTagView.getWidth()/2) {
			logoWidth = mTagView.getWidth()/2;
			logoHeight = mDefaultLogoHeight * logoWidth / mDefaultLogoWidth;
		}

		// layout params を書き換え
		ViewGroup.LayoutParams param = mLogoView.getLayoutParams();
		// Both sizes are truncated to whole pixels.
		param.width = (int)logoWidth;
		param.height = (int)logoHeight;
		mLogoView.setLayoutParams(param);
	}


	// ----------------------------------------------
	//  AR 数ボタンをタッチした時の処理
	// ----------------------------------------------
	private void arNuberButton(final View v) {

		// Number Popup を表示
		if(mIsShowingNumberChosser){
			// A second tap on the same button closes the popup.
			mIsShowingNumberChosser = false;
			// ポップアップ非表示
			mChooser.hide();
		}
		else{
			mIsShowingNumberChosser = true;
			// Opening the number chooser clears the range flag, because both share mChooser.
			mIsShowingRangeChosser = false;

			// ポップアップ表示
			PopupChooser.PopupChooserListener listener = new PopupChooser.PopupChooserListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes both choiceArrayARNumberName and
					// choiceArrayARNumberValue.
					changeArNuber(position);

				}
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return  false;
				}
			};
			mChooser.setListener(listener);
			// 表示準備
			mChooser.setup(choiceArrayARNumberName, choiceArrayARNumberValue, getPrefs().getInt("keyAppSettingARNumber", getResources().getInteger(R.integer.value_init_app_setting_ar_number)));
			// 表示
			mChooser.show(this, v);
		}

	}

	// ----------------------------------------------
	//  AR 範囲ボタンをタッチした時の処理
	// ----------------------------------------------
	private void arRangeButtonClick(View v) {

		// The category list is closed before the range popup toggles.
		popupHideCategoryList();
		// Range Popup を表示
		if(mIsShowingRangeChosser){
			mIsShowingRangeChosser = false;
			// ポップアップ非表示
			mChooser.hide();
		}
		else{
			mIsShowingRangeChosser = true;
			mIsShowingNumberChosser = false;

			// ポップアップ表示
			PopupChooser.PopupChooserListener listener = new PopupChooser.PopupChooserListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					changeArRange(position);

				}

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return false;
				}
			};
			mChooser.setListener(listener);
			// 表示準備
			mChooser.setup(choiceArrayARRangeName, choiceArrayARRangeValue, getPrefs().getInt("keyAppSettingARRange", getResources().getInteger(R.integer.value_init_app_setting_ar_range)));
			// 表示
			mChooser.show(this, v);
		}
	}
/*
		表示スポット数を設定したときのイベント
*/
	private void changeArNuber(int selectedIndex) {
		// Stores the index, matching what setupView reads back at startup.
		SharedPreferences.Editor editor = ((BaseActivity) mContext).getPrefs().edit();
		editor.putInt("keyAppSettingARNumber", selectedIndex);
		editor.commit();

		mChooser.hide();
		mIsShowingNumberChosser = false;

		mArNumber = Integer.valueOf(choiceArrayARNumberValue[selectedIndex]);
		// The tag view gets the new count directly. The query below refreshes the list itself.
		mTagView.setArNumber(mArNumber);

		/* スポット検索 */
		if (mMyLocation != null) {
			// Reuses the current mAdditionalWhereSql without rebuilding it.
			String sql = spotSearchSql();
			GetARDataAsyncTask mGetSpotDataAsyncTask = new GetARDataAsyncTask();
			mGetSpotDataAsyncTask.execute(new String[]{sql});
		}

		/* ログ出力 */
		HashMap<String, String> optionParamMap = new HashMap<String, String>();
		// The remark joins the settings title, the item name and the chosen option name with
		// slashes.
		optionParamMap.put("REMARKS_INFO",
				getResources().getString(R.string.settings_app_setting_2_ar_title)
				+ "/" + getResources().getString(R.string.settings_app_setting_2_ar_2)
				+ "/" + choiceArrayARNumberName[selectedIndex]);

		// Logged with the IDs currently set by updateLogIDs, before any switch out of photo-frame
		// mode.
		AppLogger.getInstance(mContext).log(
				getFunctionID(),
				getScreenID(),
				77,
				1,
				getDataType(),
				getScreenID(),
				null,
				optionParamMap
		);


		// In photo-frame mode, changing a setting returns to the default view and logs the
		// transition.
		backToDefaultDisplayModeAndAppLoggerIfNeeded();
	}

	/*
		AR 範囲を設定したときのイベント
	 */
	private void changeArRange(int selectedIndex) {

		/* 設定保存 */
		SharedPreferences.Editor editor = ((BaseActivity) mContext).getPrefs().edit();
		// Stores the index; the meter value is looked up in choiceArrayARRangeValue.
		editor.putInt("keyAppSettingARRange", selectedIndex);
		editor.commit();

		/* AR 範囲 */
		mArRange = Integer.valueOf(choiceArrayARRangeValue[selectedIndex]);

		/* ポップアップ非表示 */
		mChooser.hide();
		mIsShowingRangeChosser = false;

		/* スポット検索 */
		if( mMyLocation != null ){
			String sql = spotSearchSql();
			GetARDataAsyncTask mGetSpotDataAsyncTask = new GetARDataAsyncTask();
			mGetSpotDataAsyncTask.execute(new String[]{sql});
		}

		/* ログ出力 */
		HashMap<String, String> optionParamMap = new HashMap<String, String>();
		optionParamMap.put("REMARKS_INFO",
				getResources().getString(R.string.settings_app_setting_2_ar_title)
				+ "/" + getResources().getString(R.string.settings_app_setting_2_ar_1)
				+ "/" + choiceArrayARRangeName[selectedIndex]);

		AppLogger.getInstance(mContext).log(
				getFunctionID(),
				getScreenID(),
				77,
				1,
				getDataType(),
				getScreenID(),
				null,
				optionParamMap
		);

		backToDefaultDisplayModeAndAppLoggerIfNeeded();

		// Only a range change re-aims the map here, because the zoom depends on mArRange.
		updateMapCameraPosition();
	}


	// ----------------------------------------------
	//  マップ移動
	// ----------------------------------------------
	private void updateMapCameraPosition() {
		// On OSM, the map view is fetched and the location overlay added once. The map is then
		// rotated by the negative heading and zoomed. On Google Maps, the camera is moved only
		// when no move is flagged, the map exists and a location is known.
		if (mIsUsingOSM) {
			if (mOSMMapView == null) {
				// MAPの参照が取れていない場合は取得して、マーカーを追加する
				mOSMMapView = mOSMFragment.getMapView();
				// 現在地はマーカーではなくオーバーレイにする
				mOSMMyLocationOverlay = new OSMSimpleLocationOverlay(this);
				mOSMMapView.getOverlays().add(mOSMMyLocationOverlay);
			}

			// マップの回転と中心位置、ズーム設定
			mOSMMapView.setMapOrientation(-mMyOrientation);	// マップの移動方向と現在位置移動方向は逆なので符号を反転
			// The float zoom is truncated to int for the OSM controller.
			mOSMMapView.getController().setZoom((int) getMapZoomFromArRange());

			// マップ上の現在位置マーカー表示の更新
			if (mMyLocation != null) {
				GeoPoint	newPosition = new GeoPoint(mMyLocation.getLatitude(), mMyLocation.getLongitude());
				mOSMMapView.getController().animateTo(newPosition);
				mOSMMyLocationOverlay.setLocation(newPosition);
			}
		}
		 else if(!isMapCameraMove /* 既に移動中フラグ */
				&& mMap != null 											/* 地図リソースロード済み */
				&& mMyLocation != null) {									/* 地図位置指定の為の 自分の位置 */
			CameraPosition cameraPos = new CameraPosition.Builder()
					.target(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude())) 	// 自分の位置
					.bearing(mMyOrientation)												// 自分の向いている方向
					.zoom( getMapZoomFromArRange() )
					.build();

			// Animates over 1 ms. This activity is the callback, so onFinish or onCancel clears
			// isMapCameraMove.
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos), 1, this);    // カメラ状態変更
		}
	}


	/* AR 範囲に合わせ、地図ズームを返す */
	private float  getMapZoomFromArRange() {
		// Finds how many halvings of zoom 19 are needed to cover mArRange. Each pass doubles the
		// shown range from 10 m, and the loop overshoots by one. Example: 1000 m stops when 10*2^7
		// = 1280 ≥ 1000, with diffZoom at 8, decremented to 7, so zoom is 12. A range of 10 m or
		// less returns 19.
		final int defaultZoom = 19;					// 基準ズーム
		int    diffZoom = 0;
		final int defaultDispMapRange = 10;			// 基準ズームで m 単位で表示できる範囲
		int dispRangeScale = 1;						// ズームによる表示領域比率。　1:基準 , 2:基準の２倍 などで表す。
		int dispMapRange = defaultDispMapRange;
		while(dispMapRange < mArRange){				// 基準を何倍したら必要範囲を含むかを求め、倍率から diffZoom を求める
			dispRangeScale = (int) Math.pow(2, diffZoom);
			dispMapRange = defaultDispMapRange * dispRangeScale;
			diffZoom++;
		}
		if(diffZoom > 0 ){                            // ループで 1 つ多く加算されているので -1 する
			diffZoom--;
		}
		else{
			diffZoom = 0;
		}

		return defaultZoom - diffZoom;
	}

	/**
	 * フォトフレーム表示中ならデフォルト表示に戻し、ログを出力する
	 *
	 */
	private void backToDefaultDisplayModeAndAppLoggerIfNeeded() {
		// The current IDs are saved first, because backToDefaultDisplayMode calls updateLogIDs.
		// The leaving entry is logged with the old IDs and the new screen ID, then the arriving
		// entry with the new IDs.
		if(getDisplayMode() == DisplayMode.PHOTOFRAME){
			int	prevFunctionID = getFunctionID();
			int	prevScreenID = getScreenID();
			int	prevDataTime = getDataType();
			backToDefaultDisplayMode();

			// ScreenID
			int nextScreenID = getScreenID();

			// ログ出力(画面遷移元)
			AppLogger.getInstance(this).log(
					prevFunctionID,
					prevScreenID,
					2,
					2,
					prevDataTime,
					prevScreenID,
					nextScreenID,
					null
			);

			// ログ出力(画面遷移先)
			AppLogger.getInstance(this).log(
					getFunctionID(),
					getScreenID(),
					1,
					2,
					getDataType(),
					prevScreenID,
					null,
					null
			);
		}
	}

	/* ================================================================================
	* AR キャプチャ実行
	================================================================================ */
	public void ArCapture() {
		// ログ出力(撮影)
		AppLogger.getInstance(this).log(
				getFunctionID(),
				getScreenID(),
				139,
				1,
				getDataType(),
				getScreenID(),
				null,
				null
		);

		/* 撮影ボタンを無効に設定 */
		mCapture = true;
		// The button is disabled before the asynchronous steps so that a second tap cannot start
		// another capture. mCapture also pauses sensor and location handling.
		mShotButton.setEnabled(false);

		// Photo-frame captures carry no map. Otherwise the Google map snapshot arrives
		// asynchronously and is then handed to a new executer.
		if (getDisplayMode() == DisplayMode.PHOTOFRAME) {
			// 地図なし
			new ARCaptureExecuter().doCapture(null);
		} else {
			// 地図あり
			mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
				@Override
				public void onSnapshotReady(Bitmap bmp) {
					new ARCaptureExecuter().doCapture(bmp);
				}
			});
		}
	}

	/* ================================================================================
	* AR キャプチャ実行 (OSM)
	================================================================================ */
	public void ArOSMCapture() {
		// ログ出力(撮影)
		AppLogger.getInstance(this).log(
				getFunctionID(),
				getScreenID(),
				139,
				1,
				getDataType(),
				getScreenID(),
				null,
				null
		);

		/* 撮影ボタンを無効に設定 */
		mCapture = true;
		mShotButton.setEnabled(false);

		if (getDisplayMode() == DisplayMode.PHOTOFRAME) {
			// 地図なし
			new ARCaptureExecuter().doCapture(null);

		} else {
			FrameLayout view = (FrameLayout) findViewById(R.id.ar_map_container_layout);
			// Renders the OSM container into its drawing cache and copies it before caching is
			// turned off.
			view.setDrawingCacheEnabled(true);
			view.buildDrawingCache();
		    // 地図あり
			Bitmap mapBitmapBuf = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);
					new ARCaptureExecuter().doCapture(mapBitmapBuf);
		}

	}

	/* ================================================================================
		アプリ再開・停止時処理 ( Activity 標準)
	================================================================================ */
	@Override
	public void onResume() {
		super.onResume();

		/* センサ関連設定 */
		if(mSensorManager != null) {
			// Both sensors are needed: the magnetometer for heading and the accelerometer for
			// tilt. Both are delivered at UI rate.
			Sensor sensorMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			Sensor sensorAccelerate = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(this, sensorMagnetic, SensorManager.SENSOR_DELAY_UI);

			mSensorManager.registerListener(this, sensorAccelerate, SensorManager.SENSOR_DELAY_UI);
		}

		/* 位置情報の更新を要求 */
		if (mLocationManager != null) {
			// Three providers are requested with no minimum time or distance. The 1 m filter is
			// applied in onLocationChanged.
			mLocationManager.requestLocationUpdates("gps", 0, 0, this);
			mLocationManager.requestLocationUpdates("network", 0, 0, this);
			mLocationManager.requestLocationUpdates("passive", 0, 0, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		/* センサ関連の解除 */
		if(mSensorManager != null) {
			// Every listener registered in onResume is removed here, so nothing is delivered while
			// paused.
			mSensorManager.unregisterListener(this);
		}

		/* GPS 関連の解除 */
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/* ================================================================================
	 *  センサ関連
	 * ================================================================================ */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// AR 実行中 もしくは フォトフレーム表示時は更新しない
		if( mCapture || (getDisplayMode()==DisplayMode.PHOTOFRAME)){
			return;
		}

		// New buffers are allocated on each event.
		float[] intR = new float[16];
		float[] outR = new float[16];
		float[] I = new float[16];
		float[] orientation = new float[3];

		boolean result;

		// マグネチック
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			// Cloned because the event's array may be reused by the framework for later events.
			mMagnetic = event.values.clone();
		}

		// アクセロレーション
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// 　加速度の取得
			mAccelerometer = event.values.clone();

			//   ベクトルを保存
			mSensorFilterX.add(mAccelerometer[0]);
			mSensorFilterY.add(mAccelerometer[1]);
			mSensorFilterZ.add(mAccelerometer[2]);

			//   フィルター
			SensorFilter();

			// The rotation uses the smoothed mSensorOptimize, not the raw reading. While that
			// vector is still near zero, getRotationMatrix returns false and nothing is updated.
			if(mAccelerometer != null && mMagnetic != null) {
				result = SensorManager.getRotationMatrix(intR, I, mSensorOptimize, mMagnetic);
				if(result) {
					// 座標軸の変換
					int worldAxisX = SensorManager.AXIS_X;
					// Remaps the axes so that azimuth, pitch and roll are computed for a device
					// held upright with the camera facing forward.
					int worldAxisY = SensorManager.AXIS_Z;

					SensorManager.remapCoordinateSystem(intR, worldAxisX, worldAxisY, outR);
					SensorManager.getOrientation(outR, orientation);

					if(mTagView != null) {
						// Azimuth arrives in radians from -π to π. A result of -30° becomes 330°.
						float nowOrientation =  radsToDegrees(orientation[0]);
						if(nowOrientation < 0) {	// マイナス値になっている場合は補正する
							nowOrientation += 360;
						}
						/* 自分が今向いている方向を更新 */
						// 方角が 5度以上変化した場合
						if (Math.abs(mMyOrientation - nowOrientation) >= 5) {
							// mMyOrientation の方位を更新
							mMyOrientation = nowOrientation;
							// Only a change of 5° or more re-aims the map. The difference is not
							// wrapped, so moving from 359° to 1° counts as a 358° change.
							updateMapCameraPosition();
						}
						// The tag view gets every reading: heading in degrees, pitch and roll in
						// radians.
						mTagView.setAcce(nowOrientation, orientation[1], orientation[2]);
					}
				}
			}
		}
	}

	// フィルター (直近 9 サンプルの中央値を平滑化)
	public void SensorFilter() {
		// Once nine samples are held, each axis takes the element at index 5 of a sorted copy and
		// blends it 10% into the running value. Example: from 0 with 9.8 each time, the values go
		// 0.98, then 1.862. The oldest sample is then dropped, so the window stays at eight until
		// the next add.
		if(mSensorFilterX.size()==9) {
			// ベクトルの取得
			ArrayList<Float> lst = (ArrayList<Float>)mSensorFilterX.clone();
			Collections.sort(lst);
			mSensorOptimize[0] = mSensorOptimize[0] * 0.9f + lst.get(5) * 0.1f;

			ArrayList<Float> lstY = (ArrayList<Float>)mSensorFilterY.clone();
			Collections.sort(lstY);
			mSensorOptimize[1] = mSensorOptimize[1] * 0.9f + lstY.get(5) * 0.1f;

			ArrayList<Float> lstZ = (ArrayList<Float>)mSensorFilterZ.clone();
			Collections.sort(lstZ);
			mSensorOptimize[2] = mSensorOptimize[2] * 0.9f + lstZ.get(5) * 0.1f;

			// 配列を削除
			mSensorFilterX.remove(0);
			mSensorFilterY.remove(0);
			mSensorFilterZ.remove(0);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Locations are ignored while capturing or in photo-frame mode, so the shown tags stay
		// put.
		if( mCapture || (getDisplayMode()==DisplayMode.PHOTOFRAME))
			return; 	// フォトフレーム表示中, &  AR 実行中 は更新しない

		// 以前の自分の位置とこの位置 の変化量が 1 m を超えた場合 スポットデータを読み込み直し、マップを再描画する。
		float[] diff = new float[1] ;
		if(mMyLocation != null) {
			// 前回の取得位置との差分を 距離(m) に変換 -> diff
			Location.distanceBetween(mMyLocation.getLatitude(), mMyLocation.getLongitude(), location.getLatitude(), location.getLongitude(), diff);
		}
		else {
			// With no previous location, 2 forces the first fix to be accepted.
			diff[0] = 2;
		}

		// Only moves over 1 m are accepted. Each accepted move starts a new query, re-aims the map
		// and updates the map's location dot.
		if(diff[0] > 1) {
			mMyLocation = location;

			/* 共通使用SQL文を作成 */
			String sql = spotSearchSql();
			/* 非同期でスポットデータを読み込み */
			GetARDataAsyncTask mGetSpotDataAsyncTask = new GetARDataAsyncTask();
			// Uses the current mAdditionalWhereSql as it stands.
			mGetSpotDataAsyncTask.execute(new String[]{sql});
			updateMapCameraPosition();
    		if(mLocationChangedListener != null){
    			mLocationChangedListener.onLocationChanged(mMyLocation);
    		}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}


	private void showARSpotData() {
		// Hands over the same shared list, now refilled.
		mTagView.setLocation(mMyLocation, mSpotList);
	}


	/* タイムラインから起動し、デフォルト表示中の場合は専用のアクションIDを返す */
	@Override
	public int getActionIDForBackButtonPressed(){
		// A timeline launch in default mode returns its own back-button action ID; every other
		// case returns the common one.
		if(mCallFormTimeLine && (getDisplayMode() == DisplayMode.DEFAULT)) {
			return 140;
		}
		else{
			return 18;
		}
	}
	private String spotSearchSql(){
        StringBuilder sb = new StringBuilder();
		//	距離判定用の cos 値を計算
		double distcos = Math.cos((mArRange / 1000.0)/6371.0);
		double radlat = Math.toRadians(mMyLocation.getLatitude());
		double radlong = Math.toRadians(mMyLocation.getLongitude());
		double qsinlat = Math.sin(radlat);
		double qcoslat = Math.cos(radlat);
		double qsinlng = Math.sin(radlong);
		double qcoslng = Math.cos(radlong);

        sb.append("SELECT itemid, title, detail ");
        // Spherical law of cosines, with cos(Δλ) expanded into cos·cos + sin·sin. This only works
        // if the table's sin/cos columns hold those functions of latitude and longitude in
        // radians.
        sb.append(", (sinLatitude*" + qsinlat + " + cosLatitude*" + qcoslat + "*(cosLongitude*" + qcoslng + "+sinLongitude*" + qsinlng + ")) AS distcos ");
		sb.append(", latitude, longitude ");
		sb.append(", category1, category2 ");
        sb.append(" FROM searchable ");
        sb.append(StringUtil.format(" WHERE searchable_type = %d ", Integer.valueOf(1)));
        sb.append(" AND distcos > " + distcos );

        if (mAdditionalWhereSql != null) {
            sb.append(mAdditionalWhereSql);
        }
        // Descending cosine means nearest first. doInBackground depends on this order for its
        // early stop.
        sb.append(" ORDER BY distcos DESC ");
		return sb.toString();
	}



	/**
	 * 地図の現在位置表示用リスナーを登録する
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener){
		// Each location accepted in onLocationChanged is forwarded to this listener.
		mLocationChangedListener = listener;
	}

	@Override
	public void deactivate(){
		mLocationChangedListener = null;
	}


	public static float radsToDegrees(float r){
		// Converts radians to degrees.
		return (float)(r * (180.0 / Math.PI));
	}

 	protected void mapShowAroundIcons()
	{
		//	古いスポットアイコンを消去
		mapClearSpotIcons();
			// Markers are rebuilt under the list lock so that a running query cannot change the
			// list mid-loop.
			synchronized (mSpotList) {
				// アイコンを追加
				for (AugmentedRealityData data : mSpotList) {
					mapAddSpotIcon(data);
				}
			}
		// Ends the search state once the markers reflect the new results.
		mIsSearching = false;

	}

	/* スポットアイコンを地図に追加 */
	protected void mapAddSpotIcon(AugmentedRealityData pinData) {
		// マップ上に位置情報を表示する
		if (mMap != null) {
			// ピンの画像を作成し BitmapDescriptorオブジェクトにする
			Bitmap pmarker = BitmapFactory.decodeResource(getResources(), R.drawable.radar_annotation);
			// If fromBitmap yields null, the default azure marker is used. The resource is decoded
			// again for every spot.
			BitmapDescriptor pprmarkerIcon = BitmapDescriptorFactory.fromBitmap(pmarker);
			if(pprmarkerIcon == null){
				//	通常のアイコンを代用
				pprmarkerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
			}

			// スポットアイコン作成
			MapIconInfo item = new MapIconInfo();
			item.marker = mMap.addMarker(new MarkerOptions()
					.position(new LatLng(pinData.latitude, pinData.longitude))	// 緯度,経度を指定
					.icon(pprmarkerIcon)										// アイコンにピンの画像を指定

			);
			// Tracked so that mapClearSpotIcons can remove exactly these markers later.
			mMapAroundIconsList.add(item);
		}
	}

	/* 地図 スポットアイコンクリア */
	@Override
	protected void mapClearSpotIcons() {

		// アイコン破棄
		for(final MapIconInfo item : mMapAroundIconsList){
			// Each marker is removed from the map before the list is emptied.
			item.marker.remove();
		}
		mMapAroundIconsList.clear();
	}

	/* アイコンリスト にMarker が存在しているか */
	@Override
	public boolean isExistsIconList(Marker marker) {
		// Relies on MapIconInfo.equals, which compares markers.
		boolean ret = mMapAroundIconsList.contains(new MapIconInfo(marker));
		return ret;
	}

	/** カメラ移動の中断・完了時にカメラ移動中フラグを解除する */
	@Override
	public void onCancel() {
		// A cancelled or finished camera move both clear the flag checked in
		// updateMapCameraPosition.
		isMapCameraMove = false;
	}
	@Override
	public void onFinish() {
		isMapCameraMove = false;
	}


	/** UI 要素のセットアップ  */
	@Override
	protected void setupUIElements() {
		// Log IDs are set again after the base setup, since they depend on search layer, mode and
		// launch source.
		super.setupUIElements();

		// 「全て」ボタンを初期化
		initializeSearchButton(buttonSearchAll);

		// ログIDを再更新
		updateLogIDs();
	}

	/* インテントで指定されたカテゴリを反映する */
	public void setMyInfo() {
		// URL を調べる
		String jumpTo = getIntent().getDataString();
		// Only category links in the intent data change the selection. Other data strings leave it
		// as is, and having no data selects the recommendation button.
		if (jumpTo != null) {
			// ogapp://
			if (jumpTo.toLowerCase().startsWith("ogapp://category")) {
				// カテゴリ指定の場合
				setMyInfoForJ2GCategory(getCategoryIDString(jumpTo));
			}
		}
		else{
			/* "おすすめ"を選択しているように表示 */
			initializeSearchButton( buttonSearchRecommendation );
		}

	}

	/*
		検索実行
	*/
	@Override
	protected	void	search() {
		super.search();
		// The local query runs only when the base flag is false. Without a location, the searching
		// state is cleared so it does not remain set.
		if(super.getGurunaviFlg() == false ) {
			// ぐるなび の時は検索しない

            if(mMyLocation != null) {
				/* スポット検索 ( AsyncTask の実行) */
				makeAdditionalWhereSql();
				String sql = spotSearchSql();
				GetARDataAsyncTask mGetSpotDataAsyncTask = new GetARDataAsyncTask();
				mGetSpotDataAsyncTask.execute(new String[]{sql});
			} else {
				mIsSearching = false;
			}
		}
		/* フォトフレーム表示中ならデフォルト表示に戻す */
		if((getDisplayMode() == DisplayMode.PHOTOFRAME)){
			// A new search in photo-frame mode returns to the default view.
			backToDefaultDisplayMode();
		}
	}

	protected void mapSearchAroundData() {
		// 共通処理に移動
		super.mapSearchAroundData(mMapCenterLatLng);

		// カテゴリリスト非表示
		popupHideCategoryList();
	}

	/* カテゴリリストpopupWindow 表示更新 ( カテゴリボタンが押された時 ) */
	@Override
	protected  void popupShowCategoryList(View v){
		super.popupShowCategoryList(v);
	}

	/* カテゴリリストpopupWindow を非表示にする */
	@Override
	protected void popupHideCategoryList(){
		super.popupHideCategoryList();
	}

	/* カテゴリ */
	@Override
	protected void onClickButtonSearchCategory(View v){
		// Only the range chooser is closed here. The number chooser's popup is left as it is.
		hideRangeChooser();

		super.onClickButtonSearchCategory(v);
	}
	/* おすすめ */
	@Override
	protected void onClickButtonSearchRecommendation(View v){
		hideRangeChooser();

		super.onClickButtonSearchRecommendation(v);
	}

	// ARコントローラーポップアップを隠す
	private void hideRangeChooser(){
		if(mIsShowingRangeChosser) {
			mIsShowingRangeChosser = false;
			// ポップアップ非表示
			mChooser.hide();
		}
	}

	@Override
	protected Boolean isIncludeRecommendation() {
		// おすすめカテゴリは非表示にする
		return false;
	}

	// カテゴリ階層に応じたスポット検索用の付加WHERE句を作成する
	protected void makeAdditionalWhereSql(){

		// Builds extra conditions for the search layer. Layer 0 excludes the stamp-rally category
		// and the configured categories. Layer 1 filters on category1 and excludes its listed
		// children. Layer 2 filters on category2. Any other layer gives an empty string. Values go
		// through sqlEscapeString, so layer 1 with id 12 gives " AND searchable.category1 = '12'
		// ".
		StringBuilder sb = new StringBuilder();
		if(mSearchLayer == 0){
			// スタンプラリーのカテゴリを除く
			String stampRallyCategory = StampRally.getStampRallyCategoryId(mEnv);
			if (stampRallyCategory.length() != 0) {
				sb.append(StringUtil.format(" AND searchable.category1 <> %s ", DatabaseUtils.sqlEscapeString(stampRallyCategory)));
			}
			for( Map<String, String> exCat : mCategoriesNotIncludedAll) {
				// A parentid of "0" marks a top-level category, which is matched against
				// category1; others are matched against category2.
				if( exCat.get("parentid").equals("0")) {
					sb.append(StringUtil.format(" AND searchable.category1 <> %s ", DatabaseUtils.sqlEscapeString(exCat.get("itemid"))));
				} else {
					sb.append(StringUtil.format(" AND searchable.category2 <> %s ", DatabaseUtils.sqlEscapeString(exCat.get("itemid"))));
				}
			}
			// スタンプラリーを含むカテゴリも除く
			for( Map<String, String> stCat : mCategoriesIncludedStampRally ){
				if( stCat.get("parentid").equals("0")) {
					sb.append(StringUtil.format(" AND searchable.category1 <> %s ", DatabaseUtils.sqlEscapeString(stCat.get("itemid"))));
				} else {
					sb.append(StringUtil.format(" AND searchable.category2 <> %s ", DatabaseUtils.sqlEscapeString(stCat.get("itemid"))));
				}
			}
		}
		else if(mSearchLayer == 1){
			// An empty selection at layer 1 adds no condition.
			if(!mSearchItemId[mSearchLayer].equals("")) {
				sb.append(StringUtil.format(" AND searchable.category1 = %s ", DatabaseUtils.sqlEscapeString(mSearchItemId[mSearchLayer])));

				// 親カテゴリで除外指定されている子カテゴリを除く
				for(Map<String, String> map: mCategoriesNotIncludedParent){
					String parentID = map.get("parentid");
					if(parentID.equals(mSearchItemId[1])){
						sb.append(StringUtil.format(" AND searchable.category2 <> %s ", DatabaseUtils.sqlEscapeString(map.get("itemid"))));
					}
				}
			}
		}
		else if(mSearchLayer == 2){
			sb.append(StringUtil.format(" AND searchable.category2 = %s ", DatabaseUtils.sqlEscapeString(mSearchItemId[mSearchLayer])));
		}
		mAdditionalWhereSql = sb.toString();
	}

	/* カテゴリリストポップアップの内容を作成する */
    @Override
    protected void popupCreateCategoryList(final String itemId,
                                           Boolean isIncludeRecommendation,
                                           String refineSearchText) {
        // Fills the category popup. At top level it adds "All" and, if allowed, recommendation
        // rows. It then adds categories from spot_category, or from tour_category when itemId is
        // empty, and finally sizes the list and restores its scroll.
        SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);

        /* 絞込みSQL */
        String refineSearchSQL = "";
        // With a location, the counts use the same distance test as the AR search. Without one
        // they count every row.
        if (mMyLocation != null) {
            //	距離判定用の cos 値を計算
            double distcos = Math.cos((mArRange / 1000.0) / 6371.0);
            double radlat = Math.toRadians(mMyLocation.getLatitude());
            double radlong = Math.toRadians(mMyLocation.getLongitude());
            double qsinlat = Math.sin(radlat);
            double qcoslat = Math.cos(radlat);
            double qsinlng = Math.sin(radlong);
            double qcoslng = Math.cos(radlong);
            refineSearchSQL = ""
                    + " AND (sinLatitude*(" + qsinlat + ") + "
                    + "cosLatitude*(" + qcoslat + ")*(cosLongitude*(" + qcoslng + ")+sinLongitude*(" + qsinlng + "))) > " + distcos;
        }

        /* 一旦中身削除 */
        mPopupAdapter.clear();
        mPopupAdapter.setCountVisible(
                getResources().getBoolean(R.bool.app_function_content_category_count_visible));

        StringBuilder sb;
        Cursor cr;
        // A null flag adds no rows; only the sizing and highlight steps below run.
        if (isIncludeRecommendation != null) {
            ContentsListPopupData data;
            if (itemId.equals("0")) {
                /* 親カテゴリの場合は まず「全て」表示する */
                sb = new StringBuilder();
                sb.append(StringUtil.format("SELECT count(id) FROM searchable WHERE searchable_type='1' %s ", refineSearchSQL));
                String stampRallyCategory = StampRally.getStampRallyCategoryId(mEnv);
                if (stampRallyCategory.length() != 0) {
                    sb.append(StringUtil.format(" AND searchable.category1 <> %s ",
                            DatabaseUtils.sqlEscapeString(stampRallyCategory)));
                }
                String sql = sb.toString();
                cr = db.rawQuery(sql, null);
                data = new ContentsListPopupData();
                data.itemid = "";
                data.name = getResources().getString(R.string.all);
                data.layer = 0;
                data.pearentid = "";
                // A count of -1 means the count is not displayed.
                if (getResources().getBoolean(R.bool.app_function_content_category_all_count_visible)) {
                    if (cr.moveToFirst()) {
                        data.count = cr.getInt(0);    // スポット数
                    }
                } else {
                    // カウントは表示しない
                    data.count = -1;
                }
                cr.close();
                mPopupAdapter.add(data);
            }

            if (isIncludeRecommendation && itemId.equals("0")) {
                /* 親カテゴリの場合は 「おすすめ」表示する */
                sb = new StringBuilder();
                sb.append(StringUtil.format("SELECT count(id) FROM searchable WHERE searchable_type='2' %s ", refineSearchSQL));
                String sql = sb.toString();
                cr = db.rawQuery(sql, null);
                data = new ContentsListPopupData();
                data.itemid = "";                                    // おすすめ は itemid をもたないので空にしておく
                data.name = getResources().getString(R.string.recommendation);
                data.layer = 1;
                data.pearentid = "";
                if (cr.moveToFirst()) {
                    data.count = cr.getInt(0);    // スポット数
                }
                cr.close();
                // 0件の場合は表示しない フラグがあるかどうか
                if (data.count != 0 || getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content) != true) {
                    // スポット数が0以上個あるか表示しない設定ではない場合追加する
                    mPopupAdapter.add(data);
                }
            }

            sb = new StringBuilder();
            // A non-empty itemId lists spot categories under that parent. An empty one lists tour
            // categories.
            if (!itemId.equals("")) {
                // リスト追加
                if (itemId.equals("0")) {
                    // カテゴリ
					sb.append(StringUtil.format("SELECT itemid, name ,parentid ,(SELECT count(id) FROM searchable WHERE searchable_type='1' AND category1 = spot_category.itemid %s) AS count ", refineSearchSQL
					));
				}
				else {
					sb.append(StringUtil.format("SELECT itemid, name ,parentid ,(SELECT count(id) FROM searchable WHERE searchable_type='1' AND category2 = spot_category.itemid %s) AS count ", refineSearchSQL
					));
				}
				sb.append("FROM spot_category ");
				sb.append(StringUtil.format("WHERE parentid = %s ", DatabaseUtils.sqlEscapeString(itemId)));
				if( itemId.equals("0")) {
					// 親カテゴリ時はアイコンあり＋数があるものだけ表示する
					sb.append("AND length(icon) > 0 ");
					if(getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content)) {
						sb.append(StringUtil.format(" AND (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category1 = spot_category.itemid %s) > 0 ", refineSearchSQL));
					}
				} else {
					// 小カテゴリ時は数があるものだけ表示する
					if(getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content)) {
						sb.append(StringUtil.format(" AND (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category2 = spot_category.itemid %s) > 0 ", refineSearchSQL));
					}
				}
			} else {
				// おすすめカテゴリ
				sb.append(StringUtil.format("SELECT itemid, name,(SELECT count(id) FROM searchable WHERE searchable_type='2' AND category1 = tour_category.itemid %s) AS count ", refineSearchSQL));
				sb.append("FROM tour_category ");
				// ０件は表示しない
				if(getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content)) {
					sb.append(StringUtil.format("WHERE (SELECT count(id) FROM searchable WHERE searchable_type='2' AND category1 = tour_category.itemid %s) > 0 ", refineSearchSQL));
				}
			}
			sb.append("ORDER BY sortid ");
			String sql = sb.toString();
			cr = db.rawQuery(sql, null);

			boolean isRecordExists = cr.moveToFirst();
			while (isRecordExists) {
				data = new ContentsListPopupData();
				data.itemid = cr.getString(cr.getColumnIndex("itemid"));
				data.name = cr.getString(cr.getColumnIndex("name"));
				// Children of "0" are layer 1 and others are layer 2. Tour rows get layer 2 and no
				// parent, since their query has no parentid column.
				data.layer = (itemId.equals("0")) ? 1 : 2;
				if (!itemId.equals("")) data.pearentid = cr.getString(cr.getColumnIndex("parentid"));
				data.count = cr.getInt(cr.getColumnIndex("count"));    // スポット数
				mPopupAdapter.add(data);
				isRecordExists = cr.moveToNext();
			}
			cr.close();
		}

		// リストのサイズを設定
		float	density = getResources().getDisplayMetrics().density;
		LinearLayout popupView = ((LinearLayout) findViewById(R.id.contentsPopupCategoryContents));
        // Under the maximum, the height is 32 dp per row plus half a row plus 10 dp. Three rows at
        // density 2 give 32*2*3.5 + 0.5 + 20 = 244 px. Otherwise the height is 250 dp.
        if(POPUP_MAX_DISPLAY_ITEM > mPopupAdapter.getCount()){
			// 7件未満時のサイズ
			popupView.getLayoutParams().height = (int) ((32.0F*density*(mPopupAdapter.getCount()+0.5F)) + 0.5F + (10.0F*density));
        }
        else {
			popupView.getLayoutParams().height = (int) (250.0F*density + 0.5f);
        }
		/* 画面スケールに合わせてサイズ調整 */
		popupView.getLayoutParams().height = ViewScaleUtil.getInstance(this).getScaledValue(popupView.getLayoutParams().height);

		// カテゴリのIDからポップアップ上のハイライト位置を決める
		Intent i = getIntent();
		// The "-1" sentinel with no intent data is reset, and "All" is highlighted.
		if(mRecommendationSelectedItemId.equals("-1") && i.getDataString() == null){
			mRecommendationSelectedItemId = "";
			mPopupAdapter.setSelectedItemName(getResources().getString(R.string.all));
		}
		// Top level highlights the layer-1 selection; deeper lists highlight the layer-2 one.
		mPopupAdapter.setSelectedItemId((itemId.equals("0"))?mSearchItemId[1]:mSearchItemId[2]);



		final String id = itemId;
		final ListView listView = (ListView) findViewById(R.id.contentsListPopupListView);
		// Posted so the scroll position is applied after the list has laid out its new rows.
		listView.post(new Runnable() {
			@Override
			public void run() {
				// リストのスクロール位置を復帰させる
				final ListView listView = (ListView) findViewById(R.id.contentsListPopupListView);
                ListViewScrollPosition targetPosition = null;
                if (id.equals("0")) {
                    targetPosition = mRecommendationPopupListViewPosition;
                } else {
                    targetPosition = mCategoryPopupListViewPosition;
                }
                listView.setSelectionFromTop(targetPosition.getPosition(), targetPosition.getOffset());

				// リストの下矢印を表示するかどうかを決める
				listView.post(new Runnable() {
					@Override
					public void run() {
						// リストスクロール位置を更新してからのチェックが必要
						ListView listView = (ListView) findViewById(R.id.contentsListPopupListView);
						if (mPopupAdapter.getCount() > POPUP_MAX_DISPLAY_ITEM && listView.getLastVisiblePosition() < (listView.getCount() - 1)) {
							switchDisplayPopupDownArrow(View.VISIBLE);
						} else {
							switchDisplayPopupDownArrow(View.GONE);
						}
					}
				});
			}
		});
		popupView.requestLayout();
	}
	// end popupCreateCategoryList

	// jsonファイルに書かれたフォトフレーム情報を読み込み
	public void initPhotoFrameArrayIfNeeded() {
		// Loaded once. Any read or parse error leaves an empty list, so photo frames are simply
		// absent.
		if(mPhotoFrameArray == null ) {
			mPhotoFrameArray = new ArrayList<PhotoFrameInfo>();
			try {
				JSONArray jsonA = new JSONObject(AssetUtil.readAssetFile(this, "appDefinitions/ar/photoFrame.json")).getJSONArray("photoFrame");
				for (int i = 0; i < jsonA.length(); i++) {
					JSONObject j = jsonA.getJSONObject(i);
					PhotoFrameInfo item = new PhotoFrameInfo(this);
					item.balloonIndex = j.getString("index");
					item.latitude = Double.parseDouble(j.getString("latitude"));
					item.longitude = Double.parseDouble(j.getString("longitude"));
					if (j.has("name")) {
						item.title = j.getString("name");
					}
					if (j.has("note")) {
						item.detail = j.getString("note");
					}
					// Latitude, longitude and distance are read as strings and parsed. A missing
					// field throws and ends the whole load.
					item.distance = Double.parseDouble(j.getString("distance"));

					// 通常スポットの距離と重ならない大きな値を設定
					item.distcos = 50000 + i;

					// isNull treats a missing key and a JSON null alike. Absent values become "-1"
					// for extendIndex and "" for logo and logo size.
					item.extendIndex = j.isNull("extendindex") ? "-1" : j.getString("extendindex");
					item.logoFile = j.isNull("logo") ? "" : j.getString("logo");
					item.logoSize = j.isNull("logoSize") ? "" : j.getString("logoSize");
					mPhotoFrameArray.add(item);
				}
			}catch (Exception e) {
				mPhotoFrameArray = new ArrayList<PhotoFrameInfo>();
			}
		}
	}

    protected DisplayMode getDisplayMode() {
    	return mDisplayMode;
    }
    /**
     * Restores the map, hides the logo and flip button, and returns to the rear camera if the
     * front one is active. It then resets the tag view's photo-frame animation flag and the log
     * IDs.
     */
    protected void backToDefaultDisplayMode() {
    	mDisplayMode = DisplayMode.DEFAULT;
    	findViewById(R.id.ar_map_container_layout).setVisibility(View.VISIBLE);

		mLogoView.setVisibility(View.INVISIBLE);		// フォトフレーム の時だけ表示

		// フリップボタンも非表示
    	mFlipCameraButton.setVisibility(View.GONE);

		// 後面カメラに変更する
		if(mIsCameraFront) {
			doFlipCamera();
		}

		mTagView.setFinishPhotoFrameInitAnimation(false);

    	// ログIDを再更新
    	updateLogIDs();
    }

    protected void gotoPhotoFrameDisplayMode(Drawable drawLogo, float[] logoSize) {
    	// The mode is set first so that updateLogIDs at the end picks the photo-frame IDs. The
    	// sensor and location handlers also start skipping from here on.
    	mDisplayMode = DisplayMode.PHOTOFRAME;

        /* ARコントローラのポップアップを閉じる */
		mIsShowingNumberChosser = false;
		mIsShowingRangeChosser = false;

		mChooser.hide();
		popupHideCategoryList();

		// マップをフォトフレーム画面上では非表示にする
		findViewById(R.id.ar_map_container_layout).setVisibility(View.GONE);


		// ロゴ出力設定
    	if(drawLogo != null) {
    		// A null drawable keeps the current logo image.
    		mLogoView.setImageDrawable(drawLogo);	// フォトフレーム表示時はロゴ変更を行う
    	}

    	// ロゴサイズ調整
		if(logoSize != null) {
			// カスタムロゴサイズ
			adjustCustomLogoSize(logoSize);
		}else {
			// デフォルト画像サイズに合わせる
			adjustDefaultLogoSize();
		}

		// Shown only after sizing, so it appears at its final size.
		mLogoView.setVisibility(View.VISIBLE);		// フォトフレーム の時だけ表示

		// フリップボタン表示
		if(getResources().getBoolean(R.bool.app_function_ar_use_flip_camera)) {
			// 設定が有効な場合
			if(CameraUtil.isFrontCameraAvailable()) {
				// カメラが有効な場合のみ
				mFlipCameraButton.setVisibility(View.VISIBLE);
			}
		}
    	// ログIDを再更新
    	updateLogIDs();
    }

	/** カスタムロゴサイズを調整 */
	private void adjustCustomLogoSize(float[] customLogoSize) {
		// Saved so that onWindowFocusChanged reapplies this size. The size is in dp, times density
		// and view scale, with no half-width cap. Example: 100x40 at density 2 and scale 1.5 gives
		// 300x120.
		mCustomLogoSize = customLogoSize;

		double density = getResources().getDisplayMetrics().density;
		density *= ViewScaleUtil.getInstance(this).getScale();
		double logoWidth = (customLogoSize[0] * density);
		double logoHeight = (customLogoSize[1] * density);

		// layout params を書き換え
		ViewGroup.LayoutParams param = mLogoView.getLayoutParams();
		param.width = (int)logoWidth;
		param.height = (int)logoHeight;
		mLogoView.setLayoutParams(param);
	}

    /**
     * Precedence is photo-frame mode, then a timeline launch, then the normal screen. Within the
     * last two, layer 0 and deeper layers get different screen IDs.
     */
    @Override
    protected void updateLogIDs() {
    	// 表示状態に応じてログIDを切り替える
    	if(mDisplayMode == DisplayMode.PHOTOFRAME) {
    		// フォトフレーム表示時
    		functionID = 15;
    		screenID = 90;
    		dataType = 9;
    	}
    	else if(mCallFormTimeLine) {
    		// タイムラインから起動時
    		if(mSearchLayer == 0) {
        		functionID = 4;
        		screenID = 62;
        		dataType = 7;

    		} else {
        		functionID = 4;
        		screenID = 85;
        		dataType = 7;
    		}
    	} else {
    		if(mSearchLayer == 0) {
        		functionID = 7;
        		screenID = 24;
        		dataType = 7;

    		} else {
        		functionID = 7;
        		screenID = 84;
        		dataType = 7;
    		}
    	}
    }

}
