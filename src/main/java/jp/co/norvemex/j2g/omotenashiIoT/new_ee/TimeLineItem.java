/*
 * Holds one timeline record read from a database cursor row; the default constructor fills every
 * field with -1 or null markers. The cursor constructor parses the text timestamps with the
 * yyyy-MM-dd HH:mm:ss pattern and copies the other columns by name. It then builds a calendar in
 * the row's own time zone, set to the row's UTC millisecond timestamp.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeLineItem {
    TimeLineItem(){
        this.id = -1L;
        this.timestamp = null;
        this.timestamp2 = null;
        this.koudou = -1;
        this.name = null;
        this.recodeType = -1;
        this.textMain = null;
        this.photoArArray = null;
        this.wetherNum = -1;
        this.timezone = null;
        this.duration = -1;
        this.isTemporry = -1;
        this.latitude = -1.0;
        this.longitude = -1.0;
        this.timestamp_uct = -1L;
        // The calendar is the only field given a real value here: the current time in the default
        // zone.
        this.calendar = Calendar.getInstance();
    }
    TimeLineItem(Cursor cr) {


        // Parses in the device's default time zone; the Locale only fixes the digits and symbols
        // used.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

        this.id = cr.getInt(cr.getColumnIndex("id"));
        // A ParseException on either timestamp skips every later column. Those fields keep Java
        // defaults (0 or null) rather than the -1 markers, and the calendar stays null.
        try{
            this.timestamp = format.parse(cr.getString(cr.getColumnIndex("timestamp")));
            // timestamp2 stays null when the column holds the text NULL.
            if(!"NULL".equals(cr.getString(cr.getColumnIndex("timestamp2")))){
                this.timestamp2 = format.parse(cr.getString(cr.getColumnIndex("timestamp2")));
            }
            this.koudou = cr.getInt(cr.getColumnIndex("koudou"));
            this.name = cr.getString(cr.getColumnIndex("name"));
            this.recodeType = cr.getInt(cr.getColumnIndex("recodeType"));
            this.textMain = cr.getString(cr.getColumnIndex("textMain"));
            this.photoArArray = cr.getString(cr.getColumnIndex("photoArArray"));
            this.wetherNum = cr.getInt(cr.getColumnIndex("wetherNum"));
            this.timezone = cr.getString(cr.getColumnIndex("timezone"));
            this.duration = cr.getInt(cr.getColumnIndex("duration"));
            this.isTemporry = cr.getInt(cr.getColumnIndex("isTemporry"));
            this.latitude = cr.getDouble(cr.getColumnIndex("latitude"));
            this.longitude = cr.getDouble(cr.getColumnIndex("longitude"));
            this.timestamp_uct = cr.getLong(cr.getColumnIndex("timestamp_utc"));
            //自身のタイムゾーンでカレンダーを作成し、UTCの時刻を設定する
            calendar = Calendar.getInstance(TimeZone.getTimeZone(this.timezone));
            // TimeZone.getTimeZone falls back to GMT for an unrecognised zone ID, so the calendar
            // then shows GMT fields.
            calendar.setTimeInMillis(this.timestamp_uct);
        }catch(ParseException e){
            e.printStackTrace();
        }
    }

    long id;
    Date timestamp;
    Date timestamp2;
    int koudou;
    String name;
    int recodeType;
    String textMain;
    String photoArArray;
    int wetherNum;
    String timezone;
    int duration;
    int isTemporry;
    double latitude;
    double longitude;
    long timestamp_uct;
    Calendar calendar;


}
