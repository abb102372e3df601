package com.htc.android.mail.eassvc.core.contact;

import com.htc.android.mail.eassvc.core.EasCommand;

/**
 * Base of the parameters of the request builders: the account, the command and the protocol
 * version of the server (version; tag names the account in logs).
 */
public class ContactRecord {
    public final long accountId;
    public final EasCommand command;
    public final double version;
    public final Object tag;

    public ContactRecord(long accountId, EasCommand command, double version) {
        this.accountId = accountId;
        this.command = command;
        this.version = version;
        // tag is always the account id as a Long; it is final and set only here.
        this.tag = Long.valueOf(accountId);
    }
}
