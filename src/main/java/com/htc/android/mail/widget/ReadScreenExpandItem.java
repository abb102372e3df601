/*
 * Shows one expanded message of a mail thread as a vertical stack of native views: a header, a
 * recipient bar, and bars inflated on first use from ViewStubs for meeting, calendar, tags,
 * attachments, display images, the show-all action bar and a get-remaining button. initialize must
 * run once before bind2, which reads a MessageData to decide what is visible and how tall the
 * content area is. getHtmlContent2 and writeDivHeight then walk the visible views in the same
 * top-to-bottom order, turning each measured height into an HTML block or a JSON entry divided by
 * the web view scale. The load and show methods swap the short or full body into the data's caches
 * and run a page script to refresh, and click listeners and ActionPendingPermissionRunnable call
 * back into these methods.
 */
package com.htc.android.mail.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.Attachment.OpenDownloadedAttachmentTask;
import com.htc.android.mail.DateFormatter;
import com.htc.android.mail.DebugDef;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailRequestHandler;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.Request;
import com.htc.android.mail.meeting.MeetingUtil.MeetingData;
import com.htc.android.mail.read.ContentBuilder;
import com.htc.android.mail.read.MailThreadAdapter;
import com.htc.android.mail.read.MailThreadAdapter.OffsetList;
import com.htc.android.mail.read.MailThreadListView;
import com.htc.android.mail.read.MailThreadListView.DivHeightWriter;
import com.htc.android.mail.read.MailThreadWebView;
import com.htc.android.mail.util.AppBackgrounds;
import com.htc.android.mail.util.ICaller;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.PermissionUtils.ActionRunnable;
import com.htc.android.mail.util.ReadScreenUtil;
import com.htc.android.mail.util.ReadScreenUtil.MessageData;
import com.htc.android.mail.util.ReadScreenUtil.ReadScreenListener;
import com.htc.android.mail.util.TimeUtil;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

/**
 * Implements DivHeightWriter so the owning list can ask this item for per-view height entries
 * through writeDivHeight, in the same order that getHtmlContent2 emits its blocks.
 */
public class ReadScreenExpandItem extends LinearLayout implements DivHeightWriter {

    private static final String TAG = "ReadScreenExpandItem";

    /**
     * The list view, its web view and that web view's settings are all taken from the list in
     * initialize. Because the settings object comes from the list's web view, changes here, such
     * as blocking network loads, apply to whatever that web view shows.
     */
    private MailThreadListView mThreadListView;
    private MailThreadWebView mWebView;
    private WebSettings mWebSettings;

    /**
     * Resolved from the account reference in initialize and resolved again in bind2 whenever the
     * bound message's account id differs. It can be null when the lookup finds nothing, and the
     * null check guards the cache-clearing step in initialize.
     */
    Account mAccount;
    /**
     * Set by bind2. Most methods dereference it without a null check, so they require bind2 to
     * have run first; loadWebView2 is the only method that returns early when it is null.
     */
    public MessageData mItemData;
    /**
     * Both references are weak, so this view does not keep the activity or handler alive. Code
     * that uses them must handle an empty reference, as showHtmlImage and the pending-action
     * runnable do.
     */
    WeakReference<Activity> mActivityRef;
    private WeakReference<Handler> mHandlerRef;
    MailThreadAdapter mReadCallback;

    /**
     * Passed through to MessageData.startGetRemaining when the remaining part of a message is
     * fetched.
     */
    private ICaller mLoader;

    /**
     * The header and recipient bar are looked up in initialize. Every other view below stays null
     * until its show or bind method first inflates its ViewStub, so every later use checks for
     * null.
     */
    private ReadItemHeader mItemHeader;
    private ReadRecipientBar mRecipientBar;
    private MailMeetingDetailItem mMeetingLayout;

    private ReadActionListItem mCheckCalendarLayout;
    private ReadActionListItem mTagBar;
    private ReadActionListItem mAttachmentBar;
    private ReadActionListItem mDisplayImageItem;
    private View mContentView;
    private ReadScreenMessageActionBar mMessageActionBar;
    private MailProgressAnimBtn mGetRemainingButton;

    String mThreadKey;
    ReadScreenListener mItemCallback;
    /**
     * Handed to the meeting layout's URL click handler when that layout is first inflated.
     */
    private AppBackgrounds.CallbackRegistrar mMeetingCallback;

    /**
     * The application context is used for resources, account lookup and settings reads. The view
     * context is used for inflation and is cast to Activity when the meeting layout is created.
     */
    Context mAppContext;
    private Context mViewContext;

    /**
     * Caches the value of ListItemUtil.getMarginL for bind2's content-height rule; -1 means it has
     * not been read yet.
     */
    private int gCachedScreenHeight = -1;

    /**
     * Builds only the empty layout. No children exist until initialize inflates them, so
     * initialize must be called before any bind or load method.
     */
    public ReadScreenExpandItem(Context context) {
        super(context);
    }

    public ReadScreenExpandItem(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * Wires the item to its adapter, list view, handler, loader and listeners, then inflates the
     * fixed layout into this view. Call it exactly once: a second call would inflate the layout
     * into the view again.
     */
    public void initialize(long accountRef, MailThreadAdapter callback,
            WeakReference<Activity> activityRef, MailThreadListView threadListView,
            WeakReference<Handler> handlerRef, ICaller loader, String threadKey,
            ReadScreenListener itemCallback, AppBackgrounds.CallbackRegistrar meetingCallback) {

        mAppContext = getContext().getApplicationContext();
        mViewContext = getContext();

        mReadCallback = callback;

        Account resolver = AccountPool.AccountLookup.getAccount(mAppContext, accountRef);
        mAccount = resolver;
        
        mActivityRef = activityRef;
        mHandlerRef = handlerRef;
        
        mThreadListView = threadListView;
        // The web view and its settings come from the list view, so threadListView must be
        // non-null here, and mWebSettings depends on mWebView having been set first.
        mWebView = mThreadListView.getWebView();
        mWebSettings = mWebView.getSettings();
        
        mLoader = loader;
        mThreadKey = threadKey;
        mItemCallback = itemCallback;
        mMeetingCallback = meetingCallback;

        // The orientation is set before inflation so the inflated header, bars and content stack
        // top to bottom.
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) mViewContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout's children directly to this
        // LinearLayout, which is why findViewById on this view finds them right after.
        inflater.inflate(R.layout.specific_read_screen_expand_item, this);

        mItemHeader = (ReadItemHeader) findViewById(R.id.itemHeader);
        mItemHeader.setCallback(mReadCallback);
        mItemHeader.setHighlightMode(true);
        mRecipientBar = (ReadRecipientBar) findViewById(R.id.inlineActionBar);
        mRecipientBar.setOnClickListener(mRecipientBarClickListener);
        // Turning off focus on the recipient bar keeps key navigation from landing on it, the same
        // choice made for the other tap-only bars below.
        mRecipientBar.setFocusable(false);

        mContentView = findViewById(R.id.content);

        // Exchange account set up not to show pictures: clear the web view cache
        if (mAccount != null && mAccount.isSpecialType()) {
            int protocol = mAccount.getFetchMailTypeValue(mAppContext);
            int sizeLmt = mAccount.getSizeLimitIndex(mAppContext);
            if (protocol == 2
                && sizeLmt == 10) {
                if (DebugDef.debugLog)
                    Logger.debug(TAG, "clear cache, Exchange option does not show picture");
                mWebView.clearCache(false);
            }
        }

        // Network loads start out blocked every time an item is initialized. showHtmlImage is the
        // only method here that lifts the block, and the next initialize on the same web view
        // turns it back on.
        if (!mWebSettings.getBlockNetworkLoads()) {
            mWebSettings.setBlockNetworkLoads(true);
        }

        if (DebugDef.debugLog) {
            Logger.debug(TAG, "init complete");
        }
    }

    /**
     * Inflates the action bar ViewStub on first use and returns true only on that call. Callers
     * use the true result to report the new bar's height to the adapter once. After inflation the
     * stub is no longer in the view tree, so the null check on the field is what prevents a second
     * lookup.
     */
    private boolean ensureMessageActionBar() {
        boolean attached = false;

        if (mMessageActionBar == null) {
            mMessageActionBar = (ReadScreenMessageActionBar) ((ViewStub) findViewById(
                        R.id.messageActionBar)).inflate();

            // The show-all button gets the "second" listener and the newer button the "first" one.
            // A tap elsewhere on the bar goes to the item listener.
            mMessageActionBar.showAllButton.setOnClickListener(mMessageBarSecondListener);
            mMessageActionBar.newerButton.setOnClickListener(mMessageBarFirstListener);
            mMessageActionBar.setOnClickListener(mItemClickListener);
            mMessageActionBar.setCallback(mReadCallback, "messageActionBar");
            attached = true;
        } 
        return attached;
    }

    /**
     * Binds one message into the item: header, recipients and date, then the optional bars, then
     * the content area height. contentHeight is -1 when the caller has no measured height.
     * isPreparation is passed as the defer flag to the bars inflated on first use, so while
     * preparing they inflate without reporting a height. The header, recipient bar and meeting
     * layout use the separate defer flag instead.
     */
    public void bind2(MessageData data, boolean alwaysShowNewerButton,
            boolean alwaysShowShowAllButton, boolean defer, int contentHeight, boolean isPreparation) {
        if (DebugDef.debugLog)
            Logger.debug(TAG, "bind(), isPrepareContent: " + isPreparation);

        mItemData = data;

        // The item can be bound to messages of another account, so the account is looked up again
        // when the ids differ. A failed lookup leaves mAccount null and only logs a warning.
        if (mAccount == null || mItemData.accountRef != mAccount.getAccountId()) {
            Account resolver = AccountPool.AccountLookup.getAccount(mAppContext, mItemData.accountRef);
            mAccount = resolver;
            if (mAccount == null && DebugDef.debugLog)
            	Logger.warn(TAG, "bind account is null");
        }

        mItemHeader.bind(mItemData, defer);

        String secondaryInfo = mItemData.recipientData.secondaryText;
        mItemHeader.setSecondaryText(secondaryInfo);

        mRecipientBar.setRecipients(mAccount, mItemData);
        mRecipientBar.setSecondaryText(DateFormatter.formatDate(mAppContext, mItemData.internalDate), defer);

        // The order matters. The action bar is settled before bindRemainingButtonDeferred, because
        // that method hides the get-remaining button while the action bar's show-all entry is
        // visible.
        bindDisplayImageButton2(isPreparation);

        // The result decides below whether the content area takes the full display height.
        boolean mHasImage = bindWebViewMessageActionBar2(data, alwaysShowNewerButton, alwaysShowShowAllButton, isPreparation);

        bindRemainingButtonDeferred(data, isPreparation);

        bindAttachmentsDeferred(mItemData, isPreparation);

        // Whether the tag bar shows is decided by isMeetingResponseAllowed, and the bar shows
        // tagsDisplayText.
        if ( data.isMeetingResponseAllowed(mAppContext) ) {
            showTagBar(data.tagsDisplayText, isPreparation);
        } else
            hideTagBar();

        if (data.hasMeetingInfo()) {
            bindMeetingLayout(mItemData, defer);
        } else
            hideMeetingLayout();

        if (DebugDef.debugLog)
            Logger.debug(TAG, "bind(), contentHeight: " + contentHeight);

        // Picks the content height. A known contentHeight is used as is, for example 640 gives
        // 640. Otherwise, if the action-bar step returned true, the content uses the display
        // height in pixels, for example 1920. Otherwise weight 1 lets it fill the rest, and when
        // needMinHeight is false the height becomes the cached margin times the web view scale,
        // for example 40 × 1.5 = 60. The same LayoutParams object is changed and then set again so
        // the layout is redone.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
        if (contentHeight != -1) {
            params.height = contentHeight;
        } else if (mHasImage) {
            params.height = mAppContext.getResources().getDisplayMetrics().heightPixels; // loadingText
        } else {
            params.height = 0; // fill parent
            params.weight = 1;

            // needMinHeight is the field set by setNeedMinHeight, declared further down.
            if (!needMinHeight) {
                if (gCachedScreenHeight == -1)
                    gCachedScreenHeight = ListItemUtil.getMarginL(mAppContext);

                params.height = (int) (gCachedScreenHeight * mWebView.getScale());
            }
        }
        mContentView.setLayoutParams(params);

        if (DebugDef.debugLog)
            Logger.debug(TAG, "params.height: " + params.height + ", needMinHeight: "
                    + needMinHeight + ", needShowLoading: " + mHasImage);
    }

    /**
     * Shows or hides the action bar's newer and show-all entries and returns the flag that bind2
     * uses for a full-screen content height. The flag stays true when details are not loaded. It
     * is false when the body text is empty. With full content it equals alwaysShowShowAllButton,
     * and otherwise it is true only if short text is set and alwaysShowShowAllButton is true.
     */
    private boolean bindWebViewMessageActionBar2(MessageData data, boolean alwaysShowNewerButton,
            boolean alwaysShowShowAllButton, boolean isPreparation) {
        boolean hasImage = true;
        if (DebugDef.debugLog)
            Logger.debug(TAG, "bindWebViewMessageActionBar()");

        // Tracks whether the action bar was inflated during this call, from either the
        // newer-button branch or the show-all branch, so its height is reported at most once.
        boolean justAttached = false;
        if (alwaysShowNewerButton) {
            justAttached = ensureMessageActionBar();
            if (!justAttached) {
                justAttached = false;
            }
            mMessageActionBar.setNewerButtonVisibility(View.VISIBLE);
        } else if (mMessageActionBar != null) {
            mMessageActionBar.setNewerButtonVisibility(View.GONE);
        }

        final boolean detailLoaded = data.isDetailLoaded();
        
        if (detailLoaded) {
            if (DebugDef.debugLog)
                Logger.debug(TAG, "detailInfoLoaded(): " + data.isDetailLoaded() +
                    ", data.mBodyMimeType empty: " + TextUtils.isEmpty(data.bodyText) +
                    ", isShowAllContent: " + data.showAllContent +
                    ", hasShortBodyText: " + data.hasShortBodyTextSet());
            
            // A non-empty bodyText means there is real content. Only in that case can the show-all
            // entry appear, and only when full content is not already shown.
            if (!TextUtils.isEmpty(data.bodyText)) {
                if (DebugDef.dbgL10N)
                    Logger.debug(TAG, "mIsShowAllMailContent: " + data.showAllContent
                            + ", hasShortBodyText: " + data.hasShortBodyTextSet()
                            + ", bodyText is empty: " + TextUtils.isEmpty(data.getBodyPlainText()));
                
                if (!data.showAllContent) {
                    hasImage = data.hasShortBodyTextSet() && alwaysShowShowAllButton;
                    
                    // The show-all entry needs plain body text to expand to. Without it the entry
                    // is hidden, if the bar exists.
                    if (!TextUtils.isEmpty(data.getBodyPlainText())) {
                        boolean attached = ensureMessageActionBar();
                        if (attached)
                            justAttached = attached;

                        // The label depends on hasShortText: the quoted-text string when it is
                        // set, the "view more" string otherwise.
                        if (data.hasShortText)
                            mMessageActionBar.setShowAllCount(R.string.showQuotedText);
                        else
                            mMessageActionBar.setShowAllCount(R.string.viewMore);
 
                    } else {
                        if (mMessageActionBar != null) {
                            mMessageActionBar.hideShowAll();
                        }
                    }
                } else {
                	if (mMessageActionBar != null) {
                        mMessageActionBar.hideShowAll();                        
                    }
                    hasImage = alwaysShowShowAllButton;
                }
            } else {
                if (DebugDef.debugLog)
                    Logger.debug(TAG, "load Webview with blank text since mBodyMimeType, mBodyText is null");
                if (mMessageActionBar != null) {
                	mMessageActionBar.hideShowAll();
                    hasImage = false;
                } else
                    hasImage = false;
            }
        } else if (mMessageActionBar != null) {
            mMessageActionBar.hideShowAll();
        }

        // The new bar's height is sent to the adapter only when the bar was just inflated and this
        // is not a preparation pass. measureItem runs an off-layout measure so the height is known
        // before the next layout.
        if (mMessageActionBar != null && justAttached && !isPreparation) {
            int showAllHeight = measureItem(mMessageActionBar);
            if (DebugDef.debugLog)
                Logger.debug(TAG, "mMessageActionBar height: " + showAllHeight);

            mReadCallback.onVisibilityChange("messageActionBar", 0,
                    showAllHeight);
        }

        return hasImage;
    }

    /**
     * Runs the display-image binding outside preparation, so a newly inflated item reports its
     * height.
     */
    final void rebindDisplayImage() {
        bindDisplayImageButton2(false);
    }

    /**
     * The display-image row is shown when the message data, checked against the web view settings,
     * says network loads should be blocked, and hidden otherwise.
     */
    private void bindDisplayImageButton2(boolean isPreparation) {
        if (DebugDef.debugLog)
            Logger.debug(TAG, "bindDisplayImageButton(), isPrepareContent: " + isPreparation);

        if (mItemData.shouldBlockNetwork(mWebSettings))
            showDisplayImageItem(isPreparation);
        else
            hideDisplayImageItem();
    }

    /**
     * Loads the short or the full body text into the web view.
     */
    public void loadWebView2(boolean forceFullContent, boolean isWebViewEnabled) {
        MessageData data = mItemData;
        // Returns early when nothing has been bound yet.
        if (data == null) {
            return;
        }
        if (DebugDef.debugLog)
            Logger.debug(TAG, "loadWebView(), showFullText: " + forceFullContent
                    + ", showAllMailContent: " + data.showAllContent
                    + ", enableWebView: " + isWebViewEnabled);
        // When the web view is disabled the content caches are left untouched, but the action bar,
        // remaining button, display-image row and attachments below are still rebound.
        if (isWebViewEnabled) {
            if (forceFullContent || data.showAllContent) {
                String bodyText = data.getBodyPlainText();
                if (TextUtils.isEmpty(bodyText)) {
                    // An empty body is replaced with a placeholder sized from
                    // ListItemUtil.getMarginL, so the page still gets a block for the content.
                    bodyText = ContentBuilder.buildPlaceholder(ListItemUtil.getMarginL(mAppContext));
                }

                // bodyHtmlCache holds just the chosen body, and mergeContent combines it with the
                // previous bodyTextCache. The page script run afterward picks up the new content.
                data.bodyHtmlCache = bodyText;

                data.bodyTextCache = ContentBuilder.mergeContent(
                            data.bodyTextCache, data.bodyHtmlCache);
                                    
                if (DebugDef.debugLog)
                    Logger.debug(TAG, "    getBodyText, length: "
                            + (data.getBodyPlainText() == null ? 0 : data.getBodyPlainText().length()));
            } else { // use short text
                // This branch is used unless full content is forced or already shown, and it falls
                // back to the same placeholder when the short text is empty.
                String shortText = data.getShortBodyText();
                if (TextUtils.isEmpty(shortText)) {
                    shortText = ContentBuilder.buildPlaceholder(ListItemUtil.getMarginL(mAppContext));
                }

                data.bodyHtmlCache = shortText;

                data.bodyTextCache = ContentBuilder.mergeContent(
                            data.bodyTextCache, data.bodyHtmlCache);

                if (DebugDef.debugLog)
                    Logger.debug(TAG, "    getShortBodyText, length: "
                            + (data.getShortBodyText() == null ? 0 : data.getShortBodyText() .length()));
            }

            // Loading a javascript: URL runs updateMessageContent in the current page without
            // navigating away, so the page can re-read the updated caches.
            mWebView.loadUrl("javascript:updateMessageContent();");
        }

        // Mirrors the show-all logic of bindWebViewMessageActionBar2. Here a newly inflated bar
        // always has its height reported, because there is no preparation flag on this path.
        if (data.isDetailLoaded() && !TextUtils.isEmpty(data.bodyText)) {
            if (data.showAllContent) {
                if (mMessageActionBar != null)
                    mMessageActionBar.hideShowAll();
            } else {
                boolean attached = ensureMessageActionBar();

                if (data.hasShortText)
                    mMessageActionBar.setShowAllCount(R.string.showQuotedText);
                else
                    mMessageActionBar.setShowAllCount(R.string.viewMore);

                if (attached) {
                    int showAllHeight = measureItem(mMessageActionBar);
                    if (DebugDef.debugLog)
                        Logger.debug(TAG, "mMessageActionBar height: " + showAllHeight);

                    mReadCallback.onVisibilityChange("messageActionBar", 0,
                            showAllHeight);
                }
            }
        }

        // The remaining button is rebound after the action bar, because its visibility depends on
        // whether the show-all entry is showing.
        bindRemainingButton(data);
        rebindDisplayImage();

        bindAttachments(data);
    }

    /**
     * Same as bindAttachmentsDeferred, but a newly inflated bar always reports its height.
     */
    public void bindAttachments(MessageData data) {
        bindAttachmentsDeferred(data, false);
    }

    /**
     * Shows the attachment bar when the data has tags, otherwise hides it. With more than one, the
     * text is the count, the attachments word and tagsText, for example 3 gives "3 <attachments>
     * <tagsText>". With one or fewer it is tagsText alone. The header's attachment icon is then
     * refreshed and a layout is requested.
     */
    public void bindAttachmentsDeferred(MessageData data, boolean defer) {
        if (data.hasTags()) {
            if (data.tagCount > 1) {
                showAttachmentBar(data.tagCount + " " + mAppContext.getResources()
                            .getText(R.string.attachments) + " " + data.tagsText,
                            data.isRecipientNoticeNeeded(), defer);
            } else {
                showAttachmentBar(data.tagsText, data.isRecipientNoticeNeeded(), defer);
            }
            mItemHeader.updateShowAttachmentIcon();
            mItemHeader.requestLayout();
        } else {
            hideAttachmentBar();
        }
    }

    public void bindRemainingButton(MessageData data) {
        bindRemainingButtonDeferred(data, false);
    }

    /**
     * The button shows only when details are loaded, the show-all entry is not visible, and
     * unDownloadedSize is above zero. In every other case an existing button is set to GONE. The
     * button is inflated on first need and gets its click, state and item listeners once.
     */
    public void bindRemainingButtonDeferred(MessageData data, boolean defer) {
        if (data.isDetailLoaded() && (mMessageActionBar == null ||  mMessageActionBar.isShowAllVisible() == false)) {
            if (DebugDef.debugLog)
                Logger.debug(TAG, "bindGetRemaningButton = " + data.unDownloadedSize);
            boolean needShow = data.unDownloadedSize > 0;
            if (needShow) {
                boolean justAttached = false;
                if (mGetRemainingButton == null) {
                    ViewStub getRemainingStub = (ViewStub) findViewById(
                                R.id.getunfinishedBtnStub);
                    mGetRemainingButton = (MailProgressAnimBtn) getRemainingStub.inflate();
                    mGetRemainingButton.setButtonOnClickListener(mRemainingClickListener);
                    mGetRemainingButton.setOnClickListener(mItemClickListener);
                    mGetRemainingButton.setFocusable(false);
                    mGetRemainingButton.setStateListener(mReadCallback, "getRemainingButton");
                    justAttached = true;
                }

                // The label is the get-remaining string followed by the value from
                // getDownloadPercent and the KB unit in parentheses; for a value of 12 it reads
                // "<GetRemain> (12<unit_KB>)".
                StringBuilder toDownloadStr = new StringBuilder(mAppContext
                            .getString(R.string.GetRemain));
                toDownloadStr.append(" (");
                toDownloadStr.append(data.getDownloadPercent());
                toDownloadStr.append(mAppContext.getString(R.string.unit_KB));
                toDownloadStr.append(")");

                if (mGetRemainingButton.getVisibility() != View.VISIBLE) {
                    mGetRemainingButton.setVisibility(View.VISIBLE);
                }

                // A just-inflated button reports its height unless defer is set, which is the same
                // rule the other bars follow.
                if (justAttached && !defer) {
                    int remainingButtonHeight = measureItem(mGetRemainingButton);
                    if (DebugDef.debugLog)
                        Logger.debug(TAG, "mGetRemainingButton height: " + remainingButtonHeight);

                    mReadCallback.onVisibilityChange("getRemainingButton", 0,
                            remainingButtonHeight);
                }

                // While a fetch is pending the button shows its loading state. Otherwise loading
                // is hidden and the label above is shown.
                if (data.isGetRemainingPending())
                    mGetRemainingButton.showLoading();
                else
                    mGetRemainingButton.hideLoading(toDownloadStr);
            } else {
                 if (mGetRemainingButton != null && mGetRemainingButton.getVisibility() != View.GONE){
                     mGetRemainingButton.setVisibility(View.GONE);
                 }
            }
        } else {
             if (mGetRemainingButton != null && mGetRemainingButton.getVisibility() != View.GONE){
                 mGetRemainingButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes the timeout flag and height to the web view's linkfyWithHeight, and does nothing if
     * the web view is not set.
     */
    public void setFontScale(boolean timeout, int nowHeight) {
        if (mWebView != null) { 
            mWebView.linkfyWithHeight(timeout, nowHeight);
        }
    }

    /**
     * Passes the block-image flag to the web view, which acts on it only if its content is ready,
     * as the method name indicates.
     */
    public void setBlockImages(boolean blockNetworkImage) {
        if (mWebView != null) { 
            mWebView.performLinkfyIfContentReady(blockNetworkImage);
    	}
    }

    /**
     * Inflates the attachment bar on first use with its icon, listener and size listener, then
     * updates its text and warning icon and makes it visible. Like the other bars, its height goes
     * to the adapter only on the inflating call when defer is false.
     */
    private void showAttachmentBar(String info, boolean hasWarningIcon,
            boolean defer) {
        boolean justAttached = false;
        if (mAttachmentBar == null) {
            mAttachmentBar = (ReadActionListItem) ((ViewStub) findViewById(R.id.attachmentBar))
                        .inflate();
            mAttachmentBar.setAttachmentIcon();
            // With focus off from the start, a key-up event cannot move focus onto this bar.
            mAttachmentBar.setFocusable(false); // Set view has not focus
                                                // initially, prevent key up can
                                                // change view to focused
            mAttachmentBar.setOnClickListener(mAttachmentClickListener);
            mAttachmentBar.setSizeListener(mReadCallback, "attachmentBar");
            justAttached = true;
        }

        mAttachmentBar.setAttachmentInfo(info, hasWarningIcon);

        if (mAttachmentBar.getVisibility() != View.VISIBLE) {
            mAttachmentBar.setVisibility(View.VISIBLE);
        }

        if (justAttached && !defer) {
            int attachmentBarHeight = measureItem(mAttachmentBar);
            if (DebugDef.debugLog)
                Logger.debug(TAG, "mAttachmentBar height: " + attachmentBarHeight);

            mReadCallback.onVisibilityChange("attachmentBar", 0,
                    attachmentBarHeight);
        }
    }

    private void hideAttachmentBar() {
        if (mAttachmentBar != null && mAttachmentBar.getVisibility() != View.GONE) {
            mAttachmentBar.setVisibility(View.GONE);
        }
    }

    /**
     * Works the same way as showAttachmentBar but for the tag bar, showing the text given as its
     * primary text.
     */
    public void showTagBar(String info, boolean defer) {
        boolean justAttached = false;
        if (mTagBar == null) {
            mTagBar = (ReadActionListItem) ((ViewStub) findViewById(R.id.tagBar))
                        .inflate();
            mTagBar.setTagsIcon();
            mTagBar.setFocusable(false);
            mTagBar.setOnClickListener(mTagClickListener);
            mTagBar.setSizeListener(mReadCallback, "tagBar");
            justAttached = true;
        }

        mTagBar.setPrimaryText(info);
        if (mTagBar.getVisibility() != View.VISIBLE) {
            mTagBar.setVisibility(View.VISIBLE);
        }

        if (justAttached && !defer) {
            int tagBarHeight = measureItem(mTagBar);
            if (DebugDef.debugLog)
                Logger.debug(TAG, "mTagBar height: " + tagBarHeight);

            mReadCallback.onVisibilityChange("tagBar", 0,
                    tagBarHeight);
        }
    }

    public void hideTagBar() {
        if (mTagBar != null && mTagBar.getVisibility() != View.GONE) {
            mTagBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the meeting layout from meetingInfo and shows the calendar row. The first inflation
     * casts the view context to Activity, so this item must be inflated with an Activity context.
     * The time pattern is handed to mItemCallback before the start and end times are formatted
     * with it.
     */
    private void bindMeetingLayout(MessageData data, boolean defer) {
        MeetingData meetingData = data.meetingInfo; 

        if (mMeetingLayout == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.readscreenMeetingLayout);
            mMeetingLayout = (MailMeetingDetailItem) stub.inflate();
            mMeetingLayout.initUrlClickHandler((Activity)mViewContext, mMeetingCallback);
            mMeetingLayout.setOnClickListener(mItemClickListener);
            mMeetingLayout.setSizeListener(mReadCallback, "meetingLayout");
        }

        if (mMeetingLayout.getVisibility() != View.VISIBLE) {
            mMeetingLayout.setVisibility(View.VISIBLE);
        }

        boolean is24HourView = DateFormat
                .is24HourFormat(mAppContext);
        String format = TimeUtil.getDateFormatPattern(mAppContext, is24HourView,
                1);
        mItemCallback.onResult(is24HourView, format);

        mMeetingLayout.setClickListener(data);

        mMeetingLayout.setStartTime(TimeUtil.formatDateWithPattern(mAppContext,
                    meetingData.startTime, is24HourView, format, 1), defer);
        mMeetingLayout.setEndTime(TimeUtil.formatDateWithPattern(mAppContext,
                    meetingData.endTime, is24HourView, format, 1), defer);

        // A null location is shown as an empty string.
        mMeetingLayout.setLocationText(meetingData.location == null ? "" : meetingData.location);

        if (mCheckCalendarLayout == null) {
            ViewStub checkCalendarStub = (ViewStub) findViewById(R.id.checkCalendarLayout);
            mCheckCalendarLayout = (ReadActionListItem) checkCalendarStub.inflate();
            mCheckCalendarLayout.setCalendarConflict();
            mCheckCalendarLayout.setOnClickListener(mCheckCalendarClickListener);
            mCheckCalendarLayout.setFocusable(false);
        }
        // The calendar row is visible only when both calendar read and write access are granted,
        // and it is set to GONE otherwise. Its two-line mode follows meetingData.sent.
        if (MailUtils.hasCalendarAccess(mAppContext) && MailUtils.hasCalendarWriteAccess(mAppContext)) {
            if (mCheckCalendarLayout.getVisibility() != View.VISIBLE) {
                mCheckCalendarLayout.setVisibility(View.VISIBLE);
            }
        } else if(mCheckCalendarLayout.getVisibility() != View.GONE) {
            mCheckCalendarLayout.setVisibility(View.GONE);
        }
        mCheckCalendarLayout.setTwoLineMode(meetingData.sent);
    }

    /**
     * Hides both the meeting layout and the calendar row, skipping either one that was never
     * inflated.
     */
    private void hideMeetingLayout() {
        if (mMeetingLayout != null && mMeetingLayout.getVisibility() != View.GONE) {
            mMeetingLayout.setVisibility(View.GONE);
        }

        if (mCheckCalendarLayout != null && mCheckCalendarLayout.getVisibility() != View.GONE) {
            mCheckCalendarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates and shows the display-image row. Its text reflects whether a get-remaining request
     * is set: the false state while one is set, the true state otherwise. mItemCallback.onDismiss
     * is called at the end, whether or not the row was just created.
     */
    private void showDisplayImageItem(boolean defer) {
        if (DebugDef.debugLog)
            Logger.debug(TAG, "mDisplayImageItem: " + mDisplayImageItem);
        boolean justAttached = false;
        if (mDisplayImageItem == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.relatedAttachLayout); 
            mDisplayImageItem = (ReadActionListItem) stub.inflate();
            mDisplayImageItem.setOnClickListener(mDisplayImageClickListener);
            mDisplayImageItem.setFocusable(false);
            mDisplayImageItem.setPhotoIcon();
            mDisplayImageItem.setSizeListener(mReadCallback, "displayImageItem");
            justAttached = true;
        }

        if (mDisplayImageItem.getVisibility() != View.VISIBLE) {
            mDisplayImageItem.setVisibility(View.VISIBLE);
        }

        if (mItemData.hasGetRemainingRequestSet()) {
            mDisplayImageItem.setDisplayImagesText(false);
        } else {
            mDisplayImageItem.setDisplayImagesText(true);
        }
        
        if (justAttached && !defer) {
            int displayImageItemHeight = measureItem(mDisplayImageItem);
            if (DebugDef.debugLog) {
                Logger.debug(TAG, "mDisplayImageItem height: " + displayImageItemHeight);
            }

            mReadCallback.onVisibilityChange("displayImageItem", 0,
                    displayImageItemHeight);
        }

        mItemCallback.onDismiss();
    }

    /**
     * onDismiss is called only when the row was ever inflated, even if it was already GONE.
     */
    private void hideDisplayImageItem() {
        if (mDisplayImageItem != null) {
            if (mDisplayImageItem.getVisibility() != View.GONE) {
                mDisplayImageItem.setVisibility(View.GONE);
            }
            mItemCallback.onDismiss();
        }
    }
    
    /**
     * Starts fetching the rest of the message through the loader, passing postRun and 1000 as
     * given. The button is then rebound so it shows the pending loading state.
     */
    public void loadRemoteContent(boolean postRun) {
        mItemData.startGetRemaining(mAppContext, mHandlerRef, mLoader, postRun, 1000);
        bindRemainingButton(mItemData);
    }

    /**
     * Cancels the data's pending runnable on the given handler, then rebinds the button so it no
     * longer shows a pending state if the cancel cleared it.
     */
    public void loadContentWithHandler(Handler handler) {
        mItemData.cancelPendingRunnable(mAppContext, handler);
        bindRemainingButton(mItemData);  
    }

    /**
     * The order is: unblock and request images, expand to full content, fetch any remaining part,
     * then refresh the display-image row. That last step runs after the request is set, so the
     * row's text reflects the new request state.
     */
    public void showFullContent() {
        // for ShowAll and Get unfinished content
        showHtmlImage();
        showAllMail2();
        if (mItemData.unDownloadedSize > 0) {
            // A fetch already in progress is not started again; the button is only rebound.
            if (!mItemData.isGetRemainingPending()) {
                loadRemoteContent(false);
            } else {
                bindRemainingButton(mItemData);
            }
        }
        rebindDisplayImage(); // update Display images button status
    }

    /**
     * build to get WebView request for html image (async).
     */
    private void showHtmlImage() {
        if (DebugDef.debugLog) {
            Logger.debug(TAG, "showHtmlImage");
        }

        // Lifts the network block on the shared settings and refreshes the page so images can
        // load. This happens before the handler and network checks, so the block stays lifted even
        // if the method returns early below.
        final boolean forceNetwork = mWebSettings.getBlockNetworkLoads();
        if (forceNetwork) {
            mWebSettings.setBlockNetworkLoads(false);
            mWebView.loadUrl("javascript:updateMessageContent();");
        }

        if (mHandlerRef == null) {
            return;
        }
        // The object behind the handler reference is cast to MailRequestHandler, so callers must
        // supply that type.
        MailRequestHandler handler = (MailRequestHandler) mHandlerRef.get();
        if (handler == null) {
            return;
        }

        // Without a network, dialog 2001 is shown through the handler and no request is set.
        if (!MailUtils.isNetworkAvailable(mAppContext)) {
            handler.showDialog(2001, null);
            return;
        }
        // The row switches to its false-text state while the request runs.
        // onRelatedAttachmentDownloadFail switches it back if the request is gone.
        if (mDisplayImageItem != null) {
            mDisplayImageItem.setDisplayImagesText(false);
        }
        // A request for HTML images is built only when the message has related attachments;
        // otherwise null is set as the request.
        if (mItemData.hasRelatedAttachments) {
            Request request = ReadScreenUtil.createHtmlImageRequest(mAppContext,
                        mItemData, mHandlerRef);
            mItemData.setGetRemainingRequest(mAppContext, request);
        } else {
            mItemData.setGetRemainingRequest(mAppContext, (Request) null);
        }
    }

    /**
     * Same as showFullContent, but without lifting the image block or refreshing the display-image
     * row.
     */
    public void showAllMailContent() {
        // for ShowAll and Get unfinished content
        showAllMail2();
        if (mItemData.unDownloadedSize > 0) {
            if (!mItemData.isGetRemainingPending()) {
            	loadRemoteContent(false);
            } else {
            	bindRemainingButton(mItemData);
            }
        }
    }

    /**
     * Sets both flags even when details are not yet loaded, so later binds and loads choose the
     * full body. The page is updated right away only when the body is already present.
     */
    private void showAllMail2() {
        if (DebugDef.debugLog)
            Logger.debug(TAG, "showAllMail()");
        mItemData.showAllContent = true;
        mItemData.showFullContent = true;

        if (mItemData.isDetailLoaded() && !TextUtils.isEmpty(mItemData.bodyText)) {
            if (mMessageActionBar != null) {
                mMessageActionBar.hideShowAll();
            }

            mItemData.bodyHtmlCache = mItemData.getBodyPlainText();

            mItemData.bodyTextCache = ContentBuilder.mergeContent(
                        mItemData.bodyTextCache, mItemData.bodyHtmlCache);
            // updateMessageContent for isShowAllContent
            mWebView.loadUrl("javascript:updateMessageContent();");
        }
    }

    /**
     * Holds the last attachment-open task so repeated taps do not start a second one while it
     * runs.
     */
    private OpenDownloadedAttachmentTask fetchTask;

    /**
     * Opens the single attachment directly, otherwise shows the attachment screen.
     */
    public void openAttachment() {
        if (mItemData.tagCount == 1) {
            // A task that is pending or running makes the tap do nothing. A finished task is
            // replaced with a new instance, because an AsyncTask can run only once.
            if (fetchTask == null
                        || fetchTask.getStatus() == AsyncTask.Status.FINISHED) {
                fetchTask = new OpenDownloadedAttachmentTask(mAppContext,
                            mItemData.messageId, mActivityRef, mItemData, mAccount, mHandlerRef);
                fetchTask.execute();
            }
        } else {
            ReadScreenUtil.openDetailScreen(mAppContext, mActivityRef, mItemData,
                        mAccount, "fragment_attachment");
        }
    }

    /**
     * Called when downloading the related attachments failed.
     */
	public void onRelatedAttachmentDownloadFail() {
        // If no request is set any more, the row goes back to offering to display images. If a
        // request is still set, only a warning is logged.
        if (!mItemData.hasGetRemainingRequestSet()) {
            if (mDisplayImageItem != null) {
                mDisplayImageItem.setDisplayImagesText(true);
            }
        } else {
            if (DebugDef.debugLog)
                Logger.warn(TAG, "onRelatedAttachmentDownloadFail isDownloadingRelatedInfo == true");
        }
	}

	/**
	 * Ends the button's loading state and passes a null label. It does nothing if the button was
	 * never inflated.
	 */
	public void resetRemainingButton() {
		if (mGetRemainingButton != null) {
            mGetRemainingButton.hideLoading(null);
        }
	}

    /**
     * When true, the item's minimum height becomes the list view's current height, for example
     * 1200 px, so it covers at least one screen of the list. When false, the minimum is reset to 0
     * only if it was previously true. The flag is stored last and read by bind2.
     */
    public void setNeedMinHeight(boolean value) {
        if (value) {
            if (getMinimumHeight() != mThreadListView.getHeight()) {
                setMinimumHeight(mThreadListView.getHeight());
                if (DebugDef.debugLog)
                    Logger.debug(TAG, "needMinimumHeight: " + mThreadListView.getHeight());
            }
        } else if (needMinHeight != value) {
            setMinimumHeight(0);
        }
        needMinHeight = value;
    }

	@Override
	public void writeDivHeight(JSONArray heightJsonArray, float webviewScale, boolean showLoadingInDiv) {
        if (DebugDef.debugLog)
            Logger.debug(TAG, "recordOverlayViewHeight()");

        if (mItemHeader != null && mItemHeader.getVisibility() == View.VISIBLE) {
            int mItemHeaderHeight = mItemHeader.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mItemHeader measrueH: " + mItemHeaderHeight);

            heightJsonArray.put(MailThreadListView.createHeightJson(
                    "class", "readItemHeader",
                    mItemHeaderHeight / webviewScale, mItemHeaderHeight));
        }

        if (mRecipientBar != null && mRecipientBar.getVisibility() == View.VISIBLE) {
            int mRecipientBarHeight = mRecipientBar.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mRecipientBar measrueH: " + mRecipientBarHeight);

            heightJsonArray.put(MailThreadListView.createHeightJson(
                    "class", "readRecipientBar",
                    mRecipientBarHeight / webviewScale, mRecipientBarHeight));
        }

        if (mMeetingLayout != null && mMeetingLayout.getVisibility() == View.VISIBLE) {
            int mMeetingLayoutHeight = mMeetingLayout.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mMeetingLayout measrueH: " + mMeetingLayoutHeight);

            heightJsonArray.put(MailThreadListView.createHeightJson(
                    "class", "meetingLayout",
                    mMeetingLayoutHeight / webviewScale, mMeetingLayoutHeight));
        }

        // Like the other views, this entry is written only when the calendar row is visible,
        // matching getHtmlContent2, which emits its block only when it is visible.
        if (mCheckCalendarLayout != null && mCheckCalendarLayout.getVisibility() == View.VISIBLE) {
            int checkCalendarHeight = mCheckCalendarLayout.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mCheckCalendarLayout measrueH: " + checkCalendarHeight);

            heightJsonArray.put(MailThreadListView.createHeightJson(
                    "class", "checkCalendarLayout",
                    checkCalendarHeight / webviewScale, checkCalendarHeight));
        }

        if (mTagBar != null && mTagBar.getVisibility() == View.VISIBLE) {
            int tagBarHeight = mTagBar.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mTagBar measrueH: " + tagBarHeight);

            heightJsonArray.put(MailThreadListView.createHeightJson(
                    "class", "tagBar",
                    tagBarHeight / webviewScale, tagBarHeight));
        }

        if (mAttachmentBar != null && mAttachmentBar.getVisibility() == View.VISIBLE) {
            int attchmentBarHeight = mAttachmentBar.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mAttachmentBar measrueH: " + attchmentBarHeight);
            heightJsonArray.put(MailThreadListView.createHeightJson(
                    "class", "attachmentBar",
                    attchmentBarHeight / webviewScale, attchmentBarHeight));
        }

        if (mDisplayImageItem != null && mDisplayImageItem.getVisibility() == View.VISIBLE) {
            int mDisplayImageItemHeight = mDisplayImageItem.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mDisplayImageItem measrueH: " + mDisplayImageItemHeight);

            heightJsonArray.put(MailThreadListView.createHeightJson(
                    "class", "displayImageItem",
                    mDisplayImageItemHeight / webviewScale, mDisplayImageItemHeight));
        }

        // The content height is read from the last measure, so the entries are only as current as
        // the last layout pass.
        int mContentViewHeight = mContentView.getMeasuredHeight();
        if (DebugDef.debugLog)
            Logger.debug(TAG, "mContentView measureH: " + mContentViewHeight);

        recordMessageContentHeight2(heightJsonArray, showLoadingInDiv, webviewScale, mContentViewHeight);

        if (mMessageActionBar != null && mMessageActionBar.getVisibility() == View.VISIBLE) {
            int mMessageActionBarHeight = mMessageActionBar.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mMessageActionBar measrueH: " + mMessageActionBarHeight);

            heightJsonArray.put(MailThreadListView.createHeightJson(
                    "class", "messageActionBar",
                    mMessageActionBarHeight / webviewScale, mMessageActionBarHeight));
        }

        if (mGetRemainingButton != null && mGetRemainingButton.getVisibility() == View.VISIBLE) {
            int mGetRemainingButtonHeight = mGetRemainingButton.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mGetRemainingButton measrueH: " + mGetRemainingButtonHeight);

            heightJsonArray.put(MailThreadListView.createHeightJson(
                    "class", "getRemainingButton",
                    mGetRemainingButtonHeight / webviewScale, mGetRemainingButtonHeight));
        }
	}
	
	/**
	 * Writes the blank or loading div height for the content area, matching the placeholder that
	 * getMessageContent2 inserts. Nothing is written when real full or short text is shown, or
	 * when a get-remaining button stands in for the loading text.
	 */
	private void recordMessageContentHeight2(JSONArray jsonArray, boolean isShowLoadingText, float webviewScale, int mContentViewHeight) {
		if (DebugDef.debugLog)
            Logger.debug(TAG, "recordMessageContentHeight()");

        // record the height of the blank or loading div of the content
        if (mItemData.isDetailLoaded()) {
            if (DebugDef.debugLog)
                Logger.debug(TAG, "data DetailInfoLoaded");

            if (!TextUtils.isEmpty(mItemData.bodyText)) {
                if (mItemData.showAllContent) {
                    if (DebugDef.debugLog)
                        Logger.debug(TAG, "mIsShowAllMailContent == true");
                } else if (mItemData.hasShortBodyTextSet()) {
                    if (DebugDef.debugLog)
                        Logger.debug(TAG, "hasShortBodyText == true");
                } else {
                    if (DebugDef.debugLog)
                        Logger.debug(TAG, "load Webview with blank text since mShortText is null");
                    // The blank div here is written only when isShowLoadingText is set. Its height
                    // is the content height over the scale minus 16, for example 600 / 2 − 16 =
                    // 284.
                    if (isShowLoadingText)
                        jsonArray.put(MailThreadListView.createHeightJson(
                                "id", "blankDiv",
                                mContentViewHeight / webviewScale - 16, mContentViewHeight));
                }
            } else {
                if (DebugDef.debugLog)
                    Logger.debug(TAG, "load Webview with blank text since mBodyMimeType, mBodyText is null");
                // An empty body always gets a blank div, with the same height rule as above.
                jsonArray.put(MailThreadListView.createHeightJson(
                        "id", "blankDiv",
                        mContentViewHeight / webviewScale - 16, mContentViewHeight));
            }
        } else {
            if (DebugDef.debugLog)
                Logger.debug(TAG, "data DetailInfoLoaded == false");

            boolean hasUnfinishButtonViewMashed = true;

            if (mGetRemainingButton == null || mGetRemainingButton .getVisibility() != View.VISIBLE) {
                hasUnfinishButtonViewMashed = false;
            }
            // Details are not loaded and no remaining button is visible, so a loading-text div the
            // height of the display is recorded, for example 1920 / 2 = 960 at scale 2.
            if (!hasUnfinishButtonViewMashed) {
                // DetailInfoLoaded is false (GetRemainingButton is null or GONE)
                jsonArray.put(MailThreadListView.createHeightJson(
                        "id", "loadingText",
                        mAppContext.getResources().getDisplayMetrics().heightPixels / webviewScale,
                                mAppContext.getResources().getDisplayMetrics().heightPixels));
            }
            // Else : GetRemainingButton is VISIBLE, show button instead
        }
	}

	/**
	 * Appends one HTML block per visible view from top to bottom and records each scaled height in
	 * siblingDivOffsets. The positions marked before and after the content block delimit where the
	 * message body sits. The content area comes from getMessageContent2, which both appends its
	 * block and returns the body text placed in the caches.
	 */
	public void getHtmlContent2(ContentBuilder contentBuilder, StringBuilder htmlContent, float webviewScale, 
			boolean isWebViewEnabled, OffsetList siblingDivOffsets) {
        if (DebugDef.debugLog)
            Logger.debug(TAG, "getHtmlContent()");

        // add all overlay views
        if (mItemHeader != null && mItemHeader.getVisibility() == View.VISIBLE) {
            int mItemHeaderHeight = mItemHeader.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mItemHeader measrueH: " + mItemHeaderHeight);

            htmlContent.append(ContentBuilder.buildBlock("readItemHeader", mItemHeaderHeight,
                    mItemHeaderHeight / webviewScale, "block"));

            siblingDivOffsets.addOffset(mItemHeaderHeight / webviewScale);
            // The builder also receives the header height divided by the web view's default
            // initial scale, truncated to an int, which is separate from the webviewScale used for
            // the block.
            contentBuilder.setHeaderHeight((int) (mItemHeaderHeight / mWebView.getDefaultInitialScale()));
        }

        if (mRecipientBar != null && mRecipientBar.getVisibility() == View.VISIBLE) {
            int mRecipientBarHeight = mRecipientBar.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mRecipientBar measrueH: " + mRecipientBarHeight);

            htmlContent.append(ContentBuilder.buildBlock("readRecipientBar", 
                    mRecipientBarHeight, mRecipientBarHeight / webviewScale, "block"));

            siblingDivOffsets.addOffset(mRecipientBarHeight / webviewScale);
        }

        if (mMeetingLayout != null && mMeetingLayout.getVisibility() == View.VISIBLE) {
            int mMeetingLayoutHeight = mMeetingLayout.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mMeetingLayout measrueH: " + mMeetingLayoutHeight);

            htmlContent.append(ContentBuilder.buildBlock("meetingLayout", mMeetingLayoutHeight,
                    mMeetingLayoutHeight / webviewScale, "block"));

            siblingDivOffsets.addOffset(mMeetingLayoutHeight / webviewScale);
        }

        if (mCheckCalendarLayout != null && mCheckCalendarLayout.getVisibility() == View.VISIBLE) {
            int mCheckCalendarHeight = mCheckCalendarLayout.getMeasuredHeight();

            if (DebugDef.debugLog)
            Logger.debug(TAG, "mCheckCalendarLayout measrueH: "
                    + mCheckCalendarHeight);

            htmlContent.append(ContentBuilder.buildBlock(
                    "checkCalendarLayout", mCheckCalendarHeight,
                    mCheckCalendarHeight / webviewScale,
                    "block"));

            siblingDivOffsets.addOffset(mCheckCalendarHeight / webviewScale);
        }

        if (mTagBar != null && mTagBar.getVisibility() == View.VISIBLE) {
            int tagBarHeight = mTagBar.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mTagBar measrueH: " + tagBarHeight);

            htmlContent.append(ContentBuilder.buildBlock("tagBar", 
                    tagBarHeight, tagBarHeight / webviewScale, "block"));

            siblingDivOffsets.addOffset(tagBarHeight / webviewScale);
        }

        if (mAttachmentBar != null && mAttachmentBar.getVisibility() == View.VISIBLE) {
            int mAttachmentBarHeight = mAttachmentBar.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mAttachmentBar measrueH: " + mAttachmentBarHeight);

            htmlContent.append(ContentBuilder.buildBlock("attachmentBar",
                    mAttachmentBarHeight, mAttachmentBarHeight / webviewScale, "block"));

            siblingDivOffsets.addOffset(mAttachmentBarHeight / webviewScale);
        }

        if (mDisplayImageItem != null && mDisplayImageItem.getVisibility() == View.VISIBLE) {
            int mDisplayImageItemHeight = mDisplayImageItem.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mDisplayImageItem measrueH: " + mDisplayImageItemHeight);

            htmlContent.append(ContentBuilder.buildBlock("displayImageItem",
                    mDisplayImageItemHeight, mDisplayImageItemHeight / webviewScale, "block"));

            siblingDivOffsets.addOffset(mDisplayImageItemHeight / webviewScale);
        }

        int mContentViewHeight = mContentView.getMeasuredHeight();
        if (DebugDef.debugLog)
            Logger.debug(TAG, "mContentView measureH: " + mContentViewHeight);

        // wrap message content to the content block
        siblingDivOffsets.addPosition();

        // The returned text replaces bodyHtmlCache and is merged into bodyTextCache. It is empty
        // when the web view is disabled or when a placeholder is used, so in those cases the merge
        // is given an empty body.
        mItemData.bodyHtmlCache = getMessageContent2(isWebViewEnabled, htmlContent, webviewScale, mContentViewHeight);

        if (DebugDef.debugLog)
            Logger.debug(TAG, "messageContent length : " + mItemData.bodyHtmlCache.length());
        mItemData.bodyTextCache = ContentBuilder.mergeContent(
                mItemData.bodyTextCache, mItemData.bodyHtmlCache);
        // The content offset uses the measured content height, not the length of the text, so it
        // matches the space reserved by bind2.
        siblingDivOffsets.addOffset(mContentViewHeight / webviewScale);
        siblingDivOffsets.addPosition();

        if (mMessageActionBar != null && mMessageActionBar.getVisibility() == View.VISIBLE) {
            int mMessageActionBarHeight = mMessageActionBar.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mMessageActionBar measrueH: " + mMessageActionBarHeight);

            htmlContent.append(ContentBuilder.buildBlock("messageActionBar",
                    mMessageActionBarHeight, mMessageActionBarHeight / webviewScale, "block"));

            siblingDivOffsets.addOffset(mMessageActionBarHeight / webviewScale);
        }

        if (mGetRemainingButton != null && mGetRemainingButton.getVisibility() == View.VISIBLE) {
            int mGetRemainingButtonHeight = mGetRemainingButton.getMeasuredHeight();

            if (DebugDef.debugLog)
                Logger.debug(TAG, "mGetRemainingButton measrueH: " + mGetRemainingButtonHeight);

            htmlContent.append(ContentBuilder.buildBlock("getRemainingButton",
                    mGetRemainingButtonHeight, mGetRemainingButtonHeight / webviewScale, "block"));

            siblingDivOffsets.addOffset(mGetRemainingButtonHeight / webviewScale);
        }
	}

   /**
    * Picks the body for the content block and appends that block to htmlContent with any blank or
    * loading div inside it. Returns the full or short text when details are loaded, the body is
    * non-empty and the web view is enabled. Returns an empty string when details are missing, the
    * body is empty or only a placeholder applies.
    */
   private String getMessageContent2(boolean isWebViewEnabled, StringBuilder htmlContent, float webviewScale, int mContentViewHeight) {
       if (DebugDef.debugLog)
            Logger.debug(TAG, "getMessageContent(), isWebViewEnabled: "
                    + isWebViewEnabled + ", webviewScale: " + webviewScale
                    + ", contentViewHeight: "
                    + mContentViewHeight);

        String blankDivContent = "";
        String messageContent = "";
        if (mItemData.isDetailLoaded()) {
            if (DebugDef.debugLog)
                Logger.debug(TAG, "data DetailInfoLoaded");

            if (!TextUtils.isEmpty(mItemData.bodyText)) {
                if (mItemData.showAllContent) {
                    if (DebugDef.debugLog)
                        Logger.debug(TAG, "mIsShowAllMailContent == true");

                    if (isWebViewEnabled) {
                        String bodyText = mItemData.getBodyPlainText();
                        if (TextUtils.isEmpty(bodyText)) {
                            bodyText = ContentBuilder.buildPlaceholder(ListItemUtil.getMarginL(mAppContext));
                        }

                        // use full content.
                        messageContent = bodyText;
                    }
                } else if (mItemData.hasShortBodyTextSet()) {
                    if (DebugDef.debugLog)
                        Logger.debug(TAG, "hasShortBodyText == true");

                    if (isWebViewEnabled) {
                        String shortText = mItemData.getShortBodyText();
                        if (TextUtils.isEmpty(shortText)) {
                            shortText = ContentBuilder.buildPlaceholder(ListItemUtil
                                        .getMarginL(mAppContext));
                        }
                        // use short text
                        messageContent = shortText;
                    }
                } else {
                    if (DebugDef.debugLog)
                        Logger.debug(TAG, "load Webview with blank text since mShortText is null");

                    // Without short text, the blank div is built only when the web view is
                    // enabled. Its height is the content height over the scale minus 16, the same
                    // rule recordMessageContentHeight2 uses.
                    if (isWebViewEnabled) {
                        blankDivContent = ContentBuilder.buildPlaceholder(
                                    mContentViewHeight / webviewScale - 16);
                    }
                }
            } else {
                if (DebugDef.debugLog)
                    Logger.debug(TAG, "load Webview with blank text since mBodyMimeType, mBodyText is null");
                // An empty body gets a blank div whether or not the web view is enabled.
                blankDivContent = ContentBuilder.buildPlaceholder(mContentViewHeight
                            / webviewScale - 16);
            }
        } else {
            if (DebugDef.debugLog)
                Logger.debug(TAG, "data DetailInfoLoaded == false");

            boolean hasUnfinishButtonViewMashed = true;

            if (mGetRemainingButton == null
                        || mGetRemainingButton.getVisibility() != View.VISIBLE) {
                hasUnfinishButtonViewMashed = false;
            }
            // When details are missing and no remaining button is visible, a loading-text div the
            // height of the display is built, using the web view's loading text.
            if (!hasUnfinishButtonViewMashed) {
                // DetailInfoLoaded is false (GetRemainingButton is null or GONE)
                blankDivContent = ContentBuilder
                            .buildLoadingText(mAppContext.getResources()
                                        .getDisplayMetrics().heightPixels / webviewScale,
                                    mWebView.getShowLoadingText());
            }
            // Else : GetRemainingButton is VISIBLE, show button instead
        }
        // blank content div
        htmlContent.append(ContentBuilder.buildContentBlock(mViewContext,
                    "block", blankDivContent, webviewScale));
        return messageContent;
    }

    /**
     * True only when the content view's current laid-out height equals the given list size; for
     * example 1200 against 1200 is true, and 1180 against 1200 is false.
     */
    public boolean isMeasurementValid(int nowListViewSize) {
        if (DebugDef.debugLog) {
            Logger.debug(TAG, "isMeasurementValid, contentViewHeight: "
                    + mContentView.getHeight() + ", nowHeight: " + nowListViewSize);
        }

        return mContentView != null && mContentView.getHeight() == nowListViewSize;
    }

    /**
     * Converts the content view's top and bottom into the parent's coordinates by adding this
     * item's top, then tests a half-open range. For example, item top 400 with content from 200 to
     * 900 gives [600, 1100), so y = 1100 returns false.
     */
    public boolean isLocatedInContentView(float contentViewY) {
        if (DebugDef.dbgL10N)
            Logger.debug(TAG, "isLocatedInContentView, top: " + mContentView.getTop()
                    + ", bottom: " + mContentView.getBottom() + "\n" 
                    + "                        parent top: " + getTop() + "\n" 
                    + "                        topInList: " + (getTop() + mContentView.getTop() ) + ", bottomInList: " + (getTop() + mContentView.getBottom()) + "\n"
                    + "                        y: " + contentViewY + ", scrollY: " + mContentView.getScrollY());

        // get absolute y position between in listView
        int parentTop = getTop();
        int vetifyTop = mContentView.getTop() + parentTop;
        int vetifyBottom = parentTop + mContentView.getBottom();
        boolean isInTraditionalContentView = contentViewY >= vetifyTop && contentViewY < vetifyBottom;

        return isInTraditionalContentView;
    }

    /**
     * These listeners are built in field initializers, which run before the constructor body, so
     * they exist by the time initialize and the show methods attach them. Each one is given this
     * item.
     */
    private View.OnClickListener mRemainingClickListener = new GetRemainingClickListener(this);

    private View.OnClickListener mDisplayImageClickListener = new ShowHtmlImageClickListener(this);

    private View.OnClickListener mMessageBarFirstListener = new NewerMailClickListener(this);

    private View.OnClickListener mMessageBarSecondListener = new ShowAllMailClickListener(this);

    private View.OnClickListener mAttachmentClickListener = new StorageAccessClickListener(this);

    private View.OnClickListener mCheckCalendarClickListener = new CalendarEventClickListener(this);

    private View.OnClickListener mTagClickListener = new FragmentTagClickListener(this);

    private View.OnClickListener mRecipientBarClickListener = new RecipientFragmentClickListener(this);

    private View.OnClickListener mItemClickListener = new EmptyClickListener(this);

    /**
     * The width spec from the last onMeasure, used by measureItem. Before the first measure it is
     * 0, which MeasureSpec reads as UNSPECIFIED with size 0.
     */
    private int mParentWidthMeasureSpec;
    /**
     * Set by setNeedMinHeight and read by bind2 to decide whether the weighted content area also
     * gets a fixed height.
     */
    private boolean needMinHeight = false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mParentWidthMeasureSpec = widthMeasureSpec; // cached for avoiding each time request
    }

    /**
     * Measures a child outside of layout so its height is known right after inflation. The width
     * spec is derived from the cached parent spec minus padding and margins, as LinearLayout does.
     * The height is exact for a fixed positive height, for example 48 gives EXACTLY 48, and
     * unspecified for wrap or match values.
     */
    private int measureItem(View child) {
        ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        if (lp == null) {
            // LinearLayout's default params extend MarginLayoutParams, so the cast holds for a
            // child without params.
            lp = (MarginLayoutParams) generateDefaultLayoutParams();
        }
        int childWidthMeasureSpec = getChildMeasureSpec(mParentWidthMeasureSpec, getPaddingLeft()
                    + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
        int height = lp.height;
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        if (height > 0) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        if (DebugDef.debugLog)
            Logger.debug(TAG, "measureItem, width: " + child.getMeasuredWidth() + ", height: "
                    + child.getMeasuredHeight() + ", " + child);

        return child.getMeasuredHeight();
    }

    /**
     * A deferred user action that runs after a permission step. It keeps the activity reference,
     * adapter and message, and finds the current expanded item for that message only when it runs.
     * It stops quietly if the activity is gone, finishing or destroyed, or if no item is found.
     * Code 11 opens the attachment, 12 shows full content, 13 shows all mail content and 14 loads
     * remote content with postRun set. Code -1 only logs, and any other code does nothing.
     */
    static class ActionPendingPermissionRunnable extends ActionRunnable {

        private WeakReference<Activity> mWeakActivity;
        private MailThreadAdapter mCallback;
        private MessageData mItemData;
        private int mAction = -1;

        public ActionPendingPermissionRunnable(WeakReference<Activity> activityRef, int action,
                MailThreadAdapter callback, MessageData iData) {
            mWeakActivity = activityRef;
            mAction = action;
            mCallback = callback;
            mItemData = iData;
        }

        @Override
        public void run() {
            if (DebugDef.debugLog) {
                Logger.debug(TAG, "ActionPendingPermissionRunnable starts");
            }

            if (mWeakActivity == null) {
                if (DebugDef.debugLog) {
                    Logger.debug(TAG, "mWeakActivity is null");
                }
                return;
            }

            Activity activity = mWeakActivity.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                if (DebugDef.debugLog) {
                    Logger.debug(TAG, "target is null");
                }
                return;
            }

            // The item is looked up by message id at run time rather than stored, so the action
            // goes to whichever view shows that message when it runs.
            ReadScreenExpandItem target = mCallback.getExpandItemByMessageId(mItemData.messageId);

            if (target == null) {
                return;
            }

            switch (mAction) {
                case -1:
                    if (DebugDef.debugLog) {
                        Logger.debug(TAG, "ActionPendingPermissionRunnable> action default");
                    }
                    break;
                case 11:
                    target.openAttachment();
                    break;
                case 12:
                    target.showFullContent();
                    break;
                case 13:
                    target.showAllMailContent();
                    break;
                case 14:
                    target.loadRemoteContent(true);
                    break;
                default:
                    break;
            }
        }
    }

}
