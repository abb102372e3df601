/*
 * Renders one row of the mail list from a cursor row, in one of three shapes chosen by the tab id
 * passed to bind: a conversation thread, a contact group, or a single message. bind looks up the
 * child views on first use, caches cursor column indexes per view, then sets text, typeface and
 * icon visibility. setCheckBox finishes every shape by showing the unread marker and, in mark
 * mode, the selection checkbox in place of the date. Read and flag values from the cursor can be
 * overridden by status maps from setMessageStatusMap, and setRead flips the read state and writes
 * it back through MailProvider.
 */
package com.htc.android.mail;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.htc.util.contacts.ContactsUtility;

import java.util.ArrayList;

public class MailListItemBig extends LinearLayout{
	private String TAG = "MailListItemBig";
    private ImageView unReadBtn;
    private ImageView mAttachIcon, lowPriorityBtn, highPriorityBtn;
    private ToggleButton flagBtn;
    private ImageView meetingBtn;
    private CheckBox mDel;
    private TextView mFrom;
    private TextView mDate;
    private TextView mSubject;
    private ImageView replyBtn, forwardBtn;

    /**
     * Last priority, meeting and mail-action values read by bind; each drives which of the
     * matching icons is shown.
     */
    private int priorityFlag, meetingFlag, mailactFlag, mFlags;

    public static final int sMailListItemBigForDelete = 1000;

    private int mID;
    
    private int mProtocol = 0;
    
    /**
     * Read state as 0 for unread and 1 for read; set by every bind, flipped by setRead and
     * reported by isRead.
     */
    int _read = 0;
    int _del;
    long _account;
    String _subject;

	SpannableString mMarkedName;
	
    private boolean mShowSize;
    
    /**
     * Zero means normal mode; any other value turns on the selection checkbox in setCheckBox, and
     * 1 picks the delete drawable under theme 0. It is read once, in the one-argument constructor,
     * and only when the context is a MailListScreen.
     */
    private int mark_mode = 0;
    
    Context mContext;
	/**
	 * Per-message overrides keyed by message id; bind uses a looked-up value in place of the
	 * cursor column unless it is -1.
	 */
	private AbsRequestController.MessageStatus mReadStatusMap = null;
	private AbsRequestController.MessageStatus mFlagStatusMap = null;

    /**
     * Inflates the row layout into this view; the child views are not looked up here but on the
     * first bind.
     */
    public MailListItemBig(Context context) {
        super(context);
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(33751118, this);
        if(context instanceof MailListScreen){
        	mark_mode = ((MailListScreen)mContext).getMarkMode();
        }
    }

    /**
     * Only passes through to the superclass: no layout is inflated, mContext is not set and mark
     * mode keeps its default of 0.
     */
    public MailListItemBig(Context context, AttributeSet attrs) {
        super(context, attrs);
    }    
    
    /**
     * A null map leaves any previously stored READ and FLAG maps in place.
     */
    public void setMessageStatusMap(AbsRequestController.MessageStatusMap messageStatusMap) {
    	if ( messageStatusMap != null ) {
    		mReadStatusMap = messageStatusMap.get("READ");
    		mFlagStatusMap = messageStatusMap.get("FLAG");
    	}
    }
    
    private boolean showSender = true;
    
    /**
     * Must be set before the first non-thread bind, because it selects which column set
     * createColumnIndexCache caches.
     */
    void setShowSender(boolean show) {
    	showSender = show;
    }
    
    /**
     * Flips between 0 and 1 and writes the new value to the message URI built from the messages
     * URI plus this row's id, so it relies on mID from an earlier bind.
     */
    void setRead() {
    	if ( _read == 0 ) 
    		_read = 1;
    	else
    		_read = 0;
		MailProvider.updateRead(Uri.parse(MailProvider.sMessagesURI.toString() + "/" + mID), _read, true);
    }

    public void setProtocol(int protocol) {
    	mProtocol = protocol;
    }
    
	public void setShowSize(boolean showSize) {
		this.mShowSize = showSize;
	}
	
	/**
	 * Caches the child views from the inflated layout; bind calls it while mFrom is still null.
	 */
	private final void init() {
        mFrom = (TextView) findViewById(34406553);
        mSubject = (TextView) findViewById(34406557);
        mDate = (TextView)findViewById(34406566);
        unReadBtn = (ImageView)findViewById(34406549);
        mDel =(CheckBox)findViewById(34406611);
        mAttachIcon = (ImageView) findViewById(34406604);
        lowPriorityBtn = (ImageView) findViewById(34406602);
        highPriorityBtn = (ImageView) findViewById(34406603);
        meetingBtn = (ImageView) findViewById(34406556);
        flagBtn = (ToggleButton) findViewById(34406610);
        replyBtn = (ImageView) findViewById(34406550);
        forwardBtn = (ImageView) findViewById(34406591);
	}
    
    /**
     * Shows the unread marker only when _read is 0, keeping it INVISIBLE otherwise so the layout
     * keeps its space. In mark mode it hides the date and attachment icon, so it must run after
     * bind has set those, and restores the checked state from MailListScreen.sb2 by message id,
     * unchecked when that map is null.
     */
    private void setCheckBox(){

		if(_read == 0){ //unread		
			if (unReadBtn.getVisibility() != View.VISIBLE)
				unReadBtn.setVisibility(View.VISIBLE);
		}else{
			if (unReadBtn.getVisibility() != View.INVISIBLE)
				unReadBtn.setVisibility(View.INVISIBLE);
		}

		if(mark_mode == 0){
			if(mDel.getVisibility() != View.GONE)
				mDel.setVisibility(View.GONE);
			if(mDate.getVisibility() != View.VISIBLE) 
				mDate.setVisibility(View.VISIBLE);
		}
		else{
			if(mDate.getVisibility() != View.GONE)
				mDate.setVisibility(View.GONE);
			if(mAttachIcon.getVisibility() != View.GONE)
				mAttachIcon.setVisibility(View.GONE);
			// Only theme 0 changes the checkbox drawable; other themes keep whatever drawable the
			// layout set.
			switch(Mail.curTheme){
				case 0: 
					if(mark_mode == 1){
						mDel.setButtonDrawable(R.drawable.delete_button);
					}
					else{
						mDel.setButtonDrawable(R.drawable.check_button);
					}				                	
					break;
				default:
					break;
			}
			
			mDel.setVisibility(View.VISIBLE);
			if(MailListScreen.sb2 != null){
				boolean isChecked = MailListScreen.sb2.get(mID);
				if(isChecked){
		            mDel.setChecked(true) ;
				}
				else{
		            mDel.setChecked(false) ;
				}
			}
			else{
		        mDel.setChecked(false) ;
			}
		} 
    }
    
    /**
     * Writes either a size or a relative date into the date view. Sizes use integer division, and
     * a non-zero size that rounds down to 0 is raised to 1. Example: message 3,500,000 bytes gives
     * mb 3, download 500,000 gives readmb 0 raised to 1, so the text is 1/3 with the MB unit. In
     * the KB branch, a 500-byte message with nothing downloaded shows 0/1 with the KB unit.
     */
    private void checkSortBySize(Cursor cursor){

    	if(mShowSize){
			int _downloadtotalsize = cursor.getInt(downloadtotalsizeIDX);
			int _messagesize = cursor.getInt(messagesizeIDX);
			
			int readmb = _downloadtotalsize /(1024*1024);
			int mb = _messagesize / (1024*1024);
			int mReadkb = _downloadtotalsize/1024;
			int mKb = _messagesize/1024;
		
			// The unit is picked from the full message size alone, so the downloaded part is shown
			// in the same unit.
			if(mb > 0){
				if(_downloadtotalsize != 0 && readmb < 1) readmb+=1;
				if(_messagesize != 0 && mb < 1) mb+=1;
				
				// The partial form appears only while less than the whole message has been
				// downloaded; otherwise only the total is shown.
				if(_downloadtotalsize < _messagesize){
					mDate.setText(readmb+"/"+mb+mContext.getString(R.string.unit_MB));
					
				}
				else{
					mDate.setText(mb+mContext.getString(R.string.unit_MB));
				}
			}
			else{
				if(_downloadtotalsize != 0 && mReadkb < 1) mReadkb+=1;
				if(_messagesize != 0 && mKb < 1) mKb+=1;
				
				if(_downloadtotalsize < _messagesize)
					mDate.setText(mReadkb+"/"+mKb+mContext.getString(R.string.unit_KB));
				else{
					mDate.setText(mKb+mContext.getString(R.string.unit_KB));
				}
			}
		} 
    	else{
			long _internaldate = cursor.getLong(internaldateIDX);
			mDate.setText(Util.getRelativeTimeSpanString2(mContext, _internaldate, MailCommon.TimeFormat24));
    	}
    }
    
    /**
     * Joins each parsed address as its display name, or its email when the name is empty,
     * separated by ", ", and appends the extra text. Returns null only when there are no addresses
     * and the extra text is null or empty, which lets bind tell an empty To or Cc apart from a
     * blank one.
     */
    private StringBuilder getDisplayName(String _mixAdd, String _addText){
    	
    	if(_mixAdd != null)_mixAdd = _mixAdd.trim();
    	if(_addText != null)_addText = _addText.trim();
    	
    	StringBuilder nick = new StringBuilder();
        ArrayList<Mailaddress> mailaddr;
    	mailaddr = Headers.splitMailAddress(_mixAdd,false);
    	
		if(_mixAdd != null && !_mixAdd.equalsIgnoreCase("") && mailaddr.size() > 0) {	// not empty
	    	for(int i=0;i<mailaddr.size();i++){
    			if(!mailaddr.get(i).mDisplayName.equals("")){//have name
    				if(i == 0){
    					nick.append(mailaddr.get(i).mDisplayName);
    				}
    				else
    					nick.append(", "+mailaddr.get(i).mDisplayName);
    			}
    			else{//not have name
    				if(!mailaddr.get(i).mEmail.equals("")){
    					if(i == 0){
        					nick.append(mailaddr.get(i).mEmail);
        				}
        				else
        					nick.append(", "+mailaddr.get(i).mEmail);
    				}
    			}
	    	}

	    	// append _addText
	    	if ( _addText != null && !_addText.equalsIgnoreCase("")) { // not empty
	    		nick.append(", "+_addText);
			}			
			
		}
    	else {
    		// append _addText only
	    	if ( _addText != null && !_addText.equals("")) { // not empty
	    		nick = nick.append(_addText);
			}	
    		else {
    			return null;
    		}    		
    	} 
		
    	return nick;
    }
    
    /**
     * Column indexes, -1 until a cache method fills them; bind treats idIDX of -1 as an empty
     * cache. mThreadIndexes records which of the two column sets is cached.
     */
    private int idIDX = -1, readIDX = -1, internaldateIDX = -1, incAttachmentIDX = -1, subjectIDX = -1;
    private int subjtypeIDX = -1, toIDX = -1, toStringIDX = -1, ccIDX = -1, ccStringIDX = -1, senderIDX = -1;
	private int importanceIDX = -1,	messageClassIntIDX = -1, flagsIDX = -1, mailActIDX = -1;
	private int downloadtotalsizeIDX = -1, messagesizeIDX = -1;
	private int readCountIDX = -1, countIDX = -1;
	private boolean mThreadIndexes = false;
	
	/**
	 * Looks a column up by name and logs instead of throwing, returning -1 when the column is
	 * missing.
	 */
	private int getColumnIndex(Cursor c, String key) {
		int index = -1;
		try {
			index = c.getColumnIndexOrThrow(key);
		} catch(Exception e) {
			Logger.e(TAG, "catch exception", e);
		}		
		return index;
	}
	
    /**
     * Thread cursors are resolved by column name on the given cursor, unlike the fixed positions
     * used for message rows.
     */
    private void createColumnIndexCacheForThread(Cursor cursor){
    	idIDX = getColumnIndex(cursor, "_id");
    	readCountIDX = getColumnIndex(cursor, "readcount");
		subjectIDX = getColumnIndex(cursor, "_subject");
		subjtypeIDX = getColumnIndex(cursor, "_subjtype");
		countIDX = getColumnIndex(cursor, "count");
    }
    
	/**
	 * Uses fixed summary positions from MailProvider. The sender set fills senderIDX; the outgoing
	 * set fills the To and Cc indexes instead, and bind reads only the set matching showSender.
	 */
	private void createColumnIndexCache(Cursor cursor){    	
    	if ( showSender ) {
	    	idIDX = MailProvider.sSummaryIdIdx;
			senderIDX = MailProvider.sSummaryFromIdx;
			subjectIDX = MailProvider.sSummarySubjectIdx;
			internaldateIDX = MailProvider.sSummaryInternaldateIdx;
			flagsIDX = MailProvider.sSummaryFlagsIdx;
			readIDX = MailProvider.sSummaryReadIdx;
			downloadtotalsizeIDX = MailProvider.sSummaryDownloadtotalsizeIdx;
			messagesizeIDX = MailProvider.sSummaryMessagesizeIdx;	
			incAttachmentIDX = MailProvider.sSummaryIncAttachmentIdx ;
			mailActIDX = MailProvider.sSummaryMailActIdx;
			subjtypeIDX = MailProvider.sSummarySubjtypeIdx;
			importanceIDX = MailProvider.sSummaryImportanceIdx;
			messageClassIntIDX = MailProvider.sSummaryMessageClassIntIdx;
    	}
    	else {
    		idIDX = MailProvider.sSummaryOutIdIdx;
        	subjectIDX = MailProvider.sSummaryOutSubjectIdx;
        	internaldateIDX = MailProvider.sSummaryOutInternaldateIdx;
        	flagsIDX = MailProvider.sSummaryOutFlagsIdx;
        	readIDX = MailProvider.sSummaryOutReadIdx;
        	downloadtotalsizeIDX = MailProvider.sSummaryOutDownloadtotalsizeIdx;
        	messagesizeIDX = MailProvider.sSummaryOutMessagesizeIdx;	
        	incAttachmentIDX = MailProvider.sSummaryOutIncAttachmentIdx ;
        	mailActIDX = MailProvider.sSummaryOutMailActIdx;
        	subjtypeIDX = MailProvider.sSummaryOutSubjtypeIdx;
        	importanceIDX = MailProvider.sSummaryOutImportanceIdx;
        	messageClassIntIDX = MailProvider.sSummaryOutMessageClassIntIdx; 
        	toIDX = MailProvider.sSummaryOutToIdx;
        	toStringIDX = MailProvider.sSummaryOutToStringIdx;
        	ccIDX = MailProvider.sSummaryOutCcIdx;
        	ccStringIDX = MailProvider.sSummaryOutCcString;
    	}
    }
    
    /**
     * Binds one cursor row; tabInfoId 1002 and 1008 take the thread and group paths, and any other
     * value binds a single message. init runs first so the view fields are ready.
     */
    public final void bind(Cursor cursor, int tabInfoId) {

		if(mFrom == null)
			init();
		
		if(tabInfoId == 1002){// thread tab
			// Column indexes are cached per view and rebuilt when the view moves between the
			// thread tab and another tab.
			if (idIDX == -1 || !mThreadIndexes) {
				createColumnIndexCacheForThread(cursor);
				mThreadIndexes = true;
			}
			mID = cursor.getInt(idIDX);
			int readCount = cursor.getInt(readCountIDX);
			int count = cursor.getInt(countIDX);
			// A thread or group counts as read only when every message in it is read, for example
			// 5 of 5; 4 of 5 shows it as unread.
			if(readCount == count){
				_read = 1;
			}
			else{
				_read = 0;
			}
				
    		if(mFrom.getTypeface() != Typeface.DEFAULT){
    			mFrom.setTypeface(Typeface.DEFAULT);
    		}
            
            // The thread title goes into the sender view and the subject view is hidden, so the
            // row shows one line.
            String Subject = cursor.getString(MailProvider.sSummaryThreadSubjectIdx);
            if (Subject == null || Subject.equals(""))
            	Subject = getContext().getString(R.string.no_subject);
            
            ((TextView) findViewById(34406553)).setText(Subject);
            ((TextView) findViewById(34406557)).setVisibility(View.GONE);
            
            setCheckBox();
		}
		else if(tabInfoId == 1008){// group tab
			mID = cursor.getInt(MailProvider.sSummaryGroupsIdIdx);
			int readCount = cursor.getInt(MailProvider.sSummaryGroupsReadCountIdx);
			int count = cursor.getInt(MailProvider.sSummaryGroupsCountIdx);
			if(readCount == count){
				_read = 1;
			}
			else{
				_read = 0;
			}
			if(mFrom.getTypeface() != Typeface.DEFAULT){
    			mFrom.setTypeface(Typeface.DEFAULT);
    		}
            
            String title = cursor.getString(MailProvider.sSummaryGroupsTitleIdx);
            // A null title becomes empty before the group-name lookup, so the lookup never
            // receives null.
            if (title == null || title.equals(""))
            	title = "";
            title = ContactsUtility.getDisplayGroupName(mContext, title);
            ((TextView) findViewById(34406553)).setText(title);
            ((TextView) findViewById(34406557)).setVisibility(View.GONE);
            
            setCheckBox();
		}
		else{    			
			// Only the first bind, or the first after a thread bind, fills the cache, so showSender
			// must be set before that bind; changing it later leaves the wrong column set in use.
			if (idIDX == -1 || mThreadIndexes) {
				createColumnIndexCache(cursor);
				mThreadIndexes = false;
	        }

			mID = cursor.getInt(idIDX);
			_read = cursor.getInt(readIDX);
			// A status-map entry takes precedence over the stored read column, so a read change
			// shows up before the cursor reloads.
			if ( mReadStatusMap != null ) {
				int n = mReadStatusMap.get(mID);
				if ( n != -1) {
					_read = n;
				}
			}
			
			// Unread messages show the sender line in bold.
			if ( _read == 0 ) {
				if(mFrom.getTypeface() != Typeface.DEFAULT_BOLD){
					mFrom.setTypeface(Typeface.DEFAULT_BOLD);
				}    
			}
			else{
				if(mFrom.getTypeface() != Typeface.DEFAULT){
					mFrom.setTypeface(Typeface.DEFAULT);
				}
			}     
			
			int includeAttach = cursor.getInt(incAttachmentIDX);
			if(includeAttach > 0){
				if(mAttachIcon.getVisibility() != View.VISIBLE)
					mAttachIcon.setVisibility(View.VISIBLE);
			}
			else{
				if(mAttachIcon.getVisibility() != View.GONE)
					mAttachIcon.setVisibility(View.GONE);
			}
			
			_subject = cursor.getString(subjectIDX);
			if (_subject == null || _subject.equals(""))
				_subject = getContext().getString(R.string.no_subject);
			
			// A non-null subject type is placed in front of the subject, including the no-subject
			// text.
			String mSubjType = cursor.getString(subjtypeIDX);
			if(mSubjType != null){
				_subject = new StringBuilder(mSubjType).append(_subject).toString();
			}
			
			// Matching is case-insensitive because enableSpannable lowercases the key and the
			// subject is lowercased here; only the first match is highlighted. Example: key re in
			// Hello Report gives start 6 and end 8.
			if ( mSpan ) {
				String fromLow = _subject.toLowerCase();
				int start = fromLow.indexOf(searchKey);
				if ( start >= 0 ) {
					int end = start + searchKey.length();
					mMarkedName = new SpannableString(_subject);
					mMarkedName.setSpan(new BackgroundColorSpan(0xff83c40c), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mMarkedName.setSpan(new ForegroundColorSpan(0xffffffff), start, end,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSubject.setText(mMarkedName);
				} else {
					mSubject.setText(_subject);
				}
			} else {
				mSubject.setText(_subject);
			}
			
			// The subject view is made visible again because the thread and group paths hide it on
			// a recycled row.
			mSubject.setVisibility(View.VISIBLE);
			checkSortBySize(cursor);
			
			// In the outgoing view the sender line lists the To recipients, then the Cc
			// recipients, joined with ", ", and shows the no-recipient text only when both are
			// null.
			if(!showSender){
				String _to = cursor.getString(toIDX);
				String _toString = cursor.getString(toStringIDX);
				String _cc = cursor.getString(ccIDX);
				String _ccString = cursor.getString(ccStringIDX);
				
				StringBuilder displayToName = getDisplayName(_to, _toString);
				StringBuilder displayCcName = getDisplayName(_cc, _ccString);
				if (displayToName == null && displayCcName == null) {                    						
					mFrom.setText(R.string.no_recipient);
				} 
				else {
					if (displayToName != null) {
						if(displayCcName != null){
							displayToName.append(", ").append(displayCcName);
						}
						mFrom.setText(displayToName);
					}
					else{
						mFrom.setText(displayCcName);
					}
				
				}
				
			}
			else{
				String sender = cursor.getString(senderIDX);

				// A null sender would break toLowerCase in the highlight step, so it is replaced
				// with an empty string.
				if( sender == null){ // prevent TextView label gets from NPE.
					sender = "";
				}
				if ( mSpan ) {
					String fromLow = sender.toLowerCase();
					int start = fromLow.indexOf(searchKey);
					if ( start >= 0 ) {
						int end = start + searchKey.length();
						mMarkedName = new SpannableString(sender);
						mMarkedName.setSpan(new BackgroundColorSpan(0xff83c40c), start, end,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mMarkedName.setSpan(new ForegroundColorSpan(0xffffffff), start, end,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mFrom.setText(mMarkedName);
					} else {
						mFrom.setText(sender);
					}
				} else {
					mFrom.setText(sender);
				}
			}
			
			priorityFlag = cursor.getInt(importanceIDX);
		
			meetingFlag = 0;
			
			int messageClassInt = cursor.getInt(messageClassIntIDX);
			// These message class values mark the row with the meeting icon; every other value
			// clears it.
			if ( messageClassInt == 6
				|| messageClassInt == 20
				|| messageClassInt == 21 ) {
				meetingFlag = 1;
			}
			
			// A flag status entry, when not -1, replaces the stored flags the same way as the read
			// override.
			int flags = cursor.getInt(flagsIDX);
			if ( mFlagStatusMap != null ) {
				int n = mFlagStatusMap.get(mID);
				if ( n != -1 ) {
					flags = n;
				}					
			}

			// The toggle is set only when its state differs, and the flag button is shown only for
			// the value 2, so unflagged rows show no flag control.
			if(flagBtn.isChecked() != (flags == 2)) {
				flagBtn.setChecked(flags == 2);
			}
			
			if(flags == 2){
				if ( flagBtn.getVisibility() != View.VISIBLE) {
					flagBtn.setVisibility(View.VISIBLE);
				}					
			}
			else{
				if ( flagBtn.getVisibility() != View.GONE) {
					flagBtn.setVisibility(View.GONE);
				}			
			}

			// A priority outside 0 to 2 leaves both priority icons as an earlier bind left them.
			switch (priorityFlag) {
				case 0:// low
					if(highPriorityBtn.getVisibility() != View.GONE) 
						highPriorityBtn.setVisibility(View.GONE);
					if(lowPriorityBtn.getVisibility() != View.VISIBLE) 
						lowPriorityBtn.setVisibility(View.VISIBLE);
					break;
					
				case 1:// normal
					if(highPriorityBtn.getVisibility() != View.GONE) 
						highPriorityBtn.setVisibility(View.GONE);
					if(lowPriorityBtn.getVisibility() != View.GONE) 
						lowPriorityBtn.setVisibility(View.GONE);
					break;
					
				case 2:// high
					if(lowPriorityBtn.getVisibility() != View.GONE) 
						lowPriorityBtn.setVisibility(View.GONE);
					if(highPriorityBtn.getVisibility() != View.VISIBLE) 
						highPriorityBtn.setVisibility(View.VISIBLE);
					break;
			}			
			
			switch (meetingFlag) {
				case 0:
					if(meetingBtn.getVisibility() != View.GONE) 
						meetingBtn.setVisibility(View.GONE);
					break;
					
				case 1:
					if(meetingBtn.getVisibility() != View.VISIBLE) 
						meetingBtn.setVisibility(View.VISIBLE);
					break;
			}			
			
			// Runs after the attachment icon and date are set so that mark mode can hide them.
			setCheckBox();
			
			mailactFlag = cursor.getInt(mailActIDX);
			
			// A mail action of 1 shows the reply icon and 2 shows the forward icon; other values
			// leave them unchanged.
			switch (mailactFlag) {
				case 0:
					if(replyBtn.getVisibility() != View.GONE) 
						replyBtn.setVisibility(View.GONE);
					if(forwardBtn.getVisibility() != View.GONE) 
						forwardBtn.setVisibility(View.GONE);
					
					break;
				case 1:
					if(replyBtn.getVisibility() != View.VISIBLE) 
						replyBtn.setVisibility(View.VISIBLE);
					if(forwardBtn.getVisibility() != View.GONE) 
						forwardBtn.setVisibility(View.GONE);
					break;
				case 2:
					if(replyBtn.getVisibility() != View.GONE) 
						replyBtn.setVisibility(View.GONE);
					if(forwardBtn.getVisibility() != View.VISIBLE) 
						forwardBtn.setVisibility(View.VISIBLE);
					break;
			}
			
			// Unread messages never show reply or forward icons, whatever the mail action says, so
			// this check comes after that switch.
			if(_read == 0){
				replyBtn.setVisibility(View.GONE);
				forwardBtn.setVisibility(View.GONE);
			}
		}
    }

    /**
     * Indents the row by 30 pixels and gives it a gray background to mark it as nested under
     * another row.
     */
    public void setAsChildItem() {
        LinearLayout mailLayout = (LinearLayout) findViewById(34406609);
        mailLayout.setPadding(30, 0, 0, 0);
        this.setBackgroundResource(R.drawable.myitem_gray);
    }

    public final int getFlags() {
        return mFlags;
    }

    /**
     * Returns 0 or 1 from the last bind or setRead, not a boolean.
     */
    public final int isRead() {
        return _read;
    }

    private boolean mSpan = false;
    private String searchKey;

    /**
     * Turns highlighting on for every later bind on this view; the key is stored lowercased to
     * match the lowercased subject and sender.
     */
    public void enableSpannable(String key) {
    	mSpan = true;
    	searchKey = key.toLowerCase();
    }
    
    /**
     * Returns the id from the last bind, or 0 before any bind.
     */
    public int getMailId(){
    	return mID;
    }
}
