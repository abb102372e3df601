package com.htc.android.mail.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.htc.android.mail.provider.MailProviderContract;

/**
 * Usage counts of the mail app: how many mails each account holds and receives, and which sync
 * settings the user picks. They are kept on the device in the "bi_mail_counter" preferences;
 * nothing is sent anywhere. Account id Long.MAX_VALUE stands for all accounts together.
 */
public class BiMailCounter {
    static final String PREFS = "bi_mail_counter";

    private final Context context;
    private final SharedPreferences prefs;

    public BiMailCounter(Context context) {
        // Keeps the application context when there is one, so this object does not hold an
        // activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Adds the mails (and their bytes) that a fetch brought in to the account's counts of the day.
     */
    public void report(long accountId, int newMails, long bytes) {
        // Returns when both values are zero or negative. When only one is positive, the other is
        // added as 0.
        if (newMails <= 0 && bytes <= 0) {
            return;
        }
        // apply() writes to disk in the background, but the in-memory value changes at once, so
        // the next getInt sees the sum.
        prefs.edit()
                .putInt("received_" + accountId, prefs.getInt("received_" + accountId, 0) + Math.max(newMails, 0))
                .putLong("received_bytes_" + accountId, prefs.getLong("received_bytes_" + accountId, 0) + Math.max(bytes, 0))
                .apply();
    }

    /**
     * Counts one change of the account's download setting.
     */
    public void count(long accountId) {
        prefs.edit().putInt("changes_" + accountId, prefs.getInt("changes_" + accountId, 0) + 1).apply();
    }

    /**
     * Records the value picked for a setting of the account; type tells which setting.
     */
    public void record(long accountId, int value, int type) {
        prefs.edit().putInt("setting_" + type + "_" + accountId, value).apply();
    }

    /**
     * Records the sync schedule picked for peak and off-peak hours.
     */
    public void recordSchedule(long accountId, int peakSchedule, int offPeakSchedule) {
        prefs.edit()
                .putInt("peak_schedule_" + accountId, peakSchedule)
                .putInt("off_peak_schedule_" + accountId, offPeakSchedule)
                .apply();
    }

    /**
     * Records the mail download size picked for a mail format (1 text, 2 HTML).
     */
    public void recordMailDownloadSize(long accountId, int size, int format) {
        prefs.edit().putInt("download_size_" + format + "_" + accountId, size).apply();
    }

    /**
     * Starts a new day: the received counts of an earlier day are dropped.
     */
    public void refresh() {
        long day = prefs.getLong("day", 0);
        // A day of 0 (never set) is never today, so the first call clears the received counts and
        // starts the day.
        if (!DateUtils.isToday(day)) {
            SharedPreferences.Editor editor = prefs.edit();
            // Matches both "received_<id>" and "received_bytes_<id>", since both start with
            // "received_".
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith("received_")) {
                    editor.remove(key);
                }
            }
            // DateUtils.isToday compares this stamp against the device's local calendar day.
            editor.putLong("day", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Stores how many mails the account holds, at most once a day.
     */
    public void updateCount(long accountId) {
        long last = prefs.getLong("counted_" + accountId, 0);
        // Runs once per local calendar day, not once per 24 hours: a count at 23:59 still lets
        // another one run after midnight.
        if (!DateUtils.isToday(last)) {
            storeCount(accountId);
        }
    }

    /**
     * Stores how many mails all accounts hold now, whenever it was last done.
     */
    public void forceUpdateCount() {
        // Long.MAX_VALUE makes storeCount count the rows of every account, stored under "mails_"
        // plus that value.
        storeCount(Long.MAX_VALUE);
    }

    private void storeCount(long accountId) {
        // With no selection, every row of the messages table is counted.
        String selection = accountId == Long.MAX_VALUE ? null : "_account = ?";
        String[] args = accountId == Long.MAX_VALUE ? null : new String[] { String.valueOf(accountId) };
        Cursor cursor = context.getContentResolver().query(MailProviderContract.messages,
                new String[] { "_id" }, selection, args, null);
        // Nothing is stored, so "counted_" keeps its old time and updateCount tries again on its
        // next call.
        if (cursor == null) {
            return;
        }
        try {
            prefs.edit()
                    .putInt("mails_" + accountId, cursor.getCount())
                    .putLong("counted_" + accountId, System.currentTimeMillis())
                    .apply();
        } finally {
            cursor.close();
        }
    }
}
