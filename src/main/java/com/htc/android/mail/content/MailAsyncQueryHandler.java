/*
 * Runs content-resolver work for the mail lists on the worker thread of `AsyncQueryHandler`,
 * replacing the framework worker with `WorkerHandler`. For a query, the `MailListTab.TabInfo`
 * cookie gets to prepare itself and may replace the selection. The cursor is then filled on the
 * worker thread and wrapped in a `MailCursor` with an id-to-position map. Insert, update and
 * delete go straight to the resolver. Each result returns to `args.handler` with the original
 * token and event, so the base class can dispatch its completion callbacks. `setMessageStatusMap`
 * must be called before a query for pending deletes to be applied to that query's cursor.
 */
package com.htc.android.mail.content;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.android.mail.AbsRequestController;
import com.htc.android.mail.Mail;
import com.htc.android.mail.MailListTab;
import com.htc.android.mail.database.MailCursor;

import java.lang.ref.WeakReference;

public class MailAsyncQueryHandler extends AsyncQueryHandler {
    private static final String TAG = "MailAsyncQueryHandler";
    private static final boolean DEBUG = Mail.MAIL_DEBUG;
    private AbsRequestController.MessageStatusMap mMessageStatusMap;

    public void setMessageStatusMap(AbsRequestController.MessageStatusMap messageStatusMap) {
        this.mMessageStatusMap = messageStatusMap;
    }

    /**
     * These must equal the event codes the base class writes into `msg.arg1`, because `reply.arg1`
     * is read back by the base class to pick the completion callback.
     */
    private static final int EVENT_ARG_QUERY = 1, EVENT_ARG_INSERT = 2, EVENT_ARG_UPDATE = 3, EVENT_ARG_DELETE = 4;

    /**
     * Held weakly, so queued work does not keep the resolver alive.
     */
    final WeakReference<ContentResolver> mResolver;

    /**
     * The base class calls this from its own constructor, before `mResolver` is assigned; that is
     * safe only because `mResolver` is read in `handleMessage`, not here.
     */
    @Override
    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }

    //========================================================
    //Inner Class
    //========================================================
    protected class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // If the resolver has been collected, no reply is sent, so the caller never receives a
            // completion callback for this token.
            final ContentResolver resolver = mResolver.get();
            if (resolver == null)
                return;
            WorkerArgs args = (WorkerArgs) msg.obj;

            int token = msg.what;
            int event = msg.arg1;

            MailCursor mailCursor = null;

            switch (event) {
                case EVENT_ARG_QUERY:
                    try {
                        // Queries require a `TabInfo` cookie; any other cookie throws
                        // `ClassCastException`, which the catch below turns into a null result.
                        MailListTab.TabInfo tab = (MailListTab.TabInfo)args.cookie;
                        tab.taskBeforeQuery();
                        if (tab.mIsDynamicSqlWhere) {
                            // A dynamic WHERE clause overrides whatever selection the caller
                            // passed to `startQuery`.
                            args.selection = tab.getDynamicSqlWhere();
                        }

                        Cursor cursor = resolver.query(args.uri, args.projection, args.selection, args.selectionArgs,
                                args.orderBy);
                        if (cursor != null) {
                            // Counting forces the cursor window to fill here on the worker thread
                            // rather than later on the UI thread.
                            cursor.getCount(); // cause full query of database
                            mailCursor = new MailCursor(cursor);

                            // If it is not expand mode on parent list, only need to query data into cursor window.
                            if (tab.mIsExpandListAdapter == false) {
                                // Prepare id->Position map.
                                mailCursor.prepareIdToPosMap(false);
                                // Keep pre-set delete message ids.
                                if (mMessageStatusMap != null)
                                    mailCursor.setMessageStatus(mMessageStatusMap.get("DELETE"));
                            } else if (tab.mIsThreadTab)
                                mailCursor.prepareIdToPosMap(true);
                        }

                    } catch (Exception ex) {
                        Log.d(TAG, "catch exception", ex);
                        // Any failure while querying or building the map delivers a null cursor to
                        // `onQueryComplete`.
                        mailCursor = null;
                    }

                    args.result = mailCursor;
                    break;
                case EVENT_ARG_INSERT:
                    args.result = resolver.insert(args.uri, args.values);
                    break;
                case EVENT_ARG_UPDATE:
                    args.result = resolver.update(args.uri, args.values, args.selection, args.selectionArgs);
                    break;
                case EVENT_ARG_DELETE:
                    args.result = resolver.delete(args.uri, args.selection, args.selectionArgs);
                    break;
            }

            // passing the original token value back to the caller
            // on top of the event values in arg1.
            Message reply = args.handler.obtainMessage(token);
            reply.obj = args;
            reply.arg1 = msg.arg1;

            reply.sendToTarget();
        }
    }

    public MailAsyncQueryHandler(ContentResolver cr) {
        super(cr);
        mResolver = new WeakReference<ContentResolver>(cr);
    }
}
