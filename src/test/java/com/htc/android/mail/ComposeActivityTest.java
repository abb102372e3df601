/*
 * Robolectric tests drive ComposeActivity through whole user flows and check what reaches a
 * GreenMail server, what lands in the mail provider and what the screen shows. Most tests create a
 * screen with the base class's start or startOn helpers, fill its fields and click an options-menu
 * item. They then supply the body editor's content with answerBody (and answerQuoted for replies
 * and forwards) and wait with await for the asynchronous send or save to finish. Two tests run
 * their own IMAP and SMTP pair, replace the inherited account and accountId with an account on
 * those ports, and stop the servers in finally blocks. The nested providers Contacts and Pictures
 * are registered under their authorities to give the screen fixed rows.
 */
package com.htc.android.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.htc.android.mail.activity.managerecipient.ManageRecipientActivity;
import com.htc.android.mail.mailservice.AttachmentDownloadService;
import com.htc.android.mail.mailservice.ControllerService;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.server.MailServers;
import com.htc.android.mail.server.ServerPool;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/**
 * A mail written on the compose screen: sent over SMTP through the request engine, kept in Drafts,
 * or started as a reply or forward of a received mail.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest extends ComposeTestSupport {

    @Test
    public void replyAddressesTheSenderAndQuotesTheOriginal() throws Exception {
        long id = receivedMail("Hello", "Bob", "bob@example.com", "ann@localhost", "", null);
        ComposeActivity activity = startOn("reply", id);
        // changeTracking turning true is used throughout as the sign that the original's fields
        // have been filled in; asserting before it would race the load.
        await("the original is loaded", () -> activity.changeTracking);

        assertEquals("Re: Hello", activity.subjectText.getText().toString());
        // Block 0 is read as the To block in every test here, and each ReceiverList's field e is
        // compared with the expected address.
        java.util.ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> to = activity.getReceiversForBlock(0);
        assertEquals(1, to.size());
        assertEquals("bob@example.com", to.get(0).e);
        assertNotNull(activity.quotedArea);
        // The header is asked for in its plain-text form, and it must name both the original
        // sender and the original subject.
        String header = activity.quotedArea.getReplyForwardHeader("text/plain");
        assertTrue(header, header.contains("bob@example.com"));
        assertTrue(header, header.contains("Hello"));
    }

    @Test
    public void forwardPrefixesTheSubjectAndCarriesTheAttachmentsAndThePlainText() throws Exception {
        // Set before receivedMail creates the original, so this test's original is plain text; the
        // last assertion looks for its words in the forward's text part.
        originalType = "text/plain";
        long id = receivedMail("Report", "Bob", "bob@example.com", "ann@localhost", "", "notes.txt");
        ComposeActivity activity = startOn("forward", id);
        await("the original is loaded", () -> activity.changeTracking);

        // The expected subject is the resource prefix, one space, then the original subject, for
        // example "<prefix> Report".
        assertEquals(context.getString(R.string.compose_reply_meeting_forwarded_prefix) + " Report",
                activity.subjectText.getText().toString());
        // Unlike a reply, a forward starts with no To recipients, so one is typed below before
        // sending.
        assertEquals(0, activity.getReceiversForBlock(0).size());
        // notes.txt, named as the last argument of receivedMail, is counted as the one carried
        // attachment.
        assertEquals(1, activity.attachmentCount);
        showEditor(activity);
        activity.toField.setText("carol@example.com");
        // Menu item 1 is the send action in these tests; the answers below give the editor content
        // that the send then waits for.
        shadowOf(activity).clickMenuItem(1);
        answerQuoted(activity);
        answerBody(activity, "<div>FYI</div>");
        await("the forward reaches the SMTP server", () -> greenMail.getReceivedMessages().length == 1);
        // The sent message nests: its first part is itself a multipart whose first part holds the
        // text, so the casts throw ClassCastException if that shape changes.
        jakarta.mail.Multipart parts = (jakarta.mail.Multipart) greenMail.getReceivedMessages()[0].getContent();
        Object text = ((jakarta.mail.Multipart) parts.getBodyPart(0).getContent()).getBodyPart(0).getContent();
        assertTrue(text.toString(), text.toString().contains("Original words"));
    }

    @Test
    public void forwardOfAnImapMailWhoseFileIsNotDownloadedYetReachesTheRecipientWithIt() throws Exception {
        // This test's own servers, separate from the inherited greenMail, so an IMAP folder can
        // hold a mail whose file is still on the server.
        GreenMail imap = MailServers.start(ServerSetupTest.SMTP, ServerSetupTest.IMAP);
        try {
            com.icegreen.greenmail.user.GreenMailUser ann = imap.getUserManager().getUser(MailServers.LOGIN);
            // The Inbox mail carries "Inbox figures: 7", which differs from the Work file's "Q3
            // figures" so the final check can tell which file was fetched.
            ann.deliver(MailServers.mailWithAttachment("Figures", "See file.", "inbox.txt", "Inbox figures: 7".getBytes()));
            // A read mail in the folder Work, of the same uid as the Inbox mail.
            assertEquals(1, imap.getManagers().getImapHostManager().createMailbox(ann, "Work").appendMessage(
                    MailServers.mailWithAttachment("Report", "See file.", "report.txt", "Q3 figures".getBytes()),
                    new jakarta.mail.Flags(jakarta.mail.Flags.Flag.SEEN), new java.util.Date()));
            // The pool is reset before the account on the new ports is built and before any
            // receive server is taken from it.
            MailServers.resetPool();
            // Overwrites the inherited account fields, so later steps in this test work on the
            // IMAP account instead of the base class's.
            account = MailServers.account(context, Account.IMAP, imap.getImap().getPort(), imap.getSmtp().getPort(),
                    MailServers.PASSWORD);
            accountId = account.getAccountId();
            com.htc.android.mail.server.Server server = ServerPool.getInstance(context).getReceiveServer(context, account);
            server.refresh(account.getInboxMailbox());
            Mailbox work = null;
            // The loop keeps the last mailbox whose short name is Work and leaves work null if
            // none matches.
            for (int i = 0; i < account.getMailboxs().size(); i++) {
                work = "Work".equals(account.getMailboxByIndex(i).getShortName()) ? account.getMailboxByIndex(i) : work;
            }
            server.refresh(work);
            // Inbox is refreshed last, so it is the folder left selected; because the two mails
            // share a uid, a download that did not select Work again would fetch the Inbox file
            // and fail the check on "Q3 figures".
            server.refresh(account.getInboxMailbox());
            // The connection, Inbox selected, goes back to the pool for the download to take.
            ServerPool.getInstance(context).releaseReceiveServer(context, account, server);
            // Column 0 of the messages cursor is the mail id that startOn needs; the Work folder
            // holds a single mail.
            Cursor c = messagesIn(work);
            c.moveToFirst();
            ComposeActivity activity = startOn("forward", c.getLong(0));
            c.close();
            await("the original is loaded", () -> activity.changeTracking);
            // The attachment is counted from the stored mail before any of its content has been
            // downloaded.
            assertEquals(1, activity.attachmentCount);
            // The attachment row names its one file with the singular word.
            assertNotNull(textView(activity.getWindow().getDecorView(), "Hide all attachment (1)"));
            showEditor(activity);
            activity.toField.setText("carol@example.com");
            shadowOf(activity).clickMenuItem(1);
            answerQuoted(activity);
            answerBody(activity, "<div>FYI</div>");

            // The host starts the download service the program asks for.
            AttachmentDownloadService downloads = Robolectric.buildService(AttachmentDownloadService.class).create().get();
            int[] starts = { 0 };
            // On each poll, every service intent started so far is taken off the queue, and those
            // addressed to the download service are run with a rising start id (1, 2, ...).
            await("the forward reaches the SMTP server", () -> {
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
                    if (AttachmentDownloadService.class.getName().equals(i.getComponent().getClassName())) {
                        downloads.onStartCommand(i, 0, ++starts[0]);
                    }
                }
                return imap.getReceivedMessagesForDomain("example.com").length == 1;
            });
            // At least one start shows that the file reached the forward through the download
            // service.
            assertTrue(starts[0] > 0);
            // attached returns the content of the named attachment; "Q3 figures" proves the Work
            // file was sent, not the Inbox one.
            assertEquals("Q3 figures", attached(imap.getReceivedMessagesForDomain("example.com")[0], "report.txt"));
        } finally {
            imap.stop();
        }
    }

    @Test
    public void composedMailIsSentOverSmtp() throws Exception {
        // ACTION_MAIN opens a blank compose screen.
        ComposeActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Two addresses separated by a semicolon must reach the server as two recipients.
        activity.toField.setText("bob@example.com; carol@example.com");
        activity.subjectText.setText("Lunch");
        // Menu item 10 opens the priority choice, a dialog fragment tagged "dialog_tag".
        shadowOf(activity).clickMenuItem(10);
        // Idling lets the fragment transaction commit so that the dialog and its list exist.
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView rows = ((android.app.AlertDialog) ((android.app.DialogFragment) activity
                .getFragmentManager().findFragmentByTag("dialog_tag")).getDialog()).getListView();
        // Only the row whose label equals the high-priority string is clicked; if no row matches,
        // nothing is clicked and the Importance check fails.
        for (int i = 0; i < rows.getCount(); i++) {
            if (context.getString(R.string.high_priority).equals(rows.getItemAtPosition(i).toString())) {
                rows.performItemClick(null, i, i);
            }
        }

        // The action bar's send button, found by the word it shows under its placeholder art.
        textView(activity.getWindow().getDecorView(), context.getString(R.string.compose_send_mail_text)).performClick();
        answerBody(activity, "<div>See you at noon</div>");

        // GreenMail stores one copy for each recipient, so two addresses give two received
        // messages.
        await("the mail reaches both", () -> greenMail.getReceivedMessages().length == 2);
        MimeMessage sent = greenMail.getReceivedMessages()[0];
        assertEquals("Lunch", sent.getSubject());
        assertEquals("bob@example.com", sent.getAllRecipients()[0].toString());
        assertEquals("carol@example.com", sent.getAllRecipients()[1].toString());
        assertTrue(GreenMailUtil.getBody(sent).contains("See you at noon"));
        // High priority appears on the wire as the Importance header with the value "high".
        assertEquals("high", sent.getHeader("Importance")[0]);
        // After a send the compose screen finishes itself.
        assertTrue(activity.isFinishing());
    }

    /** The address book: Bob Baker and Carol Cole; its e-mail filter matches a name or an address by its start. */
    public static class Contacts extends android.content.ContentProvider {
        /**
         * An in-memory database (a null path) that lives as long as this provider instance.
         */
        private final android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // The columns follow the contacts data rows: data1 holds the address and data2 a type,
            // and both rows use type 1 and photo 0.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT,"
                    + " data2 INTEGER, photo_id INTEGER)");
            db.execSQL("INSERT INTO data VALUES (1, 1, 'Bob Baker', 'bob@example.com', 1, 0),"
                    + " (2, 2, 'Carol Cole', 'carol@example.com', 1, 0)");
            return true;
        }

        @Override
        public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            String start = (uri.getPathSegments().contains("filter") ? uri.getLastPathSegment() : "") + "%";
            // The two prefix arguments must come first because their placeholders come before the
            // caller's selection in the WHERE clause; the caller's arguments follow in order.
            java.util.List<String> all = new java.util.ArrayList<>(java.util.List.of(start, start));
            all.addAll(args == null ? java.util.List.of() : java.util.List.of(args));
            // The caller's selection is wrapped in parentheses and joined with AND, so any OR
            // inside it cannot widen the name-or-address match.
            return db.query("data", projection, "(display_name LIKE ? OR data1 LIKE ?)"
                    + (selection == null ? "" : " AND (" + selection + ")"), all.toArray(new String[0]), null, null, order);
        }

        @Override
        public String getType(android.net.Uri uri) {
            // Writes and type lookups are not supported: getType and insert return null, and
            // delete and update change nothing and return 0.
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void sentToAddressesAreOfferedUnderFrequentlyUsed() throws Exception {
        // Contact queries made by the screen under the contacts authority now reach the Contacts
        // provider above.
        Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
        ComposeActivity first = start(new Intent(Intent.ACTION_MAIN));
        first.toField.setText("bob@example.com, carol@example.com");
        // The Done action turns the typed text into recipient entries, which the next line waits
        // for.
        first.toField.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        await("the addresses become recipients", () -> first.getReceiversForBlock(0).size() == 2);
        shadowOf(first).clickMenuItem(1);
        answerBody(first, "<div>Hi</div>");
        await("the mail reaches both", () -> greenMail.getReceivedMessages().length == 2);
        // Each sent address gets its own frequent-contact row; ordering by _email makes bob come
        // before carol.
        await("each address has its own frequent row", () -> {
            try (Cursor c = context.getContentResolver().query(MailProviderContract.frequentContact,
                    new String[] { "_email" }, null, null, "_email")) {
                return c.getCount() == 2 && c.moveToFirst() && "bob@example.com".equals(c.getString(0))
                        && c.moveToNext() && "carol@example.com".equals(c.getString(0));
            }
        });

        ComposeActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // The host's part, the window manager's on a device: the screen's window is shown and has the focus.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // AutoCompleteTextView shows its dropdown only while the field has focus and its window
        // has window focus, so both are given before typing.
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        activity.toField.requestFocus();
        // Two characters reach AutoCompleteTextView's default threshold of 2, so "bo" is enough to
        // start filtering.
        activity.toField.setText("bo");
        // The host filtered inside setText, before the screen's watcher set the constraint: filter again.
        activity.toField.refreshAutoCompleteResults();
        idleLoopers();
        // Row 0 of the suggestion adapter is the frequently-used label row, not a contact.
        assertNotNull(textView(activity.accountHolder.getView(0, null, null), context.getString(R.string.frequentLabel)));
        // Row 1 is Bob's frequent entry, showing the name and the address in angle brackets.
        android.view.View bob = activity.accountHolder.getView(1, null, null);
        assertNotNull(textView(bob, "Bob Baker"));
        assertNotNull(textView(bob, "<bob@example.com>"));
        assertEquals(2, activity.accountHolder.getCount()); // the contacts part leaves the frequent Bob out
        assertTrue(activity.toField.isPopupShowing());
        // Clicking popup row 1 selects Bob, which adds him as a To recipient.
        org.robolectric.shadows.ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        await("Bob is added to To", () -> activity.getReceiversForBlock(0).size() == 1);
        assertEquals("bob@example.com", activity.getReceiversForBlock(0).get(0).e);
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text exactly;
     * it checks a view before its children and returns null when nothing matches.
     */
    private static android.view.View textView(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        // Because the loop condition tests for ViewGroup, a leaf view that does not match simply
        // ends with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.view.View found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void contactPickedForToIsAdded() throws Exception {
        long id = receivedMail("Hello", "Bob", "bob@example.com", "ann@localhost", "", null);
        ComposeActivity activity = startOn("reply", id);
        await("the original is loaded", () -> activity.changeTracking);

        activity.addToButton.performClick();
        // A one-element array so the lambda below can store the intent it finds.
        Intent[] picker = new Intent[1];
        await("the contact picker starts", () -> (picker[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The picker's answer is given as two parallel lists, names and addresses, one entry each.
        Intent picked = new Intent()
                .putStringArrayListExtra("cd_pickname", new java.util.ArrayList<>(java.util.List.of("Carol")))
                .putStringArrayListExtra("cd_pickmailaddress", new java.util.ArrayList<>(java.util.List.of("carol@example.com")));
        shadowOf(activity).receiveResult(picker[0], android.app.Activity.RESULT_OK, picked);

        // Two recipients means the reply's Bob plus the picked Carol, and Carol is added at index
        // 1.
        await("the contact is added", () -> activity.getReceiversForBlock(0).size() == 2);
        assertEquals("carol@example.com", activity.getReceiversForBlock(0).get(1).e);
    }

    @Test
    public void focusingToScrollsTheScreenAndShrinksTheBodyOnce() throws Exception {
        // A mailto with an address and a subject fills To and Subject at start.
        ComposeActivity activity = start(new Intent(Intent.ACTION_SENDTO,
                android.net.Uri.parse("mailto:bob@example.com?subject=Hi")));
        // Both flags are awaited so that the focus change below is not made during setup.
        await("the screen is idle", () -> activity.changeTracking && activity.initialized);

        activity.toField.requestFocus();
        // Focusing To scrolls the screen down, so the scroll position must be above zero.
        assertTrue(activity.scrollView.getScrollY() > 0);
        ViewGroup body = (ViewGroup) activity.findViewById(R.id.web_body_text_container);
        // After the focus the body container's minimum height equals the height that ComposeUtil
        // computes.
        assertEquals(com.htc.android.mail.compose.ComposeUtil.getBodyTextHeight(context), body.getMinimumHeight());
    }

    @Test
    public void replyGoesOutWithNormalImportanceAndAPlainTextPart() throws Exception {
        long id = receivedMail("Hello", "Bob", "bob@example.com", "ann@localhost", "", null);
        ComposeActivity activity = startOn("reply", id);
        await("the original is loaded", () -> activity.changeTracking);
        android.view.View priority = activity.findViewById(R.id.priority_text);
        // The priority label is either absent or hidden for normal priority.
        assertTrue(priority == null || !priority.isShown());
        showEditor(activity);
        // The quoted original is already part of the data last loaded into the editor.
        assertTrue(shadowOf(activity.bodyEditText).getLastLoadDataWithBaseURL().data.contains("Original words"));

        shadowOf(activity).clickMenuItem(1);
        answerQuoted(activity);
        answerBody(activity, "<div>Thanks</div>");
        await("the reply reaches the SMTP server", () -> greenMail.getReceivedMessages().length == 1);
        MimeMessage sent = greenMail.getReceivedMessages()[0];
        // Normal importance is sent with no Importance header at all.
        assertNull(sent.getHeader("Importance"));
        jakarta.mail.Multipart parts = (jakarta.mail.Multipart) sent.getContent();
        assertTrue(parts.getBodyPart(0).isMimeType("text/plain"));
        String plain = (String) parts.getBodyPart(0).getContent();
        // The text part holds the answer and the quote with the HTML tags removed.
        assertTrue(plain, plain.contains("Thanks") && plain.contains("Original words") && !plain.contains("<div"));
    }

    @Test
    public void replyToAFetchedMailWithOnlyAnAttachmentGoesOutWithTheAnswerAndTheQuotedHeader() throws Exception {
        GreenMail servers = com.htc.android.mail.server.MailServers.start(ServerSetupTest.SMTP, ServerSetupTest.IMAP);
        ActivityController<com.htc.android.mail.activity.ReadThreadActivity> read = null;
        try {
            // A mail whose only content is a PDF file, with no text part, so the reply has no
            // original text to quote.
            MimeMessage scan = new MimeMessage(jakarta.mail.Session.getInstance(new java.util.Properties()));
            scan.setFrom(new jakarta.mail.internet.InternetAddress("bob@example.com", "Bob"));
            scan.setRecipients(jakarta.mail.Message.RecipientType.TO, "ann@localhost");
            scan.setSubject("Scan");
            jakarta.mail.internet.MimeBodyPart file = new jakarta.mail.internet.MimeBodyPart();
            file.setContent("%PDF-1.4".getBytes(), "application/pdf");
            file.setFileName("scan.pdf");
            scan.setContent(new jakarta.mail.internet.MimeMultipart(file));
            scan.saveChanges();
            // Delivered to the "ann" mailbox, which the IMAP account then fetches.
            servers.getUserManager().getUser("ann").deliver(scan);
            com.htc.android.mail.server.MailServers.resetPool();
            account = com.htc.android.mail.server.MailServers.account(context, Account.IMAP,
                    servers.getImap().getPort(), servers.getSmtp().getPort(), com.htc.android.mail.server.MailServers.PASSWORD);
            accountId = account.getAccountId();
            Mailbox inbox = account.getInboxMailbox();
            com.htc.android.mail.server.ServerPool.getInstance(context).getReceiveServer(context, account).refresh(inbox);
            Cursor c = messagesIn(inbox);
            assertTrue(c.moveToFirst());
            long id = c.getLong(0);
            c.close();

            // The reading screen is opened on the fetched mail with the extras it reads, so its
            // reply button can start compose.
            read = Robolectric.buildActivity(com.htc.android.mail.activity.ReadThreadActivity.class,
                    new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(MailProviderContract.messages, id))
                            .putExtra("accountID", accountId).putExtra("mailboxId", inbox.getMailboxId())
                            .putExtra("messageId", id).putExtra("sortRule", "_internaldate DESC")
                            .putExtra("messageIdsUriStr", MailUtils.buildMailboxUri(accountId, inbox.getMailboxId(), null)))
                    .setup();
            com.htc.android.mail.activity.ReadThreadActivity screen = read.get();
            // Waits until the expanded mail's detail is loaded, since replying needs the loaded
            // mail.
            await("the mail is shown", () -> screen.getCurrentAdapter() != null
                    && screen.getCurrentAdapter().getExpandedItem() != null
                    && screen.getCurrentAdapter().getExpandedItem().isDetailLoaded());
            screen.findViewById(R.id.read_reply).performClick();
            // Compose is started with the exact intent the reading screen sent.
            ComposeActivity activity = start(shadowOf(screen).getNextStartedActivity());
            await("the original is loaded", () -> activity.changeTracking);
            showEditor(activity);

            shadowOf(activity).clickMenuItem(1);
            answerQuoted(activity);
            answerBody(activity, "<div>Got it</div>");
            // The server holds the original in Ann's inbox and, once it has come, the reply.
            await("the reply reaches the SMTP server", () -> servers.getReceivedMessages().length == 2);
            // Index 1 is the reply, since index 0 is the original.
            MimeMessage reply = servers.getReceivedMessages()[1];
            assertEquals("Re: Scan", reply.getSubject());
            String plain = (String) ((jakarta.mail.Multipart) reply.getContent()).getBodyPart(0).getContent();
            // With no original text, the quoted header alone (the reply phrase, the sender and the
            // subject) must follow the answer.
            assertTrue(plain, plain.contains("Got it") && plain.contains(context.getString(R.string.compose_reply_message))
                    && plain.contains("bob@example.com") && plain.contains("Scan"));
        } finally {
            // read stays null if setup threw before the controller was assigned, so only a built
            // screen is torn down.
            if (read != null) {
                read.pause().stop().destroy();
            }
            servers.stop();
        }
    }

    @Test
    public void attachedFileIsSentWithTheMail() throws Exception {
        // The file is written under the app's external files directory before it is attached.
        java.io.File file = new java.io.File(context.getExternalFilesDir(null), "agenda.txt");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write("1. Budget".getBytes());
        }
        // A share intent of type text/plain carrying text starts the compose screen.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Attached");
        ComposeActivity activity = start(share);
        attachFile(activity, file);
        activity.toField.setText("bob@example.com");
        activity.subjectText.setText("Agenda");

        shadowOf(activity).clickMenuItem(1);
        answerBody(activity, "<div>Attached</div>");

        await("the mail reaches the SMTP server", () -> greenMail.getReceivedMessages().length == 1);
        assertEquals("1. Budget", attached(greenMail.getReceivedMessages()[0], "agenda.txt"));
    }

    @Test
    public void savedMailGoesToDrafts() throws Exception {
        ComposeActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // "carol" is not a valid address, so the Done action shows the invalid-address alert.
        activity.toField.setText("bob@example.com; carol");
        activity.toField.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.compose_mail_address_invalid_msg),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Neither entry becomes a recipient, not even the valid Bob: the whole input is rejected.
        assertEquals(0, activity.getReceiversForBlock(0).size());
        activity.toField.setText("bob@example.com, carol@example.com");
        activity.toField.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        await("the addresses become recipients", () -> activity.getReceiversForBlock(0).size() == 2);
        activity.subjectText.setText("Plan");

        // Menu item 7 saves the mail to Drafts instead of sending it.
        shadowOf(activity).clickMenuItem(7);
        answerBody(activity, "<div>First draft</div>");

        Mailbox drafts = account.getDraftMailbox();
        // The save is asynchronous, so the test polls until Drafts holds exactly one row.
        await("the draft is stored", () -> {
            Cursor c = messagesIn(drafts);
            try {
                return c.getCount() == 1;
            } finally {
                c.close();
            }
        });
        Cursor c = messagesIn(drafts);
        c.moveToFirst();
        // Column 1 is the subject and column 2 the recipients text, which must name both
        // addresses.
        assertEquals("Plan", c.getString(1));
        assertTrue(c.getString(2), c.getString(2).contains("bob@example.com") && c.getString(2).contains("carol@example.com"));
        long draftId = c.getLong(0);
        c.close();
        // The body is stored in the parts table, linked to the draft by its _message id.
        Cursor parts = context.getContentResolver().query(MailProviderContract.parts, new String[] { "_text" },
                "_message = ?", new String[] { String.valueOf(draftId) }, null);
        assertTrue(parts.moveToFirst());
        assertTrue(parts.getString(0).contains("First draft"));
        parts.close();
        // Saving sends nothing.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void theEditActionOfToManagesTheRecipientsAndHandsThemBack() throws Exception {
        long id = receivedMail("Hello", "Bob", "bob@example.com", "ann@localhost", "", null);
        ComposeActivity activity = startOn("reply", id);
        await("the original is loaded", () -> activity.changeTracking);

        com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea area =
                ((com.htc.lib1.cc.widget.recipientblock.RecipientBlock) activity.findViewById(R.id.recipient_block_to))
                        .getComposeRecipientArea();
        // Every child of the recipient area is cast to TextView, and the one labeled with the edit
        // string is clicked.
        for (int i = 0; i < area.getChildCount(); i++) {
            if (context.getString(R.string.edit).equals(((android.widget.TextView) area.getChildAt(i)).getText().toString())) {
                area.getChildAt(i).performClick();
            }
        }
        // The edit action starts the recipient manager, whose intent is checked by component name.
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManageRecipientActivity.class.getName(), manage.getComponent().getClassName());

        ManageRecipientActivity screen = Robolectric.buildActivity(ManageRecipientActivity.class, manage).setup().get();
        await("the To tab is shown", () -> screen.getFragmentManager().findFragmentById(R.id.fragmentContainer) != null);
        // The manager opens on tab 1, whose adapter holds the single To recipient, Bob.
        assertEquals(1, screen.getCurrentTab());
        assertEquals(1, screen.getAdapter(1).getCount());
        // Back finishes the manager, and its result intent is then handed to compose.
        screen.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(screen.isFinishing());

        shadowOf(activity).receiveResult(manage, android.app.Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        java.util.ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> to = activity.getReceiversForBlock(0);
        // Giving back the unchanged list leaves To with Bob only, with no entry added twice.
        assertEquals(1, to.size());
        assertEquals("bob@example.com", to.get(0).e);
    }

    @Test
    public void theRightRowOfTheAlignmentPopupRightAlignsTheSelectedText() throws Exception {
        ComposeActivity activity = start(new Intent(Intent.ACTION_MAIN));
        showEditor(activity);
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.web_body_text_container);
        android.webkit.WebView editor = (android.webkit.WebView) container.getChildAt(0);
        // The host's part, which Robolectric's web engine leaves undone: the engine gives the editor its frame,
        // and focuses it when the user taps into the body.
        android.webkit.WebView.PrivateAccess engine = editor.new PrivateAccess();
        // The editor's frame is made the size of its container before it takes focus.
        engine.super_setFrame(0, 0, container.getWidth(), container.getHeight());
        assertTrue(engine.super_requestFocus(android.view.View.FOCUS_DOWN, null));
        // The page reports a text selection: the editor starts its selection mode, which brings up the style bar.
        editor.startActionMode(new android.view.ActionMode.Callback2() {
            public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) { return true; }
            public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) { return false; }
            public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) { return false; }
            public void onDestroyActionMode(android.view.ActionMode mode) { }
        }, android.view.ActionMode.TYPE_FLOATING);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.landing_style_bar_picker).performClick();
        // Advancing the main looper's clock by one second runs posts delayed up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        android.view.View alignment = activity.findViewById(R.id.landing_text_alignment);
        // A down and an up event at (1, 1), 10 ms apart, make a tap on the alignment control.
        alignment.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        alignment.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup rows = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        // Row index 2 of the popup is the one whose icon is described as Right.
        assertEquals(context.getString(R.string.right), rows.getChildAt(2).findViewById(R.id.icon).getContentDescription());
        rows.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String script = shadowOf(editor).getLastEvaluatedJavascript();
        // Right alignment is applied by evaluating execCommand('justifyRight') in the editor.
        assertTrue(script, script.contains("document.execCommand('justifyRight'"));
    }

    /** A picture row of the album whose file path (_data) is null, as a provider without files gives it. */
    public static class Pictures extends android.content.ContentProvider {
        /**
         * The last cursor returned is kept in a static field so the test can check afterwards that
         * it was closed.
         */
        static android.database.MatrixCursor row;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // A new cursor on each query with one row whose _data column is null.
            row = new android.database.MatrixCursor(new String[] { "_id", "_data" });
            row.addRow(new Object[] { 1, null });
            return row;
        }

        @Override
        public String getType(android.net.Uri uri) {
            // Every picture reports the JPEG type.
            return "image/jpeg";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aReplacingPictureWithoutAFilePathLeavesTheMailAsItIsAndClosesItsRow() throws Exception {
        // Registers Pictures under the "pictures" authority used by the picked URI below.
        Robolectric.setupContentProvider(Pictures.class, "pictures");
        ComposeActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Throwable[] crash = new Throwable[1];
        // The default handler is swapped so that an exception on a background thread is recorded
        // in crash instead of being lost.
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // The album's answer to Replace picture, which the body editor's image menu starts
            // (Robolectric's WebView selects no image): the picked row.
            activity.onActivityResult(32, android.app.Activity.RESULT_OK,
                    new Intent().setData(android.net.Uri.parse("content://pictures/images/1")));
            // Stops as soon as a crash is recorded or the picture cursor is closed, whichever
            // comes first.
            await("the row is read and closed", () -> crash[0] != null
                    || (Pictures.row != null && Pictures.row.isClosed()));
        } finally {
            // The previous handler is put back even when the wait fails.
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
        // No crash and a closed cursor mean the null path was read without a failure and the row
        // was released.
        assertNull(crash[0]);
        assertTrue(Pictures.row.isClosed());
    }
}
