/*
 * Pairs a display name with an email address as two public, mutable strings.
 */
package com.htc.android.mail;

public class Mailaddress {
    /**
     * Both fields start as empty strings rather than null.
     */
    public String mDisplayName="";
    public String mEmail="";
}
