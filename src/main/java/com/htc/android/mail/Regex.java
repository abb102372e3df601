package com.htc.android.mail;

import java.util.regex.Pattern;

/**
 * Patterns for the lines of IMAP responses that the IMAP server class reads.
 */
public class Regex {
    /**
     * An untagged LIST line, "* LIST (\HasNoChildren) "/" "INBOX"": group 1 holds the name
     * attributes, group 2 the mailbox name (quoted or not).
     */
    public static final Pattern IMAP4_MAILBOX_FORMAT = Pattern.compile(
            "^\\*\\s+(?:LIST|LSUB)\\s+\\(([^)]*)\\)\\s+(?:\"(?:[^\"\\\\]|\\\\.)*\"|NIL)\\s+(.+)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * The opening line of a FETCH response that carries a literal, "* 3 FETCH (UID 9 FLAGS (\Seen)
     * BODY[HEADER.FIELDS (SUBJECT)] {42}": group 1 holds the data items before the body section,
     * group 2 the size of the literal.
     */
    public static final Pattern MAIL_STATUS_HEADER = Pattern.compile(
            "^\\*\\s+\\d+\\s+FETCH\\s+\\((.*?)\\s*BODY\\[[^\\]]*\\](?:<\\d+>)?\\s*\\{(\\d+)\\}\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * The closing line of a FETCH response, after its literal: " UID 9 FLAGS (\Seen))"; group 1
     * holds the data items.
     */
    public static final Pattern MAIL_STATUS_END = Pattern.compile("^\\s*(.*)\\)\\s*$");

    /** A body section announcing its literal, " BODY[1]<0> {2048}": group 1 holds the size. */
    public static final Pattern BODY_SIZE = Pattern.compile(
            "BODY\\[[^\\]]*\\](?:<\\d+>)?\\s*\\{(\\d+)\\}", Pattern.CASE_INSENSITIVE);
}
