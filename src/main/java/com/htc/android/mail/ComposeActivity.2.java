package com.htc.android.mail;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.SaveMailData;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.eassvc.account.ContactSyncTags;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.TimeUtil;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.android.mail.widget.ComposeScrollView;
import com.htc.android.mail.widget.ComposeStyleBar;
import com.htc.android.mail.widget.MailFooterBar;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.util.ArrayList;
import java.util.Arrays;

public class ComposeActivity extends MailActivity {

    private static final String TAG = "ComposeActivity";

    private static String IMAGE_HEIGHT_KEY = "image_height";
    private static String imageWidthKey = "image_width";

    static String cachedUrl = null;
    static String cachedFilePath = null;

    private static class ComposeLaunchState {
        public static boolean hasPendingResult = false;
        public static int pendingRequestCode = -1;
        public static int pendingResultCode = -1;
        public static Intent pendingData = null;
    }

    Context appContext;

    private MailFooterBar footerBar;
    MailOverLapLayout overlapLayout;
    private ComposeStyleBar styleBar;

    ComposeScrollView scrollView;

    ComposeWebView bodyEditText;
    Boolean isDirtyFlag;

    AddressPickerAdapter addressPicker;

    HtcEditText subjectText;
    ComposeEditorListener bodyEditor;

    RecipientAdapter recipientAdapter;
    EmailAddressAdapter accountHolder;
    ReceiverList receiverList;

    long accountId;
    String action;
    private boolean isQuoteShown;

    int mode;
    long draftId;
    private String draftUid;

    SmartCommandHelper attachmentHolder;

    Account account;

    private Account otherAccount;
    private long draftMailboxId;

    int composeState;
    private String draftMessageId;
    private String composeTag;

    int attachmentCount3;

    boolean canForward;

    private Attachment attachmentsHolder;

    private int messageFlags;

    private ComposeQuotedArea quotedArea;
    private LinearLayout attachLayout;

    boolean hasAppendedText;
    private boolean isFocusChanged;
    private boolean isSaved;
    boolean isCompactFooter;

    private boolean hasMeeting;
    private View mMeetingBlock;
    int importance; // message importance

    private String bodyTail;
    private String ccAddresses;
    private String bodyText;

    private ToastUtil toaster;

    MeetingItem meetingItem;

    HtcAutoCompleteTextView toField;
    HtcAutoCompleteTextView ccField;
    HtcAutoCompleteTextView bccField;

    private class ActivityCallbackHandler extends ActivityCallback.EmptyCallback {

        @Override
        public void onEnter() {
            isSuppressSave = false;
        }

        @Override
        public void onLeave() {
            cleanupTempFiles();
        }
    }

    class ComposeTextWatcher2 implements TextWatcher {

        /**
         * A change made while isSuppressSave is set is not marked as a user edit; the flag is
         * reset after each change, so only the next one is skipped.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (!isSuppressSave) {
                markChanged();
            }
            isSuppressSave = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Scrolls so the body starts at the top: the offset is the measured height of the recipient
     * block, attachments and meeting block, for example 300 + 120 + 0 = 420. Views that are absent
     * count as 0.
     */
    final void scrollBodyText() {
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(
                ListItemUtil.getContentWidth(appContext), View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        int finalY = 0;
        final int crHeight;
        final int alHeight;
        final int mbHeight;

        final View recipientBlock = findViewById(R.id.compose_recipient_block);
        if (recipientBlock != null) {
            recipientBlock.measure(widthSpec, heightSpec);
            crHeight = recipientBlock.getMeasuredHeight();
        } else {
            crHeight = 0;
        }

        if (attachLayout != null) {
            attachLayout.measure(widthSpec, heightSpec);
            alHeight = attachLayout.getMeasuredHeight();
        } else {
            alHeight = 0;
        }

        if (mMeetingBlock != null) {
            mMeetingBlock.measure(widthSpec, heightSpec);
            mbHeight = mMeetingBlock.getMeasuredHeight();
        } else {
            mbHeight = 0;
        }

        finalY = (crHeight + alHeight + mbHeight);

        if (DebugFlags.debugLog) Logger.debug(TAG, "scrollBodyText> " + finalY + " = " + crHeight +", "+ alHeight + ", " + mbHeight);
        scrollView.scrollTo(0, finalY);
    }

    /**
     * arg1 and arg2 carry the caret's vertical and horizontal offset inside the body, in unscaled
     * web units, and are multiplied by the web view scale to get pixels.
     */
    private void adjustQuotedCursor(Message msg) {
        if (DebugFlags.debugLog) Logger.debug(TAG, "adjustQuotedCursorPostion>");
        try {
            final int scale = (int) (Integer.valueOf(msg.arg1).floatValue() * bodyEditText.getScale());
            final int scrollX = (int) (Integer.valueOf(msg.arg2).floatValue() * bodyEditText.getScale());

            overlapLayout.getRect();

            final int widthSpec = View.MeasureSpec.makeMeasureSpec(
                    ListItemUtil.getContentWidth(appContext),
                    View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);

            int crHeight = 0;
            int alHeight = 0;
            int mbHeight = 0;
            int mbYPos = 0;
            int styleBarHeight = 0;
            int finalY = 0;

            int qaHeight = 0;
            int footerBarHeight = 0;

            final View recipientBlock = findViewById(R.id.compose_recipient_block);
            if (recipientBlock != null) {
                recipientBlock.measure(widthSpec, heightSpec);
                crHeight = recipientBlock.getMeasuredHeight();
            }

            if (attachLayout != null) {
                attachLayout.measure(widthSpec, heightSpec);
                alHeight = attachLayout.getMeasuredHeight();
            }

            if (mMeetingBlock != null) {
                mMeetingBlock.measure(widthSpec, heightSpec);
                mbHeight = mMeetingBlock.getMeasuredHeight();
            }

            if (bodyEditor != null && bodyEditor.getSelectionStart() == 0) {
                mbYPos = bodyEditor.getCursorOffset();
            }

            if (quotedArea != null) {
                quotedArea.measure(widthSpec,heightSpec);
                qaHeight = quotedArea.getMeasuredHeight();
            }

            if (styleBar != null && styleBar.getVisibility() == View.VISIBLE) {
                styleBar.measure(widthSpec, heightSpec);
                styleBarHeight = styleBar.getMeasuredHeight();
            }

            if (isCompactFooter && footerBar != null && footerBar.getVisibility() == View.VISIBLE) {
                footerBar.measure(widthSpec, heightSpec);
                footerBarHeight = footerBar.getMeasuredHeight();
            }

            int extraVisibleHeight = ListItemUtil.getComposeExtraComposerMargin(appContext);
            finalY = crHeight + alHeight + mbHeight + mbYPos /* cursor line's offset */+ qaHeight;

            int deviceHeight = appContext.getResources().getDisplayMetrics().heightPixels;
            // The visible height is the display height minus the keyboard and navigation space
            // held in attachmentCount3, the style bar, the compact footer and an extra margin.
            int visibleAreaHeight = deviceHeight - attachmentCount3 - styleBarHeight - footerBarHeight - extraVisibleHeight;

            int statusHeight = ListItemUtil.getStatusBarHeight(appContext) + ListItemUtil.getTranslucentHeight(appContext);

            // scale is the caret position relative to the top of the body
            int visibleArea = finalY + scale;
            int scrollX_boundary = isCompactFooter ? ListItemUtil.getContentWidth(appContext) : ListItemUtil
                    .getScreenWidth(appContext);
            int lowerBound = scrollView.getScrollY();
            int upperBound = scrollView.getScrollY() + visibleAreaHeight - statusHeight;
            if (!isCompactFooter && isDirtyFlag) {
                upperBound += ListItemUtil.getTranslucentHeight(appContext);
            }
            // Scrolling to this value puts the caret at the bottom edge of the visible area below
            // the status and translucent bars.
            int scrollMove = statusHeight + finalY + scale - visibleAreaHeight;
            if (!isCompactFooter && isDirtyFlag) {
                scrollMove -= ListItemUtil.getTranslucentHeight(appContext);
            }

            if (DebugFlags.debugLog) {
                Logger.debug(
                        TAG,
                        "adjustQuotedCursorPostion> AB+SB: " + statusHeight
                        + ", offsetTop: " + finalY
                        + ", CartsPos: " + scale
                        + ", styleBarHeight: " + styleBarHeight
                        + ", visibleAreaHeight: " + visibleAreaHeight
                        + ", device Height: " + deviceHeight
                        + ", IME+NB: " + attachmentCount3
                        + ", scrollY: " + scrollView.getScrollY()
                        + ", visibleArea: " + visibleArea
                        + ", lowerBound: " + lowerBound
                        + ", upperBound: " + upperBound
                        + ", scrollMove: " + scrollMove
                        + ", cusorLeftOffset:" + scrollX);
            }

            // scroll vertically
            if (lowerBound < visibleArea && visibleArea < upperBound) {
                if (DebugFlags.debugLog) Logger.debug(TAG, "adjustQuotedCursorPostion> Skip vertical scroll because in visible area");
            } else if (scale == 0) {
                if (DebugFlags.debugLog) Logger.debug(TAG, "adjustQuotedCursorPostion> Skip vertical scroll because JS cannot capture cursor position");
            } else {
                if (DebugFlags.debugLog) Logger.debug(TAG, "adjustQuotedCursorPostion> Do vertical scroll!");
                scrollView.smoothScrollTo(0, scrollMove);
            }

            // scroll horizontally
            if (0 < scrollX && scrollX < scrollX_boundary) {
                if (DebugFlags.debugLog) Logger.debug(TAG, "adjustQuotedCursorPostion> Skip horizontal scroll!");
            } else {
                if (DebugFlags.debugLog) Logger.debug(TAG, "adjustQuotedCursorPostion> Do horizontal scroll!");
                bodyEditText.scrollBy(scrollX, 0);
            }

        } catch (Exception e) {
            if (DebugFlags.debugLog) e.printStackTrace();
        }

    }

    private void setQuotedAreaEnabled(boolean enabled) {
        bodyEditText.setEditingEnabled(enabled);
    }

    void postFirstAction() {
        runOnUiThread(new FirstActionRunnable(this));
    }

    void postSecondaryAction() {
        runOnUiThread(new SecondaryActionRunnable(this));
    }

    private void resetDraftFields() {
        hasAppendedText = false;
        bodyTail = "";
        ccAddresses = "";
        bodyText = "";
    }

    /**
     * The editor is paused only when its selection starts at 0, matching the check used when
     * collecting image links.
     */
    private void hideEditors() {
        if (bodyEditor.getSelectionStart() == 0) {
            bodyEditor.onPause2();
        }
        if (bodyEditText != null && bodyEditText.getVisibility() == View.VISIBLE) {
            bodyEditText.hide();
        }
    }

    /**
     * Collects the image links of the editor and of the quoted area.
     *
     * @return The image links list.
     */
    private ArrayList<String> getImageLinks() {
        ArrayList<String> imageLinks = new ArrayList<String>();
        if (bodyEditor.getSelectionStart() == 0) {
            ArrayList<String> slist = new ArrayList<String>(
                    Arrays.asList(bodyEditor.getAllUris()));
            if (DebugFlags.featureFlagB)
                Logger.debug(TAG, "saveMail: edit image links: " + slist.toString());
            imageLinks.addAll(slist);
        }
        if (bodyEditText != null && bodyEditText.getVisibility() == View.VISIBLE) {
            ArrayList<String> qList = new ArrayList<String>(
                    Arrays.asList(bodyEditText.getImageLinks()));
            if (DebugFlags.featureFlagB)
                Logger.debug(TAG, "saveMail: quoted image links: " + qList.toString());
            imageLinks.addAll(qList);
        }
        if (DebugFlags.featureFlagB)
            Logger.debug(TAG, "saveMail: image links: " + imageLinks.toString());
        return imageLinks;
    }

    /**
     * Save mail to the outbox (save type 2) or to the draft box (any other save type).
     *
     * @param saveType Save type; 1 also confirms the saved draft to the user.
     * @param saveData If message draft has been built, using this one to save draft not build again.
     * @return The id of the saved message, or -1 if it was not saved.
     */
    private long saveMail(int saveType, SaveMailData saveData) {
        long newDraftId = -1 ;
        if (DebugFlags.verboseCharsetLog)
            Logger.debug(TAG, "saveMail>" + saveType);
        // Without an account no mailbox can be resolved, so nothing is saved and -1 is returned.
        if (accountId == -1L || account == null)
            return newDraftId;
        if (action == null)
            action = "compose";

        // Raises the temp message count before anything can fail; the finally block below starts
        // the matching removal.
        adjustTempMessageCount(true);

        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Reuses an already built draft so the body and image data are not built a second time.
        SaveMailData saveMailData = (saveData == null) ? buildDraft(saveType) : saveData;

        if (saveMailData.getImageData().hasChanges()) {
            attachmentHolder.adjustSmartCommand();
        }

        // Kept before the batch runs because draftId is replaced with the new row id on success,
        // and the old draft must still be found and deleted afterwards.
        long oldDraftId = draftId;

        try {
            attachmentHolder.decideNeedDownloadForward();
            addMessageInsert(saveType, draftId, saveMailData.getText(), ops);
            addPartOperations(ops, saveMailData);
            ContentResolver cr = this.getContentResolver();
            try {
                // The batch result order follows ops order, so result[0] is the message insert
                // added first; its id becomes the new draftId that later part operations
                // back-reference.
                ContentProviderResult[] result = cr.applyBatch("mail", ops);
                if (result != null && result.length > 0) {
                    composeState = 1003;
                    draftId = ContentUris.parseId(result[0].uri);
                } else {
                    if (!isFocusChanged) {
                        toaster.showToast(getText(R.string.compose_save_fail), Toast.LENGTH_SHORT);
                    }
                    return newDraftId;
                }
            } catch (RemoteException e) {
                // the failure is only logged, the rest of the save still runs
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        } finally {
            // Runs whether the save succeeded, failed or returned early, so the temp message count
            // raised at the start of saveMail is always paired with a removal on another thread.
            new Thread(new RemoveTempMessageRunnable(this), "RemoveTempMessageThread").start();
        }

        // A draft saved under another account is deleted from that account, so moving a draft
        // between accounts leaves no copy behind.
        if (otherAccount != null) {
            deleteOldDraft(otherAccount, oldDraftId, draftMailboxId);
        } else {
            deleteOldDraft(account, oldDraftId, draftMailboxId);
        }

        if (saveType == 1) {
            RequestController.getInstance(this).notifyDraftSaved(account.getAccountId());
            final CharSequence textToShow = getText(R.string.compose_save_success);
            toaster.showToast(textToShow, Toast.LENGTH_SHORT);
            // After a user-confirmed save, the current account becomes the one whose old draft is
            // deleted on the next save.
            otherAccount = account;

            if (DebugFlags.debugLog) Log.d("ComposeActivity", "[ATS][com.htc.android.mail][save_draft][successful]");
        }
        newDraftId = draftId;
        return newDraftId;
    }

    private void clearDraftFlag(long _draftId) {
        try {
            Uri uri = Uri.parse("content://mail/messages/" + _draftId);
            ContentValues cv = new ContentValues();
            // clears flag bit 0x40 and every bit above the lower 16
            messageFlags &= 0xffbf;
            cv.put("_flags", messageFlags);
            this.getContentResolver().update(uri, cv, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only acts when canForward is set. The count is kept per intent data URI; decreasing never
     * goes below zero, and when it reaches zero the temporary rows under that URI with the marker
     * account value are deleted.
     */
    private void adjustTempMessageCount(boolean isIncrease) {
        if (canForward) {
            if (isIncrease) {
                int tempMessageCount = SharedPreferencesUtil.getTempMessageCount(this.getApplicationContext(),
                        this.getIntent().getData().toString());
                SharedPreferencesUtil.setTempMessageCount(this.getApplicationContext(),
                        this.getIntent().getData().toString(), tempMessageCount + 1);
                if (DebugFlags.featureFlagB)
                    Logger.debug(TAG,
                            "removeTempMessage:" + this.getIntent().getData() + ":" + (tempMessageCount + 1));

            } else {
                int tempMessageCount = SharedPreferencesUtil.getTempMessageCount(this
                        .getApplicationContext(), this.getIntent().getData().toString());
                if (tempMessageCount > 0) {
                    SharedPreferencesUtil.setTempMessageCount(this.getApplicationContext(),
                            this.getIntent().getData().toString(), tempMessageCount - 1);
                    if (tempMessageCount - 1 == 0) {
                        try {
                            int result = ComposeActivity.this
                                    .getApplicationContext()
                                    .getContentResolver()
                                    .delete(this.getIntent().getData(),
                                            "_account = 9223372036854775806", null);
                            if (DebugFlags.featureFlagB)
                                Logger.debug(TAG, "removeTempMessage:" + this.getIntent().getData()
                                        + ", result:" + result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Appends the message row insert to operations. If the needed outbox (save type 2) or draft
     * mailbox is missing, nothing is added, and the batch then holds no message insert for later
     * back references to point at.
     */
    private void addMessageInsert(int saveType, long messageId, String htmlText,
            ArrayList<ContentProviderOperation> operations) {

        if (DebugFlags.debugLog) Logger.debug(TAG, "saveMessage>mAccountId "+ accountId);

        long folderId = 0;
        ContentValues cv = new ContentValues();

        if (saveType == 2) {
            Mailbox outMailbox = account.getOutboxMailbox();
            if (outMailbox == null) {
                if (DebugFlags.debugLog) Logger.debug(TAG, "outMailboxs is null");
                return;
            }
            folderId = outMailbox.getMailboxId();
            if (DebugFlags.debugLog) Logger.debug(TAG, "_outfolderId>"+ folderId);
        } else {
            Mailbox draftMailbox = account.getDraftMailbox();
            if (draftMailbox == null)  {
                if (DebugFlags.debugLog) Logger.debug(TAG, "draftMailbox is null");
                return;
            }

            folderId = draftMailbox.getMailboxId();
            if (DebugFlags.debugLog) Logger.debug(TAG, "_draftfolderId>"+ folderId);
        }

        String subject = subjectText.getText().toString();
        String toAddress =  formatReceivers(getReceiversForBlock(0), false, false);
        String ccAddress =  formatReceivers(getReceiversForBlock(1), false, false);
        String bccAddress =  formatReceivers(getReceiversForBlock(2), false, false);

        // Exchange accounts always store a null uid; other accounts keep the uid of the existing
        // draft so the saved copy stays tied to it.
        if (draftUid != null && !account.isExchangeType()) {
            cv.put("_uid", draftUid);
        } else {
            cv.put("_uid", (String) null);
        }

        cv.put("_from", account.getName());
        cv.put("_fromEmail", account.getEmailAddress());
        cv.put("_subject", subject);
        cv.put("_to", toAddress);
        cv.put("_cc", ccAddress);
        cv.put("_bcc", bccAddress);
        cv.put("_account", account.getAccountId());
        cv.put("_flags", messageFlags);
        cv.put("_read", 0);
        cv.put("_date", System.currentTimeMillis());
        cv.put("_internaldate", System.currentTimeMillis());
        cv.put("_mailboxId", folderId);

        DeviceUtils.logValue("ComposeActivity", "save to> to: ", toField.getText().toString());

        cv.put("_toString", toField.getText().toString());
        if (ccField != null)  cv.put("_ccString", ccField.getText().toString());
        if (bccField != null) cv.put("_bccString", bccField.getText().toString());
        // The message id is generated once and then reused, so every save of the same draft keeps
        // one Message-ID.
        if (draftMessageId == null) {
            draftMessageId = generateMessageId();
        }
        cv.put("_messageid", draftMessageId);
        cv.put("_sync", 0);
        cv.put("_local", "1");
        cv.put("_importance", importance);
        if (isQuoteShown) {
            cv.put("_retryCount", DeviceUtils.getRetryCount(appContext));
        }

        // This preview value is overwritten below by the same computation, so the later put is the
        // one that is stored.
        cv.put("_preview", DeviceUtils.trimPreview(com.htc.lib1.a.b_2.a(htmlText.replace("<br>", "\n"), false)));
        String bodySearchString = com.htc.lib1.a.b_2.a(htmlText.replace("<br>", "\n"), false);
        cv.put("_preview", DeviceUtils.trimPreview(bodySearchString));
        cv.put("_bodySearchIndex", bodySearchString);

        // One-element array used as an out parameter that buildGroup fills in.
        long[] groupPseudo = new long[1];
        String referencesID = ConversationGrouper.buildReferences(subject,messageId);
        String groupStr = ConversationGrouper.buildGroup(appContext, account.getName(), toAddress, subject, ccAddress, bccAddress, referencesID, messageId, groupPseudo);
        if (referencesID != null) {
            cv.put("_references", referencesID);
        }
        if (groupStr != null) {
            cv.put("_group", groupStr);
        }
        cv.put("_groupPseudo", groupPseudo[0]);

        // Special-type accounts get fixed default class and sync fields for plain mail; with a
        // meeting they take the fields from meetingItem instead. If hasMeeting is set but
        // meetingItem is null, neither branch runs.
        if (account.isSpecialType() && !hasMeeting) {
            cv.put("_notaddTrack", isSaved ? 1 : -1);
            cv.put("_messageClass", "IPM.Note");
            cv.put("_allDayEvent", "0");
            cv.put("_responseRequested", "0");
            cv.put("_sensitivity", "0");
            cv.put("_synckey", "0");
        } else if (account.isSpecialType() && hasMeeting && meetingItem != null) {
            cv.put("_notaddTrack", isSaved ? 1 : -1);
            cv.put("_allDayEvent", meetingItem.isAllDay() ? 1 : 0);
            cv.put("_messageClass", meetingItem.getDescription());
            cv.put("_messageClassInt", ContactSyncTags.getMessageClassInt(meetingItem.getDescription()));
            cv.put("_sensitivity", meetingItem.getResponseStatus());
            cv.put("_reminder", meetingItem.getReminder());
            cv.put("_location", meetingItem.getLocation());
            cv.put("_globalObjId", meetingItem.getGlobalObjId(false));
            cv.put("_timezone", meetingItem.getTimeZone());
            cv.put("_startTime", TimeUtil.toIso8601UtcString(meetingItem.getStartTime()));
            cv.put("_endTime", TimeUtil.toIso8601UtcString(meetingItem.getEndTime()));
            cv.put("_dtstamp", TimeUtil.toIso8601UtcString(meetingItem.getDTStampTime()));
            cv.put("_responseRequested", "0");
            cv.put("_synckey", "0");

            // The organizer is formatted from a single receiver item; an empty result is only
            // logged and _organizer is left unset.
            ArrayList<Rfc822Token> organizerList = new ArrayList<Rfc822Token>();
            Rfc822Token received = new Rfc822Token();
            received.mName =  meetingItem.getOrganizerName();
            received.mAddress = meetingItem.getOrganizerEmail();
            organizerList.add(received);
            String organizer = AddressParser.format(organizerList);
            if (!TextUtils.isEmpty(organizer)) {
                cv.put("_organizer", organizer);
            } else {
                Logger.warn(TAG, "saveMessage ERROR: organizer null");
            }

        }

        Logger.debug(TAG, "save _smartCommand: " + attachmentHolder.getSmartCommand());
        cv.put("_smartCommand", attachmentHolder.getSmartCommand());

        Logger.debug(TAG, "save _refMsgId: " + attachmentHolder.getReferenceId());
        cv.put("_refMsgId", attachmentHolder.getReferenceId());

        operations.add(ContentProviderOperation.newInsert(MailProviderContract.messages)
                .withValues(cv).build());
    }

    private void addPartOperations(ArrayList<ContentProviderOperation> list,
                                   final SaveMailData saveMailData)
    {

        if (DebugFlags.debugLog) Logger.debug(TAG, "saveParts>");

        ContentValues part = new ContentValues();
        ArrayList<Attachment> attachments = saveMailData.getAttachments();
        int count = (attachments == null) ? 0: attachments.size();

        if (count > 0)
        {
            for (int i = 0; i < count; i++) {
                Attachment attachment = attachments.get(i);
                insertPart(accountId, attachment, list);
            }
        }
        // A meeting counts as one attachment entry, so it is subtracted before deciding
        // _incAttachment; with only the meeting attached, count drops to 0 and the message is
        // stored as having no attachments.
        if (isMeetingAttached() && attachmentsHolder != null) count = count - 1;
        long accountKey = accountId;

        String mailBody = saveMailData.getText();
        part.clear();
        String mimetype = "text/html";
        part.put("_mimetype", mimetype);
        if (DebugFlags.debugLog) Logger.debug( TAG, "saveParts> mimetype: "+ mimetype);
        DeviceUtils.logValue(TAG, "saveParts> mailBody: ", mailBody);

        putTextValue(part, mailBody);

        part.put("_account", accountKey);
        part.put("_flags", 0);
        // The body part links to its message through a back reference to result 0, so
        // addMessageInsert must run before this and must be the first operation in the list.
        list.add(ContentProviderOperation
                .newInsert(MailProviderContract.parts)
                .withValues(part)
                .withValueBackReference("_message", 0)
                .build());
        insertRelatedPart(accountId, saveMailData.getImageData().getAttachments(), list);

        // update message info
        long totalSize = saveMailData.getTotalSize();
        part.clear();
        part.put("_incAttachment", (count > 0 ? 1 : 0));
        part.put("_readsize", totalSize);
        part.put("_readtotalsize", totalSize);
        part.put("_downloadtotalsize", totalSize);
        part.put("_messagesize", totalSize);

        // Updates the message row inserted at batch index 0: the empty selection argument is
        // filled by withSelectionBackReference(0, 0) with that row's id, so this must stay after
        // the message insert in the same batch.
        list.add(ContentProviderOperation
                .newUpdate(MailProviderContract.messages)
                .withValues(part)
                .withSelection("_id = ?", new String[1])
                .withSelectionBackReference(0, 0).build());

    }

}
