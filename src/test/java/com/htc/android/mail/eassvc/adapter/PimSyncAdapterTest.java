package com.htc.android.mail.eassvc.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.htc.android.mail.eassvc.EASAppSvc;
import com.htc.android.mail.eassvc.EasTestServer;
import com.htc.android.mail.eassvc.TestStoreProvider;
import com.htc.android.mail.provider.MailProvider;
import com.htc.common.ContentUris2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The system starts the contacts, calendar and tasks syncs of an Exchange account through the sync
 * adapters, which hand them to the bound Exchange service; the server's items land in the
 * contacts and calendar providers and the tasks store.
 */
@RunWith(RobolectricTestRunner.class)
public class PimSyncAdapterTest {
    private EasTestServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new EasTestServer();
        Application app = RuntimeEnvironment.getApplication();
        context = app;
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        Robolectric.setupContentProvider(TestStoreProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(TestStoreProvider.class, CalendarContract.AUTHORITY);
        TestStoreProvider tasks = Robolectric.setupContentProvider(TestStoreProvider.class, "com.htc.task");
        ShadowContentResolver.registerProviderInternal("com.htc.task.dm", tasks);
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.htc.task";
        info.name = TestStoreProvider.class.getName();
        info.packageName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        server.insertAccount(context);
        EasTestServer.forgetServiceAccounts();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_SYNC_SETTINGS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        EASAppSvc service = Robolectric.buildService(EASAppSvc.class).create().get();
        assertTrue(service.waitForInitComplete());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EASAppSvc.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void sync(Class<? extends BaseSyncAdapterService> adapterClass, String authority) {
        BaseSyncAdapterService adapter = Robolectric.buildService(adapterClass).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle extras = new Bundle();
        extras.putBoolean("force", true);
        SyncResult result = new SyncResult();
        adapter.syncAdapter.onPerformSync(new Account(server.user + "@example.org", "com.htc.android.mail.eas"), extras, authority, null, result);
        assertFalse(authority, result.tooManyRetries);
    }

    private String first(Uri uri, String column, String selection, String... args) {
        Cursor c = context.getContentResolver().query(uri, new String[] {column}, selection, args, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void serverContactEventAndTaskArriveThroughTheSyncAdapters() {
        String contactId = server.addItem("4", "FileAs", "Bob Smith", "FirstName", "Bob", "LastName", "Smith",
                "Email1Address", "bob@example.org", "MobileTelephoneNumber", "555-0100", "JobTitle", "Engineer");
        server.addItem("3", "Subject", "Design review", "Location", "Room 1", "UID", "uid-1",
                "StartTime", "20240201T090000Z", "EndTime", "20240201T100000Z");
        server.addItem("5", "Subject", "File the report", "Importance", "2", "Complete", "0",
                "UtcDueDate", "2024-02-02T00:00:00.000Z", "DueDate", "2024-02-02T00:00:00.000Z");

        sync(ContactsSyncAdapterService.class, ContactsContract.AUTHORITY);
        sync(CalendarSyncAdapterService.class, CalendarContract.AUTHORITY);
        sync(TasksSyncAdapterService.class, "com.htc.task.dm");

        String rawId = first(ContactsContract.RawContacts.CONTENT_URI, "_id", "sourceid=?", contactId);
        assertEquals("Bob Smith", first(ContactsContract.Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?",
                rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("bob@example.org", first(ContactsContract.Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?",
                rawId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        assertEquals("JobTitle=Engineer", first(ContactsContract.Data.CONTENT_URI, "data1", "raw_contact_id=? AND mimetype=?",
                rawId, "vnd.android.cursor.item/htceas_unsupport"));

        assertEquals("Room 1", first(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.EVENT_LOCATION, "title=?", "Design review"));
        assertEquals("1706778000000", first(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.DTSTART, "title=?", "Design review"));

        Uri taskUri = ContentUris2.getTasksUri("com.htc.android.mail.eas", server.user + "@example.org");
        assertEquals("2", first(taskUri, "Priority", "Title=?", "File the report"));
        assertEquals("0", first(taskUri, "IsSyncing", "Title=?", "File the report"));
    }
}
