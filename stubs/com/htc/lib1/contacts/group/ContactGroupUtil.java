// Stand-in for the device maker's contact group editor (com.htc.lib1.contacts.group.ContactGroupUtil): adds contacts to
// and removes them from the group of a title, through the group membership rows of the contacts provider.
package com.htc.lib1.contacts.group;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;

import java.util.ArrayList;
import java.util.List;

public final class ContactGroupUtil {

    private ContactGroupUtil() {
    }

    /**
     * Puts the contacts of addedContactIds into the group titled groupTitle and takes those of
     * removedContactIds out of it; fallbackTitle is looked up when no group has the first title.
     */
    public static void updateGroupMembership(Context context, List<?> addedContactIds, List<?> removedContactIds,
            String groupTitle, String fallbackTitle) {
        ContentResolver resolver = context.getContentResolver();
        long groupId = findGroupId(resolver, groupTitle);
        if (groupId < 0 && fallbackTitle != null) groupId = findGroupId(resolver, fallbackTitle);
        if (groupId < 0) return;
        for (Object id : addedContactIds) {
            for (long rawId : rawContactIds(resolver, ((Number) id).longValue())) {
                addMembership(resolver, rawId, groupId);
            }
        }
        for (Object id : removedContactIds) {
            for (long rawId : rawContactIds(resolver, ((Number) id).longValue())) {
                resolver.delete(ContactsContract.Data.CONTENT_URI,
                        ContactsContract.Data.MIMETYPE + "=? AND " + GroupMembership.RAW_CONTACT_ID + "=? AND "
                                + GroupMembership.GROUP_ROW_ID + "=?",
                        new String[] { GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(rawId), String.valueOf(groupId) });
            }
        }
    }

    /** The id of the live group with that title, or -1. */
    public static long findGroupId(ContentResolver resolver, String title) {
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

    /** Adds one raw contact to a group, unless it is a member already. */
    public static void addMembership(ContentResolver resolver, long rawContactId, long groupId) {
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID },
                ContactsContract.Data.MIMETYPE + "=? AND " + GroupMembership.RAW_CONTACT_ID + "=? AND "
                        + GroupMembership.GROUP_ROW_ID + "=?",
                new String[] { GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(rawContactId), String.valueOf(groupId) }, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) return;
            } finally {
                c.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.RAW_CONTACT_ID, rawContactId);
        values.put(GroupMembership.GROUP_ROW_ID, groupId);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private static List<Long> rawContactIds(ContentResolver resolver, long contactId) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts._ID },
                ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
        if (c == null) return ids;
        try {
            while (c.moveToNext()) ids.add(c.getLong(0));
        } finally {
            c.close();
        }
        return ids;
    }
}
