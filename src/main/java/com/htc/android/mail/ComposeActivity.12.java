package com.htc.android.mail;

import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.WindowManager;
import android.widget.LinearLayout;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.BatchMoveTask;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {

    private class ComposeCallback extends ActivityCallback.Listener {

        @Override
        public void onCancel() {
            ComposeActivity.this.handleCallbackResult(false);
        }

        @Override
        public void onComplete() {
            ComposeActivity.this.completeCallback();
        }
    }

    class ComposeTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(final Editable subjectStr) {
            if (accountHolder != null){
                accountHolder.setLastConstraint(subjectStr.toString());
            }
            markChanged();
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            /* not implemented */
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            /* not implemented */
        }
    }



    public static class ComposeHostBridge implements ComposeUtil.ComposeTextHolder {
        private ComposeActivity activity;

        public ComposeHostBridge(final ComposeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void setText(final String text) {
            activity.action = text;
        }

        @Override
        public void setEnabled(final boolean enabled) {
            activity.hasMeeting = enabled;
        }

        @Override
        public LinearLayout getContainer() {
            return activity.slideLayout;
        }

        @Override
        public String getText2() {
            return activity.meetingItem != null ? activity.meetingItem.getDescription() : null;
        }

    }

    ComposeHandler attachmentAdapter;
    SmartCommandHelper attachmentHolder;

    StringListAdapter stringListAdapter;
    ReceiverList receiverList;

    HtcAutoCompleteTextView toField, ccField;
    HtcEditText subjectText;
    HtcEditText mMeetingLocation;
    ComposeEditorListener bodyEditor;

    int attachmentCount;
    boolean attachmentsFull;
    private static String IMAGE_PATH_KEY = "image_path";
    private static String IMAGE_HEIGHT_KEY = "image_height";

    private String bodyText;

    private boolean hasMeeting;

    private ArrayList<RelatedInfo> relatedInfos;

    private String ccAddresses;

    // HTML body of the original message, or the part after the separators when editing a draft
    private String quotedHtml;

    String defaultSignature;

    private boolean isSaved;
    
    private int attachmentSize;

    MailActionBarExt actionBar;

    HtcImageButton attachButton3;
    private HtcRimButton sendButton;
    private HtcRimButton saveButton;
    private HtcRimButton addButton;
    private HtcRimButton attachButton;

    MeetingItem meetingItem;
    Time mStartTime;
    Time mTime;
    long accountId;
    private long draftMailboxId;

    Account account;

    long draftId;

    private String draftUid;
    int importance;


    String action;

    boolean canForward;

    private String bodyTail;

    private String bodyMimeType;

    private String accountName;

    private String composeTag;

    private ComposeQuotedArea quotedArea;

    private int draftFlags;

    int composeType;

    private int pendingIndex;

    private void setupBodyAndParts(final Cursor c, final Cursor partCursor) {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupBodyAndParts>");

        if (partCursor == null) {
            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "partsCursor is null.");
        } else {
            boolean hasReadinfo = false;
            while (partCursor.moveToNext()) {
                String mimetype = partCursor.getString(partCursor.getColumnIndexOrThrow("_mimetype"));
                long rawId = partCursor.getLong(partCursor.getColumnIndexOrThrow("_id"));
                long partId = partCursor.getLong(partCursor.getColumnIndexOrThrow("_id"));
                String file = partCursor.getString(partCursor.getColumnIndexOrThrow("_filename"));
                String filePath = partCursor.getString(partCursor.getColumnIndexOrThrow("_filepath"));
                String text = partCursor.getString(partCursor.getColumnIndexOrThrow("_text"));
                String uuid = partCursor.getString(partCursor.getColumnIndexOrThrow("_uuid"));
                int type = partCursor.getInt(partCursor.getColumnIndexOrThrow("_contenttype"));
                String contentId = partCursor.getString(partCursor.getColumnIndexOrThrow("_cid"));
                String index = partCursor.getString(partCursor.getColumnIndexOrThrow("_index"));
                String encode = partCursor.getString(partCursor.getColumnIndexOrThrow("_encode"));
                int partFlag = partCursor.getInt(partCursor.getColumnIndexOrThrow("_flags"));

                boolean isForwardCreateRequest = false;
                String fileReference = null;

                if (MailSettings.debugLog) Logger.debug("ComposeActivity", "_partId> " + partId + ", " + rawId);
                // The file reference and size are read only in the idle, sending or failed
                // smart-command states. isForwardCreateRequest records that, so the forward branch
                // below can pass the server reference to addMedia instead of needing a local file.
                if(ComposeUtil.isIdleState(attachmentHolder.getSmartCommand()) || ComposeUtil.isSendingState(attachmentHolder.getSmartCommand()) ||  ComposeUtil.isFailedState(attachmentHolder.getSmartCommand())){
                    fileReference = partCursor.getString(partCursor.getColumnIndexOrThrow("_filereference"));
                    isForwardCreateRequest = true;
                    attachmentSize = (int) (partCursor.getLong(partCursor.getColumnIndexOrThrow("_filesize")));
                }
                if(text == null){
                    text = "";
                }
                // An HTML part with no file name is the message body rather than an attachment.
                // Its MIME type is kept in bodyMimeType for the header and for the isSupportedMime
                // checks in the reply and forward setup.
                if (mimetype.contains("text/html") &&
                        (file == null || file.length() == 0)) {
                    bodyMimeType = mimetype;
                    hasReadinfo = true;
                    if ("editdraft".equals(action)){
                        final String TEXT_SEP = "<!-- HTC Mail Separation -->";
                        // A saved draft stores up to three sections joined by the separator: tail,
                        // body, quoted. String.split drops trailing empty strings, so text made
                        // only of separators gives length 0. Text with no separator, including an
                        // empty string, gives length 1.
                        String[] texts = text.split(TEXT_SEP);
                        // Example: "A<sep>B<sep>C" splits to ["A","B","C"], giving bodyTail "A",
                        // bodyText "B" and quotedHtml "C".
                        if (texts.length == 3){
                            bodyTail = texts[0];
                            bodyText = texts[1];
                            quotedHtml = texts[2];
                        }else if (texts.length == 0){
                            bodyTail = "";
                            bodyText = "";
                            quotedHtml = "";
                            if (quotedArea != null) {
                                quotedArea.setComposeQuotedAreaVisibility(false);
                            }
                            // The caret position 8 is a fixed offset into the editor; it only
                            // applies when the body has no text of its own.
                            bodyEditor.setSelection(8);
                        }else if (texts.length == 1){
                            bodyTail = (texts[0] != null)? texts[0].replace(TEXT_SEP, ""): "";
                            bodyText = "";
                            quotedHtml = "";
                            if (quotedArea != null) {
                                quotedArea.setComposeQuotedAreaVisibility(false);
                            }
                        }else {
                            bodyTail = "";
                            bodyText = "";
                            quotedHtml = text;
                            if (quotedArea != null) {
                                quotedArea.setComposeQuotedAreaVisibility(false);
                            }
                            bodyEditor.setSelection(8);
                        }
                    }else {
                        quotedHtml = text;
                        bodyText = createHeaderByCursor(c, action, mimetype);
                    }
                } else if (mimetype.contains("text/") &&
                        (file == null || file.length() == 0)) {
                    hasReadinfo = true;
                    if ("editdraft".equals(action)){
                        final String TEXT_SEP = "<!-- HTC Mail Separation -->";
                        String[] texts = text.split(TEXT_SEP);
                        // Plain-text drafts use the same three-way split, but the third section
                        // goes to ccAddresses instead of quotedHtml.
                        if (texts.length == 3){
                            bodyTail = texts[0];
                            bodyText = texts[1];
                            ccAddresses = texts[2];
                        }else if (texts.length == 0){
                            bodyTail = "";
                            bodyText = "";
                            ccAddresses = "";
                        }else if (texts.length == 1){
                            bodyTail = (texts[0] != null)? texts[0].replace(TEXT_SEP, ""): "";
                            bodyText = "";
                            ccAddresses = "";
                        }else {
                            bodyTail = "";
                            bodyText = "";
                            ccAddresses = text;
                        }
                    }else {
                        // Line endings are normalized to "\n" and any stray separators are removed
                        // before the text is kept, so they never reach the composed body.
                        ccAddresses = text.replaceAll("\r\n", "\n").replace("<!-- HTC Mail Separation -->", "");
                        bodyText = createHeaderByCursor(c, action, mimetype);
                    }

                } else {
                    // Parts that are not a body are treated as attachments only for these actions
                    // or smart commands 2 and 8. For any other compose action they are skipped
                    // entirely.
                    if ("forward".equals(action) ||
                            "editdraft".equals(action) ||
                            "forwardMeeting".equals(action) ||
                            "reply".equals(action) ||
                            "replyall".equals(action) ||
                            "replyOne".equals(action) ||
                            attachmentHolder.getSmartCommand() == 2 || attachmentHolder.getSmartCommand() == 8
                            ) {

                        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setMedia f>" + action);

                        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "fileRef: " + fileReference);

                        // On the forward path a part is attached either through its server
                        // reference, or only when its local file exists.
                        if ("forward".equals(action) || "forwardMeeting".equals(action) || attachmentHolder.getSmartCommand() == 2 || attachmentHolder.getSmartCommand() == 8) {


                            // Embedded parts are never added through the reference path. They fall
                            // to the else branch, which requires the file on disk.
                            if(isForwardCreateRequest  && type != StorageType.EMBEDDED){

                                if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupBodyAndParts Command : " + action + "EAS_Command : " + (attachmentHolder.getSmartCommand()) + "Is Background Download :" + ComposeUtil.isFailedState(attachmentHolder.getSmartCommand()));

                                addMedia(rawId, mimetype, filePath, file, uuid, contentId, isForwardCreateRequest, fileReference, index, encode, partFlag);
                                // Attachments that carry a content id can also be referenced
                                // inline by the HTML body, so they are recorded in relatedInfos as
                                // well as added as media.
                                if(type == StorageType.ATTACHMENT && !TextUtils.isEmpty(contentId)){
                                    RelatedInfo relatedInfo = new RelatedInfo(contentId, filePath, file, partId, mimetype);
                                    relatedInfos.add(relatedInfo);
                                }

                            } else {
                                if (fileExists(filePath)) {
                                    if (type == StorageType.ATTACHMENT) {
                                        addMedia(rawId, mimetype, filePath, file, uuid, contentId, isForwardCreateRequest, fileReference, index, encode, partFlag);
                                        if(!TextUtils.isEmpty(contentId)){
                                            RelatedInfo relatedInfo = new RelatedInfo(contentId, filePath, file, partId, mimetype);
                                            relatedInfos.add(relatedInfo);
                                        }
                                    }else if(type == StorageType.EMBEDDED){
                                        // An embedded part goes only into relatedInfos, and only
                                        // when both a path and a file name are present. It is
                                        // never added as a visible attachment.
                                        if (filePath != null && filePath.length() > 0 &&
                                                file != null && file.length() > 0) {
                                            // inline attachment, which means it is "embedded" in the body
                                            RelatedInfo relatedInfo = new RelatedInfo(contentId, filePath, file, partId, mimetype);
                                            relatedInfos.add(relatedInfo);
                                        }
                                    }
                                }
                            }
                        } else {

                            /* do not add draft reference in reply and replyOne */
                            if (type == StorageType.ATTACHMENT && !"reply".equals(action) && !"replyall".equals(action) && !"replyOne".equals(action)) {
                                addMedia(rawId, mimetype, filePath, file, uuid, contentId, isForwardCreateRequest, fileReference, index, encode, partFlag);
                            }
                            // Inline references are still recorded for replies, so images
                            // referenced by content id in the quoted body can be resolved.
                            if (type == StorageType.ATTACHMENT && !TextUtils.isEmpty(contentId)) {
                                RelatedInfo relatedInfo = new RelatedInfo(contentId, filePath, file, partId, mimetype);
                                relatedInfos.add(relatedInfo);
                            }
                            if (type == StorageType.EMBEDDED) {
                                if (filePath != null && filePath.length() > 0 &&
                                        file != null && file.length() > 0) {
                                    // inline attachment, which means it is "embedded" in the body
                                    RelatedInfo relatedInfo = new RelatedInfo(contentId, filePath, file, partId, mimetype);
                                    relatedInfos.add(relatedInfo);
                                }
                            }
                        }
                    }
                }
            }
            // No body part was found, so the header is built from the message cursor alone.
            // bodyMimeType may still be null here.
            if (!hasReadinfo){
                bodyText = createHeaderByCursor(c, action, bodyMimeType);
            }
            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupBodyAndParts<");
        }
    }

    /**
     * This only does work for actions that start from an existing message. For a protocol-six
     * account, "forward" also requires canForward. The two calendar actions have no message cursor
     * and fill only from the intent.
     */
    private void setupGeneralSettings(Intent intent, Cursor c, Cursor partCursor) {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupGeneralSettings>");

        if (action != null
                && (action.equals("reply")
                || action.equals("replyMeeting")
                || action.equals("forwardMeeting")
                || action.equals("proposeNewTime")
                || (action.equals("forward") &&
                (!account.isProtocolSix() || account.isProtocolSix() && canForward))
                || action.equals("replyall")
                || action.equals("replyOne")
                || action.equals("editdraft"))) {

            if (action.equals("reply") || action.equals("replyMeeting")) {
                setTitle(getText(R.string.compose_reply_title));
            } else if (action.equals("forward") || action.equals("forwardMeeting")) {
                setTitle(getText(R.string.compose_forward_title));
            } else if (action.equals("proposeNewTime")) {
                setTitle(getText(R.string.compose_forward_title));
            } else if (action.equals("replyall")) {
                setTitle(getText(R.string.read_screen_reply_all));
            }

            // Importance is copied only where the new mail keeps the original's priority. Replies
            // keep the current value.
            if (action.equals("forward") || action.equals("forwardMeeting") || action.equals("editdraft")) {
                importance = c.getInt(c.getColumnIndexOrThrow("_importance"));
            }

            fillFromIntent(intent, c);


            // A value of 1 skips the priority update.
            if(importance != 1) {
                updatePriority();
            }

            if ("editdraft".equals(action)){
                draftId =  c.getLong(c.getColumnIndexOrThrow("_id"));
                draftMailboxId =  c.getLong(c.getColumnIndexOrThrow("_mailboxId"));
                draftUid = c.getString(c.getColumnIndexOrThrow("_uid"));
                if (account.isSpecialType()){
                    // For special-type accounts, _notaddTrack == 1 marks a draft that was already
                    // saved. isSaved is set from it.
                    int read = c.getInt(c.getColumnIndexOrThrow("_notaddTrack"));
                    if (read == 1){
                        isSaved = true;
                    }
                    if (MailSettings.debugLog) Logger.debug("ComposeActivity", "edit draft: " + isSaved);
                }
            }

            // If the source message is unread and canForward is false, a BatchMoveTask is started
            // for that message. This needs a non-null account.
            if (c.getInt(c.getColumnIndexOrThrow("_read")) == 0 && canForward == false) {
                RequestController requestController = RequestController.getInstance(this);
                long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                long mid = c.getLong(c.getColumnIndexOrThrow("_mailboxId"));
                String m = c.getString(c.getColumnIndexOrThrow("_group"));
                if (account != null) {
                    BatchMoveTask move = new BatchMoveTask();
                    move.add(account.getAccountId(), mid, id, m);
                    move.start(this, requestController, true);
                }
            }

            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "_______id = " + c.getLong(c.getColumnIndexOrThrow("_id")));
            draftFlags = (int) c.getLong(c.getColumnIndexOrThrow("_id"));
            // Attachments are read before setAttachSwitch, so the switch sees the count and full
            // state updated by addMedia.
            setupBodyAndParts(c, partCursor);

            setAttachSwitch(attachmentCount, attachmentsFull);
        }
        // The calendar actions have no message row, so the cursor passed is null.
        if (action != null
                && (action.equals("forwardMeetingFromCalendar") || action.equals("replyMeetingFromCalendar"))) {
            fillFromIntent(intent, null);
        }

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupGeneralSettings<");
    }

    private void setupMeetingInfo() {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupMeetingInfo>");

        // Meeting fields exist only in the meeting view; without it or a meeting item there is
        // nothing to fill.
        if (!hasMeeting) {
            if (MailSettings.debugLog) Logger.warn("ComposeActivity", "setupMeetingInfo: not meeting view");
            return;
        }

        if (meetingItem == null) {
            if (MailSettings.debugLog) Logger.warn("ComposeActivity", "setupMeetingInfo: meeting item is null");
            return;
        }

        updateMeetingWidget(attachmentHolder.getSmartCommand ());


        if (mMeetingLocation != null) {
            mMeetingLocation.setText(meetingItem.getLocation());
        } else {
            if (MailSettings.debugLog) Logger.warn("ComposeActivity", "setupMeetingInfo: locationText null");
        }

        // Both ends are moved into the device's current timezone before their millis are copied.
        // The meeting item is then set to that zone so all three agree.
        Time tempTime;
        tempTime = meetingItem.getStartTime();
        tempTime.switchTimezone(Time.getCurrentTimezone());
        mStartTime.switchTimezone(Time.getCurrentTimezone());
        // toMillis(false) means the DST flag is honored, not ignored.
        mStartTime.set(tempTime.toMillis(false));
        tempTime = meetingItem.getEndTime();
        tempTime.switchTimezone(Time.getCurrentTimezone());
        mTime.switchTimezone(Time.getCurrentTimezone());
        mTime.set(tempTime.toMillis(false));
        meetingItem.setTimeZone(Time.getCurrentTimezone());

        // The send, save, add and attach buttons are reused here as date and time pickers: the
        // first pair shows the start, the second pair the end.
        MailUtils.setDateButton(this.sendButton, this.mStartTime.toMillis(false), this);
        MailUtils.setTimeButton(this.saveButton, this.mStartTime.toMillis(false), this);
        MailUtils.setDateButton(this.addButton, this.mTime.toMillis(false), this);
        MailUtils.setTimeButton(this.attachButton, this.mTime.toMillis(false), this);
        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupMeetingInfo<");
    }

    /**
     * Wraps the signature as HTML lines in a block with auto text direction, so right-to-left
     * signatures display correctly.
     */
    private String buildSignatureDiv(String signature) {
        return "<div dir='auto'>" +
                HtmlUtils.textToHtmlLines(signature) +
                "</div>";
    }

    private void setupSignature() {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupSignatureThread> cmd: " + action);

        // Drafts already contain their signature, so adding it again would duplicate it.
        if ("editdraft".equals(action)) {
            return;
        }

        // stays false only while the signature is loaded by the background thread
        boolean hasDone = false;
        Account account = AccountPool.Holder.getAccountById(this, accountId);
        if (account != null) {
            if (account.getUseSignature() == 1) {

                MailUtils.logValue("ComposeActivity", "setupSignatureThread> signature: ", account.getSignature());

                if (account.getSignature() != null) {
                    // Two empty lines are placed before the signature to leave room for typing
                    // above it.
                    defaultSignature = "<div dir='auto'><br></div><div dir='auto'><br></div>" +
                            buildSignatureDiv(account.getSignature());
                    hasDone = true;
                } else {
                    if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupSignatureThread> start SetupSignatureThread");
                    new Thread(new SignatureSetupRunnable(this), "SetupSignatureThread").start();
                }
            } else {
                if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupSignatureThread> not use signature.");
                hasDone = true;
            }
        } else {
            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupSignatureThread> account is null.");
            hasDone = true;
        }

        if (hasDone) {
            attachmentAdapter.refreshBodyDelayed(0);
        }
    }

    private void setupAlwaysBccMe() {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupAlwaysBccMe>");

        // The account's own address is added to receiver slot 2 for any mailboxType above 0.
        // Editing a draft and the meeting compose or forward actions are excluded; a null action
        // is included.
        if ((account.getMailboxType() > 0 && action != null && !action.equals("editdraft") && !action.equals("composeMeeting") && !action.equals("forwardMeeting"))
                || (account.getMailboxType() > 0 && action == null)) {
            MailUtils.logValue("ComposeActivity", "alwaysBCC> name: ", account.getName());
            MailUtils.logValue("ComposeActivity", "alwaysBCC> addr: ", account.getEmailAddress());
            setReceiverAddresses(formatAddress(account.getName(), account.getEmailAddress(), false), false, false, 2, null);
            showCcIfNeeded();
        }
        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupAlwaysBccMe<");
    }

    /**
     * This sets up a reply from the source message: a subject prefix, the recipients, and the
     * visibility and focus of the body.
     */
    private void onDraftLoaded(Cursor draftCursor) {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupReply>");

        bodyEditor.hideKeyboard();

        // On special-type accounts, smart commands 4 to 8 each get a matching meeting-response
        // prefix. Command 1, and any other account type, gets the plain reply prefix.
        if (account.isSpecialType() && attachmentHolder.getSmartCommand ()  != 1){
            if(account.isSpecialType() && attachmentHolder.getSmartCommand()  == 4){
                subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                        getString(R.string.compose_reply_meeting_accepted_prefix).toString()));
            } else if (account.isSpecialType() && attachmentHolder.getSmartCommand ()  == 5) {            
                subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                        getString(R.string.compose_reply_meeting_tentatived_prefix).toString()));
            } else if (account.isSpecialType() && attachmentHolder.getSmartCommand ()  == 6) {
                subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                        getString(R.string.compose_reply_meeting_declined_prefix).toString()));
            } else if (account.isSpecialType() && attachmentHolder.getSmartCommand ()  == 8) {
                subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                        getString(R.string.compose_reply_meeting_forwarded_prefix).toString()));
            }else if (account.isSpecialType() && attachmentHolder.getSmartCommand ()  == 7) {
                subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                        getString(R.string.compose_reply_meeting_proposeNewTime_prefix).toString()));
            } else {
                subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                    getText(R.string.compose_re).toString()));
            }
        } else {
            subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                    getText(R.string.compose_re).toString()));
        }

        String replyTo = null;
        String fromName = draftCursor.getString(draftCursor.getColumnIndexOrThrow("_from"));
        String fromAddress = draftCursor.getString(draftCursor.getColumnIndexOrThrow("_fromEmail"));
        // For a plain reply, Reply-To replaces the sender only when it parses to exactly one
        // address. An empty display name becomes null so only the address is shown.
        if (action.equals("reply")) {
            // check reply to
            replyTo = draftCursor.getString(draftCursor.getColumnIndexOrThrow("_replyTo"));
            ArrayList<Rfc822Token> ril = new ArrayList<Rfc822Token>();
            ril = AddressParser.parseAddresses(replyTo, false);
            if (ril != null && ril.size() == 1) {
                fromName = (ril.get(0).name.equals("")) ? null : ril.get(0).name;
                fromAddress = ril.get(0).address;
            }
        }
        String formatAddr = formatAddress(fromName, fromAddress, false);
        MailUtils.logValue("ComposeActivity", "reply> addr: ", formatAddr);
        setReceiverAddresses(formatAddr,  true, true, 0, null);

        if (account == null || hasMeeting) {
            setRecipientVisibility(false);
        } else {
            if (account.getReplyWithText() == 1) {
                // An unsupported body type returns here early. This skips the focus and
                // pending-save steps below.
                if(!isSupportedMime(bodyMimeType)){
                    return;
                }
            }else{
                setRecipientVisibility(false);
            }
        }

        // Proposing a new time needs a recipient to be entered, so focus goes to the To field and
        // the keyboard opens.
        if("proposeNewTime".equals(action)){
            toField.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            // Meeting replies wait for an idle handler, while normal replies scroll to the body.
            if (hasMeeting) {
                if (bodyEditor != null) {
                    bodyEditor.setPendingSave(true);
                }
                registerIdleHandler();
            } else {
                if (bodyEditor != null) {
                    bodyEditor.setPendingSave(true);
                }
                scrollBodyText();
            }
        }
        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupReply<");
    }

    private void setupReplyOne(Intent intent, Cursor draftCursor) {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupReplyOne>");

        bodyEditor.hideKeyboard();
        subjectText.setText(addSubjectPrefix(draftCursor.getString(draftCursor.getColumnIndexOrThrow("_subject")),
                getText(R.string.compose_re).toString()));
        
        // The reply-one recipient is built from composeTag and accountName, not from the message
        // sender.
        String formatAddr = formatAddress(composeTag,accountName,false);
        setReceiverAddresses(formatAddr, true, true, 0, null);
        MailUtils.logValue("ComposeActivity", "replyOne> addr: ", formatAddr);
        
        if (account == null) {
            setRecipientVisibility(false);
        } else {
            if (account.getReplyWithText() == 1) {
                if(!isSupportedMime(bodyMimeType)){
                    return;
                }
                // The "receiver" extra, when present, adds further addresses after the first
                // recipient.
                String formAddr = intent.getStringExtra("receiver");
                if (formAddr != null) {
                    setReceiverAddresses(formAddr, false, false, 0, null);
                }
            } else {
                setRecipientVisibility(false);
            }
        }

        if (bodyEditor != null) {
            bodyEditor.setPendingSave(true);
        }
        scrollBodyText();
        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupReplyOne<");
    }

    /**
     * The calendar supplies raw addresses with no display name, so the name passed to
     * formatAddress is null.
     */
    private void setupReplyMeetingFromCalendar(String emails) {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupReplyMeetingFromCalendar>");

        bodyEditor.hideKeyboard();
        String formatAddr = formatAddress(null, emails, false);
        setReceiverAddresses(formatAddr, true, true, 0, null);
        MailUtils.logValue("ComposeActivity", "setupReplyMeetingFromCalendar> addr: ", formatAddr);
        if (bodyEditor != null) {
            bodyEditor.setPendingSave(true);
        }
        registerIdleHandler();
        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupReplyMeetingFromCalendar<");
    }

    private void setupForward(String subject) {

        if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupForward>");

        MailUtils.logValue("ComposeActivity", "setupForward, subject", subject);
        
        subjectText.setText(addSubjectPrefix(subject, getText(R.string.compose_reply_meeting_forwarded_prefix).toString()));
        // Focus goes to the To field for non-forward actions, when a protocol-six account has
        // canForward false, or when the body MIME type is supported.
        if (!"forward".equals(action) && !"forwardMeeting".equals(action)
                || (account.isProtocolSix() && (!account.isProtocolSix() || !canForward))
                || isSupportedMime(bodyMimeType)) {
            toField.requestFocus();
            if (MailSettings.debugLog) Logger.debug("ComposeActivity", "setupForward<");
        }
    }

}
