/*
 * Checks two rules with plain calls and no shared state. Replies and forwards must land in the
 * same conversation as the first message. Each mail size the account settings offer must map to
 * the limit an account reads back.
 */
package com.htc.android.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the mail lists rest on: conversations, the mail size fetched. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void repliesAndForwardsJoinTheirConversation() {
        long[] first = new long[1];
        long[] reply = new long[1];
        long[] other = new long[1];
        // The last argument is a one-slot array that receives the group's number. The reply swaps
        // sender and recipient and adds prefixes, extra spaces and other case, yet both its string
        // and its number must match.
        String g1 = ConversationGrouper.computeGroup("a@x", "b@x", "Lunch plans", null, null, null, first);
        String g2 = ConversationGrouper.computeGroup("b@x", "a@x", "RE: Fwd:  lunch   PLANS", null, null, null, reply);
        String g3 = ConversationGrouper.computeGroup("a@x", "b@x", "Dinner", null, null, null, other);
        assertEquals(g1, g2);
        assertEquals(first[0], reply[0]);
        assertNotEquals(g1, g3);
        assertNotEquals(first[0], other[0]);
    }

    @Test
    public void theMailSizeChosenIsTheSizeFetched() {
        String[] entries = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.account_mail_size_entries);
        for (int i = 0; i < entries.length; i++) {
            ContentValues row = new ContentValues();
            // The row stores the list position, not the size.
            row.put("_sizelimit", i);
            Account account = new Account(row);
            // The label gives the expected limit: a label ending in " KB" gives its number, so "50
            // KB" expects 50, "Headers only" expects 0, and any other label expects -1.
            int kb = entries[i].endsWith(" KB") ? Integer.parseInt(entries[i].replace(" KB", ""))
                    : "Headers only".equals(entries[i]) ? 0 : -1;
            assertEquals(entries[i], kb, account.sizeLimit);
            assertEquals(entries[i], kb, account.getSizeLimit(null));
        }
    }
}
