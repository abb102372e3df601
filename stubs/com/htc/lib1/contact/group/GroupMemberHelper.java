// Stand-in for the device maker's group member helper (com.htc.lib1.contact.group.GroupMemberHelper): adds raw contacts
// to groups, given by id or, when no id is given, by title.
package com.htc.lib1.contact.group;

import android.content.ContentResolver;
import android.content.Context;

import com.htc.lib1.contacts.group.ContactGroupUtil;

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
            long id = ContactGroupUtil.findGroupId(resolver, groupTitle);
            if (id < 0) id = ContactGroupUtil.findGroupId(resolver, fallbackTitle);
            if (id < 0) return;
            groups.add(id);
        }
        for (long groupId : groups) {
            for (long rawId : rawContactIds) {
                ContactGroupUtil.addMembership(resolver, rawId, groupId);
            }
        }
    }
}
