/*
 * Drives the three picker activities under Robolectric against the registered mail provider, plus
 * a fake contacts provider for the group picker. Each test starts a picker and waits in
 * awaitDialogList for its background load to show a dialog. It then reads the rows, clicks one
 * through click, and checks the activity's result code, its result intent and that it is
 * finishing. setUp first clears the cached account singletons, so accounts inserted in one test
 * are not served from a cache an earlier test filled.
 */
package com.htc.android.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.lib1.popup.widget.ac;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * The account, contact group and tag pickers as the mail list starts them: each loads its choices
 * in the background, shows them in a dialog, and returns the picked one as its result.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    private Application context;

    /** The groups of the contacts provider, as the picker's query asks for them. */
    public static class ContactGroups extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns the same three rows for any query, ignoring URI, projection, selection and
            // order. Only the family group is read-only, and its title keeps the system prefix the
            // picker is expected to hide.
            MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Groups.TITLE,
                    ContactsContract.Groups.GROUP_IS_READ_ONLY });
            c.addRow(new Object[] { "Work", 0 });
            c.addRow(new Object[] { "System Group: Family", 1 });
            c.addRow(new Object[] { "Book club", 0 });
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        // Static singletons outlive a single test, so each instance field is set to null by
        // reflection. Later lookups then cannot reuse accounts cached by an earlier test.
        for (Class<?> c : new Class<?>[] { AccountPool.class, AccountPool.AccountLookup.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private long insertAccount(String address) {
        ContentValues values = new ContentValues();
        values.put("_name", address);
        values.put("_desc", address);
        values.put("_emailaddress", address);
        values.put("_protocol", 2);
        values.put("_inserver", "localhost");
        values.put("_outserver", "localhost");
        values.put("_username", address);
        // The password column holds the scrambled form that Account.scrambleString produces.
        values.put("_password", Account.scrambleString("secret"));
        // Fills the remaining columns with their defaults before the row is inserted.
        MailUtils.applyDefaultValues(values, context);
        // Returns the new account's row ID, parsed from the inserted URI.
        return ContentUris.parseId(Account.insertAccount(context, values));
    }

    /** Lets the picker's background load finish and returns the list of the dialog it shows. */
    private static ListView awaitDialogList() throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about five seconds. Each round runs what has been
        // posted to the main looper, then looks for a showing dialog; the sleep gives the
        // background load time to finish.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                return ((ac) d).b();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    private static int positionOf(ListView list, String text) {
        for (int p = 0; p < list.getCount(); p++) {
            // Rows are matched by their string form, so an item's toString must give its shown
            // text. A missing row fails the test rather than returning -1.
            if (text.equals(String.valueOf(list.getItemAtPosition(p)))) {
                return p;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    private static void click(ListView list, int position) {
        // The row view is passed as null. The idle then lets any work the click posted to the main
        // thread run before the test checks the result.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAccountPickerReturnsThePickedAccount() throws Exception {
        insertAccount("ann@example.com");
        long second = insertAccount("bob@example.com");
        AccountListDialogPicker picker = Robolectric.buildActivity(AccountListDialogPicker.class,
                new Intent(context, AccountListDialogPicker.class)).setup().get();
        ListView list = awaitDialogList();
        // the leading "all accounts" row, then one row per account
        assertEquals(3, list.getCount());

        // Position 2 is the second account after the leading row, so the result must carry the ID
        // returned for bob.
        click(list, 2);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(second, shadowOf(picker).getResultIntent().getLongExtra("accountId", -1));
        // Picking an account finishes the activity as well as setting its result.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theAccountPickerListsAnAccountAddedWhileItWasOpen() throws Exception {
        insertAccount("ann@example.com");
        ActivityController<AccountListDialogPicker> picker = Robolectric.buildActivity(AccountListDialogPicker.class,
                new Intent(context, AccountListDialogPicker.class)).setup();
        assertEquals(2, awaitDialogList().getCount());
        // Kept to detect when a new dialog replaces it.
        Dialog first = ShadowDialog.getLatestDialog();

        // Pausing and then resuming with a new account in between must make the picker load its
        // list again.
        picker.pause();
        insertAccount("bob@example.com");
        picker.resume();

        // the list is loaded again in the background and shown in a new dialog
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == first; i++) {
            // Keeps waiting until a dialog other than the first is the latest, so awaitDialogList
            // does not return the first dialog's list.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(3, awaitDialogList().getCount());
    }

    @Test
    public void theGroupPickerReturnsTheGroupsStoredTitle() throws Exception {
        // Registers the fake groups under the contacts authority so the picker's query reaches
        // them.
        Robolectric.setupContentProvider(ContactGroups.class, "com.android.contacts");
        // The extra names the current group, which the dialog must show checked.
        Intent intent = new Intent(context, ContactGroupDialogPicker.class).putExtra("contactGroup", "Work");
        ContactGroupDialogPicker picker = Robolectric.buildActivity(ContactGroupDialogPicker.class, intent).setup().get();
        ListView list = awaitDialogList();
        // shown sorted by their shown titles, the system group without its prefix
        assertEquals("Book club", String.valueOf(list.getItemAtPosition(0)));
        assertEquals("Family", String.valueOf(list.getItemAtPosition(1)));
        assertEquals("Work", String.valueOf(list.getItemAtPosition(2)));
        // "Work" sorts last, at position 2, and is checked because it matches the extra.
        assertEquals(2, list.getCheckedItemPosition());

        click(list, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result holds the stored title with its prefix, not the shown "Family".
        assertEquals("System Group: Family", shadowOf(picker).getResultIntent().getStringExtra("contactGroup"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theTagPickerReturnsThePickedTagAndNothingForTheCurrentOne() throws Exception {
        ContentValues tag = new ContentValues();
        tag.put("_tagName", "Travel");
        long travel = ContentUris.parseId(context.getContentResolver().insert(MailProviderContract.tags, tag));
        tag.put("_tagName", "bills");
        // The same values object is reused with a new name, giving a second tag row.
        context.getContentResolver().insert(MailProviderContract.tags, tag);

        // The tagId extra marks Travel as the current tag.
        Intent intent = new Intent(context, TagDialogPicker.class).putExtra("tagId", travel);
        TagDialogPicker picker = Robolectric.buildActivity(TagDialogPicker.class, intent).setup().get();
        ListView list = awaitDialogList();
        // no tag, starred, then the tags by name whatever their case
        assertEquals(4, list.getCount());
        assertEquals("Starred", String.valueOf(list.getItemAtPosition(1)));
        // In plain code-point order "Travel" (T is 84) would come before "bills" (b is 98). So
        // bills at position 2 shows that the sort ignores case.
        assertEquals("bills", String.valueOf(list.getItemAtPosition(2)));
        assertEquals(positionOf(list, "Travel"), list.getCheckedItemPosition());

        click(list, positionOf(list, "bills"));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("bills", shadowOf(picker).getResultIntent().getStringExtra("tagName"));
        assertTrue(picker.isFinishing());

        // Clears the recorded dialogs so awaitDialogList cannot return the first picker's dialog.
        ShadowDialog.reset();
        TagDialogPicker again = Robolectric.buildActivity(TagDialogPicker.class, intent).setup().get();
        list = awaitDialogList();
        click(list, positionOf(list, "Travel"));
        // Picking the current tag again gives a cancelled result with no intent, though the picker
        // still finishes.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertNull(shadowOf(again).getResultIntent());
        assertTrue(again.isFinishing());
    }
}
