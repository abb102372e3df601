package com.htc.android.mail;

/**
 * How the text of an outgoing mail is laid out: with both a plain and an HTML part, wrapped in
 * multipart/alternative.
 */
public class PartMode {
    /** The send path writes the multipart/alternative wrapper. */
    public static boolean useAlternative = true;

    /** The value the append path passes for "write multipart/alternative". */
    public static final boolean ALTERNATIVE = true;
}
