/*
 * Translates the app's numeric meeting, response, attendee and recurrence codes into iCalendar
 * text values or local codes, and formats free text for iCalendar output. Every method is a
 * stateless static function, and none calls another, so each can be changed on its own.
 */
package com.htc.android.mail.meeting;

public class ICalUtil {

    /**
     * Types 4 and 6 both map to REQUEST; any unlisted type, such as 1 or 0, falls through to
     * REPLY.
     */
    public static String toItipMethod(int meetingMessageType) {
        switch (meetingMessageType) {
            case 7:
                return "CANCEL";
            case 4:
            case 6:
                return "REQUEST";
            case 5:
                return "COUNTER";
            default:
                return "REPLY";
        }
    }

    public static String toEventStatus(int meetingMessageType) {
        switch (meetingMessageType) {
            case 7:
                return "CANCELLED";
            default:
                return "CONFIRMED";
        }
    }

    /**
     * Both 2 and 5 yield TENTATIVE; any other status, including 0 and 4, yields null, so callers
     * must handle a missing value.
     */
    public static String toAttendeeStatus(int responseStatus) {
        switch (responseStatus) {
            case 1:
                return "ACCEPTED";
            case 2:
                return "TENTATIVE";
            case 3:
                return "DECLINED";
            case 5:
                return "TENTATIVE";
            default:
                return null;
        }
    }

    /**
     * Maps 1→1, 3→2, 6→3 and 2→4; any other input, for example 5, returns 0.
     */
    public static int toLocalStatus(int attendeeStatus) {
        switch (attendeeStatus) {
            case 1:
                return 1;
            case 3:
                return 2;
            case 6:
                return 3;
            case 2:
                return 4;
        }
        return 0;
    }

    /**
     * Only 0 and 2 pass through unchanged; every other value, including negatives, becomes 1.
     */
    public static int toRecurrenceMode(int recurType) {
        switch (recurType) {
            case 0:
                return 0;
            case 2:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Matching is exact and case-sensitive, so "uid" is not known; a null name returns false
     * because equals is called on the literal.
     */
    public static boolean isKnownProperty(String propertyName) {
        if ("CALSCALE".equals(propertyName) || "METHOD".equals(propertyName)
                || "PRODID".equals(propertyName)
                || "VERSION".equals(propertyName)
                || "CATEGORIES".equals(propertyName)
                || "CLASS".equals(propertyName)
                || "COMMENT".equals(propertyName)
                || "DESCRIPTION".equals(propertyName)
                || "LOCATION".equals(propertyName)
                || "RESOURCES".equals(propertyName)
                || "STATUS".equals(propertyName)
                || "SUMMARY".equals(propertyName)
                || "TRANSP".equals(propertyName) || "TZID".equals(propertyName)
                || "TZNAME".equals(propertyName)
                || "CONTACT".equals(propertyName)
                || "RELATED-TO".equals(propertyName) || "UID".equals(propertyName)
                || "ACTION".equals(propertyName)
                || "REQUEST-STATUS".equals(propertyName)
                || "X-LIC-LOCATION".equals(propertyName))
            return true;
        return false;
    }

    /**
     * Escapes a string for iCalendar rules, which is different from escapeXml.
     */
    public static String escapeText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder u = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); ++index) {
            char ch = text.charAt(index);
            // A newline becomes the two characters backslash and n, and a carriage return is
            // dropped, so "a,b\r\n" becomes "a\,b\n".
            if (ch == '\n') {
                u.append("\\n");
                continue;
            } else if (ch == '\r') {
                continue;
            } else if (ch == ',' || ch == ';' || ch == '\\') {
                u.append('\\');
            }
            u.append(ch);
        }
        return u.toString();
    }

    /**
     * Add double quotes around a string.
     */
    public static String quote(String text) {
        if (text == null) {
            return null;
        }
        // Inner double quotes become single quotes so the result holds exactly two double quotes:
        // say "hi" gives "say 'hi'".
        return "\"" + text.replace("\"", "\'") + "\"";
    }

}
