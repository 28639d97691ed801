/*
 * Keeps a GPS track as parallel lists of positions and millisecond timestamps, and derives a
 * per-point speed list from them. Callers add points one at a time; the static checkRouteList then
 * looks at the newest three points and, if the middle one looks implausible, removes it from the
 * route. calcSpeed rebuilds the speed list from the whole current track, so getSpeed is only
 * meaningful after it has run. add and remove change the position and timestamp lists together, so
 * a given index refers to the same fix in both.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;

/**
 * LatLng + タイムスタンプのリストを保持
 */
public class TimeLineRoute {
    // LatLngリスト
    ArrayList<LatLng> mLatlngList = new ArrayList<LatLng>();
    // タイムスタンプリスト
    ArrayList<Long> mTimestampList = new ArrayList<Long>();
    // 速度リスト
    ArrayList<Float> mSpeedList = new ArrayList<Float>();

    /**
     * LatLng追加
     *  @param latlng 地点
     * @param timestamp タイムスタンプ
     */
    public void add(LatLng latlng,long timestamp) {
        //前回と同時刻の座標は不正とみなす
        if (mTimestampList.size() == 0 || mTimestampList.get(mTimestampList.size() - 1) != timestamp) {
            // A point whose timestamp equals the previous point's is dropped, so neighbouring
            // timestamps never match at the moment of adding and the speed divisions below get a
            // nonzero interval.
            mLatlngList.add(latlng);
            mTimestampList.add(timestamp);
        }
    }

    /**
     * サイズ取得
     */
    public int size() {
        return mLatlngList.size();
    }

    /**
     * LatLng取得
     */
    public LatLng getLatLng(int index) {
        return mLatlngList.get(index);
    }

    /**
     * タイムスタンプ取得
     */
    public long getTimestamp(int index) {
        return mTimestampList.get(index);
    }

    /**
     * 速度取得
     */
    public float getSpeed(int index) {
        // The speed list is filled only by calcSpeed, so this index is valid only after that call.
        return mSpeedList.get(index);
    }

    /**
     * 削除
     */
    public void remove(int index) {
        // The speed list is not changed here, so getSpeed indices match the current points again
        // only after calcSpeed runs.
        mLatlngList.remove(index);
        mTimestampList.remove(index);
    }

    /**
     * LatLngリスト取得
     */
    public ArrayList<LatLng> getLatlngList() {
        return mLatlngList;
    }

    /**
     * 自分のLatLngを使用して速度リストを算出
     *  [注意]速度計算は Timestampの大きい(時間的に後の)点からその１つ前の点まで参照しているので時系列的に未来のポイントから速度が決定する
     */
    public void calcSpeed() {
        float speed = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

        // An empty track returns early and leaves any earlier speed list unchanged.
        if (mLatlngList.size() == 0) {
            return;
        }
        mSpeedList.clear();
        // The first point has no predecessor, so it gets speed 0 and the speed list stays the same
        // length as the point list.
        mSpeedList.add(speed);
        float[] results = new float[3];
        for (int i = 1; i < mLatlngList.size(); i++) {
            android.location.Location.distanceBetween(mLatlngList.get(i - 1).latitude, mLatlngList.get(i - 1).longitude, mLatlngList.get(i + 0).latitude, mLatlngList.get(i + 0).longitude, results);
            // distanceBetween gives metres and timestamps are in milliseconds, so multiplying by
            // 1000 gives m/s; for example 50 m over 2000 ms gives 25 m/s.
            speed = (results[0] * 1000) / (mTimestampList.get(i + 0) - mTimestampList.get(i - 1));
            LogEx.d(StringUtil.format("GpsSpeed:%s:%f", sdf.format(mTimestampList.get(i + 0)), speed));
            // Above 27 m/s the point is only logged; its speed is still stored.
            if (speed > 27) {
                //異常な速度の座標(ログ出力のみ)
                LogEx.d("Spped.");
            }
            mSpeedList.add(speed);
        }
    }
    /**
     * GPS座標リストの妥当性をチェック
     *  add直後のインデックスが-3-2-1の3つのポイントで舵角計算、各ポイントの角度計算、各区間の速度計算等で評価
     */
    public static boolean checkRouteList(TimeLineRoute routeList) {
        final float CUT_SPEED = 100.0f;         // 区間速度が100m/sより大きければ狂った座標とみなす
        final float CUT_SPEED_DIFF = 30.0f;     // この値より大きい区間速度差は狂った座標とみなす
        final double CUT_RUDDER_ANGLE1 = 0.866; // 舵角cosのCHECK1 = 30degree
        final double CUT_RUDDER_ANGLE2 = 0.342; // 舵角cosのCHECK2 = 70degree
        final double CUT_SPEED_AREA1 = 4.0;     // area1舵角の区間速度限界[m/s]
        final double CUT_SPEED_AREA2 = 11.0;    // area2舵角の区間速度限界[m/s]
        final long CUT_MILLI_DELAY = 3000;      // A->Cの間隔がこれ未満の時のみ区間速度差をチェックする

        boolean ret = true;

        // With fewer than three points there is no angle to judge, so the route counts as valid
        // and nothing is removed.
        if (routeList.size() < 3) {
            return ret;
        }
        LatLng L1 = routeList.getLatLng(routeList.size() - 3);  // 3点前
        LatLng L2 = routeList.getLatLng(routeList.size() - 2);  // 2点前
        LatLng L3 = routeList.getLatLng(routeList.size() - 1);  // 最新
        TimeLineMapPoint L1m = new TimeLineMapPoint(0.0f, 0.0f);   //1点目(原点)のキロ座標
        // Positions become rough kilometre offsets from the oldest point A, using 110 per degree
        // of latitude and 90 per degree of longitude.
        TimeLineMapPoint L2m = new TimeLineMapPoint((L2.latitude - L1.latitude) * 110.0, (L2.longitude - L1.longitude) * 90.0);                 // 2点のキロ座標
        TimeLineMapPoint L3m = new TimeLineMapPoint((L3.latitude - L1.latitude) * 110.0, (L3.longitude - L1.longitude) * 90.0);                 // 3点のキロ座標
        double v1x = L1m.x - L2m.x;     //2点B->Aの X成分
        double v1y = L1m.y - L2m.y;     //2点B->Aの Y成分
        double v2x = L3m.x - L2m.x;     //2点B->Cの X成分
        double v2y = L3m.y - L2m.y;
        double v1m = Math.sqrt(v1x * v1x + v1y * v1y);                   // 2点B->Aの距離(km)
        double v2m = Math.sqrt(v2x * v2x + v2y * v2y);
        // This is the cosine of the angle at B between BA and BC. If A or B coincides with C, a
        // length is zero and the result is NaN, so neither angle check below fires.
        double dot = (v1x * v2x + v1y * v2y) / (v1m * v2m);                // 3点ABCの点Bにおける角度のcos(-1に近いと直進、1に近いと折り返し)

        float[] results = {0, 0, 0};
        android.location.Location.distanceBetween(L1.latitude, L1.longitude, L2.latitude, L2.longitude, results);    //2次元的なポイント座標の距離
        // The speed is in m/s for the same reason as in calcSpeed; for example 500 m in 4000 ms
        // gives 125 m/s, which is over CUT_SPEED.
        float speed_AB = results[0] * 1000.0f / (routeList.getTimestamp(routeList.size() - 2) - routeList.getTimestamp(routeList.size() - 3));      //1点Aと2点Bの移動速度[m/s]
        android.location.Location.distanceBetween(L2.latitude, L2.longitude, L3.latitude, L3.longitude, results);
        float speed_BC = results[0] * 1000.0f / (routeList.getTimestamp(routeList.size() - 1) - routeList.getTimestamp(routeList.size() - 2));      //2点Bと3点Cの移動速度[m/s]
        if (speed_AB > CUT_SPEED) {  //区間速度100m/sより大きい
            ret = false;
        }

        // 区間の速度差
        float sub_speed = speed_AB - speed_BC;
        // The speed-difference check runs only when A and C are less than 3 s apart; for example
        // 40 m/s followed by 5 m/s gives a 35 m/s difference, which fails.
        if (routeList.getTimestamp(routeList.size() - 1) - routeList.getTimestamp(routeList.size() - 3) < CUT_MILLI_DELAY) {
            if (sub_speed > CUT_SPEED_DIFF || sub_speed < -CUT_SPEED_DIFF) {  //短時間での大きな区間速度差は不正とみなす
                ret = false;
            }
        }

        // A cosine above 0.866 means the path at B bends back at an angle under 30 degrees; such a
        // turn is plausible only at 4 m/s or less on both legs.
        if (dot > CUT_RUDDER_ANGLE1) {  //角度30度未満
            if (speed_AB > CUT_SPEED_AREA1 || speed_BC > CUT_SPEED_AREA1) {
                ret = false;
            }
        }
        // This check also covers angles under 30 degrees, but with the looser 11 m/s limit, so the
        // 4 m/s check above is the one that decides for sharp turns.
        if (dot > CUT_RUDDER_ANGLE2) {  //角度70度未満
            if (speed_AB > CUT_SPEED_AREA2 || speed_BC > CUT_SPEED_AREA2) {
                ret = false;
            }
        }

        // Only the middle point B is removed, so the newest fix stays and becomes C of the next
        // check.
        if (ret == false) {
            //中間の2点目を不正とみなし削除
            routeList.remove(routeList.size() - 2);
        }
        return ret;
    }
}
