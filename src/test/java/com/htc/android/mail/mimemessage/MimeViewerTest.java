/*
 * Runs the whole path of opening an .eml file. The test writes a message file, starts MimeViewer
 * on it with a VIEW intent, and waits for the activity it launches for a result. That intent's uri
 * names a message row in the provider, whose stored headers are checked. The same uri, with its
 * type resolved, must resolve to ReadThreadActivity, which is then started and polled until the
 * body is loaded. Both waits pump the main looper and sleep between rounds because the work
 * finishes asynchronously.
 */
package com.htc.android.mail.mimemessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.htc.android.mail.AccountPool;
import com.htc.android.mail.activity.ReadThreadActivity;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.read.MailThreadAdapter;
import com.htc.android.mail.util.ReadScreenUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Opening an .eml file: MimeViewer imports it as a temporary message and hands it to the read
 * screen, which shows its header and body.
 */
@RunWith(RobolectricTestRunner.class)
public class MimeViewerTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application context;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        // Nulls each class's static instance by reflection so no state carries over between tests.
        for (String name : new String[] { "com.htc.android.mail.AccountPool", "com.htc.android.mail.AccountPool$AccountLookup",
                "com.htc.android.mail.RequestController" }) {
            Field f = Class.forName(name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Empties the message ids ReadScreenUtil keeps in a static field, so the read screen
        // starts without ids from an earlier test.
        ReadScreenUtil.messageIds.destroy();
    }

    private Uri emlFile(String text) throws Exception {
        // newFile fails if the name already exists, so this helper can be called only once per
        // test.
        File f = folder.newFile("note.eml");
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return Uri.fromFile(f);
    }

    /** Waits for the viewer's background import to hand the message on. */
    private static ShadowActivity.IntentForResult awaitHandOver(MimeViewer viewer) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep, about five seconds in total; each round first runs
        // the main looper's pending tasks, so work posted there can run, then looks for a started
        // activity.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing opened");
    }

    @Test
    public void anEmlFileIsImportedAndShownByTheReadScreen() throws Exception {
        // Headers end in CRLF, and the empty line separates them from the body.
        Uri eml = emlFile("From: Bob Smith <bob@example.com>\r\n"
                + "To: Ann <ann@example.com>\r\n"
                + "Subject: Minutes of Monday\r\n"
                + "Date: Mon, 3 Jun 2024 10:15:00 +0000\r\n"
                + "Message-ID: <m1@example.com>\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "\r\n"
                + "We agreed on the budget.\r\n");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(eml, "message/rfc822");
        MimeViewer viewer = Robolectric.buildActivity(MimeViewer.class, view).setup().get();

        Intent opened = awaitHandOver(viewer).intent;
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        long messageId = ContentUris.parseId(opened.getData());
        Cursor c = context.getContentResolver().query(MailProviderContract.messages,
                new String[] { "_subject", "_from", "_fromEmail", "_to" }, "_id = ?",
                new String[] { String.valueOf(messageId) }, null);
        assertTrue(c.moveToFirst());
        assertEquals("Minutes of Monday", c.getString(0));
        assertEquals("bob@example.com", c.getString(2));
        assertTrue(c.getString(3).contains("ann@example.com"));
        c.close();

        // the read screen takes the message by its type
        Intent typed = new Intent(opened).setDataAndType(opened.getData(), opened.resolveType(context));
        ResolveInfo target = context.getPackageManager().resolveActivity(typed, 0);
        assertNotNull(target);
        assertEquals(ReadThreadActivity.class.getName(), target.activityInfo.name);

        // Making the intent explicit starts the resolved activity directly.
        typed.setClassName(context, target.activityInfo.name);
        ReadThreadActivity reader = Robolectric.buildActivity(ReadThreadActivity.class, typed).setup().get();
        ReadScreenUtil.MessageData shown = null;
        // Polls up to 400 rounds of 5 ms until the adapter's expanded item reports its detail
        // loaded, since the item can exist before its body does.
        for (int i = 0; i < 400 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            MailThreadAdapter adapter = reader.getCurrentAdapter();
            if (adapter != null && adapter.getExpandedItem() != null && adapter.getExpandedItem().isDetailLoaded()) {
                shown = adapter.getExpandedItem();
            }
            Thread.sleep(5);
        }
        assertNotNull("the read screen showed nothing", shown);
        assertEquals(messageId, shown.messageId);
        // The assertion message shows the actual body when the expected text is missing.
        assertTrue(shown.getBodyPlainText(), shown.getBodyPlainText().contains("We agreed on the budget."));
    }
}
