package com.htc.android.mail;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;

/** Helpers of the older mail code (the IMAP server and the first setup and list screens). */
public class MailCommon {

    private final Context context;

    /** The attachment whose download button was pressed last. */
    public AttachInfo mCurAttach;

    /** An attachment shown with its download button. */
    public static class AttachInfo {
        public Attachment attachment;
        public View BtnView;
    }

    public MailCommon(Context context) {
        // The application context is kept rather than the caller's, so this helper does not hold
        // an activity alive.
        this.context = context.getApplicationContext();
    }

    /** Downloads the current attachment in the background; its button is off meanwhile. */
    public void downloadAttachment(View button) {
        // Without a pressed attachment nothing happens, and the button stays enabled.
        if (mCurAttach == null || mCurAttach.attachment == null) return;
        if (button != null) button.setEnabled(false);
        Attachment a = mCurAttach.attachment;
        // messageId is parsed here, so a non-numeric id throws NumberFormatException before any
        // request is sent. Only the part of this one attachment is asked for.
        RequestController.getInstance(context).downloadAttachments(a.accountId, Long.parseLong(a.messageId),
                new long[] { a.partId });
    }

    /** Whether times are shown in 24 hour format (set by loadMailCommonSettings). */
    public static boolean TimeFormat24 = false;

    /** The message list of a mailbox in the provider. */
    public static Uri getSummariesWithMailboxUri(Mailbox mailbox) {
        return Uri.parse("content://mail/summaries/mailbox/" + mailbox.getMailboxId());
    }

    /** A charset or file name without the characters file systems and headers refuse. */
    public static String eraseInvalidChar(String text) {
        if (text == null) return null;
        // Removes backslash, slash, colon, * ? " < > | and the control characters U+0000 to
        // U+001F, then trims: "a/b:c.txt " gives "abc.txt". Null gives null.
        return text.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "").trim();
    }

    /** The Importance header as the _importance value: 0 low, 1 normal, 2 high. */
    public static int getImportanceValue(String header) {
        return MailUtils.parseImportance(header);
    }

    /** Folders left out of conversations: the account's trash, drafts and outbox. */
    public static int[] getExcludeFolders(Account account) {
        // A null account gives an empty array, never null.
        if (account == null) return new int[0];
        Mailbox[] boxes = { account.getTrashMailbox(), account.getDraftsMailbox(), account.getOutboxMailbox() };
        int n = 0;
        int[] ids = new int[boxes.length];
        for (Mailbox m : boxes) {
            // Folders the account lacks are skipped and copyOf trims the array: with no outbox the
            // result holds two ids.
            if (m != null) ids[n++] = (int) m.getMailboxId();
        }
        return java.util.Arrays.copyOf(ids, n);
    }

    /** The settings every new account starts with, and the time format of the device. */
    public static void loadMailCommonSettings(ContentValues values, Context context) {
        MailUtils.applyDefaultValues(values, context);
        // TimeFormat24 is static, so the last call sets it for every screen.
        TimeFormat24 = DateFormat.is24HourFormat(context);
    }
}
