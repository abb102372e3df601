/*
 * Formats times for display using the system date format and 24-hour settings, and converts
 * between strings like 2012-12-30T09:45:00.000Z, epoch milliseconds, Time objects and compact
 * ICS-style strings. formatDateTimeLocal runs getDateFormatPattern and then formatDateWithPattern
 * on its result. The parse methods share parseDateTimeFields, and the numeric formatters pad
 * through toTwoDigitString.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

	private static boolean debugEnabled = MailSettings.debugLog;
	/**
	 * Lookup for 0 to 12 used by toTwoDigitString; callers pass calendar months, days, hours,
	 * minutes and seconds, which are not negative.
	 */
	static final String[] twoDigitNumbers = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

	// dateTimeFlag 3 gives the time alone; 1 and 3 append the time to the date pattern
	public static String getDateFormatPattern(Context context, boolean is24Hour, int dateTimeFlag){
		// The system setting may be null or empty when unset, which selects the built-in pattern.
		String dateFormatPattern = getDateFormatSetting(context);
		if(TextUtils.isEmpty(dateFormatPattern))
			dateFormatPattern = "E, MMM d, yyyy";
		if(dateTimeFlag == 3)
			dateFormatPattern = "";
		if(dateTimeFlag == 1 || dateTimeFlag == 3){
			if(is24Hour)
				dateFormatPattern = dateFormatPattern + " " +"kk:mm";
			else{
				Locale locale = context.getResources().getConfiguration().locale;
				// For zh_tw and zh_cn the marker goes into the pattern before the hour, so
				// formatDateWithPattern adds nothing for them. Example: flag 1, 12-hour, en_US and
				// no setting give "E, MMM d, yyyy h:mm"; flag 3 gives " h:mm" with a leading
				// space.
				if(locale.toString().equalsIgnoreCase("zh_tw") || locale.toString().equalsIgnoreCase("zh_cn"))
					dateFormatPattern = dateFormatPattern + " " + "aa h:mm";
				else
					dateFormatPattern = dateFormatPattern + " " +"h:mm";
			}
		}
		return dateFormatPattern;
	}

	// In 12-hour format the AM/PM marker is appended, except for zh_tw and zh_cn
	public static String formatDateWithPattern(Context context, long timeMillis, boolean is24Hour, String dateFormatPattern, int dateTimeFlag){
	    String dateTime = DateFormat.format(dateFormatPattern, timeMillis).toString();
	    if(dateTimeFlag == 1 || dateTimeFlag == 3) {
	        if(is24Hour) {
	            return dateTime;
	        } else {
	            Locale locale = context.getResources().getConfiguration().locale;
	            if(locale.toString().equalsIgnoreCase("zh_tw") || locale.toString().equalsIgnoreCase("zh_cn")) {
	                return dateTime;
	            } else {
	                // Example: 9:45 in the afternoon with pattern "h:mm" becomes "9:45" and then
	                // "9:45 PM".
	                dateTime += " " + DateFormat.format("aa", timeMillis).toString().toUpperCase();
	                return dateTime;
	            }
	        }
	    } else {
	        return dateTime;
	    }
	}

	/**
	 * Reads the 24-hour setting once and passes the same value to both steps, so the pattern and
	 * the appended marker agree.
	 */
	public static String formatDateTimeLocal(Context context, long timeMillis, int dateTimeFlag){
		boolean is24Hour = DateFormat.is24HourFormat(context);
		String dateFormatPattern = getDateFormatPattern(context, is24Hour, dateTimeFlag);

		return formatDateWithPattern(context, timeMillis, is24Hour, dateFormatPattern, dateTimeFlag);
	}
	
	/**
	 * Parser string format like 2012-12-30T09:45:00.000Z
	 */
	public static long parseDateTimeToMillis(String timeString){
		// Every failure returns 0, which is also the epoch itself, so callers cannot tell a
		// failure from 1970-01-01T00:00:00Z.
		long millis = 0;
		if (TextUtils.isEmpty(timeString)){
			
			if(MailSettings.debugLog){
				Logger.logError("TimeUtil", "StrDateTimeToMillis error #1");
			}
		}else if(!timeString.contains("Z")){
			
			if(MailSettings.debugLog){
				Logger.logError("TimeUtil", "StrDateTimeToMillis error #2");
			}
		}else{
			int[] tmp = parseDateTimeFields(timeString);
			if(tmp == null){
				
				if(MailSettings.debugLog){
					Logger.logError("TimeUtil", "StrDateTimeToMillis error #3");
				}
			}else{
				// Fields are read as UTC, the month goes from 1-based to Time's 0-based, and
				// milliseconds are dropped. Example: "2012-12-30T09:45:00.000Z" sets year 2012,
				// month 11, day 30 and 09:45:00 UTC.
				Time t = new Time("UTC");
				t.set(tmp[5], tmp[4], tmp[3], tmp[2], tmp[1] - 1, tmp[0]);
				// normalize(false) returns the epoch milliseconds for those fields.
				millis = t.normalize(false);
			}
		}
		
		return millis;
	}
	
	/**
	 * Parser string format like 2012-12-30T09:45:00.000Z
	 * @return
	 * int[] tmp = new int[6];
	 * tmp[0] = Integer.parseInt(yyyy);
	 * tmp[1] = Integer.parseInt(MM);
	 * tmp[2] = Integer.parseInt(dd);
	 * tmp[3] = Integer.parseInt(HH);
	 * tmp[4] = Integer.parseInt(mm);
	 * tmp[5] = Integer.parseInt(ss);
	 */
	public static int[] parseDateTimeFields(String timeString){
		int[] retVal = null;
		
		if(!TextUtils.isEmpty(timeString)){
			try{
				int[] tmp = new int[6];
				// The zone suffix is not checked here; input without 'T', with too few date or
				// time parts, or with a seconds part like "00Z" that lacks '.', throws inside the
				// try and yields null.
				String[] tmp1 = timeString.split("T");
				String[] d = tmp1[0].split("-");
				String[] t = tmp1[1].split(":");
				// Splitting on a literal dot keeps only the whole seconds, so "00.000Z" gives
				// "00".
				String[] s = t[2].split("\\.");
				
				tmp[0] = Integer.parseInt(d[0]);
				tmp[1] = Integer.parseInt(d[1]);
				tmp[2] = Integer.parseInt(d[2]);
				tmp[3] = Integer.parseInt(t[0]);
				tmp[4] = Integer.parseInt(t[1]);
				tmp[5] = Integer.parseInt(s[0]);
				
				retVal = tmp;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return retVal;
	}
	
	public static String getDateFormatSetting(Context context){
		// Returns null when no format has been set.
		return Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
	}
	
	public static String toIcsUtcString(Time time) {
        if(time==null) {
            return null;
        }
        else {
            // Works on a copy, so the caller's Time keeps its zone. Example: 2012-12-30 09:45:00
            // UTC gives "20121230T094500Z".
            Time dateTime=new Time(time);
            dateTime.switchTimezone(Time.TIMEZONE_UTC);
            return String.format(Locale.US, "%d%02d%02dT%02d%02d%02dZ", 
                    dateTime.year, dateTime.month+1, dateTime.monthDay, dateTime.hour, dateTime.minute, dateTime.second);
        }
			
	}

	/**
	 * Formats a time like 2012-12-30 12:45
	 */
	public static String formatDateTimeString(Time time){
		String retVal = null;
		
		// Uses the Time's own zone without converting; Time months are 0-based, hence the +1.
		if(time != null)
			retVal = String.format(Locale.US, "%d-%02d-%02d %02d:%02d", time.year, time.month+1, time.monthDay,time.hour,time.minute);
		
		return retVal;
	}
	
	public static String toIso8601UtcString(Time time) {
        if (time == null) {
            return null;
        }
        else {
            Time dateTime=new Time(time);
            dateTime.switchTimezone(Time.TIMEZONE_UTC);
            // Milliseconds are always written as .000 because Time holds whole seconds.
            return String.format(Locale.US, "%d-%02d-%02dT%02d:%02d:%02d.000Z", dateTime.year, dateTime.month+1,
                    dateTime.monthDay, dateTime.hour, dateTime.minute, dateTime.second);
        }
	}

	/**
	 * @param timestamp is milli seconds.
	 * @param timeZone the time zone the timestamp is shown in.
	 * @param isDateTime if the time of day is appended.
	 * @param gmtTimeZone a 'Z' is appended when timeZone is this same instance.
	 */
	public static String formatMillisCompact(long timestamp, TimeZone timeZone, boolean isDateTime, TimeZone gmtTimeZone) {
		// No separators are used: a date gives "20121230" and a date-time gives "20121230T094500".
		// The 'Z' test compares references, so an equal but separate GMT zone object gets no 'Z'.
		StringBuilder sb = new StringBuilder();
		GregorianCalendar calendar = new GregorianCalendar(timeZone);
		calendar.setTimeInMillis(timestamp);
		sb.append(calendar.get(Calendar.YEAR));
		sb.append(toTwoDigitString(calendar.get(Calendar.MONTH)+1));
		sb.append(toTwoDigitString(calendar.get(Calendar.DATE)));
		if (isDateTime) {
			sb.append('T');
			sb.append(toTwoDigitString(calendar.get(Calendar.HOUR_OF_DAY)));
			sb.append(toTwoDigitString(calendar.get(Calendar.MINUTE)));
			sb.append(toTwoDigitString(calendar.get(Calendar.SECOND)));
			if (timeZone == gmtTimeZone) {
				sb.append('Z');
			}
		}
		return sb.toString();
	}

	public static String formatIso8601Gmt(long timestamp) {
		// Example: timestamp 0 gives "1970-01-01T00:00:00.000Z"; milliseconds are padded to three
		// digits.
		TimeZone timeZone = TimeZone.getTimeZone("GMT");
		GregorianCalendar calendar = new GregorianCalendar(timeZone);
		calendar.setTimeInMillis(timestamp);
		int year = calendar.get(Calendar.YEAR);
		String month = toTwoDigitString(calendar.get(Calendar.MONTH)+1);
		String day = toTwoDigitString(calendar.get(Calendar.DATE));
		String millis = String.format("%03d",calendar.get(Calendar.MILLISECOND));
		String hour = toTwoDigitString(calendar.get(Calendar.HOUR_OF_DAY));
		String minute = toTwoDigitString(calendar.get(Calendar.MINUTE));
		String second = toTwoDigitString(calendar.get(Calendar.SECOND));
		StringBuilder sb = new StringBuilder();
		sb.append(year);
		sb.append('-');
		sb.append(month);
		sb.append('-');
		sb.append(day);
		sb.append('T');
		sb.append(hour);
		sb.append(':');
		sb.append(minute);
		sb.append(':');
		sb.append(second);
		sb.append('.');
		sb.append(millis);
		sb.append('Z');
		return sb.toString();
	}

	public static String toTwoDigitString(int number) {
        // Values from 13 up need no padding, so only 0 to 12 come from the table; 5 gives "05" and
        // 45 gives "45".
        if (number <= 12) return twoDigitNumbers[number];

        return Integer.toString(number);
    }

	/**
	 * Seconds are always written as 00, and the fields are used as given, without zone conversion.
	 * Example: "2012-12-30T09:45:30.000Z" gives "20121230T094500Z"; input that parseDateTimeFields
	 * rejects gives null.
	 */
	public static String toIcsUtcFromString(String timeString) {
    	String retVal = null;
        if (!TextUtils.isEmpty(timeString)) {
            int[] times = parseDateTimeFields(timeString);
            if (times != null) {
                retVal = String.format(Locale.US, "%d%02d%02dT%02d%02d00Z",
                        times[0], times[1], times[2], times[3], times[4]);
            }
        }
        return retVal;
    }
}
