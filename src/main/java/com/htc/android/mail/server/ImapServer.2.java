package com.htc.android.mail.server;

import android.content.ContentValues;
import android.content.IContentProvider;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.htc.android.mail.AbsRequestController;
import com.htc.android.mail.Account;
import com.htc.android.mail.ByteString;
import com.htc.android.mail.MailCommon;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Mailboxs;
import com.htc.android.mail.exception.MailBoxNotFoundException;
import com.htc.android.mail.exception.MailException;
import com.htc.android.mail.ll;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// IMAP server. Among other things it handles IMAP responses, the pending requests for
// move, delete and read-status changes, and the refresh flow that syncs mailbox contents.
public class ImapServer extends Server {

	private static final ByteString STR_OK = new ByteString("OK");
	private static final ByteString STR_STAR = new ByteString("*");
    private AbsRequestController.MessageStatusMap mMessageStatusMap;

    private Uri mSummariesUri;
    private Mailbox mMailbox;
    int mFetchHeaderSize;
    private int mMailExistSize;
    private int mUnreadSize;
    private Account mAccount;

    /**
     * Reads a SELECT reply: the last line is the tagged completion and the lines before it are
     * untagged data. It stores the EXISTS count and throws MailBoxNotFoundException when the
     * select did not succeed and cannot be recovered.
     */
    private void processSELECT(List<ByteString> responseList, Mailbox mailbox) throws MailException 
    {
        int size = responseList.size();
        // An empty reply means no tagged completion arrived, so the mailbox counts as not found.
        if (size == 0) 
            throw new MailBoxNotFoundException(mailbox.shortName);

        ByteString lastLine = responseList.get(size - 1);
        String[] retVals = lastLine.toString().split(" ");

        for (int i = 0; i < size - 1; i++)
        {
            ByteString line = responseList.get(i);
            // update mail count in mailbox
            if (line.startsWith(STR_STAR) && line.toString().trim().toLowerCase().endsWith("exists"))
            {
                // For example "* 42 EXISTS" splits into three tokens and gives 42. When no EXISTS
                // line matches, mMailExistSize keeps its earlier value and that value is still
                // written below.
                String[] existsRet = line.toString().trim().split(" ");
                if (existsRet.length == 3)
                {
                    mMailExistSize = Integer.parseInt(existsRet[1]);
                }
            }
        }
        IContentProvider iCP = MailProvider.instance();
        ContentValues values = new ContentValues();
        // The count is written before the status check, so it is also stored when the select
        // failed.
        values.put("_existsize", mMailExistSize);
        
        try {
            iCP.update(Uri.parse(MailProvider.sMailBoxURI + "/" + mailbox.id), values, null, null);
        } catch (RemoteException e) {
            Log.e("ImapServer", "update mailbox exist size");
        }
        // This passes only when the completion has at least two tokens and the second is "OK". For
        // example "A5 OK [READ-WRITE] SELECT completed" returns here, and "A5 NO Mailbox does not
        // exist" falls through.
        if (retVals.length >= 2 && (retVals.length <= 1 || retVals[1].compareTo(STR_OK.toString()) == 0)) 
            return;

        // The select failed: create the draft, trash or sent mailbox if it is missing and select it again.
        Mailboxs mailboxs = mAccount.getMailboxs();
        if (mailboxs != null && mailbox.decodeName != null)
        {
            String draftDName = mailboxs.getDraftMailboxUnDecodeName();
            String deletedDName = mailboxs.getTrashMailboxUnDecodeName();
            String sentDName = mailboxs.getSentMailboxUnDecodeName();

            try
            {
                // Only the draft, trash and sent mailboxes are created again. Any other mailbox
                // that fails to select is reported as not found.
                if (mailbox.decodeName.equals(draftDName) 
                    || mailbox.decodeName.equals(deletedDName)
                    || mailbox.decodeName.equals(sentDName))
                {
                    // The mailbox is selected again only when createMailbox returns 0. Any
                    // exception thrown while creating or selecting becomes
                    // MailBoxNotFoundException.
                    if (createMailbox(mailbox.decodeName) == 0) {
                        selectMailbox(mailbox);
                        return;
                    }
                }
            }
            catch (Exception e) {
                throw new MailBoxNotFoundException(mailbox.shortName);
            }
        }

        throw new MailBoxNotFoundException(mailbox.shortName);
    }

	@Override
	public void moveMail(Mailbox fromMailbox, ArrayList<MailMessage> mailMessageList,
			Mailbox toMailbox) {
	}
	/**
	 * The mail id will used to do the move operation between Mailboxes.
	 */
	public void moveMail(PendingRequestList list) {
		int size = list.size();
		if (size <= 0)
			return;
		// The first request decides the source and target mailboxes for the whole list, so every
		// request in the list must share them.
		PendingRequest peekObj = list.get(0);
		Mailboxs mbs = mAccount.getMailboxs();
		Mailbox fromMailbox = mbs.getMailboxById(peekObj.fromMailboxId);
		Mailbox toMailbox = mbs.getMailboxById(peekObj.toMailboxId);
		if (fromMailbox == null || toMailbox == null) {
			// When either mailbox is gone, the requests can never succeed, so they are dropped.
			deletePendingRequest(list);
			return;
		}

		if (!fromMailbox.isServerFolder) {
			deletePendingRequest(list);
			return;
		}

		try {
			String uids = list.getUidSeq();
			if ("".equals(uids)) {
				// An empty UID sequence returns without deleting the requests, so they stay
				// pending.
				return;
			}
			probe();
			// re-initialize the connection when needed
			if (socketState == 1) {
				init();
			}
			String msgId = null;
			List<ByteString> responseList = null;
			boolean needDeleteOperation = true;
			// Both mailboxes are selected and the source is selected last, because the UID STORE
			// and EXPUNGE below act on the selected mailbox.
			if (toMailbox.isServerFolder) {
				selectMailbox(toMailbox);
			}
			if (fromMailbox.isServerFolder) {
				selectMailbox(fromMailbox);
			}
			if (toMailbox.isServerFolder && fromMailbox.isServerFolder) {
				msgId = getMSGID();
				String issueString = String.format("%s UID COPY %s \"%s\"",
						msgId, uids, toMailbox.unDecodeName);
				issue(issueString);
				responseList = readResponse(msgId);
				// When the COPY did not complete with OK, the source mails are neither flagged nor
				// expunged, so a failed copy does not lose them.
				needDeleteOperation = processCOPY(responseList);
			}

			// A move is done as COPY, then UID STORE \Deleted, then EXPUNGE. The EXPUNGE removes
			// every mail flagged \Deleted in the source, not only these UIDs.
			if (needDeleteOperation && fromMailbox.isServerFolder) {
				msgId = getMSGID();
				String issueString = String.format(
						"%s UID STORE %s +FLAGS.SILENT (\\Deleted)", msgId,
						uids);
				issue(issueString);
				responseList = readResponse(msgId);
				msgId = getMSGID();

				issueString = String.format("%s EXPUNGE", msgId);
				issue(issueString);
				responseList = readResponse(msgId);
				
				// Queue an update request for each moved mail in the target mailbox,
				// then look up the mail's new UID on the server.
                if (toMailbox.isServerFolder) {
                    ContentValues[] addedContentValues = new ContentValues[size];
                    for (int index = 0; index < size; index++) {
                        PendingRequest objPendingRequest = list.get(index);
                        ContentValues values = new ContentValues();
                        values.put("_accountId", mAccount.id);
                        values.put("_messageId", objPendingRequest.messageId);
                        values.put("_msgId", objPendingRequest.msgIdInHeader);
                        // Request 5 is keyed to the target mailbox through _fromMailboxId, because
                        // the moved mails now live there.
                        values.put("_request", 5);
                        values.put("_fromMailboxId", objPendingRequest.toMailboxId);
                        addedContentValues[index] = values;
                    }
                    IContentProvider iCP = MailProvider.instance();
                    iCP.bulkInsert(MailProvider.sPendingRequestURI, addedContentValues);
                    
                    for (int i = 0; i < size; i++) {
                        PendingRequest objPendingRequest = list.get(i);
                        getUidFromServer(toMailbox,
                                         objPendingRequest.messageId,
                                         objPendingRequest.msgIdInHeader);
                    }
                }
			}
			
			// Rows with _del = -1 are kept. All other rows for these UIDs in the source mailbox
			// are removed locally without a change notification.
			String wc = String
					.format(
							"_account = '%d' AND _mailboxId = '%d' AND _uid in (%s) AND _del <> -1",
							mAccount.id, fromMailbox.id,
							list.getUidSeqEscape());

			MailProvider.instance().delete(
					MailProvider.sNoNotifyMessagesURI, wc, null);
			deletePendingRequest(list);
		} catch (IOException ioe) {
			// keep the requests pending
		} catch (Exception e) {
			Log.e("ImapServer", "Unknow Exception", e);
			deletePendingRequest(list);
		}
	}

	/**
	 * Returns true only when the COPY reply ends with a tagged OK. An empty reply or a NO/BAD
	 * completion returns false.
	 */
	private boolean processCOPY(List<ByteString> responseList) {
		boolean needDeleteOperation = true;
		int size = responseList.size();
		if (size == 0) {
			needDeleteOperation = false;
		} else {
			ByteString lastLine = responseList.get(size - 1);
			String[] retVals = lastLine.toString().split(" ");

			if (retVals.length < 2
					|| (retVals.length > 1 && retVals[1]
							.compareTo(STR_OK.toString()) != 0)) {
				needDeleteOperation = false;
			}
		}

		return needDeleteOperation;
	}
	@Override
	public void deleteMail(Mailbox mailbox, ArrayList<MailMessage> mailMessageList) {
	}
	@Override
	public void deleteMail(Mailbox mailbox, ArrayList<MailMessage> mailMessageList,
			boolean onlyOnServer) {

	}
	/**
	 * The mail id will used to do the delete operation on the server.
	 */
	private void deleteMail(PendingRequestList list) {
		// Follows the same rules as moveMail. The first request names the mailbox, an empty UID
		// sequence leaves the requests pending, and an IOException keeps them for a later retry.
		if (list.size() <= 0)
			return;
		PendingRequest peekObj = list.get(0);
		Mailbox mailbox = mAccount.getMailboxs().getMailboxById(
				peekObj.fromMailboxId);

		if (mailbox == null) {
			deletePendingRequest(list);
			return;
		}

		if (!mailbox.isServerFolder) {
			deletePendingRequest(list);
			return;
		}

		String uids = list.getUidSeq();
		if ("".equals(uids)) {
			return;
		}

		try {
			String msgId = null;
			List<ByteString> responseList = null;
			probe();
			// re-initialize the connection when needed
			if (socketState == 1) {
				init();
			}
			selectMailbox(mailbox);

			msgId = getMSGID();
			String issueString = String.format(
					"%s UID STORE %s +FLAGS.SILENT (\\Deleted)", msgId, uids);
			issue(issueString);
			responseList = readResponse(msgId);

			msgId = getMSGID();
			issueString = String.format("%s EXPUNGE", msgId);
			issue(issueString);
			responseList = readResponse(msgId);

			String wc = String
					.format(
							"_account = '%d' AND _mailboxId = '%d' AND _uid in (%s) AND _del <> -1",
							mAccount.id, mailbox.id,
							list.getUidSeqEscape());

			MailProvider.instance().delete(
					MailProvider.sNoNotifyMessagesURI, wc, null);
			deletePendingRequest(list);
		} catch (IOException ioe) {
			Log.e("ImapServer", "IO Exception", ioe);
		} catch (Exception e) {
			Log.e("ImapServer", "Unknow Exception", e);
			deletePendingRequest(list);
		}
	}
	@Override
	public void setUnreadMail(Mailbox mailbox, MailMessage mailMessage,
			boolean bNotifyChange) {
	}

	/**
	 * The function will do the sync mail remote status this function will only
	 * do the single account mail remote status sync.

	 * @param list
	 *            It can be the pending request list.
	 */
	private void setMailRemoteStatus(PendingRequestList list) {
		if (list.size() <= 0)
			return;
		PendingRequest peekObj = list.get(0);
		boolean isRead = false;;
		// Request 4 sets \Seen. Every other request id in the list clears it, so a list must hold
		// only one kind of read request.
		if (peekObj.requestId == 4)
		    isRead = true;
        
        Mailbox mailbox = mAccount.getMailboxs().getMailboxById(
                peekObj.fromMailboxId);

        if (mailbox == null) {
            deletePendingRequest(list);
            return;
        }
        if (!mailbox.isServerFolder) {
            deletePendingRequest(list);
            return;
        }

		String uids = list.getUidSeq();
		if ("".equals(uids)) {
			return;
		}

		try {
			String msgId = null;
			String param = null;
            param = isRead ? "+FLAGS.SILENT" : "-FLAGS.SILENT";
			List<ByteString> responseList = null;
			probe();
			// re-initialize the connection when needed
			if (socketState == 1) {
				init();
			}
			selectMailbox(mailbox);

			msgId = getMSGID();
			String issueString = String.format(
					"%s UID STORE %s %s (\\Seen)", msgId, uids, param);
			issue(issueString);
			responseList = readResponse(msgId);

			// The READ status is marked completed for every request in the list, whatever the
			// STORE reply was.
			AbsRequestController.MessageStatus ms = mMessageStatusMap
					.get("READ");

			if (ms != null) {
				int len = list.size();
				for (int i = 0; i < len; i++) {
					PendingRequest pr = list.get(i);
					ms.updateRemoteCompleted(pr.messageId);
				}
			}

			deletePendingRequest(list);
		} catch (IOException ioe) {
			// keep the requests pending
		} catch (Exception e) {
			Log.e("ImapServer", "Unknow Exception", e);
			deletePendingRequest(list);
		}
	}

	/**
	 * Inserts a pending read-status request. An existing request 2 for the same message supplies
	 * the uid and source mailbox. With leaveIfNotExist, nothing is inserted when no such request
	 * exists.
	 */
	private void insertReadStatusRequest(long fromMailboxId, long messageId, String uid, String msgIdInHeader, int request, boolean leaveIfNotExist) {
        IContentProvider iCP = MailProvider.instance();
        String where = String.format("_messageId = '%d' AND _request = '%d' AND _accountId = '%d'", 
                messageId, 2, mAccount.id);
        Cursor cr = null;

        try {
            cr = iCP.query(MailProvider.sPendingRequestURI, null, where, null, null);

            if (leaveIfNotExist && cr.getCount() == 0) {
                return;
            }

            // reuse the uid and mailbox of an existing request
            if (cr.getCount() > 0) {
                cr.moveToNext();
                uid = cr.getString(cr.getColumnIndexOrThrow("_uid"));
                fromMailboxId = cr.getLong(cr.getColumnIndexOrThrow("_fromMailboxId"));
            }

        } catch (RemoteException ex) {
            Log.e("ImapServer", "catch exception", ex);
        } finally {
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put("_accountId", mAccount.id);
        values.put("_messageId", messageId);
        values.put("_msgId", msgIdInHeader);
        values.put("_uid", uid);
        values.put("_request", request);
        values.put("_fromMailboxId", fromMailboxId);

        try {
            iCP.insert(MailProvider.sPendingRequestURI, values);
        } catch (RemoteException ex) {
            Log.e("ImapServer", "insert into peding_requests fail", ex);
        } catch (Exception ex) {
            Log.e("ImapServer", "Unknow Exception", ex);
        }
    }

	@Override
	public void setReadMail(Mailbox mailbox, MailMessage mailMessage,
			boolean bNotifyChange) {
	}

	/**
     * Syncs the pending requests, then fetches the new mails of the mailbox from the server.
     * @return the unread size when new mails were found, otherwise 0
     * @throws Exception 
     */
    @Override
    public int refresh(Mailbox mailbox) throws Exception {
        mSummariesUri = MailCommon.getSummariesWithMailboxUri(mailbox);

        //1> Check if the folder list changed.
        fetchMailBoxList();

        //2> Refresh the account, check the mail setting parameter.
        mAccount.refresh();

        //3> Re-initialize the connection when needed.
        if (socketState == 1) {
			init();
		}

        //4> Clear the fetched mails if the account asks for it.
        if (mAccount.clearMails) {
            try {
            	clearPendingFetchMailRequest(mailbox);

                String wc = String.format("_account = '%d' AND _uid is not null",
                        mAccount.id);
                
                MailProvider.instance().delete(MailProvider.sMessagesURI, wc, null);
                
                if (mWeakHandler != null) {
                	Handler handler = mWeakHandler.get();
                	if (handler != null)
                	    handler.obtainMessage(12)
                				.sendToTarget();
                }

                wc = String.format("_id = '%d'", mAccount.id);
                ContentValues values = new ContentValues();
                values
                    .put("_fetchMailType", mAccount.fetchMailType);
                MailProvider.instance()
                            .update(MailProvider.sAccountsURI, values, wc, null);
                mAccount.clearMails = false;
            } catch (RemoteException e) {
                ll.i("ImapServer", "catch remote exception", e);
            }
        }

        //5> Sync the pending requests.
        syncPendingRequests();
        // New mails are not fetched until all pending requests are synced. Otherwise mails that
        // were moved or deleted could be fetched again.
        if (!isFinishSyncPendingRequest()) {
            return 0;
        }

        deleteMailMarkedToDelete();

        int existsize;
        List<String> uids;
        List<String> tempUids;
        int unReadSize = 0;
        int totalsize = 0;
        
        // This count is read before fetching. updateUnSeenStatus runs only when the mailbox
        // already held mails.
        existsize = MailProvider.getTotalMailNum(mAccount.id, mAccount.protocol, (int)mailbox.id);
        selectMailbox(mailbox);
        
        //6> Check the new mails according to the fetch type.
        if (mAccount.fetchMailType == 0) {
            tempUids = searchNotDeletedMail(mailbox, false);
            uids = pruneFetchRefreshList(tempUids);
        } else {
            Map<String, Byte> mapUids = searchNotDeletedMailByDate(mailbox);
            tempUids = pruneFetchRefreshListByDate(mapUids);
            if (mapUids != null)
            {
                mapUids.clear();
                mapUids = null;
            }
            uids = tempUids;
        }
        // For progress bar.
        int unReadProgress = 0;
        List<MailMessage> fetchNotDoneMailList = getFetchNotDoneMessageList(mailbox);
        // The progress total counts the mails still waiting for a full fetch plus the new headers.
        // For example, 3 unfinished and 5 new gives a total of 8, and the unfinished mails show as
        // 6 to 8.
        if (fetchNotDoneMailList != null)
            totalsize += fetchNotDoneMailList.size();
        if (uids != null && uids.size() > 0) 
        {
            updateProgressStatus("");
            List<MailMessage> msgList = fetchHeader(mailbox, uids, mFetchHeaderSize);
            
            //Delete mails that are marked to be deleted
            deleteMailMarkedToDelete();
            
            if (msgList == null) {
                // A null header list ends the refresh with 0 and skips the body fetch and the sync
                // flag update.
                return 0; 
            }
            
            if (msgList != null && msgList.size() > 0) {
                if (mWeakHandler != null) {
                    Handler handler = mWeakHandler.get();
                    if (handler != null)
                        handler.obtainMessage(12).sendToTarget();
                }
            }
            unReadSize = mUnreadSize;
            
            if (existsize > 0) {
                // Get the unread mail status. 
                updateUnSeenStatus(mailbox);
            }

            if (msgList != null) {
                unReadProgress = msgList.size();
                totalsize += unReadProgress;
                for (int i = 0; i < unReadProgress; i++){
                    MailMessage m = msgList.get(i);
                    if (isNeedToFetch(m.id)) {
                        updateProgressStatus(getDownloadingStatus(i+1,totalsize, ""));
                        fetchInfo(mailbox, m.uid, m.id, 0);
                    }
                }
            }
        }
        else
        {
            deleteMailMarkedToDelete();
            updateUnSeenStatus(mailbox);
        }
        //If there are not fected mails in db, also sync.
        if (fetchNotDoneMailList != null && fetchNotDoneMailList.size() > 0) {
            int fetchNotDoneSize = fetchNotDoneMailList.size();
            for (int i = 0; i < fetchNotDoneSize; i++)
            {
                MailMessage m = fetchNotDoneMailList.get(i);
                if (isNeedToFetch(m.id))
                {
                    updateProgressStatus(getDownloadingStatus(
                            unReadProgress + i + 1,
                            totalsize, ""
                            ));
                    fetchInfo(mailbox, m.uid, m.id, 0);
                }
            }
        }
        
        //Set all non-local messages sync.
        try {
            // This marks as synced the non-local messages of mMailbox, the field, not of the
            // mailbox argument.
            String where = String.format("_account = '%d' AND _mailboxId = '%d' AND _sync = '0' AND _local = '0'", 
                    mAccount.id, 
                    mMailbox.id);
            ContentValues values = new ContentValues();
            values.put("_sync", 1);
            MailProvider.instance().update(MailProvider.sNoNotifyMessagesURI, values, where, null);
        } catch (RemoteException e) {
            Log.e("ImapServer", "update message fail", e);
        }
        
        //unread count
        return uids != null && uids.size() > 0 ? unReadSize : 0;
    }
	
	private void deleteMailMarkedToDelete() {
		// Delete mails in database that are marked to be deleted
		try {
			// _del = 2 marks mails whose local copy is due for removal. This covers the whole
			// account.
			String where = String.format("_del = '2' AND _account = '%d'",
					mAccount.id);
			MailProvider.instance().delete(MailProvider.sMessagesURI, where, null);
		} catch (RemoteException e) {
			Log.e("ImapServer", "delete message fail", e);
		}
	}
	
	/**
	 * Returns null when the provider call fails and an empty list when nothing matches, so callers
	 * must check for null.
	 */
	private List<MailMessage> getFetchNotDoneMessageList(Mailbox m) {
        List<MailMessage> retmsgList = null;
        Cursor cr = null;
        
        try {
            IContentProvider iCP = MailProvider.instance();
            retmsgList = new ArrayList<MailMessage>();
            String where = 
                String.format("_account = '%d' AND _mailboxId = '%d' AND _done = '0' AND _uid is not null",
                              mAccount.id,
                              m.id
                              );
            //Fetch unchecked mails.
            cr =
            iCP.query(MailProvider.sMessagesURI,
                      new String[] { "_id", "_uid" },
                      where, null, null);
            if (cr != null) {
                while (cr.moveToNext()) {
                    long id =
                        cr.getLong(cr
                                   .getColumnIndexOrThrow("_id"));
                    String uid =
                        cr.getString(cr
                                  .getColumnIndexOrThrow("_uid"));
                    MailMessage msg = new MailMessage(id, uid, null);
                    retmsgList.add(msg);
                }
            }
            
        } catch (RemoteException e) {
            Log.e("ImapServer", "catch exception", e);
            return null;
        } finally {    
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }
        return retmsgList;
    }

	/**
	 * Runs two UID searches from the lowest stored UID up to the last mail, one for unseen mails
	 * and one for seen mails, so local read flags follow the server.
	 */
	private void updateUnSeenStatus(Mailbox m) {
        IContentProvider iCP = MailProvider.instance();
        Cursor cr = null;
		try {
			String where = String.format("_account = '%d' AND _mailboxId = '%d'",
					mAccount.id, m.id);

			// The abs() in the query covers stored UIDs that may be negative.
			cr = iCP.query(MailProvider.sMessagesURI, new String[] { "min(abs(_uid)) as _minuid" }, where, null, null);
			if (cr != null && cr.moveToNext()) {
				String min_uids = String.valueOf(cr.getLong(cr.getColumnIndexOrThrow("_minuid")));
				if (min_uids != null) {
					// IMAP UIDs start at 1, so a minimum of 0 is raised to 1 to keep the range
					// "1:*" valid.
					if ("0".equals(min_uids))
						min_uids = "1";
					//Get unseen mails.
					String msgid = getMSGID();
					if (msgid == null) {
						String issueString1 = String.format(
								"%s UID SEARCH UID %s:* UNSEEN", msgid,
								min_uids);
					}
					String issueString = String.format(
							"%s UID SEARCH UID %s:* UNSEEN", msgid, min_uids);
					issue(issueString);

					List<ByteString> responseList = readResponse(msgid);
					processUnSeenStatus(responseList, m, true);

					//Get seen mails.
					issueString = String.format(
							"%s UID SEARCH UID %s:* SEEN", msgid,
							min_uids);
					issue(issueString);

					responseList = readResponse(msgid);
					processUnSeenStatus(responseList, m, false);
				}
			}
		} catch (RemoteException ex) {
			Log.e("ImapServer", "query messages table fail", ex);
		} catch (IOException ioe) {
			Log.e("ImapServer", "timeout", ioe);
		} finally {
			if (cr != null && !cr.isClosed()) {
				cr.close();
			}
		}
	}
}
