/*
 * Comparator over TextRange objects that casts its raw arguments, so a range starting earlier
 * sorts first, and with equal starts an enclosing range sorts first.
 */
package com.htc.android.mail.read;

import java.util.Comparator;

final class MessageOrderComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj1) {
        return compareEntries((TextRange) obj, (TextRange) obj1);
    }

    // ascending by start, then descending by end
    public final int compareEntries(TextRange textrange, TextRange textrange1) {
        int result = -1;
        // Example: (2, 9) against (2, 5) has equal starts and 9 is not below or equal to 5, so the
        // result stays -1.
        if (textrange.start >= textrange1.start) {
            if (textrange.start > textrange1.start)
                result = 1;
            else if (textrange.end < textrange1.end)
                result = 1;
            else if (textrange.end <= textrange1.end)
                result = 0;
        }

        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        return false;
    }
}
