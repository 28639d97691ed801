/*
 * Builds usage-log records and sends each one to a log server as an HTTP GET query. log() checks
 * the screen IDs and the terms-of-use agreement, then merges the caller's fields over the device,
 * session and location data from gatherAutoCollectInfo. sendLogImpl encodes the map with
 * createURLQuery and sends it on a background AsyncTask. One lazily created instance holds the
 * session counter, the last location and the previous-screen values that callers set and read
 * back. The context and model course ID are static, so the most recent values apply to every later
 * log.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.norvemex.j2g.omotenashiIoT.ApplicationShare;
import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServerURLUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Application log
 *
 * Singleton
 *
 */
public class AppLogger {
    /**
     * Created on the first getInstance call and reused after that.
     */
    protected static AppLogger _appLogger;

    static AppEnvironment mEnv;
    /**
     * Static and replaced on every getInstance call, so every method, including background sends,
     * uses the context passed most recently.
     */
    static Context mContext;

    // Flag of tos_version is 0 or not
    boolean isForceTosVersionZero;

    // Previous Function ID, Screen ID, Data Type, LogOption
    Integer _prevFunctionID;
    Integer _prevScreenID;
    Integer _prevDataType;
    /**
     * Holds the caller's map reference as given to setPrevInfo.
     */
    Map<String, String> _prevLogOptionMap;

    // Previous Function ID, Screen ID, Data Type(for Notification)
    Integer _prevFunctionIDForNotification;
    Integer _prevScreenIDForNotification;
    Integer _prevDataTypeForNotification;

    // for Session
    int sequenceSession = 0;
    /**
     * Stays null until startSession runs; gatherAutoCollectInfo starts a session on demand when it
     * is still null.
     */
    String sessionID = null;

    // for GPS Info
    Location prevLocation;

    /**
     * While non-null, log adds its seqid as COURSE_ID to every record; setModelCourseId(null)
     * stops this.
     */
    private static String mModelCourseId = null;

    /**
     * Singleton
     */
    protected AppLogger() {

    }

    /**
     * get AppLogger instance
     *
     * @param appContext
     * @return AppLogger
     */
    public static AppLogger getInstance(Context appContext) {
        if(_appLogger == null) {
            _appLogger = new AppLogger();
        }
        // Written through the instance but stored in the static field, so it is shared by all
        // callers.
        _appLogger.mContext = appContext;
        return _appLogger;
    }

    /**
     * set Flag of ToS version
     *
     * @param isZero
     */
    public void setForceTosVersionZero(boolean isZero) {
        isForceTosVersionZero = isZero;
    }

    /**
     * Session
     */
    public void startSession() {
        // Restarts the counter; gatherAutoCollectInfo post-increments it, so the first record of a
        // session carries SEQUENCE_SESSION=1.
        sequenceSession = 1;

        // session ID
        TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(tz);
        // The ID is a 14-digit Tokyo-time timestamp followed by the install ID, which is 32 hex
        // characters when getInstallID generated it.
        sessionID = sdf.format(new Date()) + this.getInstallID();

        // Screen ID
        _prevScreenID = null;
    }

    /**
     * Send log
     *
     * @param functionID
     * @param screenID
     * @param actionId
     * @param logType
     * @param dataType
     * @param prevScreenID
     * @param nextScreenID
     * @param optionParamMap
     */
    public void log(int functionID, int screenID, int actionId, int logType, int dataType, Integer prevScreenID, Integer nextScreenID, Map<String, String> optionParamMap) {

        // Check invalid screenID / prevScreenID / nextScreenID
        if(screenID < 0 || (prevScreenID != null && prevScreenID < 0) || (nextScreenID != null && nextScreenID < 0)) {
            // A negative screen, previous or next ID drops the whole record without any notice.
            return;
        }


        // Do not send log before agreeing ToS.
        if(!PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("keyIsAgreeToTermOfUse", false)) {
            // The preference defaults to false, so nothing is logged until the agreement flag is
            // stored.
            return;
        }

        if (mModelCourseId != null) {
            if (optionParamMap == null) {
                // A map is created only when the caller passed none; otherwise COURSE_ID is
                // written into the caller's own map.
                optionParamMap = new HashMap<String, String>();
            }
            optionParamMap.put(AppLogger.COURSE_ID, getModelCourseIDForLog(mModelCourseId));
        }

        // Information log
        LogEx.d("AppLogger: log: required = " + functionID + ", " + screenID + ", "
                + actionId  + ", " + logType  + ", " + dataType);
        LogEx.d("AppLogger: prev/next = " + prevScreenID    + ", " + nextScreenID);
        LogEx.d("AppLogger: log: optional = " + optionParamMap);

        // Resource flag; when false, the record is only written to the debug log.
        boolean existLogSendURL = mContext.getResources().getBoolean(R.bool.app_logger_send);
        if(existLogSendURL) {
            Map<String, String> logMap = gatherAutoCollectInfo();
            // Required fields go in after the auto-collected ones, and the option map is added
            // last, so an option entry with the same key overrides any of them.
            logMap.put(AppLogger.FUNCTION_ID, Integer.toString(functionID));
            logMap.put(AppLogger.SCREEN_ID, Integer.toString(screenID));
            logMap.put(AppLogger.ACTION_ID, Integer.toString(actionId));
            logMap.put(AppLogger.LOG_TYPE, Integer.toString(logType));
            logMap.put(AppLogger.DATA_TYPE, Integer.toString(dataType));

            if (prevScreenID != null) {
                logMap.put(AppLogger.PREV_SCREEN_ID, prevScreenID.toString());
            }

            if (nextScreenID != null) {
                logMap.put(AppLogger.NEXT_SCREEN_ID, nextScreenID.toString());
            }

            if (optionParamMap != null) {
                logMap.putAll(optionParamMap);
            }

            sendLogImpl(logMap);
        }

    }

    /**
     * Send log
     *
     * @param logMap
     */
    @SuppressLint("NewApi")
    protected void sendLogImpl(final Map<String, String> logMap) {

        // Create URL query string
        String query = createURLQuery(logMap);
        // The final URL is the configured base, then "?", then the encoded query.
        String logServerURL = mContext.getString(R.string.log_send_url);
        final String logSendURL = logServerURL + "?" + query;

        // Check environment
        int appDeployMode  = mContext.getResources().getInteger(R.integer.app_deploy_mode);
        // Deploy mode 0 turns off all sending, even though the query was already built.
        if(appDeployMode == 0) {
            return;
        }
        // Records made while offline are dropped; nothing is queued or retried.
        if(!Connectivity.isOnline(mContext)) {
            return;
        }

        // The request runs off the calling thread; the URL is final so the task can capture it.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                // log send to server
                HttpParams httpParams = new BasicHttpParams();
                // Both timeouts come from integer resources, read as milliseconds by
                // HttpConnectionParams.
                HttpConnectionParams.setConnectionTimeout(httpParams, mContext.getResources().getInteger(R.integer.app_logger_connection_timeout));
                HttpConnectionParams.setSoTimeout(      httpParams, mContext.getResources().getInteger(R.integer.app_logger_so_timeout));
                HttpClient client = new DefaultHttpClient(httpParams);

                HttpGet request = new HttpGet(logSendURL);

                try {
                    // Only the status line is logged; any failure, including a timeout, is caught,
                    // logged and dropped.
                    HttpResponse response = client.execute(request);

                    // Not check error
                    LogEx.d("AppLogger: sendLogImpl: Response:" + response.getStatusLine().toString());
                } catch (Exception e){
                    LogEx.d(e.getMessage());
                }
                return(null);
            }
        };
        // for parallel processing in Android 3.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The thread-pool executor lets several log requests run at once instead of waiting in
            // turn on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        }
        else {
            task.execute((Void)null);
        }
    }

    /**
     * Auto collect information
     */

    // Constants for logging
    public static final String GPS_LAT                      = "GPS_LAT";
    public static final String GPS_LNG                      = "GPS_LNG";
    public static final String GPS_ACCURACY                 = "GPS_ACCURACY";
    public static final String GPS_ALTITUDE                 = "GPS_ALTITUDE";
    public static final String GPS_VERTICAL_ACCURACY        = "GPS_VERTICAL_ACCURACY";
    public static final String GPS_TIMESTAMP                = "GPS_TIMESTAMP";
    public static final String GPS_COURSE                   = "GPS_COURSE";
    public static final String GPS_SPEED                    = "GPS_SPEED";
    public static final String GPS_DISTANCE                 = "GPS_DISTANCE";

    public static final String HW_LOG_DATE                  = "HW_LOG_DATE";

    public static final String SEQUENCE_SESSION             = "SEQUENCE_SESSION";
    public static final String SESSION_ID                   = "SESSION_ID";
    public static final String INSTALL_ID                   = "INSTALL_ID";
    public static final String AREA_ID                      = "AREA_ID";
    /**
     * Added to the area ID before sending, e.g. area 3 is sent as 100003.
     */
    public static final int AREA_ID_APPEND                  = 100000;

    public static final String APP_VERSION                  = "APP_VERSION";
    public static final String APP_ACTIVE_MODE              = "APP_ACTIVE_MODE";
    public static final String APP_GPS_DURATION_TIME        = "APP_GPS_DURATION_TIME";
    public static final String APP_GPS_INTERVAL_TIME        = "APP_GPS_INTERVAL_TIME";
    public static final String APP_LANGUAGE                 = "APP_LANGUAGE";
    public static final String CONTENT_LANGUAGE             = "CONTENT_LANGUAGE";

    public static final String HW_OS                        = "HW_OS";
    public static final String HW_MODEL                     = "HW_MODEL";
    public static final String HW_LANGUAGE                  = "HW_LANGUAGE";
    public static final String HW_CULTURE                   = "HW_CULTURE";
    public static final String HW_CARRIER                   = "HW_CARRIER";
    public static final String SMARTPHONE_TYPE              = "SMARTPHONE_TYPE";
    public static final String NW_MODE                      = "NW_MODE";

    public static final String FUNCTION_ID                  = "FUNCTION_ID";
    public static final String SCREEN_ID                    = "SCREEN_ID";
    public static final String ACTION_ID                    = "ACTION_ID";
    public static final String LOG_TYPE                     = "LOG_TYPE";
    public static final String DATA_TYPE                    = "DATA_TYPE";
    public static final String PREV_SCREEN_ID               = "PREV_SCREEN_ID";
    public static final String NEXT_SCREEN_ID               = "NEXT_SCREEN_ID";
    public static final String WEB_SITE_TYPE                = "WEB_SITE_TYPE";

    public static final String REMARKS_INFO                 = "REMARKS_INFO";
    public static final String REMARKS_CODE                 = "REMARKS_CODE";
    public static final String REMARKS_URL                  = "REMARKS_URL";

    public static final String CONTENT_NAME                 = "CONTENT_NAME";
    public static final String CATEGORY_NAME1               = "CATEGORY_NAME1";
    public static final String CATEGORY_NAME2               = "CATEGORY_NAME2";

    public static final String CATEGORY_ID                  = "CATEGORY_ID";
    public static final String SEARCH_FREEWORD              = "SEARCH_FREEWORD";
    public static final String SPOT_ID                      = "SPOT_ID";
    public static final String COURSE_ID                    = "COURSE_ID";
    public static final String AGREE_TOS_VERSION            = "AGREE_TOS_VERSION";

    public static final String TOS_VERSION                  = "TOS_VERSION";
    /**
     * TOS_VERSION is sent as "0" before agreement or when forced, and as "1.0" after agreement.
     */
    public static final String TOS_VERSION_BEFORE_AGREE     = "0";
    public static final String TOS_VERSION_AFTER_AGREE      = "1.0";
    public static final String AGREE_TOS_VERSION_VALUE      = "1.0";

    // device type
    public static final int SMARTPHONE_TYPE_ANDROID     = 4;

    // network mode
    public static final int NW_MODE_3G                  = 1;
    public static final int NW_MODE_WIFI                = 2;

    /**
     * Builds a new map on each call and advances the session counter and last-location state as it
     * goes. Calling it therefore changes the numbering of later records.
     */
    protected Map<String, String> gatherAutoCollectInfo() {
        if (sessionID == null) {
            startSession();
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        HashMap<String, String> resultMap = new HashMap<String, String>();

        // Post-increment: the current value is sent and the next record gets one more.
        resultMap.put(SEQUENCE_SESSION, Integer.toString(sequenceSession++));

        // Log collected time
        TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
        // The same Tokyo-time formatter also formats GPS_TIMESTAMP below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdf.setTimeZone(tz);
        resultMap.put(HW_LOG_DATE, sdf.format(new Date()));

        // Location information
        resultMap.put(GPS_LAT, "-999");
        // Sentinel values are sent when no location is available; each one is overwritten below
        // only if the fix supplies that value.
        resultMap.put(GPS_LNG, "-999");
        resultMap.put(GPS_ACCURACY, "0");
        resultMap.put(GPS_VERTICAL_ACCURACY, "0");
        resultMap.put(GPS_ALTITUDE, "-999");
        resultMap.put(GPS_TIMESTAMP, "0000/00/00 00:00:00");
        resultMap.put(GPS_COURSE, "-1");
        resultMap.put(GPS_SPEED, "-1");
        resultMap.put(GPS_DISTANCE, "-1");

        // A null fix keeps every sentinel and leaves prevLocation unchanged.
        Location location = LocationUtil.getCurrentLocation(mContext);
        if(location != null) {
            resultMap.put(GPS_LAT, Double.toString(location.getLatitude()));
            resultMap.put(GPS_LNG, Double.toString(location.getLongitude()));
            // GPS_VERTICAL_ACCURACY keeps its "0" default even when a fix exists.
            resultMap.put(GPS_ACCURACY, Double.toString(location.getAccuracy()));
            // Not support GPS_VERTICAL_ACCURACY

            if(location.hasAltitude()) {
                resultMap.put(GPS_ALTITUDE, Double.toString(location.getAltitude()));
            }

            // The fix's own time, which can be older than HW_LOG_DATE.
            resultMap.put(GPS_TIMESTAMP, sdf.format(new Date(location.getTime())));

            if(location.hasBearing()) {
                resultMap.put(GPS_COURSE, Double.toString(location.getBearing()));
            }

            if(location.hasSpeed()) {
                resultMap.put(GPS_SPEED, Double.toString(location.getSpeed()));
            }

            if(prevLocation != null) {
                // Distance in meters from the fix in the previous record to this one; the first
                // fix after install or restart reports -1.
                resultMap.put(GPS_DISTANCE, Double.toString(prevLocation.distanceTo(location)));
            }
            // Updated only when a fix exists, so a gap without location measures from the last
            // known fix.
            prevLocation = location;
        }

        resultMap.put(SESSION_ID, sessionID);

        String uuId = getInstallID();
        resultMap.put(INSTALL_ID, uuId);

        // e.g. area 7 becomes "100007".
        resultMap.put(AREA_ID, Integer.toString(ServerURLUtil.getAreaId(mContext) + AREA_ID_APPEND));

        PackageInfo packageInfo = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            packageInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }

        resultMap.put(APP_VERSION, packageInfo.versionName);

        resultMap.put(HW_OS, android.os.Build.VERSION.RELEASE);
        resultMap.put(HW_MODEL, android.os.Build.MODEL);

        resultMap.put(SMARTPHONE_TYPE, Integer.toString(SMARTPHONE_TYPE_ANDROID));

        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // network mode
        int networkType = NW_MODE_3G;
        // No active network leaves the 3G default in place.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetInfo != null) {
            if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = NW_MODE_WIFI;
            }
        }
        resultMap.put(NW_MODE, Integer.toString(networkType));

        resultMap.put(HW_LANGUAGE, getHWLanguage());

        // set app setting language ID
        Locale appLang = InAppLocaleUtil.getLocaleFromPreference(mContext);
        // The in-app language setting is mapped to a server language code, falling back to the
        // culture string.
        String appLanguageId = getLogLocaleFromNativeLocale(appLang);

        resultMap.put(APP_LANGUAGE, appLanguageId);
        resultMap.put(HW_CULTURE, getCulture());

        // Always sent as 0.
        resultMap.put(APP_GPS_DURATION_TIME, Integer.toString(0));

        // app setting Gps notify accuracy
        int gpsNotifyAccuracy = pref.getInt("keyAppSettingGpsNotifyAccuracy", mContext.getResources().getInteger(R.integer.value_init_app_setting_gps_notify_accuracy));
        // The stored preference is an index into the interval array, and the entry is converted
        // from milliseconds to seconds, e.g. an entry of 30000 is sent as "30". The index must lie
        // within the array.
        resultMap.put(APP_GPS_INTERVAL_TIME, Integer.toString(mContext.getResources().getIntArray(R.array.array_app_setting_gps_accuracy_time)[gpsNotifyAccuracy] / 1000));

        // hw carrier
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String mobileCarrierName = "";
        try {
            // Any exception leaves the carrier as an empty string.
            mobileCarrierName = telephonyManager.getSimOperatorName();
        } catch (Exception e) {
        }

        resultMap.put(HW_CARRIER, mobileCarrierName);

        String agreeTosVersion = TOS_VERSION_BEFORE_AGREE;
        // On the log() path agreement is already checked, so "0" appears there only when
        // setForceTosVersionZero(true) is set.
        if(!isForceTosVersionZero &&
                pref.getBoolean("keyIsAgreeToTermOfUse", false)) {
            agreeTosVersion = TOS_VERSION_AFTER_AGREE;
        }
        resultMap.put(TOS_VERSION, agreeTosVersion);

        
        return resultMap;
    }

    /**
     * Get log language ID from app locale
     * @param locale
     * @return log language ID
     */
    public String getLogLocaleFromNativeLocale(Locale locale) {
        // The application object holds parallel arrays; the locale at index i maps to the server
        // code at the same index.
        ApplicationShare applicationShare = (ApplicationShare) mContext.getApplicationContext();
        Locale[] langAndroidList = applicationShare.mLangListAndroidLocale;

        for(int i = 0; i < langAndroidList.length; i ++) {
            Locale localeTmp = langAndroidList[i];
            if(localeTmp.equals(locale)) {
                return applicationShare.mLangListServer[i];
            }
        }

        // Unexpected case
        return getCulture();
    }

    /**
     * Same index lookup as above, but it reads the hardware locale and the identifier array
     * instead of the server array.
     */
    protected String getHWLanguage() {
        ApplicationShare applicationShare = (ApplicationShare) mContext.getApplicationContext();
        Locale hwLang = applicationShare.mHardwareLocal;

        Locale[] langAndroidList = applicationShare.mLangListAndroidLocale;
        for(int i = 0; i < langAndroidList.length; i ++) {
            Locale localeTmp = langAndroidList[i];
            if(localeTmp.equals(hwLang)) {
                return applicationShare.mLangListIdentifier[i];
            }
        }

        // Unsupported language
        return hwLang.getLanguage();
    }

    protected static String getCulture() {
        // Converts the default locale's underscore form to a hyphen form, e.g. ja_JP becomes
        // "ja-JP".
        return Locale.getDefault().toString().replace("_", "-");
    }

    /**
     * create request query string from information map
     *
     * @param infoMap
     * @return query String
     */
    protected String createURLQuery(Map<String, String> infoMap) {
        // Parameter order follows the map's key iteration, which for a HashMap is not defined.
        StringBuffer buff = new StringBuffer();

        for(String key : infoMap.keySet()) {
            if(buff.length() > 0) {
                buff.append("&");
            }

            // Keys are appended without encoding; only values are encoded.
            buff.append(key + "=");
            try {
                String value = infoMap.get(key);
                if(value == null) {
                    // A null value is sent as an empty parameter, e.g. "REMARKS_URL=".
                    value = "";
                }
                buff.append(URLEncoder.encode(value, "utf-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        // URLEncoder writes a space as "+" and a literal plus as "%2B", so this replacement
        // changes only spaces: "a b" becomes "a+b", then "a%20b".
        return buff.toString().replace("+", "%20");
    }

    /**
     *
     * get Install ID for application
     *
     * @return UUID String
     */
    public String getInstallID() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A new random UUID is generated only when the key is absent or empty; commit writes it
        // before the read below.
        if(!pref.contains("keyAppLoggerInstallID") ||
                pref.getString("keyAppLoggerInstallID", "").length() == 0) {
            SharedPreferences.Editor editor = pref.edit();
            UUID uuid = UUID.randomUUID();

            // save
            editor.putString("keyAppLoggerInstallID", uuid.toString());
            editor.commit();
        }
        // Dashes are stripped, so a stored 36-character UUID is returned as 32 hex characters.
        return pref.getString("keyAppLoggerInstallID", "").replace("-", "");
    }

    //for spot and tour
    public String getSpotCategoryIDForLog(String itemID) {
        // The type string is the table name that getIDForLogImpl queries.
        return getIDForLogImpl("spot_category", itemID);
    }

    public String getTourCategoryIDForLog(String itemID) {
        return getIDForLogImpl("tour_category", itemID);
    }

    public String getSpotIDForLog(String itemID) {
        return getIDForLogImpl("spot", itemID);
    }

    public String getTourIDForLog(String itemID) {
        return getIDForLogImpl("tour", itemID);
    }

    public String getModelCourseIDForLog(String itemID) {
        return getIDForLogImpl("modelcourse", itemID);
    }

    /**
     * get seqId for log
     * 
     * @return seqid, or 0 if not found
     */
    protected String getIDForLogImpl(String type, String itemID) {
        // A new environment and database handle are obtained on every lookup.
        AppEnvironment env = new AppEnvironment(mContext);

        int returnVal = 0;
        SQLiteDatabase db = DatabaseUtil.getDataBase(env);

        // type: table name
        String field = "seqid";
        String from = type;
        String where = "itemid = ? ";

        String fetchSqlite = "";
        // The table name is joined into the SQL text while itemID is bound as a parameter, e.g.
        // "SELECT seqid FROM spot WHERE itemid = ? ".
        fetchSqlite += "SELECT " + field + " FROM " + from + " WHERE " + where + " ";
        Cursor c = db.rawQuery(fetchSqlite, new String[]{String.valueOf(itemID)});
        int cnt = c.getCount();
        // Only the first row is read; when there is no match the result is "0".
        if (cnt > 0) {
            c.moveToFirst();
            returnVal = c.getInt(0);
        }
        // Only the cursor is closed here; the database handle is left open.
        c.close();
        return Integer.toString(returnVal);
    }

    // Information of previous log
    public void setPrevInfo(Integer prevFunctionID, Integer prevScreenID, Integer prevDataType, Map<String, String> prevLogOptionMap) {
        // Stores the caller's values as given; startSession later clears only _prevScreenID.
        _prevFunctionID = prevFunctionID;
        _prevScreenID   = prevScreenID;
        _prevDataType   = prevDataType;
        _prevLogOptionMap = prevLogOptionMap;
    }

    public Integer getPrevFunctionID(){
        return _prevFunctionID;
    }

    public Integer getPrevScreenID() {
        return _prevScreenID;
    }

    public Integer getPrevDataType(){
        return _prevDataType;
    }

    public Map<String, String> getPrevLogOptionMap(){
        return _prevLogOptionMap;
    }

    // for Notification
    public void setPrevInfoForNotification(Integer prevFunctionIDForNotification, Integer prevScreenIDForNotification, Integer prevDataTypeForNotification) {
        // Kept apart from the values set by setPrevInfo; startSession does not reset these.
        _prevFunctionIDForNotification = prevFunctionIDForNotification;
        _prevScreenIDForNotification   = prevScreenIDForNotification;
        _prevDataTypeForNotification   = prevDataTypeForNotification;
    }

    public Integer getPrevFunctionIDForNotification(){
        return _prevFunctionIDForNotification;
    }

    public Integer getPrevScreenIDForNotification() {
        return _prevScreenIDForNotification;
    }

    public Integer getPrevDataTypeForNotification(){
        return _prevDataTypeForNotification;
    }

    public void setModelCourseId(String modelCourseId) {
        // Static, so it applies to every log call until it is replaced or set to null.
        mModelCourseId = modelCourseId;
    }

}
