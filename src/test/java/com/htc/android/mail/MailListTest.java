package com.htc.android.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.EasServiceAccounts;
import com.microsoft.exchange.ActiveSyncServer;
import com.htc.android.mail.mailservice.ControllerService;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.DialogUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The main mail list: the launcher started on an account in the provider, and the list's actions
 * (star, read, delete, move, sort and filter) as the list and the mail controller carry them out;
 * its folders, new mail, drafts, server search and account settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MailListTest {

    private Context context;
    private Account account;
    private long accountId;
    private Mailbox inbox;
    private ActivityController<MultipleActivitiesMain> controller;
    private GreenMail greenMail;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        // Clears each singleton's static instance field so a test never reuses the accounts,
        // requests or servers that an earlier test in the same JVM left cached there. The class
        // names are relative to com.htc.android.mail.
        for (String[] f : new String[][] { { "AccountPool", "instance" }, { "AccountPool$AccountLookup", "instance" },
                { "RequestController", "instance" }, { "mailservice.ControllerService2", "instance" },
                { "server.ServerPool", "instance" } }) {
            Field field = Class.forName("com.htc.android.mail." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The tests read pending READ and DELETE states from this object, so it starts empty for
        // each test.
        MailServiceBase.pendingChanges = new MailServiceBase.PendingChanges();
        // Granted up front so the list's contact and storage reads are not refused by the shadow
        // application.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Runs the activity's lifecycle to its end so its fragments and bound services let go
        // before the next test. The controller is null when a test never started the launcher.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Stops GreenMail so its ports are released.
        if (greenMail != null) {
            greenMail.stop();
        }
    }

    private void addAccount(int askBeforeDelete) {
        addAccount(askBeforeDelete, new ContentValues());
    }

    /** An account with the given columns over the list's usual ones. */
    private void addAccount(int askBeforeDelete, ContentValues own) {
        // Each later put overrides the defaults, and the caller's own columns go in last, so they
        // can replace any column, _protocol included.
        ContentValues values = new ContentValues();
        values.put("_name", "Ann");
        values.put("_desc", "Work");
        values.put("_emailaddress", "ann@example.com");
        values.put("_protocol", Account.POP3);
        values.put("_inserver", "localhost");
        values.put("_outserver", "localhost");
        values.put("_username", "ann@example.com");
        MailUtils.applyDefaultValues(values, context);
        values.put("_askBeforeDelete", askBeforeDelete);
        values.putAll(own);
        // accountId, account and inbox always describe the account added last. Tests that add
        // several accounts rely on this.
        accountId = ContentUris.parseId(Account.insertAccount(context, values));
        account = AccountPool.AccountLookup.getAccount(context, accountId);
        inbox = account.getInboxMailbox();
    }

    private long addMail(Mailbox box, String subject, String from, long date, int read, int flags) {
        ContentValues v = new ContentValues();
        v.put("_account", accountId);
        v.put("_mailboxId", box.getMailboxId());
        v.put("_subject", subject);
        v.put("_from", from);
        v.put("_fromEmail", from.toLowerCase() + "@example.com");
        v.put("_internaldate", date);
        v.put("_read", read);
        v.put("_flags", flags);
        // The conversation key is the subject, so two mails with one subject form one conversation
        // in the threaded view.
        v.put("_group", subject);
        return ContentUris.parseId(context.getContentResolver().insert(MailProviderContract.messages, v));
    }

    /** Starts the launcher and waits for the list's first rows. */
    private MailListFragment start() {
        // The fragment is looked up by tag, so accountId must name the account the launcher opens.
        // Otherwise the assertNotNull fails.
        controller = Robolectric.buildActivity(MultipleActivitiesMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        MailListTabFragment tab = (MailListTabFragment) controller.get().getFragmentManager()
                .findFragmentByTag(String.valueOf(accountId));
        assertNotNull(tab);
        MailListFragment list = tab.listFragment;
        settle(list);
        return list;
    }

    /** Lets the main looper run the list's queued work (Robolectric runs the queries at once). */
    private void settle(MailListFragment list) {
        // Several passes let work that queued work posts run too.
        for (int i = 0; i < 5; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Re-reads the list. */
    private void reload(MailListFragment list) {
        // Queries again with the list's current sort, filter and search, so a test sees changes
        // that did not notify the list.
        list.startSortedQuery(null, MailListFragment.TOKEN_LOAD, list.listState);
        settle(list);
    }

    private static ArrayList<String> subjects(MailListFragment list) {
        ArrayList<String> out = new ArrayList<String>();
        ListView lv = list.getListView();
        // Starts after the header rows, so index 0 is the first mail. Positions from positionOf
        // therefore need the header count added before a ListView click.
        for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++) {
            Cursor c = (Cursor) lv.getItemAtPosition(i);
            out.add(c.getString(c.getColumnIndexOrThrow("_subject")));
        }
        return out;
    }

    /** The dialog a click listener of a dialog is handed. */
    private static final DialogInterface NO_DIALOG = new DialogInterface() {
        @Override
        public void cancel() {
        }

        @Override
        public void dismiss() {
        }
    };

    private static int positionOf(MailListFragment list, String subject) {
        // Returns -1 when no row has the subject.
        return subjects(list).indexOf(subject);
    }

    private static void clickPositive() {
        // The latest dialog must be an AlertDialog. Idling afterwards runs the work the click
        // posts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noAccountOpensAccountSetup() {
        // Only create() is run. With no account in the provider, the launcher starts account setup
        // and finishes itself.
        MultipleActivitiesMain main = Robolectric.buildActivity(MultipleActivitiesMain.class,
                new Intent(Intent.ACTION_MAIN)).create().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("com.htc.android.mail.ProviderListScreen", next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void launcherListsTheInboxOfTheAccountNewestFirst() throws Exception {
        addAccount(1);
        addMail(inbox, "Older", "Bob", 1000L, 1, 0);
        addMail(inbox, "Newer", "Carl", 2000L, 0, 0);
        // This mail is in the trash, so it must not appear in the inbox list.
        addMail(account.getTrashMailbox(), "Thrown away", "Dan", 3000L, 1, 0);

        MailListFragment list = start();

        assertEquals(inbox.getMailboxId(), list.mailboxId);
        assertEquals(2, list.getListView().getCount() - list.getListView().getHeaderViewsCount());
        assertEquals("[Newer, Older]", subjects(list).toString());
    }

    private MailListFragment startOnImapServer(String password) {
        return startOnServer(Account.IMAP, password);
    }

    /** Starts the launcher on an IMAP or POP3 account of GreenMail, with the mail controller's service bound. */
    private MailListFragment startOnServer(int protocol, String password) {
        boolean pop = protocol == Account.POP3;
        // A dynamic port keeps runs from clashing over fixed ports. POP3 accounts get the POP3
        // setup, and all others get IMAP.
        greenMail = new GreenMail(ServerSetup.dynamicPort(pop ? ServerSetupTest.SMTP_POP3 : ServerSetupTest.SMTP_IMAP));
        greenMail.start();
        // The server's password is "secret", so any other password given to startOnServer makes
        // the login fail.
        greenMail.setUser("ann@example.com", "ann", "secret");
        ContentValues imap = new ContentValues();
        imap.put("_protocol", protocol);
        imap.put("_inport", (pop ? greenMail.getPop3() : greenMail.getImap()).getPort());
        imap.put("_username", "ann");
        // The account stores passwords scrambled, so the plain text is scrambled before it goes
        // in.
        imap.put("_password", Account.scrambleString(password));
        imap.put("_useSSLin", 0);
        imap.put("_outport", greenMail.getSmtp().getPort());
        imap.put("_outusername", "ann");
        imap.put("_outpassword", Account.scrambleString(password));
        imap.put("_useSSLout", 0);
        imap.put("_smtpauth", 1);
        addAccount(1, imap);
        ControllerService service = Robolectric.buildService(ControllerService.class).create().get();
        // Binding to ControllerService now hands out this service's binder, so the list's
        // controller reaches a real service.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ControllerService.class), service.onBind(new Intent()));
        return start();
    }

    /** Presses the refresh button and waits until the controller reports the fetch done. */
    private void pressRefresh(MailListFragment list) throws InterruptedException {
        // The first button of the normal command bar is refresh. The filter bar must report
        // refreshing at once.
        list.cmdBar.normal[0].performClick();
        assertTrue(list.filterBar.isRefreshing());
        // The fetch runs off the main thread and posts its result to the main looper. The loop
        // therefore settles every 50 ms for up to 20 s, and the test fails if refreshing has not
        // ended by then.
        long end = System.currentTimeMillis() + 20000;
        while (list.filterBar.isRefreshing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            settle(list);
        }
        assertFalse(list.filterBar.isRefreshing());
    }

    @Test
    public void refreshFetchesTheNewMailOfTheImapServerIntoTheList() throws Exception {
        MailListFragment list = startOnImapServer("secret");
        assertEquals("[]", subjects(list).toString());
        GreenMailUtil.sendTextEmail("ann@example.com", "bob@localhost", "Hello from the server", "Body",
                greenMail.getSmtp().getServerSetup());

        pressRefresh(list);

        assertEquals("[Hello from the server]", subjects(list).toString());
    }

    @Test
    public void refreshOfAnExchangeAccountSyncsTheFolderWithTheServer() throws Exception {
        ActiveSyncServer server = new ActiveSyncServer();
        try {
            ContentValues exchangeAccount = new ContentValues();
            exchangeAccount.put("_protocol", 4);
            exchangeAccount.put("_emailaddress", server.user + "@example.org");
            exchangeAccount.put("_inserver", server.address());
            exchangeAccount.put("_useSSLin", 0);
            exchangeAccount.put("_username", server.user);
            exchangeAccount.put("_password", Account.scrambleString(server.password));
            exchangeAccount.put("_easSvrProtocol", "14.1");
            addAccount(1, exchangeAccount);
            EasServiceAccounts.forget();
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                    Manifest.permission.READ_SYNC_SETTINGS);
            EASAppSvc exchange = Robolectric.buildService(EASAppSvc.class).create().get();
            // The service must finish its start-up before anything binds to it.
            assertTrue(exchange.waitForInitComplete());
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(context, EASAppSvc.class), new ComponentName(context, EASAppSvc.class), exchange.onBind(new Intent()));
            ControllerService service = Robolectric.buildService(ControllerService.class).create().get();
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(context,
                    ControllerService.class), new ComponentName(context, ControllerService.class), service.onBind(new Intent()));
            // Syncs the folder list first so the inbox exists before the launcher opens it.
            exchange.syncMailWith(accountId, null); // the folders, as setup leaves them
            MailListFragment list = start();
            server.addMail("1", "Hello from Exchange", "bob@example.org", "Body");
            server.closeIdleConnections(); // the first Sync now after it still brings the mail

            pressRefresh(list);

            assertEquals("[Hello from Exchange]", subjects(list).toString());

            // moved to the Sent Items folder, the next mail delivered to the inbox still comes;
            // the folder of server search results (made by a first search) is not offered
            account.getContactsMailbox();
            // Ticks the mail, and the third batch button opens the folder picker for a move.
            list.updateCmdBar(positionOf(list, "Hello from Exchange"), -1, false);
            list.cmdBar.batch[2].performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            ArrayList<View> found = new ArrayList<View>();
            // Finds the "Sent Items" text, then climbs to the row that is a direct child of the
            // picker's ListView, because the click must be given that row.
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Sent Items", View.FIND_VIEWS_WITH_TEXT);
            View row = found.get(0);
            while (!(row.getParent() instanceof ListView)) {
                row = (View) row.getParent();
            }
            ListView folders = (ListView) row.getParent();
            // Keeps the position of the last row with this type, or -1 when none is listed.
            int search = -1;
            for (int i = 0; i < folders.getCount(); i++) {
                search = ((Mailbox) folders.getItemAtPosition(i)).getType() == 2147483641 ? i : search;
            }
            assertFalse(folders.getAdapter().isEnabled(search));
            folders.performItemClick(row, folders.getPositionForView(row), 0);
            // The move is done once folder "2" on the server holds exactly this one mail.
            ComposeTestSupport.await("the move on the server", () -> server.mail.get("2").size() == 1);
            server.addMail("1", "After the move", "bob@example.org", "Body");

            pressRefresh(list);

            // The moved mail has left the inbox, so only the new mail remains.
            assertEquals("[After the move]", subjects(list).toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void refreshWithAWrongPasswordShowsTheLoginFailure() throws Exception {
        MailListFragment list = startOnImapServer("wrong");

        pressRefresh(list);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // A wrong password ends the refresh with the login-failure dialog and not a silent stop.
        assertEquals(context.getText(R.string.dlg_login_fail), Shadows.shadowOf(dialog).getTitle());
    }

    /** Opens the drawer and picks the folder's row: the current account's folders follow its accounts. */
    private void pickFolder(MailListFragment list, long mailboxId) throws Exception {
        MultipleActivitiesMain main = controller.get();
        main.actionBar.drawerToggle.performClick();
        // Runs one second of looper time so the drawer's delayed work can run before the rows are
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ListView drawer = (ListView) main.findViewById(R.id.listview);
        // The drawer fills its rows asynchronously. More than one row means folders follow the
        // account rows.
        ComposeTestSupport.await("the drawer lists the folders", () -> drawer.getCount() > 1);
        for (int i = 0; i < drawer.getCount(); i++) {
            Cursor row = (Cursor) drawer.getItemAtPosition(i);
            // Rows with _item_type 1 are folders, and column 0 holds the folder's id.
            if (row.getInt(row.getColumnIndexOrThrow("_item_type")) == 1 && row.getLong(0) == mailboxId) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, mailboxId);
                settle(list);
                return;
            }
        }
        // Fails the test when the folder is not among the drawer's rows.
        throw new AssertionError("no folder " + mailboxId + " in the drawer");
    }

    @Test
    public void pickingAFolderInTheDrawerShowsItsMailsUnderItsName() throws Exception {
        addAccount(1);
        addMail(inbox, "In the inbox", "Bob", 1000L, 1, 0);
        Mailbox trash = account.getTrashMailbox();
        addMail(trash, "Thrown away", "Dan", 2000L, 1, 0);
        MailListFragment list = start();
        MultipleActivitiesMain main = controller.get();

        pickFolder(list, trash.getMailboxId());

        assertEquals("[Thrown away]", subjects(list).toString());
        // The action bar's secondary text names the folder that is open.
        assertEquals(trash.getShortDisplayName(), main.actionBar.dropDownContainer.getSecondaryView().getText().toString());

        pickFolder(list, account.getSentMailbox().getMailboxId());
        assertEquals("[]", subjects(list).toString());
        // An empty folder shows the empty view with the folder-empty text, not an empty list.
        assertEquals(android.view.View.VISIBLE, list.listState.getEmptyView().getVisibility());
        assertEquals(context.getText(R.string.folder_empty), list.listState.getEmptyView().getText());
    }

    /** Clicks the menu button and then the menu's item of the text. */
    private static void pickMenuItem(android.view.View button, int text) {
        button.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The menu shows in a popup window, so its items are searched in the latest popup and not
        // in the activity.
        ListView items = findView(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            android.widget.TextView item = (android.widget.TextView) items.getAdapter().getView(i, null, items);
            // Matches the whole item text exactly, so the string resource must equal the shown
            // label.
            if (item.getText().toString().equals(RuntimeEnvironment.getApplication().getString(text))) {
                items.performItemClick(item, i, items.getAdapter().getItemId(i));
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + RuntimeEnvironment.getApplication().getString(text));
    }

    /** The first view of the type in the tree. */
    private static <T> T findView(android.view.View view, Class<T> type) {
        // Searches depth first and checks a view before its children. Returns null when no view of
        // the type exists.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = findView(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The compose screen that the list started, once its mail is loaded. */
    private ComposeActivity open() throws Exception {
        Intent intent = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.htc.android.mail.ComposeActivity", intent.getComponent().getClassName());
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        // The mail is loaded once the compose screen starts tracking changes. Typing before that
        // could be lost.
        ComposeTestSupport.await("the mail is loaded", () -> compose.changeTracking);
        return compose;
    }

    /** Writes the mail on the compose screen, sends it and waits for GreenMail to have it. */
    private void send(ComposeActivity compose, String to, String subject, String body) throws Exception {
        // A null recipient keeps the ones already on the screen, as a reopened draft has them.
        if (to != null) {
            compose.toField.setText(to);
        }
        compose.subjectText.setText(subject);
        Shadows.shadowOf(compose).clickMenuItem(1);
        ComposeTestSupport.answerBody(compose, body);
        // Waits for exactly one received mail, so this only works when the server had none before.
        ComposeTestSupport.await("the mail reaches the SMTP server", () -> greenMail.getReceivedMessages().length == 1);
        assertEquals(subject, greenMail.getReceivedMessages()[0].getSubject());
    }

    @Test
    public void theMainMenusNewMailIsWrittenAndSent() throws Exception {
        startOnImapServer("secret");

        pickMenuItem(findView(controller.get().actionBar.mainBar, com.htc.android.mail.widget.ActionBarMenuPopup.class), R.string.compose_new);

        // New mail is written from the account that is open.
        assertEquals(accountId, Shadows.shadowOf(controller.get()).peekNextStartedActivity().getLongExtra("accountID", -1L));
        send(open(), "bob@example.com", "Lunch", "<div>See you at noon</div>");
        assertEquals("bob@example.com", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }

    @Test
    public void aDraftReopensInComposeAndLeavesDraftsWhenSent() throws Exception {
        MailListFragment list = startOnImapServer("secret");
        pickMenuItem(findView(controller.get().actionBar.mainBar, com.htc.android.mail.widget.ActionBarMenuPopup.class), R.string.compose_new);
        ComposeActivity draft = open();
        draft.toField.setText("carol@example.com");
        draft.subjectText.setText("Plan");
        java.io.File file = new java.io.File(context.getExternalFilesDir(null), "plan.txt");
        java.nio.file.Files.write(file.toPath(), "1. Budget".getBytes());
        ComposeTestSupport.attachFile(draft, file);
        Shadows.shadowOf(draft).clickMenuItem(7);
        ComposeTestSupport.answerBody(draft, "<div>First draft</div>");
        pickFolder(list, account.getDraftMailbox().getMailboxId());
        // Saving is asynchronous and may not notify the list, so the list is reloaded until the
        // draft shows.
        ComposeTestSupport.await("the draft is listed", () -> {
            reload(list);
            return subjects(list).size() == 1;
        });
        ListView lv = list.getListView();

        // Clicks the first mail row, just past the headers.
        lv.performItemClick(null, lv.getHeaderViewsCount(), lv.getItemIdAtPosition(lv.getHeaderViewsCount()));

        ComposeActivity compose = open();
        android.view.View editor = ((android.view.ViewGroup) compose.findViewById(R.id.web_body_text_container)).getChildAt(0);
        assertTrue(Shadows.shadowOf((android.webkit.WebView) editor).getLastLoadDataWithBaseURL().data.contains("First draft"));
        // The reopened draft keeps its attachment.
        assertEquals(1, compose.attachmentCount);
        send(compose, null, "Plan, edited", "<div>Second draft</div>");
        assertEquals("carol@example.com", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        assertEquals("1. Budget", ComposeTestSupport.attached(greenMail.getReceivedMessages()[0], "plan.txt"));
        // A sent draft leaves Drafts only after the send completes, so the list is reloaded until
        // it is empty.
        ComposeTestSupport.await("the draft leaves Drafts", () -> {
            reload(list);
            return subjects(list).isEmpty();
        });
    }

    @Test
    public void aSearchTypedInTheListIsSentToTheServerAndItsResultsOpen() throws Exception {
        MailListFragment list = startOnImapServer("secret");
        GreenMailUtil.sendTextEmail("ann@example.com", "bob@localhost", "Quarterly report", "Body",
                greenMail.getSmtp().getServerSetup());
        MultipleActivitiesMain main = controller.get();
        main.onKeyDown(android.view.KeyEvent.KEYCODE_SEARCH,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_SEARCH));
        main.actionBar.searchTextView.setText("report");
        settle(list);
        // The local list finds no match for the server's mail, and the row offering a server
        // search appears.
        assertEquals("[]", subjects(list).toString());
        assertEquals(android.view.View.VISIBLE, list.listState.serverSearchRow.getVisibility());

        list.listState.serverSearchRow.performClick();

        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        // The typed text is handed on as the search filter.
        assertEquals("report", intent.getStringExtra("searchFilter"));
        ActivityController<MailSearch> searchController = Robolectric.buildActivity(MailSearch.class, intent).setup();
        MailSearch search = searchController.get();
        ListView results = (ListView) search.findViewById(R.id.list);
        // The footer row is not a result, so it is left out of the count.
        ComposeTestSupport.await("the server's match is listed", () -> results.getCount() - results.getFooterViewsCount() == 1);
        Cursor row = (Cursor) results.getItemAtPosition(0);
        assertEquals("Quarterly report", row.getString(row.getColumnIndexOrThrow("_subject")));
        results.performItemClick(null, 0, results.getItemIdAtPosition(0));
        assertEquals("com.htc.android.mail.activity.ReadThreadActivity",
                Shadows.shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        searchController.pause().stop().destroy();
    }

    @Test
    public void theMainMenuOpensTheAccountSettingsAndTheMoreMenuSwitchesAccounts() throws Exception {
        addAccount(1);
        long first = accountId;
        ContentValues second = new ContentValues();
        second.put("_emailaddress", "zed@example.com");
        addAccount(1, second);
        // The launcher opens the first account, so start() must look up that account's tab.
        accountId = first;
        MailListFragment list = start();
        MultipleActivitiesMain main = controller.get();

        pickMenuItem(findView(main.actionBar.mainBar, com.htc.android.mail.widget.ActionBarMenuPopup.class), R.string.settings_label);
        Intent settings = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("com.htc.android.mail.setting.MailPreferenceActivity", settings.getComponent().getClassName());
        // Settings open for the account that is shown.
        assertEquals(first, settings.getLongExtra("accountId", -1L));
        Robolectric.buildActivity(com.htc.android.mail.setting.MailPreferenceActivity.class, settings).setup();

        // The fourth normal button opens the menu holding the account switch.
        pickMenuItem(list.cmdBar.normal[3], R.string.mainlist_switch_account);
        assertEquals(AccountListDialogPicker.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingAnotherAccountKeepsTheLastOpenedAccountForTheNextStart() throws Exception {
        addAccount(1);
        ContentValues second = new ContentValues();
        second.put("_emailaddress", "zed@example.com");
        addAccount(1, second);
        long gone = accountId;
        ContentValues third = new ContentValues();
        third.put("_emailaddress", "kim@example.com");
        addAccount(1, third);
        controller = Robolectric.buildActivity(MultipleActivitiesMain.class,
                new Intent(Intent.ACTION_MAIN).putExtra("accountId", accountId)).setup();
        controller.pause().stop().destroy();

        // Deletes an account other than the one opened last. start() then asserts that the opened
        // account's tab still exists.
        Account.deleteAccount(context, gone);
        // The plain start opens the list of the account opened last (accountId), not the first one.
        start();
    }

    @Test
    public void unstarringInTheFlaggedListTakesTheMailOut() throws Exception {
        addAccount(1);
        long starred = addMail(inbox, "Starred", "Bob", 1000L, 1, 2);
        addMail(inbox, "Also starred", "Carl", 2000L, 1, 2);
        addMail(inbox, "Plain", "Dan", 3000L, 1, 0);
        // Saving the filter on the account makes the launcher open the flagged list.
        account.setFilterBy(MailListFragment.TAB_FLAGGED);
        account.save();
        MailListFragment list = start();
        assertEquals("[Also starred, Starred]", subjects(list).toString());

        // the request a row's flag button sends (MailListItem.toggleFlag): star state 0
        MailMessage msg = new MailMessage(starred, null, null);
        msg.setAccountId(accountId);
        msg.setMailboxId(inbox.getMailboxId());
        msg.type = 0;
        android.os.Bundle extras = new android.os.Bundle();
        extras.putParcelable("Mailbox", inbox);
        extras.putParcelable("MailMessage", msg);
        // Builds the request directly, so no row view is needed to send it.
        Request req = new Request();
        req.copy = 8;
        req.extras = extras;
        req.setAccountId(accountId);
        RequestController.getInstance(context).pauseRequest(req);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // With the flagged filter on, the unstarred mail drops out of the list.
        assertEquals("[Also starred]", subjects(list).toString());
    }

    @Test
    public void markReadMarksTheTickedMailsReadUnlessAllAreReadAlready() throws Exception {
        addAccount(1);
        long unread = addMail(inbox, "Unread", "Bob", 1000L, 0, 0);
        long read = addMail(inbox, "Read", "Carl", 2000L, 1, 0);
        MailListFragment list = start();

        list.updateCmdBar(positionOf(list, "Unread"), -1, false);
        list.updateCmdBar(positionOf(list, "Read"), -1, false);
        assertTrue(MailListFragment.isSelectionActive());
        // The second batch button toggles read. With an unread mail ticked, every ticked mail is
        // marked read.
        list.cmdBar.batch[1].performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        MailServiceBase.PendingIdSet reads = MailServiceBase.pendingChanges.getState("READ");
        assertEquals(1, reads.getFlags(unread));
        assertEquals(1, reads.getFlags(read));
        // The action ends the selection.
        assertFalse(MailListFragment.isSelectionActive());

        // both read now: ticking only read mails marks them unread
        list.updateCmdBar(positionOf(list, "Read"), 1, false);
        list.cmdBar.batch[1].performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The mail left unticked keeps its pending read state.
        assertEquals(0, reads.getFlags(read));
        assertEquals(1, reads.getFlags(unread));
    }

    @Test
    public void deleteAsksFirstWhenTheAccountSaysSo() throws Exception {
        addAccount(1);
        long gone = addMail(inbox, "Delete me", "Bob", 1000L, 1, 0);
        addMail(inbox, "Keep me", "Carl", 2000L, 1, 0);
        MailListFragment list = start();

        list.updateCmdBar(positionOf(list, "Delete me"), -1, false);
        list.cmdBar.batch[0].performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DialogUtil.isDialogShowing(list.getActivity().getFragmentManager()));
        // -1 means no pending change. Nothing is deleted and the list is unchanged until the
        // dialog is confirmed.
        assertEquals(-1, MailServiceBase.pendingChanges.getState("DELETE").getFlags(gone));
        assertEquals(2, subjects(list).size());

        clickPositive();

        // After confirmation the delete is pending, the row is gone and the selection has ended.
        assertEquals(1, MailServiceBase.pendingChanges.getState("DELETE").getFlags(gone));
        assertEquals("[Keep me]", subjects(list).toString());
        assertFalse(MailListFragment.isSelectionActive());
    }

    @Test
    public void aPop3MailDeletedHereStaysDeletedWhileTheServerKeepsIt() throws Exception {
        MailListFragment list = startOnServer(Account.POP3, "secret");
        GreenMailUtil.sendTextEmail("ann@example.com", "bob@localhost", "Read and done", "Body",
                greenMail.getSmtp().getServerSetup());
        pressRefresh(list);
        list.updateCmdBar(positionOf(list, "Read and done"), -1, false);
        list.cmdBar.batch[0].performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The box shows the account's default: the mail stays on the server.
        CheckBox keep = (CheckBox) Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals(context.getString(R.string.deleteMailConfirmCheckBox), keep.getText().toString());
        assertTrue(keep.isChecked());
        clickPositive();
        // The second refresh finds the mail still on the server but must not list it again.
        pressRefresh(list);

        assertEquals("[]", subjects(list).toString());
        // The server still holds the mail.
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    public void theRestOfALongPop3MailCompletesTheOpenedMailInPlace() throws Exception {
        MailListFragment list = startOnServer(Account.POP3, "secret");
        account.setMailSizeIndex(0); // "Mail size to download": the smallest size
        account.commit();
        // The body is 2100 lines of 29 characters (60,900 characters) before "THE END". At the
        // smallest download size, the end is never fetched at first.
        GreenMailUtil.sendTextEmail("ann@example.com", "bob@localhost", "Long", "Lorem ipsum dolor sit amet.\r\n".repeat(2100) + "THE END",
                greenMail.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail("ann@example.com", "bob@localhost", "Short", "Hi", greenMail.getSmtp().getServerSetup());
        pressRefresh(list);
        ListView lv = list.getListView();
        // The mail's position in the subject list plus the header count gives the ListView
        // position.
        int pos = lv.getHeaderViewsCount() + positionOf(list, "Long");
        lv.performItemClick(null, pos, lv.getItemIdAtPosition(pos));
        ActivityController<com.htc.android.mail.activity.ReadThreadActivity> read = Robolectric.buildActivity(
                com.htc.android.mail.activity.ReadThreadActivity.class, Shadows.shadowOf(controller.get()).getNextStartedActivity()).setup();
        View[] button = new View[1];
        // Waits for the button that fetches the rest to be created and shown.
        ComposeTestSupport.await("the button shows", () -> (button[0] = findView(read.get().getWindow().getDecorView(),
                com.htc.android.mail.widget.MailProgressAnimBtn.class)) != null && button[0].isShown());
        assertTrue(((android.widget.TextView) button[0].findViewById(R.id.relatedAttachBtn)).getText().toString()
                .startsWith(context.getString(R.string.GetRemain)));
        // Before the click, the cut text lacks the end of the mail.
        assertFalse(read.get().getCurrentAdapter().getExpandedItem().getBodyPlainText().contains("THE END"));

        button[0].findViewById(R.id.relatedAttachBtn).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the request leaves after 1 s
        ComposeTestSupport.await("the whole text shows", () -> !button[0].isShown()
                && read.get().getCurrentAdapter().getExpandedItem().getBodyPlainText().contains("THE END"));
        reload(list);
        // Completing the mail fills in the same row. It must not add a second "Long".
        assertEquals(1, java.util.Collections.frequency(subjects(list), "Long"));
        read.pause().stop().destroy();
    }

    @Test
    public void deleteWithoutAskingWhenTheAccountSaysSo() throws Exception {
        addAccount(0);
        long gone = addMail(inbox, "Delete me", "Bob", 1000L, 1, 0);
        MailListFragment list = start();

        list.updateCmdBar(positionOf(list, "Delete me"), -1, false);
        list.cmdBar.batch[0].performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertFalse(DialogUtil.isDialogShowing(list.getActivity().getFragmentManager()));
        // With asking turned off for the account, the delete is pending at once and no dialog is
        // shown.
        assertEquals(1, MailServiceBase.pendingChanges.getState("DELETE").getFlags(gone));
        assertEquals("[]", subjects(list).toString());
    }

    @Test
    public void moveOffersOtherFoldersOnlyAndTakesTheMailOut() throws Exception {
        addAccount(1);
        long moved = addMail(inbox, "Move me", "Bob", 1000L, 1, 0);
        addMail(inbox, "Stay", "Carl", 2000L, 1, 0);
        MailListFragment list = start();

        // An adapter like the one the move picker shows, built on the inbox as the source folder.
        MailboxListAdapter folders = new MailboxListAdapter(list.getActivity(), account, inbox, context);
        Mailboxs boxes = account.getMailboxs();
        int trashPos = -1;
        for (int i = 0; i < boxes.size(); i++) {
            Mailbox box = boxes.get(i);
            // The current folder, outbox and drafts are not move targets. They return no folder
            // and their rows are disabled.
            if (box.getMailboxId() == inbox.getMailboxId() || box.isOutbox() || box.isDrafts()) {
                assertNull(folders.getTargetMailbox(account, inbox, i, context));
                assertFalse(folders.isEnabled(i));
            } else if (box.isTrash()) {
                trashPos = i;
            }
        }
        assertEquals(account.getTrashMailbox().getMailboxId(), folders.getTargetMailbox(account, inbox, trashPos, context).getMailboxId());

        list.updateCmdBar(positionOf(list, "Move me"), -1, false);
        list.cmdBar.batch[2].performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Picks the trash row as the move target.
        list.secondaryItemClick.onItemClick(null, null, trashPos, trashPos);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // A move is recorded as a pending delete from the source folder.
        assertEquals(1, MailServiceBase.pendingChanges.getState("DELETE").getFlags(moved));
        assertEquals("[Stay]", subjects(list).toString());
    }

    @Test
    public void sortPicksTheColumnAndAgainTurnsItsOrderRound() throws Exception {
        addAccount(1);
        addMail(inbox, "b second", "Zed", 1000L, 1, 0);
        addMail(inbox, "a first", "Amy", 2000L, 1, 0);
        addMail(inbox, "c third", "Max", 3000L, 1, 0);
        MailListFragment list = start();
        // The default order is newest first, by date.
        assertEquals("[c third, a first, b second]", subjects(list).toString());

        // the sort dialog's third row is the subject: A to Z first
        list.markListener.onClick(NO_DIALOG, 2);
        settle(list);
        reload(list);
        assertEquals(5, account.getSortBy());
        assertEquals("[a first, b second, c third]", subjects(list).toString());

        // Picking the same sort row again flips the order, stored as 4.
        list.markListener.onClick(NO_DIALOG, 2);
        reload(list);
        assertEquals(4, account.getSortBy());
        assertEquals("[c third, b second, a first]", subjects(list).toString());
    }

    @Test
    public void unreadFilterKeepsMailsReadWhileItShows() throws Exception {
        addAccount(1);
        long first = addMail(inbox, "Unread one", "Bob", 1000L, 0, 0);
        addMail(inbox, "Unread two", "Carl", 2000L, 0, 0);
        addMail(inbox, "Read", "Dan", 3000L, 1, 0);
        MailListFragment list = start();

        // the filter dialog's second row is "Unread"
        list.listState.updateFilterItems();
        list.flagListener.onClick(NO_DIALOG, 1);
        settle(list);
        reload(list);
        assertEquals(MailListFragment.TAB_UNREAD, account.getFilterBy());
        assertEquals("[Unread two, Unread one]", subjects(list).toString());

        // a mail opened from the unread list is read, and stays in it
        list.onMailItemClick(positionOf(list, "Unread one"), first, list.listState);
        ContentValues read = new ContentValues();
        read.put("_read", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(MailProviderContract.messages, first), read, null, null);
        reload(list);
        assertEquals("[Unread two, Unread one]", subjects(list).toString());
    }

    @Test
    public void theSearchKeyOpensTheSearchAndTypedTextNarrowsTheList() throws Exception {
        addAccount(1);
        addMail(inbox, "Lunch plans", "Bob", 1000L, 0, 0);
        addMail(inbox, "Budget", "Carl", 2000L, 0, 0);
        MailListFragment list = start();

        MultipleActivitiesMain main = controller.get();
        main.onKeyDown(android.view.KeyEvent.KEYCODE_SEARCH,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_SEARCH));
        settle(list);
        // The search key puts the list into search mode before any text is typed.
        assertTrue(list.isSearching);
        main.actionBar.searchTextView.setText("lunch");
        settle(list);
        // Matching ignores case: "lunch" finds "Lunch plans".
        assertEquals("[Lunch plans]", subjects(list).toString());
    }

    @Test
    public void tappingAMailOpensItInTheReadScreen() throws Exception {
        addAccount(1);
        long id = addMail(inbox, "Open me", "Bob", 1000L, 0, 0);
        MailListFragment list = start();
        ListView lv = list.getListView();
        int pos = lv.getHeaderViewsCount() + positionOf(list, "Open me");

        lv.performItemClick(null, pos, lv.getItemIdAtPosition(pos));

        Intent read = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.htc.android.mail.activity.ReadThreadActivity", read.getComponent().getClassName());
        // The read screen is handed the tapped mail's id.
        assertEquals(id, read.getLongExtra("messageId", -1L));
    }

    @Test
    public void allAccountsListsTheInboxesOfEveryAccount() throws Exception {
        addAccount(1);
        addMail(inbox, "To Ann", "Bob", 1000L, 0, 0);
        ContentValues second = new ContentValues();
        second.put("_emailaddress", "zed@example.com");
        addAccount(1, second);
        // inbox now belongs to the second account, so this mail is Zed's.
        addMail(inbox, "To Zed", "Carl", 2000L, 0, 0);
        // start() cannot be used here, because the combined list's tab is tagged with the combined
        // id.
        accountId = Account.COMBINED_ID;
        controller = Robolectric.buildActivity(MultipleActivitiesMain.class,
                new Intent(Intent.ACTION_MAIN).putExtra("accountId", Account.COMBINED_ID)).setup();
        MailListFragment list = ((MailListTabFragment) controller.get().getFragmentManager()
                .findFragmentByTag(String.valueOf(accountId))).listFragment;
        settle(list);

        // Both accounts' inboxes are merged and ordered newest first.
        assertEquals("[To Zed, To Ann]", subjects(list).toString());
    }

    @Test
    public void tappingAMailInsideAConversationOpensThatMail() throws Exception {
        // A static flag turns the threaded view on. It is reset in the finally block so later
        // tests see the plain list.
        DebugFlags.threadedView = true;
        try {
            addAccount(1);
            long first = addMail(inbox, "Lunch", "Bob", 1000L, 0, 0);
            addMail(inbox, "Lunch", "Carl", 2000L, 0, 0);
            addMail(inbox, "Other", "Dan", 3000L, 0, 0);
            MailListFragment list = start();
            ExpandableListView lv = (ExpandableListView) list.getListView();
            // the conversations newest first: "Other", then "Lunch" with its mails newest first
            lv.expandGroup(1);
            settle(list);
            // Group 1 is "Lunch" and its child 1 is the older mail, whose id is first.
            int pos = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));

            lv.performItemClick(null, pos, lv.getItemIdAtPosition(pos));

            Intent read = Shadows.shadowOf(controller.get()).getNextStartedActivity();
            assertEquals("com.htc.android.mail.activity.ReadThreadActivity", read.getComponent().getClassName());
            assertEquals(first, read.getLongExtra("messageId", -1L));
        } finally {
            DebugFlags.threadedView = false;
        }
    }
}
