package com.htc.android.mail.imap.response;

/**
 * Plain holder for a mailbox's message total, unread count, label, size in bytes and timestamp,
 * all public and starting at zero or null.
 */
public class ImapMailboxStatus {

    public int total = 0;
    public int unread = 0;
    public String label = null;
    public long sizeBytes = 0;
    public long timestamp = 0;

    public ImapMailboxStatus() {
        super();
    }

}
