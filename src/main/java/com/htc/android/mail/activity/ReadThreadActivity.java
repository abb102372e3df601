/*
 * Shows a list of mails as swipeable pages, each page holding the conversation of one mail with a
 * single mail expanded. onCreate reads the launch intent, registers the handler, receiver and
 * observers, and starts ListLoadTask; when the id list is loaded, onListLoaded builds one
 * ThreadPage per id and shows the opened one. Showing a page runs ThreadLoadTask, whose result
 * goes to onThreadLoaded and then refreshCurrent, which sets the footer, meeting bar and title
 * from the expanded mail. Footer buttons, menus, header context menus and view callbacks all end
 * in performCurrentAction. Results from the mail service and from the content observers remove
 * mails or reload the current page, while the shared pendingDetailLoad flag holds off reloads
 * during a load.
 */
package com.htc.android.mail.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.Attachment;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailRequestHandler;
import com.htc.android.mail.MailboxListAdapter;
import com.htc.android.mail.R;
import com.htc.android.mail.Request;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.meeting.MeetingUtil;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.read.MailThreadAdapter;
import com.htc.android.mail.read.MailThreadListView;
import com.htc.android.mail.util.AppBackgrounds;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.MailDialogManager;
import com.htc.android.mail.util.MailOperation;
import com.htc.android.mail.util.PermissionUtils;
import com.htc.android.mail.util.ReadScreenUtil;
import com.htc.android.mail.util.ReadScreenUtil.MessageData;
import com.htc.android.mail.util.ReadScreenUtil.ReadScreenAction;
import com.htc.android.mail.util.SafeRemoteFlag;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.android.mail.widget.MailThreadViewPager;
import com.htc.lib1.cc.view.viewpager.HtcViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The read screen: the mails of the list the user opened one of, a page each, shown as threads
 * (the conversation of the mail, newest first, one mail expanded). The footer replies, replies to
 * all, forwards and deletes the expanded mail; the menu moves, marks, flags, prints and saves it,
 * and the meeting bar answers an invitation.
 */
public class ReadThreadActivity extends MailActivity {
    static final String TAG = "ReadThreadActivity";

    /** Whether every page, not only the current one, renders its mails' text. */
    private static boolean renderAllPages = false;
    /** Upper-case date stamps in the headers. */
    public static boolean sScreenFlag = false;

    /**
     * Ids of the options menu items; onOptionsItemSelected turns each one into a ReadScreenAction.
     * The two context ids belong to the header menu of a collapsed mail, whose listener treats any
     * id other than MENU_CONTEXT_REPLY as forward.
     */
    private static final int MENU_MOVE = 1;
    private static final int MENU_MARK_UNREAD = 2;
    private static final int MENU_FLAG = 3;
    private static final int MENU_SAVE_AS_TASK = 4;
    private static final int MENU_PRINT = 5;
    private static final int MENU_CONTEXT_REPLY = 11;
    private static final int MENU_CONTEXT_FORWARD = 12;

    /**
     * appContext outlives the screen, so it is what the background tasks and most mail operations
     * get; viewContext is the activity itself.
     */
    Context appContext;
    Context viewContext;
    Account account;
    /**
     * Both stay -1 when the intent has no such extra.
     */
    long accountId = -1;
    long mailboxId = -1;
    /** 106 opened from the server search, 107 from a mail viewer. */
    int callingFrom;
    /**
     * Set when the intent carries FLAG_ACTIVITY_NEW_TASK; handed on to every reply, forward and
     * reply-all call.
     */
    boolean isNewTask;
    /**
     * Defaults to true when the screen started in a new task or from the attachment notification,
     * unless the intent sets the extra itself.
     */
    boolean fromExternal;
    boolean fromAllAccount;
    /** The uid of the expanded mail, which the delete and move of the dialogs hand on. */
    String group;
    /** The subject of the expanded mail, the title of the delete dialog. */
    String subject;

    /**
     * The weak reference is the one registered with RequestController in onCreate and unregistered
     * in onDestroy, and the one passed to mail operations, so those holders do not keep a closed
     * screen alive.
     */
    MailHandler mailHandler;
    WeakReference<Handler> weakHandler;
    /**
     * Lowered in onCreate and raised in onDestroy; the same flag object is given to the adapter of
     * every page.
     */
    final SafeRemoteFlag serviceCallback = new SafeRemoteFlag();
    /**
     * Shared with MailHandler and with the meeting response dialogs.
     */
    final MailDialogManager dialogManager = new MailDialogManager();

    /**
     * Each listener gets the activity, so the dialogs act on this screen.
     */
    DialogUtil.AppDialogFragment.DialogHook dialogCallback = new ReadThreadDialogCallback(this);
    ReadScreenUtil.ChoiceClickListener detailCallback = new DelMailDialogClickListener(this);
    ReadScreenUtil.ChoiceClickListener detailCallbackAlt = new MoveMailItemClickListener(this);
    DialogInterface.OnDismissListener dismissListener = new DeleteOnDismissListener(this);
    MailboxListAdapter listenerHolder;

    /**
     * One instance of each serves every page: ensureViews hands the same objects to each page's
     * list view and adapter.
     */
    final ReadScreenCallback readCallback = new ReadScreenCallback(this);
    final PageListener pageListener = new PageListener(this);
    ThreadPagerAdapter pagerAdapter;
    MailThreadViewPager pager;
    private MailActionBarExt actionBar;
    private MailOverLapLayout overlapLayout;
    private View meetingBar;
    private View footer;

    /**
     * When set, onResume reads the current page again; reloadPage clears it.
     */
    boolean needRefresh;
    /**
     * True between onResume and onPause.
     */
    boolean resumed3;
    /**
     * True while a thread or detail load is running. loadPage and showDetail set it;
     * onThreadLoaded, an unchanged ThreadLoadTask result, DetailLoadTask and onLaunchWebViewReady
     * clear it. onResume and onMessagesChanged start no reload while it is set.
     */
    boolean pendingDetailLoad;
    /**
     * Filled by ReadScreenCallback.onResult.
     */
    String timeFormat;
    /**
     * The mail the screen was opened on; -1 means none was given, and onCreate then finishes.
     */
    private long openedMessageId = -1;
    /**
     * The query ListLoadTask runs to get the ids of the pages.
     */
    private Uri listUri;
    private String listWhere;
    private String listSort;
    /**
     * At most one no-network dialog is kept; see showNoNetworkDialog.
     */
    private AlertDialog noNetworkDialog;

    /**
     * Final, so onDestroy unregisters the exact receiver instance onCreate registered.
     */
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(this);
    private ContactsObserver contactsObserver;
    private ContentObserver messagesObserver;

    public static boolean isRenderAllPages() {
        return renderAllPages;
    }

    /** The account exists and is not being removed. */
    public static boolean isAccountAvailable(Context context, long accountId) {
        // A delete flag of 1 marks an account that is being removed, which counts as unavailable
        // just like a missing one.
        Account account = AccountPool.AccountLookup.getAccountById(context, accountId);
        return account != null && account.getDeleteFlag() != 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        viewContext = this;

        Intent intent = getIntent();
        // The extra wins. Without it, the id is the last segment of the data Uri, so a Uri ending
        // in /42 gives 42; parseId throws on an opaque Uri or a non-numeric segment, and that
        // leaves the id at -1.
        openedMessageId = intent.getLongExtra("messageId", -1L);
        if (openedMessageId < 0 && intent.getData() != null) {
            try {
                openedMessageId = ContentUris.parseId(intent.getData());
            } catch (RuntimeException e) {
                openedMessageId = -1;
            }
        }
        accountId = intent.getLongExtra("accountID", -1L);
        mailboxId = intent.getLongExtra("mailboxId", -1L);
        boolean fromSearch = intent.getBooleanExtra("FromSearchSvrMailView", false);
        // With no callingFrom extra, a launch from the server search becomes 106 and any other
        // launch becomes 0.
        callingFrom = intent.getIntExtra("callingFrom", fromSearch ? 106 : 0);
        isNewTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
        fromExternal = intent.getBooleanExtra("fromExternal", isNewTask || intent.getBooleanExtra("fromAttachNotification", false));
        fromAllAccount = intent.getBooleanExtra("fromAllAccount", false);
        // The list Uri may arrive either as a Uri or as its string form; any other type, or no
        // extras, leaves listUri null.
        Object list = intent.getExtras() == null ? null : intent.getExtras().get("messageIdsUriStr");
        listUri = list instanceof Uri ? (Uri) list : (list instanceof String ? Uri.parse((String) list) : null);
        listWhere = intent.getStringExtra("where");
        listSort = intent.getStringExtra("sortRule");
        // May be null when no account matches; ThreadLoadTask allows for that.
        account = AccountPool.AccountLookup.getAccount(appContext, accountId);

        // The handler has to exist and be registered before any request can report back, and the
        // shared flag is lowered first so the screen counts as alive.
        mailHandler = new MailHandler(this);
        weakHandler = new WeakReference<Handler>(mailHandler);
        serviceCallback.setRemoteFlag(false);
        RequestController.getInstance(appContext).registerHandler(weakHandler);

        setContentView(R.layout.main_read_thread_activity);
        overlapLayout = (MailOverLapLayout) findViewById(R.id.read_overlap);
        // The overlap layout is inset for the action bar and fits the system windows, so the pager
        // is not drawn under either.
        overlapLayout.setInsetActionBar(true);
        overlapLayout.setFitsSystemWindows(true);
        // actionBar stays null when the window has no action bar, and refreshCurrent checks for
        // that before setting the title.
        if (getActionBar() != null) {
            actionBar = new MailActionBarExt(this, getActionBar());
            actionBar.configureActionBar();
            actionBar.setBackUpListener(new BackClickListener(this));
        }
        pager = (MailThreadViewPager) findViewById(R.id.read_thread_pager);
        // The adapter is only attached to the pager in onListLoaded, once the ids are known.
        pagerAdapter = new ThreadPagerAdapter(this);
        pager.setOnPageChangeListener(pageListener);
        footer = findViewById(R.id.read_footer);
        meetingBar = findViewById(R.id.read_meeting_bar);
        // Each button gets its own listener object holding the activity; the delete listener is
        // reused by performCurrentAction.
        findViewById(R.id.read_reply).setOnClickListener(new ReplyClickListener(this));
        findViewById(R.id.read_reply_all).setOnClickListener(new ReplyAllClickListener(this));
        findViewById(R.id.read_forward).setOnClickListener(new ForwardClickListener(this));
        findViewById(R.id.read_delete).setOnClickListener(new DeleteClickListener(this));
        findViewById(R.id.read_accept).setOnClickListener(new MeetingAcceptClickListener(this));
        findViewById(R.id.read_tentative).setOnClickListener(new MeetingTentativeClickListener(this));
        findViewById(R.id.read_decline).setOnClickListener(new MeetingDeclineClickListener(this));
        findViewById(R.id.read_propose).setOnClickListener(new MeetingProposeTimeClickListener(this));
        findViewById(R.id.read_remove_meeting).setOnClickListener(new RemoveMeetingClickListener(this));

        // The receiver and observers are registered before the early finish below, because
        // onDestroy unregisters them without checking, and unregistering a receiver that was never
        // registered throws.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        contactsObserver = new ContactsObserver(readCallback, mailHandler);
        // true also reports changes to Uris below the contacts Uri.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        messagesObserver = new MessagesObserver(this, mailHandler);
        getContentResolver().registerContentObserver(MailProviderContract.messages, true, messagesObserver);

        // A screen with no mail to open closes before any list is read.
        if (openedMessageId < 0) {
            Logger.warn(TAG, "no mail to show");
            finish();
            return;
        }
        new ListLoadTask(this).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the screen as resumed.
        resumed3 = true;
        // A reload waits until nothing is loading and at least one page exists; reloadPage clears
        // needRefresh, so each request reloads only once.
        if (needRefresh && !pendingDetailLoad && pagerAdapter != null && pagerAdapter.getCount() > 0) {
            reloadPage(pagerAdapter.getCurrentItem());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed3 = false;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only for configuration changes the activity handles itself instead of being
        // recreated, so the overlap layout is laid out again here.
        overlapLayout.refreshLayout();
    }

    @Override
    protected void onDestroy() {
        // The shared flag is raised first, while the pages and their adapters still exist.
        serviceCallback.setRemoteFlag(true);
        // Unregisters the same weak reference that onCreate registered.
        RequestController.getInstance(appContext).unregisterHandler(weakHandler);
        unregisterReceiver(connectivityReceiver);
        getContentResolver().unregisterContentObserver(contactsObserver);
        getContentResolver().unregisterContentObserver(messagesObserver);
        // Every page frees its web view.
        if (pagerAdapter != null) {
            pagerAdapter.destroy();
        }
        // Dismisses a dialog that is still showing, so no window outlives the activity.
        removeNoNetworkDialog();
        super.onDestroy();
    }

    /* ---------------------------------------------------------------------------------------
     * Pages
     * --------------------------------------------------------------------------------------- */

    /** The list the pages come from is known: each mail is a page, the opened one is shown. */
    void onListLoaded() {
        // ReadScreenUtil.messageIds was just filled by ListLoadTask; if the opened mail is not
        // among the ids, load leaves a single page for it.
        pagerAdapter.load(ReadScreenUtil.messageIds, openedMessageId);
        pager.setAdapter(pagerAdapter);
        // indexOf gives -1 only when no page exists, so this falls back to page 0.
        int position = Math.max(0, pagerAdapter.indexOf(openedMessageId));
        // false switches to the page without scrolling to it.
        pager.setCurrentItem(position, false);
        // Later page changes reach showPage through PageListener; the first page is shown here
        // directly.
        showPage(position);
    }

    /** Makes the page at position the current one, loading its thread when it has none yet. */
    void showPage(int position) {
        // A position outside the pages does nothing.
        ThreadPage page = pagerAdapter.pageAt(position);
        if (page == null) {
            return;
        }
        // Switching pages frees the web view memory of the page left behind, if it ever got an
        // adapter.
        ThreadPage previous = pagerAdapter.currentPage;
        pagerAdapter.currentPage = page;
        if (previous != null && previous != page && previous.adapter != null) {
            previous.adapter.freeWebViewMemory();
        }
        // The first time a page is shown its thread is loaded; after that, only the footer and
        // title are brought up to date from its expanded mail.
        if (!page.loaded) {
            loadPage(page, page.messageId);
        } else {
            refreshCurrent(page.adapter.getExpandedItemId());
        }
    }

    /** Reads the thread of the page at position again. */
    void reloadPage(int position) {
        ThreadPage page = pagerAdapter.pageAt(position);
        if (page != null) {
            // Cleared before the load starts, so onResume does not queue the same reload twice.
            needRefresh = false;
            // The mail that was expanded stays expanded after the reload; expandedMessageId falls
            // back to the page's own mail.
            loadPage(page, page.expandedMessageId());
        }
    }

    private void loadPage(ThreadPage page, long expandId) {
        // Views are made here, before the task runs, so onThreadLoaded always finds the page's
        // adapter.
        page.ensureViews(this);
        // Holds off other reloads until the result arrives.
        pendingDetailLoad = true;
        new ThreadLoadTask(this, page, expandId).execute();
    }

    /** The thread of a page was read: the mail expandId is expanded and the page is laid out. */
    void onThreadLoaded(ThreadPage page, ArrayList<MessageData> items, long expandId, String signature) {
        // Every thread result clears the flag, including an empty one.
        pendingDetailLoad = false;
        // Only the current page is dropped when its thread comes back empty; an empty page in the
        // background is left alone. Example: with three pages and page 2 current, removing it
        // leaves two, and min(2, 1) shows page 1. Removing the last page closes the screen.
        if (items.isEmpty()) {
            // The mails of the page are gone (deleted or moved away).
            if (page == pagerAdapter.currentPage && pagerAdapter.remove(page)) {
                if (pagerAdapter.getCount() == 0) {
                    finish();
                } else {
                    int position = Math.min(pager.getCurrentItem(), pagerAdapter.getCount() - 1);
                    pager.setCurrentItem(position, false);
                    showPage(position);
                }
            }
            return;
        }
        // The signature is kept so the next ThreadLoadTask can tell whether anything changed.
        page.signature = signature;
        page.loaded = true;
        // The folder is fixed from the first mail of the first load, and later loads drop mails
        // that have left it.
        if (page.mailboxId < 0) {
            page.mailboxId = items.get(0).mailboxId;
        }
        MailThreadAdapter adapter = page.adapter;
        // Clears the adapter's state before the new mails are put in.
        adapter.resetState();
        // key is the first mail's subjectPrefix, or the page's mail id as a string when that is
        // null.
        adapter.setMailItems(page.key(items), items);
        // Finds the mail to expand; when it is missing, position stays 0, the first mail in the
        // list, and when the id appears more than once the last match wins.
        int position = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).messageId == expandId) {
                position = i;
            }
        }
        // Only the current page updates the footer, meeting bar and title; a background page is
        // just laid out.
        boolean current = page == pagerAdapter.currentPage;
        adapter.expandItemWithFlags(position, current, true, true);
        adapter.prepareWebViewContent();
        adapter.notifyDataSetChangedForLaunch();
        if (current) {
            refreshCurrent(position);
        }
    }

    /** The mail service took mails away (deleted or moved): the current page lets them go. */
    void onMailsRemoved(ArrayList<MailMessage> removed) {
        // Results that arrive before any page is shown, or that have no list, are ignored.
        ThreadPage page = pagerAdapter == null ? null : pagerAdapter.currentPage;
        if (page == null || page.adapter == null || removed == null) {
            return;
        }
        // Splits the current page's mails into those still present and those in removed; ids in
        // removed that are not on the page have no effect.
        ArrayList<MessageData> left = new ArrayList<MessageData>();
        boolean changed = false;
        for (MessageData data : page.adapter.getMailItems()) {
            boolean gone = false;
            for (MailMessage message : removed) {
                gone |= message.id == data.messageId;
            }
            if (gone) {
                changed = true;
            } else {
                left.add(data);
            }
        }
        // The page is laid out again with the mails that are left, and the first of them is
        // expanded; an empty rest goes down the page-removal path of onThreadLoaded with id -1.
        if (changed) {
            onThreadLoaded(page, left, left.isEmpty() ? -1 : left.get(0).messageId, page.signature);
        }
    }

    /** The mails of the list changed: the current page is read again when its mails did. */
    void onMessagesChanged() {
        // Runs ThreadLoadTask directly, not through loadPage, so pendingDetailLoad is not set;
        // when the thread's signature is unchanged, the task returns null and the page stays as it
        // is.
        ThreadPage page = pagerAdapter == null ? null : pagerAdapter.currentPage;
        if (page != null && page.loaded && !pendingDetailLoad) {
            new ThreadLoadTask(this, page, page.expandedMessageId()).execute();
        }
    }

    /** Updates the footer, meeting bar and title for the expanded mail of the current page. */
    void refreshCurrent(long expandedPosition) {
        // The argument is passed on as an item id to getItemByItemId. No mail found hides the
        // footer and the meeting bar.
        MailThreadAdapter adapter = getCurrentAdapter();
        MessageData data = adapter == null ? null : adapter.getItemByItemId(expandedPosition);
        footer.setVisibility(data == null ? View.GONE : View.VISIBLE);
        // An invitation shows the four response buttons and a cancellation shows only the remove
        // button; a mail that is neither hides the whole bar.
        boolean meeting = data != null && data.hasMeetingInfo() && MeetingUtil.isRequest(data.mailboxType);
        boolean cancel = data != null && data.hasMeetingInfo() && MeetingUtil.isCancel(data.mailboxType);
        meetingBar.setVisibility(meeting || cancel ? View.VISIBLE : View.GONE);
        for (int id : new int[] { R.id.read_accept, R.id.read_tentative, R.id.read_decline, R.id.read_propose }) {
            findViewById(id).setVisibility(meeting ? View.VISIBLE : View.GONE);
        }
        findViewById(R.id.read_remove_meeting).setVisibility(cancel ? View.VISIBLE : View.GONE);
        // When no mail is found, group and subject keep their earlier values.
        if (data != null) {
            group = data.bodyMime;
            subject = data.recipientData == null ? null : data.recipientData.secondaryText;
            if (actionBar != null && subject != null) {
                actionBar.setPrimaryText(subject);
            }
        }
        // Makes onPrepareOptionsMenu run again, so the items are enabled, and the flag item
        // titled, for the mail now expanded.
        invalidateOptionsMenu();
    }

    /** Reads the body of a mail that was expanded, then lays its page out again. */
    void showDetail(MessageData data) {
        // Reloads wait until DetailLoadTask has finished.
        pendingDetailLoad = true;
        new DetailLoadTask(this, data).execute();
    }

    public MailThreadAdapter getCurrentAdapter() {
        ThreadPage page = pagerAdapter == null ? null : pagerAdapter.currentPage;
        return page == null ? null : page.adapter;
    }

    /* ---------------------------------------------------------------------------------------
     * Actions
     * --------------------------------------------------------------------------------------- */

    /** Runs an action of the screen on the expanded mail of the adapter. */
    public void performCurrentAction(MailThreadAdapter adapter, ReadScreenAction action) {
        // Every action works on the expanded mail of the adapter given, which is not always the
        // current page's adapter; with no expanded mail, nothing happens beyond a log line.
        MessageData data = adapter == null ? null : adapter.getCurrentItem();
        if (data == null) {
            Logger.debug(TAG, "no mail for " + action);
            return;
        }
        // 107 marks a launch from a mail viewer, and that is passed on to reply and forward.
        boolean fromViewer = callingFrom == 107;
        // Each action picks its case through a lookup table indexed by the action's ordinal; case
        // 1 is the previous mail and the other numbers follow that table, not the ordinals.
        switch (ReadScreenActionSwitchMap.$SwitchMap$com$htc$android$mail$util$ReadScreenUtil$ReadScreenAction[action.ordinal()]) {
            case 1: { // previousMail: the newer mail above the expanded one
                // Position 0 is the top mail, which has nothing above it to expand.
                long position = adapter.getPositionByMessageId(data.messageId);
                if (position > 0) {
                    adapter.onReadItemHeaderClickByItemId(position - 1, true);
                }
                break;
            }
            case 2:
                // Cases 2 and 13 both reply, differing in the type they pass (1 and 7) and in one
                // boolean; cases 4 and 14 both forward, differing in one boolean as well.
                MailOperation.replyMail(this, data.accountRef, data.messageId, data.bodyMime, 1, fromViewer, data.isRead,
                        false, isNewTask, weakHandler);
                break;
            case 3:
                MailOperation.replyAllMail(this, data.accountRef, data.messageId, data.bodyMime, fromViewer, data.isRead,
                        isNewTask, weakHandler);
                break;
            case 4:
                MailOperation.forwardMail(this, data.accountRef, data.messageId, data.bodyMime, fromViewer, data.isRead,
                        isNewTask, false, weakHandler, data.tagCount);
                break;
            case 5:
                // Moves only the expanded mail; case 19 moves the whole thread.
                showMoveDialog(new long[] { data.messageId }, data);
                break;
            case 6:
                // Goes through the same listener as the footer's delete button, with no view.
                new DeleteClickListener(this).onClick(null);
                break;
            case 7:
                // Marks the mail unread (read state 1) and then closes the screen.
                MailOperation.markUnreadMail(appContext, 1, data.accountRef, data.mailboxId, data.messageId, data.contentType,
                        data.isFlagged, data.isRead);
                finish();
                break;
            case 8:
                // The task title is the subject that refreshCurrent last stored.
                MailOperation.saveToTask(this, data.messageId, subject,
                        data.recipientData == null ? null : data.recipientData.displayName, data.sender);
                break;
            case 9:
                new ReadScreenUtil.PrintMailHelper(this).print(data);
                break;
            case 10:
                // Cases 10, 11 and 12 answer with types 4, 6 and 5, which respondToMeeting takes
                // as accept, decline and tentative.
                respondToMeeting(data, 4);
                break;
            case 11:
                respondToMeeting(data, 6);
                break;
            case 12:
                respondToMeeting(data, 5);
                break;
            case 13:
                MailOperation.replyMail(this, data.accountRef, data.messageId, data.bodyMime, 7, fromViewer, data.isRead,
                        true, isNewTask, weakHandler);
                break;
            case 14:
                MailOperation.forwardMail(this, data.accountRef, data.messageId, data.bodyMime, fromViewer, data.isRead,
                        isNewTask, true, weakHandler, data.tagCount);
                break;
            case 15:
                removeFromCalendarCurrent(adapter);
                break;
            case 16:
                // Switches the value between 2 and 0, where any value other than 2 becomes 2,
                // before the mail is queued; onPrepareOptionsMenu titles the flag item from the
                // same value.
                data.accountId = data.accountId == 2 ? 0 : 2;
                MailOperation.queueMailMessage(appContext, data.accountId, data.accountRef, data.mailboxId, data.messageId,
                        data.bodyMime, data.contentType);
                break;
            case 17:
            case 18:
                // Cases 17 and 18 set every mail of the thread to the same state, 0 for
                // markReadAll and 1 otherwise.
                for (MessageData item : adapter.getMailItems()) {
                    MailOperation.markUnreadMail(appContext, action == ReadScreenAction.markReadAll ? 0 : 1, item.accountRef,
                            item.mailboxId, item.messageId, item.contentType, item.isFlagged, item.isRead);
                }
                break;
            case 19: {
                // Takes the ids of the whole thread, in the adapter's order.
                ArrayList<MessageData> items = adapter.getMailItems();
                long[] ids = new long[items.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = items.get(i).messageId;
                }
                showMoveDialog(ids, data);
                break;
            }
            case 20:
                // The loop runs over a copy, so a change to the adapter's list during the deletes
                // cannot break it.
                for (MessageData item : new ArrayList<MessageData>(adapter.getMailItems())) {
                    MailOperation.deleteMail(appContext, item.accountRef, item.mailboxId, item.messageId, item.bodyMime, item.isRead);
                }
                break;
            default:
                break;
        }
    }

    private void showMoveDialog(long[] ids, MessageData data) {
        // The account and folder come from the expanded mail, even when all of the thread's ids
        // are being moved.
        Bundle args = new Bundle();
        args.putLong("accountID", data.accountRef);
        args.putLong("mailboxId", data.mailboxId);
        args.putLongArray("messageId", ids);
        // Dialog id 1003 with these arguments; its result comes back through dialogCallback.
        DialogUtil.showDialogFragment(getFragmentManager(), 1003, args, dialogCallback);
    }

    /** Asks how to answer the invitation (4 accept, 5 tentative, 6 decline) and answers it. */
    private void respondToMeeting(MessageData data, int responseType) {
        MeetingUtil.MeetingData meeting = data.meetingInfo;
        // A meeting counts as recurring when its recurrence type is set and is not "-1"; with no
        // meeting info, the id, all-day and recurring values fall back to null and false.
        boolean recurring = meeting != null && meeting.recurrenceType != null && !"-1".equals(meeting.recurrenceType);
        MeetingUtil.showResponseDialog(appContext, dialogManager, new WeakReference<Activity>(this), responseType,
                data.accountRef, data.mailboxId, data.messageId, meeting == null ? null : meeting.globalObjId,
                meeting != null && meeting.allDay, recurring, true, false, weakHandler,
                RequestController.getInstance(appContext), true);
    }

    /** Removes the cancelled meeting of the expanded mail from the calendar and deletes the mail. */
    public void removeFromCalendarCurrent(MailThreadAdapter adapter) {
        MessageData data = adapter == null ? null : adapter.getCurrentItem();
        if (data != null) {
            // Runs in the background with the request controller, which carries both the calendar
            // removal and the delete.
            new MeetingUtil.RemoveMeetingFromCalendarTask(appContext, data.accountRef, data.mailboxId, data.messageId,
                    data.bodyMime, data.isRead, RequestController.getInstance(appContext)).execute();
        }
    }

    /** Shown when a mail's text is still to be downloaded and there is no network. */
    void showNoNetworkDialog() {
        // A new dialog is made only when none is showing; one that was dismissed is replaced.
        if (noNetworkDialog == null || !noNetworkDialog.isShowing()) {
            // Both the OK button and a cancel report to the page listener.
            noNetworkDialog = new AlertDialog.Builder(this).setTitle(R.string.account_no_network_access_title)
                    .setMessage(R.string.account_no_network_access)
                    .setPositiveButton(R.string.ok_button, new ReadThreadDialogOkListener(pageListener))
                    .setOnCancelListener(new ReadThreadDialogCancelListener(pageListener)).show();
        }
    }

    public void removeNoNetworkDialog() {
        // The reference is cleared so the next showNoNetworkDialog builds a fresh dialog.
        if (noNetworkDialog != null) {
            if (noNetworkDialog.isShowing()) {
                noNetworkDialog.dismiss();
            }
            noNetworkDialog = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All items have order 0, so they appear in the order they are added.
        menu.add(0, MENU_MOVE, 0, R.string.move_mail);
        menu.add(0, MENU_MARK_UNREAD, 0, R.string.read_mark_unread);
        menu.add(0, MENU_FLAG, 0, R.string.read_flag);
        menu.add(0, MENU_SAVE_AS_TASK, 0, R.string.read_save_as_task);
        menu.add(0, MENU_PRINT, 0, R.string.read_print);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MailThreadAdapter adapter = getCurrentAdapter();
        MessageData data = adapter == null ? null : adapter.getCurrentItem();
        // With no expanded mail, every item is disabled.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setEnabled(data != null);
        }
        MenuItem flag = menu.findItem(MENU_FLAG);
        if (flag != null && data != null) {
            // The flag item reads unflag while the expanded mail's value is 2, the same value that
            // case 16 switches.
            flag.setTitle(data.accountId == 2 ? R.string.read_unflag : R.string.read_flag);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ReadScreenAction action;
        // Ids this screen did not add go to the superclass.
        switch (item.getItemId()) {
            case MENU_MOVE:
                action = ReadScreenAction.moveTo;
                break;
            case MENU_MARK_UNREAD:
                action = ReadScreenAction.markReadUnread;
                break;
            case MENU_FLAG:
                action = ReadScreenAction.setFlag;
                break;
            case MENU_SAVE_AS_TASK:
                action = ReadScreenAction.saveAsTask;
                break;
            case MENU_PRINT:
                action = ReadScreenAction.print;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Menu actions always run on the current page's adapter.
        performCurrentAction(getCurrentAdapter(), action);
        return true;
    }

    /* ---------------------------------------------------------------------------------------
     * Nested types
     * --------------------------------------------------------------------------------------- */

    /** What the thread views tell the screen, and the registrar of their lifecycle callbacks. */
    public static class ReadScreenCallback implements ReadScreenUtil.ReadScreenListener, AppBackgrounds.CallbackRegistrar {
        final ReadThreadActivity activity;

        ReadScreenCallback(ReadThreadActivity activity) {
            this.activity = activity;
        }

        /**
         * Null until the pager exists.
         */
        public MailThreadViewPager.SwipeHelper getSwipeHelper() {
            return activity.pager == null ? null : activity.pager.getPagerSwipeHelper();
        }

        public boolean isCurrentView(MailThreadListView view) {
            // A view counts as current only when it is the list view of the page now shown.
            ThreadPage page = activity.pagerAdapter == null ? null : activity.pagerAdapter.currentPage;
            return page != null && page.listView == view;
        }

        /** The menu of a collapsed mail's header: reply to or forward that mail. */
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info, final MessageData data) {
            // The title is the same secondaryText that refreshCurrent uses as the subject.
            menu.setHeaderTitle(data.recipientData == null ? null : data.recipientData.secondaryText);
            MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Any item other than reply forwards; both act on the mail whose header was
                    // pressed, not on the expanded one.
                    boolean fromViewer = activity.callingFrom == 107;
                    if (item.getItemId() == MENU_CONTEXT_REPLY) {
                        MailOperation.replyMail(activity, data.accountRef, data.messageId, data.bodyMime, 1, fromViewer,
                                data.isRead, false, activity.isNewTask, activity.weakHandler);
                    } else {
                        MailOperation.forwardMail(activity, data.accountRef, data.messageId, data.bodyMime, fromViewer,
                                data.isRead, activity.isNewTask, false, activity.weakHandler, data.tagCount);
                    }
                    return true;
                }
            };
            menu.add(0, MENU_CONTEXT_REPLY, 0, R.string.read_reply).setOnMenuItemClickListener(listener);
            menu.add(0, MENU_CONTEXT_FORWARD, 0, R.string.read_screen_menu_Forward_text).setOnMenuItemClickListener(listener);
        }

        /** The first page has been laid out by the web view. */
        public void onLaunchWebViewReady() {
            // Logged only when debug logging is on.
            if (DebugFlags.debugLog) {
                Logger.debug(TAG, "web view ready");
            }
            // Lets reloads run again once the web view has laid the page out.
            activity.pendingDetailLoad = false;
        }

        /** A page has been drawn: the mail's text is showing, so it counts as read. */
        public void onPageReady() {
            // Marks the expanded mail of the current page read.
            MailThreadAdapter adapter = activity.getCurrentAdapter();
            if (adapter != null) {
                adapter.markExpandedItemRead();
            }
        }

        @Override
        public void onAction(ReadScreenAction action, long messageId) {
            // messageId only gates the action: it has to be on the current page, but
            // performCurrentAction then acts on the expanded mail.
            MailThreadAdapter adapter = activity.getCurrentAdapter();
            if (adapter != null && adapter.containsMessageId(messageId)) {
                activity.performCurrentAction(adapter, action);
            }
        }

        @Override
        public void onDismiss() {
            // Brings the menu up to date once a dialog closes.
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onResult(boolean is24Hour, String timeFormat) {
            activity.timeFormat = timeFormat;
        }

        @Override
        public void register(AppBackgrounds.Callback observer) {
            // Hands the observer to the activity's own register.
            activity.register(observer);
        }
    }

    /** Told of page changes of the pager and of expansions within a page. */
    public static class PageListener implements HtcViewPager.h {
        final ReadThreadActivity activity;

        PageListener(ReadThreadActivity activity) {
            this.activity = activity;
        }

        /** The expanded mail of the current page changed (Long.MIN_VALUE: none is). */
        public void refreshCurrent(long expandedPosition, boolean updateFooter) {
            // With updateFooter false, nothing is done.
            if (updateFooter) {
                activity.refreshCurrent(expandedPosition);
            }
        }

        /** A mail whose text is not read yet was expanded. */
        public void showDetail(MessageData data, int count) {
            // The count is not used.
            activity.showDetail(data);
        }

        @Override
        public void a(int position) {
            activity.showPage(position);
        }

        @Override
        public void a(int position, float offset, int offsetPixels) {
        }

        @Override
        public void b(int state) {
        }
    }

    /** The screen as the autotest controller holds it. */
    public static class ActivityReference {
        /**
         * Held weakly, so holding it does not keep a closed screen alive.
         */
        private final WeakReference<ReadThreadActivity> ref;

        public ActivityReference(WeakReference<ReadThreadActivity> ref) {
            this.ref = ref;
        }

        public ReadThreadActivity get() {
            return ref.get();
        }
    }

    /** The handler of the screen: results of the mail service, dialogs and finishing. */
    public static class MailHandler extends MailRequestHandler implements Attachment.AttachmentListener {
        /**
         * A private message id above the base, so it cannot clash with the request messages that
         * the superclass handles.
         */
        private static final int MSG_FINISH = MailRequestHandler.PRIVATE_MESSAGE_ID_BASE + 1;
        private final WeakReference<ReadThreadActivity> ref;

        MailHandler(ReadThreadActivity activity) {
            super(activity, activity.dialogManager);
            ref = new WeakReference<ReadThreadActivity>(activity);
        }

        public void sendFinish() {
            // Finishing is posted, so it runs later on the handler's thread rather than inside the
            // caller.
            obtainMessage(MSG_FINISH).sendToTarget();
        }

        @Override
        public void showDialog(int id, Bundle bundle) {
            // Dialogs are not shown once the screen is gone or finishing.
            ReadThreadActivity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                // 2001 is answered with this screen's own no-network dialog; any other id is shown
                // as a fragment dialog hooked to dialogCallback.
                if (id == 2001) {
                    activity.showNoNetworkDialog();
                } else {
                    DialogUtil.showDialogFragment(activity.getFragmentManager(), id, bundle, activity.dialogCallback);
                }
            }
        }

        /** A downloaded attachment of the mail opens in a viewer (as the attachment list opens it). */
        @Override
        public void playMedia(Attachment attachment, int storagePriority) {
            ReadThreadActivity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                // Plays the attachment unless the screen is gone or finishing.
                DeviceUtils.playMedia(attachment, activity, storagePriority, this, false);
            }
        }

        @Override
        public void openAttachment(Attachment attachment, int storagePriority) {
            // Saves the attachment to external storage in the background; the task reports back
            // through this handler.
            new Attachment.SaveToExternalTask(ref.get(), attachment, storagePriority,
                    new WeakReference<Handler>(this)).execute();
        }

        @Override
        public void showError(int errID, Bundle data) {
            // Open failures are reported through this handler.
            Attachment.showOpenFailure(errID, data, this);
        }

        @Override
        public void onMoveMailComplete(Account account, Request req, ArrayList<MailMessage> msgList) {
            // Moved mails leave the current page.
            ReadThreadActivity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.onMailsRemoved(msgList);
            }
        }

        @Override
        public void onDeleteMailComplete(Account account, Request req, ArrayList<MailMessage> msgList) {
            // A delete is handled exactly like a move: the mails leave the page.
            onMoveMailComplete(account, req, msgList);
        }

        @Override
        public void handleMessage(Message msg) {
            ReadThreadActivity activity = ref.get();
            // Messages that arrive after the screen is gone or finishing are dropped, including
            // MSG_FINISH.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Messages other than MSG_FINISH go to the request handling of the superclass.
            if (msg.what == MSG_FINISH) {
                activity.finish();
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /** Runs an answer to a meeting once the calendar permission it waited for is granted. */
    public static class ActionPendingPermissionRunnable extends PermissionUtils.ActionRunnable {
        private final WeakReference<ReadThreadActivity> ref;
        private final int code;
        private final MailThreadAdapter adapter;

        /**
         * The adapter is the one that was current when the permission was asked for; the action
         * runs on its expanded mail even if the user has swiped to another page since.
         */
        public ActionPendingPermissionRunnable(WeakReference<ReadThreadActivity> ref, int code, MailThreadAdapter adapter) {
            this.ref = ref;
            this.code = code;
            this.adapter = adapter;
        }

        @Override
        public void run() {
            // Nothing runs when no reference was given, when it has been cleared, or when the
            // screen is finishing or destroyed.
            ReadThreadActivity activity = ref == null ? null : ref.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Codes 11 to 14 answer tentative, decline, propose a time and accept, and 15 removes
            // the meeting from the calendar; any other code does nothing.
            switch (code) {
                case 11:
                    activity.performCurrentAction(adapter, ReadScreenAction.tentative);
                    break;
                case 12:
                    activity.performCurrentAction(adapter, ReadScreenAction.decline);
                    break;
                case 13:
                    activity.performCurrentAction(adapter, ReadScreenAction.proposeTime);
                    break;
                case 14:
                    activity.performCurrentAction(adapter, ReadScreenAction.accept);
                    break;
                case 15:
                    activity.removeFromCalendarCurrent(adapter);
                    break;
                default:
                    break;
            }
        }
    }

    /** One page: a mail of the list and, once shown, the thread view of its conversation. */
    static class ThreadPage {
        /**
         * messageId never changes; the container is the view handed to the pager and stays empty
         * until ensureViews fills it.
         */
        final long messageId;
        final FrameLayout container;
        MailThreadListView listView;
        MailThreadAdapter adapter;
        /**
         * Set after the first thread load that returns mails; until then, showing the page loads
         * it.
         */
        boolean loaded;
        /**
         * The signature of the last thread laid out, which ThreadLoadTask compares against.
         */
        String signature;
        /** The folder of the page's mails; mails that leave it leave the page. */
        long mailboxId = -1;

        ThreadPage(Context context, long messageId) {
            this.messageId = messageId;
            this.container = new FrameLayout(context);
        }

        void ensureViews(ReadThreadActivity activity) {
            // Each page gets its own list view and adapter, made once; all of them share the
            // activity's handler, flag and listeners.
            if (listView == null) {
                WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
                listView = new MailThreadListView(activity);
                listView.initViews(activityRef, activity.readCallback);
                adapter = new MailThreadAdapter(activity, activity.weakHandler, activityRef, listView, activity.serviceCallback,
                        activity.pageListener, activity.readCallback);
                listView.setAdapter(adapter);
                container.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        /**
         * The expanded mail's id, or the page's own mail when nothing is expanded or there is no
         * adapter yet.
         */
        long expandedMessageId() {
            MessageData data = adapter == null ? null : adapter.getExpandedItem();
            return data == null ? messageId : data.messageId;
        }

        /**
         * Assumes items is not empty; for mail 42 with no prefix, the key is "42".
         */
        String key(ArrayList<MessageData> items) {
            return items.get(0).subjectPrefix == null ? Long.toString(messageId) : items.get(0).subjectPrefix;
        }

        void onDialogDismissed() {
            // Closes the screen when the page's adapter has no mails left.
            if (adapter != null && adapter.getCount() == 0 && listView != null) {
                ((Activity) listView.getContext()).finish();
            }
        }

        void destroy() {
            // Frees the page's web view, if it was ever made.
            if (adapter != null) {
                adapter.destroyWebView();
            }
        }
    }

    /** The pages of the screen: one per mail of the list, made as they are shown. */
    static class ThreadPagerAdapter extends BaseAdapter {
        private final ReadThreadActivity activity;
        private final ArrayList<ThreadPage> pages = new ArrayList<ThreadPage>();
        /**
         * The page now shown; null before the first showPage and after that page is removed.
         */
        ThreadPage currentPage;

        ThreadPagerAdapter(ReadThreadActivity activity) {
            this.activity = activity;
        }

        /**
         * One page per id. Example: ids 5, 7, 9 with mail 7 opened give three pages; with mail 8
         * opened the list is replaced by a single page for 8.
         */
        void load(ReadScreenUtil.MessageIdList ids, long opened) {
            pages.clear();
            for (int i = 0; i < ids.size(); i++) {
                pages.add(new ThreadPage(activity, ids.get(i)));
            }
            if (indexOf(opened) < 0) {
                pages.clear();
                pages.add(new ThreadPage(activity, opened));
            }
        }

        /**
         * Linear search; with duplicate ids the first page wins.
         */
        int indexOf(long messageId) {
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i).messageId == messageId) {
                    return i;
                }
            }
            return -1;
        }

        ThreadPage pageAt(int position) {
            return position >= 0 && position < pages.size() ? pages.get(position) : null;
        }

        /**
         * Returns false for a page that is not in the list, so the caller does nothing; otherwise
         * the page's web view is freed and currentPage is cleared if it pointed there.
         */
        boolean remove(ThreadPage page) {
            if (pages.remove(page)) {
                page.destroy();
                if (currentPage == page) {
                    currentPage = null;
                }
                notifyDataSetChanged();
                return true;
            }
            return false;
        }

        public int getCurrentItem() {
            // The position is kept by the pager, not by this adapter.
            return activity.pager.getCurrentItem();
        }

        /** The contacts changed: the senders' names and pictures are looked up again. */
        public void invalidateContacts() {
            // Resets each shown mail's drawable, downloadedBytes and attachmentUri, on every page
            // that has mails.
            for (ThreadPage page : pages) {
                if (page.adapter != null && page.adapter.getMailItems() != null) {
                    for (MessageData data : page.adapter.getMailItems()) {
                        data.drawable = null;
                        data.downloadedBytes = -1;
                        data.attachmentUri = null;
                    }
                }
            }
        }

        void destroy() {
            for (ThreadPage page : pages) {
                page.destroy();
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object getItem(int position) {
            return pages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A page's id is its mail's id.
            return pages.get(position).messageId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, because each page keeps its own container.
            return pages.get(position).container;
        }
    }

    /** Reads the mails of the list the screen pages through. */
    private static class ListLoadTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ReadThreadActivity> ref;
        private final Context context;
        private final Uri uri;
        private final String where;
        private final String sort;

        /**
         * Copies everything it needs from the activity on the main thread, so the background step
         * never reads activity fields.
         */
        ListLoadTask(ReadThreadActivity activity) {
            ref = new WeakReference<ReadThreadActivity>(activity);
            context = activity.appContext;
            uri = activity.listUri;
            where = activity.listWhere;
            sort = activity.listSort;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Fills the shared ReadScreenUtil.messageIds, which onListLoaded then reads.
            ReadScreenUtil.messageIds.load(context, uri, where, sort);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The pages are built only if the screen is still open.
            ReadThreadActivity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.onListLoaded();
            }
        }
    }

    /** Reads the thread of a page with the text of the mail to expand. */
    private static class ThreadLoadTask extends AsyncTask<Void, Void, ArrayList<MessageData>> {
        private final WeakReference<ReadThreadActivity> ref;
        private final Context context;
        private final ThreadPage page;
        private final long expandId;
        /**
         * Threads are read as conversations when the debug flag says so or the account does; with
         * no account, only the flag decides.
         */
        private final boolean threaded;
        private final boolean fromSearch;
        private final boolean fromViewer;
        /**
         * A page that has never loaded has no old signature, so its first load always goes
         * through.
         */
        private final String oldSignature;
        /**
         * Captured when the task is made; -1 on the first load, which turns the folder filter off.
         */
        private final long mailboxId;
        private String signature;

        ThreadLoadTask(ReadThreadActivity activity, ThreadPage page, long expandId) {
            ref = new WeakReference<ReadThreadActivity>(activity);
            context = activity.appContext;
            this.page = page;
            this.expandId = expandId;
            Account account = activity.account;
            // Read on the main thread here, so the background step only uses these copies.
            threaded = DebugFlags.threadMode || (account != null && account.isThreadedMail(context));
            fromSearch = activity.callingFrom == 106;
            fromViewer = activity.callingFrom == 107;
            oldSignature = page.loaded ? page.signature : null;
            mailboxId = page.mailboxId;
        }

        @Override
        protected ArrayList<MessageData> doInBackground(Void... params) {
            // If the page's own mail yields nothing and a different mail is expanded, the thread
            // is read again from the expanded mail.
            ArrayList<MessageData> items = MessageData.loadThread(context, page.messageId, threaded, fromSearch, fromViewer);
            if (items.isEmpty() && expandId != page.messageId) {
                items = MessageData.loadThread(context, expandId, threaded, fromSearch, fromViewer);
            }
            // Mails that left the page's folder (deleted or moved) are no longer its mails.
            for (int i = items.size() - 1; i >= 0 && mailboxId >= 0; i--) {
                if (items.get(i).mailboxId != mailboxId) {
                    items.remove(i);
                }
            }
            // An unchanged thread returns null, and skips loading contacts and the mail body.
            signature = signatureOf(items);
            if (signature.equals(oldSignature)) {
                return null;
            }
            // Contacts are read for every mail, but the body only for the mail to expand.
            for (MessageData data : items) {
                data.loadContact(context);
                if (data.messageId == expandId) {
                    data.loadDetail(context);
                }
            }
            return items;
        }

        /** What tells whether a thread changed: its mails, how much of each is downloaded, and which files are stored. */
        private String signatureOf(ArrayList<MessageData> items) {
            // Example: mail 42 in folder 3 fully downloaded and mail 43 in folder 3 missing 1200
            // bytes give "42:3:0;43:3:1200;".
            StringBuilder sb = new StringBuilder();
            for (MessageData data : items) {
                sb.append(data.messageId).append(':').append(data.mailboxId).append(':').append(data.unDownloadedSize)
                        .append(';');
            }
            // Then one character is added for each part of the expanded mail, '+' when it has a
            // stored file and '-' when not; a part that finishes downloading changes the
            // signature.
            Cursor c = context.getContentResolver().query(MailProviderContract.parts, new String[] { "_filepath" },
                    "_message = ?", new String[] { Long.toString(expandId) }, null);
            // A null cursor adds no part characters.
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        sb.append(android.text.TextUtils.isEmpty(c.getString(0)) ? '-' : '+');
                    }
                } finally {
                    // Closed even when reading a row throws.
                    c.close();
                }
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(ArrayList<MessageData> items) {
            ReadThreadActivity activity = ref.get();
            // A result that arrives after the screen has closed is dropped.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // null means the thread is unchanged: the page is kept and only the flag is cleared.
            if (items == null) {
                activity.pendingDetailLoad = false;
            } else {
                activity.onThreadLoaded(page, items, expandId, signature);
            }
        }
    }

    /** Reads the text of a mail that was expanded. */
    private static class DetailLoadTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ReadThreadActivity> ref;
        private final Context context;
        private final MessageData data;

        DetailLoadTask(ReadThreadActivity activity, MessageData data) {
            ref = new WeakReference<ReadThreadActivity>(activity);
            context = activity.appContext;
            // Context and the mail are captured on the main thread; the mail object passed in is
            // filled in place.
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread.
            data.loadDetail(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ReadThreadActivity activity = ref.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Cleared before anything else, even if the mail has left the current page.
            activity.pendingDetailLoad = false;
            MailThreadAdapter adapter = activity.getCurrentAdapter();
            // The page is updated only if the mail is still on the current page, since the user
            // may have swiped away meanwhile.
            if (adapter != null && adapter.containsMessageId(data.messageId)) {
                adapter.notifyContentChanged();
                activity.refreshCurrent(adapter.getExpandedItemId());
                // A mail still missing bytes while there is no network shows the no-network
                // dialog.
                if (data.unDownloadedSize > 0 && !com.htc.android.mail.MailUtils.isNetworkAvailable(activity.appContext)) {
                    activity.showNoNetworkDialog();
                }
            }
        }
    }

    /** The mails changed: the current page is read again if its mails did. */
    private static class MessagesObserver extends ContentObserver {
        private final WeakReference<ReadThreadActivity> ref;

        MessagesObserver(ReadThreadActivity activity, Handler handler) {
            // onChange is dispatched through the screen's handler, which onCreate makes on the
            // main thread, so the reload starts there.
            super(handler);
            ref = new WeakReference<ReadThreadActivity>(activity);
        }

        @Override
        public void onChange(boolean selfChange) {
            ReadThreadActivity activity = ref.get();
            // Changes reported after the screen is gone or finishing are ignored.
            if (activity != null && !activity.isFinishing()) {
                activity.onMessagesChanged();
            }
        }
    }
}
