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

import org.robolectric.RuntimeEnvironment;

import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The rules MailService schedules the timed syncs by.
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
        Map<Long, Long> alarms = new HashMap<Long, Long>();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (MailService.ACTION_SYNC_MAIL.equals(intent.getAction())) {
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
        for (long end = System.currentTimeMillis() + 10000; alarms.size() < 2 && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
            alarms = syncAlarms();
        }
        long fiveMinutes = alarms.get(peakAccount) - start;
        long anHour = alarms.get(offPeakAccount) - start;
        assertTrue(fiveMinutes >= 5 * 60000L && fiveMinutes < 6 * 60000L);
        assertTrue(anHour >= 60 * 60000L && anHour < 61 * 60000L);
        assertFalse(alarms.containsKey(manualAccount));
        assertFalse(alarms.containsKey(pushAccount));
    }

    private static Calendar at(int dayOfWeek, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JANUARY, 7, hour, minute, 0); // a Sunday
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, dayOfWeek - Calendar.SUNDAY);
        return c;
    }

    @Test
    public void peakTimeNeedsAPeakDayAndWrapsPastMidnight() {
        int weekdays = 0x3e; // Monday to Friday, bit 0 is Sunday
        assertTrue(MailService.isPeak(weekdays, 480, 1080, at(Calendar.MONDAY, 8, 0)));
        assertTrue(MailService.isPeak(weekdays, 480, 1080, at(Calendar.FRIDAY, 18, 0)));
        assertFalse(MailService.isPeak(weekdays, 480, 1080, at(Calendar.FRIDAY, 18, 1)));
        assertFalse(MailService.isPeak(weekdays, 480, 1080, at(Calendar.SUNDAY, 12, 0)));
        assertFalse(MailService.isPeak(0x7f, 600, 600, at(Calendar.MONDAY, 10, 0)));
        assertTrue(MailService.isPeak(0x7f, 1320, 360, at(Calendar.TUESDAY, 23, 0)));
        assertTrue(MailService.isPeak(0x7f, 1320, 360, at(Calendar.TUESDAY, 5, 0)));
        assertFalse(MailService.isPeak(0x7f, 1320, 360, at(Calendar.TUESDAY, 12, 0)));
    }

    @Test
    public void nextPeakChangeIsTheMinuteAfterThePeakOrTheNextPeakStart() {
        int weekdays = 0x3e;
        assertEquals(at(Calendar.MONDAY, 18, 1).getTimeInMillis(),
                MailService.nextPeakChange(weekdays, 480, 1080, at(Calendar.MONDAY, 9, 30)));
        assertEquals(at(Calendar.TUESDAY, 8, 0).getTimeInMillis(),
                MailService.nextPeakChange(weekdays, 480, 1080, at(Calendar.MONDAY, 20, 0)));
        // From Friday evening the weekend passes without a change.
        assertEquals(at(Calendar.MONDAY, 8, 0).getTimeInMillis() + 7 * 24 * 3600000L,
                MailService.nextPeakChange(weekdays, 480, 1080, at(Calendar.FRIDAY, 20, 0)));
        assertEquals(-1L, MailService.nextPeakChange(0, 480, 1080, at(Calendar.MONDAY, 9, 0)));
    }
}
