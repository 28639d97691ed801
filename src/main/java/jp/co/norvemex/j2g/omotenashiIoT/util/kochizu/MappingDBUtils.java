/*
 * Keeps a SQLite table of reference points that pair a latitude and longitude with a pixel
 * position on an image, and converts between the two in both directions. init copies the reference
 * rows from the source database behind OriginalMappingDBOpenHelper into the working database once,
 * adding the sine and cosine of each point's latitude and longitude in radians; every later lookup
 * reads only the working database. getNearestPoint turns a coordinate into a pixel by taking the
 * closest reference point in each of four quadrants around it and interpolating between them, and
 * getNearestLatLng does the reverse using pixel distance. The rectangle and bounds methods apply
 * these per-corner conversions to a whole viewport.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.kochizu;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Holds no instance state; all members are static, and the only mutable state is the four cached
 * query strings built by getNearestPoint.
 */
public class MappingDBUtils {

    public static final String TABLE_MAPPING = "mapping";

    /**
     * Every lookup query filters on this image value; IMAGE_SELECTION ends in AND so a quadrant
     * condition can be appended directly after it.
     */
    public static final String IMAGE_NAME = "kyotoMAP.jpg.points";
    private static final String IMAGE_SELECTION = "image = '" + IMAGE_NAME + "' AND ";

    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_PIXEL_X = "pixelx";
    public static final String COLUMN_PIXEL_Y = "pixely";
    /**
     * The four trig columns hold sin and cos of the row's latitude and longitude in radians,
     * filled in by init so the nearest-point query can rank rows without computing trig in SQL.
     */
    public static final String COLUMN_SIN_LAT_RAD = "sin_lat_rad";
    public static final String COLUMN_SIN_LON_RAD = "sin_lon_rad";
    public static final String COLUMN_COS_LAT_RAD = "cos_lat_rad";
    public static final String COLUMN_COS_LON_RAD = "cos_lon_rad";

    /**
     * Aliases for computed ranking columns: distance is squared pixel distance (smaller is
     * closer), distance_acos is the spherical cosine score (larger is closer).
     */
    private static final String AS_DISTANCE = "distance";
    private static final String AS_DISTANCE_ACOS = "distance_acos";

    /**
     * The primary key is latitude and longitude only, so two rows with the same coordinates cannot
     * coexist even with different image values.
     */
    private static final String CREATE_DATABASE = "create table " + TABLE_MAPPING +
            "(" + COLUMN_IMAGE + " text not null, " +
            COLUMN_LATITUDE + " real not null, " +
            COLUMN_LONGITUDE + " real not null, " +
            COLUMN_PIXEL_X + " real not null, " +
            COLUMN_PIXEL_Y + " real not null, " +
            COLUMN_SIN_LAT_RAD + " real not null, " +
            COLUMN_SIN_LON_RAD + " real not null, " +
            COLUMN_COS_LAT_RAD + " real not null, " +
            COLUMN_COS_LON_RAD + " real not null, " +
            "primary key(" + COLUMN_LATITUDE + ", " + COLUMN_LONGITUDE + ")" +
            ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_DATABASE);
    }

    /**
     * Drops the table and all its rows whatever the versions are; because the table is then empty,
     * the next init call copies the reference data again.
     */
    public static void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAPPING);
        onCreate(db);
    }

    /**
     * Must run before the conversion methods, which read only the working database; repeat calls
     * do nothing once the working table has any row.
     */
    public static void init() {

        // The source is only read; every write goes to the working database.
        SQLiteDatabase originalDB = OriginalMappingDBOpenHelper.getSharedInstnace().getReadableDatabase();
        SQLiteDatabase workingDB = MappingDBOpenHelper.getSharedInstnace().getWritableDatabase();

        // Counting rows in the working table decides whether the copy already happened; a partly
        // filled table counts as done.
        String[] columns = {COLUMN_SIN_LAT_RAD};
        Cursor checkCursor = workingDB.query(TABLE_MAPPING, columns, null, null, null,
                null, null);
        int checkCount = checkCursor.getCount();
        checkCursor.close();
        if (checkCount <= 0) {
            // mapデータがまだコピーされていない場合
            Cursor cursor = originalDB.query(TABLE_MAPPING, null, null, null, null, null, null);
            // An empty source leaves the working table empty, so a later init tries the copy
            // again.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ContentValues values = new ContentValues();

                    values.put(COLUMN_IMAGE
                            , cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE)));
                    double latitude = cursor.getDouble(cursor.getColumnIndex(COLUMN_LATITUDE));
                    values.put(COLUMN_LATITUDE, latitude);
                    double longitude = cursor.getDouble(cursor.getColumnIndex(COLUMN_LONGITUDE));
                    values.put(COLUMN_LONGITUDE, longitude);
                    values.put(COLUMN_PIXEL_X
                            , cursor.getDouble(cursor.getColumnIndex(COLUMN_PIXEL_X)));
                    values.put(COLUMN_PIXEL_Y
                            , cursor.getDouble(cursor.getColumnIndex(COLUMN_PIXEL_Y)));
                    // Degrees are converted to radians before sin and cos; e.g. latitude 35.0
                    // gives 0.6109 rad, sin 0.5736 and cos 0.8192.
                    values.put(COLUMN_SIN_LAT_RAD, Math.sin(Math.PI * latitude / 180.0));
                    values.put(COLUMN_SIN_LON_RAD, Math.sin(Math.PI * longitude / 180.0));
                    values.put(COLUMN_COS_LAT_RAD, Math.cos(Math.PI * latitude / 180.0));
                    values.put(COLUMN_COS_LON_RAD, Math.cos(Math.PI * longitude / 180.0));

                    // A row whose latitude and longitude key already exists is not inserted;
                    // SQLiteDatabase.insert returns -1 for it and the loop continues.
                    workingDB.insert(TABLE_MAPPING, null, values);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /*
     * 座標変換
    */
    // 緯度経度の範囲を模擬マップ上の矩形に変換する
    public static RectF getCustomMapRectFromLatLng(LatLngBounds latLngBounds) {
        // Stays all zeros, an empty rectangle, when either corner converts to NaN.
        RectF rect = new RectF();
        PointF pointLeftBottom = getNearestPoint(latLngBounds.southwest);
        PointF pointRightTop = getNearestPoint(latLngBounds.northeast);

        if (!Float.isNaN(pointLeftBottom.x) && !Float.isNaN(pointLeftBottom.y) &&
                !Float.isNaN(pointRightTop.x) && !Float.isNaN(pointRightTop.y)) {
            // RectF.set takes left, top, right, bottom; image y grows downward, so the north-east
            // corner supplies top and the south-west corner supplies bottom.
            rect.set(pointLeftBottom.x, pointRightTop.y, pointRightTop.x, pointLeftBottom.y);
        }
        return rect;
    }

    // 模擬マップ上の矩形を緯度経度の範囲に変換する
    public static LatLngBounds getLatLngBoundsForCustomMapRect(RectF rect) {
        // Returns null when either corner cannot be converted or when the LatLngBounds constructor
        // rejects the corners.
        LatLngBounds llBounds = null;
        // The bottom-left pixel maps to the south-west corner and the top-right pixel to the
        // north-east one, mirroring getCustomMapRectFromLatLng.
        PointF pointLeftBottom = new PointF(rect.left, rect.bottom);
        PointF pointRightTop = new PointF(rect.right, rect.top);

        LatLng southWest = getNearestLatLng(pointLeftBottom);
        LatLng northEast = getNearestLatLng(pointRightTop);

        // LatLngBounds throws IllegalArgumentException when the south-west latitude is above the
        // north-east one; that case is swallowed and null is returned.
        try {
            if (southWest != null && northEast != null) {
                // Longitudes already in west-to-east order are used as they are; otherwise a
                // narrow band around their midpoint is built.
                if (southWest.longitude < northEast.longitude) {
                    llBounds = new LatLngBounds(southWest, northEast);
                } else {
                    // 左右のlongitudeが逆になった場合は、中心から少し左右にふる
                    double compLonCenter = (southWest.longitude + northEast.longitude) / 2.0d;
                    // The half-width is a quarter of the latitude span; e.g. south-west (35.00,
                    // 135.80) and north-east (35.04, 135.76) give center 135.78, delta 0.01, and
                    // longitudes 135.77 to 135.79.
                    double compLonDelta = (northEast.latitude - southWest.latitude) / 4.0d;

                    LatLng newSouthWest = new LatLng(southWest.latitude, compLonCenter - compLonDelta);
                    LatLng newNorthEast = new LatLng(northEast.latitude, compLonCenter + compLonDelta);

                    llBounds = new LatLngBounds(newSouthWest, newNorthEast);
                }
            }
        } catch (IllegalArgumentException e) {
            // do nothing.
        }

        return llBounds;
    }

    // getNearestPoint で使う SQL のキャッシュ
    private static String sGetNWNearPointSql = null;
    private static String sGetNENearPointSql = null;
    private static String sGetSENearPointSql = null;
    private static String sGetSWNearPointSql = null;

    // 点の位置に最も近い緯度経度を取り出す
    public static LatLng getNearestLatLng(PointF tgtPoint) {
        // Stays null when the interpolation yields NaN, which the divisions below can produce when
        // two corners coincide along an axis.
        LatLng latLng = null;

        SQLiteDatabase db = MappingDBOpenHelper.getSharedInstnace().getReadableDatabase();

        // Squared pixel distance; the square root is skipped because it does not change the
        // ordering.
        String defineDistance = "((? - pixelx) * (? - pixelx) + (? - pixely) * (? - pixely))";
        String sqlBase = "SELECT *, " + defineDistance + " AS " + AS_DISTANCE +
                " FROM " + TABLE_MAPPING + "%s ORDER BY " + AS_DISTANCE + " ASC LIMIT 1";

        // Six positional values bound in text order: x, x, y, y for the four placeholders in the
        // distance expression, then x, y for the quadrant condition.
        String[] strings = new String[]{String.valueOf(tgtPoint.x), String.valueOf(tgtPoint.x),
                String.valueOf(tgtPoint.y), String.valueOf(tgtPoint.y), String.valueOf(tgtPoint.x), String.valueOf(tgtPoint.y)};

        // Each quadrant keeps only points strictly left or right of and above or below the target,
        // smaller pixely meaning north; a point exactly on the target's row or column falls in no
        // quadrant.
        String positionNW = " WHERE " + IMAGE_SELECTION + "pixelx < ? AND pixely < ?";
        String sqlNW = String.format(sqlBase, positionNW);

        String positionNE = " WHERE " + IMAGE_SELECTION + "pixelx > ? AND pixely < ?";
        String sqlNE = String.format(sqlBase, positionNE);

        String positionSE = " WHERE " + IMAGE_SELECTION + "pixelx > ? AND pixely > ?";
        String sqlSE = String.format(sqlBase, positionSE);

        String positionSW = " WHERE " + IMAGE_SELECTION + "pixelx < ? AND pixely > ?";
        String sqlSW = String.format(sqlBase, positionSW);

        // Zero is the not-found marker: a corner whose query returns no row keeps latitude 0 and
        // is filled in below, and a stored latitude of exactly 0 would be treated the same way.
        double pointX_NW = 0, pointY_NW = 0, lat_NW = 0, lon_NW = 0;
        Cursor cursorNW = db.rawQuery(sqlNW, strings);
        if (cursorNW.moveToFirst()) {
            pointX_NW = cursorNW.getDouble(cursorNW.getColumnIndex(COLUMN_PIXEL_X));
            pointY_NW = cursorNW.getDouble(cursorNW.getColumnIndex(COLUMN_PIXEL_Y));
            lat_NW = cursorNW.getDouble(cursorNW.getColumnIndex(COLUMN_LATITUDE));
            lon_NW = cursorNW.getDouble(cursorNW.getColumnIndex(COLUMN_LONGITUDE));
        }
        cursorNW.close();

        double pointX_NE = 0, pointY_NE = 0, lat_NE = 0, lon_NE = 0;
        Cursor cursorNE = db.rawQuery(sqlNE, strings);
        if (cursorNE.moveToFirst()) {
            pointX_NE = cursorNE.getDouble(cursorNE.getColumnIndex(COLUMN_PIXEL_X));
            pointY_NE = cursorNE.getDouble(cursorNE.getColumnIndex(COLUMN_PIXEL_Y));
            lat_NE = cursorNE.getDouble(cursorNE.getColumnIndex(COLUMN_LATITUDE));
            lon_NE = cursorNE.getDouble(cursorNE.getColumnIndex(COLUMN_LONGITUDE));
        }
        cursorNE.close();

        double pointX_SE = 0, pointY_SE = 0, lat_SE = 0, lon_SE = 0;
        Cursor cursorSE = db.rawQuery(sqlSE, strings);
        if (cursorSE.moveToFirst()) {
            pointX_SE = cursorSE.getDouble(cursorSE.getColumnIndex(COLUMN_PIXEL_X));
            pointY_SE = cursorSE.getDouble(cursorSE.getColumnIndex(COLUMN_PIXEL_Y));
            lat_SE = cursorSE.getDouble(cursorSE.getColumnIndex(COLUMN_LATITUDE));
            lon_SE = cursorSE.getDouble(cursorSE.getColumnIndex(COLUMN_LONGITUDE));
        }
        cursorSE.close();

        double pointX_SW = 0, pointY_SW = 0, lat_SW = 0, lon_SW = 0;
        Cursor cursorSW = db.rawQuery(sqlSW, strings);
        if (cursorSW.moveToFirst()) {
            pointX_SW = cursorSW.getDouble(cursorSW.getColumnIndex(COLUMN_PIXEL_X));
            pointY_SW = cursorSW.getDouble(cursorSW.getColumnIndex(COLUMN_PIXEL_Y));
            lat_SW = cursorSW.getDouble(cursorSW.getColumnIndex(COLUMN_LATITUDE));
            lon_SW = cursorSW.getDouble(cursorSW.getColumnIndex(COLUMN_LONGITUDE));
        }
        cursorSW.close();

        // 見つからなかった隅は、他の隅の位置から仮の点を補う
        if (lat_NW == 0) {
            // A missing corner gets a pixel 100 px diagonally from the target and a coordinate
            // 0.16 degrees from a found corner; e.g. with SE at (35.0, 135.8), NW becomes (35.16,
            // 135.64) at pixel (x-100, y-100).
            pointX_NW = tgtPoint.x - 100.0;
            pointY_NW = tgtPoint.y - 100.0;
            if (lat_SE != 0) {
                lat_NW = lat_SE + 0.16;
                lon_NW = lon_SE - 0.16;
            } else if (lat_NE != 0) {
                lat_NW = lat_NE;
                lon_NW = lon_NE - 0.16;
            } else {
                lat_NW = lat_SW + 0.16;
                lon_NW = lon_SW;
            }
        }
        // Corners are filled in the order NW, NE, SE, SW, so a later corner can copy from an
        // earlier substitute; each final else branch is taken even if its source corner is also
        // missing, so with no rows at all NW becomes (0.16, 0).
        if (lat_NE == 0) {
            pointX_NE = tgtPoint.x + 100.0;
            pointY_NE = tgtPoint.y - 100.0;
            if (lat_SW != 0) {
                lat_NE = lat_SW + 0.16;
                lon_NE = lon_SW + 0.16;
            } else if (lat_SE != 0) {
                lat_NE = lat_SE + 0.16;
                lon_NE = lon_SE;
            } else {
                lat_NE = lat_NW;
                lon_NE = lon_NW + 0.16;
            }
        }
        if (lat_SE == 0) {
            pointX_SE = tgtPoint.x + 100.0;
            pointY_SE = tgtPoint.y + 100.0;
            if (lat_NW != 0) {
                lat_SE = lat_NW - 0.16;
                lon_SE = lon_NW + 0.16;
            } else if (lat_NE != 0) {
                lat_SE = lat_NE - 0.16;
                lon_SE = lon_NE;
            } else {
                lat_SE = lat_SW;
                lon_SE = lon_SW + 0.16;
            }
        }
        if (lat_SW == 0) {
            pointX_SW = tgtPoint.x - 100.0;
            pointY_SW = tgtPoint.y + 100.0;
            if (lat_NE != 0) {
                lat_SW = lat_NE - 0.16;
                lon_SW = lon_NE - 0.16;
            } else if (lat_SE != 0) {
                lat_SW = lat_SE;
                lon_SW = lon_SE - 0.16;
            } else {
                lat_SW = lat_NW - 0.16;
                lon_SW = lon_NW;
            }
        }

        // Interpolates along the north edge by x: lon_N is the longitude and pointY_N the pixel y
        // where that edge crosses the target's column; the south edge below follows the same
        // pattern.
        double lon_N = lon_NW + (lon_NE - lon_NW) * (tgtPoint.x - pointX_NW) / (pointX_NE - pointX_NW);
        double pointY_N = pointY_NW + (pointY_NE - pointY_NW) * (tgtPoint.x - pointX_NW) / (pointX_NE - pointX_NW);

        double lon_S = lon_SW + (lon_SE - lon_SW) * (tgtPoint.x - pointX_SW) / (pointX_SE - pointX_SW);
        double pointY_S = pointY_SW + (pointY_SE - pointY_SW) * (tgtPoint.x - pointX_SW) / (pointX_SE - pointX_SW);

        // Then blends the two edge crossings by y. With corners NW pixel (0,0) at (35.1, 135.7),
        // NE (100,0) at (35.1, 135.8), SW (0,100) at (35.0, 135.7), SE (100,100) at (35.0, 135.8)
        // and target (25,50), lon_N = lon_S = 135.725, so lon = 135.725.
        double lon = lon_N + (lon_S - lon_N) * (tgtPoint.y - pointY_N) / (pointY_S - pointY_N);

        // Latitude uses the west and east edges interpolated by y, then a blend across by x; in
        // the example above lat_W = lat_E = 35.05 and lat = 35.05.
        double lat_W = lat_NW + (lat_SW - lat_NW) * (tgtPoint.y - pointY_NW) / (pointY_SW - pointY_NW);
        double pointX_W = pointX_NW + (pointX_SW - pointX_NW) * (tgtPoint.y - pointY_NW) / (pointY_SW - pointY_NW);

        double lat_E = lat_NE + (lat_SE - lat_NE) * (tgtPoint.y - pointY_NE) / (pointY_SE - pointY_NE);
        double pointX_E = pointX_NE + (pointX_SE - pointX_NE) * (tgtPoint.y - pointY_NE) / (pointY_SE - pointY_NE);

        double lat = lat_W + (lat_E - lat_W) * (tgtPoint.x - pointX_W) / (pointX_E - pointX_W);

        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            latLng = new LatLng(lat, lon);
        }

        return latLng;
    }

    // 緯度経度の位置に最も近い模擬マップのポイントを取り出す
    public static PointF getNearestPoint(LatLng tgtLatLng) {
        PointF point = new PointF();

        SQLiteDatabase db = MappingDBOpenHelper.getSharedInstnace().getReadableDatabase();

        // The target's trig values are computed once here and bound into the SQL, where they pair
        // with each row's stored trig columns.
        double sin_lat_rad = Math.sin(tgtLatLng.latitude * Math.PI / 180.0);
        double sin_lon_rad = Math.sin(tgtLatLng.longitude * Math.PI / 180.0);
        double cos_lat_rad = Math.cos(tgtLatLng.latitude * Math.PI / 180.0);
        double cos_lon_rad = Math.cos(tgtLatLng.longitude * Math.PI / 180.0);
        /*
        球面余弦定理:
        sin(lat1)·sin(lat2) + cos(lat1)·cos(lat2)·cos(Δlong) の値が大きいほど距離が近い
         */

        if (sGetNWNearPointSql == null) {
            // The score expands cos(Δlon) as sin·sin + cos·cos of the two longitudes, so only
            // stored columns and bound values are needed; two identical points score exactly 1.
            String defineDistanceAcos =
                    "(? * " + COLUMN_SIN_LAT_RAD +
                            " + ? * " + COLUMN_COS_LAT_RAD +
                            " * (? * " + COLUMN_SIN_LON_RAD +
                            " + ? * " + COLUMN_COS_LON_RAD +
                            ")) AS " + AS_DISTANCE_ACOS;
            // Quadrants are split by degrees: NW means higher latitude and lower longitude than
            // the target, strict on both, so a reference point on the target's exact latitude or
            // longitude is never chosen.
            String whereNW = " WHERE " + IMAGE_SELECTION +
                    COLUMN_LATITUDE + " > ? AND " +
                    COLUMN_LONGITUDE + " < ?";
            String sqlBase = "SELECT *, " + defineDistanceAcos +
                    " FROM " + TABLE_MAPPING + "%s ORDER BY " + AS_DISTANCE_ACOS +
                    " DESC LIMIT 1";
            // Only the WHERE clause differs among the four queries; all four are assigned in this
            // one block, so the null check on the NW string covers them all.
            sGetNWNearPointSql = String.format(sqlBase, whereNW);

            String whereNE = " WHERE " + IMAGE_SELECTION +
                    COLUMN_LATITUDE + " > ? AND " +
                    COLUMN_LONGITUDE + " > ?";
            sGetNENearPointSql = String.format(sqlBase, whereNE);

            String whereSE = " WHERE " + IMAGE_SELECTION +
                    COLUMN_LATITUDE + " < ? AND " +
                    COLUMN_LONGITUDE + " > ?";
            sGetSENearPointSql = String.format(sqlBase, whereSE);


            String whereSW = " WHERE " + IMAGE_SELECTION +
                    COLUMN_LATITUDE + " < ? AND " +
                    COLUMN_LONGITUDE + " < ?";
            sGetSWNearPointSql = String.format(sqlBase, whereSW);
        }

        // Bound in text order: sin lat, cos lat, sin lon, cos lon for the score, then latitude and
        // longitude for the quadrant condition.
        String[] strings = new String[]{String.valueOf(sin_lat_rad), String.valueOf(cos_lat_rad),
                String.valueOf(sin_lon_rad), String.valueOf(cos_lon_rad),
                String.valueOf(tgtLatLng.latitude), String.valueOf(tgtLatLng.longitude)};

        // A quadrant with no row leaves its pixel and degree values at zero; unlike
        // getNearestLatLng, no substitute corner is made here.
        double pointX_NW = 0, pointY_NW = 0, lat_NW = 0, lon_NW = 0;
        Cursor cursorNW = db.rawQuery(sGetNWNearPointSql, strings);
        if (cursorNW.moveToFirst()) {
            pointX_NW = cursorNW.getDouble(cursorNW.getColumnIndex(COLUMN_PIXEL_X));
            pointY_NW = cursorNW.getDouble(cursorNW.getColumnIndex(COLUMN_PIXEL_Y));
            lat_NW = cursorNW.getDouble(cursorNW.getColumnIndex(COLUMN_LATITUDE));
            lon_NW = cursorNW.getDouble(cursorNW.getColumnIndex(COLUMN_LONGITUDE));
        }
        cursorNW.close();

        double pointX_NE = 0, pointY_NE = 0, lat_NE = 0, lon_NE = 0;
        Cursor cursorNE = db.rawQuery(sGetNENearPointSql, strings);
        if (cursorNE.moveToFirst()) {
            pointX_NE = cursorNE.getDouble(cursorNE.getColumnIndex(COLUMN_PIXEL_X));
            pointY_NE = cursorNE.getDouble(cursorNE.getColumnIndex(COLUMN_PIXEL_Y));
            lat_NE = cursorNE.getDouble(cursorNE.getColumnIndex(COLUMN_LATITUDE));
            lon_NE = cursorNE.getDouble(cursorNE.getColumnIndex(COLUMN_LONGITUDE));
        }
        cursorNE.close();

        double pointX_SE = 0, pointY_SE = 0, lat_SE = 0, lon_SE = 0;
        Cursor cursorSE = db.rawQuery(sGetSENearPointSql, strings);
        if (cursorSE.moveToFirst()) {
            pointX_SE = cursorSE.getDouble(cursorSE.getColumnIndex(COLUMN_PIXEL_X));
            pointY_SE = cursorSE.getDouble(cursorSE.getColumnIndex(COLUMN_PIXEL_Y));
            lat_SE = cursorSE.getDouble(cursorSE.getColumnIndex(COLUMN_LATITUDE));
            lon_SE = cursorSE.getDouble(cursorSE.getColumnIndex(COLUMN_LONGITUDE));
        }
        cursorSE.close();

        double pointX_SW = 0, pointY_SW = 0, lat_SW = 0, lon_SW = 0;
        Cursor cursorSW = db.rawQuery(sGetSWNearPointSql, strings);
        if (cursorSW.moveToFirst()) {
            pointX_SW = cursorSW.getDouble(cursorSW.getColumnIndex(COLUMN_PIXEL_X));
            pointY_SW = cursorSW.getDouble(cursorSW.getColumnIndex(COLUMN_PIXEL_Y));
            lat_SW = cursorSW.getDouble(cursorSW.getColumnIndex(COLUMN_LATITUDE));
            lon_SW = cursorSW.getDouble(cursorSW.getColumnIndex(COLUMN_LONGITUDE));
        }
        cursorSW.close();
        // Interpolates along the north edge by longitude to get the latitude and pixel x where
        // that edge meets the target's meridian; the south edge follows the same pattern.
        double lat_N = lat_NW + (lat_NE - lat_NW) * (tgtLatLng.longitude - lon_NW) / (lon_NE - lon_NW);
        double pointX_N = pointX_NW + (pointX_NE - pointX_NW) * (tgtLatLng.longitude - lon_NW) / (lon_NE - lon_NW);

        double lat_S = lat_SW + (lat_SE - lat_SW) * (tgtLatLng.longitude - lon_SW) / (lon_SE - lon_SW);
        double pointX_S = pointX_SW + (pointX_SE - pointX_SW) * (tgtLatLng.longitude - lon_SW) / (lon_SE - lon_SW);

        // Blends the north and south crossings by latitude; with the grid from getNearestLatLng
        // and target (35.05, 135.725), pointX_N = pointX_S = 25, so pointX = 25.
        double pointX = pointX_N + (pointX_S - pointX_N) * (tgtLatLng.latitude - lat_N) / (lat_S - lat_N);

        // The y coordinate comes from the west and east edges interpolated by latitude, then a
        // blend across by longitude; in the same example pointY_W = pointY_E = 50 and pointY = 50.
        double pointY_W = pointY_NW + (pointY_SW - pointY_NW) * (tgtLatLng.latitude - lat_NW) / (lat_SW - lat_NW);
        double lon_W = lon_NW + (lon_SW - lon_NW) * (tgtLatLng.latitude - lat_NW) / (lat_SW - lat_NW);

        double pointY_E = pointY_NE + (pointY_SE - pointY_NE) * (tgtLatLng.latitude - lat_NE) / (lat_SE - lat_NE);
        double lon_E = lon_NE + (lon_SE - lon_NE) * (tgtLatLng.latitude - lat_NE) / (lat_SE - lat_NE);

        double pointY = pointY_W + (pointY_E - pointY_W) * (tgtLatLng.longitude - lon_W) / (lon_E - lon_W);

        // A NaN from the divisions passes through the float cast into the PointF;
        // getCustomMapRectFromLatLng checks for it.
        point.set((float) pointX, (float) pointY);

        return point;
    }
}
