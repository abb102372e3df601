// Stand-in for the device maker's calendar URI resolver
// (com.htc.lib1.HtcCalendarFramework.util.calendar.resolver.CalendarUriResolver): turns an event URI of any calendar
// authority (such as the maker's content://calendar/events/7) into the stock provider's event URI.
package com.htc.lib1.HtcCalendarFramework.util.calendar.resolver;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

public final class CalendarUriResolver {

    private CalendarUriResolver() {
    }

    /** The CalendarContract URI of the event, or null when the URI names no event id. */
    public static Uri resolveEventUri(Context context, Uri eventUri) {
        if (eventUri == null) return null;
        if (CalendarContract.AUTHORITY.equals(eventUri.getAuthority())) return eventUri;
        String last = eventUri.getLastPathSegment();
        if (last == null) return null;
        try {
            return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(last));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
