/*
 * Converts a time zone between a java.util.TimeZone, the public fields and a 172-byte
 * little-endian blob. The blob holds a 4-byte bias, then, for standard time and then daylight
 * time, a 64-byte UTF-16LE name, a 16-byte SYSTEMTIME and a 4-byte bias. setTimeZone or clear
 * fills the fields, encode writes them out and parse reads a blob back into them. Every helper
 * reads or writes the shared timezone array at the shared offset cursor and advances it, so fields
 * must be handled in exactly the layout order.
 */
package com.htc.android.mail.eassvc.util;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneParser {

	public long Bias;
	public String StandardName = "";
	public SystemTime StandardDate;
	public long StandardBias;
	public String DaylightName = "";
	public SystemTime DaylightDate;
	public long DaylightBias;
	/**
	 * Buffer written by encode or read by parse; offset is the cursor into it that every helper
	 * advances.
	 */
	private byte[] timezone;
	private int offset;

	/**
	 * Keeps only the month, day-of-week, day and hour words of a SYSTEMTIME; an all-zero value is
	 * used when the zone has no daylight transition.
	 */
	public static class SystemTime {
		public int month;
		public int dayOfWeek;
		public int day;
		public int hour;

		SystemTime(int month, int dayOfWeek, int day) {
            this(month, dayOfWeek, day, 0);
        }

		SystemTime(int month, int dayOfWeek, int day, int hour){
			this.month = month;
			this.dayOfWeek = dayOfWeek;
			this.day = day;
			this.hour = hour;
		}

		@Override
		public String toString() {

			return "month=" + month + ", dayOfWeek=" + dayOfWeek + ", day="
					+ day + ", hour=" + hour;

		}
	}

	public void setTimeZone(TimeZone tzone) {

		// The raw offset in milliseconds becomes minutes with the sign flipped; for example, UTC+8
		// gives 28,800,000 / 60 / 1000 = 480, so Bias is -480.
		this.Bias = (long) tzone.getRawOffset() / 60 / 1000 * -1;

		this.StandardName = tzone.getDisplayName(Locale.US);
		this.StandardName = "";
		this.StandardBias = 0;
		this.DaylightName = "";
		// A one-hour DST saving gives -60, and zones without DST report 0.
		this.DaylightBias = (long) tzone.getDSTSavings() / 60 / 1000 * -1;

		if (tzone.useDaylightTime()) {
			Calendar c = Calendar.getInstance(tzone);
			// Transitions are computed for the current year in that zone; element 0 is taken as
			// the switch into daylight time and element 1 as the switch back to standard time.
			SystemTime[] dlTime = EASTimeZone.calculate(tzone, c.get(Calendar.YEAR));
			this.DaylightDate = dlTime[0];
			this.StandardDate = dlTime[1];
		} else {
			this.StandardDate = new SystemTime(0, 0, 0);
			this.DaylightDate = new SystemTime(0, 0, 0);
		}
	}

	public void clear() {
		this.Bias = 0;
		this.StandardName = "";
		this.StandardBias = 0;
		this.DaylightName = "";
		this.DaylightBias = 0;
		this.StandardDate = new SystemTime(0, 0, 0);
		this.DaylightDate = new SystemTime(0, 0, 0);

	}

	/**
	 * StandardDate and DaylightDate must be non-null, which holds only after setTimeZone, clear or
	 * parse has run. A new array is allocated on each call, so an array returned earlier is not
	 * overwritten by a later encode.
	 */
	public byte[] encode() {
		timezone = new byte[172];
		this.offset = 0;
		writeLong(Bias); // long
		writeWChar(StandardName, 32); // wchar[32]
		writeSystemTime(StandardDate.month, StandardDate.dayOfWeek,
				StandardDate.day, StandardDate.hour); // SYSTEMTIME,
														// StandardDate
		writeLong(StandardBias); // long
		writeWChar(DaylightName, 32); // wchar[32]
		writeSystemTime(DaylightDate.month, DaylightDate.dayOfWeek,
				DaylightDate.day, DaylightDate.hour); // SYSTEMTIME,
														// DaylightDate
		writeLong(DaylightBias); // long
		return timezone;
	}

	/**
	 * Reads fields in the same order encode writes them; a bias read past the end yields 0, while
	 * reading a name or SYSTEMTIME past the end throws ArrayIndexOutOfBoundsException.
	 */
	public void parse(byte[] timezone) {
		this.timezone = timezone;
		this.offset = 0;

		Bias = getLong(); // long
		StandardName = getWChar(32); // wchar[32]

		StandardDate = getSystemTime(); // SYSTEMTIME, StandardDate
		StandardBias = getLong(); // long
		DaylightName = getWChar(32); // wchar[32]
		DaylightDate = getSystemTime(); // SYSTEMTIME, DaylightDate
		DaylightBias = getLong(); // long
	}

	// //////////////////////////////////////////////////
	// private functions
	// //////////////////////////////////////////////////

	private long getLong() {
		// With fewer than four bytes left the result is 0 and offset does not move.
		if ((offset + 4) > (timezone.length)) {
			return 0;
		} else {
			long reVal = 0;
			// Assembles the value little-endian, highest byte first; rotating a value under 32
			// bits left by 8 acts as a plain shift.
			for (int i = 3; i >= 0; i--) {
				reVal = Long.rotateLeft(reVal, 8);
				reVal += (timezone[offset + i] & 0xFF);
			}
			// Add sign bit
			if (((0x4c4b400L) & reVal) > 0) {
				reVal = (((0xffffffffL ^ reVal) + 1) * -1);
			}
			offset += 4;
			return reVal;
		}
	}

	/**
	 * Combines two bytes, low byte first, into one SYSTEMTIME word.
	 */
	private int getWord() {
		int re = 0;

		re += timezone[offset];
		re += timezone[offset + 1] * 255;
		offset += 2;
		return re;
	}

	private String getWChar(int length) {
		String re = "";

		int newLength = 0;
		int byteLength = length * 2;
		// the string ends at the first group of four zero bytes
		while (newLength < (byteLength - 3)
				&& (timezone[offset + newLength] != 0
					|| timezone[offset + newLength + 1] != 0
					|| timezone[offset + newLength + 2] != 0
					|| timezone[offset + newLength + 3] != 0)) {
			newLength += 4;
		}

		byte[] newByte = new byte[newLength];

		for (int i = 0; i < newLength; i++) {
			newByte[i] = timezone[offset + i];
		}
		try {
			re = new String(newByte, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			return re;
		}

		// Offset skips the whole field width rather than just the decoded text, so the next field
		// starts in the right place.
		offset += byteLength;
		return re;
	}

	private SystemTime getSystemTime() {
		SystemTime newSystemTime;
		@SuppressWarnings("unused")
		int wYear;
		int wMonth;
		int wDayOfWeek;
		int wDay;
		int wHour;
		@SuppressWarnings("unused")
		int wMiniute;
		@SuppressWarnings("unused")
		int wSecond;
		@SuppressWarnings("unused")
		int wMilliseconds;

		// All eight words are read so offset moves past the full 16 bytes, even though year,
		// minute, second and milliseconds are dropped.
		wYear = getWord();
		wMonth = getWord();
		wDayOfWeek = getWord();
		wDay = getWord();
		wHour = getWord();
		wMiniute = getWord();
		wSecond = getWord();
		wMilliseconds = getWord();

		newSystemTime = new SystemTime(wMonth, wDayOfWeek, wDay, wHour);
		return newSystemTime;
	}

	/**
	 * Writes the low 32 bits little-endian; for example, -480 becomes 20 FE FF FF.
	 */
	private void writeLong(long l) {
		for (int i = 0; i < 4; i++) {
			timezone[offset + i] = (byte) (0xFF & l);
			l = Long.rotateRight(l, 8);
		}
		offset += 4;
	}

	private void writeWChar(String str, int length) {
		int byteLength = length * 2;

		try
		{
			// Longer names are cut at 64 bytes and shorter ones are zero-padded.
			byte[] strbt = str.getBytes("UTF-16LE");
			for (int i = 0; i < byteLength; i++) {
				if (i >= strbt.length) {
					timezone[this.offset + i] = 0;
				} else {
					timezone[this.offset + i] = strbt[i];
				}
			}
		} catch (UnsupportedEncodingException e) {
		} finally {
			// Offset advances by the full width even if encoding fails, which keeps later fields
			// aligned.
			this.offset += byteLength;
		}
	}


	private void writeSystemTime(int month, int dayOfWeek, int day, int hour) {
		// The year word is written as zero.
		timezone[this.offset++] = 0;
		timezone[this.offset++] = 0;
		timezone[this.offset++] = (byte) (month & 0xFF);
		timezone[this.offset++] = (byte) Integer.rotateLeft(month, 8);
		timezone[this.offset++] = (byte) (dayOfWeek & 0xFF);
		timezone[this.offset++] = (byte) Integer.rotateLeft(dayOfWeek, 8);
		timezone[this.offset++] = (byte) (day & 0xFF);
		timezone[this.offset++] = (byte) Integer.rotateLeft(month, 8);
		timezone[this.offset++] = (byte) (hour & 0xFF);
		timezone[this.offset++] = (byte) Integer.rotateLeft(month, 8);

		// Minute, second and milliseconds are written as zero, completing the 16-byte SYSTEMTIME.
		timezone[this.offset++] = 0;
		timezone[this.offset++] = 0;
		timezone[this.offset++] = 0;
		timezone[this.offset++] = 0;
		timezone[this.offset++] = 0;
		timezone[this.offset++] = 0;
	}
}
