/*
 * Draws the header row of one message in a read-screen thread: a contact badge, a primary line
 * with the sender name and up to four status icons, and a secondary line that ends before a
 * right-aligned date stamp. bind copies the message's state into fields through the update
 * methods; onMeasure takes all sizes from ReadItemHeaderSpec metrics; onLayout places the icons
 * right to left and ellipsizes both lines into the space left; onDraw paints from the resulting
 * rectangles. Touches are shared between the header, a full-size StateBgView overlay that carries
 * the pressed selector and click listener, and the badge. A tap near the expand button (drawn as a
 * flag bitmap) toggles the message state through MailOperation when the message is neither read
 * nor flagged. bind must run before layout, and callers set the secondary text after bind.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DateFormatter;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.R;
import com.htc.android.mail.ReceiverList;
import com.htc.android.mail.meeting.MeetingUtil;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.MailOperation;
import com.htc.android.mail.util.ReadItemHeaderSpec;
import com.htc.android.mail.util.ReadScreenUtil;
import com.htc.android.mail.util.ThemeUtil;
import com.htc.lib1.popup.widget.HtcListItemQuickContactBadge;

public class ReadItemHeader extends ViewGroup
{
    private TextPaint mHtcPrimaryContentTextPaint;
    private TextPaint mHtcSecondaryContentTextPaint;
    private HtcListItemQuickContactBadge mHtcContactBadge;
    private String mPrimaryText;
    private String mSecondaryText;
    private String mStampText;
    /**
     * Pixel width of mStampText in the fixed secondary paint; onLayout subtracts it to end the
     * secondary line before the date, and onDraw subtracts it to right-align the date.
     */
    private float mStampTextWidth;
    private Account mAccount;
    private long mAccountId;
    private boolean mShowFlag = false;
    private boolean mShowStar = false;
    private boolean mShowAttachmentIcon = false;
    private boolean mShowExpandButton = false;
    /**
     * True while the badge shows the theme's default avatar, so updateContactBadge sets that
     * avatar again only after a message drawable has replaced it.
     */
    private boolean mIsDefaultContactImage = false;

    //for hit test
    private Rect mPrimaryTextRect = new Rect();
    private Rect mSecondaryTextRect = new Rect();
    /**
     * Set only by getFirstRowCoordinates while the expand button is shown; its left edge and width
     * also define the wider touch region used by both header touch handlers and by StateBgView.
     */
    private Rect mExpandButtonRect = new Rect();
    private Rect mAttachmentRect = new Rect();
    private Rect mStarRect = new Rect();
    private Rect mFlagRect = new Rect();

    /**
     * Message bound last; touch handling, drawing and toggleState read it, so bind must have run
     * before the first layout or draw.
     */
    ReadScreenUtil.MessageData mItem;
    private Context mContext;
    private Context mAppContext;
    private boolean mIsHighlighted = false;

    /**
     * Clicks on the header itself go to this listener, while clicks on the StateBgView overlay go
     * to a separate HeaderClickListener set in initialize.
     */
    private OnClickListener mOnClickListener = new HeaderDelayedClickListener(this);
    private OnCreateContextMenuListener mOnCreateContextMenuListener = new HeaderContextMenuListener(this);
    ItemHeaderCallback mCallback;
    private StateBgView mStateBgView;
    /**
     * Metrics computed in onMeasure; null until the first measure pass, and onLayout, onDraw and
     * every touch handler read it.
     */
    private ReadItemHeaderSpec.HeaderMetrics mCoordinates;
    
    public static interface ItemHeaderCallback
    {
        public void onReadItemHeaderExpand(long itemId);
        public void onReadItemHeaderCreateContextMenu(long itemId, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
    }
    
    /**
     * Overlay child spanning the whole item with the list selector as its background, so pressed
     * feedback draws over the header; its touch handler decides which touches it claims.
     */
    private class StateBgView extends View
    {
        public StateBgView(Context ctx)
        {
            super(ctx);
        }
        
        @Override
        public boolean onTouchEvent (MotionEvent event)
        {
        	boolean handled = false;
        	
            int x = (int)event.getX();
            int y = (int)event.getY();
        	int action = event.getAction();
        	
        	if (MailSettings.verboseCharsetLog)
        	    Logger.log("ReadItemHeader", "StateBgView onTouchEvent, action: " + action);
            
        	// A cancel always reaches View.onTouchEvent so any pressed state on the overlay is
        	// cleared.
        	if (action == MotionEvent.ACTION_CANCEL)
        	{
        		handled = super.onTouchEvent(event);
        	}
        	else if(ListItemUtil.isPointInRect(x, y, mCoordinates.badgeLeft, 
                    mCoordinates.badgeLeft + mCoordinates.badgeWidth,
                    mCoordinates.badgeTop,
                    mCoordinates.badgeTop + mCoordinates.badgeHeight))
            {
        	    if (MailSettings.verboseCharsetLog)
        	        Logger.log("ReadItemHeader", "    => FallinRegion quickContactBadge");
        	    // Inside the badge bounds the overlay never claims the touch (handled stays
        	    // false), so the gesture can go on to the badge; only ACTION_UP is still passed to
        	    // View.
        	    if (action == MotionEvent.ACTION_UP)
        	        super.onTouchEvent(event);
            }
            else
            {
                // The expand region starts two button widths left of the button's left edge and
                // runs to the full item width and height; a button at x 400..430 gives a region
                // from x 340 to itemWidth.
                if (ListItemUtil.isPointInRect(x, y, 
                                mExpandButtonRect.left - 2 * (mExpandButtonRect.right - mExpandButtonRect.left),
                                mCoordinates.itemWidth,
                                0, 
                                mCoordinates.itemHeight))
                {
                    if(MailSettings.verboseCharsetLog)
                        Logger.log("ReadItemHeader", "    => FallinRegion falg");
                    // When the expand button would toggle (shown, message neither read nor
                    // flagged), handled stays false so the touch is left to
                    // ReadItemHeader.onTouchEvent; otherwise the overlay takes it like any other
                    // area.
                    if (mShowExpandButton) 
                    {
                        if (mItem != null && (mItem.isRead || mItem.isFlagged)) 
                            handled = true;
                    } 
                    else 
                    {
                        handled = true;
                    }                
                }
                else
                    handled = true;
            	if (MailSettings.verboseCharsetLog)
            	    Logger.log("ReadItemHeader", "    => handled: " + handled);
                
                // Only claimed touches reach View.onTouchEvent, which drives the selector's
                // pressed state and the overlay's click listener.
                if (handled)
                    handled = super.onTouchEvent(event);
            }
        	
        	return handled;
        }
    }

    public ReadItemHeader(Context context) 
    {
        super(context);
        initialize(context);
    }

    public ReadItemHeader(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initialize(context);
    }
    
    public void setCallback(ItemHeaderCallback cb)
    {
        mCallback = cb;
    }
    
    private void initialize(Context context) 
    {
        // Account lookups, resources and indicator bitmaps use the application context, while
        // paints and child views use the view's own context.
        mAppContext = context.getApplicationContext();
        mContext = context;
        // ViewGroup skips onDraw by default; without this the text, icons and date painted in
        // onDraw would not appear.
        this.setWillNotDraw(false);
        mHtcPrimaryContentTextPaint = ListItemUtil.getListPrimaryPaint(mContext);
        mHtcSecondaryContentTextPaint = ListItemUtil.getListSecondaryPaint(mContext);
        mHtcContactBadge = new HtcListItemQuickContactBadge(mContext);
        // The badge's inner view is null-checked here and at every later use.
        if (mHtcContactBadge.getBadge() != null) {
            mHtcContactBadge.getBadge().setImageDrawable(ThemeUtil.getHtcDefaultAvatar(mAppContext, false));
            com.htc.lib1.cc.c.a.c_2.a(mHtcContactBadge.getBadge(), null);
        } 
        setBackgroundResource(R.drawable.section_divider_top);
        // Matches the avatar just set, so a first bind without a message drawable does not set it
        // again.
        mIsDefaultContactImage = true;
        
        // The badge is added before the overlay, so the overlay is the later child and is offered
        // touches first; the badge receives what the overlay declines.
        addView(mHtcContactBadge);
        setOnClickListener(mOnClickListener);
        setOnCreateContextMenuListener(mOnCreateContextMenuListener);
        mStateBgView = new StateBgView(mContext);
        addView(mStateBgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mStateBgView.setBackgroundResource(ListItemUtil.getListSelectorLight());
        mStateBgView.setOnClickListener(new HeaderClickListener(this));
        mStateBgView.setLongClickable(true);
    }

    public void bind(ReadScreenUtil.MessageData item, boolean flag) 
    {
        mItem = item;
        mAccountId = mItem.accountRef;
        // Protocol stays 0 when no account is found, which hides the expand button, since only
        // protocol 4 shows it.
        int protocol = 0;
        // The account is looked up again only when none is cached or the bound message belongs to
        // a different account ID.
        if (mAccount == null || mAccount.getAccountId() != mAccountId) {
            mAccount = AccountPool.AccountLookup.getAccount(mAppContext, mAccountId);
        }
        
        if (mAccount == null) {
            if(MailSettings.debugLog){
                Logger.debug("ReadItemHeader","account is null, accountId: " + mAccountId);
            }
        } else {
            protocol = mAccount.getProtocol();
        }
        // These updates run before requestLayout because getFirstRowCoordinates, the ellipsizing
        // in onLayout and the date width all depend on the text and icon flags set here.
        updatePrimaryText();
        updateShowFlag();
        updateShowStar();
        updateShowAttachmentIcon();
        updateExpandState(protocol);
        updateContactBadge();
        updatePaint();
        updateStampText(flag);
        requestLayout();
        
        QuickContactBadge qcb = null;     
    
            if(mHtcContactBadge != null)
                qcb =  mHtcContactBadge.getBadge();
    
        if (qcb!= null) 
        {
            qcb.setContentDescription(mAppContext.getString(R.string.show_contact_info));
        }
        // The description starts as the primary text alone; setSecondaryText appends to it, so it
        // has to be called after bind.
        super.setContentDescription(mPrimaryText);
    }

    private void updateStampText(boolean flag) 
    {
        mStampText = DateFormatter.formatDate(mAppContext, mItem.internalDate,
                      MailUtils.dateFormatFlags).toString();
        // Uppercasing happens before measuring, so the stored width matches the string onDraw
        // paints.
        mStampText = flag ? mStampText.toUpperCase() : mStampText;
        mStampTextWidth = 
            ListItemUtil.getFixedListSecondaryPaint(mContext)
            .measureText(mStampText, 0, mStampText == null ? 0 : mStampText.length());
    }
    
    public void setSecondaryText(String text)
    {
        mSecondaryText = text;
        // Appends to the description bind left, so a name and a date give a description like the
        // name, a space, then the date; the text itself is ellipsized at the next onLayout.
        super.setContentDescription(getContentDescription() + " " + text);
    }

    /**
     * Returns whether the primary paint changed, so a view drawn with the old one is stale.
     */
    public boolean updatePaint() 
    {
        TextPaint oldPaint = mHtcPrimaryContentTextPaint;
        // A positive sourceFlag selects the regular paint, zero or negative the bold paint, and
        // fake bold is set to match each time.
        if (mItem.sourceFlag > 0) 
        {
            mHtcPrimaryContentTextPaint = ListItemUtil.getListPrimaryPaint(mContext);
            mHtcPrimaryContentTextPaint.setFakeBoldText(false);
        } 
        else 
        {
            mHtcPrimaryContentTextPaint = ListItemUtil.getListPrimaryBoldPaint(mContext);
            mHtcPrimaryContentTextPaint.setFakeBoldText(true);
        }
        // Compares object identity, so a change is reported only when ListItemUtil returns a
        // different paint instance.
        return oldPaint != mHtcPrimaryContentTextPaint;
    }

    private void updateContactBadge() 
    {
        // A downloadedBytes of -1 makes the badge use a lookup URI built from the sender address;
        // any other value uses attachmentUri as the contact URI.
        if (mItem.downloadedBytes != -1L) 
        {
            if (mHtcContactBadge.getBadge() != null) 
                mHtcContactBadge.getBadge().assignContactUri(mItem.attachmentUri);
        } 
        else 
        {
            if (mHtcContactBadge.getBadge() != null) 
                mHtcContactBadge.getBadge().assignContactUri(
                        ReceiverList.buildLookupUri(
                                mItem.recipientData.emailAddress));
        }

        // A message drawable is always applied; the default avatar is set again only when the
        // badge currently shows something else.
        if (mItem.drawable == null) 
        {
            if(!mIsDefaultContactImage)
            {
                if (mHtcContactBadge.getBadge() != null) 
                    mHtcContactBadge.getBadge().setImageDrawable(ThemeUtil.getHtcDefaultAvatar(mAppContext, false));
                mIsDefaultContactImage = true;
            }
        } 
        else
        {
            if (mHtcContactBadge.getBadge() != null) 
            {
                mHtcContactBadge.getBadge().setImageDrawable(mItem.drawable);
            }
            mIsDefaultContactImage = false;
        }
    }

    private void updateExpandState(int protocol) 
    {
        if (protocol == 4)
        {
            mShowExpandButton = true;
        }
        else
            mShowExpandButton = false;
    }

    public void updateShowAttachmentIcon() 
    {
        if(mItem.hasDetailStatus())
        {
            mShowAttachmentIcon = true;
        }
        else
            mShowAttachmentIcon = false;
    }

    private void updateShowStar() 
    {        
        // Folder types 0 and 2 show the star; onDraw picks the low-priority bitmap for 0 and the
        // high-priority one for 2.
        if (mItem.folderType == 0
                || mItem.folderType == 2)
        {
            mShowStar = true;
        }
        else
            mShowStar = false;
    }

    private void updateShowFlag() 
    {
        // Meeting requests and cancellations show the flag icon; onDraw draws the cancel bitmap
        // for mailboxType 7 and the calendar bitmap otherwise.
        if (MeetingUtil.isRequest(mItem.mailboxType) || MeetingUtil.isCancel(mItem.mailboxType))
        {
            mShowFlag = true;
        }
        else
            mShowFlag = false;
    }

    private void updatePrimaryText() 
    {
        // Falls back to the email address when the display name is null or empty.
        if(TextUtils.isEmpty(mItem.recipientData.displayName))
        {
            mPrimaryText = mItem.recipientData.emailAddress;
        }
        else
            mPrimaryText = mItem.recipientData.displayName;
    }

    public void toggleState() // Toggle the flag state and queue the change
    {
        if (mItem != null)
        {
            // accountId flips between 0 and 2, with any nonzero value becoming 0; onDraw reads 2
            // as the "on" flag bitmap, and the new value is queued together with the message's
            // identifiers.
            if (mItem.accountId == 0)
                mItem.accountId = 2;
            else
                mItem.accountId = 0;
            MailOperation.queueMailMessage(mAppContext, mItem.accountId, mItem.accountRef, mItem.mailboxId, mItem.messageId, mItem.bodyMime, mItem.contentType);
        }
    }

    /**
     * Places the first-row icons right to left from flagWidth + flagMarginLeft, each
     * flagMarginLeft wide and flagMarginTop tall with a leading gap between them, and gives the
     * primary text what is left. With start 430, width 30 and leading 10, the expand button sits
     * at 400..430, the attachment at 360..390, and the text ends at 350.
     */
    private void getFirstRowCoordinates() 
    {
        int mFlagUpperLeftX = mCoordinates.flagWidth + mCoordinates.flagMarginLeft;
        // Centers an icon of height flagMarginTop inside the primary band from primaryTextHeight
        // to primaryTextHeight + primaryTextMarginTop.
        int mFlagUpperLeftY = (int)(mCoordinates.primaryTextHeight
                + mCoordinates.primaryTextMarginTop * 0.5 - mCoordinates.flagMarginTop * 0.5);
        
        // The order of these blocks fixes the right-to-left sequence: expand button, attachment,
        // star, then flag; hidden icons take no space.
        if (mShowExpandButton) 
        {
            mExpandButtonRect.left = mFlagUpperLeftX - mCoordinates.flagMarginLeft;
            mExpandButtonRect.top = mFlagUpperLeftY;
            mExpandButtonRect.right = mFlagUpperLeftX;
            mExpandButtonRect.bottom = mFlagUpperLeftY + mCoordinates.flagMarginTop;
            mFlagUpperLeftX -= (mCoordinates.flagMarginLeft + ListItemUtil.getLeading(mAppContext));
        }
        if(mShowAttachmentIcon)
        {
            mAttachmentRect.left = mFlagUpperLeftX - mCoordinates.flagMarginLeft;
            mAttachmentRect.right = mFlagUpperLeftX;
            mAttachmentRect.top = mFlagUpperLeftY;
            mAttachmentRect.bottom = mFlagUpperLeftY + mCoordinates.flagMarginTop;
            mFlagUpperLeftX -= (mCoordinates.flagMarginLeft + ListItemUtil.getLeading(mAppContext));
        }
        if (mShowStar) 
        {
            mStarRect.left = mFlagUpperLeftX - mCoordinates.flagMarginLeft;
            mStarRect.right = mFlagUpperLeftX;
            mStarRect.top = mFlagUpperLeftY;
            mStarRect.bottom = mFlagUpperLeftY + mCoordinates.flagMarginTop;
            mFlagUpperLeftX -= (mCoordinates.flagMarginLeft + ListItemUtil.getLeading(mAppContext));
        }
        if (mShowFlag) 
        {
            mFlagRect.left = mFlagUpperLeftX - mCoordinates.flagMarginLeft;
            mFlagRect.right = mFlagUpperLeftX;
            mFlagRect.top = mFlagUpperLeftY;
            mFlagRect.bottom = mFlagUpperLeftY + mCoordinates.flagMarginTop;
            mFlagUpperLeftX -= (mCoordinates.flagMarginLeft + ListItemUtil.getLeading(mAppContext));
        }
        // The primary text spans from primaryTextWidth to the left of the last icon placed, in the
        // same vertical band the icons are centered on.
        mPrimaryTextRect.left = mCoordinates.primaryTextWidth;
        mPrimaryTextRect.right = mFlagUpperLeftX;
        mPrimaryTextRect.top = mCoordinates.primaryTextHeight;
        mPrimaryTextRect.bottom = mCoordinates.primaryTextHeight + mCoordinates.primaryTextMarginTop;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only the badge is measured; the header's own size comes entirely from the metrics,
        // recomputed on each pass, so the height spec is ignored.
        measureChild(mHtcContactBadge, widthMeasureSpec, heightMeasureSpec);
        mCoordinates = ReadItemHeaderSpec.getHeaderMetrics(mContext, width, MailUtils.getScreenDensity(mAppContext));
        setMeasuredDimension(mCoordinates.itemWidth, mCoordinates.itemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        mHtcContactBadge.layout(
                mCoordinates.badgeLeft, 
                mCoordinates.badgeTop, 
                mCoordinates.badgeLeft + mCoordinates.badgeWidth,
                mCoordinates.badgeTop + mCoordinates.badgeHeight);
        // The overlay starts at the badge's corner but takes the item's full width and height.
        mStateBgView.layout(
                mCoordinates.badgeLeft, 
                mCoordinates.badgeTop, 
                mCoordinates.badgeLeft + mCoordinates.itemWidth,
                mCoordinates.badgeTop + mCoordinates.itemHeight);
        // Must run before the ellipsizing below, which reads mPrimaryTextRect.
        getFirstRowCoordinates();
        
        // Negative widths are clamped to 0. The truncated string replaces mPrimaryText, so the
        // full name comes back only when bind calls updatePrimaryText again.
        int ellipsisLength = mPrimaryTextRect.right - mPrimaryTextRect.left;
        ellipsisLength = ellipsisLength > 0 ? ellipsisLength : 0;
        mPrimaryText = ellipsize(mPrimaryText, mHtcPrimaryContentTextPaint, ellipsisLength);
        mSecondaryTextRect.top = mCoordinates.secondaryTextHeight;
        mSecondaryTextRect.bottom = mCoordinates.secondaryTextHeight + mCoordinates.secondaryTextMarginTop;
        mSecondaryTextRect.left = mCoordinates.secondaryTextWidth;
        // The secondary line ends the stamp width plus a small margin before the date's right
        // edge; e.g. 700 + 20 - 120 - 10 gives 590.
        mSecondaryTextRect.right = (int) (mCoordinates.timeStampWidth + mCoordinates.timeStampMarginLeft - mStampTextWidth - ListItemUtil.getMarginS(mAppContext));
        ellipsisLength = mSecondaryTextRect.right - mSecondaryTextRect.left;
        ellipsisLength = ellipsisLength > 0 ? ellipsisLength : 0;
        mSecondaryText = ellipsize(mSecondaryText, mHtcSecondaryContentTextPaint, ellipsisLength);
        if(MailSettings.debugLog)
            if(mSecondaryTextRect.right - mSecondaryTextRect.left < 0)
                Logger.debug("ReadItemHeader", "mCoordinates.secondaryTextX = " + mCoordinates.secondaryTextWidth 
                    + " mCoordinates.stampTextX = "+ mCoordinates.timeStampWidth
                    + " mCoordinates.stampTextWidth = " + mCoordinates.timeStampMarginLeft
                    + " mStampTextLengthInPixel = " + mStampTextWidth
                    + " mStampText = " + mStampText);
    }

    private static String ellipsize(CharSequence text, TextPaint paint, int width) 
    {
        // Null becomes an empty string so onDraw always has text to draw; truncation at the end
        // keeps the start of the text visible.
        if (text == null) text = ""; 

        return TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END).toString();
   }

    @Override
    protected void onDraw(Canvas canvas) 
    {
        // draw text
        canvas.drawText(mPrimaryText, mPrimaryTextRect.left, mPrimaryTextRect.top - mCoordinates.primaryTextTop , mHtcPrimaryContentTextPaint);
        // Both lines put their baseline at the rectangle's top minus the metric's text top.
        canvas.drawText(mSecondaryText, mSecondaryTextRect.left, mSecondaryTextRect.top - mCoordinates.secondaryTextTop, mHtcSecondaryContentTextPaint);
        // draw flag
        if (mShowFlag)
        {
            Bitmap b = null;
            if (mItem.mailboxType == 7) {
                b = ListItemUtil.getCancelIndicator(mAppContext);
            } else {
                b = ListItemUtil.getCalendarIndicator(mAppContext);
            }
            canvas.drawBitmap(b, mFlagRect.left, mFlagRect.top, null);
        }
        // draw star
        if (mShowStar)
        {
            Bitmap starBitmap = (mItem.folderType == 0) ? ListItemUtil.getLowPriorityIndicator(mAppContext) : ListItemUtil.getHighPriorityIndicator(mAppContext);
            canvas.drawBitmap(starBitmap, mStarRect.left, mStarRect.top, null);
        }
        // draw attachment icon
        if (mShowAttachmentIcon)
        {
            Bitmap attachmentBitmap;
            // isRecipientNoticeNeeded selects the loaded-attachment bitmap instead of the plain
            // one.
            if (mItem.isRecipientNoticeNeeded()) {
                attachmentBitmap = ListItemUtil.getAttachmentLoadedIndicator(mAppContext);
            } else {
                attachmentBitmap = ListItemUtil.getAttachmentIndicator(mAppContext);
            }
            
            canvas.drawBitmap(attachmentBitmap, mAttachmentRect.left, mAttachmentRect.top, null);
        }

        // draw expand button
        if (mShowExpandButton) 
        {
            Bitmap flagBmp;
            if (mItem.accountId == 2) 
            {
                flagBmp = ListItemUtil.getFlagOn(mAppContext);
            } 
            else 
            {
                flagBmp = ListItemUtil.getFlagRest(mAppContext);
            }
            canvas.drawBitmap(flagBmp, mExpandButtonRect.left, mExpandButtonRect.top, null);
        }
        
        // draw date stamp
        if (mStampText != null) {
            // The date ends exactly at timeStampWidth + timeStampMarginLeft and shares the
            // secondary line's baseline.
            canvas.drawText(mStampText, 
                    mCoordinates.timeStampWidth + mCoordinates.timeStampMarginLeft - mStampTextWidth, 
                    mCoordinates.secondaryTextHeight - mCoordinates.secondaryTextTop, 
                    ListItemUtil.getFixedListSecondaryPaint(mContext));
        }
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent event) 
    {
        // Used only in the log line below.
        boolean bIsFallInRegion = false;
        boolean bShouldIntercept = true;
        int x = (int)event.getX();
        int y = (int)event.getY();
        int action = event.getAction();
        // Intercepts only inside the expand region while the expand button is shown and the
        // message is not both present and read or flagged; the rest of that gesture then comes to
        // this view's onTouchEvent instead of the overlay.
        if(ListItemUtil.isPointInRect(x, y, 
                mExpandButtonRect.left - 2 * (mExpandButtonRect.right - mExpandButtonRect.left),
                mCoordinates.itemWidth,
                0,
                mCoordinates.itemHeight)) 
        {
             
             if (mShowExpandButton) 
             {
                 if (mItem != null && (mItem.isRead || mItem.isFlagged)) 
                 {
                     bShouldIntercept = false;
                     bIsFallInRegion = true;
                 } 
                 else 
                 {
                     bShouldIntercept = true;
                     bIsFallInRegion = true;
                 }
             }
             else
             {
                 bShouldIntercept = false;
                 bIsFallInRegion = true;
             }

        }
        else
            bShouldIntercept = false;

        if (MailSettings.verboseCharsetLog) 
        {
            Logger.log("ReadItemHeader", "itemHeader" + " interceptTouch: " + action 
            	       + ", isFallinRegion flag: "+bIsFallInRegion+", intercept: "+bShouldIntercept);
        }
        
        return bShouldIntercept;
    }
    
    @Override
    public boolean onTouchEvent (MotionEvent event) 
    {
        boolean handled = false;
        int x = (int)event.getX();
        int y = (int)event.getY();
        int action = event.getAction();
        // Here a read or flagged message falls back to normal handling. Otherwise DOWN and MOVE
        // are consumed so the gesture keeps arriving, UP toggles the state and redraws only the
        // button rectangle, and CANCEL goes to View without toggling.
        if ( mShowExpandButton && 
              ListItemUtil.isPointInRect(x, y, 
               mExpandButtonRect.left - 2 * (mExpandButtonRect.right - mExpandButtonRect.left),
               mCoordinates.itemWidth,
               0,
               mCoordinates.itemHeight)) 
        {
            if (mItem != null && (mItem.isRead || mItem.isFlagged)) 
            {
                handled = super.onTouchEvent(event);
            } 
            else 
            {
               if(action == MotionEvent.ACTION_CANCEL)
               {
                   handled = super.onTouchEvent(event);
               }
               else if (action == MotionEvent.ACTION_UP)
               {
                   handled = true;
                   toggleState();
                   invalidate(mExpandButtonRect.left, mExpandButtonRect.top, mExpandButtonRect.right, mExpandButtonRect.bottom);
                   
               }
               else
                   handled = true;
            }
        }
        else
        {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }
    
    public void setHighlightMode(boolean h) 
    {
    	mIsHighlighted = h;
        if (mIsHighlighted)
        {
            setBackgroundColor(mAppContext.getResources().getColor(R.color.list_item_bg_bottom_color));
        }
        else
        { 
            // Clearing removes every background, including the section divider set in initialize.
            setBackground(null);
        }
    }
    
    @SuppressWarnings("unused")
    private String getDrawableStateEntryName()
    {
        // Builds a debug string of the resource entry names of the current drawable states, each
        // followed by a comma and space, inside square brackets.
        String name = "[";
        int[] driawableStates = getDrawableState();
        for(int state: driawableStates)
            name = name + mContext.getResources().getResourceEntryName(state) + ", ";
        name = name + "]";
        return name;
    }
}
