/*
 * Runs a POP3 client session for one account and stores the fetched messages through the mail
 * content provider. A session connects over a plain, SSL or STLS-upgraded socket, logs in with
 * USER/PASS or APOP, and maps UIDL ids to message numbers. It then reads LIST sizes and chooses
 * which messages to download, by newest count or by date. Messages are downloaded with RETR or TOP
 * and parsed and saved through Rfc2822; attachments and embedded messages are streamed to token
 * files on the way. The uid maps and mailList are valid only while a session is open and are
 * cleared in disconnect, which sets the inherited connectionState to 1. So entry points probe the
 * link with NOOP, call init again when connectionState is 1, and must process UIDL before LIST.
 */
package com.htc.android.mail.server;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.htc.android.mail.Account;
import com.htc.android.mail.AddressParser;
import com.htc.android.mail.Rfc2822;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.ImapString;
import com.htc.android.mail.ItemInfo;
import com.htc.android.mail.Logger;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.TextCodec;
import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.exception.MailFailureException;
import com.htc.android.mail.exception.MailNotFoundException;
import com.htc.android.mail.exception.MailOutOfDateException;
import com.htc.android.mail.exception.MailParseException;
import com.htc.android.mail.exception.ServerReplyErrorException;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.ssl.SslSession;
import com.htc.android.mail.util.BiMailCounter;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.SocketFactoryHelper;
import com.htc.android.mail.util.StorageControl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Pop3Server extends Server {
	private final static String TAG = "POP3Server";
		
	private final static ImapString OK_LINE = new ImapString("+OK");
	private final static ImapString ERR_LINE = new ImapString("-ERR");
	/**
	 * Terminator line of a multi-line POP3 response; isResponseComplete and the read loops test
	 * for it.
	 */
	private final static ImapString END_LINE = new ImapString(".\r\n");
	/**
	 * The bare blank line that separates a part's headers from its body.
	 */
	private final static ImapString CRLF_LINE = new ImapString("\r\n");
	private Socket socket;
	private BufferedInputStream input;
	private BufferedOutputStream output;	
	private int connectType;
	private int port;
	/**
	 * Timeouts in milliseconds; connectTimeout and readTimeout go to createConnection, and
	 * longTimeout also drives the TLS socket factory used for STLS.
	 */
	private final int connectTimeout = 30000;
	private final int readTimeout = 30000;
	private final int longTimeout = 60000;

	/**
	 * Filled by processUidlResponse from the UIDL reply, uid to server message number; RETR, TOP
	 * and DELE need the number, which is only valid within the current session.
	 */
	private Map<String, Integer> uidToIndex = new HashMap<String, Integer>();
	private Map<Integer, String> indexToUid = new HashMap<Integer, String>();
	/**
	 * One ItemInfo per LIST line: startIndex is the message number, endIndex the size in octets,
	 * text the UIDL. Prune steps set entries to null once they are known locally, and
	 * processFetchList walks it from the end.
	 */
	private ArrayList<ItemInfo> mailList = new ArrayList<ItemInfo>();
	/**
	 * Uids of local rows to delete from the provider; the prune methods fill it and refresh2
	 * deletes and clears it.
	 */
	private ArrayList<String> pendingDeletes = new ArrayList<String>();
	private String host = "";
	private boolean syncFlag = false;
	
	/**
	 * Set when an attachment reader has consumed the rest of the message, which also stops
	 * readMultiLine.
	 */
	private boolean endOfMail = false;
	private int encodingType = 0;//0-normal 1-base64
	/**
	 * Position in the current line list of the last Content-Transfer-Encoding header;
	 * readAttachment decodes base64 only if the blank line follows within 10 lines of it.
	 */
	private int encodingLineIndex = 0;
	
	Runtime runtime = Runtime.getRuntime();
	private SslSession sslSession = null;
	private X509Certificate sslCert = null;

	/**
	 * Totals for progress text: fetchedCount is the number of non-null entries to fetch,
	 * processedCount the number handled so far.
	 */
	private int fetchedCount = 0;
	private int processedCount = 0;
	/**
	 * Lowercased boundary of the top-level multipart/mixed body; attachmentBoundary is "--" plus
	 * it while inAttachment suppresses attachment detection.
	 */
	private String mixedBoundary = "";
	private String attachmentBoundary = "";
	private boolean inAttachment = false;

	/**
	 * Cutoff in epoch milliseconds for date-based fetching; 0 means no cutoff. fetchOneMail and
	 * fetchMailBySize reject messages dated before it.
	 */
	private long minFetchDate = 0;
	
	private String lastUid = "";
	private int lastIndex = -1;
	
	/**
	 * Paths of decoded base64 attachment files for the message being parsed; they are deleted when
	 * a message is out of date and handed to the closer thread on disconnect.
	 */
	private ArrayList<String> tempFiles = new ArrayList<String>();
    /**
     * Replaced at the start of each refresh2; processFetchList records the new-mail count and the
     * first saved message id here.
     */
    private Server.SyncResult syncResult = new Server.SyncResult();
    
    private Context context;
    private Account account;
	public Pop3Server(final Context context, final Account account) {
		super();
        this.context = context;
        this.account = account;
	}		

	/**
	 * Builds a full session: connect, read the greeting, optionally upgrade with STLS, log in,
	 * then load the UIDL map and set connectionState to 0. The greeting must be read before
	 * anything else, both to drain it and because APOP hashes its timestamp. If UIDL gets neither
	 * +OK nor -ERR (for example a closed stream), the maps stay empty and connectionState is left
	 * unchanged.
	 */
	private void init() throws AuthorizationException,
			ServerReplyErrorException, MailFailureException,
			MailParseException, IOException {
		
		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "enter init");
		connectInitial();

		// An abort during the connect is reported as a plain IOException after the socket is
		// closed.
		if (isAborted()) {
			disconnect();
			throw new IOException();
		}

		boolean supportStls = false;
		final ImapString welcomeMsg = readResponse();		
		// 2: plain connection upgraded with STLS
		if (account.getUseSslIn() == 2) {
			issueCommand("STLS");
			final ImapString r = readResponse();
			if (r == null && DebugFlags.debugLog) 
				Logger.debug(TAG, "init >> r is null");
			if (r != null && r.startsWith(OK_LINE)) {
				supportStls = true;
			}
			// A server that refuses STLS ends the session with MailParseException instead of
			// falling back to plain text.
			if (supportStls) {
				startTls();
			} else {
				disconnect();
				throw new MailParseException();
			}
		}

		// Login
		String msg = "";
		// Protocol 0 logs in with USER and PASS; any other value uses APOP, which needs the
		// greeting.
		if (account.getProtocol() == 0) {			
			String userName = "";
			
			if (account.getUserName( ) != null) {
				userName = account.getUserName( ).replace('\\', '/');
			}

			updateProgress(account, msg);
			if (DebugFlags.debugLog) 
				Logger.debug(TAG, "Logging will be disabled totally in CRC build.");
			// The real command goes to the socket while only the scrambled form can reach the
			// debug log.
			issueLogged("USER " + userName, Account.scrambleString(userName));

			final ImapString user = readResponse();
			requireOk(user);
			
			String password = account.getPassword();		
			issueLogged("PASS " + password, Account.scrambleString(account.getPassword( )));
			
			final ImapString pass = readResponse();
			requireOk2(pass);			
		
		} else {		
			updateProgress(account, msg);

			String basicId = "";
			
			if (welcomeMsg == null) {
				if (DebugFlags.debugLog) 
					Logger.debug(TAG, "init >> welcomeMsg is null");
				throw new MailFailureException();
			} else {				
				final String parse = welcomeMsg.toString();
				// computeApopDigest returns null when the greeting has no <...> timestamp, which
				// ends the login with MailFailureException.
				basicId = computeApopDigest(parse, account.getPassword());
				
				if (basicId != null) {				
					final String str = String.format(java.util.Locale.US, "APOP %s %s",
							account.getUserName(), basicId);							
					issueLogged(str, Account.scrambleString(str));
					final ImapString login = readResponse();
					requireOk2(login);
				} else {
					throw new MailFailureException();
				}
			}
		}	

		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "issue UIDL");
		updateProgress(account, msg);

		issueCommand("UIDL");
		final ImapString r = readResponse();
		
		if (r != null && r.startsWith(OK_LINE)) {
			final List<ImapString> responseLine = readMultiLine();			
			processUidlResponse(responseLine);
			responseLine.clear();
			connectionState = 0;
		} else if (r != null && r.startsWith(ERR_LINE)) {
			// stripStatusPrefix drops "-ERR " so the exception carries only the server's text.
			throw new ServerReplyErrorException(stripStatusPrefix(r.toString()));
		}
	}
	
	/**
	 * The value read from SharedPreferencesUtil.isCertified is passed on as the flag that turns
	 * certificate checking off.
	 */
	private void connectInitial() throws IOException {
		boolean disableCertificateCheck = SharedPreferencesUtil.isCertified(context, account.getOwnerName(), account.getProtocol(), account.getInport());
		if (DebugFlags.debugLog) 
			Logger.verbose(TAG, "init:insecure " + disableCertificateCheck);
		connect(disableCertificateCheck);
	}	

	/**
	 * Opens the socket and records connectType, host and port; checkConnectionParams later
	 * compares them with the account to spot changed settings.
	 */
	private void connect(boolean disableCertificateCheck) throws IOException {
    	if (DebugFlags.debugLog) 
    		Logger.debug(TAG, "enter connect");
    	connectType = account.getUseSslIn();
        host = account.getOwnerName();
        port = account.getInport();
		
        String msg = "";
		updateProgress(account, msg);

        socket = SocketFactoryHelper.createConnection(connectType, host, port,  
        		connectTimeout, longTimeout, disableCertificateCheck,readTimeout);

		// Connection types other than 0 (plain) and 2 (STLS) drop the stored SSL session and
		// certificate.
		if (connectType != 0 && connectType != 2) {
			sslSession = null;
			sslCert = null;		
		}
		// readLine pulls single bytes from this stream, so the 1024-byte buffer keeps that from
		// hitting the socket for each byte.
		input = new BufferedInputStream(socket.getInputStream(), 1024);
		output = new BufferedOutputStream(socket.getOutputStream(), 1024);
    	if (DebugFlags.debugLog) 
    		Logger.debug(TAG, "leave connect:" + socket);
    }

	private void startTls() throws IOException {
		boolean disableCertificateCheck = SharedPreferencesUtil.isCertified(context, account.getOwnerName(), account.getProtocol(), account.getInport());
		startTlsSocket(disableCertificateCheck);
	}
	
	/**
	 * Wraps the already connected plain socket in TLS with autoClose true and replaces both
	 * streams, so later reads and writes go over TLS. A failure caused by CertificateException is
	 * rethrown with its cause so callers can react to certificate trouble; any other IOException
	 * is replaced by a bare one.
	 */
	private void startTlsSocket(
			boolean disableCertificateCheck) throws IOException {
		try {
			socket = SocketFactoryHelper.getSocketFactory(longTimeout, disableCertificateCheck).createSocket(
					socket, host, port, true);
			input = new BufferedInputStream(socket.getInputStream(), 1024);
			output = new BufferedOutputStream(socket.getOutputStream(), 1024);
			
			connectionState = 0;
		} catch (IOException e) {
			Throwable tmp = e.getCause();
			
			if (tmp instanceof CertificateException) {
				throw e;
			}
			else throw new IOException();
		}
	}

	/**
	 * Checks an account's server settings and credentials by doing connect, optional STLS and
	 * login, and it only acts while disconnected. connectionState is set to 0 before login, so the
	 * closing check disconnects after a successful login; a failed login has already disconnected
	 * in requireOk or requireOk2. No UIDL map is loaded here.
	 */
	@Override
	public void checkNewAccount(boolean disableCert) throws AuthorizationException,
	    MailFailureException, MailParseException, IOException {
		
		if (connectionState == 1) {
			if (DebugFlags.debugLog) 
				Logger.debug(TAG, "enter checkNewAccount");
			connect(disableCert);

			boolean supportStls = false;
			final ImapString welcomeMsg = readResponse();			
			if (account.getUseSslIn() == 2) {
				issueCommand("STLS");
				final ImapString r = readResponse();
				if (r == null && DebugFlags.debugLog) 
					Logger.debug(TAG, "checkNewAccount >> r is null");
				if (r != null && r.startsWith(OK_LINE)) {
				    supportStls = true;
				}
				if (supportStls) {
					startTlsSocket(disableCert);
			    } else {
			    	disconnect();
			    	throw new MailParseException();
			    }
			}

			connectionState = 0;
			// Login
			if (DebugFlags.debugLog) 
				Logger.debug(TAG, "Logging will be disabled totally in CRC build.");
			if (account.getProtocol() == 0) {			
				issueLogged("USER " + account.getUserName(), Account.scrambleString(account.getUserName()));
				final ImapString user = readResponse();			
				requireOk(user);

				issueLogged("PASS " + account.getPassword(), Account.scrambleString(account.getPassword()));
				final ImapString pass = readResponse();		
				requireOk2(pass);
			} else {			
				String basicId = "";				
				
				if (welcomeMsg == null) {
					if (DebugFlags.debugLog) 
						Logger.debug(TAG, "checkNewAccount >> welcomeMsg is null");
					throw new MailFailureException();
				} else {				
					final String parse = welcomeMsg.toString();
					basicId = computeApopDigest(parse, account.getPassword());		
					if (basicId != null) {
						String str = String.format(java.util.Locale.US, "APOP %s %s", account.getUserName(), basicId);								
						issueLogged(str, Account.scrambleString(str));
						final ImapString login = readResponse();
					    requireOk2(login);
					} else throw new MailFailureException();
				
				}
			}
		}

		if (connectionState != 1) {
			disconnect();
		}
		return;
	}

	// compute Digest return basicId
	private String computeApopDigest(final String parse, final String info) {
		String basicId = null;
		int beginIndex = parse.indexOf('<');
		if (beginIndex != -1) {
			int endIndex = parse.indexOf('>');

			if (endIndex != -1) {
				String seed = parse.substring(beginIndex, endIndex + 1);

				MessageDigest digest;
				try {
					digest = MessageDigest.getInstance("MD5");

					if (DebugFlags.debugLog) 
						Logger.debug(TAG, "seed: " + seed);
					if (DebugFlags.sensitiveLog) 
						Logger.debug(TAG, "info: " + Account.scrambleString(info));

					// getBytes uses the platform default charset for both seed and password.
					digest.update((seed + info).getBytes ());
					byte[] bdigest = digest.digest();

					StringBuffer sb = new StringBuffer();
					
					for (int i = 0 ; i < bdigest.length; i++) {
						String hex = Integer.toHexString((int)bdigest[i] & 0xff );
						if (hex.length() == 1) sb.append('0');
						sb.append( hex );
					}
					basicId = sb.toString();
				} catch (NoSuchAlgorithmException e) {
					Log.e( TAG, "catch NoSuchAlgorithmException", e);
				}
			}
		}
	
		return basicId;
	}
		
	/**
	 * Same as refresh2 without a flag bundle.
	 */
	@Override
	public int refresh3(Mailbox mailbox)
			throws AuthorizationException, MailNotFoundException,
			MailFailureException, MailParseException,
			ServerReplyErrorException, IOException {
		return refresh2(mailbox, null);
	}

	/**
	 * Full refresh of one mailbox. It starts a new session, handles sync-mode reset, then runs
	 * queued server deletes and stops with 0 if any pending request of types 1 to 5 remains. Next
	 * it lists server messages, prunes the list by count or by date, deletes unwanted local rows,
	 * downloads the rest, disconnects and reports the count. It returns the number of saved
	 * messages, or -1 when LIST does not answer +OK.
	 */
	@Override
	public int refresh2(Mailbox mailbox, Bundle flag)
			throws AuthorizationException, MailNotFoundException,
			MailFailureException, MailParseException,
			ServerReplyErrorException, IOException {

		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "refresh()>");
		syncResult = new Server.SyncResult();

		int newMailNum = 0;
		final ContentResolver cr = context.getContentResolver();
		// Any older session is dropped first so init starts from a fresh connection and fresh uid
		// maps.
		disconnect();
		updateProgress(account, "");

		init();

		// Sync mode wipes every local message with a uid for the account and all queued fetch
		// requests, writes the current fetch type to the account row, and clears the mode with
		// setEnabled2(false); failures here are only logged.
		if (account.isSyncMode( )) {
			if (DebugFlags.debugLog) 
				Logger.debug(TAG, "clearMails");
			
			String where;
			try {
				deleteStaleFetchRequests(mailbox, null);
				
				where = String.format(Locale.US, 
						"_account = '%d' AND _uid is not null", 
						account.getAccountId());				
				cr.delete(MailProviderContract.messages, where, null);
				
				where = String.format(Locale.US, "_id = '%d'", account.getAccountId());
				ContentValues values = new ContentValues();
				values.put("_fetchMailType",
						account.getFetchMailTypeValue(context));
				cr.update(MailProviderContract.accounts, values, where, null);	
				account.setEnabled2(false);
			} catch (Exception e) {
				Log.e(TAG, "catch remote exception", e);
			}			
		}
		 // update syncqueue status
		 syncPendingRequests2();
		
		// requests still pending: the refresh stops here
		if (!isSyncQueueEmpty()) {
			if (DebugFlags.debugLog) 
				Logger.debug("TAG", "can't finish SyncPendingRequest");
			return 0;
		}
		
		// deleting mails on the server ended the session (QUIT commits the deletes)
		if (connectionState == 1) init();
		
		updateProgress(account, "");
		issueCommand("LIST");

		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "readOneLineResponse>");
		final ImapString r = readResponse();		
		if (r != null && r.startsWith(OK_LINE)) {
			if (DebugFlags.debugLog) 
				Logger.debug(TAG, "readResponse>");			
			final List<ImapString> listLine = readMultiLine();

			if (DebugFlags.debugLog) 
				Logger.debug(TAG, "processLIST>");
			processListResponse(listLine, mailbox);
			
			if (DebugFlags.debugLog) 
				Logger.debug(TAG, "updateExistSize>");
			updateExistSize(mailbox);

			if (DebugFlags.debugLog) 
				Logger.debug(TAG, "For ITS #4225, 9198: " + 
					account.getFetchMailTypeValue(context));
			 
			if (DebugFlags.debugLog) 
	    		Logger.debug(TAG, "fetchMailNum: " + account.getFetchMailNum(context));
			if (DebugFlags.debugLog) 
	    		Logger.debug(TAG, "fetchMailDays: " + account.getFetchMailDays(context));
			
			// Fetch type 0 limits downloads to the newest N messages; any other value limits them
			// by age through minFetchDate.
			if (account.getFetchMailTypeValue(context) == 0) {

				if (DebugFlags.debugLog) 
					Logger.debug(TAG, "pruneFetchRefreshList>");
				pruneFetchByNum(mailbox);

				String where;
				if (pendingDeletes.size() > 0) {					
					where = String.format(Locale.US, 
							"_account = '%d' AND _mailboxId = '%d' AND _uid in (%s)", 
							account.getAccountId(), mailbox.getMailboxId(), joinValues(pendingDeletes, ",", true));
					cr.delete(MailProviderContract.messages, where, null);
					pendingDeletes.clear();
				}
				newMailNum = processFetchList(mailbox);				

			} else {
				final Calendar now = Calendar.getInstance();				
				// Moves the calendar to today's midnight in local time so the cutoff is counted
				// from the start of the day.
				now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				
				if (DebugFlags.debugLog) 
					Logger.debug(TAG, "getFetchMailDays>");
				int fetchbyDays = account.getSyncOptionValue(context, mailbox, TAG);
				if (DebugFlags.debugLog) 
					Logger.debug(TAG, "fetchByDays: " + fetchbyDays);				
				// Example: 3 days gives midnight minus 3 * 86400000 = 259200000 ms; the long
				// literal keeps the product from overflowing int. The value -1 means no age limit.
				if (fetchbyDays != -1)
					minFetchDate = now.getTimeInMillis() - fetchbyDays * 86400000L;
				else
				    minFetchDate = 0;

				int deleted = 0;
				
				String where;
				try {
					where = String.format(Locale.US, "_account = '%d' AND " +
						"(_internaldate < '%d' AND _internaldate > '0')", 
						account.getAccountId(), minFetchDate);
					deleted = cr.delete(MailProviderContract.messages, where, null);
				} catch ( Exception e ) {
					Log.e( TAG, "catch remore exception", e);
				}				
				if (DebugFlags.debugLog) 
					Logger.debug(TAG, "pruneFetchRefreshListByDate> delete count: " + deleted);				
				
				// Nulls list entries already stored locally and fills pendingDeletes, so only new
				// messages are downloaded next.
				pruneFetchRefreshList(mailbox);

				if (pendingDeletes.size() > 0) {
					where = String.format(Locale.US, 
							"_account = '%d' AND _mailboxId = '%d' AND _uid in (%s)", 
							account.getAccountId(), mailbox.getMailboxId(), joinValues(pendingDeletes, ",", true));
					cr.delete(MailProviderContract.messages, where, null);
					pendingDeletes.clear();
				}
				newMailNum = processFetchList(mailbox);
				
		    	if (DebugFlags.debugLog) 
		    		Logger.debug(TAG, "getFetchMailDays<");
			}
			
			// With no LIST entries, and when the account mirrors server deletions, the whole
			// mailbox is cleared locally.
			if (mailList.size() == 0) {		    	
		    	if (DebugFlags.debugLog) 
		    		Logger.debug(TAG, "toDeleteNonExistMail>");
				if (shouldDeleteNonExist()) {
					String where = String.format(Locale.US, "_account = '%d' AND _mailboxId = '%d'", 
							account.getAccountId(), mailbox.getMailboxId());					
					cr.delete(MailProviderContract.messages, where, null);
				}
		    	if (DebugFlags.debugLog) 
		    		Logger.debug(TAG, "toDeleteNonExistMail<");
 	    	}			
	    	
			Logger.debug(TAG, "newMailNum: " + newMailNum);
			disconnect();
			// Reports the number of new messages for the account through BiMailCounter.
			BiMailCounter var = new BiMailCounter(context);
			var.report(account.getAccountId(), newMailNum, 0L);

			if (DebugFlags.debugLog) 
				Logger.debug(TAG, "refresh()<");
		} else {
			newMailNum = -1;
		}

		return newMailNum;
	}

	/**
	 * Marks server messages already present in this mailbox by setting their mailList slot to
	 * null, and queues local uids that are no longer on the server in pendingDeletes when the row
	 * has _del equal to 1 or the account mirrors server deletions. A uid that meets both rules is
	 * added twice, which the SQL IN clause tolerates. The map is built from the end, so for a
	 * repeated uid the lowest index is the one nulled.
	 */
	private void pruneFetchRefreshList(Mailbox mailbox) {
		
		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "enter pruneFetchRefreshList");		
		if (mailList.size() == 0)
			return;

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		try {
			String where = String.format(Locale.US, 
				"_account = '%d' AND _mailboxId = '%d'", 
				account.getAccountId(), mailbox.getMailboxId());
			cursor = cr.query(MailProviderContract.messages, 
				new String[] { "_uid", "_del" }, 
				where, null, null);
		} catch ( Exception e) {
			e.printStackTrace();
			if (cursor != null)
				cursor.close();
			return;
		}

		int i;
		String uidl;
		Integer j;
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (i = mailList.size() - 1; i >= 0; i--) {
			map.put(mailList.get(i).text, i);
		}

		boolean deleteNonExist = shouldDeleteNonExist();
		pendingDeletes.clear();
		while (cursor.moveToNext()) {
			uidl = cursor.getString(0);
			int delValue = cursor.getInt(1);
			if (uidl != null) {
				j = map.get(uidl);
				if (j != null) {
					mailList.set(j, null);
				}
				if (delValue == 1 && ! uidToIndex.containsKey(uidl))
					pendingDeletes.add(uidl);
				if (deleteNonExist && ! uidToIndex.containsKey(uidl))
					pendingDeletes.add(uidl);
			}
		}
		
		map.clear();
		cursor.close();
	}
	
	/**
	 * Counts pending requests of types 1 to 5 for the account; it returns true only when a count
	 * row exists and is 0.
	 */
	private boolean isSyncQueueEmpty() {
		Cursor cursor = null;		
		ContentResolver cr = context.getContentResolver();
		String where =  null;	
		try {
			where = String.format(Locale.US, 
					"_accountId = '%d' AND _request in ('%d', '%d', '%d', '%d', '%d')", 
					account.getAccountId(), 1, 2,
					3, 4, 5);
			cursor = cr.query(MailProviderContract.pendingRequests,
					new String[] {  "count(_id) as _total"},
					where,
					null,
				    null);
		    if (!cursor.moveToNext())
				return false;
		     else {
		    	int total = cursor.getInt(cursor.getColumnIndexOrThrow("_total"));
		    	if (total != 0)
		    		return false;		    	
		    }					

		} finally {
		    if (cursor != null && !cursor.isClosed())
		    	cursor.close();
		}	
		return true;
	}
	
	/**
	 * Runs queued type-1 requests, read here as server deletes, by collecting them into one batch
	 * for deleteMails. Errors are logged and not thrown, so refresh2 goes on and then checks
	 * isSyncQueueEmpty.
	 */
	@Override
	public void syncPendingRequests2() {
		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "syncPendingRequests()>");
		final ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		
		try {
			if (DebugFlags.debugLog) 
				Logger.debug(TAG, "start query>");
			final String where = String.format(Locale.US, "_accountId = '%d' AND _request = '%d'",
					account.getAccountId(), 1);
			cursor = cr.query(MailProviderContract.pendingRequests,null, where,
							null, null);
			PendingRequestList readBatch = new PendingRequestList();
			while (cursor.moveToNext()) {
				long accountId = cursor.getLong(cursor.getColumnIndexOrThrow("_accountId"));
				long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_messageId"));
				String uId = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
				long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				PendingRequest req = new Server.PendingRequest(_id, accountId, messageId, uId, null, -1L);				
				readBatch.add(req);
			}
			if (readBatch.size() > 0) {
				deleteMails(readBatch);				
			}
			if (DebugFlags.debugLog) 
				Logger.debug(TAG, "end query>");
		} catch ( Exception e) {
			Log.e(TAG, "query pending_request table fail", e);
		} finally {
			if (DebugFlags.debugLog) 
				Logger.debug(TAG, "do final>");
			if (cursor != null && !cursor.isClosed()) {
				if (DebugFlags.debugLog) 
					Logger.debug(TAG, "do close>");
				cursor.close();				
			}
			if (DebugFlags.debugLog) 
				Logger.debug(TAG, "do final<");			
		}
		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "syncPendingRequests()<");
	}	

	/**
	 * Loads older messages not yet downloaded: after LIST, pruneFetchCheckMoreList keeps at most
	 * 10 of them and processFetchList downloads them. When LIST fails the method returns without
	 * disconnecting.
	 */
	@Override
	public void checkMore2(Mailbox mailbox)
			throws AuthorizationException, MailNotFoundException,
			MailFailureException, MailParseException,
			ServerReplyErrorException, IOException {

		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "enter checkMore()");
		checkConnectionParams();
		updateProgress(account, "");
		probeConnection();

		if ( connectionState == 1 ) {
			init();
		}
		updateProgress(account, "");
		issueCommand("LIST");
		final ImapString firstLine = readResponse();
		
		if ( firstLine != null && firstLine.startsWith(OK_LINE)) {
			final List<ImapString> list = readMultiLine();
			processListResponse(list, mailbox);
			updateExistSize(mailbox);
			pruneFetchCheckMoreList();
			processFetchList(mailbox);
			disconnect();
		}
		
		return;
	}

	/**
	 * Stores the size of mailList as _existsize; refresh2 and checkMore2 call it right after LIST,
	 * before pruning, so it counts every message on the server.
	 */
	private void updateExistSize(Mailbox mailbox) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("_existsize", mailList.size());
		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "_existsize: " + mailList.size());
		cr.update(Uri.parse(MailProviderContract.mailboxes + "/" + mailbox.getMailboxId()), values, null, null);
	}

	/**
	 * Downloads one message in full by uid, opening a session first if needed.
	 */
	@Override
	public void fetchAll(Mailbox mailbox, String uid, int size)
			throws AuthorizationException, MailNotFoundException,
			MailOutOfDateException, MailFailureException, 
			MailParseException, ServerReplyErrorException, IOException {

		checkConnectionParams();
		probeConnection();

		if (connectionState == 1) {
			init();
		}

		fetchAllInternal(mailbox, uid, size);
		
		// For the one provider value tested here the session is left open after the fetch; every
		// other account disconnects.
		if (account != null  
				&& "hotmail".equalsIgnoreCase(account.getProvider()))
			return;
		else
		    disconnect();
		return;
	}

	/**
	 * Looks up the message number for the uid, sends RETR and passes the reply to fetchOneMail. It
	 * returns the saved row id, or -1 when the reply is incomplete. An unknown uid throws
	 * MailNotFoundException.
	 */
	private long fetchAllInternal(Mailbox mailbox, String uidl, int size)
			throws MailNotFoundException, MailOutOfDateException,
			IOException {
		if (uidl == null || uidToIndex == null || uidToIndex.get(uidl) == null) {
			if (DebugFlags.debugLog) {
				Logger.debug(TAG, "fetchAll fail.Maybe mail is not on server.");
			}

			throw new MailNotFoundException();
		}
		
		Integer j;
		long result = -1;
		j = uidToIndex.get(uidl);
		if ( j != null  ) {
			issueCommand("RETR " + j);
			
			final ImapString firstLine = readResponse();
						
			// Only a non-null reply that does not start with +OK counts as missing; a null reply
			// falls through to readMultiLine.
			if ( firstLine != null && !firstLine.startsWith(OK_LINE)) {
				throw new MailNotFoundException();
			}
			
			final List<ImapString> input = readMultiLine();
			result = fetchOneMail(mailbox, uidl, input, size);
		} else if(DebugFlags.debugLog) {
			Logger.debug(TAG, "fetchAllInternal >> indexInteger is null");
		}
		
		return result;
	}
	/**
	 * Result of a header probe: failed is the parser's failure flag, and size is filled by
	 * fetchSizeInfo with the message date in milliseconds, not a byte count.
	 */
	private static class FetchCheck {
		boolean failed = false;
		long size = -1;
		public FetchCheck() {
		}
		public FetchCheck(boolean failed, long size) {
			this.failed = failed;
			this.size = size;
		}
	}

	/**
	 * Sends TOP with one body line for the message number given as a string, so only the headers
	 * are parsed; isAscendingOrder uses it to read a message's date.
	 */
	private FetchCheck fetchHeaderInfo(String uidl) throws MailNotFoundException, IOException {
		issueCommand("TOP " + uidl + " 1");
		final ImapString firstLine = readResponse();
		
		if ( firstLine != null && !firstLine.startsWith(OK_LINE)) {
			throw new MailNotFoundException();
		}
		return fetchSizeInfo(readMultiLine());
	}

	/**
	 * Downloads only the first part of a large message with TOP, turning the kilobyte limit into a
	 * line count by assuming 76-byte lines. Example: a limit of 50 gives 50 * 1024 / 76 = 673
	 * lines in integer division. The result is saved by fetchMailBySize.
	 */
	private long fetchPart(Mailbox mailbox, String uidl, int size)
			throws MailNotFoundException, MailOutOfDateException,
			IOException {

		if (DebugFlags.debugLog)
			Logger.debug(TAG, "enter fetchPart");

		int sizeLimit = account.getSizeLimit(context);
		Integer j;
		long result = -1;
		j = uidToIndex.get(uidl);
		if (j != null) {
			int lines = sizeLimit*1024/76;
			issueCommand("TOP " + j + " " + lines);

			final ImapString firstLine = readResponse();
						
			if ( firstLine != null && !firstLine.startsWith(OK_LINE)) {
				throw new MailNotFoundException();
			}
			
			final List<ImapString> list = readMultiLine();
			result = fetchMailBySize(mailbox, uidl, list, size);
		} else if(DebugFlags.debugLog) {
			Logger.debug(TAG, "fetchPartInternal >> indexInteger is null");
		}
		
		return result;
	}		
	
	/**
	 * Runs each delete request: re-inits if the session dropped, sends DELE by message number
	 * without checking the reply, then updates local rows and removes the request. The closing
	 * disconnect sends QUIT, which makes the server commit the deletions. An IOException keeps the
	 * request and drops the session so the next request re-inits. A ServerReplyErrorException
	 * keeps it only when the message mentions the login limit, and any other exception removes it.
	 */
	public void deleteMails(PendingRequestList reqs) {
		checkConnectionParams();
		Integer j;
		String uid;		

		try {
			probeConnection();
		} catch (IOException e) {
			Logger.error(TAG, "catch IOException", e);
		}
		final ContentResolver cr = context.getContentResolver();
		for (int i = 0, n = reqs.size(); i < n; i++) {
			final PendingRequest req = reqs.get(i);
			try {
				if (connectionState == 1) {
					init();
				}
				uid = req.uid;
				j = uidToIndex.get(uid);

				if (j != null) {
					final String str = String.format(java.util.Locale.US, "DELE %d", j);
					issueCommand(str);
					readResponse();
				} else if (DebugFlags.debugLog) {
					Logger.debug(TAG, "deleteMail >> indexInteger is null");
				}
				
				// sqlEscapeString quotes the uid, so "ab'c" becomes 'ab''c'; a null uid matches
				// the literal text 'null'.
				final String escapedUid = uid != null ? DatabaseUtils.sqlEscapeString(uid) : "'null'";
				ContentValues values = new ContentValues();
				// Rows with _del -1 are only marked _local = 1; all other rows with this uid are
				// deleted.
				values.put("_local", 1);
				String where = String.format(Locale.US,  
						"_account = '%d' AND _uid = %s AND _del = -1", 
						account.getAccountId(), escapedUid);
				cr.update( MailProviderContract.noNotifyMessages , values, where, null);
				
				where = String.format(Locale.US,  
						"_account = '%d' AND _uid = %s AND _del <> -1", 
						account.getAccountId(), escapedUid);
				cr.delete( MailProviderContract.noNotifyMessages , where, null);
				req.remove(context);
			} catch (IOException e) {
				Log.e( TAG, "delete remote mail fail, insert into pending_requests table", e);
				disconnect();
			} catch ( ServerReplyErrorException e) {
			    if (e.getMessage()!=null && e.getMessage().contains("Exceeded the login limit")) {
				Log.i(TAG, "Exceeded the login limit, not to delete pending");
			    }
			    else{
				req.remove(context);
			    }
				Log.e( TAG, "ServerReplyErrorException >", e);
			} catch ( Exception e) {
			    Log.e( TAG, "Unknow Exception", e);
			    req.remove(context);
			}
		}
				
		disconnect();
	}
	
	/**
	 * Sends cmd but logs scrambledCmd, so passwords go only to the socket; a null command is
	 * ignored.
	 */
	private void issueLogged(String cmd, String scrambledCmd) throws IOException {
		if (cmd != null) {
			if (DebugFlags.debugLog)
				Logger.debug(TAG, "issue: " + scrambledCmd);
			writeLine(cmd);
		}
	}	

	private void issueCommand(String cmd) throws IOException {
		if (cmd != null) {
			if (DebugFlags.debugLog)
				Logger.debug(TAG, "issue: " + cmd);
			writeLine(cmd);
		}
	}

	/**
	 * Reads one status line. A null return means the stream ended, and the session is already torn
	 * down by then.
	 */
	private ImapString readResponse() throws IOException {
        final ImapString r = readLine();
		if (r == null) {
			disconnect();
			if ( DebugFlags.debugLog ) {
			    Logger.debug(TAG, "null");
			}
		} else {
			if (DebugFlags.verboseCharsetLog)
				Logger.debug(TAG, r.toString());
		}
			 
		return r;
	}

	/**
	 * Reads a multi-line reply up to ".\r\n", or until an attachment reader sets endOfMail. Lines
	 * are kept with their CRLF, while a lowercased copy is used only for matching. A
	 * multipart/mixed header captures the boundary from the same or the next line. Attachment
	 * headers hand off to readAttachment, which reads to the end of the message, and
	 * message/rfc822 hands off to fetchRfc822Message. Other lines are stored as they are and track
	 * Content-Transfer-Encoding.
	 */
	private List<ImapString> readMultiLine() throws IOException {
		final List<ImapString> list = new ArrayList<ImapString>();
		
		String strLine = "";
		ImapString l;
		
		// Per-message parse state is reset here so a previous message cannot leak its boundary or
		// end flag.
		encodingLineIndex = 0;
		endOfMail = false;
		mixedBoundary = "";
		
		do {
			l = readLine();
			
			if (l == null)
				break;
			
			if (DebugFlags.verboseCharsetLog)
				Logger.debug(TAG, l.toString());			

			strLine = l.toString();
			strLine = strLine.toLowerCase();
			int len = strLine.length();
			
			if (strLine.contains("content-type: multipart/mixed")) {
				list.add(l);
				if (strLine.contains("boundary")) {
					// getParameter falls back to "----" when no boundary value can be read.
					mixedBoundary = AddressParser.getParameter(strLine, "boundary", "----");
					if (DebugFlags.debugLog)
						Logger.verbose(TAG, "keep mixed boudnary : "  + mixedBoundary);
				} else {
					l = readLine();
					if ( l != null) {
						list.add(l);							
						strLine = l.toString();
						strLine = strLine.toLowerCase();
						mixedBoundary = AddressParser.getParameter(strLine, "boundary", "----");
						if (DebugFlags.debugLog)
						    Logger.verbose(TAG, "keep mixed boudnary : "  + mixedBoundary);
					} else if (DebugFlags.debugLog)
						Logger.verbose(TAG, "line is null, skip keep mixed boundary");
				}
			} else if (len >=31 && !inAttachment && strLine.contains("content-disposition: attachment")) {
				if (DebugFlags.debugLog)
					Logger.debug(TAG, "found attachment1:");
				list.add(l);
				readAttachment(list);
			} else if (len > 17 && !inAttachment && strLine.contains("content-type:") && strLine.contains("name")) {
				if (DebugFlags.debugLog)
					Logger.debug(TAG, "found attachment2:");
				list.add(l);
				readAttachment(list);
			} else if (!inAttachment && strLine.contains("content-type: message/rfc822")) {				
				// On false the embedded message ran to the end of the reply, so the list is
				// returned at once without the loop's end-line check.
				boolean ret = fetchRfc822Message(list);				
				if (!ret) {
					return list;
				}
			} else {
				list.add(l);
				if (!inAttachment && strLine.contains("content-transfer-encoding: ")) {
					if (strLine.contains("content-transfer-encoding: base64")) 
						encodingType = 1;
					else
						encodingType = 0;
					// Records where the latest encoding header sits so readAttachment can measure
					// how close the following blank line is.
					encodingLineIndex = list.size() - 1 ;
					if (DebugFlags.debugLog)
						Logger.debug(TAG, "ReadResponse encode type and line:"+encodingType+"   "+encodingLineIndex);
				}
			}		
		} while ( !l.equals(END_LINE) && !endOfMail );
		
		// A stream that ended mid-reply drops the session; the returned list then lacks the
		// terminator, and callers treat it as incomplete.
		if ( l == null ) {
			disconnect();
		}
		
		return list;
	}
	
	/**
	 * Turns an embedded message/rfc822 part into a token file. It skips the enclosing part's
	 * headers, then buffers the enclosed headers while noting an inner multipart boundary and the
	 * Subject. It writes those headers and a blank line to the file, then copies body lines until
	 * the reply ends, the inner closing boundary appears, or a "--" line matches the outer
	 * boundary when no inner one is known. On success it adds three lines to the list: a
	 * Content-Type with the file name, a blank line and the file path. On failure the file is
	 * deleted and false is returned.
	 */
	private boolean fetchRfc822Message(List<ImapString> list) throws IOException {
            ImapString l;
            StringBuffer headerBuff = new StringBuffer();
            boolean ret = false;
            // skip the headers of the enclosing part
            while (true) {
                l = readLine();
                if (l == null)
                    return ret;
                if (l.equals(new ImapString("\r\n"))) {//header end
                    break;
                }
                if (DebugFlags.debugLog)
                    Logger.verbose(TAG, "Rfc822 Header:"+l);
            }

            String boundaryEnd = null;
            ImapString lastLine = null;              
            FileOutputStream out = null;
            String filename = "Message.msg";
            // File path under ".Mail" built from "token" and the current time in milliseconds, so
            // each call gets its own name.
            String tokenFilename = StorageControl.getStoragePath(context, account.getEnableSdSave(), ".Mail", "token" + String.valueOf(System.currentTimeMillis()), -1, account.getAccountId());
            try {
            out = new FileOutputStream(tokenFilename, true);
            boolean headerEnd = false;
            while (true) {
                l = readLine();
                if (l == null)
                    break;
                
                if (DebugFlags.debugLog)
                    Logger.verbose(TAG, "## Read:"+l);					
                if (l.equals(new ImapString("\r\n"))) {//header end of the enclosed message
                    if (DebugFlags.debugLog)
                        Logger.verbose(TAG, "enter body");
                    byte[] dst = headerBuff.append("\r\n").toString().getBytes();//ignore charset, there is only english chars in header
                    out.write(dst);
                    headerEnd = true;
                    break;
                } else {
                    //check if body is multipart
                    String str = l.toString().toLowerCase(Locale.US);
                    if (str.contains("content-type") && str.contains("multipart")) {						
                        // The boundary is taken from the line after the multipart Content-Type
                        // line. Example: `boundary="abc"` loses its quotes, is split at the first
                        // '=', and gives "--abc--".
                        lastLine = readLine();
                        if (lastLine != null) {														
                            str = lastLine.toString().trim();
                            str = str.replace("\"", "");
                            if (str.length() > 0) {
                                String[] tmp = str.split("=", 2);
                                if (tmp.length < 2)
                                    tmp = new String[] { str, null };
                                str = tmp[1];														
                                if (str != null && str.length() > 0) 
                                    boundaryEnd = "--"	+ str + "--"; //Ending boundary for Mime message
                            }	
                            if (DebugFlags.debugLog)
                                Logger.verbose(TAG, "### end boundary "+boundaryEnd);
                        } else if(DebugFlags.debugLog) {
                            Logger.verbose(TAG, "enterRfc822Body >> type is null");
                        }
                    }
                    //check if subject is present
                    if (l.toString().toLowerCase().startsWith("subject:")) {
                        if (DebugFlags.debugLog)
                            Logger.verbose(TAG, "found filename!");
                        // Example: "Subject: Hello" splits to " Hello", the first character is
                        // dropped, and the file name is "Hello.msg"; an empty subject gives
                        // "noname.msg".
                        String[] tmp = l.toString().trim().split(":", 2);//subject:
                        String tmps = tmp[1];
                        if (tmps.trim().length() != 0) {
                            filename = tmps.substring(1, tmps.length()) + ".msg";//subject:
                        } else {
                            filename = "noname.msg";
                        }
                    }
                    headerBuff.append(l);
                    // The extra line read to find the boundary is appended after its header so the
                    // saved headers keep their order.
                    if (lastLine != null) {
                        headerBuff = headerBuff.append(lastLine);
                        lastLine = null;
                    }
                }
            
            }
            
            if (DebugFlags.debugLog){
                Logger.verbose(TAG, "headerEnd:" + headerEnd);
            }
            //read message body
            if (headerEnd) {
                while (true) {
                    l = readLine();
                    if (l == null)
                        break;
                    
                    if (DebugFlags.debugLog)
                        Logger.verbose(TAG, "@@ Read:"+l);
                    // Reaching the end of the reply here adds the terminator but leaves ret false,
                    // so the file is deleted and readMultiLine returns.
                    if (l.equals(END_LINE)) {
                        list.add(new ImapString(".\r\n"));
                        break;
                    } else if ((boundaryEnd != null) && l.toString().trim().equals(boundaryEnd)) {
                        if (DebugFlags.debugLog)
                            Logger.verbose(TAG, "end boundary got:"+boundaryEnd);
                        byte[] dst2 = (l.toString() + "\r\n").getBytes();
                        out.write(dst2);
                        list.add(new ImapString("Content-Type: message/rfc822; name=\"" + filename + "\""));
                        list.add(new ImapString("\r\n"));
                        list.add(new ImapString(tokenFilename));		
                        ret = true;
                        break;
                    } else if (boundaryEnd == null && l.toString().startsWith("--")
                            && (TextUtils.isEmpty(mixedBoundary)
                                || l.toString().toLowerCase(Locale.US).startsWith("--" + mixedBoundary))) {
                        if (DebugFlags.debugLog)
                            Logger.verbose(TAG, "met end boundary:"+l);
                        list.add(new ImapString("Content-Type: message/rfc822; name=\"" + filename + "\""));
                        list.add(new ImapString("\r\n"));
                        list.add(new ImapString(tokenFilename));
                        // The outer boundary line is kept in the list so parsing of the following
                        // part can go on.
                        list.add(l);
                        ret = true;
                        break;
                    } else {
                        byte[] dst2 = l.toString().getBytes();
                        out.write(dst2);
                    }
                }
            }
        } finally {
            if (out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!ret) {
                File f = new File(tokenFilename);
                f.delete();
            }

        }
		return ret;
	}
	
	/**
	 * Reads from an attachment header to the end of the message. At each blank line a base64 part
	 * is decoded straight into a file by saveTokenMail, but only if the encoding header was within
	 * 10 lines. Example: header at index 5 and blank line at index 7 gives a size of 8, 8 - 5 = 3,
	 * which is under 10. Any other part sets inAttachment and collects raw lines until the mixed
	 * boundary appears. endOfMail is always set on return, which also stops readMultiLine.
	 */
	private void readAttachment(List<ImapString> list) throws IOException {
		ImapString l;

        while (true) {
            l = readLine();
            if ( l == null ) {
                return;
            }
            
            if (DebugFlags.verboseCharsetLog)
                Logger.debug(TAG, "makeToken:"
                + l.toString()+","
                + encodingLineIndex + ","
                + encodingType);

            // Leaving a raw attachment: once a line contains the lowercased boundary, attachment
            // detection is switched back on.
            if (inAttachment && (attachmentBoundary != null) && !"".equals(attachmentBoundary)
                    && l.toString().toLowerCase(Locale.US).contains(attachmentBoundary)) {
                attachmentBoundary = "";
                inAttachment = false;
                
                if (DebugFlags.debugLog)
                    Logger.verbose(TAG, "reset attachment flag");
            }

            if (l.equals(CRLF_LINE)) {
                list.add(l);
                
                if (encodingType == 1) {
                    if (list.size() - encodingLineIndex  < 10)
                        saveTokenMail(list);
                } else {
                    attachmentBoundary = "--" + mixedBoundary;
                    inAttachment = true;   
                    if (DebugFlags.debugLog)
                        Logger.verbose(TAG, "set attachment flag:"+attachmentBoundary);
                }
            } else {
                list.add(l);
                if (!inAttachment && (l.toString().toLowerCase().contains("content-transfer-encoding: "))) {
                    if (l.toString().toLowerCase().contains("content-transfer-encoding: base64")) 
                        encodingType = 1;
                    else
                        encodingType = 0;
                    encodingLineIndex = list.size()-1 ;
                    if (DebugFlags.debugLog)
                        Log.i(TAG, "makeToken encode type and line:"+encodingType+"   "+encodingLineIndex);
                }
            }
            
            if (l.equals(END_LINE) || endOfMail) {
                break;
            }
        }
        
        endOfMail = true;
	}

	/**
	 * Decodes base64 from the socket stream itself, bypassing readLine, into a new token file. On
	 * success it records the path and the line that follows, prefixed with "-", in the list and
	 * remembers the file in tempFiles. On failure it deletes the file, marks the end of the
	 * message, consumes one line and adds the terminator so the list still looks complete.
	 * encodingType is reset to 0 either way.
	 */
	private void saveTokenMail(List<ImapString> list) throws IOException {
        FileOutputStream out = null;
        String filename = StorageControl.getStoragePath(context, account.getEnableSdSave(), ".Mail", "token" + String.valueOf(System.currentTimeMillis()), -1, account.getAccountId());
        out = new FileOutputStream(filename, true);
		boolean ret = false;
		
		try {
			// Reads the raw input field, so it must run only when the buffered stream is
			// positioned at the first base64 line.
			ret = TextCodec.decodeBase64Stream(this.input, out);
		} catch ( IOException e ) {
			File f = new File(filename);
			f.delete();
			throw e;
		} finally {
			  if (out != null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			  }
		}
		
		if (ret) {
			list.add(new ImapString(filename));
			/*
			 * read line after encode complete, the next line is the file
			 * boundary, need to keep the file to save it
			 */
			ImapString l = readLine();
			if (l != null)
				list.add(new ImapString("-").append(l));
			if (DebugFlags.debugLog)
			    Log.i(TAG, "token generated...");
			tempFiles.add(filename);
		} else {
			File f = new File(filename);
			f.delete();
			endOfMail = true;

			readLine();
			list.add(new ImapString(".\r\n"));
		}
		
		//reset encoding type
		encodingType = 0;
		
                
		if (DebugFlags.debugLog)
			Log.i(TAG, " endofMail:" + endOfMail);
	}

    /**
     * Reads one line byte by byte up to and including '\n', keeping any '\r', so "+OK\r\n" yields
     * 5 bytes. At end of stream it disconnects and returns null, dropping any partial line already
     * read.
     */
    private ImapString readLine() throws IOException {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int i;
        while ((i = input.read()) != -1) {
            if ((char) i == '\r') {
                buf.write(i);
            } else if ((char) i == '\n') {
                buf.write(i);
                break;
            } else {
                buf.write(i);
            }
        }

        if ( i  == -1 ) {
            disconnect();
            return null;
        }

        return new ImapString(buf.toByteArray());
    }

	/**
	 * Accepts a reply starting with +OK; otherwise it disconnects and throws
	 * AuthorizationException with the text after "-ERR". Example: "-ERR bad login" gives "bad
	 * login". A null or non -ERR reply throws it with no message.
	 */
	private void requireOk(final ImapString r) throws AuthorizationException {
		if (r != null && r.startsWith(OK_LINE)) {
			return;
		}

		if (DebugFlags.debugLog){
		    if ( r != null ) {
			Logger.debug(TAG, "authroize failed: " + r.toString());
		    }
		}

		disconnect();
		String errorMsg = null;
		if (r != null) {
			String[] msg = r.toString().split("-ERR", 2);
			if (msg != null && msg.length == 2) {
				errorMsg = msg[1].trim();
			}			
		}
		if (errorMsg == null) {
			throw new AuthorizationException();
		} else {
			throw new AuthorizationException(errorMsg);
		}
	}
	
	/**
	 * Same checks and exceptions as requireOk; used for the PASS and APOP replies.
	 */
	private void requireOk2(final ImapString r) throws AuthorizationException {
		if (r != null && r.startsWith(OK_LINE)) {
			return;
		}

		if (DebugFlags.debugLog) {
		    if ( r != null ) {
			Logger.debug(TAG, "authroize failed: " + r.toString());
		    }
		}
		
		disconnect();
		
		String errorMsg = null;
		if (r != null) {
			String[] msg = r.toString().split("-ERR", 2);
			if (msg != null && msg.length == 2) {
				errorMsg = msg[1].trim();
			}			
		}
		if (errorMsg == null) {
			throw new AuthorizationException();
		} else {
			throw new AuthorizationException(errorMsg);
		}
	}
	
	/**
	 * A reply counts as complete only when its last stored line starts with ".\r\n"; an empty list
	 * is incomplete.
	 */
	private boolean isResponseComplete(List<ImapString> list) {
		if (list.size() == 0) {
			return false;
		}
		
		return list.get(list.size() - 1).startsWith(END_LINE);
	}

	/**
	 * Rebuilds both uid maps from lines like "2 abc", which maps number 2 to "abc" in both
	 * directions. The last line is the terminator and is skipped. An incomplete reply leaves the
	 * old maps untouched.
	 */
	private void processUidlResponse(List<ImapString> list) {
		if (!isResponseComplete(list)) {
			if (DebugFlags.debugLog) {
				Logger.debug(TAG, "response is not validate");
			}
			return;
		}

		final int length = list.size();
		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "processUIDL> size : " + length);

		uidToIndex.clear();
		indexToUid.clear();
		
		ImapString line;
		int spaceIndex;
		int index;
		String uidl;
		for (int i = 0; i < length - 1; i++) {
			line = list.get(i);
			spaceIndex = line.indexOf(' ');
			index = line.parseInt(0, spaceIndex);
			uidl = line.substringFrom(spaceIndex + 1);
			
			uidToIndex.put(uidl, index);
			indexToUid.put(index, uidl);
		}
	}

	/**
	 * Rebuilds mailList from lines like "2 1530", giving number 2 and 1530 octets, with the uid
	 * from indexToUid, so UIDL must be processed first. The list is then put in ascending date
	 * order, which may issue TOP commands, and the first entry's uid, or "" when empty, is stored
	 * as the mailbox's last uid.
	 */
	private void processListResponse(List<ImapString> list, Mailbox mailbox) throws IOException {		
		mailList.clear();
		
		if (!isResponseComplete(list)) {
			return;
		}

		// process LIST response
		final int length = list.size();
		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "processLIST> size : " + length);

		ImapString line;
		int spaceIndex;
		int index;
		int value;
		ItemInfo item;

		int len = list.size();

		for (int i = 0; i < len - 1; i++) {
			line = list.get(i);
			spaceIndex = line.indexOf(' ');
			index = line.parseInt(0, spaceIndex);
			value = line.parseIntFrom(spaceIndex + 1);

			item = new ItemInfo();						
			item.startIndex = index;
			item.endIndex = value;
			item.text = indexToUid.get(index);
			mailList.add(item);
		}
		
		if (! isAscendingOrder()) {
			Collections.reverse(mailList);
		}
		
		if (mailList.size() > 0) {
			item = mailList.get(0);
			lastUid = item.text;
			updateLastUid(lastUid, mailbox);
		} else {
			updateLastUid("", mailbox);
		}
	}

	/**
	 * Decides whether server numbering runs from oldest to newest by comparing the header dates of
	 * message 1 and message n, where n is the list length. When a header fails to parse it retries
	 * with the neighbour: 2 or n - 1 for more than three messages; with three, message 2 replaces
	 * the failed end. Example: n = 3 with the last failing reads message 2 as last. Only two good
	 * dates with the first later than the last give false; non-IO errors leave true.
	 */
	private boolean isAscendingOrder() throws IOException {
		int length = mailList.size();
		
		if (length < 2) 
			return true;
		
		FetchCheck first = null;
		FetchCheck last = null;
		boolean isAsc = true;
		try {
			first = fetchHeaderInfo( "1");			
			last = fetchHeaderInfo( String.valueOf( length ) );
			if (length > 2 && (first.failed || last.failed)) {
				if (length > 3) {
					if (first.failed && last.failed) {
						first = fetchHeaderInfo( "2" );
						last = fetchHeaderInfo( String.valueOf( length-1 ));
					} else if (first.failed) {
						first = fetchHeaderInfo( "2" );
					} else {
						last = fetchHeaderInfo( String.valueOf( length-1 ) );
					}
				} else { // length == 3
					if (last.failed ) {
						last = fetchHeaderInfo( "2" );
					} else {
						first = fetchHeaderInfo( "2" );
					}
				}
			}
			if(!(first.failed || last.failed) && (first.size > last.size)){
				isAsc = false;
			} 
		} catch(IOException io) {
			throw io;
		} catch(Exception e) {
			if (DebugFlags.debugLog)
				Logger.verbose(TAG, "catch exception", e);
		}
		return isAsc;
	}

	/**
	 * Reads the type-6 requests queued for this mailbox. Uids still on the server go into the
	 * returned map as a set; uids gone from the server are deleted from the request table in one
	 * statement.
	 */
	private HashMap<String, Object> collectPendingDeletes(Mailbox mailbox) {
        final ContentResolver cr = context.getContentResolver();
		HashMap<String, Object> pDels = new HashMap<String, Object>();
        ArrayList<String> obsolete = new ArrayList<String>();
        String where = String.format(Locale.US, 
				"_accountId = '%d' AND _fromMailboxId = '%d' AND _request = '%d'",
				account.getAccountId(), mailbox.getMailboxId(),
				6);
        Cursor cur = cr.query(MailProviderContract.pendingRequests, 
        		new String[] { "_uid" },
        		where, null, null);
		if (cur != null) {
            while (cur.moveToNext()) {
                String uid = cur.getString(cur.getColumnIndexOrThrow("_uid"));
                if ( uid != null ) {
                	if ( uidToIndex.containsKey( uid ) )
                		pDels.put( uid, new Object());
                	else
                		obsolete.add( uid );
                }
            }
            cur.close();
		}
		if( obsolete.size() > 0 ) {
			where = String.format( "_accountId = '%d' AND _fromMailboxId = '%d' AND _request = '%d' AND _uid in (%s)",
					account.getAccountId(), mailbox.getMailboxId(),
					6, joinValues( obsolete, ",", true ));
			cr.delete(MailProviderContract.pendingRequests, where, null);
		}

		return pDels;
	}
	
	/**
	 * Deletes this mailbox's type-6 requests; notInUidList, an escaped comma-joined list, exempts
	 * those uids when it is non-empty.
	 */
	private void deleteStaleFetchRequests(Mailbox mailbox, String notInUidList){
		String notIn = "";
		if (notInUidList != null && !"".equals(notInUidList))
			notIn = String.format(Locale.US, " AND _uid not in (%s)", notInUidList);
		String str = String.format(Locale.US, 
			"_accountId = '%d' AND _fromMailboxId = '%d' AND _request = '%d'",
			account.getAccountId(), mailbox.getMailboxId(), 
			6) + notIn;
		context.getContentResolver().delete( MailProviderContract.pendingRequests, str, null);
	}
	
	/**
	 * Queues a type-6 request for each non-null entry whose uid is not already in pDels, in one
	 * bulkInsert.
	 */
	private void insertFetchRequests(Mailbox mailbox, ArrayList<ItemInfo> items, HashMap<String, Object> pDels) {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();  
		for (ItemInfo item : items) {
			if (item != null && ! pDels.containsKey(item.text)) {
				ContentValues v = new ContentValues();
				v.put("_accountId", account.getAccountId());
				v.put("_request", 6);
				v.put("_fromMailboxId",
						mailbox.getMailboxId());
				v.put("_uid", item.text);
				values.add(v);
			}
		}
		if (values.size() > 0)
			context.getContentResolver().bulkInsert(
					MailProviderContract.pendingRequests, values.toArray( 
					new ContentValues[]{}));
	}
	
	/**
	 * Count-limited pruning keeps only the newest fetchByNum entries at the end of the list.
	 * Example: 10 entries and a count of 3 gives a start index of 10 - 3 - 1 = 6, so indices 0 to
	 * 6 are removed and 7 to 9 stay; -1 or a count of at least the size removes nothing. Dropped
	 * entries that already have a queued request are set aside and appended again at the end. The
	 * method then nulls entries stored locally, fills pendingDeletes, removes queued requests and
	 * local rows outside the kept uids, and queues the rest.
	 */
	private final void pruneFetchByNum(Mailbox mailbox) {		
		Logger.debug(TAG, "enter pruneFetchRefreshList");

		if (mailList.size() == 0) {
			deleteStaleFetchRequests(mailbox, null);
		} else {
			HashMap<String, Object> pDels = collectPendingDeletes(mailbox);  
			ArrayList<ItemInfo> tmpList = new ArrayList<ItemInfo>();
			ItemInfo item;
	    	int fetchByNum = account.getSyncOptionValue(context, mailbox, TAG);
	    	if (DebugFlags.debugLog) 
	    		Logger.debug(TAG, "fetchByNum: " + fetchByNum);
	    	Logger.verbose(TAG, "fetch mail num value:"+fetchByNum);
	    	if (fetchByNum == -1) fetchByNum = mailList.size();

			// only the last fetchByNum entries stay in the list
			for (int i = mailList.size() - fetchByNum - 1; i >= 0; i--) {
				item = mailList.get(i);
				if ( pDels.containsKey( item.text ))
					tmpList.add( item );
				mailList.remove(i);
			}

			int k;
			Integer j;
			Map<String, Integer> map = new HashMap<String, Integer>();
			for (k = mailList.size() - 1; k >= 0; k--) {
				map.put(mailList.get(k).text, k);
			}
			
			ArrayList<String> list = new ArrayList<String>();
			for (k = 0; k < mailList.size(); k++) {
				if (mailList.get(k) == null)
					continue;
				if (mailList.get(k).text != null) {
					list.add(mailList.get(k).text);
				}
			}
			
			if (DebugFlags.debugLog) 
				Logger.verbose(TAG, "Not delete list #: " + list.size());

			String where;
			final ContentResolver cr = context.getContentResolver();
			Cursor cursor = null;
			try {

				where = String.format(Locale.US, "_account = '%d' AND _mailboxId = '%d'", 
						account.getAccountId(), mailbox.getMailboxId());
				cursor = cr.query(MailProviderContract.messages, 
						new String[] { "_uid", "_del" },
						where, null, null);				
			} catch ( Exception e) {
				Log.e( TAG, "catch exception", e);
				if (cursor != null)
					cursor.close();
				return;
			}
		
			if (cursor == null) {
				Log.e( TAG, "cursor is null");
			} else {
				String str;

				boolean deleteNonExist = shouldDeleteNonExist();

				/**
				* clear pendingDeletes it is used to
				* store all mails which need to be
				* deleted.
				*/
				pendingDeletes.clear();
				while (cursor.moveToNext()) {
					str = cursor.getString(0);
					int del = cursor.getInt(1);
					if (str != null) {
						j = map.get(str);
						if (j != null) {
							mailList.set(j, null);
						}
						if ( del == 1 && ! uidToIndex.containsKey( str ) )
							pendingDeletes.add( str );
						// A uid that meets both rules is added twice, which the later SQL IN
						// clause tolerates.
						if ( deleteNonExist && ! uidToIndex.containsKey( str ) )
								pendingDeletes.add(str);
                        
					}
				}
				map.clear();
				
				String notInUidList = joinValues(list, ",", true);
				deleteStaleFetchRequests(mailbox, notInUidList);
				int len = list.size();
									
				for (int i = 0; i < len; i++) {
					if (! pDels.containsKey(list.get(i)) ) {
						pDels.remove(list.get(i));
					}
				}

				where = String.format(Locale.US, 
						"_account = '%d' AND _mailboxId = '%d' AND _uid not in (%s)", 
					account.getAccountId(), mailbox.getMailboxId(), notInUidList) ;
				int count = cr.delete(MailProviderContract.messages, where, null);
				if (DebugFlags.debugLog)
					Logger.verbose(TAG, "delete not in fetch list #:" + count);					

				// Queueing runs before the set-aside entries are appended again, so only the kept
				// window gets new requests.
				insertFetchRequests(mailbox, mailList, pDels);
				Iterator<ItemInfo> i2 = tmpList.iterator();
				while( i2.hasNext() ) {
					item = i2.next();
					mailList.add( item );
				}
				
				cursor.close();
			}
		}		
	}

	/**
	 * Selects older messages for checkMore2. Entries whose uid is stored anywhere for the account
	 * are nulled, then everything from the first null onward is removed and at most 10 of the
	 * remaining entries nearest the end are kept. Example: 30 entries with the first stored one at
	 * index 25 keeps indices 15 to 24. When no entry matches a stored uid, the list is emptied and
	 * nothing is fetched.
	 */
	private final void pruneFetchCheckMoreList() {

		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "enter pruneFetchCheckMoreList");
		if (mailList.size() == 0)
			return;
		
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (int k = mailList.size() - 1; k >= 0; k--) {
			map.put(mailList.get(k).text, Integer.valueOf(k));
		}
		final ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(MailProviderContract.messages, 
			new String[] {"_uid"}, "_account=" + account.getAccountId(), null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String str = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
				if (str != null) {
					Integer j = map.get(str);
					if (j != null) mailList.set(j.intValue(), null);
				}
			}
			cursor.close();
		}

		boolean hasEmpty = false;
		int len = mailList.size();
		int end = 0;
		ItemInfo it = null;
		for (end = 0; end < len; end++) {
			it = mailList.get(end);
			if (it == null) {
				hasEmpty = true;
				break;
			}
		}
		if (hasEmpty) {
			for (int start = mailList.size() - 1; start >= end; start--) {
				mailList.remove(start);
			}

			len = mailList.size();
						
			int max = 10;
			int index  = 0;
		    for (int start = len - 1; start >= 0; start--) {
		    	index++;
				if (index > max) {
					mailList.remove(start);
				}
			}
		} else {
			// remove all, since all mails are downloaded
			mailList.clear();
		}
	}

	/**
	 * Downloads non-null entries from the end of the list toward the start, which is newest first
	 * after LIST ordering. With no size limit (-1), or when the size fits the limit in bytes, a
	 * message is fetched whole; otherwise it is fetched in part. Example: a 50 KB limit is 51200
	 * bytes, so a 60000-byte message goes to fetchPart. A MailOutOfDateException ends the loop,
	 * and the count saved so far is returned.
	 */
	private final int processFetchList(Mailbox mailbox)	throws MailNotFoundException, IOException {

		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "enter processFetchList");

		int j = 0;

		ItemInfo item = null;
		int processedMailNum = 0;
		fetchedCount = 0;
		processedCount = 0;
		
		try {
			for (j = mailList.size() - 1; j >= 0; j--) {
				item = mailList.get(j);
				// item maybe have null record check here.
				if (item != null) {
					fetchedCount++;
				}
			}
			for (j = mailList.size() - 1; j >= 0; j--) {
				// A disconnect during a fetch clears mailList, so a shrunken list is reported as
				// an IOException instead of an index error.
				if (j >= mailList.size())
					throw new IOException();
				item = mailList.get(j);
				if (item != null) {
					processedCount++;

					if (DebugFlags.debugLog)
					    Logger.debug(TAG, String.format(
						    java.util.Locale.US,
						    "uidl %s size %d",
						    item.text, item.endIndex));

					if (!TextUtils.isEmpty(item.text)) {
						boolean handled = false;
						long cost = -1;
						if (account.getSizeLimit(context) == -1) {
							cost = fetchAllInternal(mailbox, item.text, item.endIndex);
							handled = true;
						} else {
							if (item.endIndex <= account.getSizeLimit(context) * 1024) {
								cost = fetchAllInternal(mailbox, item.text,
										item.endIndex);
								handled = true;
							}
						}

						if (!handled)
							cost = fetchPart(mailbox, item.text, item.endIndex);

						// Only a positive row id counts as new; the first one saved is kept as
						// firstMessageId.
						if (cost > 0) {
							processedMailNum++;
							this.syncResult.newMailCount = processedMailNum;
							if (this.syncResult.firstMessageId == -1) {
								this.syncResult.firstMessageId = cost;
							}
						}
					}
				}
			}		
		} catch ( MailOutOfDateException mod ) {        
			Logger.verbose( "TAG", "fetch MailOutOfDateException", mod );    			
		}

		return processedMailNum;
	}
	
    /**
     * Parses a full RETR reply without its terminator and saves it. It returns the new row id, or
     * -1 when the reply was incomplete. In date mode an older message frees the parser, deletes
     * its token files and throws MailOutOfDateException.
     */
    private long fetchOneMail(Mailbox mailbox, String uidl, List<ImapString> src, int size) throws MailOutOfDateException {
        if (!isResponseComplete(src)) {
            return -1;
        }

        src.remove(src.size() - 1); // Remove status line.
        
        Rfc2822 msg = new Rfc2822(this.context, account.getAccountId(), (ArrayList<ImapString>) src, uidl, false, mailbox, size, size, 0, 0);        

        if (account.getFetchMailTypeValue(context) == 1
                && msg.getDate() < minFetchDate) {
            if (DebugFlags.debugLog) 
                Logger.debug(TAG, "MailOutOfDate: " + msg.getDate() + " ," + minFetchDate);
            
            msg.release();
            deleteTempFiles();
            
            throw new MailOutOfDateException();
        } else {
            updateStatistics();
            return msg.save();
        }
    }
    
    /**
     * Parses only headers to return the parse failure flag and date; an incomplete reply gives
     * failed false with -1.
     */
    private final FetchCheck fetchSizeInfo(List<ImapString> src) {

        if (!isResponseComplete(src)) {
            return new FetchCheck();
        }
        
        src.remove(src.size() - 1); // Remove status line.
        
        Rfc2822 msg = new Rfc2822(context,
        		account.getAccountId(),
                (ArrayList<ImapString>) src, "", false, null, 0, 0, 0, 0);
        
        FetchCheck fc = new FetchCheck(msg.isFailed(), msg.getDate());

        msg.release();

        return fc;
    }

    /**
     * Saves a partial message and computes its downloaded length as the summed line lengths minus
     * 2. Unless the size-limit index is 7, a length at or above the full size is capped to size -
     * 1. Example: size 60000 and 60010 bytes read gives 59999, so the stored length stays below
     * the full size.
     */
    private final long fetchMailBySize(Mailbox mailbox, String uidl, List<ImapString> src, int size) throws MailOutOfDateException {

        if (!isResponseComplete(src)) {
            return -1;
        }

        src.remove(src.size() - 1); // Remove status line.
        
        int mergedTmpLen = 0;
        for (int i = 0; i < src.size(); i++) {
            mergedTmpLen += src.get(i).getLength();
        }
        mergedTmpLen = mergedTmpLen - 2; 
        
        if (DebugFlags.debugLog)
        	Logger.verbose(TAG, "Size info :" + mergedTmpLen +"," + size);
        
        if(account.getSizeLimitIndex(context) != 7 && mergedTmpLen >=size)
        	mergedTmpLen = size -1;
        
        Rfc2822 msg = new Rfc2822(this.context,
        		account.getAccountId(),
                (ArrayList<ImapString>) src, uidl, false, mailbox, size, mergedTmpLen, 0, 0);
        
        if (account.getFetchMailTypeValue(context) == 1
                && msg.getDate() < minFetchDate) {
            if (DebugFlags.debugLog) 
                Logger.debug(TAG, "MailOutOfDate: " + msg.getDate() + " ," + minFetchDate);
            
            msg.release();
            deleteTempFiles();
            
            throw new MailOutOfDateException();
        } else {
            updateStatistics();
            return msg.save();
        }
    }

	/**
	 * Ends the session: clears the session maps and list, sends QUIT, and ignores failures there.
	 * It passes the socket, streams and a copy of the temp file list to Pop3SocketCloser on a new
	 * thread, then sets connectionState to 1 so callers know init is needed.
	 */
	@Override
	public void disconnect() {
		uidToIndex.clear();
		indexToUid.clear();
		mailList.clear();
		// Try to logout, but don't worry if we can't.
		try {
			issueCommand("QUIT");
		} catch (Exception e) {
			if (DebugFlags.debugLog)
				e.printStackTrace();
		}

		// The socket is closed on a separate thread.
		final Socket socketCopy = socket;
		BufferedOutputStream outputCopy = output;
		BufferedInputStream inputCopy = input;
		// The copy belongs to the closer thread, while tempFiles is cleared for the next message.
		ArrayList<String> tmpFileListCopy = new ArrayList<String>(tempFiles);
		tempFiles.clear();
		new Thread(new Pop3SocketCloser(this, socketCopy, outputCopy, inputCopy, tmpFileListCopy)).start();

		connectionState = 1;
	}
	
	/**
	 * Encodes the command as US-ASCII, where unmappable characters become '?', adds CRLF and
	 * flushes; nothing is sent while output is null.
	 */
	private final void writeLine(String out) throws IOException {
		byte[] bytes = out.getBytes("us-ascii");
		if (output != null) {
			output.write(bytes);
			output.write('\r');
			output.write('\n');
			output.flush();
		}
	}
	
	/**
	 * Sends NOOP on an open session. An IOException is rethrown after an abort; otherwise it
	 * disconnects so the caller's connectionState check runs init.
	 */
	public void probeConnection() throws IOException {	
		if (connectionState != 1) {
			try {
				issueCommand("NOOP");
				readResponse();
			} catch (IOException e) {
				Log.e(TAG, "probe fail", e);
				if (isAborted()) {
					throw e;
				} else {
					disconnect();
				}
			}
		}
	}

	@Override
	public void close2() {
		closeConnection(true);
	}

	@Override
	public void closeConnection(boolean closeConnections) {
		setAborted(true);
		disconnect();
	}
	
	@Override
	public void setContext(Context context) {
        this.context = context;
    }
	
	@Override
	public void setAccount(Account account) {
		this.account = account;	    
	}
	
	/**
	 * Drops the session when the account's SSL mode, host or port differs from what connect
	 * recorded.
	 */
	private void checkConnectionParams() {
		if (connectType != account.getUseSslIn() || !host.equals(account.getOwnerName()) || port != account.getInport()) {			
			disconnect();
		}
	}

	/**
	 * @param list
	 *            collection of objects to turn into a list
	 * @param joiner
	 *            String to use as a joiner, e.g., ","
	 * @param dbEscape
	 *            whether to escape the substrings for sql so "'" become "''"
	 * @return the string: "a,b,c" from the array {"a","b,"c"} or {a;b;c} for
	 *         ";"
	 */
	private final String joinValues(List<String> list, String joiner, boolean dbEscape) {
		StringBuilder b = new StringBuilder();
		int i = 0;

		if (list.size() <= 0) {
			return "";
		}

		if (list.size() > 0 && list.get(0) != null) {
			if (dbEscape)
				b.append(DatabaseUtils.sqlEscapeString(list.get(0)));
			else
				b.append(list.get(0));
		}

		for (i = 1; i < list.size(); i++) {
			final String str = list.get(i);
			if (str != null) {
				b.append(joiner);
				if (dbEscape)
					b.append(DatabaseUtils.sqlEscapeString(str));
				else
					b.append(str);
			}
		}

		return b.toString();
	}
	
	/**
	 * Writes the given uid as _lastuid on the mailbox row.
	 */
	public void updateLastUid(String uid, Mailbox mailbox) {
		ContentValues values = new ContentValues();
		values.put("_lastuid", uid);
		if (DebugFlags.debugLog) 
			Logger.debug(TAG, "_lastuid: " + uid);
		context.getContentResolver().update(Uri.parse(MailProviderContract.mailboxes + "/" + mailbox.getMailboxId()), 
				values, null, null);
		return;
	}

	/**
	 * Count mode shows processed out of total through formatProgress; date mode shows only the
	 * processed count.
	 */
	private void updateStatistics() {
		if (account.getFetchMailTypeValue(context) == 0 
		    && processedCount != 0 && fetchedCount != 0) {
			updateProgress(account, formatProgress(processedCount, fetchedCount, ""));
		} else if (account.getFetchMailTypeValue(context) == 1 &&
			processedCount != 0) {
			updateProgress(account, processedCount + "");
		}
	}
	
	/**
	 * True when the account setting says local copies should follow deletions on the server.
	 */
	private boolean shouldDeleteNonExist() {
	    return account.getSyncWithServer() == 1;
	}

	private void deleteTempFiles() {
		deleteFiles(tempFiles);
	}
	
	/**
	 * Deletes each listed path that is an existing regular file, then empties the list.
	 */
	static void deleteFiles(ArrayList<String> tmpFiles) {
		if (tmpFiles != null) {
			String s = null;
			File f = null;
			for (int i = 0; i < tmpFiles.size(); i++) {
				s = tmpFiles.get(i);
				if (s != null) {
					f = new File(s);
					if (f != null && f.isFile() && f.exists()) {
						f.delete();
					}
				}
			}
			tmpFiles.clear();
		}
	}

	@Override
	public Server.SyncResult[] getSyncResults() {
        this.syncResult.accountId = this.account.getAccountId();
        
        return new Server.SyncResult[] { this.syncResult };
    }
	
	/**
	 * Cuts the status word and the one character after it, so "-ERR mailbox locked" becomes
	 * "mailbox locked"; other text is returned unchanged.
	 */
	private String stripStatusPrefix(String s) {
		String myS = s;
		if (s == null)
			myS = null;
		else if (s.startsWith("+OK"))
			myS = s.substring("+OK".length() + 1);
		else if (s.startsWith("-ERR"))
			myS = s.substring("-ERR".length() + 1);
		
		return myS;
	}
}
