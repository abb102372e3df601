/*
 * Keeps one account's folders in a list guarded by the instance lock and looks them up by
 * position, id or type, each lookup scanning in list order and returning the first match or null.
 * It also flattens the folders into ids, names and sync flags that share the list's positions. The
 * parcel form is a count followed by each folder's own parcel form, read back by the Parcel
 * constructor.
 */
package com.htc.android.mail;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The folders of one account (Account.getMailboxs()), in the order they were loaded. The special
 * folders are found by their type (Mailbox.getType(): inbox Integer.MAX_VALUE, trash
 * 2147483646, sent 2147483645, drafts 2147483644, outbox 2147483643).
 */
public class Mailboxs implements Parcelable {

    private final ArrayList<Mailbox> list = new ArrayList<Mailbox>();

    public static final Parcelable.Creator<Mailboxs> CREATOR = new MailboxsCreator();

    public Mailboxs() {
    }

    /**
     * The count must be read before the folders, matching the order writeToParcel writes them.
     */
    Mailboxs(Parcel source) {
        int count = source.readInt();
        for (int i = 0; i < count; i++) {
            list.add(new Mailbox(source));
        }
    }

    public synchronized void add(Mailbox mailbox) {
        // Null folders are dropped, so every later scan can call methods on each element without
        // checking.
        if (mailbox != null) {
            list.add(mailbox);
        }
    }

    public synchronized Mailbox get(int index) {
        // Out-of-range indexes give null instead of throwing; with three folders, get(3) and
        // get(-1) both return null.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public synchronized int size() {
        return list.size();
    }

    /**
     * If two folders share an id, only the first in list order is ever returned.
     */
    public synchronized Mailbox getMailboxById(long mailboxId) {
        for (Mailbox mailbox : list) {
            if (mailbox.getMailboxId() == mailboxId) {
                return mailbox;
            }
        }
        return null;
    }

    public Mailbox getMailbox(long mailboxId) {
        return getMailboxById(mailboxId);
    }

    public synchronized Mailbox getMailboxByType(int type) {
        for (Mailbox mailbox : list) {
            if (mailbox.getType() == type) {
                return mailbox;
            }
        }
        return null;
    }

    /** The inbox, else the first folder. */
    public synchronized Mailbox getDefaultMailbox() {
        Mailbox inbox = getMailboxByType(Integer.MAX_VALUE);
        // With no inbox and folders [A, B] this returns A; with no inbox and no folders it returns
        // the null inbox. The nested getMailboxByType call takes the same lock again, which Java
        // allows.
        return inbox != null || list.isEmpty() ? inbox : list.get(0);
    }

    public Mailbox getTrashMailbox() {
        return getMailboxByType(2147483646);
    }

    public Mailbox getSentMailbox() {
        return getMailboxByType(2147483645);
    }

    public Mailbox getDraftMailbox() {
        return getMailboxByType(2147483644);
    }

    public Mailbox getOutMailbox() {
        return getMailboxByType(2147483643);
    }

    public String getTrashMailboxUnDecodeName() {
        return undecodeName(getTrashMailbox());
    }

    public String getSentMailboxUnDecodeName() {
        return undecodeName(getSentMailbox());
    }

    public String getDraftMailboxUnDecodeName() {
        return undecodeName(getDraftMailbox());
    }

    private static String undecodeName(Mailbox mailbox) {
        return mailbox == null ? null : mailbox.getUndecodeName();
    }

    /**
     * Returns -1 when no folder has the id, so callers must check before using it as a position.
     */
    public synchronized int indexOf(long mailboxId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getMailboxId() == mailboxId) {
                return i;
            }
        }
        return -1;
    }

    public synchronized ArrayList<Long> getMailboxIdList() {
        ArrayList<Long> ids = new ArrayList<Long>(list.size());
        for (Mailbox mailbox : list) {
            ids.add(mailbox.getMailboxId());
        }
        return ids;
    }

    /** The names shown in folder lists and pickers, one per folder, in list order. */
    public synchronized String[] getNames() {
        // Position i in this array names the folder at get(i).
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).getDisplayName();
        }
        return names;
    }

    /** Whether each folder is synchronized, in list order. */
    public synchronized boolean[] getCheckedStates() {
        boolean[] states = new boolean[list.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = list.get(i).isSyncEnabled();
        }
        return states;
    }

    public boolean[] getSelected() {
        return getCheckedStates();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The size goes first so the reading constructor knows how many folders follow.
        dest.writeInt(list.size());
        for (Mailbox mailbox : list) {
            mailbox.writeToParcel(dest, flags);
        }
    }
}
