/*
 * Drives ComposeActivity through the fixture in ComposeTestSupport. Reply tests insert a received
 * mail and start the screen on it with a command; the limit tests push the screen past a limit and
 * read which dialog fragment it shows. The size test also checks that neither the SMTP server nor
 * the outbox got a mail.
 */
package com.htc.android.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;

import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The rules the compose screen rests on: who a reply goes to, how subjects are prefixed, and the
 * limits on attachments and mail size.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeRulesTest extends ComposeTestSupport {

    /**
     * Lower-cases each receiver's address so comparisons ignore case; a null list gives an empty
     * one.
     */
    private static ArrayList<String> addresses(ArrayList<ReceiverList> receivers) {
        ArrayList<String> list = new ArrayList<String>();
        if (receivers != null) {
            for (ReceiverList r : receivers) {
                list.add(r.e.toLowerCase());
            }
        }
        return list;
    }

    /**
     * Reads the dialogId argument of the fragment tagged "dialog_tag", or -1 when no dialog is
     * showing.
     */
    private int shownDialog(ComposeActivity activity) {
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialog_tag");
        return dialog == null ? -1 : dialog.getArguments().getInt("dialogId");
    }

    @Test
    public void replyAllLeavesOutTheAccountAndRepeats() throws Exception {
        // The To line repeats the account's own address and the Cc line repeats a To address in
        // upper case, so reply-all must drop the first and fold the second, leaving the sender and
        // one other in To.
        long id = receivedMail("Plans", "Bob", "bob@example.com", "ann@localhost, Dave <dave@example.com>",
                "DAVE@example.com, eve@example.com", null);
        ComposeActivity activity = startOn("replyall", id);
        // changeTracking turning true is taken as the sign that the original mail has been read
        // into the screen.
        await("the original is loaded", () -> activity.changeTracking);

        ArrayList<String> to = addresses(activity.getReceiversForBlock(0));
        assertEquals(2, to.size());
        assertTrue(to.contains("bob@example.com"));
        assertTrue(to.contains("dave@example.com"));
        ArrayList<String> cc = addresses(activity.getReceiversForBlock(1));
        assertTrue(cc.contains("eve@example.com"));
        assertFalse(cc.contains("ann@localhost"));
        assertEquals("Re: Plans", activity.subjectText.getText().toString());
    }

    @Test
    public void replyKeepsAPrefixTheSubjectAlreadyHas() throws Exception {
        long id = receivedMail("RE: Budget", "Bob", "bob@example.com", "ann@localhost", "", null);
        ComposeActivity activity = startOn("reply", id);
        await("the original is loaded", () -> activity.changeTracking);

        // A subject already starting with RE: comes back unchanged, with no second prefix, whereas
        // a plain subject gets "Re: " added.
        assertEquals("RE: Budget", activity.subjectText.getText().toString());
    }

    @Test
    public void aHundredAttachmentsIsTheMost() throws Exception {
        ComposeActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Sets the count straight to the limit instead of attaching a hundred files.
        activity.attachmentCount = 100;

        activity.handleAttachmentAction();
        // The dialog is shown as a fragment, which appears only after the main looper runs.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1057, shownDialog(activity));
    }

    @Test
    public void aMailOverTheServersSizeLimitIsNotSent() throws Exception {
        // A limit of "1" for the loopback host against a 1,536,000-byte file, so the mail is over
        // the limit.
        SharedPreferencesUtil.setSmtpSizeLimit(context, "127.0.0.1", "1");
        java.io.File big = new java.io.File(context.getExternalFilesDir(null), "big.bin");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(big)) {
            out.write(new byte[1500 * 1024]);
        }
        ComposeActivity activity = start(new Intent(Intent.ACTION_MAIN));
        activity.doAddMultipleAttachments(new Intent(), new android.net.Uri[] { android.net.Uri.fromFile(big) }, true, 753);
        await("the file is attached", () -> activity.attachmentCount == 1);
        activity.toField.setText("bob@example.com");
        activity.subjectText.setText("Big file");

        // The menu item clicked here starts the send, which first asks the body editor for its
        // HTML; answerBody supplies it.
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(1);
        answerBody(activity, "<div>Attached</div>");

        await("the size dialog shows", () -> shownDialog(activity) == 1028);
        // The size dialog alone is not enough: the test also checks that GreenMail received
        // nothing and that no message row sits in the outbox.
        assertEquals(0, greenMail.getReceivedMessages().length);
        android.database.Cursor c = context.getContentResolver().query(MailProviderContract.messages,
                new String[] { "_id" }, "_mailboxId = ?",
                new String[] { String.valueOf(account.getOutboxMailbox().getMailboxId()) }, null);
        assertNotNull(c);
        assertEquals(0, c.getCount());
        c.close();
    }
}
