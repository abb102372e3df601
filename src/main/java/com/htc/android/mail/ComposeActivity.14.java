package com.htc.android.mail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.widget.LinearLayout;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeCallbacks;
import com.htc.android.mail.compose.ComposeController;
import com.htc.android.mail.compose.FocusOrderHelper;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.util.ToastUtil;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.popup.widget.HtcRimButton;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarInfo;
import com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComposeActivity extends MailActivity {

    private static String IMAGE_PATH_KEY = "image_path";

    ComposeTask composeTask;
    AttachmentAdapter attachmentAdapter;
    private UiHandler uiHandler;
    Time time;
    HtcEditText subjectText;
    Context appContext;
    private String replyAddress;
    private String replyName;
    Account account;
    private ToastUtil toaster;
    ComposeController editorController;
    ArrayList<CalendarInfo> calendarItems;
    int composeMode;
    private HtcRimButton mAddButton;
    EmailAddressAdapter recipientAdapter;
    MailActionBarExt actionBarExt;
    private SeparatorCursorAdapter separatorAdapter;
    String command;
    ReceiverList mCcRecips;
    private int currentIndex;
    private boolean hasMeeting;
    private String bodyTail;
    private String bodyMimeType;
    long accountId;
    private Account mOtherAccount;
    HtcAutoCompleteTextView toField;
    HtcAutoCompleteTextView ccField;
    boolean isCcVisible;
    boolean canForward;
    StringListAdapter stringListAdapter;
    OptionListAdapter optionListAdapter;
    LabelListAdapter labelListAdapter;
    ChoiceListAdapter choiceListAdapter;
    private boolean mIsLoadComplete;
    SmartCommandHelper smartCommandHelper;
    private FocusOrderHelper focusHelper;
    View focusView;
    public DialogUtil.Callbacks.DialogListener dialogListener;

    class ComposeTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            if (recipientAdapter != null) {
                recipientAdapter.setLastConstraint(s.toString());
            }
            markChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    }

    private class ActivityCallbackHandler extends ActivityCallback.EmptyCallback {

        @Override
        public void onEnter() {
            ComposeActivity.this.refreshComposeEditor(false);
        }

        @Override
        public void onLeave() {
            // Temporary files are removed whenever the activity is left.
            cleanupTempFiles();
        }
    }

    public static class ScrollCallback implements ComposeCallbacks.ScrollListener {

        private ComposeActivity activity;

        public ScrollCallback(ComposeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onComplete() {
            // The pending layout is flushed only once tracking and setup are both done; the
            // callback is then removed so this runs a single time.
            if (activity.changeTracking && activity.initialized) {
                activity.flushPendingLayout();
                activity.scrollView.setScrollViewCallBack(null);
            }
        }
    }

    public static class ComposeHostBridge implements ComposeCallbacks.HostBridge {

        private ComposeActivity activity;

        public ComposeHostBridge(ComposeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void setCommand(String command) {
            activity.command = command;
        }

        @Override
        public void setHasMeeting(boolean hasMeeting) {
            activity.hasMeeting = hasMeeting;
        }

        @Override
        public String getEditorText() {
            return activity.editorHelper != null ? activity.editorHelper.getContent() : null;
        }

        @Override
        public LinearLayout getSlideLayout() {
            return activity.slideLayout;
        }
    }

    class SuppressibleTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // A change flagged as suppressed skips one markChanged call; the flag is always reset
            // afterwards, so only that single edit is skipped.
            if (!isSuppressSave) {
                markChanged();
            }
            isSuppressSave = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    }

    private void handleIncomingIntent(Intent intent) {
        if (DebugFlags.debugLog) MailLog.d("ComposeActivity", "actionSendNote>");
        editorController.setSelection(8);
        CharSequence su = intent
                .getCharSequenceExtra(android.content.Intent.EXTRA_SUBJECT);
        if (su != null) {
            MailUtil.logValue("ComposeActivity", "actionSendNote, subject", su.toString());
            subjectText.setText(su);
        }

        String fileName = getIntent().getStringExtra("NOTES_CONT");
        ArrayList<String> attachmentPath = getIntent()
                .getStringArrayListExtra("NOTES_RESES");
        String calendarToken = getIntent().getStringExtra("NOTES_ASSOC");

        if (calendarToken != null) {
            attachCalendarEvent(Uri.parse(calendarToken));
            // Old items are cleared before the field is replaced by a new list; the dialog opens
            // only when the calendar returns at least one item.
            if (calendarItems != null) {
                calendarItems.clear();
            }
            calendarItems = CalendarManager.getInstance(this).getCalendarInfos(Uri.parse(calendarToken), -1);
            if (calendarItems != null && !calendarItems.isEmpty()) {
                DialogUtil.showDialogFragment(getFragmentManager(),
                        1020, null, dialogListener);
            }
        }

        FileInputStream inFile = null;

        try {
            Uri noteUri = Uri.parse(fileName);
            // A file Uri inside this app's own data directory yields an empty body rather than
            // being read, so a sender cannot pull private files into the mail.
            if (isInPrivateDataDir(noteUri)) {
                bodyTail = "";
            } else {
                inFile = (FileInputStream) getContentResolver().openInputStream(
                        noteUri);
                // available() is used as the whole length and a single read() fills the buffer;
                // the body text is only what that one read returns.
                byte[] buffer = new byte[inFile.available()];
                inFile.read(buffer);
                bodyTail = new String(buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bodyTail = "";
        } finally {
            if (inFile != null) {
                try {
                    inFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        bodyMimeType = "text/html";
        addAttachmentsFromPaths(attachmentPath, intent, false, 753);
        attachmentAdapter.postWaitForImage();
        if (DebugFlags.debugLog) MailLog.d("ComposeActivity", "actionSendNote<");
    }

    private void setupOthers(Intent intent) {
        if (DebugFlags.debugLog) {
            MailLog.d("ComposeActivity", "setupOthers>");
        }
        String scheme;
        Uri u = intent.getData();
        if (DebugFlags.featureFlagB) {
            MailLog.d("ComposeActivity", "uri>" + u);
        }
        if (u != null) {
            scheme = u.getScheme();
        } else {
            scheme = null;
        }
        if (DebugFlags.debugLog) {
            MailLog.d("ComposeActivity", "scheme>" + scheme);
        }

        // mailto data takes priority over the intent action; send actions and the note action are
        // handled only when the data is not a mailto Uri.
        if ((u != null) && scheme != null
                && (0 == "mailto".compareToIgnoreCase(scheme))) {

            if (DebugFlags.debugLog) {
                MailLog.d("ComposeActivity", "intent.getdata().getschem(): mailto>");
            }

            // Marked loaded before parsing so the mailto path does not wait for a later load.
            mIsLoadComplete = true;
            handleMailToScheme(intent, u);
        } else {

            String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action)
                    || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                if (DebugFlags.debugLog) {
                    MailLog.d("ComposeActivity",
                            "action> ACTION_SEND or ACTION_SEND_MULTIPLE:"
                                    + action);
                }
                handleSendMultiple(action, intent);
            } else if ("com.htc.android.mail.SEND_NOTE".equals(action)) {
                handleIncomingIntent(intent);
            }
        }

        // This second pass only picks initial focus. "mailto:nobody" focuses To; otherwise an
        // empty subject takes focus, and a filled one marks a pending save and registers the idle
        // handler.
        if ((u != null) && scheme != null
                && (0 == "mailto".compareToIgnoreCase(scheme))) {

            String action = intent.getAction();
            if (Intent.ACTION_SENDTO.equals(action)
                    || Intent.ACTION_VIEW.equals(action)) {
                if (DebugFlags.debugLog) {
                    MailLog.d("ComposeActivity", "action > ACTION_SENDTO");
                }
                if (u.toString().compareTo("mailto:nobody") == 0) {
                    toField.requestFocus();
                } else {
                    if (subjectText.getText().toString().length() <= 0) {
                        subjectText.requestFocus();
                    } else {
                        if (editorController != null) {
                            editorController.setPendingSave(true);
                        }
                        registerIdleHandler();
                    }
                    if (DebugFlags.debugLog) {
                        MailLog.i("ComposeActivity", "added by mailto");
                    }
                }
            } else {
                toField.requestFocus();
            }
        } else {
            // A command means another setup already picked focus, so To is focused only when there
            // is none.
            if (command == null) {
                toField.requestFocus();
            }
        }
        if (DebugFlags.debugLog) {
            MailLog.d("ComposeActivity", "setupOthers<");
        }
    }

    private void loadUi(Cursor message, Cursor plainText) {
        if (DebugFlags.debugLog) {
            MailLog.d("ComposeActivity", "loadUI> mAccountId :" + accountId);
        }
        // Compose runs only for an existing account whose delete flag is not 1; otherwise the
        // activity exits.
        if (account != null && account.getDeleteFlag() != 1) {
            Intent intent = getIntent();
            boolean loaded = false;
            // checkMailExists closes the activity when a referenced message is missing, so nothing
            // below runs in that case.
            if (checkMailExists(intent, message)) {
                editorController.clear();
                resetComposeState();
                if (DebugFlags.debugLog) {
                    MailLog.d("ComposeActivity", "loadUI> cmd: " + command);
                }
                MailUtil.logValue("ComposeActivity", "loadUI> replyName: ", replyName);
                MailUtil.logValue("ComposeActivity", "loadUI> replyAddr: ", replyAddress);
                smartCommandHelper.initialize(new ComposeHostBridge(this), message,
                        account, intent, command, hasMeeting, canForward);
                if (DebugFlags.debugLog) {
                    MailLog.d("ComposeActivity", "mSmartCommand>" + smartCommandHelper.getSmartCommand()
                            + ", mRefMsgId>" + smartCommandHelper.getReferenceId());
                }
                // Calendar and forward settings are applied before general settings and before the
                // command branch, which reads their results.
                setupSettingsFromCalendar(intent);
                String meetingAttendees = getAttendeesFromCalendar(intent);
                setupHuxSmartForwardSettings(intent, message);
                this.setupGeneralSettings(intent, message, plainText);
                if ("proposeNewTime".equals(command)) {
                    ImeUtil.setSoftInputVisible(appContext, toField, false);
                } else {
                    if (focusView == null) {
                        focusView = toField;
                    }
                    ImeUtil.setSoftInputVisible(appContext, focusView, true);
                }

                setupAlwaysBccMe();

                if (command != null) {

                    if (command.equals("reply")
                            || command.equals("replyMeeting")
                            || command.equals("proposeNewTime")) {
                        setupReply(message);
                        loaded = true;
                    } else if (command.equals("replyOne")) {
                        setupReplyOne(intent, message);
                        loaded = true;
                    } else if (command.equals("replyMeetingFromCalendar")) {
                        setupReplyMeetingFromCalendar(meetingAttendees);
                        loaded = true;
                    } else if (command.equals("forward")
                            || command.equals("forwardMeeting")) {
                        String subject = message != null ? message.getString(message
                                .getColumnIndexOrThrow("_subject")) : "";
                        setupForward(subject);
                        loaded = true;
                    } else if (command.equals("forwardMeetingFromCalendar")) {
                        String subject = intent != null ? intent
                                .getStringExtra("subject") : "";
                        setupForward(subject);
                        loaded = true;
                    } else if (command.equals("replyall")) {
                        setupReplyAll(message);
                        loaded = true;
                    } else if (command.equals("outCompose")) {
                        setupOutCompose(intent, message);
                        loaded = true;
                    } else if (command.equals("compose")
                            || command.equals("composeMeeting")) {
                        setupCompose(meetingAttendees);
                        loaded = true;
                    } else if (command.equals("editdraft")) {
                        mOtherAccount = account;
                        updateActionBarTitle();
                        setupEditDraft(message);
                        loaded = true;
                    }
                }
                // Any command not matched above, including null, falls back to intent-based setup.
                if (!loaded) {
                    setupOthers(intent);
                }
                updateCcBccVisibility();
                if (DebugFlags.debugLog) {
                    sendBroadcast(new Intent("com.htc.android.mail.compose.ready"));
                }
                focusHelper.updateNextFocusIds();
            }
        } else {
            if (DebugFlags.debugLog) {
                MailLog.d("ComposeActivity", "loadUI> mAccount is null or invalid.");
            }
            exitComposeActivity();
        }
    }

    /**
     * Commands that need a source message ("compose" and the two calendar commands excepted)
     * require the cursor to advance to a row. Moving the cursor here means callers read the row it
     * lands on. With no row a toast is shown, the activity exits and false is returned.
     */
    public boolean checkMailExists(Intent intent, Cursor maininfo) {
        if (command != null && !command.equals("compose")
                && !(command.equals("forwardMeetingFromCalendar"))
                && !(command.equals("replyMeetingFromCalendar"))) {
            boolean hasMail = maininfo != null && maininfo.moveToNext();
            if (!hasMail) {
                if (DebugFlags.debugLog) {
                    MailLog.w("ComposeActivity", "Can't find the mail " + intent.getData());
                }
                String msg = getText(R.string.mail_label).toString()
                    + " "
                    + getText(R.string.NoExist).toString();
                toaster.showToast(msg, 1);
                exitComposeActivity();
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Joins with ", "; null or an empty array gives null, not "". {"A","B"} gives "A, B".
     */
    private String joinNames(String[] namesList) {
        String namesString = null;
        if (namesList != null && namesList.length != 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(namesList[0]);
            for (int i = 1; i < namesList.length; i++) {
                buffer.append(", ").append(namesList[i]);
            }
            namesString = buffer.toString();
        }

        return namesString;
    }

    // Files
    private String saveVcardAsPart(String vCard, String name) {
        FileOutputStream out = null;
        // "Contact" is the file name when no name is given.
        String tempFileName = "Contact";
        if (name != null) {
            tempFileName = name;
        }

        // Names longer than 200 bytes in the platform encoding are cut to 200 bytes before
        // encoding into a file name.
        if (tempFileName.getBytes().length > 200) {
            tempFileName = EasCommonUtil.truncateToBytes(tempFileName, 200);
        }

        String fileName = getDir("mail", MODE_PRIVATE)
                .getPath() + File.separator + MailUtil.encodeFileName(tempFileName);

        try {
            if (DebugFlags.featureFlagB) {
                MailLog.d("ComposeActivity", "saveVcardAsPart>" + fileName);
            }
            File outfile = new File(fileName);
            out = new FileOutputStream(outfile);
            out.write(vCard.getBytes());
        } catch (IOException ex) {
            MailLog.e("ComposeActivity", "saveVcardAsPart fail", ex);
        } finally {
            StreamUtil.closeStream(out, DebugFlags.debugLog, "ComposeActivity",
                    "close stream saveVcardAsPart fail");
        }
        // The path is returned even when writing failed, so the file may be missing or partial.
        return fileName;
    }

    private String saveByteAsFile(byte[] fileBuffer, String fileName) {
        FileOutputStream out = null;
        fileName = getDir("mail", MODE_PRIVATE).getPath()
                + "/"
                + MailUtil.buildFileName(0,
                        MailUtil.encodeFileName(fileName), appContext, -1, accountId);

        try {
            if (DebugFlags.featureFlagB) {
                MailLog.d("ComposeActivity", "saveByteAsFile>" + fileName);
            }
            File outfile = new File(fileName);
            out = new FileOutputStream(outfile);
            out.write(fileBuffer);
        } catch (IOException ex) {
            MailLog.e("ComposeActivity", "saveByteAsFile fail", ex);
        } finally {
            StreamUtil.closeStream(out, DebugFlags.debugLog, "ComposeActivity",
                    "close stream saveByteAsFile fail");
        }
        // As with vCards, the path is returned even when the write failed.
        return fileName;
    }

    private void showNoticeDialog() {
        DialogUtil.showDialogFragment(getFragmentManager(),
                1057, null, dialogListener);
    }

    private void addAttachmentsFromPaths(ArrayList<String> pathList,
            Intent intent, boolean isExchangeAccount, int requestCode) {
        // Nothing is added for a null or empty list.
        if (pathList == null || pathList.size() == 0) {
            return;
        }
        int size = pathList.size();
        Uri[] shareStreams = new Uri[size];
        for (int i = 0; i < size; i++) {
            if (pathList.get(i) != null) {
                Uri stream;
                // Entries already in Uri form are parsed as they are; plain paths are wrapped with
                // Uri.fromFile.
                if (pathList.get(i).startsWith("file")) {
                    stream = Uri.parse(pathList.get(i));
                } else {
                    stream = Uri.fromFile(new File(pathList.get(i)));
                }
                // Private paths leave a null slot in the array, as do null entries in the list;
                // the array keeps the list's length and order.
                if (!isInPrivateDataDir(stream)) {
                    shareStreams[i] = stream;
                }
            }
        }
        addMultipleAttachments(intent, shareStreams, isExchangeAccount,
                requestCode);
    }

    /**
     * True when the Uri is a file Uri whose canonical path is the app data directory or lies under
     * it. Canonical paths resolve links and "..", so "/data/data/pkg/../pkg/x" still matches.
     * Non-file schemes, null and pathless Uris give false; an IOException while resolving gives
     * true, treating an unresolvable path as private.
     */
    private boolean isInPrivateDataDir(Uri uri) {
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme())
                || uri.getPath() == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            // The separator suffix stops a sibling such as "/data/data/pkg2" from matching
            // "/data/data/pkg".
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    // Intent handler

    private void parseMailto(String mailtoUrl) {
        // Splits once at the first '?' so the address part keeps any later '?' characters; the
        // address part is percent-decoded before use.
        String[] splitMailtoUrl = mailtoUrl.split("\\?", 2);
        StringBuilder mailtoList = new StringBuilder(Uri.decode(
                splitMailtoUrl[0]));
        Uri mailtoUri = Uri.parse("foo://" + mailtoUrl);
        List<String> mailtoParams = mailtoUri.getQueryParameters("to");
        for (String element : mailtoParams) {
            mailtoList.append(",").append(element);
        }

        setReceiverAddresses(mailtoList.toString(), false, false, 0, null);

        // Get subject
        mailtoParams = mailtoUri.getQueryParameters("subject");
        // Only the first subject and body values are used; repeats are ignored.
        if (mailtoParams.size() > 0) {
            subjectText.setText(mailtoParams.get(0));
        }
        // Get body text.
        mailtoParams = mailtoUri.getQueryParameters("body");
        // An empty body parameter leaves the editor's existing body untouched.
        if (mailtoParams.size() > 0 && !TextUtils.isEmpty(mailtoParams.get(0))) {
            editorController.setBodyText(buildSignatureDiv(mailtoParams.get(0)));
        }

        // Get carbon copy address.
        mailtoParams = mailtoUri.getQueryParameters("cc");
        for (String mailtoParam : mailtoParams) {
            // Each cc and bcc value may hold several addresses; every parsed address gets its own
            // recipient entry.
            for (Rfc822Token part : AddressParser.parse(mailtoParam, false)) {
                initCcBccBlock();
                clearErrorState(1);

                String address = part.address;
                addRecipient(address, null, -1, -1);
                Rfc822Token ccRecip = new Rfc822Token();
                ccRecip.address = address;
                ccRecip.name = null;
                if (isCcVisible) {
                    updateCcBccVisibility();
                }
            }
        }
        // Get blind carbon copy address.
        mailtoParams = mailtoUri.getQueryParameters("bcc");
        for (String mailtoParam : mailtoParams) {
            for (Rfc822Token parts : AddressParser.parse(mailtoParam, false)) {
                initCcBccBlock();
                clearErrorState(2);

                String address = parts.address;
                addRecipient(address, null, -1, -1);
                Rfc822Token ccRecip = new Rfc822Token();
                ccRecip.address = address;
                ccRecip.name = null;
                if (isCcVisible) {
                    updateCcBccVisibility();
                }
            }
        }
    }

    /**
     * Strips characters not allowed in file names, turns line breaks into spaces, and caps the
     * result at 50 chars. "a/b:c\nd" gives "abc d".
     */
    private String sanitizeFileName(String fileName) {
        if (fileName == null) {
            return null;
        } else {
            // "\r\n" is replaced before "\n" so a CRLF pair becomes one space instead of two.
            fileName = fileName.replace("\\", "")
                    .replace("/", "")
                    .replace(":", "")
                    .replace("*", "")
                    .replace("?", "")
                    .replace("\"", "")
                    .replace("<", "")
                    .replace(">", "")
                    .replace("|", "")
                    .replace("\r\n", " ")
                    .replace("\n", " ");

            if (fileName.length() > 50) {
                fileName = fileName.substring(0, 50);
            }
            return fileName;
        }
    }

    private String resolveAttachmentPath(String origPath, String fileName,
            String contentID, String type) {
        String newPath = origPath;
        // The path is kept unless a content ID, path and name are all present and the file cannot
        // be read.
        if (contentID != null && origPath != null && fileName != null) {
            File file = new File(origPath);
            // Recreate the attachment when the original file is missing or unreadable
            if (!file.isFile() || !file.canRead()) {
                // vCard parts are rebuilt by their own routine; all other types take the generic
                // one.
                if (type.equals("text/x-vcard")) {
                    newPath = createNewVCardAttachment(contentID, fileName);
                } else {
                    newPath = createNewAttachment(contentID, fileName);
                }
            }
        }
        return newPath;
    }

    class AttachmentInfo {
        String displayName;
        String contentType;
        long dataId;
        long contactId;
        long size;

        private AttachmentInfo() {
        }
    }

    private enum SizeCheckResult {
        OK,
        LARGER_THAN_CUSTOM_SIZE,
        LARGER_THAN_SMTP_LIMIT
    };

}
