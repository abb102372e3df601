/*
 * Static helpers that act on a single mail: they build ComposeActivity intents for reply,
 * reply-all and forward, queue move, read-state and delete batches through BatchMoveTask and
 * RequestController, send or queue body-fetch requests, and hand a mail to an external task app.
 * Each helper first resolves the Account from AccountPool and quietly does nothing when it is
 * missing. The compose helpers may also start a background check thread that posts a toast to the
 * caller's weakly held Handler while the compose screen opens. Forwarding can first go through a
 * storage-permission request that can later replay the same call via ForwardMailTask.
 */
package com.htc.android.mail.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.ComposeActivity;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.MailboxListAdapter;
import com.htc.android.mail.R;
import com.htc.android.mail.Request;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.activity.MailSlidingActivity;
import com.htc.android.mail.meeting.MeetingUtil;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MailOperation 
{
	/**
	 * Builds a reply intent keyed to the message Uri and starts it for a result; nothing happens
	 * if the account id is unknown. Special-type accounts pass the uid and may turn into a meeting
	 * reply, while other accounts with reply-with-text set to 1 get a remaining-mail check thread.
	 * Request code 2003 marks a plain reply and 2004 a meeting reply.
	 */
	public static void replyMail(Activity activity, long acoId, long id, String uid, int type, 
			boolean fromViewer, boolean fromSearchSvrMailView, boolean meetingViewIn, boolean newTask, WeakReference<Handler> hanlder)
	{
		Account acc = AccountPool.AccountPoolInstance.getAccountById(activity.getApplicationContext(), acoId);
		if (acc != null) 
		{
			Uri msgUri = Uri.parse("content://mail/messages/" + id); 
			Intent sendIntent = new Intent(Intent.ACTION_MAIN ,msgUri ,activity, ComposeActivity.class);
			sendIntent.putExtra("cmd", "reply");
			sendIntent.putExtra("accountID", acc.getAccountId());
			sendIntent.putExtra("SetOrient", "InMail");
			sendIntent.putExtra("id", id);
			sendIntent.putExtra("fromViewer", fromViewer);
			sendIntent.putExtra("FromSearchSvrMailView", fromSearchSvrMailView);
			
			// meetingView is kept only for message types MeetingUtil treats as responses, so any
			// other type takes the plain-reply path and request code 2003.
			boolean meetingView = meetingViewIn;
			if (!MeetingUtil.isResponseMessage(type)) {
				meetingView = false;
			}
			sendIntent.putExtra("meetingView", meetingView);
			
			if (acc.isSpecialType() == true) 
			{
				sendIntent.putExtra("uid", uid);
				
				if(meetingView && MeetingUtil.isResponseMessage(type))
				{
					// Each listed type replaces cmd, meetingResp and messageClass; for example
					// type 5 gives cmd replyMeeting with meetingResp 2. A response type not listed
					// here keeps cmd reply but still launches with code 2004.
					switch (type) 
		            {
		                case 8:
		                	sendIntent.putExtra("cmd", "forwardMeeting");
		                	sendIntent.putExtra("meetingResp", "4");
		                	sendIntent.putExtra("messageClass", "IPM.Schedule.Meeting.MeetingRespForward");
		                	break;
		                case 4:
		                	sendIntent.putExtra("cmd", "replyMeeting");
		                	sendIntent.putExtra("meetingResp", "1");
		                	sendIntent.putExtra("messageClass", "IPM.Schedule.Meeting.Resp.Pos");
		                	break;
		                case 5:
		                	sendIntent.putExtra("cmd", "replyMeeting");
		                	sendIntent.putExtra("meetingResp", "2");
		                	sendIntent.putExtra("messageClass", "IPM.Schedule.Meeting.Resp.Tent");
		                	break;
		                case 6:
		                	sendIntent.putExtra("cmd", "replyMeeting");
		                	sendIntent.putExtra("meetingResp", "3");
		                	sendIntent.putExtra("messageClass", "IPM.Schedule.Meeting.Resp.Neg");
		                	break;
		                case 7:
		                	sendIntent.putExtra("cmd", "proposeNewTime");
		                	sendIntent.putExtra("meetingResp", "5");
		                	sendIntent.putExtra("messageClass", "IPM.Schedule.Meeting.proposeNewTime");
		                	break;
		                default:
		                	break;
		            }
					sendIntent.putExtra("meetingView", true);
				}
			}
			else
			{
				// The check runs on its own thread, so it does not delay the compose launch below.
				int replyText = acc.getReplyWithText();
				if( replyText == 1){
					startRemainMailCheck(activity.getApplicationContext(), hanlder, id);
				}
			}
			
			// newTask only adds FLAG_ACTIVITY_NO_HISTORY, so the compose screen is not kept in the
			// back stack once the user leaves it.
			if(newTask)
			{
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			
			if(!meetingView)
			{
				if (DebugFlags.debugLog) Logger.debug("MailOperation", "replyMail");
				activity.startActivityForResult(sendIntent, 2003);
			}
			else 
			{
				if (DebugFlags.debugLog) Logger.debug("MailOperation", "replyMeetingMail");
				activity.startActivityForResult(sendIntent, 2004);
			}
		}
	}
	
	/**
	 * Same launch as replyMail with cmd replyall and always request code 2003, but here protocol 4
	 * rather than isSpecialType decides whether id and uid are added. For other protocols the
	 * message id travels only in the data Uri, and reply-with-text 1 starts the remaining-mail
	 * check.
	 */
	public static void replyAllMail(Activity activity, long acoId, long id, String uid, 
			boolean fromViewer, boolean fromSearchSvrMailView, boolean newTask, WeakReference<Handler> hanlder)
	{
		Account acc = AccountPool.AccountPoolInstance.getAccountById(activity.getApplicationContext(), acoId);
		if (acc != null) 
		{
			Uri msgUri = Uri.parse("content://mail/messages/" + id);
			Intent sendIntent = new Intent(Intent.ACTION_MAIN ,msgUri ,activity.getApplicationContext(), ComposeActivity.class); 
			sendIntent.putExtra("accountID", acc.getAccountId());
			sendIntent.putExtra("SetOrient", "InMail");
			sendIntent.putExtra("cmd", "replyall");
			sendIntent.putExtra("fromViewer", fromViewer);
			sendIntent.putExtra("FromSearchSvrMailView", fromSearchSvrMailView);
			if (acc.getProtocol() == 4) 
			{
				sendIntent.putExtra("id", id);
				sendIntent.putExtra("uid", uid);
			}
			else
			{
				int replyText = acc.getReplyWithText();
				if(replyText == 1){
					startRemainMailCheck(activity.getApplicationContext(), hanlder, id);
				}
			}
			if(newTask)
			{
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			activity.startActivityForResult(sendIntent, 2003);
		}
	}
	
	/**
	 * When accId is positive and the activity is a MailActivity or MailSlidingActivity,
	 * READ_EXTERNAL_STORAGE is requested with code 3 together with a ForwardMailTask that can redo
	 * the forward. If requestPermission returns false the method returns without forwarding; if it
	 * returns true, or accId is zero or negative, the forward starts at once. acoId, not accId,
	 * picks the account.
	 */
	public static void forwardMail(Activity activity, long acoId, long id, String uid, 
			boolean fromViewer, boolean fromSearchSvrMailView, boolean newTask, boolean isMeetingView, WeakReference<Handler> hanlder, long accId)
	{
		if (accId > 0) {
			ForwardMailTask task = new ForwardMailTask(new WeakReference<Activity>(activity), acoId, id, uid, fromViewer, fromSearchSvrMailView, newTask, isMeetingView, hanlder);
			boolean denied;
			// only these activities can request the permission; others go on without the check
			if (activity instanceof MailActivity) {
				denied = !((MailActivity) activity).requestPermission(new WeakReference<Activity>(activity), 
						Manifest.permission.READ_EXTERNAL_STORAGE, 3, task);
			} else if (activity instanceof MailSlidingActivity) {
				denied = !((MailSlidingActivity) activity).requestPermission(new WeakReference<Activity>(activity), 
						Manifest.permission.READ_EXTERNAL_STORAGE, 3, task);
			} else {
				denied = false;
			}
			if (denied) {
				if (DebugFlags.debugLog) Logger.debug("MailOperation", "Return, doesn't have permision:" + Manifest.permission.READ_EXTERNAL_STORAGE);
				return;
			}
		}
		startForwardMail(activity, acoId, id, uid, fromViewer, fromSearchSvrMailView, newTask, isMeetingView, hanlder);
	}
	
	/**
	 * Captures every startForwardMail argument so the forward can run after the permission step;
	 * the activity is held weakly, so a pending request does not keep it from being collected.
	 */
	private static class ForwardMailTask extends PermissionUtils.ActionRunnable
	{
		private WeakReference<Activity> mWeakActivity;
		private long accountId;
		private long messageId;
		private String uid;
		private boolean fromViewer;
		private boolean fromSearchSvrMailView;
		private boolean newTask;
		private boolean isMeetingView;
		private WeakReference<Handler> hanlder;
		
		public ForwardMailTask(WeakReference<Activity> target, long acoId, long id, String uid, boolean fromViewer, boolean fromSearchSvrMailView, boolean newTask, boolean isMeetingView, WeakReference<Handler> hanlder)
		{
			this.mWeakActivity = target;
			this.accountId = acoId;
			this.messageId = id;
			this.uid = uid;
			this.fromViewer = fromViewer;
			this.fromSearchSvrMailView = fromSearchSvrMailView;
			this.newTask = newTask;
			this.isMeetingView = isMeetingView;
			this.hanlder = hanlder;
		}
		
		@Override
		public void run()
		{
			if (DebugFlags.debugLog) Logger.debug("MailOperation", "ActionAddMultipleAttachmentsRunnable starts");
			if (mWeakActivity == null)
			{
				if (DebugFlags.debugLog) Logger.debug("MailOperation", "mWeakActivity is null");
				return;
			}
			Activity activity = mWeakActivity.get();
			// Compose is never started from an activity that is gone, finishing or destroyed; the
			// forward is simply dropped.
			if (activity == null || activity.isFinishing() || activity.isDestroyed())
			{
	    		if (DebugFlags.debugLog) Logger.debug("MailOperation", "target is null");
				return;
			}
			MailOperation.startForwardMail(activity, accountId, messageId, uid, 
					fromViewer, fromSearchSvrMailView, newTask, isMeetingView, hanlder);
		}
	}
	
	/**
	 * Builds the forward intent and starts it with request code 2005 whether or not it is a
	 * meeting. Special-type accounts pass id, uid and the meeting flag, and a meeting view
	 * switches cmd to forwardMeeting with meetingResp 4; other accounts start the attachment check
	 * thread, whose toast depends on hasRemainMail and hasValidAttachment.
	 */
	private static void startForwardMail(Activity activity, long acoId, long id, String uid, 
			boolean fromViewer, boolean fromSearchSvrMailView, boolean newTask, boolean isMeetingView, WeakReference<Handler> hanlder)
	{
		Account acc = AccountPool.AccountPoolInstance.getAccountById(activity.getApplicationContext(), acoId);
		if (acc != null) 
		{
			Uri msgUri = Uri.parse("content://mail/messages/" + id); 
			Intent sendIntent = new Intent(Intent.ACTION_MAIN ,msgUri ,activity.getApplicationContext(), ComposeActivity.class); 
			sendIntent.putExtra("cmd", "forward");
			sendIntent.putExtra("accountID", acc.getAccountId());
			sendIntent.putExtra("SetOrient", "InMail");
			sendIntent.putExtra("fromViewer", fromViewer);
			sendIntent.putExtra("FromSearchSvrMailView", fromSearchSvrMailView);
			if(acc.isSpecialType() == true) 
			{
				sendIntent.putExtra("id", id);
				sendIntent.putExtra("uid", uid);
				sendIntent.putExtra("meetingView", isMeetingView);
				if(isMeetingView)
				{
					sendIntent.putExtra("cmd", "forwardMeeting");
                	sendIntent.putExtra("meetingResp", "4");
				}
			}
			else
			{
				startAttachmentCheck(activity.getApplicationContext(), hanlder, acc, id);
			}
			if(newTask)
			{
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			activity.startActivityForResult(sendIntent, 2005);
		}
	}
	
	/**
	 * Moves one mail to the mailbox the adapter maps to the chosen list position. A missing
	 * account, source mailbox or target ends the call with no toast; otherwise the success toast
	 * is shown as soon as moveTo returns.
	 */
	public static void moveMail(Context context, long acoId, long id, long mboxId, MailboxListAdapter adapter, int position, String mServerUid)
	{
		Account acc = AccountPool.AccountPoolInstance.getAccountById(context, acoId);
		if (acc != null) {
			Mailbox fromBox = acc.getMailboxById(mboxId);
			if (fromBox != null) {
				Mailbox toBox = adapter.getTargetMailbox(acc, fromBox, position, context);
				if (toBox != null) {
					RequestController control = RequestController.getInstance(context);
					BatchMoveTask mover = new BatchMoveTask();
					mover.addMessage(acc.getAccountId(), mboxId, id, mServerUid);
					mover.moveTo(context, control, toBox.getMailboxId());
					Toast.makeText(context, context.getString(R.string.text_move_ok_in_detail), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Fills the caller's Request for a full-body download and hands it to the service's
	 * retryRequest; a missing or delete-flagged account, or a null service, sends nothing.
	 */
	public static void fetchWholeMail(Context context, Request request, ReadScreenUtil.MessageData data, WeakReference<Handler> mhandler, ICaller serviceCallback)
	{
		Account acc = AccountPool.AccountPoolInstance.getAccountById(context, data.accountRef);
		if (acc != null && acc.getDeleteFlag() != 1 ) {
			Bundle extras = new Bundle();
			// Protocol 4 uses copy 511 and priority 2009, protocols 2 and 6 use copy 110 and
			// priority 2008, and every other protocol falls to the else branch with copy 202 and
			// priority 2007.
			if (acc.getProtocol() == 2 || 
					acc.getProtocol() == 6 || 
					acc.getProtocol() == 4) {
				if (DebugFlags.debugLog) Logger.debug("MailOperation", "imap/exchange get whole mail.");
				if(acc.getProtocol() == 4){
					if (DebugFlags.debugLog) Logger.debug("MailOperation", "exchagne get whole mail");
					request.copy = 511;
					request.priority = 2009;
				}else{
					request.copy = 110;
					request.priority = 2008;
				}
				if(data.isRead && acc.getProtocol() == 4)
					extras.putString("collectionId", data.subjectPrefix);
				// The MessageData fields are sent under other keys: bodyMime becomes uid,
				// previewText index, summaryText encode, signature charset and bodyText mimeType,
				// while subjectPrefix becomes collectionId only for a read protocol-4 mail.
				extras.putString("uid", data.bodyMime);
				extras.putLong("messageId", data.messageId);
				extras.putLong("partId", data.bodyPartId);
				extras.putString("index", data.previewText);
				extras.putString("encode", data.summaryText);
				extras.putString("charset", data.signature);
				extras.putString("mimeType", data.bodyText);
				extras.putBoolean("saveAsFile", false);
			} else {
				if (DebugFlags.debugLog) Logger.debug("MailOperation", "pop get whole mail.");
				request.copy = 202;
				request.priority = 2007;
				extras.putLong("messageId", data.messageId);
				extras.putString("uidList", data.bodyMime);
				extras.putInt("totalSize", data.totalBodySize);
			}
			request.setAccountId(data.accountRef);
			extras.putLong("mailboxId", data.mailboxId);
			// These fields are set for every protocol; tag carries the message id and the callback
			// is the caller's weak Handler reference.
			request.completed = true;
			request.urgent = true;
			request.callbackHandler = mhandler;
			request.extras = extras;
			request.tag = data.messageId;
			
			MailServiceBase service = RequestController.getInstance(context);
			// need to send request
			if (service != null) {
				if (DebugFlags.debugLog) Logger.debug("MailOperation", "get remaining request sent");
				service.retryRequest(request, serviceCallback);
			}
		}
	}
	
	/**
	 * Each call starts a new, unpooled thread; the id given is the message id and lands in the
	 * task's accountId field.
	 */
	public static void startAttachmentCheck(Context context, WeakReference<Handler> hanlder, Account acc, long id)
	{
		new Thread(new AttachmentCheckTask(context, id, hanlder, acc)).start();
	}
	
	public static void startRemainMailCheck(Context context, WeakReference<Handler> hanlder, long id){
		new Thread(new RemainMailCheckTask(context, id, hanlder)).start();
	}
	
	/**
	 * Queues, without waiting, a copy-8 request carrying the mailbox and a MailMessage built from
	 * the ids, with serverId stored as the sender. A missing controller or account, or a delete
	 * flag of 1, queues nothing, while a null mailbox is still put into the extras.
	 */
	public static void queueMailMessage(Context context, int type, long accountId, long mailboxId, long messageId, String uId, String serverId){
		RequestController control = RequestController.getInstance(context);
		if (control != null) {
			Account acc = AccountPool.AccountPoolInstance.getAccountById(context, accountId);
			// added to queue
			if ( acc != null && acc.getDeleteFlag() != 1 ) {
				Mailbox mailbox = acc.getMailboxById(mailboxId);
				MailMessage inMail = new MailMessage(messageId, uId, null);
				inMail.setAccountId(accountId);
				inMail.setMailboxId(mailboxId);
				inMail.setSender(serverId);
				inMail.type = type;
				Bundle extras = new Bundle();
				extras.putParcelable("Mailbox", mailbox);
				extras.putParcelable("MailMessage", inMail);
				
				Request retrieveBody = new Request();
				retrieveBody.copy = 8;
				retrieveBody.extras = extras;
				retrieveBody.setAccountId(accountId);
				control.queueRequest(retrieveBody);
			}
		}
	}
	
	/**
	 * Queues a read-state change through BatchMoveTask.execute. Calls from the viewer or server
	 * search, an unknown or delete-flagged account, or an unknown mailbox change nothing.
	 */
	public static void markUnreadMail(Context _Context, int messageReadState, long acoID, long muid, long uid, String mServerUid, boolean fromViewer, boolean fromSearchSvrMailView){
		if(fromViewer||fromSearchSvrMailView){//don't set unread from viewer or search view
    		return;
    	}
    	
    	Account acc = AccountPool.AccountPoolInstance.getAccountById(_Context, acoID);
    	if (acc == null || acc.getDeleteFlag() == 1 ) {
    		return;
    	}else{
    		Mailbox mailbox = acc.getMailboxById(muid);
    		if (mailbox == null) {
        		if (DebugFlags.debugLog) Logger.debug("MailOperation", "markUnreadMail mMailbox null>");
        		return;
        	}
    	}
    	
    	int isRead = 1;
		// messageReadState 0 sends true to execute and any other value sends false; for example
		// state 2 gives isRead 0 and so false.
		if (messageReadState == 0) {
			isRead = 1;
		} else {
			isRead = 0;
		}
		
		RequestController control = RequestController.getInstance(_Context);
		BatchMoveTask mover = new BatchMoveTask();
		mover.addMessage(acoID, muid, uid, mServerUid);
		mover.execute(_Context, control, (isRead == 1));
        if(DebugFlags.debugLog) Logger.debug("ReadScreen", "set unread or read Mail<<<:" + uid +"," + isRead);
	}
	
	/**
	 * Queues a delete through the two-argument BatchMoveTask.execute and returns true once it is
	 * handed over, without waiting for the result. It returns false, queuing nothing, for a
	 * server-search view or an unknown account or mailbox.
	 */
	public static boolean deleteMail(Context _Context, long acoID, long mboxId, long muid, String mServerUid, boolean fromSearchSvrMailView){
        if(fromSearchSvrMailView){//don't move from search view
        	return false;
        }
        
		Account account = AccountPool.AccountPoolInstance.getAccountById(_Context, acoID);
		if (account == null) {
			if (DebugFlags.debugLog) Logger.debug("MailOperation", "deleteMail account null>");
			return false;
		}
		
		Mailbox fromBox = account.getMailboxById(mboxId);
		if (fromBox == null) {
			if (DebugFlags.debugLog) Logger.debug("MailOperation", "deleteMail nailbox null>");
			return false;
		}

		RequestController control = RequestController.getInstance(_Context);
		BatchMoveTask mover = new BatchMoveTask();
		mover.addMessage(acoID, mboxId, muid, mServerUid);
		mover.execute(_Context, control);
		
		if (DebugFlags.debugLog) Logger.debug("MailOperation", "Try delete uid : " + muid);

		return true;
	}
	
	/**
	 * Opens the external create-task screen with description as the title, a from/subject text and
	 * a link back to the mail. Any exception, such as no app handling the action, is logged and
	 * swallowed, so the caller gets no signal.
	 */
	public static void saveToTask(Activity activity, long messageId, String description, String subj, String sender) {
		if (DebugFlags.featureFlagB) {
			Logger.debug("MailOperation", "saveToTask: " + description + "," + messageId);
		}
		try {
			Intent intent = new Intent("com.htc.task.ACTION_CREATE_TASK");
			Uri uri = Uri.parse("content://mail/messages/" + messageId);

			intent.putExtra("com.htc.task.TASK_TITLE", description);
			// subj is the sender's name; when it is empty the sender's address goes into the "from" line.
			String from = subj;
			if (subj == null || subj.equals("")) {
				from = sender;
			}

			String mail_from = activity.getString(R.string.mail_from);
			String compose_subject = activity.getString(R.string.compose_subject_label_text);
			StringBuilder sb = new StringBuilder();
			sb.append(mail_from)
			.append(" %s\n")
			.append(compose_subject)
			.append(" %s");
			// The pattern is the mail_from label plus " %s", a newline, then the subject label
			// plus " %s", filled with from and then description, so description shows both as
			// title and in the subject line.
			String descrip = String.format(Locale.US, sb.toString(),from,description);
			intent.putExtra("com.htc.task.TASK_DESCRIPTION", descrip);
			intent.putExtra("com.htc.task.IMPORTER", "com.htc.android.mail");

			String value = activity.getString(R.string.OpenTaskMessage);
			// appFields is nested under the key MAIL inside addedFields, which travels as the
			// added-fields extra.
			Bundle addedFields = new Bundle();
			Bundle appFields = new Bundle();
			// fill in app title
			appFields.putString("com.htc.task.ADDED_TITLE", "MAIL");
			appFields.putString("com.htc.task.EXTRA_ADDED_TITLE_STR_RES", "htc_mail_app");
			appFields.putString("com.htc.task.EXTRA_ADDED_TITLE_PACKAGENAME", "com.htc.android.mail");

			// fill in operation
			appFields.putString("com.htc.task.ADDED_BODY", value);
			appFields.putString("com.htc.task.EXTRA_ADDED_BODY_STR_RES", "OpenTaskMessage");
			appFields.putString("com.htc.task.EXTRA_ADDED_BODY_PACKAGENAME", "com.htc.android.mail");
			// The task's link fires the READ_MAIL action with this message Uri, so it can reopen
			// the mail.
			appFields.putString("com.htc.task.ADDED_PINTENT_ACTION", "com.htc.mail.READ_MAIL");
			appFields.putString("com.htc.task.ADDED_PINTENT_DATA", uri.toString());

			addedFields.putBundle("MAIL", appFields);
			intent.putExtra("com.htc.task.ADDED_FIELDS_BUNDLE", addedFields);

			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("MailOperation", "Save as task fail", e);
		}
	}
	
}
