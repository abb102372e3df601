/*
 * Keeps a list of messages in a group cursor that a background runnable queries and hands back
 * through a handler. start registers the handler with the request controller and schedules the
 * first load. Each load result arrives as message 9801. It either replaces the shown cursor or,
 * when the listener's current group is absent from it, is parked until switchToPendingList.
 * Content changes, refresh completions and resume call refreshIfPending, which schedules a delayed
 * reload only while the list is started and resumed. Move, delete and mark-star callbacks remove
 * rows from the shown cursor and record the ids in a pending-change snapshot, which is re-applied
 * to the next loaded cursor.
 */
package com.htc.android.mail.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.MailListFragment;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailRequestHandler;
import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Logger;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.Request;
import com.htc.android.mail.database.GroupCursor;
import com.htc.android.mail.provider.MailProviderContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Message list backed by a group cursor that is loaded in the background. A
 * newly loaded cursor is kept pending when it no longer contains the current
 * group.
 */
public abstract class AbsMessageList {
    protected final Uri uri;
    protected final String whereClause;
    protected final String sortOrder;

    /**
     * Mailbox ids gathered from the constructor's account and mailbox; a move keeps messages in
     * the list only when its destination is one of these.
     */
    private final long[] inputMailboxIds;
    /**
     * Set by the constructor when the list URI matches the mark-star pattern; only then are
     * mark-star results removed from the cursor and flag changes re-applied after a reload.
     */
    private boolean isMarkStarUri = false;
    /**
     * Set from the constructor's nowMailboxId argument, not from its mailboxId argument.
     */
    protected long mailboxId = -1L;
    protected long accountId = -1;
    protected boolean grouped = false;
    protected String groupValue;

    private GroupChangeObserver groupObserver = null;
    protected GroupCursor messageCursor;
    /**
     * Loaded cursor held back because it lacked the listener's current group; promoted by
     * switchToPendingList, and closed when replaced or on destroy.
     */
    protected GroupCursor pendingCursor;
    protected MessageHandler handler;
    /**
     * Last scheduled load, kept so that a newer schedule can cancel it before it runs.
     */
    private Runnable pendingLoad = null;
    /**
     * Weak reference that start registers with the request controller and destroy removes.
     */
    protected WeakReference<Handler> handlerRef;
    protected ActivityCallback callback;
    protected Context context;
    private MessageListListener listener;

    /**
     * False between pause and resume; reloads requested in that time wait until resume.
     */
    private boolean resumed = true;
    /**
     * Set when a reload is requested and cleared when a loaded cursor replaces the shown one;
     * resume and onRefreshComplete reload only while it is set.
     */
    private boolean needsReload = true;
    private boolean started = false;
    /**
     * Once set, the handler stops processing messages and closes any loaded cursor that still
     * arrives.
     */
    private boolean destroyed = false;

    /**
     * Deletes and flag changes recorded since the current load was scheduled; applied once to the
     * cursor that load produces, then dropped.
     */
    private MailServiceBase.PendingChanges statusMap;

    public interface MessageListListener {
        public void onListChanged();

        public MessageListInfo getCurrentGroup();

        public void onGroupMissing();
    }

    /**
     * Runs on the background handler: queries the provider with the given URI, selection, sort and
     * projection and passes the cursor to the handler. Nothing is posted when the query returns
     * null.
     */
    protected static class LoadMessageListRunnable implements Runnable {
        private Uri uri;
        private String whereClause;
        private String sortOrder;
        private String[] projection;
        private MessageHandler handler;
        private Context context;
        /**
         * Swipe preference, cached once for all instances in the process; while it is 0, run
         * returns before querying and no cursor is posted.
         */
        private static int sharedPrefState = -1;

        public LoadMessageListRunnable(Context context, Uri uri,
                String whereClause, String sortOrder, MessageHandler handler,
                String[] projection) {
            this.context = context.getApplicationContext();
            this.uri = uri;
            this.whereClause = whereClause;
            this.sortOrder = sortOrder;
            this.handler = handler;
            this.projection = projection;
        }

        @Override
        public void run() {
            if (sharedPrefState == -1) {
                sharedPrefState = SharedPreferencesUtil
                        .getReadScreenSwipePref(context);
                if (DebugFlags.debugLog)
                    Logger.info("AbsMessageList",
                            "SharedPreferencesUtil first time pref: "
                                    + sharedPrefState);
            }
            if (sharedPrefState == 0) {
                return;
            }

            if (DebugFlags.debugLog)
                Logger.info("AbsMessageList", "LoadPrevNextTask,doInBackground()");

            if (DebugFlags.debugLog)
                Logger.debug("AbsMessageList", "messageIdsUriStr: " + uri
                        + " mWhere: " + whereClause + " mSort: " + sortOrder);
            // Adds a row cap unless the sort already has one.
            sortOrder = withDefaultLimit(sortOrder);
            if (DebugFlags.debugLog)
                Logger.debug("AbsMessageList", "mSort: " + sortOrder);

            ContentResolver cResolver = context.getContentResolver();
            Cursor cursor = cResolver.query(uri, projection, whereClause, null,
                    sortOrder);
            if (cursor == null) {
                if (DebugFlags.debugLog)
                    Logger.debug("AbsMessageList", "LoadMessageListRunnable fail");
            } else {
                if (DebugFlags.debugLog)
                    Logger.debug("AbsMessageList",
                            "LoadMessageListRunnable completes>"
                                    + cursor.getCount());
                // The handler wraps the cursor on this background thread and sends it to its own
                // thread as message 9801.
                handler.postLoadedCursor(cursor);
            }
        }

        /**
         * Acts only when a callback is given and the URI matches
         * mail/summary/account/#/mailbox/#/unread/. It rebuilds the URI from authority and encoded
         * path, which drops any existing query, and appends readSeq from the callback's text plus
         * an extraWhere selecting message m. For example, m = 42 gives messages._id = 42. Any
         * other URI is returned unchanged.
         */
        public static Uri buildUnreadUri(Uri uri,
                ActivityCallback mMailListCallback, long m) {
            if (mMailListCallback != null) {
                // check is this markUnread case or not
                final UriMatcher matcher = new UriMatcher(
                        UriMatcher.NO_MATCH);
                matcher.addURI("mail",
                        "summary/account/#/mailbox/#/unread/", 1);
                int uriType = matcher.match(uri);
                if (uriType == 1) {
                    // add readSeq and the extra where clause
                    final String uriStr = "content://" + uri.getAuthority()
                            + uri.getEncodedPath();
                    final Uri uriWithSeq = Uri.parse(uriStr);
                    if (DebugFlags.debugLog) {
                        Logger.debug("AbsMessageList",
                                "mMailListCallback.getReadSeq() : "
                                        + mMailListCallback.getText());
                    }
                    Uri sUri = uriWithSeq.buildUpon()
                            .appendQueryParameter("readSeq",
                                    mMailListCallback.getText()).build();
                    String where = String.format(Locale.US,
                            "messages._id = %d", m);
                    sUri = sUri.buildUpon()
                            .appendQueryParameter("extraWhere", where).build();
                    uri = sUri;
                }
            }
            return uri;
        }

        /**
         * An empty or null sort becomes the default column ordering plus LIMIT 4000. Otherwise the
         * sort is split on single spaces, and LIMIT 4000 is appended unless a token equals LIMIT
         * ignoring case: "date desc" becomes "date desc LIMIT 4000", while "date desc limit 50" is
         * kept.
         */
        private static String withDefaultLimit(String sort) {
            if (TextUtils.isEmpty(sort)) {
                sort = MailListFragment.sortColumns[0] + " collate nocase "
                        + MailListFragment.SORT_ORDERS[0]
                        + ", _internaldate desc";
                return sort + " LIMIT 4000";
            }
            boolean hasLimit = false;
            final String[] tokens = sort.split(" ");
            if (DebugFlags.debugLog)
                Logger.debug("AbsMessageList", "tokens: "
                        + Arrays.toString(tokens) + ", size: " + tokens.length);
            for (String t : tokens) {
                if ("LIMIT".equalsIgnoreCase(t)) {
                    hasLimit = true;
                    break;
                }
            }

            if (!hasLimit) {
                sort = sort + " LIMIT 4000";
            }
            return sort;
        }
    }

    /**
     * Watches the list URI and turns every change, including ones this process caused, into a
     * delayed reload request.
     */
    private static class GroupChangeObserver extends ContentObserver {
        private MessageHandler handler;

        public GroupChangeObserver(Handler h) {
            super(h);
            // The cast requires the handler passed in to be a MessageHandler.
            handler = (MessageHandler) h;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (DebugFlags.debugLog)
                Logger.debug("AbsMessageList", "Groups Changed: true");

            handler.refreshIfPending();
        }
    }

    /**
     * Position, message, account and group of a list row, as built by getGroupInfo and returned by
     * the listener's getCurrentGroup.
     */
    public static class MessageListInfo {
        public int position = -1;
        public long messageId = -1;
        public long accountId = -1;
        public String groupName = null;

        public MessageListInfo(int p, long m, long a, String g) {
            position = p;
            messageId = m;
            accountId = a;
            groupName = g;
        }
    }

    /**
     * Closes a cursor when run; null and already closed cursors are skipped, so it can be posted
     * for whatever cursor is being dropped.
     */
    public static class CursorCloser implements Runnable {
        Cursor cursor;

        public CursorCloser(Cursor c) {
            cursor = c;
        }

        @Override
        public void run() {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    public AbsMessageList(Context context, Uri uri, String where,
            String sortOrder, long accountId, long mailboxId, String groupValue,
            MessageListListener listener, long nowMailboxId,
            boolean isSupportGroupMode, ActivityCallback callback, boolean isAllMessage) {
        this.context = context.getApplicationContext();
        whereClause = where;
        this.sortOrder = sortOrder;
        this.accountId = accountId;
        this.groupValue = groupValue;
        // Collected once here; onMoveMailComplete compares move destinations against these ids.
        inputMailboxIds = Mailbox.collectMailboxIds(this.context, accountId,
                mailboxId);
        this.mailboxId = nowMailboxId;
        grouped = isSupportGroupMode;
        // An all-messages list ignores the uri argument.
        if (isAllMessage) {
            this.uri = MailProviderContract.allMessagesWithAccount;
        } else {
            this.uri = uri;
        }

        if (this.uri != null) {
            // check whether this is the mark-star uri
            final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
            matcher.addURI("mail",
                    "summary/account/#/mailbox/#/markStar/", 1);
            int uriType = matcher.match(this.uri);
            if (uriType == 1) {
                isMarkStarUri = true;
            }
        }

        this.callback = callback;
        this.listener = listener;
        handler = new MessageHandler(context, this);
        this.handlerRef = new WeakReference<Handler>(this.handler);

        if (DebugFlags.debugLog)
            Logger.debug("AbsMessageList", "mUri = " + uri + " mWhere = " + where
                    + " mSort = " + sortOrder);
    }

    /**
     * Tells whether the parked cursor holds the given group; false when nothing is parked or the
     * info is null.
     */
    public boolean containsGroup(MessageListInfo m) {
        return pendingCursor == null || m == null ? false : isGroupInCursor(m,
                pendingCursor);
    }

    /**
     * Runs once; later calls do nothing. Registration lets the request controller deliver move,
     * delete, mark-star and refresh callbacks to the handler, and the first load is posted without
     * delay.
     */
    public void start() {
        if (!started) {
            started = true;
            RequestController.getInstance(context)
                    .registerHandler(handlerRef);
            scheduleLoad(false);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public abstract int findPositionByMessageId(long m);

    public abstract int findPositionByGroup(long a, String g);

    public int getCount() {
        return messageCursor != null ? messageCursor.getCount() : 0;
    }

    /**
     * Routes matching rows through the handler's delete path, so they are removed on the handler
     * thread and their ids are recorded as pending deletes for the next reload.
     */
    public void deleteMatchingMails(long messageId, long accountId,
            String groupValue) {
        ArrayList<MailMessage> mails = findMailsForDelete(messageId, accountId,
                groupValue);
        if (mails != null)
            handler.onDeleteMailComplete(null, null, mails);
    }

    public abstract MessageListInfo getGroupInfo(int i);

    protected abstract ArrayList<MailMessage> findMailsForDelete(
            long messageId, long accountId, String groupValue);

    protected abstract boolean isGroupInCursor(MessageListInfo m, GroupCursor c);

    protected abstract Uri getQueryUri();

    protected abstract GroupCursor wrapCursor(Cursor c);

    protected abstract String[] getProjection();

    /**
     * Removes the message's row from the shown cursor and reports whether the cursor changed;
     * false when either is null.
     */
    private boolean deleteMail2(MailMessage m) {
        if (m == null || messageCursor == null) {
            if (DebugFlags.debugLog)
                Logger.debug("AbsMessageList", "deleteMail() returns" + m + ", "
                        + messageCursor);
            return false;
        } else {
            if (DebugFlags.debugLog)
                Logger.debug("AbsMessageList", "deleteMail()" + m.id + ", "
                        + messageCursor);
            return messageCursor.remove(m.id);
        }
    }

    /**
     * The old cursor is closed on the background handler. Changes recorded during the load are
     * then applied to the new cursor, and the reload flag is cleared.
     */
    private void replaceCursor(GroupCursor c) {
        BackgroundHandler.getInstance().post(
                    new CursorCloser(messageCursor));
        messageCursor = c;
        applyStatusChanges();

        if (needsReload) {
            needsReload = false;
        }
    }

    /**
     * A cursor already parked is closed before being replaced.
     */
    public void setPendingCursor(GroupCursor c) {
        if (pendingCursor != null)
            BackgroundHandler.getInstance().post(
                        new CursorCloser(pendingCursor));
        pendingCursor = c;
    }

    /**
     * The query behind the new cursor may have run before recent deletes or star changes were
     * stored, so the recorded ids are applied to it; flag changes apply only to mark-star lists.
     * The snapshot is cleared so it is applied once, and later callbacks stop recording into it.
     */
    private void applyStatusChanges() {
        if (messageCursor != null && !messageCursor.isClosed()
                && statusMap != null) {
            MailServiceBase.PendingIdSet status = statusMap.getState("DELETE");
            messageCursor.applyDeleteStatus(status);
            if(isMarkStarUri) {
                MailServiceBase.PendingIdSet status2 = statusMap.getState("FLAG");
                messageCursor.applyFlagStatus(status2);
            }
            statusMap = null;
        }
    }

    /**
     * Catches up on a reload requested while paused.
     */
    public void resume() {
        resumed = true;
        if (needsReload) {
            handler.refreshIfPending();
        }
    }

    public void pause() {
        resumed = false;
    }

    /**
     * Unregisters the handler and observer and closes both cursors; the destroyed flag makes the
     * handler close any cursor that arrives later instead of showing it.
     */
    public void destroy() {
        if (DebugFlags.debugLog)
            Logger.debug("AbsMessageList", "destroy");
        destroyed = true;

        RequestController.getInstance(context).removeHandler(handlerRef);
        handlerRef = null;

        if (groupObserver != null) {
            context.getContentResolver().unregisterContentObserver(
                    groupObserver);
            groupObserver = null;
        }

        BackgroundHandler.getInstance().post(new CursorCloser(messageCursor));

        if (pendingCursor != null)
            BackgroundHandler.getInstance().post(
                        new CursorCloser(pendingCursor));
    }

    /**
     * Registered once, after the first cursor is shown. Without a list URI it watches the
     * message-ids URI, and changes to descendant URIs do not trigger it.
     */
    private void registerGroupObserver() {
        if (groupObserver == null) {
            groupObserver = new GroupChangeObserver(handler);
            ContentResolver contentResolver = context.getContentResolver();
            if (uri == null) {
                contentResolver.registerContentObserver(
                        MailProviderContract.MESSAGE_IDS_URI, false,
                        groupObserver);
            } else {
                contentResolver.registerContentObserver(uri, false,
                        groupObserver);
            }
        }
    }

    /**
     * Cancels a load that has not started yet, so bursts of changes collapse into one query. It
     * takes a fresh change snapshot before querying, then posts the load after 3000 ms when
     * triggered by a change, or at once on start.
     */
    private void scheduleLoad(boolean delayed) {
        ((BackgroundHandler) BackgroundHandler.getInstance())
                .removeCallbacks(pendingLoad);
        statusMap = RequestController.statusRegistry.newPendingChanges();
        pendingLoad = new LoadMessageListRunnable(context,
                getQueryUri(), whereClause, sortOrder, handler,
                getProjection());
        BackgroundHandler.getInstance().postDelayed(pendingLoad,
                delayed ? 3000L : 0L);
    }

    /**
     * If nothing is parked, the shown cursor is closed and the list becomes empty.
     */
    public void switchToPendingList() {
        if (DebugFlags.debugLog)
            Logger.info("AbsMessageList", "updateToPendingMessageList()");

        replaceCursor(pendingCursor);
        pendingCursor = null;
        registerGroupObserver();
        listener.onListChanged();
    }

    @Override
    protected void finalize() {
        destroy();
    }

    /**
     * Every change to the shown cursor happens in handleMessage; the request-controller callbacks
     * below forward their results into it as messages.
     */
    protected static class MessageHandler extends MailRequestHandler {
        private AbsMessageList owner;
        protected Context context;

        public MessageHandler(Context context, AbsMessageList o) {
            owner = o;
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // After destroy, a loaded cursor still in flight is closed rather than left open;
            // other messages are dropped.
            if (owner.destroyed) {
                if (msg.what == 9801) {
                    BackgroundHandler.getInstance().post(
                            new CursorCloser((Cursor) msg.obj));
                }
                return;
            }

            GroupCursor cs;
            MailMessage m;
            boolean changed;
            switch (msg.what) {
            case 9801:
                // When the listener has no current group, or the group is in the new cursor, the
                // cursor is shown at once; otherwise it is parked and the listener is told through
                // onGroupMissing.
                MessageListInfo g = owner.listener.getCurrentGroup();
                cs = (GroupCursor) msg.obj;
                if (g != null && !owner.isGroupInCursor(g, cs)) {
                    if (DebugFlags.debugLog)
                        Logger.info("AbsMessageList",
                                "MSG_LOAD_GROUP_LIST_COMPLETE => not exists");
                    owner.setPendingCursor(cs);
                    owner.listener.onGroupMissing();
                } else {
                    if (DebugFlags.debugLog)
                        Logger.info("AbsMessageList",
                                "MSG_LOAD_GROUP_LIST_COMPLETE => exists");
                    owner.replaceCursor(cs);
                    owner.registerGroupObserver();
                    owner.listener.onListChanged();
                }
                break;

            // Only mark-star lists react: the message's row is removed and its id is recorded in
            // the flag snapshot with arg1, so the next loaded cursor gets the same change.
            case 9802:
                changed = false;
                if (owner.isMarkStarUri) {
                    m = (MailMessage) msg.obj;
                    changed = owner.deleteMail2(m);
                    if (owner.statusMap != null) {
                        MailServiceBase.PendingIdSet status = owner.statusMap.getState("FLAG");
                        if (status != null) {
                            status.markPending(m.id, msg.arg1);
                        } else {
                            if (DebugFlags.debugLog)
                                Logger.info("AbsMessageList",
                                        "MSG_ON_MARK_STAR_COMPLETE >> messageStatus is null");
                        }
                    }
                }

                if (changed) {
                    owner.listener.onListChanged();
                }
                break;
            case 9803:
            case 9804:
                ArrayList<MailMessage> mList;
                mList = (ArrayList<MailMessage>) msg.obj;
                changed = false;
                // Every message is removed; changed only records whether at least one removal hit
                // a row.
                for (MailMessage ml : mList) {
                    if (!changed) {
                        changed = owner.deleteMail2(ml);
                    } else {
                        owner.deleteMail2(ml);
                    }
                }

                // Ids are recorded as pending deletes so that a reload started before the delete
                // does not bring the rows back.
                if (owner.statusMap != null) {
                    MailServiceBase.PendingIdSet status2 = owner.statusMap.getState("DELETE");
                    if (status2 != null) {
                        for (MailMessage ml : mList) {
                            status2.markPending(ml.id, 1);
                        }
                    } else {
                        if (DebugFlags.debugLog)
                            Logger.info("AbsMessageList",
                                    "MSG_ON_MOVE_MAIL_COMPLETE || MSG_ON_DELETE_MAIL_COMPLETE >> messageStatus is null");
                    }
                }

                if (changed) {
                    owner.listener.onListChanged();
                }
                break;
            }
        }

        /**
         * Called from the background load; the cursor is wrapped here, before the message reaches
         * the handler thread.
         */
        public void postLoadedCursor(Cursor cursor) {
            Message msg = obtainMessage(9801);
            msg.obj = owner.wrapCursor(cursor);
            msg.sendToTarget();
        }

        /**
         * Marks the list stale and reloads after a delay only when it is started and resumed;
         * otherwise the flag waits for resume or onRefreshComplete.
         */
        public void refreshIfPending() {
            owner.needsReload = true;
            if (owner.resumed && owner.started) {
                owner.scheduleLoad(true);
            }
        }

        @Override
        public void onMarkStarComplete(Account account, Request request,
                MailMessage mailmessage, Integer result) {
            // A result of 2 sends no message; any other result removes the message from a
            // mark-star list.
            if (result.intValue() != 2) {
                Message msg = obtainMessage(9802);
                msg.obj = mailmessage;
                msg.arg1 = 0;
                msg.sendToTarget();
            }
        }

        @Override
        public void onMoveMailComplete(Account account, Request request,
                ArrayList<MailMessage> msgList) {
            // A missing request, message list, extras, ToMailbox entry or input mailbox id set
            // ends the callback without changing the list.
            if (request == null) {
                Logger.info("AbsMessageList", "Request is null");
                return;
            }
            if (msgList == null || msgList.size() <= 0) {
                Logger.info("AbsMessageList", "onMoveComplete messageList is null");
                return;
            }

            ArrayList<MailMessage> removelist = null;
            Bundle bundle = request.extras;
            if (bundle == null) {
                Logger.info("AbsMessageList", "onMoveComplete bundle is null");
                return;
            }

            Parcelable parcel = bundle.getParcelable("ToMailbox");
            if (parcel == null) {
                Logger.info("AbsMessageList", "onMoveComplete toMailbox is null");
                return;
            }

            Mailbox toMailbox = (Mailbox) parcel;
            long toMailBoxId = toMailbox.getMailboxId();
            if (owner.inputMailboxIds == null
                    || owner.inputMailboxIds.length == 0) {
                Logger.info("AbsMessageList",
                        "onMoveComplete mInputMailBoxIds is null");
                return;
            }

            // All messages share one destination, so either all are removed or none are. With
            // input ids {5, 7}, a move to 9 removes them all and a move to 7 keeps them.
            for (MailMessage mail : msgList) {
                boolean moveOut = true;
                for (long mailbox : owner.inputMailboxIds) {
                    if (mailbox == toMailBoxId) {
                        moveOut = false;
                        break;
                    }
                }

                if (moveOut) {
                    if (removelist == null)
                        removelist = new ArrayList<MailMessage>();
                    removelist.add(mail);
                    if (DebugFlags.debugLog)
                        Logger.info("AbsMessageList",
                                "onMoveMailComplete, move out from inputbox ");
                } else {
                    if (DebugFlags.debugLog)
                        Logger.info("AbsMessageList",
                                "onMoveMailComplete, move to inputbox ");
                }
            }

            // The removal is posted as message 9803 so it runs on the handler thread.
            if (removelist != null) {
                Message msg = obtainMessage(9803);
                msg.obj = removelist;
                msg.sendToTarget();
            }
        }

        @Override
        public void onDeleteMailComplete(Account account, Request request,
                ArrayList<MailMessage> msgList) {
            // Also used by deleteMatchingMails, with a null account and request.
            Message msg = obtainMessage(9804);
            msg.obj = msgList;
            msg.sendToTarget();
        }

        @Override
        public void onRefreshComplete(Account account, Request request,
                Message cbMessage, int resultCode, String resultList,
                boolean loadMoreBrokenSync) {
            // A refresh reloads only when a reload was requested earlier and has not yet been
            // satisfied.
            if (owner.needsReload) {
                refreshIfPending();
            }
        }
    }
}
