package com.htc.android.mail.eassvc.account;

import android.net.Uri;

import com.htc.android.mail.provider.MailProviderContract;

/**
 * The mail folders of an Exchange account as FolderSync gives them, and which folder types sync
 * which way. Folder types are the FolderHierarchy ones: 1 user generic, 2 Inbox, 3 Drafts,
 * 4 Deleted Items, 5 Sent Items, 6 Outbox, 12 user mail.
 */
public class FolderSpecs {
    public static final Uri MAILBOX_URI = MailProviderContract.mailboxes;

    /** Types whose mail is synced from the server. */
    public static class SyncDown {
        /**
         * Outbox (6) only syncs up; its mail is never fetched from the server.
         */
        public static final int[] types = {1, 2, 3, 4, 5, 12};
    }

    /** Types whose local changes are sent to the server. */
    public static class SyncUp {
        public static final int[] types = {1, 2, 3, 4, 5, 6, 12};
    }

    /** One mail folder. */
    public static class FolderInfo {
        public String serverId;
        public String parentId;
        public String displayName;
        /** The FolderHierarchy type, as text. */
        public String type;
        /** The path of the folder ("Inbox/Projects"). */
        public String hierarchyName;
        public boolean defaultSync;
        public boolean syncDown;
        public boolean syncUp;
        /**
         * "0" until the folder's first sync.
         */
        public String syncKey = "0";
    }
}
