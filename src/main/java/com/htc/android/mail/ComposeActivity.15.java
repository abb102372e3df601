package com.htc.android.mail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.format.Time;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.activity.managerecipient.ManageRecipientActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeNavigationController;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.meeting.ICalUtil;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.meeting.MeetingRequest;
import com.htc.android.mail.meeting.MeetingResponseBuilder;
import com.htc.android.mail.meeting.MeetingUtil;
import com.htc.android.mail.util.BatchMoveTask;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.ComposeStyleBar;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcListItemLabeledLayout;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ComposeActivity extends MailActivity 
{
    HtcAutoCompleteTextView  bccField;
    HtcEditText subjectText, mMeetingLocation;
    ComposeWebView bodyEditText;
    ComposeEditorListener bodyEditor;

    private ComposeStyleBar styleBar;
    int importance, attachmentCount;
    long draftId, accountId;
    private long draftMailboxId;

    Time  mStartTime;
    Time  mTime;

    String action, ccAddresses;

    String bodyText;
    String bodyTail;
    String bodyMimeType;

    FrameLayout bodyContainer;

    private WebViewClient mWebViewClient;
    private int mQuotedState;
    private int pendingState;

    SlideAnimationLayout slideLayout;
    RecipientAdapter recipientAdapter;
    SuggestionAdapter suggestionAdapter;

    private ArrayList<String> attachmentPaths;
    private ArrayList<RelatedInfo> relatedInfos;

    boolean attachmentsFull, hasAppendedText;
    Boolean hasAttachments;

    private long lastSavedTime;

    private boolean isFromWidget;

    private HtcRimButton sendButton;
    private HtcRimButton saveButton;
    private HtcRimButton addButton;
    private HtcRimButton attachButton;
    private HtcRimButton cancelButton;
    private HtcImageButton attachButton2;

    int composeState;
    private boolean isAutoSave;
    private final boolean isNewDraft;

    int mode;

    private View mMeetingBlock;
    private Attachment attachmentsHolder;
    private Boolean isSaveEnabled;

    MailActionBarExt actionBar;
    private ComposeQuotedArea quotedArea;

    MeetingItem meetingItem;

    RecipientBlock toBlock, ccBlock, bccBlock;

    SmartCommandHelper attachmentHolder;
    ComposeScrollView scrollView;

    private ComposeNavigationController attachStateHolder;

    private AttachTask attachTask;
    private LoadAccountListTask loadAccountTask;

    Account account;
    private MailFooterBar footerBar;
    Context appContext;
    Resources resources;

    private View.OnClickListener attachClickListener;
    private View.OnClickListener mQuotedClickListener;
    private View dummyView;
    private FieldChangeWatcher flaggedWatcher;

    private SeparatorCursorAdapter separatorAdapter;

    public static class ComposeHostBridge implements ComposeUtil.ComposeTextHolder
    {
        private ComposeActivity activity;

        public ComposeHostBridge(final ComposeActivity activity){
          this.activity = activity;
        }

        @Override
        public void setText(final String text){
          this.activity.action = text;
        }

        @Override
        public void setEnabled(final boolean isEnabled){
          this.activity.hasMeeting = isEnabled;
        }

        @Override
        public String getDescription(){
          return (this.activity.meetingItem != null) ? this.activity.meetingItem.getDescription() : null;
        }

        @Override
        public LinearLayout getContainer(){
          return this.activity.slideLayout;
        }
    }
    
    public static class HtmlReceiveHandler extends Handler
    {
        /**
         * A weak reference lets the activity be collected while messages are still queued; a
         * message that arrives after that is dropped.
         */
        private final WeakReference<ComposeActivity> activityRef;

        public HtmlReceiveHandler(final ComposeActivity activity)
        {
            this.activityRef = new WeakReference<ComposeActivity>(activity);
        }
        
        @Override
        public void handleMessage(final Message msg)
        {
          if(DebugFlags.debugLog){
            Logger.debug("ComposeActivity", "handleMessage>" + msg.what);
          }

          final ComposeActivity composeActivity = this.activityRef.get();
          if (composeActivity == null) {
            if (DebugFlags.debugLog) {
              Logger.debug("ComposeActivity", "handleMessage> composeActivity was destroied.");
            }
          }else{
            // Message 6601 only loads the HTML. Message 6602 loads it and then sends, so sending
            // runs after the body has been received.
            switch (msg.what)
            {
            case 6601:
              composeActivity.onHtmlReceived(msg, composeActivity.hasAppendedText);
              break;
            case 6602:
              composeActivity.onHtmlReceived(msg, composeActivity.hasAppendedText);
              composeActivity.doSendMail();
              break;
            default:
              break;
            }
          }
        }
        
        public Message createLoadMessage(){
          return obtainMessage(6601);
        }

        public Message createRefreshMessage(){
          return obtainMessage(6602);
        }
    }

    class AttachmentInfo
    {
        String displayName;
        String address;
        long contactId;
        long dataId;
        long size;

        private AttachmentInfo(){
        }
    }

    private void initMeetingWidget()
    {
        // This flag is set at the end of this method, so the meeting block is inflated at most
        // once per activity; a second call returns here.
        if (this.isFromWidget) {
          return;
        }
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "initMeetingWidget");
        }
        // Any smart command other than 3 turns on auto-save and refreshes the action bar before
        // the meeting views exist, so the bar reflects the new save mode first.
        if (this.attachmentHolder.getSmartCommand() != 3){
          this.isAutoSave = true;
          updateActionBar();
        }

        this.mStartTime = new Time();
        this.mTime = new Time();
        this.mStartTime.set(System.currentTimeMillis());
        this.mTime.set(System.currentTimeMillis());

        final ViewStub localViewStub = (ViewStub)findViewById(R.id.compose_activity_meeting);
        // A ViewStub can be inflated only once, which is why the flag check above must stay in
        // front of this call.
        this.mMeetingBlock = localViewStub.inflate();

        final TextView localTextView = (TextView)findViewById(R.id.where_text_label);
        String str = this.resources.getString(R.string.compose_meeting_location_label_text);
        // Some locales show labels in upper case, so the label is converted before it is set
        // rather than styled afterwards.
        if (DeviceUtils.isUpperCaseLabelLocale(this.appContext)) {
          str = str.toUpperCase();
        }
        localTextView.setText(str);

        this.mMeetingLocation = ((HtcEditText)this.mMeetingBlock.findViewById(R.id.meeting_location));
        this.mMeetingLocation.setImeOptions(33554432);
        this.mMeetingLocation.setInputType(16385);
        this.mMeetingLocation.addTextChangedListener(this.flaggedWatcher);
        this.mMeetingLocation.setOnEditorActionListener(new LocationEditorActionListener(this));

        try {
          // The picker button is wired only when some activity can handle the location picker
          // action; otherwise the location field takes the full width.
          final List<ResolveInfo> activities = this.getPackageManager().queryIntentActivities(new Intent("com.htc.android.locationpicker"), 65536);
          if ((activities != null) && (activities.size() > 0)) {
            if (DebugFlags.debugLog) {
              Logger.debug("ComposeActivity", "initMeetingWidget> found HtcLocation>");
            }
            this.attachButton2 = ((HtcImageButton)this.mMeetingBlock.findViewById(R.id.meeting_location_picker));
            this.attachButton2.setIconResource(R.drawable.icon_btn_check_in_light);
            this.attachButton2.getLayoutParams().width = ListItemUtil.getLeadingOffset(this.appContext);
            this.attachButton2.setOnClickListener(new LocationPickerClickListener(this));
          }else{
            if (DebugFlags.debugLog) {
              Logger.debug("ComposeActivity", "initMeetingWidget> not found HtcLocation>");
            }
            // Without a picker button, the location field gets the full width (match parent by
            // wrap content) with medium side margins so it lines up with the other rows.
            final LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -2);
            localLayoutParams.setMargins(ListItemUtil.getMarginM(this.appContext), 0, ListItemUtil.getMarginM(this.appContext), 0);
            this.mMeetingLocation.setLayoutParams(localLayoutParams);
          }
        }catch (final Exception localException)
        {
          if (DebugFlags.debugLog) {
            Logger.debug("ComposeActivity", "initMeetingWidget> not found HtcLocation>" + localException);
          }
          final LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -2);
          localLayoutParams.setMargins(ListItemUtil.getMarginM(this.appContext), 0, ListItemUtil.getMarginM(this.appContext), 0);
          this.mMeetingLocation.setLayoutParams(localLayoutParams);
        }

        // With the large Chinese font, the four time buttons switch to the extra-small primary
        // style, presumably so their text fits.
        final boolean isChineseLarge = EasCommonUtil.isChineseLargeFont(this.appContext);

        // The button fields are reused here for the meeting controls: the check-calendar button,
        // two start-time buttons and two end-time buttons.
        this.cancelButton = (HtcRimButton)this.mMeetingBlock.findViewById(R.id.btnCheckCalendar);
        this.cancelButton.setOnClickListener(new SendClickListener(this));

        this.sendButton = (HtcRimButton)this.mMeetingBlock.findViewById(R.id.start_time_text);
        this.sendButton.setOnClickListener(new StartTimeClickListener(this));
        if (isChineseLarge)
        {
          this.sendButton.setTextAppearance(this.appContext, R.style.button_primary_xs);
        }
        this.saveButton = (HtcRimButton)this.mMeetingBlock.findViewById(R.id.start_time2_text);
        this.saveButton.setOnClickListener(new StartTime2ClickListener(this));
        if (isChineseLarge)
        {
          this.saveButton.setTextAppearance(this.appContext, R.style.button_primary_xs);
        }
        this.addButton = (HtcRimButton)this.mMeetingBlock.findViewById(R.id.end_time_text);
        this.addButton.setOnClickListener(new EndTimeClickListener(this));
        if (isChineseLarge)
        {
          this.addButton.setTextAppearance(this.appContext, R.style.button_primary_xs);
        }
        this.attachButton = ((HtcRimButton)this.mMeetingBlock.findViewById(R.id.end_time2_text));
        this.attachButton.setOnClickListener(new EndTime2ClickListener(this));
        if (isChineseLarge)
        {
          this.attachButton.setTextAppearance(this.appContext, R.style.button_primary_xs);
        }
        // This must stay last; an exception above leaves the flag clear, so a later call can try
        // again.
        this.isFromWidget = true;
    }

    /**
     * This requires initMeetingWidget to have run, because it dereferences the meeting block, the
     * location field and the time buttons without null checks.
     */
    private void updateMeetingWidget(final int meetingCmd)
    {
      this.mMeetingBlock.findViewById(R.id.meeting_block_layout).setVisibility(0);
      this.mMeetingBlock.findViewById(R.id.meetingStartTime).setVisibility(0);
      this.mMeetingBlock.findViewById(R.id.meetingStartTimeBtns).setVisibility(0);
      this.mMeetingBlock.findViewById(R.id.start_time_text).setVisibility(0);
      this.mMeetingBlock.findViewById(R.id.meetingEndTime).setVisibility(0);
      this.mMeetingBlock.findViewById(R.id.meetingEndTimeBtns).setVisibility(0);
      this.mMeetingBlock.findViewById(R.id.startTimeBlock).setVisibility(0);
      this.mMeetingBlock.findViewById(R.id.endTimeBlock).setVisibility(0);
      this.mMeetingBlock.findViewById(R.id.locationBlock).setVisibility(0);
      this.mMeetingLocation.setVisibility(0);

      ((HtcListItemLabeledLayout)this.mMeetingBlock.findViewById(R.id.meetingStartTime)).setLabelText(this.appContext.getString(R.string.compose_meeting_start_time_label_text));
      ((HtcListItemLabeledLayout)this.mMeetingBlock.findViewById(R.id.meetingEndTime)).setLabelText(getString(R.string.compose_meeting_end_time_label_text));

      // Only commands 3 and 7 make the time, location and picker controls editable; every other
      // command shows them read-only and unfocusable.
      boolean b1 = false;
      switch (meetingCmd) 
      {
      default:
        b1 = false;
        break;
      case 3:
      case 7:
        // The check calendar button is only shown when the feature is available
        if (DeviceUtils.isCheckCalendarEnabled(this.appContext) && DeviceUtils.hasCheckCalendarApp(this.appContext)) {
          this.mMeetingBlock.findViewById(R.id.btnCheckCalendar).setVisibility(0);
          this.mMeetingBlock.findViewById(R.id.checkCalendarBlock).setVisibility(0);
          this.mMeetingBlock.findViewById(R.id.checkCalendarBlock_divider).setVisibility(0);
        }
        b1 = true;
        break;
      }

      this.sendButton.setEnabled(b1);
      this.sendButton.setFocusable(b1);
      this.saveButton.setEnabled(b1);
      this.saveButton.setFocusable(b1);
      this.addButton.setEnabled(b1);
      this.addButton.setFocusable(b1);
      this.attachButton.setEnabled(b1);
      this.attachButton.setFocusable(b1);

      this.mMeetingLocation.setEnabled(b1);
      this.mMeetingLocation.setFocusable(b1);
      // The picker button is null when no location picker was found, so it is skipped then.
      if (this.attachButton2 != null)
      {
        this.attachButton2.setEnabled(b1);
        this.attachButton2.setFocusable(b1);
      }
    }

    /**
     * This copies the editor state into the meeting item. The what value 2 also builds the
     * vCalendar attachment; any other value stops after the times are set.
     */
    private void processMeetingData(final int what)
    {
      if (this.meetingItem == null) {
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "processMeetingData> meeting item is null");
        }
        return;
      }
      if (DebugFlags.debugLog)
      {
        final StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("> processMeetingData:").append(this.attachmentHolder.getSmartCommand()).append(", cmd: ").append(this.action).append(", type: ").append(what).append(", editText: ").append(false);
        Logger.debug("ComposeActivity", localStringBuilder.toString());
      }
      this.meetingItem.setBody(this.bodyEditor.getHtml(), false);
      this.meetingItem.setSubject(this.subjectText.getText().toString());
      this.meetingItem.setLocation(this.mMeetingLocation.getText().toString());
      this.meetingItem.setBusyStatus(ICalUtil.toRecurrenceMode(this.importance));

      // Copies are switched to UTC so that mStartTime and mTime keep the local zone used by the
      // time buttons.
      final Time localTime1 = new Time(this.mStartTime);
      localTime1.switchTimezone("UTC");
      this.meetingItem.setStartTime(localTime1);
      final Time localTime2 = new Time(this.mTime);
      localTime2.switchTimezone("UTC");
      this.meetingItem.setEndTime(localTime2);
      this.meetingItem.setDTStampToNow();
      if (what != 2) {
        return;
      }

      final String hasMeetingId = this.meetingItem.getDescription();
      // Forwarded meetings send the To-block addresses as attendees and mark the account as
      // sent-by. Every other case lists only the account's own address.
      if (("forwardMeeting".equals(this.action)) || ("forwardMeetingFromCalendar".equals(this.action)) || ("IPM.Schedule.Meeting.MeetingRespForward".equals(hasMeetingId)) || (this.attachmentHolder.getSmartCommand() == 8)){
        final String attendeeList = formatReceivers(getReceiversForBlock(0), true, false);
        // An empty attendee list is logged but still stored, so the request is built anyway.
        if (TextUtils.isEmpty(attendeeList)) {
          Logger.warn("ComposeActivity", "processMeetingData attendee null");
        } else if (DebugFlags.detailLog) {
          Logger.debug("ComposeActivity", "processMeetingData attendee: " + attendeeList);
        }
        this.meetingItem.setAttendees(attendeeList);
        this.meetingItem.setSentByAddress(this.account.getEmailAddress());
      }else{
        this.meetingItem.setAttendees(this.account.getEmailAddress());
      }

      MeetingRequest request;
      // Replies and forwards started from the calendar build the request with the flag set to
      // false; all other cases use the plain factory.
      if(("forwardMeetingFromCalendar".equals(this.action)) || ("replyMeetingFromCalendar".equals(this.action))){
        request = MeetingRequest.fromItemWithFlag(this.meetingItem, false);
      }else{
        request = MeetingRequest.fromItem(this.meetingItem);
      }
      final MeetingResponseBuilder builder = new MeetingResponseBuilder(this.appContext);
      // Forwarding from the calendar is sent as message type 6 and switches the smart command to
      // 8. Later reads of the smart command in this method therefore see 8.
      if ("forwardMeetingFromCalendar".equals(this.action))
      {
        builder.setMessageType(6);
        this.attachmentHolder.setSmartCommand(8);
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "Forward meeting from calendar, pretend creating a meeting invitation, but set sentby to organizer");
        }
      }else{
        builder.setMessageType(MeetingUtil.toMessageType(this.attachmentHolder.getSmartCommand()));
      }
      builder.setRequest(request);
      final String info = builder.buildVCalendar();
      // Only message types 1 and 2 get the account applied as organizer. This happens after the
      // vCalendar string has already been built.
      if ((builder.getMessageType() == 1) || (builder.getMessageType() == 2)) {
        builder.applyOrganizer(this.account);
      }
      // The local calendar is not updated when forwarding from the calendar.
      if (!"forwardMeetingFromCalendar".equals(this.action)) {
        builder.updateCalendar(this.account, 0L);
      }

      String pathLabel = null;
      // Only proposing a new time (command 7) or forwarding from the calendar carries the
      // request's meeting description as the attachment label; otherwise the label stays null.
      if ((this.attachmentHolder.getSmartCommand() == 7) || ("forwardMeetingFromCalendar".equals(this.action)))
      {
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "processMeetingData: propose new time/Forward meeting from calendar");
        }

        pathLabel = request.getMeetingDescription();
      }
      // A fresh holder replaces any earlier one on each call. uriString carries the vCalendar text
      // itself, not a URI.
      this.attachmentsHolder = new Attachment();
      this.attachmentsHolder.isReadOnly = false;
      this.attachmentsHolder.mimeType = "VCALENDAR";
      this.attachmentsHolder.uriString = info;
      this.attachmentsHolder.pathLabel = pathLabel;
      this.attachmentsHolder.accountId = this.accountId;

      if (DebugFlags.verboseCharsetLog) {
        final StringBuilder localStringBuilder2 = new StringBuilder();
        localStringBuilder2.append("mComposeMeeting.meetingInfo(VCalendar):\n").append(this.attachmentsHolder.uriString);
        Logger.debug("ComposeActivity", localStringBuilder2.toString());

        final StringBuilder localStringBuilder3 = new StringBuilder();
        localStringBuilder3.append("mComposeMeeting.meetingMailBody:\n ").append(this.attachmentsHolder.pathLabel);
        Logger.debug("ComposeActivity", localStringBuilder3.toString());
      }
      if (DebugFlags.debugLog){
        Logger.debug("ComposeActivity", "< processMeetingData");
      }
    }

    /**
     * The quoted state 1009 means the quoted view is gone. Any state other than 1007 is set to
     * 1008 and nothing is shown; only 1007 builds and loads the web view.
     */
    final void initQuotedWebview()
    {
      if (DebugFlags.debugLog) {
        Logger.debug("ComposeActivity", "initQuotedWebview>" + this.mQuotedState);
      }
      if (this.mQuotedState == 1009) {
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "initQuotedWebview> quoted webview is gone.");
        }
        return;
      }
      if (this.mQuotedState != 1007)
      {
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "initQuotedWebview> not show quoted webview");
        }
        this.mQuotedState = 1008;
        return;
      }

      ensureWebViewContainer();
      // The web view is created only once and then reused. The quoted header area is inflated at
      // the same time from bodyText.
      if (this.bodyEditText == null)
      {
        initQuotedArea(this.bodyText);

        this.bodyEditText = new ComposeWebView(this);
        this.bodyEditText.init(false, new WeakReference<ComposeActivity>(this), new WeakReference<MailActionBarExt>(this.actionBar), new WeakReference<FrameLayout>(this.bodyContainer), new WeakReference<ScrollView>(this.scrollView));
        this.bodyEditText.setJavaScriptEnabled(true);
        this.bodyEditText.setWebViewClient(this.mWebViewClient);
        this.bodyEditText.setTextZoom(DeviceUtils.getTextZoom(this.account));
        this.bodyEditText.setScrollView(this.scrollView);
        this.scrollView.setQuotedWebView(this.bodyEditText);
        // Network loads and automatic image loading are blocked, so quoted content shows only
        // local and cid-translated resources.
        this.bodyEditText.getSettings().setBlockNetworkLoads(true);
        this.bodyEditText.getSettings().setLoadsImagesAutomatically(false);
        this.attachStateHolder.updateNextFocusIds();
      }else{
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "initQuotedWebview> mQuotedEditableWebView not null>");
        }
      }
      // The picture listener is reset on every call, including when the existing web view is
      // reused.
      this.bodyEditText.setPictureListener(new WebPictureListener(this));

      // HTML bodies get cid references rewritten through relatedInfos. Plain bodies load
      // ccAddresses as text, and hasAppendedText is set so the HTML handler knows text was
      // appended.
      if (this.bodyMimeType.contains("text/html"))
      {
        final String str1 = translateCidToUri(this.bodyTail, this.relatedInfos);
        this.bodyEditText.loadDataWithBaseURL("file:///android_asset/", str1, "text/html", "utf-8", null);
      }else{
        this.hasAppendedText = true;
        this.bodyEditText.loadDataWithBaseURL("file:///android_asset/", this.ccAddresses, "text/plain", "utf-8", null);
      }

      // The view is detached first because addView fails when a child already has a parent; this
      // allows repeated calls.
      if (this.bodyEditText.getParent() != null)
      {
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "initQuotedWebview> remove mQuotedEditableWebView child first>");
        }
        this.bodyContainer.removeView(this.bodyEditText);
      }

      this.bodyContainer.addView(this.bodyEditText, new FrameLayout.LayoutParams(-1, -2));
      this.bodyContainer.setVisibility(0);
    }

    /**
     * The quoted area is inflated only when the header parses and no area exists yet, since the
     * stub can be inflated once.
     */
    private void initQuotedArea(final String paramString)
    {
      final ComposeUtil.ComposeHeader localComposeHeader = new ComposeUtil.ComposeHeader();
      if ((localComposeHeader.parseHeader(paramString)) && (this.quotedArea == null)) {
        this.quotedArea = ((ComposeQuotedArea)((ViewStub)findViewById(R.id.compose_activity_quoted_area_layout)).inflate());
        this.quotedArea.setQuotedContent(localComposeHeader, this.flaggedWatcher, this.mQuotedClickListener, this.attachStateHolder);
      }
    }

    /**
     * A negative draft mailbox id falls back to the account value before the move task starts.
     * With no account, nothing is moved, but the state is still set to 1004 and the activity
     * exits.
     */
    final void deleteDraft()
    {
      final RequestController controller = RequestController.getInstance(this);
      if (this.account != null)
      {
        if (this.draftMailboxId < 0L){
          this.draftMailboxId = this.account.getLastUpdateTime();
        }
        final BatchMoveTask task = new BatchMoveTask();
        task.setMessage(this.account.getAccountId(), this.draftMailboxId, this.draftId, null);
        task.start(this, controller);
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "Try delete id : " + this.draftId);
        }
      }
      this.composeState = 1004;
      exitComposeActivity();
    }

    /**
     * The order matters: the view is detached, released and destroyed, then nulled, so that
     * initQuotedWebview builds a new one.
     */
    private void releaseWebView()
    {
      if (this.bodyEditText != null)
      {
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "release webiview");
        }
        this.bodyContainer.removeView(this.bodyEditText);
        this.bodyEditText.release();
        this.bodyEditText.destroy();
        this.bodyEditText = null;
      }
    }

    private void attachForwardedMessage(final Cursor paramCursor)
    {
      ensureAttachmentViews();
      // A compose holds at most 100 attachments; the limit is checked before any view is touched.
      if (this.attachmentCount + 1 > 100) {
        showAttachLimitReached();
        return;
      }
      final View attachmentParent = findAttachmentParent(this.slideLayout);

      final View indicatorView = attachmentParent.findViewById(R.id.attachLayoutView);
      final Attachment attachment = new Attachment();
      attachment.indicatorView = indicatorView;
      // The cursor must supply the _subject, _messagesize, _mailboxId and _uid columns;
      // getColumnIndexOrThrow throws when one is missing.
      attachment.fileName = new String("Fwd: " + paramCursor.getString(paramCursor.getColumnIndexOrThrow("_subject")) + ".msg");
      attachment.mimeType = "message/rfc822";
      if (DebugFlags.debugLog) {
        Logger.debug("ComposeActivity", "MIME> " + attachment.mimeType);
      }
      attachment.accountId = this.accountId;
      attachment.partName = UUID.randomUUID().toString();
      attachment.fileSize = paramCursor.getInt(paramCursor.getColumnIndexOrThrow("_messagesize"));
      // The message size is stored as both the file size and the actual size. The actual size is
      // added to lastSavedTime below, so that field accumulates the forwarded bytes.
      attachment.actualSize = attachment.fileSize;
      attachment.sizeText = Formatter.formatFileSize(this.appContext, attachment.fileSize);
      attachment.status = Attachment.AttachmentStatus.downloaded;
      attachment.defaultFlags = AttachmentType.MESSAGE;

      final long mailboxId = paramCursor.getLong(paramCursor.getColumnIndexOrThrow("_mailboxId"));
      final Mailbox mailbox = this.account.getMailboxById(mailboxId);
      // When the source mailbox is not found, nothing is attached and the count stays unchanged;
      // the only feedback is a debug log.
      if(mailbox != null){
        final String uid = paramCursor.getString(paramCursor.getColumnIndexOrThrow("_uid"));
        // The storage path has the form /<undecoded mailbox name>/;UID=<uid>/. For example,
        // mailbox INBOX with uid 42 gives "/INBOX/;UID=42/".
        attachment.storageType = new StringBuilder().append("/").append(mailbox.getUndecodeName()).append("/").append(";UID=").append(uid).append("/").toString();
        attachment.isReadOnly = true;

        bindAttachmentView(attachmentParent, attachment);
        ++this.attachmentCount;
        this.lastSavedTime += attachment.actualSize;
        this.attachmentsFull = true;
        setAttachSwitch(this.attachmentCount, this.attachmentsFull);
        attachmentParent.setTag(attachment);
        indicatorView.setTag(attachment);
        ((AttachmentSimpleListItem) indicatorView)
          .setAttachIndicatorIconImageSource(R.drawable.icon_category_other);
        indicatorView.setOnClickListener(this.attachClickListener);
        markChanged();
      }else{
        if (DebugFlags.debugLog) {
          Logger.debug("ComposeActivity", "mailbox is null");
        }
      }
    }

    /**
     * A null URI, a failed loader or a null event string all return silently. Write failures are
     * only logged as warnings.
     */
    private void attachCalendarEvent(final Uri vCalUri)
    {
      if (vCalUri != null)
      {
        final com.htc.lib1.HtcCalendarFramework.util.calendar.c.b_2 eventLoader = com.htc.lib1.HtcCalendarFramework.util.calendar.d.a(this).a(vCalUri);
        if (eventLoader != null){
          final String str = eventLoader.b();
          if (str != null)
          {
            final String title = eventLoader.a();
            // An empty or null title falls back to the name "unknown", so the file becomes
            // "unknown.vcs".
            String filename = "unknown";
            if ((title != null) && (!title.equals(""))){
              filename = title;
            }
            filename += ".vcs";
            try
            {
              final String vCalendarPath = writeVCalendarFile(str, filename);
              // The part name gets a random UUID prefix, so attaching the same event twice yields
              // distinct parts.
              addMedia(0L, "text/x-vcalendar", vCalendarPath, filename, UUID.randomUUID().toString() + filename, null, false, null, null, null, -1);
              setAttachSwitch(this.attachmentCount, this.attachmentsFull);
            }catch (final Exception localIOException){
              Logger.warn("ComposeActivity", "ioe>" + localIOException);
            }
          }
        }
      }
    }

    /**
     * Each recipient block is added only when it exists, so the manage-recipient screen may
     * receive any subset of the to, cc and bcc extras.
     */
    final Intent createRecipientIntent()
    {
      final Intent intent = new Intent();

      intent.setClass(this.appContext, ManageRecipientActivity.class);
      if (this.toBlock != null) {
        intent.putExtra("arg_to", this.toBlock.getComposeRecipientArea().getReceivers());
      }
      if (this.ccBlock != null) {
        intent.putExtra("arg_cc", this.ccBlock.getComposeRecipientArea().getReceivers());
      }
      if (this.bccBlock != null) {
        intent.putExtra("arg_bcc", this.bccBlock.getComposeRecipientArea().getReceivers());
      }
      return intent;
    }

    class ComposeTextWatcher
        implements TextWatcher
    {
        @Override
        public void afterTextChanged(final Editable paramEditable)
        {
            // The autocomplete constraint is updated only when an account holder exists, but the
            // compose is marked changed on every edit.
            if (accountHolder != null) {
                accountHolder.setLastConstraint(paramEditable.toString());
            }
            markChanged();
        }

        @Override
        public void beforeTextChanged(final CharSequence paramCharSequence, final int paramInt1,
                                      final int paramInt2, final int paramInt3)
        {
        }

        @Override
        public void onTextChanged(final CharSequence paramCharSequence, final int paramInt1,
                                  final int paramInt2, final int paramInt3)
        {
        }
    }
}
