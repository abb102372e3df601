/*
 * Models one mail folder of an account: its raw IMAP name and the decoded and short names derived
 * from it, its flags, its type, its remote id and alias, and, for folders of type 2147483642, a
 * set of member mailbox ids. Most accessors go through a single lock object. The display-name
 * methods turn special type values and special mailbox ids into localized strings, using a Context
 * that is fetched from AccountPool when none was given. Instances cross process boundaries as
 * Parcels whose write and read order must match field for field. Static helpers build
 * content-provider rows, insert and delete them, and gather member ids across accounts.
 */
package com.htc.android.mail;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.SortedLongBooleanMap;

import java.io.UnsupportedEncodingException;

/**
 * Most accessors synchronize on lock, but getAccountId, getLabel, getParentId, the display-name
 * methods and decodeImapName read or write fields without it.
 */
public class Mailbox implements Parcelable {
    /**
     * Java monitors are reentrant, so setType can hold this lock while setSyncEnabled and
     * isCustom, through getType, take it again.
     */
    private Object lock = new Object();

    private Context context;
    private long mailboxId;
    private int accountType;
    private String undecodeName;
    private String decodeName;
    private String shortName;
    private boolean serverFolder;
    private int priority;
    private boolean syncEnabled;
    /**
     * hasChild and noSelect are int flags that toContentValues copies unchanged into the _haschild
     * and _noselect columns.
     */
    private int hasChild = 0;
    private int noSelect = 0;
    private long accountId = 0;
    private int type = 0;
    private String serverName;
    private String label;
    /**
     * Array handed out by getMemberIds. Null means it must be rebuilt, which addMemberId and
     * removeMemberId force by clearing it.
     */
    private long[] cachedIds;
    /**
     * Keys are member mailbox ids, and the value put here is true in every case. It stays null
     * until addMemberId runs or a parcel carries a member count of zero or more.
     */
    private SortedLongBooleanMap messageIds;
    /**
     * Stays -1 until setPosition is called, and it travels in the parcel.
     */
    private int position = -1;
    private long parentId = 0;
    private boolean pinned;
    private String remoteId;
    private long lastUpdate;
    private String alias;
    private String parentName; // parent path, parsed from undecodeName

    public static final Parcelable.Creator<Mailbox> CREATOR = new MailboxCreator();

    /**
     * Only the int value 1 turns serverFolder or syncEnabled on, so 0 or 2 gives false. The type
     * stays 0 until setType is called, and parentName is derived from the raw name.
     */
    public Mailbox(Context context, long accountId, long mailboxId, int accountType,
            String undecodeName, String decodeName, String shortName, int serverFolder,
            String serverName, String label, long parentId, int priority, int syncEnabled) {
        super();
        this.context = context;
        this.accountId = accountId;
        this.mailboxId = mailboxId;
        this.accountType = accountType;
        this.undecodeName = undecodeName;
        this.decodeName = decodeName;
        this.shortName = shortName;
        this.serverFolder = serverFolder == 1;
        this.priority = priority;
        this.syncEnabled = syncEnabled == 1;
        this.parseParentName(undecodeName);
        this.serverName = serverName;
        this.label = label;
        this.parentId = parentId;
    }
    
    /**
     * Builds a folder known only by its raw name. mailboxId, type and the decoded and short names
     * stay at their defaults until setMailboxId, setType or decodeImapName fill them.
     */
    public Mailbox(Context context, long accountId, String name, boolean serverFolder, 
            int hasChild, int noSelect) {
        super();
        this.context = context;
        this.accountId = accountId;
        this.undecodeName = name;
        this.serverFolder = serverFolder;
        this.hasChild = hasChild;
        this.noSelect = noSelect;
        this.parseParentName(undecodeName);
    }

    /**
     * The parcel carries neither the context nor parentName. The context stays null until
     * getContext fetches one, and parentName is derived again from the restored raw name.
     */
    Mailbox(Parcel source) {
        readFromParcel(source);
        this.parseParentName(undecodeName);
    }

    /**
     * Falls back to the pool's context and keeps it, so later calls skip the lookup. An
     * unparcelled instance needs this path before any string resource can be read.
     */
    public Context getContext() {
        if (context == null) {
            AccountPool pool = AccountPool.AccountPoolInstance.getPool(null);
            context = pool.getContext();
        }
        return context;
    }

    // mailboxId
    public void setMailboxId(long value) {
        synchronized (lock) {
            mailboxId = value;
        }
    }

    /** The same as getMailboxId. */
    public long getId() {
        return getMailboxId();
    }

    public long getMailboxId() {
        synchronized (lock) {
            return mailboxId;
        }
    }

    // undecodeName
    public String getUndecodeName() {
        synchronized (lock) {
            return undecodeName;
        }
    }

    public void setUndecodeName(String value) {
        synchronized (lock) {
            undecodeName = value;
        }
    }

    // decodeName
    public String getDecodeName() {
        synchronized (lock) {
            return decodeName;
        }
    }

    public void setDecodeName(String value) {
        synchronized (lock) {
            decodeName = value;
        }
    }

    /**
     * Picks a localized label from the account kind, the type and the special mailbox ids, in that
     * order. If none of them matches, it returns decodeName.
     */
    public String getDisplayName() {
        // For accountType 4, only mailbox id Long.MAX_VALUE - 5 gets a resource string, and every
        // other folder shows decodeName.
        if (accountType == 4) {
            if (mailboxId == 9223372036854775802L) {
                return getContext().getString(R.string.mailbox_all_messages_short);
            } else {
                return decodeName;
            }
        }
        // An account id of Long.MAX_VALUE selects the merged-account labels. The type checks come
        // before the id checks, so a type match wins even on the two special ids.
        if (accountId == Long.MAX_VALUE) {
            // For merged account
            if (type == Integer.MAX_VALUE) {
                return getContext().getString(R.string.mailbox_all_inboxes_short);
            } else if (type == 2147483646) {
                return getContext().getString(R.string.mailbox_all_deleted_items_short);
            } else if (type == 2147483645) {
                return getContext().getString(R.string.mailbox_all_sent_items_short);
            } else if (type == 2147483644) {
                return getContext().getString(R.string.mailbox_all_draft_items_short);
            } else if (type == 2147483643) {
                return getContext().getString(R.string.mailbox_all_outboxes_short);
            } else if (mailboxId == 9223372036854775802L) {
                return getContext().getString(R.string.mailbox_all_messages_short);
            } else if (mailboxId == 9223372036854775801L) {
                return getContext().getString(R.string.mailbox_inbox_and_sent_short);
            }
        } else {
            // Integer.MAX_VALUE and 2147483646 down to 2147483643 are the values isInbox, isTrash,
            // isSent, isDrafts and isOutbox test. 2147483640 is the value isJunk tests.
            if (type == Integer.MAX_VALUE) {
                return getContext().getString(R.string.common_mailbox_inbox_short);
            } else if (type == 2147483646) {
                return getContext().getString(R.string.common_mailbox_trash_short);
            } else if (type == 2147483645) {
                return getContext().getString(R.string.mailbox_sent);
            } else if (type == 2147483644) {
                return getContext().getString(R.string.common_mailbox_drafts_short);
            } else if (type == 2147483643) {
                return getContext().getString(R.string.common_mailbox_out_short);
            } else if (type == 2147483640) {
                return getContext().getString(R.string.mailbox_junk_short);
            } else if (mailboxId == 9223372036854775802L) {
                return getContext().getString(R.string.mailbox_all_messages_short);
            } else if (mailboxId == 9223372036854775801L) {
                return getContext().getString(R.string.mailbox_inbox_and_sent_short);
            }
        }
        return decodeName;
    }

    public String getShortName() {
        synchronized (lock) {
            return shortName;
        }
    }

    public void setShortName(String value) {
        synchronized (lock) {
            shortName = value;
        }
    }

    /**
     * Follows the same branches as getDisplayName but falls back to shortName. The per-account
     * branch here has no case for the isJunk type, so such a folder returns shortName.
     */
    public String getShortDisplayName() {
        if (accountType == 4) {
            if (mailboxId == 9223372036854775802L) {
                return getContext().getString(R.string.mailbox_all_messages_short);
            } else {
                return shortName;
            }
        }
        if (accountId == Long.MAX_VALUE) {
            // For merged account
            if (type == Integer.MAX_VALUE) {
                return getContext().getString(R.string.mailbox_all_inboxes_short);
            } else if (type == 2147483646) {
                return getContext().getString(R.string.mailbox_all_deleted_items_short);
            } else if (type == 2147483645) {
                return getContext().getString(R.string.mailbox_all_sent_items_short);
            } else if (type == 2147483644) {
                return getContext().getString(R.string.mailbox_all_draft_items_short);
            } else if (type == 2147483643) {
                return getContext().getString(R.string.mailbox_all_outboxes_short);
            } else if (mailboxId == 9223372036854775802L) {
                return getContext().getString(R.string.mailbox_all_messages_short);
            } else if (mailboxId == 9223372036854775801L) {
                return getContext().getString(R.string.mailbox_inbox_and_sent_short);
            }
        } else {
            if (type == Integer.MAX_VALUE) {
                return getContext().getString(R.string.common_mailbox_inbox_short);
            } else if (type == 2147483646) {
                return getContext().getString(R.string.common_mailbox_trash_short);
            } else if (type == 2147483645) {
                return getContext().getString(R.string.mailbox_sent);
            } else if (type == 2147483644) {
                return getContext().getString(R.string.common_mailbox_drafts_short);
            } else if (type == 2147483643) {
                return getContext().getString(R.string.common_mailbox_out_short);
            } else if (mailboxId == 9223372036854775802L) {
                return getContext().getString(R.string.mailbox_all_messages_short);
            } else if (mailboxId == 9223372036854775801L) {
                return getContext().getString(R.string.mailbox_inbox_and_sent_short);
            }
        }
        return shortName;
    }

    // isServerFolder
    public boolean isServerFolder() {
        synchronized (lock) {
            return serverFolder;
        }
    }

    public void setServerFolder(boolean value) {
        synchronized (lock) {
            serverFolder = value;
        }
    }

    // priority
    public int getPriority() {
        synchronized (lock) {
            return priority;
        }
    }

    public void setPriority(int value) {
        synchronized (lock) {
            priority = value;
        }
    }

    // isSyncEnabled
    public boolean isSyncEnabled() {
        synchronized (lock) {
            return syncEnabled;
        }
    }

    public void setSyncEnabled(boolean value) {
        synchronized (lock) {
            syncEnabled = value;
        }
    }

    // hasChild
    public int getHasChild() {
        synchronized (lock) {
            return hasChild;
        }
    }

    public void setHasChild(int value) {
        synchronized (lock) {
            hasChild = value;
        }
    }

    // noSelect
    public int getNoSelect() {
        synchronized (lock) {
            return noSelect;
        }
    }

    public void setNoSelect(int value) {
        synchronized (lock) {
            // noSelect is stored as given and only used as a column value in this class.
            noSelect = value;
        }
    }

    public long getAccountId() {
        return accountId;
    }

    public int getType() {
        synchronized (lock) {
            return type;
        }
    }

    /**
     * Changing the type also resets syncEnabled. For example, setType(2147483645) makes isSent
     * true, so isCustom is false and sync is turned off, while setType(Integer.MAX_VALUE) turns
     * sync on.
     */
    public void setType(int value) {
        synchronized (lock) {
            type = value;
            this.setSyncEnabled(isCustom());
        }
    }

    // label
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        synchronized (lock) {
            this.label = label;
        }
    }

    // parent id
    public long getParentId() {
        return parentId;
    }

    public void setParentId(long id) {
        synchronized (lock) {
            this.parentId = id;
        }
    }

    public void setPinned(boolean pinned) {
        synchronized (lock) {
            this.pinned = pinned;
        }
    }

    public boolean isPinned() {
        synchronized (lock) {
            return pinned;
        }
    }

    // remoteId
    public void setRemoteId(String id) {
        synchronized (lock) {
            this.remoteId = id;
        }
    }

    public String getRemoteId() {
        synchronized (lock) {
            return remoteId;
        }
    }

    /** The name of the folder on the server: its server id, else its raw IMAP name. */
    public String getServerName() {
        synchronized (lock) {
            // An empty serverName counts as missing, so "" also falls back to undecodeName.
            return serverName != null && serverName.length() > 0 ? serverName : undecodeName;
        }
    }

    /** The sync key stored for the folder (_synckey): for IMAP, the last HIGHESTMODSEQ seen. */
    public long getSyncKey() {
        // Queries the provider on every call, with nothing cached. It gives 0 when the cursor is
        // null or no row has this id.
        android.database.Cursor c = getContext().getContentResolver().query(
                com.htc.android.mail.provider.MailProviderContract.mailboxes, new String[] {"_synckey"},
                "_id = ?", new String[] {Long.toString(getMailboxId())}, null);
        long key = 0;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    key = c.getLong(0);
                }
            } finally {
                // The cursor is closed in finally, so an exception from moveToFirst or getLong
                // does not leak it.
                c.close();
            }
        }
        return key;
    }

    public void setPosition(int position) {
        synchronized (lock) {
            this.position = position;
        }
    }

    public int getPosition() {
        synchronized (lock) {
            return position;
        }
    }

    /**
     * Uses this folder's numeric remote id when it is non-zero. For accountType 6 it otherwise
     * asks every account of that type for the folder matching this one and stops at the first
     * positive id.
     */
    public long resolveMailboxId() {
        long rid = parseRemoteId();
        // fall back to the matching mailbox of another account of the same type
        if (rid == 0 && accountType == 6) {
            AccountPool pool = AccountPool.AccountPoolInstance.getPool(context);
            if (pool != null) {
                Account[] alist = pool.getAccountsByType(context, 6);
                if (alist != null) {
                    for (Account a : alist) {
                        if (a != null) {
                            Mailbox m = a.findMailbox(this);
                            if (m != null) {
                                // If no match gives a positive id, the value from the last
                                // matching folder checked is kept, which is 0 when none matched. A
                                // non-numeric remote id on a match throws from parseRemoteId.
                                rid = m.parseRemoteId();
                                if (rid > 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return rid;
    }

    /**
     * A null remote id gives 0. Any other string must parse as a long, or Long.parseLong throws
     * NumberFormatException, for example on "" or "abc".
     */
    public long parseRemoteId() {
        synchronized (lock) {
            long rid = 0;
            if (remoteId == null) {
                rid = 0;
            } else {
                rid = Long.parseLong(remoteId);
            }

            return rid;
        }
    }

    /**
     * Returns true only when the stored time actually changed, so callers can skip work when it is
     * the same value.
     */
    public boolean setLastUpdate(long time) {
        synchronized (lock) {
            if (lastUpdate == time) {
                return false;
            } else {
                lastUpdate = time;
                return true;
            }
        }
    }

    public long getLastUpdate() {
        synchronized (lock) {
            return lastUpdate;
        }
    }

    public boolean setAlias(String s) {
        synchronized (lock) {
            // The reference check covers two nulls, and equals covers equal strings. For example,
            // alias "A" with s "A" returns false, while alias "A" with s null stores null and
            // returns true.
            if (alias != s && (s == null || !s.equals(alias))) {
                alias = s;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Keeps the folder's own alias when it is non-empty. Otherwise, for accountType 6, it takes
     * the first non-empty alias among matching folders of other accounts of that type. If none is
     * found, it returns whatever the last match held, which may be null or "".
     */
    public String resolveAlias() {
        String s = getAlias();
        // fall back to the matching mailbox of another account of the same type
        if (accountType == 6 && TextUtils.isEmpty(s)) {
            AccountPool pool = AccountPool.AccountPoolInstance.getPool(context);
            if (pool != null) {
                Account[] alist = pool.getAccountsByType(context, 6);
                if (alist != null) {
                    for (Account a : alist) {
                        if (a != null) {
                            Mailbox m = a.findMailbox(this);
                            if (m != null) {
                                s = m.getAlias();
                                if (!TextUtils.isEmpty(s)) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return s;
    }

    public String getAlias() {
        synchronized (lock) {
            return alias;
        }
    }

    /**
     * The two special ids Long.MAX_VALUE - 5 and Long.MAX_VALUE - 6 are selectable, and any other
     * folder is selectable only when pinned.
     */
    public boolean isSelectable() {
        return mailboxId == 9223372036854775802L
                || mailboxId == 9223372036854775801L || isPinned();
    }

    // Methods
    public void decodeImapName() {
        // A null or empty raw name leaves decodeName and shortName untouched.
        if (undecodeName != null && undecodeName.length() > 0) {

            String undecodeShortName = undecodeName;
            // The short name is the segment after the last slash. For example, "Work/Reports"
            // gives "Reports", and a name with no slash is used whole.
            if (undecodeName.lastIndexOf("/") != -1) {
                undecodeShortName = undecodeName.substring(undecodeName.lastIndexOf("/") + 1,
                        undecodeName.length());
            }

            try {
                // The ISO8859-1 encoding turns each char below 256 into one byte, so the 7-bit raw
                // name reaches the IMAP-mailbox-name charset decoder byte for byte.
                decodeName = new String(undecodeName.getBytes("ISO8859-1"), "IMAP-mailbox-name");
                shortName = new String(undecodeShortName.getBytes("ISO8859-1"),
                        "IMAP-mailbox-name");

            } catch (UnsupportedEncodingException e) {
                // When the runtime has no charset by that name, the same two strings are decoded
                // with TextCodec's modified UTF-7 decoder instead.
                shortName = TextCodec.decodeModifiedUtf7(undecodeShortName);
                decodeName = TextCodec.decodeModifiedUtf7(undecodeName);
                Logger.log("Base64", "UnsupportedEncodingException");
            }
        }
    }

    /** Folder type of each combined-account folder Long.MAX_VALUE - i, as collectMailboxIds picks it. */
    public static final int[] COMBINED_FOLDER_TYPES = { Integer.MAX_VALUE, 2147483644, 2147483645, 2147483643, 2147483646 };

    /** The combined-account folder of a folder type, or -1. */
    public static long getCombinedMailboxId(int type) {
        // The index into COMBINED_FOLDER_TYPES gives the offset below Long.MAX_VALUE. For example,
        // type 2147483645 sits at index 2 and maps to 9223372036854775805, and a type not in the
        // array gives -1.
        for (int i = 0; i < COMBINED_FOLDER_TYPES.length; i++) {
            if (COMBINED_FOLDER_TYPES[i] == type) return Long.MAX_VALUE - i;
        }
        return -1L;
    }

    /**
     * Returns the mailbox ids a message query should cover. For account id Long.MAX_VALUE it joins
     * the member ids of one folder from every account. Otherwise it returns the member ids of a
     * single mailbox, or null when the account or mailbox is not found.
     */
    public static long[] collectMailboxIds(Context context, long anId, long mailboxId) {
        AccountPool pool = AccountPool.AccountPoolInstance.getPool(context);

        long[] paramArray = null;
        if (anId == Long.MAX_VALUE) {
            for (Account a : pool.getAllAccounts(context)) {
                Mailbox m = null;
                if (a == null) {
                    continue;
                }
                // These ids match getCombinedMailboxId: Long.MAX_VALUE picks each inbox, MAX-1
                // drafts, MAX-2 sent, MAX-3 outbox and MAX-4 trash. Any other id must name a
                // folder of type 2147483642 in the account.
                if (mailboxId == Long.MAX_VALUE) {
                    m = a.getInboxMailbox();
                } else if (mailboxId == 9223372036854775806L) {
                    m = a.getDraftsMailbox();
                } else if (mailboxId == 9223372036854775805L) {
                    m = a.getSentMailbox();
                } else if (mailboxId == 9223372036854775804L) {
                    m = a.getOutboxMailbox();
                } else if (mailboxId == 9223372036854775803L) {
                    m = a.getTrashMailbox();
                } else {
                    m = a.getMailboxById(mailboxId);
                    if (m != null) {
                        // A folder found under another id but with a different type raises an
                        // Error rather than returning a wrong set.
                        if (m.getType() != 2147483642) {
                            throw new Error("not mailboxId for combined account");
                        }
                    }
                }

                if (m != null) {
                    long[] mLongs = m.getMemberIds();
                    if (mLongs != null) {
                        // The first folder's cached array is returned as is. Later folders are
                        // joined into new arrays, so that cache is never written to. For example,
                        // inbox members {10} and {20} from two accounts give [10, 20].
                        if (paramArray == null) {
                            paramArray = mLongs;
                        } else {
                            long[] temp = new long[paramArray.length + mLongs.length];
                            System.arraycopy(paramArray, 0, temp, 0, paramArray.length);
                            System.arraycopy(mLongs, 0, temp, paramArray.length, mLongs.length);
                            paramArray = temp;
                        }

                    }
                }

            }
            // This is null when no account contributed any ids.
            return paramArray;
        } else {
            Account a = AccountPool.AccountPoolInstance.getAccountById(context, anId);
            if (a == null) {
                return null;
            } else {
                Mailbox m = a.getMailboxById(mailboxId);
                if (m == null) {
                    return null;
                }
                return m.getMemberIds();
            }
        }
    }

    /**
     * A folder of type 2147483642 with no members gives null and caches nothing. Any other type
     * gives an array holding only its own id. The cached array itself is returned, so callers
     * share it.
     */
    public long[] getMemberIds() {
        synchronized (lock) {
            if (this.cachedIds == null) {
                // a combined mailbox lists its members, any other only itself
                if (type == 2147483642) {
                    if (messageIds == null) {
                        return null;
                    }
                    cachedIds = new long[messageIds.size()];
                    // Ids are copied in the map's key order.
                    for (int i = 0; i < messageIds.size(); i++) {
                        cachedIds[i] = messageIds.keyAt(i);
                    }
                } else {
                    // This cache is not cleared by setMailboxId or setType, only by the member
                    // methods.
                    cachedIds = new long[] {
                        this.mailboxId
                    };
                }
            }

            return this.cachedIds;
        }

    }

    /**
     * With a member map present, only listed members match, even when the map has become empty.
     * Without one, only this folder's own id matches.
     */
    public boolean containsMailboxId(long mailboxId) {
        synchronized (this.lock) {
            return messageIds != null ? messageIds.contains(mailboxId) : mailboxId == this.mailboxId;
        }

    }

    /**
     * Creates the map on first use and drops the cached array, so the next getMemberIds rebuilds
     * it from the map.
     */
    public void addMemberId(long id) {
        synchronized (lock) {
            if (messageIds == null) {
                messageIds = new SortedLongBooleanMap(1);
            }
            messageIds.put(id, true);
            cachedIds = null;
        }
    }

    /**
     * Does nothing when no map exists. Removing the last member leaves an empty, non-null map.
     */
    public void removeMemberId(long id) {
        synchronized (lock) {
            if (messageIds != null) {
                messageIds.remove(id);
                cachedIds = null;
            }
        }
    }

    /**
     * Joins the two names with a colon, and a null becomes the text "null". For example, raw
     * "INBOX" and short "INBOX" give "INBOX:INBOX".
     */
    public String getUniqueKey() {
        return this.undecodeName + ":" + this.shortName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    /**
     * Every nullable string is preceded by a presence byte, 0x00 for absent and 0x01 for present,
     * and readFromParcel must consume the fields in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mailboxId);
        
        if (this.undecodeName == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeString(this.undecodeName);
        }

        if (this.decodeName == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeString(this.decodeName);
        }

        if (this.shortName == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeString(this.shortName);
        }

        dest.writeByte((byte) (this.serverFolder ? 0x01 : 0x00));
        dest.writeInt(this.priority);
        dest.writeByte((byte) (this.syncEnabled ? 0x01 : 0x00));
        dest.writeInt(this.hasChild);
        dest.writeInt(this.noSelect);
        dest.writeLong(this.accountId);
        dest.writeInt(this.type);
        dest.writeInt(this.accountType);

        if (this.serverName == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeString(this.serverName);
        }

        if (this.label == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeString(this.label);
        }
        dest.writeLong(this.parentId);

        // -1 marks no member list. It is written for every type other than 2147483642 and for such
        // a folder without members.
        if (this.type != 2147483642) {
            dest.writeInt(-1);
        } else {
            long[] ids = this.getMemberIds();
            if (ids == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(ids.length);
                // writeLongArray records its own length too. The count written before it lets the
                // reader size the array that readLongArray needs.
                dest.writeLongArray(ids);
            }
        }

        dest.writeByte((byte) (this.pinned ? 0x01 : 0x00));
        if (this.remoteId == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeString(this.remoteId);
        }

        if (this.alias == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeString(this.alias);
        }

        dest.writeLong(this.lastUpdate);
        dest.writeInt(this.position);
    }

    /**
     * Mirrors writeToParcel step for step. Reading a field out of order shifts every later value.
     */
    public void readFromParcel(Parcel source) {
        this.mailboxId = source.readLong();

        if (source.readByte() == 0x00) {
            this.undecodeName = null;
        } else {
            this.undecodeName = source.readString();
        }
        if (source.readByte() == 0x00) {
            this.decodeName = null;
        } else {
            this.decodeName = source.readString();
        }
        if (source.readByte() == 0x00) {
            this.shortName = null;
        } else {
            this.shortName = source.readString();
        }
        this.serverFolder = source.readByte() == 0x01;
        this.priority = source.readInt();
        this.syncEnabled = source.readByte() == 0x01;
        this.hasChild = source.readInt();
        this.noSelect = source.readInt();
        this.accountId = source.readLong();
        this.type = source.readInt();
        this.accountType = source.readInt();
        if (source.readByte() == 0x00) {
            this.serverName = null;
        } else {
            this.serverName = source.readString();
        }

        if (source.readByte() == 0x00) {
            this.label = null;
        } else {
            this.label = source.readString();
        }

        this.parentId = source.readLong();

        int count = source.readInt();
        // A count of 0 or more rebuilds both the cache and the member map. A count of -1 leaves
        // messageIds null, so containsMailboxId falls back to the own id.
        if (count >= 0) {
            this.cachedIds = new long[count];
            source.readLongArray(this.cachedIds);
            messageIds = new SortedLongBooleanMap(count);
            for (long id : this.cachedIds) {
                messageIds.put(id, true);
            }
        }

        this.pinned = source.readByte() == 0x01;
        if (source.readByte() == 0x00) {
            this.remoteId = null;
        } else {
            this.remoteId = source.readString();
        }

        if (source.readByte() == 0x00) {
            this.alias = null;
        } else {
            this.alias = source.readString();
        }

        this.lastUpdate = source.readLong();
        this.position = source.readInt();

    }

    public boolean isInbox() {
        return getType() == Integer.MAX_VALUE;
    }
    
    public boolean isSent() {
        return getType() == 2147483645;
    }
    
    public boolean isDrafts() {
        return getType() == 2147483644;
    }
    
    public boolean isOutbox() {
        return getType() == 2147483643;
    }
    
    public boolean isTrash() {
        return getType() == 2147483646;
    }
    
    public boolean isJunk() {
        return getType() == 2147483640;
    }
    
    /**
     * Matches case-insensitive substrings, and the first hit wins. For example, "INBOX/Sent"
     * becomes the inbox type because INBOX is tested first. A name matching none of the words, or
     * a null name, leaves the type and sync flag unchanged.
     */
    public void setTypeByName(String name) {
        if (name != null) {
            // Locale.ROOT keeps the uppercasing free of device-locale rules, so "inbox" becomes
            // "INBOX" under any locale.
            String undecodeNameInUpper = name.toUpperCase(java.util.Locale.ROOT);
            if (undecodeNameInUpper.contains("INBOX")) {
                setType(Integer.MAX_VALUE);
            } else if (undecodeNameInUpper.contains("DRAFTS")) {
                setType(2147483644);
            } else if (undecodeNameInUpper.contains("SENT")) {
                setType(2147483645);
            } else if (undecodeNameInUpper.contains("TRASH")) {
                setType(2147483646);
            } else if (undecodeNameInUpper.contains("JUNK") || undecodeNameInUpper.contains("SPAM")) {
                setType(2147483640);
            }
        }
    }

    /** Its lists show (and group by) the sender, not the recipients: all but the outbox, sent and drafts. */
    public boolean isSenderGrouped() {
        return isCustom();
    }

    /**
     * Only the three outgoing-side types are excluded, so an unset type of 0 also counts as
     * custom.
     */
    public boolean isCustom() {
        return !(isOutbox() || isSent() || isDrafts());
    }
    
    /**
     * Needs a non-null raw name, or contains throws a NullPointerException.
     */
    public boolean isGmail() {
        return getUndecodeName().contains("[Gmail]");
    }

    // -------------Parent_Name---------
    private void parseParentName(final String fullName) {
        // Keeps everything before the last slash. For example, "A/B/C" gives "A/B". A top-level
        // name leaves parentName as it was, which is null in the constructors. setUndecodeName
        // does not call this.
        if (fullName != null) {
            final int lastSeparator = fullName.lastIndexOf('/');
            if (lastSeparator != -1) {
                parentName = fullName.substring(0, lastSeparator);
            } else {
                // This is a top level mailbox, so it has no parent.
            }
        } else if (DebugFlags.debugLog) {
            Logger.log("Mailbox", "parseParentName>> undecodeName is null");
        }
    }

    public String getParentName() {
        return parentName;
    }

    /**
     * Applies only to the type isJunk tests. decodeName becomes "JUNK/" plus the localized label,
     * and shortName becomes that label alone.
     */
    public void localizeJunkNames() {
        if (isJunk()) {
            this.decodeName = "JUNK/" + context.getString(R.string.mailbox_junk_short);
            this.shortName = context.getString(R.string.mailbox_junk_short);
        }
    }

    /**
     * Returns null unless accountId is positive and the mailbox is non-null. The _account column
     * takes the accountId argument, not mailbox.getAccountId(), and only the eight listed columns
     * are filled.
     */
    public static ContentValues toContentValues(long accountId, Mailbox mailbox) {
        ContentValues values = null;
        if (accountId > 0 && mailbox != null) {
            values = new ContentValues();

            values.put("_undecodename", mailbox.getUndecodeName());
            values.put("_decodename", mailbox.getDecodeName());
            values.put("_shortname", mailbox.getShortName());
            values.put("_noselect", mailbox.getNoSelect());
            values.put("_haschild", mailbox.getHasChild());
            values.put("_serverfolder", mailbox.isServerFolder() ? 1 : 0);
            values.put("_account", accountId);
            values.put("_parentId", mailbox.getParentId());
        }
        return values;
    }

    /**
     * Returns the new row id parsed from the returned URI. It returns 0 when the context or
     * mailbox is null, when the mailbox's account id is not positive, or when the insert gives no
     * URI. The id is not stored back on the mailbox.
     */
    public static long insertMailbox(Context context, Mailbox mailbox) {
        long mailboxId = 0L;

        if (context != null && mailbox != null) {
            ContentValues values = toContentValues(mailbox.getAccountId(), mailbox);

            if (values != null) {
                Uri uri = context.getContentResolver().insert(
                        MailProviderContract.mailboxes, values);
                if (uri != null) {
                    mailboxId = ContentUris.parseId(uri);
                }
            }
        }

        return mailboxId;
    }

    /**
     * Deletes the mailbox row whose _id matches and returns the row count. A null context or an id
     * of 0 or less skips the call and returns 0.
     */
    public static int deleteMailbox(Context context, long mailboxId) {
        int rowsDeleted = 0;
        if (context != null && mailboxId > 0) {
            rowsDeleted = context.getContentResolver().delete(MailProviderContract.mailboxes,
                    "_id = ?", new String[] {
                        Long.toString(mailboxId)
                    });
        }
        return rowsDeleted;
    }

    /**
     * Deletes the message rows whose _mailboxId matches, leaving the mailbox row itself in place.
     * It uses the same guards and the same 0 result as deleteMailbox.
     */
    public static int deleteMailboxMessages(Context context, long mailboxId) {
        int rowsDeleted = 0;
        if (context != null && mailboxId > 0) {
            rowsDeleted = context.getContentResolver().delete(MailProviderContract.messages,
                    "_mailboxId = ?", new String[] {
                        Long.toString(mailboxId)
                    });
        }
        return rowsDeleted;
    }
}
