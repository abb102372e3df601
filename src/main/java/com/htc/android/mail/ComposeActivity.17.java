package com.htc.android.mail;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.FrameLayout;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SelActionModeCallback;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.PermissionUtils;
import com.htc.android.mail.util.SyncAdapterAccounts;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.ComposeStyleBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.android.mail.widget.simpleListItem.AttachSwitchSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Several fields are static and shared by every instance, so one compose screen can overwrite
 * another's cached values.
 */
public class ComposeActivity extends MailActivity {
    static String cachedFilePath = null;
    static String cachedUrl = null;
    static Rect mPendingBounds = null;
    private static boolean inlineEditing = true;
    public static final String[] CONTACT_PROJECTION = new String[] { "display_name",
            "data1", "_id", "data2", "contact_id", "photo_id"};
    private AttachTask attachTask;
    com.htc.lib1.cc.widget.cf mHtcWidget;
    DialogInterface.OnClickListener mDialogClickListener;
    HtcEditText mMeetingLocation;
    HtcEditText mSubjectText;
    Context mContext;
    ComposeScrollView mScrollView;
    MailOverLapLayout mOverlapLayout;
    ComposeWebView mBodyEditText;
    private ToastUtil mToast;
    ComposeEditorListener mBodyEditor;
    private boolean mHasPendingSave = false;
    int mAttachmentCount;
    private HtcRimButton mSend_icon;
    private HtcRimButton mActionButton;
    EmailAddressAdapter mAddressAdapter;
    ReceiverList mCurrentReceiver;
    int mComposeState;
    private int mComposeMode;
    private int mGPSIndex;
    private int mDummyHeight;
    private ProgressHelper mProgressHelper;
    private boolean mInitFlag;
    private boolean mAutoSwitch;
    HtcAutoCompleteTextView mBCCEditText;
    HtcImageButton mAttachmentMore;
    private Boolean mSave;
    boolean mCcVisible;
    boolean hasAppendedText;
    AccountAdapter mAccountAdapter;
    SenderAdapter mSenderAdapter;
    private ComposeQuotedArea mComposeQuotedArea;
    private AttachSwitchSimpleListItem mAttachSwitch;
    FrameLayout mBodyContainer;
    int mSelectionActionMode;
    private boolean mChangeTracking;
    boolean mInitailized;
    private int mPendingCursorPosition;
    public boolean mCancelled;
    SmartCommandHelper mAttachmentHolder;
    public DialogUtil.MailDialogFragment.OnDialogClickListener dialogListener;

    class ContactEntry {
        String displayName;
        String address;
        long contactId;
        long dataId;
        long rawContactId;

        private ContactEntry() {}
    }

    // Re-runs an action that was waiting for a permission grant
    static class AddAttachmentsRunnable extends PermissionUtils.ActionRunnable {
        private Intent mData;
        private Uri[] mUris;
        private boolean mForceOneAtATime;
        private int mDialogId;
        private int mAction = -1;
        private WeakReference<ComposeActivity> mActivityRef;

        public AddAttachmentsRunnable(ComposeActivity activity, int action) {
            mActivityRef = new WeakReference<ComposeActivity>(activity);
            mAction = action;
        }

        /**
         * Only action 11 reads these values; set them before run() or it receives nulls and
         * defaults.
         */
        public void setParams(Intent data, Uri[] uris, boolean forceOneAtATime,
                int dialogId) {
            mData = data;
            mUris = uris;
            mForceOneAtATime = forceOneAtATime;
            mDialogId = dialogId;
        }

        @Override
        public void run() {
            if (DebugFlags.debugLog) {
                 Logger.debug("ComposeActivity", "ActionAddMultipleAttachmentsRunnable starts");
            }
            if (mActivityRef == null) {
                 if (DebugFlags.debugLog) {
                     Logger.debug("ComposeActivity", "mWeakActivity is null");
                 }
                 return;
            }

            ComposeActivity activity = mActivityRef.get();
            // The activity is held weakly, so it may be gone or closing by the time permission is
            // granted; in that case the action is dropped.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                 if (DebugFlags.debugLog) {
                     Logger.debug("ComposeActivity", "target is null");
                 }
                 return;
            }

            // Action codes: 11 adds attachments with the stored parameters, 12 runs the attachment
            // action, 13 sends, 14 shows dialog 1029, 15 starts the attach task. -1 and unknown
            // codes do nothing.
            switch (mAction) {
                case -1: {
                    if (DebugFlags.debugLog) {
                        Logger.debug("ComposeActivity", "ActionPendingPermissionRunnable> action default");
                    }
                    break;
                }
                case 11: {
                    activity.doAddMultipleAttachments(mData, mUris, mForceOneAtATime, mDialogId);
                    break;
                }
                case 12: {
                    activity.handleAttachmentAction();
                    break;
                }
                case 13: {
                    activity.sendMail(true, true);
                    break;
                }
                case 14: {
                    DialogUtil.showDialogFragment(activity.getFragmentManager(), 1029, null, activity.dialogListener);
                    break;
                }
                case 15: {
                    // An AsyncTask can execute only once, so running this action twice on the same
                    // attachTask throws.
                    activity.attachTask.execute(new Void[0]);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Holds the activity strongly, unlike the weak references used by the tasks, so it must be
     * cleared from the scroll view when no longer needed.
     */
    public static class ScrollCallback implements ComposeUtil.ComposeCallback {
        private ComposeActivity activity;

        public ScrollCallback(ComposeActivity inActivity) {
            activity = inActivity;
        }

        @Override
        public void onComplete() {
            // The pending layout is flushed only after tracking and init are both done; the scroll
            // callback is then removed so it fires once.
            if (activity.mChangeTracking && activity.mInitailized) {
                activity.flushPendingLayout();
                activity.mScrollView.setScrollViewCallBack(null);
            }
        }

    }

    /**
     * Exposes compose views to helpers. The getter names do not match the fields they return, for
     * example getToView returns the subject field, so callers must go by the field returned.
     */
    public class ViewAccessor {

        public ComposeEditorListener getComposeEditor() {
            return mBodyEditor;
        }

        public View getToView() {
            return mSubjectText;
        }

        public View getAttachSwitchView() {
            return mAttachSwitch;
        }

        public View getSubjectView() {
            return mMeetingLocation;
        }

        public View getBodyView() {
            return mBodyEditText;
        }

        public View getQuotedFromView() {
            HtcEditText view = null;
            if (mComposeQuotedArea != null) {
                view = mComposeQuotedArea.getQuotedFrom();
            } else {
                if (DebugFlags.debugLog)
                    Logger.debug("ComposeActivity","getQuotedFromView: mComposeQuotedArea == null");
            }
            return view;
        }

        public View getQuotedSubjectView() {
            HtcEditText view = null;
            if (mComposeQuotedArea != null) {
                view = mComposeQuotedArea.getQuotedSubject();
            } else {
                if (DebugFlags.debugLog)
                    Logger.debug("ComposeActivity","getQuotedSubjectView: mComposeQuotedArea == null");
            }
            return view;
        }

        public View getQuotedDateView() {
            HtcEditText view = null;
            if (mComposeQuotedArea != null) {
                view = mComposeQuotedArea.getQuotedDate();
            } else {
                if (DebugFlags.debugLog)
                    Logger.debug("ComposeActivity","getQuotedFromView: mComposeQuotedArea == null");
            }
            return view;
        }

    }

    /**
     * Reads the contact row returned by the contact picker off the main thread and adds its
     * address as a recipient. A progress dialog is scheduled after 300 ms so fast lookups do not
     * flash it.
     */
    private class GoogleContactPickerTask extends AsyncTask<Void, Void, Void>{
        String mDisplayName, mAddress, mLabel;
        long mContactId = -1;
        Uri mDataUri;
        private WeakReference<Handler> mHandlerRef;
        private WeakReference<ComposeActivity> mActivityRef;

        public GoogleContactPickerTask(Uri data, final WeakReference<Handler> weakHandler, ComposeActivity activity) {
            mDataUri = data;
            mHandlerRef = weakHandler;
            mActivityRef = new WeakReference<ComposeActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            if (DebugFlags.debugLog) {
                Logger.debug("ComposeActivity", "GoogleContactPickerTask> onPreExecute");
            }
            ComposeHandler hanlder = (ComposeHandler) mHandlerRef.get();
            if (hanlder != null) {
                hanlder.showProgressDialogDelayed(300);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (DebugFlags.debugLog) {
                Logger.debug("ComposeActivity", "GoogleContactPickerTask> doInBackground");
            }
            if (mDataUri != null) {
                Cursor contactCursor = null;
                try {
                    ContentResolver cr = getApplicationContext().getContentResolver();
                    contactCursor = cr.query(mDataUri,
                            null,
                            null,
                            null,
                            null);
                    // Only the first row of the picked data URI is read; an empty cursor leaves
                    // mContactId at -1, and onPostExecute then adds no recipient.
                    if (contactCursor.moveToFirst()) {
                        mContactId = contactCursor.getLong(contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID));

                        mDisplayName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                        mAddress = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        mLabel = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        if (DebugFlags.verboseCharsetLog) {
                            Logger.debug("ComposeActivity", "GoogleContactPickerTask>" + mContactId + "," + mDisplayName + "," + mAddress + "," + mLabel);
                        }
                    }
                } finally {
                    // The cursor is closed even if a column lookup throws, so a failed read does
                    // not leak it.
                    if (contactCursor != null && !contactCursor.isClosed()) {
                        contactCursor.close();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (DebugFlags.debugLog) {
                 Logger.debug("ComposeActivity", "GoogleContactPickerTask> onPostExecute");
            }
            // Everything here depends on the handler; if it has been collected, the picked address
            // is dropped along with the dialog dismissal.
            final ComposeHandler hanlder = (ComposeHandler) mHandlerRef.get();
            if (hanlder != null) {
                 hanlder.dismissProgressDialog();
                 final ComposeActivity activity = mActivityRef.get();
                 // The progress dialog is dismissed before this check, so it closes even when the
                 // activity has gone away.
                 if (activity == null || activity.isFinishing() || activity.mCancelled) {
                      if (DebugFlags.debugLog) {
                           Logger.debug("ComposeActivity", "GoogleContactPickerTask> ComposeActivity is null or finishing");
                      }
                      return;
                 }
                 if (mContactId != -1) {
                      int composeMode;
                      // A pending cursor position, when set, is used as the compose mode once and
                      // then cleared to -1, so later picks fall back to getComposeMode().
                      if (activity.mPendingCursorPosition > -1) {
                          composeMode = activity.mPendingCursorPosition;
                          activity.mPendingCursorPosition = -1; // reset
                      } else {
                          composeMode = activity.getComposeMode();
                      }
                      activity.setReceiverAddresses(mAddress, false, false, composeMode, null);

                      activity.markChanged();
                 }
            }
        }

        @Override
        protected void onCancelled() {
            if (DebugFlags.debugLog) {
                 Logger.debug("ComposeActivity", "GoogleContactPickerTask> onCancelled");
            }
            ComposeHandler hanlder = (ComposeHandler) mHandlerRef.get();
            if (hanlder != null) {
                 hanlder.dismissProgressDialog();
            }
        }

    }

    /**
     * Resolves a recipient address to its contact ids on a background thread, writes them into the
     * receiver, then opens the recipient menu. Only the first matching email row is used.
     */
    class ContactLookupTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<ComposeActivity> mActivityRef;
        private WeakReference<ComposeRecipientArea> mAreaRef;
        private ReceiverList mReceiver;

        public ContactLookupTask(WeakReference<ComposeActivity> activityRef,
                WeakReference<ComposeRecipientArea> areaRef, ReceiverList receiver) {
            mActivityRef = activityRef;
            mAreaRef = areaRef;
            mReceiver = receiver;
        }

        @Override
        protected Void doInBackground(Void... param) {
            // The activity is checked before touching the content resolver; a finished or
            // cancelled compose skips both queries and leaves the receiver unchanged.
            final ComposeActivity activity = mActivityRef.get();
            if (activity == null || activity.isFinishing() || activity.mCancelled) {
                return null;
            }

            if (mReceiver == null) {
                return null;
            }

            Cursor contactCursor = null;
            Cursor rawContactCursor = null;
            boolean isNonUploadingAccount = true;
            int contactId = -1;
            int aggregationId = -1;
            int aggregationType = -1;

            try {
                contactCursor = activity.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    CONTACT_PROJECTION,
                    ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?",
                    new String[] {mReceiver.e}, null);

                if (contactCursor != null && contactCursor.moveToFirst()) {
                    String contactIdString = contactCursor.getString(
                            contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID));
                    String aggregationIdString = contactCursor.getString(
                            contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                    String aggregationTypeString = contactCursor.getString(
                            contactCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.TYPE));

                    // contactId and aggregationId are parsed before the type, so a bad type string
                    // still leaves both ids set, while a bad id string leaves the later values at
                    // -1.
                    try {
                        contactId = Integer.parseInt(contactIdString);
                        aggregationId = Integer.parseInt(aggregationIdString);

                        // The `!= ""` test compares references, not contents, so an empty type
                        // string still reaches parseInt; the NumberFormatException handler then
                        // resets aggregationType to -1. A null type skips the parse and leaves
                        // aggregationType at -1.
                        if (aggregationTypeString != "" && aggregationTypeString != null)
                            aggregationType = Integer.parseInt(aggregationTypeString);
                    } catch (NumberFormatException exp) {
                        aggregationType = -1;
                        Logger.debug("ComposeActivity", "NumberFormatException occurs in getContactId()");
                    }
                }

                ArrayList<String> nonUploadingAccountList = SyncAdapterAccounts.getNonUploadingAccountTypes();

                // When no email row matched, aggregationId is still -1, so this query asks for
                // contact id "-1" and the loop finds no rows.
                String[] selectionArgs = new String[] {Integer.toString(aggregationId)};
                String[] projection = new String[] {ContactsContract.RawContacts.ACCOUNT_TYPE};

                rawContactCursor = activity.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, ContactsContract.RawContacts.CONTACT_ID + " = ?", selectionArgs, null);

                if (rawContactCursor != null) {
                    while (rawContactCursor.moveToNext()) {
                        String accountType = rawContactCursor.getString(0);

                        // The flag starts true and turns false as soon as any raw contact of the
                        // aggregate belongs to a listed account type; the loop stops at the first
                        // match.
                        if (nonUploadingAccountList.contains(accountType)){
                            isNonUploadingAccount = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                if (DebugFlags.debugLog) Logger.warn("ComposeActivity","showRecipientDialogTask.doInBackground() Exception: " + e.getMessage());
                isNonUploadingAccount = true;
            } finally {
                if (contactCursor != null) contactCursor.close();
                if (rawContactCursor != null) rawContactCursor.close();
            }

            // Both ids must be non-negative for the lookup to count; otherwise the receiver is
            // reset to -1 ids and flagged true, the same state used when no matching contact row
            // exists.
            if (aggregationId >= 0 && contactId >= 0) {
                mReceiver.b = aggregationId;
                mReceiver.c = contactId;
                mReceiver.d = aggregationType;
                mReceiver.j = isNonUploadingAccount;
            } else {
                mReceiver.b = -1;
                mReceiver.c = -1;
                mReceiver.d = -1;
                mReceiver.j = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The menu is only shown while the activity is alive and not cancelled, because the
            // lookup ran off the main thread and the screen may have closed meanwhile.
            final ComposeActivity activity = mActivityRef.get();
            if (activity != null && !activity.isFinishing() && !activity.mCancelled) {
                ComposeActivity.this.showRecipientMenu(mActivityRef, mAreaRef, mReceiver);
            }
        }
    }

    private class StyleBarListener implements ComposeStyleBar.StyleBarListener {
        @Override
        public void onFontSizeClick(int sizeId) {
            if (DebugFlags.debugLog) {
                Logger.debug("ComposeActivity", "onFontSizeClick> " + sizeId);
            }
            // Size ids outside 0 to 3 leave selActionId at -1, which is still passed to the
            // editor.
            int selActionId = -1;
            switch (sizeId) {
                case 0:
                    selActionId = SelActionModeCallback.ActionItem.FONT_SIZE_LARGEST.getId();
                    break;
                case 1:
                    selActionId = SelActionModeCallback.ActionItem.FONT_SIZE_LARGE.getId();
                    break;
                case 2:
                    selActionId = SelActionModeCallback.ActionItem.FONT_SIZE_MEDIUM.getId();
                    break;
                case 3:
                    selActionId = SelActionModeCallback.ActionItem.FONT_SIZE_SMALL.getId();
                    break;
                default:
                    break;
            }
            // When a draft can be saved the id goes to the editor listener, which handles every
            // formatting action through setFontSize; otherwise it is applied directly to the body
            // only if there is content.
            if (canSaveDraft()) {
                mBodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                mBodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onFontColorClick(int colorId) {
            if (DebugFlags.debugLog) {
                Logger.debug("ComposeActivity", "onFontColorClick> " + colorId);
            }
            int selActionId = -1;
            switch (colorId) {
                case 0:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_RED.getId();
                    break;
                case 1:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_GREEN.getId();
                    break;
                case 2:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_BLUE.getId();
                    break;
                case 3:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_YELLOW.getId();
                    break;
                case 4:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_BLACK.getId();
                    break;
                case 5:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_GRAY.getId();
                    break;
                case 6:
                    selActionId = SelActionModeCallback.ActionItem.FONT_COLOR_WHITE.getId();
                    break;
                default:
                    break;
            }
            if (canSaveDraft()) {
                mBodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                mBodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onBoldClick() {
            final int selActionId = SelActionModeCallback.ActionItem.FONT_FORMAT_BOLD.getId();
            if (canSaveDraft()) {
                mBodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                mBodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onUnderlineClick() {
            final int selActionId = SelActionModeCallback.ActionItem.FONT_FORMAT_UNDERLINE.getId();
            if (canSaveDraft()) {
                mBodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                mBodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onItalicClick() {
            final int selActionId = SelActionModeCallback.ActionItem.FONT_FORMAT_ITALIC.getId();
            if (canSaveDraft()) {
                mBodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                mBodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onAlignLeftClick() {
            final int selActionId = SelActionModeCallback.ActionItem.FONT_ALIGNMENT_LEFT.getId();
            if (canSaveDraft()) {
                mBodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                mBodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onAlignJustifyClick() {
            final int selActionId = SelActionModeCallback.ActionItem.FONT_ALIGNMENT_JUSTIFY.getId();
            if (canSaveDraft()) {
                mBodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                mBodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onAlignRightClick() {
            final int selActionId = SelActionModeCallback.ActionItem.FONT_ALIGNMENT_RIGHT.getId();
            if (canSaveDraft()) {
                mBodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                mBodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onHighlightColorClick(int colorId) {
            if (DebugFlags.debugLog) {
                Logger.debug("ComposeActivity", "onHighlightColorClick> " + colorId);
            }
            int selActionId = -1;
            switch (colorId) {
                case 0:
                    selActionId = SelActionModeCallback.ActionItem.HIGHLIGHT_RED.getId();
                    break;
                case 1:
                    selActionId = SelActionModeCallback.ActionItem.HIGHLIGHT_GREEN.getId();
                    break;
                case 2:
                    selActionId = SelActionModeCallback.ActionItem.HIGHLIGHT_BLUE.getId();
                    break;
                case 3:
                    selActionId = SelActionModeCallback.ActionItem.HIGHLIGHT_YELLOW.getId();
                    break;
                case 4:
                    selActionId = SelActionModeCallback.ActionItem.HIGHLIGHT_NONE.getId();
                    break;
                default:
                    break;
            }
            if (canSaveDraft()) {
                mBodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                mBodyEditText.applyFormatting(selActionId);
            }
        }

        @Override
        public void onImageResizeClick() {
            // Image resize is refused in multi-window mode with a toast, and no formatting is
            // applied.
            if (((Activity) mContext).isInMultiWindowMode()) {
                mToast.showToast(getText(R.string.split_screen_not_work_msg), 0);
            } else {
                final int selActionId = SelActionModeCallback.ActionItem.IMAGE_RESIZE.getId();
                if (canSaveDraft()) {
                    mBodyEditor.setFontSize(selActionId);
                } else if (hasContent()) {
                    mBodyEditText.applyFormatting(selActionId);
                }
            }
        }

        @Override
        public void onImageDrawClick() {
            final int selActionId = SelActionModeCallback.ActionItem.IMAGE_DRAW.getId();
            if (canSaveDraft()) {
                mBodyEditor.setFontSize(selActionId);
            } else if (hasContent()) {
                mBodyEditText.applyFormatting(selActionId);
            }
        }
    }

    /**
     * Turning the inset action mode off on entering and deleting temp files on leaving keeps both
     * from outliving one visit to the screen.
     */
    private class ActivityCallbackHandler extends ActivityCallback.EmptyCallback {
        @Override
        public void onEnter() {
            setInsetActionMode(false);
        }

        @Override
        public void onLeave() {
            cleanupTempFiles();
        }
    }

    private class ResizeListener implements ComposeResizeView.OnResizeListener {
        @Override
        public void onResize(boolean changed) {
            // Only a real size change marks the draft changed and adjusts the smart command; the
            // rest runs on every resize callback.
            if (changed) {
                markChanged();
                hasAppendedText = true;
                mAttachmentHolder.adjustSmartCommand();
            }
            mHasPendingSave = false;
            initAccountAndActionBar();
            updateStyleBarVisibility();
            invalidateOptionsMenu();
            if (mOverlapLayout != null)
                mOverlapLayout.refreshLayout();
            // Inline editing scrolls the editor to the body text height; otherwise the body view
            // takes focus and its container's minimum height is reset to 0.
            if (inlineEditing) {
                mBodyEditor.setComposeMode(true);
                mBodyEditor.isDirty();
                mBodyEditor.setScrollY(ComposeUtil.getBodyTextHeight(mContext));
            } else {
                mBodyEditText.setFocusableInTouchMode(true);
                mBodyEditText.requestFocus();
                mBodyContainer.setMinimumHeight(0);
            }

            // The static caches are cleared after each resize so a later resize does not reuse
            // stale path, URL or bounds values.
            cachedFilePath = null;
            cachedUrl = null;
            mPendingBounds = null;
        }
    }
}
