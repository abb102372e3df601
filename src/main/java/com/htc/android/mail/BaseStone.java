package com.htc.android.mail;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subject helpers of the conversation grouping.
 */
public class BaseStone {
    /** Reply and forward prefixes, repeated or not: "Re: ", "RE[2]: ", "Fwd: Re: ", "FW: ". */
    private static final Pattern PREFIX = Pattern.compile(
            "^(?:\\s*(?:re|fw|fwd|aw|wg|tr|sv|vs)(?:\\[\\d+\\]|\\(\\d+\\))?\\s*[:\uff1a]\\s*)+",
            Pattern.CASE_INSENSITIVE);

    /**
     * The index where the subject proper starts after its reply and forward prefixes, or -1 when
     * the subject is null or has none; e.g. 9 for "Re: Fwd: lunch".
     */
    public static int TrimReFwd(String subject) {
        if (subject == null) {
            return -1;
        }
        Matcher m = PREFIX.matcher(subject);
        // A full-width colon counts too; "Re lunch" has no colon, so it has no prefix and gives
        // -1.
        return m.find() && m.end() > 0 ? m.end() : -1;
    }
}
