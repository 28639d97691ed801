/*
 * Registers geofences around spots chosen from the databases, a refresh fence around the current
 * position and enter/exit fences around high-frequency areas, then turns spot entries into
 * notifications. spotInfoUpdates stores the location and count in static fields and starts a
 * background task that queries nearest-first, rebuilds the fence lists and sizes the refresh
 * circle from the farthest spot read. When spot fences fire, GeofenceNotify looks up the spot text
 * and keeps a serialized filter list in the app's files directory, so a spot notifies once until
 * the user has moved far enough away from it. All state is static and shared, and each of the
 * three fence groups is tied to its own PendingIntent.
 */
package jp.co.norvemex.j2g.omotenashiIoT.geofence;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.Geofence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.GPSNotifyDialogActivity;
import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;

public class GeofenceNotifyUtil {
    // GPS用プロキシミティアラート用登録数
    static int spotInfoRegisterNum = 0;

    /**
     * Multiplies the spot radius resource to get the filter reset distance; with a radius of 100
     * the filter forgets a spot once the user is more than 500 m from it.
     */
    static final int GPS_PROXIMITY_ALERT_SPOT_RADIUS_RESET_COEFFICIENT = 5;

    /**
     * Offset added to 1000 for both the notification id and the PendingIntent request code; it
     * wraps at the gps_notify_holds resource, so a new notification replaces the oldest once that
     * many have been posted.
     */
    private static int notifyIdCycle = 0;
    /**
     * Name of the file in getFilesDir() that holds the serialized filter list, shared by the read,
     * write and delete paths below.
     */
    static final String GEOFENCE_FILTER_FILE_NAME = "Geofance.dat";

    /**
     * Replaced with a new task on every run, because an AsyncTask instance can be executed only
     * once.
     */
    static AsyncTask<Context, Void, Void> asyncProximityAlertRegister;

    // 現在いる場所の緯度/経度位置
    static Location localLocation = null;

    // プロキシミティーアラート設定済みの地点を問い合わせたPendingIntent
    static PendingIntent mGeofenceSpotPendingIntent;

    // 現在地から一定距離離れたときに位置情報を更新するためのPendingIntent
    static PendingIntent mGeofenceRefreshPendingIntent;
    /**
     * Radius of the refresh fence, also used by isRefreshDistance; it is set only at the end of a
     * background run, so it stays 0 until the first run completes.
     */
    static  float refreshDistance;

    // エリアへの出入りのジオフェンスを追加したPendingIntent
    static PendingIntent mGeofenceAreaPendingIntent;

    /**
     * Set in onPreExecute and cleared in onPostExecute; it keeps a second task from starting while
     * one is running and gates cancelProximityAlertRegister.
     */
    static boolean isAsyncSpotInfoUpdating;

    /**
     * The NewApi suppression covers executeOnExecutor, which is only reached behind the SDK check
     * below.
     */
    @SuppressLint("NewApi")
    public static void spotInfoUpdates(final Context context, Location location, int registNum){
        // The location and count are read later by the background task, distanceFromLocal and
        // isRefreshDistance, so they must be stored before the task starts; a call made while a
        // task runs only replaces these values.
        localLocation = location;
        spotInfoRegisterNum = registNum;
        // ジオフェンスを追加・変更したときの通知受け取り用のPendingIntentを準備します
        Intent intent = new Intent(context, GeofenceNotifySpotIntentService.class);
        // Each PendingIntent targets a different service class, so sharing request code 0 still
        // gives three distinct intents; FLAG_UPDATE_CURRENT reuses an existing one, which lets
        // removeGeofense later match the same fences.
        mGeofenceSpotPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent areaintent = new Intent(context, GeofenceNotifyAreaIntentService.class);
        mGeofenceAreaPendingIntent = PendingIntent.getService(context, 0, areaintent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent refreshintent = new Intent(context, GeofenceNotifyRefreshIntentService.class);
        mGeofenceRefreshPendingIntent = PendingIntent.getService(context, 0, refreshintent, PendingIntent.FLAG_UPDATE_CURRENT);

        // No second task is started while one runs, so overlapping calls cannot clear and rebuild
        // the fence lists at the same time.
        if (isAsyncSpotInfoUpdating != true) {
            initAsyncProximityAlertRegister();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On Honeycomb and later the task goes to the thread pool; execute() alone would
                // put it on the serial executor behind any other AsyncTask in the app.
                asyncProximityAlertRegister.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
            } else {
                asyncProximityAlertRegister.execute(context);
            }
        }
    }
    /**
     * Runs the location lookup on a new worker thread, then calls the other overload from that
     * thread with the location found.
     */
    public static void spotInfoUpdates(final Context context, final int spotInfoNum){
        new Thread(new Runnable() {
            public void run() {
                Location location = GeofenceNotify.getLocation();
                spotInfoUpdates(context, location, spotInfoNum);
            }
        }).start();
    }

    static int offset = 0;

    private static void initAsyncProximityAlertRegister() {
        asyncProximityAlertRegister = new AsyncTask<Context, Void, Void>() {
            @Override
            protected void onPreExecute() {
                isAsyncSpotInfoUpdating = true;
                super.onPreExecute();
            }

            @Override
            protected synchronized Void doInBackground(Context... params) {
                // Only the first context passed to execute is used.
                Context context = params[0];

                // Without the shared list there is nowhere to record the fences, so the run ends
                // without touching any registration.
                if (GeofenceNotify.mGeofenceNotifyData == null) {
                    return null;
                }
                boolean isRecordExists = false;
                AppEnvironment appEnvironment = new AppEnvironment(context);
                File userDBFile = new File(appEnvironment.getDatabaseDirPath()+ "sqlite3_user.db");
                String userdbname = appEnvironment.getDatabaseDirPath() + "sqlite3_user.db";
                SQLiteDatabase userdb = null;
                try {
                    // The user database is opened read-write only to check that the file and its
                    // foot_print table exist; if opening throws, the run ends with the old fences
                    // still registered.
                    userdb = SQLiteDatabase.openDatabase(userdbname, null, SQLiteDatabase.OPEN_READWRITE);
                } catch (SQLiteException e) {
                    return null;
                }

                // When the user database or its foot_print table is missing, nothing is removed or
                // added, so existing fences stay as they are.
                if ( !userDBFile.exists() || !DatabaseUtil.existFootPrintTable(userdb) ) {
                    userdb.close();
                } else {
                    userdb.close();
                    // Sines and cosines of the current position, in radians, are inlined into the
                    // ORDER BY of both queries.
                    double radlat = Math.toRadians(localLocation.getLatitude());
                    double radlong = Math.toRadians(localLocation.getLongitude());

                    double qsinlat = Math.sin(radlat);
                    double qcoslat = Math.cos(radlat);
                    double qsinlng = Math.sin(radlong);
                    double qcoslng = Math.cos(radlong);

                        StringBuilder sql = new StringBuilder();

                        // The row has itemid, latitude, longitude, foot_print_itemid (non-null
                        // when the item has a foot_print type 2 row) and spot_gpsnotice;
                        // setGeofenceNotifyData reads these by column name.
                        sql.append("SELECT searchable.itemid, searchable.latitude, searchable.longitude,");
                        // References to user_db tables mean the connection returned by
                        // DatabaseUtil.getDataBase must have the user database available under
                        // that schema name.
                        sql.append("(SELECT user_db.foot_print.itemid FROM user_db.foot_print WHERE user_db.foot_print.itemid = searchable.itemid AND user_db.foot_print.foot_print_type = 2) as foot_print_itemid,");
                        sql.append("(SELECT spot.gpsnotice FROM spot WHERE spot.itemid = searchable.itemid) as spot_gpsnotice");
                        sql.append(" FROM searchable");
                        sql.append(" WHERE searchable.searchable_type = 1 AND (");
                        // Items with a foot_print type 2 row are always selected; notice-enabled
                        // spots are added only when the service GPS notify setting is on.
                        sql.append(" searchable.itemid IN (SELECT user_db.foot_print.itemid FROM user_db.foot_print WHERE user_db.foot_print.foot_print_type = 2)");
                        if (AppSettingUtil.isUseServiceGpsNotify(context)) {
                            sql.append(" OR");
                            sql.append(" searchable.itemid IN (SELECT spot.itemid FROM spot WHERE spot.gpsnotice = 1)");
                        }
                        sql.append(" )");
                        // The expression is the spherical law of cosines, sin(a)sin(b) +
                        // cos(a)cos(b)cos(Δlng), which equals the cosine of the angular distance,
                        // so sorting it descending puts the nearest rows first; the table must
                        // hold the precomputed sin and cos columns.
                        sql.append(StringUtil.format(" ORDER BY (sinLatitude*%f + cosLatitude*%f*(cosLongitude*%f+sinLongitude*%f)) DESC ", qsinlat, qcoslat, qcoslng, qsinlng));
                        // Caps this query at the requested count; the seasons query below has its
                        // own cap, so one run can register up to twice that number of spot fences.
                        sql.append(StringUtil.format(" LIMIT %d ", spotInfoRegisterNum));

                    // Unlike the user database, a null here returns before anything has been
                    // cleared or removed.
                    SQLiteDatabase db = DatabaseUtil.getDataBase(new AppEnvironment(context));
                    if (db == null) {
                        return null;
                    }

                    Cursor cr = db.rawQuery(sql.toString(), null);
                    // moveToFirst is false for an empty result, which skips the loop below.
                    isRecordExists = cr.moveToFirst();
                    // The stored list is cleared and all three PendingIntent groups are removed
                    // before new fences are built.
                    GeofenceNotify.mGeofenceNotifyData.clear();
                    GeofenceNotify.removeGeofense(mGeofenceSpotPendingIntent);
                    GeofenceNotify.removeGeofense(mGeofenceRefreshPendingIntent);
                    GeofenceNotify.removeGeofense(mGeofenceAreaPendingIntent);
                    ArrayList<Geofence> geofences = new ArrayList<Geofence>();
                    // One radius resource is shared by every spot fence in this run.
                    float radius = context.getResources().getInteger(R.integer.gps_proximity_alert_spot_radius);

                    // latitude and longitude track the farthest spot read below; they stay 0.0
                    // only when no row is read.
                    double latitude = 0.0;
                    double longitude = 0.0;
                    // Starting at -1 makes the first row always win the >= test, even at distance
                    // 0.
                    float farthest = -1f;
                    while (isRecordExists) {
                        // cancelProximityAlertRegister only sets the cancelled flag, so each loop
                        // checks it between rows and stops early, leaving fewer fences.
                        if (asyncProximityAlertRegister.isCancelled()) {
                            LogEx.d("Proximity alert register canselled");
                            break;
                        }
                        double rowLat = cr.getDouble(cr.getColumnIndex("latitude"));
                        double rowLng = cr.getDouble(cr.getColumnIndex("longitude"));
                        // Rows arrive nearest first, so this usually ends on the last row, but the
                        // check keeps the true maximum across both queries.
                        if (distanceFromLocal(rowLat, rowLng) >= farthest) {
                            farthest = distanceFromLocal(rowLat, rowLng);
                            latitude = rowLat;
                            longitude = rowLng;
                        }
                        // Builds and stores the fence for the current row and advances the cursor;
                        // its result ends the loop after the last row.
                        isRecordExists = setGeofenceNotifyData(context, cr, radius, latitude, longitude, geofences);
                    }
                    cr.close();

                    // Seasons items are searched only when either seasons feature resource is
                    // enabled.
                    if ( context.getResources().getBoolean( R.bool.app_function_list_seasons_info ) ||
                         context.getResources().getBoolean( R.bool.app_function_contents_map_seasons_info_on_map ) ){
                        StringBuilder sqlseasons = new StringBuilder();
                        sqlseasons.append("SELECT api_searchable.itemid, api_searchable.latitude, api_searchable.longitude,");
                        sqlseasons.append("(SELECT user_db.foot_print.itemid FROM user_db.foot_print WHERE user_db.foot_print.itemid = api_searchable.itemid AND user_db.foot_print.foot_print_type = 2) as foot_print_itemid,");
                        // A constant 0 for spot_gpsnotice, with every selected row also having a
                        // foot_print type 2 row, makes setGeofenceNotifyData give these rows the
                        // "f" prefix.
                        sqlseasons.append(" 0 as spot_gpsnotice");
                        sqlseasons.append(" FROM api_searchable");
                        // Seasons rows come from api_searchable with type 6, the same type
                        // GeofenceNotify checks to add the seq id extras.
                        sqlseasons.append(" WHERE api_searchable.searchable_type = 6 AND (");
                        sqlseasons.append(" api_searchable.itemid IN (SELECT user_db.foot_print.itemid FROM user_db.foot_print WHERE user_db.foot_print.foot_print_type = 2)");
                        sqlseasons.append(" )");
                        sqlseasons.append(StringUtil.format(" ORDER BY (sinLatitude*%f + cosLatitude*%f*(cosLongitude*%f+sinLongitude*%f)) DESC ", qsinlat, qcoslat, qcoslng, qsinlng));
                        sqlseasons.append(StringUtil.format(" LIMIT %d ", spotInfoRegisterNum));

                        cr = db.rawQuery(sqlseasons.toString(), null);
                        isRecordExists = cr.moveToFirst();
                        while (isRecordExists) {
                            if (asyncProximityAlertRegister.isCancelled()) {
                                LogEx.d("Proximity alert register canselled");
                                break;
                            }
                            double rowLat = cr.getDouble(cr.getColumnIndex("latitude"));
                            double rowLng = cr.getDouble(cr.getColumnIndex("longitude"));
                            if (distanceFromLocal(rowLat, rowLng) >= farthest) {
                                farthest = distanceFromLocal(rowLat, rowLng);
                                latitude = rowLat;
                                longitude = rowLng;
                            }
                            isRecordExists = setGeofenceNotifyData(context, cr, radius, latitude, longitude, geofences);
                        }
                        cr.close();
                    }

                    // Spot fences are added only if at least one row produced a fence; "f" rows
                    // skipped by setGeofenceNotifyData do not count.
                    if (geofences.size() != 0) {
                        GeofenceNotify.addGeofence(geofences, mGeofenceSpotPendingIntent);
                    }
                    // The list is emptied so the same object can carry only the refresh fence to
                    // its own PendingIntent.
                    geofences.clear();

                    float[] results = {0.0f, 0.0f, 0.0f};
                    // Distance from the stored location to the farthest spot; if no row was read,
                    // the target stays at 0,0.
                    Location.distanceBetween(localLocation.getLatitude(),localLocation.getLongitude(),latitude,longitude,results);
                    // Example: a farthest spot 900 m away gives about 599 m; one 2,000 m away
                    // gives 1,332 m, which the next check lowers to 1,000.
                    refreshDistance = results[0] * 0.666f; // 発生可能ジオフェンス距離の約2/3の位置で再度実行
                    if(refreshDistance >= 1000) {
                        refreshDistance = 1000;
                    }
                    // A zero radius, when the farthest spot is at the current position, is raised
                    // to 1 m.
                    if(refreshDistance==0) {
                        refreshDistance = 1;
                    }

                    // 現在地から一定距離離れたときに位置情報を更新するためのジオフェンスを追加
                    Geofence geofence = new Geofence.Builder()
                            .setRequestId("Geofence_Refresh")
                            .setCircularRegion(
                                    GeofenceNotify.getLocation().getLatitude(),
                                    GeofenceNotify.getLocation().getLongitude(),
                                    refreshDistance
                            )
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .build();
                    // 追加したジオフェンスをリストに保持
                    GeofenceNotify.mGeofenceNotifyData.add(
                            new GeofenceNotify.GeofenceNotifyData(1, localLocation.getLatitude(), localLocation.getLongitude(), refreshDistance)
                    );
                    // The refresh fence uses only EXIT, so it fires once the user leaves the
                    // circle and a new run can rebuild the fences around the new position.
                    geofences.add(geofence);
                    GeofenceNotify.addGeofence(
                            geofences,
                            mGeofenceRefreshPendingIntent
                    );
                    // Area fences are added last, after all three groups were removed at the start
                    // of this run.
                    areaGeofenceadd();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Cleared on the UI thread so the next spotInfoUpdates call can start a fresh
                // task.
                isAsyncSpotInfoUpdating = false;
                super.onPostExecute(aVoid);
            }
        };
    }

    /**
     * Picks a one-letter prefix from the row's favourite and notice columns, builds an ENTER fence
     * with the prefixed item id, records it in the shared list and returns whether the cursor
     * moved to another row.
     */
    private static boolean setGeofenceNotifyData(Context context, Cursor cr, float radius, double latitude, double longitude, ArrayList<Geofence> geofences){

        String Prefix;
        //イベントチェク
        if (cr.getString(cr.getColumnIndex("foot_print_itemid")) == null && 1 == cr.getInt(cr.getColumnIndex("spot_gpsnotice"))) {
            Prefix = "g";
        }
        //お気に入りチェック
        else if (cr.getString(cr.getColumnIndex("foot_print_itemid")) != null && 0 == cr.getInt(cr.getColumnIndex("spot_gpsnotice"))) {
            Prefix = "f";
        }
        //それ以外の場合
        else {
            if (context.getResources().getBoolean(R.bool.app_function_gps_notify_favorite)) {
                Prefix = "m";
            } else {
                Prefix = "g";
            }
        }

        // GeofenceNotify strips this first letter to query the item and uses it to choose the
        // message; for example "m" and item 123 give the request id "m123".
        String itemId = Prefix + cr.getString(cr.getColumnIndex("itemid"));
        double lat = cr.getDouble(cr.getColumnIndex("latitude"));
        double lng = cr.getDouble(cr.getColumnIndex("longitude"));
        LogEx.d("GpsNotifyUtil: update: action:" + itemId);
        LogEx.d("GpsNotifyUtil: update: latitude:" + String.valueOf(lat));
        LogEx.d("GpsNotifyUtil: update: longitude:" + String.valueOf(lng));
        LogEx.d("GeofenceNotify:set:" + itemId + ":" + cr.getString(cr.getColumnIndex("foot_print_itemid")) +":" + cr.getInt(cr.getColumnIndex("spot_gpsnotice")));
        float rad = radius;
        // A zero or negative radius resource is replaced by 0.1 m.
        if (radius <= 0) {
            rad = 0.1f;
        }
        Geofence geofence = new Geofence.Builder()
                .setRequestId(itemId)
                .setCircularRegion(lat, lng, rad)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
        // The shared list records every row, including "f" rows that are not registered below,
        // with type 0 for spot fences.
        GeofenceNotify.mGeofenceNotifyData.add(
                new GeofenceNotify.GeofenceNotifyData(0, lat, lng, rad)
        );
        // With favourite notify off, "f" rows are kept out of the fence list, so they never fire.
        if (Prefix.equals("f") && context.getResources().getBoolean(R.bool.app_function_gps_notify_favorite) == false) {
            // お気に入りでかつこの設定なら登録しない
        } else {
            geofences.add(geofence);
        }
        return cr.moveToNext();
    }

    /**
     * Straight-line distance in metres from the stored location to the given point, taken from the
     * first element filled by Location.distanceBetween.
     */
    private static float distanceFromLocal(double lat, double lng) {
        float[] r = new float[1];
        Location.distanceBetween(localLocation.getLatitude(), localLocation.getLongitude(), lat, lng, r);
        return r[0];
    }

    /**
     * Each high-frequency area gets an EXIT and an ENTER fence with the same centre and radius;
     * the index numbers their ids, such as Geofence_Area_0exit and Geofence_Area_0enter.
     */
    private static void areaGeofenceadd(){
        ArrayList<Geofence> geofences = new ArrayList<Geofence>();
        int idCount = 0;
        // With no areas, nothing is added for the area PendingIntent.
        if (GeofenceNotify.mGeofenceHighFrequencyData.size() != 0) {
            for (GeofenceNotify.GeofenceNotifyData area : GeofenceNotify.mGeofenceHighFrequencyData) {
                geofences.add(new Geofence.Builder()
                        .setRequestId("Geofence_Area_" + idCount + "exit")
                        .setCircularRegion(area.latLng.latitude, area.latLng.longitude, area.radius)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .build());
                geofences.add(new Geofence.Builder()
                        .setRequestId("Geofence_Area_" + idCount + "enter")
                        .setCircularRegion(area.latLng.latitude, area.latLng.longitude, area.radius)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .build());
                idCount++;
            }
            GeofenceNotify.addGeofence(geofences,mGeofenceAreaPendingIntent);
        }
    }

    /**
     * Removes all three groups on a new thread, using the PendingIntents stored by the last
     * spotInfoUpdates call.
     */
    public static void removePromixityAlerts() {
        new Thread(new Runnable() {
            public void run() {
                GeofenceNotify.removeGeofense(mGeofenceSpotPendingIntent);
                GeofenceNotify.removeGeofense(mGeofenceRefreshPendingIntent);
                GeofenceNotify.removeGeofense(mGeofenceAreaPendingIntent);
            }
        }).start();
    }

    public static void cancelProximityAlertRegister() {
        if (isAsyncSpotInfoUpdating == true) {
            // cancel(true) sets the cancelled flag the loops check and may interrupt the worker
            // thread.
            asyncProximityAlertRegister.cancel(true);
        }
    }

    /**
     * Posts a notification for one triggered spot unless the filter file shows it was already
     * notified and the user has not moved far enough away from it since.
     */
    public static void GeofenceNotify(Context context, String itemId, Location location)
    {
        ArrayList<GeofenceNotifyUtilFilterParams> filterBuffer = null;
        try{
                    FileInputStream fis = new FileInputStream(context.getFilesDir() + File.separator + GEOFENCE_FILTER_FILE_NAME);
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    // Any read error, such as the file not existing yet, is caught below and
                    // replaced by an empty list, so every spot is treated as new.
                    filterBuffer = (ArrayList<GeofenceNotifyUtilFilterParams>)ois.readObject();
                    ois.close();
        }catch(Exception e){
            e.printStackTrace();
            LogEx.d("Error");
            filterBuffer = new ArrayList<GeofenceNotifyUtilFilterParams>();
        }
        String name= "";
        String gpsmessage ="";
        String searchableType="";
        String seqId="";
        // Reset distance is the spot radius times the coefficient; with a radius of 100, entries
        // more than 500 m from the current location are pruned.
        float radius = context.getResources().getInteger(R.integer.gps_proximity_alert_spot_radius)*GeofenceNotifyUtil.GPS_PROXIMITY_ALERT_SPOT_RADIUS_RESET_COEFFICIENT;
        SQLiteDatabase db = DatabaseUtil.getDataBase(new AppEnvironment(context));
        // The request id's first letter is the prefix added in setGeofenceNotifyData, so
        // substring(1) gives the itemid; for example "f42" looks up 42.
        Cursor cr = db.rawQuery("SELECT latitude,longitude,spotname,gpsmessage FROM spot WHERE itemid = ?", new String[]{itemId.substring(1)});
        int index = -1;
        if(cr.moveToFirst()) {
            // Decrementing i after a removal rechecks the entry that moved into the same index.
            for (int i = 0; i < filterBuffer.size(); i++) {
                GeofenceNotifyUtilFilterParams p = filterBuffer.get(i);
                if (radius < p.getDistanse(location.getLatitude(), location.getLongitude())) {
                    LogEx.d("GeofenceNotify:remove:" + p.getSpotId());
                    filterBuffer.remove(i);
                    i--;
                }
            }
            for (int i = 0; i < filterBuffer.size(); i++) {
                if (filterBuffer.get(i).getSpotId().equals(itemId)) {
                    index = i;
                    break;
                }
            }
            // An id not found after pruning is new; it is added with the spot's coordinates so
            // later triggers nearby are suppressed.
            if (-1 == index) {
                LogEx.d("GeofenceNotify:add:" + itemId);
                filterBuffer.add(new GeofenceNotifyUtilFilterParams(itemId, cr.getDouble(0), cr.getDouble(1)));
            }
            name = cr.getString(2);
            gpsmessage = cr.getString(3);
        } else if (context.getResources().getBoolean(R.bool.app_function_list_seasons_info) ||
                   context.getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_on_map)) {
            /**
             * spotテーブルに無い場合、api_searchableテーブル側のタイトルテキストを使う
             */
            cr = db.rawQuery("SELECT latitude,longitude,title,searchable_type,seqid FROM api_searchable WHERE itemid = ?", new String[]{itemId.substring(1)});
            // If neither table has the item, index stays -1, so a notification is still posted
            // with the name and message left empty.
            if(cr.moveToFirst()) {
                for (int i = 0; i < filterBuffer.size(); i++) {
                    GeofenceNotifyUtilFilterParams p = filterBuffer.get(i);
                    if (radius < p.getDistanse(location.getLatitude(), location.getLongitude())) {
                        LogEx.d("GeofenceNotify:remove:" + p.getSpotId());
                        filterBuffer.remove(i);
                        i--;
                    }
                }
                for (int i = 0; i < filterBuffer.size(); i++) {
                    if (filterBuffer.get(i).getSpotId().equals(itemId)) {
                        index = i;
                        break;
                    }
                }
                if (-1 == index) {
                    LogEx.d("GeofenceNotify:add:" + itemId);
                    filterBuffer.add(new GeofenceNotifyUtilFilterParams(itemId, cr.getDouble(0), cr.getDouble(1)));
                }
                name = cr.getString(2);
                searchableType= cr.getString(3);
                seqId= cr.getString(4);
            }
        }
        cr.close();

        // The pruned and extended list is saved before posting, so the next trigger sees it; a
        // write error only logs.
        try{
            FileOutputStream fos = new FileOutputStream(context.getFilesDir() + File.separator + GEOFENCE_FILTER_FILE_NAME);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(filterBuffer);
            oos.close();
        }catch(Exception e){
            e.printStackTrace();
            LogEx.d("Error");
        }
        for(GeofenceNotifyUtilFilterParams p : filterBuffer) {
            LogEx.d(String.format("GeofenceNotifyUtilFilter:%s,%f,%f",p.getSpotId(),p.getLatitude(),p.getLongitude()));
        }
        // A spot still in the filter after pruning had already notified and is skipped.
        if(-1  == index) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notifyIntent = new Intent(context, GPSNotifyDialogActivity.class);
            notifyIntent.putExtra("extraContentsItemId", itemId);
            if (searchableType.equals("") == false) {
                // For seasons items (type 6) the dialog also gets the seq id and search type.
                if (Integer.valueOf(searchableType) == 6) {
                    notifyIntent.putExtra("extraContentsSeqId", seqId);
                    notifyIntent.putExtra("extraContentsSearchType", searchableType);
                }
            }

            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // FLAG_CANCEL_CURRENT with a request code matching the notification id keeps each
            // posted notification's extras separate from the others.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(
                            context,
                            1000 + notifyIdCycle,
                            notifyIntent,
                            PendingIntent.FLAG_ONE_SHOT |
                                    PendingIntent.FLAG_CANCEL_CURRENT |
                                    PendingIntent.FLAG_IMMUTABLE);

            String message = "";
            // "m" combines the favourite and notice text, using the spot name when gpsmessage is
            // empty.
            if(itemId.substring(0,1).equals("m")) {
                if (gpsmessage.length() == 0) gpsmessage = name;
                message = String.format(context.getResources().getString(R.string.gpsnotify_spotinfo_detail_dialog_message), context.getResources().getString(R.string.menu6), name, gpsmessage);
            } else if(itemId.substring(0,1).equals("f")) {
                // "f" uses the favourites format with the name only.
                message = String.format(context.getResources().getString(R.string.favorites_spotinfo_detail_dialog_message),context.getResources().getString(R.string.menu6),name);
            } else {
                // Any other prefix, such as "g", shows gpsmessage alone, or the name if it is
                // empty.
                if (gpsmessage.length() == 0) gpsmessage = name;
                message = gpsmessage;
            }
            Notification notification = GeofenceNotifyUtil.createNotification(
                    context, context.getResources().getString(R.string.gps_notification_title),
                    message,message, pendingIntent);
            // 通知
            notificationManager.notify(1000 + notifyIdCycle, notification);
            notifyIdCycle++;
            // Example: with gps_notify_holds at 3, ids run 1000, 1001, 1002, then back to 1000,
            // which replaces the first notification.
            if(notifyIdCycle >= context.getResources().getInteger(R.integer.gps_notify_holds)) {
                notifyIdCycle = 0;
            }
            LogEx.d("action:" + itemId + " entering");
        }
    }

    /**
     * Deleting the filter file makes the next GeofenceNotify call start from an empty list, so
     * every spot can notify again.
     */
    public static void GeofenceFilterDelete(Context context) {
        try {
            File file = new File(context.getFilesDir() + File.separator + "Geofance.dat");
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same distance pruning as GeofenceNotify and saves the list without posting
     * anything, so spots the user has left far behind can notify again.
     */
    public static void GeofenceFilterRefresh(Context context, Location location)
    {
        ArrayList<GeofenceNotifyUtilFilterParams> filterBuffer = null;
        try{
            FileInputStream fis = new FileInputStream(context.getFilesDir() + File.separator + GEOFENCE_FILTER_FILE_NAME);
            ObjectInputStream ois = new ObjectInputStream(fis);
            filterBuffer = (ArrayList<GeofenceNotifyUtilFilterParams>)ois.readObject();
            ois.close();
        }catch(Exception e){
            e.printStackTrace();
            LogEx.d("Error");
            filterBuffer = new ArrayList<GeofenceNotifyUtilFilterParams>();
        }
        float radius = context.getResources().getInteger(R.integer.gps_proximity_alert_spot_radius)*GeofenceNotifyUtil.GPS_PROXIMITY_ALERT_SPOT_RADIUS_RESET_COEFFICIENT;
        for (int i = 0; i < filterBuffer.size(); i++) {
            GeofenceNotifyUtilFilterParams p = filterBuffer.get(i);
            if(radius < p.getDistanse(location.getLatitude(),location.getLongitude())) {
                LogEx.d("GeofenceNotify:remove:" + p.getSpotId());
                filterBuffer.remove(i);
                i--;
            }
        }
        try{
            FileOutputStream fos = new FileOutputStream(context.getFilesDir() + File.separator + GEOFENCE_FILTER_FILE_NAME);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(filterBuffer);
            oos.close();
        }catch(Exception e){
            e.printStackTrace();
            LogEx.d("Error");
        }
        for(GeofenceNotifyUtilFilterParams p : filterBuffer) {
            LogEx.d(String.format("GeofenceNotifyUtilFilter:&%s,%f,%f",p.getSpotId(),p.getLatitude(),p.getLongitude()));
        }
    }

    /**
     * Handles each triggered fence in order by its request id; each call reads and rewrites the
     * filter file.
     */
    public static void GeofenceNotify(Context context, List<Geofence> triggeringGeofences, Location location)
    {
        for(Geofence geofence : triggeringGeofences) {
            String itemId = geofence.getRequestId();
            GeofenceNotify(context, itemId, location);
        }
    }

    public static void debugRefreshNotify(Context context, String message) {
    }

    /**
     * Builds an auto-cancelling notification with the launcher icon as small and large icon, the
     * message as ticker and text, and the given intent opened on tap.
     */
    public static Notification createNotification(Context context, String title, String message, String ticker, PendingIntent pendingIntent) {

        Bitmap bigIcon   = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);

        builder.setContentIntent(pendingIntent);
        builder.setTicker(message);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setLargeIcon(bigIcon);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        // Building the style from the builder attaches it, so the expanded view shows the full
        // message under the given title.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(
                builder);
        bigStyle.bigText(message);
        bigStyle.setBigContentTitle(title);

        return builder.build();
    }

    /**
     * True once the given location is at least refreshDistance from the stored location; false
     * when no location has been stored yet.
     */
    static public boolean isRefreshDistance(Location nowLocate){
        boolean reslut = false;
        if (localLocation != null) {
            if (nowLocate.distanceTo(localLocation) >= refreshDistance) {
                reslut = true;
            }else{
                reslut = false;
            }
        }
        return reslut;
    }
}
