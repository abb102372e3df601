package com.htc.android.mail.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.htc.android.mail.provider.MailProvider;
import com.htc.android.mail.provider.MailProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's usage counts: mails received per day, and mails held, counted once a day. */
@RunWith(RobolectricTestRunner.class)
public class BiMailCounterTest {
    private Context context;
    private SharedPreferences counts;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        context = RuntimeEnvironment.getApplication();
        // The framework's clock (DateUtils.isToday) starts near 1970 under Robolectric; the counter stores wall-clock times.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        counts = context.getSharedPreferences(BiMailCounter.PREFS, Context.MODE_PRIVATE);
    }

    private void insertMessage(long accountId) {
        ContentValues values = new ContentValues();
        values.put("_account", accountId);
        values.put("_mailboxId", 1);
        context.getContentResolver().insert(MailProviderContract.messages, values);
    }

    @Test
    public void receivedMailAddsUpUntilANewDay() {
        BiMailCounter counter = new BiMailCounter(context);
        counter.refresh();
        counter.report(7, 2, 0L);
        counter.report(7, 3, 0L);
        counter.refresh();
        assertEquals(5, counts.getInt("received_7", 0));

        counts.edit().putLong("day", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        counter.refresh();
        assertEquals(0, counts.getInt("received_7", 0));
    }

    @Test
    public void mailsHeldAreCountedOnceADayUnlessForced() {
        insertMessage(7);
        insertMessage(7);
        insertMessage(8);
        BiMailCounter counter = new BiMailCounter(context);

        counter.updateCount(7);
        assertEquals(2, counts.getInt("mails_7", -1));
        insertMessage(7);
        counter.updateCount(7);
        assertEquals(2, counts.getInt("mails_7", -1));

        counter.forceUpdateCount();
        assertEquals(4, counts.getInt("mails_" + Long.MAX_VALUE, -1));
    }
}
