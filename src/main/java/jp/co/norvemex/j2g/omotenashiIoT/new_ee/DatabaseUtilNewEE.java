/*
 * Static helpers over one shared SQLite connection. Location fixes and activity-recognition
 * results are stored as they arrive; user entries and session start/stop markers go straight into
 * the timeline. A later culling pass turns the pending activity rows into timeline activity spans.
 * A day is the half-open epoch-millisecond range [midnight, midnight + 24 h) on the timestamp
 * columns. Each stored activity also records its local day in the history table, which supplies
 * the list of dates. The four-table delete and the culling pass each run in one transaction.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.DetectedActivityChoose.DetectesActivityChooser;
import jp.co.norvemex.j2g.omotenashiIoT.util.Const;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;

/**
 * Emotional-experience database: recorded locations and activities, the timeline rows (recodeType 0 activity,
 * 1 memo, 2 photo, 3 AR, 4 weather, 5 spot) and the list of recorded days. Times are epoch milliseconds.
 * ActivityDataCulling turns pending activity rows (uploaded NULL) into koudou 0/1/2 rows; the last two rows of
 * an open session stay temporary (isTemporry 0) and are read back as the chooser's state on the next run.
 */
public class DatabaseUtilNewEE {

    private static final String TABLE_TIMELINE = "timeline";
    private static final String TABLE_ACTIVITY = "activity";
    private static final String TABLE_LOCATION = "location";
    private static final String TABLE_TIMELINE_HISTORY = "timelinehistory";

    /**
     * 24 hours in milliseconds, the length of every day range used below.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Shared connection, opened lazily by getDataBase and closed by initializeDatabaseInstance;
     * all access goes through getDataBase.
     */
    private static SQLiteDatabase mDataBase = null;

    private static class MySQLiteOpenHelper extends SQLiteOpenHelper {

        public MySQLiteOpenHelper(Context c) {
            super(c, Const.EMOTIONAL_EXPERIENCE_DATABASE_FILENAME, null, Const.EMOTIONAL_EXPERIENCE_DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // timestamp and timestamp2 hold local-time text from formatDate, while timestamp_utc
            // holds epoch milliseconds and is the column used for filtering and sorting.
            // timestamp2 defaults to the text 'NULL', not SQL NULL. isTemporry defaults to 1, so
            // every row written by the insert helpers is final.
            db.execSQL("CREATE TABLE " + TABLE_TIMELINE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " timestamp TEXT NOT NULL, timestamp2 TEXT NOT NULL DEFAULT 'NULL', timestamp_utc INTEGER NOT NULL,"
                    + " timezone TEXT NOT NULL, recodeType INTEGER NOT NULL, koudou INTEGER NOT NULL DEFAULT -1,"
                    + " name TEXT NOT NULL DEFAULT '', textMain TEXT NOT NULL DEFAULT '',"
                    + " photoArArray TEXT NOT NULL DEFAULT '', wetherNum INTEGER NOT NULL DEFAULT 0,"
                    + " duration INTEGER NOT NULL DEFAULT 0, isTemporry INTEGER NOT NULL DEFAULT 1,"
                    + " latitude REAL NOT NULL DEFAULT 0, longitude REAL NOT NULL DEFAULT 0,"
                    + " accuracy REAL NOT NULL DEFAULT -1, speed REAL NOT NULL DEFAULT -1)");
            // uploaded stays SQL NULL until culling sets it to 1, which is how pending rows are
            // found. The sin/cos columns store the sine and cosine of the copied position's
            // latitude and longitude.
            db.execSQL("CREATE TABLE " + TABLE_ACTIVITY + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " activity1 INTEGER, confidence1 INTEGER, activity2 INTEGER, confidence2 INTEGER,"
                    + " activity3 INTEGER, confidence3 INTEGER, activity4 INTEGER, confidence4 INTEGER,"
                    + " activity5 INTEGER, confidence5 INTEGER, timestamp INTEGER NOT NULL, timezone TEXT NOT NULL,"
                    + " created TEXT, accuracy REAL, latitude REAL, longitude REAL, speed REAL,"
                    + " sinlat REAL, coslat REAL, sinlng REAL, coslng REAL, uploaded INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_LOCATION + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " altitude REAL, latitude REAL, longitude REAL, course REAL, horizontal_accuracy REAL, speed REAL,"
                    + " timestamp INTEGER NOT NULL, timezone TEXT NOT NULL, created TEXT, uploaded INTEGER DEFAULT 0,"
                    + " sinlat REAL, coslat REAL, sinlng REAL, coslng REAL)");
            // UNIQUE(date, timezone) lets addTimeLineHistory be called for the same day many times
            // while keeping one row per zone.
            db.execSQL("CREATE TABLE " + TABLE_TIMELINE_HISTORY + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " date TEXT NOT NULL, timezone TEXT NOT NULL, timestamp_utc INTEGER NOT NULL,"
                    + " UNIQUE(date, timezone))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static synchronized SQLiteDatabase getDataBase(Context context) {
        // Uses the application context so the cached connection holds no Activity; synchronized so
        // two threads cannot each open a connection.
        if (mDataBase == null) {
            mDataBase = new MySQLiteOpenHelper(context.getApplicationContext()).getWritableDatabase();
        }
        return mDataBase;
    }

    public static synchronized void initializeDatabaseInstance() {
        // After this, the next getDataBase call opens a new connection.
        if (mDataBase != null) {
            mDataBase.close();
            mDataBase = null;
        }
    }

    /**
     * Local midnight of the current day in the default zone, as epoch milliseconds; e.g. a call at
     * 15:30 local time returns the instant of 00:00 of that day.
     */
    public static long getStartUtcOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static void setLocation(Context context, Location location) {
        ContentValues values = new ContentValues();
        // A missing altitude, bearing, accuracy or speed is stored as -1, so readers must treat
        // negative values as unknown.
        values.put("altitude", location.hasAltitude() ? location.getAltitude() : -1d);
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        values.put("course", location.hasBearing() ? location.getBearing() : -1f);
        values.put("horizontal_accuracy", location.hasAccuracy() ? location.getAccuracy() : -1f);
        values.put("speed", location.hasSpeed() ? location.getSpeed() : -1f);
        values.put("timestamp", location.getTime());
        values.put("timezone", TimeZone.getDefault().getID());
        // created is the local insert time as text, while timestamp is the time of the fix itself.
        values.put("created", formatDate(System.currentTimeMillis(), TimeZone.getDefault()));
        values.put("uploaded", 0);
        putSinCos(values, location.getLatitude(), location.getLongitude());
        getDataBase(context).insert(TABLE_LOCATION, null, values);
    }

    public static void setActivity(Context context, ActivityRecognitionResult result) {
        SQLiteDatabase db = getDataBase(context);
        ContentValues values = new ContentValues();
        List<DetectedActivity> activities = result.getProbableActivities();
        // Keeps at most the first five probable activities; with fewer, the remaining
        // activityN/confidenceN columns stay NULL.
        for (int i = 0; i < activities.size() && i < 5; i++) {
            values.put("activity" + (i + 1), activities.get(i).getType());
            values.put("confidence" + (i + 1), activities.get(i).getConfidence());
        }
        values.put("timestamp", result.getTime());
        values.put("timezone", TimeZone.getDefault().getID());
        values.put("created", formatDate(System.currentTimeMillis(), TimeZone.getDefault()));

        // The newest stored fix (by timestamp, then id) is copied onto the activity row. It may be
        // older than the activity, and with no fixes stored the position columns stay NULL.
        Cursor cr = db.rawQuery("SELECT horizontal_accuracy, latitude, longitude, speed FROM " + TABLE_LOCATION
                + " ORDER BY timestamp DESC, id DESC LIMIT 1", null);
        if (cr.moveToFirst()) {
            values.put("accuracy", cr.getDouble(0));
            values.put("latitude", cr.getDouble(1));
            values.put("longitude", cr.getDouble(2));
            values.put("speed", cr.getDouble(3));
            putSinCos(values, cr.getDouble(1), cr.getDouble(2));
        }
        cr.close();

        // uploaded is left unset, so the row holds SQL NULL there and ActivityDataCulling will
        // pick it up.
        db.insert(TABLE_ACTIVITY, null, values);
        addTimeLineHistory(context, result.getTime(), TimeZone.getDefault());
    }

    public static void addTimeLineHistory(Context context, long time, TimeZone timeZone) {
        // Truncates to midnight in the given zone, not the default zone, so one instant can fall
        // on different dates in different zones.
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
        format.setTimeZone(timeZone);

        ContentValues values = new ContentValues();
        values.put("date", format.format(calendar.getTime()));
        values.put("timezone", timeZone.getID());
        values.put("timestamp_utc", calendar.getTimeInMillis());
        // Combined with UNIQUE(date, timezone), CONFLICT_IGNORE leaves the first row of a day
        // untouched when more activities arrive that day.
        getDataBase(context).insertWithOnConflict(TABLE_TIMELINE_HISTORY, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    public static List<Calendar> getLocationDateList(Context context) {
        // Today's midnight always comes first, followed by the history days, newest first.
        List<Calendar> dates = new ArrayList<Calendar>();
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(getStartUtcOfToday());
        dates.add(today);

        Cursor cr = getDataBase(context).rawQuery("SELECT timezone, timestamp_utc FROM " + TABLE_TIMELINE_HISTORY
                + " ORDER BY timestamp_utc DESC", null);
        while (cr.moveToNext()) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(cr.getString(0)));
            calendar.setTimeInMillis(cr.getLong(1));
            // Calendar.equals also compares the zone and other settings, so a history row for
            // today is skipped only if it has the same instant and the default zone.
            if (!calendar.equals(today)) {
                dates.add(calendar);
            }
        }
        cr.close();
        return dates;
    }

    public static void deleteLocation(Context context, Calendar day) {
        // Half-open one-day range: a midnight of M ms gives [M, M + 86400000), so rows at the next
        // midnight belong to the next day.
        String[] range = {String.valueOf(day.getTimeInMillis()), String.valueOf(day.getTimeInMillis() + ONE_DAY)};
        SQLiteDatabase db = getDataBase(context);
        db.beginTransaction();
        try {
            db.delete(TABLE_LOCATION, "timestamp >= ? AND timestamp < ?", range);
            db.delete(TABLE_ACTIVITY, "timestamp >= ? AND timestamp < ?", range);
            // The timeline is filtered on timestamp_utc because its timestamp column is text.
            db.delete(TABLE_TIMELINE, "timestamp_utc >= ? AND timestamp_utc < ?", range);
            // The history row must match the exact midnight and zone ID, so day should be a date
            // built by addTimeLineHistory or getLocationDateList.
            db.delete(TABLE_TIMELINE_HISTORY, "timestamp_utc = ? AND timezone = ?",
                    new String[]{String.valueOf(day.getTimeInMillis()), day.getTimeZone().getID()});
            // Unless this mark is set, endTransaction rolls back, so a failure in any delete
            // leaves all four tables unchanged.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static ArrayList<TimeLineItem> getTimeLines(Context context, Calendar day) {
        return queryTimeLines(context, day, "");
    }

    public static List<TimeLineItem> getTodayTimeLine(Context context, Calendar day) {
        // Keeps koudou -1 (non-activity entries), the activity kinds 0 to 2 and the markers 3
        // (stop) and 4 (start); other koudou values are left out.
        return queryTimeLines(context, day, " AND koudou BETWEEN -1 AND 4");
    }

    /**
     * condition is appended to the SQL text unchanged, while the day bounds are bound as
     * arguments. Rows come out ordered by time, with id breaking ties.
     */
    private static ArrayList<TimeLineItem> queryTimeLines(Context context, Calendar day, String condition) {
        String[] range = {String.valueOf(day.getTimeInMillis()), String.valueOf(day.getTimeInMillis() + ONE_DAY)};
        Cursor cr = getDataBase(context).rawQuery("SELECT * FROM " + TABLE_TIMELINE
                + " WHERE timestamp_utc >= ? AND timestamp_utc < ?" + condition
                + " ORDER BY timestamp_utc, id", range);
        ArrayList<TimeLineItem> items = new ArrayList<TimeLineItem>();
        while (cr.moveToNext()) {
            // Each TimeLineItem is built from the cursor's current row.
            items.add(new TimeLineItem(cr));
        }
        cr.close();
        return items;
    }

    public static void insertTimeLineStart(Context context) {
        // A start marker is an activity-type row (recodeType 0) with koudou 4 and duration 0.
        insertTimeLineMarker(context, 4, 0);
    }

    public static void insertTimeLineStop(Context context) {
        long now = System.currentTimeMillis();
        long duration = 0;
        // Finds the latest start marker (koudou 4 or 9) at or before now and turns its age into
        // whole minutes; e.g. 90 min 40 s gives 90. Without such a marker, duration stays 0.
        Cursor cr = getDataBase(context).rawQuery("SELECT timestamp_utc FROM " + TABLE_TIMELINE
                + " WHERE recodeType = 0 AND koudou IN (4, 9) AND timestamp_utc <= ?"
                + " ORDER BY timestamp_utc DESC LIMIT 1", new String[]{String.valueOf(now)});
        if (cr.moveToFirst()) {
            duration = (now - cr.getLong(0)) / 60000L;
        }
        cr.close();
        // A stop marker is koudou 3; ActivityDataCulling uses these rows to split activity
        // sessions.
        insertTimeLineMarker(context, 3, duration);
    }

    private static void insertTimeLineMarker(Context context, int koudou, long duration) {
        // The position comes from LocationUtil; a missing accuracy or speed is stored as -1.
        Location location = LocationUtil.getMyLocation(context.getApplicationContext());
        ContentValues values = newTimeLineValues(System.currentTimeMillis(), 0, koudou,
                location.hasAccuracy() ? location.getAccuracy() : -1f,
                location.getLatitude(), location.getLongitude(),
                location.hasSpeed() ? location.getSpeed() : -1f);
        values.put("duration", duration);
        getDataBase(context).insert(TABLE_TIMELINE, null, values);
    }

    public static void insertTimeLineMemo(Context context, long timestamp, String memo,
            float accuracy, double latitude, double longitude, float speed) {
        // Memo rows use koudou -1 and take their time from the caller, while the other insert
        // helpers use the current time.
        ContentValues values = newTimeLineValues(timestamp, 1, -1, accuracy, latitude, longitude, speed);
        values.put("textMain", memo);
        getDataBase(context).insert(TABLE_TIMELINE, null, values);
    }

    public static void insertTimeLinePhoto(Context context, String mediaIds,
            float accuracy, double latitude, double longitude, float speed) {
        ContentValues values = newTimeLineValues(System.currentTimeMillis(), 2, -1, accuracy, latitude, longitude, speed);
        values.put("photoArArray", mediaIds);
        getDataBase(context).insert(TABLE_TIMELINE, null, values);
    }

    public static void insertTimeLineAR(Context context, String mediaId,
            float accuracy, double latitude, double longitude, float speed) {
        ContentValues values = newTimeLineValues(System.currentTimeMillis(), 3, -1, accuracy, latitude, longitude, speed);
        values.put("photoArArray", mediaId);
        getDataBase(context).insert(TABLE_TIMELINE, null, values);
    }

    public static void insertTimeLineWether(Context context, int wether,
            float accuracy, double latitude, double longitude, float speed) {
        ContentValues values = newTimeLineValues(System.currentTimeMillis(), 4, -1, accuracy, latitude, longitude, speed);
        values.put("wetherNum", wether);
        getDataBase(context).insert(TABLE_TIMELINE, null, values);
    }

    public static void insertTimeLineSpot(Context context, String spotName,
            float accuracy, double latitude, double longitude, float speed) {
        ContentValues values = newTimeLineValues(System.currentTimeMillis(), 5, -1, accuracy, latitude, longitude, speed);
        values.put("name", spotName);
        getDataBase(context).insert(TABLE_TIMELINE, null, values);
    }

    public static void updateTimeLineMemo(Context context, long id, String memo) {
        updateTimeLineTextMain(context, id, memo);
    }

    public static void updateTimeLineSpot(Context context, long id, String spotName) {
        updateTimeLineTextMain(context, id, spotName);
    }

    public static void updateTimeLineActivityStayName(Context context, long id, String stayName) {
        updateTimeLineTextMain(context, id, stayName);
    }

    /**
     * Memo, spot and stay-name updates all write textMain of the row with the given id; an unknown
     * id changes nothing.
     */
    private static void updateTimeLineTextMain(Context context, long id, String text) {
        ContentValues values = new ContentValues();
        values.put("textMain", text);
        getDataBase(context).update(TABLE_TIMELINE, values, "id = ?", new String[]{String.valueOf(id)});
    }

    public static void updateTimeLineWether(Context context, long id, int wether) {
        ContentValues values = new ContentValues();
        values.put("wetherNum", wether);
        getDataBase(context).update(TABLE_TIMELINE, values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Rebuilds timeline activity spans from pending activity rows. The temporary rows left by the
     * last run are loaded into the chooser in time order, so new results carry on that open
     * session. A stop marker after the previous activity and at or before the next one closes the
     * current spans and starts a new chooser. The final open session is written with its last two
     * rows temporary. Leftover old temporary rows are then deleted and all pending activity rows
     * are marked processed.
     */
    public static void ActivityDataCulling(Context context, boolean isAll) {
        SQLiteDatabase db = getDataBase(context);
        db.beginTransaction();
        try {
            DetectedActivityChoose chooser = new DetectedActivityChoose(context);
            Map<DetectesActivityChooser, Long> temporaryIds = new HashMap<DetectesActivityChooser, Long>();
            Cursor cr = db.rawQuery("SELECT id, koudou, timestamp_utc, accuracy, latitude, longitude, timezone FROM "
                    + TABLE_TIMELINE + " WHERE recodeType = 0 AND isTemporry = 0 ORDER BY timestamp_utc, id", null);
            while (cr.moveToNext()) {
                // Stored koudou is mapped back to an activity type for the chooser; e.g. koudou 1
                // becomes WALKING, which toKoudou turns back into 1.
                DetectesActivityChooser item = chooser.new DetectesActivityChooser(cr.getLong(0),
                        Integer.valueOf(toActivityType(cr.getInt(1))), cr.getLong(2), cr.getFloat(3),
                        cr.getDouble(4), cr.getDouble(5), cr.getString(6));
                chooser.mItems.addLast(item);
                // Remembers which row each reloaded item came from, so writing updates that row
                // instead of inserting a duplicate.
                temporaryIds.put(item, cr.getLong(0));
            }
            cr.close();

            List<Long> stops = new ArrayList<Long>();
            cr = db.rawQuery("SELECT timestamp_utc FROM " + TABLE_TIMELINE
                    + " WHERE recodeType = 0 AND koudou = 3 ORDER BY timestamp_utc", null);
            while (cr.moveToNext()) {
                stops.add(cr.getLong(0));
            }
            cr.close();

            cr = db.rawQuery("SELECT id, activity1, timestamp, accuracy, latitude, longitude, timezone FROM "
                    + TABLE_ACTIVITY + " WHERE uploaded IS NULL ORDER BY timestamp, id", null);
            // With nothing pending, the transaction ends without the success mark, and nothing has
            // been written at that point.
            if (cr.getCount() == 0) {
                cr.close();
                return;
            }
            // Long.MIN_VALUE when there is no open session, so the first activity skips no stop.
            long previous = chooser.mItems.isEmpty() ? Long.MIN_VALUE : chooser.mItems.peekLast().timestamp;
            int stopIndex = 0;
            while (cr.moveToNext()) {
                long timestamp = cr.getLong(2);
                // Skips stops at or before the previous activity, since they lie before this
                // activity's gap.
                while (stopIndex < stops.size() && stops.get(stopIndex) <= previous) {
                    stopIndex++;
                }
                // E.g. previous 10:00, a stop at 10:15, next activity at 10:30: the spans so far
                // are written closed, ending at 10:15, and the 10:30 activity starts a new
                // chooser. At most one stop is applied per activity row.
                if (stopIndex < stops.size() && stops.get(stopIndex) <= timestamp) {
                    writeActivityTimeLines(db, chooser, temporaryIds, stops.get(stopIndex), true);
                    chooser = new DetectedActivityChoose(context);
                }
                chooser.add(cr.getLong(0), cr.getInt(1), timestamp, cr.getFloat(3),
                        cr.getDouble(4), cr.getDouble(5), cr.getString(6));
                previous = timestamp;
            }
            cr.close();
            // The open session ends at the last activity's time and is written with isClosed
            // false.
            writeActivityTimeLines(db, chooser, temporaryIds, previous, false);

            // Reloaded rows that no written item claimed are deleted.
            for (Long id : temporaryIds.values()) {
                db.delete(TABLE_TIMELINE, "id = ?", new String[]{String.valueOf(id)});
            }
            // Marks every pending row as processed in one statement, so the next run sees only
            // newer results.
            db.execSQL("UPDATE " + TABLE_ACTIVITY + " SET uploaded = 1 WHERE uploaded IS NULL");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void writeActivityTimeLines(SQLiteDatabase db, DetectedActivityChoose chooser,
            Map<DetectesActivityChooser, Long> temporaryIds, long end, boolean isClosed) {
        // Copies the chooser's items so the loop runs over a fixed list.
        List<DetectesActivityChooser> items = new ArrayList<DetectesActivityChooser>(chooser.mItems);
        for (int i = 0; i < items.size(); i++) {
            DetectesActivityChooser item = items.get(i);
            boolean isLast = i == items.size() - 1;
            // Each span ends where the next one starts, and the last span ends at end.
            long itemEnd = isLast ? end : items.get(i + 1).timestamp;
            TimeZone timeZone = TimeZone.getTimeZone(item.timeZone);

            ContentValues values = new ContentValues();
            values.put("timestamp", formatDate(item.timestamp, timeZone));
            // The last span of an open session keeps the text 'NULL' as its end.
            values.put("timestamp2", isLast && !isClosed ? "NULL" : formatDate(itemEnd, timeZone));
            values.put("timestamp_utc", item.timestamp);
            values.put("timezone", item.timeZone);
            values.put("recodeType", 0);
            values.put("koudou", toKoudou(item.activity));
            // Whole minutes, truncated; e.g. 10:00 to 10:29:50 gives 29.
            values.put("duration", (itemEnd - item.timestamp) / 60000L);
            // In an open session the last two rows get isTemporry 0 and are reloaded next run.
            // E.g. spans at 10:00, 10:20 and 10:50 ending at 11:00: the 10:00 row is final (20
            // min), while 10:20 (30 min) and 10:50 (10 min, end 'NULL') stay temporary. In a
            // closed session every row is final.
            values.put("isTemporry", !isClosed && i >= items.size() - 2 ? 0 : 1);
            values.put("latitude", item.latitude);
            values.put("longitude", item.longitude);
            values.put("accuracy", item.accuracy);

            // remove claims the row, so it is not deleted afterwards and no later item can reuse
            // it.
            Long id = temporaryIds.remove(item);
            if (id == null) {
                db.insert(TABLE_TIMELINE, null, values);
            } else {
                db.update(TABLE_TIMELINE, values, "id = ?", new String[]{String.valueOf(id)});
            }
        }
    }

    /**
     * STILL maps to koudou 0, IN_VEHICLE to 2, and every other activity type to 1.
     */
    private static int toKoudou(int activityType) {
        switch (activityType) {
            case DetectedActivity.STILL:
                return 0;
            case DetectedActivity.IN_VEHICLE:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Inverse of toKoudou for 0 and 2; every other koudou is read back as WALKING.
     */
    private static int toActivityType(int koudou) {
        switch (koudou) {
            case 0:
                return DetectedActivity.STILL;
            case 2:
                return DetectedActivity.IN_VEHICLE;
            default:
                return DetectedActivity.WALKING;
        }
    }

    /**
     * Fills the columns shared by all timeline inserts; the text time and the zone use the
     * device's current default zone.
     */
    private static ContentValues newTimeLineValues(long timestamp, int recodeType, int koudou,
            float accuracy, double latitude, double longitude, float speed) {
        ContentValues values = new ContentValues();
        values.put("timestamp", formatDate(timestamp, TimeZone.getDefault()));
        values.put("timestamp_utc", timestamp);
        values.put("timezone", TimeZone.getDefault().getID());
        values.put("recodeType", recodeType);
        values.put("koudou", koudou);
        values.put("accuracy", accuracy);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("speed", speed);
        return values;
    }

    /**
     * Stores the sine and cosine of latitude and longitude in radians; e.g. latitude 90 gives
     * sinlat 1 and coslat about 0.
     */
    private static void putSinCos(ContentValues values, double latitude, double longitude) {
        values.put("sinlat", Math.sin(Math.toRadians(latitude)));
        values.put("coslat", Math.cos(Math.toRadians(latitude)));
        values.put("sinlng", Math.sin(Math.toRadians(longitude)));
        values.put("coslng", Math.cos(Math.toRadians(longitude)));
    }

    /**
     * Formats in the given zone as yyyy-MM-dd HH:mm:ss; a new SimpleDateFormat per call means no
     * formatter is shared between threads.
     */
    private static String formatDate(long time, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        format.setTimeZone(timeZone);
        return format.format(new Date(time));
    }
}
