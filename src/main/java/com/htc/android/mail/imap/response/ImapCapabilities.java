/*
 * Records which optional server extensions appear in a CAPABILITY response line.
 */
package com.htc.android.mail.imap.response;

public class ImapCapabilities extends ImapValue {

    private boolean condstore = false;
    private boolean qresync = false;
    private boolean aclId = false;
    private boolean xlist = false;
    private boolean xoauth2 = false;

    public ImapCapabilities() {
        super();
        // Sets a fixed flag bit so this value can be recognised with hasFlag.
        addFlags(2);
    }

    /**
     * Uses case-sensitive substring checks, so a name is also found inside a longer token. Flags
     * only ever turn on, so calling this again with another line adds to the set already found.
     */
    public void parseCapabilities(String capability) {
        if (capability.contains("CONDSTORE")) {
            condstore = true;
        }

        if (capability.contains("QRESYNC")) {
            qresync = true;
        }

        if (capability.contains("X-ID-ACLID")) {
            aclId = true;
        }

        if (capability.contains("XLIST")) {
            xlist = true;
        }
        
        if (capability.contains("XOAUTH2")) {
            xoauth2 = true;
        }

    }

    public boolean isAclIdSupported() {
        return aclId;
    }

    public boolean isXlistSupported() {
        return xlist;
    }
    
    public boolean isXoauth2Supported() {
        return xoauth2;
    }

}
