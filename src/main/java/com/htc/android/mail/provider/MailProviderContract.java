package com.htc.android.mail.provider;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The URIs and projections of the "mail" content provider (MailProvider). The column positions of
 * the message-list projections come from MailProviderColumns.
 */
public final class MailProviderContract implements MailProviderColumns {

    public static final String AUTHORITY = "mail";

    public static final Uri baseUri = Uri.parse("content://" + AUTHORITY);
    /**
     * This is the same Uri object as baseUri, not a copy, and the same holds for the other
     * upper-case aliases below.
     */
    public static final Uri CONTENT_URI = baseUri;

    public static final Uri accounts = Uri.parse("content://mail/accounts");
    public static final Uri messages = Uri.parse("content://mail/messages");
    public static final Uri messagesUri = messages;
    public static final Uri mailboxes = Uri.parse("content://mail/mailboxs");
    public static final Uri parts = Uri.parse("content://mail/parts");
    public static final Uri PART_CONTENT_URI = parts;
    /** parts of one message: content://mail/partsMsgId/&lt;message id&gt; */
    public static final Uri partsMsgId = Uri.parse("content://mail/partsMsgId");
    public static final Uri pendingRequests = Uri.parse("content://mail/pending_requests");
    public static final Uri notification = Uri.parse("content://mail/notification");
    public static final Uri NOTIFICATION_URI = notification;
    public static final Uri providerSettings = Uri.parse("content://mail/providers");
    public static final Uri PROVIDERS_URI = providerSettings;
    public static final Uri tags = Uri.parse("content://mail/tags");
    public static final Uri messagesTagsRelation = Uri.parse("content://mail/messages_tags_relation");
    /** messages, without a change notification */
    public static final Uri noNotifyMessages = Uri.parse("content://mail/noNotifyMessages");
    public static final Uri easTracking = Uri.parse("content://mail/easTracking");
    /** the message list of one or more mailboxes; also notified when a list changes */
    public static final Uri messageIds = Uri.parse("content://mail/messageIds");
    public static final Uri MESSAGE_IDS_URI = messageIds;
    /** messages of every account */
    public static final Uri allMessagesWithAccount = Uri.parse("content://mail/allMessagesWithAccount");
    /** an update of messages after a server-side move (new _uid) */
    public static final Uri moveMailCmd = Uri.parse("content://mail/moveMailCmd");
    /** notified (never queried) when the account list changes */
    public static final Uri accountSwitcherChanged = Uri.parse("content://mail/accountSwitcherChanged");

    public static final Uri frequentAccount = Uri.parse("content://mail/frequent_account");
    public static final Uri frequentContact = Uri.parse("content://mail/frequent_contact");
    public static final Uri FREQUENT_CONTACT_URI = frequentContact;
    /**
     * Each frequent-contact operation is a separate path under frequent_contact, so these strings
     * must match the provider's paths exactly.
     */
    public static final Uri frequentContactQueryTop = Uri.parse("content://mail/frequent_contact/query_top");
    public static final Uri frequentContactQueryFilter = Uri.parse("content://mail/frequent_contact/query_filter");
    public static final Uri frequentContactInsert = Uri.parse("content://mail/frequent_contact/insert");
    public static final Uri frequentContactUpdateFrequencyPlus = Uri.parse("content://mail/frequent_contact/update_frequency_plus");
    public static final Uri frequentContactUpdateFrequencyMinus = Uri.parse("content://mail/frequent_contact/update_frequency_minus");
    public static final Uri frequentContactDelete = Uri.parse("content://mail/frequent_contact/delete");
    /** contacts' e-mail filter; the constraint is appended as a path segment */
    public static final Uri contactsFilterEmailAddress = ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI;

    /** Positions: MailProviderColumns' plain indexes. The preview column is the last one. */
    public static final String[] messageListColumns = {
        "_id", "_from", "_subject", "_internaldate", "_flags", "_read", "_downloadtotalsize",
        "_messagesize", "_incAttachment", "_mailAct", "_subjtype", "_importance", "_messageClassInt",
        "_account", "_mailboxId", "_group", "_preview"
    };

    /** Positions: MailProviderColumns' recipients* indexes. The preview column is the last one. */
    public static final String[] messageListWithRecipientsColumns = {
        "_id", "_subject", "_internaldate", "_flags", "_read", "_downloadtotalsize", "_messagesize",
        "_incAttachment", "_mailAct", "_subjtype", "_importance", "_messageClassInt", "_account",
        "_mailboxId", "_to", "_toString", "_cc", "_ccString", "_group", "_preview"
    };

    /**
     * Rows of a conversation list: _id is the conversation's (_groupPseudo), _messageId the
     * message's own. The preview column is the last one.
     */
    public static final String[] groupedMessageColumns = {
        "messages._groupPseudo AS _id", "messages._id AS _messageId", "_from", "_subject", "_internaldate", "_flags", "_read",
        "_messagesize", "_incAttachment", "_mailAct", "_subjtype", "_importance", "_messageClassInt",
        "_account", "_mailboxId", "_group", "_preview"
    };

    /**
     * Index 0 (_id, the _groupPseudo value) has no constant here. The extra _messageId column puts
     * sender through read one past their plain positions (sender 1 becomes 2, read 5 becomes 6).
     * _downloadtotalsize is absent, so from messageSize (7) on the indexes match the plain ones
     * again.
     */
    public static final int groupedMessageIdIndex = 1;
    public static final int groupedSenderIndex = 2;
    public static final int groupedSubjectIndex = 3;
    public static final int groupedInternalDateIndex = 4;
    public static final int groupedFlagsIndex = 5;
    public static final int groupedReadIndex = 6;
    public static final int groupedMessageSizeIndex = 7;
    public static final int groupedIncAttachmentIndex = 8;
    public static final int groupedMailActIndex = 9;
    public static final int groupedSubjTypeIndex = 10;
    public static final int groupedImportanceIndex = 11;
    public static final int groupedMessageClassIntIndex = 12;
    public static final int groupedAccountIndex = 13;
    public static final int groupedMailboxIdIndex = 14;
    public static final int groupedGroupIndex = 15;
    public static final int groupedPreviewIndex = 16;

    /**
     * This is groupedMessageColumns with _from replaced by the four recipient columns, which are
     * inserted after _mailboxId.
     */
    public static final String[] groupedRecipientsMessageColumns = {
        "messages._groupPseudo AS _id", "messages._id AS _messageId", "_subject", "_internaldate", "_flags", "_read", "_messagesize",
        "_incAttachment", "_mailAct", "_subjtype", "_importance", "_messageClassInt", "_account",
        "_mailboxId", "_to", "_toString", "_cc", "_ccString", "_group", "_preview"
    };

    /**
     * Index 0 is the _groupPseudo _id and has no constant. Subject through read sit one past their
     * recipients* positions because of _messageId (subject 1 becomes 2). Without
     * _downloadtotalsize, messageSize (6) onward matches the recipients* indexes.
     */
    public static final int groupedRecipientsMessageIdIndex = 1;
    public static final int groupedRecipientsSubjectIndex = 2;
    public static final int groupedRecipientsInternalDateIndex = 3;
    public static final int groupedRecipientsFlagsIndex = 4;
    public static final int groupedRecipientsReadIndex = 5;
    public static final int groupedRecipientsMessageSizeIndex = 6;
    public static final int groupedRecipientsIncAttachmentIndex = 7;
    public static final int groupedRecipientsMailActIndex = 8;
    public static final int groupedRecipientsSubjTypeIndex = 9;
    public static final int groupedRecipientsImportanceIndex = 10;
    public static final int groupedRecipientsMessageClassIntIndex = 11;
    public static final int groupedRecipientsAccountIndex = 12;
    public static final int groupedRecipientsMailboxIdIndex = 13;
    public static final int groupedRecipientsToIndex = 14;
    public static final int groupedRecipientsToStringIndex = 15;
    public static final int groupedRecipientsCcIndex = 16;
    public static final int groupedRecipientsCcStringIndex = 17;
    public static final int groupedRecipientsGroupIndex = 18;
    public static final int groupedRecipientsPreviewIndex = 19;

    /** Read by position in Attachment.fromCursor: id, MIME type, name, path, size, location, encoding, flags, storage type, account; then the mail. */
    public static final String[] attachmentFileColumns = {
        "_id", "_mimetype", "_filename", "_filepath", "_filesize", "_index", "_encode", "_flags",
        "_filereference", "_account", "_message"
    };

    /** The parts a compose screen reads by name (body text and attachments of a source message). */
    public static final String[] attachmentSummaryColumns = {
        "_id", "_mimetype", "_filename", "_filepath", "_text", "_uuid", "_contenttype", "_cid",
        "_index", "_encode", "_flags", "_filereference", "_filesize", "_account"
    };

    /**
     * These nested classes only namespace folderColumns and have no members of their own.
     */
    public static final class MailboxContracts {
        public static final class FolderContracts {
            public static final class FolderColumns {
                /** The folder screen (TestFolderManagerActivity) reads 0, 1, 3, 4, 14 and 15 by index. */
                public static final String[] folderColumns = {
                    "_id", "_undecodename", "_decodename", "_shortname", "_serverfolder", "_account",
                    "_parentid", "_type", "_enablesync", "_haschild", "_serverid", "_movegroup", "_showsender",
                    "_existsize", "_defaultfolder", "_noselect"
                };
            }
        }
    }

    private MailProviderContract() {
    }
}
