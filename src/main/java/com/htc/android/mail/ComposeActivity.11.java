package com.htc.android.mail;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.database.ExchangeUtil;
import com.htc.android.mail.eassvc.util.EasCommonUtil;
import com.htc.android.mail.eassvc.util.EasEventBroadcaster;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.BatchMoveTask;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.StorageControl;
import com.htc.android.mail.util.TimeUtil;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ComposeActivity extends MailActivity {
		int mode;
		
		String action;
		
		HtcEditText subjectText;

		private String draftUid;
		private boolean isDraftDirty =false;

		private ComposeQuotedArea quotedArea;
		ComposeEditorListener bodyEditor;

		Time mTime;
		private int draftFlags;

		EmailAddressAdapter accountHolder;

		private LoadAccountListTask loadAccountTask;

		//flag of the meeting mail
		private boolean hasMeeting;
		MeetingItem meetingItem;
		// get this from calendar
		private int calendarCommand;
		private String bodyText;
		private String ccAddresses;
		private String bodyTail;
		private String bodyMimeType;

		boolean isCcVisible;
		ReceiverList receiverList;

		boolean isCancelled;

		SmartCommandHelper composeState;
		long accountId;
		Account account;
		Context appContext;

		HtcAutoCompleteTextView autoCompleteView;
		StringListAdapter listAdapter;

		class ComposeTextWatcher2 implements TextWatcher {

			@Override
			public void afterTextChanged(Editable editable) {
				// Text changes mark the draft dirty unless isSuppressSave was set just before a
				// programmatic edit. The flag is cleared after every change, so it suppresses only
				// the next edit.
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
		
		

		/**
		 * Case-insensitive match on the e field of each entry. A null list returns false, while a
		 * null email throws when the list is not empty.
		 */
		private boolean containsReceiver(List<ReceiverList> list, String email){
			boolean ret = false;
			
			if(list == null){
				return ret;
			}
			
			for(int i=0; i<list.size(); i++){
				if(email.equalsIgnoreCase(list.get(i).e)){
					ret = true;
					break;
				}
			}
			
			return ret;
		}

		boolean canForward = false;
		private String translateCidToUri(String body, ArrayList<RelatedInfo> realtedInfos) {
			if (realtedInfos == null || realtedInfos.size() == 0)
				return body;
			try {
				for (int i = 0; i < realtedInfos.size(); i++) {
					RelatedInfo relatedInfo = realtedInfos.get(i);
					if (relatedInfo == null || relatedInfo.getCid() == null ||
						relatedInfo.getPartId() <= 0)
						continue;
					
					// Both the raw form and the URL-encoded form of the cid are replaced, with
					// angle brackets dropped and "%40" turned back to "@". For a cid of "<a b@x>",
					// the two forms are "cid:a b@x" and "cid:a+b@x".
					String cidUrl = "cid:"
							+ relatedInfo.getCid().replace("<", "").replace(">", "");
					String cidEncodeUrl = "cid:" + URLEncoder.encode(relatedInfo.getCid(),"UTF-8").
							replace("<", "").replace(">", "").replace("%40", "@");
					long partid=relatedInfo.getPartId();
					String s = "content://mail/parts/"+partid;
					body = body.replace(cidUrl, s);
					body = body.replace(cidEncodeUrl, s);
					if (DebugFlags.featureFlagB) {
						Logger.d("ComposeActivity","translateCidToUri> replace cid="+relatedInfo.getCid()+", partid="+relatedInfo.getPartId()+", filepath="+relatedInfo.getFilePath());
						Logger.d("ComposeActivity","translateCidToUri> replace cidurl="+cidUrl+", cidEncodeUrl = "+cidEncodeUrl);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return body;
		}

		/**
		 * Reverses translateCidToUri before saving or sending. Parts with a partId are matched by
		 * their content URI, and parts with partId -1 are matched by their file path.
		 */
		private String translateUriToCid(String body, ArrayList<RelatedInfo> realtedInfos) {
			if (realtedInfos == null || realtedInfos.size() == 0)
				return body;
			try {
				for (int i = 0; i < realtedInfos.size(); i++) {
					RelatedInfo relatedInfo = realtedInfos.get(i);
					if (relatedInfo == null || relatedInfo.getCid() == null)
						continue;
					
					String cidUrl = "cid:"
							+ relatedInfo.getCid().replace("<", "").replace(">", "");
					String cidEncodeUrl = "cid:" + URLEncoder.encode(relatedInfo.getCid(),"UTF-8").
							replace("<", "").replace(">", "").replace("%40", "@");
					long partid=relatedInfo.getPartId();
					if(partid!=-1){
						String s = "content://mail/parts/"+partid;
						// The encoded form is replaced first, so every match takes that form. The
						// second replace then finds nothing left to change.
						body = body.replace(s, cidEncodeUrl);
						body = body.replace(s, cidUrl);
						
					}else{
						// This assumes getFilePath() is non-null when partid is -1. A null path
						// makes String.replace throw a NullPointerException, which the catch does
						// not handle.
						body = body.replace(relatedInfo.getFilePath(), cidEncodeUrl);
						body = body.replace(relatedInfo.getFilePath(), cidUrl);
					}
					if (DebugFlags.featureFlagB) {
						Logger.d("ComposeActivity","translateUriToCid> replace cid="+relatedInfo.getCid()+", partid="+relatedInfo.getPartId()+", filepath="+relatedInfo.getFilePath());
						Logger.d("ComposeActivity","translateUriToCid> replace cidurl="+cidUrl+", cidEncodeUrl = "+cidEncodeUrl);
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return body;
		}
		
		
		/**
		 * Returns the first non-null path among storage locations 0 to 2 under the account's
		 * "mail/related" directory, or null if none yields one.
		 */
		private String getCopyFilePath(String filename) {
			String filePath = null;
			String related = MailUtils.getRelatedDirectory(appContext, accountId, "mail/related");
			String newFilePath = null;
			// try each storage location in turn until one yields a path
			for (int i = 0; i < 3; i++) {
				newFilePath = StorageControl.getFileStoragePath(appContext, i, related, filename, true);
				if (newFilePath != null){
					break;
				}
			}

			filePath = newFilePath;
			if(DebugFlags.featureFlagB)
				Logger.d("ComposeActivity",  "getCopyFilePath: newFilePath = "+newFilePath);
			return filePath;
		}

		/**
		 * Queues one insert into the parts table for each related (inline) attachment. Each insert
		 * takes _message from the result of operation 0 in ops, so the message insert must already
		 * be first in ops.
		 */
		private void insertRelatedPart(long id,ArrayList<RelatedInfo> reladtedAttachs,ArrayList<ContentProviderOperation> ops) {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "insertRelatedPart>");

			if (reladtedAttachs != null) {
				int count = reladtedAttachs.size();
				for (int i = 0; i < count; i++) {
					RelatedInfo info = reladtedAttachs.get(i);
					String cid = info.getCid();
					String mimetype = info.getMimeType();
					String filename = info.getFileName();
					String filepath = info.getFilePath();
					ContentValues values = new ContentValues();

					if (filepath != null) {
						// When forwarding is allowed, every related file is copied to a new
						// attachment, whatever its scheme.
						if (canForward) {
							String tmpFilePath = createNewAttachment( filepath ,filename);
							filepath = tmpFilePath;
						} else if (filepath.startsWith("file://") && filepath.contains("/Browser/TMP/")) {
							if (mimetype == null) {
								mimetype = MailUtils.guessMimeType(filepath, "image/bmp");
								if (DebugFlags.debugLog)
									Logger.d("ComposeActivity",  "insertRelatedPart: empty _mimetype is set to "+mimetype);
							}

							String fileNameWoPath = MailUtils.sanitizeFileName(filename);
							if (fileNameWoPath == null)
								fileNameWoPath = "Noname";
							// truncate overly long file names
							if (fileNameWoPath.getBytes().length > 200) {
								fileNameWoPath = EasCommonUtil.truncateFileName2(fileNameWoPath, 200);
							}

							int extPos = fileNameWoPath.lastIndexOf(".");
							if (extPos == -1) {
								extPos = fileNameWoPath.length();
							}
							// The unique suffix plus the loop index keeps names distinct within
							// one batch. For "pic.png" at index 2, the name becomes
							// "pic<suffix>_2.png".
							String baseName = fileNameWoPath.substring(0, extPos) + MailUtils.getUniqueSuffix() + "_" + i;// to avoid conflict, we add i
							String fileExt = fileNameWoPath.substring(extPos);
							fileNameWoPath = baseName + fileExt;

							String tmpFilePath =  getCopyFilePath(fileNameWoPath);
							// If no storage path is found or the copy fails, the original Browser
							// path and name are kept.
							if (tmpFilePath != null) {
								if (copyFile(filepath, tmpFilePath)) {
									filepath = tmpFilePath;
									filename = fileNameWoPath;
								}
							} else {
								if (DebugFlags.debugLog)
									Logger.d("ComposeActivity",  "insertRelatedPart: tmpFilePath == null");
							}
						} else if (filepath.startsWith("file")) {
							// Other file URIs are stored as plain filesystem paths.
							Uri uri = Uri.parse(filepath);
							filepath = uri.getPath();
						}
					} else {
						if (DebugFlags.debugLog)
							Logger.d("ComposeActivity",  "insertRelatedPart: _filepath is null");
					}

					values.put("_mimetype", mimetype);
					values.put("_filename", filename);
					if (filepath != null)
						values.put("_filepath", filepath);
					values.put("_account", id);
					
					values.put("_cid", cid);
					values.put("_uuid", UUID.randomUUID().toString());
					values.put("_contenttype", AttachmentType.TYPE_RELATED);
					values.put("_flags", 0);
					ops.add(ContentProviderOperation
							.newInsert(MailProviderContract.parts)
							.withValues(values)
							.withValueBackReference(
									"_message", 0)
							.build());
				}
			}
		}

		final void exitComposeActivity() {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "exitComposeActivity>");

			finish();
		}

		/**
		 * After a cancelled compose with unsaved changes, the app reopens on the account's inbox
		 * tab. CLEAR_TOP drops any activities above it. Compose then always finishes.
		 */
		final void backKeyExit() {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "backKeyExitComposeActivity>"+isCancelled+","+isDraftDirty+","+accountId);

			if (isCancelled && isDraftDirty) {

				final Intent login = MailUtils.buildMainIntent(this, accountId);
				login.putExtra("_isIMAP4", account.isProtocolValid());
				login.putExtra("_isExchange", account.isSpecialType());
				login.putExtra("provider", account.getProvider());
				login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				login.putExtra("GO_TO_TAB","tab_inbox");

				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "start MultipleActivitiesMain>");
				startActivity(login);
			}

			exitComposeActivity();
		}

		/**
		 * Applies the subject prefix and body text from a calendar intent. A calendarCommand of -1
		 * means no calendar request and leaves everything unchanged.
		 */
		private void setupSettingsFromCalendar(Intent intent) {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "setupSettingsFromCalendar>");
			if (calendarCommand == -1) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "setupSettingsFromCalendar> no calendarCommand!");
				return;
			}

			String subject = intent.getStringExtra("subject");
			if (!TextUtils.isEmpty(subject) && subjectText != null) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "calendar cmd: "+ calendarCommand);
				MailUtils.logDebugValue("ComposeActivity", "setupSettingsFromCalendar, subject", subject);
				switch (calendarCommand) {
					case 1:
						subject = addSubjectPrefix(subject, getText(R.string.compose_re).toString());
						break;
					case 2:
						// Only command 2 takes the draft uid from the calendar's sync_id extra.
						draftUid = intent.getStringExtra("sync_id");
						subject = addSubjectPrefix(subject, getText(R.string.compose_reply_meeting_forwarded_prefix).toString());
						break;
					case 3:
						subject = addSubjectPrefix(subject, getText(R.string.compose_reply_meeting_accepted_prefix).toString());
						break;
					case 4:
						subject = addSubjectPrefix(subject, getText(R.string.compose_reply_meeting_tentatived_prefix).toString());
						break;
					case 5:
						subject = addSubjectPrefix(subject, getText(R.string.compose_reply_meeting_declined_prefix).toString());
						break;
					default:
						break;
				}
				subjectText.setText(subject);
			}

			String bodyText = intent.getStringExtra("bodyText");
			if (!TextUtils.isEmpty(bodyText) && bodyEditor != null) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "set bodyText");
				final boolean isTextPlain = intent.getBooleanExtra("isTextPlain", false);
				// The plain-text body goes into ccAddresses and the HTML body into bodyTail. In
				// both cases bodyText is replaced by a generated quote header.
				if (isTextPlain) {
					bodyMimeType = "text/plain";
					this.ccAddresses = bodyText;
				} else {
					bodyMimeType = "text/html";
					this.bodyTail = bodyText;
				}
				String orgnizer = "";
				String attendeesList = "";
				if (intent.hasExtra("organizer")) {
					orgnizer = intent.getStringExtra("organizer");
				}
				if (intent.hasExtra("original_attendeesList")) {
					attendeesList = intent.getStringExtra("original_attendeesList");
				}
				this.bodyText = buildQuoteHeader(action, bodyMimeType,
						orgnizer, attendeesList, "", subject, "");

				// The calendar body is set directly unless the action is a forward or the account
				// replies with text, except that a calendar reply always sets it directly.
				if (!"forwardMeetingFromCalendar".equals(action)
						&& ("replyMeetingFromCalendar".equals(action) || account.getReplyWithText() != 1)) {
					setBodyFromCalendar(false);
				} else {
					// An unsupported MIME type returns at once, so the closing debug log is
					// skipped.
					if (!checkMimeSupported(bodyMimeType)) {
						return;
					}
					if(quotedArea != null)
						quotedArea.setDateBlockVisibility(View.GONE);
				}
			}

			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "setupSettingsFromCalendar<");
		}

		/**
		 * Removes the account's own address from the semicolon-separated attendee list, along with
		 * any trailing semicolon. For an account a@x, "a@x;b@y;" becomes "b@y". The own address is
		 * matched only when a semicolon follows it.
		 */
		private String getAttendeesFromCalendar(Intent intent) {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "getAttendeesFromCalendar>");
			String attendees = intent.getStringExtra("attendeesList");
			if (!TextUtils.isEmpty(attendees)) {
				if (DebugFlags.featureFlagB)
					Logger.d("ComposeActivity",  "attendees from calendar: "+ attendees);
				// remove account email from attendees string
				try {
					if (account != null && !TextUtils.isEmpty(account.getEmailAddress())) {
						attendees = attendees.replace(account.getEmailAddress() + ";", "");
					}
					if (attendees.endsWith(";")) {
						attendees = attendees.substring(0, attendees.length() - 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "getAttendeesFromCalendar<"+attendees);
			return attendees;
		}
		
		/**
		 * For smart forward only, this stores the cursor's _id in draftFlags and attaches the
		 * forwarded message.
		 */
		private void setupHuxSmartForwardSettings(Intent intent,Cursor cursor) {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "setupHuxSmartForwardSettings"+" Protocol> "+account.getProtocol()+ " Command : " + action);
			if(!ComposeUtil.isSmartForward(composeState.getSmartCommand())){
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "not Hux Smart Forward, return.");
			    return;
			}
			draftFlags=((int)cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
			attachForwardedMessage(cursor);
			if (DebugFlags.debugLog)
		    	Logger.d("ComposeActivity", "setupHuxSmartForwardSettings"+"<");
		}

		/**
		 * Builds meeting state only for a non-null, special-type account in meeting mode. The data
		 * comes from the message cursor if there is one, or otherwise from the intent for calendar
		 * forward and reply actions.
		 */
		private void fillFromIntent(Intent intent, Cursor messageCursor) {
			if (account == null) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "setupMeetingSettings> account is null");
				return;
			}
			
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "setupMeetingSettings>"+account.getProtocol()+", "+hasMeeting);

			if (!account.isSpecialType()) {
				if (DebugFlags.debugLog)
					Logger.w("ComposeActivity",  "setupMeetingSettings> not EAS account");
				return;
			}
			
			if (!hasMeeting) {
				if (DebugFlags.debugLog)
					Logger.w("ComposeActivity",  "setupMeetingSettings> not meeting view");
				return;
			}
			
			if (messageCursor != null) {
				initMeetingItem(messageCursor);
			} else {
				if ("forwardMeetingFromCalendar".equals(action)
						|| "replyMeetingFromCalendar".equals(action) ) {
					meetingItem = MeetingItem.getMeetingItemFromIntent(appContext, intent, account);
				} 
			}
			
			initMeetingWidget();
			setupMeetingInfo();
			
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "setupMeetingSettings<");
		}
		
		/**
		 * Maps smart commands 3 to 8 and 11 to meeting message classes. Any other command keeps
		 * the stored class.
		 */
		private String toMessageClass(int cmd , String mess) {
			
			if (cmd == 3)
				return "IPM.Schedule.Meeting.Request";

			if (cmd == 4)
				return "IPM.Schedule.Meeting.Resp.Pos";			

			if (cmd == 5)
				return "IPM.Schedule.Meeting.Resp.Tent";
			
			if (cmd == 6)
				return "IPM.Schedule.Meeting.Resp.Neg";

			if (cmd == 7)
				return "IPM.Schedule.Meeting.proposeNewTime";

			if (cmd == 8)
				return "IPM.Schedule.Meeting.MeetingRespForward";

			if (cmd == 11)
				return "IPM.Schedule.Meeting.Canceled";

			return mess;
		}
		
		private void initMeetingItem(Cursor messageCursor) {
			if (DebugFlags.debugLog)
				Logger.d("ComposeActivity",  "initMeetingItem");
			meetingItem = new MeetingItem();
			// The protocol version falls back to 2.5 when the server value cannot be read as a
			// double.
			meetingItem.setProtocolVersion(EasCommonUtil.getDouble(account.getEasServerProtocol(), 2.5));
			
			String mess = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_messageClass"));
			// For edit draft, keep origin message class
			if ("editdraft".equals(action)) {
				if (DebugFlags.debugLog)
					Logger.d("ComposeActivity",  "initMeetingItem: editDraft, set messageClass directly");
				meetingItem.setDescription(mess);
			} else {
				meetingItem.setDescription(toMessageClass(composeState.getSmartCommand(),mess));	//MessageClass	
			}		
			meetingItem.setTimeZone(messageCursor.getString(messageCursor.getColumnIndexOrThrow("_timezone")));	// TimeZone
			// Busy status is first set from _importance, then overwritten below with _sensitivity.
			// _sensitivity also supplies the response status.
			meetingItem.setBusyStatus(messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_importance")));
			meetingItem.setResponseStatus(messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_sensitivity")));
			int allDay = messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_allDayEvent"));									// AllDayEvent
			meetingItem.setAllDay(allDay==1);
			
			meetingItem.setGuid(messageCursor.getString(messageCursor.getColumnIndexOrThrow("_globalObjId")));		// GlobalObjID
			String str = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_location"));								
			if (TextUtils.isEmpty(str)) {
				Logger.e("ComposeActivity",  "initMeetingItem empty#1");
				str = "";
			}
			meetingItem.setLocation(str);																	
			str = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_subject"));
			// fall back to an empty subject when none is stored
			if (TextUtils.isEmpty(str)) {
				Logger.e("ComposeActivity",  "initMeetingItem empty#2");
				str = "";
			}
			meetingItem.setSubject(str);				// Subject																

			str = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_organizer"));
			if (!TextUtils.isEmpty(str)) {
				ArrayList<Rfc822Token> list = AddressParser.parseList(str, true, "utf-8", "utf-8" );
				if (list != null) {
					// With several parsed addresses, the organizer ends up as the last one.
					for (Rfc822Token item : list) {
						meetingItem.setOrganizerEmail(item.address);
						meetingItem.setOrganizerName(item.name);								
					}
				}
			}
			
			
			int sensitivity = messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_sensitivity"));
			meetingItem.setBusyStatus(sensitivity);
			
			meetingItem.setReminder(messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_reminder")));

			str = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_startTime"));								// StartTime											
			meetingItem.setOriginalStartTime(str);
			long time = TimeUtil.parseDateTimeToMillis(str);
			// A parsed time of 0 or less leaves the start time unset. The original string is still
			// stored.
			if (time > 0) {
			    Time t = new Time("UTC");
				t.set(time);
				meetingItem.setStartTime(t);
			}
			else
				Logger.w("ComposeActivity",  "initMeetingItem ERROR: start time null");

			str = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_endTime"));														// EndTime									
			meetingItem.setOriginalEndTime(str);
			time = TimeUtil.parseDateTimeToMillis(str);
			if (time > 0) {
				Time t = new Time("UTC");
				t.set(time);
				meetingItem.setEndTime(t);
			}
			else
				Logger.w("ComposeActivity",  "initMeetingItem ERROR: end time null");
			
			str = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_dtstamp"));																// DtStamp  
			time = TimeUtil.parseDateTimeToMillis(str);
			if (time > 0) {
				Time t = new Time("UTC");
				t.set(time);
				meetingItem.setDTStampTime(t);
			}
			else
				Logger.w("ComposeActivity",  "initMeetingItem ERROR: dtstamp null");
			
			// get sync id if reference id is available
			if (composeState.getReferenceId() > 0 && TextUtils.isEmpty(meetingItem.getSyncId())) {
			    meetingItem.setSyncId(ExchangeUtil.getUidByMessageId(composeState.getReferenceId(), false, getContentResolver()));
			    if (DebugFlags.debugLog)
			    	Logger.d("ComposeActivity",  "get uid from reference message id "+meetingItem.getSyncId());
			}
		}
		
		/**
		 * Moves the referenced meeting mail, then broadcasts that sending finished. It returns
		 * early without broadcasting if accountId or the reference id is 0 or less, or if the
		 * account or target mailbox cannot be found.
		 */
		private void deleteMeetingMail() {
			if (DebugFlags.debugLog)
		    	Logger.d("ComposeActivity", "> deleteMeetingMail: "+accountId+", "+ composeState.getReferenceId());
		    
		    if (accountId <= 0 || composeState.getReferenceId() <= 0) {
		        return;
		    }
		    
		    Account account = AccountPool.AccountPoolInstance.getAccount(this, accountId);
		    if (account == null) {
		    	Logger.w("ComposeActivity", "deleteMeetingMail, account is null");
		    	return;
		    }
		    
		    // The target mailbox comes from getDraftsMailbox(), even though the variable is named
		    // trash.
		    Mailbox trash = account.getDraftsMailbox();
		    if (trash == null) {
		    	Logger.w("ComposeActivity", "deleteMeetingMail, can't get trash mailbox");
		    	return;
		    }

		    long mailboxId = MailUtils.getMailboxIdForMessage(this, composeState.getReferenceId());
		    
		    RequestController controller = RequestController.getInstance(this);
		    BatchMoveTask moveTask = new BatchMoveTask();
		    // The move uses the field account's id, while the pool-fetched local account supplies
		    // the target mailbox and the broadcast id.
		    moveTask.setParams(this.account.getAccountId(), mailboxId, composeState.getReferenceId(), null);
		    moveTask.start( this,controller,trash.getMailboxId(), false);			

		    EasEventBroadcaster.broadcastSendMeetingMailFinish(appContext, account.getAccountId(), 1);

		    if (DebugFlags.debugLog)
		    	Logger.d("ComposeActivity",  "< deleteMeetingMail");
		}
	
	}
