/*
 * Shows one mailbox's mails as a list and passes the user's actions on them to the mail
 * controller. onCreate resolves the account and mailbox from the arguments and registers
 * MailListHandler with RequestController; onCreateView stacks FilterBar, a list container and
 * CommandBar, and picks a ListState subclass for the account's filter. A load goes through
 * startSortedQuery or startMessageQuery to MailQueryHandler, whose onQueryComplete wraps the
 * cursor, hands it the pending status changes and swaps it into the state only while that state is
 * still the one shown. Ticked rows live in the selected map, which selectionChanged turns into a
 * BatchMoveTask and into the static selectionActive flag that the rows and command bar follow.
 * ListObserver reloads the list when the provider's mails change, or defers the reload while
 * scrolling or paused.
 */
package com.htc.android.mail;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.android.mail.database.ExcludingCursor;
import com.htc.android.mail.database.GroupCursor;
import com.htc.android.mail.database.GroupCursor2;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.ActivityCallbacks;
import com.htc.android.mail.util.BatchMoveTask;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.ItemSelection;
import com.htc.android.mail.util.ListResult;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.TimestampSet;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailListActionBar;
import com.htc.android.mail.widget.MailListItem;
import com.htc.android.mail.widget.MailListSortIndicator;
import com.htc.lib1.popup.widget.HtcExpandableListView;
import com.htc.lib1.popup.widget.HtcListView;
import com.htc.lib1.popup.widget.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The mail list of one mailbox of one account, or of the combined account "All accounts" (id
 * Long.MAX_VALUE). A ListState per list kind (the account's filter: all, unread, flagged, with
 * attachments, meeting invitations, contact group) loads the rows through the mail provider; ticked
 * rows carry the batch actions of the command bar; the mail controller's results (read, star,
 * delete, move) reach the list through its MailListHandler.
 */
public class MailListFragment extends Fragment implements ActivityCallbacks {

    /**
     * Copied once when the class loads, so later changes to DebugFlags.debugLog do not reach this
     * field; logSortChange reads it.
     */
    static boolean DEBUG = DebugFlags.debugLog;
    private static final String TAG = "MailList";

    /** Sort columns by sortBy / 2, and orders by sortBy % 2: sortBy 0 is the newest first. */
    public static final String[] sortColumns = { "_internaldate", "_from", "_subject", "_importance" };
    /**
     * Indexed by sortBy % 2: sortBy 5 gives sortColumns[5 / 2] = "_subject" with SORT_ORDERS[1] =
     * "asc".
     */
    public static final String[] SORT_ORDERS = { "desc", "asc" };
    /** In the sent, outbox and drafts lists the second sort column is the recipient. */
    static final String RECIPIENT_SORT_COLUMN = "_to";

    /** List kinds (the account's filterBy): all mail, flagged, with attachments, unread, meeting invitations, contact group. */
    static final int TAB_ALL = 0, TAB_FLAGGED = 2, TAB_ATTACHMENT = 3, TAB_UNREAD = 4, TAB_MEETING = 5, TAB_GROUP = 6;

    /** Query tokens: a reload of the list, and a search as the user types. */
    static final int TOKEN_LOAD = 20, TOKEN_SEARCH = 50;
    /** Request codes of the screens this list opens. */
    static final int REQUEST_GROUP = 3, REQUEST_OOF_ACCOUNT = 4, REQUEST_ACCOUNT = 5, REQUEST_READ = 6;

    /**
     * Static, so it is shared by every instance and outlives one fragment; selectionChanged sets
     * it and onDestroy puts it back to false so the next list does not open in batch mode.
     */
    private static boolean selectionActive = false;

    /** Whether rows are being ticked for a batch action. */
    public static boolean isSelectionActive() {
        // Read by the list rows while binding and by onMailItemClick to turn a tap into a tick.
        return selectionActive;
    }

    /** The group cursor of a grouped list; null for a flat one. */
    static GroupCursor2 getGroupCursor(ListState state) {
        // A flat list's cursor is a GroupCursor too (an ExcludingCursor), so only the instanceof
        // check tells a grouped list apart; a null state also gives null.
        return state != null && state.groupCursor instanceof GroupCursor2 ? (GroupCursor2) state.groupCursor : null;
    }

    /** The host screen: its search bar, drawer and title. */
    public interface MailListHost {
        boolean isSearchMode();
        boolean isSearchActive();
        String getSearchText();
        void setSearchText(String text);
        /** Whether the search text is empty. */
        void setSearchTextEmpty(boolean empty);
        boolean hasSelection();
        /** A row was touched: a running search is kept in the history. */
        void onItemTouched();
        /** Search mode on or off. */
        void setSearchMode(boolean searchMode);
        /** Sets up the search field and history; true opens the history. */
        void setDrawerOpen(boolean open);
        /** Whether Back first leaves the search (false: Back goes to the list). */
        void setBackEnabled(boolean backLeavesSearch);
        /** Whether the search field has the focus. */
        void setSearchFocused(boolean focused);
        /** Search in: 0 from, 1 to, 2 subject, 3 all fields. */
        boolean getHighlightParam(int option);
        /** The search filter flags (SearchFilterAdapter) in use. */
        void setSearchFilter(int searchFilter);
        /** The unread number shown beside the mailbox name. */
        void updateUnreadNumber(int unreadCount);
        /** Shows the account and mailbox names again. */
        void closeSearch();
        /**
         * Called by MailListHandler after status results (messages 2016, 2017, 2018 and 2056).
         */
        void postDropListUpdate();
        void postRefreshHistory();
        SlidingMenu getSlidingMenu();
        MailActionBarExt getWidget();
    }

    // --- what is shown ---------------------------------------------------------------------------
    Context appContext;
    Context activityContext;
    Context baseContext;
    ContentResolver contentResolver;
    /**
     * Set in onAttach by casting the activity, so a host that does not implement MailListHost
     * fails there with a ClassCastException.
     */
    public MailListHost callback;
    Intent hostIntent;
    /**
     * Null when the arguments name no known account; most methods then return early and no list is
     * built.
     */
    Account account;
    Mailbox mailbox;
    /**
     * Long.MAX_VALUE is the combined account; MailListHandler.concerns then accepts results of
     * every account.
     */
    long accountId = -1L;
    /** The account the menus act on; the same as accountId. */
    long accountId2 = -1L;
    /**
     * Replaced in onCreate by the mailbox actually found, which may be the account's default when
     * the given id is unknown.
     */
    long mailboxId = -1L;
    /**
     * The state on the screen; showListState replaces it, and query results whose cookie is an
     * older state are dropped in MailQueryHandler.
     */
    ListState listState;
    /** The state whose query is refreshed when the list changes. */
    ListState listLoader;
    /**
     * Its base selection also scopes the contact group list in ListState.getSqlWhere, so the list
     * and its unread number use the same condition.
     */
    UnreadCounter unreadCounter = new UnreadCounter();
    FrameLayout listContainer;
    boolean isVisible;

    // --- list and scroll state ------------------------------------------------------------------
    /** True while the list is scrolled by touch or fling; reloads wait for it to stop. */
    boolean canRefresh;
    /** Rows visible on the screen. */
    int refreshState;
    /** A reload held back while scrolling. */
    Message handlerMessage;
    /** The expanded group of a grouped list, its group name and account. */
    int currentTab = -1;
    String searchText;
    long selectedMailId = -1L;
    /** The account's filter as last applied; -1 before the first. */
    int lastMailPos = -1;
    /**
     * Filled by ListState.updateFilterItems together with filterValues; the two arrays are
     * parallel, label i standing for filter value i.
     */
    CharSequence[] filterItems;
    int[] filterValues;

    // --- search ---------------------------------------------------------------------------------
    boolean isSearching;
    /** Typed text re-runs the search while this is set. */
    boolean conversationMode;
    /**
     * Set by setSearchMode; the shown code does not read it again.
     */
    boolean isServerSearch;
    String searchQuery;
    /**
     * Made once and reused; setSearchMode removes it before adding it back so turning search on
     * twice does not register it twice.
     */
    private SearchTextWatcher searchWatcher;

    // --- refresh --------------------------------------------------------------------------------
    boolean allowAutoRefresh = true;
    /**
     * onResume2 refreshes only while this is set and the fragment is resumed; refreshMailbox
     * clears it before submitting any request.
     */
    boolean mPendingRefresh;

    // --- batch selection ------------------------------------------------------------------------
    /** Ticked mails by id: account, mailbox, group and read state. */
    final LinkedHashMap<Long, MailMessage> selected = new LinkedHashMap<Long, MailMessage>();
    /**
     * Rebuilt from selected on every selectionChanged; batch actions take the current instance
     * before exitBatchMode replaces it with an empty one.
     */
    BatchMoveTask batchSelectionState = new BatchMoveTask();
    /**
     * Records which groups were ticked whole, for setCmdBarForGroup; selectionChanged swaps in an
     * empty one once nothing is ticked.
     */
    ItemSelection accountFilter = new ItemSelection();
    ArrayList<Long> selectedPositions;
    /** The long-pressed mail, and whether a grouped row was long-pressed. */
    MailMessage currentMessage;
    /**
     * Set by a long press together with currentMessage, before the move dialog opens.
     */
    long messageId = -1L;
    /**
     * True when the long-pressed row came from a grouped list.
     */
    boolean pendingRefresh;

    // --- views ----------------------------------------------------------------------------------
    FilterBar filterBar;
    CommandBar cmdBar;
    com.htc.lib1.cc.widget.cc mChinaSenseMenu;
    BaseAdapter listAdapter;

    // --- controller, handlers and dialogs -------------------------------------------------------
    MailServiceBase mSelectionCallback;
    /**
     * Receives both the controller's callbacks and the messages this class posts; it holds the
     * fragment only weakly.
     */
    MailListHandler refreshHandler;
    /**
     * The controller is given this weak reference, so its registration does not keep the handler
     * alive; onDestroy passes the same reference object back to unregisterHandler.
     */
    WeakReference<Handler> handlerRef;
    Handler handler;
    /**
     * Runs the list queries; its onQueryComplete puts the results on the screen.
     */
    MailQueryHandler queryHandler;
    DialogCallbacks dialogCallback;
    MailboxListAdapter mailboxOps;
    DialogInterface.OnClickListener markListener;
    DialogInterface.OnClickListener flagListener;
    DialogInterface.OnClickListener moveListener;
    DialogInterface.OnClickListener confirmListener;
    DialogInterface.OnClickListener cancelListener;
    AdapterView.OnItemClickListener itemClickListener;
    AdapterView.OnItemClickListener secondaryItemClick;
    /** "Keep the mail on the server" in the delete confirmations. */
    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (account != null) {
                // Checked ("keep on server") stores 0, unchecked stores 1, and the account is
                // saved on each toggle, before the delete itself is confirmed.
                account.setDeleteFromServer(isChecked ? 0 : 1);
                account.save();
            }
        }
    };
    /**
     * Registered in onActivityCreated only when a list state exists, so onDestroy checks it for
     * null before unregistering.
     */
    private ContentObserver listObserver;
    /**
     * True between onResume and onPause; canRefresh() and onResume2 use it to hold work back while
     * the screen is not in front.
     */
    private boolean resumed;

    public MailListFragment() {
    }

    /** A list of the mailbox of the account. */
    public static MailListFragment newInstance(long accountId, long mailboxId) {
        // onCreate reads these two keys back; an id missing from the bundle comes out as -1.
        MailListFragment fragment = new MailListFragment();
        Bundle args = new Bundle();
        args.putLong("accountId", accountId);
        args.putLong("mailboxId", mailboxId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activityContext = activity;
        baseContext = activity.getBaseContext();
        appContext = activity.getApplicationContext();
        contentResolver = appContext.getContentResolver();
        // The host must implement MailListHost; a plain Activity throws here.
        callback = (MailListHost) activity;
        // Kept so switchMailbox can write the new mailbox id into it and onNewIntent can replace
        // it.
        hostIntent = activity.getIntent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments both ids stay -1, and the account lookup below decides whether a list
        // can be shown at all.
        accountId = args != null ? args.getLong("accountId", -1L) : -1L;
        accountId2 = accountId;
        mailboxId = args != null ? args.getLong("mailboxId", -1L) : -1L;
        // When the account is null the mailbox stays null too, and onCreateView then builds the
        // bars without a list.
        account = AccountPool.AccountLookup.getAccount(appContext, accountId);
        if (account != null) {
            mailbox = account.getMailboxById(mailboxId);
            if (mailbox == null) {
                // An id the account does not know falls back to its default mailbox instead of
                // showing nothing.
                mailbox = account.getMailboxs().getDefaultMailbox();
            }
            if (mailbox != null) {
                // mailboxId is rewritten to the mailbox found, so later URIs and extras name the
                // mailbox actually shown.
                mailboxId = mailbox.getMailboxId();
            }
        }
        // The shared controller instance, kept under its MailServiceBase type; submitRequest,
        // registerHandler and the batch tasks all go through it.
        mSelectionCallback = RequestController.getInstance(appContext);
        handler = new DismissDialogHandler(this);
        // The handler must exist before registerHandler below, or a result arriving at once would
        // find nothing to deliver to.
        refreshHandler = new MailListHandler(this);
        handlerRef = new WeakReference<Handler>(refreshHandler);
        queryHandler = new MailQueryHandler(this, contentResolver);
        dialogCallback = new DialogCallbacks(this);
        markListener = new SortDialogClickListener(this);
        flagListener = new FilterDialogClickListener(this);
        moveListener = new FolderActionClickListener(this);
        confirmListener = new ConfirmClickListener(this);
        cancelListener = new PermissionDialogClickListener(this);
        itemClickListener = new MoveMailItemClickListener(this);
        secondaryItemClick = new BatchMoveItemClickListener(this);
        // From here on the controller's read, star, delete, move, refresh and sort results reach
        // refreshHandler.
        mSelectionCallback.registerHandler(handlerRef);
        // The host's search filter starts from the flags saved for this account.
        callback.setSearchFilter(SharedPreferencesUtil.getSearchFilterPref(appContext, accountId));
        // asks the mail service, so off the main thread
        com.htc.android.mail.util.BackgroundHandler.getInstance().post(new LoadMailboxRunnable(this));
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        filterBar = new FilterBar(this, context);
        // The layout stacks the filter bar, the list container and the command bar top to bottom.
        root.addView(filterBar.view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        listContainer = new FrameLayout(context);
        // Height 0 with weight 1 makes the container take all the room left between the two bars.
        root.addView(listContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        cmdBar = new CommandBar(this, context);
        root.addView(cmdBar.view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Both the account and the mailbox are needed; without them the container stays empty and
        // onActivityCreated starts no query.
        if (account != null && mailbox != null) {
            // The raw filter value is kept, while validTab below maps unknown values to the
            // all-mail list.
            lastMailPos = account.getFilterBy();
            showListState(createListState(validTab(lastMailPos)));
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (listState != null) {
            listObserver = new ListObserver(this);
            // The second argument, true, reports changes to any URI under messageIds, not only to
            // that exact URI.
            contentResolver.registerContentObserver(MailProviderContract.messageIds, true, listObserver);
            // The first load; its sort order is built from the account before the query runs.
            startSortedQuery(null, TOKEN_LOAD, listState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // The idle handler runs only once the main thread's queue has no more messages to handle,
        // after the resume work is done.
        Looper.myQueue().addIdleHandler(new ResumeIdleHandler(this));
        // A change that arrived while the list was not in front set stale in ListObserver; the
        // reload is posted now instead.
        if (listState != null && listState.stale) {
            queryHandler.post(new DelayedLoadTask(queryHandler, listState));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listObserver != null) {
            // Must match the registration in onActivityCreated, or the observer would keep the
            // fragment reachable after it is gone.
            contentResolver.unregisterContentObserver(listObserver);
            listObserver = null;
        }
        if (mSelectionCallback != null) {
            // The same weak reference object given to registerHandler in onCreate.
            mSelectionCallback.unregisterHandler(handlerRef);
        }
        if (mChinaSenseMenu != null && mChinaSenseMenu.z()) {
            mChinaSenseMenu.l();
        }
        if (listState != null) {
            // Releasing the cursor lets changeCursor hand the former flat-list cursor to a
            // CursorCloseTask.
            listState.changeCursor(null);
        }
        // Without this reset the static flag would leave the next list in batch mode.
        selectionActive = false;
    }

    // ============================================================================================
    // List states
    // ============================================================================================

    static int validTab(int filter) {
        // Value 1 is not one of the kinds here: filter 1 or 7, for example, falls to the default
        // branch and gives TAB_ALL.
        switch (filter) {
            case TAB_FLAGGED: case TAB_ATTACHMENT: case TAB_UNREAD: case TAB_MEETING: case TAB_GROUP:
                return filter;
            default:
                return TAB_ALL;
        }
    }

    /** The state of a list kind: all and unread mail can be searched and keep read mails in view. */
    ListState createListState(int tabType) {
        ListState state;
        switch (tabType) {
            case TAB_ALL:
            case TAB_UNREAD:
                // All and unread are the only kinds whose states supply search arguments in
                // getSelectionArgs; DebugFlags.threadedView picks the grouped one.
                state = DebugFlags.threadedView ? new ExpandableMailListHelper(this) : new SearchUriListViewLoader(this);
                break;
            case TAB_FLAGGED:
                state = new InvalidatingListViewLoader(this);
                break;
            case TAB_ATTACHMENT:
                state = new LazyListViewLoader(this);
                break;
            case TAB_MEETING:
                state = new LazyListViewLoaderAlt(this);
                break;
            case TAB_GROUP:
                state = new DefaultListViewLoader(this);
                break;
            default:
                state = new ListViewAccessor(this);
                break;
        }
        state.tabType = tabType;
        // Derived from the class, and read by getListView, getProjection and the column methods,
        // so it must be set before the list view is first made.
        state.isGrouped = state instanceof ExpandableMailListHelper;
        // Gives both sort maps the identity mapping of positions to columns.
        state.initSortMaps(account);
        return state;
    }

    /** Puts the list view of the state on the screen, in place of the former one. */
    void showListState(ListState state) {
        // Kept so its cursor can be released after the new view is in place.
        ListState old = listState;
        listState = state;
        // Both fields point to the same state after every switch.
        listLoader = state;
        if (listContainer != null) {
            listContainer.removeAllViews();
            // getListView makes the view on the first call, so a new state gets its view here.
            listContainer.addView(state.getListView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listContainer.addView(state.getEmptyView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // A call with the state already shown keeps its cursor; only a replaced state lets go of
        // its cursor.
        if (old != null && old != state) {
            old.changeCursor(null);
        }
        // The indicator shows the new state's sort position and the account's direction.
        updateSortIndicator();
        if (cmdBar != null) {
            // In the outbox the first command button becomes Resend, tied to this state; every
            // other mailbox gets Refresh.
            cmdBar.normal[0].setText(mailbox != null && mailbox.isOutbox() ? R.string.mainlist_resend : R.string.mainlist_refresh);
            cmdBar.normal[0].setOnClickListener(mailbox != null && mailbox.isOutbox()
                    ? new ResendClickListener2(state) : new RefreshClickListener(this));
        }
    }

    public ListView getListView() {
        // Null before any state exists, for example when the account was not found.
        return listState != null ? listState.listView : null;
    }

    /** Re-reads the list with the account's current filter, sort and search. */
    void refreshMailList(Account account) {
        if (account == null || this.account == null) {
            return;
        }
        // The account's filter may have changed (the group picker sets it), so a new state is made
        // only when the kind differs and the current one is reused otherwise.
        int tab = validTab(account.getFilterBy());
        if (listState == null || listState.tabType != tab) {
            showListState(createListState(tab));
        }
        // Mails read so far stop being kept in an unread list once the list is reloaded.
        listState.readSequence.clear();
        startSortedQuery(null, TOKEN_LOAD, listState);
    }

    /** Builds the sort order of the state, then queries. */
    void startSortedQuery(String selection, int token, ListState state) {
        if (state == null) {
            return;
        }
        // Rebuilt on every call so a sortBy changed in the account takes effect; startMessageQuery
        // builds it only when none exists yet.
        state.applySort(account);
        updateSortIndicator();
        startMessageQuery(selection, token, state);
    }

    /** Runs the list query of the state; the result comes back in MailQueryHandler. */
    void startMessageQuery(String selection, int token, ListState state) {
        if (state == null || account == null || mailbox == null) {
            return;
        }
        // A state that was never sorted gets the account's order here, so the query always has a
        // sort.
        if (state.sortOrder == null) {
            state.applySort(account);
        }
        // Cleared before the query, so a change arriving during it marks the state stale again.
        state.stale = false;
        queryHandler.cancelOperation(token);
        // the worker takes the state's condition again after prepare()
        state.prepare();
        String where = state.getSqlWhere();
        // Example: a where of "(messages._incAttachment > 0)" and a selection of "x = 1" become
        // "((messages._incAttachment > 0)) AND (x = 1)"; with no where of its own the selection is
        // used alone.
        if (selection != null) {
            where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
        }
        // The state is passed as the cookie; onQueryComplete compares it with listState to drop
        // the results of a state that was replaced meanwhile.
        queryHandler.startQuery(token, state, state.getUri(), state.getProjection(), where,
                state.getSelectionArgs(), state.sortOrder);
    }

    /** Whether a changed list may be reloaded now: shown and not being scrolled. */
    boolean canRefresh() {
        // The field and the method share a name: the field means "being scrolled", the method
        // means "a reload may run now".
        return resumed && !canRefresh;
    }

    boolean isActivityFinishing2() {
        Activity activity = getActivity();
        // Late results check this so that nothing is done for a fragment that is detached or whose
        // activity is finishing.
        return activity == null || activity.isFinishing() || isDetached();
    }

    private void updateSortIndicator() {
        if (filterBar == null || account == null || mailbox == null || listState == null) {
            return;
        }
        String[] items = getResources().getStringArray(sortItemsId());
        // The position is looked up in the state's sort map; the two maps differ only by whether
        // the mailbox is sender grouped.
        int pos = listState.getSortPosition(mailbox, account.getSortBy());
        filterBar.sortIndicator.setLeftText(mailbox.getShortDisplayName(), false);
        // A position outside the label array shows an empty text rather than throwing.
        filterBar.sortIndicator.setRightText(pos >= 0 && pos < items.length ? items[pos] : "", false);
        // An even sortBy is descending and shows the down arrow; an odd one is ascending and shows
        // the up arrow.
        filterBar.sortIndicator.setRightIcon(account.getSortBy() % 2 == 0
                ? android.R.drawable.arrow_down_float : android.R.drawable.arrow_up_float);
    }

    int sortItemsId() {
        // The threaded sort labels win over the recipient and sender ones.
        if (DebugFlags.threadMode) {
            return R.array.sort_dialog_threaded;
        }
        return isRecipientList() ? R.array.sort_dialog_outbox_plus_priority : R.array.sort_dialog_items_plus_priority;
    }

    /** Sent, outbox and drafts show and sort by the recipients. */
    boolean isRecipientList() {
        // Every mailbox that is not sender grouped counts as a recipient list; this picks the
        // projection, the column indexes and the second sort column.
        return mailbox != null && !mailbox.isSenderGrouped();
    }

    // ============================================================================================
    // Opening a mail
    // ============================================================================================

    /** Opens the mail (or the newest mail of the group) at the position of the list. */
    void onMailItemClick(int position, long id, ListState state) {
        // A state whose cursor is missing or closed opens nothing.
        if (state == null || state.cursor == null || state.cursor.isClosed()) {
            return;
        }
        // In batch mode a tap ticks or unticks the row; readFlag -1 tells updateCmdBar to read the
        // read state from the cursor.
        if (isSelectionActive()) {
            updateCmdBar(position, -1, false);
            return;
        }
        // -1 means the caller has no row id, so it is read from the cursor at the position.
        if (id == -1L) {
            if (!state.cursor.moveToPosition(position)) {
                return;
            }
            id = state.cursor.getLong(state.idColumn());
        }
        // A negative id opens nothing.
        if (id < 0) {
            return;
        }
        callback.onItemTouched();
        // Opening a mail from an unread list records its id, so the row can stay in view after it
        // becomes read.
        if (state.tabType == TAB_UNREAD || lastMailPos == TAB_UNREAD) {
            state.readSequence.addTimestamp(id);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(MailProviderContract.messages, Long.toString(id)));
        // The read screen gets the mail and the same URI, condition and sort order the list was
        // queried with.
        intent.setClassName(appContext, "com.htc.android.mail.activity.ReadThreadActivity");
        intent.putExtra("accountID", accountId);
        intent.putExtra("mailboxId", mailboxId);
        intent.putExtra("messageId", id);
        intent.putExtra("messageIdsUriStr", state.getUri());
        intent.putExtra("where", state.getSqlWhere());
        intent.putExtra("sortRule", state.sortOrder);
        // The replacing intent carries only the data URI, the command and the account, so the list
        // extras above are not passed to compose.
        if (mailbox != null && mailbox.isDrafts()) {
            // a draft reopens in compose, to be edited and sent
            intent = new Intent(Intent.ACTION_MAIN, intent.getData()).putExtra("cmd", "editdraft")
                    .putExtra("accountID", accountId).setClassName(appContext, "com.htc.android.mail.ComposeActivity");
        }
        try {
            // Started for a result under REQUEST_READ, which onActivityResult does not handle.
            startActivityForResult(intent, REQUEST_READ);
        } catch (android.content.ActivityNotFoundException e) {
            // A missing read screen is logged instead of crashing the list.
            Logger.warn(TAG, "no read screen: " + e);
        }
    }

    /** Long press: the mail is moved to another folder. */
    boolean onMailItemLongClick(int position, ListState state) {
        // The position has already had the header rows taken off by the caller; a position the
        // cursor cannot reach does nothing and returns false.
        if (state.cursor == null || !state.cursor.moveToPosition(position)) {
            return false;
        }
        int idColumn = state.idColumn();
        messageId = state.cursor.getLong(idColumn);
        // The mail is rebuilt from the cursor row's id, account, mailbox and group, so the move
        // dialog knows where it comes from.
        currentMessage = new MailMessage(messageId, state.cursor.getLong(state.accountColumn()), null);
        currentMessage.setMailboxId(state.cursor.getLong(state.mailboxColumn()));
        currentMessage.setGroup(state.cursor.getString(state.groupColumn()));
        pendingRefresh = state.isGrouped;
        // Dialog 1047 is the single-mail move; the batch move of CommandBar uses 1046 in the
        // outbox and 1048 elsewhere.
        showMoveDialog(1047, currentMessage.accountId, currentMessage.mailboxId);
        return true;
    }

    void showMoveDialog(int id, long accountId, long mailboxId) {
        // The dialog finds the account and mailbox under "accountID" and "mailboxId";
        // getActivity() must not be null here.
        Bundle args = new Bundle();
        args.putLong("accountID", accountId);
        args.putLong("mailboxId", mailboxId);
        DialogUtil.showDialogFragment(getActivity().getFragmentManager(), id, args, dialogCallback);
    }

    // ============================================================================================
    // Batch selection and actions
    // ============================================================================================

    /** A plain row's check box: ticks or unticks the mail at the cursor position. */
    public void updateCmdBar(int position, int readFlag, boolean keep) {
        // A position the cursor cannot move to leaves the selection unchanged.
        if (listState == null || listState.cursor == null || !listState.cursor.moveToPosition(position)) {
            return;
        }
        Cursor c = listState.cursor;
        long id = c.getLong(listState.idColumn());
        if (readFlag == -1) {
            // -1 asks for the read flag stored in the row; any other value is used as given.
            readFlag = c.getInt(listState.readColumn());
        }
        toggleSelected(c.getLong(listState.accountColumn()), c.getLong(listState.mailboxColumn()), id,
                c.getString(listState.groupColumn()), readFlag);
    }

    /** A child of a grouped row. */
    public void setCmdBarForMail(long accountId, long mailboxId, long messageId, String group, int readFlag) {
        toggleSelected(accountId, mailboxId, messageId, group, readFlag);
    }

    /** A grouped row: every mail of the group is ticked, or all are unticked when all were. */
    public void setCmdBarForGroup(long accountId, long mailboxId, int keyColumn, String group, boolean allRead,
            ListResult messageIds, int childCount) {
        if (messageIds == null) {
            return;
        }
        // Decided once before the loop, so the whole group flips together: all ticked becomes all
        // unticked, anything else becomes all ticked.
        boolean allSelected = accountFilter.isGroupSelected(appContext, accountId, group, childCount);
        // The keys are mailbox ids and each value is a list of mail ids; for example key 3 with
        // [10, 11] ticks mails 10 and 11 of mailbox 3.
        for (int i = 0; i < messageIds.size(); i++) {
            long box = messageIds.keyAt(i);
            for (Object o : (ArrayList<?>) messageIds.valueAt(i)) {
                long id = ((Long) o).longValue();
                if (allSelected) {
                    selected.remove(id);
                } else {
                    // Every mail of the group gets the group's read state: 1 when all are read,
                    // otherwise 0.
                    selected.put(id, newSelectedMessage(accountId, box, id, group, allRead ? 1 : 0));
                }
            }
        }
        // The group is recorded only when ticking; unticking leaves accountFilter until
        // selectionChanged resets it once nothing is ticked.
        if (!allSelected) {
            accountFilter.load(appContext, accountId, group, messageIds);
        }
        selectionChanged();
    }

    private MailMessage newSelectedMessage(long accountId, long mailboxId, long id, String group, int read) {
        // The read flag is stored as the status; setImpMailRead reads it back with getStatus.
        MailMessage m = new MailMessage(id, accountId, null);
        m.setMailboxId(mailboxId);
        m.setGroup(group);
        m.setStatus(read);
        return m;
    }

    void toggleSelected(long accountId, long mailboxId, long id, String group, int readFlag) {
        // remove returning null means the id was not ticked, so it is added; a second toggle of
        // the same id unticks it.
        if (selected.remove(id) == null) {
            selected.put(id, newSelectedMessage(accountId, mailboxId, id, group, readFlag));
        }
        selectionChanged();
    }

    /** Rebuilds the batch of ticked mails and shows the bar that fits. */
    void selectionChanged() {
        // A new task each time, so mails unticked since the last change do not stay in the batch.
        batchSelectionState = new BatchMoveTask();
        ItemSelection groups = new ItemSelection();
        for (MailMessage m : selected.values()) {
            // Every ticked mail goes in, keyed by its own account and mailbox, so a combined list
            // can batch mails of several accounts.
            batchSelectionState.addMessage(m.accountId, m.mailboxId, m.id, null);
        }
        // With nothing ticked the group record is dropped as well; otherwise it is kept as it is.
        if (selected.isEmpty()) {
            accountFilter = groups;
        }
        boolean batch = !selected.isEmpty();
        // Only a change between empty and non-empty touches the host: Back is handed to batch mode
        // while rows are ticked.
        if (batch != selectionActive) {
            selectionActive = batch;
            callback.setBackEnabled(!batch);
        }
        // The command bar switches between its normal and batch buttons.
        cmdBar.update(batch, listState != null ? listState.listIndex : 0, false);
        if (listState != null) {
            // Rows are redrawn so their check boxes match the new selection.
            listState.refreshAdapter();
        }
    }

    /** Unticks every mail and leaves batch mode. */
    void exitBatchMode(boolean keepPosition) {
        selected.clear();
        selectionChanged();
        // Passing false also scrolls the list back to its first row.
        if (!keepPosition && listState != null && listState.listView != null) {
            listState.listView.setSelection(0);
        }
    }

    /** Deletes the ticked mails. */
    void deleteImpMarkMail() {
        if (selected.isEmpty()) {
            return;
        }
        // Taken before exitBatchMode, because selectionChanged there replaces batchSelectionState
        // with an empty task.
        BatchMoveTask task = batchSelectionState;
        exitBatchMode(true);
        task.execute(appContext, mSelectionCallback);
    }

    /** Marks the ticked mails read; when all of them are read already, unread. */
    void setImpMailRead() {
        if (selected.isEmpty()) {
            return;
        }
        boolean read = false;
        for (MailMessage m : selected.values()) {
            // Example: statuses 1 and 0 give read = true and all are marked read; when every
            // status is 1, read stays false and all are marked unread.
            if (m.getStatus() == 0) {
                read = true;
                break;
            }
        }
        // Taken before exitBatchMode replaces the field, as in deleteImpMarkMail.
        BatchMoveTask task = batchSelectionState;
        exitBatchMode(true);
        task.execute(appContext, mSelectionCallback, read);
    }

    /** Moves the ticked mails of the outbox to the folder at the position of the folder list. */
    void moveOutboxMail2AnotherFolder(int position) {
        if (mailboxOps == null || account == null || mailbox == null) {
            return;
        }
        // The folder list's adapter turns the position into a mailbox; a null target or an empty
        // selection changes nothing and keeps batch mode.
        Mailbox target = mailboxOps.getTargetMailbox(account, mailbox, position, appContext);
        if (target != null && !selected.isEmpty()) {
            BatchMoveTask task = batchSelectionState;
            exitBatchMode(true);
            task.moveTo(appContext, mSelectionCallback, target.getMailboxId());
        }
    }

    // ============================================================================================
    // Refresh
    // ============================================================================================

    /** Pull or swipe down, or the refresh button: fetches new mail of the account. */
    void refreshCurrentFolder() {
        // Same as refreshMailbox(): a fetch without an immediate list reload.
        refreshMailbox(false);
    }

    void refreshMailbox() {
        refreshMailbox(false);
    }

    /** Fetches the account's mail; without a network the no-network dialog is shown instead. */
    void refreshMailbox(boolean force) {
        if (account == null || mailbox == null) {
            return;
        }
        // Without a network the bar goes back to idle, dialog 2001 is shown and no request is
        // submitted.
        if (!DeviceUtils.isNetworkAvailable(appContext)) {
            filterBar.setRefreshState(0);
            DialogUtil.showDialogFragment(getActivity().getFragmentManager(), 2001, null, dialogCallback);
            return;
        }
        mPendingRefresh = false;
        // State 4 shows the refreshing text and makes handleRefreshClick stop instead of start.
        filterBar.setRefreshState(4);
        // the mail controller fetches the folder; the combined account's folder stands for the
        // folder of that type in each account
        for (Account a : account.isCombinedAccount() ? AccountPool.AccountLookup.getPool(appContext).getAccounts(appContext)
                : new Account[] { account }) {
            // The list's own account uses the mailbox shown; any other account uses its mailbox of
            // the same type, so the combined inbox fetches each account's inbox.
            Mailbox box = a == account ? mailbox : a.getMailboxByType(mailbox.getType());
            // Accounts without a mailbox of that type are skipped, and so is the combined account
            // itself, which has no server to fetch from.
            if (box != null && !a.isCombinedAccount()) {
                Request request = new Request();
                request.copy = 0; // refresh; 1 would fetch older mail
                request.setAccountId(a.getAccountId());
                request.extras = new Bundle();
                request.extras.putParcelable("Mailbox", box);
                mSelectionCallback.submitRequest(request, true);
            }
        }
        // force also reloads the list at once instead of waiting for the provider's change notice.
        if (force) {
            startMessageQuery(null, TOKEN_LOAD, listState);
        }
    }

    void handleRefreshClick() {
        // The same button stops a running fetch and starts a new one otherwise.
        if (filterBar.isRefreshing()) {
            stopRefreshCheckMore(false);
        } else {
            refreshCurrentFolder();
        }
    }

    /** Stops a running fetch of the account. */
    void stopRefreshCheckMore(boolean quiet) {
        // The fetch is cancelled through the account, and the bar goes idle without waiting for
        // the controller's completion callback.
        if (account != null) {
            account.cancelSync();
        }
        filterBar.setRefreshState(0);
    }

    /** Deletes every mail of the folder and reloads it. */
    void emptyFolder() {
        if (account != null && mailbox != null) {
            mSelectionCallback.addToMailbox(account.getAccountId(), mailbox.getMailboxId());
        }
    }

    // ============================================================================================
    // Sort and filter
    // ============================================================================================

    void showSortDialog() {
        // Dialog 1044 for threaded mode, 1043 for recipient lists, 1042 otherwise, matching the
        // label arrays of sortItemsId.
        int id = DebugFlags.threadMode ? 1044 : (isRecipientList() ? 1043 : 1042);
        DialogUtil.showDialogFragment(getActivity().getFragmentManager(), id, null, dialogCallback);
    }

    void showFilterDialog() {
        DialogUtil.showDialogFragment(getActivity().getFragmentManager(), 1065, null, dialogCallback);
    }

    void logSortChange(int sort, int sortBy) {
        // Math.min keeps the index in range: sort 9 logs column "_importance".
        if (DEBUG)
            Logger.debug(TAG, "sort changed> column " + sortColumns[Math.min(sort, sortColumns.length - 1)] + ", sortBy " + sortBy);
    }

    /** The account's sort changed: the list is read again in the new order. */
    void notifySortChange(int sortBy, ListState state) {
        if (state == null) {
            return;
        }
        // sortBy is not used; startSortedQuery reads the account's current sort again.
        startSortedQuery(null, TOKEN_LOAD, state);
    }

    // ============================================================================================
    // Search
    // ============================================================================================

    /** Local search on or off: the host's search bar shows, typed text narrows the list. */
    void setSearchMode(boolean on, boolean serverSearch) {
        // Turning search on or off twice in a row does nothing the second time.
        if (isSearching == on) {
            return;
        }
        isSearching = on;
        isServerSearch = serverSearch;
        conversationMode = on;
        // Search always runs in the all-mail list, because only its states supply the search
        // arguments in getSelectionArgs.
        if (on && listState != null && listState.tabType != TAB_ALL) {
            showListState(createListState(TAB_ALL));
        }
        // The server search row follows isSearching and the account type.
        showServerSearchRow(listState);
        callback.setSearchMode(on);
        callback.setDrawerOpen(on);
        callback.setSearchFocused(on);
        MailActionBarExt bar = callback.getWidget();
        // The text watcher and search container are wired only when the host's action bar is a
        // MailListActionBar.
        if (bar instanceof MailListActionBar) {
            MailListActionBar ab = (MailListActionBar) bar;
            filterBar.searchView = ab.searchContainer;
            if (ab.searchTextView != null) {
                if (searchWatcher == null) {
                    searchWatcher = new SearchTextWatcher(this);
                }
                // Removed first, so turning search on twice does not add the watcher twice.
                ab.searchTextView.removeTextChangedListener(searchWatcher);
                if (on) {
                    ab.searchTextView.addTextChangedListener(searchWatcher);
                    ab.searchTextView.requestFocus();
                } else {
                    // The text is cleared after the watcher was removed, so clearing it does not
                    // run another search.
                    ab.searchTextView.setText(null);
                }
            }
        }
        if (!on) {
            callback.setSearchText("");
            callback.closeSearch();
            // false brings the sort indicator back in the filter bar.
            filterBar.setSearchFilterOptionView(false);
            hideSearchHeader();
            // Leaving search reloads the list with the account's own filter, which may bring back
            // a list kind other than all mail.
            refreshMailList(account);
        }
    }

    /** Runs the search again, with the search filter flags when they are given. */
    void refreshSearch(Context context, boolean quiet, Integer searchFilter) {
        // null keeps the filter flags the host has.
        if (searchFilter != null) {
            callback.setSearchFilter(searchFilter.intValue());
        }
        // Search queries run under TOKEN_SEARCH and only while the host is in search mode with no
        // selection of its own.
        if (callback.isSearchMode() && !callback.hasSelection()) {
            startSortedQuery(null, TOKEN_SEARCH, listState);
        }
    }

    /**
     * The statement that keeps the mails whose chosen fields (from, to, subject, or all of them)
     * contain the search text; one parameter per field, in the order of getSearchArgs.
     */
    String buildSearchPattern(String search) {
        // The search parameter is not read; only the chosen fields shape the statement, and
        // searchArgs supplies the text.
        String[] fields = searchFields();
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            if (sb.length() > 0) {
                sb.append(" OR ");
            }
            // With only "from" chosen this gives "messages._from LIKE ? ESCAPE '\' OR
            // messages._fromEmail LIKE ? ESCAPE '\'", two placeholders.
            sb.append("messages.").append(field).append(" LIKE ? ESCAPE '\\'");
        }
        return sb.toString();
    }

    String changePatternToSearchField(String search) {
        return buildSearchPattern(search);
    }

    /** The search text as LIKE arguments, one per field of buildSearchPattern. */
    String[] searchArgs(String search) {
        String[] fields = searchFields();
        // Backslashes are escaped first, so the backslashes added for % and _ are not doubled:
        // "50%_off" becomes "50\%\_off", then the argument "%50\%\_off%".
        String escaped = search.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        String[] args = new String[fields.length];
        // One identical argument per field, so the count matches the placeholders of
        // buildSearchPattern.
        for (int i = 0; i < args.length; i++) {
            args[i] = "%" + escaped + "%";
        }
        return args;
    }

    private String[] searchFields() {
        ArrayList<String> fields = new ArrayList<String>();
        // Option 3 (all fields) takes in from, to and subject plus the preview, six columns in
        // all.
        boolean all = callback.getHighlightParam(3);
        if (all || callback.getHighlightParam(0)) {
            fields.add("_from");
            fields.add("_fromEmail");
        }
        if (all || callback.getHighlightParam(1)) {
            fields.add("_to");
            fields.add("_cc");
        }
        if (all || callback.getHighlightParam(2)) {
            fields.add("_subject");
        }
        if (all) {
            fields.add("_preview");
        }
        // With no option set the subject alone is searched, so the statement never comes out
        // empty.
        if (fields.isEmpty()) {
            fields.add("_subject");
        }
        return fields.toArray(new String[fields.size()]);
    }

    /** The server search is offered while searching an IMAP or Exchange account. */
    void showServerSearchRow(ListState state) {
        if (state != null && state.serverSearchRow != null) {
            // The row is visible only while searching an IMAP or special type account; every other
            // case hides it.
            state.serverSearchRow.setVisibility(isSearching && account != null
                    && (account.isImapType() || account.isSpecialType()) ? View.VISIBLE : View.GONE);
        }
    }

    /** The typed text is searched for on the server, in the folder shown (MailSearch). */
    void startServerSearch() {
        Intent intent = new Intent(appContext, MailSearch.class);
        intent.putExtra("accountID", accountId);
        intent.putExtra("mailboxId", mailboxId);
        // The search text goes to MailSearch under the "searchFilter" key.
        intent.putExtra("searchFilter", callback.getSearchText());
        startActivity(intent);
    }

    void showSearchHeader() {
        if (listState != null && listState.searchHeader != null) {
            listState.searchHeader.setVisibility(View.VISIBLE);
            listState.searchHeaderShown = true;
        }
    }

    void hideSearchHeader() {
        // The header is hidden only when this state marked it as shown.
        if (listState != null && listState.searchHeader != null && listState.searchHeaderShown) {
            listState.searchHeader.setVisibility(View.GONE);
            listState.searchHeaderShown = false;
        }
    }

    // ============================================================================================
    // The more menu
    // ============================================================================================

    /** The menu of the More button: sort, filter, empty folder, out of office, group, accounts, help. */
    com.htc.lib1.cc.widget.cc createChinaSenseMenu(View anchor) {
        final ArrayList<Integer> options = new ArrayList<Integer>();
        final ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        // options holds a code per item and labels the text in the same order; the click listener
        // reads the code through getItemId.
        options.add(1);
        labels.add(getText(R.string.mail_list_sort_by));
        // Empty folder is offered only in the trash and junk folders.
        if (mailbox != null && (mailbox.isTrash() || mailbox.isJunk())) {
            options.add(3);
            labels.add(getText(R.string.text_empty_folder));
        }
        // The combined account has no group view or account editing, as they need one real
        // account.
        if (account != null && !account.isCombinedAccount()) {
            // Protocol 4 accounts also get new meeting and out of office, the same protocol that
            // gets the meeting filter in updateFilterItems.
            if (account.getProtocol() == 4) {
                options.add(0);
                labels.add(getText(R.string.mainlist_new_meeting));
                options.add(6);
                labels.add(getText(R.string.mainlist_out_of_office));
            }
            options.add(2);
            labels.add(getText(R.string.text_view_group_dialog_title));
            options.add(7);
            labels.add(getText(R.string.editAccount));
        }
        // Switching account is offered only when there are at least two accounts.
        if (AccountPool.AccountLookup.getPool(appContext).getAccounts(appContext).length > 1) {
            options.add(4);
            labels.add(getText(R.string.mainlist_switch_account));
        }
        options.add(5);
        labels.add(getText(R.string.mainlist_manage_accounts));
        options.add(9);
        labels.add(getText(R.string.mainlist_help));
        listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return options.size();
            }

            @Override
            public Object getItem(int position) {
                return options.get(position);
            }

            // The item id is the option code rather than the position, since items are left out
            // depending on the account.
            @Override
            public long getItemId(int position) {
                return options.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled TextView is reused; the padding is 12 dp, so 24 px at a density of
                // 2.0.
                TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
                tv.setPadding(pad, pad, pad, pad);
                tv.setText(labels.get(position));
                return tv;
            }
        };
        com.htc.lib1.cc.widget.cc menu = new com.htc.lib1.cc.widget.cc(getActivity());
        menu.a(anchor);
        menu.setAdapter(listAdapter);
        menu.setOnItemClickListener(new OverflowMenuItemClickListener(this));
        return menu;
    }

    /** A new meeting request from the Exchange account. */
    void composeNewMeeting(long accountId) {
        Intent intent = new Intent();
        intent.setClassName(appContext, "com.htc.android.mail.ComposeActivity");
        intent.putExtra("accountID", accountId);
        // Opens compose as a meeting request for the given account.
        intent.putExtra("meetingView", true);
        startActivity(intent);
    }

    void openOutOfOffice(long accountId) {
        Intent intent = new Intent();
        intent.setClassName(appContext, "com.htc.android.mail.easclient.OutOfOffice");
        intent.putExtra("accountId", accountId);
        startActivity(intent);
    }

    /** Picks the Exchange account whose out-of-office reply to set. */
    void startAccountPicker() {
        Intent intent = new Intent(appContext, AccountListDialogPicker.class);
        // The picker is asked to list Exchange accounts only; its pick comes back under
        // REQUEST_OOF_ACCOUNT.
        intent.putExtra("show_exchange_only", true);
        startActivityForResult(intent, REQUEST_OOF_ACCOUNT);
    }

    /** Picks the account whose list to show. */
    void selectAccountForAction() {
        Intent intent = new Intent(appContext, AccountListDialogPicker.class);
        startActivityForResult(intent, REQUEST_ACCOUNT);
    }

    /** Picks the contact group whose mails the group filter shows. */
    void launchGroupDialog() {
        startActivityForResult(new Intent(appContext, ContactGroupDialogPicker.class), REQUEST_GROUP);
    }

    void launchEditAccountDialog() {
        DeviceUtils.editAccount(appContext, this, accountId2);
    }

    // ============================================================================================
    // Host events (ActivityCallbacks)
    // ============================================================================================

    /** The first item of the host's menu: a new mail. */
    @Override
    public void onPause3() {
        // Goes through the handler so its check that the fragment is still live applies.
        refreshHandler.startDoComposeView();
    }

    /** The host's settings button. */
    @Override
    public void onDestroy2() {
        // The combined account has no settings of its own, so the provider list screen is opened
        // instead.
        if (account != null && !account.isCombinedAccount()) {
            DeviceUtils.openAccountSettings(activityContext, accountId2);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(appContext, "com.htc.android.mail.ProviderListScreen");
            startActivity(intent);
        }
    }

    /** The network came back: a refresh that waited for it runs now. */
    @Override
    public void onResume2() {
        if (mPendingRefresh && resumed) {
            refreshCurrentFolder();
        }
    }

    @Override
    public void setVisible2(boolean visible) {
        // Same catch-up as onResume: a list marked stale while hidden reloads when it is shown
        // again.
        if (visible && listState != null && listState.stale) {
            queryHandler.post(new DelayedLoadTask(queryHandler, listState));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        hostIntent = intent;
        // Missing extras keep the current ids; a different account is not handled here.
        long newAccount = intent.getLongExtra("accountId", accountId);
        long newMailbox = intent.getLongExtra("mailboxId", mailboxId);
        if (newAccount == accountId && newMailbox != mailboxId) {
            switchMailbox(newMailbox);
        }
    }

    /** Back leaves batch mode first. */
    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Back is consumed only on key down while rows are ticked; otherwise it goes on to the
        // host.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && isSelectionActive()) {
            exitBatchMode(true);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or one that returns no data, changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_OOF_ACCOUNT:
                openOutOfOffice(data.getLongExtra("accountId", -1L));
                break;
            case REQUEST_ACCOUNT: {
                long id = data.getLongExtra("accountId", -1L);
                // Picking the account already shown does nothing.
                if (id != -1L && id != accountId) {
                    RequestController.getInstance(appContext).switchToAccount(id);
                }
                break;
            }
            case REQUEST_GROUP:
                if (account != null) {
                    // The group is saved, then the filter set to the group list; refreshMailList
                    // then makes the group state because the kind changed.
                    account.setContactGroup(data.getStringExtra("contactGroup"));
                    account.save();
                    account.setFilterBy(TAB_GROUP);
                    account.save();
                    lastMailPos = TAB_GROUP;
                    refreshMailList(account);
                }
                break;
            default:
                break;
        }
    }

    /** Shows another mailbox of the same account. */
    void switchMailbox(long newMailboxId) {
        if (account == null) {
            return;
        }
        Mailbox box = account.getMailboxById(newMailboxId);
        // An unknown id is reported through the handler, which shows the folder-missing message
        // for this account.
        if (box == null) {
            refreshHandler.onMailboxNotFound(accountId, newMailboxId, null);
            return;
        }
        // Ticked mails belong to the old mailbox, so they are unticked first; false also scrolls
        // the old list to its top.
        exitBatchMode(false);
        mailbox = box;
        mailboxId = box.getMailboxId();
        if (hostIntent != null) {
            // Keeps the host's intent naming the mailbox now shown.
            hostIntent.putExtra("mailboxId", mailboxId);
        }
        account.setLastMailboxId(mailboxId);
        // A new state is made even for the same filter, so the new mailbox starts with a fresh
        // view, cursor and adapter.
        showListState(createListState(validTab(account.getFilterBy())));
        startSortedQuery(null, TOKEN_LOAD, listState);
        // The host also refreshes its search history and shows the account and mailbox names
        // again.
        callback.postRefreshHistory();
        callback.closeSearch();
    }

    /** The ResumeIdleHandler tells the mail service the list is shown, with the host's intent. */
    void broadcast(Intent intent) {
        // Notifications are cleared only when the intent carries this extra set to true.
        if (intent != null && intent.getBooleanExtra("dont_set_last_acct_entry", false)) {
            NewMailNotification.clearNotificationInLine(appContext, accountId);
        }
    }

    /** Counts the unread mails of the list and shows the number in the host's title. */
    void updateUnreadCount() {
        if (listState == null || account == null || mailbox == null) {
            return;
        }
        // Counts through a query on the calling thread, using the counter's base selection and
        // filter.
        int count = unreadCounter.count(contentResolver, MailUtils.getMailboxUri(accountId, mailboxId));
        callback.updateUnreadNumber(count);
    }

    // ============================================================================================
    // Nested classes
    // ============================================================================================

    /**
     * One kind of list of the mailbox: its URI, projection, sort, the list view and the cursor it
     * shows, and the pending changes applied over the rows.
     */
    public class ListState {
        /**
         * Lets code holding a state reach the fragment that owns it.
         */
        public final MailListFragment fragment = MailListFragment.this;
        public ListView listView;
        /** The cursor shown (ExcludingCursor, or GroupCursor2 in a grouped list). */
        public Cursor cursor;
        public GroupCursor groupCursor;
        /**
         * A flat list uses adapter and a grouped one uses groupAdapter; changeCursor creates the
         * one that fits isGrouped.
         */
        public CursorAdapter adapter;
        public MailThreadExpandListAdapter groupAdapter;
        public int tabType = TAB_ALL;
        /**
         * Passed to the adapters and to each row's bind.
         */
        public int listType = 0;
        /**
         * Passed to the command bar whenever the selection changes.
         */
        public int listIndex = 0;
        public boolean isGrouped;
        public boolean isUseMore;
        /**
         * Set by ListObserver while the fragment is not resumed; cleared as each query starts.
         */
        public boolean stale;
        public View headerView;
        public View searchHeader;
        public boolean searchHeaderShown;
        /** "Search on server" under the search header, shown while searching. */
        public View serverSearchRow;
        public TextView emptyView;
        /** Mails read while this list is shown; an unread list keeps them in view. */
        public final TimestampSet readSequence = new TimestampSet();
        /**
         * Handed to every row being bound and to the query result; prepare replaces it before each
         * query.
         */
        public MailServiceBase.PendingChanges pendingChanges;
        /**
         * The set replaced by the last prepare.
         */
        public MailServiceBase.PendingChanges prePendingChanges;
        public MailServiceBase.PendingChanges messageStatusMap;
        /**
         * Null until applySort or buildSortOrder runs; startMessageQuery fills it when missing.
         */
        public String sortOrder;
        public SparseIntArray sortPositions;
        public SparseIntArray altSortPositions;
        /**
         * The group shown expanded, and its account, stored by the setters below.
         */
        String expandedGroup;
        long expandedAccount = -1L;

        public ListState() {
        }

        /** The list view, made on the first call. */
        public ListView getListView() {
            if (listView == null) {
                Context context = getActivity();
                // The view type is fixed on the first call, so isGrouped must already be set.
                listView = isGrouped ? new HtcExpandableListView(context) : new HtcListView(context);
                // Gives the list the usual list id.
                listView.setId(android.R.id.list);
                listView.setOnItemClickListener(new ItemClickListener(this));
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Header rows are taken off so the position matches the cursor: with one
                        // search header, tapping row 3 long-presses cursor row 2.
                        return onMailItemLongClick(position - listView.getHeaderViewsCount(), ListState.this);
                    }
                });
                listView.setOnScrollListener(new ListScrollListener(MailListFragment.this));
                listView.setOnTouchListener(new ListTouchListener(MailListFragment.this));
            }
            return listView;
        }

        /** The search header above the rows: the row count of a search, and the server search. */
        public void addHeaderView() {
            // Added once per list view; a call before the view exists does nothing.
            if (listView == null || headerView != null) {
                return;
            }
            TextView header = new TextView(getActivity());
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            header.setPadding(pad, pad, pad, pad);
            header.setVisibility(View.GONE);
            LinearLayout holder = new LinearLayout(getActivity());
            holder.setOrientation(LinearLayout.VERTICAL);
            holder.addView(header);
            TextView server = new TextView(getActivity());
            server.setPadding(pad, pad, pad, pad);
            server.setText(R.string.search_on_server_option);
            server.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startServerSearch();
                }
            });
            holder.addView(server);
            serverSearchRow = server;
            // The server row starts with the visibility of the current search and account type.
            showServerSearchRow(this);
            headerView = holder;
            searchHeader = header;
            // false makes the header not selectable.
            listView.addHeaderView(holder, null, false);
        }

        public TextView getEmptyView() {
            if (emptyView == null) {
                emptyView = new TextView(getActivity());
                emptyView.setGravity(Gravity.CENTER);
                emptyView.setVisibility(View.GONE);
            }
            return emptyView;
        }

        /** The list of the mailbox, narrowed to unread or flagged mail by the list kind. */
        public Uri getUri() {
            // Unread and flagged lists are narrowed by the URI path; attachments, meetings and
            // groups are narrowed by getSqlWhere instead.
            String path = null;
            if (tabType == TAB_UNREAD) {
                path = "unread";
            } else if (tabType == TAB_FLAGGED) {
                path = "markStar";
            }
            return MailUtils.buildMailboxUri(accountId, mailboxId, path);
        }

        public Uri getNotifyUri() {
            return MailUtils.getMailboxUri(accountId, mailboxId);
        }

        public String[] getProjection() {
            // Four projections, by grouped or flat and recipient or sender list; the column
            // methods below pick from the same four, or rows would be read from the wrong columns.
            if (isGrouped) {
                return isRecipientList() ? MailProviderContract.groupedRecipientsMessageColumns
                        : MailProviderContract.groupedMessageColumns;
            }
            return isRecipientList() ? MailProviderContract.messageListWithRecipientsColumns
                    : MailProviderContract.messageListColumns;
        }

        /**
         * The grouped flag and the recipient flag pick the index, in step with getProjection.
         */
        int idColumn() {
            if (isGrouped) {
                return isRecipientList() ? MailProviderContract.groupedRecipientsMessageIdIndex : MailProviderContract.groupedMessageIdIndex;
            }
            return isRecipientList() ? MailProviderContract.recipientsIdIndex : MailProviderContract.idIndex;
        }

        int accountColumn() {
            if (isGrouped) {
                return isRecipientList() ? MailProviderContract.groupedRecipientsAccountIndex : MailProviderContract.groupedAccountIndex;
            }
            return isRecipientList() ? MailProviderContract.recipientsAccountIndex : MailProviderContract.accountIndex;
        }

        int mailboxColumn() {
            if (isGrouped) {
                return isRecipientList() ? MailProviderContract.groupedRecipientsMailboxIdIndex : MailProviderContract.groupedMailboxIdIndex;
            }
            return isRecipientList() ? MailProviderContract.recipientsMailboxIdIndex : MailProviderContract.mailboxIdIndex;
        }

        int groupColumn() {
            if (isGrouped) {
                return isRecipientList() ? MailProviderContract.groupedRecipientsGroupIndex : MailProviderContract.groupedGroupIndex;
            }
            return isRecipientList() ? MailProviderContract.recipientsGroupIndex : MailProviderContract.groupIndex;
        }

        int readColumn() {
            if (isGrouped) {
                return isRecipientList() ? MailProviderContract.groupedRecipientsReadIndex : MailProviderContract.groupedReadIndex;
            }
            return isRecipientList() ? MailProviderContract.recipientsReadIndex : MailProviderContract.readIndex;
        }

        /** Run on the query's worker thread: takes a copy of the controller's pending changes. */
        public void prepare() {
            // The former set is kept as prePendingChanges, and the new one from the controller's
            // registry also becomes messageStatusMap.
            prePendingChanges = pendingChanges;
            pendingChanges = RequestController.statusRegistry.newPendingChanges();
            messageStatusMap = pendingChanges;
        }

        /** The list kind's condition, and the search arguments' statement is in the URI. */
        public String getSqlWhere() {
            ArrayList<String> parts = new ArrayList<String>();
            switch (tabType) {
                case TAB_ATTACHMENT:
                    parts.add("messages._incAttachment > 0");
                    break;
                case TAB_MEETING:
                    // Keeps only mails of these message classes.
                    parts.add("messages._messageClassInt IN (6, 7, 20, 21)");
                    break;
                case TAB_GROUP: {
                    String scope = unreadCounter.getBaseSelection();
                    // With no base selection the condition is "0", which matches no row, so an
                    // unset group shows an empty list.
                    parts.add(scope != null ? scope : "0");
                    break;
                }
                default:
                    break;
            }
            UnreadCounter.SearchFilter filter = unreadCounter.filter;
            String extra = filter != null ? filter.getSelection() : null;
            if (extra != null) {
                parts.add(extra);
            }
            // Example: a group scope of "A" and a filter condition of "B" give "(A) AND (B)"; all,
            // unread and flagged with no filter give null.
            return parts.isEmpty() ? null : "(" + TextUtils.join(") AND (", parts) + ")";
        }

        /** The search text's arguments when the URI carries a search statement. */
        public String[] getSelectionArgs() {
            // Only the searchable states get arguments, and only with a non-empty search text;
            // otherwise null, even in search mode.
            if (callback != null && callback.isSearchMode() && (this instanceof SearchUriListViewLoader
                    || this instanceof ExpandableMailListHelper)) {
                String search = callback.getSearchText();
                if (search != null && !"".equals(search)) {
                    return searchArgs(search);
                }
            }
            return null;
        }

        void applySort(Account account) {
            if (account == null) {
                return;
            }
            int sortBy = account.getSortBy();
            // Example: sortBy 3 gives sort 1, column "_from" and order "asc"; in a recipient list
            // the column becomes "_to".
            int sort = Math.max(0, Math.min(sortColumns.length - 1, sortBy / 2));
            String column = sortColumns[sort];
            if (sort == 1 && isRecipientList()) {
                column = RECIPIENT_SORT_COLUMN;
            }
            buildSortOrder(column, SORT_ORDERS[sortBy % 2]);
        }

        public String buildSortOrder(String column, String direction) {
            // Date sorts on itself alone; any other column sorts case-insensitively, with newest
            // first among equal values, such as "_subject collate nocase asc, _internaldate desc".
            if ("_internaldate".equals(column)) {
                sortOrder = column + " " + direction;
            } else {
                sortOrder = column + " collate nocase " + direction + ", _internaldate desc";
            }
            return sortOrder;
        }

        /** Sort dialog positions by sort column, and back. */
        public void initSortMaps(Account account) {
            // Both maps get position i for column i (0 to 3), whatever the account.
            sortPositions = new SparseIntArray();
            altSortPositions = new SparseIntArray();
            for (int i = 0; i < sortColumns.length; i++) {
                sortPositions.put(i, i);
                altSortPositions.put(i, i);
            }
        }

        /** The dialog position of the account's sortBy. */
        public int getSortPosition(Mailbox mailbox, int sortBy) {
            SparseIntArray map = mailbox != null && !mailbox.isSenderGrouped() ? altSortPositions : sortPositions;
            // A sortBy whose column has no entry gives position 0.
            return map.get(sortBy / 2, 0);
        }

        /**
         * The sortBy of a dialog position: the column's usual order (newest date first, other
         * columns A to Z); picking the current column again turns its order round.
         */
        public int getSortByPosition(Mailbox mailbox, int position) {
            // Recipient lists use the alternative map, as in getSortPosition.
            SparseIntArray map = mailbox != null && !mailbox.isSenderGrouped() ? altSortPositions : sortPositions;
            int sort = position;
            int index = map.indexOfValue(position);
            if (index >= 0) {
                sort = map.keyAt(index);
            }
            int current = account != null ? account.getSortBy() : 0;
            // Picking the current column again turns its order round: with sortBy 0 (date, newest
            // first), position 0 gives 0 * 2 + 1 = 1.
            if (current / 2 == sort) {
                return sort * 2 + (1 - current % 2);
            }
            // A new column starts in its usual order: position 2 (subject) gives 2 * 2 + 1 = 5,
            // ascending, and date gives 0, descending.
            return sort * 2 + (sort == 0 ? 0 : 1);
        }

        /** The filter dialog: all mail, unread, flagged, with attachments, and what the account has. */
        public void updateFilterItems() {
            ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
            ArrayList<Integer> values = new ArrayList<Integer>();
            // The first three strings of this array must be the unread, flagged and attachment
            // labels, in that order.
            String[] by = getResources().getStringArray(R.array.search_filter_filter_by);
            labels.add(getText(R.string.mainlist_filter_all));
            values.add(TAB_ALL);
            labels.add(by[0]);
            values.add(TAB_UNREAD);
            labels.add(by[1]);
            values.add(TAB_FLAGGED);
            labels.add(by[2]);
            values.add(TAB_ATTACHMENT);
            if (account != null && account.getProtocol() == 4) {
                labels.add(getText(R.string.mainlist_filter_meeting));
                values.add(TAB_MEETING);
            }
            // The group filter is offered only once the account has a contact group.
            if (account != null && !TextUtils.isEmpty(account.getContactGroup())) {
                labels.add(getText(R.string.text_view_group_dialog_title));
                values.add(TAB_GROUP);
            }
            // These arrays are fields of the fragment, shared by all its states and rebuilt here.
            filterItems = labels.toArray(new CharSequence[labels.size()]);
            filterValues = new int[values.size()];
            for (int i = 0; i < filterValues.length; i++) {
                filterValues[i] = values.get(i);
            }
        }

        public int getFilterPosition(int filter) {
            // Built on first use; a filter that is not offered maps to position 0, all mail.
            if (filterValues == null) {
                updateFilterItems();
            }
            for (int i = 0; i < filterValues.length; i++) {
                if (filterValues[i] == filter) {
                    return i;
                }
            }
            return 0;
        }

        public int getFilterByPosition(int position) {
            if (filterValues == null) {
                updateFilterItems();
            }
            // A position outside the list gives the all-mail list.
            return position >= 0 && position < filterValues.length ? filterValues[position] : TAB_ALL;
        }

        /** Shows the queried cursor; the former one is closed once it is off the screen. */
        void changeCursor(GroupCursor c) {
            Cursor old = cursor;
            cursor = c;
            groupCursor = c;
            if (isGrouped) {
                // The group adapter is made on the first non-null cursor; later cursors are
                // swapped into it.
                if (groupAdapter == null && c != null) {
                    groupAdapter = new MailThreadExpandListAdapter(getActivity(), c, MailListFragment.this, this,
                            accountFilter, null, listType, (int) accountId);
                    groupAdapter.setAccountId(accountId);
                    groupAdapter.setMailboxId(mailboxId);
                    ((HtcExpandableListView) getListView()).setAdapter(groupAdapter);
                } else if (groupAdapter != null) {
                    groupAdapter.swapCursor(c, false, listType, (int) accountId);
                }
                // In a grouped list this method does not close the former cursor itself.
                old = null;
            } else {
                if (adapter == null && c != null) {
                    // A flat list's adapter is made on its first non-null cursor and set on the
                    // list view then.
                    adapter = new MessageCursorAdapter(getActivity(), this);
                    getListView().setAdapter(adapter);
                }
                if (adapter != null) {
                    // swapCursor gives back the cursor it replaced, which is closed below.
                    old = adapter.swapCursor(c);
                }
            }
            if (old != null && old != c) {
                // Closing is posted to a later turn of the handler instead of done here, and only
                // when the former cursor is not the one now shown.
                refreshHandler.post(new CursorCloseTask((MessageCursorAdapter) adapter, old));
            }
        }

        /** Reads the list again. */
        public void refresh() {
            // Reloads with the stored sort order, not the account's current one.
            startMessageQuery(null, TOKEN_LOAD, this);
        }

        public void refreshAdapter() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (groupAdapter != null) {
                // The grouped adapter is told of the change with false here and with true in
                // refreshGroups.
                groupAdapter.notifyDataSetChanged(false);
            }
        }

        public void refreshGroups() {
            if (groupAdapter != null) {
                groupAdapter.notifyDataSetChanged(true);
            }
            checkAndCollapseGroup();
        }

        /**
         * Does nothing here; MailListHandler calls it on read, star, delete and move results
         * before redrawing the rows.
         */
        public void invalidateList() {
        }

        public int getExpandedGroupPosition() {
            return -1;
        }

        public void checkAndCollapseGroup() {
        }

        public Cursor wrapCursor(Cursor c) {
            // Returns the cursor unchanged; getChildrenCursor passes every group cursor through
            // this method.
            return c;
        }

        /** The mails of a group row, for the grouped list. */
        public Cursor getChildrenCursor(Cursor groupCursor) {
            return groupCursor != null ? wrapCursor(groupCursor) : null;
        }

        public void setExpandedGroup(String group) {
            expandedGroup = group;
        }

        public void setExpandedAccount(long accountId) {
            expandedAccount = accountId;
        }
    }

    /**
     * Counts the unread mails of a list. The base selection narrows the mails counted (and, for
     * the contact group list, the list itself); a SearchFilter narrows it further.
     */
    public static class UnreadCounter {
        protected String selection;
        public SearchFilter filter;

        public String getBaseSelection() {
            return selection;
        }

        int count(ContentResolver resolver, Uri uri) {
            // The base condition and the filter are added with AND, as in "messages._read = 0 AND
            // (A) AND (B)".
            StringBuilder where = new StringBuilder("messages._read = 0");
            String base = getBaseSelection();
            if (base != null) {
                where.append(" AND (").append(base).append(")");
            }
            String extra = filter != null ? filter.getSelection() : null;
            if (extra != null) {
                where.append(" AND (").append(extra).append(")");
            }
            Cursor c = null;
            try {
                c = resolver.query(uri, new String[] { "_id" }, where.toString(), null, null);
                // The unread number is the row count; a null cursor counts as 0.
                return c != null ? c.getCount() : 0;
            } catch (RuntimeException e) {
                // A failed query counts as 0 instead of stopping the caller.
                Logger.warn(TAG, "unread count> " + e);
                return 0;
            } finally {
                if (c != null) {
                    // Closed in every case, including after a failure.
                    c.close();
                }
            }
        }

        public static class SearchFilter {
            public String getSelection() {
                // The default filter adds no condition.
                return null;
            }
        }
    }

    /**
     * The list's handler: told by the mail controller of read, star, delete and move results, of
     * refreshes and of search and folder switches.
     */
    public static class MailListHandler extends MailRequestHandler {
        /**
         * The controller keeps this handler, and the weak reference keeps it from keeping the
         * fragment alive.
         */
        final WeakReference<MailListFragment> fragmentRef;

        MailListHandler(MailListFragment fragment) {
            super(fragment.activityContext);
            fragmentRef = new WeakReference<MailListFragment>(fragment);
        }

        private MailListFragment live() {
            MailListFragment f = fragmentRef.get();
            // Null when the fragment was collected or is finishing, so each callback below ends
            // quietly.
            return f == null || f.isActivityFinishing2() ? null : f;
        }

        private boolean concerns(MailListFragment f, Account account) {
            // The combined list (Long.MAX_VALUE) accepts every account's results; other lists only
            // their own account's.
            return account != null && (f.accountId == Long.MAX_VALUE || account.getAccountId() == f.accountId);
        }

        @Override
        public void handleMessage(Message msg) {
            MailListFragment f = live();
            if (f == null) {
                return;
            }
            // The base handler sees each message before the cases below.
            super.handleMessage(msg);
            switch (msg.what) {
                case 4: {
                    // {account, target mailbox, tab, current mailbox} from the switch-folder dialog
                    Long[] ids = (Long[]) msg.obj;
                    // The Long in the array unboxes for the comparison; another account is opened
                    // through the controller instead of switching folders.
                    if (ids[0] == f.accountId) {
                        f.switchMailbox(ids[1]);
                    } else {
                        RequestController.getInstance(f.appContext).switchToAccount(ids[0]);
                    }
                    break;
                }
                case 2016:
                case 2017:
                case 2018:
                case 2056:
                    if (f.listState != null) {
                        // The list is invalidated and redrawn, and its empty message, unread
                        // number and drop list are brought up to date.
                        f.listState.invalidateList();
                        f.listState.refreshAdapter();
                    }
                    // The empty-message updater runs at once on this handler's thread instead of
                    // being posted.
                    new EmptyMessageUpdater(f, f.listState != null ? f.listState.tabType : 0).run();
                    f.updateUnreadCount();
                    f.callback.postDropListUpdate();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSetReadStatusComplete(Account account, Request req, ArrayList<MailMessage> msgList, Integer count) {
            MailListFragment f = live();
            if (f != null && concerns(f, account)) {
                // The update is posted to this handler rather than done inside the callback.
                post(new SetReadStatusTask(this, f, msgList, count));
            }
        }

        @Override
        public void onMarkStarComplete(Account account, Request req, MailMessage msg, Integer flag) {
            MailListFragment f = live();
            if (f != null && concerns(f, account)) {
                post(new SetStarStatusTask(this, f, msg, flag));
            }
        }

        @Override
        public void onDeleteMailComplete(Account account, Request req, ArrayList<MailMessage> msgList) {
            MailListFragment f = live();
            if (f != null && concerns(f, account)) {
                post(new DeleteMessagesTask(this, f, msgList));
            }
        }

        @Override
        public void onMoveMailComplete(Account account, Request req, ArrayList<MailMessage> msgList) {
            MailListFragment f = live();
            if (f != null && concerns(f, account)) {
                post(new RefreshMessagesTask(this, f, msgList));
            }
        }

        @Override
        public void onShowProgressForRefresh(Account account, Request req) {
            final MailListFragment f = live();
            if (f != null && concerns(f, account)) {
                // told on the mail controller's thread
                post(new Runnable() {
                    @Override
                    public void run() {
                        f.filterBar.setRefreshState(4);
                    }
                });
            }
        }

        /** A fetch ended: the list, its counts and the drawer are brought up to date; a failure shows its dialog. */
        @Override
        public void onRefreshComplete(Account account, Request req, Message result, int statusCode, String msg, boolean lack) {
            final MailListFragment f = live();
            if (f != null && concerns(f, account)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        f.filterBar.setRefreshState(0);
                    }
                });
                // Sends message 2056 to this same handler, whose handleMessage then updates the
                // list and its counts.
                obtainMessage(2056).sendToTarget();
                handleStatusCode(statusCode, msg, account.getAccountId(), account.getEmailAddress(), account.getProvider());
            }
        }

        @Override
        public void onMailboxNotFound(long accountId, long mailboxId, String name) {
            MailListFragment f = live();
            // Only the fragment's own account is matched here; the combined list does not show
            // this message.
            if (f != null && accountId == f.accountId) {
                post(new ShowMessageTask(this, f, name));
            }
        }

        /** A new mail from the list's account (from the default account for "All accounts"). */
        @Override
        public void startDoComposeView() {
            MailListFragment f = live();
            if (f != null) {
                f.startActivity(new Intent(Intent.ACTION_MAIN).setClassName(f.appContext, "com.htc.android.mail.ComposeActivity")
                        .putExtra("accountID", f.accountId));
            }
        }

        @Override
        public void startMailSearch(boolean searchMode) {
            MailListFragment f = live();
            if (f != null) {
                f.setSearchMode(searchMode, false);
            }
        }

        @Override
        public void searchFilterChanged() {
            MailListFragment f = live();
            if (f != null) {
                // The search runs again with the flags saved for the account.
                f.refreshSearch(f.appContext, false, SharedPreferencesUtil.getSearchFilterPref(f.appContext, f.accountId));
            }
        }

        @Override
        public void startDoChangeFolderByMailboxId(long accountId, long mailboxId) {
            MailListFragment f = live();
            if (f == null) {
                return;
            }
            // A folder of this account is switched in place; another account's folder relaunches
            // the screen with that account.
            if (accountId == f.accountId) {
                f.switchMailbox(mailboxId);
            } else {
                startChangeAccount(accountId);
            }
        }

        @Override
        public void startChangeAccount(long newId) {
            MailListFragment f = live();
            // Relaunching is skipped when the id is the account already shown.
            if (f != null && newId != f.accountId) {
                DeviceUtils.relaunchWithAccount(f.getActivity(), newId, false);
            }
        }

        @Override
        public void onSetSortComplete(Account account) {
            MailListFragment f = live();
            if (f != null && concerns(f, account)) {
                // The list reloads in the account's new order.
                f.notifySortChange(account.getSortBy(), f.listState);
            }
        }

        /** A mail left the list: it is unticked and its row taken out. */
        void removeMessageFromList(MailMessage message) {
            MailListFragment f = fragmentRef.get();
            if (f == null || f.listState == null) {
                return;
            }
            // The mail is unticked first.
            runMainThread2(message);
            // In a flat list the row is also taken out of the cursor at once, without waiting for
            // a new query; grouped lists wait for the query.
            if (f.listState.groupCursor != null && !f.listState.isGrouped) {
                f.listState.groupCursor.excludeMessage(message.id);
            }
        }

        /** A deleted mail is unticked. */
        void runMainThread2(MailMessage message) {
            MailListFragment f = fragmentRef.get();
            // selectionChanged runs only when the mail was actually ticked.
            if (f != null && f.selected.remove(message.id) != null) {
                f.selectionChanged();
            }
        }

        void showMailboxNotFoundDialog(Activity activity, String folderName) {
            // No dialog is shown for a missing or finishing activity.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            MailListFragment f = fragmentRef.get();
            Bundle args = new Bundle();
            args.putString("folderName", folderName);
            // Dialog 1050 gets the folder name under "folderName".
            DialogUtil.showDialogFragment(activity.getFragmentManager(), 1050, args, f != null ? f.dialogCallback : null);
        }
    }

    /** Queries the list on a worker thread; the result is shown by the fragment. */
    public static class MailQueryHandler extends com.htc.android.mail.query.MailQueryHandler {
        final MailListFragment fragment;

        MailQueryHandler(MailListFragment fragment, ContentResolver resolver) {
            super(resolver);
            this.fragment = fragment;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            ListState state = (ListState) cookie;
            // A result for a finishing fragment or a replaced state is closed at once and not
            // shown.
            if (fragment.isActivityFinishing2() || state != fragment.listState) {
                if (cursor != null) {
                    new SafeCursorCloseTask(this, cursor).run();
                }
                return;
            }
            GroupCursor c;
            // The worker may already return a GroupCursor, which is used as it is.
            if (cursor == null || cursor instanceof GroupCursor) {
                c = (GroupCursor) cursor;
            } else {
                // a cursor the worker did not wrap
                c = state.isGrouped ? new GroupCursor2(cursor) : new ExcludingCursor(cursor);
                // A flat cursor is loaded before it is shown; a grouped one is not.
                if (!state.isGrouped) {
                    c.load();
                }
            }
            // The pending changes taken in prepare go with the cursor, so rows show status changes
            // the provider does not have yet.
            applyFlags(c, state.pendingChanges);
            // A flagged list also applies the pending flag changes to its cursor.
            if (c != null && state.tabType == TAB_FLAGGED && state.pendingChanges != null) {
                c.applyFlagStatus(state.pendingChanges.getState("FLAG"));
            }
            state.changeCursor(c);
            // While searching, the header shows the row count, for example the plural string for 3
            // when three mails match.
            if (c != null && fragment.isSearching && fragment.listState.searchHeader != null) {
                ((TextView) fragment.listState.searchHeader).setText(
                        fragment.getResources().getQuantityString(R.plurals.mainlist_search_results, c.getCount(), c.getCount()));
                fragment.showSearchHeader();
            }
            // The empty message is updated on the list's handler after the cursor is in place.
            fragment.refreshHandler.post(new EmptyMessageUpdater(fragment, state.tabType));
            fragment.updateUnreadCount();
        }
    }

    /** The rows of a flat list. */
    public class MessageCursorAdapter extends CursorAdapter {
        final ListState state;

        MessageCursorAdapter(Context context, ListState state) {
            // Starts with no cursor and flags 0; ListState.changeCursor swaps cursors in.
            super(context, null, 0);
            this.state = state;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            MailListItem item = new MailListItem(context);
            // Each row gets the fragment as its target host.
            item.setTargetHost(MailListFragment.this);
            return item;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MailListItem item = (MailListItem) view;
            // Each bind takes the state's current pending changes, which change with every query.
            item.setMessageStatusMap(state.pendingChanges);
            item.setShowSender(!isRecipientList());
            if (account != null) {
                item.setShowSubjectInPrimaryView(account.isShowSubject(context));
                item.setPreviewLinesNumber(account.getMaxPreviewLines(appContext));
            }
            // Search text is highlighted only while search is active and the text is not empty.
            if (callback != null && callback.isSearchActive() && !TextUtils.isEmpty(callback.getSearchText())) {
                item.setSearchText(callback.getSearchText());
            } else {
                item.clearSearchText();
            }
            // Compact mode adds one flag bit; otherwise no flags are passed.
            int flags = DeviceUtils.isCompactMode(context)
                    ? com.htc.android.mail.util.ListItemUtil.BitFlags.addFlag5(0) : 0;
            // The batch task and the selection flag let each row draw its check box.
            item.bind(cursor, state.listType, batchSelectionState, null, flags, false, isSelectionActive());
        }
    }

    /** The header over the list: the mailbox and its sort, the refresh state and search filter. */
    static class FilterBar {
        final MailListFragment owner;
        final LinearLayout view;
        final MailListSortIndicator sortIndicator;
        final TextView refreshText;
        com.htc.lib1.cc.widget.r searchView;
        /** The search filter flags picked for the running search; null for the saved ones. */
        Integer searchFilter;
        private int refreshState;
        private int mode;
        private int pullProgress;

        FilterBar(MailListFragment owner, Context context) {
            this.owner = owner;
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            sortIndicator = new MailListSortIndicator(context);
            sortIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the sort indicator opens the sort dialog.
                    FilterBar.this.owner.showSortDialog();
                }
            });
            view.addView(sortIndicator);
            refreshText = new TextView(context);
            refreshText.setGravity(Gravity.CENTER);
            refreshText.setVisibility(View.GONE);
            view.addView(refreshText);
        }

        /** 0 idle, 1 pulling, 2 release to refresh, 3 not far enough, 4 refreshing. */
        void setRefreshState(int state) {
            refreshState = state;
            switch (state) {
                case 1:
                case 3:
                    refreshText.setText(R.string.mainlist_pull_to_refresh);
                    refreshText.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    refreshText.setText(R.string.mainlist_release_to_refresh);
                    refreshText.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    refreshText.setText(R.string.wait_refreshing);
                    refreshText.setVisibility(View.VISIBLE);
                    break;
                default:
                    refreshText.setVisibility(View.GONE);
                    break;
            }
        }

        boolean isRefreshing() {
            // Only state 4 counts as refreshing; pulling states do not.
            return refreshState == 4;
        }

        /** Whether the pull went far enough to refresh on release. */
        boolean isReadyToRefresh() {
            // Progress is a percentage, so 100 means the full pull distance.
            return pullProgress >= 100;
        }

        void updatePullProgress(int progress, int available) {
            // Example: 60 of 120 pixels gives 50; with no distance available the raw value is
            // kept.
            pullProgress = available > 0 ? progress * 100 / available : progress;
        }

        /** 3: a refresh waits for the network. */
        void setMode(int mode) {
            this.mode = mode;
            // Other modes only store the value; the text stays until setRefreshState changes it.
            if (mode == 3) {
                refreshText.setText(R.string.account_no_network_access_title);
                refreshText.setVisibility(View.VISIBLE);
            }
        }

        /** The search filter option of the search bar shows while searching with text. */
        void setSearchFilterOptionView(boolean show) {
            // The sort indicator gives way to the search filter option while that option is shown.
            sortIndicator.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The buttons under the list: refresh, search, filter and more; with ticked rows, delete, mark
     * read, move and more.
     */
    static class CommandBar {
        final MailListFragment owner;
        final LinearLayout view;
        final Button[] normal;
        final Button[] batch;
        private boolean batchMode;

        CommandBar(MailListFragment owner, Context context) {
            this.owner = owner;
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            // Index 0 is the button showListState relabels as Resend in the outbox.
            normal = new Button[] {
                    button(context, R.string.mainlist_refresh, new RefreshClickListener(owner)),
                    button(context, R.string.search_hint, new SearchToggleClickListener(owner)),
                    button(context, R.string.filter_dialog_title, new FilterClickListener(owner)),
                    button(context, R.string.more, new BatchMoreClickListener(owner)) };
            // Delete, mark read, move and "select none", shown only while rows are ticked.
            batch = new Button[] {
                    button(context, R.string.Delete, new BatchDeleteClickListener(owner)),
                    button(context, R.string.mainlist_mark_read, new BatchMarkReadClickListener(owner)),
                    button(context, R.string.move_mail, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dialog 1046 in the outbox, 1048 elsewhere; both name the list's
                            // account and mailbox.
                            CommandBar.this.owner.showMoveDialog(
                                    CommandBar.this.owner.mailbox != null && CommandBar.this.owner.mailbox.isOutbox() ? 1046 : 1048,
                                    CommandBar.this.owner.accountId, CommandBar.this.owner.mailboxId);
                        }
                    }),
                    button(context, R.string.del_select_none, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommandBar.this.owner.exitBatchMode(true);
                        }
                    }) };
            // The bar starts in its normal, non-batch mode.
            update(false, 0, false);
        }

        private Button button(Context context, int text, View.OnClickListener listener) {
            Button b = new Button(context);
            b.setText(text);
            b.setAllCaps(false);
            b.setOnClickListener(listener);
            // Equal weights give every visible button the same share of the width.
            view.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            return b;
        }

        /** Shows the batch buttons when batch is set, the usual ones otherwise. */
        void update(boolean batch, int listIndex, boolean animate) {
            batchMode = batch;
            for (Button b : normal) {
                b.setVisibility(batch ? View.GONE : View.VISIBLE);
            }
            for (Button b : this.batch) {
                b.setVisibility(batch ? View.VISIBLE : View.GONE);
                if (b.getBackground() != null) {
                    // Each batch button's background is made visible again when the buttons
                    // change.
                    b.getBackground().setVisible(true, false);
                }
            }
        }

        boolean isBatchMode() {
            return batchMode;
        }

        /** Whether the batch buttons are on the screen. */
        boolean isVisible() {
            // Both batch mode and a visible bar are needed.
            return batchMode && view.getVisibility() == View.VISIBLE;
        }
    }

    /** Reloads the list when mails change; while scrolling, once the scroll stops. */
    static class ListObserver extends ContentObserver {
        final WeakReference<MailListFragment> fragmentRef;

        ListObserver(MailListFragment fragment) {
            // Changes are delivered on refreshHandler's thread.
            super(fragment.refreshHandler);
            fragmentRef = new WeakReference<MailListFragment>(fragment);
        }

        @Override
        public void onChange(boolean selfChange) {
            MailListFragment f = fragmentRef.get();
            if (f == null || f.listState == null || f.isActivityFinishing2()) {
                return;
            }
            // Resumed and not scrolling: a refresh check is posted now.
            if (f.canRefresh()) {
                f.queryHandler.post(new RefreshCheckTask(f.queryHandler));
            } else if (f.canRefresh) {
                // While scrolling, the check is kept in handlerMessage for later instead of being
                // sent.
                f.handlerMessage = Message.obtain(f.queryHandler, new RefreshCheckTask(f.queryHandler));
            } else {
                // Not resumed and not scrolling: the list is only marked stale, and onResume or
                // setVisible2 reloads it.
                f.listState.stale = true;
            }
        }
    }
}
