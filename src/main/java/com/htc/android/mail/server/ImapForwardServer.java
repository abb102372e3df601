/*
 * An SmtpServer variant whose send either hands the bundle to the inherited sendMail or, for a
 * smart forward of a stored message, calls smartForward on a pooled receive server and then sends
 * the result by reference with an SMTP BURL command. Login values come from Account.getPhoneNumber
 * and Account.getDefaultAccountName. A successful forward ends by inserting a pending-request row
 * and cancelling the account's running operation.
 */
package com.htc.android.mail.server;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.Rfc822Token;
import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.exception.MailGeneralException;
import com.htc.android.mail.exception.MailParseException;
import com.htc.android.mail.exception.MailRequestException;
import com.htc.android.mail.provider.MailProviderContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ImapForwardServer extends SmtpServer {

	public ImapForwardServer(Context context, Account accunt) {
		super(context, accunt);
	}

	/**
	 * For example, a number returned as "a\b" yields the login "a/b".
	 */
	public String getLoginName() {
		String username = Account.getPhoneNumber(context);
		return username.replace('\\', '/');
	}

	public String getPassword() {
		return Account.getDefaultAccountName(context);
	}

	/**
	 * Get SMTP authentication values: the phone number twice, then the default account name.
	 * @return array
	 */
	public String[] getAuthCredentials() {
		String[] str = new String[] {
				Account.getPhoneNumber(context), Account.getPhoneNumber(context),
				Account.getDefaultAccountName(context)
		};
		return str;
	}

	public void send(Bundle headers) throws AuthorizationException, MailRequestException,
			MailParseException, MailGeneralException, IOException {
		long smartCmd = headers.getLong("smartCommand");
		long refMsgId = headers.getLong("refMsgId");
		// smart forward of a message that is already on the server
		if (smartCmd == 10L && refMsgId != 0L) {
			forwardByImap(headers, refMsgId);
		} else {
			super.sendMail(headers, false);
		}
	}

	private void forwardByImap(Bundle headers, long refMsgId) throws AuthorizationException,
			MailRequestException, MailParseException, MailGeneralException, IOException {

		long draftId = headers.getLong("id");

		ServerPool serverPool = ServerPool.getInstance(context);
		Server server = serverPool.getReceiveServer(context, account);
		Mailbox mailbox = account.getSentMailbox();
		String[] gid = null;
		try
		{
			gid = server.smartForward(mailbox, draftId, refMsgId);
		}
		finally
		{
			// Runs even when smartForward throws, so the borrowed server is closed and handed back
			// to the pool; state 0 matches what releaseReceiveServer sets for pooled servers.
			server.close();
			server.state = 0;
			serverPool.releaseReceiveServer(context, account, server);
		}

		if (gid == null) {
			throw new MailGeneralException();
		}

		// The SMTP side is prepared only after the forward succeeds; initConnection runs only when
		// probeConnection leaves connectionState at 1.
		checkSettingsChanged();
		probeConnection();
		if (connectionState == 1) {
			initConnection();
		}

		// Sender and recipient fields must be filled before the envelope is written; BURL then
		// names gid[1] as the last chunk of the body, and readResponse reads the server's reply.
		readBundle(headers);
		writeEnvelope(headers);
		commandWriter.writeLine("BURL " + gid[1] + " LAST");
		readResponse();

		// Pending request for the forward: message id -1, request code 1, the Sent mailbox id or
		// -1 when there is none, and gid[0] as the uid.
		ContentValues newRequest = new ContentValues();
		newRequest.put("_accountId", account.getAccountId());
		newRequest.put("_messageId", -1);
		newRequest.put("_request", 1);
		Mailbox mailbox2 = account.getSentMailbox();
		if (mailbox2 != null)
			newRequest.put("_fromMailboxId", mailbox2.getMailboxId());
		else {
			newRequest.put("_fromMailboxId", -1);
			if (DebugFlags.debugLog)
				Logger.debug("HUXSmtpServer",
						"smartForwardByImapServer: the value of _fromMailboxId is null");
		}
		newRequest.put("_uid", gid[0]);

		context.getContentResolver().insert(
				MailProviderContract.pendingRequests, newRequest);

		MailServiceBase mailServiceBase=RequestController
				.getInstance(context);
		if(mailServiceBase!=null)
		{
			mailServiceBase.cancelOperation(account.getAccountId());
		}
	}

	private void readBundle(Bundle data) {
		fromName = account.getName();
		fromAddress = account.getEmailAddress();
		to = data.getString("to");
		cc = data.getString("cc");
		bcc = data.getString("bcc");
		importance = data.getInt("importance", 1);

		// The to, cc and bcc fields are joined with commas and parsed together; a null field is
		// appended as "null", so "a@x", null, "b@y" is parsed from "a@x,null,b@y". Only tokens
		// with a non-empty address reach recipients, which is cleared first.
		StringBuilder buffer = new StringBuilder();
		buffer.append(this.to);
		buffer.append(',');
		buffer.append(cc);
		buffer.append(',');
		buffer.append(bcc);
		ArrayList getToken = Rfc822Token.parse(buffer.toString());

		recipients.clear();
		for (Iterator iterator = getToken.iterator(); iterator.hasNext();) {
			Rfc822Token each = (Rfc822Token) iterator.next();
			if (each != null && each.address != null
					&& each.address.length() > 0)
				recipients.add(each.address);
		}
	}

}
