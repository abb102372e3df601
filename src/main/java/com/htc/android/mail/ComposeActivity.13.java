package com.htc.android.mail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import com.htc.android.mail.activity.MailActivity;
import com.htc.android.mail.compose.ComposeEditorListener;
import com.htc.android.mail.compose.ComposeUtil;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.server.SmtpServer;
import com.htc.android.mail.util.ActivityCallback;
import com.htc.android.mail.util.EmailAddressAdapter;
import com.htc.android.mail.util.ImeUtil;
import com.htc.android.mail.widget.ComposeQuotedArea;
import com.htc.lib1.popup.widget.HtcAutoCompleteTextView;
import com.htc.lib1.popup.widget.HtcEditText;
import com.htc.lib1.cc.widget.recipientblock.ReceiverList;
import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class ComposeActivity extends MailActivity
{
	private static String IMAGE_PATH_KEY = "image_path";
	private static String IMAGE_HEIGHT_KEY = "image_height";

	HtcEditText subjectText;
    Context appContext;
    
	private String accountName;
	private String composeTag;
	ComposeWebView bodyEditText;
    Account account;
	ComposeEditorListener bodyEditor;
	
	int mode;
    EmailAddressAdapter accountHolder;

	boolean attachmentsFull;
    int attachmentCount;
    
	private int hasOtherAction;
	private int attachmentCount2;
	
	private String bodyTail;
	private String ccAddresses;
	private String bccAddresses;
    private String bodyMimeType;
	private Account otherAccount;

	HtcAutoCompleteTextView toField;
	HtcAutoCompleteTextView ccField;
	HtcAutoCompleteTextView bccField;
	private ArrayList<String> attachmentPaths;

	ToAddressAdapter toAdapter;
	CcAddressAdapter ccAdapter;
	BccAddressAdapter bccAdapter;
    
	private ComposeQuotedArea quotedArea;
	private ArrayList<RelatedInfo> relatedInfos;

    public static class ScrollCallback implements ComposeUtil.ComposeCallback
    {

      private  ComposeActivity activity;
    	
    	public ScrollCallback(ComposeActivity activity){
    	    this.activity = activity;
    	}
    	
		@Override
		public void onComplete() {
			if(activity.changeTracking && activity.initialized){
				activity.flushPendingLayout();
				activity.scrollView.setScrollViewCallBack(null);
				
			}
		}

    }

	private class ActivityCallbackHandler extends ActivityCallback.EmptyCallback
	{
		@Override
		public void onEnter()
		{
			setInsetActionMode(false);
		}
		@Override
		public void onLeave()
		{
			cleanupTempFiles();
		}
	};
	
    
	class ComposeTextWatcher2 implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s){			
			if(!isSuppressSave)
				markChanged();
			
			isSuppressSave = false;
		}

		@Override
		public void beforeTextChanged(CharSequence s,int start,int count,int after){	
		}
		@Override
		public void onTextChanged(CharSequence s,int start,int before,int count){
		}
	}
	
    private void setupReplyAll(Cursor cursor) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupReplyAll>");
 
        bodyEditor.hideKeyboard();
        toField.clearFocus();

        subjectText.setText(addSubjectPrefix(cursor.getString(cursor.getColumnIndexOrThrow("_subject")),
                getText(R.string.compose_re).toString()));

        String fromName = cursor.getString(cursor.getColumnIndexOrThrow("_from"));
        String fromAddr = cursor.getString(cursor.getColumnIndexOrThrow("_fromEmail"));
        ArrayList<Rfc822Token> fromList = null;
        
        String replyToStr = cursor.getString(cursor.getColumnIndexOrThrow("_replyTo"));
        fromList = new ArrayList<Rfc822Token>();
        fromList = AddressParser.parseAddresses(replyToStr, false);

        if (fromList != null && fromList.size()==1){
            fromName = fromList.get(0).name.equals("")? null : fromList.get(0).name;
            fromAddr = fromList.get(0).address;
        }

        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupReplyAll>0");
        
        MailUtils.logValue("ComposeActivity", "setupReplyAll> fromAddr: ", fromAddr);
        String toAddrs = cursor.getString(cursor.getColumnIndexOrThrow("_to"));

        String myToAddr = formatAddress(fromName, fromAddr, false) + ", " + toAddrs;
        if (myToAddr != null && !myToAddr.isEmpty()) {
                setReceiverAddresses(myToAddr, true, true, 0, null);
        }
        MailUtils.logValue("ComposeActivity", "setupReplyAll> to: ", myToAddr);

        String ccAddrs = cursor.getString(cursor.getColumnIndexOrThrow("_cc"));
        if (ccAddrs != null && !ccAddrs.isEmpty()) {
        	setReceiverAddresses(ccAddrs, true,true, 1, null);
        }
        MailUtils.logValue("ComposeActivity", "setupReplyAll> cc: ", ccAddrs);

        ArrayList<ReceiverList> receiverList = getReceiversForBlock(1);

    	if(receiverList!= null && receiverList.size()>0){
            showCcIfNeeded();
    	}
    	
        clearErrorState(0);
        if ((account != null) && (account.getReplyWithText() == 1)) {
            if (!isQuotedTextNeeded(bodyMimeType)) return;
        } else {
        	setQuotedVisible(false);
        }

		if(bodyEditor!=null)
			bodyEditor.setPendingSave(true);
  
        scrollBodyText();
        
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupReplyAll<");
    }

    private void setupOutCompose(Intent intent, Cursor cursor){
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupOutCompose>");

    	Rfc822Token rootaddr;
    	String myuri = intent.getDataString();
    	String[] addrarr =  myuri.split(":");
    	if(addrarr.length > 2 &&(addrarr[1] != null) && addrarr[1].length() > 0){    		
    		if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "outCompose:" + addrarr[1]);
    		if(!addrarr[1].contains(";")){
            	rootaddr = new Rfc822Token();
            	rootaddr.address = addrarr[1];
            	rootaddr.name = null;
    			addRecipient(addrarr[1], null, -1L, -1L);
    		}
    		else{
    			String[] array =  addrarr[1].split(";");
    			for(int j = 0; j < array.length; ++j){
                	rootaddr = new Rfc822Token();
                	rootaddr.address = array[j];
                	rootaddr.name = null;
        			addRecipient(array[j], null, -1L, -1L);
    			}
    		}
    	}
    	subjectText.setText(intent.getStringExtra("subject"));
    	bodyEditor.setTitle2(intent.getStringExtra("body"));
        attachmentPaths = intent.getStringArrayListExtra("attachment");
    	if(attachmentPaths != null){    
            if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "outcompose attachlist is not null");
    		String[] projection = { "_filereference"};
    		for(int i = 0; i < attachmentPaths.size(); ++i){
            	File file = new File (attachmentPaths.get(i));
            	if(file.exists()){
                     if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setMedia2 a>"+attachmentPaths.get(i));

                    Cursor cursor1 = null;                    

                    int flags = -1;
                    
                    String index = null;
                    String fileRef= null;
                    String encode = null;
                    boolean hasFileRef = false;
                    
            		if (account.isSpecialType()) {
                        StringBuilder where = new StringBuilder("_filepath=");
                        DatabaseUtils.appendEscapedSQLString(where, (String) attachmentPaths
                                .get(i));
                       cursor1 = getContentResolver().query(
                                MailProviderContract.PART_CONTENT_URI, projection,
                                where.toString(), null, null);
                       if (cursor1 != null && cursor1.moveToFirst()) {
                            
                            flags = cursor1.getInt(cursor1
                                    .getColumnIndexOrThrow("_flags"));
                            index = cursor1.getString(cursor1
                                    .getColumnIndexOrThrow("_index"));
                            encode = cursor1.getString(cursor1
                                    .getColumnIndexOrThrow("_encode"));
                            fileRef = cursor1.getString(cursor1
                                    .getColumnIndexOrThrow("_filereference"));
                            hasFileRef = (fileRef != null && fileRef
                                    .length() > 0) ? true : false;
                        }
                       closeCursor(cursor1);
            		}

            		addMedia(0L,AttachmentEncoder.getMimeType(SmtpServer.getFileName(attachmentPaths.get(i))), attachmentPaths.get(i), SmtpServer.getFileName(attachmentPaths.get(i)), UUID.randomUUID().toString()            				
                        			, null,hasFileRef,fileRef, index, encode,flags) ;       				            		
            	}else{
                    if (DebugFlags.debugLog) Logger.debug("ComposeActivity", " no file name");
            	}
            }
            setAttachSwitch(attachmentCount, attachmentsFull);
    	}else{
            if (DebugFlags.debugLog) Logger.debug("ComposeActivity", " attachlist is null");
    	}
        
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupOutCompose<");
    }
    
    private void setupCompose(String to)
    {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupCompose>");

        clearErrorState(0);
    	if (!TextUtils.isEmpty(to)){
            MailUtils.logValue("ComposeActivity", "setupCompose> attendee: ", to);

            if(TextUtils.isEmpty(accountName)){
        		accountName = to;
        	}
        	else{
        		StringBuffer sb = new StringBuffer(accountName);
        		sb.append(";").append(to);
        		accountName = sb.toString();
        	}
    	}

        MailUtils.logValue("ComposeActivity", "setupCompose> replyAddr: ", accountName);
        MailUtils.logValue("ComposeActivity", "setupCompose> replyName: ", composeTag);
        
        
        if (accountName != null) { 
            ArrayList<Rfc822Token> fromList = new ArrayList<Rfc822Token>();
            fromList = AddressParser.parseAddresses(accountName, false);
            if(fromList != null && fromList.size() > 1)
            {
            	parseAndSetRecipients(accountName);
    	    }
            else
            {
            	ReceiverList newtmpReceiver = new ReceiverList();
            	newtmpReceiver.e = accountName;
            	newtmpReceiver.f = composeTag;
            	Rfc822Token token = new Rfc822Token();
            	token.name = composeTag;
            	token.address = accountName;
            	
    			addRecipient(accountName, newtmpReceiver.f, -1L, newtmpReceiver.c);
             }
            
            
            if (subjectText.getText().toString().length() <= 0) {
                subjectText.requestFocus();
            } else {
            	
            	if(bodyEditor!=null)
            		bodyEditor.setPendingSave(true);
            	
                registerIdleHandler();
            }
        } else {
            toField.requestFocus();
        }
        
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupCompose<");
        
    }
    
    private void setupEditDraft(Cursor cursor) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupEditDraft>");
    	        
        String dSubjectContent = cursor.getString(cursor.getColumnIndexOrThrow("_subject"));
        subjectText.setText(dSubjectContent);
        
        
        String dToRecipient = cursor.getString(cursor.getColumnIndexOrThrow("_to"));
        boolean hasRecipient = false;
        if (dToRecipient != null && dToRecipient.length() > 0) {
            hasRecipient = true;
        }
        setReceiversFromString(dToRecipient, 0);


        String dCCRecipient = cursor.getString(cursor.getColumnIndexOrThrow("_cc"));
        if (dCCRecipient != null && dCCRecipient.length() > 0) {
        	hasRecipient = true;
        }
        setReceiversFromString(dCCRecipient, 1);
        
        String dBCCRecipient = cursor.getString(cursor.getColumnIndexOrThrow("_bcc"));
        if (dBCCRecipient != null && dBCCRecipient.length() > 0) {
        	hasRecipient = true;
        }
        setReceiversFromString(dBCCRecipient, 2);

        ArrayList<ReceiverList> ccreceiverList = getReceiversForBlock(1);
        ArrayList<ReceiverList> bccreceiverList = getReceiversForBlock(2);
        
    	if((ccreceiverList!= null && ccreceiverList.size()>0) 
        		|| (bccreceiverList!= null && bccreceiverList.size()>0)){
            showCcIfNeeded();
    	}
        String recipient = null;
        if (cursor != null) {
            recipient = cursor.getString(cursor.getColumnIndexOrThrow("_toString"));
            if(recipient != null && toField != null)
            	toField.setText(recipient);
            
            recipient = cursor.getString(cursor.getColumnIndexOrThrow("_ccString"));
            if(recipient != null){
            	initCcBccBlock(); 
            	if(ccField != null)
            		ccField.setText(recipient);
            }

            recipient = cursor.getString(cursor.getColumnIndexOrThrow("_bccString"));
            if(recipient != null){
            	initCcBccBlock(); 
            	if(bccField != null)
            		bccField.setText(recipient);
            }

        }
        		
		if (bodyMimeType.contains("text/html")) {
			String _body = translateCidToUri(bccAddresses, relatedInfos);
			bodyEditor.insertLink(_body);
			if(!"".equals(bodyTail)) {
				if (!isQuotedTextNeeded(bodyMimeType)) return;
			} else if(quotedArea != null){
				quotedArea.setComposeQuotedAreaVisibility(false);
            }
        } else {
			bodyEditor.insertLink(bccAddresses);
	        if (!"".equals(ccAddresses)) {
	            if (!isQuotedTextNeeded(bodyMimeType)) return;
	        } else if(quotedArea != null){
				quotedArea.setComposeQuotedAreaVisibility(false);
	        }
        }
        
        if(hasRecipient){ 
            if(bodyEditText != null
         		   && bodyEditor.getSelectionStart() == 8){
            	Looper.myQueue().addIdleHandler(new FocusIdleHandler(this));
            }else{
            	
            	if(bodyEditor!=null)
            		bodyEditor.setPendingSave(true);
            	
            	registerIdleHandler();
            }
        }else{
        	if(toField != null){
    			toField.requestFocus();
    			ImeUtil.setSoftInputVisible(appContext, toField, true);
        	}
        }
        
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "setupEditDraft<");
        
    }
    
    
	private void handleMailToScheme(Intent intent, Uri uri){

        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "actionSchemeOfMailTo>");

		final String action = intent.getAction();
		if(Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)){

	        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "action>ACTION_SENDTO");

	        CharSequence subjectExtra = intent.getCharSequenceExtra("subject");
	        if(subjectExtra == null) subjectExtra = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
            if(subjectExtra != null) subjectText.setText(subjectExtra);

            CharSequence body = intent.getCharSequenceExtra("body");			
			String type = intent.getType();
			CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
			CharSequence html_text = intent.getCharSequenceExtra(Intent.EXTRA_HTML_TEXT);
			if ((text != null && html_text == null) && type == null)  {
				// text, use plain text
				type = "text/plain";
			}
			
			if(body == null){
				// if both text and html-text exist, html-text has higher piority
				if (!"text/plain".equalsIgnoreCase(type)) {
					text = html_text != null ? html_text : text;
				} else {
					text = text != null ? text : body;
				}				
			}
			else{
				text = body;
			}
			if (text != null) {
				if (text instanceof Spanned) {
					bodyEditor.setTitle2(Html.toHtml((Spanned) text));
				} else {
					if ("text/html".equalsIgnoreCase(type))
						bodyEditor.setTitle2(text.toString());
					else {
						String _body = text.toString();
						bodyEditor.setTitle2(buildSignatureDiv(_body));							
					}						
				}
			}					
			
			if(intent.hasExtra(Intent.EXTRA_STREAM)){
				Uri attachment = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if(attachment == null){
					String stream = intent.getStringExtra(Intent.EXTRA_STREAM);
					if(stream != null){
						attachment = Uri.parse(stream);
					}
				}			
				if(attachment != null){
					addMultipleAttachments(intent, new Uri[]{attachment}, false, 753);	
				}			
			}
					
		}
		
		String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
		if(to != null){
			String toStr = joinAddresses(to);
			setReceiverAddresses(toStr, false, false, 0, null);
		}
		
		String path = uri.getEncodedSchemeSpecificPart();
		if (path != null) {
			setRecipientsFromMailto(path);
			attachmentPaths = intent.getStringArrayListExtra("attachment");
			addAttachmentPaths(attachmentPaths, intent, false, 753);
		}
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "actionSchemeOfMailTo<");
	}
    
    private void handleSendMultiple(String action, Intent intent) {
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "actionSendMutiple>");
    	boolean isMultiple = Intent.ACTION_SEND_MULTIPLE.equals(action);
    	String type = intent.getType();
    	if(!isMultiple && intent.hasExtra(Intent.EXTRA_STREAM)
				&& (type== null || !type.equals("text/x-vcard"))){
			Uri attachment = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if(attachment == null){
				String stream = intent.getStringExtra(Intent.EXTRA_STREAM);
				if(stream != null){
					attachment = Uri.parse(stream);
				}
			}
			if(attachment == null)
				return;
			
			addMultipleAttachments(intent, new Uri[]{attachment}, false, 753);	
    	}else if (intent.getByteArrayExtra("result")!= null) {
			if(type.equals("text/x-vcalendar")){
                if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "text/x-vcalendar>");

				byte[] vcs = intent.getByteArrayExtra("result");
				String vcalString = new String(vcs);
				String fileName = intent.getStringExtra("title");
				fileName = sanitizeFileName(fileName);
				if(DebugFlags.featureFlagB){
					Logger.debug("ComposeActivity", "vcs, fileName>" + fileName);
				}
				
				if(fileName != null && !fileName.equals(""))
					fileName = fileName+ ".vcs";
				else
					fileName = "vcs" + ".vcs";

				if(DebugFlags.featureFlagB){
					Logger.debug("ComposeActivity", "got vCalendar>" + fileName);
				}
					
				try {
					String fileurl = writeCalendarFile(vcalString, fileName);
					String uuid = UUID.randomUUID().toString();
					addMedia(0L, type, fileurl, fileName, uuid + fileName, null, false, null,null,null,-1);
					setAttachSwitch(attachmentCount, attachmentsFull);
				} catch (Exception e) {
					Logger.error("ComposeActivity", "attach vcard fail>", e);
				}
				
			}else if (type.equals("text/x-vcard")) {
				String fileName;
				int vcard_count = intent.getIntExtra("result_num", 1);
				vcard_count = vcard_count > 0 ? vcard_count : 0; 
				Logger.debug("ComposeActivity", "attach vcard count>" + vcard_count);
				for(int i = 0; i < vcard_count ; i++){
					byte[] vc;
					if (i == 0) {
						 vc = intent.getByteArrayExtra("result");
						 fileName = intent.getStringExtra("name");
					}else{						 
						 vc = intent.getByteArrayExtra("result"+i);
						 fileName = intent.getStringExtra("name"+i);
					}
					
					if(fileName == null || fileName.length() == 0){
						fileName = "Unnamed" + attachmentCount;
					}
					
					fileName = fileName + "_" + i + ".vcf";

					if(DebugFlags.featureFlagB){
						Logger.debug("ComposeActivity", "got vCard>" + fileName + " count= " + i);
					}
						
					try {
						String fileurl = writeVCardFile(vc, fileName);
						String uuid = UUID.randomUUID().toString();
						addMedia(0L, type, fileurl, fileName, uuid + fileName, null, false, null,null,null,-1);
						setAttachSwitch(attachmentCount, attachmentsFull);
					} catch (Exception e) {
						Logger.error("ComposeActivity", "attach vcard fail>", e);
					}
				}				
			}
    	}else if(!TextUtils.isEmpty(type) && type.equals("text/x-vcard")) {
        	Uri attachment = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if(attachment == null){
				String stream = intent.getStringExtra(Intent.EXTRA_STREAM);
				if(stream != null){
					attachment = Uri.parse(stream);
				}
			}
			if(attachment == null)
				return;
			
			addMultipleAttachments(intent, new Uri[]{attachment}, false, 753);	
    	}
    	
    	String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
		String toStr = joinAddresses(to);
		setReceiverAddresses(toStr, false, false, 0, null);
 	
		String[] cc = intent.getStringArrayExtra(Intent.EXTRA_CC);
		String ccStr = joinAddresses(cc);
		setReceiverAddresses(ccStr, false, false, 1, null);


		String[] bcc = intent.getStringArrayExtra(Intent.EXTRA_BCC);
		String bccStr = joinAddresses(bcc);
		ComposeActivity.this.setReceiverAddresses(bccStr, false, false, 2, null);

		
		String body = intent.getType();
		CharSequence txt = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		CharSequence txtHtml = intent.getCharSequenceExtra(Intent.EXTRA_HTML_TEXT);
		
		if ((txt != null && txtHtml == null) && body == null)		
			body = "text/plain";

		CharSequence content = null;
		if ("text/plain".equalsIgnoreCase(body))
			content = body != null ? txt : content;		
		else
			content = txtHtml != null ? txtHtml : txt;		
		
		if ( content != null) {
			if (content instanceof Spanned) {
				bodyEditor.setTitle2(Html.toHtml((Spanned) content));
			} else {
				if ("text/html"
						.equalsIgnoreCase(body))
					bodyEditor.setTitle2(content.toString());
				else {
					String _body = content.toString();
					bodyEditor.setTitle2(buildSignatureDiv(_body));
				}
			}
		}
		
		CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT); 
			
		if(title != null) {

            MailUtils.logValue("ComposeActivity", "actionSendMutiple, subject", title.toString());
			subjectText.setText(title);
		}	
					
		if(isMultiple){
			ArrayList<Parcelable> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (imageUris != null) {
				int len = imageUris.size();
				if(DebugFlags.debugLog) Logger.debug("ComposeActivity","list : "+ len);
				Uri ur[] = new Uri[len];
				for(int i = 0; i < len;i++) {

					ur[i] = (Uri) imageUris.get(i);
				}
				addMultipleAttachments(intent, ur, false, 753);
			}
		}
		
		attachmentPaths = intent.getStringArrayListExtra("multiple_files");
		addAttachmentPaths(attachmentPaths, intent, false, 753);
		CharSequence extraString = intent.getCharSequenceExtra("extra.SRCAPP");
		CharSequence customSubject = null;
		if(extraString != null && extraString.toString().equals("appsharing")){
			customSubject = intent.getCharSequenceExtra("com.htc.appsharing.intent.extra.SUBJECT_FOR_MAIL");
			if(customSubject != null){
				String itemName = customSubject.toString();
				itemName = account.getName() + itemName;
				MailUtils.logValue("ComposeActivity", "actionSendMutiple, extraString", customSubject.toString());
				MailUtils.logValue("ComposeActivity", "actionSendMutiple, subject", itemName);
				subjectText.setText(itemName);
			}
		}
        if (DebugFlags.debugLog) Logger.debug("ComposeActivity", "actionSendMutiple<");
		
    }
}
