/*
 * Formats a Date as a date or time string in the device's preferred format, but in the given time
 * zone rather than the device's.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtil {
	static public String FormatDate(Context context, Date date, String timeZoneId) {
		// TimeZone.getTimeZone returns GMT for an unrecognized id, so a bad id formats in GMT.
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		dateFormat.setTimeZone(timeZone);			
		return dateFormat.format(date);
	}
	
	static public String FormatTime(Context context, Date date, String timeZoneId) {
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
		DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
		dateFormat.setTimeZone(timeZone);			
		return dateFormat.format(date);
	}	
}
