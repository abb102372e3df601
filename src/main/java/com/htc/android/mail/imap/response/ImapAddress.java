/*
 * Reads one IMAP address entry as three values read one after another from the stream: personal
 * name, mailbox and host. Each value comes from ImapResponseParser.parseBody, and only its text is
 * kept. The constructor sets a fixed flag bit, so the value can be recognised with hasFlag.
 */
package com.htc.android.mail.imap.response;

import android.content.Context;

import java.io.PushbackInputStream;

public class ImapAddress  extends ImapValue {

    private String personalName;
    private String mailbox;
    private String host;

    public ImapAddress() {
        super();
        addFlags(8192);
    }

    public void setPersonalName(String personalName) {
        this.personalName = personalName;
    }
    
    public String getPersonalName() {
        return personalName;
    }

    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return this.host;
    }

    /**
     * Each parsed value is closed as soon as its text is copied, and then the local is cleared. As
     * a result, the finally block only closes a value that was left open when a later read threw.
     * A null value leaves that field unset. The returned address is never null.
     */
    public static ImapAddress parse(Context context, PushbackInputStream in) {
        ImapValue value = null;
        ImapAddress address = new ImapAddress();
        
        try {
            // personal name
            value = ImapResponseParser.parseBody(context, in);
            if(value != null) {
                address.setPersonalName(value.getText());
                value.close();
                value = null;
            }
            
            // mailbox
            value = ImapResponseParser.parseBody(context, in);
            if(value != null) {
                address.setMailbox(value.getText());
                value.close();
                value = null;
            }
            
            // host
            value = ImapResponseParser.parseBody(context, in);
            if(value != null) {
                address.setHost(value.getText());
                value.close();
                value = null;
            }
            
        } finally {
            if (value != null) {
                value.close();
                value = null;
            }
        }

        return address;
    }

}
