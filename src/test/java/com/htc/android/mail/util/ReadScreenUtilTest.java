/*
 * Registers MailProvider, inserts messages and their parts through the content resolver, and
 * checks what MessageData reads back. The checks cover the body it picks, how that body is escaped
 * and shortened and which attachment tags it counts. They also cover how inline images are linked,
 * the loading placeholder, threads and header fields. The id list the read screen pages through is
 * checked last. Each test writes its own rows with mail() and part() and then loads them with
 * loadDetail or loadThread.
 */
package com.htc.android.mail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.htc.android.mail.MailMessage;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.ReadScreenUtil.MessageData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The rules the read screen rests on: what of a mail it reads and how it shows it, and the list it
 * pages through.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadScreenUtilTest {

    private Context context;

    @Before
    public void setUp() {
        // The provider must be set up under "mail" before any insert, so that the resolver calls
        // in mail() and part() reach MailProvider.
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Every message gets the same sender and the same two recipients. The subject and the thread
     * group both take the one given string. Values in extra are added last with putAll, so they
     * override these defaults. The id is parsed from the uri the insert returns.
     */
    private long mail(long account, long mailbox, String group, long date, ContentValues extra) {
        ContentValues v = new ContentValues();
        v.put("_account", account);
        v.put("_mailboxId", mailbox);
        v.put("_subject", group);
        v.put("_from", "Bob");
        v.put("_fromEmail", "bob@example.com");
        v.put("_to", "Ann <ann@example.com>, carl@example.com");
        v.put("_internaldate", date);
        v.put("_group", group);
        if (extra != null) {
            v.putAll(extra);
        }
        return ContentUris.parseId(context.getContentResolver().insert(MailProviderContract.messages, v));
    }

    /**
     * Adds one part row linked to its message by id. In these tests _contenttype 0 marks body
     * text, 1 a listed attachment and 2 an image the HTML links to by cid.
     */
    private void part(long message, String mime, String name, String path, int type, String text, String cid) {
        ContentValues v = new ContentValues();
        v.put("_message", message);
        v.put("_mimetype", mime);
        v.put("_filename", name);
        v.put("_filepath", path);
        v.put("_contenttype", type);
        v.put("_text", text);
        v.put("_cid", cid);
        context.getContentResolver().insert(MailProviderContract.parts, v);
    }

    /**
     * Only messageId is set before loadDetail, so every other field the tests check comes from the
     * provider's rows.
     */
    private MessageData detail(long id) {
        MessageData d = new MessageData();
        d.messageId = id;
        d.loadDetail(context);
        return d;
    }

    @Test
    public void theHtmlBodyIsShownRatherThanThePlainOneAndAttachmentsAreCounted() {
        long id = mail(1, 1, "a", 1, null);
        part(id, "text/plain", "", null, 0, "plain text", null);
        part(id, "text/html", "", null, 0, "<body bgcolor=\"#eeeeee\"><b>rich</b></body>", null);
        part(id, "application/pdf", "a.pdf", "/sdcard/a.pdf", 1, null, null);
        part(id, "image/png", "b.png", null, 1, null, null);

        MessageData d = detail(id);

        assertTrue(d.isDetailLoaded());
        // bodyText holds the MIME type of the chosen part, here the HTML one over the plain one.
        // The text itself comes from getBodyPlainText.
        assertEquals("text/html", d.bodyText);
        assertTrue(d.getBodyPlainText().contains("<b>rich</b>"));
        // Only the two type-1 parts count as tags, and their file names are joined with ", " in
        // the order they were inserted.
        assertEquals(2, d.tagCount);
        assertEquals("a.pdf, b.png", d.tagsText);
        assertTrue(d.hasDetailStatus());
        assertFalse(d.isRecipientNoticeNeeded());
        // The body tag's bgcolor="#eeeeee" ends up as the CSS "background-color:#eeeeee;".
        assertEquals("background-color:#eeeeee;", d.bodyTextCache);
    }

    @Test
    public void aPlainBodyIsEscapedAndItsQuoteHiddenUntilAskedFor() {
        long id = mail(1, 1, "a", 1, null);
        // The line of dashes around "Original Message" separates the reply from the quoted text.
        part(id, "text/plain", "", null, 0, "Yes <ok>\n-----Original Message-----\nold text", null);

        MessageData d = detail(id);

        // "<" and ">" become entities and the newline becomes <br>. The short body stops right
        // before the quote line, so "old text" is not in it.
        assertTrue(d.getBodyPlainText().startsWith("Yes &lt;ok&gt;<br>"));
        assertTrue(d.hasShortBodyTextSet());
        assertTrue(d.hasShortText);
        assertEquals("Yes &lt;ok&gt;<br>", d.getShortBodyText());
        assertFalse(d.showAllContent);
        // canShowBody reports through showAll[0], so the one-element array serves as an out
        // parameter. While showAllContent is false it returns true and sets the flag. Once
        // showAllContent is true it returns false.
        boolean[] showAll = new boolean[1];
        assertTrue(d.canShowBody(false, true, showAll));
        assertTrue(showAll[0]);
        d.showAllContent = true;
        assertFalse(d.canShowBody(false, true, showAll));
    }

    @Test
    public void aMailWithoutBodyPartsHasNoBodyAndAllFilesStoredMeansLoaded() {
        long id = mail(1, 1, "a", 1, null);
        part(id, "application/pdf", "a.pdf", "/sdcard/a.pdf", 1, null, null);

        MessageData d = detail(id);

        // With no body part, both bodyText and the plain text are empty strings. In that case the
        // recipient notice is needed, unlike the HTML case above.
        assertEquals("", d.bodyText);
        assertEquals("", d.getBodyPlainText());
        assertTrue(d.isRecipientNoticeNeeded());
        StringBuilder sb = new StringBuilder();
        // The returned string is empty, yet the builder still gets a blankDiv block.
        assertEquals("", d.buildMessageContent(context, true, sb, 1f, false, "Loading"));
        assertTrue(sb.toString().contains("blankDiv"));
    }

    @Test
    public void storedInlineImagesArePointedAtAndMissingOnesWaitForTheNetwork() {
        long id = mail(1, 1, "a", 1, null);
        part(id, "text/html", "", null, 0, "<img src=\"cid:logo\"><img src=\"cid:photo\">", null);
        part(id, "image/png", "logo.png", "/data/logo.png", 2, null, "<logo>");
        part(id, "image/png", "photo.png", null, 2, null, "<photo>");

        MessageData d = detail(id);

        assertTrue(d.getBodyPlainText().contains("src=\"file:///data/logo.png\""));
        assertTrue(d.getBodyPlainText().contains("cid:photo"));
        assertFalse(d.hasInlineImages());
        assertTrue(d.hasRelatedAttachments);
        assertTrue(d.shouldBlockNetwork(null));
        assertEquals("logo.png", d.pairMap.get("file:///data/logo.png").first);
    }

    @Test
    public void withoutTheTextTheContentBlockShowsLoadingUnlessTheRemainingButtonDoes() {
        // This MessageData has no detail loaded, so there is no body text to show.
        MessageData d = new MessageData();
        StringBuilder sb = new StringBuilder();
        d.buildMessageContent(context, true, sb, 1f, false, "Loading mails");
        assertTrue(sb.toString().contains("loadingText"));
        assertTrue(sb.toString().contains("Loading mails"));
        sb.setLength(0);
        // When the fifth argument is true, the loadingText block is left out.
        d.buildMessageContent(context, true, sb, 1f, true, "Loading mails");
        assertFalse(sb.toString().contains("loadingText"));
    }

    @Test
    public void aThreadIsItsConversationInItsFolderNewestFirstOnlyWhenThreaded() {
        // Of these five mails, only the first two share account 7, mailbox 3 and group "plans".
        // The others differ in group, mailbox or account in turn.
        long older = mail(7, 3, "plans", 1000, null);
        long newer = mail(7, 3, "plans", 2000, null);
        mail(7, 3, "other", 3000, null);
        mail(7, 4, "plans", 3500, null);
        mail(8, 3, "plans", 4000, null);

        ArrayList<MessageData> thread = MessageData.loadThread(context, older, true, false, false);
        assertEquals(2, thread.size());
        assertEquals(newer, thread.get(0).messageId);
        assertEquals(older, thread.get(1).messageId);
        // With the second argument false, only the mail itself comes back. An unknown id gives an
        // empty list.
        assertEquals(1, MessageData.loadThread(context, older, false, false, false).size());
        assertEquals(0, MessageData.loadThread(context, 999, true, false, false).size());
    }

    @Test
    public void theHeaderOfAMailTellsPartsDownloadReadingAndMeetings() {
        ContentValues extra = new ContentValues();
        extra.put("_readtotalsize", 5000);
        extra.put("_readsize", 1000);
        extra.put("_done", 0);
        extra.put("_read", 1);
        extra.put("_flags", 1);
        extra.put("_importance", 2);
        extra.put("_messageClassInt", 6);
        extra.put("_location", "Room 1");
        extra.put("_startTime", 100L);
        long id = mail(1, 1, "Meet", 1, extra);

        MessageData d = MessageData.loadThread(context, id, false, false, true).get(0);

        // 5000 total minus 1000 already read leaves 4000 not yet downloaded.
        assertEquals(4000, d.unDownloadedSize);
        assertEquals(4, d.getDownloadPercent());
        assertEquals(1, d.sourceFlag);
        assertEquals(2, d.accountId);
        assertEquals(2, d.folderType);
        assertFalse(d.isRead);
        assertTrue(d.isFlagged);
        assertTrue(d.hasMeetingInfo());
        assertEquals("Room 1", d.meetingInfo.location);
        assertEquals("Bob", d.recipientData.displayName);
        assertEquals("Ann, carl@example.com", d.recipientData.toText);
        assertEquals("Meet", d.recipientData.secondaryText);
    }

    @Test
    public void theListIdsFollowTheListAndLoseMailsTheServiceTakesAway() {
        long a = mail(1, 1, "a", 1000, null);
        long b = mail(1, 1, "b", 2000, null);
        mail(1, 2, "c", 3000, null);
        ReadScreenUtil.MessageIdList ids = new ReadScreenUtil.MessageIdList();

        // The selection drops the mailbox-2 mail, and the DESC order puts b, with date 2000,
        // before a, with date 1000.
        ids.load(context, MailProviderContract.messages, "_mailboxId = 1", "_internaldate DESC");
        assertEquals(2, ids.size());
        assertEquals(b, ids.get(0));
        // Removing b moves a up to index 0.
        ids.removeMessage(new MailMessage(b));
        assertEquals(0, ids.indexOf(a));
        // destroy empties the list and clears the uri it was loaded from.
        ids.destroy();
        assertEquals(0, ids.size());
        assertNull(ids.getUri());
    }
}
