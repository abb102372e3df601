package com.htc.android.mail.server;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.database.Cursor;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import com.htc.android.mail.Account;
import com.htc.android.mail.ByteString;
import com.htc.android.mail.IMap4Body;
import com.htc.android.mail.Imap4InfoObject;
import com.htc.android.mail.Imap4PartParser;
import com.htc.android.mail.MailCommon;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Regex;
import com.htc.android.mail.Util;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class ImapServer extends Server{
	private static final ByteString STR_OK = new ByteString("OK");
	private static final ByteString STR_STAR = new ByteString("*");
	private Account mAccount;
	private Context mContext;
	private Mailbox mMailbox;
	int mFetchHeaderSize;
	private Uri mSummariesUri;

	private String processGetUid( List< ByteString > list ){
		int lineCount = list.size();
		if ( lineCount == 0 ) {
			return null;
		}
		final ByteString lastLine = list.get( lineCount - 1 );
		String[] armsgs = lastLine.toString().split(" ");
		// Only a tagged "<tag> OK" last line counts as success; anything else, including a
		// single-token line, yields null.
		if ( armsgs.length < 2 || ((armsgs.length > 1 ) && (armsgs[1].compareTo(STR_OK.toString()) != 0 ))) {
			return null;
		}
		// The tagged last line is skipped; the first "* SEARCH" line with a uid gives the result,
		// and only its first uid is returned.
		for (int i = 0; i < lineCount - 1; i++ ) {
			final ByteString line = list.get(i);
			String[] uids = line.toString().trim().split(" ");
			// "* SEARCH <uid>"
			if ( uids.length >= 3 && "SEARCH".equals( uids[1] )){
				return uids[2];
			}
		}
		return null;
	}

	@Override
	public void checkMore( Mailbox mailbox ) throws Exception{
		mSummariesUri = MailCommon.getSummariesWithMailboxUri( mailbox );
		updateProgressStatus("");
		probe();
		syncPendingRequests();
		isFinishSyncPendingRequest();
		if ( socketState == 1){
			init();
		}
		selectMailbox( mailbox );
		updateProgressStatus("");
		List<String> notDeletedMail = searchNotDeletedMail( mailbox, true );
		pruneFetchCheckMoreList( notDeletedMail );
		if ( notDeletedMail != null && notDeletedMail.size() > 0 ){
			updateProgressStatus("");
			List<MailMessage> list = fetchHeader( mailbox, notDeletedMail, mFetchHeaderSize );
			if ( list != null ){
				if ( list.size() > 0 && mWeakHandler != null ){
					Handler handler = mWeakHandler.get();
					if ( handler != null ){
						handler.obtainMessage(12).sendToTarget();
					}
				}
				// Messages are visited from last to first, while the progress count rises from 1
				// to the list size.
				for ( int i = list.size() - 1 ; i >= 0 ; i-- ){
					MailMessage mailMessage = list.get( i );
					updateProgressStatus( getDownloadingStatus( list.size() - i, list.size(), "" ));
					fetchInfo( mailbox, mailMessage.uid, mailMessage.id, 0 );
				}
			}
		}
	}

	@Override
	public void fetchMailAgain( Mailbox mailbox , String uid , long msgId , int noRetry ) throws Exception{
		mSummariesUri = MailCommon.getSummariesWithMailboxUri( mailbox );
		try{
			probe();
			if ( socketState == 1){
				init();
			}
		} catch ( IOException e ){
			if (noRetry == 0)
				MailProvider.updateMessageDone(msgId, 0, 2);
			throw e;
		} catch (Exception e){
			MailProvider.updateMessageDone(msgId, 0, 2);
		}
		fetchInfo( mailbox ,  uid , msgId , noRetry );
	}

	private void fetchInfo( Mailbox mailbox , String uid , long msgid  ,  int noRetry ) throws Exception{
		try {
			String tag = getMSGID();
			// With no uid known, pending requests are synced first so the uid stored for msgid is
			// current; if syncing does not finish or the uid is still empty, the message is marked
			// done with failure.
			if (uid == null || "".equals( uid )){
				syncPendingRequests();
				if (!isFinishSyncPendingRequest()){
					MailProvider.updateMessageDone(msgid, 0, 2);
					return;
				}
				uid = getMessageUid(msgid);
				if (uid == null || "".equals( uid )){
					MailProvider.updateMessageDone(msgid, 0, 2);
					return;
				}
			}
			// A message in another mailbox needs a SELECT first, because UID FETCH works only on
			// the currently selected mailbox.
			if(mMailbox == null || !(mailbox.unDecodeName.equals( mMailbox.unDecodeName ))){
				selectMailbox( mailbox );
			}
			issue( String.format("%s UID FETCH %s (BODYSTRUCTURE)", tag , uid ));
			List< ByteString > list = readResponse( tag );
			if (processFetchInfo(list, msgid, tag)){
				MailProvider.updateMessageDone(msgid, 1, 2);
			}
			else{
				MailProvider.updateMessageDone(msgid, 0, 2);
			}
		} catch( IOException e ) {
			if (noRetry == 0)
				MailProvider.updateMessageDone(msgid, 0, 2);
			throw e;
		} catch( Exception e ) {
			Log.e("ImapServer", "catch exception", e);
			MailProvider.updateMessageDone(msgid, 0, 2);
		}
	}

	private boolean processFetchInfo(List< ByteString > list, long msgid, final String tag ) throws IOException {
		int lineCount = list.size();

		if ( lineCount == 0 ) {
			return false;
		}

		final ByteString lastLine = list.get( lineCount - 1 );
		String[] armsgs = lastLine.toString().split(" ");
		if ( armsgs.length < 2 || ((armsgs.length > 1 ) && (armsgs[1].compareTo(STR_OK.toString()) != 0 ))) {
			return false;
		}

		String index = "";
		String encode = "";
		String typename = "";
		String type = "";
		int totalSize = 0;
		String uid = "";
		StringBuilder preparebody =  new StringBuilder() ;

		// Keep only the untagged BODYSTRUCTURE lines
		for (int i=list.size()-1 ; i >=0 ; i--) {

			ByteString line = list.get( i );
			// Walks backwards so that removing an entry does not shift the indexes still to be
			// visited.
			if (line.toString().startsWith( tag + " " + STR_OK.toString() ))
				list.remove(i);
			else if( line.toString().startsWith( STR_STAR.toString() + " " )){
				if(!line.toString().toLowerCase().contains( "bodystructure" )){
					list.remove( i );
				}
			}
		}
		for (int i=0 ; i<list.size() ; i ++){
			 preparebody.append(list.get( i ).trimCRLFRight().toString()) ;
		 }
		// No BODYSTRUCTURE line means the server no longer has this UID, so the summary is marked
		// deleted and the fetch counts as failed.
		if (list.size() ==0){
			ContentValues values = new ContentValues();
			values.put( "_del" , 1 );
			try{
				MailProvider.instance().update( mSummariesUri , values , "_id = " + msgid , null );
				return false;
			} catch(RemoteException e) {
			}
		}
		String[] arms = preparebody.toString().trim().split( " ", 4 );
		// Strips the outer parentheses of the FETCH data, e.g. "* 5 FETCH (UID 9 BODYSTRUCTURE
		// (...))" gives "UID 9 BODYSTRUCTURE (...)"; this assumes at least four space-separated
		// tokens and throws otherwise.
		String result = arms[3].substring( 1, arms[3].trim().length() - 1 );
		 String[] params = result.split( " " , 4 );
		 String bodystructure = "" ;
		 if(params[0].equals( "UID" ) ){
			 uid = params[1];
			 if (params[2].equals( "BODYSTRUCTURE" ))
				 bodystructure = params[3].substring( 1, params[3].length() - 1 );
		 }
		 else{
			 // Some servers put BODYSTRUCTURE before UID, so the uid is taken as the last token
			 // and the structure as the text between the first "(" and the last ")".
			 if(result.contains( "UID" )){
				 int endIndex = result.lastIndexOf( ")" );
				 int blankIndex = result.indexOf( "(" );
				 int nextIndex = result.lastIndexOf( " " )+1;
				 uid = result.substring( nextIndex, result.length() );
				 bodystructure = result.substring( blankIndex+1, endIndex ).trim();
			 }
		 }

		IMap4Body rs = new IMap4Body( bodystructure );

		int  incAtt  = rs.includeAttach();
		int  incAttMix ;
		if(rs.includeMixAttach() > 0){
			incAttMix = 1 ;
		}else{
			incAttMix = 0 ;
		}
		int  incText = rs.includeText();
		int  incHtml = rs.includeHtml();
		rs.mixedNum();
		rs.alternativeNum();
		rs.getRelated();
		rs.getRelatedNum();
		rs.getTable();

		Imap4InfoObject  bodyinfo = getBodyInfoBySizeLimit(mAccount, rs);
		if ( bodyinfo != null ){
			index = bodyinfo.index;
			encode = bodyinfo.encode;
			typename = bodyinfo.typename;
			type = bodyinfo.type.toLowerCase() + "/" + bodyinfo.subtype.toLowerCase();
			totalSize = Integer.valueOf( bodyinfo.size );
		}

		final int displaySize = getTheDisplaySize(mAccount , rs , incText ,  incHtml);
		long myID = 0;
		try{
				Cursor c = MailProvider.instance().query(MailProvider.sMessagesURI, new String[] { "_id" }, String.format("_mailboxId = '%d' AND _account = '%d' AND _uid = ?", Long.valueOf(mMailbox.id) , Long.valueOf(mAccount.id) ), new String[] { uid }, null);
				if (c.getCount() > 0) {
					c.moveToNext();
					myID = c.getLong(c.getColumnIndexOrThrow("_id"));
					ContentValues values = new ContentValues();
					values.put("_readtotalsize", totalSize);
					values.put("_messagesize", displaySize);
					values.put( "_incAttachment" , incAttMix );
					MailProvider.instance().update( mSummariesUri , values , "_id = " + myID , null );
				}
				c.close();
			} catch (RemoteException e) {
			}
		updateAttachments(rs, msgid, incAtt);
		Cursor ct = null;
		Cursor cp = null;
		try{
			// The body part is fetched only when no unnamed part of the same mimetype is stored
			// yet; otherwise the message is treated as already fetched and true is returned.
			if ( type.equalsIgnoreCase( "text/html" )){
				ct = MailProvider.instance().query(  MailProvider.sPartsURI, new String[]{"count(_id) as _total"},
						 String.format("_message = '%d' AND _account = '%d' AND _mimetype = 'text/html' AND _filename=''", Long.valueOf(myID)  , Long.valueOf(mAccount.id) ) , null, null);
				if (ct != null){
					ct.moveToNext();
					if (ct.getInt(ct.getColumnIndexOrThrow("_total")) == 0){
						boolean bSuccess = fetchPartWithSize( uid , index, type, typename , encode, totalSize , incAttMix);
						return bSuccess;
					}
				}
			}else if ( type.equalsIgnoreCase( "text/plain" )) {
				cp = MailProvider.instance().query(  MailProvider.sPartsURI, new String[]{"count(_id) as _total"}, String.format("_message = '%d' AND _account = '%d' AND _mimetype = 'text/plain' AND _filename=''", Long.valueOf(myID), Long.valueOf(mAccount.id) ), null, null);
				if (cp != null){
					cp.moveToNext();
					if(cp.getInt(cp.getColumnIndexOrThrow("_total")) == 0){
						boolean bSuccess = fetchPartWithSize( uid , index, type, typename , encode, totalSize, incAttMix );
						return bSuccess;
					}
				}
			}
		} catch (RemoteException e) {
		} finally{
			if (ct != null) {
				ct.close();
			}
			if (cp != null){
				cp.close();
			}
		}
		return true;
	}

	private boolean fetchPartWithSize( String uid , String index ,String type , String typename , String encode , int totalSize , int incAtta ) throws IOException {

		final String tag = getMSGID();
		// sizeLimit -1 fetches up to 1048576 bytes of the chosen part, 0 stores an empty part
		// without fetching any text, and any other value is a limit in kilobytes, e.g. 50 fetches
		// at most 51200 bytes.
		if(mAccount.sizeLimit == -1)
			issue( String.format("%s UID FETCH %s (INTERNALDATE RFC822.SIZE FLAGS BODY.PEEK[HEADER.FIELDS (subject from date to cc)] BODY.PEEK[%s]<0.%d>)", tag, uid, index, 1048576));
		else if(mAccount.sizeLimit == 0){
			return processfetchPartWithHeaderOnly(uid, type, typename, encode, totalSize, incAtta , tag , index);
		}
		else
			issue( String.format("%s UID FETCH %s (INTERNALDATE RFC822.SIZE FLAGS BODY.PEEK[HEADER.FIELDS (subject from date to cc)] BODY.PEEK[%s]<0.%d>)", tag, uid, index, mAccount.sizeLimit*1024));

		final List< ByteString > list = readResponse( tag );

		return processfetchPartWithSize(uid, list, type, typename, encode, totalSize, incAtta , tag ,index);
	}


	private boolean processfetchPartWithHeaderOnly(String uid , String type , String typename , String encode , int totalSize , final int incAtta , final String tag , String index ){
		boolean bSuccess = false ;
		try {
			IContentProvider ciR = MailProvider.instance();
			Cursor c = ciR.query(MailProvider.sMessagesURI, new String[] { "_id" }, String.format("_mailboxId = '%d' AND _account = '%d' AND _uid = ?", Long.valueOf(mMailbox.id), Long.valueOf(mAccount.id) ), new String[] { uid }, null);
			if (c.getCount() > 0) {
				c.moveToNext();
				final long mId = c.getLong(c.getColumnIndexOrThrow("_id"));
				c.close();
				ContentValues values3 = new ContentValues();

				values3.put( "_mimetype", type);
				values3.put( "_text" , "");
				values3.put( "_encode", encode);
				values3.put( "_index", index);
				values3.put( "_charset", typename);
				values3.put( "_message", mId);
				values3.put( "_account", mAccount.id);
				values3.put( "_flags", 0);
				values3.put( "_filename", "");
				IContentProvider c3 = MailProvider.instance();
				c3.insert(MailProvider.sPartsURI, values3);
				bSuccess = true;
			}
			else{
				if( c != null){
					c.close();
				}
				return false;
			}
		} catch (RemoteException e) {
		}
		return bSuccess;
	}

	private boolean processfetchPartWithSize(String uid, List< ByteString > list , String type ,
					    					 String typename , String encode , int totalSize , final int incAtta ,
											 final String tag , String index){
		boolean bSuccess = false ;

		final int lineCount = list.size();

		if ( lineCount == 0 ) {
			return false;
		}
		final ByteString lastLine = list.get( lineCount - 1 );
		String[] armsgs = lastLine.toString().split(" ");
		if ( armsgs.length < 2 || ((armsgs.length > 1 ) && (armsgs[1].compareTo(STR_OK.toString()) != 0 ))) {
			return false;
		}
		final ArrayList<ByteString> getList =  new ArrayList<ByteString>( );

		boolean getMessageContent = false;
		boolean readSeen = false;
		int receiveByteCount = 0;

 		for (int i = 0; i < lineCount-1; i++ ) {

			final ByteString line = list.get(i);
			Matcher m ;
			Matcher m2 ;
			boolean isAnswered = false;
			int flags = 0;
			// Only the first untagged line with status data is parsed for flags; untagged lines
			// after the body starts are kept as body content.
			if (line.startsWith(STR_STAR)){
				m2 = Regex.MAIL_STATUS_HEADER.matcher( line.toString() );
				isAnswered = m2.find();
				if(!readSeen  && isAnswered ){
					readSeen  = isAnswered ;
					ArrayList<String> getString;
					String totalbyte;
					String status;
					getString = Util.parsePairString(m2.group( 1 ));
					if (Util.getValueString(getString , "FLAGS") !=null){
						status = Util.getValueString(getString , "FLAGS") ;
						if(status.contains( "\\Seen" )){
							flags = 1;
						}
					}
					totalbyte = m2.group( 2 );
					Integer.valueOf(totalbyte);
				} else if(getMessageContent){
					getList.add(line);
				}
			}else{
				// A line starting with " BODY[" opens the literal body; its byte count is taken
				// from that line, and all other non-untagged lines are collected as body text.
				if(!line.toString().startsWith(" BODY["))
					getList.add(line);
				else{
					getMessageContent = true;
					m = Regex.BODY_SIZE.matcher( line.toString().trim() );
					final boolean isFind = m.find();
					if ( isFind ) {
						receiveByteCount = Integer.valueOf(m.group(1)).intValue();
					}
				}
			}
		  }

		// Remove trailing untagged lines
		for ( int j = getList.size() - 1 ; j >= 0 ; -- j ) {
			if ( getList.get( j ).startsWith( STR_STAR ))
				getList.remove(j);
			else
				break;
		}

		long myID = 0;
		Imap4PartParser partparser = null;
		try{
			boolean isTakeAnswered = false;
			partparser = new Imap4PartParser(mContext,  getList, typename, encode, 0, isTakeAnswered, uid);
				ContentValues values = new ContentValues();
				values.put("_flags", 0);
				// Past 1048576 bytes (the most fetched when sizeLimit is -1) the received count no
				// longer stands for the whole body, so the BODYSTRUCTURE size is stored instead;
				// below that the bytes actually received are kept.
				values.put("_readsize", (receiveByteCount < 1048576) ? receiveByteCount : totalSize);
				values.put("_readtotalsize", totalSize);
				values.put("_downloadtotalsize", (receiveByteCount < 1048576) ? receiveByteCount : totalSize);
				values.put("_incAttachment", incAtta);
				values.put("_uid", uid);
				values.put("_mailboxId", Long.valueOf(mMailbox.id));
				IContentProvider cp = MailProvider.instance();
				Cursor c = cp.query(MailProvider.sMessagesURI, new String[] { "_id" }, String.format("_mailboxId = '%d' AND _account = '%d' AND _uid = ?", Long.valueOf(mMailbox.id), Long.valueOf(mAccount.id) ), new String[] { uid }, null);
				if (c.getCount() > 0) {
							c.moveToNext();
							myID = c.getLong(c.getColumnIndexOrThrow("_id"));
				}
				c.close();
				// The summary is updated only when a message row with this uid exists in the
				// selected mailbox; the part row is inserted with the found id, or 0 if none.
				if (myID != 0) {
					cp.update(mSummariesUri, values, "_id = " + myID, null);
				}
		} catch (DeadObjectException e){
			return false;
		} catch (RemoteException e){
			return false;
		}
		ContentValues values2 = new ContentValues();
		values2.put( "_mimetype", type);

		// A missing body is stored as empty text so the part row is still written.
		String bodytext = partparser.getBody();
		if(bodytext == null)
		{
			bodytext = "";
		}
		values2.put( "_text" , bodytext );
		values2.put( "_encode", encode);
		values2.put( "_index", index);
		values2.put( "_charset", typename);
		values2.put( "_message", myID);
		values2.put( "_account", mAccount.id);
		values2.put( "_flags", 0);
		values2.put( "_filename", "");
		try{
			IContentProvider c2 = MailProvider.instance();
			c2.insert(MailProvider.sPartsURI, values2);
			bSuccess = true ;
		} catch (DeadObjectException e){

		} catch ( RemoteException e){

		}
		return bSuccess;
	}

	/**
	 * Claims a message for fetching: returns false if it is already done (_done = 1), and
	 * otherwise moves it from 0 to 2, succeeding only if this call made that change.
	 */
	private boolean isNeedToFetch(long msgid) {
		boolean bSuccess = false;
		try {
			Cursor c = MailProvider.instance().query(MailProvider.sMessagesURI, new String[] { "_id" }, String.format("_id = '%d' AND _done = '1'", Long.valueOf(msgid)), null, null);
			if (c != null) {
				if (c.getCount() > 0) {
					c.close();
					bSuccess = false;
					return bSuccess;
				}

				c.close();
			}
			ContentValues values = new ContentValues();
			String selStr = String.format("_id = '%d' AND _done = '0'", Long.valueOf(msgid));
			values.put( "_done", 2 );
			int modifyStatus = MailProvider.instance().update( MailProvider.sNoNotifyMessagesURI, values, selStr, null);
			if (modifyStatus > 0) {
				bSuccess = true;
			}
		} catch (RemoteException e) {
			Log.e( "ImapServer","catch remote exception", e);
		}
		return bSuccess;

	}
	/**
	 * Returns null when no row matches or the provider call fails.
	 */
	private String getMessageUid(long msgid) {
		String uid = null;
		try {
			Cursor c = MailProvider.instance().query(MailProvider.sMessagesURI, new String[] {"_uid"}, String.format("_id = '%d'", Long.valueOf(msgid)), null, null);
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToNext();
					uid = c.getString(c.getColumnIndexOrThrow( "_uid" ));
					c.close();
					return uid;
				}

				c.close();
			}
		} catch (RemoteException e) {
			Log.e("ImapServer","catch remote exception", e);
		}
		return uid;
	}
}
