/*
 * Robolectric tests that feed mail selections to BatchMoveTask and ItemSelection and check the
 * requests those classes hand to the mail service. setUp registers MailProvider, clears the
 * account singletons, stores one IMAP account and keeps the ids of its inbox, trash and sent
 * mailboxes. Every action goes to a Recorder, which files each request by the service method
 * called: moves arrive through abortRequest, deletes through completeRequest and read-state
 * changes through executeRequest. The tests then read the mails, mailboxes and flags back out of
 * each request's extras.
 */
package com.htc.android.mail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Request;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Mails picked in the mail list (BatchMoveTask, ItemSelection) reach the mail service as move,
 * delete and read requests, one per account and source mailbox.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchSelectionTest {
    private Context context;
    /**
     * JUnit makes a new test instance for each test, so the Recorder's lists start empty every
     * time.
     */
    private final Recorder controller = new Recorder();
    private long accountId;
    private long inbox;
    private long trash;
    private long sent;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        clear(AccountPool.class, "instance");
        clear(AccountPool.AccountLookup.class, "instance");
        accountId = insertAccount("ann@example.com");
        Account account = AccountPool.AccountLookup.getAccountById(context, accountId);
        // The mailbox ids are read from the stored account instead of being fixed, so the tests
        // match whatever ids the provider assigned.
        inbox = account.getInboxMailbox().getMailboxId();
        trash = account.getTrashMailbox().getMailboxId();
        sent = account.getSentMailbox().getMailboxId();
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    private long insertAccount(String address) {
        ContentValues values = new ContentValues();
        values.put("_name", "Ann");
        values.put("_desc", "Work");
        values.put("_emailaddress", address);
        values.put("_protocol", Account.IMAP);
        values.put("_inserver", "localhost");
        values.put("_username", address);
        MailUtils.applyDefaultValues(values, context);
        return ContentUris.parseId(Account.insertAccount(context, values));
    }

    private long insertMessage(long mailboxId, String uid, String group) {
        ContentValues values = new ContentValues();
        values.put("_account", accountId);
        values.put("_mailboxId", mailboxId);
        values.put("_uid", uid);
        values.put("_group", group);
        // Rows that share a _group value form one conversation for BatchMoveTask.setup; the
        // returned id is the new message row's.
        return ContentUris.parseId(context.getContentResolver().insert(MailProviderContract.messages, values));
    }

    private static ArrayList<MailMessage> mails(Request request) {
        // Mails travel in the request extras as a parcelable list under MailMessageList.
        return request.extras.getParcelableArrayList("MailMessageList");
    }

    private static long mailboxOf(Request request, String key) {
        // Mailbox extras are parcelled Mailbox objects, and only their ids are compared.
        return ((Mailbox) request.extras.getParcelable(key)).getMailboxId();
    }

    @Test
    public void moveSendsOneRequestPerSourceMailboxAndSkipsMailsAlreadyThere() {
        BatchMoveTask task = new BatchMoveTask();
        task.addMessage(accountId, inbox, 11, "u11");
        task.addMessage(accountId, sent, 12, "u12");
        task.addMessage(accountId, inbox, 13, "u13");
        task.addMessage(accountId, trash, 14, "u14");
        // A repeat of mail 11 in the inbox; the request below still carries it only once.
        task.addMessage(accountId, inbox, 11, "u11");

        task.moveTo(context, controller, trash);

        // Two requests: the inbox with 11 and 13, then sent with 12. Mail 14 already sits in
        // trash, the target, so that mailbox gets no request. Requests come in the order their
        // source mailboxes were first added.
        assertEquals(2, controller.moves.size());
        Request fromInbox = controller.moves.get(0);
        // Move requests carry 2 in copy.
        assertEquals(2, fromInbox.copy);
        assertEquals(accountId, fromInbox.getAccountId());
        assertEquals(inbox, mailboxOf(fromInbox, "FromMailbox"));
        assertEquals(trash, mailboxOf(fromInbox, "ToMailbox"));
        assertTrue(fromInbox.extras.getBoolean("syncToRemote"));
        assertEquals(2, mails(fromInbox).size());
        assertEquals(11, mails(fromInbox).get(0).id);
        // The uid given to addMessage comes back in the mail's sender field.
        assertEquals("u11", mails(fromInbox).get(0).sender);
        assertEquals(inbox, mails(fromInbox).get(0).mailboxId);
        assertEquals(13, mails(fromInbox).get(1).id);
        assertEquals(sent, mailboxOf(controller.moves.get(1), "FromMailbox"));
        // contains checks what was added, so 14 is found even though it was not moved.
        assertTrue(task.contains(14));
        assertFalse(task.contains(15));
    }

    @Test
    public void moveKeptLocalAndMailsOfAGoneMailboxAreLeftOut() {
        BatchMoveTask task = new BatchMoveTask();
        task.addMessage(accountId, inbox, 21, null);
        // 987654 is not a mailbox of the account and 424242 is not an account id, so mails 22 and
        // 23 are dropped and only 21 is moved.
        task.addMessage(accountId, 987654, 22, null);
        task.addMessage(424242, inbox, 23, null);

        task.moveTo(context, controller, trash, false);

        assertEquals(1, controller.moves.size());
        // With a default of true this fails if syncToRemote is absent, so the extra must be
        // present and false.
        assertFalse(controller.moves.get(0).extras.getBoolean("syncToRemote", true));
        assertEquals(1, mails(controller.moves.get(0)).size());
    }

    @Test
    public void deleteAndReadChangesUseTheirOwnCommands() {
        BatchMoveTask task = new BatchMoveTask();
        task.addMessage(accountId, inbox, 31, "u31");

        // Two-argument execute deletes; with a boolean it changes the read state.
        task.execute(context, controller);
        task.execute(context, controller, true);
        task.execute(context, controller, false);

        assertEquals(1, controller.deletes.size());
        // A delete request carries 4 in copy and names its source under the Mailbox key.
        assertEquals(4, controller.deletes.get(0).copy);
        assertEquals(inbox, mailboxOf(controller.deletes.get(0), "Mailbox"));
        assertEquals(2, controller.readChanges.size());
        // true gives copy 6 and false gives 5, in call order.
        assertEquals(6, controller.readChanges.get(0).copy);
        assertEquals(5, controller.readChanges.get(1).copy);
        assertEquals(31, mails(controller.readChanges.get(1)).get(0).id);
    }

    @Test
    public void setupTakesTheWholeConversationOfTheMail() {
        long first = insertMessage(inbox, "a1", "thread-1");
        long second = insertMessage(sent, "a2", "thread-1");
        // Same mailbox but another conversation, so it must not be taken.
        insertMessage(inbox, "b1", "thread-2");

        BatchMoveTask task = new BatchMoveTask();
        // setup is given one mail and its group; the moves show it gathered thread-1 from both the
        // inbox and sent.
        task.setup(accountId, inbox, first, "thread-1");
        task.moveTo(context, controller, trash);

        assertEquals(2, controller.moves.size());
        assertEquals(first, mails(controller.moves.get(0)).get(0).id);
        assertEquals("a1", mails(controller.moves.get(0)).get(0).sender);
        // Only a1 leaves the inbox, since b1 shares the mailbox but not the group.
        assertEquals(1, mails(controller.moves.get(0)).size());
        assertEquals(second, mails(controller.moves.get(1)).get(0).id);
    }

    @Test
    public void groupRowIsTickedOnlyWhenAllItsMailsAreAndMovesThemAll() {
        // Mail ids keyed by mailbox id: 41 and 42 in the inbox, 43 in sent.
        ListResult<ArrayList<Long>> ids = new ListResult<ArrayList<Long>>();
        ArrayList<Long> inInbox = new ArrayList<Long>();
        inInbox.add(41L);
        inInbox.add(42L);
        ArrayList<Long> inSent = new ArrayList<Long>();
        inSent.add(43L);
        ids.put(inbox, inInbox);
        ids.put(sent, inSent);

        ItemSelection selection = new ItemSelection();
        // Nothing is loaded yet, so no group counts as ticked.
        assertFalse(selection.isGroupSelected(context, accountId, "g", 3));
        selection.load(context, accountId, "g", ids);

        // A group is ticked only when the count passed matches the loaded ids, 2 + 1 = 3; 4 does
        // not match, and another group name never matches.
        assertTrue(selection.isGroupSelected(context, accountId, "g", 3));
        assertFalse(selection.isGroupSelected(context, accountId, "g", 4));
        assertFalse(selection.isGroupSelected(context, accountId, "other", 1));
        // A mail is matched together with its mailbox: 43 is picked in sent but not in the inbox.
        assertTrue(selection.isMessageSelected(accountId, sent, "g", 43));
        assertFalse(selection.isMessageSelected(accountId, inbox, "g", 43));

        selection.moveTo(context, controller, trash);
        // The loaded ids move per mailbox: the inbox's two first, then 43 from sent.
        assertEquals(2, controller.moves.size());
        assertEquals(2, mails(controller.moves.get(0)).size());
        assertEquals(43, mails(controller.moves.get(1)).get(0).id);
    }

    /** The mail service as BatchMoveTask sees it; the requests are only kept. */
    static class Recorder extends MailServiceBase {
        final ArrayList<Request> moves = new ArrayList<Request>();
        final ArrayList<Request> deletes = new ArrayList<Request>();
        final ArrayList<Request> readChanges = new ArrayList<Request>();

        /**
         * Each of these three appends to its own list; the list names give the kind of request the
         * tests expect there.
         */
        @Override public void abortRequest(Request request) { moves.add(request); }
        @Override public void completeRequest(Request request) { deletes.add(request); }
        @Override public void executeRequest(Request request) { readChanges.add(request); }

        /**
         * The other overrides do nothing, and submitRequest reports 0.
         */
        @Override public void registerHandler(WeakReference<Handler> handler) { }
        @Override public void unregisterHandler(WeakReference<Handler> handler) { }
        @Override public int submitRequest(Request request, boolean cancelPrevRequests) { return 0; }
        @Override public void addRequest(Request request, ICaller callback) { }
        @Override public void cancelRequestWithCallback(Request request, ICaller callback) { }
        @Override public void pauseRequest(Request request) { }
        @Override public void removeRequest(Request request) { }
        @Override public void cancelOperation(long accountId) { }
        @Override public void unregister(ICaller callback) { }
        @Override public void stopAccount(long accountId) { }
        @Override public void retryRequest(Request request, ICaller callback) { }
        @Override public void addToMailbox(long mailboxMessageId, long newMailboxid) { }
        @Override public void updateMailboxFlags(long mailboxId, int flag) { }
        @Override public void sendMessage(long accountId, long messageId, int retryCount) { }
        @Override public void moveFolder(long accountId, long mailboxId, long parentMailboxId, ICaller callback) { }
        @Override public void createFolder(long accountId, String name, long parentMailboxId, ICaller callback) { }
        @Override public void renameFolder(long accountId, long mailboxId, String name, ICaller callback) { }
        @Override public void deleteFolder(long accountId, long mailboxId, ICaller callback) { }
        @Override public void downloadAttachments(long accountId, long messageId, long[] partIds) { }
        @Override public void loadAccountInfo(Account account, WeakReference<Handler> handler) { }
        @Override public void syncAccount(Account account, WeakReference<Handler> handler) { }
        @Override public void registerHandler(Account account, WeakReference<Handler> handler, int[] commands) { }
        @Override public void syncMailbox(Account account, Mailbox mailbox, ArrayList<MailMessage> selectedMessages) { }
        @Override public void cancelDownload(long[] partIds) { }
    }
}
