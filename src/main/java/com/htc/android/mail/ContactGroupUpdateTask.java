/*
 * Background job that makes sure a contact exists for the given names, then rewrites its
 * contact-group memberships to match the selected groups. It first takes the contact out of each
 * group it currently belongs to, then adds it to each selected group.
 */
package com.htc.android.mail;

import com.htc.android.mail.compose.ComposeRecipientUtil;
import com.htc.lib1.contacts.group.ContactGroupUtil;

import java.util.ArrayList;
import java.util.Iterator;

class ContactGroupUpdateTask implements Runnable {
    final ComposeActivity activity;
    final ArrayList selectedGroups;
    final String primaryName;
    final String secondaryName;

    ContactGroupUpdateTask(ComposeActivity composeactivity, ArrayList groups, String firstName, String secondName) {
        activity = composeactivity;
        selectedGroups = groups;
        primaryName = firstName;
        secondaryName = secondName;
    }

    public void run() {
        // True for a null or empty selection; passed on to findOrCreateContact.
        boolean noGroups = selectedGroups == null || selectedGroups.size() <= 0;
        long contactId = activity.findOrCreateContact(primaryName, secondaryName, noGroups);
        if (DebugFlags.debugLog) {
            Logger.debug("ComposeActivity", (new StringBuilder()).append("backgroundHandler for contactId>").append(contactId).toString());
        }
        // A negative id means no contact was found or created, and memberships are left untouched.
        if (contactId >= 0L) {
            ArrayList contactIds = new ArrayList();
            contactIds.add(contactId);
            // The one-element contact list and this empty list swap places between the two loops:
            // the contact sits in the second list for the removal pass and in the first for the
            // adding pass, matching the log labels.
            ArrayList emptyIds = new ArrayList();
            ArrayList currentGroups = ComposeRecipientUtil.getContactGroupNames(activity.getApplicationContext(), contactId);

            if (currentGroups != null) {
                // Removal runs before adding, so a group that is both current and selected ends up
                // with the contact in it.
                Iterator iterator = currentGroups.iterator();
                while (iterator.hasNext()) {
                    String group = (String) iterator.next();
                    if (DebugFlags.debugLog)
                        Logger.debug("ComposeActivity", (new StringBuilder()).append("@@ remove group : ").append(group).toString());
                    ContactGroupUtil.updateGroupMembership(activity.getApplicationContext(), emptyIds, contactIds, group, group);
                }
            }

            if (selectedGroups != null) {
                // Each group name is passed as both name arguments, as in the removal loop.
                for (final String group : (ArrayList<String>) selectedGroups) {
                    if (DebugFlags.debugLog)
                        Logger.debug("ComposeActivity", (new StringBuilder()).append("@@ select group : ").append(group).toString());
                    ContactGroupUtil.updateGroupMembership(activity.getApplicationContext(), contactIds, emptyIds, group, group);
                }
            }
        }
    }
}
