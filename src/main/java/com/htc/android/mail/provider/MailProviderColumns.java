/*
 * Two separate index sets for reading message-list cursors by position. A cursor built from one
 * projection must be read only with its matching set, because the same column name sits at
 * different positions in each.
 */
package com.htc.android.mail.provider;

/**
 * Column positions in the message-list projections of MailProviderContract:
 * the plain ones in messageListColumns, the recipients* ones in messageListWithRecipientsColumns.
 */
public interface MailProviderColumns {

    int idIndex = 0;
    int senderIndex = 1;
    int subjectIndex = 2;
    int internalDateIndex = 3;
    int flagsIndex = 4;
    int readIndex = 5;
    int downloadTotalSizeIndex = 6;
    int messageSizeIndex = 7;
    int incAttachmentIndex = 8;
    int mailActIndex = 9;
    int subjTypeIndex = 10;
    int importanceIndex = 11;
    int messageClassIntIndex = 12;
    int accountIndex = 13;
    int mailboxIdIndex = 14;
    int groupIndex = 15;
    int previewIndex = 16;

    /**
     * This set has no sender column, so each shared column up to the mailbox id sits one lower
     * than in the plain set (subject is 2 there, 1 here). The four recipient columns come before
     * _group and _preview.
     */
    int recipientsIdIndex = 0;
    int recipientsSubjectIndex = 1;
    int recipientsInternalDateIndex = 2;
    int recipientsFlagsIndex = 3;
    int recipientsReadIndex = 4;
    int recipientsDownloadTotalSizeIndex = 5;
    int recipientsMessageSizeIndex = 6;
    int recipientsIncAttachmentIndex = 7;
    int recipientsMailActIndex = 8;
    int recipientsSubjTypeIndex = 9;
    int recipientsImportanceIndex = 10;
    int recipientsMessageClassIntIndex = 11;
    int recipientsAccountIndex = 12;
    int recipientsMailboxIdIndex = 13;
    int recipientsToIndex = 14;
    int recipientsToStringIndex = 15;
    int recipientsCcIndex = 16;
    int recipientsCcStringIndex = 17;
    int recipientsGroupIndex = 18;
    int recipientsPreviewIndex = 19;
}
