package com.htc.android.mail.server;

import android.content.ContentResolver;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.android.mail.AbsRequestController;
import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.exception.MailFailureException;
import com.htc.android.mail.exception.MailGeneralException;
import com.htc.android.mail.exception.MailParseException;
import com.htc.android.mail.exception.MailRequestException;
import com.htc.android.mail.exception.MailSyncException;
import com.htc.android.mail.exception.NoTLSSupportException;
import com.htc.android.mail.exception.OperateFolderException;
import com.htc.android.mail.exception.ServerSearchException;
import com.htc.android.mail.oauth.OAuthUtil;
import com.htc.android.mail.provider.MailProviderContract;
import com.htc.android.mail.ssl.MailSslError;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Base of the mail protocol servers that ServerPool hands out: Pop3Server, ImapServer (and
 * HuxServer), SmtpServer (and ImapForwardServer) and AttachmentDownloadServer.
 *
 * <p>Two generations of subclasses override different names for the same operation (refresh or
 * refresh2, checkMore or checkMore2, close or close2/closeConnection, syncPendingRequests or
 * syncPendingRequests2). Each pair forwards to the other here, so a caller may use either name;
 * a subclass overrides one of them.
 */
public class Server {
    private static final String TAG = "Server";

    /** Bytes read from a file per base64 block: a multiple of 57, so every encoded line is full. */
    public static final int MSG_BUFFER_SIZE = 57 * 1024;

    /** Pool state: 1 while a caller holds the server, 0 while it waits in ServerPool. */
    public int state = 0;
    public int status = 0;
    /** Push state, reset to 0 by DirectPushService after each pass. */
    public int pushState = 0;
    /** 1 while the (IMAP) connection is closed, 0 while it is open. */
    protected int socketState = 1;
    /** 1 while the (POP3, SMTP) connection is closed, 0 while it is open. */
    protected int connectionState = 1;
    /** Handler of the screen that asked for the work; message 12 reloads the mail list. */
    protected WeakReference<Handler> mWeakHandler;

    /** Set by stop, cancel or disconnect requests; a stopped server gives up at its next check. */
    private volatile boolean stopped = false;

    /**
     * Subclasses get their context and account through setContext and setAccount, which do nothing
     * here.
     */
    public Server() {
    }

    // ---- lifecycle

    public void setContext(Context context) {
    }

    public void setAccount(Account account) {
    }

    public void setMessageStatusMap(AbsRequestController.MessageStatusMap map) {
    }

    /**
     * Cancel, stop, abort and markClosed all set one flag, and every check below reads it. So
     * setStop(false) also clears a cancel or abort, and isConnectionLost is true after any stop
     * request.
     */
    public void setCancelled(boolean cancelled) {
        stopped = cancelled;
    }

    public void setStop(boolean stop) {
        stopped = stop;
    }

    public boolean isStop() {
        return stopped;
    }

    public void setAborted(boolean aborted) {
        stopped = aborted;
    }

    public boolean isAborted() {
        return stopped;
    }

    /** Marks the connection as closed on request, so an I/O error that follows is passed on. */
    public void markClosed(boolean closed) {
        stopped = closed;
    }

    public boolean isConnectionLost() {
        return stopped;
    }

    public void stop() {
        stop(true);
    }

    public void stop(boolean wait) {
        // The flag is set before closing, so isStop is already true while the connection goes
        // down.
        setStop(true);
        close();
    }

    /**
     * close, close2, closeConnection(boolean) and closeConnection() call in one direction only. A
     * subclass may override any one of them and close still reaches it.
     */
    public void close() {
        close2();
    }

    public void close2() {
        closeConnection(true);
    }

    public void closeConnection(boolean closeConnections) {
        closeConnection();
    }

    public void closeConnection() {
    }

    public void disconnect() {
        disconnect(true);
    }

    public void disconnect(boolean status) {
        // disconnect and reset both come down to close.
        close();
    }

    public void reset() {
        close();
    }

    public boolean isOpen() {
        // Open when either the IMAP or the POP3/SMTP connection is open.
        return socketState == 0 || connectionState == 0;
    }

    public void probe() throws IOException {
    }

    /**
     * Logs in (and for SMTP starts a mail transaction) to check the account settings, then closes.
     * With enableRetry an I/O failure is tried once more unless a stop was requested. Errors other
     * than the listed ones come back as MailGeneralException, or MailParseException when the server
     * lacks STARTTLS.
     */
    public void checkConnection(boolean enableRetry) throws AuthorizationException, MailFailureException,
            MailRequestException, MailParseException, MailSyncException, MailGeneralException, IOException {
        // Exactly one retry: an IOException of the second try is passed on as it is.
        try {
            checkNewAccount(false);
        } catch (IOException e) {
            if (!enableRetry || isStop()) {
                throw e;
            }
            checkConnectionOnce();
        } catch (Exception e) {
            // mapException throws the listed kinds itself; only the returned wrapper is thrown
            // here.
            throw mapException(e);
        }
    }

    private void checkConnectionOnce() throws AuthorizationException, MailFailureException,
            MailRequestException, MailParseException, MailSyncException, MailGeneralException, IOException {
        try {
            checkNewAccount(false);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw mapException(e);
        }
    }

    /** Passes on the listed exceptions; any other comes back as a MailGeneralException to throw. */
    private static MailGeneralException mapException(Exception e) throws AuthorizationException,
            MailFailureException, MailRequestException, MailParseException, MailSyncException, MailGeneralException {
        // Callers write "throw mapException(e)" so the compiler sees every path end in a throw.
        // Runtime exceptions pass through unchanged.
        if (e instanceof AuthorizationException) throw (AuthorizationException) e;
        if (e instanceof MailFailureException) throw (MailFailureException) e;
        if (e instanceof MailRequestException) throw (MailRequestException) e;
        if (e instanceof MailParseException) throw (MailParseException) e;
        if (e instanceof MailSyncException) throw (MailSyncException) e;
        if (e instanceof MailGeneralException) throw (MailGeneralException) e;
        if (e instanceof RuntimeException) throw (RuntimeException) e;
        // A server without STARTTLS is reported as MailParseException, with the original as cause.
        if (e instanceof NoTLSSupportException) {
            MailParseException p = new MailParseException();
            p.initCause(e);
            throw p;
        }
        MailGeneralException g = new MailGeneralException(e.toString());
        g.initCause(e);
        return g;
    }

    /** Binds the traffic of this thread to the account before a socket is opened. */
    protected void bindAccount(Account account, String tag) {
        if (account != null) {
            // The tag is the account id cut to an int. It stays on this thread for later sockets
            // until another tag is set.
            TrafficStats.setThreadStatsTag((int) account.getAccountId());
        }
    }

    // ---- progress

    public void updateProgressStatus(String status) {
        if (DebugFlags.debugLog) {
            Logger.debug(TAG, "progress: " + status);
        }
    }

    public void updateProgress(Account account, String status) {
        updateProgressStatus(status);
    }

    /** "3/10" followed by the suffix. */
    public String formatProgress(int current, int total, String suffix) {
        // Locale.US keeps the digits ASCII, and a null suffix adds nothing: 3, 10 and " mails"
        // give "3/10 mails".
        return String.format(Locale.US, "%d/%d%s", current, total, suffix == null ? "" : suffix);
    }

    public String getDownloadingStatus(int current, int total, String suffix) {
        return formatProgress(current, total, suffix);
    }

    // ---- certificates

    public MailSslError getSslError() {
        // null: no certificate error is known here.
        return null;
    }

    public X509Certificate getX509Certificate() {
        return null;
    }

    public void setX509Certificate(X509Certificate certificate) {
    }

    // ---- receive

    public void checkNewAccount(boolean disableCertificateCheck) throws Exception {
        // The certificate flag is not passed on by this base.
        checkNewAccount();
    }

    /** Servers without a login of their own (SMTP) check by opening a mail transaction. */
    public void checkNewAccount() throws Exception {
        // Here resend throws MailRequestException, so a server overriding neither check method
        // fails the check.
        resend(false);
    }

    public void fetchMailBoxList() throws Exception {
    }

    /**
     * Server search: finds the mails of mailbox that hold key and stores the next count of them,
     * newest first, in the account's search folder. Returns {matches, matches not stored yet}.
     */
    public int[] searchMail(Mailbox mailbox, Mailbox searchMailbox, String key, int count) throws Exception {
        // Servers that do not override this fail with ServerSearchException.
        throw new ServerSearchException("no server search on " + getClass().getSimpleName(), 0);
    }

    /** A folder command of the folder screens: extras "Action" Add, Delete, Rename or Move. */
    public void manageFolder(Bundle extras) throws Exception {
        // extras must not be null; the failing folder is taken from the "mailBoxId" extra.
        throw new OperateFolderException(extras.getLong("mailBoxId"), "no folder commands on " + getClass().getSimpleName());
    }

    public int refresh(Mailbox mailbox) throws Exception {
        // refresh and refresh3 both come to refresh2 with no flags, which syncs through
        // syncMailbox; this base reports 0.
        return refresh2(mailbox, null);
    }

    public int refresh2(Mailbox mailbox, Bundle flag) throws Exception {
        return syncMailbox(mailbox, flag);
    }

    public int refresh3(Mailbox mailbox) throws Exception {
        return refresh2(mailbox, null);
    }

    public int syncMailbox(Mailbox mailbox, Bundle bundle) {
        return 0;
    }

    public void checkMore(Mailbox mailbox) throws Exception {
        // Either name reaches checkMore2, which does nothing here.
        checkMore2(mailbox);
    }

    public void checkMore2(Mailbox mailbox) throws Exception {
    }

    public void syncPendingRequests() throws Exception {
        // Either name reaches syncPendingRequests2, which does nothing here.
        syncPendingRequests2();
    }

    public void syncPendingRequests2() {
    }

    public void fetchMailAgain(Mailbox mailbox, String uid, long msgId, int noRetry) throws Exception {
    }

    public void fetchAll(Mailbox mailbox, String uid, int size) throws Exception {
    }

    public void fetchMultiAttachments(Mailbox mailbox, MailMessage message, boolean downloadImages) throws Exception {
    }

    public void fetchPartByUid(Mailbox mailbox, String uid, long msgId, long partId, String index, String encode,
            String charsetOrFilename, String mimetype, boolean notCheckPartsTable) throws Exception {
    }

    public boolean syncMailtoServer(Mailbox mailbox, String flags, long messageId) throws Exception {
        return false;
    }

    public void moveMail(Mailbox fromMailbox, ArrayList<MailMessage> mailMessageList, Mailbox toMailbox) {
    }

    public void deleteMail(Mailbox mailbox, ArrayList<MailMessage> mailMessageList) {
        // Same as the call with onlyOnServer false.
        deleteMail(mailbox, mailMessageList, false);
    }

    public void deleteMail(Mailbox mailbox, ArrayList<MailMessage> mailMessageList, boolean onlyOnServer) {
    }

    public void setReadMail(Mailbox mailbox, MailMessage mailMessage, boolean notifyChange) {
    }

    public void setUnreadMail(Mailbox mailbox, MailMessage mailMessage, boolean notifyChange) {
    }

    public SyncResult[] getSyncResults() {
        // An empty array, never null, when there are no results.
        return new SyncResult[0];
    }

    /**
     * For a forward (draftId) of a message on the server (refMsgId): appends the outgoing message to
     * the mailbox, its attachments referring to the original's parts, and returns the new uid and an
     * IMAP URL of it for SMTP BURL, or null.
     */
    public String[] smartForward(Mailbox mailbox, long draftId, long refMsgId) throws IOException {
        // The base gives null by way of fetchMessageParts.
        return fetchMessageParts(mailbox, draftId, refMsgId);
    }

    public String[] fetchMessageParts(Mailbox folder, long msgId, long draftId) throws java.io.UnsupportedEncodingException {
        return null;
    }

    // ---- send

    public void send(Bundle bundle) throws AuthorizationException, MailRequestException, MailParseException,
            MailGeneralException, IOException {
        // Only send servers override these; any other server throws MailRequestException.
        throw new MailRequestException("not a send server");
    }

    public void resend(boolean insecure) throws AuthorizationException, MailRequestException, MailParseException,
            MailSyncException, MailGeneralException, IOException {
        throw new MailRequestException("not a send server");
    }

    public int countPending(Mailbox folder) {
        return 0;
    }

    public int countPendingWithBundle(Mailbox folder, Bundle bundle) {
        return countPending(folder);
    }

    protected String buildXOAuth2Command(Context context, Account config, String loginString)
            throws AuthorizationException, IOException {
        // OAuthUtil encodes the login string and the account's access token into the XOAUTH2
        // initial response.
        return "AUTH XOAUTH2 " + OAuthUtil.encodeCredentials(loginString, config.getAccessToken());
    }

    // ---- push

    /** Opens a connection that waits for new mail; servers without push fail with an IOException. */
    public void connectForPush() throws Exception {
        // Servers without push throw the same IOException here and in waitForNewMail.
        throw new IOException("push is not supported by " + getClass().getSimpleName());
    }

    /** Read timeout in milliseconds while waiting for new mail; 0 waits without limit. */
    public void setPushTimeout(int timeout) throws IOException {
    }

    /** Blocks until the server reports new mail. */
    public void waitForNewMail() throws Exception {
        throw new IOException("push is not supported by " + getClass().getSimpleName());
    }

    /** Result of one sync, handed to the UI through the binder. */
    public static class SyncResult implements Parcelable {
        public static final Parcelable.Creator CREATOR = new SyncResultCreator();

        /**
         * -1 while no account or message is set.
         */
        public long accountId = -1;
        public long firstMessageId = -1;
        public int newMailCount = 0;

        public SyncResult() {
        }

        /**
         * Reads in the order writeToParcel writes (two longs, then an int); the two must change
         * together.
         */
        public SyncResult(Parcel source) {
            accountId = source.readLong();
            firstMessageId = source.readLong();
            newMailCount = source.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(accountId);
            dest.writeLong(firstMessageId);
            dest.writeInt(newMailCount);
        }
    }

    /** What a fetch writes to: the message and part it belongs to, and the size and kind of data. */
    public static class FetchOptions {
        public Account account;
        public long messageId;
        public long partId;
        public long size;
        public int type;
    }

    /**
     * One row (or, after add, several merged rows) of the pending_requests table: an operation on
     * a message that still has to be done on the server.
     */
    public static class PendingRequest {
        public long requestIdInTable;
        public long accountId;
        public long messageId;
        public String uid;
        public String msgIdInHeader;
        public int requestId;
        public int fromMailboxId;
        public int toMailboxId;
        private final ArrayList<Long> rowIds = new ArrayList<Long>();

        public PendingRequest(long id, long accountId, long messageId, String uid, String msgIdInHeader,
                long fromMailboxId) {
            // accountId is set only here; the other constructors leave it 0. The request id starts
            // at 0 and the mailbox id is cut to an int.
            this(id, 0, messageId, uid, msgIdInHeader, (int) fromMailboxId);
            this.accountId = accountId;
        }

        public PendingRequest(long id, long messageId, String uid, String msgIdInHeader, int fromMailboxId,
                int toMailboxId) {
            // The target mailbox replaces the one copied from fromMailboxId.
            this(id, 0, messageId, uid, msgIdInHeader, fromMailboxId);
            this.toMailboxId = toMailboxId;
        }

        public PendingRequest(long id, long messageId, String uid, String msgIdInHeader, int mailboxId) {
            this(id, 0, messageId, uid, msgIdInHeader, mailboxId);
        }

        public PendingRequest(long id, int requestId, long messageId, String uid, String msgIdInHeader,
                int mailboxId) {
            this.requestIdInTable = id;
            this.requestId = requestId;
            this.messageId = messageId;
            this.uid = uid;
            this.msgIdInHeader = msgIdInHeader;
            this.fromMailboxId = mailboxId;
            // From and to start as the same mailbox until one is updated.
            this.toMailboxId = mailboxId;
            // The request's own row is listed, so remove always has at least one id.
            rowIds.add(id);
        }

        /** Merges another pending_requests row of the same message into this request. */
        public void add(long id) {
            rowIds.add(id);
        }

        public void updateToMailboxId(int mailboxId) {
            toMailboxId = mailboxId;
        }

        public void updateFromMailboxId(int mailboxId) {
            fromMailboxId = mailboxId;
        }

        public void updateRequestId(int requestId) {
            this.requestId = requestId;
        }

        /** Deletes every pending_requests row merged into this request. */
        public void remove(Context context) {
            // One "?" per merged row: rows 5 and 8 give "_id IN (?,?)" with {"5","8"}.
            StringBuilder ids = new StringBuilder();
            String[] args = new String[rowIds.size()];
            for (int i = 0; i < args.length; i++) {
                ids.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(rowIds.get(i));
            }
            ContentResolver cr = context.getContentResolver();
            cr.delete(MailProviderContract.pendingRequests, "_id IN (" + ids + ")", args);
        }
    }

    /** Pending requests on the same mailbox, sent to the server as one UID set. */
    public static class PendingRequestList {
        private final ArrayList<PendingRequest> list = new ArrayList<PendingRequest>();

        public void add(PendingRequest request) {
            list.add(request);
        }

        public PendingRequest get(int index) {
            return list.get(index);
        }

        public int size() {
            return list.size();
        }

        public void remove(Context context) {
            // One delete per request.
            for (PendingRequest request : list) {
                request.remove(context);
            }
        }

        /** The uids as an IMAP sequence set, e.g. "3,7,9"; requests without a uid are left out. */
        public String getUidSeq() {
            StringBuilder b = new StringBuilder();
            for (PendingRequest request : list) {
                // Null or empty uids are skipped, and no comma is written for them.
                if (request.uid != null && request.uid.length() > 0) {
                    if (b.length() > 0) {
                        b.append(',');
                    }
                    b.append(request.uid);
                }
            }
            return b.toString();
        }

        /** The uids as SQL string literals, e.g. "'3','7'", for an IN clause. */
        public String getUidSeqEscape() {
            StringBuilder b = new StringBuilder();
            for (PendingRequest request : list) {
                if (request.uid != null && request.uid.length() > 0) {
                    if (b.length() > 0) {
                        b.append(',');
                    }
                    // sqlEscapeString quotes the uid and doubles inner quotes: a'b becomes 'a''b'.
                    b.append(android.database.DatabaseUtils.sqlEscapeString(request.uid));
                }
            }
            return b.toString();
        }
    }
}
