/*
 * Runs the contacts, calendar and tasks syncs of an account the way the system would. sync() finds
 * the package's SyncAdapter service whose metadata names the authority and the account type,
 * builds it and calls onPerformSync directly. setUp installs TestStoreProvider under the contacts,
 * calendar and two task authorities. It creates the account through EASAppSvc.addAccount2 and
 * binds that service instance, so the adapters reach it. Tests add, change or delete items on the
 * ActiveSyncServer or rows in the providers, run one or more syncs, and read results back with
 * first(). Server folder "3" holds calendar items, "4" contacts and "5" tasks.
 */
package com.htc.android.mail.eassvc.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.htc.android.mail.easclient.SyncStatusHost;
import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.EasServiceAccounts;
import com.htc.android.mail.eassvc.TestStoreProvider;
import com.htc.android.mail.provider.MailProvider;
import com.htc.common.ContentUris2;
import com.microsoft.exchange.ActiveSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The system starts the contacts, calendar and tasks syncs of an Exchange account through the sync
 * adapters, which hand them to the bound Exchange service; the server's items land in the
 * contacts and calendar providers and the tasks store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusHost.class)
public class PimSyncAdapterTest {
    private ActiveSyncServer server;
    private Context context;
    private EASAppSvc service;

    @Before
    public void setUp() throws Exception {
        server = new ActiveSyncServer();
        Application app = RuntimeEnvironment.getApplication();
        context = app;
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        // Contacts and calendar get separate TestStoreProvider instances, so each keeps its own
        // database.
        Robolectric.setupContentProvider(TestStoreProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(TestStoreProvider.class, CalendarContract.AUTHORITY);
        TestStoreProvider tasks = Robolectric.setupContentProvider(TestStoreProvider.class, "com.htc.task");
        // The same tasks instance is also registered under the second task authority, so both
        // authorities read and write one database.
        ShadowContentResolver.registerProviderInternal("com.htc.task.dm", tasks);
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.htc.task";
        info.name = TestStoreProvider.class.getName();
        info.packageName = app.getPackageName();
        // A ProviderInfo for the tasks authority is added to the package manager, so code that
        // looks the provider up there finds it.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        // The static account list is cleared before this test's service is created.
        EasServiceAccounts.forget();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_SYNC_SETTINGS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        service = Robolectric.buildService(EASAppSvc.class).create().get();
        assertTrue(service.waitForInitComplete());
        // the account as setup has the service make it, tasks among its sources
        Bundle account = new Bundle();
        account.putString("emailAddr", server.user + "@example.org");
        account.putString("serverAddr", server.address());
        account.putString("username", server.user);
        account.putString("password", server.password);
        account.putBoolean("syncTasks", true);
        // addAccount2 must report 1 under "extra.htc.eas.result", and tasks are synced because
        // "syncTasks" was set.
        assertEquals(1, service.addAccount2(account, true).getInt("extra.htc.eas.result"));
        // This binds this service instance to its component, so any adapter's bindService receives
        // its binder rather than starting another service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EASAppSvc.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The system's part of a sync requested under the authority: the adapter that the manifest
     * declares for the account type and authority performs it, where the account is syncable.
     */
    private void sync(String authority) throws Exception {
        // The default account name is the email address addAccount2 was given in setUp.
        sync(authority, server.user + "@example.org");
    }

    private void sync(String authority, String accountName) throws Exception {
        Account account = new Account(accountName, "com.htc.android.mail.eas");
        // The sync runs only for an account marked syncable for the authority; a value of 0 or
        // less fails with the authority as the message.
        assertTrue(authority, ContentResolver.getIsSyncable(account, authority) > 0);
        PackageManager pm = context.getPackageManager();
        String ns = "http://schemas.android.com/apk/res/android";
        // This scans the package's services that answer the SyncAdapter action, fetched with
        // meta-data so that each one's sync-adapter XML can be loaded.
        for (ResolveInfo r : pm.queryIntentServices(new Intent("android.content.SyncAdapter").setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = r.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter");
            // This skips to the XML's root element, whose android-namespace attributes hold the
            // authority and the account type.
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            if (authority.equals(xml.getAttributeValue(ns, "contentAuthority"))
                    && account.type.equals(xml.getAttributeValue(ns, "accountType"))) {
                BaseSyncAdapterService adapter = Robolectric.buildService(
                        Class.forName(r.serviceInfo.name).asSubclass(BaseSyncAdapterService.class)).create().get();
                // Work that create() posted to the main looper runs before the sync starts.
                shadowOf(Looper.getMainLooper()).idle();
                Bundle extras = new Bundle();
                // "force" is the sync extra for a manual sync.
                extras.putBoolean("force", true);
                SyncResult result = new SyncResult();
                // onPerformSync runs on the test thread with a null provider client, and a result
                // that sets tooManyRetries fails the test.
                adapter.syncAdapter.onPerformSync(account, extras, authority, null, result);
                assertFalse(authority, result.tooManyRetries);
                return;
            }
        }
        // This is reached when no declared adapter matches both the authority and the account
        // type.
        throw new AssertionError("no sync adapter for " + authority);
    }

    /**
     * Returns the first matching row's value of one column as a string, or null when no row
     * matches, and closes the cursor in either case.
     */
    private String first(Uri uri, String column, String selection, String... args) {
        Cursor c = context.getContentResolver().query(uri, new String[] {column}, selection, args, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void serverContactEventAndTaskArriveThroughTheSyncAdapters() throws Exception {
        // addItem returns the new item's server id, which later becomes the raw contact's
        // sourceid.
        String contactId = server.addItem("4", "FileAs", "Bob Smith", "FirstName", "Bob", "LastName", "Smith",
                "Email1Address", "bob@example.org", "MobileTelephoneNumber", "555-0100", "JobTitle", "Engineer", "Spouse", "Ann");
        server.addItem("3", "Subject", "Design review", "Location", "Room 1", "UID", "uid-1",
                "StartTime", "20240201T090000Z", "EndTime", "20240201T100000Z");
        server.addItem("5", "Subject", "File the report", "Importance", "2", "Complete", "0",
                "UtcDueDate", "2024-02-02T00:00:00.000Z", "DueDate", "2024-02-02T00:00:00.000Z");

        // The three syncs run one after another, each through the adapter declared for its
        // authority.
        sync(ContactsContract.AUTHORITY);
        sync(CalendarContract.AUTHORITY);
        sync("com.htc.task.dm");

        // The raw contact is found by sourceid and each Data row by raw_contact_id and mimetype:
        // the name and the email are in data1, and the job title is in data4 of the organization
        // row.
        String rawId = first(ContactsContract.RawContacts.CONTENT_URI, "_id", "sourceid=?", contactId);
        assertEquals("Bob Smith", first(ContactsContract.Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?",
                rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("bob@example.org", first(ContactsContract.Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?",
                rawId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        assertEquals("Engineer", first(ContactsContract.Data.CONTENT_URI, "data4", "raw_contact_id=? AND mimetype=?",
                rawId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE));
        // A field with no contacts column is kept as "name=value" in data1 under a custom
        // mimetype.
        assertEquals("Spouse=Ann", first(ContactsContract.Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?",
                rawId, "vnd.android.cursor.item/htceas_unsupport"));

        assertEquals("Room 1", first(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.EVENT_LOCATION, "title=?", "Design review"));
        // DTSTART holds the UTC StartTime as epoch milliseconds, and first() reads it back as
        // text.
        assertEquals("1706778000000", first(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.DTSTART, "title=?", "Design review"));

        // Tasks are read through ContentUris2.getTasksUri with the account type and name. Priority
        // must match the server's Importance, and IsSyncing must be back to "0" after the sync.
        Uri taskUri = ContentUris2.getTasksUri("com.htc.android.mail.eas", server.user + "@example.org");
        assertEquals("2", first(taskUri, "Priority", "Title=?", "File the report"));
        assertEquals("0", first(taskUri, "IsSyncing", "Title=?", "File the report"));
    }

    @Test
    public void serverChangeAndDeleteOfContactsReachThePhone() throws Exception {
        String kept = server.addItem("4", "FileAs", "Bob Smith", "FirstName", "Bob", "Email1Address", "bob@example.org");
        String gone = server.addItem("4", "FileAs", "Eve Old", "FirstName", "Eve");
        sync(ContactsContract.AUTHORITY);
        // The kept contact's raw id is taken now, so the asserts below show that the change
        // updated this same row and did not replace it.
        String rawId = first(ContactsContract.RawContacts.CONTENT_URI, "_id", "sourceid=?", kept);

        server.changeItem("4", kept, "Email1Address", "bob@work.example.org");
        server.deleteItem("4", gone);
        sync(ContactsContract.AUTHORITY);

        assertEquals("bob@work.example.org", first(ContactsContract.Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?",
                rawId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        // The raw contact of the deleted item is gone, so first() returns null.
        assertEquals(null, first(ContactsContract.RawContacts.CONTENT_URI, "_id", "sourceid=?", gone));
        assertEquals(rawId, first(ContactsContract.RawContacts.CONTENT_URI, "_id", "sourceid=?", kept));
    }

    @Test
    public void eventAndTaskAddedOnThePhoneGoToTheServer() throws Exception {
        // The calendar sync first creates the account's calendar row, whose _id the new event
        // needs.
        sync(CalendarContract.AUTHORITY);
        sync("com.htc.task.dm");
        String calendarId = first(CalendarContract.Calendars.CONTENT_URI, "_id", "account_name=?", server.user + "@example.org");
        ContentValues event = new ContentValues();
        event.put("calendar_id", calendarId);
        event.put("title", "Dentist");
        event.put("dtstart", 1706778000000L);
        event.put("dtend", 1706781600000L);
        event.put("allDay", 0);
        // dirty 1 and deleted 0 mark the event as a local change that the next calendar sync must
        // send.
        event.put("dirty", 1);
        event.put("deleted", 0);
        long eventId = ContentUris.parseId(context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event));
        Uri taskUri = ContentUris2.getTasksUri("com.htc.android.mail.eas", server.user + "@example.org");
        ContentValues task = new ContentValues();
        // These columns get an explicit 0 because TestStoreProvider has no column defaults and
        // would leave them null.
        for (String zero : new String[] {"UTCStartDate", "StartDate", "ReminderTime", "DateCompleted", "_recur_regen",
                "_recur_start_date", "_recur_dead_occur", "IsDeleted", "IsDirty", "IsSyncing"}) {
            task.put(zero, 0);
        }
        task.put("Title", "Renew passport");
        task.put("UTCDueDate", 1706832000000L);
        task.put("DueDate", 1706832000000L);
        task.put("ReminderSet", "0");
        task.put("Complete", "0");
        task.put("Priority", "2");
        // _add 1 marks the task as new on the phone. After the sync it must be back to "0", with
        // the ServerId the server assigned.
        task.put("_add", 1);
        long taskId = ContentUris.parseId(context.getContentResolver().insert(taskUri, task));

        sync(CalendarContract.AUTHORITY);
        sync("com.htc.task.dm");

        java.util.Map<String, String> sentEvent = server.pim.get("3").get(0);
        assertEquals("Dentist", sentEvent.get("Subject"));
        // The event's millisecond start reaches the server as a compact UTC StartTime, the
        // server's ServerId comes back as _sync_id, and dirty is cleared.
        assertEquals("20240201T090000Z", sentEvent.get("StartTime"));
        assertEquals(sentEvent.get("ServerId"), first(CalendarContract.Events.CONTENT_URI, "_sync_id", "_id=?", String.valueOf(eventId)));
        assertEquals("0", first(CalendarContract.Events.CONTENT_URI, "dirty", "_id=?", String.valueOf(eventId)));
        java.util.Map<String, String> sentTask = server.pim.get("5").get(0);
        assertEquals("Renew passport", sentTask.get("Subject"));
        // The task's UTCDueDate in milliseconds is sent as the server's UtcDueDate string.
        assertEquals("2024-02-02T00:00:00.000Z", sentTask.get("UtcDueDate"));
        assertEquals(sentTask.get("ServerId"), first(taskUri, "ServerId", "_id=?", String.valueOf(taskId)));
        assertEquals("0", first(taskUri, "_add", "_id=?", String.valueOf(taskId)));
    }

    @Test
    public void contactAddedOnThePhoneGoesToTheServerOnce() throws Exception {
        sync(ContactsContract.AUTHORITY);
        // The raw contact carries the account's name and type, is marked dirty and is not deleted,
        // which is what the contacts sync treats as a phone-side add.
        ContentValues raw = new ContentValues();
        raw.put("account_name", server.user + "@example.org");
        raw.put("account_type", "com.htc.android.mail.eas");
        raw.put("dirty", 1);
        raw.put("deleted", 0);
        long rawId = ContentUris.parseId(context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put("raw_contact_id", rawId);
        // In the StructuredName row, data1 is the display name, data2 the given name and data3 the
        // family name.
        name.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put("data1", "Carol Jones");
        name.put("data2", "Carol");
        name.put("data3", "Jones");
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues email = new ContentValues();
        email.put("raw_contact_id", rawId);
        email.put("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        email.put("data1", "carol@example.org");
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, email);

        // Two syncs run in a row, and the second must not send the contact again, which holds only
        // if the first cleared dirty and stored the sourceid.
        sync(ContactsContract.AUTHORITY);
        sync(ContactsContract.AUTHORITY);

        // Exactly one item must have reached the server's contacts folder.
        assertEquals(1, server.pim.get("4").size());
        java.util.Map<String, String> item = server.pim.get("4").get(0);
        assertEquals("Carol", item.get("FirstName"));
        assertEquals("Jones", item.get("LastName"));
        assertEquals("carol@example.org", item.get("Email1Address"));
        assertEquals(item.get("ServerId"), first(ContactsContract.RawContacts.CONTENT_URI, "sourceid", "_id=?", String.valueOf(rawId)));
        assertEquals("0", first(ContactsContract.RawContacts.CONTENT_URI, "dirty", "_id=?", String.valueOf(rawId)));
    }

    @Test
    public void aServerChangeReachesOnlyTheContactOfItsOwnAccount() throws Exception {
        // The second server's user is set before the account is added, so addAccount2 gets that
        // username.
        ActiveSyncServer other = new ActiveSyncServer();
        try {
            other.user = "bob";
            Bundle account = new Bundle();
            account.putString("emailAddr", "bob@example.net");
            account.putString("serverAddr", other.address());
            account.putString("username", other.user);
            account.putString("password", other.password);
            assertEquals(1, service.addAccount2(account, true).getInt("extra.htc.eas.result"));
            String mine = server.addItem("4", "FileAs", "Carol Jones", "FirstName", "Carol", "Email1Address", "carol@example.org");
            String theirs = other.addItem("4", "FileAs", "Dan Brown", "FirstName", "Dan", "Email1Address", "dan@example.org");
            // Both servers give their first item the same server id, so sourceid alone cannot tell
            // the two raw contacts apart, and the lookups below also filter on account_name.
            assertEquals(mine, theirs); // each server numbers its own items
            sync(ContactsContract.AUTHORITY);
            sync(ContactsContract.AUTHORITY, "bob@example.net");

            // Only the second account's contact changes on the server, so the first account's
            // contact with the same sourceid must keep its email.
            other.changeItem("4", theirs, "Email1Address", "dan@work.example.org");
            sync(ContactsContract.AUTHORITY, "bob@example.net");

            String myRawId = first(ContactsContract.RawContacts.CONTENT_URI, "_id", "sourceid=? AND account_name=?", mine,
                    server.user + "@example.org");
            String theirRawId = first(ContactsContract.RawContacts.CONTENT_URI, "_id", "sourceid=? AND account_name=?", theirs,
                    "bob@example.net");
            assertEquals("carol@example.org", first(ContactsContract.Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?",
                    myRawId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
            assertEquals("dan@work.example.org", first(ContactsContract.Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?",
                    theirRawId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        } finally {
            // The extra server is stopped in finally, even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void serverChangesOfTasksArriveWhenTheLastChangedTaskIsGoneFromThePhone() throws Exception {
        String kept = server.addItem("5", "Subject", "File the report", "Importance", "1", "Complete", "0");
        String gone = server.addItem("5", "Subject", "Call the bank", "Importance", "1", "Complete", "0");
        sync("com.htc.task.dm");
        Uri taskUri = ContentUris2.getTasksUri("com.htc.android.mail.eas", server.user + "@example.org");
        // One task is deleted on the phone by its ServerId, and the count of 1 shows that exactly
        // one row matched.
        assertEquals(1, context.getContentResolver().delete(taskUri, "ServerId=?", new String[] {gone}));

        server.changeItem("5", kept, "Subject", "File the annual report");
        // The server's latest change concerns the task no longer on the phone, yet the sync must
        // still apply the earlier change to the kept task, which is matched by its ServerId.
        server.changeItem("5", gone, "Subject", "Call the bank today");
        sync("com.htc.task.dm");

        assertEquals(kept, first(taskUri, "ServerId", "Title=?", "File the annual report"));
    }
}
