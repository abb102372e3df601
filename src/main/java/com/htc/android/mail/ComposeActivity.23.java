package com.htc.android.mail;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.DialogUtil.AppDialogFragment.DialogHook;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.lib1.HtcCalendarFramework.util.calendar.CalendarInfo;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity {
    long accountId;
    private long mailboxId;
    private String draftUid;
    private boolean isSuppressSave;
    private long fallbackId;
    private boolean changeTracking;
    ArrayList<CalendarInfo> calendarItems;
    String action;
    Account account;


    EmailAddressAdapter accountHolder;


    private AttachmentResolveTask attachTask;
    private ArrayList<Long> attachmentIds;
    String attachPath;
    ComposeEditorListener bodyEditor;


    private HtcRimButton  saveButton;
    private HtcImageButton attachButton2;

    private LoadDataTask contactCursorTask;

    private long mLastFetchId;

    boolean isModified;

    WeakReference<Handler> handlerRef;
    private ComposeResizeView resizeView;
    ComposeState composeState = new ComposeState();
    HtcAutoCompleteTextView recipientField;

    class AttachmentInfo
    {
    	String displayName;
    	String displayName2;
        long size;
        long contactId;
        long dataId;

        private AttachmentInfo() {}
    }
    
    public static class ComposeHandler2 extends Handler {
        private final WeakReference<ComposeActivity> activityRef;

        public ComposeHandler2(ComposeActivity activity) {
            activityRef = new WeakReference<ComposeActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (DebugFlags.debugLog) {
                Logger.log("ComposeActivity", "handleMessage>" + msg.what);
            }
            // The handler holds the activity weakly; a message arriving after the activity is
            // collected is dropped.
            final ComposeActivity activity = activityRef.get();
            if (activity == null) {
                if (DebugFlags.debugLog) {
                    Logger.log("ComposeActivity", "handleMessage> composeActivity was destroied.");
                }
                return;
            }

            switch (msg.what) {
                case 6601:
                    activity.onHtmlReceived(msg, activity.hasAppendedText);
                    break;
                // 6602 first applies the received HTML, the same as 6601, and only then sends, so
                // the mail goes out with the body already in place.
                case 6602: {
                    activity.onHtmlReceived(msg, activity.hasAppendedText);
                    activity.doSendMail2();
                }
                    break;
                default:
                    break;
            }
        }

        public android.os.Message createLoadMessage() {
            return obtainMessage(6601);
        }


        public android.os.Message createRefreshMessage() {
            return obtainMessage(6602);
        }
    }
    
    class ComposeTextWatcher implements TextWatcher
    {
		public void afterTextChanged(Editable editable) 
		{
			// The typed text becomes the adapter's last constraint before the draft is marked
			// changed.
			if(accountHolder != null)
				accountHolder.setLastConstraint(editable.toString());

			markChanged();
		}

		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

		}

		public void onTextChanged(CharSequence sequence, int start, int before, int count) {

		}
    }
    
    class ComposeTextWatcher2 implements TextWatcher
    {
		public void afterTextChanged(Editable editable) 
		{
			// A single text change can be excluded from the modified state by setting
			// isSuppressSave first; the flag is cleared after every change, so it never covers
			// more than one.
			if(!isSuppressSave)
				markChanged();
			isSuppressSave = false;
		}

		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) 
		{
		}

		public void onTextChanged(CharSequence sequence, int start, int before, int count) 
		{

		}
    }
    
    ConversationAdapter mAdapter;

    private boolean isSaved;

    DialogInterface.OnClickListener discardDialogClick;
	
	private DialogInterface.OnDismissListener onDismissListener;

	boolean isSigned;

    MailServiceBase accountCallback;

	int mode;
   
	com.htc.lib1.cc.widget.recipientblock.ReceiverList receiverList;
    
    boolean hasAppendedText;
    AddressAdapter addressPicker;

    public DialogHook dialogListener;
    
    // Loads the source message and its parts for reply, forward or draft editing
    static class LoadDataTask extends AsyncTask<Void, Void, Cursor[]>
    {
    	private long messageId = -1;
    	private boolean notDone = false;
    	private WeakReference<ComposeActivity> activityRef;
    	
    	public LoadDataTask(ComposeActivity activity2) {
    		activityRef = new WeakReference<ComposeActivity>(activity2);
    	}

    	@Override
    	protected Cursor[] doInBackground(Void... params)
    	{
    		if(DebugFlags.debugLog)
				Logger.log("ComposeActivity", "LoadDataTask,doInBackground");
    		ComposeActivity activity = activityRef.get();
    		Cursor[] reVal = null;
    		
    		if(activity == null)
    		{
    			return reVal;
    		}
    		
    		reVal = new Cursor[2];
    		reVal[0] = null;
    		reVal[1] = null;
    		
	        if(activity.action == null)
	        {
	        	activity.setAccountId(-1);
	        }
	        else if(activity.action.equals("reply") || activity.action.equals("replyMeeting")
	        		|| activity.action.equals("forwardMeeting") || activity.action.equals("proposeNewTime")
	        		|| activity.action.equals("forward") || activity.action.equals("replyall")
	        		|| activity.action.equals("replyOne") || activity.action.equals("editdraft"))
	        {
	            Cursor messageCursor = null;
	            // attachPath, when set, is matched against the _messageid column; otherwise the
	            // intent's data URI addresses the source message directly.
	            if(activity.attachPath != null) {
	            	messageCursor = activity.getContentResolver().query(MailProviderContract.messagesUri, null,
	            			"_messageid = ?", new String[]{activity.attachPath},null);
	            }
	            else {
	            	Intent intent = activity.getIntent();
	            	Uri data = intent.getData();
	            	if(data != null) {
		                messageCursor = activity.getContentResolver()
		                        .query(data, null, null, null, null);
	            	}
	            }

	            if(messageCursor != null && messageCursor.moveToFirst()) {
	            	messageId = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("_id"));
		            long messageAccountId = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("_account"));
		            activity.fallbackId = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("_mailboxId"));
		            activity.mailboxId = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("_searchFromMailboxId"));
		            activity.draftUid = messageCursor.getString(messageCursor.getColumnIndexOrThrow("_uid"));
	            	// A _done value of 0 marks a message whose content is not fully present yet.
	            	if(messageCursor.getInt(messageCursor.getColumnIndexOrThrow("_done")) == 0) {
	            		notDone = true;
	            	}
		            activity.setAccountId(messageAccountId);
	            }
	            else {
	            	activity.setAccountId(-1);
	            }

	            Cursor attachementCursor = null;
				// The parts query depends on activity.account, which setAccountId is expected to
				// have filled from the message row; with no account or no matched message
				// (messageId still -1) no attachment cursor is opened.
				if (activity.account != null && messageId != -1) { 
					Uri u = Uri.parse("content://mail/partsMsgId/" + messageId );	
					attachementCursor = activity.getContentResolver().query(u, MailProviderContract.attachmentSummaryColumns, null,
                                    null, null);
				}
	            // An unfinished message is never handed to the UI: both cursors are closed here
	            // and result slots stay null, so onPostExecute sees notDone and takes the reload
	            // or error path instead.
	            if(notDone) {
	            	if(messageCursor != null) {
	            		messageCursor.close();
	            	}
	            	if(attachementCursor != null) {
	            		attachementCursor.close();
	            	}
	            	//if is MAILBOX syncing, callback to load messages from server
					if(activity.account != null && activity.accountCallback.isMailboxSyncing(messageId)){
						activity.accountCallback.loadMessages(activity.accountId, messageId , activity.handlerRef);
					}
	            }
	            else {
		            // Cursors are rewound to before the first row so setupFromCursors can iterate
		            // them with moveToNext from the start; moveToFirst above left the message
		            // cursor on row one.
		            if(messageCursor != null) {
		            	messageCursor.moveToPosition(-1);
		            }
		            if(attachementCursor != null) {
		            	attachementCursor.moveToPosition(-1);
		            }

		            reVal[0] = messageCursor;
		            reVal[1] = attachementCursor;
	            }
	        }
	        else
	        	activity.setAccountId(-1);
    		
    		return reVal;
    	}
    	
    	@Override
    	protected void onPostExecute(Cursor[] result)
    	{
    		if(DebugFlags.debugLog)
				Logger.log("ComposeActivity", "LoadDataTask,onPostExecute");
    		
    		// A null result means the activity was gone when the background work started, so no
    		// cursors were opened and nothing needs closing.
    		if(result == null)
    			return;
    		ComposeActivity activity = activityRef.get();
    		
    		// Every early exit after this point must close the cursors, since ownership passed
    		// from doInBackground to this method.
    		if(activity == null) {
    			closeCursors(result);
    			return;
    		}
    		
    		if(activity.isFinishing()) {
    			closeCursors(result);
    			return;
    		}
    		
    		// Without a resolved account the screen cannot compose, so the activity finishes; the
    		// cursors still have to be closed because the background step handed them over open.
    		if(activity.account == null) {
    			Logger.log("ComposeActivity", "Account is not exist, finish");
    			activity.finish();
    			closeCursors(result);
    			return;
    		}
    		else if(activity.account.isSpecialType() && activity.isSaved) {
    			activity.isSigned = true;
                if (!"forward".equals(activity.action)) {
                    activity.bodyEditor.setPendingSave(true);
                }
    			DialogUtil.showDialogFragment(activity.getFragmentManager(), 1018, null, activity.dialogListener,
    					null, null, null, activity.onDismissListener, true);
    		}
    		
    		// Recorded before the notDone branch so the id of the last fetch is kept even when
    		// setup is skipped.
    		activity.mLastFetchId = messageId;

            if(notDone)
            {
            	// A reload is retried only when the fetched message id is already in
            	// attachmentIds; otherwise dialog 1005 is shown and contactCursorTask is cleared
            	// so no further load is pending.
            	if(activity.attachmentIds != null && activity.attachmentIds.contains(messageId))
            	{
            		activity.contactCursorTask = new LoadDataTask(activity);
            		activity.contactCursorTask.execute();
            	}
            	else
            	{
            		activity.contactCursorTask = null;
            		DialogUtil.showDialogFragment(activity.getFragmentManager(), 1005, null, activity.dialogListener);
            	}
        		return;
            }
            
            if (activity.account != null)
            	activity.accountHolder.setAccount(activity.account);
    		
	        // result[0] or result[1] may be null when no message matched or no account existed;
	        // setupFromCursors receives them as they are.
	        activity.setupFromCursors(result[0],result[1]);

	        // Change tracking is switched on only after the fields are filled from the cursors, so
	        // loading the source message does not count as a user edit.
	        activity.changeTracking = true;
	        closeCursors(result);

	        activity.applyPendingResult();
    	}
    	
    	@Override
    	protected void onCancelled(Cursor[] result)
    	{
    		if(DebugFlags.debugLog)
				Logger.log("ComposeActivity", "LoadDataTask,onCancelled");
    	}
    	
    	/**
    	 * Cursors are closed on a separate thread so the close work does not run on the UI thread
    	 * that calls onPostExecute.
    	 */
    	private void closeCursors(Cursor[] cursors)
    	{
    		if(cursors != null)
    		{
    			Thread t = new Thread(new CursorCloser(this, cursors), "clearResultThread");
    			t.start();
    		}
    	}
    }
}
