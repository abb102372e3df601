package com.htc.android.mail;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeRecipientUtil;
import com.htc.android.mail.compose.ComposeSaveAlertWindowService;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.provider.MailProviderUtil;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.GzipUtil;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.ComposeStyleBar;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcFooterButton;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ComposeRecipientArea;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {
    static String mCachedFilePath = null;
    private static boolean mInlineEditing = true;
    public static final String[] CONTACT_PROJECTION = {"display_name", "data1", "_id", "data2", "contact_id", "photo_id"};
    private AttachmentResolveTask mAttachTask;
    WeakReference<Handler> mHandlerRef;
    private DialogUtil.DialogHelper mHelper;
    DialogInterface.OnClickListener mRecipientMenuListener;
    Context mContext;
    ComposeScrollView mScrollView;
    MailOverLapLayout mOverlapLayout;
    BodyEditText mBodyEditText;
    private int mMode;
    Account mAccount;
    private FrameLayout mContentView;
    private View mDummyView;
    boolean mIsCompactFooter;
    ComposeEditorListener mBodyEditor;
    private ComposeResizeView mResizeView;
    private boolean mIsSaveEnabled = false;
    private boolean mComposeEnabled = true;
    int mComposeState;
    private HtcRimButton mRimButton;
    EmailAddressAdapter mAccountHolder;
    MailActionBarExt mActionbar;
    private boolean mInsetActionMode;
    private MailFooterBar mFooterBar;
    ReceiverList mReceiverList;
    private int mMarginTop;
    private int mMarginBottom;
    private int mMarginLeft;
    private int mMarginRight;
    private int mPaddingTop;
    private int mPaddingBottom;
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mIconSize;
    private int mIconGap;
    private ComposeMessage mComposeMessage;
    boolean mIsDraftLoaded;
    private boolean mIsBodyLoaded;
    private boolean mIsSending;
    private int mSendState;
    private boolean mIsSent;
    long mAccountId;
    HtcAutoCompleteTextView mCc;
    HtcAutoCompleteTextView mBcc;
    HtcImageButton mAddCcButton;
    HtcImageButton mAddBccButton;
    private Boolean mPendingScroll;
    boolean isCcVisible;
    private boolean mHasNotification;
    PriorityAdapter mPriorityAdapter;
    SecurityOptionAdapter mSecurityOptionAdapter;
    FromAccountAdapter mFromAccountAdapter;
    private View mBccRow;
    FrameLayout mBodyContainer;
    private ComposeStyleBar mStyleBar;
    int mScrollOffset;
    public boolean mIsDestroyed;
    boolean mRecipientsValidated;
    boolean mIsValidatingRecipients;
    private Handler mHandler;
    private ActivityCallback mActivityCallback;
    private int mAttachmentSizeLimit;
    private int mAccountTypeCount;
    RecipientBlock mToBlock;
    RecipientBlock mCcBlock;
    RecipientBlock mBccBlock;
    View mComposeView;
    private View.OnClickListener actionBarResizeClick;
    private AdapterView.OnItemClickListener mItemClickListener;
    private View.OnClickListener mToEditClick;
    private View.OnClickListener sendClick;
    public DialogUtil.DialogHelper.Callback mDialogListener;
    private View.OnClickListener imageClick;
    private View.OnClickListener ccEditClick;
    private View.OnClickListener bccEditClick;
    private View.OnClickListener attachButtonListener;
    private View.OnClickListener moreClick;
    private ComposeRecipientArea.a_2 mComposeRecipientCallback;

    public static class ScrollCallback implements ComposeUtil.ComposeCallback {

        private ComposeActivity mActivity;

        public ScrollCallback(ComposeActivity activity) {
            mActivity = activity;
        }

        @Override
        public void onComplete() {
            // The pending layout is flushed only after change tracking has started and the
            // activity is initialized. The scroll callback is then detached so this fires once.
            if (mActivity.mChangeTracking && mActivity.isInitialized) {
                mActivity.flushPendingLayout();
                mActivity.mScrollView.setScrollViewCallBack(null);
            }
        }
    }

    private class ActivityCallbackHandler extends ActivityCallback.EmptyCallback {

        /**
         * Entering the activity stops the save alert service. Leaving it removes temp files.
         */
        @Override
        public void onEnter() {
            toggleSaveService(false);
        }

        @Override
        public void onLeave() {
            ComposeActivity.this.cleanupTempFiles();
        }
    }

    class ComposeTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // The last typed text is stored as the autocomplete constraint before the compose is
            // marked changed.
            if (mAccountHolder != null) {
                mAccountHolder.setLastConstraint(s.toString());
            }
            markChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    class RecipientInfo {
        String name;
        String address;
        long id;
        long contactId;
        long photoId;

        private RecipientInfo() {}
    }

    class AttachmentRequest {
        public Uri[] uris = null;
        public Intent intent = null;
        public boolean handled = false;

        private AttachmentRequest() {}
    }

    /**
     * compose footer bar, send/attach/more, it's for china project
     */
    private void initChinaFooterBar() {
        if (mFooterBar != null) {
            if (DebugFlags.verboseCharsetLog) {
                Logger.d("ComposeActivity", "initChinaFooterBar>");
            }
            mFooterBar.disableDivider();
            mFooterBar.setButtonCount(3);

            HtcFooterButton button1 = mFooterBar.getButton(0);
            HtcFooterButton button2 = mFooterBar.getButton(1);
            HtcFooterButton button3 = mFooterBar.getButton(2);
            button1.setText(R.string.compose_send_mail_text);
            button1.setImageResource(R.drawable.icon_btn_send_mail_light);
            button1.setOnClickListener(sendClick);
            button2.setText(R.string.compose_attach);
            button2.setImageResource(R.drawable.icon_btn_attachment_light);
            button2.setOnClickListener(attachButtonListener);
            button3.setText(R.string.more);
            button3.setImageResource(R.drawable.icon_btn_menu_light);
            button3.setOnClickListener(moreClick);
            addLayoutChangeListener(button3);
            mFooterBar.updateBackgroundStyle(mContext);
        }
    }

    /**
     * set compose footerbar for china or global
     */
    private void setupFooterBar() {
        if (DebugFlags.verboseCharsetLog) {
            Logger.d("ComposeActivity", "setupFooterBar>" + mIsCompactFooter);
        }
        if (mFooterBar == null) {
            mFooterBar = (MailFooterBar) findViewById(R.id.composeFooterBar);
        }
        if (DeviceUtils.isChinaRegion()) {
            // The buttons are created only once. Later calls change which buttons are visible.
            if (mFooterBar.getButtonCount() <= 0) {
                initChinaFooterBar();
            }
            if (mFooterBar != null) {
                HtcFooterButton button1 = mFooterBar.getButton(0);
                HtcFooterButton button2 = mFooterBar.getButton(1);
                HtcFooterButton button3 = mFooterBar.getButton(2);
                // In compact mode Send is hidden and More is shown. In full mode Send and Attach
                // are shown and More is hidden.
                if (mIsCompactFooter) {
                    button1.setVisibility(View.GONE);
                    button2.setVisibility(View.VISIBLE);
                    button3.setVisibility(View.VISIBLE);
                } else {
                    button1.setVisibility(View.VISIBLE);
                    button2.setVisibility(View.VISIBLE);
                    button3.setVisibility(View.GONE);
                }
                mFooterBar.updateBackgroundStyle(mContext);
            }
        } else {
            // Outside China the compact layout hides the whole footer, and the full layout creates
            // its buttons the first time.
            if (mIsCompactFooter) {
                if (mFooterBar != null && mFooterBar.getVisibility() == View.VISIBLE) {
                    mFooterBar.setVisibility(View.GONE);
                }
            } else {
                if (mFooterBar.getButtonCount() <= 0) {
                    initFooterBar();
                }
                if (mFooterBar != null && mFooterBar.getVisibility() == View.GONE) {
                    mFooterBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // Only the modes 0, 1 and 2 are accepted
    private void setComposeMode(int mode) {
        // Any other mode value is ignored, and the previous mode is kept.
        if (mode == 0 || mode == 1 || mode == 2) {
            this.mMode = mode;
        }
    }

    private int getComposeMode() {
        return mMode;
    }

    final void revalidateRecipients() {
        // These flags stay in the "validating" state until the validation calls report back. Any
        // earlier result is discarded.
        mIsValidatingRecipients = true;
        mRecipientsValidated = false;
        // One weak reference is shared by all three validations, so none of them keeps the
        // activity alive.
        WeakReference reference = new WeakReference<>(this);
        if (mToBlock != null) {
            ComposeRecipientUtil.validateRecipients(reference, mToBlock, mToBlock.getComposeRecipientArea().getReceivers(), mAccountHolder, false);
        }
        if (mCcBlock != null) {
            ComposeRecipientUtil.validateRecipients(reference, mCcBlock, mCcBlock.getComposeRecipientArea().getReceivers(), mAccountHolder, false);
        }
        if (mBccBlock != null) {
            ComposeRecipientUtil.validateRecipients(reference, mBccBlock, mBccBlock.getComposeRecipientArea().getReceivers(), mAccountHolder, false);
        }
    }

    /**
     * Field 0 is To, 1 is Cc and 2 is Bcc. Returns null for any other field, or when that block
     * has not been created yet.
     */
    private ArrayList<ReceiverList> getReceivers(int field) {
        ArrayList<ReceiverList> list = null;
        switch (field) {
            case 0:
                if (mToBlock != null) {
                    list = mToBlock.getComposeRecipientArea().getReceivers();
                }
                break;
            case 1:
                if (mCcBlock != null) {
                    list = mCcBlock.getComposeRecipientArea().getReceivers();
                }
                break;
            case 2:
                if (mBccBlock != null) {
                    list = mBccBlock.getComposeRecipientArea().getReceivers();
                }
                break;
            default:
                break;
        }
        return list;
    }

    private boolean setAccountId(long accountId) {
        long id = getIntent().getLongExtra("accountID", -1L);
        if (DebugFlags.debugLog) {
            Logger.d("ComposeActivity", "setAccountId>" + id + ", " + accountId);
        }
        // The notification is cleared for the account held before this call, because mAccountId is
        // only replaced further down.
        if (mHasNotification) {
            if (DebugFlags.debugLog) {
                Logger.d("ComposeActivity", "setAccountId> clear notification");
            }
            NotificationHelper.clearNotification(mContext, mAccountId);
        }
        // An explicit accountId wins unless it is -1 or Long.MAX_VALUE - 1; either of those falls
        // back to the "accountID" intent extra.
        if (accountId != -1L && accountId != 9223372036854775806L) {
            id = accountId;
        }
        // Neither -1 nor Long.MAX_VALUE names a real account, so both resolve to the provider's
        // default account.
        if (id == -1L || id == Long.MAX_VALUE) {
            id = MailProviderUtil.getDefaultAccountId(mContext);
        }
        boolean changed;
        // Returns false when the id is unchanged, so repeating a call with the same account posts
        // no second AccountChangedRunnable.
        if (id == mAccountId) {
            if (DebugFlags.debugLog) {
                Logger.d("ComposeActivity", "setAccountId> accountId is the same as mAccountId");
            }
            changed = false;
        } else {
            Account account = AccountPool.AccountLookup.getAccountById(mContext, id);
            // An account with status 1, or one that cannot be found, is rejected and the current
            // account stays in place.
            if (account != null && account.getAccountStatus() != 1) {
                if (account.isExchange()) {
                    mAccountTypeCount = AccountPool.AccountLookup.getAccountCount(this, 4);
                }
                mAccountId = id;
                mAccount = account;
                // The change is posted to the handler instead of handled here, so listeners run
                // after mAccountId and mAccount both hold the new values.
                mHandler.post(new AccountChangedRunnable(this));
                changed = true;
            } else {
                if (DebugFlags.debugLog) {
                    Logger.d("ComposeActivity", "setAccountId> account is null or invalid.");
                }
                changed = false;
            }
        }
        return changed;
    }

    // Large bodies are stored compressed when compression succeeds
    private void putBodyText(ContentValues values, String text) {
        // The threshold is 409600 characters (400 * 1024). Text at or above it goes to
        // "_compressed_text", and text below it goes to "_text".
        if (text != null && text.length() >= 409600) {
            byte[] compressed = GzipUtil.compress(text);
            // When compression returns null the plain text is stored, so a large body is never
            // lost. A null text is stored under "_text".
            if (compressed != null) {
                values.put("_compressed_text", compressed);
            } else {
                values.put("_text", text);
            }
        } else {
            values.put("_text", text);
        }
    }

    private int getAttachmentSizeLimit(Context ctx) {
        int attachmentSizeLimit;
        if (null == ctx) {
            // Without a context the limit is 20 * 1024 * 1024 = 20971520 bytes, and nothing is
            // cached.
            attachmentSizeLimit = 20 * 1024 * 1024;
        } else {
            // Zero means not yet loaded. The device limit is read once and cached on the first
            // call that has a context.
            if (mAttachmentSizeLimit == 0) {
                mAttachmentSizeLimit = DeviceUtils.getMaxAttachmentSize(ctx);
            }
            if (DebugFlags.debugLog) {
                Logger.d("ComposeActivity", "mAttachmentSizeLimit:" + mAttachmentSizeLimit);
            }
            attachmentSizeLimit = mAttachmentSizeLimit;
        }
        return attachmentSizeLimit;
    }

    /**
     * set compose recipient cc and bcc layout and listeners
     * 
     * @return return true if it will do ccbcc block inflate
     */
    private boolean initCcBccBlock(){
    	// The Cc/Bcc stub can be inflated only once, so a non-null row means both blocks already
    	// exist and nothing is done.
    	if (mBccRow != null){
    		return false;
    	}else{
        if (DebugFlags.debugLog) {
            Logger.d("ComposeActivity", "initComposeRecipientCcBccBlock>");
        }
        mBccRow = ((ViewStub) findViewById(R.id.compose_recipient_cc_bcc_block)).inflate();
        mCcBlock = (RecipientBlock) mBccRow.findViewById(R.id.recipient_block_cc);
        mCcBlock.a(this, null, true, true);
        mCcBlock.setBackgroundResource(ListItemUtil.getSectionDividerTop());
        ComposeRecipientArea crCc = mCcBlock.getComposeRecipientArea();
        // The tag records which field this area is; moveRecipient reads it back to find the source
        // field.
        crCc.setTag(Integer.valueOf(1));
        crCc.setShowAllPreviewLinesNum(1);
        mCc = setupRecipientInput(mCcBlock);
        mAddCcButton = mCcBlock.getPickerButton();
        mAddCcButton.setOnClickListener(imageClick);
        mAddCcButton.setContentDescription(mContext.getString(R.string.compose_add_to_contact));
        crCc.a(mContext.getString(R.string.edit), true, ccEditClick);
        crCc.setComposeRecipientCallBack(mComposeRecipientCallback);
        mBccBlock = (RecipientBlock) mBccRow.findViewById(R.id.recipient_block_bcc);
        mBccBlock.a(this, null, true, true);
        mBccBlock.setBackgroundResource(ListItemUtil.getSectionDividerTop());
        ComposeRecipientArea crBcc = mBccBlock.getComposeRecipientArea();
        crBcc.setTag(Integer.valueOf(2));
        crBcc.setShowAllPreviewLinesNum(1);
        mBcc = setupRecipientInput(mBccBlock);
        mAddBccButton = mBccBlock.getPickerButton();
        mAddBccButton.setOnClickListener(imageClick);
        mAddBccButton.setContentDescription(mContext.getString(R.string.compose_add_to_contact));
        crBcc.a(mContext.getString(R.string.edit), true, bccEditClick);
        crBcc.setComposeRecipientCallBack(mComposeRecipientCallback);
        return true;
       }
    }

    public void doImageEditing(String cachedImageContentUri, String cachedFilePath, Rect rect, int imageEditImageExtraDataCallbackId) {
        if (DebugFlags.debugLog) Logger.d("ComposeActivity", "doImageEditing>" + cachedFilePath + ", " + rect + ", " + imageEditImageExtraDataCallbackId);
        if (DebugFlags.sensitiveLog) Logger.d("ComposeActivity", "doImageEditing> sensitive: " + cachedImageContentUri);
        
        mCachedFilePath = cachedFilePath;
        mAttachTask = new AttachmentResolveTask(mHandlerRef, cachedImageContentUri, cachedFilePath, rect, imageEditImageExtraDataCallbackId);
        AddAttachmentsRunnable cb = new AddAttachmentsRunnable(this, 15);
        
        // When permission is still missing the task is not run here. The callback is passed to the
        // permission request for later use.
        if (!requestPermission(new WeakReference<Activity>(this), 
        		"android.permission.READ_EXTERNAL_STORAGE", 
        		3, 
        		cb))
        {
        	if(DebugFlags.debugLog) Logger.d("ComposeActivity", "Return, doesn't have permision:" + "android.permission.READ_EXTERNAL_STORAGE");
           	return;
        }

        mAttachTask.execute(new Void[0]);
    }
   
	private void insertImageUri(final String uri) {
		// This flag records whether the image is edited inline, using the same condition
		// resizeImage uses to choose the overlay path.
		mInlineEditing = canSaveDraft() || !hasContent() && hasUnsavedChanges();
        addAttachment(Uri.parse(uri), 31);
    }
    
    private void pickImage() {
		mInlineEditing = canSaveDraft() || !hasContent() && hasUnsavedChanges();
        applyDraftState(false, "image/*", 32);
    }

    private void viewImage(final String path) {
        final Uri uri = Uri.fromFile(new File(path));
        if (DebugFlags.sensitiveLog) Logger.d("ComposeActivity", "viewImageEvent>" + path + ", " + uri);
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/");
        intent.putExtra("viewSingleImage", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        launchIntent(intent, 33);
    }
    
    private void resizeImage(final String contentPath, final String path, final Rect srcRect) {
        if(contentPath == null || srcRect == null) return;
        if(DebugFlags.debugLog) Logger.d("ComposeActivity", "resizeImageEvent>" + path + ", " + srcRect);
        if(DebugFlags.sensitiveLog) Logger.d("ComposeActivity", "resizeImageEvent> path: " + contentPath);
        
        if (mResizeView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.resizeViewStub);
            mResizeView = (ComposeResizeView) viewStub.inflate();
            mResizeView.setOnResizeListener(new ResizeListener());
        }
        
        // One path shows the image overlay in the body editor. The other binds the resize view
        // over the plain text body and grows the container by one body text height so the overlay
        // has space.
        if (canSaveDraft() || !hasContent() && hasUnsavedChanges()) {
            mBodyEditor.setSpellCheck(false);
            mBodyEditor.showImageOverlay(mResizeView, contentPath, path, srcRect);
            mInlineEditing = true;
        } 
        else {
            // Taking focus away from the text body keeps typing from reaching it while the resize
            // view is shown.
            mBodyEditText.setFocusable(false);
        	mBodyContainer.setMinimumHeight(mBodyContainer.getBottom()+ComposeUtil.getBodyTextHeight(mContext));
            mResizeView.bindResizeView(srcRect, mBodyEditText, mScrollView, mBodyContainer, path, contentPath);
            mInlineEditing = false;
        }
        mResizeView.setVisibility(View.VISIBLE);
        mIsSaveEnabled = true;

        if (mActionbar != null) {
            // The action bar is rebuilt into resize mode. The back listener returns from the
            // resize view.
            mActionbar.actionBarView.removeAllViews();
            mActionbar.initAnimations();
            mActionbar.setPrimaryText(R.string.action_bar_resize_image);
            mActionbar.setSecondaryText(R.string.action_bar_resize_image_hint);
            mActionbar.setBackUpListener(actionBarResizeClick);
            invalidateOptionsMenu();
        }
    }
    
    private void updateResizeView(boolean isSave){
        // Dismissal happens only while the resize view is on screen; when it was never inflated
        // this call does nothing.
        if (mResizeView != null && mResizeView.isShown()) {
            mResizeView.dismiss(isSave);
        }
    }

    public void setInsetActionMode(boolean insetMode) {
        this.mInsetActionMode = insetMode;
        if (mOverlapLayout != null) {
            mOverlapLayout.setInsetActionMode(insetMode);
            mOverlapLayout.refreshLayout();
        }
        showStyleBar();
    }
    
	final boolean canSaveDraft() {
		return isEmptyComposition() && mBodyEditor.isReadOnly();
	}
    
    final boolean hasContent()
    {
        return mBodyEditText != null && mBodyEditText.getVisibility() == View.VISIBLE && mBodyEditText.hasFocus();
    }

    private int getActionBarHeight() {
        // Returns 0 while the action bar or its view does not exist.
        return mActionbar != null && mActionbar.actionBarView != null?mActionbar.actionBarView.getHeight():0;
    }

    final void flushPendingLayout() {
        // mPendingScroll is a Boolean object, so it must be set before this call or unboxing will
        // throw.
        if (mPendingScroll && mBodyEditor != null) {
            mBodyEditor.setScrollY(ComposeUtil.getBodyTextHeight(mContext));
            // The flag is cleared so that the deferred scroll runs only once.
            mPendingScroll = false;
        }
    }

    private void toggleSaveService(boolean save) {
        Intent intent = new Intent(this, ComposeSaveAlertWindowService.class);
        // The callback is passed to the service, which can then call back into this activity.
        intent.putExtra("compose_activity_callback", mActivityCallback);
        if (save) {
            mContext.startService(intent);
        } else {
            mContext.stopService(intent);
        }
    }

    private void showRecipientMenu(final WeakReference<ComposeActivity> ref, final WeakReference<ComposeRecipientArea> recipientArea, final ReceiverList receiver) {
        ComposeActivity activity = ref.get();
        // The dialog is not shown once the activity is finishing or destroyed, because a fragment
        // transaction then could fail.
        if (activity == null || activity.isFinishing() || activity.mIsDestroyed) {
            if (DebugFlags.debugLog) Logger.d("ComposeActivity", "showRecipientMenu return finish>");
            return;
        }

        if (receiver != null) {
            mRecipientMenuListener = new RecipientActionListener(this, receiver, recipientArea, ref, activity);
            CharSequence[] items = ComposeRecipientUtil.getRecipientMenuOptions(ref, recipientArea, receiver);
            Bundle arguments = new Bundle();
            arguments.putParcelable("recipientMenuReceiver", receiver);
            arguments.putCharSequenceArray("recipientMenuOptions", items);
            // The receiver and its menu items travel in the arguments bundle so the dialog
            // fragment can rebuild them on its own.
            mHelper = DialogUtil.showDialogFragment(getFragmentManager(), 1059, arguments, mDialogListener);
        }
    }

    private void moveRecipient(final WeakReference<ComposeActivity> ref, final WeakReference<ComposeRecipientArea> recipientArea, final int option, final ReceiverList receiver) {
        if (receiver != null){
            ComposeRecipientArea mRecipientArea = recipientArea.get();
            if (mRecipientArea != null) {
                // tags: 0 = To, 1 = Cc, 2 = Bcc; options: 0 and 1 pick one of the other two fields
                int mDirection = (Integer) mRecipientArea.getTag();
                // Unknown tags or options are only logged. The recipient stays where it is.
                if(mDirection!=0&&mDirection!=1&&mDirection!=2){
                    if (DebugFlags.debugLog){
                        Logger.d("ComposeActivity", "mRecipientArea not existed");
                    }
                } else if (option!=0 && option!=1){
                    if (DebugFlags.debugLog) {
                        Logger.d("ComposeActivity", "moveRecipent option not existed");
                    }
                } else {
                    int mOpDirection = -1;
                    // moving out of To may need the Cc/Bcc rows to be shown first
                    boolean needOpencc = mDirection==0;
                    // Map of (source, option) to target: To goes to Cc with 0 and Bcc with 1; Cc
                    // goes to To with 0 and Bcc with 1; Bcc goes to To with 0 and Cc with 1.
                    switch (mDirection) {
                        case 0:
                            if (option==1) {
                                mOpDirection=2;
                            } else if (option==0) {
                                mOpDirection=1;
                            }
                            break;
                        case 1:
                            if (option==0){
                                mOpDirection=0;
                            } 
                            if (option==1){
                                mOpDirection=2;
                            }
                            break;
                        case 2:
                            if (option==0){
                                mOpDirection=0;
                            } 
                            if (option==1){
                                mOpDirection=1;
                            }
                            break;
                        default:
                            break;
                    }

                    if (mOpDirection>=0) {
                        ComposeActivity activity = ref.get();
                        if (activity == null || activity.isFinishing() || activity.mIsDestroyed) {
                            if (DebugFlags.debugLog) Logger.d("ComposeActivity", "moveRecipientEvent return finish>");
                            return;
                        }
                        // The Cc/Bcc rows have to exist before the move, because mCcBlock and
                        // mBccBlock are dereferenced below.
                        if(needOpencc && !isCcVisible){
                            toggleCcVisibility();
                        }
                        // The recipient is removed from its old field before it is added to the
                        // new one, so it never sits in two fields at once.
                        ComposeRecipientUtil.removeRecipient(recipientArea, receiver, false);
                        switch (mOpDirection) {
                            case 0:
                                ComposeRecipientUtil.addSingleRecipient(new WeakReference<ComposeRecipientArea>(mToBlock.getComposeRecipientArea()), receiver, false);
                                break;
                            case 1:
                                ComposeRecipientUtil.addSingleRecipient(new WeakReference<ComposeRecipientArea>(mCcBlock.getComposeRecipientArea()), receiver, false);
                                break;
                            case 2:
                                ComposeRecipientUtil.addSingleRecipient(new WeakReference<ComposeRecipientArea>(mBccBlock.getComposeRecipientArea()), receiver, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    private void initStyleBar(){
        if (mStyleBar == null) {
            mStyleBar = (ComposeStyleBar)((ViewStub) findViewById(R.id.compose_activity_style_bar_in_top)).inflate();
            mStyleBar.setExpanded(true, new StyleBarListener());
        }
    }

    private void initDummyView(){
        if (mDummyView == null) {
            mDummyView = ((ViewStub) findViewById(R.id.compose_activity_dummy_view)).inflate();
            // The height is fixed to the tab bar height when the view is first inflated.
            mDummyView.getLayoutParams().height = ListItemUtil.getFixedTabBarHeight(mContext);
        }
    }

    public FrameLayout getFullScreenWebView(){
        if (mContentView == null) {
            mContentView = (FrameLayout) ((ViewStub) findViewById(R.id.fullScreenWebView)).inflate();
        }
        return mContentView;
    }

    private void showStyleBar(){
        if (mInsetActionMode) {
            initStyleBar();
            if (mStyleBar != null) {
                mStyleBar.setVisibility(true);
            }
            initDummyView();
            if (mDummyView != null) {
                // The dummy view, with the height of a fixed tab bar, is shown only with a compact
                // footer.
                if (mIsCompactFooter) {
                    mDummyView.setVisibility(View.VISIBLE);
                } else {
                    mDummyView.setVisibility(View.GONE);
                }
            }
        } else {
            if (mStyleBar != null) {
                mStyleBar.setVisibility(false);
            }
            if (mDummyView != null) {
                mDummyView.setVisibility(View.GONE);
            }
        }
    }

    public void setCurrentTab(int mode) {
        if (DebugFlags.debugLog) {
            Logger.d("ComposeActivity", "setStyleBarMenuMode> mode: " + mode);
        }
        if (isFinishing() || mIsDestroyed) {
            if (DebugFlags.debugLog) Logger.d("ComposeActivity", "setStyleBarMenuMode> ComposeActivity is finishing.");
            return;
        }

        // Mode 2 is forced whenever neither canSaveDraft nor hasContent holds, whatever mode was
        // asked for.
        if (!canSaveDraft() && !hasContent()) {
            mode = 2;
        }

        if (mStyleBar != null) {
            mStyleBar.setStyleBarMenuMode(mode);
        }
    }
    
    public void setComposeEnabled(boolean enable) {
        mComposeEnabled = enable;
    }
    
    public boolean hasUnsavedChanges() {
        return mComposeEnabled;
    }
    
    @SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
		throw (T) throwable;
	}
}
