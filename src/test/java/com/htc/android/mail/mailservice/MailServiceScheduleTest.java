/*
 * Checks the rules MailService follows to schedule timed syncs and push. A reschedule over several
 * account rows is tested first. Then push is turned on and off through the settings screen against
 * GreenMail, with a relay that times a mail to arrive during an IDLE. Last come the static helpers
 * isPeak and nextPeakChange. Alarms are read back from ShadowAlarmManager, keyed by the account id
 * in each intent's data URI. runServicesUntil plays the host, delivering started intents to one
 * kept instance per service class through the services map and the startId counter.
 */
package com.htc.android.mail.mailservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.robolectric.RuntimeEnvironment;

import com.htc.android.mail.Account;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.setting.ReceiveSendSettings;
import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import jakarta.mail.internet.MimeMessage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The rules MailService schedules the timed syncs and the push by.
 */
@RunWith(RobolectricTestRunner.class)
public class MailServiceScheduleTest {
    private Application context;

    @Before
    public void setUp() throws Exception {
        EngineTestState.reset();
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Inserts a bare account row straight into the provider, without Account.insertAccount; the
     * peak window 0 to 1439 minutes covers the whole day up to 23:59.
     */
    private long insertAccount(String address, int protocol, int poll, int peakOn, int peakOff, int peakDays) {
        ContentValues values = new ContentValues();
        values.put("_emailaddress", address);
        values.put("_protocol", protocol);
        values.put("_del", -1);
        values.put("_poll_frequency_number", poll);
        values.put("_peakonfrequency", peakOn);
        values.put("_peakofffrequency", peakOff);
        values.put("_peakdays", peakDays);
        values.put("_peaktimestart", 0);
        values.put("_peaktimeend", 1439);
        return ContentUris.parseId(context.getContentResolver().insert(MailProviderContract.accounts, values));
    }

    /** Alarm time by account id, of the sync alarms set so far. */
    private Map<Long, Long> syncAlarms() {
        return alarms(MailService.ACTION_SYNC_MAIL);
    }

    /**
     * Keeps only alarms whose intent action matches; a later alarm for the same account replaces
     * an earlier one in the map.
     */
    private Map<Long, Long> alarms(String action) {
        Map<Long, Long> alarms = new HashMap<Long, Long>();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                alarms.put(ContentUris.parseId(intent.getData()), alarm.getTriggerAtMs());
            }
        }
        return alarms;
    }

    @Test
    public void rescheduleSetsEachAccountsAlarmAtThePeriodsIntervalAndNoneWithoutPolling() throws Exception {
        // Peak all day on every day, or on no day at all.
        long peakAccount = insertAccount("a@localhost", 2, 3, 2, 6, 0x7f);
        long offPeakAccount = insertAccount("b@localhost", 0, 3, 2, 6, 0);
        long manualAccount = insertAccount("c@localhost", 2, 0, 2, 6, 0x7f);
        long pushAccount = insertAccount("d@localhost", 2, 3, 1, 1, 0x7f);
        long start = System.currentTimeMillis();

        Intent intent = new Intent(MailService.ACTION_RESCHEDULE).setClass(context, MailService.class);
        Robolectric.buildService(MailService.class, intent).create().startCommand(0, 1);

        Map<Long, Long> alarms = syncAlarms();
        // Reschedule may set alarms off the calling thread, so this waits up to 10 seconds for at
        // least the two timed ones.
        for (long end = System.currentTimeMillis() + 10000; alarms.size() < 2 && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
            alarms = syncAlarms();
        }
        // The assertions expect peak frequency 2 to give five minutes and off-peak 6 an hour; each
        // window is one minute wide to absorb the delay since start.
        long fiveMinutes = alarms.get(peakAccount) - start;
        long anHour = alarms.get(offPeakAccount) - start;
        assertTrue(fiveMinutes >= 5 * 60000L && fiveMinutes < 6 * 60000L);
        assertTrue(anHour >= 60 * 60000L && anHour < 61 * 60000L);
        // Neither the account without polling nor the push account may get a sync alarm.
        assertFalse(alarms.containsKey(manualAccount));
        assertFalse(alarms.containsKey(pushAccount));
    }

    /**
     * Kept across runServicesUntil calls in one test, so every command reaches the same service
     * instance and its state. The counter gives each command a new start id.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    private int startId = 0;

    /**
     * The host's part: runs the started MailService and DirectPushService commands in one instance
     * each, and the main looper (broadcasts), until the condition holds.
     */
    private boolean runServicesUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs for up to 20 seconds, idling the main looper first so broadcasts can start
        // services.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(context).getNextStartedService()) != null;) {
                String name = i.getComponent() != null ? i.getComponent().getClassName() : "";
                // Intents for any other service are taken off the queue and dropped.
                Class<? extends android.app.Service> c = name.equals(MailService.class.getName()) ? MailService.class
                        : name.equals(DirectPushService.class.getName()) ? DirectPushService.class : null;
                if (c != null) {
                    // A service is created once on its first intent; later intents are started on
                    // the same instance.
                    services.computeIfAbsent(name, n -> Robolectric.buildService(c).create()).withIntent(i)
                            .startCommand(0, ++startId);
                }
            }
            // The condition is checked only after the queued commands have run.
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        // Returns false on timeout; callers assert the result, except for the settling wait.
        return false;
    }

    /** Push is on while its connection has its restart alarm. */
    private boolean pushAlarmSet(long accountId) {
        // The push restart alarm is the sign that push is on for that account.
        return alarms("com.htc.android.mail.intent.action.ACTION_RESTART_DP").containsKey(accountId);
    }

    private boolean hasMessage(long accountId, String subject) {
        Cursor c = context.getContentResolver().query(MailProviderContract.messages, new String[] { "_id" },
                "_account = ? AND _subject = ?", new String[] { String.valueOf(accountId), subject }, null);
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    /** Picks the check frequency of this label for peak and off-peak times in the account settings, and leaves them. */
    private void pickCheckFrequency(long accountId, String label) {
        // Opens the account's settings screen by its content URI and takes the preference fragment
        // from the container.
        ActivityController<ReceiveSendSettings> settings = Robolectric.buildActivity(ReceiveSendSettings.class,
                new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(MailProviderContract.accounts, accountId))).setup();
        PreferenceFragment screen = (PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        for (String key : new String[] { "frequency_peak_time", "frequency_off_peak_time" }) {
            ListPreference list = (ListPreference) screen.findPreference(key);
            // Finds the entry by its shown label; a label missing from the list gives index -1,
            // and the array access then throws.
            int index = Arrays.asList(list.getEntries()).indexOf(label);
            // Calls the change listener with the entry's value, as picking that entry would.
            list.getOnPreferenceChangeListener().onPreferenceChange(list, list.getEntryValues()[index]);
        }
        // Pausing the activity is how the test leaves the screen.
        settings.pause();
    }

    /**
     * Stands between the app and GreenMail's IMAP port; the mail handed to it is delivered as an IDLE passes,
     * so that the server's untagged EXISTS for it comes before its "+", as when a mail arrives just then.
     */
    private static ServerSocket relay(int port, GreenMailUser user, AtomicReference<MimeMessage> beforeIdle)
            throws IOException {
        // Listens on a free loopback port; each accepted app connection gets its own connection to
        // GreenMail.
        ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Accepts connections forever on a daemon thread, which ends when the relay socket is
        // closed and accept throws.
        pump(() -> {
            while (true) {
                Socket app = relay.accept();
                Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
                // The server-to-app direction is a plain copy.
                pump(() -> copy(server, app, null, null));
                // The app-to-server direction watches for IDLE so it can deliver the waiting mail.
                pump(() -> copy(app, server, user, beforeIdle));
            }
        });
        return relay;
    }

    private interface Pump {
        void run() throws Exception;
    }

    /**
     * Runs the body on a daemon thread; exceptions from closed sockets end it silently.
     */
    private static void pump(Pump pump) {
        Thread thread = new Thread(() -> {
            try {
                pump.run();
            } catch (Exception closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void copy(Socket from, Socket to, GreenMailUser user, AtomicReference<MimeMessage> beforeIdle)
            throws Exception {
        byte[] buffer = new byte[8192];
        // Stops at end of stream (-1); the loop condition also ends on a zero-byte read.
        for (int n; (n = from.getInputStream().read(buffer)) > 0;) {
            // Only the app-to-server copy has a user, so only it checks for IDLE. ISO-8859-1 maps
            // every byte to a character, so any chunk can be searched. getAndSet(null) delivers
            // the mail at most once.
            MimeMessage mail = user != null && new String(buffer, 0, n, "ISO-8859-1").contains(" IDLE")
                    ? beforeIdle.getAndSet(null) : null;
            if (mail != null) {
                // Delivered before the IDLE is forwarded, so GreenMail reports the new mail as
                // EXISTS before it answers the IDLE with "+".
                user.deliver(mail);
            }
            to.getOutputStream().write(buffer, 0, n);
        }
        // Closing the other side when this side ends shuts down the pair of connections.
        to.close();
    }

    @Test
    public void asItemsArrivePushesNewImapMailAndATimedFrequencyStopsThePush() throws Exception {
        GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        greenMail.start();
        GreenMailUser user = greenMail.setUser("tester@localhost", "tester", "secret");
        AtomicReference<MimeMessage> beforeIdle = new AtomicReference<MimeMessage>();
        ServerSocket relay = relay(greenMail.getImap().getPort(), user, beforeIdle);
        try {
            ContentValues values = new ContentValues();
            values.put("_emailaddress", "tester@localhost");
            values.put("_protocol", 2);
            values.put("_inserver", "localhost");
            // The account connects to the relay's port, not GreenMail's, so the relay sees every
            // command.
            values.put("_inport", relay.getLocalPort());
            values.put("_username", "tester");
            values.put("_password", Account.scrambleString("secret"));
            MailUtils.applyDefaultValues(values, context);
            // Plain IMAP, so the relay can read the commands as text.
            values.put("_useSSLin", 0);
            long accountId = ContentUris.parseId(Account.insertAccount(context, values));

            pickCheckFrequency(accountId, context.getString(R.string.push_mail_label));
            // Push counts as on once its restart alarm exists, and then no timed sync alarm may
            // exist for the account.
            assertTrue(runServicesUntil(() -> pushAlarmSet(accountId)));
            assertFalse(syncAlarms().containsKey(accountId));
            // the settings' own refresh and the push's first sync are done before the mail comes
            long settled = System.currentTimeMillis() + 1000;
            runServicesUntil(() -> System.currentTimeMillis() > settled);
            // A second mail comes as the push starts its next IDLE: the server reports it before its "+".
            beforeIdle.set(GreenMailUtil.createTextEmail("tester@localhost", "friend@localhost", "Pushed too", "Body",
                    greenMail.getSmtp().getServerSetup()));
            GreenMailUtil.sendTextEmail("tester@localhost", "friend@localhost", "Pushed", "Body",
                    greenMail.getSmtp().getServerSetup());
            // Both mails must reach the provider: one through the plain push and one through the
            // EXISTS that came before the "+".
            assertTrue(runServicesUntil(() -> hasMessage(accountId, "Pushed") && hasMessage(accountId, "Pushed too")));

            // A timed frequency is chosen by its shown label.
            pickCheckFrequency(accountId, "Every 10 minutes");
            // Switching away from push must remove the push restart alarm and set a timed sync
            // alarm.
            assertTrue(runServicesUntil(() -> !pushAlarmSet(accountId) && syncAlarms().containsKey(accountId)));
        } finally {
            relay.close();
            greenMail.stop();
        }
    }

    /**
     * Gives the chosen weekday and time in the week starting on a fixed Sunday. Subtracting
     * Calendar.SUNDAY (1) turns dayOfWeek into an offset of 0 to 6 days.
     */
    private static Calendar at(int dayOfWeek, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JANUARY, 7, hour, minute, 0); // a Sunday
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, dayOfWeek - Calendar.SUNDAY);
        return c;
    }

    @Test
    public void peakTimeNeedsAPeakDayAndWrapsPastMidnight() {
        // 0x3e = 0b0111110, so bits 1 to 5 are set.
        int weekdays = 0x3e; // Monday to Friday, bit 0 is Sunday
        // Times are minutes past midnight: 480 is 8:00 and 1080 is 18:00. Both ends are inclusive,
        // so 18:00 is still peak and 18:01 is not.
        assertTrue(MailService.isPeak(weekdays, 480, 1080, at(Calendar.MONDAY, 8, 0)));
        assertTrue(MailService.isPeak(weekdays, 480, 1080, at(Calendar.FRIDAY, 18, 0)));
        assertFalse(MailService.isPeak(weekdays, 480, 1080, at(Calendar.FRIDAY, 18, 1)));
        assertFalse(MailService.isPeak(weekdays, 480, 1080, at(Calendar.SUNDAY, 12, 0)));
        // A window that starts and ends at the same minute is never peak.
        assertFalse(MailService.isPeak(0x7f, 600, 600, at(Calendar.MONDAY, 10, 0)));
        // 1320 is 22:00 and 360 is 6:00, so the window wraps past midnight: 23:00 and 5:00 are
        // peak, 12:00 is not.
        assertTrue(MailService.isPeak(0x7f, 1320, 360, at(Calendar.TUESDAY, 23, 0)));
        assertTrue(MailService.isPeak(0x7f, 1320, 360, at(Calendar.TUESDAY, 5, 0)));
        assertFalse(MailService.isPeak(0x7f, 1320, 360, at(Calendar.TUESDAY, 12, 0)));
    }

    @Test
    public void nextPeakChangeIsTheMinuteAfterThePeakOrTheNextPeakStart() {
        int weekdays = 0x3e;
        // During peak, the next change is the minute after the window ends: 18:01 on the same
        // Monday.
        assertEquals(at(Calendar.MONDAY, 18, 1).getTimeInMillis(),
                MailService.nextPeakChange(weekdays, 480, 1080, at(Calendar.MONDAY, 9, 30)));
        // After the window on a peak day, the next change is the next peak day's start: Tuesday
        // 8:00.
        assertEquals(at(Calendar.TUESDAY, 8, 0).getTimeInMillis(),
                MailService.nextPeakChange(weekdays, 480, 1080, at(Calendar.MONDAY, 20, 0)));
        // From Friday evening the weekend passes without a change.
        assertEquals(at(Calendar.MONDAY, 8, 0).getTimeInMillis() + 7 * 24 * 3600000L,
                MailService.nextPeakChange(weekdays, 480, 1080, at(Calendar.FRIDAY, 20, 0)));
        // With no peak days there is never a change, which is shown by -1.
        assertEquals(-1L, MailService.nextPeakChange(0, 480, 1080, at(Calendar.MONDAY, 9, 0)));
    }
}
