/*
 * Converts between java.util.TimeZone and a fixed 172-byte little-endian time-zone record, and
 * maps a decoded standard name back to a TimeZone ID. setTimeZone2 fills the public fields from a
 * zone, toBytes serializes them, and fromBytes parses a record into them. toTimeZone runs
 * fromBytes and then looks the name up in a static table built once on first use. All read and
 * write helpers share the buffer and offset fields as a moving cursor, so each entry point resets
 * offset to 0 before its fixed sequence of fields.
 */
package com.htc.android.mail.eassvc.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class ActiveSyncTimeZone {
	/**
	 * Minutes to add to local time to get UTC, e.g. a zone at UTC-8 stores 480; it is the first 4
	 * bytes of the record.
	 */
	public long bias;
	public String standardName = "";
	public SystemTime standardDate;
	public long standardBias;
	public String daylightName = "";
	public SystemTime daylightDate;
	public long daylightBias;

	/**
	 * Cursor into buffer; every read and write helper advances it by the bytes it consumes.
	 */
	private int offset;
	private byte[] buffer;

	public void setTimeZone2(TimeZone tz) {
		// Offsets arrive in milliseconds, so dividing by 60000 gives minutes and the sign is
		// flipped: a raw offset of -28800000 gives 480, and a DST saving of 3600000 gives a
		// daylight bias of -60.
		bias = tz.getRawOffset() / 60 / 1000 * -1;
		standardName = tz.getDisplayName(Locale.US);
		standardName = "";
		standardBias = 0;
		daylightName = "";
		daylightBias = tz.getDSTSavings() / 60 / 1000 * -1;

		if (tz.useDaylightTime()) {
			// Transitions are taken for the current year as seen in tz, element 0 being when
			// daylight time starts and element 1 when standard time resumes.
			Calendar now = Calendar.getInstance(tz);
			SystemTime[] dlTime = DstTransitionCalculator.getDstTransitions(tz,
					now.get(Calendar.YEAR));
			if (dlTime != null && dlTime.length >= 2) {
				daylightDate = dlTime[0];
				standardDate = dlTime[1];
			} else {
				EasLog.error("TIMEZONE_PARSER",
						"setTimeZone(), dlTime.length < 2, use default SystemTime(0, 0, 0)");
				standardDate = new SystemTime(0, 0, 0);
				daylightDate = new SystemTime(0, 0, 0);
			}
		} else {
			// Zones without daylight time get all-zero dates, so month 0 is written for both.
			standardDate = new SystemTime(0, 0, 0);
			daylightDate = new SystemTime(0, 0, 0);
		}
	}

	public byte[] toBytes() {
		// Layout is bias 4 + name 64 + date 16 + bias 4 + name 64 + date 16 + bias 4 = 172 bytes.
		buffer = new byte[172];
		offset = 0;
		// Field order here must match fromBytes exactly, since the record stores no field
		// boundaries; standardDate and daylightDate must already be set by setTimeZone2 or
		// fromBytes.
		writeLong4(bias);
		writeString(standardName, 32);
		writeSystemTime(standardDate.month, standardDate.dayOfWeek,
				standardDate.day, standardDate.hour);
		writeLong4(standardBias);
		writeString(daylightName, 32);
		writeSystemTime(daylightDate.month, daylightDate.dayOfWeek,
				daylightDate.day, daylightDate.hour);
		writeLong4(daylightBias);

		return buffer;
	}

	/**
	 * Expects the layout that toBytes writes; source itself becomes the buffer.
	 */
	public void fromBytes(byte[] source) {
		buffer = source;
		offset = 0;
		bias = Long.valueOf(readLong4());
		standardName = readString(32);
		standardDate = readSystemTime();
		standardBias = readLong4();
		daylightName = readString(32);
		daylightDate = readSystemTime();
		daylightBias = readLong4();
	}

	private long readLong4() {
		long val = 0;
		// A record too short for the next field yields 0 and leaves offset in place.
		if (offset + 4 > buffer.length) {
			val = 0;
		} else {
			// Bytes are assembled from the highest address down, making the first byte the least
			// significant: E0 01 00 00 gives 0x1E0 = 480.
			for (int i = 3; i >= 0; i--) {
				val = Long.rotateLeft(val, 8);
				val += buffer[offset + i] & 0xff;
			}
			if ((val & 0x4C4B400L) > 0)
				val = (((val ^ 0xFFFFFFFFL) + 1) * -1);
			offset += 4;
		}
		return val;
	}

	/**
	 * Assumes two bytes remain at offset; there is no length guard here, so callers must pass a
	 * full record.
	 */
	private int readShort() {
		int val;
		val = 255 * buffer[offset + 1]; // high byte
		val += buffer[offset]; // low byte
		offset += 2;

		return val;
	}

	private String readString(int length) {
		int i = 0;
		// length counts UTF-16 characters, so 32 characters occupy 64 bytes.
		int len = 2*length;
		// Scans in 4-byte steps for two consecutive zero code units and cuts the name there; if
		// none is found, i ends at 64 and the whole field is used. With an odd-length name such as
		// "Pacific" (14 bytes) the cut falls at 16, leaving a trailing NUL character that
		// toTimeZone later strips.
		for (i = 0; i < len - 3; i += 4)
			if (buffer[offset + i] == 0 && buffer[offset + i + 1] == 0
					&& buffer[offset + i + 2] == 0 && buffer[offset + i + 3] == 0)
				break;
		byte[] val = new byte[i];

		for (i = 0; i < val.length; i++)
			val[i] = buffer[offset + i];
		String nameStr = "";
		try {
			nameStr = new String(val, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			return nameStr;
		}
		// The cursor moves past the whole fixed-width field regardless of where the name ended.
		offset += len;
		return nameStr;
	}

	private SystemTime readSystemTime() {
		// year is skipped
		readShort();
		// Java evaluates constructor arguments left to right, so the four reads fill month,
		// dayOfWeek, day and hour in order; the three trailing reads skip the last words so the
		// cursor ends 16 bytes on.
		SystemTime systemTime = new SystemTime(readShort(), readShort(),
				readShort(), readShort());
		readShort();
		readShort();
		readShort();

		return systemTime;
	}

	private void writeLong4(long val) {
		// Writes the low byte first; rotateRight brings the next byte down, so -60 is written as
		// C4 FF FF FF.
		for (int i = 0; i < 4; i++) {
			buffer[offset + i] = (byte) (0xFF & val);
			val = Long.rotateRight(val, 8);
		}
		offset += 4;
	}

	private void writeString(String str, int length) {
		int i = 0;
		final int len = 2*length;
		try {
			// Names longer than 32 characters are cut to 64 bytes and shorter ones are
			// zero-padded, which also supplies the terminator readString looks for. If encoding
			// fails, finally still advances the cursor, keeping later fields aligned.
			byte[] temp = str.getBytes("UTF-16LE");
			for (i = 0; i < len; i++)
				if (i >= temp.length)
					buffer[offset + i] = 0;
				else
					buffer[offset + i] = temp[i];
		} catch (UnsupportedEncodingException e) {
		} finally {
			offset += len;
		}
	}

	/**
	 * Writes a 16-byte block of eight two-byte words: year as zero, then month, dayOfWeek, day and
	 * hour, then three zero words, matching what readSystemTime consumes.
	 */
	private void writeSystemTime(int month, int dayOfWeek, int day, int hour) {
		buffer[offset++] = 0;
		buffer[offset++] = 0;

		buffer[offset++] = (byte) (month & 0xFF);
		buffer[offset++] = (byte) Integer.rotateLeft(month, 8);

		buffer[offset++] = (byte) (dayOfWeek & 0xFF);
		buffer[offset++] = (byte) Integer.rotateLeft(dayOfWeek, 8);

		buffer[offset++] = (byte) (day & 0xFF);
		buffer[offset++] = (byte) Integer.rotateLeft(month, 8);

		buffer[offset++] = (byte) (hour & 0xFF);
		buffer[offset++] = (byte) Integer.rotateLeft(month, 8);

		buffer[offset++] = 0;
		buffer[offset++] = 0;

		buffer[offset++] = 0;
		buffer[offset++] = 0;

		buffer[offset++] = 0;
		buffer[offset++] = 0;
	}

	public TimeZone toTimeZone(byte[] tzbytes) {
		TimeZone result = null;
		// The lookup table is built lazily on first call and shared by all instances.
		if (displayToZoneIds == null)
			initZoneMap();

		fromBytes(tzbytes);
		String tzid = null;
		if (!TextUtils.isEmpty(standardName)) {
			// Non-printable ASCII, including a trailing NUL, is removed, and the text after the
			// first ")" is kept and trimmed: "(UTC-08:00) Pacific Time (US & C" becomes "Pacific
			// Time (US & C". Without ")" indexOf gives -1 and the whole string is used.
			String display = standardName.replaceAll("[^\\x20-\\x7e]", "").substring(standardName.indexOf(")") + 1).trim();
			tzid = displayToZoneIds.get(display);
			if (!TextUtils.isEmpty(tzid)) {
				result = TimeZone.getTimeZone(tzid);
				// TimeZone.getTimeZone falls back to GMT for IDs it does not know, so that result
				// is treated as no match and null is returned.
				if ("GMT".equals(result.getID()))
					result = null;
			}
		}
		return result;
	}

	/**
	 * Keys are the name text left once the prefix up to ")" is removed; several end mid-word, and
	 * lookups need an exact match.
	 */
	private static HashMap<String, String> displayToZoneIds = null;

	private void initZoneMap() {
		if (displayToZoneIds == null) {
			displayToZoneIds = new HashMap<String, String>();
			displayToZoneIds.put("Hawaii", "US/Hawaii");
			displayToZoneIds.put("Alaska", "US/Alaska");
			displayToZoneIds.put("Baja California", "America/Tijuana");
			displayToZoneIds.put("Pacific Time (US & C", "US/Pacific");
			displayToZoneIds.put("Mountain Time (US &", "US/Mountain");
			displayToZoneIds.put("Arizona", "US/Arizona");
			displayToZoneIds.put("Guadalajara, Mexico", "America/Mexico_City");
			displayToZoneIds.put("Saskatchewan", "Canada/Saskatchewan");
			displayToZoneIds.put("Indiana (East)", "US/East-Indiana");
			displayToZoneIds.put("Eastern Time (US & C", "US/Eastern");
			displayToZoneIds.put("Bogota, Lima, Quito", "America/Bogota");
			displayToZoneIds.put("Atlantic Time (Canad", "Canada/Atlantic");
			displayToZoneIds.put("Cuiaba", "America/Cuiaba");
			displayToZoneIds.put("Georgetown, La Paz,", "America/La_Paz");
			displayToZoneIds.put("Asuncion", "America/Asuncion");
			displayToZoneIds.put("Santiago", "America/Santiago");
			displayToZoneIds.put("Newfoundland", "Canada/Newfoundland");
			displayToZoneIds.put("Cayenne, Fortaleza", "America/Cayenne");
			displayToZoneIds.put("Mid-Atlantic", "Atlantic/South_Georgia");
			displayToZoneIds.put("Azores", "Atlantic/Azores");
			displayToZoneIds.put("Coordinated Universal Time", "UTC");
			displayToZoneIds.put("Dublin, Edinburgh, Lisbon,",
					"Europe/Dublin");
			displayToZoneIds.put("Monrovia, Reykjavik", "Africa/Monrovia");
			displayToZoneIds.put("Belgrade, Bratislava",
					"Europe/Belgrade");
			displayToZoneIds.put("Brussels, Copenhagen",
					"Europe/Brussels");
			displayToZoneIds.put("Amsterdam, Berlin, B", "Europe/Amsterdam");
			displayToZoneIds.put("Damascus", "Asia/Damascus");
			displayToZoneIds.put("Sarajevo, Skopje, Wa", "Europe/Sarajevo");
			displayToZoneIds.put("Harare, Pretoria", "Africa/Harare");
			displayToZoneIds.put("Jerusalem", "Asia/Jerusalem");
			displayToZoneIds.put("Cairo", "Africa/Cairo");
			displayToZoneIds.put("Athens, Bucharest", "Europe/Athens");
			displayToZoneIds
					.put("Helsinki, Kyiv, Riga", "Europe/Helsinki");
			displayToZoneIds.put("Amman", "Asia/Amman");
			displayToZoneIds.put("Baghdad", "Asia/Baghdad");
			displayToZoneIds.put("Kaliningrad, Minsk", "Europe/Kaliningrad");
			displayToZoneIds.put("Nairobi", "Africa/Nairobi");
			displayToZoneIds.put("Abu Dhabi, Muscat", "Asia/Kuwait");
			displayToZoneIds.put("Kuwait, Riyadh", "Asia/Kuwait");
			displayToZoneIds.put("Moscow, St. Petersbu", "Europe/Moscow");
			displayToZoneIds.put("Yerevan", "Asia/Yerevan");
			displayToZoneIds.put("Port Louis", "Indian/Mauritius");
			displayToZoneIds.put("Islamabad, Karachi", "Asia/Karachi");
			displayToZoneIds.put("Tashkent", "Asia/Tashkent");
			displayToZoneIds.put("Chennai, Kolkata, Mu",
					"Asia/Kolkata");
			displayToZoneIds.put("Ekaterinburg", "Asia/Yekaterinburg");
			displayToZoneIds.put("Astana", "Asia/Almaty");
			displayToZoneIds.put("Bangkok, Hanoi, Jaka",
					"Asia/Bangkok");
			displayToZoneIds.put("Novosibirsk", "Asia/Almaty");
			displayToZoneIds.put("Beijing, Chongqing,", "PRC");
			displayToZoneIds.put("Taipei", "Asia/Taipei");
			displayToZoneIds.put("Kuala Lumpur, Singap",
					"Asia/Kuala_Lumpur");
			displayToZoneIds.put("Perth", "Australia/Perth");
			displayToZoneIds.put("Krasnoyarsk", "Asia/Krasnoyarsk");
			displayToZoneIds.put("Osaka, Sapporo, Toky",
					"Asia/Tokyo");
			displayToZoneIds.put("Irkutsk", "Asia/Irkutsk");
			displayToZoneIds.put("Seoul", "Asia/Seoul");
			displayToZoneIds.put("Brisbane", "Australia/Brisbane");
			displayToZoneIds.put("Canberra, Melbourne,",
					"Australia/Canberra");
			displayToZoneIds.put("Yakutsk", "Asia/Yakutsk");
			displayToZoneIds.put("Hobart", "Australia/Hobart");
			displayToZoneIds.put("Guam, Port Moresby", "Pacific/Guam");
			displayToZoneIds.put("Vladivostok", "Asia/Vladivostok");
			displayToZoneIds.put("Solomon Is., New Cal",
					"Pacific/Noumea");
			displayToZoneIds.put("Petropavlovsk-Kamcha",
					"Asia/Kamchatka");
			displayToZoneIds.put("Magadan", "Asia/Magadan");
			displayToZoneIds.put("Fiji", "Pacific/Fiji");
			displayToZoneIds.put("Auckland, Wellington",
					"Pacific/Auckland");
			displayToZoneIds.put("Nuku'alofa", "Pacific/Tongatapu");
		}
	}

	public static class SystemTime {

		/**
		 * Short form for transitions at hour 0.
		 */
		SystemTime(int month, int dayOfWeek, int day) {
			this(month, dayOfWeek, day, 0);
		}

		SystemTime(int month, int dayOfWeek, int day, int hour) {
			this.month = month;
			this.dayOfWeek = dayOfWeek;
			this.day = day;
			this.hour = hour;
		}

		@Override
		public String toString() {
			return "month=" + this.month + ", dayOfWeek=" + this.dayOfWeek
				+ ", day=" + this.day + ", hour=" + hour;
		}

		public int month;
		public int dayOfWeek;
		public int day;
		public int hour;
	}
}
