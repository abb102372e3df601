// Stand-in for the device maker's contacts helper (com.htc.util.contacts.ContactsUtility): the shown name of a contact
// group, without the "System Group: " prefix that the contacts provider gives system groups.
package com.htc.util.contacts;

import android.content.Context;

import com.htc.lib1.contacts.group.GroupTitles;

public final class ContactsUtility {

    private ContactsUtility() {
    }

    public static String getDisplayGroupName(Context context, String title) {
        return GroupTitles.getDisplayTitle(context, title, 1);
    }
}
