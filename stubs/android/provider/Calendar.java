// Stand-in for the device maker's old calendar provider contract (android.provider.Calendar): the public tables point
// at CalendarContract's; the maker's Exchange tables keep their own paths under the calendar authority, which a stock
// calendar provider does not serve.
package android.provider;

import android.net.Uri;

public final class Calendar {

    private static final Uri AUTHORITY_URI = CalendarContract.CONTENT_URI;

    /** Rows that track what an Exchange sync has changed. */
    public static final Uri EAS_TRACKING_URI = Uri.withAppendedPath(AUTHORITY_URI, "easTracking");
    /** Per-folder Exchange sync state of the calendar. */
    public static final Uri CONTENT_EAS_SYNCINFO_URI = Uri.withAppendedPath(AUTHORITY_URI, "easSyncInfo");

    private Calendar() {
    }

    public static final class Calendars {
        public static final Uri CONTENT_URI = CalendarContract.Calendars.CONTENT_URI;

        private Calendars() {
        }
    }

    public static final class Events {
        public static final Uri CONTENT_URI = CalendarContract.Events.CONTENT_URI;
        /** Events written by the Exchange sync: the events table itself. */
        public static final Uri EAS_EVENT_URI = CalendarContract.Events.CONTENT_URI;

        private Events() {
        }
    }

    public static final class Attendees {
        public static final Uri CONTENT_URI = CalendarContract.Attendees.CONTENT_URI;

        private Attendees() {
        }
    }

    public static final class Reminders {
        public static final Uri CONTENT_URI = CalendarContract.Reminders.CONTENT_URI;

        private Reminders() {
        }
    }
}
