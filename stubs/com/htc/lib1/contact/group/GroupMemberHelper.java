// Stand-in for the device maker's group member helper (com.htc.lib1.contact.group.GroupMemberHelper): adds raw contacts
// to groups, given by id or, when no id is given, by title.
package com.htc.lib1.contact.group;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;

import java.util.ArrayList;
import java.util.List;

public final class GroupMemberHelper {

    private GroupMemberHelper() {
    }

    /**
     * Adds every raw contact of rawContactIds to every group of groupIds; with no group ids, to the
     * group titled groupTitle (or fallbackTitle).
     */
    public static void addMembersToGroup(Context context, List<Long> rawContactIds, List<Long> groupIds,
            String groupTitle, String fallbackTitle) {
        ContentResolver resolver = context.getContentResolver();
        List<Long> groups = new ArrayList<Long>(groupIds);
        if (groups.isEmpty()) {
            long id = findGroupId(resolver, groupTitle);
            if (id < 0) id = findGroupId(resolver, fallbackTitle);
            if (id < 0) return;
            groups.add(id);
        }
        for (long groupId : groups) {
            for (long rawId : rawContactIds) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                values.put(GroupMembership.RAW_CONTACT_ID, rawId);
                values.put(GroupMembership.GROUP_ROW_ID, groupId);
                resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }
    }

    private static long findGroupId(ContentResolver resolver, String title) {
        if (title == null) return -1;
        Cursor c = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { ContactsContract.Groups._ID },
                ContactsContract.Groups.TITLE + "=? AND " + ContactsContract.Groups.DELETED + "=0", new String[] { title }, null);
        if (c == null) return -1;
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }
}
