/*
 * Drives the mail search screen and the folder manager screen end to end under Robolectric,
 * against a GreenMail IMAP server started per test or an in-process ActiveSyncServer. setUp clears
 * the static instance field of several singletons, registers MailProvider and binds
 * ControllerService, so each test starts from an empty provider. The helpers insert an account
 * row, open a screen with an intent, and poll the main looper until the list shows what the server
 * returned. tearDown winds down the search screen and stops whichever servers the test started.
 * The search tests read the list's cursor, and the folder tests compare listed rows with
 * GreenMail's folders.
 */
package com.htc.android.mail.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.MailSearch;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.autotest.TestFolderManagerActivity;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.mailservice.ControllerService;
import com.htc.android.mail.mailservice.ControllerService2;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.server.ServerPool;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.microsoft.exchange.ActiveSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Server search from its screen: MailSearch hands the account to its handler, the request runs in
 * the engine against the account's server (GreenMail's IMAP, the ActiveSync stand-in), and the
 * matches come back into the list from the account's search folder. Folder commands of the folder
 * screen take the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSearchTest {
    /**
     * The GreenMail user's address, the recipient of every delivered mail and the account's
     * _emailaddress, so delivered mail lands in the mailbox the account logs into.
     */
    private static final String ADDRESS = "tester@localhost";

    private Application context;
    private GreenMail greenMail;
    private GreenMailUser user;
    private ActiveSyncServer easServer;
    /**
     * Set only by open, so tearDown winds down a screen only when a search test opened one; the
     * folder tests keep their own controller and destroy it themselves.
     */
    private ActivityController<MailSearch> controller;

    @Before
    public void setUp() throws Exception {
        // Nulls each singleton's static instance field so state cached by an earlier test, whose
        // provider and servers are gone, is built again for this test; getDeclaredField throws
        // NoSuchFieldException if one of these classes has no field of that name.
        for (Class<?> owner : new Class<?>[] { RequestController.class, ControllerService2.class, AccountPool.class,
                AccountPool.AccountLookup.class, ServerPool.class }) {
            Field field = owner.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Registers MailProvider under the authority mail, so both the resolver calls here and
        // Account.insertAccount reach a fresh database.
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        ControllerService service = Robolectric.buildService(ControllerService.class).create().get();
        // Registers the created service's binder for bindService calls naming ControllerService,
        // so a screen that binds to it gets this in-process instance.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, ControllerService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy run in lifecycle order, and the screen is wound down before the
        // servers it talks to are stopped.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (greenMail != null) {
            greenMail.stop();
        }
        if (easServer != null) {
            easServer.stop();
        }
    }

    /**
     * Starts GreenMail with SMTP and IMAP on free ports and delivers one text mail per subject;
     * with no subjects the server inbox stays empty. Returns the id that ContentUris.parseId reads
     * from the uri Account.insertAccount returns.
     */
    private long startImap(String... subjects) {
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        greenMail.start();
        user = greenMail.setUser(ADDRESS, "tester", "secret");
        for (String subject : subjects) {
            user.deliver(GreenMailUtil.createTextEmail(ADDRESS, "friend@localhost", subject, "Body",
                    greenMail.getSmtp().getServerSetup()));
        }
        ContentValues values = new ContentValues();
        values.put("_name", "Tester");
        values.put("_desc", "Tester");
        values.put("_emailaddress", ADDRESS);
        values.put("_protocol", 2);
        values.put("_inserver", "localhost");
        values.put("_inport", greenMail.getImap().getPort());
        values.put("_username", "tester");
        // The account keeps its password in the form Account.scrambleString produces; GreenMail
        // checks the plain one.
        values.put("_password", Account.scrambleString("secret"));
        MailUtils.applyDefaultValues(values, context);
        // Put after applyDefaultValues so it replaces whatever the defaults set; this GreenMail
        // IMAP listener does not use SSL.
        values.put("_useSSLin", 0);
        return ContentUris.parseId(Account.insertAccount(context, values));
    }

    private MailSearch open(long accountId, long mailboxId, String key) {
        Intent intent = new Intent(context, MailSearch.class);
        intent.putExtra("accountID", accountId);
        intent.putExtra("mailboxId", mailboxId);
        intent.putExtra("searchFilter", key);
        // setup takes the activity through create, start and resume; the controller is kept for
        // tearDown.
        controller = Robolectric.buildActivity(MailSearch.class, intent).setup();
        return controller.get();
    }

    private static ListView list(MailSearch activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** The result rows, once the screen shows count of them and is no longer searching. */
    private static Cursor awaitRows(MailSearch activity, int count) throws InterruptedException {
        // Polls for up to 20 seconds. A return needs both the row count and a footer value other
        // than 0, so a list that already has the rows but still shows the progress row keeps
        // waiting.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs the main-looper work queued by the worker threads, such as cursor swaps and
            // footer changes.
            shadowOf(Looper.getMainLooper()).idle();
            ListAdapter adapter = list(activity).getAdapter();
            // With header or footer views the list wraps its CursorAdapter in a
            // HeaderViewListAdapter; without them getAdapter returns the CursorAdapter itself.
            CursorAdapter rows = (CursorAdapter) (adapter instanceof HeaderViewListAdapter
                    ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
            if (rows.getCount() == count && footer(activity) != 0) {
                return rows.getCursor();
            }
            // Real sleeps give the server and the worker threads time between passes.
            Thread.sleep(50);
        }
        throw new AssertionError("no " + count + " rows");
    }

    /** The row under the results: 0 the progress row, 1 "get more", -1 none. */
    private static int footer(MailSearch activity) {
        ListView list = list(activity);
        ListAdapter adapter = list.getAdapter();
        // Without a HeaderViewListAdapter, or with no footer in it, there is no footer row.
        if (!(adapter instanceof HeaderViewListAdapter) || ((HeaderViewListAdapter) adapter).getFootersCount() == 0) {
            return -1;
        }
        // The footer is the adapter's last position; the casts require its view to be a ViewGroup
        // whose first child is a ViewGroup. A ProgressBar as that inner group's first child marks
        // the progress row, and any other first child counts as get more.
        ViewGroup row = (ViewGroup) ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
        return row.getChildAt(0) instanceof ProgressBar ? 0 : 1;
    }

    @Test
    public void imapSearchListsTheMatchingMailsOfTheServer() throws Exception {
        // Two of the three subjects contain the key, one as Report with a capital, so two expected
        // rows show the match ignores case.
        long accountId = startImap("Quarterly report", "Lunch on Friday", "Report draft");
        Account account = AccountPool.AccountLookup.getAccountById(context, accountId);

        MailSearch activity = open(accountId, account.getInboxMailbox().getMailboxId(), "report");

        Cursor rows = awaitRows(activity, 2);
        StringBuilder subjects = new StringBuilder();
        // Each subject is followed by ';' so the checks below find whole subjects whatever the row
        // order.
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
            subjects.append(rows.getString(rows.getColumnIndexOrThrow("_subject"))).append(';');
        }
        assertTrue(subjects.toString(), subjects.indexOf("Quarterly report;") >= 0);
        assertTrue(subjects.toString(), subjects.indexOf("Report draft;") >= 0);
        // a result opens with its body, fetched with it
        rows.moveToFirst();
        // Looks up the parts of the first result by its message _id; a stored text part of Body
        // shows the body came down with the search, before the mail is opened.
        Cursor body = context.getContentResolver().query(MailProviderContract.parts, new String[] {"_text"},
                "_message = ?", new String[] {rows.getString(rows.getColumnIndexOrThrow("_id"))}, null);
        assertTrue(body.moveToFirst());
        assertEquals("Body", body.getString(0).trim());
        body.close();
    }

    /** A change to the results while the screen is shown refreshes the list. */
    @Test
    public void theListFollowsAChangeOfTheResultsWhileShown() throws Exception {
        long accountId = startImap("Quarterly report", "Report draft");
        Account account = AccountPool.AccountLookup.getAccountById(context, accountId);
        MailSearch activity = open(accountId, account.getInboxMailbox().getMailboxId(), "report");
        Cursor rows = awaitRows(activity, 2);
        Thread.sleep(3100); // past the list's refresh throttle
        rows.moveToFirst();
        // Removes one of the two results through the provider's message uri.
        context.getContentResolver().delete(ContentUris.withAppendedId(MailProviderContract.messages,
                rows.getLong(rows.getColumnIndexOrThrow("_id"))), null, null);
        // the provider's change of content://mail/summary reaches this descendant on a device
        long searchBox = AccountPool.AccountLookup.getAccountById(context, accountId).getContactsMailbox().getMailboxId();
        // The search results sit in the mailbox that getContactsMailbox returns; notifying that
        // mailbox's uri is what makes the list requery.
        context.getContentResolver().notifyChange(MailUtils.buildMailboxUri(accountId, searchBox, null), null);

        // awaitRows returns only once the requery shows one row and the footer is no longer the
        // progress row.
        assertEquals(1, awaitRows(activity, 1).getCount());
    }

    /** Forty matches fill the screen and a "get more" row fetches the rest. */
    @Test
    public void moreMatchesThanAPageComeWithGetMore() throws Exception {
        // Forty-five matching subjects, Report 0 to Report 44: the first page fills 40 rows,
        // leaving 5 for get more.
        String[] subjects = new String[45];
        for (int i = 0; i < subjects.length; i++) {
            subjects[i] = "Report " + i;
        }
        long accountId = startImap(subjects);
        Account account = AccountPool.AccountLookup.getAccountById(context, accountId);
        MailSearch activity = open(accountId, account.getInboxMailbox().getMailboxId(), "report");

        assertEquals(40, awaitRows(activity, 40).getCount());
        // 1 means the footer is the get-more row.
        assertEquals(1, footer(activity));
        ListView list = list(activity);
        // The last adapter position is the footer row, the one clicked to fetch the next page.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(last, null, list), last, -1);

        assertEquals(45, awaitRows(activity, 45).getCount());
        // With all 45 fetched no page is left, so the footer is gone and footer returns -1.
        assertEquals(-1, footer(activity));
    }

    @Test
    public void exchangeSearchListsTheMatchesTheServerFinds() throws Exception {
        easServer = new ActiveSyncServer();
        // Both mails go to server folder 1; only the first has the key in its subject.
        easServer.addMail("1", "Quarterly report", "bob@example.org", "See the sheet.");
        easServer.addMail("1", "Lunch", "carol@example.org", "Noon?");
        ContentValues v = new ContentValues();
        v.put("_protocol", 4);
        v.put("_desc", "Work");
        v.put("_emailaddress", "alice@example.org");
        v.put("_inserver", easServer.address());
        v.put("_useSSLin", 0);
        v.put("_username", "alice");
        v.put("_password", Account.scrambleString("secret"));
        v.put("_easDomain", "");
        v.put("_easSvrProtocol", "14.1");
        v.put("_easDeviceID", "dev42");
        v.put("_easDeviceType", "Android");
        v.put("_del", -1);
        long accountId = ContentUris.parseId(context.getContentResolver().insert(MailProviderContract.accounts, v));
        // Nulls EASAppSvc's static accountList before the service is created, so no list from an
        // earlier test carries over.
        Field accounts = EASAppSvc.class.getDeclaredField("accountList");
        accounts.setAccessible(true);
        accounts.set(null, null);
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_SYNC_SETTINGS);
        EASAppSvc exchange = Robolectric.buildService(EASAppSvc.class).create().get();
        // Fails the test if the service reports that initialisation did not complete.
        assertTrue(exchange.waitForInitComplete());
        // Intents naming EASAppSvc bind to this instance, so the search screen reaches the same
        // service.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, EASAppSvc.class),
                new ComponentName(context, EASAppSvc.class), exchange.onBind(new Intent()));
        // Fetches the folder list from the server; 0 is the expected result, and afterwards a
        // local mailbox with _serverid 1 exists.
        assertEquals(0, exchange.updateFolderHierarchy(accountId, true, true, false));
        // Finds the local mailbox by the server id that addMail used.
        Cursor inbox = context.getContentResolver().query(MailProviderContract.mailboxes, new String[] {"_id"},
                "_account = ? AND _serverid = '1'", new String[] {String.valueOf(accountId)}, null);
        assertTrue(inbox.moveToFirst());

        MailSearch activity = open(accountId, inbox.getLong(0), "report");
        inbox.close();

        // One row, since only one of the two server mails matches.
        Cursor rows = awaitRows(activity, 1);
        rows.moveToFirst();
        assertEquals("Quarterly report", rows.getString(rows.getColumnIndexOrThrow("_subject")));
    }

    /**
     * The folder screen's four commands change the IMAP server's folders (GreenMail's delimiter is
     * ".") and the screen's list: add at the top and under a parent, rename, move under another
     * parent, delete.
     */
    @Test
    public void folderCommandsOfTheFolderScreenChangeTheImapServersFolders() throws Exception {
        // No mail is delivered; the folder screen works on the server's folder list alone.
        long accountId = startImap();
        Intent intent = new Intent(context, TestFolderManagerActivity.class).putExtra("accountID", accountId);
        ActivityController<TestFolderManagerActivity> screen = Robolectric.buildActivity(TestFolderManagerActivity.class,
                intent).setup();
        TestFolderManagerActivity activity = screen.get();
        // The add button and the name field sit in the action bar's custom view.
        View bar = activity.getActionBar().getCustomView();
        ListView folders = (ListView) activity.findViewById(R.id.list);

        bar.findViewById(R.id.action_bar_add).performClick();
        ((EditText) bar.findViewById(R.id.action_bar_edit)).setText("Projects");
        // Add, then a name, then a click on a row: position 0 is the account header, and clicking
        // it creates the folder at the top level.
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        awaitFolder(folders, "Projects", true);

        bar.findViewById(R.id.action_bar_add).performClick();
        ((EditText) bar.findViewById(R.id.action_bar_edit)).setText("Sub");
        // Clicking the INBOX row makes INBOX the parent, so with GreenMail's delimiter the server
        // folder is INBOX.Sub.
        int parent = row(folders, "INBOX");
        folders.performItemClick(folders.getAdapter().getView(parent, null, folders), parent, 0);
        awaitFolder(folders, "INBOX.Sub", true);

        folderMenu(activity, folders, "INBOX.Sub", 3); // Rename
        ((EditText) bar.findViewById(R.id.action_bar_edit)).setText("Notes");
        // For a rename the add button confirms the new name typed into the edit field.
        bar.findViewById(R.id.action_bar_add).performClick();
        awaitFolder(folders, "INBOX.Notes", true);
        awaitFolder(folders, "INBOX.Sub", false);

        folderMenu(activity, folders, "INBOX.Notes", 4); // Move
        // After Move is chosen, a click on a folder row picks the new parent, here Projects.
        parent = row(folders, "Projects");
        folders.performItemClick(folders.getAdapter().getView(parent, null, folders), parent, 0);
        awaitFolder(folders, "Projects.Notes", true);
        awaitFolder(folders, "INBOX.Notes", false);

        folderMenu(activity, folders, "Projects.Notes", 2); // Delete
        awaitFolder(folders, "Projects.Notes", false);
        // Deleting the child leaves its parent Projects on the server.
        assertTrue(greenMail.getManagers().getImapHostManager().getFolder(user, "Projects") != null);
        // This controller is not the controller field, so tearDown would not destroy it.
        screen.pause().stop().destroy();
    }

    @Test
    public void aLongPressOnTheAccountRowOfTheFolderScreenOffersNoFolderCommand() throws Exception {
        long accountId = startImap();
        Intent intent = new Intent(context, TestFolderManagerActivity.class).putExtra("accountID", accountId);
        ActivityController<TestFolderManagerActivity> screen = Robolectric.buildActivity(TestFolderManagerActivity.class,
                intent).setup();
        TestFolderManagerActivity activity = screen.get();
        ListView folders = (ListView) activity.findViewById(R.id.list);
        // Waiting for INBOX, on the screen and on the server, makes sure the folder list has
        // loaded before the long press.
        awaitFolder(folders, "INBOX", true);

        // the first row is the header with the account's address
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, folders,
                new AdapterView.AdapterContextMenuInfo(folders.getAdapter().getView(0, null, folders), 0, 0));
        // The header row's menu has no items at all, not even Delete, Rename or Move.
        assertEquals(0, menu.size());
        screen.pause().stop().destroy();
    }

    /** The list position of the folder's row, -1 when the screen does not list it. */
    private static int row(ListView folders, String name) {
        ListAdapter rows = folders.getAdapter();
        // Starts at 1 because position 0 is the account header; column 1 of a row's cursor holds
        // the full folder name, such as INBOX.Sub. A null adapter also yields -1.
        for (int i = 1; rows != null && i < rows.getCount(); i++) {
            if (name.equals(((Cursor) rows.getItem(i)).getString(1))) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until the screen lists the folder or no longer does, then checks the server agrees. */
    private void awaitFolder(ListView folders, String name, boolean listed) throws InterruptedException {
        // Polls for up to 20 seconds, running main-looper work between 50 ms sleeps. When time
        // runs out the assertions below still run, so a timeout fails with the folder's name.
        long end = System.currentTimeMillis() + 20000;
        while ((row(folders, name) >= 0) != listed && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(name, listed, row(folders, name) >= 0);
        // The full name on the screen must also be the name of a folder in GreenMail, present
        // exactly when listed.
        assertEquals(name, listed, greenMail.getManagers().getImapHostManager().getFolder(user, name) != null);
    }

    /** A long press on the folder's row and the menu item of the id. */
    private static void folderMenu(TestFolderManagerActivity activity, ListView folders, String name, int item) {
        int position = row(folders, name);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's view and position go into the menu info handed to onCreateContextMenu, as a
        // long press on that row would supply them.
        activity.onCreateContextMenu(menu, folders,
                new AdapterView.AdapterContextMenuInfo(folders.getAdapter().getView(position, null, folders), position, 0));
        activity.onContextItemSelected(menu.findItem(item));
    }
}
