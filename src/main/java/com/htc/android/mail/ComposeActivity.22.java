package com.htc.android.mail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.SmartCommandHelper;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.widget.ComposeResizeView;
import com.htc.android.mail.widget.MailActionBarExt;
import com.htc.android.mail.widget.MailOverLapLayout;
import com.htc.android.mail.widget.SeparatorCursorAdapter;
import com.htc.android.mail.widget.simpleListItem.AttachmentSimpleListItem;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcImageButton;
import com.htc.lib1.popup.widget.HtcRimButton;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComposeActivity extends MailActivity
 {
	private AttachmentResolveTask attachTask;
	/**
	 * Column order is part of the contract: code that reads a cursor built from this projection by
	 * index relies on "display_name" at 0, "data1" at 1, "_id" at 2, and so on, so only append new
	 * columns.
	 */
	public static final String[] CONTACT_PROJECTION = {"display_name", "data1", "_id", "data2", "contact_id", "photo_id"};



    /**
     * Lifecycle hooks for this screen. Entering turns off inset action mode, and leaving deletes
     * temporary files, so any temp file still needed after the screen is left must be copied out
     * first.
     */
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


	private enum SizeCheckResult {
		OK, LARGER_THAN_CUSTOM_SIZE, LARGER_THAN_SMTP_LIMIT;
	}




	class AttachmentInfo {
		long dataId;
		String displayName;
		String displayName2;
		long size;
		long contactId;

		private AttachmentInfo() {}
	}

	class ActivityResultData {
		public Intent resultIntent = null;
		public Uri[] attachmentUris = null;
		public boolean dirty = false;

		private ActivityResultData() {}
	}
	
	WeakReference<Handler> handlerRef;

	public boolean cancelled;

	static String cachedUrl = null;
	static String cachedFilePath = null;
	static Rect mPendingBounds = null;
	Time mTime;
	Context appContext;
	private int calendarIndex;
	private int gpsIndex;
	private int pendingIndex;
	com.htc.lib1.cc.widget.recipientblock.ReceiverList receiverList;
	boolean isModified;
	Boolean isDirtyFlag;
    private LoadDataTask contactCursorTask;
	 
	ComposeEditorListener bodyEditor;
	private static boolean inlineEditing = true;
	DialogInterface.OnClickListener mClickListener;
	DialogInterface.OnClickListener mPositiveListener;
	DialogInterface.OnClickListener mNegativeListener;

	private long mLastFetchId;
	private ArrayList<Long> attachmentIds;
	int composeState;
	ComposeHandler attachmentAdapter;
	SmartCommandHelper attachmentHolder;
	 private ComposeResizeView resizeView;
	HtcImageButton attachButton3;
	int mode;
	MailOverLapLayout overlapLayout;
	ComposeWebView bodyEditText;
	boolean attachmentsFull;
	int attachmentCount;
	View anchorView2;
	MailActionBarExt actionBar;
	private int mPendingCursorPosition;
	boolean hasAppendedText;
	    private SeparatorCursorAdapter attachmentBar;

    private HtcRimButton addButton;
	HtcAutoCompleteTextView bccField;
	com.htc.lib1.cc.widget.cf popupWindow;
	EmailAddressAdapter accountHolder;
	private Attachment mlinkfile;
	public DialogUtil.AppDialogFragment.DialogListener dialogListener;
	private DialogInterface.OnCancelListener cancelListener;
	

	private String bodyMimeType;

	/**
	 * Reports the result of adding attachments back to the activity. It holds the activity and
	 * handler through weak references, so a finished activity is not kept alive, and every
	 * callback checks that they still exist.
	 */
	class AddAttachmentsTask extends AsyncTask {
		private WeakReference<Handler> handlerRef = null;
		private WeakReference<ComposeActivity> activityRef = null;
		/**
		 * Result codes: negative values are failures and 0 is success. Only too-large and
		 * SMTP-limit failures show a dialog.
		 */
		private int RESULT_TOO_LARGE = -1;
		private int RESULT_SMTP_LIMIT = -2;
		private int RESULT_FAILED = -3;
		private int RESULT_OK = 0;
		/**
		 * Only the first attachment in the array is used; any others are ignored. A null or empty
		 * array does nothing.
		 */
		protected void onProgressUpdate2(Attachment... value) {
            if (value == null || value.length == 0)
                return;
    			ComposeActivity activity = this.activityRef.get();
    			if (activity!=null && !activity.isFinishing() && !activity.cancelled) {
                    Attachment attachment = value[0];
                    // The second argument is true only for an attachment whose fileSize is
                    // non-zero.
                    onAttachmentLoaded(attachment, attachment.fileSize != 0);
    				attachmentsFull = true;
                    setAttachSwitch(attachmentCount, attachmentsFull);
    			}
		}
		/**
		 * The progress dialog is dismissed before any limit dialog is shown, so the two never
		 * stack. RESULT_FAILED and any other non-zero code fall through to a silent return with no
		 * dialog.
		 */
		protected void deliverResizeResult(Integer value){
			if (DebugFlags.debugLog)Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask,onPostExecute"); 
			ComposeActivity activity = this.activityRef.get();
			// Nothing is done if the activity is gone, finishing or cancelled. In that case the
			// progress dialog is also left to the activity's teardown.
			if(activity!=null && !activity.isFinishing() && !activity.cancelled){
			ComposeHandler adapter = (ComposeHandler)handlerRef.get();
			if(adapter!=null)
				adapter.dismissProgressDialog();
			if(value!=RESULT_OK){
				if (value==RESULT_TOO_LARGE) {
					showAttachmentLimitDialog();
					return;
				}

				if (value==RESULT_SMTP_LIMIT) {
					showSmtpLimitDialog();
					return;
				}
				return;
			} 
			}
		}
		
		protected void handleResizeCancelled(Integer value) {
			if (DebugFlags.debugLog)Logger.debug("ComposeActivity", "AddMultipleAttachmentsbyUriTask,onCancelled");
			return;
		}
	}

	/**
	 * Marshals callbacks, which may arrive on worker threads, onto this handler's thread as
	 * messages, so all UI work happens in handleMessage. Because it holds the activity only
	 * weakly, queued messages do not keep the activity alive.
	 */
	static class ComposeHandler extends BaseActivityHost implements Attachment.RecipientsCallback {
		private final WeakReference<ComposeActivity> activityRef;
		private Context context;
		
		public ComposeHandler(Context context, ComposeActivity activity) {
			super(context);
			this.activityRef = new WeakReference<ComposeActivity>(activity);
			this.context = context;
		}

		@Override
		public void setAttachmentIndicatorIcon(long uid, View attachmentIcon) {
			// msg.obj must be an AttachmentSimpleListItem whose tag is the Attachment, because the
			// bind case casts it to both types.
			obtainMessage(MESSAGE_BIND_ATTACHMENT, attachmentIcon).sendToTarget();
		}

		@Override
		public void onFetchMessageComplete(long id, int flag) {
			if (DebugFlags.debugLog)Logger.info("ComposeActivity", "fetchDone: "+id);
			Message msg = obtainMessage(MESSAGE_FETCH_DONE);
			// The id is boxed because handleMessage unboxes msg.obj as a Long. The flag travels in
			// arg1 and selects the follow-up action.
			msg.obj = new Long(id);
            msg.arg1 = flag;
			msg.sendToTarget();
		}

		
	    private class DraftSaveResult {
			public String draftId;
	        public long timestamp;

		}

		@Override
		public void onSaveDraftComplete(String draftId, long timestamp) {
			DraftSaveResult o = new DraftSaveResult();
			o.draftId = draftId;
			o.timestamp = timestamp;
			
			Message msg = obtainMessage(MESSAGE_SAVE_DRAFT_COMPLETE);
				msg.obj = o;
				msg.sendToTarget();
		}


		@Override
		public void showError(int entriesResId, Bundle entries) {
			Attachment.showOpenFailure(entriesResId,entries,this);
			
		}

		@Override
		public void playMedia(Attachment attachment, int position) {
			Message msg = obtainMessage(MESSAGE_RECEIVE_ATTACHMENT);
			msg.arg1 = position;
			msg.obj = attachment;
			msg.sendToTarget();
			
		}

		@Override
		public void openAttachment2(Attachment attachment, int position) {
			new Attachment.SaveToExternalTask(context, attachment, position, new WeakReference<Handler>(this)).execute();
			   
		}

		@Override
		public void showToast(int messageId, int duration) {
            Message msg = obtainMessage(MESSAGE_TOAST);
            msg.arg1 = messageId;
            msg.arg2 = duration;
            msg.sendToTarget();
		}

		private static class InsertAttachmentData {
	        public String path = null;
	        public ArrayList<Long> ids = null;
	        public InsertAttachmentData(String path, ArrayList<Long> ids) {
	               this.path = path;
	               this.ids = ids;
	        }
		 }


        /**
         * The dialog appears only if no finish message cancels the queued start within the
         * timeout, so short operations never flash a dialog.
         */
        public void showWebViewDialogDelayed(int timeout) {
            sendMessageDelayed(obtainMessage(MESSAGE_WEBVIEW_DIALOG_START), timeout);         
        }
        
        public void dismissWebViewDialog() {
            obtainMessage(MESSAGE_WEBVIEW_DIALOG_FINISH).sendToTarget();
        }
		 
		/**
		 * This uses the same delayed-start pattern as the web view dialog. Pairs with
		 * dismissProgressDialog, which removes a still-queued start.
		 */
		public void showProgressDialogDelayed(int timeout) {
			sendMessageDelayed(obtainMessage(MESSAGE_PROGRESS_DIALOG_START), timeout);			
		}
		
		public void dismissProgressDialog() {
			obtainMessage(MESSAGE_PROGRESS_DIALOG_FINISH).sendToTarget();
		}
		
		public void showSaveDialog() {
			obtainMessage(MESSAGE_SAVE_DIALOG).sendToTarget();
		}
		
		public void showDiscardDialog() {
			obtainMessage(MESSAGE_DISCARD_DIALOG).sendToTarget();
		}

		/**
		 * Debounced: a new request replaces any queued refresh, so rapid calls give one keyboard
		 * show, timeout ms after the last call.
		 */
		public void refreshBodyDelayed(int timeout) {
			if (hasMessages(MESSAGE_REFRESH_BODY)) { 
				removeMessages(MESSAGE_REFRESH_BODY);
			}
			sendMessageDelayed(obtainMessage(MESSAGE_REFRESH_BODY), timeout);
		}
		public void postUpdateQuoted(String quotedText) {
			Message msg = obtainMessage(MESSAGE_UPDATE_QUOTED);
			msg.obj = quotedText;
			msg.sendToTarget();
		}
		
		public void postUpdateBody(String quotedText) {
			Message msg = obtainMessage(MESSAGE_UPDATE_BODY);
			msg.obj = quotedText;
			msg.sendToTarget();
		}
		 
		public void postWaitForImage() {			
			obtainMessage(MESSAGE_WAIT_FOR_IMAGE).sendToTarget();
		}

		public boolean isTimeoutPending() {
			return hasMessages(MESSAGE_TIMEOUT);
		}
		
		/**
		 * Replaces any queued timeout, so at most one MESSAGE_TIMEOUT is ever queued.
		 * isTimeoutPending only checks whether it is still in the queue.
		 */
		public void startTimeout() {
			if (hasMessages(MESSAGE_TIMEOUT)) {
				removeMessages(MESSAGE_TIMEOUT);							
			}
			sendMessageDelayed(obtainMessage(MESSAGE_TIMEOUT), Long.MAX_VALUE);
		}
		
		public void cancelTimeout() {
			if (hasMessages(MESSAGE_TIMEOUT)) {
				removeMessages(MESSAGE_TIMEOUT);
			}
		}
		public void postAddReceiver(com.htc.lib1.cc.widget.recipientblock.ReceiverList contact) {
			Message msg = obtainMessage(MESSAGE_ADD_RECEIVER);
			msg.obj = contact;
			msg.sendToTarget();
		}
		
		public void postAddReceivers(ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> contacts) {			 
			Message msg = obtainMessage(MESSAGE_ADD_RECEIVERS);
			msg.obj = contacts;
			msg.sendToTarget();
		}

		public void postAccountList(MatrixCursor c) {			 
			Message msg = obtainMessage(MESSAGE_LOAD_ACCOUNT_LIST_COMPLETE);
			msg.obj = c;
			msg.sendToTarget();
		}

		public void postInsertImage(String path, int height, int width) {			 
			Message msg = obtainMessage(MESSAGE_INSERT_IMAGE);
			msg.obj = path;
			msg.arg1 = height;
			msg.arg2 = width;
			msg.sendToTarget();
		}
		
		private static class ImageEditData {
			public String path = null;
			public String editedPath = null;
			public Rect bounds = null;
			public int editAction = 0;
			public ImageEditData(String path, String outputPath, Rect bound, int action) {
				this.path = path;
				this.editedPath = outputPath;
				this.bounds = bound;
				this.editAction = action;
			}
		}
		
		public void postImageEdit(String path, String outputPath, Rect bound, int action) {			 
			Message msg = obtainMessage(MESSAGE_IMAGE_EDITING_COMPLETE);
			msg.obj = new ImageEditData(path, outputPath, bound, action);
			msg.sendToTarget();
		}
		
        /**
         * Debounced by 10 ms: repeated calls collapse into one plain-text request.
         */
        public void postInsertBodyMessage() {
            if (hasMessages(MESSAGE_GETPLAINTEXT)) {
                removeMessages(MESSAGE_GETPLAINTEXT);
            }
            Message m = obtainMessage(MESSAGE_GETPLAINTEXT);                
            sendMessageDelayed(m, 10);
        }

		public void postInsertAttachments(String attachments, ArrayList<Long> ids) {			 
			Message msg = obtainMessage(MESSAGE_INSERT_ATTACHMENT);
			msg.obj = new InsertAttachmentData(attachments, ids);
			msg.sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			// The base handler sees every message first; the cases below run only while the
			// activity is alive, not finishing and not cancelled.
			super.handleMessage(msg);
			if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "handleMessage>" + msg.what);
			ComposeActivity activity = this.activityRef.get();
			if (activity!=null) {
    			if (!activity.isFinishing() && !activity.cancelled) {
    				Bundle bundle = null;
    				switch (msg.what) {
                    case MESSAGE_FETCH_DONE:
                            long messageId =((Long)msg.obj).longValue();
                            // Every completed fetch id is recorded, but only the one matching
                            // mLastFetchId triggers the follow-up. Earlier completions just
                            // accumulate here.
                            if (activity.attachmentIds ==null) {
                                activity.attachmentIds =new ArrayList<Long>();
                            }
                            activity.attachmentIds.add(Long.valueOf(messageId));
                            if (messageId==activity.mLastFetchId) {                                    
                                int mode = msg.arg1;
                                DialogUtil.dismissDialogs(activity.getFragmentManager());                                   
                                // Mode 1 starts the contact load once; a task already created is
                                // not started again. Any other mode leaves the compose screen.
                                if (mode == 1) { 
                                    if (activity.contactCursorTask == null) {
                                        activity.contactCursorTask = new LoadDataTask(activity);
                                        activity.contactCursorTask.execute();
                                    }
                                } else {
                                    activity.exitComposeActivity();
                                }
                            }
                        break;
    				case MESSAGE_RECEIVE_ATTACHMENT:
    					MediaLauncher.play((Attachment) msg.obj, activity, msg.arg1, activity.attachmentAdapter, false);
    					break;
    				case MESSAGE_TOAST:
    					Toast.makeText(activity, msg.arg1, msg.arg2).show();
    					break;
    				case MESSAGE_BIND_ATTACHMENT:
    					if (msg.obj != null && ((View)msg.obj).getTag() != null) {
    						Attachment attachment = (Attachment)((View)msg.obj).getTag();
                            AttachmentSimpleListItem attachItem = (((AttachmentSimpleListItem)msg.obj));
                            attachItem.bindAttachment(attachment,activity.handlerRef, true);
    					}
    					break;
                    case MESSAGE_PROGRESS_DIALOG_START:  
                        bundle = new Bundle();
                        bundle.putString("message", activity.getString(R.string.wait_progressing));
					    DialogUtil.showDialogFragment(activity.getFragmentManager(), 2027,
                        bundle, null, false);
    					// Allows up to two dismissal retries if a finish message arrives after
    					// this dialog was shown.
    					retryCount = 2;
    					break;
					case MESSAGE_PROGRESS_DIALOG_FINISH:
						// If the delayed start is still queued, the dialog was never shown;
						// dropping the start is enough.
						if(hasMessages(MESSAGE_PROGRESS_DIALOG_START)) {
							if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_PROGRESS_DIALOG_FINISH> remove message successfully.");
							removeMessages(MESSAGE_PROGRESS_DIALOG_START);
							retryCount = 0;
							break;
						}
						
						if (DialogUtil.dismissDialogs(activity.getFragmentManager())) {
							if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_PROGRESS_DIALOG_FINISH> remove dialog successfully.");
							retryCount = 0;
							break;
						}
						if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_PROGRESS_DIALOG_FINISH> remove dialog fail, retry count:" + retryCount);
						// Retries at RETRY_TIME_OUT (300 ms) intervals while retryCount is above
						// zero. With the count of 2 set at start, that is at most 3 dismiss
						// attempts, about 600 ms apart in total.
						if (retryCount == 0) break;
						sendMessageDelayed(obtainMessage(MESSAGE_PROGRESS_DIALOG_FINISH), RETRY_TIME_OUT);
						retryCount--;

						break;

                    case MESSAGE_WEBVIEW_DIALOG_START:
                        if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_WEBVIEW_DIALOG_START");                                             
	                    DialogUtil.AppDialogFragment dialogFragment = DialogUtil.showDialogFragment(activity.getFragmentManager(), 1022,
	                            null, activity.dialogListener);
	                    if(dialogFragment != null) {
	                    	dialogFragment.setResumeCallback(new WebviewDialogResumeCallback(this)); 
	                    }

				        break;
                    case MESSAGE_WEBVIEW_DIALOG_FINISH:
                        if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_WEBVIEW_DIALOG_FINISH");                                             
                        if(hasMessages(MESSAGE_WEBVIEW_DIALOG_START)) {
                            if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_WEBVIEW_DIALOG_FINISH removeMessages");                                             
                            removeMessages(MESSAGE_WEBVIEW_DIALOG_START);
                        } else {
                            if(DebugFlags.debugLog)Logger.debug("ComposeActivity", "MESSAGE_WEBVIEW_DIALOG_FINISH removeDialogFragment");
                            DialogUtil.dismissDialogs(activity.getFragmentManager());
                        }
                        // Drops any duplicate finish still queued, so one dialog cycle gives a
                        // single focus and reset pass.
                        removeMessages(MESSAGE_WEBVIEW_DIALOG_FINISH);
                        if (activity.bodyEditText != null) {
                        	activity.bodyEditText.requestFocus();
                        	activity.bodyEditText.requestEditorFocus();
                        }
                        // Clears the flag set by MESSAGE_WAIT_FOR_IMAGE once the web view dialog
                        // is done.
                        activity.isModified = false; 

				        break;

					case MESSAGE_REFRESH_BODY:						
						activity.bodyEditor.showKeyboard();
						break;

					case MESSAGE_SAVE_DIALOG:
						DialogUtil.showDialogFragment(activity.getFragmentManager(), 1013,
	                             null,
	                             activity.dialogListener
	                            );
						break;
					case MESSAGE_DISCARD_DIALOG:
						DialogUtil.showDialogFragment(activity.getFragmentManager(), 1028, null, activity.dialogListener,
	                    		activity.cancelListener, null);
						break;

					case MESSAGE_UPDATE_BODY:
					// Body and quoted updates share this path; which editor gets the text depends
					// only on inlineEditing, not on the message type.
					case MESSAGE_UPDATE_QUOTED:						
						if (msg.obj == null && DebugFlags.debugLog) Logger.debug("ComposeActivity", "mUIHandler> obj is null, " + msg.what);
						String quotedText = (String) msg.obj;
						if(inlineEditing)
							activity.bodyEditor.replaceText(cachedFilePath, quotedText);
						else
						    activity.bodyEditText.replaceText(cachedFilePath, quotedText);
						activity.hasAppendedText = true;
						activity.markChanged(); 
                        activity.attachmentHolder.adjustSmartCommand();
                        if(DebugFlags.featureFlagB) Logger.debug("ComposeActivity", "mUIHandler success>"+inlineEditing+","+ quotedText + ", " + msg.what);
						break;
                    case MESSAGE_WAIT_FOR_IMAGE:
                        if (activity.isMimeHtml(activity.bodyMimeType)) {
                            activity.hasAppendedText = true;
                            activity.isModified = true;
                            // A 300 ms delay before showing the web view dialog, only for HTML
                            // bodies.
                            showWebViewDialogDelayed(300);
                        }

						break;
					case MESSAGE_ADD_RECEIVER:
						com.htc.lib1.cc.widget.recipientblock.ReceiverList r = (com.htc.lib1.cc.widget.recipientblock.ReceiverList) msg.obj;	
	                    activity.addRecipient(r.e,r.f,r.b,r.c);
						break;
					case MESSAGE_ADD_RECEIVERS:
						ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList> receivers = (ArrayList<com.htc.lib1.cc.widget.recipientblock.ReceiverList>) msg.obj;	
                        activity.addRecipients(activity.getComposeMode(), receivers);
						break;

					case MESSAGE_INSERT_ATTACHMENT:
						InsertAttachmentData attachmentData = (InsertAttachmentData)msg.obj;
						int thisMode;
						// A pending position of -1 or less means none. A stored position is used
						// once and then cleared, so the next insert falls back to the compose
						// mode.
						if (activity.mPendingCursorPosition>-1) {
							thisMode = activity.mPendingCursorPosition;
							activity.mPendingCursorPosition = -1;
						} else {
							thisMode = activity.getComposeMode();
						}
						// Only modes 0, 1 and 2 set addresses. Any other value changes nothing
						// here, yet the message is still marked changed below.
						switch (thisMode) {
						    case 0:
	                            activity.setReceiverAddresses(attachmentData.path, false, false, 0, attachmentData.ids);
	                            break;
	                        case 1:
	                            activity.setReceiverAddresses(attachmentData.path, false, false, 1, attachmentData.ids);
	                            break;
	                        case 2:
	                            activity.setReceiverAddresses(attachmentData.path, false, false, 2, attachmentData.ids);
	                            break;							
						}
						activity.markChanged();
						break;
					case MESSAGE_GETPLAINTEXT:
                        if (hasMessages(MESSAGE_SHOW_DIALOG_GETPLAINTEXT)) {
                            removeMessages(MESSAGE_SHOW_DIALOG_GETPLAINTEXT); 
                        }
                        Message m = obtainMessage(MESSAGE_SHOW_DIALOG_GETPLAINTEXT);                
				        if (activity.canSaveDraft()) {
				            activity.bodyEditor.postMessage(m);
				        } else if (activity.hasContent()) {
				            activity.bodyEditText.getPlainTextAsync(m);
				        }
				        break;
                    case MESSAGE_SHOW_DIALOG_GETPLAINTEXT:
                        if (activity.canSaveDraft()) {
                            activity.bodyEditor.dispatchMessage(msg);
                        } else if (activity.hasContent()) {
                            activity.adjustQuotedCursor(msg);
                        }
                        break;
                    case MESSAGE_ENABLE_QUOTED_AREA:
                        Boolean enabled = (Boolean) msg.obj;
                        if (activity.canSaveDraft()) {
                            activity.bodyEditor.setVisible(enabled.booleanValue());
                        } else if (activity.hasContent()) {
                            activity.setQuotedAreaEnabled(enabled.booleanValue());
                        }
                        break;
					case MESSAGE_IMAGE_EDITING_COMPLETE:						
						ImageEditData imageEditingData = (ImageEditData)msg.obj;
						// The values are kept in static fields so they outlive this message. When
						// isDirtyFlag is set, resizing waits and input is disabled meanwhile.
						if(imageEditingData.editAction == 7401) {
							cachedUrl = imageEditingData.path;
							cachedFilePath = imageEditingData.editedPath;
							mPendingBounds = imageEditingData.bounds;
                            if (!activity.isDirtyFlag.booleanValue()) {
                                activity.resizeImage(cachedUrl, cachedFilePath, mPendingBounds);
                            } else {
                                if (activity.canSaveDraft()) {
                                    activity.bodyEditor.setEditable(false);
                                } else if (activity.hasContent()) {
                                    ImeUtil.setSoftInputVisible(activity.appContext, activity.bodyEditText, false);
                                } 
                            }
						} else if(imageEditingData.editAction == 7402)
							activity.pickImage();
						else if(imageEditingData.editAction == 7403)
							activity.insertImageUri(imageEditingData.path);
						else if(imageEditingData.editAction == 7404)
						    activity.viewImage(imageEditingData.path);
						else if(imageEditingData.editAction == 7405)
						{
							activity.markChanged();
							activity.hasAppendedText = true;
	                        activity.attachmentHolder.adjustSmartCommand();
						}
						else 						
                            if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "IMAGE_EDITING_COMPLETE> not work:"+imageEditingData.editAction);
						break;
					case MESSAGE_LOAD_ACCOUNT_LIST_COMPLETE:
						MatrixCursor result = (MatrixCursor) msg.obj;
						// A null cursor is skipped and the adapter keeps its old cursor.
						if(result == null) {
							if (DebugFlags.debugLog)Logger.debug("ComposeActivity", "LOAD_ACCOUNT_LIST_COMPLETE> cursor maybe null in sync process");
							break;
						}
						// A single-account cursor requests a refresh before the cursor swap.
						if (result.getCount() == 1)
						    activity.attachmentBar.requestRefresh();
						activity.attachmentBar.changeCursor(result);
						activity.attachmentBar.setDarkMode(true);
						if(activity.actionBar != null && activity.actionBar.titleView != null) {
				            activity.actionBar.titleView.setAdapter(activity.attachmentBar);
				            activity.actionBar.titleView.setOnItemClickListener(new AccountListItemClickListener(this, activity));
						} else {
						    if (DebugFlags.debugLog)Logger.debug("ComposeActivity", "LOAD_ACCOUNT_LIST_COMPLETE> action bar or dropdron widget is null.");
						}
						break;
                    case MESSAGE_INSERT_IMAGE:
                        String imagePath, fileUri = null;
                        int width = 0, height = 0;
                        boolean discardInsert = false;
                        imagePath   = (String) msg.obj;
                        height      = msg.arg1;
                        width       = msg.arg2;
                        float fCurrentScale = 1;
                        if (activity.bodyEditor == null) {
                            if (DebugFlags.debugLog)Logger.debug("ComposeActivity", "INSERT_IMAGE_COMPLETE> mBodyTextHelper is null.");
                            break;
                        }
                        fCurrentScale = activity.bodyEditor.getScale();
                        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "INSERT_IMAGE_COMPLETE> fCurrentScale: "+fCurrentScale);
                        // The reported size is in scaled screen pixels and is converted back to
                        // content pixels. For example, 300x450 at scale 1.5 becomes 200x300. A
                        // scale of 0 or 1 is left as is, which also avoids dividing by zero.
                        if ((fCurrentScale != 1) && (fCurrentScale != 0)) { 
                            height = (int)(height / fCurrentScale);
                            width  = (int)(width / fCurrentScale);
                        }
                        if (DebugFlags.debugLog) Log.i("ComposeActivity", "INSERT_IMAGE_COMPLETE> height: "+height+", width: "+width);
                        // A zero dimension, including one that truncates to 0 after scaling,
                        // cancels the insert and shows dialog 2006 instead.
                        if ((width == 0 || height == 0)) {
                            discardInsert = true;                            
                        } 
                        if (discardInsert) {
                            if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "INSERT_IMAGE_COMPLETE> discard insert image"+width+", "+height);
                            DialogUtil.showDialogFragment(activity.getFragmentManager(), 2006, null, activity.dialogListener);
                            break;
                        }
                        fileUri = Uri.fromFile(new File(imagePath)).toString();
                        // The image goes into the quoted area only when no draft can be saved and
                        // there is content or no unsaved change; otherwise it goes into the body
                        // editor. Either editor is made non-editable before the insert.
                        if (!activity.canSaveDraft() && (activity.hasContent() || !activity.hasUnsavedChanges())) {
                            activity.bodyEditText.setEditable(false);
                            activity.bodyEditText.insertImage(fileUri, width, height);
                            if(DebugFlags.featureFlagB) Logger.debug("ComposeActivity", "INSERT_IMAGE_COMPLETE> insert image to quoted area, Path = "+imagePath+", fileUri = "+fileUri+", height: "+height+", width: "+width);
                        } else {
                            activity.bodyEditor.setVisible(false);
                            activity.bodyEditor.insertImageAt(fileUri, width, height);
                            if(DebugFlags.featureFlagB) Logger.debug("ComposeActivity", "INSERT_IMAGE_COMPLETE> insert image to body, Path = "+imagePath+", fileUri = "+fileUri+", height: "+height+", width: "+width);
                        }
                        break;
    				}
    			}
    			else {
    				if (DebugFlags.debugLog)Logger.debug("ComposeActivity", "ComposeActivity is finishing");
    			}
			}
		}

		private int retryCount = 0;
		private static final int RETRY_TIME_OUT = 300;


	/**
	 * These codes share one handleMessage switch and must stay distinct. The public ones are also
	 * sent from outside this class.
	 */
	private static final int MESSAGE_TOAST = 2054;
	private static final int MESSAGE_BIND_ATTACHMENT 	= 2027;
	private static final int MESSAGE_SAVE_DRAFT_COMPLETE = 2038;
	private static final int MESSAGE_FETCH_DONE			= 2039;
	private static final int MESSAGE_RECEIVE_ATTACHMENT = 2046;
	private static final int MESSAGE_PROGRESS_DIALOG_START = 9801;
	private static final int MESSAGE_PROGRESS_DIALOG_FINISH = 9802;
	private static final int MESSAGE_SAVE_DIALOG 		= 9806;
	private static final int MESSAGE_DISCARD_DIALOG		= 9807;
	private static final int MESSAGE_UPDATE_QUOTED   	= 9809;
	private static final int MESSAGE_UPDATE_BODY		= 9808;
	private static final int MESSAGE_REFRESH_BODY		= 9805;
	private static final int MESSAGE_ADD_RECEIVER		= 9812;
	private static final int MESSAGE_ADD_RECEIVERS		= 9813;
	private static final int MESSAGE_INSERT_IMAGE		= 9815;
	public static final int MESSAGE_INSERT_ATTACHMENT	= 9817;
	private static final int MESSAGE_TIMEOUT			= 9810;
	private static final int MESSAGE_WAIT_FOR_IMAGE = 9811;
	private static final int MESSAGE_IMAGE_EDITING_COMPLETE = 9816;
	public static final int MESSAGE_LOAD_ACCOUNT_LIST_COMPLETE = 9814;
	private static final int MESSAGE_GETPLAINTEXT	= 9818;
	private static final int MESSAGE_SHOW_DIALOG_GETPLAINTEXT	= 9819;
    public static final int MESSAGE_WEBVIEW_DIALOG_START    = 9803;
    public static final int MESSAGE_WEBVIEW_DIALOG_FINISH   = 9804;
	private static final int MESSAGE_ENABLE_QUOTED_AREA = 9820;
	}
	}
