// Stand-in for the device maker's contacts helper (com.htc.util.contacts.ContactsUtility): the shown name of a contact
// group, without the "System Group: " prefix that the contacts provider gives system groups.
package com.htc.util.contacts;

import android.content.Context;

public final class ContactsUtility {

    private static final String SYSTEM_PREFIX = "System Group: ";

    private ContactsUtility() {
    }

    public static String getDisplayGroupName(Context context, String title) {
        if (title != null && title.startsWith(SYSTEM_PREFIX)) {
            return title.substring(SYSTEM_PREFIX.length());
        }
        return title;
    }
}
