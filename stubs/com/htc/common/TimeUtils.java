// Stand-in for the device maker's time helper (com.htc.common.TimeUtils): writes a time as an Exchange date-time,
// yyyy-MM-dd'T'HH:mm:ss.SSS'Z', in the given time zone.
package com.htc.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtils {

    private TimeUtils() {
    }

    public static String toDateTimeString(long millis, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date(millis));
    }
}
