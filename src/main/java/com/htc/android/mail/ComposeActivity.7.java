package com.htc.android.mail;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.util.MailUtils2;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;
import com.htc.lib1.popup.widget.BasePopupWindow;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {
    private static boolean inlineEditing = true;

    public static final String[] CONTACT_PROJECTION =
	        new String[] { ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
	                ContactsContract.CommonDataKinds.Email.DATA,
	                ContactsContract.CommonDataKinds.Email._ID,
	                ContactsContract.CommonDataKinds.Email.TYPE,
	                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
	                ContactsContract.CommonDataKinds.Email.PHOTO_ID };

    private GoogleContactPickerTask draftTask;
    DraftLoadTask draftLoadTask;
    ComposeHandler attachmentAdapter;
    WeakReference<Handler> handlerRef;
    private ComposeEventHandler contactLoader;
    private ComposeHandler2 composeHandler;
    BasePopupWindow popupWindow;
    private DialogUtil.AppDialogFragment attachmentHelper;
    Time mStartTime;
    Time mTime;
    Context appContext;
    private String accountName;
    private String composeTag;
    ComposeScrollView scrollView;
    MailOverLapLayout overlapLayout;
    ComposeWebView bodyEditText;
    Resources resources;
    private ToastUtil mToastUtil;
    boolean isCompactFooter;
    private LoadDataTask contactCursorTask;
    private InsertRecipientTask loadDraftTask;
    private ReplyLoadTask loadReplyTask;
    private boolean mEmptyAccount;
    ComposeEditorListener bodyEditor;
    private ComposeResizeView resizeView;
    private InsertImageTask bodyLoadTask = null;
    private Uri attachmentUri = null;
    ActivityResultData mSendState = new ActivityResultData();
    int mode;
    private boolean isDraftDirty;
    private boolean isSaved;
    private boolean isAttachmentShown;
    private HtcRimButton firstRimButton;
    private HtcRimButton secondRimButton;
    private HtcImageButton imageButton;
    EmailAddressAdapter accountHolder;
    MailActionBarExt actionBar;
    private ReplaceImageTask loadAccountTask;
    private final boolean isNewDraft;
    String action;
    boolean attachmentsFull;
    ReceiverList receiverList;
    private int appShareIndex;
    private int documentIndex;
    private int gpsIndex;
    private boolean hasMeeting;
    private boolean ignoreFocus;
    private int calendarCommand;
    private boolean isMeetingEventRemoved;
    private String bodyMimeType;
    private String bodyText;
    long draftId;
    private boolean isQuoteShown;
    boolean backPressed;
    private long accountIdHint;
    long accountId;
    private boolean isReadOnly;
    boolean isAutoFocus;
    HtcAutoCompleteTextView toField;
    HtcAutoCompleteTextView ccField;
    Boolean hasAttachments;
    Boolean isDirtyFlag;
    private Boolean isSaveEnabled;
    boolean isCcVisible;
    boolean canForward;
    private boolean hasNotification;
    TextListAdapter textListAdapter;
    private boolean isFocusChanged;
    private ComposeQuotedArea quotedArea;
    private View ccRow;
    SlideAnimationLayout slideLayout;
    FrameLayout bodyContainer;
    int composeState;
    private int mQuotedState;
    private boolean changeTracking;
    String attachPath;
    private int mPendingCursorPosition;
    MailServiceBase accountCallback;
    public boolean cancelled;
    SmartCommandHelper attachmentHolder;
    boolean isDraftSaved;
    boolean isAttachmentChanged;
    boolean isDialogShown;
    private ContentObserver contentObserver;
    private AttachmentLoadTask attachmentLoadTask;
    private RecipientLoadTask recipientLoadTask;
    RecipientBlock toBlock;
    RecipientBlock ccBlock;
    RecipientBlock bccBlock;
    View anchorView2;
    private BroadcastReceiver mediaReceiver;
    public DialogUtil.AppDialogFragment.DialogHook dialogListener;

    class ComposeTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        	// Keeps the address adapter's last filter text in step with the field, then flags the
        	// draft as changed on every edit.
        	if (accountHolder != null) {
        		accountHolder.setLastConstraint(s.toString());
        	}

            markChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before,
                int after) {
            // Unused
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Unused
        }
    }

    public static class ComposeHandler2 extends Handler {
        // weak reference to calling activity
        private final WeakReference<ComposeActivity> activityRef;

        public ComposeHandler2(ComposeActivity activity) {
            activityRef = new WeakReference<ComposeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "handleMessage>" + msg.what);
            // The handler holds the activity only weakly, so queued messages do not keep a
            // finished activity alive; messages that arrive after it is collected are dropped.
            final ComposeActivity holder = activityRef.get();
            if (holder == null) {
                if (DebugFlags.debugLog)
                    Logger.d("ComposeActivity", "handleMessage> composeActivity was destroied.");
                return;
            }
            switch (msg.what) {
                // Both codes first apply the received HTML; 6602 then goes on to send, so the body
                // is always taken in before the mail is sent.
                case 6601: {
                    holder.onHtmlReceived(msg, holder.hasAppendedText);
                    break;
                }
                case 6602: {
                    holder.onHtmlReceived(msg, holder.hasAppendedText);
                    holder.doSendMail2();
                    break;
                }
                default:
                    break;
            }

        }

        /**
         * Pairs with case 6601: load the HTML only.
         */
        public Message createLoadMessage() {
            return obtainMessage(6601);
        }

        /**
         * Pairs with case 6602: load the HTML, then send.
         */
        public Message createRefreshMessage() {
            return obtainMessage(6602);
        }
    }

    private enum SizeCheckResult {
        OK,
        LARGER_THAN_CUSTOM_SIZE,
        LARGER_THAN_SMTP_LIMIT
    }

    class AttachmentInfo {
        long contactId;
        String displayName;
        long dataId;
        long size;
        String displayName2;

        private AttachmentInfo() {
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        if (DebugFlags.debugLog)
            Logger.i("ComposeActivity", "onDestroy>");
        // Set first so that work still running can see the activity is going away before the
        // resources below are released.
        cancelled = true;
        // The receiver is unregistered only if onCreate registered it, and the flag is cleared so
        // it is never unregistered twice.
        if (isAttachmentShown) {
            unregisterReceiver(mediaReceiver);
            isAttachmentShown = false;
        }
        if (accountHolder != null)
            accountHolder.changeCursor(null);
        if (bodyEditor != null)
            bodyEditor.release();
        if (bodyEditText != null)
            bodyEditText.release();
        // the quoted webview is only cleared when the handler has not finished loading
        if (attachmentAdapter != null && !attachmentAdapter.isLoading() && bodyEditText != null) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "onDestory clear webview");
            clearWebView();
        }
        // Stops the folder sync that onCreate started with the same handler reference.
        if (accountCallback != null)
            accountCallback.stopSyncFolders(null, handlerRef);
        if (accountHolder != null)
            accountHolder.release();
        // Every background task is cancelled with interruption so none of them can call back into
        // the destroyed activity.
        if (loadAccountTask != null)
            loadAccountTask.cancel(true);
        if (attachmentLoadTask != null)
            attachmentLoadTask.cancel(true);
        if (recipientLoadTask != null)
            recipientLoadTask.cancel(true);
        if (contactCursorTask != null)
            contactCursorTask.cancel(true);
        if (bodyLoadTask != null)
            bodyLoadTask.cancel(true);
        if (draftTask != null)
            draftTask.cancel(true);
        if (draftLoadTask != null)
            draftLoadTask.cancel(true);
        if (loadDraftTask != null)
            loadDraftTask.cancel(true);
        if (loadReplyTask != null)
            loadReplyTask.cancel(true);
        // Unregisters the contacts observer that onCreate registered, and drops it so this runs
        // only once.
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    private void registerMediaReceiver() {
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "register MediaMountedReceiver>");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);
    }

	    /**
	     * Returns null for a null address, when nothing matches, or when the query fails.
	     * Otherwise it takes only the first matching row.
	     */
	    public AttachmentInfo lookupContact(String emailaddress) {
	        if (emailaddress == null) {
	            return null;
	        }
	        Cursor cursor = null;
	        AttachmentInfo attachInfo = null;

	        try {
	            // The address is used as the LIKE pattern, so any '%' or '_' in it acts as a
	            // wildcard.
	            cursor = getContentResolver().query(
	                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
	                    CONTACT_PROJECTION,
	                    ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?",
	                    new String[] { emailaddress }, null);
	            if (cursor == null) {
	                if (DebugFlags.debugLog)
	                    Logger.d("ComposeActivity", "getContactId cursor null>" + emailaddress);
	                return null;
	            } else if (cursor.getCount() >= 1) {
	                cursor.moveToFirst();
	                final long dataID = cursor.getLong(cursor
	                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID));
	                final long contactId = cursor
	                        .getLong(cursor
	                                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
	                final String displayName = cursor
	                        .getString(cursor
	                                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
	                final long photoId = cursor
	                        .getLong(cursor
	                                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.PHOTO_ID));
	                attachInfo = new AttachmentInfo();
	                attachInfo.dataId = dataID;
	                attachInfo.contactId = contactId;
	                attachInfo.displayName2 = displayName;
	                attachInfo.displayName = emailaddress;
	                // The size field receives the contact's photo id.
	                attachInfo.size = photoId;
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            // The cursor is always closed, including when the query or a column lookup throws.
	            if (cursor != null && !cursor.isClosed()) {
	                cursor.close();
	            }
	        }
	        return attachInfo;
	    }


    /**
     * Saves only in compose state 1002. Within that state it saves unless this is a plain
     * "compose" that is still empty and has no cc row.
     */
    private boolean shouldSaveOnPause() {
        return ((composeState == 1002) && ( !"compose"
                .equals(action) || !isComposeEmpty() || ccRow != null));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The resize view, soft keyboard, toolbar and full-screen editor are reset before any
        // early return, so they are never left open when paused.
        updateResizeView(false);
        // Cleared here and set again in onResume, so it is true only while the activity is in the
        // foreground.
        isDraftSaved = false;
        isDialogShown = false;
        ImeUtil.setSoftInputVisible(appContext, anchorView2, false);
        if (bodyEditor != null)
            bodyEditor.setShowToolbar(false);
        if (bodyEditText != null)
            bodyEditText.setFullScreenMode(appContext, false);
        // With no account, onCreate returned early and most fields are null, so nothing further
        // may run.
        if (mEmptyAccount) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "onPause mEmptyAccount true return>");
            return;
        }
        if (DebugFlags.verboseCharsetLog)
            Logger.d("ComposeActivity", "onPause>" + isQuoteShown + "," + composeState + ","
                    + isFocusChanged + "," + backPressed);
        // No draft is saved while the quoted text is shown or after back was pressed.
        if (isQuoteShown) {
            return;
        }
        if (backPressed) {
            return;
        }
        if (shouldSaveOnPause()) {
            // Where ComposeUtil supports it, the draft is saved directly; otherwise the save goes
            // through the alert service, and only when no call is active.
            if (ComposeUtil.isSupported()) {
                runSaveDraft(true);
            } else {
                saveIfCallIdle();
            }
        }
    }

    private void saveIfCallIdle() {
        // Set when this activity launched another one, such as a picker, so leaving for it does
        // not trigger a save alert.
        if (isFocusChanged) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        final boolean isIdle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        if (isIdle) {
            setSaveAlertService(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "onConfigurationChanged");
        // Same guard as onPause: the views were never built.
        if (mEmptyAccount) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "onConfigurationChanged mEmptyAccount true return>");
            return;
        }
        if (DeviceUtils.isLargeScreen(resources)) {
            isCompactFooter = false;
            // In multi-window mode the action bar always stays visible; in full screen it is shown
            // only when the draft is not dirty.
            if (((Activity) appContext).isInMultiWindowMode())
                actionBar.setActionBarVisible(true, overlapLayout);
            else
            	actionBar.setActionBarVisible(!isDirtyFlag, overlapLayout);
        } else {
            isCompactFooter = true;
            actionBar.setActionBarVisible(isCompactFooter, overlapLayout);
        }
        setupFooterBar();
        if (overlapLayout != null)
            overlapLayout.refreshLayout();

        // Attachment items are bound again so they lay out for the new configuration; views
        // without a tag are skipped.
        if (slideLayout != null && slideLayout.getIndirectChildViewCount() > 0) {
            int count = slideLayout.getIndirectChildViewCount();
            for (int i = 0; i < count; i++) {
                View v = slideLayout.getIndirectChildView(i);
                if (v == null) {
                    if (DebugFlags.debugLog)
                        Logger.d("ComposeActivity", "checkAttachList: the view " + i + " is null!");
                    continue;
                } else {
                    Attachment attachment = (Attachment) v.getTag();
                    if (attachment != null) {
                        AttachmentSimpleListItem item = (AttachmentSimpleListItem) attachment.indicatorView;
                        item.bindAttachment(attachment, handlerRef, true);
                    }
                }
            }
        }
        // The popup is anchored to views that change position when the configuration changes, so
        // it is dismissed rather than left in the wrong place.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        invalidateOptionsMenu();
        updateStyleBarVisibility();
        updateResizeView(false);
    }

    @Override
    public void startActivity(Intent i) {
        // Marks that focus is moving to another activity; onPause then skips the save alert, and
        // onResume clears the flag.
        isFocusChanged = true;
        super.startActivity(i);
    }

    @Override
    public void startActivityForResult(Intent i, int r) {
        isFocusChanged = true;
        super.startActivityForResult(i, r);
    }

    private void startIntentForResult(Intent intent, int requestCode) {
        startActivityForResultWithErrorHandler(intent, null, requestCode, requestCode);
    }

    /**
     * If no activity handles the intent, an error dialog (2016) is shown. The flag is reset
     * because no other activity will take focus.
     */
    private void startActivityForResultWithErrorHandler(Intent intent, Intent backupIntent,
            int requestCode, int backupCode) {
        isFocusChanged = true;
        try {
            DeviceUtils.startActivitySafely(this, intent, backupIntent, requestCode, backupCode);
        } catch (ActivityNotFoundException e) {
            Logger.w("ComposeActivity", "startActivityForResultWithErrorHandler() ActivityNotFoundException: "
                    + e.getMessage());
            e.printStackTrace();
            DialogUtil.showDialogFragment(getFragmentManager(), 2016, null,
                    dialogListener);
            isFocusChanged = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "onResume>");
        ComposeUtil.logWithTimestamp("onResume");
        // Returning to the foreground clears the outside-activity flag set by the start methods.
        isFocusChanged = false;
        isDraftSaved = true;
        if (mEmptyAccount) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "mEmptyAccount true return>");
            return;
        }

        if (DeviceUtils.isLargeScreen(resources)) {
            isCompactFooter = false;
        } else {
            isCompactFooter = true;
        }
        MailUtils2.scheduleForceResume(this);
        // Without change tracking, data loads only once: a restored draft id turns this into
        // "editdraft", and loading is skipped when the server reports status 1 for it.
        if (changeTracking == false) {
            boolean startLoad = contactCursorTask == null;
            if (startLoad) {
                if (attachPath != null) {
                    getIntent().putExtra("cmd", "editdraft");
                    action = "editdraft";
                    startLoad = accountCallback.getServerStatus(attachPath) != 1;
                }
                if (startLoad) {
                    contactCursorTask = new LoadDataTask(ComposeActivity.this);
                    contactCursorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else {
            // With change tracking, a known account id whose account no longer exists closes the
            // screen. An id of -1 is allowed through.
            Account account = AccountPool.AccountLookup.getAccountById(this, accountId);
            if (accountId != -1 && account == null) {
                Logger.e("ComposeActivity", "checkAccount null>" + accountId);
                exitComposeActivity();
                return;
            }
            applyPendingResult();
            if (overlapLayout != null)
                overlapLayout.refreshLayout();
        }

        if (hasMeeting && mStartTime != null && mTime != null) {
            Time start = new Time();
            Time end = new Time();
            start.setToNow();
            end.setToNow();
            // When the device time zone changed, the meeting keeps its wall-clock time in the new
            // zone, with seconds dropped. For example, 09:30 stays 09:30 local rather than
            // shifting by the zone offset.
            if (!start.timezone.equals(mStartTime.timezone)) {
                Logger.d("ComposeActivity", "update time zone");
                start.set(0, mStartTime.minute, mStartTime.hour, mStartTime.monthDay,
                        mStartTime.month, mStartTime.year);
                end.set(0, mTime.minute, mTime.hour, mTime.monthDay, mTime.month, mTime.year);
                mStartTime = start;
                mTime = end;
                // normalize recomputes the derived fields after the raw fields were set.
                mStartTime.normalize(false);
                mTime.normalize(false);
            }

            if (hasMeeting) {
                updateStartEndTimes();
                updateSecondTimes();
            }
        }
        if (isAttachmentChanged) {
            attachRecipientBlocks();
            if (attachmentHelper != null && attachmentHelper.getDialog() != null
                    && attachmentHelper.getDialog().isShowing()) {
                attachmentHelper.dismiss();

                ComposeRecipientArea recipientArea = null;
                // The compose mode picks the recipient area: 0 is to, 1 is cc, 2 is bcc. Any other
                // value leaves it null.
                switch (getComposeMode()) {
                    case 0: {
                        recipientArea = toBlock.getComposeRecipientArea();
                        break;
                    }
                    case 1: {
                        recipientArea = ccBlock.getComposeRecipientArea();
                        break;
                    }
                    case 2: {
                        recipientArea = bccBlock.getComposeRecipientArea();
                        break;
                    }
                }
                final ContactLookupTask aTask = new ContactLookupTask(
                        new WeakReference<ComposeActivity>(this),
                        new WeakReference<ComposeRecipientArea>(recipientArea), receiverList);
                aTask.execute();
            }
        }
        // Cancels any pending save alert, since the user is back on the screen.
        setSaveAlertService(false);
        hasAttachments = DeviceUtils.getBooleanFlag(appContext);
    }

    private void setQuotedVisibility(boolean show) {
        // Showing the quoted text loads it lazily. It is not shown while auto focus is active, or
        // when loading fails because the activity is finishing.
        if (show) {
            if (isAutoFocus) {
                return;
            }
            if (quotedArea == null && !loadReplyText(bodyMimeType)) {
                return;
            }
            if (quotedArea != null) {
                quotedArea.setComposeQuotedAreaVisibility(true);
            }
            if (bodyContainer != null)
                bodyContainer.setVisibility(View.VISIBLE);
            isReadOnly = false;
        } else {
            if (quotedArea != null) {
                quotedArea.setComposeQuotedAreaVisibility(false);
            }
            // The body container is hidden only when the cursor is at position 0.
            if (bodyEditor != null && bodyEditor.getSelectionStart() == 0
                    && bodyContainer != null)
                bodyContainer.setVisibility(View.GONE);
            isReadOnly = true;
        }
    }

    private boolean loadReplyText(String text) {
        if (!isFinishing()) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "loadReplyText>" + text + "," + bodyEditText);
            ensureWebViewContainer();
            initQuotedArea(bodyText);
            // State 1008 means the quoted webview has yet to be set up. The state becomes 1007
            // either way, so the setup runs at most once per such request.
            boolean isShown = mQuotedState == 1008;
            mQuotedState = 1007;
            if (isShown) {
                if (DebugFlags.debugLog)
                    Logger.d("ComposeActivity", "loadReplyText> init quoted webview");
                initQuotedWebview();
            }
            return true;
        }
        return false;
    }

    private void setBodyFocus(String action) {
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "setBodyFocus>" + action + ", " + hasMeeting);
        // the meeting and calendar command checks only apply to "compose"
        if (!hasMeeting && calendarCommand != 1 && "compose".equals(action)
                || "composeMeeting".equals(action)
                || "forward".equals(action) || "forwardMeeting".equals(action)
                || "proposeNewTime".equals(action)) {
            toField.requestFocus();
            ImeUtil.setSoftInputVisible(appContext, toField, true);
        } else {
            // Scrolls the body down by three times the body text height. For example, a height of
            // 40 gives a scroll of 120.
            int keyboardHeight = ComposeUtil.getBodyTextHeight(appContext);
            keyboardHeight *= 3;
            bodyEditor.setScrollY(keyboardHeight);
            // Saving is enabled only on the body-focus path.
            isSaveEnabled = true;
        }
    }

    @Override
    protected String[] getRequiredPermissions() {
        // Contacts permission is always required; calendar permission is added only for a meeting
        // view.
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_CONTACTS);
        Intent intent = getIntent();
        final boolean hasMeetingView = intent.getBooleanExtra("meetingView", false);
        if (hasMeetingView) {
            permissions.add(Manifest.permission.READ_CALENDAR);
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    @Override
    protected String[] getDesiredPermissions() {
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_CONTACTS);
        Intent intent = getIntent();
        final boolean hasMeetingView = intent.getBooleanExtra("meetingView", false);
        if (hasMeetingView) {
            permissions.add(Manifest.permission.READ_CALENDAR);
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "onCreate>");
        ComposeUtil.logWithTimestamp("onCreate");
        // Saved draft id, recipient cursor position and cc/bcc visibility are restored before any
        // early return, so onResume can see the draft id.
        if (savedInstanceState != null) {
            attachPath = savedInstanceState.getString("DRAFTMESSAGEIDINHEADER");
            mPendingCursorPosition = savedInstanceState
                    .getInt("EDITRECIPIENTAREA");
            isCcVisible = savedInstanceState.getBoolean("SHOWCCBCCSTATUS");
        }
        mToastUtil = ToastUtil.getInstance(this);
        if (mToastUtil == null) {
            if (DebugFlags.debugLog)
                Logger.d("ComposeActivity", "mToastUtil is null");
            return;
        }
        accountIdHint = SharedPreferencesUtil.getAccountCount(this);
        // With no accounts, the provider list is started for result 90 and the rest of setup is
        // skipped; mEmptyAccount makes the other lifecycle methods return early.
        if (accountIdHint <= 0) {
            mEmptyAccount = true;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, ProviderListScreen.class);
            intent.putExtra("CallingActivity", 90);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivityForResult(intent, 90);
            return;
        }
        mEmptyAccount = false;

        attachmentAdapter = new ComposeHandler(this, this);
        // The handler is shared by weak reference with the request controller, so the controller
        // does not keep this activity alive.
        handlerRef = new WeakReference<Handler>(attachmentAdapter);
        accountCallback = RequestController.getInstance(this);
        accountCallback.syncFolders((Account) null, handlerRef);
        contactLoader = new ComposeEventHandler(this);
        composeHandler = new ComposeHandler2(this);
        resources = getResources();
        appContext = this;
        if (DeviceUtils.isLargeScreen(resources)) {
            isCompactFooter = false;
        } else {
            isCompactFooter = true;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction("com.android.settings.USER_DICTIONARY_INSERT");
        registerReceiver(mediaReceiver, filter);
        // Records the registration so onDestroy unregisters the receiver exactly once.
        isAttachmentShown = true;
        setContentView(R.layout.main_compose_activity);
        releaseResources();
        Intent intent = getIntent();
        canForward = intent.getBooleanExtra("fromViewer", false);
        hasMeeting = intent.getBooleanExtra("meetingView", false);
        action = intent.getStringExtra("cmd");
        isSaved = intent.getBooleanExtra("FromSearchSvrMailView", false);
        ignoreFocus = intent.getBooleanExtra("isNewEvent", false);
        calendarCommand = intent.getIntExtra("calendarCommand", -1);
        attachmentHolder.setReferenceId(intent.getLongExtra("id", 0));
        accountName = intent.getStringExtra("replyAddr");
        composeTag = intent.getStringExtra("replyName");
        hasNotification = intent.getBooleanExtra("COMPOSE_FROM_NOTIFICATION", false);
        // Opening from a notification marks the draft as dirty from the start.
        if (hasNotification) {
            isDraftDirty = true;
        }
        if ("editdraft".equals(action)) {
            draftId = intent.getLongExtra("draftId", -1);
            // The id is read from the data URI only when the extra is missing and a URI is
            // present; in every other case the action is rewritten to "compose".
            if (draftId == -1 && intent.getData() != null) {
                draftId = ContentUris.parseId(intent.getData());
            } else {
                action = "compose";
            }
        }
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "cmd: " + action + "," + hasNotification);
        if (DebugFlags.debugLog)
            Logger.d("ComposeActivity", "meeting view: " + hasMeeting + ", " + calendarCommand);
        DeviceUtils.ensureDeviceReady(appContext);
        initViews();
        if ("proposeNewTime".equals(action)) {
            // Proposing a new time starts with the soft keyboard hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        contentObserver = new ContactsObserver(this, attachmentAdapter);
        // Observes the whole contacts provider, descendants included, so edits to contacts refresh
        // the recipients through the handler.
        getContentResolver().registerContentObserver(Uri.parse("content://com.android.contacts/"),
                true, contentObserver);
        final ImeUtil.KeyboardVisibilityObserver keyboardObserver = new ImeUtil.KeyboardVisibilityObserver();
        keyboardObserver.attach(this, scrollView);
        keyboardObserver
                .setListener(new KeyboardVisibilityListener(this));
    }

}
