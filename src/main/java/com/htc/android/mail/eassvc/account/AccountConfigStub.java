package com.htc.android.mail.eassvc.account;

/**
 * A child entry of an older sync item (SyncItem.children): its name and value.
 */
public class AccountConfigStub {
    /**
     * Plain fields with no defaults; both start null.
     */
    public String name;
    public String value;
}
