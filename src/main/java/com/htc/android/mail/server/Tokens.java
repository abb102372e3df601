package com.htc.android.mail.server;

import com.htc.android.mail.ImapString;

/**
 * Atoms of IMAP responses that are compared as bytes.
 */
public class Tokens {
    /**
     * Shared instances, so callers compare against these rather than creating new atoms for each
     * check.
     */
    public static final ImapString OK = new ImapString("OK");
    public static final ImapString NIL = new ImapString("NIL");
}
