/*
 * Base for parsed IMAP response values. Every accessor here returns null or 0 and close does
 * nothing, so each subclass overrides only what it holds. Subclasses mark their kind with flag
 * bits through addFlags, and code can test those bits with hasFlag.
 */
package com.htc.android.mail.imap.response;

import com.htc.android.mail.ImapString;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ImapValue {

    private int flags;

    public ImapValue() {
        super();
    }

    public void addFlags(int toAdd) {
        this.flags |= toAdd;
    }

    public boolean hasFlag(int checkFlag) {
        // True when any bit of checkFlag is set; bits are only ever added, never cleared.
        return (this.flags & checkFlag) != 0x0;
    }

    public String getText() {
        return null;
    }
    
    public ImapString getSource() {
        return null;
    }
    
    public InputStream openStream() {
        return null;
    }
    
    public OutputStream openOutputStream() {
        return null;
    }
    
    
    public long getLength() {
        return 0;
    }

    public HashMap<String, ImapValue> getEntries() {
        return null;
    }
    
    public ArrayList<String> getNames() {
        return null;
    }

    // Releases resources held by this value
    public void close() {

    }
}
