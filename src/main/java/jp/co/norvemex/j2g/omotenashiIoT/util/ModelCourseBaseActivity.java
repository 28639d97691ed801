/*
 * Loads a model course and its ordered spots from the local SQLite database and draws them as pins
 * and a route line on either a Google map or an osmdroid map. It also opens the spot detail,
 * navigation and gallery screens. GetModelcourseDataAsyncTask fills the shared mModelCourseData in
 * the background, then calls onGetModelcourseDataAsyncTaskComplete on the UI thread, which
 * subclasses can override. Only after that do setNaviCourse or setNaviCourseOnOSM have spots to
 * draw, and both append each pin they draw to mMapCourceIconsList. Spots whose course value is not
 * 0 never get a pin.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.ContentsDetailActivity;
import jp.co.norvemex.j2g.omotenashiIoT.ContentsGalleryRotationActivity;
import jp.co.norvemex.j2g.omotenashiIoT.ModelCourseNaviActivity;
import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMItemOverlay;
import jp.co.norvemex.j2g.omotenashiIoT.osm.OSMSimpleLocationOverlay;

import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class ModelCourseBaseActivity extends MapBaseActivity {

    // カスタムピンの見出し
    private static String CUSTOM_NAVI_PIN_START = "S";
	/**
	 * Besides being the start and goal pin labels, these strings are compared in
	 * getCustomNaviMarker to pick the green or red pin image; numbered pins use digits, so they
	 * never match either.
	 */
	private static String CUSTOM_NAVI_PIN_GOAL = "G";

	/**
	 * Filled in place by GetModelcourseDataAsyncTask; it must be assigned before that task or
	 * either drawing method runs, because neither of them creates it.
	 */
	protected ModelCourseData mModelCourseData;
	/**
	 * One entry per drawn pin, linking its marker or overlay item to the spot id and first photo;
	 * the drawing methods add to it and never clear it.
	 */
	protected List<MapIconInfo> mMapCourceIconsList = new ArrayList<MapIconInfo>();
	/**
	 * When true, setNaviCourseOnOSM adds a current-location overlay and starts location updates
	 * after drawing the course.
	 */
	protected boolean mEnableOSMMyLocationForModelCourseBase = true;

	/**
	 * 各アクテビティごとUI要素セットアップ処理
	 */
	@Override
	protected void setupUIElements() {
	}

	/**
	 * スポット詳細表示アクティビティ呼出
	 * @param spotId
	 */
	public void showSpotActivity(String spotId) {
		Intent intent = new Intent(this, ContentsDetailActivity.class);
		intent.putExtra("extraContentsItemId", spotId);
		// The current course id travels with the spot id, so mModelCourseData must already be
		// loaded.
		intent.putExtra("extraModelCourseID", mModelCourseData.modelCourseId);
		startActivity(intent);
	}

	/**
	 * モデルコースナビ アクテビティ呼出
	 * @param modeCourseId
	 * @param modelCourseName
	 */
	protected void showNaviActivity(String modeCourseId,String modelCourseName) {
		Intent intent = new Intent(this, ModelCourseNaviActivity.class);
		intent.putExtra("extraContentsItemId", modeCourseId);
		intent.putExtra("extraTitle", modelCourseName);
		startActivity(intent);
	}
	/**
	 * 写真ギャラリー&詳細 アクテビティ呼出
	 * @param modeCourseId
	 */
	protected void showPicGalleryActivity(String modeCourseId) {
		Intent intent = new Intent(this, ContentsGalleryRotationActivity.class);
		intent.putExtra("extraContentsGalleryType", 3);
		intent.putExtra("extraContentsItemId", modeCourseId);
		startActivity(intent);
	}

	/**
	 * コースをセットする GoogleMap
	 */
	protected void setNaviCourse() {
		// Only spots with course 0 get pins: the first such spot gets S, the spot at
		// getLastSpotIdx gets G, and those between are numbered 1, 2, 3 in order. For course
		// values [1,0,1,0,0], index 1 is S, index 3 is 1 and index 4 is G.
		boolean setStartSpot = false;
		int lastSpotIdx = getLastSpotIdx();
		// Coordinates already pinned in this pass; a later pin on the same point gets the taller
		// bitmap from getCustomNaviMarker.
		HashSet<LatLng> CoordinateData = new HashSet<LatLng>();

		// Removes the markers and line from any earlier call, so redrawing does not stack pins.
		mMap.clear();
		PolylineOptions lineOption = new PolylineOptions();
		int spotNum = 1;
		for (int idx=0; idx<mModelCourseData.modelCourseSpotList.size(); idx++) {
			ModelCourseSpot tempSpot = mModelCourseData.modelCourseSpotList.get(idx);
			//コースが、車コース「１」（モデルコース表示）は経路Pinしない
			if (0==tempSpot.course ){
				boolean CoordinateFlag = CoordinateData.contains(new LatLng(tempSpot.latitude,tempSpot.longitude));
				MapIconInfo iconInfo = new MapIconInfo();
				// The start check comes first, so a course with a single pinned spot shows only an
				// S pin and no G.
				if (!setStartSpot) {
					Bitmap pin = getCustomNaviMarker(CUSTOM_NAVI_PIN_START,CoordinateFlag);
					BitmapDescriptor markerIcon;
					// A null bitmap means the configured pin type does not render this label, so a
					// green default marker is used instead.
					if (pin != null) {
						markerIcon = BitmapDescriptorFactory.fromBitmap(pin);
					} else {
						markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
					}
					iconInfo.marker = mMap.addMarker(new MarkerOptions()
							.position(new LatLng(tempSpot.latitude, tempSpot.longitude))
							.title(tempSpot.spotName)
							.icon(markerIcon)
							.snippet(tempSpot.spotEexplain));
					setStartSpot = true;
				}else{
					if (idx == lastSpotIdx) {
						Bitmap pin = getCustomNaviMarker(CUSTOM_NAVI_PIN_GOAL,CoordinateFlag);
						BitmapDescriptor markerIcon;
						if (pin != null) {
							markerIcon = BitmapDescriptorFactory.fromBitmap(pin);
						} else {
							markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
						}
						iconInfo.marker = mMap.addMarker(new MarkerOptions()
								.position(new LatLng(tempSpot.latitude,tempSpot.longitude))
								.title(tempSpot.spotName)
								.icon(markerIcon)
								.snippet(tempSpot.spotEexplain));

					} else {
						Bitmap pin = getCustomNaviMarker(String.valueOf(spotNum),CoordinateFlag);
						BitmapDescriptor markerIcon;
						if (pin != null) {
							markerIcon = BitmapDescriptorFactory.fromBitmap(pin);
						} else {
							markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
						}
						iconInfo.marker = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(tempSpot.latitude,tempSpot.longitude))
						.title(tempSpot.spotName)
						.icon(markerIcon)
						.snippet(tempSpot.spotEexplain));
						// The counter advances only for intermediate pins, so S and G never use up
						// a number.
						spotNum++;
					}
				}
				iconInfo.itemId = tempSpot.spotId;
				iconInfo.photo1 = tempSpot.photo1;
				mMapCourceIconsList.add(iconInfo);
				CoordinateData.add(new LatLng(tempSpot.latitude,tempSpot.longitude));
			}
			//ドライブマップでは、コースをセットしない
			if (mModelCourseData.mapmode == 0) {
				// With mapmode 0 the line runs from the first pinned spot through the goal index,
				// including unpinned spots between them; in the example above it joins indices 1
				// to 4. Otherwise the polyline is still added, but with no points.
				if (setStartSpot && idx <= lastSpotIdx) {
					lineOption.add(new LatLng(tempSpot.latitude,tempSpot.longitude));
				}
			}
		}
		CoordinateData.clear();
		// The width comes from a string resource parsed with Float.valueOf, so it must hold a
		// decimal number or a NumberFormatException is thrown.
		lineOption.width(Float.valueOf((String)getText(R.string.model_course_map_line_width)));
		lineOption.color(getResources().getColor(R.color.model_course_map_line_color));
		lineOption.geodesic(true);
		mMap.addPolyline(lineOption);
	}

	/**
	 * 最終出力スポットの位置取得
	 * @return 最終出力スポットの位置
	 */
	protected Integer getLastSpotIdx() {

		// Scans backwards for the last spot with course 0. If there is none, it falls back to the
		// last index, which is -1 for an empty list.
		Integer lastIdx = mModelCourseData.modelCourseSpotList.size() - 1;
		for (; lastIdx>=0; lastIdx-- ) {
			ModelCourseSpot spot = mModelCourseData.modelCourseSpotList.get(lastIdx);
			//コースが、「１」（モデルコース表示）のスポットは出力しない
			if ( 0==spot.course ){
				return lastIdx;
			}
		}

		lastIdx = mModelCourseData.modelCourseSpotList.size() - 1;
		return lastIdx;
	}

	/**
	 * カスタムピンのBitmapを生成して返却する
	 *
	 * @param pinText
	 * @param mCoordinateFlag
	 * @return
	 */
	private Bitmap getCustomNaviMarker(String pinText,Boolean mCoordinateFlag) {
		// xmlを元にViewを生成
		Bitmap b = null;
		// A pinType of 0 turns custom pins off (null is returned), 1 renders only the S and G
		// labels, and any other value renders every label.
		int pinType = getResources().getInteger(R.integer.model_course_navi_pin_type);
		if( pinType != 0 && ( pinType != 1 || pinText.equals(CUSTOM_NAVI_PIN_START) || pinText.equals(CUSTOM_NAVI_PIN_GOAL) ))
		{
			View v = LayoutInflater
					.from(this)
					.inflate(R.layout.item_modelcourse_navi_pin, null);
			TextView tv = (TextView) v.findViewById(R.id.modelCourseNaviPinNumber);
			tv.setText(pinText);

			ImageView iv = (ImageView)v.findViewById(R.id.pinImage);
			if( pinText.equals( CUSTOM_NAVI_PIN_START)){
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				iv.setImageResource(R.drawable.gre);
			}else if( pinText.equals( CUSTOM_NAVI_PIN_GOAL )){
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				iv.setImageResource(R.drawable.red);
			}else{
				iv.setImageResource(R.drawable.pur);
			}

			// 記録用Bitmap生成
			if (v.getMeasuredHeight() > 0)
				return b;

			// The bitmap and layout height grow by a third using integer division; a measured
			// height of 30 px gives 40 px.
			if (mCoordinateFlag) { //被ったSpotの場合PinをＳｐｏｔの分下にずらす。
				v.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				b = Bitmap.createBitmap( v.getMeasuredWidth(), v.getMeasuredHeight() + v.getMeasuredHeight() / 3,
										Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				// 数値はさっきと一緒（初期位置
				v.layout(0, 0, v.getMeasuredWidth(),v.getMeasuredHeight() + v.getMeasuredHeight() / 3);
				v.draw(c);

			} else { //通常はそのままで
				v.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(),
										Bitmap.Config.ARGB_8888);

				Canvas c = new Canvas(b);
				// 数値はさっきと一緒（初期位置
				v.layout(0, 0, v.getMeasuredWidth(),v.getMeasuredHeight());
				v.draw(c);

			}
		}
		return b;
	}

	/**
	 * Unlike setNaviCourse, the line here joins every spot in list order regardless of course or
	 * mapmode. Pin colour follows the position in the whole list: index 0 is green, the last index
	 * red, others blue, and there are no numbers. For [1,0,1,0,0], indices 1 and 3 are blue, 4 is
	 * red and no green pin appears.
	 */
	protected void setNaviCourseOnOSM(boolean needSnippet) {
		if( mOSMMapView == null ){
			// The map view is fetched lazily from the fragment on the first call.
			mOSMMapView = mOSMFragment.getMapView();
		}
		// Drops every overlay, including the earlier line and location overlay, before they are
		// added again.
		mOSMMapView.getOverlays().clear();
		Polyline polyline = new Polyline(this);
		List<GeoPoint> points = new ArrayList<GeoPoint>();

        // The item overlay is created only once and reused later; its earlier items are removed
        // before the pins are added again.
        if (mOSMItemOverlay == null) {
            mOSMItemOverlay = new OSMItemOverlay<OverlayItem>(new ArrayList<OverlayItem>(),
                    new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

                        @Override
                        public boolean onItemSingleTapUp(int index, OverlayItem item) {
                            // マーカータップ時の処理.
                            return osmOnItemSingleTapUp(index, item);
                        }

                        @Override
                        public boolean onItemLongPress(int index, OverlayItem itme) {
                            return false;
                        }
                    },
                    new OSMItemOverlay.OnFocusedItemDescriptionTapListener<OverlayItem>() {
                        // インフォウィンドウタップ時の処理.
                        @Override
                        public boolean onFocusedItemDescriptionTapUp(int index,
                                OverlayItem item) {
                            return osmOnFocusedItemDescriptionTapUp(index, item);
                        }
                    },
                    new ResourceProxyImpl(this));
        } else {
            mOSMItemOverlay.removeAllItems();
        }
		mOSMItemOverlay.setFocusItemsOnTap(true);
		// Tapping a pin focuses it, but the focused item is not drawn a second time.
		mOSMItemOverlay.setDrawFocusedItem(false);

		for (int idx=0; idx<mModelCourseData.modelCourseSpotList.size(); idx++) {
			ModelCourseSpot tempSpot = mModelCourseData.modelCourseSpotList.get(idx);
			points.add(new GeoPoint(tempSpot.latitude, tempSpot.longitude));

			if (0==tempSpot.course ){
				MapIconInfo iconInfo = new MapIconInfo();

				String snippet = "";
				// Without a snippet request, each pin gets an empty snippet.
				if (needSnippet) {
					snippet = getShrinkedSnippet(tempSpot.spotEexplain);
				}
				if (idx == 0) {
					iconInfo.item = new OverlayItem(tempSpot.spotName, snippet, new GeoPoint(tempSpot.latitude, tempSpot.longitude));
					iconInfo.item.setMarker(getResources().getDrawable(R.drawable.osm_pin_green));
				} else if (idx == (mModelCourseData.modelCourseSpotList.size() - 1)) {
					iconInfo.item = new OverlayItem(tempSpot.spotName, snippet, new GeoPoint(tempSpot.latitude, tempSpot.longitude));
					iconInfo.item.setMarker(getResources().getDrawable(R.drawable.osm_pin_red));
				} else {
					iconInfo.item = new OverlayItem(tempSpot.spotName, snippet, new GeoPoint(tempSpot.latitude, tempSpot.longitude));
					iconInfo.item.setMarker(getResources().getDrawable(R.drawable.osm_pin_blue));
				}

				mOSMItemOverlay.addItem(iconInfo.item);
				iconInfo.itemId = tempSpot.spotId;
				iconInfo.photo1 = tempSpot.photo1;
				mMapCourceIconsList.add(iconInfo);
			}
		}
		polyline.setWidth(Float.valueOf((String)getText(R.string.model_course_map_line_width)));
		polyline.setColor(getResources().getColor(R.color.model_course_map_line_color));
		polyline.setGeodesic(true);
		polyline.setPoints(points);
		// Overlays draw in list order, so the line sits under the pins and the location overlay
		// sits above both.
		mOSMMapView.getOverlays().add(polyline);
		mOSMMapView.getOverlays().add(mOSMItemOverlay);

		if (mEnableOSMMyLocationForModelCourseBase) {
			// A new location overlay is created on each call; the previous one was removed by the
			// clear above.
			mMyLocationOverlay = new OSMSimpleLocationOverlay(this);
			// Without a fix yet, the overlay starts without a location and draws nothing.
			mMyLocationOverlay.setLocation(LocationUtil.getCurrentLocation(this) == null ? null : new GeoPoint(LocationUtil.getCurrentLocation(this)));
			mOSMMapView.getOverlays().add(mMyLocationOverlay);
			startOSMCurrentLocationUpdate();
		}

		mOSMMapView.invalidate();
	}

	/**
	 * Strings of up to 14 characters are kept as they are; longer ones become their first 13
	 * characters plus "...". A 20-character text therefore becomes 16 characters. The source must
	 * not be null.
	 */
	private String getShrinkedSnippet(String source) {
		String resultStr = source;
		if (source.length() > 14) {
			resultStr = source.substring(0, 13) + "...";
		}
		return resultStr;
	}

	/**
	 * モデルコース表示データを非同期で取得
	 *	注意 複数個所からコールされるため　コールする場所で呼ばれなくてもいいinterfaceを用意
	 */
	public class GetModelcourseDataAsyncTask extends AsyncTask<String , Void , Void> {
		/**
		 * Expects the model course id in params[0] and escapes it with sqlEscapeString before
		 * building both queries. Results are written straight into mModelCourseData from the
		 * background thread.
		 */
		@Override
		protected Void doInBackground(String ... params) {

			// モデルコースIDを受け取る
			String modelCourceId = params[0];

			// DB取得
			SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);

			// モデルコース本体データ取得
			StringBuilder sqlStr = new StringBuilder();
			sqlStr.append(" SELECT itemid, coursename, photo1, photo2 ,photo3 ,photo4 ,photo5 ,modelcourseexplain ,mapmode");
			sqlStr.append(" FROM modelcourse");
			sqlStr.append(" WHERE itemid = " + DatabaseUtils.sqlEscapeString(modelCourceId));
			sqlStr.append(" LIMIT 1;");
			Cursor cursor = db.rawQuery(sqlStr.toString() , null);
			cursor.moveToFirst();

			// With no course row, it returns before the spot lists are touched, so earlier spots
			// stay in place; onPostExecute still runs.
			if (cursor.getCount() != 1) {
				cursor.close();
				return null;
			}

			// モデルコース本体データ編集
			mModelCourseData.modelCourseId = cursor.getString(0);
			mModelCourseData.courseName = cursor.getString(1);
			mModelCourseData.photo1 = cursor.getString(2);
			mModelCourseData.photo2 = cursor.getString(3);
			mModelCourseData.photo3 = cursor.getString(4);
			mModelCourseData.photo4 = cursor.getString(5);
			mModelCourseData.photo5 = cursor.getString(6);
			mModelCourseData.eexplain = cursor.getString(7);
			mModelCourseData.mapmode = cursor.getInt(8);

			cursor.close();

			// スポットデータ取得
			cursor = db.rawQuery(
					" SELECT " +
							"   s.itemid," +
							"   s.spotname," +
							"   s.course," +
							"   s.latitude," +
							"   s.longitude," +
							"   s.spotexplain," +
							"   s.photo1," +
							"   s.photo2," +
							"   s.photo3," +
							"   s.photo4," +
							"   s.photo5," +
							"   s.tagid " +
							" FROM modelcourse_spot ms" +
							" INNER JOIN spot s ON " +
							"  ms.spotitemid = s.itemid" +
							" WHERE ms.modelcourseitemid = " + DatabaseUtils.sqlEscapeString(modelCourceId) + "" +
							" ORDER BY ms.sortid" ,
					null );

			// The result of moveToFirst drives the loop below; each moveToNext result decides
			// whether another row is read.
			boolean isRecordExists = cursor.moveToFirst();

			// モデルコースに紐づくスポットデータ編集
			mModelCourseData.modelCourseSpotList.clear();
			mModelCourseData.modelCourseSpotIdList4Chk.clear();
			mModelCourseData.modelCourseSpotLatLngBounds = null;

			if (cursor.getCount() < 1) {
				cursor.close();
				return null;
			}

			// スポットデータ編集
			double minLatitude = 90.0;
			double minLongitude = 180.0;
			double maxLatitude = -90.0;
			double maxLongitude = -180.0;

			while(isRecordExists) {
				ModelCourseSpot data = new ModelCourseSpot();
				data.spotId = cursor.getString(0);
				data.spotName = cursor.getString(1);
				data.course = cursor.getInt(2);
				data.latitude = cursor.getFloat(3);
				data.longitude = cursor.getFloat(4);
				data.spotEexplain = cursor.getString(5);
				data.photo1 = cursor.getString(6);
				data.photo2 = cursor.getString(7);
				data.photo3 = cursor.getString(8);
				data.photo4 = cursor.getString(9);
				data.photo5 = cursor.getString(10);
				data.tagid = cursor.getString(11);
				mModelCourseData.modelCourseSpotList.add(data);
				// Kept in the same order as modelCourseSpotList, holding only the ids.
				mModelCourseData.modelCourseSpotIdList4Chk.add(data.spotId);

				// 地図表示のため緯度・経度の最小値・最大値取得
				if (minLatitude > data.latitude) {
					minLatitude = data.latitude;
				}

				if (minLongitude > data.longitude) {
					minLongitude = data.longitude;
				}

				if (maxLatitude < data.latitude) {
					maxLatitude = data.latitude;
				}

				if (maxLongitude < data.longitude) {
					maxLongitude = data.longitude;
				}

				isRecordExists = cursor.moveToNext();
			}

			// Southwest and northeast corners of a box that covers every spot, pinned or not.
			mModelCourseData.modelCourseSpotLatLngBounds = new LatLngBounds(
					new LatLng(minLatitude , minLongitude) ,
					new LatLng(maxLatitude , maxLongitude) );

			cursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the UI thread after every outcome, including the early returns.
			onGetModelcourseDataAsyncTaskComplete();

			return;
		}
	}

	/**
	 * GetModelcourseDataAsyncTask 非同期処理 完了コール用interface
	 */
	public void onGetModelcourseDataAsyncTaskComplete(){
		// Does nothing by default; subclasses override it to react once loading ends.
		return;
	}

	public class ModelCourseData {

		public String modelCourseId = "";
		public String courseName = "";
		public String photo1 = "";
		public String photo2 = "";
		public String photo3 = "";
		public String photo4 = "";
		public String photo5 = "";
		public String eexplain ="";
		/**
		 * A value of 0 makes setNaviCourse draw the route line.
		 */
		public Integer mapmode = 0;

		public ArrayList<ModelCourseSpot> modelCourseSpotList = new ArrayList<ModelCourseSpot>();
		public ArrayList<String> modelCourseSpotIdList4Chk= new ArrayList<String>();
		/**
		 * Stays null until a course with at least one spot has been loaded.
		 */
		public LatLngBounds modelCourseSpotLatLngBounds = null;
    }

	public class ModelCourseSpot {

        public String 	spotId = "";
        public String 	spotName = "";
        /**
         * 0 marks a spot that gets a pin in both drawing methods.
         */
        public Integer	course = 0;
        public Float 	latitude = 0f;
        public Float 	longitude = 0f;
        public String 	spotEexplain = "";
        public String 	photo1 = "";
        public String 	photo2 = "";
        public String 	photo3 = "";
        public String 	photo4 = "";
        public String 	photo5 = "";
        public String 	tagid = "";
    }
}
