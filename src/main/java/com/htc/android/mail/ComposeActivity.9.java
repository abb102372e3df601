package com.htc.android.mail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.android.mail.widget.simpleListItem.AttachSwitchSimpleListItem;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity  {
    private static final String TAG = "ComposeActivity";

    ComposeEditorListener bodyEditor;
    ComposeWebView bodyEditText;
    com.htc.android.mail.util.EmailAddressAdapter accountHolder;
    ComposeWebView2 bccAdapter;
    Context appContext;
    boolean isCcVisible;
    private final boolean isNewDraft;
    AccountAdapter recipientAdapter;
    private ComposeHandler2 composeHandler;
    WeakReference<Handler> handlerRef;
    private boolean isPhotoPickerShown;
    SlideAnimationLayout slideLayout;

    private final String itemPickerAction;

    private boolean isSaved;

    HtcImageButton attachButton3;
    private AttachSwitchSimpleListItem attachSwitch;

    HtcAutoCompleteTextView bccField;
    HtcAutoCompleteTextView ccField;
    com.htc.lib1.cc.widget.recipientblock.ReceiverList receiverList;
    String action;
    long accountId;
    Account account;
    int mode;
    Attachment attachment;
    String bodyTail;
    private Attachment attachmentsHolder;
    SmartCommandHelper attachmentHolder;
    MeetingItem meetingItem;
    com.htc.lib1.cc.widget.cf popupWindow;
    private boolean hasMeeting;
    private DialogUtil.AppDialogFragment attachmentHelper;
    FrameLayout bodyContainer;
    DialogInterface.OnClickListener dialogClickListener;
    private Handler saveHandler2;
    HtcAutoCompleteTextView toField;
    private boolean isSending;
    View anchorView;
    private com.htc.android.mail.util.ToastUtil toaster;
    private Object htmlLock;
    private boolean isActive;
    private int hasOtherAction;
    private int draftFlags;
    private boolean isHtmlRequested;
    public DialogUtil.AppDialogFragment.DialogHook dialogListener;
    private HtcRimButton saveButton;
    static String cachedFilePath = null;
    ComposeHandler attachmentAdapter;
    private boolean fromIntent = false;

    public static class ScrollCallback implements ComposeUtil.ComposeCallback {
        private ComposeActivity activity;
        public ScrollCallback(final ComposeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onComplete() {
            // Acts only after the activity is both initialized and tracking changes. The scroll
            // callback is then removed, so this runs at most once per registration.
            if (this.activity.changeTracking && this.activity.initialized) {
                this.activity.flushPendingLayout();
                this.activity.scrollView.setScrollViewCallBack(null);
            }
        }
    }

    private enum SizeCheckResult {
        OK,
        LARGER_THAN_CUSTOM_SIZE,
        LARGER_THAN_SMTP_LIMIT;
    }

    /**
     * Static fields hold one pending activity result across activity instances. -1 and null mean
     * no result is stored.
     */
    private static class ComposeLaunchState {
        public static boolean hasPendingResult = false;
        public static int pendingRequestCode = -1;
        public static int pendingResultCode = -1;
        public static Intent pendingData = null;
    }

    /**
     * Only the first invalid address gets a dialog (1019). Null entries are skipped, and a null
     * list passes.
     */
    private boolean checkReceivers(ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> receivers) {
        if (receivers != null) {
            for (com.htc.lib1.cc.widget.recipientblock.ReceiverList receiver : receivers) {
                if (receiver != null && !DeviceUtils.isValidEmailAddress(receiver.e)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("emailAddress", receiver.e);
                    DialogUtil.showDialogFragment(getFragmentManager(), 1019,
                            bundle, dialogListener);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Blocks 0, 1 and 2 are To, Cc and Bcc. Checking stops at the first block with an invalid
     * entry.
     */
    private boolean checkAllReceiverBlocks() {
        return checkReceivers(getReceiversForBlock(0))
                && checkReceivers(getReceiversForBlock(1))
                && checkReceivers(getReceiversForBlock(2));
    }

    /*
     * 2: Only attachments that are downloaded, or all of them when the smart command allows it
     * else: All attachments
     */
    private ArrayList<Attachment> getAttachments(int type) {
        ArrayList<Attachment> attachmentList = null;
        View view;
        Attachment attachment;
        int childCount;

        if (this.attachSwitch == null)
            return attachmentList;

        childCount = this.slideLayout.getIndirectChildViewCount();
        attachmentList = new ArrayList<Attachment>();
        for (int i = 0; i < childCount; i++) {
            view = this.slideLayout.getIndirectChildView(i);
            if (view == null) {
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "checkAttachList: the view " + i + " is null!");
                continue;
            }

            // Each child view is expected to carry its Attachment as its tag. A view without one
            // fails here.
            attachment = (Attachment) view.getTag();
            if (DebugFlags.debugLog) {
                Logger.debug(TAG, "get child>" + i);
                Logger.debug(TAG, "id            = " + attachment.id);
                Logger.debug(TAG, "uuid          = " + attachment.uuid);
                Logger.debug(TAG, "fileReference = " + attachment.fileReference);
                Logger.debug(TAG, "fromServer    = " + attachment.fromServer);
                Logger.debug(TAG, "downloadState = " + attachment.downloadState);
            }
            if (DebugFlags.featureFlagB)
                Logger.debug(TAG, "filePath      = " + attachment.filePath);
            if (DebugFlags.debugLog)
                Logger.debug(TAG, "------------------------------");

            if (type == 2) {
                boolean checkOk = true;
                if(DebugFlags.debugLog) Logger.debug(TAG, "attachment.fileRef: " + attachment.fileReference);
                // When a smart command is active, non-downloaded attachments are still included,
                // because the server can supply them.
                if (!ComposeUtil.isSmartCommand(this.attachmentHolder.getSmartCommand())
                        && attachment.downloadState != Attachment.AttachmentStatus.downloaded) {
                    if(DebugFlags.debugLog) Logger.debug(TAG, "check not existed>" + attachment.filePath);
                    checkOk = false;
                }
                if (checkOk) {
                    attachmentList.add(attachment);
                }
            } else {
                attachmentList.add(attachment);
            }
        }

        return attachmentList;
    }

    private ArrayList<Attachment> getAllAttachments() {
        return getAttachments(-1);
    }

    private ArrayList<Attachment> getInlineAttachments() {
        return getAttachments(2);
    }

    final void refreshAttachList() {
        View view;
        Attachment attachmentObj;
        int childCount;
        String filePath;

        if (this.attachSwitch == null)
            return;

        childCount = this.slideLayout.getIndirectChildViewCount();
        if(DebugFlags.debugLog) Logger.debug(TAG, "refreshAttachList>" + childCount);
        for (int i = 0; i < childCount; i++) {
            view = this.slideLayout.getIndirectChildView(i);
            if (view == null) {
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "checkAttachList: the view " + i + " is null!");
                continue;
            }

            attachmentObj = (Attachment) view.getTag();
            filePath = attachmentObj.filePath;
            if (DebugFlags.featureFlagB)
                Logger.debug(TAG, "filepath>" + i + "," + filePath);

            long fileSize = 0L;
            boolean isExisted = false;
            FileInputStream is = null;
            if (filePath != null) {
                // Resolve the absolute file path of the content uri.
                if (filePath.startsWith("content://")) {
                    Cursor cursor = getContentResolver().query(
                            Uri.parse(filePath), null, null, null, null);
                    filePath = attachmentObj.filePath;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int dataColumnIndex = cursor
                                    .getColumnIndex(MediaStore.MediaColumns.DATA);
                            if (dataColumnIndex != -1) {
                                filePath = cursor.getString(dataColumnIndex);
                            }
                        }
                    }
                    if (cursor != null) {
                        closeCursor(cursor);
                    }
                }
                
                try {
                    is = new FileInputStream(filePath);
                    // available() is taken as the file size. For a local FileInputStream this is
                    // the number of bytes remaining, which is the whole file when nothing has been
                    // read yet.
                    fileSize = is.available();
                    isExisted = true;
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    if(DebugFlags.debugLog) Logger.debug(TAG, "io exception>" + e);
                } catch (Exception e) {
                } finally {
                    CharsetUtil.closeQuietly(is, DebugFlags.debugLog, TAG, "close stream io exception");
                }
                
                // When the path cannot be opened, the size is read through contentUri instead. A
                // stream reporting 0 bytes is still treated as missing.
                if (!isExisted) {
                    // Try to load actual size from uri
                    if (attachmentObj.contentUri != null) {
                        try {
                            ContentResolver cr = getContentResolver();
                            FileInputStream is2 = (FileInputStream) cr.openInputStream(Uri.parse(attachmentObj.contentUri));
                            if (is2.available() > 0) {
                                isExisted = true;
                                fileSize = is2.available();
                                is2.close();
                                if (DebugFlags.debugLog) Logger.debug(TAG, "Size from URI :" + fileSize);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            isExisted = false;
                        }
                    }
                }

                // The list item is rebound in both cases so that its missing or downloaded state
                // is shown at once. Items with a null filePath are neither re-marked nor rebound.
                if (!isExisted) {
                    if (DebugFlags.featureFlagB)
                        Logger.debug(TAG, "check not existed>" + filePath);
                    attachmentObj.downloadState = Attachment.AttachmentStatus.missing;
                    AttachmentSimpleListItem attachItem = (AttachmentSimpleListItem)attachmentObj.listItem;
                    attachItem.bindAttachment(attachmentObj, this.handlerRef, true);
                } else {
                    if (DebugFlags.featureFlagB)
                        Logger.debug(TAG, "file>" + filePath);
                    attachmentObj.downloadState = Attachment.AttachmentStatus.downloaded;
                    AttachmentSimpleListItem attachItem = (AttachmentSimpleListItem)attachmentObj.listItem;
                    attachItem.bindAttachment(attachmentObj, this.handlerRef, true);
                }
            }
            // Sizes are overwritten only when the file was readable. A missing file keeps its
            // previous size values.
            if (isExisted) {
                attachmentObj.fileSize = fileSize;
                attachmentObj.size = fileSize;
                attachmentObj.formattedSize = Formatter.formatFileSize(this.appContext,attachmentObj.size);
            }
            view.setTag(attachmentObj);
        } //for
    } //fun

    private boolean checkAttachList() {
        boolean checkOk = true;
        View view;
        Attachment attachment;
        String fileName;
        String filePath;

        if (this.attachSwitch == null)
            return checkOk;

        int childCount = this.slideLayout.getIndirectChildViewCount();
        if (DebugFlags.debugLog)
            Logger.debug(TAG, "checkAttachList>" + childCount);
        for (int i = 0; i < childCount; i++) {
            view = this.slideLayout.getIndirectChildView(i);
            if (view == null) {
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "checkAttachList: the view " + i + " is null!");
                continue;
            }
            attachment = (Attachment) view.getTag();
            fileName = attachment.fileName;
            filePath = attachment.filePath;

            boolean fromServer = attachment.fromServer;

            // Resolve the absolute file path of the content uri.
            if (filePath != null && filePath.startsWith("content://com.htc.vvm.provider.VoiceMailContentProvider/FILES/")) { // This is VVM mail attachment
                int accountStorageType = 0;
                if (this.account != null) {
                    accountStorageType = this.account.getEnableSdSave();
                }
                // Voice mail copies get a generated file name. Backup copies keep the attachment's
                // own fileName.
                String savedFileName = DeviceUtils.getSavedFileName(accountStorageType
                        , "", getApplicationContext(), AttachmentType.VOICE_MAIL, accountId);
                String tmpStoragePath = com.htc.android.mail.util.StorageControl.getFileStoragePath(
                        getApplicationContext(), accountStorageType,
                        DeviceUtils.getAccountFilePath(appContext,
                                accountId, "mail" + "/TMP" + "/" + "files"), savedFileName, true);
                if (tmpStoragePath != null && tmpStoragePath.length() > 0) {
                    if (copyFile(filePath, tmpStoragePath)) {
                        filePath = tmpStoragePath;
                    }
                }
            }else if (filePath != null && filePath.startsWith("content://com.android.backupsmsmail/")){
                int accountStorageType = 0;
                if (this.account != null) {
                    accountStorageType = this.account.getEnableSdSave();
                }

                String tmpStoragePath = com.htc.android.mail.util.StorageControl.getFileStoragePath(
                        getApplicationContext(), accountStorageType,
                        DeviceUtils.getAccountFilePath(appContext,
                                accountId, "mail" + "/TMP" + "/" + "files"), fileName, true);
                if (tmpStoragePath != null && tmpStoragePath.length() > 0) {
                    if (copyFile(filePath, tmpStoragePath)) {
                        filePath = tmpStoragePath;
                    }
                }
            } else if (filePath != null && filePath.startsWith("content://")) {
                Cursor cursor = getContentResolver().query(
                        Uri.parse(filePath), null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int dataColumnIndex = cursor
                                .getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (dataColumnIndex != -1) {
                            filePath = cursor.getString(dataColumnIndex);
                        }
                    }
                }
                if (cursor != null) {
                    closeCursor(cursor);
                }
            }
            if (DebugFlags.featureFlagB)
                Logger.debug(TAG, "check>" + i + "," + filePath);
            // Server-side attachments on special-type accounts are not checked when smart command
            // 2 is in use. They are not expected to exist locally, and their downloadState is left
            // unchanged.
            if (this.account != null && this.account.isSpecialType() && fromServer
                && (this.attachmentHolder.getSmartCommand() == 2)) {
                continue;
            }

            if (filePath != null) {
                File file = new File(filePath);
                // A path that is not a local file, such as an unresolved content URI, still counts
                // as present if the ContentResolver can open it.
                if (!file.exists()) {
                    boolean isExisted = true;
                    try {
                        ContentResolver cr = ComposeActivity.this
                                .getContentResolver();
                        InputStream isHTC = cr.openInputStream(Uri
                                .parse(filePath));
                        if (isHTC != null) {
                            isHTC.close();
                        }
                        isExisted = true;
                        attachment.downloadState = Attachment.AttachmentStatus.downloaded;

                    } catch (FileNotFoundException e) {
                        Logger.warn(TAG, "FileNotFoundException>" + e);
                        isExisted = false;
                    } catch (IOException e) {
                        Logger.warn(TAG, "IOException>" + e);
                        isExisted = false;
                    }

                    if (!isExisted) {
                        if(DebugFlags.featureFlagB) Logger.debug(TAG, "check not existed>"+ filePath);
                        attachment.downloadState = Attachment.AttachmentStatus.missing;
                        // Checking continues after a missing item so that every attachment's
                        // downloadState gets updated. The result is false if any one is missing.
                        checkOk = false;
                    }
                } else {
                    attachment.downloadState = Attachment.AttachmentStatus.downloaded;
                }
            }
        }
        return checkOk;
    }

    private boolean fileExists(String filePath) {
        boolean isExisted = false;
        if (DebugFlags.featureFlagB) {
            Logger.debug(TAG, "checkFileExist>" + filePath);
        }
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) { // file path existed
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "file exist!");
                isExisted = true;
            } else {
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "file doesn't exist!");
            }
        }
        return isExisted;
    }

    /**
     * Marks the original message as answered or forwarded. Reply actions OR in 0x10000 and forward
     * ORs in 0x20000, then draftFlags is added on top. For example, 0x1 becomes 0x10001 for a
     * reply before draftFlags is added. The row is rewritten whenever action is non-null, even for
     * actions that change no bit. Special-type accounts are never touched.
     */
    private void updateMailFlag(int eMailId) {
        if (!this.account.isSpecialType()) {
            Uri myFlagUri = Uri.parse("content://mail/MailFlag/" + eMailId);
            Cursor mCursor = getContentResolver().query(myFlagUri, null, null,
                null, null);
            if (mCursor != null) {
                mCursor.moveToNext();
                String actFlag = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("_mailAct"));
                // The _mailAct column is stored as text, so a non-numeric value throws
                // NumberFormatException here.
                int actflag = Integer.parseInt(actFlag);
                if(DebugFlags.debugLog) Logger.debug(TAG, "actflag = " + actflag);
                mCursor.close();
                if (this.action != null) {
                    if (this.action.equalsIgnoreCase("reply") || this.action.equals("replyall")
                            || this.action.equals("replyOne")) {
                        if(DebugFlags.debugLog) Logger.debug(TAG, "GO IN Reply and m_ActoldMessageId =" + this.draftFlags);
                        actflag = actflag | 0x10000;
                        actflag += this.draftFlags;
                    } else if (this.action.equals("forward")) {
                        if(DebugFlags.debugLog) Logger.debug(TAG, "GO IN Forward and m_ActoldMessageId =" + this.draftFlags);
                        actflag = actflag | 0x20000;
                        actflag += this.draftFlags;
                    }
                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put("_mailAct", actflag);
                    getContentResolver().update(
                        myFlagUri, values, null, null);
                }
            }
        }
    }

    private void postReceiver(String toList) {
        this.saveHandler2.post(new RecipientResolveTask(this,toList));
    }

    /**
     * index 0, 1 and 2 select To, Cc and Bcc. Valid text is moved into the receiver list and the
     * field is cleared, so running this twice adds nothing the second time. Invalid text leaves
     * the field as it is, focuses it and shows dialog 1012. An empty field passes.
     */
    private boolean checkAddressField(int index, HtcAutoCompleteTextView field) {
        boolean checkOk = true;
        String addressFieldType = (index == 1) ? "Cc" : ((index == 2) ? "Bcc" : "TO");
        String value = ((field != null) ? field.getText().toString().trim() : "");
        if (value.length() > 0) {
            if (!DeviceUtils.isValidEmailAddress(value)) {
                // The Cc and Bcc rows may be hidden, so they are shown first to let the focused
                // field be seen.
                if ((index == 1) || (index == 2)) {
                    showCcIfNeeded();
                }
                DialogUtil.showDialogFragment(getFragmentManager(), 1012, null, dialogListener);

                checkOk = false;
                if (field != null)
                    field.requestFocus();
                if (DebugFlags.debugLog)
                    Logger.error(TAG, "incorrect Email Address  \""
                            + addressFieldType + "\" field");
            } else {
                clearErrorState(index);
                if (value.contains(";") || value.contains(",")) {
                    parseAndSetRecipients(value);
                } else {
                    addRecipient(value,null, -1L, -1L);
                }
                postReceiver(value);
                if (field != null)
                    field.setText("");
            }
        }
        return checkOk;
    }

    /**
     * Stops at the first invalid field. Fields after it are neither checked nor moved.
     */
    private boolean checkAllAddressFields() {
        return checkAddressField(0, toField)
                && checkAddressField(1, ccField)
            && checkAddressField(2, bccField);
    }

    /**
     * True when any one of the To, Cc or Bcc blocks holds at least one entry.
     */
    private boolean hasReceivers() {
        boolean hasReceiver = true;
        ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> toList = getReceiversForBlock(0);
        if (toList == null || toList.size() <= 0) {
            ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> ccList = getReceiversForBlock(1);
            if (ccList == null || ccList.size() <= 0) {
                ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> bccList = getReceiversForBlock(2);
                if (bccList == null || bccList.size() <= 0) {
                    hasReceiver = false;
                    if (DebugFlags.debugLog)
                        Logger.debug(TAG, "No receivers!!");
                }
            }
        }
        return hasReceiver;
    }

    /**
     * isActive is set to false before the request goes out, so a waitForHtml that starts after
     * this call waits for the reply.
     */
    private void requestQuotedText(Message callback) {
        this.isHtmlRequested = true;
        this.isActive = false;
        if (DebugFlags.debugLog)
            Logger.debug(TAG,"requestQuotedText to get html.");
        this.bodyEditText.requestHtml(callback);
    }

    /**
     * Runs under htmlLock so that bodyTail, isActive and isHtmlRequested change together before
     * waitForHtml is woken. bodyTail is replaced only when the editor reports a change, so an
     * unchanged body keeps its earlier value.
     */
    private void onHtmlReceived(Message paramMessage, boolean isChanged) {
        synchronized (this.htmlLock) {
            if (isChanged) { // content is changed.
                this.bodyTail = ((String) paramMessage.obj);
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "content is changed");
                if (DebugFlags.verboseCharsetLog)
                    Logger.debug(TAG, "get_html_string:" + this.bodyTail);
            } else {
                if (DebugFlags.debugLog)
                    Logger.debug(TAG, "content is not changed");
            }
            this.isActive = true;
            this.isHtmlRequested = false;
            this.htmlLock.notify();
            if (this.attachmentAdapter.isTimeoutPending()) {
                if(DebugFlags.debugLog) Logger.debug(TAG, "clear webview in get_html_string end");
                attachmentAdapter.cancelTimeout();
                releaseWebView();
            }
        }
    }

    /**
     * Blocks the calling thread until onHtmlReceived sets isActive and notifies. The loop
     * re-checks isActive after every wake-up, so a wake-up without a notify goes back to waiting.
     * It never returns while isActive stays false.
     */
    private void waitForHtml() {
        synchronized (this.htmlLock) {
            int i = 0;
            do {
                if (this.isActive)
                    return;
                try {
                    this.htmlLock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (i == 0);
        }
    }

    /**
     * This is the function which check all requirements before sending out a mail
     * include check all address fields, attachments, and receivers block.
     * Then to send out a mail
     * @param checkAttachments
     * @param checkReceiverBlocks
     */
    private void sendMail(boolean checkAttachments, boolean checkReceiverBlocks) {
    	Logger.info(TAG, "sendMail>"+isSending);
        // Guards against a second send while one is running; isSending is cleared again only
        // through resetSendState.
        if (this.isSending)return;
        if (this.account == null) {
            if (DebugFlags.verboseCharsetLog) {
                Logger.debug(TAG, "prepareSendMail> mAccount is null");
            }
        } else if (!checkAllAddressFields()) {
        } else if (checkAttachments && !checkAttachList()) {
            DialogUtil.showDialogFragment(getFragmentManager(), 1014,
                    null, this.dialogListener);
        } else if (!hasReceivers()){
        	this.toField.requestFocus();
        	// A toast only, with focus moved to the To field so the user can type a recipient
        	// straight away.
        	this.toaster.showToast(getText(R.string.mustOne), Toast.LENGTH_SHORT);
        } else { //Receiver Block not empty
        	if (!checkReceiverBlocks || checkAllReceiverBlocks()){
        		isSending = true;
	            if (this.action == null) {
	                this.action = "compose";
	            }
	            setSendingState(true);
	
	            // The dialog is delayed by 600 ms, so a send that finishes quickly shows no
	            // progress dialog.
	            this.attachmentAdapter.showProgressDialogDelayed(600);
	            this.hideEditors();
	            this.bodyEditor.refresh();
	
	            // The body HTML is fetched from the editor only when it is visible and no request
	            // is already outstanding. Otherwise the mail is sent with the bodyTail held from
	            // earlier.
	            if (this.isHtmlRequested || this.bodyEditText == null
	                || this.bodyContainer == null || this.bodyContainer.getVisibility()!=View.VISIBLE) {
	            	doSendMail2();
	            } else {
	                // The timeout is started before the HTML request. onHtmlReceived cancels it
	                // and releases the web view if it is still pending when the HTML arrives.
	                this.attachmentAdapter.startTimeout();
	                if (DebugFlags.debugLog)
	                    Logger.debug(TAG,"request to get html.");
	                requestQuotedText(this.composeHandler.createRefreshMessage());
	            }
        	}
        }
    }

    final void resetSendState() {
        this.isSending = false;
        this.isHtmlRequested = false;
        setSendingState(false);
    }

    /**
     * Posted through the handler, so the focus change happens after the current call returns
     * rather than inside it.
     */
    private void setSendingState(boolean isFocusOn) {
        this.attachmentAdapter.post(new SetFocusableRunnable(this, isFocusOn));
    }

    /**
     * Two different limits apply here. The custom limit is compared with totalSize, and the SMTP
     * limit with attachmentSize only. A custom limit of 0 or less disables the first check.
     * Exceeding the custom limit is reported ahead of the SMTP limit, and the SMTP limit is never
     * consulted for special-type accounts. For example, with a custom limit of 1000, totalSize
     * 1200 gives LARGER_THAN_CUSTOM_SIZE even when the attachments alone fit the SMTP limit.
     */
    private SizeCheckResult checkSizeLimit(long totalSize, long attachmentSize) {
        SizeCheckResult result = SizeCheckResult.OK;
        int sizeLimit = DeviceUtils.getMailSizeLimit(this.appContext);
        if(DebugFlags.debugLog) Logger.debug(TAG, "sizeLimit :" + sizeLimit);
        if (sizeLimit > 0) {
            if (totalSize > sizeLimit) {
                result = SizeCheckResult.LARGER_THAN_CUSTOM_SIZE;
            } else if (this.account.isSpecialType() == false) {
                int limit = SharedPreferencesUtil.getSmtpSizeLimit(this.appContext, this.account.getOutServer());
                if (limit > 0) {
                    if (attachmentSize > limit) {
                        result = SizeCheckResult.LARGER_THAN_SMTP_LIMIT;
                    }
                }
            }
        } else if (this.account.isSpecialType() == false) {
            int limit = SharedPreferencesUtil.getSmtpSizeLimit(this.appContext, this.account.getOutServer());
            if (limit > 0) {
                if (attachmentSize > limit) {
                    result = SizeCheckResult.LARGER_THAN_SMTP_LIMIT;
                }
            }
        }

        return result;
    }

    /**
     * Meetings are sent only from special-type accounts.
     */
    private boolean isMeetingAttached() {
        return this.account.isSpecialType() && this.hasMeeting;
    }

    /**
     * Return all attachments to be sent out.
     * @param type 2: only attachments ready to be sent, else: all
     * @return
     */
    private ArrayList<Attachment> getAttachmentsForSend(int type) {
        ArrayList<Attachment> attachments;
        if (type == 2) {
            attachments = this.getInlineAttachments();
        } else {
            attachments = this.getAllAttachments();
        }
        if (this.isMeetingAttached()) {
            this.processMeetingData(type);
            if(DebugFlags.debugLog) Logger.debug(TAG, "add mComposeMeeting to attachmentList");
            if (attachments == null) {
                attachments = new ArrayList<Attachment>();
            }
            if (this.attachmentsHolder != null) {
                attachments.add(this.attachmentsHolder);
            }
        }

        return attachments;
    }

}
