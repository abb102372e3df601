package com.htc.android.mail.providerinfo;

import java.util.HashMap;

/**
 * Settings that identify this client to one mail provider (name/value pairs such as the IMAP ID
 * fields); subclasses fill them in loadSetting.
 */
public class ProviderInfo {

    protected HashMap<String, String> mSetting = new HashMap<String, String>();

    protected void loadSetting() {
        // Drops every pair of an earlier load, so a reload keeps only what the subclass puts in
        // now.
        mSetting.clear();
    }
}
