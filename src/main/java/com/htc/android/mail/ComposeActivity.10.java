package com.htc.android.mail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeModeController;
import com.htc.android.mail.compose.ComposeNavigationController;
import com.htc.android.mail.compose.ComposeRecipientUtil;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.RelatedInfoHelper;
import com.htc.android.mail.compose.SaveMailData;
import com.htc.android.mail.server.SmtpServer;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.RecipientCommonUtil;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.SlideAnimationLayout;
import com.htc.android.mail.widget.simpleListItem.AttachSwitchSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import com.htc.lib1.cc.widget.recipientblock.RecipientBlock;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ComposeActivity extends MailActivity {
    static String cachedUrl = null;
    private AttachmentLoadTask attachTask;
    ComposeHandler attachmentAdapter;
    HtcEditText mMeetingLocation;
    Time mTime;
    HtcEditText subjectText;
    Context appContext;
    private LinearLayout priorityLayout;
    Account account;
    private ToastUtil toastUtil;
    ComposeEditorListener bodyEditor;
    private boolean fromIntent = false;
    int mode;
    Attachment attachment;
    View anchorView;
    private HtcRimButton sendButton;
    private HtcRimButton saveButton;
    private HtcRimButton addButton;
    private HtcRimButton attachButton;
    private HtcRimButton cancelButton;
    private HtcImageButton attachButton2;
    EmailAddressAdapter accountHolder;
    ReceiverList currentReceiver;
    private int state;
    boolean hasChanges;
    private boolean hasMeeting;
    String defaultSignature;
    long accountId;
    HtcAutoCompleteTextView toField;
    HtcAutoCompleteTextView ccField;
    HtcAutoCompleteTextView bccField;
    HtcImageButton attachImageButton;
    boolean initialized;
    FromAddressAdapter fromAdapter;
    private View ccRow;
    private AttachSwitchSimpleListItem attachSwitch;
    SlideAnimationLayout slideLayout;
    private ArrayList<RelatedInfo> relatedInfos;
    private int mQuotedState;
    int importance;
    ComposeModeController modeController;
    private ComposeNavigationController attachStateHolder;
    RecipientBlock recipientBlock;
    public DialogUtil.DialogHook.Listener dialogListener;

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

    public static class ComposeHostBridge implements ComposeUtil.ComposeTextHolder {
        private ComposeActivity activity;

        public ComposeHostBridge(ComposeActivity host) {
            activity = host;
        }

        @Override
        public void setText(String text) {
            activity.action = text;
        }

        @Override
        public void setEnabled(boolean b) {
            activity.hasMeeting = b;
        }

        @Override
        public String getText2() {
            return activity.meetingItem != null ? activity.meetingItem.getDescription() : null;
        }

        @Override
        public LinearLayout getContainer() {
            return activity.slideLayout;
        }
    }

    public static class HtmlReceivedHandler extends Handler {
        private final WeakReference<ComposeActivity> mActivity;

        public HtmlReceivedHandler(ComposeActivity activity) {
            mActivity = new WeakReference<ComposeActivity>(activity);
        }

        public Message createLoadMessage() {
            return obtainMessage(6601);
        }

        public Message createRefreshMessage() {
            return obtainMessage(6602);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            if (DebugFlags.debugLog) Logger.log("ComposeActivity", "handleMessage>" + msg.what);
            ComposeActivity activity = mActivity.get();

            // The handler holds the activity weakly, so a message queued after the activity is
            // gone is dropped instead of touching a dead screen.
            if (activity == null) {
                if (DebugFlags.debugLog) Logger.log("ComposeActivity", "handleMessage> composeActivity was destroied.");
                return;
            }

            // The refresh message applies the received HTML and then sends, so the body is
            // complete before doSendMail builds the draft; the load message only applies it.
            switch (msg.what) {
            case 6602:
                activity.onHtmlReceived(msg, activity.hasAppendedText);
                // send email
                activity.doSendMail();
                break;

            case 6601:
                activity.onHtmlReceived(msg, activity.hasAppendedText);
                break;

            default:
                break;
            }
        }
    }

    private enum SizeCheckResult {
        OK, LARGER_THAN_CUSTOM_SIZE, LARGER_THAN_SMTP_LIMIT
    }

    private SaveMailData buildDraft(int saveType) {
        ArrayList<String> imageLinks = getImageLinks();
        RelatedInfoHelper relatedHelper = new RelatedInfoHelper(imageLinks, relatedInfos);
        String body = buildBody(relatedHelper.getRelatedContent());
        ArrayList<Attachment> attachments = getAttachments(saveType);
        relatedHelper.setAttachments(attachments);
        return new SaveMailData(body, relatedHelper, attachments);
    }

    final void checkAndSend() {
        // Size is checked on the same draft that is sent, so the limit applies to exactly what
        // goes out; type 2 is the send save type also passed to saveMail.
        SaveMailData mail = buildDraft(2);
        SizeCheckResult limitation = checkSizeLimit(mail.getTotalSize(), mail.getBase64Size());

        // The progress dialog is dismissed before any branch so that neither the dialogs nor
        // finishing leave it on screen.
        attachmentAdapter.dismissProgressDialog();
        if (limitation != SizeCheckResult.OK) {
            if (limitation == SizeCheckResult.LARGER_THAN_CUSTOM_SIZE) {
                attachmentAdapter.showSaveDialog();
                // Only the custom-size case resets the sending state here; the SMTP-limit branch
                // leaves it to the discard dialog's handling.
                resetSendState();
            } else if (limitation == SizeCheckResult.LARGER_THAN_SMTP_LIMIT){
                attachmentAdapter.showDiscardDialog();
            }
        } else {
            finishSendMail(mail);
        }
    }

    private void finishSendMail(SaveMailData mail) {
        String toAddresses = formatReceivers(getReceiversForBlock(0), true, false);
        String ccAddresses = formatReceivers(getReceiversForBlock(1), true, false);
        String bccAddresses = formatReceivers(getReceiversForBlock(2), true, false);
        DeviceUtils.logDebug("ComposeActivity", "finishSendMail> to: ", toAddresses);
        DeviceUtils.logDebug("ComposeActivity", "finishSendMail> cc: ", ccAddresses);
        DeviceUtils.logDebug("ComposeActivity", "finishSendMail> bcc: ", bccAddresses);
        // A negative id means the save failed; the sending state is reset and the screen stays
        // open so the user can retry.
        long mailId = saveMail(2, mail);
        if (mailId < 0L) {
            resetSendState();
        } else {
            // The id is narrowed to int for onMailSaved while the full long is passed to the
            // sender, so ids above the int range reach onMailSaved changed.
            onMailSaved((int) mailId);
            // Without a network the mail stays saved and is only reported as queued in the outbox;
            // no send is started.
            if (DeviceUtils.isNetworkAvailable(appContext)) {
                toastUtil.showToast(getText(com.htc.android.mail.R.string.compose_sending_mail), 0);
                MailSender.getInstance(this).sendMail(account.getAccountId(), mailId,
                        DeviceUtils.getConnectionType(appContext));
                if (ComposeUtil.needsAttachmentDownload(modeController.getMode())) {
                    toastUtil.showToast(getText(com.htc.android.mail.R.string.compose_attach_background_download), 0);
                }
            } else {
                toastUtil.showToast(getText(com.htc.android.mail.R.string.compose_save_to_outbox), 0);
            }
            // For these modes on EAS accounts the source message is updated after the send is
            // queued.
            if (account.isEasAccount()) {
                switch (modeController.getMode()) {
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        updateSourceMessage();
                        break;
                    default:
                        break;
                }
            }
            setResult(RESULT_OK, new Intent());
            finishCompose();
        }
    }

    private void doSendMail() {
        if (DebugFlags.debugLog) Logger.log("ComposeActivity", "doSendMail()>");
        setSendingState(true);
        // Sending runs off the UI thread at lowest priority; the sending state is set first so the
        // UI reflects it before the worker starts.
        Thread thread = new Thread(new SendMailRunnable(this), "SendMailThread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    void changeAccount(long newAccountId) {
        Account oldAccount = account;
        long oldAccountId = accountId;
        // The old signature falls back to the device default so replaceSignature can find and swap
        // the text actually shown when the account had none.
        String oldSignature = account.getSignature();
        if (oldSignature == null) {
            oldSignature = DeviceUtils.getDefaultSignature(this);
        }
        int oldAlwaysBcc = account.getAlwaysBcc();
        String oldAddress = account.getEmailAddress();
        int oldReplyWithText = account.getReplyWithText();
        // On failure nothing else changes; the old values read above are only used once the switch
        // succeeds.
        if (!setAccountId(newAccountId)) {
            if (DebugFlags.debugLog) Logger.log("ComposeActivity", "changeAccount> change account fail, " + newAccountId);
        } else {
            if (DebugFlags.debugLog) {
                Logger.log("ComposeActivity", "change account >>" + oldAccountId + "," + accountId + ","
                        + account.getDisplayName(appContext));
            }
            accountHolder.setAccount(account);
            bodyEditor.replaceSignature(oldSignature);
            // Recipient and quote rules are skipped when the account did not really change or a
            // meeting is being composed.
            if (oldAccountId != accountId && !hasMeeting) {
                // drop the previous account's always-bcc address
                if (oldAlwaysBcc > 0 && recipientBlock != null && oldAddress != null) {
                    ArrayList<ReceiverList> receivers = recipientBlock.getComposeRecipientArea().getReceivers();
                    if (receivers != null) {
                        for (ReceiverList receiver : receivers) {
                            // Only the first matching always-bcc entry of the previous account is
                            // removed, then the loop stops; iterating further after removal is
                            // avoided.
                            if (oldAddress.equalsIgnoreCase(receiver.e)) {
                                ComposeRecipientUtil.removeReceiver(
                                        new WeakReference<>(recipientBlock.getComposeRecipientArea()), receiver, true);
                                updateRecipientState();
                                break;
                            }
                        }
                    }
                }
                // The new account's own address is added to BCC only if it is not already there,
                // so switching back and forth does not stack duplicates.
                if (account.getAlwaysBcc() > 0 && !containsAddress(getReceiversForBlock(2), account.getEmailAddress())) {
                    DeviceUtils.logDebug("ComposeActivity", "alwaysBCC> name: ", account.getSenderName());
                    DeviceUtils.logDebug("ComposeActivity", "alwaysBCC> addr: ", account.getEmailAddress());
                    setReceiverAddresses(formatAddress(account.getSenderName(), account.getEmailAddress(), false),
                            false, false, 2, null);
                    updateBccVisibility();
                }
                if (oldReplyWithText != account.getReplyWithText()) {
                    if (account.getReplyWithText() == 1) {
                        setBccVisible(true);
                        // The quoted state follows the new account's reply-with-text setting: 1
                        // gives 1006, any other value gives 1009.
                        mQuotedState = 1006;
                    } else {
                        setBccVisible(false);
                        mQuotedState = 1009;
                    }
                }
            }
            // The mode controller is notified only when leaving an EAS account, judged by the old
            // account.
            if (oldAccount.isEasAccount() && oldAccountId != accountId) {
                if (DebugFlags.debugLog) Logger.log("ComposeActivity", "change account: ");
                modeController.onAccountChanged();
            }
            updateActionBarTitle();
            updateRecipientState();
        }
    }

    public void refreshAttachments() {
        DeviceUtils.updateAttachmentState(this, attachment, false);
    }

    final void showAttachOption() {
        if (DebugFlags.debugLog) Logger.log("ComposeActivity", "showAttacOption>" + attachment.id);
        if (attachment.state == Attachment.State.missing) {
            if (DebugFlags.debugLog) Logger.log("ComposeActivity", attachment.path + " doesn't exist!");
            DialogUtil.showDialog(getFragmentManager(), 2009, null, dialogListener);
        } else {
            DialogUtil.showDialog(getFragmentManager(), 1056, null, dialogListener);
        }
    }

    final void updatePriority() {
        // The priority stub is inflated once on first use; later calls reuse the inflated view.
        if (ccRow == null) {
            ViewStub stub = (ViewStub) findViewById(com.htc.android.mail.R.id.compose_priority_layout);
            ccRow = stub.inflate();
        }
        ImageView priorityImage = (ImageView) findViewById(com.htc.android.mail.R.id.priority_image);
        TextView priorityText = (TextView) findViewById(com.htc.android.mail.R.id.priority_text);
        // Importance 0 is low, 1 is normal and hides the row, 2 is high; other values leave the
        // row as it was.
        switch (importance) {
        case 0:
            priorityText.setText(com.htc.android.mail.R.string.low_priority);
            priorityText.setTextColor(0xFF00BAE9);
            priorityImage.setImageResource(com.htc.android.mail.R.drawable.icon_indicator_lowpriority_s);
            ccRow.setVisibility(View.VISIBLE);
            priorityLayout.setPadding(0, ListItemUtil.getMarginL(appContext), 0, ListItemUtil.getMarginL(appContext));
            break;
        case 1:
            ccRow.setVisibility(View.GONE);
            priorityLayout.setPadding(0, 0, 0, 0);
            break;
        case 2:
            priorityText.setText(com.htc.android.mail.R.string.high_priority);
            priorityText.setTextColor(0xFFFF0000);
            priorityImage.setImageResource(com.htc.android.mail.R.drawable.icon_indicator_highpriority_s);
            ccRow.setVisibility(View.VISIBLE);
            priorityLayout.setPadding(0, ListItemUtil.getMarginL(appContext), 0, ListItemUtil.getMarginL(appContext));
            break;
        default:
            break;
        }
    }

    private String addSubjectPrefix(String subject, String prefix){
        if (DebugFlags.debugLog) Logger.log("ComposeActivity", "addSubjectPrefix> prefix = " + prefix);
        DeviceUtils.logDebug("ComposeActivity", "addSubjectPrefix, subject", subject);
        String newSubject;

        // An empty or null subject gets the prefix plus the localized no-subject text.
        if (subject == null || subject.equals("")) {
            newSubject = prefix + " " + getString(com.htc.android.mail.R.string.no_subject);
        } else {
            // The prefix is compared case-insensitively against the start of the trimmed subject;
            // e.g. prefix "Re:" and subject "re: hi" stay "re: hi", while "Hi" becomes "Re: Hi".
            int len = prefix.length();
            newSubject = subject.trim();
            if (newSubject.length() < len) {
                newSubject = prefix + " " + newSubject;
            } else {
                for(int i = 0; i < len; i++){
                    if(Character.toLowerCase(newSubject.charAt(i)) != Character.toLowerCase(prefix.charAt(i))){
                        newSubject = prefix + " " + newSubject;
                        break;
                    }
                }
            }
        }

        return newSubject;
    }

    private String createHeaderByCursor(Cursor cursor,String sentFrom,String body){
        String returnString = "";
        if(cursor == null ){
            if(DebugFlags.debugLog) { Log.d("ComposeActivity", "createHeaderByCurosr() > cursor is null"); }
            return returnString;
        }

        // Only the first row is read; the cursor is expected to hold the source message.
        cursor.moveToFirst();

        String emailAddress = cursor.getString(cursor.getColumnIndexOrThrow("_fromEmail"));
        String fromName     = cursor.getString(cursor.getColumnIndexOrThrow("_from"));

        if(emailAddress == null)
            emailAddress = "";

        // The sender is shown as "Name" <addr> only when both parts are non-empty; otherwise the
        // bare address, possibly empty, is used.
        if(fromName != null && !fromName.equals("") && !emailAddress.equals(""))
            emailAddress = "\"" + fromName + "\" <" + emailAddress + ">";

        CharSequence dateString = StringUtil.formatDate(this, cursor.getLong(cursor.getColumnIndexOrThrow("_date")));
        String subject    = cursor.getString(cursor.getColumnIndexOrThrow("_subject"));

        if(subject == null)
            subject = "";

        String toAddresses      = cursor.getString(cursor.getColumnIndexOrThrow("_to"));
        if(toAddresses == null){  toAddresses = ""; }
        String ccAddresses      = cursor.getString(cursor.getColumnIndexOrThrow("_cc"));
        if(ccAddresses == null)   ccAddresses = "";

        final ArrayList<Rfc822Token> ccr = new ArrayList<Rfc822Token>();

        // To and Cc are reparsed and reformatted so the quote header uses one consistent address
        // format.
        toAddresses = AddressParser.formatAddresses(AddressParser.parseAddresses(toAddresses, false));
        ccAddresses = AddressParser.formatAddresses(AddressParser.parseAddresses(ccAddresses, false));

        returnString = buildQuoteHeader(sentFrom,body,emailAddress,toAddresses,ccAddresses,subject,dateString.toString());
        return returnString;
    }

    private String buildQuoteHeader(String sentFrom,String body,String emailAddress,String toAddresses,String ccAddresses,String subject,String dateString){

            String fstr = getString(com.htc.android.mail.R.string.mail_from);
            String dstr = getString(com.htc.android.mail.R.string.mail_date);
            String sstr = getString(com.htc.android.mail.R.string.compose_subject_label_text);
            String tstr = getString(com.htc.android.mail.R.string.mail_to);
            String cstr = getString(com.htc.android.mail.R.string.mail_cc);

            String fromAddr    = fstr + " " + emailAddress;
            String toAddr      = tstr + " " + toAddresses;
            // The Cc line is omitted entirely when there are no Cc addresses.
            String ccAddr      = ccAddresses == null || ccAddresses.length() == 0 ? "" : cstr + " " + ccAddresses;
            String subjectAddr = sstr + " " + subject;
            String dateAddr    = dstr + " " + dateString;

            // The three forward variants use the forward banner; every other source uses the reply
            // banner.
            if("forward".equals(sentFrom) || "forwardMeeting".equals(sentFrom) || "forwardMeetingFromCalendar".equals(sentFrom)){
                return ComposeUtil.buildHeader(body, getText(com.htc.android.mail.R.string.compose_forward_message).toString(),fromAddr, toAddr, ccAddr, subjectAddr, dateAddr);
            }
            else{
                return ComposeUtil.buildHeader(body, getText(com.htc.android.mail.R.string.compose_reply_message).toString(),fromAddr, toAddr, ccAddr, subjectAddr, dateAddr);
            }
        }

    /**
     * helper for format address list
     */
    private String formatReceivers(List<ReceiverList> receivers, boolean appendServer, boolean doEncode) {
        StringBuilder result = new StringBuilder();
        if (receivers != null) {
            int numberOfRecipients = receivers.size();
            for (int i = 0; i < numberOfRecipients; i++) {
                final ReceiverList recipient = receivers.get(i);
                result.append(formatAddress(recipient.f, recipient.e,doEncode));
                result.append(", ");
            }
        }

        // Each address is followed by ", ", so the last character is a space and this comma check
        // never matches; the trailing ", " is kept as built.
        int length=result.length();
        if (length > 0 && result.charAt(length-1) ==',') {
        	length = length -1;
        	if (length < 0) {
        		length = 0;
        	}
            return result.substring(0, length);
        } else {
            return result.toString();
        }
    }

    private String formatAddress(String name, String email, boolean doEncode) {
        if (name != null) {
            String text;
            try {
                name =  Rfc822Token.escapeQuotes(name);
                // The name is encoded as an encoded-word only when requested and its UTF-8 bytes
                // need it.
                if (doEncode && StringUtil.needsEncoding(name.getBytes("utf-8"))) {
                    name = SmtpServer.encodeWord(name);
                }
                text =  "\"" + name + "\"";
            } catch (UnsupportedEncodingException e) {
                text = name;
                e.printStackTrace();
            }

            text += " <" + email + ">";
            return  text;
        }else {
            // With no display name, the address alone is wrapped in angle brackets.
            return "<" + email + ">";
        }
    }

    final void setReceiverAddresses(String addr, boolean checkAccountAddress, boolean verify, int field, ArrayList<Long> rids) {
        DeviceUtils.logDebug("ComposeActivity", "setReceiver> addr: ", addr);
        if(addr != null){
            addr = addr.trim();
            ArrayList<Rfc822Token> tmpReceivers = AddressParser.parseAddresses(addr, false);

            int size = tmpReceivers.size();
            int ridsSize = 0;

            ArrayList<Rfc822Token> list = new ArrayList<Rfc822Token>();
            ArrayList<Long> listRids = new ArrayList<Long>();

            if (rids != null) {
                ridsSize = rids.size();
            }
            for (int i = 0; i < size; ++i) {
                Rfc822Token e = tmpReceivers.get(i);

                // Entries without an address are skipped; with verify set, entries lacking a
                // single @ are skipped too.
                if (e.address == null) continue;
                if( verify){
                    if (RecipientCommonUtil.hasSingleAt(e.address) == false)
                        continue;
                }
                int lsize = list.size();
                if (lsize <= 0) {
                    list.add(e);
                    if (rids != null) {
                        // Rids are kept only when there is one rid per parsed address; otherwise
                        // the positions would not line up and rids are ignored.
                        if (size == ridsSize) {
                            listRids.add(rids.get(i));
                        }
                    }
                    continue;
                }
                int j = 0;
                boolean flag = true;
                // Duplicates are detected case-insensitively against addresses already kept, so
                // the first occurrence wins.
                for(; j < lsize && flag == true; ++j) {
                    Rfc822Token f = list.get(j);
                    flag = f.address.equalsIgnoreCase(e.address) ? false : flag;
                }
                if (flag) {
                    list.add(e);
                    if (rids != null) {
                        if (size == ridsSize) {
                            listRids.add(rids.get(i));
                        }
                    }
                }
            }
            int listSize = list.size();
            ArrayList<ReceiverList> tmpReceiverList = new ArrayList<ReceiverList>();
            for(int i = 0; i < listSize; i++){
                if(list.get(i).address == null) break;

                ReceiverList receiver = new ReceiverList();
                receiver.e = list.get(i).address;
                // remove account address from the receiver list
                if (account.getEmailAddress() != null &&
                        receiver.e != null && checkAccountAddress &&
                        account.getEmailAddress().equalsIgnoreCase(receiver.e) &&
                        (listSize != 1 || field != 0)) {
                    DeviceUtils.logDebug("ComposeActivity", "setReceiver> not to send yourself, addr:", receiver.e);
                    continue;
                }
                if (list.get(i).name == null) {
                    receiver.f = receiver.e;
                } else {
                    receiver.f = list.get(i).name;
                }
                // Adding the index keeps the timestamps of entries built in one call distinct.
                receiver.a = System.currentTimeMillis() + i;
                receiver.g = field;
                // Verified entries are marked with -1 and unverified with 0.
                if( verify )
                    receiver.b = -1L;
                else
                    receiver.b = 0L;
                receiver.c = -1L;
                if (rids != null && size == ridsSize) {
                    // listRids is indexed by position in the deduplicated list; it only lines up
                    // here when no entry was skipped earlier in this loop.
                    receiver.m = listRids.get(i);
                }
                tmpReceiverList.add(receiver);
            }

            // Recipients with matching rids mark this compose as started from an intent.
            if (rids != null && size == ridsSize) {
                fromIntent = true;
            }

            if (tmpReceiverList.size() > 0) {
                addRecipients(field, tmpReceiverList);
            }
        }
    }

    private void setReceiversFromString(String addr, int field) {
        if (DebugFlags.LOG) Logger.log("ComposeActivity", "setReceiver>" + addr);
        if(addr == null) return;
        addr = addr.trim();

        ArrayList<ReceiverList> tmpReceiverList = new ArrayList<ReceiverList>();
        ArrayList<Rfc822Token> tmpReceivers = AddressParser.parseAddresses(addr, false);
        for(int i=0; i<tmpReceivers.size(); i++){
            ReceiverList receiverListItem = null;
            // A null name from the parser would throw here; an empty name is stored as null.
            if( !tmpReceivers.get(i).name.equals("") ) {
            	 receiverListItem = new ReceiverList(System.currentTimeMillis(), tmpReceivers.get(i).name, tmpReceivers.get(i).address, 0L, -1L);
            } else
                receiverListItem = new ReceiverList(System.currentTimeMillis(), null, tmpReceivers.get(i).address, 0L, -1L);

            tmpReceiverList.add(receiverListItem);
        }

        if (tmpReceiverList.size() > 0) {
            addRecipients(field, tmpReceiverList);
        }
    }

    private boolean hasSignature() {
        return bodyEditor.isEmbeddedImage(defaultSignature);
    }

    private boolean isComposeEmpty() {
        ArrayList<ReceiverList> list = getReceiversForBlock(0);
        if (list != null && list.size() > 0) return false;

        list = getReceiversForBlock(1);
        if (list != null && list.size() > 0) return false;

        list = getReceiversForBlock(2);
        if (list != null && list.size() > 0) return false;

        // Mixed && and || rely on && binding tighter, so each field pair is checked as a unit; any
        // content or pending change makes the draft non-empty.
        if ((subjectText != null && subjectText.length() != 0) ||
            (bodyEditor != null && !bodyEditor.isEmbeddedImage(defaultSignature)) ||
            (toField != null)       && (toField.length() != 0) ||
            (ccField != null)       && (ccField.length() != 0) ||
            (bccField != null)      && (bccField.length() != 0) ||
            (mMeetingLocation != null)  && (mMeetingLocation.length() != 0) ||
            (slideLayout != null)       && (slideLayout.getIndirectChildViewCount() != 0) ||
            hasChanges) {
            return false;
        }

        return true;
    }

    private void showAttachList(boolean show) {
        updateAttachList(show, false);
    }

    private void updateAttachList(boolean show, boolean animate) {
        if (attachSwitch == null) return;
        // slideLayout is used before the null check below, so that check never guards this call.
        slideLayout.setEnableSlideAnimating(animate);

        if (show) {
            if (slideLayout == null) {
                if (DebugFlags.debugLog) Logger.log("ComposeActivity", "mAttachlist is null");
                return;
            }

            slideLayout.setVisibility(View.VISIBLE);

            if (slideLayout.getIndirectChildViewCount() > 0) {
                int lastPosition = slideLayout.getIndirectChildViewCount()-1;

                // With more than one item, the previous last item's divider is switched back to
                // normal before the new last item gets the end divider.
                if (lastPosition > 0) {
                    View preView = slideLayout.getIndirectChildView(lastPosition -1);
                    if (preView != null) {
                        View divider = preView.findViewById(com.htc.android.mail.R.id.attachListDivider);
                        ListItemUtil.applyDivider(appContext, divider, false);
                    }
                }

                View view = slideLayout.getIndirectChildView(lastPosition);
                if (view != null) {
                    View divider = view.findViewById(com.htc.android.mail.R.id.attachListDivider);
                    ListItemUtil.applyDivider(appContext, divider, true);
                }
            }
            slideLayout.showChild();
        } else{
            slideLayout.hideChild();
        }

        attachSwitch.updateAttachLabel(show, slideLayout.getIndirectChildViewCount());
    }

    void setAttachSwitch(int total, boolean isExpended) {
        if (DebugFlags.debugLog) Logger.log("ComposeActivity", "set swtich>" + total);

        if (attachSwitch == null) return;

        // With no attachments both the switch and the list are hidden; otherwise the list shows or
        // collapses per isExpended and focus order is refreshed.
        if (total <= 0) {
            attachSwitch.setVisibility(View.GONE);
            slideLayout.setVisibility(View.GONE);
        } else {
            attachSwitch.setVisibility(View.VISIBLE);
            showAttachList(isExpended);
            attachStateHolder.updateNextFocusIds();
        }
    }
}
