/*
 * Opens a MIME message passed as intent data by copying it into the mail provider as a temporary
 * local message and showing it in the regular detail view. onResume shows a waiting dialog and
 * posts message 100 once; ViewerHandler then runs MessageLoader, which parses the stream and calls
 * importMessage. importMessage builds one list of provider operations: the message insert first,
 * then at most one body part, then attachment parts and an attachment flag update. That list is
 * applied with a single applyBatch call. After a successful import, onDestroy starts
 * TempMessageCleaner to remove the temporary copy.
 */
package com.htc.android.mail.mimemessage;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.htc.android.mail.AddressParser;
import com.htc.android.mail.ConversationGrouper;
import com.htc.android.mail.DateParser;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;
import com.htc.android.mail.MailUtils;
import com.htc.android.mail.StorageType;
import com.htc.android.mail.activity.TranslucentActivity;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.StorageControl;
import com.htc.lib1.common.io.stream.util.StreamUtils;
import com.htc.lib1.common.mime.MailMessage;
import com.htc.lib1.common.mime.MessagePart;
import com.htc.lib1.common.mime.MimeHelper;
import com.htc.lib1.common.mime.MimeParseException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class MimeViewer extends TranslucentActivity {

	/**
	 * Set from the intent in onCreate; MessageLoader may rewrite it to a parts URI before opening
	 * the stream.
	 */
	Uri sourceUri = null;
	/**
	 * Written by MessageLoader on its worker thread; non-null tells onDestroy that a temporary
	 * copy must be cleaned up.
	 */
	Uri importedUri = null;
	
	/**
	 * Index of the message insert in the batch, used as the back-reference for part rows and the
	 * flag update; starts at -1 and becomes 0 once insertMessageRow adds the insert.
	 */
	private int messageRowIndex = -1;
	
	/**
	 * Keeps the waiting dialog and the load request to one per activity instance instead of one
	 * per resume.
	 */
	private boolean loadStarted = false;
	
	@Override
	public final void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		if(MailSettings.debugLog)
			Logger.debug("MimeViewer", "onCreate()");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		sourceUri = intent.getData();
		
		// With no data URI there is nothing to load; finishing here also makes onResume skip the
		// load because isFinishing is true.
		if(sourceUri == null) {
			finish();
			return;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Removing the saved fragment state keeps the waiting or error dialog fragments from being
		// restored when the activity is recreated.
		if(outState.getParcelable("android:fragments") != null)
			outState.remove("android:fragments");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(MailSettings.debugLog)
			Logger.debug("MimeViewer", "onResume()");
		
		if(!isFinishing() && !loadStarted) {
			DialogUtil.showDialogFragment(getFragmentManager(), DialogFactory.DIALOG_ID_WAITING, null, dialogCallbacks);
			// ViewerHandler answers message 100 by starting MessageLoader on a new thread, keeping
			// parsing and provider work off the UI thread.
			uiHandler.sendMessage(uiHandler.obtainMessage(100));
			
			loadStarted = true;
		}
	}
	
	@Override
	protected final void onDestroy(){
		super.onDestroy();
		
		// if message import succeed, we have to delete this temp message
		if(importedUri != null) {			
			// Runs off the UI thread because it reads preferences and deletes through the content
			// resolver; the row is removed only when its reference count reaches zero.
			new Thread(new TempMessageCleaner(this)).start();
		}
	}
	
	/**
	 * Field initializers run at construction, so these helpers exist before onCreate even though
	 * they are declared here.
	 */
	public DialogUtil.AppDialogFragment.DialogHook dialogCallbacks = new DialogFactory(this);
	
	Handler uiHandler = new ViewerHandler(this);
	
	DialogInterface.OnKeyListener backKeyListener = new BackKeyListener(this);
	
	/***
	 * 
	 * @param message the parsed message
	 * @param dbOperationList the operations to which the message insert is added
	 * @return Index of the operation in container, use -1 to give up inserting
	 */
	private int insertMessageRow(MailMessage message, ArrayList<ContentProviderOperation> dbOperationList){
		// Decodes From, To and Cc and, when any of them or the subject is present, adds one insert
		// into the messages table and returns 0. With all three empty and no subject, it adds
		// nothing and returns -1.
		ContentValues values = new ContentValues();
		
		int rowIndex = -1;
		
		String from = AddressParser.MimeDecoder.decode(MimeHelper.decodeHeader(message.getHeader("From")));
		String to = AddressParser.MimeDecoder.decode(MimeHelper.decodeHeader(message.getHeader("To")));
		String cc = AddressParser.MimeDecoder.decode(MimeHelper.decodeHeader(message.getHeader("Cc")));
		String subject = message.getSubject();
		
		if(MailSettings.detailLog) {
			Logger.debug("MimeViewer", from+","+to+","+cc+","+subject+","+message.getHeader("Date"));
		} 
		
		// To check if a empty message is loaded
		if("".equals(from) && "".equals(to) && "".equals(cc) && subject == null)
			rowIndex = -1;
		else {
			
			long[] groupArray = new long[1];
			// computeGroup returns the category and writes the group pseudo id into the
			// one-element array used as an out-parameter.
			String category = ConversationGrouper.computeGroup(from, to, subject, cc, null, null, groupArray);
			long groupPseudoId = groupArray[0];
			
			// A null result stores both sender name and address as null.
			HashMap<String, String> result = AddressParser.parseSender(from, "utf-8", "utf-8");
			values.put("_account", 9223372036854775806L);
			values.put("_from", result==null ? null : result.get("from"));
			values.put("_fromEmail", result==null ? null : result.get("fromEmail"));
			values.put("_to", to);
			values.put("_cc", cc);
			values.put("_subject", subject);
			values.put("_subjtype", "");

			int importance = MailUtils.parseImportance(message.getHeader("Importance"));
			values.put("_importance", importance);
			
			// We get time by calendar when the message has no such information.
			long date = Calendar.getInstance().getTimeInMillis();
			
			// sometimes Date field's format will be wrong
			if(message.getHeader("Date") != null){
				// DateParser returns null for a malformed header, leaving the current time set
				// above.
				Calendar c = DateParser.parse(message.getHeader("Date"));
				if(c != null) date = c.getTimeInMillis();
			}
						
			values.put("_date", date);
			values.put("_internaldate", date);
			values.put("_uid", Integer.MAX_VALUE);
			
			values.put("_readtotalsize", 100);
			values.put("_downloadtotalsize", 100);
			values.put("_messagesize", 100);
			values.put("_readsize", 100);
			
			values.put("_flags", 0);
			
			String messageId = message.getHeader("Message-ID");
			// Whitespace and angle brackets are stripped, so " <abc@host> " is stored as
			// "abc@host".
			if(messageId != null)
				values.put("_messageid", messageId.trim().replace("<", "").replace(">", ""));
			
			values.put("_group", category);
			values.put("_groupPseudo", groupPseudoId);
			
			values.put("_mailboxId", 2147483447);
			values.put("_local", 1);
			
			ContentProviderOperation message_operation;
			message_operation = ContentProviderOperation.newInsert(MailProviderContract.messages).withValues(values).build();
			dbOperationList.add(message_operation);
			
			// From its initial -1 this gives 0, the position of the message insert as the batch's
			// first operation.
			messageRowIndex++;
			rowIndex = 0;
		}
		return rowIndex;
	}
	
	/**
	 * Collects HTML, or plain text while no HTML has been seen, each capped at 819200 characters,
	 * and adds one part insert for the chosen body; HTML wins when both exist. No insert is added
	 * when both are empty.
	 */
	private void insertBodyParts(MailMessage message, ArrayList<ContentProviderOperation> dbOperationList, ArrayList<MessagePart> bodies){
		StringBuilder htmlBody = new StringBuilder();
		StringBuilder textBody = new StringBuilder();
		// Select the body
		
		for(MessagePart bodyPart : bodies) {
			if(bodyPart.getMimeType().equalsIgnoreCase("text/html")) {
				
				if(htmlBody.length() <= 819200L) {
					// The remaining budget is the read limit: with 800000 characters gathered, the
					// next part gets at most 19200.
					htmlBody.append(MimeHelper.getTextContent(bodyPart, 819200L-htmlBody.length()));
					if(MailSettings.verboseCharsetLog)
						Logger.debug("MimeViewer", "Html:"+htmlBody);
				}else{
					if(MailSettings.debugLog)
						Logger.debug("MimeViewer", "Due to Htmlbdoy is large. stop get the content." +htmlBody.length());
					break;
				}
				
			} else if((htmlBody == null || htmlBody.length() == 0) && bodyPart.getMimeType().equalsIgnoreCase("text/plain")) {
				
				// A plain part read before an HTML part stays in textBody but is not inserted once
				// HTML exists.
				if(textBody.length() <= 819200L) {
					textBody.append(MimeHelper.getTextContent(bodyPart, 819200L-textBody.length()));
					if(MailSettings.verboseCharsetLog)
						Logger.debug("MimeViewer", "Plain:"+textBody);
				}else{
					if(MailSettings.debugLog)
						Logger.debug("MimeViewer", "Due to Textbody is large. stop get the content." +textBody.length());
					break;
				}
				
			} else {
				if(MailSettings.debugLog)
					Logger.debug("MimeViewer", "Unknown body:"+bodyPart.getMimeType() +", "+ bodyPart.getContentType());
			}
		}
		
		// insert body parts
		ContentProviderOperation part_operation;
		ContentValues values = new ContentValues();
		values.put("_filename", "");
		values.put("_cid", "");
		values.put("_contenttype", "");
		values.put("_account", 9223372036854775806L);
		values.put("_flags", 0);
		
		if(htmlBody != null && htmlBody.length() > 0) {
			values.put("_mimetype", "text/html");
			values.put("_text", htmlBody.toString());
		
			// The _message column is filled from the result at messageRowIndex, the message insert
			// applied earlier in the same batch.
			part_operation = ContentProviderOperation.newInsert(MailProviderContract.parts).withValues(values)
	        .withValueBackReference("_message", messageRowIndex)
	        .build();
		}
		else if(textBody != null && textBody.length() > 0) {
			values.put("_mimetype", "text/plain");
			values.put("_text", textBody.toString());
		
			part_operation = ContentProviderOperation.newInsert(MailProviderContract.parts).withValues(values)
	        .withValueBackReference("_message", messageRowIndex)
	        .build();
		} else {
			part_operation = null;
			Logger.warn("MimeViewer","no body inserted");
		}
		
		if(part_operation != null)
			dbOperationList.add(part_operation);
	}
	
	/**
	 * Writes each attachment body to a new file in the mail storage and adds a part insert with
	 * its path, size and storage type, linked to the message by back-reference. A non-empty
	 * Content-ID makes a part INLINE unless its disposition type is "attachment". Copy errors
	 * propagate, so importMessage applies no batch.
	 */
	private void insertAttachments(MailMessage message, ArrayList<ContentProviderOperation> dbOperationList, ArrayList<MessagePart> atts) throws MimeParseException, IOException {
		// inserts attachment parts
		ContentProviderOperation part_operation;
		ContentValues values = new ContentValues();
		
		int inlineImageCount = 0;
		int attachmentCount = 0;
		
		for(MessagePart att : atts) {
			
			// The values object is shared across iterations, so clearing it keeps the previous
			// attachment's fields out.
			values.clear();
			
			// Uses the Content-Type name parameter, falling back to the Content-Disposition
			// filename.
			String fn = MimeHelper.getHeaderParameter(MimeHelper.unfold(att.getContentType()), "name");
			if (fn == null) fn = MimeHelper.getHeaderParameter(MimeHelper.unfold(att.getDisposition()), "filename");
			

			String disp = att.getDisposition();
			String dispValue = null;
			String dispType = null;
			if(disp != null) {
				dispValue = MimeHelper.getHeaderParameter(disp, "size");
				if(dispValue != null) {
					Long.parseLong(dispValue);
				}			
				dispType = MimeHelper.getHeaderParameter(disp, null);
				if (dispType == null) dispType = null;
			}
			
			InputStream in = att.getBody().getInputStream();
			values.put("_filename", fn);
			
			// An inline image needs a Content-ID
			String contentId = (att.getContentId() == null) ? null : att.getContentId().trim().replace("<", "").replace(">", "");
			int type = StorageType.ATTACHMENT;
			if(contentId != null && contentId.length()>0){
				type = StorageType.INLINE;
				if(dispType != null && dispType.toLowerCase(Locale.US).equals("attachment")){
					type = StorageType.ATTACHMENT;
				}
			}
			
			String fileName = null;
			if(type == StorageType.ATTACHMENT) {
				// The random UUID prefix keeps attachments with equal names from sharing a file.
				fileName = StorageControl.getStoragePath(getApplicationContext(), 1, ".Mail", UUID.randomUUID()+"-"+MailUtils.encodeFileName(fn), StorageType.ATTACHMENT, 9223372036854775806L);
				attachmentCount++;
			} else {
				fileName = StorageControl.getStoragePath(getApplicationContext(), 1, ".Mail", UUID.randomUUID()+"-"+MailUtils.encodeFileName(fn), StorageType.INLINE, 9223372036854775806L);
				inlineImageCount++;
			}
			long filesize = -1;
			FileOutputStream out = null;
			try{
				out = new FileOutputStream(fileName);
				// The byte count returned by copy becomes _filesize.
				filesize = StreamUtils.copy(in, out);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				com.htc.android.mail.CharsetUtil.closeStream(in,MailSettings.debugLog, "MimeViewer", "can't close inputStream ");
				com.htc.android.mail.CharsetUtil.closeStream(out, MailSettings.debugLog, "MimeViewer", "can't close FileOutputStream ");
			}
			
			values.put("_mimetype", att.getMimeType());
			values.put("_text", "");
			
			values.put("_cid", contentId);
			values.put("_contenttype", type);

			values.put("_account", 9223372036854775806L);
			values.put("_flags", 0);

			values.put("_filepath", fileName);
			values.put("_filesize", filesize);
			
			part_operation = ContentProviderOperation.newInsert(MailProviderContract.parts).withValues(values)
            		         .withValueBackReference("_message", messageRowIndex)
				            . build();
			dbOperationList.add(part_operation);
		}
		
		if(attachmentCount > 0) {
			// make incAtt true
			values.clear();
			values.put("_incAttachment", 1);
			// The empty selection slot is filled by withSelectionBackReference with the new
			// message's id, so only that row is updated.
			part_operation = ContentProviderOperation.newUpdate(MailProviderContract.messages).withValues(values).withSelection("_id = ?" , new String[1])
				.withSelectionBackReference(0, messageRowIndex)
				.build();
			dbOperationList.add(part_operation);
		}

	}
	
	/**
	 * Returns the message URI from the first batch result, or null when the message is null or
	 * empty, or when any step throws. An empty message also posts 101 to show the error dialog.
	 */
	final Uri importMessage(MailMessage message){
		Uri resultUri = null;
		
		if(message != null){
			
			int msgRowIndex; // the index of the new message in this insert operation
			ArrayList<MessagePart> bodyParts;
			ArrayList<MessagePart> attachmentParts;
			
			ArrayList<ContentProviderOperation> dbOperationList = new ArrayList<ContentProviderOperation>();
			try{
				
				// Insert messages table
				msgRowIndex = insertMessageRow(message, dbOperationList);
				
				if(msgRowIndex == -1){
					// -1 means no message inserted
					uiHandler.sendMessage(uiHandler.obtainMessage(101));
				}else{
					bodyParts = new ArrayList<MessagePart>();
					attachmentParts = new ArrayList<MessagePart>();
					MimeHelper.collectParts(message, bodyParts, attachmentParts);
					
					// Insert parts table
					insertBodyParts(message, dbOperationList, bodyParts );
					// Insert part table
					insertAttachments(message, dbOperationList, attachmentParts );
					
					ContentResolver resolver = getApplicationContext().getContentResolver();
					// Nothing reaches the provider before this call, so a failure in the helpers
					// above applies no operation.
					ContentProviderResult[] results = resolver.applyBatch("mail", dbOperationList);
					for(int i = 0; i< results.length;i++){
						// Only results[0] is kept because the message insert is first in the
						// batch; later results are only logged.
						resultUri = (i == 0) ? results[i].uri : resultUri;
						if(MailSettings.debugLog)
							Logger.debug("MimeViewer", "Insert result:"+results[i].uri +"," + results[i].count);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return resultUri;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(MailSettings.debugLog)
			Logger.debug("MimeViewer", "onActivityResult requestCode = " + requestCode);
		
		// Code 1 is the detail view started by MessageLoader; finishing here leads to the cleanup
		// in onDestroy.
		switch(requestCode){
		case 1:
			finish();
			break;
		}
	}

}
