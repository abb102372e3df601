package com.htc.android.mail.server;

import android.content.ContentValues;
import android.content.IContentProvider;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import com.htc.android.mail.Account;
import com.htc.android.mail.ByteString;
import com.htc.android.mail.IMap4Body;
import com.htc.android.mail.Imap4InfoObject;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.ll;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImapServer extends Server {
	/** which mailbox to access */
	private Mailbox mMailbox;
	private Account mAccount;
	/** beginning time in milliseconds */
	private long mBeginningTimeMillis;

	private boolean mIsNotSupportSearch;
	private Uri mSummariesUri;
	/**
	 * Orders decimal uid strings by numeric value, with null first. A non-numeric string throws
	 * NumberFormatException. Numeric order keeps "9" before "10".
	 */
	class StringComparator implements Comparator<String> {
		public int compare(String arg0, String arg1) {
			if (arg0 == null && arg1 == null) {
				return 0;
			} else if (arg0 == null) {
				return -1;
			} else if (arg1 == null) {
				return 1;
			} else {
				if (arg0.equals(arg1)) {
					return 0;
				} else {
					if (Long.valueOf(arg0).longValue() > Long.valueOf(arg1).longValue()) {
						return 1;
					} else {
						return -1;
					}
				}
			}
		}
	}

	/**
	 * compute the display size of the message parts
	 */
	private final int getTheDisplaySize(Account account, IMap4Body body, int incText, int incHtml) {
		int countSize = 0;
		for (int i = 0; i < body.table.size(); i++) {
			Imap4InfoObject attach = body.table.get(i);
			if (attach != null) {
				String filetype = attach.type;
				String subtype = attach.subtype;
				String size = attach.size;

				String isfile = attach.isfile;

				// compute the size
				switch (account.sizeLimitIndex) {
				case 1:
				case 2:
					if (isfile.equals("0") && filetype.equalsIgnoreCase("text")
							&& subtype.equalsIgnoreCase("html")) {
						if (1 != incText)
							countSize += Integer.valueOf(size).intValue();
					} else {
						countSize += Integer.valueOf(size).intValue();
					}
					break;
				default:
					if (isfile.equals("0") && filetype.equalsIgnoreCase("text")
							&& subtype.equalsIgnoreCase("plain")) {
						if (1 != incHtml) {
							countSize += Integer.valueOf(size).intValue();
						}
					} else {
						countSize += Integer.valueOf(size).intValue();
					}
					break;
				}
			}
		}
		return countSize;
	}

	/**
	 * Does nothing when includeAttach is 0. Inserts one parts row per file part. Parts whose
	 * _index is already stored for this message are skipped, so running it twice adds no
	 * duplicates.
	 */
	private final void updateAttachments(IMap4Body body, long msgid, int includeAttach) {
		if (includeAttach == 0)
			return;

		try {
			String selection = String.format("_message = '%d' AND _account = '%d'",
					Long.valueOf(msgid), Long.valueOf(mAccount.id));
			Cursor cursor = MailProvider.instance().query(MailProvider.sPartsURI,
					new String[] { "_index" }, selection, null, null);
			HashMap<String, Byte> indexMap = new HashMap<String, Byte>();
			Byte data = new Byte("0");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int indexCol = cursor.getColumnIndexOrThrow("_index");
					String index = cursor.getString(indexCol);
					indexMap.put(index, data);
				}
				cursor.close();
			}
			for (int i = 0; i < body.table.size(); i++) {
				Imap4InfoObject attach = body.table.get(i);
				if (attach != null) {
					String filetype = attach.type;
					String subtype = attach.subtype;
					String filename = attach.typename;
					String filesize = attach.size;

					String cid = attach.cid;
					String inline = attach.inline;
					String encode = attach.encode;
					String index = attach.index;
					int contenttype = Integer.valueOf(attach.contenttype).intValue();

					// this is a file,store the value
					String isfile = attach.isfile;
					// isfile "0" marks a body part. Only other parts are stored as attachments.
					if (!isfile.equals("0")) {
						ContentValues cv = new ContentValues();
						cv.put("_mimetype", filetype + "/" + subtype);

						cv.put("_filename", filename);
						if (cid != null) {
							cv.put("_cid", cid);
						}
						cv.put("_filesize", filesize);
						cv.put("_contenttype", Integer.valueOf(contenttype));
						cv.put("_inline", inline);
						cv.put("_encode", encode);
						cv.put("_index", index);
						cv.put("_message", Long.valueOf(msgid));
						cv.put("_account", Long.valueOf(mAccount.id));
						cv.put("_flags", Integer.valueOf(0));

						// skip parts already stored
						if (!indexMap.containsKey(index)) {
							MailProvider.instance().insert(MailProvider.sPartsURI, cv);
						}
					}
				}
			}

		} catch (RemoteException rex) {
			ll.e("ImapServer", "error", rex);
		}
	}

	@Deprecated
	private final String findMimeType(String type, String subtype) {
		if (type.equalsIgnoreCase("text")) {
			if (subtype.equalsIgnoreCase("plain")) {
				return "text/plain";
			} else if (subtype.equalsIgnoreCase("html")) {
				return "text/html";
			}
		} else if (type.equalsIgnoreCase("image")) {
			if (subtype.equalsIgnoreCase("png"))
				return "image/png";
		}
		return null;
	}

	/**
	 * marks local messages whose uid is not in the map as deleted and returns
	 * the remaining uids of the map, sorted
	 */
	private List<String> pruneFetchRefreshListByDate(Map<String, Byte> validUidList) {
		List<String> ret = null;
		if (null == validUidList) {
			return ret;
		}

		IContentProvider provider = MailProvider.instance();
		if (validUidList.size() == 0) {
			try {

				String selection = String
						.format("_account = '%d' AND _mailboxId = '%d' AND _uid is not null",
								Long.valueOf(mAccount.id), Long.valueOf(mMailbox.id));
				provider.delete(MailProvider.sMessagesURI, selection, null);

				if (null != mWeakHandler) {
					Handler handler = mWeakHandler.get();
					if (null != handler) {
						Message msg = handler.obtainMessage(12);
						msg.sendToTarget();
					}
				}

			} catch (RemoteException e) {
				Log.e("ImapServer", "delete all message fail", e);
			}
			// return null directly
			return ret;
		}

		Cursor cursor = null;
		List<String> deleteInboxIList = new ArrayList<String>();

		try {
			String selection = String.format(
					"_account = '%d' AND _mailboxId = '%d'", Long.valueOf(mAccount.id),
					Long.valueOf(mMailbox.id));
			cursor = provider.query(MailProvider.sMessagesURI, new String[] { "_id", "_uid" },
					selection, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {

					long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					String uidStr = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
					if (uidStr != null && !"".equals(uidStr)) {
						// Only presence in the map counts. A key whose value is null is treated as
						// absent, so callers must store non-null values.
						if (validUidList.get(uidStr) == null) {
							deleteInboxIList.add(String.valueOf(messageId));
						} else {
							validUidList.remove(uidStr);
						}
					}
				}
			}
		} catch (RemoteException e) {
			Log.e("ImapServer", "query imessge fail", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		if (deleteInboxIList.size() > 0) {
			try {
				String msgIds = combine(deleteInboxIList, ",", true); // message ids
				String selection = String.format("_id in (%s)", msgIds);
				ContentValues cv = new ContentValues();
				cv.put("_del", Integer.valueOf(2));
				provider.update(mSummariesUri, cv, selection, null);
			} catch (RemoteException e) {
				Log.e("ImapServer", "delete message fail", e);
			}
		}

		// for servers that do not support search, mark the messages older
		// than the beginning time as deleted
		if (mAccount.fetchMailType == 1 && mIsNotSupportSearch) {
			try {
				String selection = String.format("_account = '%d' AND _mailboxId = '%d' "
						+ "AND _internaldate < '%d'", Long.valueOf(mAccount.id), Long.valueOf(mMailbox.id),
						Long.valueOf(mBeginningTimeMillis));
				ContentValues cv = new ContentValues();
				cv.put("_del", Integer.valueOf(2));
				provider.update(mSummariesUri, cv, selection, null);
			} catch (RemoteException e) {
				Log.e("ImapServer", "delete message fail", e);
			}
		}

		if (validUidList.size() == 0) {
			// return null directly
			return ret;
		}

		String[] keys = validUidList.keySet().toArray(new String[0]);
		// Arrays.asList returns a fixed-size list, so callers can sort or set elements in it but
		// cannot add or remove them.
		List<String> retArray = Arrays.asList(keys);
		Collections.sort(retArray, new StringComparator());
		ret = retArray;
		return ret;
	}

	/**
	 * used for pending request feature
	 */

	private HashMap<String, Object> getPendingFetchMailMap(HashMap<String, Integer> uidMapForFetchedUid) {

		IContentProvider provider = MailProvider.instance();
		HashMap<String, Object> pendingFetchMailMap = new HashMap<String, Object>();
		Cursor cursor = null;
		ArrayList<String> invalidatePendingFetchMailUidList = new ArrayList<String>();
		String selection = String.format("_accountId = '%d' AND _fromMailboxId = '%d' "
				+ "AND _request = '%d'", Long.valueOf(mAccount.id), Long.valueOf(mMailbox.id),
				Integer.valueOf(6));
		try {
			cursor = provider.query(MailProvider.sPendingRequestURI, new String[] { "_uid" },
					selection, null, null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					String uidStr = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
					if (uidStr == null) {
						continue;
					}
					if (uidMapForFetchedUid == null
							|| (uidMapForFetchedUid != null && uidMapForFetchedUid
									.containsKey(uidStr))) {
						pendingFetchMailMap.put(uidStr, null);
					} else {
						invalidatePendingFetchMailUidList.add(uidStr);

					}
				}
			}
		} catch (RemoteException e) {
			ll.d("ImapServer", "catch exception", e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			cursor = null;
		}

		if (invalidatePendingFetchMailUidList.size() > 0) {
			try {
				String invalidateUids = combine(invalidatePendingFetchMailUidList, ",", true);
				selection = String.format(
						"_accountId = '%d' AND _fromMailboxId = '%d' AND _request = '%d' "
								+ "AND _uid in (%s)", Long.valueOf(mAccount.id), Long
								.valueOf(mMailbox.id), Integer
								.valueOf(6),
						invalidateUids);
				provider.delete(MailProvider.sPendingRequestURI, selection, null);
			} catch (RemoteException e) {
				ll.e("ImapServer", "catch exception", e);
			}
		}

		return pendingFetchMailMap;
	}

	private void clearPendingFetchMailRequest(Mailbox mailbox) {
		String selection = String.format("_accountId = '%d' AND _fromMailboxId = '%d' AND _request = '%d'", Long
				.valueOf(mAccount.id), Long.valueOf(mailbox.id), Integer
				.valueOf(6));
		IContentProvider provider = MailProvider.instance();
		try {
			provider.delete(MailProvider.sPendingRequestURI, selection, null);
		} catch (RemoteException e) {
			ll.d("ImapServer", "catch exception", e);
		}
	}

	private void insertPendingFetchMailRequest(List<String> uidListForFetch,
			HashMap<String, Object> pendingFetchMailMap,
			HashMap<String, Object> pendingFetchMailMapRemoved) {

		ArrayList<ContentValues> insertDataValueList = new ArrayList<ContentValues>();
		for (String uid : uidListForFetch) {
			// Skips uids that already have a pending request, or whose request was just consumed,
			// so no duplicate rows are inserted.
			if ((pendingFetchMailMap != null && pendingFetchMailMap.containsKey(uid))
					|| (pendingFetchMailMapRemoved != null && pendingFetchMailMapRemoved
							.containsKey(uid))) {
				continue;
			}
			ContentValues value = new ContentValues();
			value.put("_accountId", Long.valueOf(mAccount.id));
			value.put("_request", Integer
					.valueOf(6));
			value.put("_fromMailboxId", Long.valueOf(mMailbox.id));
			value.put("_uid", uid);
			insertDataValueList.add(value);
		}

		if (insertDataValueList.size() > 0) {
			ContentValues[] insertDataValueArr = insertDataValueList
					.toArray(new ContentValues[] {});
			IContentProvider provider = MailProvider.instance();
			try {
				provider.bulkInsert(MailProvider.sPendingRequestURI, insertDataValueArr);
			} catch (RemoteException e) {
				ll.d("ImapServer", "catch exception", e);
			}
		}

	}

	/**
	 * Compares the server uid list with the stored messages. Stored messages missing on the server
	 * get _del 2. Returns the uids to fetch, or null when the list is null or empty.
	 */
	private List<String> pruneFetchRefreshList(List<String> uidListForFetchedUid) {
		List<String> ret = null;
		if (null == uidListForFetchedUid) {
			return ret;
		}

		IContentProvider provider = MailProvider.instance();
		// An empty server list means the mailbox is empty on the server. Every stored message with
		// a uid is removed, handler message 12 is sent, and the pending fetch requests of this
		// mailbox are dropped.
		if (uidListForFetchedUid.size() == 0) {
			try {

				String selection = String
						.format("_account = '%d' AND _mailboxId = '%d' AND _uid is not null",
								Long.valueOf(mAccount.id), Long.valueOf(mMailbox.id));
				provider.delete(MailProvider.sMessagesURI, selection, null);

				if (null != mWeakHandler) {
					Handler handler = mWeakHandler.get();
					if (null != handler) {
						Message msg = handler.obtainMessage(12);
						msg.sendToTarget();
					}
				}
				clearPendingFetchMailRequest(mMailbox);
			} catch (RemoteException e) {
				Log.e("ImapServer", "delete all message fail", e);
			}
			// return null directly
			return ret;
		}

		int size = uidListForFetchedUid.size();
		HashMap<String, Integer> uidMapForFetchedUid = new HashMap<String, Integer>();
		Integer SYNCED = new Integer(1);
		Integer NOTSYNCED = new Integer(0);
		Integer DELETED = new Integer(2);
		for (int i = 0; i < size; i++) {
			uidMapForFetchedUid.put(uidListForFetchedUid.get(i), null);
		}
		HashMap<String, Object> pendingFetchMailMap = getPendingFetchMailMap(uidMapForFetchedUid);
		HashMap<String, Object> pendingFetchMailMapRemoved = new HashMap<String, Object>();
		// This is the same map as uidMapForFetchedUid, not a copy. The value stays null for uids
		// the server has but the provider lacks, and that null is what the fetch loop tests.
		HashMap<String, Integer> uidMapFromProvider = uidMapForFetchedUid;

		Cursor cursor = null;
		List<String> deleteInboxIList = new ArrayList<String>();
		try {
			String selection = String.format(
					"_account = '%d' AND _mailboxId = '%d'", Long.valueOf(mAccount.id),
					Long.valueOf(mMailbox.id));
			cursor = provider.query(MailProvider.sMessagesURI, new String[] { "_id", "_uid",
					"_sync", "_del" }, selection, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {

					long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					String uidStr = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
					int sync = cursor.getInt(cursor.getColumnIndexOrThrow("_sync"));
					int delete = cursor.getInt(cursor.getColumnIndexOrThrow("_del"));
					if (uidStr != null && !"".equals(uidStr)) {
						if (!uidMapFromProvider.containsKey(uidStr)) {
							deleteInboxIList.add(String.valueOf(messageId));
						} else {
							switch (sync) {
							case 0:
								uidMapFromProvider.put(uidStr, NOTSYNCED);
								break;
							case 1:
								uidMapFromProvider.put(uidStr, SYNCED);
								break;
							}
							// Deleted wins over the sync state, so a message deleted locally is
							// neither refetched nor counted toward fetchMailNum.
							if (delete == 1) {
								uidMapFromProvider.put(uidStr, DELETED);
							}
						}
					}
				}
			}
		} catch (RemoteException e) {
			Log.e("ImapServer", "query imessge fail", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		if (deleteInboxIList.size() > 0) {
			try {
				String msgIds = combine(deleteInboxIList, ",", true); // message ids
				String selection = String.format("_id in (%s)", msgIds);
				ContentValues cv = new ContentValues();
				cv.put("_del", Integer.valueOf(2));
				provider.update(mSummariesUri, cv, selection, null);
			} catch (RemoteException e) {
				Log.e("ImapServer", "delete message fail", e);
			}
		}

		// check if we need to do fetch
		List<String> uidListForFetch = new ArrayList<String>();
		int count = 0;
		int i = size - 1;
		// Set once the newest-first walk meets a uid already stored and synced. If the walk stops
		// before that happens, the stored messages may not continue the window, and the block
		// after the loop resets the mailbox.
		boolean reachSyncedUid = false;
		ArrayList<String> notSyncedUidList = new ArrayList<String>();
		// Walks the server list from its last element, so the newest uids come first when the list
		// is in ascending order. It stops after fetchMailNum counted entries. For example, with
		// fetchMailNum 25 and 3 entries marked deleted along the way, 28 uids are examined.
		for (; i >= 0 && (count < mAccount.fetchMailNum); i--) {
			String apart = uidListForFetchedUid.get(i);
			Integer ret1 = uidMapFromProvider.get(apart);
			count++;
			// A uid that is not stored locally is fetched now. Any pending request for it moves to
			// pendingFetchMailMapRemoved, so it is neither returned twice nor inserted again.
			if (ret1 == null) {
				if (pendingFetchMailMap.containsKey(apart)) {
					pendingFetchMailMap.remove(apart);
					pendingFetchMailMapRemoved.put(apart, null);
				}
				uidListForFetch.add(apart);
			}
			if (ret1 != null) {
				if (ret1.intValue() == SYNCED.intValue()) {
					if (!reachSyncedUid) {
						reachSyncedUid = true;
					}
				} else if (ret1.intValue() == NOTSYNCED.intValue()) {
					notSyncedUidList.add(apart);
				} else if (ret1.intValue() == DELETED.intValue()) {
					// this mail was deleted before, so it does not count
					count--;
				}
			}
		}

		// The walk filled its quota without reaching a synced message, and the next older server
		// uid is also not stored. That leaves a gap between the new window and the local messages,
		// so pending requests are cleared and the stale local messages are deleted.
		if (i >= 0 && !reachSyncedUid) {
			String apart = uidListForFetchedUid.get(i);
			Integer ret1 = uidMapFromProvider.get(apart);
			if (ret1 == null) {
				clearPendingFetchMailRequest(mMailbox);
				pendingFetchMailMap.clear();
				// Keeps only the not-synced messages seen in the window. With none of them, every
				// message of the mailbox is deleted.
				if (notSyncedUidList.size() > 0) {
					try {
						String uidStr = combine(notSyncedUidList, ",", true);
						String selection = String
								.format("_account = '%d' AND _mailboxId = '%d' AND _uid "
										+ "not in (%s)", Long.valueOf(mAccount.id), Long
										.valueOf(mMailbox.id), uidStr);
						provider.delete(MailProvider.sMessagesURI, selection, null);
						if (null != mWeakHandler) {
							Handler handler = mWeakHandler.get();
							if (null != handler) {
								Message msg = handler
										.obtainMessage(12);
								msg.sendToTarget();
							}
						}
					} catch (RemoteException e) {
						Log.e("ImapServer", "delete message fail", e);
					}
				} else {
					MailProvider.deleteMessagesByMailbox(mAccount.id, mMailbox.id);
					if (null != mWeakHandler) {
						Handler handler = mWeakHandler.get();
						if (null != handler) {
							Message msg = handler.obtainMessage(12);
							msg.sendToTarget();
						}
					}
				}
			}
		}

		// Pending fetch requests that were not consumed above are added after the new uids, so
		// they are fetched in the same pass.
		Set<String> uidSet = pendingFetchMailMap.keySet();
		for (String uid : uidSet) {
			uidListForFetch.add(uid);
		}
		ret = uidListForFetch;
		return ret;
	}

	public void updateLastUid(String lastuid) {
		IContentProvider provider = MailProvider.instance();
		ContentValues cv = new ContentValues();
		cv.put("_lastuid", lastuid);
		try {
			provider.update(Uri.parse(MailProvider.sMailBoxURI + "/" + mMailbox.id), cv, null, null);
		} catch (RemoteException e) {
			Log.e("ImapServer", "update mailbox last uid fail");
		}
	}

	/**
	 * prune fetch check more list for fetch the latest mails
	 */

	private void pruneFetchCheckMoreList(List<String> uidListForFetchedUid) {
		if (null == uidListForFetchedUid) {
			return;
		}
		if (uidListForFetchedUid.size() == 0) {
			return;
		}
		Cursor c = null;
		try {
			// The smallest numeric uid stored locally. Server uids from that point on are dropped
			// from the list, which leaves only uids older than everything stored.
			c = MailProvider.instance().query(MailProvider.sMessagesURI,
					new String[] { "min(abs(_uid)) as _minuid" },
					String.format("_mailboxId = '%d' AND _account = '%d'",
							Long.valueOf(mMailbox.id), Long.valueOf(mAccount.id)), null, null);
		} catch (RemoteException e2) {
			e2.printStackTrace();
		}
		if (c != null) {
			if (c.moveToNext()) {
				String minUid = String.valueOf(c
						.getLong(c.getColumnIndexOrThrow("_minuid")));
				int index;
				index = uidListForFetchedUid.indexOf(minUid);

				// The list must be in ascending order for this truncation to drop the newer uids.
				if (index != -1) {
					for (int i = uidListForFetchedUid.size() - 1; i >= index; i--)
						uidListForFetchedUid.remove(i);
				}
			}
			c.close();
		}

		// keep only the last 10 uids
		for (int i = (uidListForFetchedUid.size() - 1 - 10); i >= 0; i--) {
			uidListForFetchedUid.remove(i);
		}
		HashMap<String, Object> pendingFetchMailMap = getPendingFetchMailMap(null);
		insertPendingFetchMailRequest(uidListForFetchedUid, pendingFetchMailMap, null);
		return;
	}

	private List<MailMessage> fetchHeader(Mailbox mailbox, List<String> uids) throws Exception {
		List<MailMessage> ret = null;
		// A SELECT is issued only when the requested mailbox differs from the current one by its
		// raw name.
		if (null == mMailbox || !mailbox.unDecodeName.equals(mMailbox.unDecodeName)) {
			selectMailbox(mailbox);
		}

		if (uids.size() > 0) {
			String msgid = getMSGID();
			issue(String.format("%s UID FETCH %s (INTERNALDATE RFC822.SIZE FLAGS BODY.PEEK[HEADER.FIELDS (subject from date content-type to cc message-id references importance)])", msgid, combine(uids, ",",
					false)));
			List<ByteString> bss = readResponse(msgid);
			ret = processFetchHeader(bss);
		}

		return ret;
	}

	/**
	 * fetches the headers in batches of sizeLimit uids
	 */
	private List<MailMessage> fetchHeader(Mailbox mailbox, List<String> uids, int sizeLimit)
			throws Exception {
		List<MailMessage> result = new ArrayList<MailMessage>();
		List<MailMessage> ret = null;
		if (null == mMailbox || !mailbox.unDecodeName.equals(mMailbox.unDecodeName)) {
			selectMailbox(mailbox);
		}
		if (uids.size() > 0) {
			String msgid = getMSGID();
			int len = uids.size();
			// Every batch reuses the same command tag. Each batch of sizeLimit uids is sent and
			// read in full before the next one goes out.
			for (int i = 0; i < len; i = i + sizeLimit) {
				issue(String.format("%s UID FETCH %s (INTERNALDATE RFC822.SIZE FLAGS BODY.PEEK[HEADER.FIELDS (subject from date content-type to cc message-id references importance)])", msgid, combine(uids,
						",", false, i, sizeLimit)));

				List<ByteString> bss = readResponse(msgid);

				ret = processFetchHeader(bss);
				// A failed batch discards the headers already collected and returns null.
				if (ret == null) {
					return null;
				}
				for (int int1 = 0; int1 < ret.size(); int1++) {
					if (ret.get(int1) != null) {
						result.add(ret.get(int1));
					}
				}
			}
			ret = result;
		}
		return ret;
	}

}
