/*
 * Every change is queued as a ContentProviderOperation in the shared pending list, from both
 * server data (applyServerChanges) and local commits (commitChanges). flushPendingChanges sends
 * that list to the calendar authority as one batch and clears it only when the batch succeeds.
 * Each event URI is built by asSyncAdapter with the account's email address and package name.
 * calendarId finds or creates the single calendar row that toValues stamps on every event. Local
 * edits are read back as FolderInfo items from rows with DIRTY=1; times travel between the
 * provider's UTC milliseconds and compact RFC 2445 text through toMillis and format.
 */
package com.htc.android.mail.eassvc.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import com.htc.android.mail.eassvc.account.FolderInfo;
import com.htc.android.mail.eassvc.core.CalendarSyncSource;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasLog;

import java.util.ArrayList;

/**
 * The calendar of an Exchange account in the calendar provider: one calendar row for the account,
 * its events by server id (_sync_id), and the local changes (dirty rows, deleted rows) that the
 * next sync sends. All writes go as the account's sync adapter.
 */
public class CalendarUris {
    private static final String TAG = "CalendarUris";

    private final Context context;
    private final ExchangeAccount account;
    private final CalendarSyncSource source;
    /**
     * Operations waiting for flushPendingChanges; they stay here across calls until a batch goes
     * through, and clearTracker or release drop them unwritten.
     */
    private final ArrayList<ContentProviderOperation> pending = new ArrayList<ContentProviderOperation>();

    public CalendarUris(Context context, ExchangeAccount account, CalendarSyncSource source) {
        this.context = context;
        this.account = account;
        this.source = source;
    }

    /**
     * The sync-adapter flag lets the adapter write sync columns such as _SYNC_ID and DIRTY, and
     * makes deletes remove rows instead of only flagging them DELETED.
     */
    public static Uri asSyncAdapter(Uri uri, String accountName, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }

    /** Deletes the account's calendars and their events; returns the number of calendars. */
    public static int deleteCalendars(Context context, ContentResolver resolver, String accountName, String accountType, boolean asSyncAdapter) {
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        // With asSyncAdapter false the plain URI is used, so the provider treats the delete as a
        // user deletion.
        if (asSyncAdapter) {
            uri = asSyncAdapter(uri, accountName, accountType);
        }
        try {
            return resolver.delete(uri, CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
                    new String[] {accountName, accountType});
        } catch (Exception e) {
            EasLog.warn(TAG, "deleteCalendars: " + e);
            return 0;
        }
    }

    /**
     * Built afresh on each call; the package name serves as the account type throughout this
     * class.
     */
    private Uri events() {
        return asSyncAdapter(CalendarContract.Events.CONTENT_URI, account.emailAddress, account.packageName);
    }

    /** The id of the account's calendar, created when missing. */
    long calendarId() {
        ContentResolver cr = context.getContentResolver();
        Uri calendars = asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, account.emailAddress, account.packageName);
        // Looks only at the account's own calendars and takes the first row returned, so one
        // calendar is used even if several exist.
        Cursor c = cr.query(calendars, new String[] {CalendarContract.Calendars._ID},
                CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
                new String[] {account.emailAddress, account.packageName}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        // No calendar yet: one is created with owner access, syncing and visible, its name,
        // display name and owner all set to the email address.
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, account.emailAddress);
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, account.packageName);
        v.put(CalendarContract.Calendars.NAME, account.emailAddress);
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, account.emailAddress);
        v.put(CalendarContract.Calendars.OWNER_ACCOUNT, account.emailAddress);
        v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        v.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        v.put(CalendarContract.Calendars.VISIBLE, 1);
        Uri uri = cr.insert(calendars, v);
        // -1 when the insert returned no URI; applyServerChanges stops on that value.
        return uri == null ? -1L : ContentUris.parseId(uri);
    }

    /**
     * Empty or unparsable text gives 0. The Time is in UTC, so text without a zone suffix is read
     * as UTC.
     */
    private static long toMillis(String rfc2445) {
        if (TextUtils.isEmpty(rfc2445)) {
            return 0L;
        }
        Time t = new Time(Time.TIMEZONE_UTC);
        try {
            // Reduces the extended ISO form to the compact form Time.parse reads: dashes and
            // colons are dropped and a fraction such as ".000" after the seconds is removed.
            t.parse(rfc2445.replace("-", "").replace(":", "").replaceAll("\\.\\d+", ""));
            return t.toMillis(false);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Builds a full event row from a server item; the returned values overwrite every listed
     * column when used for an update.
     */
    private ContentValues toValues(FolderInfo item, long calendarId) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events._SYNC_ID, item.serverId);
        v.put(CalendarContract.Events.TITLE, item.subject);
        v.put(CalendarContract.Events.EVENT_LOCATION, item.location);
        v.put(CalendarContract.Events.DESCRIPTION, item.body);
        v.put(CalendarContract.Events.DTSTART, toMillis(item.startTime));
        v.put(CalendarContract.Events.DTEND, toMillis(item.endTime));
        v.put(CalendarContract.Events.ALL_DAY, item.allDayEvent ? 1 : 0);
        // All-day events are pinned to UTC, timed ones to the device's default zone; DTSTART and
        // DTEND are UTC milliseconds either way.
        v.put(CalendarContract.Events.EVENT_TIMEZONE, item.allDayEvent ? Time.TIMEZONE_UTC : java.util.TimeZone.getDefault().getID());
        v.put(CalendarContract.Events.ORGANIZER, item.organizerEmail);
        v.put(CalendarContract.Events.UID_2445, item.uid);
        // A recurring event carries RRULE and DURATION instead of DTEND. The duration is whole
        // seconds between end and start, floored at 0: ends 90 minutes after the start give
        // "P5400S", and a missing end (toMillis 0) gives "P0S".
        if (!TextUtils.isEmpty(item.recurrenceRule)) {
            v.put(CalendarContract.Events.RRULE, item.recurrenceRule);
            v.putNull(CalendarContract.Events.DTEND);
            long seconds = Math.max(0L, (toMillis(item.endTime) - toMillis(item.startTime)) / 1000L);
            v.put(CalendarContract.Events.DURATION, "P" + seconds + "S");
        }
        // Rows written from server data are marked clean so getLocalChanges does not send them
        // back.
        v.put(CalendarContract.Events.DIRTY, 0);
        return v;
    }

    /**
     * Queues the server's changes: items of added are inserted, or updated when their server id
     * is known (also those in cache); ids in deleted are deleted. flushPendingChanges writes them.
     */
    public boolean applyServerChanges(ArrayList<FolderInfo> cache, ArrayList<FolderInfo> added, ArrayList<String> deleted) {
        long calendarId = calendarId();
        // No calendar could be found or created: nothing is queued.
        if (calendarId < 0) {
            return false;
        }
        // Each lookup queries the provider as it stands now, not the operations already queued, to
        // choose between update and insert.
        for (FolderInfo item : added) {
            long id = findEvent(item.serverId);
            if (id >= 0) {
                pending.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(events(), id)).withValues(toValues(item, calendarId)).build());
            } else {
                pending.add(ContentProviderOperation.newInsert(events()).withValues(toValues(item, calendarId)).build());
            }
        }
        // Cached items can only refresh rows that already exist; a cached item whose server id has
        // no row is skipped.
        if (cache != null) {
            for (FolderInfo item : cache) {
                long id = findEvent(item.serverId);
                if (id >= 0) {
                    pending.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(events(), id)).withValues(toValues(item, calendarId)).build());
                }
            }
        }
        // Deletes select by server id alone; an id with no row deletes nothing.
        for (String serverId : deleted) {
            pending.add(ContentProviderOperation.newDelete(events())
                    .withSelection(CalendarContract.Events._SYNC_ID + "=?", new String[] {serverId}).build());
        }
        // true means queued, not written; the caller still needs flushPendingChanges.
        return true;
    }

    private long findEvent(String serverId) {
        // No server id means no local match, so the caller inserts.
        if (serverId == null) {
            return -1L;
        }
        Cursor c = context.getContentResolver().query(events(), new String[] {CalendarContract.Events._ID},
                CalendarContract.Events._SYNC_ID + "=?", new String[] {serverId}, null);
        if (c == null) {
            return -1L;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }

    /** Writes the queued changes. */
    public void flushPendingChanges() {
        if (pending.isEmpty()) {
            return;
        }
        try {
            // A copy is handed to applyBatch. pending is cleared only after success, so after an
            // exception the same operations are sent again on the next flush.
            context.getContentResolver().applyBatch(CalendarContract.AUTHORITY, new ArrayList<ContentProviderOperation>(pending));
            pending.clear();
        } catch (Exception e) {
            EasLog.error(TAG, account, "flushPendingChanges: " + e);
        }
    }

    /** Saves new items (taking their server ids), updates changed ones and deletes the others. */
    public boolean commitChanges(ArrayList<FolderInfo> save, ArrayList<FolderInfo> update, ArrayList<FolderInfo> delete) {
        long calendarId = calendarId();
        // item.id is the local row id and must parse as a long; the server id the server assigned
        // is stored and the dirty mark cleared.
        if (save != null) {
            for (FolderInfo item : save) {
                ContentValues v = new ContentValues();
                v.put(CalendarContract.Events._SYNC_ID, item.serverId);
                v.put(CalendarContract.Events.DIRTY, 0);
                pending.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(events(), Long.parseLong(item.id))).withValues(v).build());
            }
        }
        // Updated items get the full row from toValues, which also clears DIRTY.
        if (update != null) {
            for (FolderInfo item : update) {
                pending.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(events(), Long.parseLong(item.id)))
                        .withValues(toValues(item, calendarId)).build());
            }
        }
        // Deleted through the sync-adapter URI, so the row leaves the provider for good.
        if (delete != null) {
            for (FolderInfo item : delete) {
                pending.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(events(), Long.parseLong(item.id))).build());
            }
        }
        // Anything queued earlier goes out in the same batch. The return value is true only when
        // that batch succeeded and emptied pending.
        flushPendingChanges();
        return pending.isEmpty();
    }

    /** Clears the dirty marks of the sent items and removes the deleted ones. */
    public void updateSyncKeyAndTracker(String syncKey, String collectionId, String updateTracker, String deleteTracker,
            ArrayList<FolderInfo> update, ArrayList<FolderInfo> delete, boolean flush) {
        // The deletes go out first, as one batch through commitChanges. The dirty marks of the
        // updated items are then cleared with one direct update each, outside the queue.
        commitChanges(null, null, delete);
        if (update != null) {
            for (FolderInfo item : update) {
                ContentValues v = new ContentValues();
                v.put(CalendarContract.Events.DIRTY, 0);
                context.getContentResolver().update(ContentUris.withAppendedId(events(), Long.parseLong(item.id)), v, null, null);
            }
        }
    }

    /** Local changes waiting to be sent: dirty or deleted events of the calendar. */
    public int getPendingCount() {
        // Runs the full getLocalChanges query on every call.
        return getLocalChanges().size();
    }

    /** The events changed here since the last sync (deleted ones have cancelled set). */
    public ArrayList<FolderInfo> getLocalChanges() {
        // Only rows of the account's calendar with DIRTY=1 are returned. Rows the user deleted are
        // among them through the DELETED column, which becomes cancelled.
        ArrayList<FolderInfo> list = new ArrayList<FolderInfo>();
        Cursor c = context.getContentResolver().query(events(),
                new String[] {CalendarContract.Events._ID, CalendarContract.Events._SYNC_ID, CalendarContract.Events.TITLE,
                    CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY, CalendarContract.Events.DELETED},
                CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.DIRTY + "=1",
                new String[] {String.valueOf(calendarId())}, null);
        if (c == null) {
            return list;
        }
        try {
            while (c.moveToNext()) {
                FolderInfo item = new FolderInfo();
                item.id = String.valueOf(c.getLong(0));
                item.serverId = c.getString(1);
                item.subject = c.getString(2);
                item.location = c.getString(3);
                item.body = c.getString(4);
                item.startTime = format(c.getLong(5));
                item.endTime = format(c.getLong(6));
                item.allDayEvent = c.getInt(7) != 0;
                item.cancelled = c.getInt(8) != 0;
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Gives the compact RFC 2445 form that toMillis reads back.
     */
    public static String format(long millis) {
        Time t = new Time(Time.TIMEZONE_UTC);
        t.set(millis);
        return t.format2445();
    }

    /**
     * Only items that are currently local changes can be found; ids are compared with the local
     * row id, not the server id.
     */
    public ArrayList<FolderInfo> getItemsByIds(ArrayList<String> ids) {
        ArrayList<FolderInfo> result = new ArrayList<FolderInfo>();
        for (FolderInfo item : getLocalChanges()) {
            if (ids.contains(item.id)) {
                result.add(item);
            }
        }
        return result;
    }

    public boolean deleteItems(ArrayList<FolderInfo> items) {
        // Deletes and flushes at once; true when the batch went through.
        return commitChanges(null, null, items);
    }

    public void clearTracker() {
        // Drops queued operations without writing them.
        pending.clear();
    }

    public void finishSync(boolean isSyncFave) {
        // Writes whatever is still queued; isSyncFave is not consulted.
        flushPendingChanges();
    }

    /**
     * The tracker is the calendar's dirty and deleted marks: each round's updateSyncKeyAndTracker
     * clears those of what it sent and the source saves the key, so what is left to write here is
     * what is still queued.
     */
    public void saveTracker() {
        flushPendingChanges();
    }

    public void release() {
        // Drops queued operations without writing them.
        pending.clear();
    }

    public long loadItemCount() {
        // Counts every row of the account's calendar by the cursor's row count; 0 when the query
        // gives no cursor.
        Cursor c = context.getContentResolver().query(events(), new String[] {CalendarContract.Events._ID},
                CalendarContract.Events.CALENDAR_ID + "=?", new String[] {String.valueOf(calendarId())}, null);
        if (c == null) {
            return 0L;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
