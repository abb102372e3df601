package com.htc.android.mail.util;

import android.content.Context;
import android.text.TextUtils;

import com.htc.android.mail.MailServiceBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mails ticked in the grouped (conversation) mail list. Each mail is kept with its account,
 * mailbox and group; a group row shows as ticked when all of its mails are.
 */
public class ItemSelection {

    private static final class Item {
        final long accountId;
        final long mailboxId;
        final String group;

        Item(long accountId, long mailboxId, String group) {
            this.accountId = accountId;
            this.mailboxId = mailboxId;
            this.group = group;
        }
    }

    private final LinkedHashMap<Long, Item> items = new LinkedHashMap<Long, Item>();

    /**
     * Ticks every mail of a group; idsByMailbox holds, for each mailbox id, the group's mail ids
     * in that mailbox.
     */
    public void load(Context context, long accountId, String group, ListResult<ArrayList<Long>> idsByMailbox) {
        // A null map leaves the selection unchanged.
        if (idsByMailbox == null) {
            return;
        }
        for (int i = 0; i < idsByMailbox.size(); i++) {
            ArrayList<Long> ids = idsByMailbox.valueAt(i);
            if (ids == null) {
                continue;
            }
            for (Long id : ids) {
                // A mail that is already ticked is overwritten with this account, mailbox and
                // group.
                items.put(id, new Item(accountId, idsByMailbox.keyAt(i), group));
            }
        }
    }

    public boolean isMessageSelected(long accountId, long mailboxId, String group, long messageId) {
        Item item = items.get(messageId);
        // group is not compared: a mail matches by its id, account and mailbox only.
        return item != null && item.accountId == accountId && item.mailboxId == mailboxId;
    }

    /**
     * A group with childCount mails is ticked when that many of its mails are.
     */
    public boolean isGroupSelected(Context context, long accountId, String group, int childCount) {
        int selected = 0;
        for (Item item : items.values()) {
            // TextUtils.equals lets a null group match mails that were loaded with a null group.
            if (item.accountId == accountId && TextUtils.equals(item.group, group)) {
                selected++;
            }
        }
        // A childCount of 0 or less is never ticked. Example: 3 of 3 ticked counts as ticked, and
        // so does 4 after the group shrank to 3.
        return childCount > 0 && selected >= childCount;
    }

    /**
     * Moves the ticked mails to the mailbox targetMailboxId.
     */
    public void moveTo(Context context, MailServiceBase controller, long targetMailboxId) {
        BatchMoveTask task = new BatchMoveTask();
        for (Map.Entry<Long, Item> e : items.entrySet()) {
            Item item = e.getValue();
            // No uid is passed, so BatchMoveTask sends these mails with a null server uid.
            task.addMessage(item.accountId, item.mailboxId, e.getKey(), null);
        }
        task.moveTo(context, controller, targetMailboxId);
    }
}
