package com.htc.android.mail.eassvc.common;

import com.htc.android.mail.eassvc.account.ContactSyncTags;

/**
 * Constants of the policy loader.
 */
public class EasConstants {
    /**
     * This is the same array object, not a copy, so changing an entry changes it in both places.
     */
    public static final String[] PROVISION_KEYS = ContactSyncTags.PROVISION_KEYS;
}
