/*
 * Works out which smart command code and reference message id a composed mail carries when sent.
 * The caller calls initialize once with the compose context; it stores that context in fields and
 * fills smartCommand and refId from the account type, the compose command, the intent extras and
 * the current row of the message cursor. Later, adjustSmartCommand and decideNeedDownloadForward
 * revise the code by looking at the attachment views in the callback's container. The callback is
 * also the way the result reaches the UI, through setEnabled and setText.
 */
package com.htc.android.mail.compose;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import com.htc.android.mail.Account;
import com.htc.android.mail.Attachment;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.widget.SlideAnimationLayout;

/**
 * Decides the smart command and the reference message id used when a composed mail is sent.
 */
public class SmartCommandHelper {

    /**
     * Copied from DebugFlags.debugLog once, when the class loads; only the null-child log in
     * haveUndownloadAttachments reads it, and every other log checks DebugFlags.debugLog directly.
     */
    private static boolean debug = DebugFlags.debugLog;
    ComposeUtil.ComposeTextHolder callback;
    /**
     * Zero is the plain send-mail code that the adjust methods fall back to; other values are the
     * smart command codes assigned below.
     */
    int smartCommand = 0;
    /**
     * A value of zero or less counts as unset, so generation fills it only when no positive id is
     * already present.
     */
    long refId = 0L;
    Cursor message;
    Account account;
    String mComposeCommand;
    boolean isMeeting;
    Intent intent;
    boolean fromViewer;

    /**
     * Generation runs at the end, so every field it reads must be assigned before it; calling
     * initialize again recomputes from the new inputs but keeps any positive refId left from
     * before.
     */
    public void initialize(ComposeUtil.ComposeTextHolder callback , Cursor message, Account account, Intent intent, String composeCommand, boolean isMeeting, boolean fromViewer)
    {
        this.callback = callback;
        this.message = message;
        this.account = account;
        this.intent = intent;
        this.mComposeCommand = composeCommand;
        this.isMeeting = isMeeting;
        this.fromViewer = fromViewer;
        generateSmartCommand();
    }

    public void setSmartCommand(int command) {
        if (DebugFlags.debugLog) {
            Logger.log("SmartCommandHelper", "setSmartCommand>" + command);
        }
        this.smartCommand = command;
    }

    public int getSmartCommand() {
        return smartCommand;
    }

    public void setReferenceId(long id) {
        this.refId = id;
    }

    public long getReferenceId() {
        return refId;
    }

    /**
     * A message opened from the viewer, an empty or null command, or a null account all leave
     * smartCommand and refId unchanged. Only one account branch runs, in priority order:
     * folder-enabled, then smart forward, then download forward.
     */
    private void generateSmartCommand() {
        if (DebugFlags.debugLog) {
            Logger.log("SmartCommandHelper", "generate>");
        }
        if(fromViewer)
        {   if (DebugFlags.debugLog){
                Logger.log("SmartCommandHelper", "Is From Viewer, default values.");
            }
        }
        else if(mComposeCommand == null || mComposeCommand.isEmpty())
        {
            if (DebugFlags.debugLog){
                Logger.log("SmartCommandHelper", "mComposeCommand is null or empty, default values.");
            }
        }
        else
        {
            if(account == null) {
                if (DebugFlags.debugLog){
                    Logger.log("SmartCommandHelper", "mAccount is null, default values.");
                }
            }
            else
            {
                if (account.folderEnabled()) {
                    generateForFolderEnabledAccount();
                } else if (account.isSmartForwardSupported()) {
                    generateForSmartForwardAccount();
                } else if (account.isDownloadForwardSupported()) {
                    generateForDownloadForwardAccount();
                }
                if (DebugFlags.debugLog) {
                    Logger.log("SmartCommandHelper", "generateSmartCommand<"
                            + smartCommand + ", " + refId);
                }
            }
        }
    }

    /**
     * Folder-enabled accounts map forward to 2 and reply or replyall to 1, but the reply code is
     * set only when getReplyWithText is non-zero; otherwise the code stays at its default.
     */
    private void generateForFolderEnabledAccount() {
        if ("forward".equals(mComposeCommand)) {
            smartCommand = 2;
            // The cursor must already be on the source message's row, because getLong reads the
            // current row's _id column.
            if (refId <= 0 && message != null) {
                // refMsgId is not set, try to initialize it.
                refId = message.getLong(message
                        .getColumnIndexOrThrow("_id"));
            }
        } else if ("reply".equals(mComposeCommand)
                || "replyall".equals(mComposeCommand)) {
            if(account != null && account.getReplyWithText()!=0)
            {
                smartCommand = 1;
                if ((refId <= 0)&&message!=null) {
                    // refMsgId is not set, try to initialize it.
                    refId = message.getLong(message.getColumnIndexOrThrow("_id"));
                }
            }
            else if(DebugFlags.debugLog)
            {
		        Logger.log("SmartCommandHelper", "reply without text is enable");
            }
        } else if ("editdraft"
                .equals(mComposeCommand)) {
            // edit draft: restore the stored command and check meeting mode

                restoreFromDraft();
                // Runs after the restore, so a restored meeting response code can switch the
                // compose screen into meeting mode.
                checkMeetingState();
        } else {
            // Any command other than forward, reply, replyall or editdraft changes state only in
            // meeting mode and only when an intent is present.
            if (isMeeting) {
                if (DebugFlags.debugLog)
                    Logger.log("SmartCommandHelper", "is meeting view");

                if ( intent != null ) {
                    String response = intent.getStringExtra("meetingResp");

                    // A response extra of "1" gives 4, "2" gives 5, "3" gives 6, "5" gives 7 and
                    // "4" gives 8; an absent or other value leaves the code unchanged, although
                    // refId is still read from the "id" extra, which defaults to 0.
                    if ("composeMeeting".equals(mComposeCommand)) {
                        smartCommand = 3;
                    } else {
                        // map the meeting response type to its smart command
                        if (String.valueOf(1).equals(response))
                            smartCommand = 4;
                        else if (String.valueOf(2).equals(response))
                            smartCommand = 5;
                        else if (String.valueOf(3).equals(response))
                            smartCommand = 6;
                        else if (String.valueOf(5).equals(response))
                            smartCommand = 7;
                        else if (String.valueOf(4).equals(response))
                            smartCommand = 8;
                    }

                    if (refId <= 0)
                        refId = intent.getLongExtra("id", 0);
                }
            }
        }
    }

    /**
     * Meeting mode is set either from a restored code in 4 to 8 or 11, or from a _messageClass
     * starting with IPM.Schedule.Meeting. Once isMeeting is true, the message class is not read at
     * all.
     */
    private void checkMeetingState()
    {
        if(smartCommand == 4 ||
                smartCommand == 5 ||
                smartCommand == 6 ||
                smartCommand == 7 ||
                smartCommand == 8 ||
                smartCommand == 11)
        {
            isMeeting = true;
            callback.setEnabled(true);
        }

        if ( !isMeeting && message != null ){
            String msgClass = message.getString(message.getColumnIndexOrThrow("_messageClass"));
            if ( msgClass != null && msgClass.startsWith("IPM.Schedule.Meeting") ) {
                isMeeting = true;
                callback.setEnabled(true);
            }
        }
    }

    /**
     * Unlike the folder-enabled branch, forward here overwrites refId with the message's _id even
     * when a positive id was already set.
     */
    private void generateForSmartForwardAccount() {
        if ("forward".equals(mComposeCommand)) {
            smartCommand = 10;
            if (message != null) {
                refId = message.getLong(message
                        .getColumnIndexOrThrow("_id"));
            }

        } else if ("editdraft"
                .equals(mComposeCommand)) {

            restoreFromDraft();
        }
    }

    private void generateForDownloadForwardAccount() {
        // Code 12 is set only when the account also allows forwarding with attachments; a plain
        // forward without that option keeps the default code.
        if ("forward".equals(mComposeCommand) && account.isForwardWithAttach()) {
            smartCommand = 12;
            if (message != null) {
                refId = message.getLong(message
                        .getColumnIndexOrThrow("_id"));
            }
        } else if ("editdraft"
                .equals(mComposeCommand)) {

            restoreFromDraft();
        }
    }

    /**
     * Reads both values from the cursor's current row; a null cursor leaves the earlier values,
     * and a missing column throws from getColumnIndexOrThrow.
     */
    private void restoreFromDraft(){
        if (message != null) {
            smartCommand = message.getInt(message
                    .getColumnIndexOrThrow("_smartCommand"));
            refId = message.getLong(message
                    .getColumnIndexOrThrow("_refMsgId"));
        }
    }

    /**
     * Only folder-enabled accounts are changed. Smart reply 1 becomes 0. Codes accepted by
     * ComposeUtil.isIdleState first try the switch to download forward 12; if no switch happens,
     * smart forward 2 becomes 0 and forward meeting 8 becomes meeting invitation 3.
     */
    public void adjustSmartCommand() {
        if ((account != null && account.folderEnabled())) {

            if(smartCommand == 1)
            {
             // force to Send Mail if from Smart Reply.
                if(DebugFlags.debugLog)
                {
                    Logger.log("SmartCommandHelper", "Send Mail instead of Smart Reply");
                }
                smartCommand = 0;
            }
            else if(ComposeUtil.isIdleState(smartCommand))
            {
                //this action would switch from smart forward to download forward, if it is necessary
                if(switchEasSmartForwardToDownloadForward(callback.getContainer()))
                {
                    if(DebugFlags.debugLog)
                    {
                        Logger.log("SmartCommandHelper", "Download Forward instead of Smart Forward or Forward Meeting");
                    }
                }
                else if(smartCommand == 2)
                {// force to Send Mail if from Smart Forward.
                    if(DebugFlags.debugLog)
                    {
                        Logger.log("SmartCommandHelper", "Send Mail instead of Smart Forward");
                    }
                    smartCommand = 0;
                }
                else if(smartCommand == 8)
                {
                    // force to Meeting Invitation if is forward meeting
                    if(DebugFlags.debugLog)
                    {
		                Logger.log("SmartCommandHelper", "Meeting Invitation instead of Forward Meeting");
                    }
                    // The command text shown by the callback is changed together with the code, so
                    // the UI and the code both move to the meeting invitation.
                    callback.setText("composeMeeting");
                    smartCommand = 3;
                }
            }
        }
    }

    /**
     * When Attachments contains an undownloaded attachment,
     * it would switch from smart forward or forward meeting invitation
     * to download forward.
     *
     * @param view container
     * @return if the switch action is done.
     */
    private boolean switchEasSmartForwardToDownloadForward(LinearLayout view){
        boolean result = false;
        if(DebugFlags.debugLog)
        {
            Logger.log("SmartCommandHelper", "switchEasSmartForwardToDownloadForward>");
        }
        // A code already in the failed state is left alone, so it is not switched twice; otherwise
        // the switch needs at least one attachment still needing download.
        if(ComposeUtil.isFailedState(smartCommand))
        {
            if(DebugFlags.debugLog)
            {
                Logger.log("SmartCommandHelper", "Already be a Download Forward message.");
            }
        }
        else if(haveUndownloadAttachments(view))
        {// switch to Download Forward if it's necessary
            smartCommand = 12;
            result = true;
        }
        return result;
    }

    /**
     * Checks if it is necessary to disable DownloadForward.
     * If there is no any undownloaded attachments, it would disable download forward.
     */
    public void decideNeedDownloadForward(){
        if (DebugFlags.debugLog) {
            Logger.log("SmartCommandHelper", "decideNeedDownloadForward>" + smartCommand);
        }
        // Undoes download forward only when no attachment still needs a download, dropping to 0
        // or, for a forwarded meeting class, to meeting invitation 3.
        if (ComposeUtil.isFailedState(smartCommand) && !haveUndownloadAttachments(callback.getContainer())) {
            if(DebugFlags.debugLog) {
                Logger.log("SmartCommandHelper", "Disable Download Forward for no any undownload attachments.");
            }
            smartCommand = 0;
            // getText2 is compared with the forwarded-meeting message class; any other value,
            // including null, keeps the plain send code 0.
            if("IPM.Schedule.Meeting.MeetingRespForward".equals(callback.getText2()))
            {//message class is a forwarded meeting
                if(DebugFlags.debugLog)
                {
                    Logger.log("SmartCommandHelper", "Do meeting invitation.");
                }
                smartCommand = 3;
            }
        }
        if (DebugFlags.debugLog) {
            Logger.log("SmartCommandHelper", "decideNeedDownloadForward<" + smartCommand);
        }
    }

    private boolean haveUndownloadAttachments(LinearLayout view){
        boolean result = false;
        // A null container counts as having no undownloaded attachments.
        if(view != null){
            // The container must really be a SlideAnimationLayout, otherwise the cast throws; the
            // count covers nested children, not just direct ones.
            int size = ((SlideAnimationLayout)view).getIndirectChildViewCount();
            for(int i = 0; i < size; i++){
                View child = ((SlideAnimationLayout)view).getIndirectChildView(i);
                if(child == null){
                    if(debug) {
                        Logger.log("SmartCommandHelper", "haveUndownloadAttachments: the view "+ i + " is null!");
                    }
                } else {
                    // Each non-null child's tag must be an Attachment. The status and file path
                    // are read only for the debug log.
                    Attachment attach = (Attachment) child.getTag();
                    Attachment.AttachmentStatus status = attach.status;
                    String filePath = attach.filePath;
                    if(DebugFlags.debugLog)
                    {
                        Logger.log("SmartCommandHelper", "get child>" + i + ", " + filePath + ", " + status);
                    }

                    // The scan stops at the first attachment that needsDownload reports, so one
                    // such attachment is enough to make the result true.
                    if (attach.needsDownload()) {
                        result = true;
                        break;
                    }
                }
            }
            if (DebugFlags.debugLog) {
                Logger.log("SmartCommandHelper", "haveUndownloadAttachments>" + result);
            }
        }
        return result;
    }
}
