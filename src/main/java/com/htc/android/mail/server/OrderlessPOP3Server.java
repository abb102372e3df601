/*
 * A POP3 client that mirrors one server mailbox into the local MailProvider tables. A session is
 * opened by init(): connect (plain, TLS from the start, or upgraded with STLS), log in with
 * USER/PASS or APOP, then read UIDL into two maps between message numbers and UIDs. refresh() and
 * checkMore() then read LIST into mFetchList, reconcile it with local rows, and download each
 * remaining entry with RETR or TOP. Multi-line replies are gathered by readResponse(), which can
 * hand base64 attachment bodies to makeToken/savingToken for decoding into temporary files. The
 * inherited socketState is 0 once a login has finished and 1 after close(), and close() also
 * empties the maps and fetch list, so the public entry points probe the connection and call init()
 * again when they find it closed.
 */
package com.htc.android.mail.server;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContentProviderClient;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.security.MessageDigest;
import android.util.Log;

import com.htc.android.mail.Account;
import com.htc.android.mail.Base64;
import com.htc.android.mail.ImapString;
import com.htc.android.mail.HtcMailCustomization;
import com.htc.android.mail.Mail;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.POP3Spec;
import com.htc.android.mail.Rfc2822;
import com.htc.android.mail.Util;
import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.exception.MailException;
import com.htc.android.mail.exception.MailNotFoundException;
import com.htc.android.mail.exception.MailOutOfDateException;
import com.htc.android.mail.exception.NoSupportAPOPException;
import com.htc.android.mail.exception.NoTLSSupportException;
import com.htc.android.mail.Logger;
import com.htc.android.mail.ssl.CertificateChainValidator;
import com.htc.android.mail.ssl.MailSslError;
import com.htc.android.mail.ssl.SimpleX509TrustManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class OrderlessPOP3Server extends Server {
    private static final ImapString STR_OK = new ImapString("+OK");
    private static final ImapString STR_ERR = new ImapString("-ERR");
    /**
     * readLine keeps each line's trailing CR LF, so STR_EOM matches only the lone-dot line that
     * ends a multi-line reply and STR_EPT only an empty line.
     */
    private static final ImapString STR_EOM = new ImapString(".\r\n");
    private static final ImapString STR_EPT = new ImapString("\r\n");
    private static final String TAG = "OrderlessPOP3Server";
    private static final int ENCODE7bit = 3 ;

	/**
	 * Becomes BASE64 when a "Content-Transfer-Encoding: base64" header line is read; makeToken
	 * then only decodes a part when this is BASE64.
	 */
	private int encodeType = 0; //1 is base64 encode , 2 is QT . 0 is normal . 
	/**
	 * Position in the response list of the latest base64 header line; reset to 0 at the start of
	 * each readResponse, and used by makeToken to measure how far a blank line is from that
	 * header.
	 */
	private int encodeTypeline= 0;
	
	
	private static final boolean DEBUG = true;
	/**
	 * Loaded from the account row by getEnableSDsave; the value 1 lets savingToken write decoded
	 * attachments to external storage when it is mounted.
	 */
	private int mEnableSDsave =0;
	private static final int BASE64 = 1 ;
	private static final int QT = 2 ;
	private final int mConnectionTimeOut = 30000;
	private final int mReadTimeOut = 30000;
	private int mInPort;
	private int mUseSSLin;
	/**
	 * Filled together from the same UIDL reply in processUIDL and cleared together in processUIDL
	 * and close, so after a close every UID lookup fails until init runs again.
	 */
	private Map<String, Integer> mUidlToIndexMap = new HashMap<String, Integer>();
	private Map<Integer, String> mIndexToUidlMap = new HashMap<Integer, String>();
	/**
	 * Worklist of POP3Spec cells: filled in LIST order by processLIST, rebuilt by the prune
	 * methods, and consumed by processFetchList, which skips null cells.
	 */
	private ArrayList<POP3Spec> mFetchList = new ArrayList<POP3Spec>();
	/**
	 * UIDs of local rows that the prune methods decided to delete; refresh deletes them in one
	 * query and then clears the list.
	 */
	private ArrayList<String> mDelUidList = new ArrayList<String>();
	private Context mContext;
	private Account mAccount;
	/**
	 * Set when makeToken or savingToken has read through the end of the message, so readResponse
	 * stops even though it never saw the terminator line itself.
	 */
	private boolean endofMail = false;
	Runtime comRun = Runtime.getRuntime();
	private boolean mIsAbnormalListOrder = false;

	public OrderlessPOP3Server(Context context, Account account) {
		super();
		mContext = context;
		mAccount = account;
	}

	// issue USER / PASS / APOP
	private  void init() throws Exception {
		// The greeting line is kept because getShareKey takes the APOP timestamp from it. The
		// session is marked open (socketState 0) only after a +OK UIDL reply is parsed, or earlier
		// by newTLSSocket on the STLS path; without the UIDL maps every later RETR, TOP or DELE
		// lookup would fail. A stop request seen right after connecting closes the socket and
		// throws a plain IOException.
		Logger.i(TAG, "enter init");
		connect();
		if (isStop()) {
			close();
			throw new IOException();
		}
		
		// read welcome message and issue STLS
		ImapString welcomeMsg = readOneLineResponse();

		// check if starttls is supported
		if (mAccount.useSSLin == 2) {
			// useSSLin 2 means connect() left the socket unencrypted, so the session is upgraded
			// here; a reply other than +OK closes the socket and ends with NoTLSSupportException.
			issue("STLS");
			ImapString response = readOneLineResponse();
			// if STLS is NOT supported close the socket and throw the
			// NoTLSSupport Exception
			if (response.startsWith(STR_OK) == false) {
				close();
				throw new NoTLSSupportException();
			} else {
				newTLSSocket();
			}
		}

		// Authentication
		ImapString response;
		// protocol 0 selects USER/PASS; any other value selects APOP, which needs a timestamp in
		// the greeting and throws NoSupportAPOPException when there is none.
		if (mAccount.protocol == 0) {
			String userName = "";
			if (mAccount.userName != null) {
				userName= mAccount.userName.replace('\\', '/');
			}
			updateProgressStatus("");
			Logger.i(TAG, "Logging will be disabled totally in CRC build.");
			// The second argument is only written to the log, so the log gets the
			// Account.encodePwd form instead of the plain user name or password.
			issue("USER " + userName, Account.encodePwd(userName));
			response = readOneLineResponse();
			processUSER(response);
			issue("PASS " + mAccount.password, Account.encodePwd(mAccount.password));
			response = readOneLineResponse();
			processPASS(response);
		} else {
			updateProgressStatus("");
			String shareKey = getShareKey(welcomeMsg.toString(), mAccount.password);

			if (shareKey == null) {
				throw new NoSupportAPOPException();
			} else {
				String cmd = String.format("APOP %s %s", mAccount.userName, shareKey);
				issue(cmd, Account.encodePwd(cmd));
				response = readOneLineResponse();
				processPASS(response);
			}
		}

		Logger.i(TAG, "issue UIDL");
		updateProgressStatus("");
		issue("UIDL");
		response = readOneLineResponse();
		if (response != null) {
			if (response.startsWith(STR_OK) == true) {
				List<ImapString> uidl = readResponse();
				processUIDL(uidl);
				uidl.clear();
				socketState = 0;
			} 
		}
	}
	
	@Override
	public MailSslError getSslError() {
		return mSslError;
	}
	
	@Override
	public X509Certificate getX509Certificate() {
		return mX509Certificate;
	}
	
	@Override
	public void setX509Certificate(X509Certificate certificate) {
		mX509Certificate = certificate;
	}

	/**
	 * Connect waits up to 30 s and each read up to 30 s. Any useSSLin value other than 0 and 2
	 * opens TLS straight away; a certificate problem reported by CertificateChainValidator stays
	 * in mSslError for getSslError and ends the connect with a CertificateException. The buffered
	 * streams set up at the end are what readLine and write use.
	 */
	private void connect() throws Exception {
		Logger.i(TAG, "enter connect");
		mUseSSLin = mAccount.useSSLin;
		mInServer = mAccount.inServer;
		mInPort = mAccount.inPort;
		if (mUseSSLin != 0 && mUseSSLin != 2) {
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			TrustManager[] tmlist = { new SimpleX509TrustManager()};
			sslcontext.init(null, tmlist, new SecureRandom());
	            
			mSocket = sslcontext.getSocketFactory().createSocket();
			updateProgressStatus("");
			mSocket.connect(new InetSocketAddress(mInServer, mInPort), mConnectionTimeOut);
			// Both are reset before validation so getSslError and getX509Certificate describe only
			// this connection; the validator receives this object and can record the certificate
			// through setX509Certificate.
			mSslError = null;
			mX509Certificate = null;
			mSocket.setSoTimeout(mReadTimeOut);
			mSslError = CertificateChainValidator.getInstance(mContext)
					.doHandshakeAndValidateServerCertificates(this, (SSLSocket) mSocket, mInServer);
			if (mSslError != null) {
				Logger.i(TAG, mSslError.toString());
				throw new CertificateException("");
			}
		} else {
			mSocket = new Socket();
			updateProgressStatus("");
			mSocket.connect(new InetSocketAddress(mInServer, mInPort), mConnectionTimeOut);
		}

		mSocket.setSoTimeout(mReadTimeOut);
		mIn = new BufferedInputStream(mSocket.getInputStream(), 1024);
		mOut = new BufferedOutputStream(mSocket.getOutputStream(), 1024);
		Logger.i(TAG, "leave connect");
	}

	/**
	 * Layers TLS over the already connected socket after a +OK STLS reply, validates the chain the
	 * same way connect() does, and replaces mIn and mOut because the old streams carry the raw
	 * plain-text bytes. The catch blocks rethrow exceptions of the same type but without the
	 * original message or cause.
	 */
	private  void newTLSSocket() throws Exception {
		try {
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			TrustManager[] tmlist = { new SimpleX509TrustManager()};
			sslcontext.init(null, tmlist, new SecureRandom());
	        
			// The last argument true makes closing the TLS socket also close the plain socket
			// beneath it.
			mSocket = sslcontext.getSocketFactory().createSocket(mSocket, mInServer, mInPort, true);
			// validate the server certificate chain after STARTTLS
			mSslError = null;
			mX509Certificate = null;
			mSslError = CertificateChainValidator.getInstance(mContext)
					.doHandshakeAndValidateServerCertificates(this, (SSLSocket) mSocket, mInServer);
			if (mSslError != null) {
				Logger.i(TAG, mSslError.toString());
				throw new CertificateException("");
			}
			mIn = new BufferedInputStream(mSocket.getInputStream(), 1024);
			mOut = new BufferedOutputStream(mSocket.getOutputStream(), 1024);

			socketState = 0;
		} catch (NoSuchAlgorithmException e) {
			throw new NoSuchAlgorithmException();
		}
		catch (KeyManagementException e) {
			throw new KeyManagementException();
		}
		catch (IOException e) {
			throw new IOException();
		}
	}

	// Connect and authenticate once to verify the account settings
	@Override
	public void checkNewAccount() throws Exception{
		// Logs in only when no session is open (socketState 1). socketState is set to 0 before
		// authenticating, so a rejected USER or PASS, which calls close, leaves it at 1 and the
		// exception propagates. A successful check, or a call made while a session was already
		// open, ends with close, which sends QUIT.
		if (socketState == 1) {
			Logger.i(TAG, "enter checkNewAccount");
			connect();
			ImapString welcomeMsg = readOneLineResponse();

			// check if starttls is supported
			if (mAccount.useSSLin == 2) {
				issue("STLS");
				ImapString response = readOneLineResponse();
				// if STLS is NOT supported close the socket and throw the
				// NoTLSSupport Exception
				if (response.startsWith(STR_OK) == false) {
					close();
					throw new NoTLSSupportException();
				} else {
					newTLSSocket();
				}
			}

			socketState = 0;
			// Authentication
			Logger.i(TAG, "Logging will be disabled totally in CRC build.");
			ImapString response;
			if (mAccount.protocol == 0) {
				issue("USER " + mAccount.userName, Account.encodePwd(mAccount.userName));
				response = readOneLineResponse();
				processUSER(response);
				issue("PASS " + mAccount.password, Account.encodePwd(mAccount.password));
				response = readOneLineResponse();
				processPASS(response);
			} else {
				String shareKey = getShareKey(welcomeMsg.toString(), mAccount.password);

				if (shareKey == null) {
					throw new NoSupportAPOPException();
				} else {
					String cmd = String.format("APOP %s %s", mAccount.userName, shareKey);
					issue(cmd, Account.encodePwd(cmd));
					response = readOneLineResponse();
					processPASS(response);
				}
			}
		}
		
		if (socketState != 1) {
			close();
		}
	}

	/**
	 * Takes the text from the first '<' through the first '>' in the greeting, hashes it followed
	 * by the password with MD5, and returns the 16-byte digest as 32 lower-case hex digits. A byte
	 * such as 0x0a gives "a" from toHexString and is padded to "0a". Returns null when either
	 * bracket is missing or MD5 is unavailable.
	 */
	private String getShareKey(String welcomeMsg, String password) {
		// parse the apop token, get the shared key and encrypt the shared key using md5 and account password
		int leftBracket = welcomeMsg.indexOf('<');
		
		if (leftBracket == -1) {
			return null;
		}

		int rightBracket = welcomeMsg.indexOf('>');
		if (rightBracket == -1) {
			return null;
		}

		String token = welcomeMsg.substring(leftBracket, rightBracket + 1);

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			Logger.i(TAG, "seed: " + token);

			md.update((token + password).getBytes());
			byte[] hash = md.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				String s = Integer.toHexString(hash[i] & 0xff);
				if (s.length() == 1) {
					hexString.append('0');
				}
				hexString.append(s);
			}

			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "catch NoSuchAlgorithmException", e);
			return null;
		}
	}

	// Delete all local mail not on server
	@SuppressWarnings("null")
	private void deleteMailNotOnServer(ArrayList<String> serverUidList, Mailbox mailbox) {
		// Deletes only rows of this mailbox whose _del is -2 and whose UID is not in the current
		// LIST, e.g. server {a, b} with local -2 rows {a, c} removes c. Rows with other _del
		// values are left for the prune methods.
		Cursor cursor = null;
		try {
			String uidSeq = combine(serverUidList, ",", true);
			String where = String.format("_uid not in (%s) AND _del = -2 AND _mailboxId = %d", uidSeq, mailbox.id);
			ContentProviderClient provider = MailProvider.instance();
			provider.delete(MailProvider.sMessagesURI, where, null);
		} catch (RemoteException re) {
			Log.e(TAG, "delete mail not on server fail", re);
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	// Get client side mail ID list
	@SuppressWarnings("null")
	private ArrayList<String> getClientIdList(Mailbox mailbox) {
		// Returns the _uid of every local row of this account and mailbox, in query order; any
		// exception during the query gives null instead of a partial list.
		Cursor cursor = null;
		ArrayList<String> result = new ArrayList<String>();
		try {
			String where = String.format("_account = '%d' AND _mailboxId = '%d'", mAccount.id, mailbox.id);
			cursor = MailProvider.instance().query(MailProvider.sMessagesURI, new String[] {"_uid"}, where, null, null);

			while (cursor.moveToNext()) {
				String tmp = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
				Logger.d(TAG, "client id : " + tmp);
				result.add(tmp);
			}
		} catch (Exception e) {
			Log.e(TAG, "catch exception", e);
			result = null;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * One full sync session: close and log in again, optionally wipe local mail, replay pending
	 * deletions, LIST, store headers of messages new to the device, pick what to download by count
	 * or by date, download it, update the mailbox's last UID and message count, then close.
	 * Returns the number of mails saved, 0 when pending requests remain unsent, and -1 when LIST
	 * gets no reply or no +OK.
	 */
	@Override
	public int refresh(Mailbox mailbox) throws Exception {
		Logger.i(TAG, "refresh()");
		close();
		mAccount.refresh();
		updateProgressStatus("");
		init();

		// clearMails wipes every account row that has a UID plus this mailbox's pending fetch
		// requests, writes the account's fetchMailType back to its row, and resets the flag in
		// memory.
		if (mAccount.clearMails == true) { // clear all mails
			Logger.i(TAG, "clearMails");
			try {
				clearPendingFetchMailRequest(mailbox);
				String where = String.format("_account = '%d' AND _uid is not null", mAccount.id);
				MailProvider.instance().delete(MailProvider.sMessagesURI, where, null);
				if (mWeakHandler != null) {
					Handler handler = mWeakHandler.get();
					if (handler != null) {
						handler.obtainMessage(12).sendToTarget();
					}
				}

				where = String.format("_id = '%d'", mAccount.id);
				ContentValues values = new ContentValues();
				values.put("_fetchMailType", mAccount.fetchMailType);
				MailProvider.instance().update(MailProvider.sAccountsURI, values, where, null);

				mAccount.clearMails = false;
			} catch (RemoteException e) {
				Log.e(TAG, "catch remote exception", e);
			}
		}

        // Sync pending requests before refresh
        syncPendingRequests();

        // If pending requests with codes 1 to 5 are still queued after the replay (for example
        // after an IOException in deleteMail), the sync stops with 0 before LIST.
        if (isFinishSyncPendingRequest() == false) {
        	Logger.i("TAG", "can't finish SyncPendingRequest");
        	return 0;
        }

        // deleteMail closes the session, so log in again to reload the UIDL maps.
        if (socketState == 1) {
        	init();
        }

		updateProgressStatus("");
		issue("LIST");
		ImapString response = readOneLineResponse();
		if (response != null) {
			if (response.startsWith(STR_OK) == true) {
				List<ImapString> response_list = readResponse();
				processLIST(response_list, mailbox);

				//All the uidl exist in mailbox , will added to serverUidList
		        ArrayList<String> serverUidList = new ArrayList<String>();
				// download header if needed
				ArrayList<String> clientUidList = new ArrayList<String>();
				int i;
		        // serverUidList follows LIST order; a message number with no UIDL entry
		        // contributes a null that combine later skips.
		        for (i = 0; i < mFetchList.size(); i++) {
		            POP3Spec cell = mFetchList.get(i);
		        	serverUidList.add(cell.uidl);
		        }
				deleteMailNotOnServer(serverUidList, mailbox);
		        clientUidList = getClientIdList(mailbox);
				ArrayList<String> missIdList = new ArrayList<String>();
		        // UIDs on the server with no local row at all get their headers stored; e.g.
		        // server {a, b, c} and local {a} fetch headers for b and c.
		        for (i = 0; i < serverUidList.size(); i++) {
		        	if (clientUidList.contains(serverUidList.get(i)) == false) {
		        		missIdList.add(serverUidList.get(i));
		        	}
		        }
				for (i = 0; i < mFetchList.size(); i++) {
					POP3Spec cell = mFetchList.get(i);
					if (missIdList.contains(cell.uidl)) {
						fetchHeaderInternal(mailbox, cell.uidl, cell.size);
					}
				}
        
				Logger.i(TAG, "For ITS #4225, 9198: " + mAccount.fetchMailType);
				Logger.i(TAG, "fetchMailNum: " + mAccount.fetchMailNum);
				Logger.i(TAG, "fetchMailDays: " + mAccount.fetchMailDays);
				// fetchMailType 0 limits downloads by count (fetchMailNum); any other value limits
				// them by age (fetchMailDays).
				if (mAccount.fetchMailType == 0) {
					pruneFetchRefreshList(mailbox);
					if (mDelUidList.size() > 0) {
						String where = String.format("_account = '%d' AND _mailboxId = '%d' AND _uid in (%s)",
										mAccount.id, mailbox.id, combine(mDelUidList, ",", true));
						MailProvider.instance().delete(MailProvider.sMessagesURI, where, null);
						mDelUidList.clear();
					}
					// i is reused here to hold the number of new mails that refresh returns.
					i = processFetchList(mailbox);
					mLastUid = getServerLastUid(mAccount);
					Logger.d(TAG, " mLastUid :" + mLastUid);
					updateLastUid(mLastUid,mailbox);
				} else { // fetch by date
					Calendar cal = Calendar.getInstance();
					cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
					if (mAccount.fetchMailDays != -1) {
						// For example fetchMailDays 3 puts the cutoff 3 × 86,400,000 = 259,200,000
						// ms before today's midnight; -1 gives 0, which no dated mail falls below.
						mFetchTimeInMillis = cal.getTimeInMillis() - 86400000L * mAccount.fetchMailDays;
					} else {
						mFetchTimeInMillis = 0;
					}

					try {
						// Removes dated rows older than the cutoff; rows with _internaldate 0 and
						// rows with _del -2 survive this pass.
						String where = String.format("_account = '%d' AND (_internaldate < '%d' AND _internaldate > '0' AND _del <> -2)", mAccount.id, mFetchTimeInMillis);
						MailProvider.instance().delete(MailProvider.sMessagesURI, where, null);
						if (mWeakHandler != null) {
							Handler handler = mWeakHandler.get();
							if (handler != null) {
								handler.obtainMessage(12).sendToTarget();
							}
						}
					} catch (RemoteException e) {
						Log.e(TAG, "catch remore exception", e);
					}
					pruneFetchRefreshListByDate(mailbox);
					if (mDelUidList.size() > 0) {
						String where =
							String.format("_account = '%d' AND _mailboxId = '%d' AND _uid in (%s)", mAccount.id, mailbox.id, combine(mDelUidList, ",", true));
						MailProvider.instance().delete(MailProvider.sMessagesURI, where, null);
						mDelUidList.clear();
					}
					i = processFetchList(mailbox);
					mLastUid = getServerLastUid(mAccount);
					Logger.d(TAG, " mLastUid :" + mLastUid);
					updateLastUid(mLastUid,mailbox);
				}

				// Stores the size of the UIDL map, i.e. how many messages the server listed; it
				// must run before close, which empties the map.
				updateExistSize(mailbox);
				Logger.i(TAG, "newMailNum: " + i);
				close();
				return i;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}
		
	/**
	 * Rebuilds mFetchList from local rows of this mailbox dated after mFetchTimeInMillis, newest
	 * first, leaving out rows with _del 1 or -1. Then an entry is nulled when its UID also has a
	 * local row whose _del is not -2, so only UIDs whose every local row is -2 stay to be
	 * downloaded. mDelUidList collects UIDs no longer on the server that are either marked _del 1
	 * or, when toDeleteNonExistMail allows it, any non -2 row. If the first query fails,
	 * mFetchList keeps the LIST contents.
	 */
	private void pruneFetchRefreshListByDate(Mailbox mailbox) {
		Logger.i(TAG, "enter pruneFetchRefreshList");
		if (mFetchList.size() != 0) {
			Cursor allCursor = null;
			Cursor cursor = null;
			try {
				String where = String.format("_account = '%d' AND _mailboxId = '%d'", mAccount.id, mailbox.id);
				allCursor =
					MailProvider.instance().query(MailProvider.sMessagesURI, new String[] {"_uid", "_del"}, where, null, null);
			} catch (Exception e) {
				e.printStackTrace();
				if (allCursor != null) {
					allCursor.close();
				}
				return;
			}
			try {
				mFetchList.clear();

				String where = String.format("_account = '%d' AND _mailboxId = '%d' AND _del <> 1 AND _internaldate > %d order by _internaldate DESC",
								mAccount.id, mailbox.id, mFetchTimeInMillis);
				cursor =
					MailProvider.instance()
							.query(MailProvider.sMessagesURI, new String[] {"_uid", "_messagesize", "_del"}, where, null, null);

				while (cursor.moveToNext()) {
					if (cursor.getInt(cursor.getColumnIndexOrThrow("_del")) != -1) {
						String uidl = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
						Logger.d(TAG, "try download uidl:" + uidl);
						// A candidate UID missing from the UIDL map makes get return null; the
						// exception is caught below and the list keeps only the entries added
						// before it.
						int index = mUidlToIndexMap.get(uidl).intValue();
						int size = cursor.getInt(cursor.getColumnIndexOrThrow("_messagesize"));

						POP3Spec cell = new POP3Spec();
						cell.index = index;
						cell.size = size;
						cell.uidl = uidl;
						mFetchList.add(cell);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "catch exception", e);
			}
			finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

			// Maps each UID to its position so the pass over all local rows can null entries in
			// place without shifting the others.
			HashMap<String, Integer> uidlCache = new HashMap<String, Integer>();
			int i;

			for (i = mFetchList.size() - 1; i >= 0; i--) {
				POP3Spec cell = mFetchList.get(i);
				uidlCache.put(cell.uidl, new Integer(i));
			}

			boolean toDeleteNonExistMail = toDeleteNonExistMail();
			mDelUidList.clear();
			while (allCursor.moveToNext()) {
				String uidl = allCursor.getString(0);
				int del = allCursor.getInt(1);
				if (uidl == null) {
					continue;
				}
				if (del == -2) {
					continue;
				}

				Integer position = (Integer) uidlCache.get(uidl);
				if (position != null) {
					mFetchList.set(position, null);
				}

				if (del == 1 && mUidlToIndexMap.containsKey(uidl) == false) {
					mDelUidList.add(uidl);
				}

				if (toDeleteNonExistMail && mUidlToIndexMap.containsKey(uidl) == false) {
					mDelUidList.add(uidl);
				}
			}

			uidlCache.clear();
			allCursor.close();
		}
	}
	
	/**
	 * True only when a count query finds zero pending rows with request codes 1 to 5 for this
	 * account; a RemoteException or an empty cursor gives false.
	 */
	private boolean isFinishSyncPendingRequest() {
		boolean result = false;
		Cursor cursor = null;
		try {
			String where =
				String.format("_accountId = '%d' AND _request in ('%d', '%d', '%d', '%d', '%d')", mAccount.id,
								1, 2, 3, 4, 5);
			cursor =
				MailProvider.instance().query(MailProvider.sPendingRequestURI, new String[] {"count(_id) as _total"}, where, null, null);

			if (cursor.moveToNext()) {
				int total = cursor.getInt(cursor.getColumnIndexOrThrow("_total"));
				result = (total == 0);
			}
		} catch (RemoteException re) {
			Log.e(TAG, "query pending_request table fail", re);
			result = false;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;		
	}

	/**
	 * Every pending row of this account except code 6, the code this class uses for pending
	 * fetches, is replayed through deleteMail(PendingRequestList), which removes each row it
	 * completes.
	 */
	@Override
	public void syncPendingRequests() throws Exception {
		Logger.i(TAG, "syncPendingRequests()");
		Cursor cursor = null;

		try {
			String where =
				String.format("_accountId = '%d' AND _request <> '%d'", mAccount.id, 6);
			cursor = MailProvider.instance().query(MailProvider.sPendingRequestURI, null, where, null, null);

			Server.PendingRequestList pendingRequestList = new Server.PendingRequestList();
			while (cursor.moveToNext()) {
				long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_messageId"));
				String uid = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
				long pendingRequestId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

				Server.PendingRequest pendingRequest =
					new Server.PendingRequest(pendingRequestId, messageId, uid, null, -1);
				pendingRequestList.add(pendingRequest);
			}

			if (pendingRequestList.size() > 0) {
				deleteMail(pendingRequestList);
			}

		} catch (RemoteException e) {
			Log.e(TAG, "query pending_request table fail", e);
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	/**
	 * fetch more mails from the server
	 * 
	 * @throws IOException If network or server is broken
	 */
	@Override
	public void checkMore(Mailbox mailbox) throws Exception {
		// Downloads older mail on demand: after LIST it points the mailbox's last UID at the
		// oldest local row, and pruneFetchCheckMoreList picks at most ten header-only rows older
		// than the oldest downloaded one. The session is closed only when LIST succeeds.
		Logger.i(TAG, "enter checkMore()");
		checkAccount();
		updateProgressStatus("");
		probe();
		if (socketState == 1) {
			init();
		}
		updateProgressStatus("");
		issue("LIST");
		ImapString response = readOneLineResponse();
		if (response != null) {
			if (response.startsWith(STR_OK) == true) {
				List<ImapString> list = readResponse();
				
				processLIST(list, mailbox);
				mLastUid = getServerLastUid(mAccount);
				Logger.d(TAG, " mLastUid :" + mLastUid);
				updateLastUid(mLastUid,mailbox);
				updateExistSize(mailbox);
	
				pruneFetchCheckMoreList();
				//update progress status bar here 
				processFetchList(mailbox);
				close();
			}
		}
	}

	/**
	 * Reads the local table, not the server: returns the _uid of the row with the smallest
	 * _internaldate in the account's default folder, or null when there is none or the query
	 * fails.
	 */
	private String getServerLastUid(Account account) {
		String lastServeruid = null;
		Cursor cursor = null;
		try {
			String where = String.format("_account = '%d' AND _mailboxId = '%d' order by _internaldate ASC limit 1", account.id, account.defaultFolderId);
			cursor = MailProvider.instance().query(MailProvider.sMessagesURI, new String[] {"_uid"}, where, null, null);

			if (cursor != null && cursor.moveToNext()) {
				lastServeruid = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return lastServeruid;
	}

	/**
	 * Writes the number of entries in the UIDL map to the mailbox row as _existsize; after close
	 * that number is 0.
	 */
	private void updateExistSize(Mailbox mailbox) {
		ContentProviderClient provider = MailProvider.instance();
		ContentValues values = new ContentValues();
		values.put("_existsize", mIndexToUidlMap.size());
		Logger.i(TAG,"_existsize: " + mIndexToUidlMap.size()); 
		try { 
			provider.update(Uri.parse(MailProvider.sMailBoxURI + "/" + mailbox.id), values, null, null);
		} catch (RemoteException e) {
			Logger.d(TAG,"update mailbox exist size"); 
		}
	}

	/**
	 * fetch an assigned mail from server
	 * 
	 * @param mailID using uidl as mailID
	 * @exception IOException If network or server is broken
	 * @exception AuthorizationException If username or password is invalid
	 */
	@Override
	public void fetchAll(Mailbox mailbox, String mailID, int size) throws Exception {

		// Runs as a self-contained session: checkAccount drops a connection whose settings
		// changed, probe drops a dead one, init reopens if needed, and close sends QUIT
		// afterwards.
		checkAccount();
		probe();
		if (socketState == 1) {
			init();
		}

		fetchAllInternal(mailbox, mailID, size);

		close();
	}
		
	/**
	 * Needs the UIDL map from init; an unknown or null UID throws MailNotFoundException before any
	 * command is sent. RETR uses the message number that UIDL reported, and the result is
	 * processRETR's save value, which processFetchList counts as new when it is positive.
	 * getEnableSDsave runs first so savingToken knows where to put decoded attachments.
	 */
	private int fetchAllInternal(Mailbox mailbox, String mailID, int size) throws Exception {
		getEnableSDsave();
		Logger.d(TAG, "uidl :"+mailID);
		if(mUidlToIndexMap != null && mailID != null){
			Logger.d(TAG, "mUidlToIndexMap:"+mUidlToIndexMap+","+String.valueOf(mUidlToIndexMap.get(mailID)));
		}
		if ((mailID == null) || (mUidlToIndexMap == null) || (mUidlToIndexMap.get(mailID) == null)) {
			Logger.i(TAG, "fetchAll fail.Maybe mail is not on server.");
			throw new MailNotFoundException();
		}
		int index = mUidlToIndexMap.get(mailID).intValue();
		
		issue("RETR " + index);
		ImapString response = readOneLineResponse();
		
		if (response != null) {
			if (response.startsWith(STR_OK) == false) {
				throw new MailNotFoundException();
			}
		}

		List<ImapString> mailContent = readResponse();

		return processRETR(mailbox, mailID, mailContent, size);
	}

	/**
	 * fetch only a part of assigned mail from server
	 * 
	 * @param mailID using uidl as mailID
	 * @throw IOException if network or server is broken
	 * @throw AuthorizationException if username or password is invalid
	 */
	@Override
	public void fetchPart(Mailbox mailbox, String mailID, int size) throws Exception {
		// Same session pattern as fetchAll, but only the first part of the body is requested.
		checkAccount();
		probe();
		if (socketState == 1) {
			init();
		}

		fetchPartInternal(mailbox, mailID, size);
		
		close();
	}


		
	/**
	 * TOP with one line returns the headers plus the first body line; the result is the mail's
	 * date in milliseconds, or -1 for an incomplete reply.
	 */
	private long fetchHeader(String index) throws Exception {
		issue("TOP " + index + " 1");

		ImapString response = readOneLineResponse();
		if (response != null) {
			if (response.startsWith(STR_OK) == false) {
				throw new MailNotFoundException();
			}
		}

		List<ImapString> mailContent = readResponse();
		return processHeader(mailContent);
	}
	
	/**
	 * The line count is sizeLimit × 1024 / 76 with integer division, e.g. sizeLimit 50 gives
	 * 51,200 / 76 = 673 lines. The cell's full size is still passed on, next to the size actually
	 * received. The UID must be in the UIDL map, otherwise the intValue call throws.
	 */
	private int fetchPartInternal(Mailbox mailbox, String mailID, int size) throws Exception {
		Logger.i(TAG, "enter fetchPart");
		
		int sizeLimit = mAccount.sizeLimit;
		if (sizeLimit != 0) {
			getEnableSDsave();
		}
		int index = mUidlToIndexMap.get(mailID).intValue();

		issue("TOP " + index + " " + (sizeLimit * 1024) / 76);

		ImapString response = readOneLineResponse();
		if (response != null) {
			if (response.startsWith(STR_OK) == false) {
				throw new MailNotFoundException();
			}
		}

		List<ImapString> mailContent = readResponse();

		return processTOP(mailbox, mailID, mailContent, size, -1);
	}

	/**
	 * sizeLimit is fixed at 0, so the command is "TOP n 0" and only headers come back. A rejected
	 * TOP returns -1 instead of throwing, so refresh goes on with the other new UIDs. processTOP
	 * gets -2 as its del argument, the same _del value the header-only queries in this class
	 * select.
	 */
	private int fetchHeaderInternal(Mailbox mailbox, String mailID, int size) throws Exception {
		Logger.i(TAG, "enter fetchPart");
		
		int sizeLimit = 0;
		if (sizeLimit != 0) {
			getEnableSDsave();
		}
		int index = mUidlToIndexMap.get(mailID).intValue();

		issue("TOP " + index + " " + (sizeLimit * 1024) / 76);

		ImapString response = readOneLineResponse();
		if (response != null) {
			if (response.startsWith(STR_OK) == false) {
				Logger.d(TAG, "Mail index:"+index+" not found");
				return -1;
			}
		}

		List<ImapString> mailContent = readResponse();

		return processTOP(mailbox, mailID, mailContent, size, -2);
	}
	

	/**
	 * move mail from fromMailbox to toMailbox
	 * 
	 * @param fromMailbox - the source of mailbox
	 * @param mailMessageList - the list of MailMessage which we want to do special operation
	 * @param toMailbox - the destination of mailbox
	 */
	@Override
	public void moveMail(Mailbox fromMailbox, ArrayList<MailMessage> mailMessageList, Mailbox toMailbox) {
		// Moving within one mailbox does nothing. Rows are matched by _id and moved only when they
		// are downloaded (_del -1) and still in the source mailbox; messages whose id is -1 or
		// whose UID is null are left out of the id and UID lists.
		if (fromMailbox.id == toMailbox.id ) {
			return;
		}

	    Logger.i(TAG, "enter moveMail");
		ContentProviderClient provider = MailProvider.instance();
		//  Check if available space is lower than minimum value on card for download mail
		Util.checkAvailableSpace();
		try {
			List<String> uidList = getUidList(mailMessageList);
			String uidSeq = combine(uidList, ",", true);

			// Remove deleted messages with the same uid from the destination mailbox
			String where = String.format("_uid in (%s) AND _del = 1 AND _mailboxId = ?",uidSeq);
        		// Clears _del = 1 rows in the destination with the same UIDs first, so the moved
        		// rows do not arrive next to deleted copies of themselves.
        		provider.delete(MailProvider.sMessagesURI, where, new String[]{String.valueOf(toMailbox.id)});

			ContentValues values = new ContentValues();
			List<String> messageIdList = getMessageIdList(mailMessageList);
			String messageIdSeq = combine(messageIdList, ",", true);
			Logger.i(TAG, "msgIdSeq: " +messageIdSeq);
			
			where = String.format("_id in (%s) AND _del = '-1' AND _mailboxId = ?",messageIdSeq);
    			
			values.clear();
			values.put("_mailboxId", toMailbox.id);
			provider.update(MailProvider.sMessagesURI, values, where, new String[]{String.valueOf(fromMailbox.id)});

			// create change event
			Mail.mMailEvent.setMessageChange();
			Mail.mMailEvent.flush(mContext);
			if (mWeakHandler != null) {
				Handler handler = mWeakHandler.get();
				if (handler != null) {
					handler.obtainMessage(5).sendToTarget();
				}
			}

			//if fromMailbox is server side, insert message to the no-notify messages
			if (fromMailbox.isServerFolder) {  //only the server side folder needs this operation
				// For a server-side source folder, each moved UID gets a _del = 1 row in the
				// no-notify table under the source mailbox, with the message's header id.
				for (int i = 0; i < mailMessageList.size(); i++) {
					String moveUid= mailMessageList.get(i).uid;
					String msgIdInHeader = mailMessageList.get(i).msgIdInHeader;
						if (moveUid != null) {
							values.clear();
							values.put("_uid", moveUid);
							values.put("_del", 1);
							values.put("_mailboxId",fromMailbox.id);
							values.put("_account", mAccount.id);
							values.put("_messageid", msgIdInHeader);
							provider.insert(MailProvider.sNoNotifyMessagesURI, values);
						}
				}
			}
			
		} catch (RemoteException e) {
			Log.e(TAG, "moveMail fail", e);
		}

			//Check if available space is lower than minimum value on card for download mail
		Util.checkAvailableSpace();
	}
		
	@Override
	public void deleteMail(Mailbox mailbox, ArrayList<MailMessage> mailMessageList) {
		Logger.i(TAG, "deleteMail");
	}

	@Override
	public void deleteMail(Mailbox mailbox, ArrayList<MailMessage> mailMessageList, boolean bServer) {
		Logger.i(TAG, "deleteMail on Server");
	}	
	
	/**
	 * Sends DELE for each pending request whose UID is still on the server, updates the no-notify
	 * rows for that UID, and removes the request. POP3 applies DELE only when the session ends
	 * with QUIT, which close sends at the end; that close is also why refresh logs in again
	 * afterwards. A request whose UID is no longer on the server is still cleared from the tables.
	 */
	public void deleteMail(Server.PendingRequestList pendingRequestList) {
		// Check if available space is lower than minimum value on card for download mail
		Util.checkAvailableSpace();
		checkAccount();
		try {
			// probe and re-connect if needed
			probe();
		} catch (IOException ioe) {
			Logger.e(TAG, "catch IOException", ioe);
		}
		int i, len = pendingRequestList.size();
		for (i = 0; i < len; i++) {
			Server.PendingRequest pendingRequest = pendingRequestList.get(i);

			try {
				if (socketState == 1) {
					init();
				}
	
				String uid = pendingRequest.uid;
				Integer index = mUidlToIndexMap.get(uid);
	
				// index is null.Means uid isn't on the server.	
				if (index != null) {
					int delIndex = mUidlToIndexMap.get(uid).intValue();
					// The DELE reply is read but its status is not checked.
					issue(String.format("DELE %d", delIndex));
					readOneLineResponse();
				}
				ContentValues values = new ContentValues();
				values.put("_local",1);
				// sqlEscapeString adds the quotes; a null UID becomes the quoted text 'null'.
				String escapedUid = DatabaseUtils.sqlEscapeString(String.valueOf(uid));
				String where =String.format("_account = '%d' AND _uid = %s AND _del = -1", mAccount.id,escapedUid);
				MailProvider.instance().update(MailProvider.sNoNotifyMessagesURI, values, where, null);

				where =String.format("_account = '%d' AND _uid = %s AND _del <> -1", mAccount.id,escapedUid);
				MailProvider.instance().delete(MailProvider.sNoNotifyMessagesURI, where, null);
	
				deletePendingRequest(pendingRequest);
			} catch (IOException e) {
				// On a network error the request stays in the table for a later replay, and the
				// close makes the next iteration log in again.
				Log.e(TAG, "delete remote mail fail, insert into pending_requests table", e);
				close();
			} catch (Exception e) {
				Log.e(TAG, "Unknow Exception", e);
				// Any other error drops the request, so it is not retried.
				deletePendingRequest(pendingRequest);
			}
		}
		close();
	}

	@Override
	public void setReadMail(Mailbox mailbox, MailMessage mailMessage, boolean bNotifyChange) {
	}

	@Override
	public void setUnreadMail(Mailbox mailbox, MailMessage mailMessage, boolean bNotifyChange) {
	}


	/**
	 * low routine for sending POP commands which need a separate string for logging
	 */
	private void issue(String content, String strLog) throws IOException {
		// Writes content but logs strLog, so credentials can be logged in a masked form; null
		// content sends nothing.
		if (content != null) {
			Logger.i(TAG, "issue: " + strLog);
			write(content);
		}
	}	

	/**
	 * low routine for sending POP commands
	 */
	private void issue(String content) throws IOException {
		// Sends one command line followed by CR LF; null content sends nothing.
		if (content != null) {
			Logger.i(TAG, "issue: " + content);
			write(content);
		}
	}

	/**
	 * low routine for reading response from server
	 */
	private ImapString readOneLineResponse() throws IOException {
		// Returns null when the connection ended, after readLine has already closed the session;
		// callers must treat null as no reply.
		ImapString response = readLine();
		if (response == null) {
			close();
			Logger.i(TAG, "null");
		} else {
			Logger.i(TAG, response.toString());
		}

		return response;
	}

	/**
	 * low routine for reading response from server
	 */
	private List<ImapString> readResponse() throws IOException {
		return readResponse(false);
	}

	/**
	 * Collects lines until the lone-dot terminator or until endofMail is set. A line announcing an
	 * attachment (a Content-Disposition attachment header, or a Content-Type line containing
	 * "name", such as name="a.pdf") hands the rest of the message to makeToken. Lines keep their
	 * CR LF, and the returned list ends with the terminator when the reply was complete.
	 * isfullDownload is passed along but only logged.
	 */
	private List<ImapString> readResponse(boolean isfullDownload) throws IOException {
		List<ImapString> list = new ArrayList<ImapString>();
	  	ImapString token;		
	  	encodeTypeline = 0;
	  	endofMail = false;
	  	
		do {
			token = readLine();
			if (token == null)
				break;
 
			Logger.i(TAG, token.toString());
			// "name" also matches "filename", so either parameter on a Content-Type line triggers
			// attachment handling.
			if (token.toString().contains("Content-Disposition: attachment") ) 
			{
			   Logger.i(TAG, "found attachment:");
			   list.add(token);
			   makeToken(list, isfullDownload);
			}
			else if (token.toString().contains("Content-Type:") && token.toString().contains("name") )
			{
    			Logger.i(TAG, "found attachment:");
    			list.add(token);
    			Log.i(TAG, "before makeToken: "+isfullDownload);
    			makeToken(list, isfullDownload);
			}
			else
			{
				list.add(token);

			if (token.toString().contains("Content-Transfer-Encoding: base64"))
			{
			encodeType=BASE64;
			encodeTypeline=list.size()-1;
			Logger.i(TAG, "encode type and line" + encodeType + "   "+ encodeTypeline);
			}
			}
		} while ((token.equals(STR_EOM) == false) && endofMail ==false );
		
		if (token == null) {
			close();
		}

		return list;
	}

	private void makeToken(List<ImapString> list) throws IOException {
		makeToken(list, false);
	}

	/**
	 * Reads the rest of the message itself. A blank line that comes fewer than 10 entries after
	 * the last base64 header is taken as the start of that part's body, which savingToken decodes
	 * straight from the socket; e.g. header at index 40 and blank line making the list 44 long
	 * gives 4 < 10. At 55 long (15) the blank line is kept as text. On normal exit endofMail is
	 * set so readResponse's loop ends too.
	 */
	private void makeToken(List<ImapString> list, boolean isfullDownload) throws IOException {
		ImapString token;		
		do {
			token = readLine();
			if (token == null) 
				return;
			
			if (token.equals(STR_EPT)) 
			{
			   list.add(token);
			   if (list.size() - encodeTypeline < 10 && encodeType ==BASE64)
			   {
			   Log.i(TAG, "before savingToken: "+isfullDownload);
			   savingToken(list);
			   }
			}
			else
			{
				list.add(token);
				if (token.toString().contains("Content-Transfer-Encoding: base64"))
				{
				encodeType=BASE64;
				encodeTypeline=list.size()-1;
				Log.i(TAG,"encode type and line" + encodeType + "   " + encodeTypeline); 
				}
				
			}
		} while ((token.equals(STR_EOM) == false) && endofMail ==false );
		
		endofMail=true;
		

	}

	/**
	 * Decodes one base64 body from the socket into a file named "token" plus the current time in
	 * milliseconds, in /sdcard/.Mail when enabled and mounted, otherwise in the app's private
	 * "mail" directory. On success the file name and the next line, prefixed with "-", go into the
	 * list, and the name is kept in mTmpToken for clearTmpTokenFile. A false result deletes the
	 * file, sets endofMail, reads one more line and appends ".\r\n" so isCompleteResponse still
	 * sees a complete reply.
	 */
	private void savingToken(List<ImapString> list) throws IOException {
		
	   	String destDir = "/sdcard/.Mail" + File.separator;
	   	String tmpFilename;
	   	if(mEnableSDsave == 1  && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
	   		tmpFilename = destDir+"token" + String.valueOf(System.currentTimeMillis());
	   	}
		else
		{
			destDir = mContext.getDir("mail", 0).getPath() + File.separator;
			tmpFilename = destDir+"token" + String.valueOf(System.currentTimeMillis());
		}
	    	File attHome = new File("/sdcard/.Mail");
		Boolean success = attHome.mkdirs();
		final boolean appendMode = true;
		FileOutputStream fo = new FileOutputStream(tmpFilename, appendMode);
		boolean erFlag = true;
		try {
			// An IOException while decoding deletes the partial file before it is rethrown.
			erFlag = Base64.decodepopFile(mIn, fo);
		} catch (IOException resetIO) {
			File remvFile= null;
			remvFile = new File(tmpFilename);
			remvFile.delete();
			throw resetIO;
		}		
		if (erFlag) {			
			list.add(new ImapString(tmpFilename));
			ImapString tmp = readLine();
			list.add(new ImapString("-").concat(tmp));
			Log.i(TAG, "token generated..."); 
   			mTmpToken.add(tmpFilename);
		}
		else
		{
		   File remvFile= null;
		   remvFile = new File(tmpFilename);
		   remvFile.delete();
		   endofMail= true;
		   ImapString tmpString = readLine();
		   ImapString noString = new ImapString(".\r\n");
		   list.add(noString);
		}
		Log.i(TAG, " endofMail:"+  endofMail);
	}

    /**
     * Reads the account's _enableSDsave column into mEnableSDsave; it is left unchanged when the
     * row has no data.
     */
    private void getEnableSDsave(){
		ContentProviderClient provider = MailProvider.instance();
		Cursor cursor = null;
		try {
			Log.d(TAG, "######################### mAccountID:"+mAccount.id);
			cursor = provider.query(Uri.parse("content://mail/accounts/" + mAccount.id),
					new String[]{"_enableSDsave"} , null, null,
					null);
		}
		catch(DeadObjectException e){
		}
		catch(RemoteException e){
		}

		if (cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				mEnableSDsave = cursor.getInt(cursor.getColumnIndexOrThrow("_enableSDsave"));
				Log.d(TAG, "######################### mEnableSDsave:"+mEnableSDsave);
			}
		}
      cursor.close();
   }
	

	/**
	 * read a line from server
	 */
	private ImapString readLine() throws IOException {
		// Reads one byte at a time up to and including '\n', keeping any '\r', e.g. "+OK\r\n"
		// gives 5 bytes. At end of stream the session is closed and null is returned, and any
		// bytes of an unfinished line are dropped.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int c;

		do {
			c = mIn.read();
			if (c == -1) {
				break;
			}

			if ((char) c == '\r') {
				baos.write(c);
			} else if ((char) c == '\n') {
				baos.write(c);
				break;
			} else {
				baos.write(c);
			}
		} while (true);

		if (c == -1) {
			close();
			return null;
		} else {
			return new ImapString(baos.toByteArray());
		}
	}

	/**
	 * process CAPA command
	 * 
	 * @return true if STLS command is supported
	 */
	private final boolean processCAPA(List<ImapString> response) {
		if (isCompleteResponse(response) == true) {
			int len = response.size();

			for (int i = 0; i < len - 1; i++) {
				ImapString line = response.get(i);
				if (line.toString().trim().equalsIgnoreCase("STLS")) {
					return true;
				}
			}
		} else {
			Logger.i(TAG, "response is not validate");
		}
		return false;
	}

	/**
	 * process USER command
	 * 
	 * @throw AuthorizationException To indicate that POP3 username is invalid
	 */
	private final void processUSER(ImapString response) throws AuthorizationException {
		// A missing or non +OK reply closes the session and throws AuthorizationException.
		if (response == null || response.startsWith(STR_OK) == false) {
			close();
			throw new AuthorizationException();
		}
	}

	/**
	 * process PASS command
	 * 
	 * @throw AuthorizationException To indicate that POP3 password is invalid or other exceptions.
	 */
	private final void processPASS(ImapString response) throws AuthorizationException {
		// Also used for the APOP reply; failure closes the session and throws
		// AuthorizationException.
		if (response == null || response.startsWith(STR_OK) == false) {
			close();
			throw new AuthorizationException();
		}
	}

	/**
	 * check if response is complete
	 * 
	 * @param response response string. note that if there are several responses, readResponse should put EOM in the end of the response list
	 * @return true if response is complete
	 */
	private boolean isCompleteResponse(List<ImapString> response) {
		// Complete means the last line starts with ".\r\n"; an empty list is never complete.
		int len = response.size();
		if (len == 0) {
			return false;
		}

		ImapString lastLine = response.get(len - 1);

		return lastLine.startsWith(STR_EOM) == true;
	}

	/**
	 * process UIDL command
	 */
	private void processUIDL(List<ImapString> response) {
		// Each line before the terminator is "number uid", split at the first space, e.g. "3 abc"
		// maps 3 to the text after the space. An incomplete reply returns before the maps are
		// cleared, so they keep their old contents.
		if (isCompleteResponse(response) == false) {
			Logger.i(TAG, "response is not validate");
			return;
		}

		int len = response.size();

		mUidlToIndexMap.clear();
		mIndexToUidlMap.clear();

		for (int i = 0; i < len - 1; i++) {
			ImapString line = response.get(i);
			int pos = line.indexOf(' ');
			int index = line.parseInt(0, pos);
			String uidl = line.toString(pos + 1);
			mUidlToIndexMap.put(uidl, new Integer(index));
			mIndexToUidlMap.put(new Integer(index), uidl);
		}
	}

	/**
	 * UID of the first message in the last LIST reply, written to the mailbox row; refresh and
	 * checkMore later replace it with getServerLastUid's result.
	 */
	private String mLastUid = "";

	/**
	 * get uidl and size from LIST response
	 */
	private final void processLIST(List<ImapString> response, Mailbox mailbox) throws Exception {
		// mFetchList is emptied even when the reply is incomplete. Each line is "number size"; the
		// UID comes from the UIDL map and is null for a number UIDL did not report. An empty
		// listing stores "" as the mailbox's last UID.
		mFetchList.clear();

		if (isCompleteResponse(response) == false) {
			return;
		}

		for (int i = 0; i < response.size() - 1; i++) {
			ImapString line = response.get(i);
			int pos = line.indexOf(' ');
			int index = line.parseInt(0, pos);
			int sizeNumber = line.parseInt(pos + 1);
			POP3Spec ps = new POP3Spec();
			ps.index = index;
			ps.size = sizeNumber;
			ps.uidl = (String) mIndexToUidlMap.get(new Integer(index));
			Logger.d(TAG, "processList: add uidl:"+ps.uidl);

			mFetchList.add(ps);
		}

		if (mFetchList.size() > 0) {
			mLastUid = ((POP3Spec) mFetchList.get(0)).uidl;
			updateLastUid(mLastUid,mailbox);
		} else {
			updateLastUid("",mailbox);
		}
	}

	/**
	 * compare first and last mail date in server to check the order of the POP3 server content
	 * 
	 * @return true if the dates are in increasing order
	 */
	private boolean isIncrease() throws Exception {
		int len = mFetchList.size();
		if (len < 2) {
			return true;
		}

		long dateIncrease = 0;
		try {
			long firstMailDate = fetchHeader("1");
			long lastMailDate = fetchHeader(String.valueOf(len));
			dateIncrease = lastMailDate - firstMailDate;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			Logger.i(TAG, "catch exception", e);
			return true;
		}

		return (dateIncrease >= 0);
	}

	/**
	 * Reads this mailbox's code-6 pending rows: UIDs still on the server go into the returned map,
	 * which is used only as a set, and rows for UIDs no longer on the server are deleted.
	 */
	private HashMap<String, Object> getPendingFetchMailMap(Mailbox mailbox) {
		ContentProviderClient provider = MailProvider.instance();
		HashMap<String, Object> pendingFetchMailMap = new HashMap<String, Object>();
		ArrayList<String> toDeleteList = new ArrayList<String>();
		String where = String.format("_accountId = '%d' AND _fromMailboxId = '%d' AND _request = '%d'", 
						mAccount.id, mailbox.id, 6);
		Cursor cursor = null;

		try {
			cursor = provider.query(MailProvider.sPendingRequestURI, new String[] {"_uid"}, where, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String uid = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
					if (uid != null) {
						if (mUidlToIndexMap.containsKey(uid)) {
							pendingFetchMailMap.put(uid, new Object());
						} else {
							toDeleteList.add(uid);
						}

					}
				}
			}
		} catch (RemoteException e) {
			Logger.d(TAG, "catch exception", e);
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		if (toDeleteList.size() > 0) {
			try {
				String uidSeq = combine(toDeleteList, ",", true);
				where = String.format("_accountId = '%d' AND _fromMailboxId = '%d' AND _request = '%d' AND _uid in (%s)", 
								mAccount.id, mailbox.id, 6, uidSeq);
				provider.delete(MailProvider.sPendingRequestURI, where, null);
			} catch (RemoteException e) {
				Logger.e(TAG, "catch exception", e);
			}
		}

		return pendingFetchMailMap;
	}

	/**
	 * Removes every code-6 pending row of this account and mailbox.
	 */
	private void clearPendingFetchMailRequest(Mailbox mailbox) {
		String where =
			String.format("_accountId = '%d' AND _fromMailboxId = '%d' AND _request = '%d'", mAccount.id, mailbox.id, 6);
		ContentProviderClient provider = MailProvider.instance();

		try {
			provider.delete(MailProvider.sPendingRequestURI, where, null);
		} catch (RemoteException e) {
			Logger.d(TAG, "catch exception", e);
		}
	}

	/**
	 * Adds a code-6 pending row for each non-null cell not already pending, all in one bulkInsert;
	 * null cells are the ones the prune step found already stored.
	 */
	private void insertPendingFetchMailRequest(Mailbox mailbox, ArrayList<POP3Spec> pop3SpceListForFetch, HashMap<String, Object> pendingFetchMailMap) {
		ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
		for (POP3Spec ps : pop3SpceListForFetch) {
			if (ps != null) {
				if (pendingFetchMailMap.containsKey(ps.uidl) == false) {
					ContentValues values = new ContentValues();
					values.put("_accountId", mAccount.id);
					values.put("_request", 6);
					values.put("_fromMailboxId", mailbox.id);
					values.put("_uid", ps.uidl);
					insertList.add(values);
				}
			}
		}

		if (insertList.size() > 0) {
			ContentValues[] contentValues = insertList.toArray(new ContentValues[0]);
			ContentProviderClient provider = MailProvider.instance();
			try {
				int count = provider.bulkInsert(MailProvider.sPendingRequestURI, contentValues);
			} catch (RemoteException e) {
				Logger.d(TAG, "catch exception", e);
			}
		}
	}

	/**
	 * Count-limited version of the prune: candidates are the newest fetchMailNum local rows with
	 * _del other than 1, minus rows already downloaded (_del -1), newest first. As in the date
	 * version, entries whose UID also has a non -2 local row are nulled and UIDs gone from the
	 * server may be queued in mDelUidList. With an empty LIST it only clears the pending fetch
	 * rows.
	 */
	private final void pruneFetchRefreshList(Mailbox mailbox) {
		Logger.i(TAG, "enter pruneFetchRefreshList");
		if (mFetchList.size() == 0) {
			clearPendingFetchMailRequest(mailbox);
		} else {
			HashMap<String, Object> pendingFetchMailMap = getPendingFetchMailMap(mailbox);
			ArrayList<POP3Spec> pendingFetchMailList = new ArrayList<POP3Spec>();
			
			Cursor allCursor = null;
			Cursor cursor = null;
			Logger.d(TAG, "fetch mail num value:"+mAccount.fetchMailNum);
			try {
				mFetchList.clear();

				String where = String.format("_account = '%d' AND _mailboxId = '%d' AND _del <> 1 order by _internaldate DESC limit %d",
								mAccount.id, mailbox.id, mAccount.fetchMailNum);
				cursor =
					MailProvider.instance()
							.query(MailProvider.sMessagesURI, new String[] {"_uid", "_messagesize", "_del"}, where, null, null);

				// The same null lookup risk as in the date version applies: a UID missing from the
				// UIDL map stops the list at the entries added so far.
				while (cursor.moveToNext()) {
					if (cursor.getInt(cursor.getColumnIndexOrThrow("_del")) != -1) {
						String uidl = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
						Logger.d(TAG, "try download uidl:"+uidl);
						int index = mUidlToIndexMap.get(uidl).intValue();
						int size = cursor.getInt(cursor.getColumnIndexOrThrow("_messagesize"));

						POP3Spec cell = new POP3Spec();
						cell.index = index;
						cell.size = size;
						cell.uidl = uidl;
						mFetchList.add(cell);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "catch exception", e);
			}
			finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

			// keep pending fetch requests for mails beyond the fetch limit
			for (int i = mFetchList.size() - mAccount.fetchMailNum - 1 - 1; i >= 0; i--) {
				POP3Spec cell = mFetchList.get(i);
				if (pendingFetchMailMap.containsKey(cell.uidl)) {
					pendingFetchMailList.add(cell);
				}
				mFetchList.remove(i);
			}

			HashMap<String, Integer> uidlCache = new HashMap<String, Integer>();
			int i;

			for (i = mFetchList.size() - 1; i >= 0; i--) {
				POP3Spec cell = mFetchList.get(i);
				uidlCache.put(cell.uidl, new Integer(i));
			}

			try {
				String where = String.format("_account = '%d' AND _mailboxId = '%d'", mAccount.id, mailbox.id);
				allCursor =
					MailProvider.instance().query(MailProvider.sMessagesURI, new String[] {"_uid", "_del"}, where, null, null);
			} catch (Exception e) {
				Log.e(TAG, "catch exception", e);
				if (allCursor != null) {
					allCursor.close();
				}
				return;
			}

			if (allCursor == null) {
				Log.e(TAG, "cursor is null");
			} else {
				boolean toDeleteNonExistMail = toDeleteNonExistMail();
				boolean haveMailInDb = false;
				mDelUidList.clear();
				while (allCursor.moveToNext()) {
					String uidl = allCursor.getString(0);
					int del = allCursor.getInt(1);
					if (uidl == null) {
						continue;
					}
					if (del == -2) {
						continue;
					}

					Integer position = (Integer) uidlCache.get(uidl);
					if (position != null) {
						mFetchList.set(position, null);
						haveMailInDb = true;
					}

					if (del == 1 && mUidlToIndexMap.containsKey(uidl) == false) {
						mDelUidList.add(uidl);
					}

					if (toDeleteNonExistMail && mUidlToIndexMap.containsKey(uidl) == false) {
						mDelUidList.add(uidl);
					}
				}
				
				if (mFetchList.size() == mAccount.fetchMailNum + 1) {
					mFetchList.remove(0);
				      if (haveMailInDb == false) {
				        Logger.d(TAG, "haveMailInDb do it");  
				        clearPendingFetchMailRequest(mailbox);
				        pendingFetchMailMap.clear();
				        MailProvider.deleteMessagesByMailbox(mAccount.id, mailbox.id);
				      }
			      }

			      // processFetchList walks from the end, so the pending cells appended after this
			      // insert are downloaded first and the remaining list from oldest to newest.
			      insertPendingFetchMailRequest(mailbox, mFetchList, pendingFetchMailMap);
			      for (POP3Spec tmpSpec : pendingFetchMailList) {
				mFetchList.add(tmpSpec);
			      }
				
				allCursor.close();
			}
		}
	}

	/**
	 * collect at most 10 header-only mails (_del = -2) older than the oldest downloaded one
	 */
	private final void pruneFetchCheckMoreList() {
		// Finds the date of the oldest downloaded row (_del -1) in the account's default folder,
		// not the mailbox passed to checkMore. With no such row the date stays 0, so only rows
		// dated below zero qualify. If the first query fails the list is emptied and nothing is
		// fetched.
		Logger.i(TAG, "enter pruneFetchCheckMoreList");
		if (mFetchList.size() != 0) {
			Cursor cursor = null;
			long internalDate = 0;
			try {
				String where =
					String.format("_account = '%d' AND _mailboxId = '%d' AND _del = -1 order by _internaldate ASC limit 1", mAccount.id,
									mAccount.defaultFolderId);
				cursor =
					MailProvider.instance().query(MailProvider.sMessagesURI, new String[] {"_internaldate"}, where, null, null);
				if (cursor != null && cursor.moveToNext()) {
					internalDate = cursor.getLong(cursor.getColumnIndexOrThrow("_internaldate"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				mFetchList.clear();
				return;
			}
			finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

			try {
				String uidl;
				mFetchList.clear();
				String where =
					String.format("_account = '%d' AND _mailboxId = '%d' AND _del = -2 AND _internaldate < %d order by _internaldate DESC limit %d",
									mAccount.id, mAccount.defaultFolderId, internalDate, 10);
				cursor =
					MailProvider.instance()
							.query(MailProvider.sMessagesURI, new String[] {"_uid", "_messagesize"}, where, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						uidl = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
						Logger.d(TAG, "try download uidl:"+uidl);
						int index = mUidlToIndexMap.get(uidl).intValue();
						int size = cursor.getInt(cursor.getColumnIndexOrThrow("_messagesize"));

						POP3Spec cell = new POP3Spec();
						cell.index = index;
						cell.size = size;
						cell.uidl = uidl;
						mFetchList.add(cell);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * The first pass counts the non-null cells into mMailNumByAmouts as the progress total; the
	 * second downloads them from last to first. With sizeLimit -1 every mail is fetched whole;
	 * otherwise a mail up to sizeLimit × 1024 bytes gets RETR and a larger one gets TOP, e.g. with
	 * 50 a 40,000-byte mail is fetched whole and a 60,000-byte one partly. A
	 * MailOutOfDateException ends the loop and keeps the count so far.
	 */
	private final int processFetchList(Mailbox mailbox) throws IOException, MailException, Exception {
		Logger.i(TAG, "enter processFetchList");
		int newMailNum = 0;
		mMailNumByAmouts = 0;
		mMailNum = 0;
		try {
			int i;

			for (i = mFetchList.size() - 1; i >= 0; i--) {
				if (mFetchList.get(i) != null) {
					mMailNumByAmouts++;
				}
			}

			for (i = mFetchList.size() - 1; i >= 0; i--) {
				// readLine calls close at end of stream, and close empties mFetchList, so the list
				// can shrink mid-loop; this turns that case into an IOException.
				if (i >= mFetchList.size())
					throw new IOException();
				POP3Spec cell = mFetchList.get(i);
				if (cell == null) {
					continue;
				}
		  		
				mMailNum++;            
				Logger.i(TAG, String.format("uidl %s size %d , %d", cell.uidl, cell.size, mMailNum));

				int mailID = -1;
				if (mAccount.sizeLimit == -1) {
					mailID = fetchAllInternal(mailbox, cell.uidl, cell.size);
				} else {
					if (cell.size <= mAccount.sizeLimit * 1024) {
						mailID = fetchAllInternal(mailbox, cell.uidl, cell.size);
					} else {
						mailID = fetchPartInternal(mailbox, cell.uidl, cell.size);
					}
				}
				if (mailID > 0) {
					newMailNum += 1;
				}
			}
        
		} catch (MailOutOfDateException e) {
			Logger.i("TAG", "fetch MailOutOfDateException", e);
		}
		
		return newMailNum;
	}
		
	/**
	 * process RETR response
	 * 
	 * @return the result of saving the mail, or -1 if the response is incomplete
	 */
	private final int processRETR(Mailbox mailbox, String uidl, List<ImapString> response, int size) throws MailOutOfDateException{
		// Drops the terminator line before parsing. In date mode a mail older than the cutoff has
		// its temporary attachment files removed and raises MailOutOfDateException instead of
		// being saved; otherwise progress is updated and save(-1) decides the return value.
		int retValue = -1;	
		if (isCompleteResponse(response) == false) {
			return retValue;
		}

		response.remove(response.size() - 1);
		Rfc2822 messageContent = new Rfc2822(mContext, mAccount.id, (ArrayList<ImapString>) response, uidl, false, mailbox, size, size,0,0);
		if (mAccount.fetchMailType == 1 && messageContent.getInternalDateInMillis() < mFetchTimeInMillis) {
			Logger.i(TAG, "MailOutOfDate: " + messageContent.getInternalDateInMillis() + " ," + mFetchTimeInMillis);
			clearTmpTokenFile();
			throw new MailOutOfDateException();
		}

		updateDownloadProgressStatus();		
		retValue = messageContent.save(-1);
		return retValue;
	}

	/**
	 * process TOP response of a header
	 * 
	 * @return the internal date of the mail in millis, or -1 if the response is incomplete
	 */
	private final long processHeader(List<ImapString> response) {
		// Parses only the date; nothing is saved, and no mailbox or UID is given to the parser.
		long retValue = -1;
		if (isCompleteResponse(response) == false) {
			return retValue;
		}
		response.remove(response.size() - 1);
		Rfc2822 messageContent = new Rfc2822(mContext, mAccount.id, (ArrayList<ImapString>) response, "", false, null, 0, 0,0,0);	
		retValue = messageContent.getInternalDateInMillis();
		return retValue;
	}
	
	/**
	 * Returns -1 for an incomplete reply. The received size is the sum of the line lengths
	 * including their CR LF, e.g. three 20-byte lines give 60, and it is passed next to the full
	 * size from LIST. With del -2 (header-only) the date cutoff and the progress update are
	 * skipped.
	 */
	private final int processTOP(Mailbox mailbox, String uidl, List<ImapString> response, int size, int del) throws MailOutOfDateException {
		int retValue = -1;

		if (isCompleteResponse(response) == false) {
			return retValue;
		}

		response.remove(response.size() - 1);

		int currentSize = 0;
		int i;
		for (i = 0; i < response.size(); i++) {
			currentSize += ((ImapString) response.get(i)).length();
		}

		Rfc2822 messageContent = new Rfc2822(mContext, mAccount.id, (ArrayList<ImapString>) response, uidl, false, mailbox, size, currentSize, 0,0);	    
		if (mAccount.fetchMailType == 1 && messageContent.getInternalDateInMillis() < mFetchTimeInMillis && del != -2) {
			Logger.i(TAG, "MailOutOfDate: " + messageContent.getInternalDateInMillis() + " ," + mFetchTimeInMillis);
			throw new MailOutOfDateException();
		}

		if (del != -2) {
			updateDownloadProgressStatus();			
		}
		retValue = messageContent.save(del);
		return retValue;
	}

	/**
	 * terminate the socket connection
	 */
	@Override
	public void close() {
		// Clears the UIDL maps and the fetch list, sends QUIT when it can, and closes the socket,
		// ignoring every error. The streams are closed on a new thread, so close returns without
		// waiting for them. socketState 1 is what makes the entry points call init again.
		mUidlToIndexMap.clear();
		mIndexToUidlMap.clear();
		mFetchList.clear();

		// We do quit process at close
		try {
			issue("QUIT");
		}
		catch(Exception e) {			
		}
		
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {	
		}
		
		Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (mOut != null) {
								mOut.close();
							}
						} catch (IOException e) {
						}
							
						try {
							if (mIn != null) {
								mIn.close();
							}
						} catch (IOException e) {
						}
					}
				});
		
		thread.start();

		socketState = 1;
	}

	/**
	 * forced stop the socket
	 */
	@Override
	public void stop() {
		stop(true);
	}

	/**
	 * Sets the stop flag before closing, so a probe or init running at the same time rethrows
	 * instead of reconnecting.
	 */
	@Override
	public void stop(boolean bImmediately) {
		setStop(true);
		close();
	}

	/**
	 * write a line to server
	 */
	private final void write(String str) throws IOException {
		// Encodes as US-ASCII, where unmappable characters become '?', then appends CR LF and
		// flushes; nothing is sent before the first connect.
		byte[] data = str.getBytes("us-ascii");
		if (mOut != null) {
			mOut.write(data);
			mOut.write('\r');
			mOut.write('\n');
			mOut.flush();
		}
	}
	
	private final void write(byte[] data) throws IOException {
		if (mOut != null) {
			mOut.write(data);
			mOut.write('\r');
			mOut.write('\n');
			mOut.flush();
		}
	}
	
	/**
	 * check if socket connection is available
	 */
	@Override
	public boolean isOpen() {
		// True only when both streams exist and the socket is connected and not closed.
		if ((mIn != null ) && (mOut != null) && (mSocket != null) && (mSocket.isConnected()) && (mSocket.isClosed() == false)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends NOOP only when a session is marked open. An IOException is rethrown if a stop was
	 * requested; otherwise the session is closed, so the caller's socketState check logs in again.
	 */
	@Override
	public void probe() throws IOException {
		if (socketState != 1) {
			try {
				issue("NOOP");
				readOneLineResponse();
			} catch (IOException e) {
				Log.e(TAG, "probe fail", e);
				if (isStop()) {
					throw e;
				} else {
					close();
				}
			}
		}
	}

	@Override
	public void setContext(Context context) {
		mContext = context;
	}
	
	@Override
	public void setAccount(Account account) {
		mAccount = account;
	}
	
	/**
	 * Compares the settings cached by the last connect with the account's current ones; any
	 * difference closes the session so the next init reconnects with the new values. mInServer
	 * starts as "" so the comparison works before any connect.
	 */
	private void checkAccount() {
		if (mUseSSLin != mAccount.useSSLin || 
			mInServer.equals(mAccount.inServer) == false ||
			mInPort != mAccount.inPort) {
			close();
		}		
	}

	/**
	 * Keeps only messages with a UID, in list order.
	 */
	private List<String> getUidList(List<MailMessage> mailMessageList) {
		List<String> uidList = new ArrayList<String>();
        
		int i;
		int len = mailMessageList.size();
		for (i = 0; i < len; i++) {
			MailMessage mailMessage = mailMessageList.get(i);
			if (mailMessage.uid != null) {
				uidList.add(mailMessage.uid);
			}
		}
        
		return uidList;
	}

	/**
	 * Keeps only messages whose id is not -1, as decimal strings.
	 */
	private List<String> getMessageIdList(List<MailMessage> mailMessageList) {
		List<String> messageIdList = new ArrayList<String>();
		int i;
		int len = mailMessageList.size();
        
		for (i = 0; i < len; i++) {
			MailMessage mailMessage = mailMessageList.get(i);
			if (mailMessage.id != -1) {
				messageIdList.add(String.valueOf(mailMessage.id));
			}
		}       
		return messageIdList;
	}
	
	// uidList save the uid list which want to fetch
	private final String combine(List<String> uidList, String seperator, boolean fIsString) {
		// Joins the non-null entries with the separator, quoting each with sqlEscapeString when
		// fIsString is true, e.g. ["a", "b'c"] gives 'a','b''c'. An empty list gives "".
		StringBuilder fetchStr = new StringBuilder();

		if (uidList.size() <= 0) {			
			return "";
		}

		if (uidList.size() > 0) {			
		    String str = uidList.get(0);
		    if (str != null) {
		 		if (fIsString) {
					fetchStr.append(DatabaseUtils.sqlEscapeString(uidList.get(0)));
				} else {
					fetchStr.append(uidList.get(0));
				}
		    }
		}

		for (int i = 1; i < uidList.size(); i++) {
			String str = uidList.get(i);
			if (str != null) {  
			    fetchStr.append(seperator);
	            if (fIsString) {
					fetchStr.append(DatabaseUtils.sqlEscapeString(str));
				} else {
					fetchStr.append(str);
				}
			}
		}

		return fetchStr.toString();
	}
	
	/**
	 * Writes the value to the mailbox row as _lastuid; a RemoteException is only logged.
	 */
	public void updateLastUid(String lastUid, Mailbox mailbox) {
		ContentProviderClient provider = MailProvider.instance();
		ContentValues values = new ContentValues();
		values.put("_lastuid", lastUid);
		Logger.i(TAG,"_lastuid: " + lastUid); 
		try { 
			provider.update(Uri.parse(MailProvider.sMailBoxURI + "/" + mailbox.id), values, null, null);
		} catch (RemoteException e) {
			Log.e(TAG,"update mailbox last uid fail"); 
		}
	}

	/**
	 * Deletes every recorded temporary attachment file that still exists, then forgets all the
	 * names.
	 */
	private void clearTmpTokenFile() {
		if (mTmpToken != null) {
			for (int i = 0; i < mTmpToken.size(); i++) {
				String tmpFilename = mTmpToken.get(i);
				if (tmpFilename != null) {
					File remvFile= null;
					remvFile = new File(tmpFilename);
					if (remvFile != null && remvFile.isFile() && remvFile.exists()){
						remvFile.delete();
					}
				}
			}
		}
		
		mTmpToken.clear();
	}


	/**
	 * Count mode shows position and total through getDownloadingStatus, e.g. 3 of 10; date mode
	 * shows only the running count, since no total is passed.
	 */
	private void updateDownloadProgressStatus() {
		if (mAccount.fetchMailType == 0 && 
			mMailNum != 0 && mMailNumByAmouts != 0) {
			updateProgressStatus(getDownloadingStatus(mMailNum, mMailNumByAmouts, ""));
		} else if (mAccount.fetchMailType == 1 && mMailNum != 0) {
			updateProgressStatus("" + mMailNum);
		}
	}

	/**
	 * Reads the setting once per object and caches it in mToDeleteNonExistMail. The default is
	 * true; the customization bundle entry "deleteNonExistMail" under
	 * "mail_common_setting"/"plenty_set1" gives true for "1" and false for any other non-null
	 * value; a provider settings row for the account's provider then overrides with 1 or 0, and
	 * other values leave the earlier result.
	 */
	private boolean toDeleteNonExistMail() {
		// default is true
		boolean toDeleteNonExistMail = ((mToDeleteNonExistMail != -1) ? (mToDeleteNonExistMail == 1) : true);
                if (mToDeleteNonExistMail != -1) {
                    toDeleteNonExistMail = mToDeleteNonExistMail == 1;
                } else {
                    toDeleteNonExistMail = true;
                    HtcMailCustomization mailcustom = new HtcMailCustomization();
                    Bundle bundle = mailcustom.getMailCustomizationData(mContext);
                    Bundle resBundle;
                    String deleteNonExistMail;
                    if (bundle != null && (resBundle = bundle.getBundle(
                            "mail_common_setting")) != null &&
                            resBundle.size() > 0) {
                            resBundle = resBundle.getBundle(
                                "plenty_set1");
                            if (resBundle != null) {
                                deleteNonExistMail =
                                    resBundle.getString(
                                    "deleteNonExistMail");
                                if (deleteNonExistMail != null) {
                                    deleteNonExistMail = deleteNonExistMail.trim();
                                    if ("1".equals(
                                            deleteNonExistMail)) {
                                        toDeleteNonExistMail = true;
                                    } else {
                                        toDeleteNonExistMail = false;
                                    }
                                }
                            }
                        }
                    String columns[] = new String[] {"_deleteNonExistMail"};
                    String selection = "_provider = ? limit 1";
                    String targets[] = new String[] {mAccount.provider};
                    Cursor cursor = mContext.getContentResolver().query(
                                MailProvider.sProviderSettingsURI, columns, selection,
                                targets, null);

                    if (null != cursor) {
                        if (cursor.moveToFirst()) {
                            int inDelete = cursor.getInt(0);
                            if (inDelete == 1) {
                                toDeleteNonExistMail = true;
                            } else if (inDelete == 0) {
                                toDeleteNonExistMail = false;
                            }
                        }

                        cursor.close();
                    }

                    mToDeleteNonExistMail = toDeleteNonExistMail ? 1 : 0;
                }
		
		return toDeleteNonExistMail;
	}

	private boolean mIsExchangeServer = false; 
	/**
	 * Set by connect from the account, and compared by checkAccount.
	 */
	private String mInServer = ""; // global for checkAccount()
	private ArrayList<String> mTmpToken = new ArrayList<String>(); // Tmp Token file name

	private Socket mSocket;
	private BufferedInputStream mIn;
	private BufferedOutputStream mOut;

	/**
	 * Position of the mail currently being downloaded, counted from 1 by processFetchList for the
	 * progress text.
	 */
	private int mMailNum;

	/**
	 * Number of non-null cells processFetchList will download, used as the progress total.
	 */
	private int mMailNumByAmouts;	

	/**
	 * Date cutoff set only by refresh's date branch; 0 means no cutoff. processRETR and processTOP
	 * compare against it when fetchMailType is 1.
	 */
	private long mFetchTimeInMillis;
  
	/**
	 * Set by the certificate check in connect or newTLSSocket, and read through getSslError.
	 */
	private MailSslError mSslError = null;
	private X509Certificate mX509Certificate = null;
  
	/**
	 * Filled on the first call to toDeleteNonExistMail and reused for the life of this object.
	 */
	private int mToDeleteNonExistMail = -1; // 0 is false, 1 is true, -1 is unknown
}
