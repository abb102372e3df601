/*
 * Runs a mail search on the server and lists the matching messages for a MailActivity, which
 * forwards its lifecycle, key and menu calls here. A search request goes to the request manager,
 * and its completion comes back on ServerSearchHandler. That handler re-queries the local search
 * mailbox through SearchQueryHandler, and finalUpdate then decides whether to fetch more, offer a
 * "get more" row or report no results. MailboxObserver re-runs the query when the mailbox changes,
 * throttled and suspendable. The remain count, downloadingIds, settings and the context-menu flag
 * survive recreation through saveState and onCreate, and onDestroy releases the cursor, the
 * observer and any queued query.
 */
package com.htc.android.mail.search;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailRequestHandler;
import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.R;
import com.htc.android.mail.Request;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.SearchFilterAdapter;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.BackgroundHandler;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.MailDialogManager;
import com.htc.android.mail.util.SafeRemoteFlag;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.android.mail.widget.MailSearchListItem;
import com.htc.lib1.popup.widget.HtcAlertDialog;
import com.htc.lib1.popup.widget.HtcListItem;
import com.htc.lib1.popup.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.popup.widget.HtcListView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class ServerSearchHelper {
    /**
     * Gates the debug-level logging here and in SearchDialogCreator.
     */
    static boolean debug = DebugFlags.debugLog;
    /**
     * Holds the callback handler strongly; requests receive it only through the weak handlerRef,
     * which does not by itself keep the handler from being collected.
     */
    private ServerSearchHandler serverCallback;
    private WeakReference<Handler> handlerRef;
    MailActivity activity;
    Account account;
    Mailbox mailbox;
    ListStatusView listStatus;
    private SearchCursorAdapter adapter;
    private boolean finalQueryPending;
    /**
     * Set when a mailbox change arrives while re-queries are throttled or suspended; a completed
     * server search or resuming the observer then runs the deferred query, and startQuery clears
     * it.
     */
    private SearchQueryHandler queryHandler;
    private String[] projection;
    private Uri uri;
    /**
     * Row id captured while the context menu is built, for onContextItemSelected, which only
     * receives the menu item.
     */
    private long selectedId;
    private MailActionBarExt actionBar;
    private MailOverLapLayout overlapLayout;
    private MailboxObserver observer;
    /**
     * Message ids returned with request code 4; onDestroy asks the attachment service to stop
     * their background downloads.
     */
    private HashSet<Long> downloadingIds = new HashSet<Long>();
    private boolean showSender = false;
    private SafeRemoteFlag requestTracker = new SafeRemoteFlag();
    private MailDialogManager dialogHelper = new MailDialogManager();
    /**
     * Server results still to fetch, as last reported; -1 means no search has completed yet, which
     * makes setupList start a server search instead of only re-querying.
     */
    int remain = -1;
    boolean directlyFromContextMenu;
    /**
     * Restored from saved state; the options dialog applies it to the filter only when it is
     * positive.
     */
    int settings;
    SearchFilterAdapter searchFilter;
    String searchKey;
    String selection;
    DialogUtil.AppDialogFragment.DialogHook dialogHook = new SearchDialogCreator(this);
    private SearchResultCallback mailOperations;
    private MailServiceBase requestManager;
    /**
     * True from requestServerSearch until handleServerSearchComplete runs.
     */
    boolean searching;

    public ServerSearchHelper(MailActivity activity, Account account, SearchResultCallback callback) {
        this.activity = activity;
        this.account = account;
        this.mailOperations = callback;
        // showSender stays false when the account or activity is null; onResume reads it again.
        showSender = account != null && this.activity != null ? account.isShowSubject(this.activity.getApplicationContext()) : false;
    }

    public void saveState(Bundle outState) {
        // These keys must match the ones onCreate reads back; a saved remain of 0 or more is what
        // lets a recreated screen skip the server search.
        outState.putInt("remain", remain);
        outState.putSerializable("downloading_ids", downloadingIds);
        outState.putBoolean("directly_from_context_menu", directlyFromContextMenu);
        outState.putInt("settings", settings);
    }

    public void onCreate(Bundle savedInstanceState) {
        Intent i = activity.getIntent();
        // Restored state wins over the intent for the context-menu flag, while the mailbox id, tab
        // filter and search key are always read from the intent.
        if (savedInstanceState != null) {
            remain = savedInstanceState.getInt("remain", -1);
            downloadingIds = (HashSet)savedInstanceState.getSerializable("downloading_ids");
            directlyFromContextMenu = savedInstanceState.getBoolean("directly_from_context_menu", false);
            // Defaults to 0 when absent, which the options dialog treats as nothing to apply.
            settings = savedInstanceState.getInt("settings");
        } else {
            directlyFromContextMenu = i.getBooleanExtra("searchDirectlyFromContextMenu", false);
        }
        long mailboxId = i.getLongExtra("mailboxId", -1);
        String group = i.getStringExtra("tabFilter");
        searchKey = i.getStringExtra("searchFilter");
        mailbox = account.getMailboxById(mailboxId);
        // Without a mailbox or a non-empty search key nothing can be built, so the activity
        // finishes before any view, observer or request is set up.
        if (mailbox == null || TextUtils.isEmpty(searchKey)) {
            Logger.warn("ServerSearchHelper", "onCreate error: " + (mailbox == null ? "no mail box" : "search key null"));
            activity.finish();
            return;
        }
        searchFilter = new SearchFilterAdapter(activity);
        searchFilter.applySettings(SharedPreferencesUtil.getSearchFilterPref(activity, account.getAccountId()));
        // A search started from a context menu ignores the saved filter preferences.
        if (directlyFromContextMenu)
            searchFilter.resetToDefaults();
        // Built once; every local query and each opened message reuse this selection.
        selection = DeviceUtils.buildSearchSelection(activity, searchFilter.getSelectedFlags(), account.getAccountId(), mailbox.getType(), directlyFromContextMenu, searchKey, null, account.getEmailAddress(), true);
        activity.setContentView(R.layout.main_mail_search_activity);
        // Mailboxes with sync enabled use messageListColumns; others use the column set that
        // includes recipients.
        if (mailbox.isSyncEnabled())
            projection = MailProviderContract.messageListColumns;
        else
            projection = MailProviderContract.messageListWithRecipientsColumns;
        queryHandler = new SearchQueryHandler(activity.getContentResolver());
        // The observer is given the query handler, so change notifications arrive on that
        // handler's thread.
        observer = new MailboxObserver(queryHandler);
        // Results are read from the mailbox returned by getContactsMailbox, not from the mailbox
        // being searched; without it the screen finishes.
        Mailbox searchMb = account.getContactsMailbox();
        if (searchMb == null) {
            Logger.warn("ServerSearchHelper", "onCreate error: no search mail box");
            activity.finish();
            return;
        }
        // uri must be set before the observer is registered and before setupList, since every
        // query uses it.
        uri = DeviceUtils.buildMailboxUri(account.getAccountId(), searchMb.getMailboxId(), group);
        activity.getContentResolver().registerContentObserver(uri, false, observer);
        serverCallback = new ServerSearchHandler();
        handlerRef = new WeakReference<Handler>(serverCallback);
        requestManager = RequestController.getInstance(activity);
        requestManager.syncFolders(account, handlerRef);
        // The footer rows must exist before setupList, which shows the progress row.
        setupLoadingView();
        setupActionBar();
        overlapLayout = (MailOverLapLayout)activity.findViewById(R.id.overlap);
        overlapLayout.setInsetActionBar(true);
        overlapLayout.setFitsSystemWindows(true);
        setupList();
    }

    private void setupLoadingView() {
        ProgressBar progressBar = new ProgressBar(activity, null, R.attr.htcProgressBarStyleIndeterminateSmall);
        progressBar.setIndeterminateDrawable(activity.getResources().getDrawable(R.drawable.progress_spinner));
        progressBar.setVisibility(View.VISIBLE);
        HtcListItem1LineCenteredText progressItem = new HtcListItem1LineCenteredText(activity);
        progressItem.setText(DeviceUtils.localizeString(activity, activity.getString(R.string.htc_search_server_searching)));
        progressItem.setView(progressBar);
        HtcListItem progressView = new HtcListItem(activity);
        progressView.addView(progressItem);
        HtcListItem1LineCenteredText moreItem = new HtcListItem1LineCenteredText(activity);
        moreItem.setText(activity.getString(R.string.GetMore));
        moreItem.setGravityCenterHorizontal(true);
        HtcListItem moreView = new HtcListItem(activity);
        moreView.addView(moreItem);
        // Footer index 0 is the progress row, index 1 the "get more" row.
        listStatus = new ListStatusView(activity, getListView(), new View[] {
            progressView, moreView
        });
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // overlapLayout is still null when onCreate returned early.
        if (null != overlapLayout)
            overlapLayout.refreshLayout();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug)
            Logger.debug("ServerSearchHelper", (new StringBuilder("onActivityResult: ")).append(requestCode).append(", ").append(resultCode).append(", ").append(data).toString());
        // Only request code 4 with RESULT_OK adds message ids; the ids collect here so their
        // background downloads can be stopped in onDestroy.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            long ids[] = data.getLongArrayExtra("messageIdList");
            if (debug)
                Logger.debug("ServerSearchHelper", (new StringBuilder("onActivityResult: IDs: ")).append(Arrays.toString(ids)).toString());
            // A null id array is skipped; duplicate ids collapse in the set.
            if (ids != null) {
                long idArray[];
                int j = (idArray = ids).length;
                for (int i = 0; i < j; i++) {
                    long id = idArray[i];
                    downloadingIds.add(new Long(id));
                }

            }
        }
    }

    /**
     * Copies the set into a primitive array in HashSet iteration order, which is unspecified; an
     * empty set yields an empty array.
     */
    private static long[] toLongArray(HashSet<Long> set) {
        long result[] = new long[set.size()];
        int i = 0;
        for (Iterator<Long> iterator = set.iterator(); iterator.hasNext();) {
            Long e = iterator.next();
            result[i++] = e.longValue();
        }

        if (debug)
            Logger.debug("ServerSearchHelper", (new StringBuilder("convertLongArray> result: ")).append(Arrays.toString(result)).toString());
        return result;
    }

    public void onDestroy() {
        if (debug)
            Logger.debug("ServerSearchHelper", "onDestroy>");
        if (adapter != null)
            adapter.changeCursor(null);
        // requestManager is only null when onCreate returned before creating it.
        if (requestManager != null && account != null) {
            requestManager.updateMailboxFlags(account.getAccountId(), 15);
            requestManager.loadAccountInfo(account, handlerRef);
        }
        if (dialogHelper != null)
            dialogHelper.dismissAll();
        // Every query uses token 1, so this removes a local query that has not started yet and
        // keeps its result from arriving after teardown.
        if (queryHandler != null)
            queryHandler.cancelOperation(1);
        if (observer != null)
            activity.getContentResolver().unregisterContentObserver(observer);
        // One explicit intent to the attachment service carries every collected id.
        if (downloadingIds != null && !downloadingIds.isEmpty()) {
            long ids[] = toLongArray(downloadingIds);
            Intent intent = new Intent("com.htc.android.mail.mailservice.AttachmentIntentService.ACTION_STOP_BACKGROUND_DOWNLOAD_ATTACHMENTS");
            intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.AttachmentIntentService");
            intent.putExtra("messageIdList", ids);
            activity.startService(intent);
        }
    }

    /**
     * While suspended, changes only set finalQueryPending; onResume lifts the suspension and runs
     * the deferred query.
     */
    public void suspendObserver() {
        observer.setSuspended(true);
    }

    public void onResume() {
        if (observer.isSuspended())
            observer.setSuspended(false);
        // Hides any soft keyboard over the list window each time the screen resumes.
        InputMethodManager imm = (InputMethodManager)activity.getBaseContext().getSystemService("input_method");
        if (imm != null)
            imm.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
        if (account == null || activity == null) {
            Logger.warn("ServerSearchHelper", "account is null");
        } else {
            // If the show-subject preference changed while away, visible rows are redrawn so
            // bindView applies the new swap.
            boolean oldValue = showSender;
            showSender = account.isShowSubject(activity.getApplicationContext());
            if (oldValue != showSender && null != getListView())
                getListView().invalidateViews();
        }
        if (debug)
            Logger.debug("ServerSearchHelper", "onResume>");
    }

    private void setupActionBar() {
        SearchSettingsClickListener listener = new SearchSettingsClickListener(this);
        actionBar = new MailActionBarExt(activity, activity.getActionBar());
        actionBar.showSettingsIcon(R.drawable.icon_btn_settings_dark, listener);
        actionBar.setPrimaryText(R.string.htc_search_server_mail_title);
        actionBar.setBackUpListener(new BackClickListener(this));
    }

    private HtcListView getListView() {
        // Caches the lookup; before setContentView it finds nothing, and because null is cached,
        // the next call looks again.
        if (listView == null)
            listView = (HtcListView)activity.findViewById(R.id.list);
        return listView;
    }

    private ListAdapter getListAdapter() {
        return getListView().getAdapter();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consume = false;
        if (debug)
            Logger.debug("ServerSearchHelper", (new StringBuilder("onKeyDown: ")).append(keyCode).append(", ").append(event.getAction()).toString());
        // Key code 4 is KEYCODE_BACK: it finishes the activity at any point, even mid-search,
        // while other keys stay unconsumed.
        switch (keyCode) {
        case 4:
            if (debug)
                Logger.debug("ServerSearchHelper", "onKeyDown: cancel searching server mail");
            activity.finish();
            consume = true;
            break;
        }
        return consume;
    }

    private void showLoading() {
        // Both footer helpers do nothing if they run before setupLoadingView.
        if (listStatus != null)
            listStatus.setFooterView(0);
    }

    private void hideLoading() {
        if (listStatus != null)
            listStatus.removeFooterView();
    }

    /**
     * Marks searching, shows the progress footer and passes a request for the current mailbox and
     * key to the request manager through cancelRequestWithCallback with requestTracker; handlerRef
     * routes the completion to ServerSearchHandler. firstSearchOnServer is true only from
     * setupList and false when finalUpdate fetches more.
     */
    void requestServerSearch(boolean firstSearchOnServer) {
        searching = true;
        showLoading();
        Bundle args = new Bundle();
        args.putLong("mailBoxId", mailbox.getMailboxId());
        args.putString("searchFilter", searchKey);
        args.putBoolean("firstSearchOnServer", firstSearchOnServer);
        Request request = new Request();
        request.copy = 15;
        request.callbackHandler = handlerRef;
        request.setAccountId(account.getAccountId());
        request.extras = args;
        // With no request manager nothing is sent and the progress footer stays up.
        if (requestManager != null)
            requestManager.cancelRequestWithCallback(request, requestTracker);
    }

    private void setupList() {
        // A remain of -1 means a fresh screen, so the server is searched; a restored screen
        // re-queries the stored rows with remain as cookie, so finalUpdate follows the load.
        // Example: restored remain 0 shows the rows and then ends the loading state.
        if (remain < 0) {
            requestServerSearch(true);
        } else {
            showLoading();
            startQueryWithCount(remain);
        }
        // The adapter is attached after the query starts; its result is delivered later on this
        // thread's message loop, by which time the adapter exists.
        adapter = new SearchCursorAdapter(null, activity);
        HtcListView listView = getListView();
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(activity);
        listView.setOnItemClickListener(new ResultItemClickListener(this));
        listView.setOnScrollListener(scrollListener);
    }

    private Account getAccount() {
        return account;
    }

    /**
     * Decides what follows a loaded result set. Example: remain 12 with 40 rows shows the "get
     * more" footer, remain 12 with 25 rows asks the server for more at once, and remain 0 hides
     * the spinner and, with no rows, shows dialog 2014.
     */
    private void finalUpdate(int remain) {
        if (debug)
            Logger.debug("ServerSearchHelper", (new StringBuilder("finalUpdate: remain = ")).append(remain).toString());
        if (remain > 0) {
            if (hasFullPage()) {
                hideLoading();
                listStatus.setFooterView(1);
            } else {
                requestServerSearch(false);
            }
        } else {
            hideLoading();
            if (adapter.getCount() <= 0) {
                if (debug)
                    Logger.debug("ServerSearchHelper", "finalUpdate: finishing with no result");
                DialogUtil.showDialogFragment(activity.getFragmentManager(), 2014, null, null, new NoOpClickListener(this));
            }
        }
    }

    private boolean hasFullPage() {
        // Forty or more loaded rows count as a full page; a null adapter never does.
        return adapter != null && adapter.getCount() >= 40;
    }

    final void performQuery() {
        // Observer-driven queries carry no cookie, so their result only swaps the cursor and never
        // reaches finalUpdate.
        startQuery(null);
    }

    void startQueryWithCount(int remain) {
        // The remaining count rides along as the cookie, so onQueryComplete follows the load with
        // finalUpdate.
        startQuery(new Integer(remain));
    }

    private void startQuery(Object cookie) {
        // The new query covers any deferred change, so the pending flag is cleared; cancelling
        // token 1 first drops a queued query so only the latest runs. Rows come newest first by
        // _internaldate.
        finalQueryPending = false;
        queryHandler.cancelOperation(1);
        queryHandler.startQuery(1, cookie, uri, projection, selection, null, "_internaldate DESC");
    }

    private void handleServerSearchComplete(long accountId, int status, int totalCount, int remain) {
        if (debug)
            Logger.debug("ServerSearchHelper", (new StringBuilder("handleOnServerSearchComplete: accountId = ")).append(accountId).append(", status = ").append(status).append(", totalCount = ").append(totalCount).append(", remain = ").append(remain).toString());
        searching = false;
        // Stored before branching so saveState and the following finalUpdate see the server's
        // latest count.
        this.remain = remain;
        if (status == 0) {
            // If a mailbox change was deferred during the search, a fresh query loads the rows and
            // carries remain; otherwise finalUpdate is reached through postResult over the current
            // rows.
            if (finalQueryPending) {
                if (debug)
                    Logger.debug("ServerSearchHelper", (new StringBuilder("performFinalQuery: ")).append(this.remain).toString());
                startQueryWithCount(this.remain);
            } else {
                if (debug)
                    Logger.debug("ServerSearchHelper", (new StringBuilder("startFinalUpdate: ")).append(this.remain).toString());
                // postResult travels through the query worker thread, so it is handled after any
                // query already queued there has delivered its cursor.
                queryHandler.postResult(1, new Integer(this.remain));
            }
        } else {
            if (debug)
                Logger.debug("ServerSearchHelper", (new StringBuilder("handleOnServerSearchComplete status error: ")).append(status).toString());
            // Errors still post the result, so finalUpdate runs with the reported remain.
            queryHandler.postResult(1, new Integer(this.remain));
            // Statuses 1536 and 1537 show an alert registered under the status through
            // showDialogUnique; any other error shows a toast and closes the screen when no rows
            // are loaded.
            if (status == 1536) {
                HtcAlertDialog.Builder builder = (new HtcAlertDialog.Builder(activity)).setTitle(activity.getText(R.string.htc_search_svr_unable_to_search)).setMessage(activity.getText(R.string.htc_search_svr_search_not_available)).setPositiveButton(R.string.ok_button, new FinishClickListener(this));
                MailDialogManager.showDialogUnique(dialogHelper, builder, Integer.valueOf(status));
            } else
            if (status == 1537) {
                HtcAlertDialog.Builder builder = (new HtcAlertDialog.Builder(activity)).setTitle(activity.getText(R.string.htc_search_svr_unable_to_search)).setMessage(activity.getText(R.string.htc_search_svr_language_not_supported)).setPositiveButton(R.string.ok_button, new ExitClickListener(this));
                MailDialogManager.showDialogUnique(dialogHelper, builder, Integer.valueOf(status));
            } else {
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.htc_search_svr_mail_failure), Toast.LENGTH_LONG).show();
                if (adapter.getCount() <= 0)
                    activity.finish();
            }
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo;
        try {
            // Menus whose info is not an AdapterContextMenuInfo are ignored.
            adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        } catch(ClassCastException e) {
            if (debug)
                Logger.error("ServerSearchHelper", "bad menuInfo", e);
            return;
        }
        if (adapterMenuInfo == null) {
            if (debug)
                Logger.debug("ServerSearchHelper", "AdapterContextMenuInfo null");
            return;
        }
        if (debug)
            Logger.debug("ServerSearchHelper", (new StringBuilder("onCreateContextMenu not thread>")).append(adapterMenuInfo.position).append(",").append(getListAdapter().getCount()).toString());
        // Positions at or past the adapter count belong to the footer rows, which get no menu.
        if (adapterMenuInfo.position >= getListAdapter().getCount()) {
            if (debug)
                Logger.info("ServerSearchHelper", "touch header item or footer item ?");
            return;
        }
        Cursor cursor = (Cursor)getListAdapter().getItem(adapterMenuInfo.position);
        if (cursor == null) {
            if (debug)
                Logger.debug("ServerSearchHelper", "onCreateContextMenu null>");
            return;
        }
        selectedId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mailOperations.onCursorLoaded(cursor);
        String subTypeStr = cursor.getString(cursor.getColumnIndexOrThrow("_subjtype"));
        String subject = cursor.getString(cursor.getColumnIndexOrThrow("_subject"));
        // A non-null _subjtype is prepended to the subject for the menu title; an empty result
        // falls back to the no-subject text.
        subject = subTypeStr == null ? subject : (new StringBuilder(String.valueOf(subTypeStr))).append(subject).toString();
        menu.setHeaderTitle(TextUtils.isEmpty(subject) ? activity.getText(R.string.no_subject).toString() : subject);
        // Item ids 1 to 4 are what onContextItemSelected switches on.
        menu.add(0, 1, 0, R.string.attachActionTextOpen);
        menu.add(0, 2, 0, R.string.read_screen_reply_mail_long);
        menu.add(0, 3, 0, R.string.read_screen_reply_all_long);
        menu.add(0, 4, 0, R.string.read_screen_menu_Forward_text_long);
    }

    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int menuId = item.getItemId();
        if (debug)
            Logger.debug("ServerSearchHelper", (new StringBuilder("getComposeMessageIntent> itemId: ")).append(menuId).toString());
        handled = true;
        switch (menuId) {
        case 1:
            openMessage(selectedId);
            break;

        case 2:
        case 3:
        case 4:
            // The menu id itself is passed on as the compose type.
            composeFromMessage(selectedId, menuId);
            break;

        default:
            handled = false;
            break;
        }
        return handled;
    }

    void openMessage(long id) {
        Account acct = getAccount();
        if (acct == null) {
            if (debug)
                Logger.debug("ServerSearchHelper", "account is null");
        } else {
            // Nothing happens without an account; otherwise the query uri and selection go along
            // with the id.
            mailOperations.onItemOpened(id, acct.getAccountId(), uri, selection);
        }
    }

    private void composeFromMessage(long mailId, int type) {
        Account acct = getAccount();
        if (acct == null) {
            if (debug)
                Logger.debug("ServerSearchHelper", "account is null");
        } else {
            mailOperations.onSearchStateChanged(mailId, acct.getAccountId(), type);
        }
    }

    private AbsListView.OnScrollListener scrollListener = new LoadMoreScrollListener(this);
    private HtcListView listView;

    /**
     * Created with no cursor and auto-requery off; rows arrive only through changeCursor from
     * onQueryComplete.
     */
    class SearchCursorAdapter extends CursorAdapter {

        public SearchCursorAdapter(Cursor c, Context context) {
            super(context, c, false);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // swapCursor leaves the old cursor open, so it is posted to BackgroundHandler as a
            // CursorCloseTask instead of being closed here as CursorAdapter.changeCursor would.
            Cursor oldCursor = swapCursor(cursor);
            if (oldCursor != null && !oldCursor.isClosed()) {
                BackgroundHandler.getInstance().post(new CursorCloseTask(this, oldCursor));
            }
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            MailSearchListItem item = (MailSearchListItem)view;
            // showSender is read at bind time, so invalidateViews in onResume picks up a changed
            // preference.
            item.setSwapped(showSender);
            item.setSearchQuery(searchKey, searchFilter.getSelectedFlags());
            item.bindCursor(cursor, 0, null, null);
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            MailSearchListItem item = new MailSearchListItem(activity, false);
            // Whether the sender is shown is fixed when the view is created, from the mailbox's
            // sync setting.
            item.setShowSender(mailbox.isSyncEnabled());
            return item;
        }
    }

    /**
     * Runs the local result queries off the main thread and routes postResult across the same
     * worker thread, so a finalUpdate trigger keeps its order relative to queued queries.
     */
    private class SearchQueryHandler extends AsyncQueryHandler {
        private Handler handler;

        @Override
        protected Handler createHandler(Looper looper) {
            // AsyncQueryHandler's constructor calls createHandler, so this is set before any
            // postResult; the field has no initializer, which would otherwise overwrite it after
            // the superclass constructor.
            handler = new SearchWorkerHandler(looper);
            return handler;
        }

        private class SearchWorkerHandler extends WorkerHandler {

            @Override
            public void handleMessage(Message message) {
                boolean handled = false;
                // arg1 normally holds AsyncQueryHandler's own event type; 100 marks a postResult
                // message, answered here without touching the database.
                switch (message.arg1) {
                case 100:
                    handled = true;
                    QueryArgs args = (QueryArgs)message.obj;
                    if (args == null) {
                        if (debug)
                            Logger.debug("ServerSearchHelper", "QueryWorkerHandler args is null");
                    } else
                    if (args.handler != null) {
                        // Bounce the cookie back to the query handler's own thread.
                        Message reply = args.handler.obtainMessage(message.what);
                        reply.arg1 = message.arg1;
                        reply.obj = args.cookie;
                        reply.sendToTarget();
                    } else
                    if (debug)
                        Logger.debug("ServerSearchHelper", "QueryWorkerHandler handler is null");
                    break;
                }
                // Anything else, such as a real query, goes to the stock worker logic.
                if (!handled)
                    super.handleMessage(message);
            }

            public SearchWorkerHandler(Looper looper) {
                super(looper);
            }
        }


        public SearchQueryHandler(ContentResolver contentresolver) {
            super(contentresolver);
        }

        // arg1 == 100 marks a message posted here rather than by AsyncQueryHandler itself.
        public void postResult(int token, Object cookie) {
            Message message = handler.obtainMessage(token);
            message.arg1 = 100;
            QueryArgs args = new QueryArgs();
            // The reply goes back to this handler, on the thread that created it.
            args.handler = this;
            args.cookie = cookie;
            message.obj = args;
            handler.sendMessage(message);
        }

        public void finishQuery(int token, Object cookie) {
            // A null cookie is only logged.
            if (cookie == null) {
                if (debug)
                    Logger.debug("ServerSearchHelper", "QueryHandler cookie is null");
            } else {
                int remain = ((Integer)cookie).intValue();
                finalUpdate(remain);
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (debug)
                Logger.debug("ServerSearchHelper", (new StringBuilder("onQueryComplete: token = ")).append(token).append(", cookie = ").append(cookie).toString());
            // A null cursor keeps the previous rows and skips finalUpdate.
            if (cursor == null) {
                Logger.warn("ServerSearchHelper", "onQueryComplete cursor null>");
                return;
            }
            if (adapter != null) {
                adapter.changeCursor(cursor);
                if (debug)
                    Logger.debug("ServerSearchHelper", (new StringBuilder("onQueryComplete count: ")).append(adapter.getCount()).toString());
                // Only queries started with a count cookie continue to finalUpdate.
                if (cookie != null) {
                    int remain = ((Integer)cookie).intValue();
                    finalUpdate(remain);
                }
            } else {
                Logger.info("ServerSearchHelper", "complete, adpater null>");
            }
        }

        @Override
        public void handleMessage(Message message) {
            // Once the activity is finishing or destroyed, both finalUpdate triggers and query
            // results are dropped.
            if (activity == null) {
                Logger.warn("ServerSearchHelper", "QueryHandler> target is null");
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                Logger.warn("ServerSearchHelper", "QueryHandler> target is finishing");
                return;
            }
            boolean handled = false;
            switch (message.arg1) {
            case 100:
                handled = true;
                finishQuery(message.what, message.obj);
                break;
            }
            // Ordinary query replies go to AsyncQueryHandler, which calls onQueryComplete.
            if (!handled)
                super.handleMessage(message);
        }

        public class QueryArgs {

            public Handler handler;
            public Object cookie;

            public QueryArgs() {
            }
        }

    }

    private class MailboxObserver extends ContentObserver {

        @Override
        public void onChange(boolean selfChange) {
            if (debug)
                Logger.debug("ServerSearchHelper", (new StringBuilder("onChange: ")).append(selfChange).toString());
            // A throttled or suspended change is not lost: it sets finalQueryPending, which the
            // next completed server search or resume acts on.
            if (!shouldPerformQuery()) {
                finalQueryPending = true;
            } else {
                if (debug)
                    Logger.debug("ServerSearchHelper", "onChange performQuery");
                performQuery();
            }
        }

        public boolean isSuspended() {
            return suspended;
        }

        public void setSuspended(boolean suspended) {
            this.suspended = suspended;
            // Resuming runs a deferred query at once, bypassing the throttle and leaving
            // lastQueryTime unchanged.
            if (!suspended && finalQueryPending)
                performQuery();
        }

        // Allows at most one re-query every three seconds while not suspended.
        private boolean shouldPerformQuery() {
            boolean should = false;
            if (!suspended) {
                long now = System.currentTimeMillis();
                // lastQueryTime moves only when a query is allowed. Example: changes at t, t+1000
                // ms and t+3500 ms query at t and t+3500; the one at t+1000 only sets the pending
                // flag.
                if (now - lastQueryTime > 3000L) {
                    lastQueryTime = now;
                    should = true;
                }
            }
            return should;
        }

        private boolean suspended;
        private long lastQueryTime;

        public MailboxObserver(Handler handler) {
            super(handler);
            suspended = false;
        }
    }

    private class ServerSearchHandler extends MailRequestHandler {

        @Override
        public void onServerSearchComplete(long accountId, int status, int totalCount, int remain) {
            if (debug)
                Logger.debug("ServerSearchHelper", (new StringBuilder("onServerSearchComplete: accountId = ")).append(accountId).append(", status = ").append(status).append(", totalCount = ").append(totalCount).append(", remain = ").append(remain).toString());
            ServerSearchHandler.SearchResult searchResult = new ServerSearchHandler.SearchResult();
            searchResult.accountId = accountId;
            searchResult.status = status;
            searchResult.totalCount = totalCount;
            searchResult.remain = remain;
            Message msg = obtainMessage(2057);
            msg.obj = searchResult;
            msg.sendToTarget();
        }

        @Override
        public void handleMessage(Message message) {
            if (activity == null) {
                Logger.warn("ServerSearchHelper", "RequestHandler> target is null");
                return;
            }
            // Once the activity is finishing or destroyed, every message is dropped, including
            // ones meant for super.
            if (activity.isFinishing() || activity.isDestroyed()) {
                Logger.warn("ServerSearchHelper", "RequestHandler> target is finishing");
                return;
            }
            boolean handled = false;
            ServerSearchHandler.SearchResult searchResult;
            switch (message.what) {
            case 2057:
                handled = true;
                searchResult = (ServerSearchHandler.SearchResult)message.obj;
                if (searchResult == null) {
                    if (debug)
                        Logger.debug("ServerSearchHelper", "RequestHandler> data is null");
                    // A 2057 message without data is dropped and does not reach super.
                    return;
                }
                handleServerSearchComplete(searchResult.accountId, searchResult.status, searchResult.totalCount, searchResult.remain);
                break;
            }
            if (!handled)
                super.handleMessage(message);
        }

        private class SearchResult {

            public long accountId;
            public int status;
            public int totalCount;
            public int remain;

            private SearchResult() {
            }
        }


        private ServerSearchHandler() {
        }
    }

    /**
     * Forwards each footer call to a FooterViewManager built over the list and the given rows; the
     * index passed in chooses which row is shown.
     */
    public static class ListStatusView implements FooterViewController {

        @Override
        public void setFooterView(int viewIndex) {
            delegate.setFooterView(viewIndex);
        }

        @Override
        public boolean removeFooterView() {
            return delegate.removeFooterView();
        }

        @Override
        public int getCurrentIndex() {
            return delegate.getCurrentIndex();
        }

        private Context context;
        private FooterViewController delegate;

        public ListStatusView(Context context, HtcListView listView, View views[]) {
            delegate = new FooterViewManager(listView, views, false);
            this.context = context;
        }
    }

}
