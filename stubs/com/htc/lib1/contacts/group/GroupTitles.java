// Stand-in for the device maker's contact group titles (com.htc.lib1.contacts.group.GroupTitles): the shown title of a
// group, without the "System Group: " prefix of the provider's read-only system groups.
package com.htc.lib1.contacts.group;

import android.content.Context;

public final class GroupTitles {

    private static final String SYSTEM_PREFIX = "System Group: ";

    private GroupTitles() {
    }

    public static String getDisplayTitle(Context context, String title, int isReadOnly) {
        if (title != null && isReadOnly != 0 && title.startsWith(SYSTEM_PREFIX)) {
            return title.substring(SYSTEM_PREFIX.length());
        }
        return title;
    }
}
