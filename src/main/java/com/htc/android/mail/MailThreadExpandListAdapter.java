/*
 * Adapts a grouped mail cursor to an expandable list in which each group row stands for a thread
 * and its child rows for that thread's messages. When the list state reports grouping and holds a
 * group cursor, group counts and ids come from that GroupCursor2; otherwise the CursorTreeAdapter
 * defaults apply. Group and child rows are both MailListItem views, set up from the current
 * account and mailbox, the search highlight state of the fragment callback and a bit-flag set,
 * then bound to the current cursor row. Children cursors are requested from the list state, and
 * the inner AsyncQueryHandler passes finished query cursors back by group position. setAccountId
 * must run before setMailboxId, and both before any row is created or bound, because the mailbox
 * is only looked up through the account and the view methods read both.
 */
package com.htc.android.mail;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ListView;

import com.htc.android.mail.database.GroupCursor2;
import com.htc.android.mail.util.ItemSelection;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.widget.MailListItem;

import java.util.Locale;

public class MailThreadExpandListAdapter extends CursorTreeAdapter {
    private String tag = "MailThreadExpandListAdapter";

    private MailListFragment tabInfo = null;

    private AsyncQueryHandler queryHandler;
    private MailListFragment.ListState dataSource;
    private ItemSelection callback;

    private final Context appContext;
    private final Context context;

    /**
     * Decremented each time a child query finishes, and reported in the verbose log.
     */
    private int pendingQueryCount = 0;

    /**
     * Stays at 1, with account null, until setAccountId is called.
     */
    private long accountId = 1;
    private Account account = null;

    /**
     * Resolved only in setMailboxId, and read by newGroupView and newChildView to decide whether
     * rows show the sender.
     */
    private Mailbox mailbox = null;
    long mailboxId = -1;

    private boolean unreadOnly = false;
    public int viewMode = 0;

    private boolean previewEnabled = false;

    private int selectedPosition = ListView.INVALID_POSITION;

    int expandedGroup = -1;

    MailThreadExpandListAdapter(Context context, Cursor c,
            MailListFragment tabInfo, MailListFragment.ListState dataSource,
            ItemSelection callback, CharSequence constraint, int typeId,
            int accountId) {
        // autoRequery is false, so the base adapter does not requery the cursor when content
        // changes; new data arrives through swapCursor.
        super(c, context, false);

        this.tabInfo = tabInfo;
        // Child queries report back through this handler, which attaches each result to the group
        // whose position was passed as the token.
        queryHandler = new ChildQueryHandler(context.getContentResolver());
        this.dataSource = dataSource;
        this.callback = callback;
        this.appContext = context.getApplicationContext();
        this.context = context;
        prepareCursor(c);
    }

    public void setPreviewEnabled(boolean exist) {
        previewEnabled = exist;
    }

    private void prepareCursor(Cursor c) {
    }

    public void setUnreadOnly(boolean unreadOnly) {
        this.unreadOnly = unreadOnly;
    }

    @Override
    public int getGroupCount() {
        // In thread mode the count comes from the grouped cursor rather than from the adapter's
        // own cursor.
        if (dataSource.isGrouped && dataSource.groupCursor != null) {
            return ((GroupCursor2) dataSource.groupCursor).getCount();
        }
        return super.getGroupCount();
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor,
            boolean isExpanded, ViewGroup parent) {
        // Built with the stored context rather than the parameter; the sender flag follows the
        // current mailbox, so setMailboxId must already have found one.
        MailListItem view = new MailListItem(this.context, dataSource,
                tabInfo, this);
        view.setTargetHost(tabInfo);
        view.setShowSender(mailbox.isSenderGrouped());
        return view;
    }

    @Override
    protected void bindGroupView(View itemView, Context context, Cursor cursor,
            boolean isExpanded) {
        // GroupCursor2 reports totals for the group it is currently positioned on, so these values
        // all describe the row being bound.
        int childCount = ((GroupCursor2) cursor).getCurrentGroupChildCount();
        int groupPositionInCursor = ((GroupCursor2) cursor)
                .getListViewPosition(); // current group shift position
                                        // in cursor
        int groupPositionInUI = ((GroupCursor2) cursor).getMovePosition(); // current
                                                                           // group
                                                                           // shift
                                                                           // position
                                                                           // in
                                                                           // UI
        boolean isGroupAllRead = ((GroupCursor2) cursor)
                .isCurrentGroupAllRead();
        int unreadCount = ((GroupCursor2) cursor).getCurrentGroupUnreadCount();

        if (DebugFlags.verboseCharsetLog) {
            Logger.verbose(
                    tag,
                    String.format(Locale.US, "groupPositionInCursor: %d, "
                            + "groupPositionInUI: %d, " + "childCount: %d ",
                            groupPositionInCursor, groupPositionInUI,
                            childCount));
            int cursorPos = cursor != null ? cursor.getPosition() : -1;
            Logger.verbose(tag, "isExpanded>"+itemView+"," + cursorPos + "," + isExpanded);
        }

        // Every row gets the list state's shared message status map, so status changes recorded
        // there show in both group and child rows.
        if (dataSource != null)
            ((MailListItem) itemView)
                    .setMessageStatusMap(dataSource.messageStatusMap);

        // Highlighting applies only while a search is active with non-empty text; otherwise any
        // earlier search text is cleared, which matters because list rows are reused for other
        // items.
        if (tabInfo.callback != null && tabInfo.callback.isSearchActive()
                && !TextUtils.isEmpty(tabInfo.callback.getSearchText())) {
            ListItemUtil.setHighlightParams(tabInfo.callback.getHighlightParam(1),
                    tabInfo.callback.getHighlightParam(0),
                    tabInfo.callback.getHighlightParam(2),
                    tabInfo.callback.getHighlightParam(3));
            ((MailListItem) itemView)
                    .setSearchText(tabInfo.callback
                            .getSearchText());
        } else {
            ((MailListItem) itemView).clearSearchText();
        }

        ((MailListItem) itemView)
                .setShowSubjectInPrimaryView
                (account.isShowSubject(context));
        ((MailListItem) itemView)
                .setUnreadCount(unreadCount);
        ((MailListItem) itemView).setIsAllRead(isGroupAllRead);
        ((MailListItem) itemView)
                .setChildCount(childCount);
        ((MailListItem) itemView)
                .setGroupUIPosition(groupPositionInUI);
        ((MailListItem) itemView)
                .setPreviewLinesNumber(account
                        .getMaxPreviewLines(appContext));

        // Every group row starts with flag 0, and compact mode adds flag 5. A thread with more
        // than one message adds flag 1, plus flag 4 when compact or when the account allows fewer
        // than one preview line, plus flag 3 when expanded. Example: three children, not compact,
        // zero preview lines and expanded gives flags 0, 1, 4 and 3. A single-message group never
        // gets flag 1, 3 or 4.
        int flags = ListItemUtil.BitFlags.addFlag0(
                ListItemUtil.BitFlags.getNoFlags());
        if (DeviceUtils.isCompactMode(this.context)) {
            flags = ListItemUtil.BitFlags.addFlag5(flags);
        }
        if (childCount > 1) {
            flags = ListItemUtil.BitFlags.addFlag1(flags);
            if (DeviceUtils.isCompactMode(this.context) || 
                    account.getMaxPreviewLines(appContext) < 1) {
                flags = ListItemUtil.BitFlags.addFlag4(flags);
            }
            if (isExpanded) {
                flags = ListItemUtil.BitFlags.addFlag3(flags);
            }
        }

        // Binding needs both the cursor and the list state; if either is missing, the row keeps
        // its previous content and only a debug line is written.
        if (cursor != null && dataSource != null) {
            ((MailListItem) itemView).bind(cursor,
                    dataSource.listType, null, callback,
                    flags, true,
                    MailListFragment.isSelectionActive());
        } else {
            if (DebugFlags.debugLog)
                Logger.debug(tag,
                        "bindGroupView>> cursor or mTabInfo is null");
        }
    }

    @Override
    public View newChildView(Context context, Cursor cursor,
            boolean isExpanded, ViewGroup parent) {
        // Child rows are built exactly like group rows, so the same mailbox precondition applies.
        MailListItem view = new MailListItem(this.context, dataSource,
                tabInfo, this);
        view.setTargetHost(tabInfo);
        view.setShowSender(mailbox.isSenderGrouped());
        return view;
    }

    @Override
    public void bindChildView(View itemView, Context context, Cursor cursor,
            boolean isLastChild) {

        if (dataSource != null)
            ((MailListItem) itemView)
                    .setMessageStatusMap(dataSource.messageStatusMap);

        int flags;

        if (tabInfo.callback != null && tabInfo.callback.isSearchActive()
                && !TextUtils.isEmpty(tabInfo.callback.getSearchText())) {
            ListItemUtil.setHighlightParams(tabInfo.callback.getHighlightParam(1),
                    tabInfo.callback.getHighlightParam(0),
                    tabInfo.callback.getHighlightParam(2),
                    tabInfo.callback.getHighlightParam(3));
            ((MailListItem) itemView)
                    .setSearchText(tabInfo.callback
                            .getSearchText());
        } else {
            ((MailListItem) itemView).clearSearchText();
        }

        // Child rows carry flag 0 plus flag 2. In compact mode they also get flag 5 and no preview
        // lines; otherwise they use the account's preview line limit.
        flags = ListItemUtil.BitFlags.addFlag0
                (ListItemUtil.BitFlags.getNoFlags());
        flags = ListItemUtil.BitFlags.addFlag2(flags);
        // Unlike bindGroupView, the compact check here uses the context argument.
        if (DeviceUtils.isCompactMode(context)) {
            ((MailListItem) itemView).setPreviewLinesNumber(0);
            flags = ListItemUtil.BitFlags.addFlag5(flags);
        } else {
            ((MailListItem) itemView)
                    .setPreviewLinesNumber(account
                            .getMaxPreviewLines(appContext));
        }
        ((MailListItem) itemView)
                .setShowSubjectInPrimaryView
                (account.isShowSubject(context));

        // Without the list state the child row is left unbound and only a debug line is written.
        if (dataSource != null) {
            ((MailListItem) itemView).bind(cursor,
                    dataSource.listType, null, callback,
                    flags, true,
                    MailListFragment.isSelectionActive());
        } else {
            if (DebugFlags.debugLog)
                Logger.debug(tag, "bindChildView>> mTabInfo is null");
        }
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
    }

    public void swapCursor(Cursor c, boolean unreadOnly, int viewMode,
            int accountId) {
        // CursorTreeAdapter has no swapCursor, so the cursor is changed instead.
        super.changeCursor(c);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // In thread mode the grouped cursor supplies the id. Otherwise it falls back to the
        // adapter's own cursor.
        if (dataSource.isGrouped && dataSource.groupCursor != null) {
            return ((GroupCursor2) dataSource.groupCursor)
                    .getGroupIdByPosition(groupPosition);
        }
        return super.getGroupId(groupPosition);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Without a query handler no children cursor is produced and the group shows no children;
        // otherwise the list state builds the cursor for this group row.
        if (queryHandler == null) {
            if (DebugFlags.verboseCharsetLog)
                Logger.debug(tag,
                        "getChildrenCursor>>mQueryHandler is null, do nothing");
            return null;
        }
        return dataSource.getChildrenCursor(groupCursor);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        return null;
    }

    /**
     * The mailbox is looked up through the current account. If no account is set yet, only the id
     * is stored and the previous mailbox is kept. A lookup that finds nothing leaves mailbox null.
     */
    public void setMailboxId(long mId) {
        mailboxId = mId;
        if (account != null) {
            mailbox = account.getMailboxById(mailboxId);
            if (mailbox == null) {
                if (DebugFlags.verboseCharsetLog)
                    Logger.debug(tag, "setMailboxId> mMailbox == null");
            } else {
                if (DebugFlags.verboseCharsetLog)
                    Logger.debug(tag, "setMailboxId>" + mId + "," + accountId
                            + "," + mailbox.isSyncEnabled());
            }
        }
    }

    public void setAccountId(long accountId) {
        if (DebugFlags.verboseCharsetLog)
            Logger.debug(tag, "setAccountId>" + accountId);

        this.accountId = accountId;
        // Resolves the account from the shared pool. Preview line limits, subject display and
        // mailbox lookup all read this object afterwards.
        account = AccountPool.AccountLookup.getAccount(appContext, this.accountId);
    }

    /**
     * Inner class to handle the AsyncQuery call back
     */
    class ChildQueryHandler extends AsyncQueryHandler {

        ChildQueryHandler(ContentResolver resolver) {
            super(resolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // The token is the group position the query was started for, so setChildrenCursor
            // attaches the cursor to that group. A NullPointerException from that call is caught
            // and logged, so the count below is still decremented.
            if (cursor != null) {
                if (DebugFlags.verboseCharsetLog)
                    Logger.debug(tag, "onQueryComplete(), call setChildrenCursor for group position: "
                            + token);

                try {
                    setChildrenCursor(token, cursor);
                } catch (NullPointerException e) {
                    Logger.debug(tag, "NullPointerException occurred while calling "
                            + "setChildrenCursor for group position: " + token);
                }
            } else {
                if (DebugFlags.verboseCharsetLog)
                    Logger.debug(tag, "onQueryComplete(), cursor is null...");
            }

            --pendingQueryCount;

            if (DebugFlags.verboseCharsetLog)
                Logger.debug(tag,
                        "onQueryComplete(), there are " + pendingQueryCount
                                + " Async query is running");

        }
    }
}
