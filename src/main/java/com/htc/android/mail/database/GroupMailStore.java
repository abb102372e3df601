/*
 * Mirrors the contacts groups and the group-email membership into the mail provider's people
 * tables, and tells registered `MailRequestHandler`s when that mirror is stale. Staleness is
 * tracked by two counters: every contacts change increments `mNowTokenId`, and `getDataFromPeople`
 * records the current value in `mLoadFinishedTokenId` before copying. `isValidate` is true only
 * while the two are equal. While a sync is running, change notifications are throttled to one per
 * 10 seconds, and the end of a sync sends one more notification if the mirror is still stale. The
 * contacts observer runs on a private background `HandlerThread`; the sync receiver runs on the
 * main thread.
 */
package com.htc.android.mail.database;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.RemoteException;
import android.provider.HtcContactsContract;

import com.htc.android.mail.Mail;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.MailRequestHandler;
import com.htc.android.mail.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

public class GroupMailStore {
    private static final String TAG = "GroupMailStore";
    private static final boolean DEBUG = Mail.MAIL_DEBUG;

    private final static String[] sGroupProjection = {
        "_id", "title",
        "sortorder"
    };

    /**
     * Process-wide instance, created lazily by `getInstance`.
     */
    private static GroupMailStore mStore = null;

    private final static Uri sContactsGroupUri = Uri.withAppendedPath(HtcContactsContract.AUTHORITY_URI, "groups_for_mail");

    private static final Uri sContactsEmailGroupUri =
        Uri.withAppendedPath(HtcContactsContract.AUTHORITY_URI, "filter_email_with_group");

    /**
     * Weak references let registered handlers be garbage-collected; entries for cleared handlers
     * are skipped during a broadcast but never pruned.
     */
    private Vector<WeakReference<Handler>> mWeakMailRequestHandlers = new Vector<WeakReference<Handler>>();

    private Handler mHandler = null;
    private Context mContext = null;
    private ContentResolver mContentResolver = null;

    private final Uri mContactsChangedUri = Uri.parse("content://com.android.contacts/");
    /**
     * Tracks the latest `SYNC_STATE_CHANGED` broadcast, for any sync authority.
     */
    private boolean mSyncing;

    /**
     * It starts at -1 while `mLoadFinishedTokenId` defaults to 0, so the store reads as stale
     * until the first load copies -1 across.
     */
    public int mNowTokenId = -1; // Incremented on every contacts change
    public int mLoadFinishedTokenId;

    private long mLastChangeTime;
    /**
     * Minimum gap between change broadcasts while a sync is active.
     */
    private static final long sInterval = 10000; // 10 seconds

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SYNC_STATE_CHANGED")) {
                String authority = intent.getStringExtra("authority");
                boolean active = intent
                        .getBooleanExtra("active", false);

                if (DEBUG)Logger.i(TAG, "Authority: " + authority
                        + ", ACTION_SYNC_STATE_CHANGED: " + active + ", Validated: " + isValidate());
                mSyncing = active;

                // Changes skipped by the throttle during the sync are reported once here, but only
                // if no load has happened since.
                if (!mSyncing && !isValidate())
                    broadcastChanged();
            }
        }
    };

    private GroupMailStore(Context context) {
        // The application context is kept so that the singleton does not retain an Activity.
        mContext = context.getApplicationContext();
        // This thread is never quit; it lives as long as the process.
        HandlerThread handlerThread = new HandlerThread("GroupMail", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        mHandler = new Handler(handlerThread.getLooper());

        mContentResolver = mContext.getContentResolver();

        // Watches the whole contacts authority, including descendant URIs, so every contacts write
        // counts as a change.
        mContentResolver.registerContentObserver(mContactsChangedUri, true, new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                if (DEBUG) Logger.i(TAG, "contacts changed, syncing: " + mSyncing);

                // The token advances even when the broadcast below is throttled, so the store
                // still reads as stale.
                mNowTokenId++;

                long now = System.currentTimeMillis();
                // This is equivalent to `!mSyncing || elapsed > 10s`. For example, during a sync
                // with the last broadcast at t=0, a change at 4 s is not broadcast, while one at
                // 11 s is broadcast and resets `mLastChangeTime`.
                if (!mSyncing || (mSyncing &&
                                (now - mLastChangeTime) > sInterval))
                {
                    if (DEBUG)Logger.i(TAG, "start broadcast changed");
                    mLastChangeTime = now;
                    broadcastChanged();
                }
            }
        });

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.intent.action.SYNC_STATE_CHANGED");
        mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    /**
     * Double-checked locking, so that only the first caller's context is used to construct the
     * store.
     */
    public static GroupMailStore getInstance(Context context) {
        if (mStore == null) {
            synchronized (GroupMailStore.class) {
                if (mStore == null) {
                    mStore = new GroupMailStore(context);
                }
            }
        }
        return mStore;
    }

    /**
     * With `notify` set, a handler registering while the mirror is stale is told right away, so it
     * can trigger a reload.
     */
    public void registerWeakHandler(WeakReference<Handler> weakHandler, boolean notify) {
        mWeakMailRequestHandlers.add(weakHandler);

        if (!isValidate() && notify) {
            broadcastChanged();
        }
    }

    /**
     * `Vector.remove` uses equality, which for `WeakReference` is identity, so the same reference
     * object passed to `registerWeakHandler` must be supplied here.
     */
    public void unregisterWeakHandler(WeakReference<Handler> weakHandler) {
        mWeakMailRequestHandlers.remove(weakHandler);
    }

    private void broadcastChanged() {
        // No listeners are notified while the mirror matches the latest token.
        if ((mWeakMailRequestHandlers.size() == 0) || isValidate())
            return;

        // Iterating over a snapshot means registrations made during the loop do not disturb it.
        Object[] weakHandlers = mWeakMailRequestHandlers.toArray();
        int len = weakHandlers.length;
        for (int i = 0; i < len; i++) {
            WeakReference<Handler> weakRef = (WeakReference<Handler>) weakHandlers[i];
            Handler requestHandler = weakRef.get();
            if (requestHandler == null) {
                continue;
            } else {
                ((MailRequestHandler) requestHandler).onGroupMailChanged();
            }
        }
    }

    private void dumpPeopleGroups() {
        Cursor c = mContentResolver.query(MailProvider.sPeopleGroupURI, null, null, null, null);
        if (c != null) {
            dump(c);
            c.close();
        }
    }

    private void dumpPeopleData() {
        Cursor c = mContentResolver.query(MailProvider.sPeopleDataURI, null, null, null, null);
        if (c != null) {
            dump(c);
            c.close();
        }
    }

    private void dump(Cursor c) {
        if (c != null) {
            Logger.i(TAG, "total: " + c.getCount());
            int columnCount = c.getColumnCount();
            while (c.moveToNext()) {
                for (int i = 0; i < columnCount; i++) {
                    Logger.i(TAG, c.getString(i));
                }
            }
        }
    }

    /**
     * This runs synchronously on the caller's thread and does nothing when the mirror is already
     * current.
     */
    public void getDataFromPeople() {
        if (!isValidate()) {
            // record this token id first, in order to indicate if this thread
            // is expired.
            mLoadFinishedTokenId = mNowTokenId;
            long t = System.currentTimeMillis();
            
            ContentProviderOperation op;
            
            // remove all from people group table and insert each group as a row
            Cursor c = mContentResolver.query(sContactsGroupUri, sGroupProjection, null, null, null);
            if (c != null) {

                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

                // The delete and the inserts go in one batch, so the group table is emptied and
                // refilled in a single `applyBatch`.
                operations.add(ContentProviderOperation.newDelete(MailProvider.sPeopleGroupURI).build());

                while(c.moveToNext()) {
                    long id = c.getLong(0);

                    String title = c.getString(1);

                    long sortOrder = c.getLong(2);

                    op = ContentProviderOperation.newInsert(MailProvider.sPeopleGroupURI)
                                                   .withValue(sGroupProjection[0], id)
                                                   .withValue(sGroupProjection[1], title)
                                                   .withValue(sGroupProjection[2], sortOrder)
                                                   .build();
                    operations.add(op);
                }

                c.close();

                // Columns are read by position: 0 is the group id and 1 is the email address.
                c = mContentResolver.query(sContactsEmailGroupUri, null, null, null, null);
                if (c != null) {

                    // The people-data table is cleared only when the membership query returned a
                    // cursor; otherwise its old rows are left in place.
                    operations.add(ContentProviderOperation.newDelete(MailProvider.sPeopleDataURI).build());

                    while(c.moveToNext()) {
                        long group_id = c.getLong(0);
                        String email = c.getString(1);

                        op = ContentProviderOperation.newInsert(MailProvider.sPeopleDataURI)
                                                     .withValue("group_id", group_id)
                                                     .withValue("data", email)
                                                     .build();
                        operations.add(op);
                    }

                    c.close();
                }

                try {
                    // The batch is sent to the "mail" authority, and failures are only logged.
                    mContentResolver.applyBatch("mail", operations);
                } catch (RemoteException e) {
                    Logger.e(TAG, "catch excepiton", e);
                } catch (OperationApplicationException e) {
                    Logger.e(TAG, "catch excepiton", e);
                }
            }

            if (DEBUG)Logger.d(TAG, "spend " + (System.currentTimeMillis() -t) + " millis seconds");
            if (DEBUG)dumpPeopleGroups();
            if (DEBUG)dumpPeopleData();
        }   
    }

    private boolean isValidate() {
        // Equal tokens mean no contacts change has arrived since the last load began.
        return (mNowTokenId == mLoadFinishedTokenId) ? true : false;
    }
}
