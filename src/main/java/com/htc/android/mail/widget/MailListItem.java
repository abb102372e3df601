/*
 * Renders one row of a mail list as a custom ViewGroup, which is a plain message row, a
 * conversation group header or a child message inside an expanded group, chosen by the bit flags
 * in viewMode. bind() copies one cursor row into fields: ids, account, texts, icon visibility and
 * row height. onMeasure() fetches a layout spec for the width and places the checkbox, onLayout()
 * computes text rectangles and builds StaticLayouts, and onDraw() paints icons, text, the unread
 * count and the date. Touches are hit-tested against the checkbox, flag and expand-button areas;
 * checkbox and expand taps go to listener objects, and flag taps hand a request to the mail
 * service. bind must come before measuring, because onMeasure reads the layout params that bind
 * sets, and onDraw uses the rects and layouts from the latest onLayout.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.CharsetUtil;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailListFragment;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.MailThreadExpandListAdapter;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.R;
import com.htc.android.mail.Request;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.database.GroupCursor;
import com.htc.android.mail.database.GroupCursor2;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.BatchMoveTask;
import com.htc.android.mail.util.ItemSelection;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.ListResult;
import com.htc.android.mail.util.MailItemLayouts;
import com.htc.lib1.popup.widget.HtcCheckBox;
import com.htc.lib1.popup.widget.HtcCompoundButton;
import com.htc.lib1.popup.widget.HtcExpandableListView;

/**
 * Only the checkbox and the lazily created expand button are child views; every icon and text run
 * is drawn directly in onDraw from rectangles and layouts cached in the fields below.
 */
public class MailListItem extends ViewGroup
{
  /**
   * These one-shot values are handed to the next checkbox or expand button that any instance
   * creates and are then cleared, so setCheckedStates affects only the next creation of each.
   */
  static public boolean expandChecked = false;
  static public boolean checkChecked = false;

  private String logTag = "MailListItem";
  
  /**
   * appContext is used for strings, icon bitmaps and margins; context, the one passed in, is used
   * for child views, paints and row heights.
   */
  private Context appContext, context;

  /**
   * Null until the first onMeasure; onLayout, onDraw and the touch hit tests all read it, so none
   * of them can run before a measure pass.
   */
  private MailItemLayouts.LayoutSpec spec;

  /**
   * rowHeight is set by updateRowHeight during bind, previewLines is held in the range 0 to 5 by
   * setPreviewLinesNumber, and viewWidth is the width from the last measure spec.
   */
  private int rowHeight = 0;
  private int previewLines = 0;
  private int viewWidth = 0;
  private Account account;

  private HtcCheckBox checkBox;
  private HtcCompoundButton expandButton;

  /**
   * Identity of the bound row, read from the cursor in bind and reused by the selection checks,
   * flag requests and command-bar callbacks.
   */
  public long messageId;
  private long accountId;
  private long mailboxId;
  private String messageKey;

  private boolean showSender = true;
  private boolean showSubject = false, showPreview = false, showSecondPreview = false;
  private boolean showReadIcon = false, showImportance = false, showAttachment = false, showFlagButton = false;
  private boolean showDateText = false;
  private boolean mDateUpperCase = false;
  /* count only matter in case of showExpandButton */
  private boolean showCount = false, showExpandButton = false, showSize;
  private boolean isUnread = false;
  private boolean hasSearchText = false;
  private String searchText;
  /**
   * For group rows this value comes from setIsAllRead; for every other row bindReadState
   * overwrites it from the message's own read flag.
   */
  private boolean allRead = false;
  private boolean showMeetingIcon = false;
  private boolean showSubjectInPrimary = false;

  /**
   * Position of the cursor at bind time, passed to updateCmdBar for non-grouped rows.
   */
  private int cursorPosition = 0;
  private int viewMode = 0;

  /**
   * Pixel rectangles in this view's coordinates: checkRect is filled in onMeasure, the others in
   * onLayout and getFirstRowCoordinates, and onDraw and onTouchEvent read them.
   */
  private Rect checkRect = new Rect(), flagRect = new Rect(), countRect = new Rect(), attachRect = new Rect(),
  readRect = new Rect(), meetingRect = new Rect(), subjectRect = new Rect(), senderRect = new Rect(), previewRect = new Rect();

  private SpannableString senderText, subjectText, previewText;
  private String countText, mDateOrSize;
  private float dateWidth, countWidth;
  /**
   * Raw integer states read from the cursor in bindFlagsAndIcons and bindReadState; onDraw picks
   * its bitmaps from these values.
   */
  private int readState, importanceState, flagState, attachmentCount = 0, readFlag = 0, meetingType = 0;
  /**
   * -1 marks an index that has not been resolved yet. bind fills these from either the grouped or
   * the plain index set in MailProviderContract, and the to and cc indexes are filled only when
   * showSender is false, while senderColumn is filled only when it is true.
   */
  private int accountIdColumn = -1, mailboxIdColumn = -1, messageIdColumn = -1, flagColumn = -1, importanceColumn = -1, readColumn = -1, statusColumn = -1, meetingColumn = -1,
      dateColumn = -1, subjectColumn = -1, subjectTypeColumn = -1, senderColumn = -1, keyColumn = -1, sizeColumn = -1, attachmentColumn = -1, toColumn = -1, toStringColumn = -1, ccColumn = -1, ccStringColumn = -1,
      previewColumn = -1;

  /**
   * The paints are reused across binds; onLayout resets each one with set() from a shared base
   * paint before changing its color or bold flag.
   */
  private TextPaint subjectPaint = new TextPaint(), senderPaint = new TextPaint(), previewPaint = new TextPaint();
  private TextPaint countPaint = new TextPaint();
  private StaticLayout titleLayout, senderLayout, previewLayout, countLayout;
  /**
   * Set in onLayout when a second-row layout meant to hold one line still has more than one;
   * onDraw then clips that layout to its rectangle.
   */
  private boolean subjectEllipsized = false;
  /**
   * textBaseline is the y at which the date is drawn and rightEdge is the x the date is
   * right-aligned to; both are computed in onLayout.
   */
  private float textBaseline, rightEdge;

  private HtcExpandableListView mExpandableListView;
  /**
   * groupUiPosition is the group index in the expandable list. buttonY is the top of the expand
   * button from the last layout, which the touch hit test reuses.
   */
  private int groupUiPosition, buttonY;

  /**
   * Account color used for unread text and the unread count; it stays -1 until a bind finds the
   * row unread.
   */
  private int highlightColor = -1;

  private int unreadCount = 0, childCount = 0;
  private boolean flagChecked = false;
  /**
   * Pending local READ and FLAG changes looked up by message id; a getFlags result of -1 means no
   * override, so the cursor value is used.
   */
  private MailServiceBase.PendingIdSet readStatusMap = null, flagStatusMap = null;
  /**
   * These three are set only by the four-argument constructor and stay null otherwise.
   */
  private MailListFragment.ListState listCallbacks = null;
  private MailThreadExpandListAdapter mailThreadExpandListAdapter = null;

  /**
   * Callbacks reach the host only when it is a MailListFragment; any other object is ignored.
   */
  private Object targetHost = null;

  /**
   * This constructor leaves the list view, callbacks and adapter null, so group expansion and
   * group check dispatch need the four-argument constructor.
   */
  public MailListItem(Context context)
  {
    super(context);
    initView(context);
  }

  public MailListItem(Context context, MailListFragment.ListState callbacks, MailListFragment mailmainlistfragment, MailThreadExpandListAdapter mailthreadexpandlistadapter)
  {
    super(context);
    // The fragment's list view must be an HtcExpandableListView, or this cast throws
    // ClassCastException.
    mExpandableListView = (HtcExpandableListView)mailmainlistfragment.getListView();
    mailThreadExpandListAdapter = mailthreadexpandlistadapter;
    listCallbacks = callbacks;
    initView(context);
  }

  private void initView(Context context)
  {
    appContext = context.getApplicationContext();
    this.context = context;

    // Field initializers run before this body, so checkClickListener is already assigned when it
    // is attached here.
    checkBox = new HtcCheckBox(this.context);
    // A non-focusable checkbox leaves focus with the list row rather than the child view.
    checkBox.setFocusable(false);
    checkBox.setOnClickListener(checkClickListener);
    checkBox.a(checkChecked, null);
    // Cleared right after use so that only this one checkbox receives the value set by
    // setCheckedStates.
    checkChecked = false;

    addView(checkBox);
    // ViewGroups skip onDraw by default; this call is needed because all text and icons are
    // painted in onDraw.
    setWillNotDraw(false);
    setBackgroundColor(Color.WHITE);
  }

  /**
   * Called lazily from updateExpandButton the first time a group row is bound. Only slots 3 and 4
   * of the drawable array hold the collapse and expand drawables. Once added, the button stays a
   * child, so later non-group binds give it zero size.
   */
  private void createExpandButton()
  {
    Drawable drawables[] = new Drawable[5];
    drawables[0] = null;
    drawables[1] = null;
    drawables[2] = null;
    drawables[3] = ListItemUtil.getCollapseDrawable(this.appContext);
    drawables[4] = ListItemUtil.getExpandDrawable(this.appContext);
    expandButton = new HtcCompoundButton(this.context, 0, false, false);
    expandButton.setFocusable(false);
    expandButton.setOnClickListener(expandClickListener);
    expandButton.a(expandChecked, drawables, true, false);
    // Reset after use, matching checkChecked in initView.
    expandChecked = false;
    addView(expandButton);
  }
  
  /**
   * Arms both one-shot flags for the next checkbox and expand button that get created.
   */
  public static void setCheckedStates()
  {
    expandChecked = true;
    checkChecked = true;
  }

  /**
   * Only group rows keep this value; bindReadState replaces it for other rows.
   */
  public void setIsAllRead(boolean isall)
  {
    allRead = isall;
  }

  public void setUnreadCount(int count)
  {
    if (this.unreadCount != count) unreadCount = count;
  }

  /**
   * text must be non-null because it is lower-cased here; it stays in effect for later binds until
   * clearSearchText is called.
   */
  public void setSearchText(String text)
  {
    hasSearchText = true;
    searchText = text.toLowerCase();
  }

  public void clearSearchText()
  {
    hasSearchText = false;
  }

  /**
   * A change of mode resets messageIdColumn to -1, which makes the next bind without SetColumns
   * reload the plain column indexes for the other cursor shape.
   */
  public void setShowSender(boolean show)
  {
    if (showSender != show)
      messageIdColumn = -1;
    showSender = show;
  }

  /**
   * When true, the title line shows the subject and the second line shows the sender text; when
   * false, the two are swapped.
   */
  public void setShowSubjectInPrimaryView(boolean show)
  {
    showSubjectInPrimary = show;
  }

  /**
   * A null argument keeps whatever maps were set before.
   */
  public void setMessageStatusMap(MailServiceBase.PendingChanges changes)
  {
    if (changes != null)
    {
      readStatusMap = changes.getState("READ");
      flagStatusMap = changes.getState("FLAG");
    }
  }

  /**
   * Clamps the value to 0..5: 7 becomes 5, -2 becomes 0, and 3 stays 3.
   */
  public void setPreviewLinesNumber(int lines)
  {
    if (lines != previewLines)
    {
      if (lines > 5)
      {
        previewLines = 5;
      }
      else if (lines < 0)
      {
        previewLines = 0;
      }
      else
      {
        previewLines = lines;
      }
    }
  }

  public void setGroupUIPosition(int group)
  {
    groupUiPosition = group;
  }

  public void setShowSize(boolean value)
  {
    showSize = value;
  }

  /**
   * Picks the row height for the mode and stores it in the layout params, which onMeasure later
   * reads as the measured height.
   */
  private void updateRowHeight(int viewMode)
  {
    // Expanded group headers take the default height no matter how many preview lines there are.
    if (ListItemUtil.BitFlags.isExpandedGroup(this.viewMode))
    {
      rowHeight = ListItemUtil.getDefaultListItemHeight(this.context);
    }
    else if (ListItemUtil.BitFlags.isTightMode(viewMode))
    {
      rowHeight = ListItemUtil.getListItemHeight2(this.context, 0);
    }
    else if (ListItemUtil.BitFlags.isGroupChild(viewMode))
    {
      // Child rows ask for one line fewer than previewLines: with 3 lines the height is looked up
      // for 2, and with 0 or 1 lines it is looked up for 0.
      if (previewLines > 0)
      {
        rowHeight = ListItemUtil.getListItemHeight2(this.context, previewLines - 1);
      }
      else
      {
        rowHeight = ListItemUtil.getListItemHeight2(this.context, 0);
      }
    }
    else
    {
      rowHeight = ListItemUtil.getListItemHeight2(this.context, previewLines);
    }
    // AbsListView.LayoutParams lets the containing list honor the fixed height; onMeasure calls
    // getLayoutParams().height, so this must run before the first measure.
    setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
  }

  /**
   * Shows the button only for group rows, creating it on first use, and keeps its checked state
   * and accessibility label in line with whether the group is expanded.
   */
  private void updateExpandButton(int viewMode)
  {
    if (ListItemUtil.BitFlags.isGroupItem(this.viewMode))
    {
      showExpandButton = true;
      if (expandButton == null)
      {
        createExpandButton();
      }
      if (ListItemUtil.BitFlags.isExpandedGroup(this.viewMode))
      { // group is expanded
        // setChecked is called only when the state differs, so binding an unchanged row does not
        // toggle the button again.
        if (!expandButton.isChecked())
        {
          expandButton.setChecked(true);
        }
        // The label names the action a tap would perform: collapse when expanded, expand when
        // collapsed.
        expandButton.setContentDescription(appContext.getString(R.string.collapse));
      }
      else
      {
        if (expandButton.isChecked())
        {
          expandButton.setChecked(false);
        }
        expandButton.setContentDescription(appContext.getString(R.string.expand));
      }
    }
    else
    {
      showExpandButton = false;
    }
  }

  /**
   * Syncs the checkbox with the batch-move task first and then with the selection; when both are
   * given, the selection result is applied last and wins.
   */
  private void updateCheckState(int viewMode, BatchMoveTask batchTask, ItemSelection selection)
  {
    if (batchTask != null)
    {
      if (batchTask.contains(messageId))
      {
        if (!checkBox.isChecked())
        {
          checkBox.setChecked(true);
        }
      }
      else
      {
        if (checkBox.isChecked())
        {
          checkBox.setChecked(false);
        }
      }
    }

    if (selection != null)
    {
      // Child rows are tested as single messages, while every other row is tested as a whole group
      // using childCount, so setChildCount should be called before bind.
      if (ListItemUtil.BitFlags.isGroupChild(viewMode))
      {
        if (selection.isMessageSelected(accountId, mailboxId, messageKey, messageId))
        {
          if (!checkBox.isChecked())
          {
            checkBox.setChecked(true);
          }
        }
        else
        {
          if (checkBox.isChecked())
          {
            checkBox.setChecked(false);
          }
        }
      }
      else
      {
        if (selection.isGroupSelected(this.appContext, accountId, messageKey, childCount))
        {
          if (!checkBox.isChecked())
          {
            checkBox.setChecked(true);
          }
        }
        else
        {
          if (checkBox.isChecked())
          {
            checkBox.setChecked(false);
          }
        }
      }
    }
  }

  /**
   * Resolves readFlag from the cursor, lets a pending READ change override it, and from that sets
   * isUnread and, when the row is unread, highlightColor.
   */
  private void bindReadState(int viewMode, Cursor cursor)//the allRead boolean is set in this method
  {
    readFlag = cursor.getInt(readColumn);
    if (readStatusMap != null)
    {
      // a pending local change overrides the stored read flag
      int flags = readStatusMap.getFlags(messageId);
      if (flags != -1)
      {
        readFlag = flags;
      }
    }

    // Group rows keep the allRead value given by setIsAllRead, because a group's read state is not
    // one message's flag.
    if (!ListItemUtil.BitFlags.isGroupItem(this.viewMode))
    {
      allRead = (readFlag != 0);// 0 is unread, and the readFlag is the read flag of a message
    }

    isUnread = !allRead;
    if (isUnread)
    {
      // Needs the account looked up in bind; the current highlightColor is passed along with it.
      highlightColor = ListItemUtil.getAccountColor(account, highlightColor);
    }
  }

  /**
   * Only these four flags are cleared; the bind steps after this can only turn them on, so they
   * never carry over from the previously bound row.
   */
  private void resetFlags()
  {
    showSubject = false;
    showPreview = false;
    showSecondPreview = false;
    showDateText = false;
  }

  /**
   * For every row except an expanded group header, this builds the sender or recipients span and
   * turns on the title line (showSubject), which carries that span.
   */
  private void bindSenderText(int viewMode, Cursor cursor)
  {
    if (!ListItemUtil.BitFlags.isExpandedGroup(this.viewMode))
    {
      showSubject = true;
      senderText = ListItemUtil.buildRecipientsSpan(context, cursor, showSender, toColumn, toStringColumn, ccColumn, ccStringColumn, senderColumn,
          hasSearchText, searchText);
    }
  }

  /**
   * Child rows show no subject. Expanded headers put the subject on the title line; other rows put
   * it on the second line by turning on showPreview. The final argument differs between the two
   * calls.
   */
  private void bindSubjectText(int viewMode, Cursor cursor)
  {
    if (!ListItemUtil.BitFlags.isGroupChild(this.viewMode))
    {
      if (ListItemUtil.BitFlags.isExpandedGroup(this.viewMode))
      {
        showSubject = true;
        subjectText = ListItemUtil.buildSubjectSpan(context, cursor, subjectColumn, subjectTypeColumn, hasSearchText && ListItemUtil.isSearchSubject, searchText,
            false);
      }
      else
      {
        showPreview = true;
        subjectText = ListItemUtil.buildSubjectSpan(context, cursor, subjectColumn, subjectTypeColumn, hasSearchText && ListItemUtil.isSearchSubject, searchText, true);
      }
    }
  }

  /**
   * Child rows put the preview on their second line (showPreview) when in tight mode or when
   * previewLines is non-zero. Normal rows add it as a separate block below (showSecondPreview)
   * only when previewLines > 0 and not in tight mode. Expanded headers get no preview.
   */
  private void bindPreviewText(int viewMode, Cursor cursor)
  {
    if (ListItemUtil.BitFlags.isGroupChild(this.viewMode))
    {
      if (ListItemUtil.BitFlags.isTightMode(viewMode) || previewLines != 0)
      {
        previewText = ListItemUtil.buildSenderSpan(context, cursor, previewColumn, searchText, hasSearchText && ListItemUtil.isSearchDisplayNames);
        showPreview = true;
      }
    }
    else if (!ListItemUtil.BitFlags.isExpandedGroup(this.viewMode))
    {
      if (previewLines > 0 && !ListItemUtil.BitFlags.isTightMode(viewMode))
      {
        previewText = ListItemUtil.buildSenderSpan(context, cursor, previewColumn, searchText, hasSearchText && ListItemUtil.isSearchDisplayNames);
        showSecondPreview = true;
      }
    }
  }

  /**
   * Sets the unread badge for group rows: 5 unread gives "(5)", 150 gives "(99+)", and 0 hides the
   * badge; rows that are not groups never show it.
   */
  private void bindCountText(int viewMode)
  {
    if (ListItemUtil.BitFlags.isGroupItem(this.viewMode))
    {// group mail listItem
      if (unreadCount > 0)
      {
        if (unreadCount > 99)
        {
          countText = "(99+)";
        }
        else
        {
          countText = "(" + Integer.toString(unreadCount) + ")";
        }
        showCount = true;
      }
      else
      {
        showCount = false;
      }
    }
    else
    {
      showCount = false;
    }
  }

  /**
   * Expanded group headers hide every icon. Other rows derive the flag, attachment, read, meeting
   * and importance icons from cursor columns.
   */
  private void bindFlagsAndIcons(int viewMode, Cursor cursor)
  {
    if (ListItemUtil.BitFlags.isExpandedGroup(this.viewMode))
    {
      showFlagButton = false;
      showAttachment = false;
      showReadIcon = false;
      showMeetingIcon = false;
      showImportance = false;
    }
    else
    {

      // The flag button appears only when the account exists and its protocol equals 4, which also
      // means toggleFlag can rely on a non-null account.
      if (((account != null) && (account.getProtocol() == 4)))
      { // for FlagButton
        flagState = cursor.getInt(flagColumn);
        if (flagStatusMap != null)
        {
          int flags = flagStatusMap.getFlags(messageId);
          if (flags != -1)
          {
            flagState = flags;
          }
        }

        // Only the value 2 counts as flagged; toggleFlag writes 2 or 0 back.
        if (flagState == 2)
        {
          flagChecked = true;
        }
        else
        {
          flagChecked = false;
        }
        showFlagButton = true;
      }
      else
      {
        showFlagButton = false;
      }
      // Any positive count shows the attachment icon; onDraw uses the loaded variant only when the
      // count is exactly 2.
      attachmentCount = cursor.getInt(attachmentColumn); // for Attachment/AttachmentLoaded
      if (attachmentCount > 0)
      {
        showAttachment = true;
      }
      else
      {
        showAttachment = false;
      }

      // The value comes from statusColumn; 0 and 2 show the icon and 1 hides it. onDraw then
      // chooses a bitmap by whether the value is 0.
      readState = cursor.getInt(statusColumn);
      switch (readState)
      {
        case 0:
        {
          showReadIcon = true;
          break;
        }
        case 1:
        {
          showReadIcon = false;
          break;
        }
        case 2:
        {
          showReadIcon = true;
          break;
        }
      }

      // Only message class values 6, 7, 20 and 21 show the meeting icon; onDraw draws the cancel
      // bitmap for 7 and the calendar bitmap for the other three.
      meetingType = cursor.getInt(meetingColumn);
      switch (meetingType)
      {
        case 6:
        case 7:
        case 20:
        case 21:
          showMeetingIcon = true; 
          break;
        default:
          showMeetingIcon = false;
          break;
      }
      
      // 1 and 2 show the icon and 0 hides it; onDraw draws the reply bitmap for 1 and the forward
      // bitmap otherwise.
      importanceState = cursor.getInt(importanceColumn);
      switch (importanceState)
      {
        case 0:
        {
          showImportance = false;
          break;
        }
        case 1:
        {
          showImportance = true;
          break;
        }
        case 2:
        {
          showImportance = true;
          break;
        }
      }
    }
  }

  /**
   * Builds the size or date string and measures it with the same paint onDraw uses, so drawing it
   * at rightEdge - dateWidth right-aligns it.
   */
  private void bindDateText(int viewMode, Cursor cursor)
  {
    if (ListItemUtil.BitFlags.isExpandedGroup(this.viewMode))
    {
      showDateText = false;
    }
    else
    {
      showDateText = true;

      mDateOrSize = ListItemUtil.getSizeOrDateText(appContext, cursor, showSize, sizeColumn, dateColumn);

      // Debug-only diagnostics when no text could be built: logs the column indexes and the cursor
      // shape, then the raw size or date value.
      if (DebugFlags.debugLog && mDateOrSize==null)
      {
        Logger.d(logTag, "bindDateText error1>" + viewMode+","+showSize+","+sizeColumn+","+dateColumn+","+accountId+","+mailboxId+","+showSender+","+mailboxIdColumn);
        Logger.d(logTag, "bindDateText error2>" + cursor.getPosition()+","+cursor.getCount()+","+cursor.getColumnCount());
        if (showSize) 
        {
          int size = cursor.getInt(sizeColumn);
          Logger.d(logTag, "_messagesize>" + size + "," + Formatter.formatFileSize(appContext, size));
        }
        else 
        {
          long time = cursor.getLong(dateColumn);
          Logger.d(logTag, "_internaldate>" + time + "," + CharsetUtil.formatDate(appContext, time, DeviceUtils.dateFormatFlag).toString());
        }
      }
      if (mDateOrSize != null)
      {
        // Upper-casing happens before measuring, so dateWidth matches the drawn text.
        mDateOrSize = mDateUpperCase ? mDateOrSize.toUpperCase() : mDateOrSize;
        dateWidth = ListItemUtil.getFixedListSecondaryPaint(this.context).measureText(mDateOrSize, 0, mDateOrSize.length());
      }
      else if (DebugFlags.debugLog)
      {
        Logger.log(logTag, "bindDateText>> mDateOrSize is null ");
      }
    }
  }
  
  /**
   * Binds one cursor row. The order matters: columns are resolved first, ids are read, the account
   * is refreshed, flags are reset, and the bind steps then fill fields that onMeasure, onLayout
   * and onDraw use. The second argument is never read.
   */
  public final void bind(Cursor cursor, int unuse, BatchMoveTask batchTask, ItemSelection selection,
      int viewMode, boolean SetColumns, boolean mDateUpperCase)
  {
    this.viewMode = viewMode;
    this.mDateUpperCase = mDateUpperCase;
    cursorPosition = cursor.getPosition();
    // SetColumns forces the grouped index set. Otherwise the plain set is loaded only when nothing
    // is resolved yet, or when recipients mode is on and the to index is missing; after that the
    // indexes stay cached between binds.
    if (SetColumns)
    {
      setColumnIndexes(showSender);
    }
    else if (messageIdColumn == -1 || (toColumn == -1 && !showSender))
    {
      setColumnIndexesFromCursor(cursor);
    }
    // These reads need the indexes above; a row bound before any index is resolved would ask the
    // cursor for column -1.
    messageKey = cursor.getString(keyColumn);
    messageId = cursor.getLong(messageIdColumn);
    accountId = cursor.getLong(accountIdColumn);
    mailboxId = cursor.getLong(mailboxIdColumn);
    // this check will help us to update the account information while
    // binding mails with different accounts.
    if (account == null || account.getAccountId() != accountId)
    {
      account = AccountPool.AccountLookup.getAccount(appContext, accountId);
    }

    // The account must be current before bindReadState and bindFlagsAndIcons, which both read it.
    resetFlags();
    updateRowHeight(this.viewMode);
    updateExpandButton(this.viewMode);
    updateCheckState(this.viewMode, batchTask, selection);
    bindReadState(this.viewMode, cursor);
    bindSenderText(this.viewMode, cursor);
    bindSubjectText(this.viewMode, cursor);
    bindCountText(this.viewMode);
    bindFlagsAndIcons(this.viewMode, cursor);
    bindDateText(this.viewMode, cursor);
    bindPreviewText(this.viewMode, cursor);
    
    // Every rect and StaticLayout depends on the values just bound, so a new layout pass is
    // requested.
    requestLayout();
    
    // Builds the accessibility text from the non-empty parts, each with a leading space: an
    // expanded group reads only its subject, and any other row reads sender, subject and preview
    // in that order.
    String cs = "";
    if (expandButton != null && expandButton.isChecked())
    {
      if (!TextUtils.isEmpty(subjectText))
      {
        cs += " " + subjectText;
      }
    }
    else
    {
      if (!TextUtils.isEmpty(senderText))
      {
        cs += " " + senderText;
      }
      if (!TextUtils.isEmpty(subjectText))
      {
        cs += " " + subjectText;
      }
      if (!TextUtils.isEmpty(previewText))
      {
        cs += " " + previewText;
      }
    }
    this.setContentDescription(cs);
  }

  /**
   * Read by updateCheckState and dispatchCheckEvent for group rows, so it must be set before bind
   * or before a check tap.
   */
  public void setChildCount(int count)
  {
    childCount = count;
  }

  /**
   * Flips the flag state between 2 and any other value (0 when it was 2, 2 otherwise) and hands a
   * Request carrying the message, its mailbox and the old read flag to the mail service's
   * pauseRequest.
   */
  private void toggleFlag()
  {
    if (targetHost instanceof MailListFragment)
    {
      ((MailListFragment) targetHost).callback.onItemTouched();
    }

    //toggle flag
    if (flagState == 2)
    {
      flagState = 0;
    }
    else
    {
      flagState = 2;
    }

    // service may be null; the request is then built but not handed to anything.
    MailServiceBase service = RequestController.getInstance(appContext);
    MailMessage msg = new MailMessage(messageId, null, null);
    msg.setAccountId(accountId);
    msg.setMailboxId(mailboxId);
    msg.setGroup(messageKey);
    // account is non-null here, because the flag button that leads to this call is shown only when
    // an account was found.
    Mailbox mailbox = account.getMailbox(mailboxId);
    // The new flag state travels in the message's type field.
    msg.type = flagState;
    Bundle extras = new Bundle();
    extras.putParcelable("Mailbox", mailbox);
    extras.putParcelable("MailMessage", msg);
    extras.putInt("oldRead", readFlag);
    Request req = new Request();
    req.copy = 8;
    req.extras = extras;
    req.setAccountId(accountId);

    if (service != null)
    {
      service.pauseRequest(req);
    }
  }

  /**
   * Loads the grouped column indexes. The sender branch sets senderColumn, and the recipients
   * branch sets the to and cc columns instead, leaving the other mode's fields as they were.
   */
  private void setColumnIndexes(boolean showSender)
  {
    if (showSender)
    {
      messageIdColumn = MailProviderContract.groupedMessageIdIndex;
      senderColumn = MailProviderContract.groupedSenderIndex;
      subjectColumn = MailProviderContract.groupedSubjectIndex;
      dateColumn = MailProviderContract.groupedInternalDateIndex;
      flagColumn = MailProviderContract.groupedFlagsIndex;
      readColumn = MailProviderContract.groupedReadIndex;
      sizeColumn = MailProviderContract.groupedMessageSizeIndex;
      attachmentColumn = MailProviderContract.groupedIncAttachmentIndex;
      importanceColumn = MailProviderContract.groupedMailActIndex;
      subjectTypeColumn = MailProviderContract.groupedSubjTypeIndex;
      statusColumn = MailProviderContract.groupedImportanceIndex;
      meetingColumn = MailProviderContract.groupedMessageClassIntIndex;
      accountIdColumn = MailProviderContract.groupedAccountIndex;
      mailboxIdColumn = MailProviderContract.groupedMailboxIdIndex;
      keyColumn = MailProviderContract.groupedGroupIndex;
      previewColumn = MailProviderContract.groupedPreviewIndex;
    }
    else
    {
      messageIdColumn = MailProviderContract.groupedRecipientsMessageIdIndex;
      subjectColumn = MailProviderContract.groupedRecipientsSubjectIndex;
      dateColumn = MailProviderContract.groupedRecipientsInternalDateIndex;
      flagColumn = MailProviderContract.groupedRecipientsFlagsIndex;
      readColumn = MailProviderContract.groupedRecipientsReadIndex;
      sizeColumn = MailProviderContract.groupedRecipientsMessageSizeIndex;
      attachmentColumn = MailProviderContract.groupedRecipientsIncAttachmentIndex;
      importanceColumn = MailProviderContract.groupedRecipientsMailActIndex;
      subjectTypeColumn = MailProviderContract.groupedRecipientsSubjTypeIndex;
      statusColumn = MailProviderContract.groupedRecipientsImportanceIndex;
      meetingColumn = MailProviderContract.groupedRecipientsMessageClassIntIndex;
      accountIdColumn = MailProviderContract.groupedRecipientsAccountIndex;
      mailboxIdColumn = MailProviderContract.groupedRecipientsMailboxIdIndex;
      toColumn = MailProviderContract.groupedRecipientsToIndex;
      toStringColumn = MailProviderContract.groupedRecipientsToStringIndex;
      ccColumn = MailProviderContract.groupedRecipientsCcIndex;
      ccStringColumn = MailProviderContract.groupedRecipientsCcStringIndex;
      keyColumn = MailProviderContract.groupedRecipientsGroupIndex;
      previewColumn = MailProviderContract.groupedRecipientsPreviewIndex;
    }
  }

  /**
   * Despite its parameter, this reads no column from the cursor; it copies fixed plain-list
   * indexes from MailProviderContract, picked by the showSender field.
   */
  private void setColumnIndexesFromCursor(Cursor cursor)
  {
    if (showSender)
    {
      messageIdColumn = MailProviderContract.idIndex;
      senderColumn = MailProviderContract.senderIndex;
      subjectColumn = MailProviderContract.subjectIndex;
      dateColumn = MailProviderContract.internalDateIndex;
      flagColumn = MailProviderContract.flagsIndex;
      readColumn = MailProviderContract.readIndex;
      sizeColumn = MailProviderContract.messageSizeIndex;
      attachmentColumn = MailProviderContract.incAttachmentIndex;
      importanceColumn = MailProviderContract.mailActIndex;
      subjectTypeColumn = MailProviderContract.subjTypeIndex;
      statusColumn = MailProviderContract.importanceIndex;
      meetingColumn = MailProviderContract.messageClassIntIndex;
      accountIdColumn = MailProviderContract.accountIndex;
      mailboxIdColumn = MailProviderContract.mailboxIdIndex;
      keyColumn = MailProviderContract.groupIndex;
      previewColumn = MailProviderContract.previewIndex;
    }
    else
    {
      messageIdColumn = MailProviderContract.recipientsIdIndex;
      subjectColumn = MailProviderContract.recipientsSubjectIndex;
      dateColumn = MailProviderContract.recipientsInternalDateIndex;
      flagColumn = MailProviderContract.recipientsFlagsIndex;
      readColumn = MailProviderContract.recipientsReadIndex;
      sizeColumn = MailProviderContract.recipientsMessageSizeIndex;
      attachmentColumn = MailProviderContract.recipientsIncAttachmentIndex;
      importanceColumn = MailProviderContract.recipientsMailActIndex;
      subjectTypeColumn = MailProviderContract.recipientsSubjTypeIndex;
      statusColumn = MailProviderContract.recipientsImportanceIndex;
      meetingColumn = MailProviderContract.recipientsMessageClassIntIndex;
      accountIdColumn = MailProviderContract.recipientsAccountIndex;
      mailboxIdColumn = MailProviderContract.recipientsMailboxIdIndex;
      toColumn = MailProviderContract.recipientsToIndex;
      toStringColumn = MailProviderContract.recipientsToStringIndex;
      ccColumn = MailProviderContract.recipientsCcIndex;
      ccStringColumn = MailProviderContract.recipientsCcStringIndex;
      keyColumn = MailProviderContract.recipientsGroupIndex;
      previewColumn = MailProviderContract.recipientsPreviewIndex;
    }

  }

  /**
   * Only a MailListFragment target gets callbacks from this row.
   */
  public void setTargetHost(Object target)
  {
    targetHost = target;
  }

  /**
   * Reports a checkbox tap to the host fragment: as a single message for child rows, as a whole
   * group with its message ids for group headers, and by cursor position for ungrouped lists.
   */
  final void dispatchCheckEvent()
  {
    if (ListItemUtil.BitFlags.isGroupedMode(viewMode))
    {
      if (ListItemUtil.BitFlags.isGroupChild(viewMode))
      {
        if (targetHost instanceof MailListFragment)
        {
          ((MailListFragment) targetHost).callback.onItemTouched();
          ((MailListFragment) targetHost).setCmdBarForMail(accountId, mailboxId,
              messageId, messageKey, readFlag);
        }
      }
      else
      {
        // Needs listCallbacks from the four-argument constructor, and its groupCursor must be a
        // GroupCursor2 or the cast fails.
        ListResult messageIdList = ((GroupCursor2) (listCallbacks.groupCursor))
            .getMessageIdsByGroupPosition(groupUiPosition);
        if (DebugFlags.debugLog)
        {
          Logger.log(logTag, "mCheckEvent(accountId, mailboxId, messageId, mGroup,"
              + " messageIdList)>" + accountId + "," + mailboxId + ","
              + messageId + "," + messageKey + "," + messageIdList);
        }
        if (targetHost instanceof MailListFragment)
        {
          ((MailListFragment) targetHost).callback.onItemTouched();
          ((MailListFragment) targetHost).setCmdBarForGroup(accountId, mailboxId,
              keyColumn, messageKey, allRead, messageIdList, childCount);
        }
      }
    }
    else
    {
      if (targetHost instanceof MailListFragment)
      {
        ((MailListFragment) targetHost).callback.onItemTouched();
        ((MailListFragment) targetHost).updateCmdBar(cursorPosition, readFlag, false);
      }
    }
  }

  /**
   * Expands or collapses this row's group in the expandable list, doing nothing unless the list
   * view, adapter and group cursor are all present.
   */
  final void toggleGroupExpansion()
  {
    if (mExpandableListView != null)
    {
      ExpandableListAdapter expandableListAdapter = mExpandableListView.getExpandableListAdapter();
      if (expandableListAdapter != null)
      {
        GroupCursor curGroupCursor = (GroupCursor) expandableListAdapter.getGroup(groupUiPosition);
        if (curGroupCursor != null)
        {
          int curCursorPosition = curGroupCursor.getPosition();
          // The cursor is moved to this group's row so the _group and _account reads below refer
          // to it; if the move fails, nothing happens.
          if (curGroupCursor.moveToPosition(groupUiPosition))
          {
            if (targetHost instanceof MailListFragment)
            {
              ((MailListFragment) targetHost).callback.onItemTouched();
            }

            if (DebugFlags.debugLog)
            {
              Logger.log(logTag, "mGroupPositionInUI = " + groupUiPosition
                  + " curCursorPosition = " + curCursorPosition);
            }

            if (!mExpandableListView.isGroupExpanded(groupUiPosition))
            {
              // After expanding, the group is selected and its key and account are recorded in the
              // list state.
              mExpandableListView.expandGroup(groupUiPosition);
              mExpandableListView.setSelectedGroup(groupUiPosition);
              listCallbacks.setExpandedGroup(curGroupCursor.getString(curGroupCursor
                  .getColumnIndexOrThrow("_group")));
              listCallbacks.setExpandedAccount(curGroupCursor.getLong(curGroupCursor
                  .getColumnIndexOrThrow("_account")));
              // restore the cursor position used by the adapter
              curGroupCursor.moveToPosition(curCursorPosition);
            }
            else
            {
              mExpandableListView.collapseGroup(groupUiPosition);
            }
            if (DebugFlags.debugLog)
            {
              Logger.log(
                  logTag,
                  "mMailThreadExpandListAdapter.getGroupId(curCursorPosition) = "
                      + mailThreadExpandListAdapter.getGroupId(curCursorPosition));
            }
          }
        }
      }
    }
  }

  /**
   * Hit-tests three regions in order, checkbox then flag then expand button, and acts only on
   * ACTION_UP. Every event inside a region returns true, so the down event is claimed and the
   * matching up arrives here; taps outside the regions go to the default handling.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (DebugFlags.debugLog)
    {
      Logger.log(logTag, "onTouchEvent>" + event);
    }
    boolean consumed = false;
    int touchX = (int)event.getX();
    int touchY = (int)event.getY();
    int eventAction = event.getAction();
    // Besides the checkbox rect, a band from x 0 to the checkbox's right edge plus 1.2 times its
    // width is passed over the full row height; for a checkbox spanning 20..60 that bound is 60 +
    // 48 = 108.
    if (ListItemUtil.isPointInRectExcluding(touchX, touchY, checkRect.left, checkRect.right, checkRect.top, checkRect.bottom, 0,
        (int) (checkRect.right + 1.2 * (checkRect.right - checkRect.left)), 0, rowHeight))
    {
      if (eventAction == MotionEvent.ACTION_UP)
      {
        checkBox.performClick();
      }
      consumed = true;
    }
    else
    {
      // The flag target extends two icon widths left of the icon: for a flag rect of 300..340 the
      // area starts at 220. With an inline expand button it ends at the icon's right edge over the
      // full row; otherwise it reaches the view's right edge but only down to the first row plus
      // its gap.
      if (showFlagButton && !ListItemUtil.BitFlags.isExpandedGroup(viewMode)
          && (ListItemUtil.BitFlags.isInlineExpandButton(viewMode) ? ListItemUtil.isPointInRect(touchX, touchY, 
              flagRect.left - (flagRect.right - flagRect.left) * 2, flagRect.right, 0, rowHeight)
            : ListItemUtil.isPointInRect(touchX, touchY,
              flagRect.left - (flagRect.right - flagRect.left) * 2, viewWidth, 0, spec.firstRowHeight + spec.firstRowGap)))
      {
        if (eventAction == MotionEvent.ACTION_UP)
        {
          // flagChecked is flipped here for the immediate redraw, and toggleFlag flips flagState,
          // so both change together; only the flag rect is invalidated.
          flagChecked = !flagChecked;
          toggleFlag();
          invalidate(flagRect.left, flagRect.top, flagRect.right, flagRect.bottom);
        }
        consumed = true;
      }
      else
      {
        // With a separate (not inline) button on a collapsed row, the outer bounds start below the
        // first row; otherwise they cover the full row height. Both extend one button width to the
        // left of the button.
        if (showExpandButton
            && (!ListItemUtil.BitFlags.isInlineExpandButton(viewMode) && !ListItemUtil.BitFlags.isExpandedGroup(viewMode) ?
                ListItemUtil.isPointInRectExcluding(touchX, touchY, spec.expandButtonLeft, spec.expandButtonLeft + spec.expandButtonWidth, buttonY, buttonY + spec.expandButtonHeight,
                  spec.expandButtonLeft - spec.expandButtonWidth, viewWidth, spec.firstRowHeight, rowHeight) :
                ListItemUtil.isPointInRectExcluding(touchX, touchY, spec.expandButtonLeft, spec.expandButtonLeft + spec.expandButtonWidth,
                buttonY, buttonY + spec.expandButtonHeight, spec.expandButtonLeft - spec.expandButtonWidth, viewWidth, 0, rowHeight)
            ))
        {
          if (eventAction == MotionEvent.ACTION_UP)
          {
            expandButton.performClick();
          }
          consumed = true;
        }// if expand button
        else
        {
          // Anything outside the three targets falls back to ViewGroup's default handling.
          consumed = super.onTouchEvent(event);
        }
      }
    }

    return consumed;
  }

  /**
   * Computes the icon strip of the first row and the title rectangle: it finds the right edge and
   * bottom of that row for the mode, then places icons from right to left, each one moving the
   * edge left.
   */
  private void getFirstRowCoordinates()
  {
    int top = 0, right = 0;

    // Expanded headers place the row below the expand button and keep a medium margin clear of it.
    if (ListItemUtil.BitFlags.isExpandedGroup(viewMode))
    {
      right = spec.expandButtonLeft;
      top = spec.expandButtonTop;
      top += spec.expandButtonHeight;
      right -= ListItemUtil.getMarginM(this.appContext);
    }
    else
    {
      if (ListItemUtil.BitFlags.isInlineExpandButton(viewMode))
      {
        // An inline layout stops at the unread badge when it is shown, and otherwise a margin left
        // of the expand button.
        if (showCount)
        {
          right = spec.countLeft;
        }
        else
        {
          right = spec.expandButtonLeft - ListItemUtil.getMarginM(this.appContext);
        }
        top = spec.iconTop;
        top += spec.iconHeight + ListItemUtil.getListItemPaddingTop2(this.context, previewLines);
      }
      else
      {
        right = spec.iconsStart;
        right += spec.iconWidth;
        top = spec.iconTop;
        top += spec.iconHeight + ListItemUtil.getListItemPaddingTop2(this.context, previewLines);
      }
    }

    // icons are laid out from right to left
    if (showFlagButton)
    {
      // Each icon takes one icon width plus the leading from the running edge; with right=400, an
      // icon width of 32 and leading 4, the flag spans 368..400 and the attachment 332..364 when
      // both are shown.
      flagRect.left = right - spec.iconWidth;
      flagRect.top = top - spec.iconHeight;
      flagRect.right = right;
      flagRect.bottom = top;
      right = right - spec.iconWidth - ListItemUtil.getLeading(appContext);
    }
    if (showAttachment)
    {
      attachRect.left = right - spec.iconWidth;
      attachRect.right = right;
      attachRect.top = top - spec.iconHeight;
      attachRect.bottom = top; // rect of attach icon
      right = right - spec.iconWidth - ListItemUtil.getLeading(appContext);
    }

    if (showMeetingIcon)
    { // meeting request icon
      meetingRect.left = right - spec.iconWidth;
      meetingRect.right = right;
      meetingRect.top = top - spec.iconHeight;
      meetingRect.bottom = top;
      right = right - spec.iconWidth - ListItemUtil.getLeading(appContext);
    }

    if (showReadIcon)
    {
      readRect.left = right - spec.iconWidth;
      readRect.right = right;
      readRect.top = top - spec.iconHeight;
      readRect.bottom = top;
      right = right - spec.iconWidth - ListItemUtil.getLeading(appContext);
    }

    // The title ends where the last placed icon begins. Expanded headers use the second-line box
    // instead, ending at the icon edge only when no unread badge is shown.
    if (showSubject)
    {
      if (ListItemUtil.BitFlags.isExpandedGroup(viewMode))
      {
        subjectRect.top = spec.secondLineTop;
        subjectRect.bottom = spec.secondLineTop + spec.secondLineHeight;
        subjectRect.left = spec.secondLineLeft;
        if (showCount)
        {
          subjectRect.right = spec.secondLineLeft + spec.secondLineWidth;
        }
        else
        {
          subjectRect.right = right;
        }
      }
      else
      {
        if (ListItemUtil.BitFlags.isGroupChild(viewMode))
        {
          // Child rows are indented by the M3 margin, the same indent applied to their checkbox,
          // second line and importance icon.
          subjectRect.left = spec.titleLeft + ListItemUtil.getMarginM3(this.appContext);
        }
        else
        {
          subjectRect.left = spec.titleLeft;
        }
        subjectRect.right = right;
        subjectRect.top = spec.titleTop + ListItemUtil.getListItemPaddingTop2(this.context, previewLines);
        subjectRect.bottom = spec.titleTop + spec.titleHeight;
      }
    }
  }

  /**
   * Returns a layout that fits source within rightLeft - leftRight pixels. It first tries the
   * platform's end ellipsizing on one wide line; if that still overruns, it wraps at the width and
   * cuts the text by hand.
   */
  private static StaticLayout ellipsizeLayout(CharSequence source, TextPaint paint, int leftRight,
      int rightLeft)
  {
    // A null source is treated as empty so the layouts below can still be built.
    if (source == null)
      source = "";

    int maxWidth = rightLeft - leftRight;
    int sourceWidth = (int) Math.ceil(Layout.getDesiredWidth(source, paint));
    // The layout is 100 px wider than the text so it stays on one line, while the ellipsize width
    // makes the platform truncate it at maxWidth.
    StaticLayout layout = new StaticLayout(source, 0, source.length(), paint,
        sourceWidth + 100, Layout.Alignment.ALIGN_NORMAL, 1, 0, false,
        TextUtils.TruncateAt.END, maxWidth);
    // If the first line still reaches past leftRight + maxWidth, the text is laid out again,
    // wrapped at maxWidth.
    if (layout.getLineRight(0) > leftRight + maxWidth)
    {
      layout = new StaticLayout(source, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL,
          1, 0, false);
      if (layout.getLineCount() > 1)
      {
        // The cut keeps six characters less than the first wrapped line holds: if line one ends at
        // offset 30, the text becomes its first 24 characters plus "...", and an offset at or
        // below 0 leaves just "...".
        int offset = layout.getLineEnd(0) - 6;
        // SpannableStringBuilder.subSequence returns another SpannableStringBuilder, so its spans
        // survive; any other CharSequence is turned into a plain String here.
        if (source instanceof SpannableStringBuilder)
        {
          SpannableStringBuilder ssb = (SpannableStringBuilder) source.subSequence(0,
              offset > 0 ? offset : 0);
          ssb.append("...");
          source = ssb;
        }
        else
        {
          source = source.subSequence(0, offset > 0 ? offset : 0) + "...";
        }
        layout = new StaticLayout(source, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL,
            1, 0, false);
      }
    }
    return layout;
  }

  /**
   * Fetches the layout spec for the current width, row height, screen mode and view mode, uses the
   * height from bind's layout params, and sizes and positions the checkbox.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    // A new spec object is fetched on every measure; onLayout and onDraw read the values from the
    // latest one.
    spec = MailItemLayouts.getLayoutSpec(this.context, this.rowHeight,
                    this.viewWidth, DeviceUtils.getScreenMode(this.appContext), this.viewMode);
    setMeasuredDimension(viewWidth, getLayoutParams().height);
    if (ListItemUtil.BitFlags.isGroupChild(viewMode))
    {
      checkRect.left = spec.checkBoxLeft + ListItemUtil.getMarginM3(this.appContext);
    }
    else
    {
      checkRect.left = spec.checkBoxLeft;
    }

    checkRect.right = checkRect.left + spec.checkBoxWidth;

    // Child rows with no preview outside tight mode, and expanded headers, center the checkbox:
    // with rowHeight 100 and a checkbox height of 40, the top is 30.
    if ((ListItemUtil.BitFlags.isGroupChild(viewMode) && previewLines == 0 && !ListItemUtil.BitFlags
        .isTightMode(viewMode)) || ListItemUtil.BitFlags.isExpandedGroup(viewMode))
    {
      checkRect.top = (this.rowHeight - spec.checkBoxHeight) / 2;
    }
    else
    {
      checkRect.top = ListItemUtil.getCheckBoxPaddingTop2(this.context, previewLines);
    }

    checkRect.bottom = checkRect.top + spec.checkBoxHeight;
    // The importance icon is drawn directly below the checkbox, so its top follows the checkbox
    // bottom computed here.
    spec.importanceIconTop = checkRect.bottom;

    checkBox.measure(
        MeasureSpec.makeMeasureSpec(checkRect.right - checkRect.left,
            MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(checkRect.bottom - checkRect.top,
            MeasureSpec.EXACTLY));
    // An expand button left over from an earlier group bind is measured to 0x0 so a non-group row
    // does not show it.
    if (showExpandButton)
    {
      expandButton.measure(
          MeasureSpec.makeMeasureSpec(spec.expandButtonWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(spec.expandButtonHeight, MeasureSpec.EXACTLY));
    }
    else if (expandButton != null)
    {
      expandButton.measure(
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
    }
  }

  /**
   * Computes the rectangles for the title, second line and preview block, positions both child
   * views, and builds every StaticLayout that onDraw paints.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    getFirstRowCoordinates();
    // The date and the second line end at the badge or the expand button in inline mode, and at
    // the spec's date edge otherwise.
    if (ListItemUtil.BitFlags.isInlineExpandButton(viewMode))
    {
      if (showCount)
        rightEdge = spec.countLeft;
      else
        rightEdge = spec.expandButtonLeft - ListItemUtil.getMarginM(this.appContext);
    }
    else
    {
      rightEdge = spec.dateRight;
    }
    // The second line ends the widest possible date width plus a margin left of rightEdge, so the
    // date drawn at rightEdge never overlaps it.
    if (showPreview)
    {
      senderRect.top = spec.secondLineTop + ListItemUtil.getListItemPaddingTop2(this.context, previewLines);
      senderRect.bottom = senderRect.top + spec.secondLineHeight;
      if (ListItemUtil.BitFlags.isGroupChild(viewMode))
      {
        senderRect.left = spec.secondLineLeft + ListItemUtil.getMarginM3(this.appContext);
      }
      else
      {
        senderRect.left = spec.secondLineLeft;
      }

      if (ListItemUtil.BitFlags.isTightMode(viewMode))
      {
        int padding_xs2 = ListItemUtil.getMarginM(this.appContext);
        senderRect.right = (int) (rightEdge - ListItemUtil.getMaxDateTextWidth(this.context) - padding_xs2);
      }
      else
      {
        senderRect.right = (int) (rightEdge - ListItemUtil.getMaxDateTextWidth(this.context) - ListItemUtil.getMarginXs(this.appContext));
      }
    }
    // The baseline sits one ascent below the second line's top plus the padding, so the date
    // shares the second line.
    textBaseline = spec.secondLineTop - spec.secondLineAscent
        + ListItemUtil.getListItemPaddingTop2(this.context, previewLines);
    // The preview block runs from the third line down to the row bottom and matches the second
    // line's right edge when an expand button is shown.
    if (showSecondPreview)
    {
      previewRect.left = spec.secondLineLeft;
      previewRect.top = spec.thirdLineTop + ListItemUtil.getListItemPaddingTop2(this.context, previewLines);
      previewRect.bottom = rowHeight;
      if (showExpandButton)
      {
        previewRect.right = senderRect.right;
      }
      else
      {
        previewRect.right = spec.iconsStart + spec.iconWidth - checkRect.right;
      }
    }
    checkBox.layout(checkRect.left, checkRect.top, checkRect.right, checkRect.bottom);
    if (showExpandButton)
    {
      // Grouped rows with a separate button center it below the first row: with firstRowHeight 40,
      // a gap of 8, rowHeight 120 and a button height of 48, buttonY = 48 + ceil(24 / 2.0) = 60.
      if (ListItemUtil.BitFlags.isGroupedMode(viewMode) && !ListItemUtil.BitFlags.isInlineExpandButton(viewMode))
      {
        // center the button in the space below the first row
        buttonY = spec.firstRowHeight + spec.firstRowGap
            + (int) Math.ceil((rowHeight - spec.firstRowHeight - spec.firstRowGap - spec.expandButtonHeight) / 2.0);
      }
      else
      {
        buttonY = spec.expandButtonTop;
      }
      expandButton.layout(spec.expandButtonLeft, buttonY, spec.expandButtonLeft + spec.expandButtonWidth, buttonY + spec.expandButtonHeight);
    }
    else if (expandButton != null)
    {
      expandButton.layout(0, 0, 0, 0);
    }
    // The badge is right-aligned at countRight and is exactly as wide as its measured text;
    // countText is always set whenever showCount is true.
    if (showCount)
    {
      if (ListItemUtil.BitFlags.isGroupedMode(viewMode) && !ListItemUtil.BitFlags.isInlineExpandButton(viewMode))
      {
        countRect.top = spec.firstRowHeight + spec.firstRowGap
            + (int) Math.ceil((rowHeight - spec.firstRowHeight - spec.firstRowGap - spec.countHeight) / 2.0);
      }
      else
      {
        countRect.top = spec.countTop;
      }
      countRect.bottom = countRect.top + spec.countHeight;
      countPaint.set(ListItemUtil.getNotificationInfoPaint(this.context));

      // The badge is drawn in the account highlight color found by bindReadState.
      countPaint.setColor(highlightColor);
      countWidth = countPaint.measureText(countText, 0, countText.length());
      countRect.left = (int) (spec.countRight - countWidth);
      countRect.right = spec.countRight;
      countLayout = new StaticLayout(countText, countPaint, countRect.right - countRect.left,
          Layout.Alignment.ALIGN_CENTER, 1, 0, false);
    }
    if (showPreview)
    {

      SpannableStringBuilder sender = new SpannableStringBuilder();
      senderPaint.set(ListItemUtil.getMail02Paint(this.context));
      // Child rows show their preview on the second line; other rows show the subject, or the
      // sender text when showSubjectInPrimary is set, with an unread row using the highlight color
      // and fake bold.
      if (ListItemUtil.BitFlags.isGroupChild(viewMode) && !TextUtils.isEmpty(previewText))
      {
        sender.append(previewText);
        if (isUnread)
        {
          senderPaint.set(ListItemUtil.getListPrimaryXsPaint(this.context));
        }
        else
        {
          senderPaint.set(ListItemUtil.getMail08Paint(this.context));
        }
      }
      else if (!(ListItemUtil.BitFlags.isExpandedGroup(viewMode)) && !TextUtils.isEmpty( showSubjectInPrimary ? senderText : subjectText))
      {
        sender.append( showSubjectInPrimary ? senderText :subjectText );
        if (isUnread)
        {
          senderPaint.set(ListItemUtil.getMail01Paint(this.context));
          senderPaint.setColor(highlightColor);
          senderPaint.setFakeBoldText(true);
        }
        else
        {
          senderPaint.set(ListItemUtil.getMail02Paint(this.context));
          senderPaint.setFakeBoldText(false);
        }
      }

      // determine the line number of senderLayout
      int line = 1; // most layouts show only one line for senderLayout
      // Child rows outside tight mode allow previewLines lines; they only reach this branch with
      // previewLines non-zero, because bindPreviewText turns showPreview on for them only in tight
      // mode or when previewLines != 0.
      if (ListItemUtil.BitFlags.isGroupChild(viewMode))
      {
        if (ListItemUtil.BitFlags.isTightMode(viewMode))
        {
          line = 1;
        }
        else
        {
          line = previewLines;
        }

      }
      if (line == 1)
      {// if the senderLayout is only one line
        senderLayout = ellipsizeLayout(sender, senderPaint, senderRect.left, senderRect.right);
      }
      else
      {
        senderLayout = new StaticLayout(sender, senderPaint, senderRect.right - senderRect.left,
            Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        // Text that wraps past the allowed lines is cut six characters before the end of the last
        // allowed line: with two lines ending at offset 80, the first 74 characters are kept plus
        // "...".
        if (senderLayout.getLineCount() > line)
        {
          SpannableStringBuilder ssb = null;
          int offset = senderLayout.getLineEnd(line - 1) - 6;
          ssb = (SpannableStringBuilder) sender.subSequence(0,
              offset > 0 ? offset : 0);
          ssb.append("...");
          senderLayout = new StaticLayout(ssb, senderPaint, senderRect.right - senderRect.left,
              Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        }
      }

      // Set only when a layout meant to hold one line came back from ellipsizeLayout with extra
      // lines, which onDraw then clips away.
      if (senderLayout.getLineCount() > line && line == 1)
      {
        subjectEllipsized = true;
      }
      else
      {
        subjectEllipsized = false;
      }
    }

    // Unread titles use the bold primary paint; expanded headers then switch to their own paint,
    // tinted with the highlight color when unread.
    if (showSubject)
    {
      if (isUnread)
      {
        subjectPaint.set(ListItemUtil.getListPrimaryBoldPaint(this.context));
        subjectPaint.setFakeBoldText(true);
      }
      else
      {
        subjectPaint.set(ListItemUtil.getMail07Paint(this.context));
        subjectPaint.setFakeBoldText(false);
      }
      if (ListItemUtil.BitFlags.isExpandedGroup(viewMode))
      {
        if (isUnread)
        {
          subjectPaint.set(ListItemUtil.getMail03Paint(this.context));
          subjectPaint.setColor(highlightColor);
          subjectPaint.setFakeBoldText(true);
        }
        else
        {
          subjectPaint.set(ListItemUtil.getMail07Paint(this.context));
          subjectPaint.setFakeBoldText(false);
        }
      }

      // determine the line number of titleLayout
      int line = 1;
      // Expanded headers allow two title lines and cut the subject the same way as the second line
      // when it would need more.
      if (ListItemUtil.BitFlags.isExpandedGroup(viewMode))
      {
        line = 2;
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(subjectText);

        titleLayout = new StaticLayout(ssb, subjectPaint, subjectRect.right
                - subjectRect.left, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        if (titleLayout.getLineCount() > line)
        {
          int offset = titleLayout.getLineEnd(line - 1) - 6;
          ssb = (SpannableStringBuilder) ssb.subSequence(0,
              offset > 0 ? offset : 0);
          ssb.append("...");

          titleLayout = new StaticLayout(ssb, subjectPaint, subjectRect.right
              - subjectRect.left, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        }
      }
      else
      {// the case of one line
        // Single-line titles go through ellipsizeLayout; child rows always show the sender text,
        // and other rows follow showSubjectInPrimary.
        if (ListItemUtil.BitFlags.isGroupChild(viewMode))
        {
          titleLayout = ellipsizeLayout(senderText, subjectPaint,
              subjectRect.left, subjectRect.right);
        }
        else
        {
          titleLayout = ellipsizeLayout((showSubjectInPrimary ? subjectText : senderText) , subjectPaint,
              subjectRect.left, subjectRect.right);
        }
      }
    }
    // The separate preview block exists only for non-tight, non-child rows with previewLines > 0.
    // Exactly one line is ellipsized in place; more lines are wrapped and cut at the last allowed
    // line.
    if (showSecondPreview && !TextUtils.isEmpty(previewText))
    {
      SpannableStringBuilder sender = new SpannableStringBuilder();

      sender.append(previewText);

      if (isUnread)
      {
        previewPaint.set(ListItemUtil.getListPrimaryXsPaint(this.context));
      }
      else
      {
        previewPaint.set(ListItemUtil.getMail08Paint(this.context));
      }

      int line = previewLines;
      if (line == 1)
      {
        previewLayout = ellipsizeLayout(sender, previewPaint, previewRect.left, previewRect.right);
      }
      else
      {
        previewLayout = new StaticLayout(sender, previewPaint, previewRect.right - previewRect.left,
            Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        if (previewLayout.getLineCount() > line)
        {
          SpannableStringBuilder ssb = null;
          int offset = previewLayout.getLineEnd(line - 1) - 6;
          ssb = (SpannableStringBuilder) sender.subSequence(0, offset > 0 ? offset : 0);
          ssb.append("...");
          previewLayout = new StaticLayout(ssb, previewPaint,
                  previewRect.right - previewRect.left, Layout.Alignment.ALIGN_NORMAL,
                  1, 0, false);
        }
      }
    }
  }

  /**
   * Draws the icons at the positions from getFirstRowCoordinates, then each enabled text layout
   * translated to its rectangle, then the date right-aligned on the second line's baseline.
   */
  @Override
  protected void onDraw(Canvas canvas)
  {
    if (showMeetingIcon)
      canvas.drawBitmap(meetingType == 7?ListItemUtil.getCancelIndicator(this.appContext):ListItemUtil.getCalendarIndicator(this.appContext),
                        meetingRect.left, meetingRect.top, null);
    if (showReadIcon)
      canvas.drawBitmap(readState == 0 ? ListItemUtil.getLowPriorityIndicator(this.appContext) : ListItemUtil.getHighPriorityIndicator(this.appContext), readRect.left, readRect.top, null);
    if (showAttachment)
      canvas.drawBitmap(attachmentCount == 2 ? ListItemUtil.getAttachmentLoadedIndicator(this.appContext) : ListItemUtil.getAttachmentIndicator(this.appContext), attachRect.left, attachRect.top, null);
    if (showFlagButton)
      canvas.drawBitmap(flagChecked ? ListItemUtil.getFlagOn(this.appContext) : ListItemUtil.getFlagRest(this.appContext), flagRect.left, flagRect.top, null);
    if (showImportance)
    {
      // Child rows indent the importance icon by the same M3 margin as their checkbox.
      int left = ListItemUtil.BitFlags.isGroupChild(viewMode) ? spec.importanceIconLeft + ListItemUtil.getMarginM3(this.appContext) : spec.importanceIconLeft;
      canvas.drawBitmap(importanceState == 1 ? ListItemUtil.getReplyIndicator(this.appContext) : ListItemUtil.getForwardIndicator(this.appContext),
                        left, spec.importanceIconTop, null);
    }

    if (showSubject)
    {
      canvas.save();
      // Expanded headers and child rows without preview outside tight mode center the title
      // vertically: with rowHeight 100 and a layout height of 40, it is drawn at y 30.
      if (ListItemUtil.BitFlags.isExpandedGroup(viewMode) ||
          (ListItemUtil.BitFlags.isGroupChild(viewMode) && previewLines == 0 && (!ListItemUtil.BitFlags.isTightMode(viewMode))))
      {
        // vertically centered in the row
        canvas.translate(subjectRect.left, (rowHeight - titleLayout.getHeight()) / 2);
      }
      else
      {
        // Otherwise the text is centered inside its line box by half the gap between the line
        // height and the text height, rounded up.
        canvas.translate(subjectRect.left, (float) subjectRect.top
                + (float) Math.ceil((spec.titleHeight - (spec.titleTextBottom - spec.titleTextTop)) / 2.0));
      }
      titleLayout.draw(canvas);
      canvas.restore();
    }
    if (showPreview)
    {
      canvas.save();
      canvas.translate(senderRect.left, (float) senderRect.top + (float) Math.ceil((spec.secondLineHeight - (spec.secondLineTextBottom - spec.secondLineTextTop)) / 2.0));

      // Clipping one pixel short of the rect height hides any wrapped lines past the first.
      if (subjectEllipsized)
        canvas.clipRect(0, 0, senderRect.right - senderRect.left, senderRect.bottom - senderRect.top - 1);

      senderLayout.draw(canvas);
      canvas.restore();
    }
    if (showSecondPreview && !TextUtils.isEmpty(previewText))
    {
      canvas.save();
      canvas.translate(previewRect.left, (float) previewRect.top
              + (float) Math.ceil((spec.thirdLineHeight - (spec.thirdLineTextBottom - spec.thirdLineTextTop)) / 2.0));

      previewLayout.draw(canvas);
      canvas.restore();
    }
    if (showCount)
    {
      canvas.save();
      canvas.translate(countRect.left, (float) countRect.top
          + (float) Math.ceil((spec.countHeight - (spec.countTextBottom - spec.countTextTop)) / 2.0));
      countLayout.draw(canvas);
      canvas.restore();
    }
    // The date is skipped when bindDateText could not build a string.
    if (showDateText && mDateOrSize != null)
    {
      canvas.drawText(mDateOrSize, rightEdge - dateWidth, textBaseline,
          ListItemUtil.getFixedListSecondaryPaint(this.context));
    }
  }

  /**
   * Field initializers run before the constructor body, so both listeners exist by the time
   * initView and createExpandButton attach them.
   */
  private View.OnClickListener checkClickListener = new FirstActionClickListener(this);
 
  private View.OnClickListener expandClickListener = new SecondActionClickListener(this);

}
