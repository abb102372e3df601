/*
 * Runs EASAppSvc against a local ActiveSyncServer that records each request it gets. setUp inserts
 * one account row into MailProvider that points at the server's address, clears the service's
 * static account list and grants INTERNET, and only then builds the service, so at init the
 * service loads that one account. Each test calls a service entry point, folder sync or mail sync.
 * It then checks both what the server recorded and what the service wrote to the mail provider.
 * The service must report its init complete before any test call.
 */
package com.htc.android.mail.eassvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.android.mail.Account;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.microsoft.exchange.ActiveSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/**
 * Requests of EASAppSvc go through its request queue and SyncManager to the account's server
 * address: here the ActiveSync stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class EasAppSvcRequestTest {
    private ActiveSyncServer server;
    private Context context;
    private long accountId;
    private EASAppSvc service;

    @Before
    public void setUp() throws Exception {
        server = new ActiveSyncServer();
        // MailProvider is registered under the "mail" authority, so the rows inserted here and the
        // ones the service reads and writes go through the same provider.
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        ContentValues v = new ContentValues();
        v.put("_protocol", 4);
        v.put("_desc", "Work");
        v.put("_emailaddress", "alice@example.org");
        // _inserver holds the loopback server's address, so every request the service builds for
        // this account reaches the server that records it.
        v.put("_inserver", server.address());
        v.put("_useSSLin", 0);
        v.put("_username", "alice");
        // The password is stored in the form Account.scrambleString produces, not as plain text.
        v.put("_password", Account.scrambleString("secret"));
        v.put("_easDomain", "");
        v.put("_easSvrProtocol", "14.1");
        v.put("_easDeviceID", "dev42");
        v.put("_easDeviceType", "Android");
        v.put("_del", -1);
        Uri uri = context.getContentResolver().insert(MailProviderContract.accounts, v);
        // insert returns the new row's uri, and its last segment is the row id that every service
        // call below takes.
        accountId = Long.parseLong(uri.getLastPathSegment());
        // the account list is static: each test's service loads its own account
        EASAppSvc.accountList = null;
        // the service skips its requests without the network permission
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        service = Robolectric.buildService(EASAppSvc.class).create().get();
        // waitForInitComplete must return true before any request is made, since the calls below
        // depend on the account list loaded at init.
        assertTrue(service.waitForInitComplete());
    }

    @After
    public void tearDown() {
        // Each test has its own server, which is stopped here so it does not outlive the test.
        server.stop();
    }

    @Test
    public void folderSyncReachesTheServerAndStoresTheFolders() {
        // updateFolderHierarchy must return 0 here, or the test fails before the server's record
        // is inspected.
        assertEquals(0, service.updateFolderHierarchy(accountId, true, true, false));

        // requestsOf filters the server's record by command name. The first FolderSync must carry
        // the row's username, device id and device type as query parameters and its protocol
        // version as a header.
        List<ActiveSyncServer.Request> sent = server.requestsOf("FolderSync");
        assertFalse(sent.isEmpty());
        ActiveSyncServer.Request r = sent.get(0);
        assertEquals("POST", r.method);
        assertEquals("alice", r.query.get("User"));
        assertEquals("dev42", r.query.get("DeviceId"));
        assertEquals("Android", r.query.get("DeviceType"));
        assertEquals("14.1", r.headers.get("ms-asprotocolversion"));

        // Mailboxes are read back ordered by _serverid and joined as "serverid=name;" pairs, so a
        // failing assertion prints the whole list.
        Cursor c = context.getContentResolver().query(MailProviderContract.mailboxes,
                new String[] {"_serverid", "_shortname"}, "_account = ?",
                new String[] {String.valueOf(accountId)}, "_serverid");
        assertNotNull(c);
        StringBuilder names = new StringBuilder();
        while (c.moveToNext()) {
            names.append(c.getString(0)).append('=').append(c.getString(1)).append(';');
        }
        c.close();
        // indexOf on the joined string checks that each folder is present, however many other
        // folders the server returns.
        assertTrue(names.toString(), names.indexOf("1=Inbox;") >= 0);
        assertTrue(names.toString(), names.indexOf("2=Sent Items;") >= 0);
    }

    @Test
    public void folderSyncLeavesTheFoldersOfOtherAccounts() {
        // A second account with its own _sentfolder value, which the folder sync of the first
        // account must leave as it is.
        ContentValues v = new ContentValues();
        v.put("_protocol", 2);
        v.put("_desc", "Home");
        v.put("_emailaddress", "bob@example.org");
        v.put("_sentfolder", "Sent");
        v.put("_del", -1);
        context.getContentResolver().insert(MailProviderContract.accounts, v);

        assertEquals(0, service.updateFolderHierarchy(accountId, true, true, false));

        Cursor c = context.getContentResolver().query(MailProviderContract.accounts, new String[] {"_id", "_sentfolder"},
                null, null, null);
        // Two rows are expected: setUp's account and the one added above.
        assertEquals(2, c.getCount());
        while (c.moveToNext()) {
            // setUp's account takes the sent folder name from the server, while the other account
            // keeps the value it was inserted with.
            assertEquals(c.getLong(0) == accountId ? "Sent Items" : "Sent", c.getString(1));
        }
        c.close();
    }

    @Test
    public void mailSyncStoresTheServersMails() {
        // Both mails go into the server folder with id "1", which the first test shows is stored
        // locally as Inbox.
        server.addMail("1", "Quarterly numbers", "bob@example.org", "See the sheet.");
        server.addMail("1", "Lunch", "carol@example.org", "Noon?");
        // The folder sync runs first, so the local mailbox for server folder "1" exists before the
        // mail sync fills it.
        assertEquals(0, service.updateFolderHierarchy(accountId, true, true, false));

        assertTrue(service.syncMailWith(accountId, null));

        assertFalse(server.requestsOf("Sync").isEmpty());
        Cursor c = context.getContentResolver().query(MailProviderContract.messages,
                new String[] {"_subject", "_fromEmail", "_read"}, "_account = ?",
                new String[] {String.valueOf(accountId)}, "_subject");
        // Ordering by _subject puts "Lunch" first, so moveToFirst lands on the second mail added;
        // its _read flag must be 0.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Lunch", c.getString(0));
        assertEquals("carol@example.org", c.getString(1));
        assertEquals(0, c.getInt(2));
        c.close();
    }

    /** With a policy on the server, the first command gets 449; the service provisions and retries. */
    @Test
    public void policyRequiredLeadsToProvisioningAndRetry() {
        server.policy.put("DevicePasswordEnabled", "0");
        server.policy.put("AttachmentsEnabled", "1");

        assertEquals(0, service.updateFolderHierarchy(accountId, true, true, false));

        assertFalse(server.requestsOf("Provision").isEmpty());
        List<ActiveSyncServer.Request> folderSyncs = server.requestsOf("FolderSync");
        ActiveSyncServer.Request last = folderSyncs.get(folderSyncs.size() - 1);
        // The last FolderSync is the retry after provisioning, and it must send a policy key other
        // than "0".
        assertFalse("0".equals(last.headers.get("x-ms-policykey")));
    }
}
