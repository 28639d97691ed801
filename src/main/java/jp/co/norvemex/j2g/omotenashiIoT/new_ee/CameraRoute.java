/*
 * Turns a timeline of stays, annotations and location samples into an ordered list of camera moves
 * for a map, appended to cameraPositionList in call order. Location samples collect in a buffer.
 * add emits a move whenever an intermediate point strays too far from the straight line between
 * the buffer's first and last points. finshSession flushes whatever path remains. Each move's
 * duration is its distance divided by 0.16, clamped to 1500–5000 ms.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * 移動経路を表すルートをまとめたクラス
 */
public class CameraRoute{
	/** カメラの移動ルートをまとめたリスト */
	public ArrayList<CameraRouteData> cameraPositionList = new ArrayList<CameraRouteData>();

	/** 今までの移動経路格納領域 */
	private ArrayList<LatLng> buffer = new ArrayList<LatLng>();
	
	/** ステップカウント値 */
	static int mCameraRouteIndex = 0;

	
	/**
	 * 滞在ルートをまとめて追加する
	 * <p>滞在時のカメラ設定で追加する
	 * @param latlng 座標
	 * @param recodeId timeline row id
	 */
	public void addStay(LatLng latlng, long recodeId){
		// Stay entries use kind 0 and recodeType −1 with a fixed 2000 ms move, while annotations
		// use kind −1; these sentinels tell the entry types apart.
		CameraPosition camPos 
			= CameraPosition.builder().target(latlng).zoom(17).tilt(60).build();
		cameraPositionList.add(new CameraRouteData(camPos, 0, -1, 2000, recodeId));

	}

	/**
	 * アノテーションルートをまとめて追加する
	 * <p>アノテーション追加時のカメラ設定で追加する
	 * @param latlng 座標
	 * @param recodeType アノテーションタイプ
	 * @param recodeId timeline row id
	 */
	public void addAnnotation(LatLng latlng, int recodeType, long recodeId){
		CameraPosition camPos 
			= CameraPosition.builder().target(latlng).zoom(17).tilt(60).build();
		cameraPositionList.add(new CameraRouteData(camPos, -1, recodeType, 2000, recodeId));		
	}

	
	/**
	 * セッション修了処理
	 * @param kind 速度定数
	 * @param recodeId timeline row id
	 */
	public void finshSession(int kind, long recodeId){
		// The buffer is flushed only when it holds at least two points; a single leftover point
		// stays in the buffer and becomes the start of the next path.
		if(2 <= buffer.size()){
			float[] results = new float[3];
			Location.distanceBetween(buffer.get(0).latitude, buffer.get(0).longitude
					, buffer.get(buffer.size()-1).latitude, buffer.get(buffer.size()-1).longitude
					, results);
			// results[0] is the distance in meters and results[1] the initial bearing, which
			// orients the camera along the path. For example, 400 m gives 2500 ms, 100 m is raised
			// to 1500 and 1200 m is capped at 5000.
			int time = (int)( results[0] / 0.16);
			time = (time<=1500)?1500:time;
			time = (5000<time)?5000:time;
			CameraPosition camPos 
			= CameraPosition.builder().target(buffer.get(buffer.size()-1)).bearing(results[1]).zoom(16).tilt(60).build();
			cameraPositionList.add(new CameraRouteData(camPos, kind, -1, time, recodeId));
			
			buffer.clear();
		}
	}

	
	/** 
	 * 位置情報ログをまとめて追加する
	 * <p>速度と移動距離をラインとして最終ポイントの位置で内挿して算出する
	 * @param latlng 座標
	 * @param kind 速度定数
	 * @param recodeId timeline row id
	 */
	public void add(LatLng latlng, int kind, long recodeId) {
		double thresh = 0.08;
		if(1 == kind){
			thresh = 0.08;
		}
		buffer.add(latlng);
		if(2<=buffer.size()){
			// Latitude and longitude are scaled by 110 and 90, and thresh is measured in these
			// scaled units.
			Vector2 start = new Vector2(110.0*buffer.get(0).latitude, 90.0*buffer.get(0).longitude);
			Vector2 end   = new Vector2(110.0*buffer.get(buffer.size()-1).latitude, 90.0*buffer.get(buffer.size()-1).longitude);
			
			// Rotating the start→end vector by 90° and normalizing it gives a unit normal, so the
			// dot product below is each point's perpendicular distance from that line.
			Vector2 cross = end.getSub(start);
			cross.rotate(Math.toRadians(90.0));
			cross.normalize();
			
			Vector2 p = new Vector2();
			for(int i=1; i<buffer.size()-1; ++i){
				p.set(110.0*buffer.get(i).latitude, 90.0*buffer.get(i).longitude);
				p = p.sub(start);
				if(Math.abs(Vector2.dot(p, cross)) > thresh){
					// On the first deviating point, the path up to the second-to-last sample is
					// emitted. The newest sample is kept as the start of the next segment, and the
					// scan stops.
					LatLng last = buffer.get(buffer.size()-1);
					float[] results = new float[3];
					Location.distanceBetween(buffer.get(0).latitude, buffer.get(0).longitude
							, buffer.get(buffer.size()-2).latitude, buffer.get(buffer.size()-2).longitude	
							, results);
					int time = (int)( results[0] / 0.16);
					time = (time<=1500)?1500:time;
					time = (5000<time)?5000:time;
					CameraPosition camPos 
							= CameraPosition.builder().target(buffer.get(buffer.size()-2)).bearing(results[1]).zoom(16).tilt(60).build();
					cameraPositionList.add(new CameraRouteData(camPos, kind, -1, time, recodeId));
					buffer.clear();
					buffer.add(last);
					break;
				}
			}

		}
	}

	/**
	 * カメラポジション版
	 */
	public class CameraRouteData{
		/** カメラポジション情報 */
		CameraPosition cameraPosition;
		/** モビリティタイプ */
		int kind;
		/** 記録タイプ */
		int recodeType;
		/** timeline row id */
		long id;
		/** カメラ移動時間 */
		int time;

		/**
		 * コンストラクタ
		 * @param cameraPosition カメラ位置
		 * @param kind モビリティタイプ
		 * @param recodeType 記録タイプ
		 * @param time 移動時間(単位：ミリ秒)
		 * @param recodeId timeline row id
		 */
		public CameraRouteData(CameraPosition cameraPosition, int kind, int recodeType, int time, long recodeId){
			this.cameraPosition = cameraPosition;
			this.kind = kind;
			this.recodeType = recodeType;
			this.id = recodeId;
			this.time = time;
		}
	}
}
