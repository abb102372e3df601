package com.htc.android.mail.server;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.htc.android.mail.AbsRequestController;
import com.htc.android.mail.Account;
import com.htc.android.mail.ByteString;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.ll;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImapServer extends Server  {
    private static final ByteString STR_OK = new ByteString("OK");

    private Mailbox mMailbox;
    private Account mAccount;
    private Uri mSummariesUri;
    private AbsRequestController.MessageStatusMap mMessageStatusMap;

    private void processUnSeenStatus(List<ByteString> svrBlocks, Mailbox mailbox, boolean set) {
        int n = svrBlocks.size();
        if (n != 0) {
            ByteString bs = svrBlocks.get(n-1);
            String sta = bs.toString();
            String[] items = sta.split(" ");
            if (items.length < 2 || (items.length > 1 && (0 != items[1].compareTo(STR_OK.toString())))) {
                return;
            }

            IContentProvider cr = MailProvider.instance();
            ContentValues values = new ContentValues();
            List<String> uids = new ArrayList<String>();
            for (int i = 0; i < n - 1; i++) {
                ByteString svrBlock = svrBlocks.get(i);
                sta = svrBlock.toString().trim();
                items = sta.split(" ", 3);
                if (items.length < 3) {
                    return;
                }
                if ("SEARCH".equals(items[1])) {
                    items = items[2].split(" ");
                    if(items.length > 0) {
                        for (int j = 0; j < items.length; j++) {
                            uids.add(items[j]);
                        }
                    }
                }
            }
            try {
                String idList = "";
                AbsRequestController.MessageStatus messageStatus = mMessageStatusMap.get("READ");
                if(messageStatus != null) {
                    idList = messageStatus.getInvalidateIdList(",", true);
                }
                String uidList = placeholders(uids.size());
                String where = String.format("_account = '%d' AND _mailboxId = '%d' AND _uid in (%s) AND _id not in (%s)",
                        mAccount.id, mailbox.id, uidList, idList);
                values.clear();
                values.put("_read", set?0:1);
                cr.update(mSummariesUri, values, where, uids.toArray(new String[uids.size()]));
            } catch (RemoteException e) {
                ll.i("ImapServer", "update messages table fail", e);
            }
        }
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    private boolean isFinishSyncPendingRequest() {
        boolean finished = true;
        Cursor cu = null;
        try {
            String selection = String.format("_accountId = '%d' AND _request in ('%d', '%d', '%d', '%d', '%d')", 
                mAccount.id, 1, 2, 3, 4, 5);
            cu = MailProvider.instance().query(
                    MailProvider.sPendingRequestURI,
                    new String[] { "count(_id) as _total" },
                    selection, null, null);
            if (cu.moveToNext()) {
                int total = cu.getInt(cu.getColumnIndexOrThrow("_total"));
                if(total != 0) {
                    finished = false;
                }
            }
            else {
                finished = false;
            }
        }
        catch(RemoteException e) {
            finished = false;
            Log.e("ImapServer", "query pending_request table fail", e);
        }
        finally {
            if(cu != null && !cu.isClosed()) {
                cu.close();
            }
        }
        return finished;
    }

    private String getUidFromStore(PendingRequest pendingRequest) {
        String uid = null;
        String selection = String.format("_accountId = %d AND _request = %d AND _messageId = '%d' AND _fromMailboxId = '%d'",
                mAccount.id, 7, pendingRequest.messageId, pendingRequest.fromMailboxId);
        String sortOrder = "_id desc limit 1";
        Cursor cu = null;
        try {
            cu = MailProvider.instance().query(
                MailProvider.sPendingRequestURI,
                new String[] { "_uid" },
                selection, null, sortOrder);
            if (cu != null && cu.moveToNext()) {
                uid = cu.getString(cu.getColumnIndexOrThrow("_uid"));
            }
        }
        catch(RemoteException e) {
            ll.e("ImapServer", "catch RemoteException", e);
        }
        finally {
            if(cu != null && !cu.isClosed()) {
                cu.close();
            }
        }
        return uid;
    }

    private void addMovePendingRequest(SparseArray<SparseArray<PendingRequestList>> pendingRequestArray, PendingRequest pendingRequest) {
        if(pendingRequest.uid == null) {
            pendingRequest.uid = getUidFromStore(pendingRequest);
            if(pendingRequest.uid == null) {
                deletePendingRequest(pendingRequest);
                return;
            }
        }
        if(pendingRequest.fromMailboxId == pendingRequest.toMailboxId) {
            try {
                String selection = "_uid = ? AND _del = '1'";
                MailProvider.instance().delete(MailProvider.sNoNotifyMessagesURI, selection, new String[] { pendingRequest.uid });
                selection = String.format("_id = '%d' AND _uid is null", pendingRequest.messageId);
                ContentValues values = new ContentValues();
                values.put("_uid", pendingRequest.uid);
                MailProvider.instance().update(MailProvider.sNoNotifyMessagesURI, values, selection, null);
            }
            catch(RemoteException e) {
                Log.e("ImapServer", "delete request fail", e);
            }
            deletePendingRequest(pendingRequest);
            return;
        }
        SparseArray<PendingRequestList> pendingRequestArrayTo = pendingRequestArray.get(pendingRequest.fromMailboxId);
        PendingRequestList pendingRequestList;
        if(pendingRequestArrayTo == null) {
            pendingRequestArrayTo = new SparseArray<PendingRequestList>();
            pendingRequestList = new PendingRequestList();
            pendingRequestArrayTo.put(pendingRequest.toMailboxId, pendingRequestList);
            pendingRequestArray.put(pendingRequest.fromMailboxId, pendingRequestArrayTo);
        }
        else {
            pendingRequestList = pendingRequestArrayTo.get(pendingRequest.toMailboxId);
            if(pendingRequestList == null) {
                pendingRequestList = new PendingRequestList();
                pendingRequestArrayTo.put(pendingRequest.toMailboxId, pendingRequestList);
            }
        }
        pendingRequestList.add(pendingRequest);
    }

    private void addDeletePendingRequest(SparseArray<PendingRequestList> pendingRequestArray, PendingRequest pendingRequest, HashMap<Long, Object> messageIdHashMap) {
        if(pendingRequest.uid == null) {
            Object obj = messageIdHashMap.get(pendingRequest.messageId);
            if(obj != null) {
                return;
            }
            pendingRequest.uid = getUidFromStore(pendingRequest);
            if(pendingRequest.uid == null) {
                deletePendingRequest(pendingRequest);
                return;
            }
        }
        PendingRequestList pendingRequestList = pendingRequestArray.get(pendingRequest.fromMailboxId);
        if(pendingRequestList == null) {
            pendingRequestList = new PendingRequestList();
            pendingRequestArray.put(pendingRequest.fromMailboxId, pendingRequestList);
        }
        pendingRequestList.add(pendingRequest);
    }

    private void addReadPendingRequest(SparseArray<PendingRequestList> pendingRequestArray, PendingRequest pendingRequest, HashMap<Long, Object> messageIdHashMap) {
        if(pendingRequest.uid == null) {
            Object obj = messageIdHashMap.get(pendingRequest.messageId);
            if(obj != null) {
                return;
            }
            pendingRequest.uid = getUidFromStore(pendingRequest);
            if(pendingRequest.uid == null) {
                deletePendingRequest(pendingRequest);
                return;
            }
        }
        PendingRequestList pendingRequestList = pendingRequestArray.get(pendingRequest.fromMailboxId);
        if(pendingRequestList == null) {
            pendingRequestList = new PendingRequestList();
            pendingRequestArray.put(pendingRequest.fromMailboxId, pendingRequestList);
        }
        pendingRequestList.add(pendingRequest);
    }

    @Override
    public void syncPendingRequests() throws Exception {
        Cursor cu = null;
        try {
            String selection;
            String sortOrder;
            // Request 5: look up the server UID of messages that do not have one yet
            selection = String.format("_accountId = %d AND _request = %d",
                    mAccount.id, 5);
            sortOrder = "_messageId, _id asc";
            cu = MailProvider.instance()
                    .query(MailProvider.sPendingRequestURI, null, selection, null, sortOrder);
            if (cu != null) {
                while (cu.moveToNext()) {
                    long messageId = cu.getLong(cu
                            .getColumnIndexOrThrow("_messageId"));
                    int fromMailboxId = cu.getInt(cu.getColumnIndexOrThrow("_fromMailboxId"));
                    String msgId = cu.getString(cu.getColumnIndexOrThrow("_msgId"));
                    Mailbox mailbox = mAccount.getMailboxs().getMailboxById(fromMailboxId);
                    getUidFromServer(mailbox, messageId, msgId);
                }
                cu.close();
            }
            
            SparseArray<PendingRequestList> pendingRequestListArray = new SparseArray<PendingRequestList>();
            SparseArray<SparseArray<PendingRequestList>> pendingRequestArray = new SparseArray<SparseArray<PendingRequestList>>();
            // Request 2: move; consecutive rows of one message are merged into a single request
            selection = String.format("_accountId = %d AND _request = %d",
                    mAccount.id, 2);
            sortOrder = "_messageId, _id asc";
            cu = MailProvider.instance()
                    .query(MailProvider.sPendingRequestURI, null, selection, null, sortOrder);
            if (cu != null) {
                if(cu.moveToNext()) {
                    long pendingRequestId = cu.getLong(cu.getColumnIndexOrThrow("_id"));
                    PendingRequest pendingRequest;
                    long messageId = cu.getLong(cu.getColumnIndexOrThrow("_messageId"));
                    String uid = cu.getString(cu.getColumnIndexOrThrow("_uid"));
                    int fromMailboxId = cu.getInt(cu.getColumnIndexOrThrow("_fromMailboxId"));
                    int toMailboxId = cu.getInt(cu.getColumnIndexOrThrow("_toMailboxId"));
                    String msgId = cu.getString(cu.getColumnIndexOrThrow("_msgId"));
                    pendingRequest = new PendingRequest(pendingRequestId, messageId, uid, msgId, fromMailboxId, toMailboxId);
                    while(cu.moveToNext()) {
                        messageId = cu.getLong(cu.getColumnIndexOrThrow("_messageId"));
                        if(messageId == pendingRequest.messageId) {
                            toMailboxId = cu.getInt(cu.getColumnIndexOrThrow("_toMailboxId"));
                            pendingRequest.updateToMailboxId(toMailboxId);
                            pendingRequest.add(pendingRequestId);
                        }
                        else {
                            addMovePendingRequest(pendingRequestArray, pendingRequest);
                            pendingRequestId = cu.getLong(cu.getColumnIndexOrThrow("_id"));
                            uid = cu.getString(cu.getColumnIndexOrThrow("_uid"));
                            fromMailboxId = cu.getInt(cu.getColumnIndexOrThrow("_fromMailboxId"));
                            toMailboxId = cu.getInt(cu.getColumnIndexOrThrow("_toMailboxId"));
                            msgId = cu.getString(cu.getColumnIndexOrThrow("_msgId"));
                            pendingRequest = new PendingRequest(pendingRequestId, messageId, uid, msgId, fromMailboxId, toMailboxId);
                        }
                    }
                    addMovePendingRequest(pendingRequestArray, pendingRequest);
                }
                cu.close();
            }
            int n = pendingRequestArray.size();
            for (int i = 0; i < n; i++) {
                int fromMailboxId = pendingRequestArray.keyAt(i);
                SparseArray<PendingRequestList> pendingRequestArrayTo = pendingRequestArray.get(fromMailboxId);
                int m = pendingRequestArrayTo.size();
                for(int j = 0; j < m; j++) {
                    int toMailboxId = pendingRequestArrayTo.keyAt(j);
                    PendingRequestList pendingRequestList = pendingRequestArrayTo.get(toMailboxId);
                    if(pendingRequestList.size() > 0) {
                        moveMail(pendingRequestList);
                    }
                }
            } 
            // Messages still waiting for a UID lookup or a move
            HashMap<Long, Object> messageIdHashMap = new HashMap<Long, Object>();
            selection = String.format("_accountId = %d AND _request in ('%d', '%d')",
                    mAccount.id, 5, 2);
            cu = MailProvider.instance().query(MailProvider.sPendingRequestURI, new String[] { "_messageId" }, selection, null, null);
            if(cu != null) {
                Object obj = new Object();
                while (cu.moveToNext()) {
                    long messageId = cu.getLong(cu.getColumnIndexOrThrow("_messageId"));
                    messageIdHashMap.put(messageId, obj);
                }
                cu.close();
            }
            // Request 1: delete
            selection = String.format("_accountId = %d AND _request = %d",
                    mAccount.id, 1);
            sortOrder = "_messageId, _id asc";
            cu = MailProvider.instance().query(MailProvider.sPendingRequestURI, null,
                selection, null, sortOrder);
            if (cu != null) {
                PendingRequest pendingRequest;
                while (cu.moveToNext()) {
                    long pendingRequestId = cu
                            .getLong(cu.getColumnIndexOrThrow("_id"));
                    long messageId = cu.getLong(cu.getColumnIndexOrThrow("_messageId"));
                    String uid = cu.getString(cu.getColumnIndexOrThrow("_uid"));
                    int mailboxId = cu.getInt(cu.getColumnIndexOrThrow("_fromMailboxId"));
                    String msgId = cu.getString(cu.getColumnIndexOrThrow("_msgId"));
                    pendingRequest = new PendingRequest(pendingRequestId, messageId, uid, msgId, mailboxId);
                    addDeletePendingRequest(pendingRequestListArray, pendingRequest, messageIdHashMap);
                }
                cu.close();
            }
            n = pendingRequestListArray.size();
            for (int i = 0; i < n; i++) {
                PendingRequestList pendingRequestList = pendingRequestListArray.valueAt(i);
                if(pendingRequestList.size() > 0) {
                    deleteMail(pendingRequestList);
                }
            }
            SparseArray<PendingRequestList> pendingRequestArrayRead = new SparseArray<PendingRequestList>();
            SparseArray<PendingRequestList> pendingRequestArrayUnread = new SparseArray<PendingRequestList>();
            // Requests 4 (read) and 3 (unread); the last request of a message wins
            selection = String.format("_accountId = %d AND _request in ('%d', '%d')",
                    mAccount.id, 4, 3);
            sortOrder = "_messageId, _id asc";
            cu = MailProvider.instance().query(MailProvider.sPendingRequestURI, null,
                selection, null, sortOrder);
            if (cu != null) {
                if(cu.moveToNext()) {
                    long pendingRequestId = cu.getLong(cu.getColumnIndexOrThrow("_id"));
                    int request = cu.getInt(cu.getColumnIndexOrThrow("_request"));
                    long messageId = cu.getLong(cu.getColumnIndexOrThrow("_messageId"));
                    int mailboxId = cu.getInt(cu.getColumnIndexOrThrow("_fromMailboxId"));
                    String uid = cu.getString(cu.getColumnIndexOrThrow("_uid"));
                    String msgId = cu.getString(cu.getColumnIndexOrThrow("_msgId"));
                    PendingRequest pendingRequest = new PendingRequest(pendingRequestId, request, messageId, uid, msgId, mailboxId); 
                    while(cu.moveToNext()) {
                        messageId = cu.getLong(cu.getColumnIndexOrThrow("_messageId"));
                        if(messageId == pendingRequest.messageId) {
                            pendingRequestId = cu.getLong(cu.getColumnIndexOrThrow("_id"));
                            request = cu.getInt(cu.getColumnIndexOrThrow("_request"));
                            mailboxId = cu.getInt(cu.getColumnIndexOrThrow("_fromMailboxId"));
                            pendingRequest.updateRequestId(request);
                            pendingRequest.updateFromMailboxId(mailboxId);
                            pendingRequest.add(pendingRequestId);
                        }
                        else {
                            if(pendingRequest.requestId == 4) {
                                addReadPendingRequest(pendingRequestArrayRead, pendingRequest, messageIdHashMap);
                            }
                            else {
                                addReadPendingRequest(pendingRequestArrayUnread, pendingRequest, messageIdHashMap);
                            }
                            pendingRequestId = cu.getLong(cu.getColumnIndexOrThrow("_id"));
                            request = cu.getInt(cu.getColumnIndexOrThrow("_request"));
                            messageId = cu.getLong(cu.getColumnIndexOrThrow("_messageId"));
                            mailboxId = cu.getInt(cu.getColumnIndexOrThrow("_fromMailboxId"));
                            uid = cu.getString(cu.getColumnIndexOrThrow("_uid"));
                            msgId = cu.getString(cu.getColumnIndexOrThrow("_msgId"));
                            pendingRequest = new PendingRequest(pendingRequestId, request, messageId, uid, msgId, mailboxId); 
                        }
                    }
                    if(pendingRequest.requestId == 4) {
                        addReadPendingRequest(pendingRequestArrayRead, pendingRequest, messageIdHashMap);
                    }
                    else {
                        addReadPendingRequest(pendingRequestArrayUnread, pendingRequest, messageIdHashMap);
                    }
                }
                cu.close();
            }
            n = pendingRequestArrayRead.size();
            for (int i = 0; i < n; i++) {
                PendingRequestList pendingRequestList = pendingRequestArrayRead.valueAt(i);
                if(pendingRequestList.size() > 0) {
                    setMailRemoteStatus(pendingRequestList);
                }
            }
            n = pendingRequestArrayUnread.size();
            for (int i = 0; i < n; i++) {
                PendingRequestList pendingRequestList = pendingRequestArrayUnread.valueAt(i);
                if(pendingRequestList.size() > 0) {
                    setMailRemoteStatus(pendingRequestList);
                }
            }
            if(isFinishSyncPendingRequest()) {
                // Request 7 rows only keep UIDs found on the server; drop them once nothing else is pending
                selection = String.format("_accountId = '%d' AND _request = '%d'", mAccount.id, 7);
                MailProvider.instance().delete(MailProvider.sPendingRequestURI, selection, null);
            }
        }
        catch(RemoteException e) {
        }
        finally {
            if(null != cu && !cu.isClosed())
                cu.close();
        }
    }

    private boolean getUidFromServer(Mailbox mailbox, long messageId, String messageUid) {
        try {
            if (mMailbox == null
                    || !mailbox.unDecodeName.equals(mMailbox.unDecodeName)) {
                selectMailbox(mailbox);
            }
            String msgtag = getMSGID();
            String command = String.format("%s UID SEARCH (HEADER MESSAGE-ID %s)",
                    msgtag, messageUid);
            issue(command);
            List<ByteString> svrBlocks = readResponse(msgtag);
            String uid = processGetUid(svrBlocks);
            if(uid != null) {
                ContentValues values = new ContentValues();
                values.put("_uid", uid);
                String where = String.format("_id = '%d' AND _mailboxId = '%d' AND _uid is null", messageId, mailbox.id);
                MailProvider.instance().update(MailProvider.sNoNotifyMessagesURI, values, where, null);
                where = String.format("_id = (select min(_id) from pending_requests where _messageId = '%d' AND _uid is null AND _fromMailboxId = '%d' AND _request = '%d')", messageId, mailbox.id, 2);
                values.clear();
                values.put("_uid", uid);
                MailProvider.instance().update(MailProvider.sPendingRequestURI, values, where, null);
                where = String.format("_messageId = '%d' AND _request = '%d'", messageId, 1);
                values.clear();
                values.put("_uid", uid);
                MailProvider.instance().update(MailProvider.sPendingRequestURI, values, where, null);
                where = String.format("_messageId = '%d' AND _request = '%d' AND _uid is null AND _fromMailboxId = '%d'", messageId, 5, mailbox.id);
                values.clear();
                values.put("_request", 7);
                values.put("_uid", uid);
                MailProvider.instance().update(MailProvider.sPendingRequestURI, values, where, null);
            }
            else {
                String where = String.format("_messageId = '%d'", messageId);
                MailProvider.instance().delete(MailProvider.sPendingRequestURI, where, null);
            }
            return true;
        } catch (IOException e) {
        } catch (RemoteException re) {
            Log.e("ImapServer", "update uid fail", re);
        }catch(Exception e) {
            ll.i("ImapServer", "catch exception", e);
        }
        return false;
    }

}
