// Stand-in for the device maker's contact group helper under its shrunk name (com.htc.lib1.d.a.a_2): the shown title
// of a group, and adding contacts to a group.
package com.htc.lib1.d.a;

import android.content.Context;

import com.htc.lib1.contacts.group.ContactGroupUtil;
import com.htc.lib1.contacts.group.GroupTitles;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {

    private a_2() {
    }

    /** The shown title of a group; isReadOnly 1 treats it as a system group. */
    public static String a(Context context, String groupTitle, int isReadOnly) {
        return GroupTitles.getDisplayTitle(context, groupTitle, isReadOnly);
    }

    /** Puts the contacts into the group with that title. */
    public static void a(Context context, String groupTitle, List<Long> contactIds) {
        ContactGroupUtil.updateGroupMembership(context, contactIds, new ArrayList<Long>(), groupTitle, null);
    }
}
