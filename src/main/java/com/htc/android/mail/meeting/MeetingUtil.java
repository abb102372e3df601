/*
 * Static helpers for meeting mails: converting between numeric meeting and response type codes,
 * choosing message classes, turning a global object id into a calendar UID, and querying or
 * deleting calendar events through a calendar framework object. The response flow starts in
 * showResponseDialog, whose OK listener either opens a reply editor, or calls
 * sendResponseWithoutComment or recordResponseOnly on a worker thread; both of those end in
 * moveMeetingMailToTrash. RemoveMeetingFromCalendarTask reads a message's meeting columns in the
 * background, deletes the matching calendar event, then deletes the mail on the main thread.
 */
package com.htc.android.mail.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.R;
import com.htc.android.mail.eassvc.account.EasCommon;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasEventBroadcaster;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.BatchMoveTask;
import com.htc.android.mail.util.MailDialogManager;
import com.htc.android.mail.util.MailOperation;
import com.htc.android.mail.util.TimeUtil;
import com.htc.android.mail.widget.SingleChoiceDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MeetingUtil {

    static final String LOG_TAG = "MeetingUtil";
    private static boolean debugLog = DebugFlags.debugLog;
    private static String eventIdSelection = "event_id=%d AND (method=1 OR method=0)";

    /**
     * Maps a meeting message type to a response message type; for the dialog's types, accept 4→1,
     * tentative 5→2 and decline 6→3, which getMessageClass turns into the Pos, Tent and Neg
     * classes. Types 3 and 12 both give 6; anything unlisted gives 0.
     */
    public static int toMessageType(int meetingMessageType) {
        switch (meetingMessageType) {
            case 3:
            case 12:
                return 6;
            case 4:
                return 1;
            case 5:
                return 2;
            case 6:
                return 3;
            case 7:
                return 5;
            case 8:
                return 4;
            case 11:
                return 7;
        }
        return 0;
    }

    /**
     * Inverts toMessageType for inputs 1 to 7, except that 6 maps back to 3 and never to 12;
     * unlisted inputs return -1 rather than 0.
     */
    public static int toMeetingType(int earserType) {
        switch (earserType) {
            case 1:
                return 4;
            case 2:
                return 5;
            case 3:
                return 6;
            case 4:
                return 8;
            case 5:
                return 7;
            case 6:
                return 3;
            case 7:
                return 11;
        }
        return -1;
    }

    /**
     * True for 3, 8 and 11, and for 4 to 7 through isRespondable.
     */
    public static boolean isResponseMessage(int EASMessageType) {
        return EASMessageType == 3
                || EASMessageType == 8
                || EASMessageType == 11
                || isRespondable(EASMessageType);
    }

    public static boolean isRespondable(int messageType) {
        switch(messageType) {
            case 4:
            case 5:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    public static boolean isRequest(int messageType) {
        switch(messageType) {
            case 6:
                return true;
            default:
                return false;
        }
    }

    public static boolean isCancel(int messageType) {
        switch(messageType) {
            case 7:
                return true;
            default:
                return false;
        }
    }

    /**
     * Unknown statuses are logged and fall back to the tentative class, so the result is never
     * null.
     */
    public static String getMessageClass(int responseStatus) {
        switch (responseStatus) {
            case 1:
                return "IPM.Schedule.Meeting.Resp.Pos"; //accepted
            case 2:
                return "IPM.Schedule.Meeting.Resp.Tent"; //Tentative
            case 3:
                return "IPM.Schedule.Meeting.Resp.Neg"; //Declined
            case 5:
                return "IPM.Schedule.Meeting.proposeNewTime";
            case 6:
                return "IPM.Schedule.Meeting.Request";
            case 7:
                return "IPM.Schedule.Meeting.Canceled";
            case 4:
                return "IPM.Schedule.Meeting.MeetingRespForward";
        }
        EasLog.error(LOG_TAG, "getMessageClass: " + responseStatus);
        return "IPM.Schedule.Meeting.Resp.Tent";
    }

    public static boolean isResponseType(int EASMessageType) {
        return EASMessageType == 1
                || EASMessageType == 3
                || EASMessageType == 2
                || EASMessageType == 5;
    }

    // adjust start time of the meeting to meet 'o clock or half past the hour.
    public static long adjustStartTime(long dateTime) {
        if (debugLog) EasLog.debug(LOG_TAG, "> adjustStartTime: " + dateTime);
        Time time = new Time();
        time.set(dateTime);
        time.second = 0;
        // Rounds up to the next half hour: 10:15 becomes 10:30 and 10:45 becomes 11:00. A time
        // exactly on the hour, such as 10:00, also moves forward a full hour to 11:00.
        if (time.minute > 0 && time.minute <= 30) {
            time.minute = 30;
        } else {
            time.minute = 0;
            time.hour++;
        }
        if (debugLog) EasLog.debug(LOG_TAG, "< adjustStartTime: " + time.toMillis(true));
        return time.toMillis(true);
    }

    public static void deleteCalendarEvent(String dtStart, String dtEnd,
                String globalID, String recurType, Context context) {

        if (DebugFlags.verboseLog) EasLog.debug(LOG_TAG, "deleteCalendarEvent:" + dtStart + "," + dtEnd + "," + globalID + "," + recurType);

        // Returns early and deletes nothing when the id converts to an empty UID or recurType is
        // empty.
        String uid = convertGlobalObjIdToUid(globalID);
        if (TextUtils.isEmpty(uid)) {
            EasLog.error(LOG_TAG, "deleteCalendarEvent: global object Id null");
            return;
        }

        if (TextUtils.isEmpty(recurType)) {
            EasLog.error(LOG_TAG, "deleteCalendarEvent: recur type null");
            return;
        }

        int recurMode = 0;
        // Any non-negative recurrence type selects mode 2, while a negative one keeps 0; a
        // non-numeric recurType throws NumberFormatException to the caller.
        if (Integer.parseInt(recurType) >= 0) {
            recurMode = 2;
        }
        long start = TimeUtil.parseDateTimeToMillis(dtStart);
        long end = TimeUtil.parseDateTimeToMillis(dtEnd);
        com.htc.lib1.HtcCalendarFramework.util.calendar.d calManager = com.htc.lib1.HtcCalendarFramework.util.calendar.d.a(context);
        // If the framework factory returns null, only an error is logged and no event is removed.
        if (calManager != null) {
            calManager.a(context, start, end, uid, recurMode);
        } else {
            EasLog.error(LOG_TAG, "deleteCalendarEvent: CalendarManager null");
        }
    }

    /**
     * Reads two hex digits at a time, and each pair becomes one char, so "4142" gives "AB". A
     * trailing odd digit is ignored, and a non-hex pair throws NumberFormatException.
     */
    public static String decodeHex(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length() - 1; i += 2) {
            sb.append((char) (Integer.parseInt(hex.substring(i, i + 2), 16)));
        }
        return sb.toString();
    }

    public static boolean isResponseNeeded(Context context, int messageType, String meetingUid, String organizer) {
        // True only when the device supports responses, the type is a request (6), the UID is
        // non-empty and the UID differs, ignoring case, from organizer.
        if (DeviceUtils.isMeetingResponseSupported(context)) {
            if (MeetingUtil.isRequest(messageType)) {
                if (TextUtils.isEmpty(meetingUid)) {
                    return false;
                }
                if (meetingUid.equalsIgnoreCase(organizer)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Plain holder for one meeting's calendar fields; sent starts as false.
     */
    public static class MeetingData {
        public long eventId;
        public String globalObjId;
        public String location;
        public String recurrenceType;
        public long startTime;
        public long endTime;
        public boolean allDay;
        public boolean sent = false;
    }

    public static void showResponseDialog(final Context context, MailDialogManager mailDialogManager,
            final WeakReference<Activity> activityRef, final int responseType, final long accountId,
            final long mailboxId, final long messageId, final String meetingUid,
            final boolean allDayEvent, final boolean recurring, final boolean isResponsePossible,
            final boolean isOrganizer, final WeakReference<Handler> handlerRef,
            final MailServiceBase controller, final boolean finishActivity) {
        EasLog.info(LOG_TAG, accountId, "meetingResponse: "+mailboxId + "," + messageId + "," + responseType + "," + finishActivity);

        // The activity is fetched again below, because the weak reference can be cleared between
        // the two get calls.
        if (activityRef == null || activityRef.get() == null) {
            EasLog.error(LOG_TAG, accountId, "meetingResponse: weakActivity null#1");
            return;
        }

        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            EasLog.error(LOG_TAG, accountId, "meetingResponse: activity finish#2");
            return;
        }

        SingleChoiceDialog.Builder dialogBuilder = new SingleChoiceDialog.Builder(activity);
        int selectedItem;
        // Accept (4) and tentative (5) preselect row 1, send without comments, while decline (6)
        // preselects row 0, edit the response. Any other type returns without showing a dialog.
        if (responseType == 4) {
            selectedItem = 1;
            dialogBuilder.setTitle(context.getString(R.string.read_screen_accept_label_text));
        } else if (responseType == 6) {
            selectedItem = 0;
            dialogBuilder.setTitle(context.getString(R.string.read_screen_menu_Decline_text));
        } else if (responseType == 5) {
            selectedItem = 1;
            dialogBuilder.setTitle(context.getString(R.string.read_screen_menu_Tentative_text));
        } else {
            return;
        }

        // The row order must match the indices handled in ResponseClickListener.onClick: 0 edits,
        // 1 sends without comments, 2 only records the response.
        final String items[] = new String[] { context.getString(R.string.edit_resp_and_send_it),
                context.getString(R.string.send_resp_with_comments), context.getString(R.string.do_not_send_response) };
        // ChoiceClickListener writes each tap into the dialog's selected index, which the OK
        // listener reads.
        dialogBuilder.setSingleChoiceItems(items, selectedItem, new ChoiceClickListener());
        dialogBuilder.setPositiveButton(R.string.ok_button, new ResponseClickListener(activityRef, accountId, messageId, meetingUid, responseType,
                allDayEvent, recurring, isOrganizer, isResponsePossible, handlerRef, mailboxId, context, controller, finishActivity));
        dialogBuilder.setNegativeButton(R.string.cancel_string, new CancelClickListener());
        MailDialogManager.showDialog(mailDialogManager, dialogBuilder);
    }

    /**
     * Runs off the UI thread from SendResponseRunnable. It builds a local response message, sends
     * it through the controller only when a positive key comes back, and then always moves the
     * original meeting mail to trash.
     */
    public static void sendResponseWithoutComment(int responseType, long accountId, long mailboxId, long messageId,
            Context context, MailServiceBase controller) throws OperationApplicationException, RemoteException {

        if (controller == null) {
            EasLog.error(LOG_TAG, accountId, "send no comment meeting response failed, controller null");
            return;
        }

        Account account = AccountPool.AccountPoolInstance.getAccount(context, accountId);
        if (account == null) {
            EasLog.error(LOG_TAG, accountId, "send no comment meeting response failed, account is null");
            return;
        }

        int respType = toMessageType(responseType);

        MeetingResponseBuilder builder = new MeetingResponseBuilder(context);
        long messageKey = builder.createResponseMessage(respType, messageId, account);
        // A key of 0 or below means no response message was created; nothing is sent, but the
        // original mail is still trashed below.
        if (messageKey > 0) {
            controller.sendMeetingResponse(account.getAccountId(), messageKey, DeviceUtils.getSendOption(context));
        }

        EasLog.info(LOG_TAG, accountId, "send no comment meeting response:"+mailboxId+","+messageId+","+responseType+","+messageKey);

        moveMeetingMailToTrash(messageId, account, mailboxId, controller, context);
    }

    /**
     * Stores the chosen response status locally without sending anything. Unlike the send path, it
     * also needs the mailbox to exist, and it returns early without trashing the mail if it does
     * not.
     */
    public static void recordResponseOnly(int responseType,long accountId, long mailboxId,long messageId, Context context, MailServiceBase controller) {

        if (controller == null) {
            EasLog.error(LOG_TAG, accountId, "don't send meeting response failed, controller is null");
            return;
        }
        EasLog.info(LOG_TAG, accountId, "don't send meeting response: "+mailboxId + "," + messageId
                + ", " + responseType);

        Account account = AccountPool.AccountPoolInstance.getAccount(context, accountId);
        if(account == null) {
            EasLog.error(LOG_TAG, accountId, "don't send meeting response failed, account is null");
            return;
        }
        Mailbox mailbox = account.getMailboxById(mailboxId);
        if (mailbox == null) {
            EasLog.error(LOG_TAG, accountId, "don't send meeting response failed, mailbox is null");
            return;
        }
        int respType = toMessageType(responseType);
        MeetingResponseBuilder builder = new MeetingResponseBuilder(context);
        builder.updateResponseStatus(respType, messageId, account, mailbox);

        moveMeetingMailToTrash(messageId, account, mailboxId,controller, context);
    }

    /**
     * move meeting message to trash folder
     */
    public static void moveMeetingMailToTrash(long messageKey, Account account, long srcMailboxKey,
            MailServiceBase controller, Context context) {
        // Nothing is moved when the account or trash mailbox is missing or the source mailbox id
        // is negative.
        if(account == null) {
            EasLog.error(LOG_TAG, "move meeting mail to trash, can't get mailboxs");
            return;
        }

        // can't find trash mailbox, don't delete meeting mail
        Mailbox trashMailbox = account.getTrashMailbox();
        if (trashMailbox == null) {
            EasLog.error(LOG_TAG, "move meeting mail to trash, can't get trash mailbox");
            return;
        } else if (srcMailboxKey < 0) {
            EasLog.error(LOG_TAG, "move meeting mail to trash, invalid mailboxId" + srcMailboxKey);
            return;
        }

        // Moves this single message into the trash mailbox through a BatchMoveTask, then removes
        // its id from the meetings in settingsStore and broadcasts a finish event for the account.
        BatchMoveTask moveTask = new BatchMoveTask();
        moveTask.addMessage(account.getAccountId(), srcMailboxKey, messageKey, null);
        moveTask.moveTo(context, controller, trashMailbox.getMailboxId(), false);

        DebugFlags.settingsStore.removeMeetings(context, account.getAccountId(), new long[] {messageKey});
        EasEventBroadcaster.broadcastSendMeetingMailFinish(context, account.getAccountId(), 1);
    }

    /**
     * Removes a meeting's calendar event and then its mail. If the task is cancelled, AsyncTask
     * calls onCancelled instead of onPostExecute, so the mail is not deleted.
     */
    public static class RemoveMeetingFromCalendarTask extends AsyncTask<Void, Void, Void>  {
        private Context context;
        private long accountId;
        private long mailboxId;
        private long messageId;
        private String uid;
        private boolean deleteAll;
        private MailServiceBase controller;

        public RemoveMeetingFromCalendarTask(
                Context context,
                long accountId,
                long mailboxId,
                long messageId,
                String uid,
                boolean deleteAll,
                MailServiceBase controller) {
            // Keeps the application context so the task holds no reference to a short-lived
            // activity.
            this.context = context.getApplicationContext();
            this.accountId = accountId;
            this.mailboxId = mailboxId;
            this.messageId = messageId;
            this.uid = uid;
            this.deleteAll = deleteAll;
            this.controller = controller;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (debugLog) EasLog.debug(LOG_TAG, "RemoveMeetingFromCalendarTask,onPostExecute");
            // Runs on the main thread after doInBackground, even when the calendar lookup found
            // nothing or failed.
            MailOperation.deleteMail(context, accountId, mailboxId, messageId, uid, deleteAll);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (debugLog) EasLog.debug(LOG_TAG, "RemoveMeetingFromCalendarTask,doInBackground");
            // Builds the message row URI by appending messageId; the projection order fixes
            // getString(0) to (3) as start, end, global id and recurrence type.
            Uri.Builder builder = MailProviderContract.messages.buildUpon();
            builder = builder.appendEncodedPath(Long.toString(messageId));
            Cursor c = context.getContentResolver().query(
                    builder.build(),
                    new String[]{
                            "_startTime",
                            "_endTime",
                            "_globalObjId",
                            "_recurrence_type"
                    },
                    null, null, null);

            // Any exception, such as a non-numeric recurrence type, is only printed so that
            // onPostExecute still deletes the mail.
            try{
                if(c != null && c.moveToFirst()) {
                    deleteCalendarEvent(c.getString(0),c.getString(1),c.getString(2),c.getString(3), context);
                } else {
                    EasLog.error(LOG_TAG, "removeMeetingFromCalendarListener: cursor null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            if (debugLog) EasLog.debug(LOG_TAG, "RemoveMeetingFromCalendarTask,onCancelled");
        }
    }

    public static void previewCalendarEvent(Activity activity, String title, String location,
            Time startTime, Time endTime, String globalObjId, long accountId, boolean allDayEvent) {

        Account account = AccountPool.AccountPoolInstance.getAccount(activity.getApplicationContext(), accountId);
        if(account == null) {
            EasLog.error(LOG_TAG, "checkCalendar: account null " + accountId);
            return;
        }
        String emailAddress = account.getEmailAddress();
        long start = 0l;
        long end = 0l;
        // The copies keep the caller's Time objects unchanged by switchTimezone.
        Time startDate = new Time(startTime);
        Time endDate = new Time(endTime);
        startDate.switchTimezone(Time.TIMEZONE_UTC);
        endDate.switchTimezone(Time.TIMEZONE_UTC);
        start = startDate.toMillis(false);
        end = endDate.toMillis(false);
        String uid = MeetingUtil.convertGlobalObjIdToUid(globalObjId);

        if (debugLog) {
            StringBuilder sb = new StringBuilder();
            sb.append("checkCalendar: ").append(uid)
                    .append(",").append(start)
                    .append(",").append(end)
                    .append(",").append(allDayEvent);
            EasLog.debug(LOG_TAG, sb.toString());
        }

        // The explicit component targets one calendar app; if it is not installed, startActivity
        // throws and the exception is caught below.
        Intent intent = new Intent("com.htc.calendar.Preview");
        intent.setClassName("com.htc.calendar", "com.htc.calendar.PreviewActivity");
        intent.putExtra("title", title);
        intent.putExtra("location", location);
        intent.putExtra("emailAddress", emailAddress);
        intent.putExtra("dtStart", start);
        intent.putExtra("beginTime", start);
        intent.putExtra("dtEnd", end);
        intent.putExtra("guid", uid);
        intent.putExtra("allDay", allDayEvent);
        intent.putExtra("isPreview", true);
        // The color comes from DeviceUtils.accountColors, indexed first by the account's signature
        // mode and then by its conversation mode.
        intent.putExtra("color", EasCommon.getAccountColor(DeviceUtils.accountColors[account.getSignatureMode()][account.getConversationMode()]));

        try{
            activity.startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns a global object id into a hex UID, or into text decoded from its tail. The id is
     * base64-decoded when it looks encoded; otherwise its raw bytes are used in the platform
     * charset.
     */
    public static String convertGlobalObjIdToUid(String globalObjId) {
        String uidString = null;
        if (TextUtils.isEmpty(globalObjId)) {
            EasLog.error(LOG_TAG, "convertGlobalObjIdtoUID ERROR: parameter null");
            return uidString;
        }
        if (debugLog) EasLog.debug(LOG_TAG, "> convertGlobalObjIdtoUID: " + globalObjId);

        byte[] byteArray = null;
        if (EasCommonUtil.isBase64Encoded(globalObjId)) {
            byteArray = Base64.decode(globalObjId.getBytes(), Base64.DEFAULT);
        } else {
            byteArray = globalObjId.getBytes();
        }

        if (byteArray == null || byteArray.length == 0) {
            EasLog.error(LOG_TAG, "convertGlobalObjIdtoUID Error! byte array null");
            return uidString;
        }

        String[] bytesHex = new String[byteArray.length];
        // Formatter treats a negative byte as unsigned, so every entry is exactly two uppercase
        // digits.
        for (int i = 0; i < byteArray.length; i++) {
            bytesHex[i] = String.format(Locale.US, "%02X", byteArray[i]);
        }

        boolean useUid = false;
        // Ids shorter than 53 bytes cannot hold the marker and tail read below, so they go
        // straight to the hex form.
        if (bytesHex.length < 53) {
            useUid = true;
        }

        if (!useUid) {
            StringBuilder exceptionString = new StringBuilder();
            // Bytes 40 to 47 must equal a fixed 8-byte marker, or the hex form is used.
            for(int i=40;i<=47;i++) {
                exceptionString.append(bytesHex[i]);
            }
            if (!exceptionString.toString().equalsIgnoreCase("7643616C2D556964")) {
                useUid = true;
            }
        }

        if (!useUid) {
            int length = 0;
            int exponent = 0;
            // Bytes 36 to 39 are combined as value times 10 to the power of position, with byte 36
            // at position 0; bytes 0D,00,00,00 give 13. A length below 13 or beyond the bytes
            // after offset 40 falls back to the hex form.
            for(int i=36;i<=39;i++){
                length += Integer.parseInt(bytesHex[i],16)*(int)Math.pow(10, exponent);
                exponent++;
            }

            int totalLength = bytesHex.length - 40;
            if (length < 13 || length > totalLength) {
                useUid = true;
            }
        }

        if (useUid) {
            StringBuilder uid = new StringBuilder();
            for(int j=0;j<bytesHex.length;j++) {
                // Bytes 16 to 19 are written as 00, so a 20-byte id gives 40 hex characters ending
                // in eight zeros.
                if((j == 16)||(j == 17)||(j == 18)||(j == 19)) {
                    uid.append("00");
                } else {
                    uid.append(bytesHex[j]);
                }
            }
            uidString = uid.toString();
        } else {
            StringBuilder tmpUid = new StringBuilder();
            // Takes bytes 52 up to but not including the last one and decodes them as chars
            // through decodeHex; a 56-byte id yields 3 characters.
            for(int i=52;i<bytesHex.length-1;i++) {
                tmpUid.append(bytesHex[i]);
            }
            uidString = decodeHex(tmpUid.toString());
        }
        if (debugLog) EasLog.debug(LOG_TAG, "< convertGlobalObjIdtoUID: " + useUid +", "+ uidString);

        return uidString;
    }

    public static boolean isEventConflict(String uid, String start, String end, Context context) {
        if (debugLog) EasLog.debug(LOG_TAG, "> isEventConflict: " + uid +", "+ start + "," + end);

        long startMills = TimeUtil.parseDateTimeToMillis(start);
        long endMills = TimeUtil.parseDateTimeToMillis(end);
        // When the framework factory returns null, no lookup happens and the method reports no
        // conflict.
        com.htc.lib1.HtcCalendarFramework.util.calendar.d calManager = com.htc.lib1.HtcCalendarFramework.util.calendar.d.a(context);
        boolean isEventConflict = false;
        if(calManager != null) {
            isEventConflict = calManager.a(uid, startMills, endMills);
        } else {
            EasLog.error(LOG_TAG, "isEventConflict: deleteCalendarEvent: CM null");
            isEventConflict = false;
        }
        if (debugLog) EasLog.debug(LOG_TAG, "< isEventConflict: " + isEventConflict);
        return isEventConflict;
    }
}
