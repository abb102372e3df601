/*
 * Starts the debug, backup and main screens under Robolectric and checks their side effects. These
 * are static log flags, a backup request, list item sizes after a font broadcast, a notification
 * cleared on unlock, and a receiver tied to the main screen's life. setUp clears five singletons
 * and the pending changes so no state leaks in from an earlier test. A test that starts the main
 * screen through startMain keeps its controller in main, and tearDown then runs it through pause,
 * stop and destroy.
 */
package com.htc.android.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.htc.android.mail.mailservice.MailIntentService;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.ListItemUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBackupManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The debug and backup screens, and the receivers of the program's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application context;
    private ActivityController<MultipleActivitiesMain> main;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        // Each pair names a class under the package and one of its static fields. Setting the
        // field to null drops any instance cached by an earlier test.
        for (String[] f : new String[][] { { "AccountPool", "instance" }, { "AccountPool$AccountLookup", "instance" },
                { "RequestController", "instance" }, { "mailservice.ControllerService2", "instance" },
                { "server.ServerPool", "instance" } }) {
            Field field = Class.forName("com.htc.android.mail." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Also replaced, since it is a static field an earlier test may have filled.
        MailServiceBase.pendingChanges = new MailServiceBase.PendingChanges();
    }

    @After
    public void tearDown() {
        if (main != null) {
            // Ends the activity's life so the next test does not find its receivers still
            // registered.
            main.pause().stop().destroy();
        }
    }

    @Test
    public void theDebugScreenSwitchesTheLogFlags() {
        // The flags are static, so their values are saved here and put back in the finally block
        // whatever the outcome.
        boolean debugLog = DebugFlags.debugLog;
        boolean charsetLog = DebugFlags.verboseCharsetLog;
        try {
            DebugActivity screen = Robolectric.buildActivity(DebugActivity.class).setup().get();
            CheckBox debug = (CheckBox) screen.findViewById(R.id.debug);
            CheckBox detail = (CheckBox) screen.findViewById(R.id.debug_detail);
            assertEquals(debugLog, debug.isChecked());

            // Toggling each box must write its flag at once, with no separate save step.
            debug.setChecked(!debugLog);
            detail.setChecked(!charsetLog);
            assertEquals(!debugLog, DebugFlags.debugLog);
            assertEquals(!charsetLog, DebugFlags.verboseCharsetLog);
        } finally {
            DebugFlags.debugLog = debugLog;
            DebugFlags.verboseCharsetLog = charsetLog;
        }
    }

    @Test
    public void theBackupScreenAsksForABackup() {
        // Starting this activity is enough for the test to expect a data change reported to the
        // backup manager.
        Robolectric.buildActivity(BackupAgentTest.class).setup();
        ShadowBackupManager backup = Shadow.extract(new BackupManager(context));
        assertTrue(backup.isDataChanged());
    }

    @Test
    public void aFontStyleChangeResetsTheListItemSizes() {
        int before = ListItemUtil.getDefaultListItemHeight(context);
        // The scale change alone leaves the height as it was, so the value is cached.
        RuntimeEnvironment.setFontScale(2.0f);
        assertEquals(before, ListItemUtil.getDefaultListItemHeight(context));

        context.sendBroadcast(new Intent("com.htc.intent.action.FONT_STYLE_CHANGED"));
        // Runs the receiver, which must drop the cached sizes so the next call measures again at
        // the 2.0 scale.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ListItemUtil.getDefaultListItemHeight(context) > before);
    }

    /** The launcher with one account, as the user sees it. */
    private long startMain() {
        ContentValues values = new ContentValues();
        values.put("_name", "Ann");
        values.put("_desc", "Work");
        values.put("_emailaddress", "ann@example.com");
        values.put("_protocol", Account.POP3);
        values.put("_inserver", "localhost");
        values.put("_outserver", "localhost");
        values.put("_username", "ann@example.com");
        MailUtils.applyDefaultValues(values, context);
        long accountId = ContentUris.parseId(Account.insertAccount(context, values));
        // Granted so the main screen can read contacts without asking.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        main = Robolectric.buildActivity(MultipleActivitiesMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Runs the work the launch posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return accountId;
    }

    @Test
    public void unlockingTheDeviceOverTheListClearsTheNewMailNotification() {
        long accountId = startMain();
        ContentValues m = new ContentValues();
        m.put("_account", accountId);
        // The message is placed in the account's inbox, with _read and _seen both 0.
        m.put("_mailboxId", AccountPool.AccountLookup.getAccountById(context, accountId).getInboxMailbox().getMailboxId());
        m.put("_fromEmail", "bob@example.com");
        m.put("_subject", "Hello");
        m.put("_read", 0);
        m.put("_seen", 0);
        long messageId = ContentUris.parseId(context.getContentResolver().insert(MailProviderContract.messages, m));
        // Posts a notification for the message directly, so the test starts with one showing.
        NewMailNotification.showNotification(context, accountId, 1, messageId, 0, null);
        NotificationManager nm = (NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());

        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Advances main-looper time by five seconds so that delayed work from the unlock broadcast
        // also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent clear;
        // Drains every recorded service start. Only MailIntentService starts are run, by building
        // the service and handling the intent synchronously.
        while ((clear = shadowOf(context).getNextStartedService()) != null) {
            if (MailIntentService.class.getName().equals(clear.getComponent().getClassName())) {
                Robolectric.buildIntentService(MailIntentService.class, clear).create().handleIntent();
            }
        }

        // Handling that intent must have cancelled the notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void theListListensForTheHuxAccountSync() {
        startMain();
        // While the main screen is alive, a HuxSyncReceiver must be registered for this action.
        List<BroadcastReceiver> receivers = shadowOf(context)
                .getReceiversForIntent(new Intent("com.htc.mail.SYNC_HUX_ACCOUNT"));
        boolean registered = false;
        for (BroadcastReceiver r : receivers) {
            registered |= r instanceof HuxSyncReceiver;
        }
        assertTrue(registered);

        // Destroyed here, and main set to null so tearDown does not destroy it a second time.
        main.pause().stop().destroy();
        main = null;
        for (BroadcastReceiver r : shadowOf(context).getReceiversForIntent(new Intent("com.htc.mail.SYNC_HUX_ACCOUNT"))) {
            assertFalse(r instanceof HuxSyncReceiver);
        }
    }
}
