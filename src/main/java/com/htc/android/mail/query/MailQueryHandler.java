/*
 * Runs content provider work on AsyncQueryHandler's worker thread, but with its own worker handler
 * that changes how queries are run. For a query, the cookie must be a MailListFragment.ListState.
 * The handler prepares it, takes its SQL where clause as the selection, and wraps the resulting
 * cursor in an ExcludingCursor or a GroupCursor2. Insert, update and delete go straight to the
 * resolver. Each result is posted back to the caller's handler with the original token and event
 * code, so the base class routes it to the matching completion callback. The resolver is held only
 * weakly, and once it is gone a request is dropped without a reply.
 */
package com.htc.android.mail.query;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailListFragment;
import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.database.ExcludingCursor;
import com.htc.android.mail.database.GroupCursor;
import com.htc.android.mail.database.GroupCursor2;

import java.lang.ref.WeakReference;

public class MailQueryHandler extends AsyncQueryHandler {

    /**
     * Weak so this handler does not keep the resolver alive; once it is cleared, pending work is
     * dropped.
     */
    final WeakReference<ContentResolver> resolverRef;

    protected class ResultHandler extends Handler {
        public ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ContentResolver resolver = resolverRef.get();
            // Returning here sends no reply, so the caller's completion callback never runs for
            // this request.
            if (resolver == null)
                return;

            WorkerArgs args = (WorkerArgs) msg.obj;

            // The token is the caller's own value, echoed back untouched, and arg1 is the event
            // code that picks the operation.
            int token = msg.what;
            int event = msg.arg1;
            
            switch (event) {
                case 1: // query
                    Cursor cursor = null;
                    GroupCursor groupCursor = null;
                    try {
                        // A cookie of any other type throws ClassCastException, which is caught
                        // below and turns into a null result.
                        MailListFragment.ListState state = (MailListFragment.ListState) args.cookie;
                        state.prepare();
                        // Replaces any selection the caller passed; the caller's selection
                        // arguments are still used with the state's where clause.
                        args.selection = state.getSqlWhere();

                        long start = SystemClock.uptimeMillis();
                        cursor = resolver.query(args.uri, args.projection, args.selection,
                                args.selectionArgs, args.orderBy);
                        Logger.debug("MailQuery", "Query Take: " + (SystemClock.uptimeMillis() - start) + " ms");

                        if (null != cursor) {
                            // forces the cursor to run its query on this worker thread
                            cursor.getCount();

                            // Ungrouped lists get an ExcludingCursor loaded here on the worker
                            // thread; grouped lists get a GroupCursor2, which is not loaded here.
                            if (!state.isGrouped) {
                                groupCursor = new ExcludingCursor(cursor);
                                groupCursor.load();
                            } else {
                                groupCursor = new GroupCursor2(cursor);                        
                            }
                        } else {
                            groupCursor = null;
                        }
                    } catch (Exception e) {
                        // On any failure the result is null, but a reply is still sent, so the
                        // caller always hears back.
                        Log.d("MailAsyncQueryHandler", "catch exception", e);
                        groupCursor = null;
                    }

                    args.result = groupCursor;
                break;
                case 3: // update
                    // Update and delete return a row count and insert returns the new row's Uri;
                    // these go back as the result object.
                    args.result = resolver.update(args.uri, args.values, args.selection,
                            args.selectionArgs);
                break;
                case 2: // insert
                    args.result = resolver.insert(args.uri, args.values);
                break;
                case 4: // delete
                    args.result = resolver.delete(args.uri, args.selection, args.selectionArgs);
                break;
            }

            // Keeping the token and arg1 lets the base class dispatch the reply to the matching
            // onQueryComplete, onInsertComplete, onUpdateComplete or onDeleteComplete.
            Message reply = args.handler.obtainMessage(token);
            reply.obj = args;
            reply.arg1 = msg.arg1;

            reply.sendToTarget();
        }
    }

    /**
     * Copies the DELETE and READ states from the pending changes onto the cursor, and does nothing
     * if either argument is null.
     */
    protected void applyFlags(GroupCursor cursor, MailServiceBase.PendingChanges pendingChanges) {
        if (cursor != null && pendingChanges != null) {
            cursor.setDeleteFlags(pendingChanges.getState("DELETE"));
            cursor.setReadFlags(pendingChanges.getState("READ"));
        }
    }

    public MailQueryHandler(ContentResolver contentResolver) {
        super(contentResolver);
        resolverRef = new WeakReference<ContentResolver>(contentResolver);
    }

    @Override
    protected Handler createHandler(android.os.Looper looper) {
        return new ResultHandler(looper);
    }
}
