/*
 * Posts and clears status-bar notifications for new mail, one group per account, backed by rows of
 * type 1 in the mail provider's notification table. showNotification finds or inserts the
 * account's row and posts a group-summary notification under that row id. It then reads at most
 * ten unread, unseen inbox messages with their first body part and posts one child per message,
 * keyed by message id and tagged with the account address. clearNotification deletes the rows,
 * cancels the summaries and marks messages seen from the stored message id onward. Several public
 * entry points only send explicit intents to the mail intent service, which calls back into the
 * execute and show methods.
 */
package com.htc.android.mail;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.htc.android.mail.meeting.MeetingUtil;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.ImageUtils;
import com.htc.android.mail.util.ListItemUtil;
import com.htc.android.mail.util.MailAccountCustomization;
import com.htc.android.mail.util.MailRingtoneUtil;
import com.htc.android.mail.util.NotificationFlashLightUtility;
import com.htc.lib1.cc.wrap.HtcWrapFeatureSpecialPriority_NotificationUtil;

import java.util.ArrayList;

/**
 * This class handles the updating of the Status bar newMail notifications.
 */
public class NewMailNotification extends BaseNotification {

    /**
     * Read once when the class initializes; a later change to DebugFlags.debugLog does not affect
     * logging here.
     */
    private static boolean logEnabled = DebugFlags.debugLog;
    
    /**
     * Set by the first non-forced sendShowAllNewMailIntent call so that later non-forced calls
     * return early; nothing in this class resets it.
     */
    private static boolean allNotificationsShown = false;

    /**
     * Extra names shared between the intents built here and their receivers; accountIdKey carries
     * the account id on the show, cancel, clear and meeting service intents.
     */
    public static String accountIdKey = "AccountId";

    public static String mailboxIdKey = "MailboxId";

    /**
     * Carries the caller's new-unread count on the SHOW_NEWMAIL_NOTIFICATION service intent.
     */
    public static String newUnreadKey = "NewUnread";

    /**
     * Carries the starting message id on the show intent, on each child's cancel intent (as the
     * check uid) and on the NOTIFY_NEW_MAIL broadcast.
     */
    public static String firstMessageIdKey = "FirstMessageId";

    public static String messageIdKey = "MessageId";

    /**
     * Carries the numeric response code set in createMeetingPendingIntent, which
     * processMeetingAction hands to MeetingUtil.
     */
    public static String meetingActionKey = "MeetingAction";

    /**
     * Sent as false on every NOTIFY_NEW_MAIL broadcast from showNotification.
     */
    public static String newMailNotificationShowKey = "NewMailNotificationShow";
    
    /**
     * Appended to the header query's sort order as an SQL limit, so one showNotification call
     * posts at most ten child notifications.
     */
    private static int maxHeaderRows = 10;
    
    /**
     * Read once at class initialization; when it equals 2, clearNotification also clears the
     * account's shortcut for every row it removes.
     */
    public static int shortcutMode = MailAccountCustomization.getNewMailNotificationVersion();
    
    /**
     * ReplyAll and Forward are accepted only by createMailActionIntent, the two meeting values
     * only by createMeetingPendingIntent; each factory returns null for the other pair.
     */
    private enum MailActionType {
        ReplyAll,
        Forward,
        Accept_Meeting,
        Decline_Meeting
    }
    
    /**
     * Data for one child notification, built from a header row; body stays null until the second
     * query in genNewMailNotificationData fills it.
     */
    private static class NewMailItem {
        long messageId;
        long mailboxId;
        String sender;
        String subject;
        String body;
        String uid;
        boolean meetingRequest;
        Bitmap senderPhoto;
        
        /**
         * The uid argument comes before sender here, unlike the field order, so callers must pass
         * values in this parameter order.
         */
        public NewMailItem(long id, long mboxId, String uid, String sender, String subject, String body, boolean isMeetingRequest, Bitmap photo) {
            this.messageId = id;
            this.mailboxId = mboxId;
            this.sender = sender;
            this.subject = subject;
            this.body = body;
            this.uid = uid;
            this.meetingRequest = isMeetingRequest;
            this.senderPhoto = photo;
        }
    }
    
    /**
     * Builds the large icon for a child notification: it looks up a contact photo for the address,
     * tries the profile photo only when no contact matched, and otherwise uses defaultPhoto. Any
     * bitmap found is scaled to the platform's notification large-icon height and passed through
     * ImageUtils.createRoundedDrawable, then converted back to a Bitmap. Each call runs one or two
     * provider lookups.
     */
    private static Bitmap getSenderPhoto(Context context, String fromMail, Drawable defaultPhoto) {
        if (DebugFlags.featureFlagB)
            Logger.i("NewMailNotification", "getSenderPhoto>" + fromMail);
        
        long begQueryProfileTime = System.currentTimeMillis();
        
        Bitmap retval = null;
        
        // fromMail is passed for both string arguments, so the lookup works from the address
        // alone.
        ReceiverList sender = new ReceiverList(false, fromMail, fromMail, -1, -1);
        if(sender == null) {
            if (logEnabled)
                Logger.w("NewMailNotification", "create sender null>");
            retval = null;
        }
        else {
            ReceiverList receiver = new ReceiverList();
            if (receiver == null) {
                if (logEnabled)
                    Logger.w("NewMailNotification", "create receiver null>");
                retval = null;
            }
            else {
                ArrayList<ReceiverList> receiverList = new ArrayList<ReceiverList>();

                if (receiverList == null) {
                    if (logEnabled)
                        Logger.w("NewMailNotification", "create receiverList null>");
                    retval = null;
                }
                else {
                    if (logEnabled)
                        Logger.i("NewMailNotification", "sender.photo1>" + sender.photo);
                    // The two load helpers fill contactId and photo on the list's ReceiverList
                    // objects, so sender is read back after each call instead of using a return
                    // value.
                    receiverList.add(sender);
                    
                    //query contact photo
                    ReceiverList.loadContactInfosFromList(context, receiverList);
                    if (logEnabled)
                        Logger.i("NewMailNotification", "getMultipleContactInfos>"+sender.contactId+","+sender.photo);
                    
                    //query profile photo
                    if(sender.contactId == -1 && sender.photo == null) {
                        // Reached only when the contact lookup left contactId at -1 and found no
                        // photo.
                        ReceiverList.loadProfileInfosFromList(context, receiverList);
                        if (logEnabled)
                            Logger.i("NewMailNotification", "getMultipleProfileInfos>"+sender.contactId+","+sender.photo);
                    }
                    
                    Bitmap bitmap = sender.photo;
                    if (logEnabled)
                        Logger.i("NewMailNotification", "bitmap>" + bitmap + "," + null);
                    
                    if(bitmap != null) {
                        if (logEnabled)
                            Logger.i("NewMailNotification", "found sender photo>" + bitmap.getWidth() + "," + bitmap.getHeight());
                    }
                    else  {
                        // Used when neither lookup produced a photo; this bitmap goes through the
                        // same scaling and rounding as a real photo.
                        bitmap = ListItemUtil.drawableToBitmap(defaultPhoto);
                        if (logEnabled)
                            Logger.i("NewMailNotification", "use default photo>" + bitmap);
                        
                        if (logEnabled) {
                            if(bitmap != null)
                                Logger.i("NewMailNotification", "get common photo>" + bitmap.getWidth() + "," + bitmap.getHeight());
                        }
                    }
                    
                    if(bitmap != null) {
                        final int defaultPhotoHeight2 = context.getResources().getDimensionPixelSize(
                                android.R.dimen.notification_large_icon_height);
                        final int defaultPhotoWidth2 = context.getResources().getDimensionPixelSize(
                                android.R.dimen.notification_large_icon_width);
                        if (logEnabled)
                            Logger.i("NewMailNotification", "defaultPhotoHeight2>" + defaultPhotoHeight2 + "," + defaultPhotoWidth2);
                        // Only the height is compared, and the result is a square of that height.
                        // With a 64 px large-icon height, a 128x96 photo becomes 64x64 without
                        // keeping its aspect ratio, while a 100x64 photo is left as it is.
                        if (bitmap.getHeight() != defaultPhotoHeight2) {    //scale according to height
                            bitmap = Bitmap.createScaledBitmap(bitmap, defaultPhotoHeight2, defaultPhotoHeight2, true);
                        }
                        
                        if (logEnabled) {
                            if(bitmap != null)
                                Logger.i("NewMailNotification", "scale bitmap<" + bitmap.getWidth() + "," + bitmap.getHeight());
                            else
                                Logger.w("NewMailNotification", "scale bitmap null>");
                        }
                    }
                    
                    if (logEnabled)
                        Logger.i("NewMailNotification", "getSenderPhoto<"+(System.currentTimeMillis()-begQueryProfileTime)+","+bitmap);
                    
                    // The rounded drawable is flattened back into a Bitmap because NewMailItem and
                    // Notification.Builder.setLargeIcon take a Bitmap.
                    retval = ListItemUtil.drawableToBitmap(ImageUtils.createRoundedDrawable(context, bitmap));  
                }
            }
        }
        return retval;
    }
    
    /**
     * Returns the child-notification data for an account, or null when a cursor is null, the skip
     * position cannot be reached, no header rows remain, or the parts cursor is null. The first
     * query reads headers and sender photos. The second reads body parts for those message ids and
     * writes each message's first part into its item. newUnread and totoalUnread choose which
     * header rows are kept.
     */
    private static ArrayList<NewMailItem> genNewMailNotificationData(Context context, long acid, long checkUid, Drawable defaultPhoto, 
            int newUnread, int totoalUnread) {
        if (logEnabled)
            Logger.i("NewMailNotification", "genNewMailNotificationData>"+acid+","+checkUid);
        
        Cursor headerCursor = null;
        Cursor bodyCursor = null;
        ArrayList<NewMailItem> dataList = new ArrayList<NewMailItem>();
        
        try {
            //----message header----
            Uri uri = MailUtils.getMessagesUri(acid, 9223372036854775802L);   //all inboxes = MAX_LONG-5
            // Only messages at or after checkUid that are both unread and unseen are listed;
            // markMessagesSeen sets _seen when notifications are cleared, so messages from
            // dismissed notifications drop out here.
            String where = "messages._id >= " + checkUid + " AND messages._read = 0 AND messages._seen = 0";
            if (DebugFlags.featureFlagB)
                Logger.i("NewMailNotification", "uri>" + uri + "," + where);
            
            String[] columns1 = new String[] {"_from", "_fromEmail", "_subject", 
                    "_subjtype", "_preview", "_messageClassInt", "_uid", "_id", "_mailboxId"
                    };
            // Ascending id with a limit of ten rows, so the oldest qualifying messages from
            // checkUid onward are returned.
            String sortOrder = "messages._id limit " + maxHeaderRows;
            headerCursor = context.getContentResolver().query( uri, columns1, where, null, sortOrder );
            if (headerCursor == null) {
                if (logEnabled)
                    Logger.i("NewMailNotification", "headerCursor is null");
                return null;
            }     
            
            // For example, with totoalUnread 5 and newUnread 2 the skip is 2: moveToPosition(2)
            // leaves the cursor on the third row, and the loop's first moveToNext reads rows at
            // index 3 and 4, the two newest. When newUnread is at least totoalUnread the skip is
            // negative, so every row is read. With totoalUnread 15 and newUnread 2 the skip is 12,
            // beyond a ten-row cursor, so null is returned.
            int skipRownum = totoalUnread - newUnread - 1;  //rows to skip before the mail items to show
            if(skipRownum >= 0) {
                if (!headerCursor.moveToPosition(skipRownum) ) {
                    if (logEnabled)
                        Logger.i("NewMailNotification", "headerCursor can not reach");
                    return null;
                }
            }

            // Both are overwritten on every row, so after the loop they hold the values of the
            // last header row read.
            long mboxId = -1;
            String previewMsg = "";
            while( headerCursor.moveToNext() ) {
                if (logEnabled) 
                    Logger.i("NewMailNotification", "headerCursor count>"+headerCursor.getCount());
                //----save header----
                String from = headerCursor.getString(0);  //fromList
                String fromMail = headerCursor.getString(1);//fromList
                String msgSubject = headerCursor.getString(2);//subject
                String msgSubjectType = headerCursor.getString(3);//subject type
                previewMsg = headerCursor.getString(4);//preview message
                int messageClassInt = headerCursor.getInt(5);//message_class
                String msguid = headerCursor.getString(6);   //uid
                // Indexes 7 and 8 follow the positions of _id and _mailboxId in columns1.
                long messageId = headerCursor.getLong(7);
                mboxId = headerCursor.getLong(8);
                boolean isMeetingRequest = MeetingUtil.isRequest(messageClassInt);
                
                // The subject type is prepended with no separator, and this combined string is
                // what the child notification shows as its subject.
                String subject = msgSubjectType+msgSubject;
                if (DebugFlags.featureFlagB) {
                    String base64Subject = null;
                    if(subject != null) {
                        // Under featureFlagB the subject is logged only in Base64 form; NO_WRAP
                        // keeps the encoded text on one log line.
                        base64Subject = new String(Base64.encode(subject.getBytes(), Base64.NO_WRAP));
                    }
                    Logger.i("NewMailNotification", "data>" + from + ", " + fromMail + ", " + msgSubjectType+","+base64Subject+
                            ","+messageClassInt+","+isMeetingRequest);   
                }
                
                // The display name falls back to the address, and an empty subject falls back to
                // the no_subject string, so sender and subject are non-empty whenever either value
                // is present.
                if (TextUtils.isEmpty(from))
                    from = fromMail;
                if (TextUtils.isEmpty(subject))
                    subject = context.getResources().getString(R.string.no_subject);
                
                // A sender-photo lookup runs for every row in this loop, so up to ten lookups can
                // happen per call.
                dataList.add(new NewMailItem(messageId, mboxId, msguid, from, subject, null, isMeetingRequest, getSenderPhoto(context, fromMail, defaultPhoto)));
            }
            
            // Reached when the cursor had no rows or every row fell before the skip position.
            if (dataList.size() == 0) {
                if (logEnabled)
                    Logger.i("NewMailNotification", "dataList is empty");
                
                return null;
            }
            
            //----message body----
            bodyCursor = context.getContentResolver().query(
                    MailProviderContract.parts, new String[] {
                        "_mimetype",
                        "SUBSTR(_text, 1, 819200) as _text",
                        "_message"
                    }, buildMessageIdSelection(dataList), null, null);
            // The parts query reads at most the first 819200 characters of each part's text, and
            // through buildMessageIdSelection only parts with an empty file name that belong to
            // the collected messages. A null cursor discards the header rows already built.
            if (bodyCursor == null) {
                if (logEnabled)
                    Logger.i("NewMailNotification", "bodyCursor is null");
                
                return null;
            }
            
            String body = null;
            // Message ids are compared as int here, and -1 ensures the first part read counts as a
            // new message.
            int prevMessageId = -1;
            int num = 0;
            // The parts query has no sort order, so this loop depends on the provider returning
            // parts grouped by message and in the same order as the header rows; num advances once
            // per distinct message id.
            while( bodyCursor.moveToNext() ) {
                String mimeType = bodyCursor.getString(0);
                int messageId = bodyCursor.getInt(2);
                
                // only the first part of each message is used
                if(prevMessageId != messageId) { 
                    // "<br>" tags are turned into newlines before htmlToPlainText so line breaks
                    // survive the conversion, and the result is normalized like plain text.
                    if ("text/html".equals(mimeType)) {                      
                        String htmlText = MailUtils.decodeBody(bodyCursor.getString(1), mimeType);
                        body = MailUtils.normalizeText(com.htc.android.mail.util.MailUtils2.htmlToPlainText(
                                htmlText == null ? "" : htmlText.replace("<br>", "\n"), false));
                    }
                    else if ("text/plain".equals(mimeType))
                        body = MailUtils.normalizeText(MailUtils.decodeBody(bodyCursor.getString(1), mimeType));
                    
                    // A null or whitespace-only body falls back to previewMsg, the value left by
                    // the header loop.
                    if(body == null || (body != null && TextUtils.isEmpty(body.trim())))
                        body = previewMsg;
                    // Pairs the nth distinct message in the parts cursor with the nth entry of
                    // dataList.
                    dataList.get(num++).body = body;
                    prevMessageId = messageId;
                }
            }
            
            if (DebugFlags.featureFlagB) 
                Logger.i("NewMailNotification", "mailboxId>"+mboxId);
        } finally {
            // Runs on every exit, including the early null returns, so both cursors are closed
            // whichever query failed.
            if (headerCursor != null && !headerCursor.isClosed())
                headerCursor.close();            
            if (bodyCursor != null && !bodyCursor.isClosed())
                bodyCursor.close();            
        }
        
        return dataList;
    }
    
    /**
     * Clears the account's notifications first, which also marks messages seen from the stored
     * message id, and then sends the meeting response without a comment. Any exception from
     * sending is printed and swallowed, so the notifications stay cleared even when the response
     * fails.
     */
    public static void processMeetingAction(Context context, long accountId, long mailboxId, long messageId, int meetingAction) {
        if (logEnabled) 
            Logger.i("NewMailNotification", "processMeetingAction>>"+accountId+","+mailboxId+","+messageId+","+meetingAction);
        
        NewMailNotification.clearNotification(context, accountId);
        if (logEnabled) 
            Logger.i("NewMailNotification", "clearNotification done>");
        
        RequestController requestController = RequestController.getInstance(context);
        try {
            // send response
            if (logEnabled) 
                Logger.i("NewMailNotification", "sendNoCommentMeetingResp>>");
            MeetingUtil.sendResponseWithoutComment(meetingAction, accountId, mailboxId, messageId, context, requestController);
            if (logEnabled) 
                Logger.i("NewMailNotification", "sendNoCommentMeetingResp<<");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (logEnabled) 
            Logger.i("NewMailNotification", "processMeetingAction<<"+accountId+","+messageId+","+meetingAction);
    }

    /**
     * Posts or refreshes the account's summary notification and its children. It returns -1 when
     * the account is invalid, being deleted or has notifications off, when the notification query
     * returns null, or when the row insert fails, and 0 otherwise. It shares the class lock with
     * clearNotification. The finally block runs on every return inside the try, so the shortcut is
     * always updated and the broadcast goes out whenever needNotify was set.
     */
    public synchronized static int showNotification(Context context, long acid, int newUnread,
            long messageId, int actionbarIconCount, Drawable defaultPhoto) {
        if (logEnabled)
            Logger.i("NewMailNotification", "showNotification>"+acid+","+newUnread+","+messageId+","+context);
        
        boolean needNotify = false;
        try {
            // Returning here still runs the finally block: needNotify is false, so no broadcast is
            // sent, but the shortcut is updated.
            if (acid <= 0) {
                if (logEnabled)
                    Logger.w("NewMailNotification", "showNotification return acid <" + acid);
                return -1;
            }
    
            long startTime = System.currentTimeMillis();
    
            Account account = AccountPool.AccountLookup.getAccountById(context, acid);
            if (account == null) {
                if (logEnabled)
                    Logger.w("NewMailNotification", "showNotification account null return>");
                return -1;
            }
            // -1: account is not being deleted
            if (account.getDeleteFlag() != -1) {
                if (logEnabled)
                    Logger.w("NewMailNotification", "showNotification return getDelStatus <" + account.getDeleteFlag());                
                return -1;
            }
            
            // The icon is chosen before the row lookup, so all notifications posted in this call
            // share it.
            int iconResource = getNotificationIcon(context, acid);
            String tic = context.getString(R.string.you_got_mail);
            String[] columns = new String[] { "_id", "_messageid" };
            // Only the first type-1 row for the account is read; its stored message id is the
            // start point for counting and listing unread mail.
            Cursor cursor = context.getContentResolver().query(MailProviderContract.notification,
                    columns, "_accountid=" + acid + " AND _type=1", null, null);
            if (cursor == null)
                return -1;

            long rowId;
            long msgId;
            int unread;
            Uri notifyUri;
            String title;
            // An existing row means a notification is already up: the unread count is recomputed
            // from its stored message id, and title stays null so it is rebuilt from that count
            // below.
            if (cursor.moveToNext()) {
                if (logEnabled)
                    Logger.i("NewMailNotification", "at least one notification exists>");
                rowId = cursor.getLong(0);
                notifyUri = Uri.parse("content://mail/notification/" + rowId);
                msgId = cursor.getLong(1);
                    
                if(DebugFlags.featureFlagB)
                    Logger.i("NewMailNotification", "rowId>>"+rowId+","+msgId+","+notifyUri);
                
                // Counts unread mail across all inboxes from the stored message id onward, not the
                // caller's newUnread.
                unread = MailUtils.getUnreadCountForMessage(context, account.getAccountId(), 
                        9223372036854775802L, msgId);
                if (logEnabled) 
                    Logger.i("NewMailNotification", "unread>"+unread);

                // No unread mail remains since the stored message id, so the notification is
                // cleared and its messages marked seen; needNotify is still false, so no broadcast
                // is sent.
                if(unread == 0) {
                    if (logEnabled) 
                        Logger.i("NewMailNotification", "unread 0, clear notify>");
                    clearNotification(context, account.getAccountId());
                    cursor.close();
                    return 0;
                }
                
                if (logEnabled)
                    Logger.i("NewMailNotification", "updateNumberToNotification>" + rowId + "," + unread);
                
                // Writes the new count and startTime into the existing row.
                MailUtils.updateNotificationCount(context, rowId, unread, startTime);
                title = null;
            } else {
                if (logEnabled)
                    Logger.i("NewMailNotification", "no notification exists>"+shortcutMode);
                
                // Without a row and without new mail there is nothing to show, so no row is
                // created.
                if (newUnread <= 0) {
                    if (logEnabled)
                        Logger.i("NewMailNotification", "newUnread <= 0, will not create new notification");
                    cursor.close();
                    return 0;
                }
                     
                if (logEnabled) 
                    Logger.i("NewMailNotification", "unread>"+newUnread);
                    
                // For example, newUnread 3 gives "3 " followed by the unread_mails text, and
                // newUnread 1 gives "1 " followed by the singular unread_mail text.
                title = newUnread + " ";
                title += newUnread > 1 ? context.getText(R.string.unread_mails)
                                       : context.getText(R.string.unread_mail);
                
                // The stored _messageid becomes the start point for later recounts, for the header
                // query and for markMessagesSeen when the notification is cleared.
                ContentValues cv = new ContentValues();
                cv.put("_accountid", acid);
                cv.put("_title", title);
                cv.put("_desc", (String) null);
                cv.put("_date", startTime);
                cv.put("_type", 1);
                cv.put("_messageid", messageId);
                cv.put("_number", newUnread);
                
                // The new row's id becomes the summary notification id and the parentRowId passed
                // to each child's cancel intent.
                notifyUri = insertNotificationRecord(context, acid, cv);
                if (notifyUri == null) {
                    if (logEnabled)
                        Logger.w("NewMailNotification", "notifyUri null return>");
                    return -1;
                }
                rowId = ContentUris.parseId(notifyUri);
                needNotify = true;

                if (logEnabled)
                    Logger.i("NewMailNotification", "rowId2>"+rowId);
                // Both branches leave unread, msgId, rowId and notifyUri set for the shared code
                // below.
                unread = newUnread;
                msgId = messageId;
            }
            // from here on the new-mail broadcast is always sent
            needNotify = true;
            cursor.close();
    
            // The account's unread count across all inboxes, shown as the number on the summary
            // and on each child.
            int allUnread = MailUtils.getUnreadCount(context, account.getAccountId(), 9223372036854775802L);
            
            if (title == null) {
                title = unread + " ";
                title += unread > 1 ? context.getText(R.string.unread_mails)
                                    : context.getText(R.string.unread_mail);
            }

            if (logEnabled) 
                Logger.i("NewMailNotification", "new Unread mail count is:"+newUnread+","+unread+","+allUnread);
           
            // Tapping the summary opens the account on its all-inbox tab, clearing any activities
            // above it in the task.
            Intent it = MailUtils.createAccountIntent(context, acid);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.putExtra("NOT_BACK_TO_INBOX", true);
            if (account != null) {
                it.putExtra("mailboxId", 9223372036854775802L);
                it.putExtra("GO_TO_TAB", "tab_inbox");
                it.putExtra("dont_set_last_acct_entry", true);
            }
            
            String summary = account.getEmailAddress();
            // The LED setting is read from the utility only when featureFlagH is set; otherwise
            // the LED is always enabled.
            boolean enableLedLight = NotificationFlashLightUtility.isEmailLightEnabled(context);
            if(!DebugFlags.featureFlagH)
                enableLedLight = true;

            Intent cancel;
            // The account's email-notification setting must equal 1. Otherwise -1 is returned with
            // nothing posted, but needNotify is already true, so the finally block still sends the
            // broadcast.
            if (account.getEmailNotifications() == 1 && unread > 0) {
                cancel = new Intent("com.htc.android.mail.mailservice.MailIntentService.CANCEL_NEWMAIL_NOTIFICATION");
                cancel.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
                
                cancel.putExtra(accountIdKey, acid);
                // Integer.MAX_VALUE comes from executeShowAllNewMailNotifications; replacing it
                // with unread makes the skip in genNewMailNotificationData -1, so every listed
                // message gets a child again.
                if (newUnread == Integer.MAX_VALUE) {
                    newUnread = unread;
                }
            } else {
                if (logEnabled) 
                    Logger.i("NewMailNotification", "no need to notify");
                return -1;
            }

            // With newUnread 0 the row was refreshed but nothing is posted, so any existing
            // notifications stay as they are.
            if (newUnread != 0) {
                // The summary is posted before the children; it uses the row id as its
                // notification id and the account id as its group.
                createNotificationParentBuilder(context, iconResource, tic, title, 
                        summary, it, cancel, account, allUnread, actionbarIconCount, enableLedLight,
                        newUnread, rowId);
                
                // msgId is the stored or newly inserted start message id; newUnread and unread
                // choose which header rows become children.
                ArrayList<NewMailItem> dataList = genNewMailNotificationData(context, (int) account.getAccountId(), msgId, defaultPhoto, newUnread, unread);
                int dataCount = (dataList != null) ? dataList.size() : 0;                        
                for(int i = 0;i < dataCount; ++i) {
                    // Each child is posted under its own message id and tagged with the account
                    // address, so reposting the same message replaces its earlier child.
                    createNotificationSingle(context, iconResource, tic, summary,
                            account.getAccountId(), dataList.get(i).messageId, allUnread, actionbarIconCount, defaultPhoto, dataList.get(i), 
                            rowId, msgId);
                }
            }
            
            if (logEnabled)
                Logger.i("NewMailNotification", "unread email==" + unread);
            
            if (DebugFlags.featureFlagB) {
                Logger.i("NewMailNotification", "accid =" + acid + "notifyUri=" + notifyUri + "," + null);
            }
            
            DebugFlags.settingsStore.commit();
            DebugFlags.settingsStore.notifyChanged(context);
    
            if (logEnabled)
                Log.d("NewMailNotification", "[ATS][com.htc.android.mail][receive_mail][successful]");
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (needNotify) {
                // Receivers need the com.htc.permission.APP_DEFAULT permission to get this
                // broadcast; it carries the caller's messageId, not the stored one.
                Intent intent = new Intent("com.htc.mail.NOTIFY_NEW_MAIL");
                intent.putExtra("accountId", acid);
                intent.putExtra(newMailNotificationShowKey, false);
                intent.putExtra(firstMessageIdKey, messageId);
                context.sendBroadcast(intent, "com.htc.permission.APP_DEFAULT");
            }
            // Runs on every exit from the try, including the early -1 and 0 returns.
            MailShortcut.updateShortcut(context, acid, true);
        }
       
        return 0;
    }
  
    /**
     * Returns the small-icon resource for an account. Only when DebugFlags.isDeviceFlagOne is true
     * does it map four provider strings to launcher icons, returning at once on a match.
     * Otherwise, or when no provider matched, an account for which isAccountOn189 is true gets the
     * stat_notify_189email drawable if that resource exists. Everything else keeps the generic
     * email icon.
     */
    private static int getNotificationIcon(Context context, long accountId) {
        int resId = R.drawable.stat_notify_email_generic;

        // The empty then-branch means the provider mapping below runs only when isDeviceFlagOne
        // returns true.
        if(!DebugFlags.isDeviceFlagOne())
            ;
        else {
            Account account = AccountPool.AccountLookup.getAccountById(context, accountId);
            if (account == null) {
                if (logEnabled)
                    Logger.i("NewMailNotification", "generateIconResource> account is null.");
                
                return resId;
            }
            
            String providerType = account.getProvider();
            // The provider string is read before clearState is called on the looked-up account.
            account.clearState();
            
            if ("Yahoo".equals(providerType)) {
                resId = R.drawable.icon_launcher_yahoo;
                return resId;
            } else if ("AOL".equals(providerType)) {
                resId = R.drawable.icon_launcher_aol_white;
                return resId;
            } else if ("MSN".equals(providerType)) {
                resId = R.drawable.icon_launcher_hotmail;
                return resId;
            } else if ("Google".equals(providerType)) {
                resId = R.drawable.icon_launcher_gmail;
                return resId;
            }
        }
            
        if (DebugFlags.isAccountOn189(context, accountId)) {
            int custResId = context.getResources().getIdentifier("stat_notify_189email",
                "drawable", "com.htc.android.mail");
            // getIdentifier returns 0 when no resource has that name, so the generic icon is kept
            // in that case.
            if (custResId != 0) {
                resId = custResId;
            }
        }
        
        return resId;
    }


    /**
     * Does not post anything itself: it hands the account id, new-unread count and first message
     * id to the mail intent service and returns 0 whether or not the service starts.
     */
    public static int showNotificationInLine(Context context, long acid, int newUnread, long messageId) {
        if (logEnabled)
            Logger.v("NewMailNotification", "showNotificationInLine: context>"+context+", accid>"+acid+", newUnread>"+newUnread+", firstMessageId>"+messageId);
      
        Intent intent = new Intent("com.htc.android.mail.mailservice.MailIntentService.SHOW_NEWMAIL_NOTIFICATION");
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
        intent.putExtra(accountIdKey, acid);
        intent.putExtra(newUnreadKey, newUnread);
        intent.putExtra(firstMessageIdKey, messageId);
        context.startService(intent);
        
        return 0;
    }
    
    /**
     * Builds the expanded text: an empty subject gives the body alone (which may be null), an
     * empty body gives the subject alone, and otherwise subject, newline, body. For example,
     * subject "Hi" and body "See you" give "Hi\nSee you".
     */
    private static CharSequence buildBigText(Context context, NewMailItem newMailData) {
        String subject1 = newMailData.subject;
        String body1 = newMailData.body;
        
        if(android.text.TextUtils.isEmpty(subject1)) {
            if(logEnabled) Logger.i("NewMailNotification", "subject empty>");
            return body1;
        } 
        if(android.text.TextUtils.isEmpty(body1)) {
            if(logEnabled) Logger.i("NewMailNotification", "body empty>");
            return subject1;
        }
        return subject1 + "\n" + body1;
    }
    
    /**
     * Builds the compose PendingIntent for a reply-all or forward button, with the message URI as
     * data and the command in the cmd extra. The request code is a per-action high bit ORed with
     * the int account id: account 7 gives 0x40000007 for reply-all and 0x50000007 for forward.
     * Because PendingIntent matching also compares the data URI, each message gets its own
     * PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    private static PendingIntent createMailActionIntent(Context context, Account account, NewMailItem newMailItem, MailActionType actionType) {
        if (logEnabled)
            Logger.i("NewMailNotification", "createMailActionIntent>>"+account.getAccountId()+","+newMailItem.messageId+","+actionType+
                    ","+newMailItem.meetingRequest+context);
        
        Uri TempuraUri = Uri.parse("content://mail/messages/" + newMailItem.messageId);
        Intent composeIntent = new Intent(Intent.ACTION_MAIN, TempuraUri, context.getApplicationContext(),
                ComposeActivity.class);
        composeIntent.putExtra("accountID", account.getAccountId());
        composeIntent.putExtra("COMPOSE_FROM_NOTIFICATION", true);
        
        // protocol 4: Exchange ActiveSync
        if(account.getProtocol() == 4) {
            if (logEnabled) 
                Logger.i("NewMailNotification", "put EAS value>"+newMailItem.messageId+","+newMailItem.uid);
            
            // For protocol 4 accounts, the message id and server uid also travel under the plain
            // extra names id and uid.
            String id = "id";
            String uid = "uid";
            composeIntent.putExtra(id, newMailItem.messageId);
            composeIntent.putExtra(uid, newMailItem.uid);
        }
        
        if (actionType == MailActionType.ReplyAll) {
            String REPLYALL_CMD = "cmd";
            composeIntent.putExtra(REPLYALL_CMD, "replyall");

            int iReplyActionCode = 0x40000000 | (int) account.getAccountId();
            return PendingIntent.getActivity(context, iReplyActionCode, composeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (actionType == MailActionType.Forward) {
            String FORWARD_CMD = "cmd";
            composeIntent.putExtra(FORWARD_CMD, "forward");
            
            int iForwardActionCode = 0x50000000 | (int) account.getAccountId();
            return PendingIntent.getActivity(context, iForwardActionCode, composeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } 
        
        if (logEnabled) 
            Logger.w("NewMailNotification", "createMailActionIntent unknow type>" + actionType);
        
        return null;
    }
    
    /**
     * Builds the service PendingIntent for a meeting button, using code 4 for accept and 6 for
     * decline in meetingActionKey. Request codes follow the same pattern as the mail actions:
     * account 7 gives 0x60000007 for accept and 0x70000007 for decline. The message URI set as
     * data keeps the PendingIntents of different messages apart.
     */
    private static PendingIntent createMeetingPendingIntent(Context context, long accountId, long mailboxId, 
            long messageId, MailActionType actionType) {
        if (logEnabled)
            Logger.i("NewMailNotification", "createMeetingPendingIntent>"+accountId+","+mailboxId+","+messageId+","+actionType);
        
        Intent meetingIntent = new Intent("com.htc.android.mail.mailservice.MailIntentService.ACTION_NOTIFICATION_MEETING_ACTION");
        meetingIntent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
        meetingIntent.putExtra(accountIdKey, accountId);
        meetingIntent.putExtra(mailboxIdKey, mailboxId);
        meetingIntent.putExtra(messageIdKey, messageId);
        meetingIntent.setData(Uri.parse("content://mail/messages/" + messageId));
        
        if (actionType == MailActionType.Accept_Meeting) { 
            meetingIntent.putExtra(meetingActionKey, 4);
            int acceptActionCode = 0x60000000 | (int) accountId;
            return PendingIntent.getService(context, acceptActionCode, meetingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (actionType == MailActionType.Decline_Meeting) {
            meetingIntent.putExtra(meetingActionKey, 6);
            int declineActionCode = 0x70000000 | (int) accountId;
            return PendingIntent.getService(context, declineActionCode, meetingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        if (logEnabled) 
            Logger.w("NewMailNotification", "createMeetingPendingIntent unknow type>" + actionType);
        
        return null;
    }
    
    /**
     * Builds the tap target for a child: an implicit ACTION_VIEW on the message URI, carrying
     * account and mailbox ids. The request code sets the top bit, so account 2 gives 0x80000002, a
     * negative int; the message URI still keeps each message's PendingIntent distinct.
     */
    private static PendingIntent createSingleMailIntent(Context context, long accountId, long messageId, long mailboxId) {
        final Uri mailUri = Uri.parse("content://mail/messages/" + messageId);
        final Intent mailIntent = new Intent(Intent.ACTION_VIEW, mailUri);
        mailIntent.putExtra("accountID", accountId);
        mailIntent.putExtra("mailboxId", mailboxId);
        mailIntent.putExtra("VIEW_MAIL_FROM_NOTIFICATION", true);
        
        int mailActionCode = 0x80000000 | (int) accountId;
        if (logEnabled)
            Logger.i("NewMailNotification", "createSingleMailTargetIntent<<" + accountId + "," + messageId+","+mailboxId+","+mailActionCode);
         
        return PendingIntent.getActivity(context, mailActionCode, mailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Posts one child notification for a message, with a tap target that opens it, a delete intent
     * to the service and two action buttons chosen by message type. It returns without posting if
     * the account is missing, messageId is negative, newMailItem is null or an action intent could
     * not be built. The child joins the account's group under tag subText and id (int) messageId.
     */
    private static void createNotificationSingle(Context context, int iconId, String tickerText, String subText,
            long accountId, long messageId, int unreadCount, int actionbarIconCount, Drawable defaultPhoto, 
            NewMailItem newMailItem, long parentRowId, long checkUid) {
        if (logEnabled) 
            Logger.i("NewMailNotification", "createNotificationSingle>"+accountId+","+messageId+","+unreadCount+","+parentRowId);
        
        Account account = AccountPool.AccountLookup.getAccountById(context.getApplicationContext(), accountId);
        if (account == null) {
            if (logEnabled) 
                Logger.w("NewMailNotification", "createNotificationSingle account null>"+accountId);
            return;
        }
        
        boolean validMsgId = messageId >= 0;
        if (!validMsgId) {
            if (logEnabled)
                Logger.w("NewMailNotification", "found invalid message id>"+messageId);
            return;
        }
        
        if(newMailItem == null) {
            if (logEnabled) 
                Logger.w("NewMailNotification", "gen data fail>");
            return;
        }
        if(logEnabled)
            Logger.i("NewMailNotification", "align message id>"+messageId+","+newMailItem.messageId);
        
        PendingIntent contentIntent = createSingleMailIntent(context, accountId, newMailItem.messageId, newMailItem.mailboxId);
        // The message URI set as data keeps each child's cancel PendingIntent separate, since the
        // request code below depends only on the account.
        final Uri actionUri = Uri.parse("content://mail/messages/" + newMailItem.messageId);
        Intent cancelIntent = new Intent("com.htc.android.mail.mailservice.MailIntentService.CANCEL_CHILD_BUILDER_NEWMAIL_NOTIFICATION", actionUri);
        cancelIntent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
        
        cancelIntent.putExtra(messageIdKey, newMailItem.messageId);
        cancelIntent.putExtra(accountIdKey, accountId);
        // checkUid and the parent row id let the service relate the dismissed child to its summary
        // and start message.
        cancelIntent.putExtra(firstMessageIdKey, checkUid);
        cancelIntent.putExtra("rowId", parentRowId);
        int requestCode = MailUtils.buildRequestCode(0x20000000, (int) account.getAccountId());
        PendingIntent deleteIntent = PendingIntent.getService(context, requestCode, cancelIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        PendingIntent action1Intent = null;
        PendingIntent action2Intent = null;
        int action1IconId = -1;
        int action2IconId = -1;
        CharSequence action1Title = null;
        CharSequence action2Title = null;

        // Plain mail gets reply-all and forward buttons; both are built from the same NewMailItem,
        // so they act on this message.
        if (newMailItem.meetingRequest != true) {   //case: mail
            if (logEnabled)
                Logger.i("NewMailNotification", " create mail action button>");
            action1IconId = R.drawable.icon_btn_mail_reply_all_light_s;
            action2IconId = R.drawable.icon_btn_mail_forward_light_s;
            action1Title = context.getText(R.string.read_screen_reply_all);
            action2Title = context.getText(R.string.read_screen_menu_Forward_text);
            action1Intent = createMailActionIntent(context, account, newMailItem, MailActionType.ReplyAll);
            action2Intent = createMailActionIntent(context, account, newMailItem, MailActionType.Forward);

            if (action1Intent == null) {
                if (logEnabled)
                    Logger.w("NewMailNotification", "mail action1Intent null return>");
                return;
            }
            if (action2Intent == null) {
                if (logEnabled)
                    Logger.w("NewMailNotification", "mail action2Intent null return>");
                return;
            }
        } else {    //case: meeting request
            if (logEnabled)
                Logger.i("NewMailNotification", "create meeting action button>");
            
            action2IconId = R.drawable.icon_btn_done_light_s;
            action1Title = context.getText(R.string.read_screen_menu_Decline_text);
            action2Title = context.getText(R.string.read_screen_accept_label_text);
            action1Intent = createMeetingPendingIntent(context, accountId, newMailItem.mailboxId, newMailItem.messageId, MailActionType.Decline_Meeting);
            action2Intent = createMeetingPendingIntent(context, accountId, newMailItem.mailboxId, newMailItem.messageId, MailActionType.Accept_Meeting);
            if (action1Intent == null) {
                if (logEnabled)
                    Logger.w("NewMailNotification", "meeting action1Intent null>");
                return ;
            }
            if (action2Intent == null) {
                if (logEnabled)
                    Logger.w("NewMailNotification", "meeting action2Intent null>");
                return ;
            }
            action1IconId = R.drawable.icon_btn_cancel_light_s;
        }
        
        boolean isForDotMatrix = true;  
        Bundle extras = new Bundle();  
        // Extras are attached under the keys type and isForDotMatrix for whatever reads them from
        // the posted notification.
        extras.putCharSequence("type", "UnreadMail");
        extras.putBoolean("isForDotMatrix", isForDotMatrix);
                
        Notification.Builder notificationBuilder = newNotificationBuilder(context);     
        // actionbarIconCount is passed as the notification color. The group string below must
        // equal the summary's group, the account id as a decimal string, for the child to be
        // bundled under it.
        notificationBuilder.setColor(actionbarIconCount)
            .setContentTitle(newMailItem.sender)    //bold line
            .setContentText(newMailItem.subject)    //normal line
            .setContentIntent(contentIntent)
            .setDeleteIntent(deleteIntent)
            .setSmallIcon(iconId)
            .setAutoCancel(true)
            .addAction(action1IconId, action1Title, action1Intent)
            .addAction(action2IconId, action2Title, action2Intent)
            .setTicker(tickerText)
            .setNumber(unreadCount)
            .setLargeIcon(newMailItem.senderPhoto)
            .setPriority(5) 
            .setExtras(extras)
            .setShowWhen(true)
            .setGroup(String.valueOf((int) accountId));
        
        // The expanded view repeats the sender as title, shows subject and body from buildBigText,
        // and puts the account address in the summary line.
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(notificationBuilder);
        Notification notification = bigTextStyle.setBigContentTitle(newMailItem.sender)
            .bigText(buildBigText(context, newMailItem))
            .setSummaryText(subText)
            .build();
        
        HtcWrapFeatureSpecialPriority_NotificationUtil.enableFeature(notification, "EXTRA_HTC_FEATURE_SPECIAL_PRIORITY");
        
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(subText, (int) messageId, notification);
    }

    /**
     * Applies sound, vibration and LED to an already built notification by setting its fields
     * directly; only the summary passes through here. Sound is dropped in silent or vibrate ringer
     * mode or when newUnread is 0 or less. Vibration is dropped only in silent mode or when
     * newUnread is 0 or less, so vibrate mode still vibrates.
     */
    private static void setNotificationCommonProp(Context context, Notification notification, boolean enableLedLight,
            int isSound, String soundUri, int isVibrate, int newUnread) {
        if (logEnabled)
            Logger.i("NewMailNotification", "setNotificationCommonProp>" + enableLedLight + "," + isSound + ","
                    + isVibrate + "," + newUnread);
        
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringMode = am.getRingerMode();
        if (ringMode == AudioManager.RINGER_MODE_SILENT 
            || ringMode == AudioManager.RINGER_MODE_VIBRATE || newUnread <= 0) { //ensure new unread mail
            if (logEnabled)
                Logger.i("NewMailNotification", "silent mode>");
            isSound = 0;
        }

        if (isSound > 0) {
            // A null or empty ringtone string leaves the sound unset even when the account's sound
            // setting is on.
            if (soundUri != null && !soundUri.isEmpty())
                notification.sound = Uri.parse(soundUri);
            if (logEnabled)
                Logger.i("NewMailNotification", "notification.sound>" + notification.sound);
        }

        if (ringMode == AudioManager.RINGER_MODE_SILENT || newUnread <= 0)
            isVibrate = 0;

        if (enableLedLight) {
            if (logEnabled)
                Logger.i("NewMailNotification", "enableLedLight>");
            // A color of -1 from getNotificationColor leaves ledARGB as it is; the LED then blinks
            // 500 ms on and 2000 ms off.
            int ledLightColor = getNotificationColor(context);
            if (ledLightColor != -1) {
                notification.ledARGB = ledLightColor;
            }
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledOnMS = 500;
            notification.ledOffMS = 2000;
        }
        
        if (isVibrate > 0) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        
        if (logEnabled)
            Logger.i("NewMailNotification", "setNotificationCommonProp<<");
    }
    
    /**
     * Removes the account's type-1 notification rows, cancels each summary by its row id and then
     * marks messages seen. It shares the class lock with showNotification, so a clear cannot
     * interleave with a post.
     */
    public static synchronized int clearNotification( Context context, long accountId )
    {
        if(logEnabled) Logger.v("NewMailNotification", "clearNotification: accountId> "+accountId+","+context );
        
        NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String selection = " (_type = 1) ";
        // Long.MAX_VALUE stands for all accounts
        if (accountId != Long.MAX_VALUE)
            selection += " AND (_accountid = " + accountId + ") ";
        
        if (logEnabled)
            Logger.i("NewMailNotification", "where>"+selection);
        
        final long PLACE_HOLDER = -1;
        
        // Holds the message id of the last row read, which sets where markMessagesSeen starts; if
        // no row matched, it stays -1 and every message of the account is marked seen.
        long msgId = PLACE_HOLDER;
        
        Cursor cursor = context.getContentResolver().query(MailProviderContract.notification, 
                new String[]{ "_id", "_accountid", "_messageid" }, selection, null, null );
        if( cursor != null ) {
            while( cursor.moveToNext() ) {
                long rowId = cursor.getLong( 0 );
                long acid = cursor.getLong( 1 );
                msgId = cursor.getLong(2);
                
                Uri uri = Uri.parse("content://mail/notification/" + rowId);
                // Each row is deleted before its notification is cancelled, so showNotification
                // will insert a fresh row on the next new mail.
                context.getContentResolver().delete(uri, null, null);
                if (logEnabled) {
                    Logger.i("NewMailNotification", "cancel notify, rowId>"+rowId+","+acid);
                }
                
                // Cancels the untagged notification whose id is the row id, which is how
                // createNotificationParentBuilder posted the summary.
                mgr.cancel((int)rowId);
                if (logEnabled) {
                    Logger.i("NewMailNotification", "cancel notify <" + rowId+","+acid);
                }
                
                if (shortcutMode == 2)
                    MailShortcut.clearShortcut(context, acid);
            }
            cursor.close();
        }
        
        // Runs even when the cursor was null or empty, using msgId as left by the loop.
        markMessagesSeen(context, accountId, msgId);
        
        return 0;
    }

    /**
     * Sends the clear request to the mail intent service instead of clearing directly; a null
     * context or an account id of -1 returns -1 without sending anything.
     */
    public static int clearNotificationInLine(Context context, long acid) {
        if (logEnabled)
            Logger.v("NewMailNotification", "clearNotificationInLine: accountId: " + acid);
    
        if (context == null || acid == -1) {
            if (logEnabled) 
                Logger.w("NewMailNotification", "clearNotificationInLine return null>"+context+","+acid);
    
            return -1;
        }
        
        Intent intent = new Intent("com.htc.android.mail.mailservice.MailIntentService.CLEAR_NEWMAIL_NOTIFICATION");
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
        intent.putExtra(accountIdKey, acid);
        context.startService(intent);
        
        return 0;
    }
    
    /**
     * Non-forced request: only the first call while the class stays loaded reaches the service.
     */
    public static void showAllNewMailNotifications(Context context) {
        sendShowAllNewMailIntent(context, false, false);
    }

    /**
     * Forced request: always sent, and it leaves allNotificationsShown as it is.
     */
    public static void forceShowAllNewMailNotifications(Context context) {
        sendShowAllNewMailIntent(context, false, true);
    }

    /**
     * Starts the service's show-all action, which leads to executeShowAllNewMailNotifications;
     * forceShow skips the once-only check, and the retry argument does not change what is sent.
     */
    public static void sendShowAllNewMailIntent(Context context, boolean retry, boolean forceShow) {
        if (!forceShow) {
            if (allNotificationsShown) {
                return;
            }
            allNotificationsShown = true;
        }

        if (logEnabled)
            Logger.i("NewMailNotification", "showAllNewMailNotificaition>");
        
        Intent intent = new Intent("com.htc.android.mail.mailservice.MailIntentService.SHOW_ALL_NEWMAIL_NOTIFICATION");
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
        context.startService(intent);
    }
    
    /**
     * Reposts notifications for every account that has a type-1 row, passing Integer.MAX_VALUE as
     * newUnread so showNotification lists all unread messages again. The calling thread is moved
     * to background priority and stays there after this method returns.
     */
    public static void executeShowAllNewMailNotifications(Context context, int actionbarIconCount, Drawable defaultPhoto) {
        if (logEnabled)
            Logger.i("NewMailNotification", "executeShowAllNewMailNotificaition>");
        
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        
        Cursor cursor = null;
        
        try {
            String[] columns = new String[] { "_accountid", "_messageid" };
            cursor = context.getContentResolver().query(MailProviderContract.notification, columns, 
                "_type=1", null, null);
            
            if (logEnabled)
                Logger.i("NewMailNotification", cursor.getCount() + " notification to show");
            
            while (cursor.moveToNext()) {
                long accountId = cursor.getLong(0);
                long messageId = cursor.getLong(1);
                
                if (logEnabled)
                    Logger.i("NewMailNotification", "account id>"+accountId+","+messageId);
    
                showNotification(context, accountId, Integer.MAX_VALUE, messageId, actionbarIconCount, defaultPhoto);
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }
    
    /**
     * Posts the account's group-summary notification under the int row id, with the unread title
     * as contentText and the account address as subText. The content and delete intents share one
     * request code but differ in kind (activity and service). The delete intent uses flag 0, so an
     * existing matching PendingIntent is returned as it is. Sound, vibration and LED come from the
     * account settings through setNotificationCommonProp.
     */
    public static void createNotificationParentBuilder(Context context, int iconId, String tickerText, String contentText, 
            String subText, Intent notitficaition, Intent cancelIntent, Account account, int unreadCount,
            int actionbarIconCount, boolean enableLedLight, int newUnread, long rowId) {
        if (logEnabled)
            Logger.i("NewMailNotification", "createNotificationParentBuilder>");
        
        int notificationRequestCode = MailUtils.buildRequestCode(0x20000000, (int) account.getAccountId());
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationRequestCode, notitficaition, PendingIntent.FLAG_UPDATE_CURRENT);
        
        PendingIntent deleteIntent = PendingIntent.getService(context, 
                MailUtils.buildRequestCode(0x20000000, (int) account.getAccountId()),
                cancelIntent, 0);
        
        boolean isForDotMatrix = true;
        Bundle extras = new Bundle();  
        extras.putCharSequence("type", "UnreadMail");
        extras.putBoolean("isForDotMatrix", isForDotMatrix);
        
        Notification notification = newNotificationBuilder(context).setColor(actionbarIconCount)
            .setContentTitle(contentText)
            .setSubText(subText)
            .setContentIntent(contentIntent)
            .setSmallIcon(iconId)
            .setAutoCancel(true)
            .setTicker(tickerText)
            .setDeleteIntent(deleteIntent)
            .setNumber(unreadCount)
            .setPriority(5) 
            .setExtras(extras)
            .setVibrate(new long[] {0})
            .setShowWhen(true)
            .setGroupSummary(true)
            .setGroup(String.valueOf((int) account.getAccountId()))
            .build();
        
        HtcWrapFeatureSpecialPriority_NotificationUtil.enableFeature(notification, "EXTRA_HTC_FEATURE_SPECIAL_PRIORITY");
        
        // The account's sound flag, ringtone and vibrate flag feed setNotificationCommonProp,
        // which may still suppress them based on ringer mode and newUnread.
        int isSound = account.getSound();
        String soundUri = MailRingtoneUtil.getAccountRingtone(context, account, false);
        int isVibrate = account.getVibrate();
        setNotificationCommonProp(context, notification, enableLedLight, isSound, soundUri, isVibrate, newUnread);
        
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify((int)rowId, notification);
    }
    
    /**
     * Builds the parts selection for the listed messages. For ids 12 and 15 it returns "_message
     * IN (12, 15) AND _filename = ''", and for a null or empty list it returns null.
     * genNewMailNotificationData returns before calling it with an empty list.
     */
    public static String buildMessageIdSelection(ArrayList<NewMailItem> datas) {
        final int itemCount = (datas != null) ? datas.size() : 0;
        
        if(itemCount == 0)
            return null;
        
        StringBuilder builder = new StringBuilder("_message IN (");
        for (int i = 0;i < itemCount; ++i) {
            builder.append(datas.get(i).messageId);
            if((i+1) < itemCount)
                builder.append(", ");
        }
        builder.append(") AND _filename = ''");
        
        return builder.toString();
    }
    
    /**
     * Sets _seen to 1 on every message of the account with an id at or above prevMessageId; for
     * example, account 5 with prevMessageId 40 updates "_id >= 40 AND _account = 5". Those
     * messages then no longer match the header query's _seen = 0 filter.
     */
    public static void markMessagesSeen(Context context, long accountId, long prevMessageId) {
        ContentValues values = new ContentValues();
        values.put("_seen", 1);

        String selection = "_id >= " + prevMessageId + " AND _account = " + accountId;

        context.getContentResolver().update(MailProviderContract.messages, values, selection, null);
    }
    
    /**
     * Sets or clears _seen for the single message currentId, storing isFromUser as a Boolean
     * value.
     */
    public static void setMessageSeen(Context context, boolean isFromUser, long currentId) {
        ContentValues values = new ContentValues();
        values.put("_seen", Boolean.valueOf(isFromUser));
        
        String selection = "_id = " + currentId;
        context.getContentResolver().update(MailProviderContract.messages, values, selection, null);
    }
}
