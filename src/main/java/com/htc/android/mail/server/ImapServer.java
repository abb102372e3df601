/*
 * An IMAP client that mirrors a server account into the mail provider's tables. It connects in
 * plain text, over TLS or through STARTTLS, logs in, and sends tagged commands with issue, reading
 * each reply up to its tagged line with readResponse; most replies are judged by that line's
 * second word. A refresh lists folders, sends the local changes queued in pending_requests,
 * searches server uids, prunes stored rows against them, then fetches headers and text parts. All
 * steps share the socket streams, the tag counter, mMailbox (the selected folder) and
 * mSummariesUri, while a set countOutStream turns writes into a byte count for APPEND.
 */
package com.htc.android.mail.server;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.htc.android.mail.AbsRequestController;
import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.AttachmentType;
import com.htc.android.mail.CharsetUtil;
import com.htc.android.mail.ConversationGrouper;
import com.htc.android.mail.HtmlUtils;
import com.htc.android.mail.PartMode;
import com.htc.android.mail.ImapString;
import com.htc.android.mail.CountSizeOutputStream;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Regex;
import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.exception.MailException;
import com.htc.android.mail.exception.NoTLSSupportException;
import com.htc.android.mail.exception.OperateFolderException;
import com.htc.android.mail.exception.ServerSearchException;
import com.htc.android.mail.exception.YahooIDException;
import com.htc.android.mail.providerinfo.ProviderInfo;
import com.htc.android.mail.ssl.CertificateChainValidator;
import com.htc.android.mail.ssl.MailSslError;
import com.htc.android.mail.ssl.SimpleX509TrustManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.os.PowerManager;
import com.htc.android.mail.imap.response.ImapBufferedBody;
import com.htc.android.mail.imap.response.ImapFetchFlags;
import com.htc.android.mail.imap.response.ImapResponseParser;
import com.htc.android.mail.imap.response.ImapValue;
import com.htc.android.mail.imap.response.ParsedResponses;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import com.htc.android.mail.MailCommon;
import com.htc.android.mail.MailMessage;
import com.htc.android.mail.Mailboxs;
import com.htc.android.mail.exception.MailBoxNotFoundException;
import com.htc.android.mail.Logger;
import java.util.Map;
import android.util.SparseArray;
import android.os.DeadObjectException;
import com.htc.android.mail.IMap4Body;
import com.htc.android.mail.Imap4InfoObject;
import com.htc.android.mail.Imap4PartParser;
import com.htc.android.mail.Util;
import android.os.Message;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import android.content.ContentUris;
import android.os.Bundle;
import com.htc.android.mail.BaseStone;
import com.htc.android.mail.DateParser;
import com.htc.android.mail.Headers;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import android.content.ContentResolver;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import com.htc.android.mail.exception.MailNotFoundException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.SyncFailedException;
import java.util.UUID;
import android.widget.Toast;
import com.htc.android.mail.R;
import org.apache.commons.codec.binary.Base64;

/**
 * Server provides socketState, mWeakHandler, isStop/setStop and updateProgressStatus. Here
 * socketState 1 means there is no usable session: startSession sets it, and each public operation
 * then runs init() to connect and log in again, while connect and newTLSSocket set it to 0 once
 * the streams are open. Nothing here is synchronized; each reply is read up to its tagged line
 * before the next command is sent, so commands must not interleave.
 */
public class ImapServer extends Server {
    private static final String TAG = "ImapServer";
    private static final boolean DEBUG = false;

    /**
     * Buffer size, in bytes, of both socket streams; 1024 * 1 is 1 KB, so readLine's
     * byte-at-a-time reads reach the socket at most once per kilobyte.
     */
    private static final int sMaxDownloadSize = 1024 * 1;

    /**
     * Reply words compared against responses. A tagged completion such as "7 OK SELECT completed"
     * splits on spaces into "7", "OK", ..., and the checks throughout compare element 1 with
     * STR_OK; untagged lines are recognised by starting with STR_STAR.
     */
    private static final ImapString STR_OK = new ImapString("OK");
    private static final ImapString STR_BAD = new ImapString("BAD");
    private static final ImapString STR_NO = new ImapString("NO");
    private static final ImapString STR_EOM = new ImapString(".\r\n");
    private static final ImapString STR_UIDL = new ImapString("UIDL");
    private static final ImapString STR_STAR = new ImapString("*");
    private static final ImapString STR_SPACE = new ImapString(" ");

    protected Account mAccount;
    protected Context mContext;

    Socket mSocket;
    BufferedInputStream mIn;
    BufferedOutputStream mOut;
    /**
     * Connect and read timeouts, both 30 000 ms. The connect timeout also bounds the TLS
     * handshake; the read timeout makes a stalled readLine end with an IOException (a socket
     * timeout) instead of blocking forever.
     */
    private final int mConnectionTimeOut = 1000 * 30; // 30s
    private final int mReadTimeOut = 1000 * 30; // 30s
    /**
     * Last tag handed out by getMSGID; tags run from 1 to 9999 and then start again at 1.
     */
    private int mMSGID = 0;

    /**
     * Server settings copied from the account when connect runs; checkAccount compares them with
     * the account, so a changed host, port or TLS mode closes the session and the next init uses
     * the new values.
     */
    private String mInServer = "";
    private int mInPort;
    private int mUseSSLin;

    /**
     * Outcome of the last certificate validation, null when it passed. connect and newTLSSocket
     * clear it before each handshake and throw CertificateException when it is set, so callers can
     * read it through getSslError afterwards.
     */
    private MailSslError mSslError = null;

    private X509Certificate mX509Certificate = null;

    /** which mailbox to access */
    protected Mailbox mMailbox;

    /**
     * Unread headers inserted by the last processFetchHeader call; it is reset to 0 at the start
     * of each call.
     */
    private int mUnreadSize = 0;
    /**
     * Message count from the last "* n EXISTS" line of a SELECT reply; processSELECT writes it to
     * the mailbox row's _existsize.
     */
    private int mMailExistSize = 0;
    /**
     * Uids per UID FETCH header command in the batched fetchHeader: 250 new uids go out as
     * commands of 100, 100 and 50.
     */
    int mFetchHeaderSize = 100;

    /**
     * Smallest uid of the last successful UID SEARCH (the list is sorted ascending before index 0
     * is taken); it is also written to the selected mailbox row as _lastuid.
     */
    private String mLastUid = "";

    /**
     * Bit flags of the multipart layout of an appended message: 1 when it has attachments
     * (multipart/mixed), 2 when it has inline related files (multipart/related); both together
     * give 3.
     */
    protected int mixedType = 1;
    protected int relatedType = 2;
    /**
     * When set, write() sends every byte here instead of to the socket. syncMailtoServer sets it
     * to a CountSizeOutputStream for a dry run of issueBody, reads the byte count for the APPEND
     * literal, then clears it before the real send.
     */
    CountSizeOutputStream countOutStream = null;
    /**
     * Each boundary is made once per instance, on first need, and reused for every later message.
     * Because they do not change between the measuring pass and the sending pass of an APPEND,
     * both passes produce the same bytes and the announced literal size holds.
     */
    private String mixBoundary = "";
    private String relatedBoundary = "";
    private String alterBoundary = "";

    /**
     * Status of local changes. Its "READ" entry gives the ids of messages whose read state changed
     * locally and is not on the server yet; read-flag updates coming from the server leave those
     * ids out. setMessageStatusMap replaces it.
     */
    private AbsRequestController.MessageStatusMap mMessageStatusMap = new AbsRequestController.MessageStatusMap();

    /**
     * Bytes read per base64 step for attachments. 30 000 is a multiple of 3, so every full chunk
     * encodes without '=' padding and chunks written one after another decode as one continuous
     * stream; only the last, shorter chunk may carry padding.
     */
    public static int ONETIME_ENCODE_SIZE = 30000;

    /**
     * Set by searchNotDeletedMailByDate when UID SEARCH SINCE gets no OK reply; the date window is
     * then applied locally, by internal date against mBeginningTimeMillis, in processFetchHeader
     * and pruneFetchRefreshListByDate.
     */
    private boolean mIsNotSupportSearch = false;

    private boolean mIsRefreshing;

    /** beginning time in milliseconds */
    private long mBeginningTimeMillis = 0L;

    /**
     * Content URI through which message rows are inserted and updated. Most entry points set it
     * from the mailbox first, and syncPendingRequests saves and restores it around
     * syncMailtoServer, which sets it too.
     */
    private Uri mSummariesUri = MailProvider.sSummariesMailboxURI;

    /**
     * Only stores context and account; no socket is opened until an operation calls init, directly
     * or after probe.
     */
    public ImapServer(Context context, Account account) {
        super();
        setContext(context);
        setAccount(account);
    }

    /**
     * Opens and logs in a session: connect, read the greeting, upgrade with STARTTLS when useSSLin
     * is 2, then LOGIN. Any failure throws, and a login refusal closes the socket first
     * (processLOGIN). mMailbox is cleared because a new session has nothing selected.
     */
    private void init() throws Exception {
        mMailbox = null;
        connect(); // connect to server
        // A stop requested while connecting aborts here: the socket is closed and an IOException
        // ends the caller's operation.
        if (isStop()) {
            close();
            throw (new java.io.IOException());
        }
        // The server greeting is read and discarded. A null greeting means the stream ended and
        // readOneLineResponse already closed the session, so no login is tried and socketState
        // stays 1.
        ImapString str = readOneLineResponse(); // skip "* OK"

        if (str != null) {
            // useSSLin 0 is plain text, 2 is plain text upgraded by STARTTLS; any other value made
            // connect open a TLS socket directly.
            if(mAccount.useSSLin == 2) {
                // STARTTLS
                String tag = getMSGID();
                issue(String.format("%s STARTTLS", tag));
                List<ImapString> strList = readResponse(tag); // "S <MSGID>
                                                              // STARTTLS"
                processSTARTTLS(strList);
            }
            sendIdentify();

            String tag = getMSGID();
            String userName = "";
            if (mAccount.userName != null) {
                userName = mAccount.userName.replace('\\', '/');
            }
            // the password is sent as an IMAP quoted string
            String password = mAccount.password != null
                    ? mAccount.password.replace("\\", "\\\\").replace("\"", "\\\"")
                    : null;
            // Example: the password a"b\c is sent inside quotes as a\"b\\c. The second argument is
            // a masked form for logging; issue writes only the first.
            issue(String.format("%s LOGIN %s \"%s\"",
                    tag, userName, password), Account.encodePwd(userName) + "/" + Account.encodePwd(mAccount.password));
            List<ImapString> strList = readResponse(tag); // "<MSGID> LOGIN ..."
            // The reply holds the lines up to and including "<tag> ...", and only its last line
            // decides success.
            processLOGIN(strList);
        }
    }

    private void sendIdentify() throws Exception {
        // the identification step is disabled: the condition never holds
        try {
            ProviderInfo info = null;
            if (mAccount.inServer.toLowerCase().contains("android.imap.mail.yahoo.com") && 0 != 0) {
                throw (Throwable) (Object) info;
            }
        } catch (Throwable thrown) {
            throw thrown instanceof Exception ? (Exception) thrown : new RuntimeException(thrown);
        }
    }

    /**
     * STARTTLS succeeds only when the tagged last line has OK as its second word. The test "length
     * < 2 || length > 1 && [1] != OK" means "fewer than two words, or the second word is not OK";
     * the same test recurs in the other process methods. On success the plain socket is wrapped in
     * TLS.
     */
    private final void processSTARTTLS(List<ImapString> list)
            throws Exception {
        int size = list.size();
        if (size == 0) {
            throw new NoTLSSupportException(); // this command must respond
        }

        ImapString str = list.get(size - 1);
        String[] strResponse = str.toString().split(" ");
        if (strResponse.length < 2 ||
                strResponse.length > 1
                && strResponse[1].compareTo(STR_OK.toString()) != 0) {
            close();
            throw new NoTLSSupportException(); // STARTTLS ERROR
        }
        newTLSSocket();
    }

    /**
     * Checks a CAPABILITY reply the same way and reports whether its first line names STARTTLS; an
     * empty or failed reply closes the session and throws IOException.
     */
    private final boolean processCAPA(List<ImapString> list)
            throws IOException {
        int size = list.size();
        if (size == 0) {
            throw new IOException(); // this command must respond
        }

        ImapString str = list.get(size - 1);
        String[] strResponse = str.toString().split(" ");
        if (strResponse.length < 2 ||
                strResponse.length > 1
                && strResponse[1].compareTo(STR_OK.toString()) != 0) {
            close();
            throw new IOException(); // CAPA ERROR
        }
        ImapString capability = list.get(0);
        return capability.toString().contains("STARTTLS");
    }

    /**
     * Checks the reply of an ID command the same way; an empty or failed reply closes the session
     * and throws the exception declared above.
     */
    private final void processID(List<ImapString> list)
            throws YahooIDException {
        int size = list.size();
        if (size == 0) {
            throw new YahooIDException();
        }

        ImapString str = list.get(size - 1);
        String[] strResponse = str.toString().split(" ");
        if (strResponse.length < 2 ||
                strResponse.length > 1
                && strResponse[1].compareTo(STR_OK.toString()) != 0) {
            close();
            throw new YahooIDException();
        }
    }

    /**
     * Checks the LOGIN reply; a refusal closes the socket before AuthorizationException is thrown,
     * so the next operation starts from a fresh connect.
     */
    private final void processLOGIN(List<ImapString> list)
            throws AuthorizationException {
        int size = list.size();
        if (size == 0) {
            throw new AuthorizationException(); // this command must respond
        }

        ImapString str = list.get(size - 1);
        String[] strResponse = str.toString().split(" ");
        if (strResponse.length < 2 ||
                strResponse.length > 1
                && strResponse[1].compareTo(STR_OK.toString()) != 0) {
            close();
            throw new AuthorizationException(); // LOGIN ERROR
        }
    }

    /**
     * Tags are decimal strings from 1 to 9999; after 9999 the next tag is "1" again. readResponse
     * looks for the tag followed by a space, so tag "1" does not match a line starting "10 ".
     */
    private String getMSGID() {
        ++mMSGID;
        if (mMSGID > 9999) {
            mMSGID = 1;
        }
        return Integer.toString(mMSGID);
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
    public void setX509Certificate(X509Certificate x509Certificate) {
        mX509Certificate = x509Certificate;
    }

    /**
     * Opens the socket to the account's host and port. Modes 0 and 2 connect in plain text (mode 2
     * is upgraded later in init); other modes build a TLS socket, complete the handshake and
     * validate the server chain through CertificateChainValidator, throwing CertificateException
     * when it reports an error. On success the buffered streams are made and socketState set to 0.
     */
    private void connect() throws Exception {
        {
            mUseSSLin = mAccount.useSSLin;
            // connect to server
            mInServer = mAccount.inServer;
            mInPort = mAccount.inPort;

            if (mUseSSLin == 0 || mUseSSLin == 2) {
                mSocket = new Socket();
                updateProgressStatus("");
                mSocket.connect(
                        new InetSocketAddress(mInServer, mInPort),
                        mConnectionTimeOut);
            } else {
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                TrustManager[] tmlist = { new SimpleX509TrustManager() };
                sslcontext.init(null, tmlist, new SecureRandom());
                SSLSocketFactory factory = sslcontext.getSocketFactory();
                mSocket = factory.createSocket();
                updateProgressStatus("");
                mSocket.connect(
                        new InetSocketAddress(mInServer, mInPort),
                        mConnectionTimeOut);
                // Cleared before the handshake, so after a failure getSslError and
                // getX509Certificate describe this attempt only; the validator receives this
                // server as its first argument.
                mSslError = null;
                mX509Certificate = null;
                // The handshake runs under the connect timeout; the read timeout is set once the
                // streams are about to be made.
                mSocket.setSoTimeout(mConnectionTimeOut);
                mSslError = CertificateChainValidator.getInstance(mContext)
                        .doHandshakeAndValidateServerCertificates(
                                        this,
                                        (SSLSocket) mSocket,
                                        mInServer);
                if (mSslError != null) {
                    throw (new CertificateException(""));
                }
            }

            mSocket.setSoTimeout(mReadTimeOut);
            mIn = new BufferedInputStream(mSocket.getInputStream(), sMaxDownloadSize);
            mOut = new BufferedOutputStream(mSocket.getOutputStream(), sMaxDownloadSize);
            // 0 marks the session open; probe and the public operations test for 1 to decide
            // whether to call init.
            socketState = 0;
        }
    }

    /**
     * Wraps the connected plain socket in TLS after the server accepted STARTTLS, with autoClose
     * true so closing the TLS socket also closes the one beneath. Validation and stream setup
     * match connect; the old plain streams are replaced and no longer read.
     */
    private void newTLSSocket() throws Exception {
        // upgrade the connection to TLS
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            TrustManager[] tmlist = { new SimpleX509TrustManager() };
            sslcontext.init(null, tmlist, new SecureRandom());
            SSLSocketFactory factory = sslcontext.getSocketFactory();
            mSocket = factory.createSocket(mSocket, mInServer,
                    mInPort, true);
            mSslError = null;
            mX509Certificate = null;
            mSocket.setSoTimeout(mConnectionTimeOut);
            mSslError = CertificateChainValidator.getInstance(mContext)
                    .doHandshakeAndValidateServerCertificates(
                                    this,
                                    (SSLSocket) mSocket,
                                    mInServer);
            if (mSslError != null) {
                throw (new CertificateException(""));
            }
            mSocket.setSoTimeout(mReadTimeOut);
            mIn = new BufferedInputStream(mSocket.getInputStream(),
                    sMaxDownloadSize);
            mOut = new BufferedOutputStream(mSocket.getOutputStream(),
                    sMaxDownloadSize);
            socketState = 0;
        } catch (NoSuchAlgorithmException e) {
            throw (new NoSuchAlgorithmException());
        } catch (KeyManagementException e) {
            throw (new KeyManagementException());
        } catch (IOException e) {
            throw (new IOException());
        }
    }

    /**
     * Commands are written as one ASCII line ending in CRLF; a null command sends nothing, and the
     * second argument never reaches the wire.
     */
    private void issue(String str, String logStr) throws IOException {
        if (str != null)
            write(str);
    }

    private void issue(String str) throws IOException {
        if (str != null)
            write(str);
    }

    /**
     * Reads one raw line; at end of stream it closes the session (socketState 1) and returns null,
     * which callers treat as "no reply".
     */
    private ImapString readOneLineResponse() throws IOException {
        ImapString str = readLine();
        if (str == null)
            close();
        return str;
    }

    /**
     * Collects reply lines until one starts with "<tag> ", the tagged completion, so that line is
     * last whenever the server answered. Example: tag "5" with "* 3 EXISTS", "* 0 RECENT", "5 OK
     * SELECT" gives three lines. If the stream ends first, the lines read so far come back without
     * a tagged line and the session is closed; the callers' last-line checks then fail.
     */
    private List<ImapString> readResponse(String match) throws IOException {
        List<ImapString> lines = new ArrayList<ImapString>();
        ImapString str;
        ImapString pattern = new ImapString(match + " ");

        while ((str = readLine()) != null) {
            lines.add(str);
            if (str.startsWith(pattern))
                break;
        }
        if (str == null)
            close();
        return (lines);
    }

    /**
     * Reads bytes up to and including '\n' and keeps the CR and LF, so callers trim before
     * splitting. A read timeout surfaces as an IOException. End of stream returns null, also after
     * a partial line.
     */
    private ImapString readLine() throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        int c;
        do {
            c = mIn.read();
            if (c == -1)
                break;
            if ((char) c == '\r') {
                bs.write(c);
                continue;
            }
            if ((char) c == '\n') {
                bs.write(c);
                break;
            }
            bs.write(c);
        } while (true);
        return (c == -1) ? null : new ImapString(bs.toByteArray());
    }

    /**
     * Closing ends the session, so the next operation reconnects through init.
     */
    @Override
    public void close() {
        startSession();
    }

    /** Closes the socket and marks the session closed, so the next command starts a new one. */
    public void startSession() {
        // The socket is closed first, which makes a read blocked on it in another thread fail at
        // once; the streams are then closed on a separate thread.
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
        }

        // The thread closes the streams of this connection only, not ones a following init() opens.
        final BufferedOutputStream out = mOut;
        final BufferedInputStream in = mIn;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }

                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
            }
        }).start();

        // From here probe returns without a NOOP and every public operation calls init before
        // sending commands.
        socketState = 1;
    }

    /**
     * setStop makes isStop() true, which init and the header and fetch loops check, and closing
     * the socket ends a blocked read at once.
     */
    @Override
    public void stop(boolean wait) {
        setStop(true);
        close();
    }

    @Override
    public void stop() {
        stop(true);
    }

    /**
     * Sends one command or data line: the string as US-ASCII bytes plus CRLF, flushed at once.
     * Characters outside ASCII become '?' under that charset, so non-ASCII text must be encoded
     * before it gets here. In the measuring pass the same bytes go to countOutStream, so the count
     * equals what the real pass sends.
     */
    private final void write(String str) throws IOException {
        byte[] data = str.getBytes("us-ascii");
        if (countOutStream != null) {
            countOutStream.write(data);
            countOutStream.write('\r');
            countOutStream.write('\n');
            countOutStream.flush();
        } else if (mOut != null) {
            mOut.write(data);
            mOut.write('\r');
            mOut.write('\n');
            mOut.flush();
        }
    }

    /**
     * Same as the string form for raw bytes such as base64 chunks, but the socket stream is not
     * flushed here; the bytes leave with the next write(String), with flushLiteral, or once the 1
     * KB buffer fills.
     */
    private final void write(byte[] data) throws IOException {
        if (countOutStream != null) {
            countOutStream.write(data);
            countOutStream.write('\r');
            countOutStream.write('\n');
            countOutStream.flush();
        } else if (mOut != null) {
            mOut.write(data);
            mOut.write('\r');
            mOut.write('\n');
        }
    }

    /**
     * Turns a LIST reply into mailbox rows. Folders flagged HasChildren are stored at once and
     * become the parent of the leaves that follow; the other names are compared, upper-cased, with
     * the account's stored folders. New ones are bulk inserted, missing trash, draft and sent
     * folders are created on the server, and stored folders the server no longer lists are
     * deleted, except the inbox, outbox and search folder.
     */
    private final void processLIST(List<ImapString> strList)
            throws MailException {
        int size = strList.size();
        if (size == 0) {
            throw new MailException(); // this command must respond
        }
        ImapString s = strList.get(size - 1); // "<MSGID> OK List ..."
        String[] strResponse = s.toString().split(" ");
        if (strResponse.length < 2 || strResponse.length > 1
                && strResponse[1].compareTo(STR_OK.toString()) != 0) {
            throw new MailException(); // LIST ERROR
        }
        ArrayList<Mailbox> mailboxs = new ArrayList<Mailbox>();
        ArrayList<Mailbox> mailboxsParent = new ArrayList<Mailbox>();
        long nowParentId = 0;
        Mailbox nowParentBox = null;

        // Every line but the tagged last one; lines the mailbox pattern does not match (group 1
        // the attributes, group 2 the name) are skipped.
        for (int i = 0; i < size - 1; ++i) {
            ImapString response = strList.get(i);
            Matcher matcher = Regex.IMAP4_MAILBOX_FORMAT.matcher(response.toString().trim());
            if (matcher.find()) {
                String name = matcher.group(2);
                int length = name.length();
                // some imap servers send the name as "xxxx"; remove the quotes
                if (name.charAt(0) == '"' && name.charAt(length - 1) == '"') {
                    name = name.substring(1, length - 1);
                }
                // Parents are written to the database here, before the comparison below, so their
                // ids exist for the children's _parentId; "Noselect" among the attributes stores 1
                // in _noselect.
                if (matcher.group(1).contains("HasChildren")) {
                    Mailbox box = new Mailbox(mContext, mAccount.id, name, true, 1,
                            matcher.group(1).contains("Noselect") ? 1 : 0);
                    box.decodeImapName();
                    nowParentId = updateMailboxToDb(box);
                    nowParentBox = box;
                    mailboxsParent.add(box);
                } else {
                    Mailbox box = new Mailbox(mContext, mAccount.id, name, true, 0, 0);
                    box.decodeImapName();
                    // A leaf gets the current parent's id when its raw name starts with the
                    // parent's raw name: after parent "Work" with id 12, "Work/Reports" gets 12. A
                    // leaf that does not match ends the run, and later leaves get no parent until
                    // another HasChildren folder appears.
                    if (nowParentId != 0 && nowParentBox != null && box.getUndecodeName().startsWith(nowParentBox.getUndecodeName())) {
                        box.setParentId(nowParentId);
                    } else {
                        nowParentId = 0;
                        nowParentBox = null;
                    }
                    mailboxs.add(box);
                }
            }
        }

        // Stored folders of the account, upper-cased raw name to id. Every entry still in this map
        // at the end is deleted, so each step below removes the names that must stay.
        String where = String.format("_account = '%d'",
                mAccount.id);
        Cursor cursor = mContext.getContentResolver().query(MailProvider.sMailBoxURI, null, where, null, null);
        HashMap<String, String> mailboxsMap = new HashMap<String, String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("_undecodename"));
                mailboxsMap.put(getUpperCase(name), id); // key: mailbox name value:mailbox id
            }
            cursor.close();
        }
        
        // Parents were already stored by updateMailboxToDb, so they are taken out of the deletion
        // map.
        for (int i = 0; i < mailboxsParent.size(); i++) {
            String key = getUpperCase(mailboxsParent.get(i).getUndecodeName());
            if (mailboxsMap.containsKey(key)) {
                    mailboxsMap.remove(key);
            }
        }
        
        String defaultFolderUndecodeName = mAccount.getMailboxs().getDefaultMailbox().getUndecodeName();
        String trashFolderUndecodeName = mAccount.getMailboxs().getTrashMailbox().getUndecodeName();
        String draftFolderUndecodeName = mAccount.getMailboxs().getDraftMailbox().getUndecodeName();
        String outFolderUndecodeName = mAccount.getMailboxs().getOutMailbox().getUndecodeName();
        String sentFolderUndecodeName = mAccount.getMailboxs().getSentMailbox().getUndecodeName();

        boolean isTrashFolderExist = false;
        boolean isDraftFolderExist = false;
        boolean isSentFolderExist = false;
        int size1 = mailboxs.size();
        if (size1 > 0) {
            ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();

            // A listed leaf that is already stored is kept (removed from the map); these checks
            // also record whether the trash, draft and sent folders are among the stored ones. A
            // leaf not stored yet is queued for one bulk insert with _serverfolder 1.
            for (int i = 0; i < size1; i++) {
                String key = getUpperCase(mailboxs.get(i).getUndecodeName());
                if (mailboxsMap.containsKey(key)) {
                    mailboxsMap.remove(key);
                    // the folder exists on the server
                    if (key.equals(getUpperCase(trashFolderUndecodeName))) {
                        isTrashFolderExist = true;
                    }
                    if (key.equals(getUpperCase(draftFolderUndecodeName))) {
                        isDraftFolderExist = true;
                    }
                    if (key.equals(getUpperCase(sentFolderUndecodeName))) {
                        isSentFolderExist = true;
                    }
                } else {
                    ContentValues values = new ContentValues();
                    values.put("_undecodename", mailboxs.get(i).getUndecodeName());
                    values.put("_decodename", mailboxs.get(i).getDecodeName());
                    values.put("_shortname", mailboxs.get(i).getShortName());
                    values.put("_noselect", 0);
                    values.put("_haschild", 0);
                    values.put("_serverfolder", 1);
                    values.put("_account", mAccount.id);
                    if (mailboxs.get(i).getParentId() == 0) {
                        values.put("_parentId", 0);
                    } else {
                        values.put("_parentId", mailboxs.get(i).getParentId());
                    }
                    valuesList.add(values);
                }
            }

            ContentValues[] tempValues = valuesList.toArray(new ContentValues[0]);
            mContext.getContentResolver().bulkInsert(MailProvider.sMailBoxURI, tempValues);
        }

        // When the trash folder was not among the stored listed leaves, its name is kept out of
        // the deletion and a CREATE is sent; a NO answer (-1) marks the stored trash folder as
        // local only with _serverfolder 0. Draft and sent follow the same steps below.
        if (!isTrashFolderExist) { // server not exist folder
            mailboxsMap.remove(getUpperCase(trashFolderUndecodeName));
            if (createMailbox(trashFolderUndecodeName) == -1) {
                ContentValues values = new ContentValues();
                values.put("_serverfolder", 0);

                where = String.format(
                        "_account = '%d' AND _id = '%d'",
                        mAccount.id,
                        mAccount.getMailboxs().getTrashMailbox().getMailboxId());
                mContext.getContentResolver().update(MailProvider.sMailBoxURI, values, where, null);
            }
        }

        if (!isDraftFolderExist) {
            mailboxsMap.remove(getUpperCase(draftFolderUndecodeName));
            if (createMailbox(draftFolderUndecodeName) == -1) {
                ContentValues values = new ContentValues();
                values.put("_serverfolder", 0);
                where = String.format(
                        "_account = '%d' AND _id = '%d'",
                        mAccount.id,
                        mAccount.getMailboxs().getDraftMailbox().getMailboxId());
                mContext.getContentResolver().update(MailProvider.sMailBoxURI, values, where, null);
            }
        }

        if (!isSentFolderExist) {
            mailboxsMap.remove(getUpperCase(sentFolderUndecodeName));
            if (createMailbox(sentFolderUndecodeName) == -1) {
                ContentValues values = new ContentValues();
                values.put("_serverfolder", 0);
                where = String.format(
                        "_account = '%d' AND _id = '%d'",
                        mAccount.id,
                        mAccount.getMailboxs().getSentMailbox().getMailboxId());
                mContext.getContentResolver().update(MailProvider.sMailBoxURI, values, where, null);
            }
        }

        // Inbox, outbox and the search-results folder are never deleted by this pass, whatever the
        // server listed.
        mailboxsMap.remove(getUpperCase(defaultFolderUndecodeName)); // remove Inbox
        mailboxsMap.remove(getUpperCase(outFolderUndecodeName)); // remove Outbox
        Mailbox searchFolder = mAccount.getMailboxByType(2147483641); // the local server search results
        if (searchFolder != null) mailboxsMap.remove(getUpperCase(searchFolder.getUndecodeName()));

        // Ids are SQL-quoted and joined, so ids 4 and 9 give '4','9' for the IN clause below.
        StringBuilder tempStr = new StringBuilder();
        Object[] local_id = mailboxsMap.values().toArray();
        for (int i = 0; i < local_id.length; i++) {
            String id = (String) local_id[i];
            if (tempStr.length() > 0) {
                tempStr.append(",").append(DatabaseUtils.sqlEscapeString(id));
            } else {
                tempStr.append(DatabaseUtils.sqlEscapeString(id));
            }
        }

        if (tempStr.length() > 0) {
            where = String.format(
                    "_account = '%d' AND _id in (%s)",
                    mAccount.id,
                    tempStr.toString());
            mContext.getContentResolver().delete(MailProvider.sMailBoxURI, where, null);
        }
    }

    /**
     * Key for comparing folder names without regard to case. Names shaped &...- (the IMAP modified
     * UTF-7 form, whose base64 letters are case-sensitive) keep their case; others are
     * upper-cased, so "Sent" and "SENT" match. The name must not be empty, since charAt(0) is
     * read.
     */
    private String getUpperCase(String str) {
        if (str.charAt(0) == '&' && str.charAt(str.length() - 1) == '-')
            return str;
        else
            return str.toUpperCase();
    }

    /**
     * Checks new account settings by opening a session: init throws on a connect or login failure.
     * A session that is then open is closed again, so the check leaves no connection behind.
     */
    @Override
    public void checkNewAccount() throws Exception {
        if (socketState == 1) {
            init();
        }
        if (socketState != 1) {
            close();
        }
    }

    /**
     * Refreshes the folder list: probe (a NOOP, or a close on a dead connection), reconnect when
     * closed, then LIST "" * for every folder at every level, whose reply processLIST applies to
     * the database.
     */
    @Override
    public void fetchMailBoxList() throws Exception {
        probe();
        if (socketState == 1) {
            init();
        }
        String tag = getMSGID();
        updateProgressStatus("");
        issue(String.format("%s LIST \"\" *", tag)); // LIST
        List<ImapString> strList = readResponse(tag); // "<MSGID> OK List ..."
        processLIST(strList);
    }

    /**
     * Server search: UID SEARCH for key in the senders, recipients and subjects of mailbox; the
     * newest count matches not in the search folder yet are fetched into it.
     */
    @Override
    public int[] searchMail(Mailbox mailbox, Mailbox searchMailbox, String key, int count) throws Exception {
        probe();
        if (socketState == 1) {
            init();
        }
        selectMailbox(mailbox);
        // The key becomes an IMAP quoted string: a"b\c is sent as "a\"b\\c". The same string
        // serves all four criteria, and the three ORs in prefix form combine them as FROM or TO or
        // CC or SUBJECT.
        String q = "\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        String tag = getMSGID();
        issue(String.format("%s UID SEARCH OR OR OR FROM %s TO %s CC %s SUBJECT %s", tag, q, q, q, q));
        List<ImapString> rsp = readResponse(tag);
        String last = rsp.isEmpty() ? "" : rsp.get(rsp.size() - 1).toString();
        String[] status = last.split(" ");
        // Any reply but OK ends the search with ServerSearchException, whose second argument is 2
        // when the text contains BADCHARSET and 0 otherwise.
        if (status.length < 2 || !STR_OK.toString().equals(status[1])) {
            // a server that cannot search in the key's charset says so with BADCHARSET
            throw new ServerSearchException(last, last.toUpperCase(Locale.US).contains("BADCHARSET") ? 2 : 0);
        }
        List<String> uids = new ArrayList<String>();
        // Uids come from every "* SEARCH ..." line: "* SEARCH 4 9 12" splits into "*", "SEARCH",
        // "4", "9", "12", and the words from index 2 on are taken.
        for (ImapString line : rsp) {
            String[] words = line.toString().trim().split(" ");
            for (int i = 2; words.length > 2 && "SEARCH".equals(words[1]) && i < words.length; i++) {
                uids.add(words[i]);
            }
        }
        // Numeric order, highest uid first, so the newest matches are fetched first.
        Collections.sort(uids, Collections.reverseOrder(new StringComparator()));
        // Matches already copied from this mailbox into the search folder are dropped, so each
        // call fetches the next ones.
        Cursor c = mContext.getContentResolver().query(MailProvider.sMessagesURI, new String[] {"_uid"},
                "_mailboxId = ? AND _searchFromMailboxId = ?", new String[] {String.valueOf(searchMailbox.getMailboxId()),
                String.valueOf(mailbox.getMailboxId())}, null);
        List<String> next = new ArrayList<String>(uids);
        while (c != null && c.moveToNext()) {
            next.remove(c.getString(0));
        }
        if (c != null) {
            c.close();
        }
        int remain = next.size();
        // Example: 30 matches, 10 already stored, count 5: remain is 20, five uids are fetched,
        // and the call returns {30, 15}, the number of matches and the number still not fetched.
        next = next.subList(0, Math.min(count, remain));
        mSummariesUri = MailCommon.getSummariesWithMailboxUri(mailbox);
        // Headers are inserted into the source mailbox, the one selected above, and each body is
        // fetched while its row still belongs there, because processFetchInfo finds the row by
        // mMailbox's id. Only then is the row moved to the search folder.
        List<MailMessage> found = next.isEmpty() ? null : fetchHeader(mailbox, next);
        ContentValues values = new ContentValues();
        values.put("_mailboxId", searchMailbox.getMailboxId());
        values.put("_searchFromMailboxId", mailbox.getMailboxId());
        for (int i = 0; found != null && i < found.size(); i++) {
            fetchInfo(mailbox, found.get(i).subject, found.get(i).id, 0); // the body, as a refresh fetches it
            mContext.getContentResolver().update(ContentUris.withAppendedId(MailProvider.sMessagesURI, found.get(i).id),
                    values, null, null);
        }
        return new int[] {uids.size(), remain - next.size()};
    }

    /**
     * The folder commands of the folder screens: CREATE (under the parent when one is given),
     * DELETE and RENAME; a move is a RENAME under the new parent's name and delimiter, or to the
     * top. The folders are then listed again.
     */
    @Override
    public void manageFolder(Bundle extras) throws Exception {
        probe();
        if (socketState == 1) {
            init();
        }
        String action = extras.getString("Action");
        String name = extras.getString("mailboxName");
        Mailbox box = mAccount.getMailboxById(extras.getLong("mailBoxId"));
        Mailbox parent = mAccount.getMailboxById(extras.getLong("parentMailBoxId"));
        String tag = getMSGID();
        issue(tag + " LIST \"\" \"\""); // "* LIST (\Noselect) "/" """: the hierarchy delimiter
        String line = readResponse(tag).get(0).toString();
        int quote = line.indexOf('"');
        // The delimiter is the character after the first quote: * LIST (\Noselect) "/" "" gives
        // "/". Only the first reply line is read, and a line without quotes defaults to "/".
        String delimiter = quote < 0 ? "/" : line.substring(quote + 1, quote + 2);
        // Prefix for a child of the parent: parent "Work" with delimiter "." gives "Work.", and no
        // parent gives "".
        String under = parent == null ? "" : parent.getUndecodeName() + delimiter;
        String old = box == null ? null : box.getUndecodeName();
        int result;
        if ("Add".equals(action)) {
            result = createMailbox(under + name);
        } else if ("Delete".equals(action) && old != null) {
            result = folderCommand("DELETE \"" + old + "\"");
        } else if ("Rename".equals(action) && old != null) {
            // Rename keeps the folder under its parent: "Work/Old" renamed to "New" becomes
            // "Work/New", and a top folder "Old" becomes "New".
            result = folderCommand("RENAME \"" + old + "\" \"" + old.substring(0, old.lastIndexOf(delimiter) + 1) + name + "\"");
        } else if ("Move".equals(action) && old != null) {
            // Move keeps the last name element under the new parent: "Work/Old" moved under "Home"
            // becomes "Home/Old", and with no parent it becomes "Old" at the top.
            result = folderCommand("RENAME \"" + old + "\" \"" + under + old.substring(old.lastIndexOf(delimiter) + 1) + "\"");
        } else {
            super.manageFolder(extras);
            return;
        }
        // 0 means the tagged reply was OK; -1 (NO) or -2 (another reply or a failure) both throw,
        // naming the action and the folder. On success the folder list is read again and the
        // account's folders refreshed.
        if (result != 0) {
            throw new OperateFolderException(extras.getLong("mailBoxId"), action + " " + (old != null ? old : name));
        }
        fetchMailBoxList();
        mAccount.refreshFolders();
    }

    /** A folder command (DELETE, RENAME), answered as createMailbox's CREATE is. */
    private int folderCommand(String command) {
        try {
            String msgID = getMSGID();
            issue(msgID + " " + command);
            return processCreateMailbox(readResponse(msgID));
        } catch (Exception e) {
            // Any exception, such as a lost connection, reads as -2, the same code createMailbox
            // uses for failures.
            return -2;
        }
    }

    /**
     * Only server folders get a SELECT; a local folder is just recorded in mMailbox. Other methods
     * compare mMailbox's raw name with the one they need, to skip a repeated SELECT.
     */
    private void selectMailbox(Mailbox mailbox) throws Exception {
        if (mailbox != null && mailbox.isServerFolder()) {
            String tag = getMSGID();
            issue(String.format(
                    "%s SELECT \"%s\"",
                    tag,
                    mailbox.getUndecodeName()));
            List<ImapString> strList = readResponse(tag); // <MSGID> SELECT
            processSELECT(strList, mailbox);
        }
        mMailbox = mailbox;
    }


    /**
     * Reads a SELECT reply: a "* 42 EXISTS" line (three words) sets mMailExistSize to 42, which is
     * written to the mailbox row even when the SELECT failed, in which case the value from an
     * earlier SELECT stays. A failed SELECT of the draft, trash or sent folder creates that folder
     * and selects again; any other failure throws MailBoxNotFoundException.
     */
    private void processSELECT(List<ImapString> responseList, Mailbox mailbox) throws MailException, MailBoxNotFoundException 
    {
        int size = responseList.size();
        if (size == 0) 
            throw new MailBoxNotFoundException(mailbox.getMailboxId(), mailbox.getShortName());

        ImapString lastLine = responseList.get(size - 1);
        String[] retVals = lastLine.toString().split(" ");

        for (int i = 0; i < size - 1; i++)
        {
            ImapString line = responseList.get(i);
            // update mail count in mailbox
            if (line.startsWith(STR_STAR) && line.toString().trim().toLowerCase().endsWith("exists"))
            {
                String[] existsRet = line.toString().trim().split(" ");
                if (existsRet.length == 3)
                {
                    mMailExistSize = Integer.parseInt(existsRet[1]);
                }
            }
        }
        ContentProviderClient iCP = MailProvider.instance();
        ContentValues values = new ContentValues();
        values.put("_existsize", mMailExistSize);
        
        try {
            iCP.update(Uri.parse(MailProvider.sMailBoxURI + "/" + mailbox.getMailboxId()), values, null, null);
        } catch (RemoteException e) {
            Log.e("ImapServer", "update mailbox exist size");
        }
        // Same as "at least two words and the second is OK".
        if (retVals.length >= 2 && (retVals.length <= 1 || retVals[1].compareTo(STR_OK.toString()) == 0)) 
            return;

        // The select failed: create the draft, trash or sent mailbox if it is missing and select it again.
        Mailboxs mailboxs = mAccount.getMailboxs();
        if (mailboxs != null && mailbox.getDecodeName() != null)
        {
            String draftDName = mailboxs.getDraftMailboxUnDecodeName();
            String deletedDName = mailboxs.getTrashMailboxUnDecodeName();
            String sentDName = mailboxs.getSentMailboxUnDecodeName();

            try
            {
                if (mailbox.getDecodeName().equals(draftDName) 
                    || mailbox.getDecodeName().equals(deletedDName)
                    || mailbox.getDecodeName().equals(sentDName))
                {
                    // Only a CREATE answered OK leads to the second SELECT; NO or an error falls
                    // through to the exception below.
                    if (createMailbox(mailbox.getDecodeName()) == 0) {
                        selectMailbox(mailbox);
                        return;
                    }
                }
            }
            catch (Exception e) {
                throw new MailBoxNotFoundException(mailbox.getMailboxId(), mailbox.getShortName());
            }
        }

        throw new MailBoxNotFoundException(mailbox.getMailboxId(), mailbox.getShortName());
    }

	@Override
	public void moveMail(Mailbox fromMailbox, ArrayList<MailMessage> mailMessageList,
			Mailbox toMailbox) {
	}
	/**
	 * The folder of a pending request: the account's, or one of another account of its protocol,
	 * whose requests a subclass may sync here too.
	 */
	private Mailbox requestMailbox(long mailboxId) {
		Mailbox mailbox = mAccount.getMailboxs().getMailboxById(mailboxId);
		if (mailbox == null) {
			// When the id is not a folder of this account, every account of the same protocol is
			// asked and the first folder found is used.
			for (Account account : AccountPool.AccountLookup.getInstance(mContext).getAccounts(mContext, mAccount.getProtocol())) {
				if (mailbox == null && account != null) {
					mailbox = account.getMailboxById(mailboxId);
				}
			}
		}
		return mailbox;
	}

	/**
	 * The mail id will used to do the move operation between Mailboxes.
	 */
	public void moveMail(PendingRequestList list) {
		// Each list holds requests with the same source and target, as grouped by
		// syncPendingRequests, so the first request stands for all.
		int size = list.size();
		if (size <= 0)
			return;
		PendingRequest peekObj = list.get(0);
		Mailbox fromMailbox = requestMailbox(peekObj.fromMailboxId);
		Mailbox toMailbox = requestMailbox(peekObj.toMailboxId);
		// Requests whose folders no longer exist, or that move out of a local folder, cannot be
		// done on the server and are dropped.
		if (fromMailbox == null || toMailbox == null) {
			deletePendingRequest(list);
			return;
		}

		if (!fromMailbox.isServerFolder()) {
			deletePendingRequest(list);
			return;
		}

		try {
			String uids = list.getUidSeq();
			// An empty uid sequence returns without dropping the rows.
			if ("".equals(uids)) {
				return;
			}
			probe();
			// re-initialize the connection when needed
			if (socketState == 1) {
				init();
			}
			String msgId = null;
			List<ImapString> responseList = null;
			boolean needDeleteOperation = true;
			// The target is selected first, which also creates a missing draft, trash or sent
			// folder through processSELECT; the source is selected last because COPY, STORE and
			// EXPUNGE act on the selected mailbox.
			if (toMailbox.isServerFolder()) {
				selectMailbox(toMailbox);
			}
			if (fromMailbox.isServerFolder()) {
				selectMailbox(fromMailbox);
			}
			// A COPY whose reply is not OK clears needDeleteOperation, so the originals are
			// neither flagged nor expunged on the server.
			if (toMailbox.isServerFolder() && fromMailbox.isServerFolder()) {
				msgId = getMSGID();
				String issueString = String.format("%s UID COPY %s \"%s\"",
						msgId, uids, toMailbox.getUndecodeName());
				issue(issueString);
				responseList = readResponse(msgId);
				needDeleteOperation = processCOPY(responseList);
			}

			// The originals are flagged \Deleted and expunged; a move into a local folder skips
			// the COPY and only removes the message from the server. The STORE and EXPUNGE replies
			// are read to keep the stream in step but not checked.
			if (needDeleteOperation && fromMailbox.isServerFolder()) {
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
                if (toMailbox.isServerFolder()) {
                    // The copies have new uids in the target. Each moved mail gets a request 5 row
                    // whose _fromMailboxId is the target, and getUidFromServer then looks the copy
                    // up by Message-ID at once; a found uid turns the row into request 7,
                    // otherwise it waits for the next sync.
                    ContentValues[] addedContentValues = new ContentValues[size];
                    for (int index = 0; index < size; index++) {
                        PendingRequest objPendingRequest = list.get(index);
                        ContentValues values = new ContentValues();
                        values.put("_accountId", mAccount.id);
                        values.put("_messageId", objPendingRequest.messageId);
                        values.put("_msgId", objPendingRequest.msgIdInHeader);
                        values.put("_request", 5);
                        values.put("_fromMailboxId", objPendingRequest.toMailboxId);
                        addedContentValues[index] = values;
                    }
                    ContentProviderClient iCP = MailProvider.instance();
                    iCP.bulkInsert(MailProvider.sPendingRequestURI, addedContentValues);
                    
                    for (int i = 0; i < size; i++) {
                        PendingRequest objPendingRequest = list.get(i);
                        getUidFromServer(toMailbox,
                                         objPendingRequest.messageId,
                                         objPendingRequest.msgIdInHeader);
                    }
                }
			}
			
			// Removes the source rows with these uids without a change notification; rows with
			// _del -1 are kept.
			String wc = String
					.format(
							"_account = '%d' AND _mailboxId = '%d' AND _uid in (%s) AND _del <> -1",
							fromMailbox.getAccountId(), fromMailbox.getMailboxId(),
							list.getUidSeqEscape());

			MailProvider.instance().delete(
					MailProvider.sNoNotifyMessagesURI, wc, null);
			deletePendingRequest(list);
		} catch (IOException ioe) {
			// keep the requests pending
		} catch (Exception e) {
			// Any other failure drops the requests; only an IOException keeps them for the next
			// sync.
			Log.e("ImapServer", "Unknow Exception", e);
			deletePendingRequest(list);
		}
	}

	/**
	 * The delete step follows only a COPY reply whose tagged line says OK; no reply, NO or BAD
	 * returns false.
	 */
	private boolean processCOPY(List<ImapString> responseList) {
		boolean needDeleteOperation = true;
		int size = responseList.size();
		if (size == 0) {
			needDeleteOperation = false;
		} else {
			ImapString lastLine = responseList.get(size - 1);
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
		// Deletes the listed mails of one folder on the server with STORE +FLAGS.SILENT (\Deleted)
		// and EXPUNGE, then removes their local rows and drops the requests. The folder and uid
		// checks match moveMail; an IOException is logged and keeps the requests for the next
		// sync, any other failure drops them.
		if (list.size() <= 0)
			return;
		PendingRequest peekObj = list.get(0);
		Mailbox mailbox = requestMailbox(peekObj.fromMailboxId);

		if (mailbox == null) {
			deletePendingRequest(list);
			return;
		}

		if (!mailbox.isServerFolder()) {
			deletePendingRequest(list);
			return;
		}

		String uids = list.getUidSeq();
		if ("".equals(uids)) {
			return;
		}

		try {
			String msgId = null;
			List<ImapString> responseList = null;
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
							mailbox.getAccountId(), mailbox.getMailboxId(),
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
		// Request 4 (read) adds \Seen and request 3 (unread) removes it; the list was grouped so
		// all its requests are of the same kind.
		if (peekObj.requestId == 4)
		    isRead = true;
        
        Mailbox mailbox = requestMailbox(peekObj.fromMailboxId);

        if (mailbox == null) {
            deletePendingRequest(list);
            return;
        }
        if (!mailbox.isServerFolder()) {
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
			List<ImapString> responseList = null;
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

			// Each message's change is reported as done to the READ status, whose id list
			// processUnSeenStatus and applyFlags use to leave out messages still changing locally.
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
	 * Queues a read-state request for a message. When the message has a pending move (request 2),
	 * that row's uid and source folder replace the given ones; with leaveIfNotExist and no such
	 * move, nothing is queued. Provider errors are logged, not thrown.
	 */
	private void insertReadStatusRequest(long fromMailboxId, long messageId, String uid, String msgIdInHeader, int request, boolean leaveIfNotExist) {
        ContentProviderClient iCP = MailProvider.instance();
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
    private int refreshMailbox(Mailbox mailbox) throws Exception {
        // Set first, so every insert and update of this refresh goes to this mailbox's summaries
        // URI.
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
                
                // Removes every row of the account that has a server uid; rows without a uid are
                // kept.
                MailProvider.instance().delete(MailProvider.sMessagesURI, wc, null);
                
                if (mWeakHandler != null) {
                	Handler handler = mWeakHandler.get();
                	if (handler != null)
                	    handler.obtainMessage(12)
                				.sendToTarget();
                }

                // Writes the account's fetch type back to its row and clears the flag, so the wipe
                // runs once.
                wc = String.format("_id = '%d'", mAccount.id);
                ContentValues values = new ContentValues();
                values
                    .put("_fetchMailType", mAccount.fetchMailType);
                MailProvider.instance()
                            .update(MailProvider.sAccountsURI, values, wc, null);
                mAccount.clearMails = false;
            } catch (RemoteException e) {
                Logger.i("ImapServer", "catch remote exception", e);
            }
        }

        //5> Sync the pending requests.
        syncPendingRequests();
        // New mail is fetched only once no request 1 to 5 is left; when one remains (for example
        // after an IOException), the refresh returns 0 here and the next one tries again.
        if (!isFinishSyncPendingRequest()) {
            return 0;
        }

        deleteMailMarkedToDelete();

        int existsize;
        List<String> uids;
        List<String> tempUids;
        int unReadSize = 0;
        int totalsize = 0;
        
        // This count is read before fetching. syncSeenState runs only when the mailbox
        // already held mails.
        existsize = MailProvider.getTotalMailNum(mAccount.id, mAccount.protocol, (int)mailbox.getMailboxId());
        selectMailbox(mailbox);
        
        //6> Check the new mails according to the fetch type.
        if (mAccount.fetchMailType == 0) {
            tempUids = searchAllUids(mailbox, false);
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
        // Stored headers whose body is still not fetched (_done 0), for example after an earlier
        // failure; they join the progress total and are fetched after the new ones.
        List<MailMessage> fetchNotDoneMailList = getFetchNotDoneMessageList(mailbox);
        if (fetchNotDoneMailList != null)
            totalsize += fetchNotDoneMailList.size();
        if (uids != null && uids.size() > 0) 
        {
            updateProgressStatus("");
            // Inserts the headers 100 uids a command and returns one MailMessage per row, holding
            // the row id and, in its subject field, the uid that fetchInfo receives below.
            List<MailMessage> msgList = fetchHeader(mailbox, uids, mFetchHeaderSize);
            
            //Delete mails that are marked to be deleted
            deleteMailMarkedToDelete();
            
            // null means a batch reply was not OK.
            if (msgList == null) {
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
                syncSeenState(mailbox);
            }

            if (msgList != null) {
                unReadProgress = msgList.size();
                totalsize += unReadProgress;
                for (int i = 0; i < unReadProgress; i++){
                    MailMessage m = msgList.get(i);
                    // isNeedToFetch claims the row (moves _done from 0 to 2) and refuses rows
                    // already fetched or claimed, so each body is fetched once. Progress example:
                    // 3 old rows and 5 new give a total of 8; new mails show 1 to 5 of 8, old ones
                    // 6 to 8.
                    if (isNeedToFetch(m.id)) {
                        updateProgressStatus(getDownloadingStatus(i+1,totalsize, ""));
                        fetchInfo(mailbox, m.subject, m.id, 0);
                    }
                }
            }
        }
        else
        {
            deleteMailMarkedToDelete();
            syncSeenState(mailbox);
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
                    fetchInfo(mailbox, m.subject, m.id, 0);
                }
            }
        }
        
        //Set all non-local messages sync.
        try {
            // Marks every fetched (non-local) row of the selected mailbox synced;
            // pruneFetchRefreshList reads _sync 1 as SYNCED.
            String where = String.format("_account = '%d' AND _mailboxId = '%d' AND _sync = '0' AND _local = '0'", 
                    mAccount.id, 
                    mMailbox.getMailboxId());
            ContentValues values = new ContentValues();
            values.put("_sync", 1);
            MailProvider.instance().update(MailProvider.sNoNotifyMessagesURI, values, where, null);
        } catch (RemoteException e) {
            Log.e("ImapServer", "update message fail", e);
        }
        
        //unread count
        return uids != null && uids.size() > 0 ? unReadSize : 0;
    }
	
	/**
	 * Removes the rows that the prune steps marked with _del 2, across every mailbox of the
	 * account.
	 */
	private void deleteMailMarkedToDelete() {
		// Delete mails in database that are marked to be deleted
		try {
			String where = String.format("_del = '2' AND _account = '%d'",
					mAccount.id);
			MailProvider.instance().delete(MailProvider.sMessagesURI, where, null);
		} catch (RemoteException e) {
			Log.e("ImapServer", "delete message fail", e);
		}
	}
	
	/**
	 * The selection, on the mails joined with their parts, of the folder's mails whose bodies are
	 * not fetched yet (msg: unused here).
	 */
	protected Query buildQuery(Mailbox folder, MailMessage msg) {
		Query query = new Query();
		query.selection = String.format("messages._account = '%d' AND messages._mailboxId = '%d' AND messages._done = '0' AND messages._uid is not null",
				mAccount.id, folder.getMailboxId());
		return query;
	}

	/**
	 * Wraps the selection in a subquery over messages joined with their parts, so a selection
	 * naming parts columns still returns message rows; the join may repeat a message, but the
	 * outer IN keeps each once. Returns null on a provider error and an empty list when none are
	 * pending.
	 */
	private List<MailMessage> getFetchNotDoneMessageList(Mailbox m) {
        List<MailMessage> retmsgList = null;
        Cursor cr = null;
        
        try {
            ContentProviderClient iCP = MailProvider.instance();
            retmsgList = new ArrayList<MailMessage>();
            Query query = buildQuery(m, null);
            // The selection may name the columns of the mails' parts too.
            String where = "_id IN (SELECT messages._id FROM messages LEFT JOIN parts ON parts._message = messages._id WHERE "
                    + query.selection + ")";
            //Fetch unchecked mails.
            cr =
            iCP.query(MailProvider.sMessagesURI,
                      new String[] { "_id", "_uid" },
                      where, query.selectionArgs, null);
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
	 * Brings local read flags in line with the server for uids from the smallest stored one up:
	 * UID SEARCH ... UNSEEN marks those unread, UID SEARCH ... SEEN marks those read. Both
	 * commands reuse one tag, which works because each reply is read to its tagged line before the
	 * next command goes out. Errors are logged, not thrown.
	 */
	protected void syncSeenState(Mailbox m) {
        ContentProviderClient iCP = MailProvider.instance();
        Cursor cr = null;
		try {
			String where = String.format("_account = '%d' AND _mailboxId = '%d'",
					mAccount.id, m.getMailboxId());

			cr = iCP.query(MailProvider.sMessagesURI, new String[] { "min(abs(_uid)) as _minuid" }, where, null, null);
			if (cr != null && cr.moveToNext()) {
				// A minimum of 0 becomes 1, since IMAP uids start at 1, so the search then covers
				// 1:*.
				String min_uids = String.valueOf(cr.getLong(cr.getColumnIndexOrThrow("_minuid")));
				if (min_uids != null) {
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

					List<ImapString> responseList = readResponse(msgid);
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

    /**
     * Applies a SEARCH reply to the read flag: set true (the UNSEEN search) stores _read 0, false
     * stores _read 1. Uids are bound as ? arguments, and ids in the READ status list are left out,
     * so local changes not yet sent are not overwritten. A reply that is not OK changes nothing.
     */
    private void processUnSeenStatus(List<ImapString> svrBlocks, Mailbox mailbox, boolean set) {
        int n = svrBlocks.size();
        if (n != 0) {
            ImapString bs = svrBlocks.get(n-1);
            String sta = bs.toString();
            String[] items = sta.split(" ");
            if (items.length < 2 || (items.length > 1 && (0 != items[1].compareTo(STR_OK.toString())))) {
                return;
            }

            ContentProviderClient cr = MailProvider.instance();
            ContentValues values = new ContentValues();
            List<String> uids = new ArrayList<String>();
            for (int i = 0; i < n - 1; i++) {
                ImapString svrBlock = svrBlocks.get(i);
                sta = svrBlock.toString().trim();
                items = sta.split(" ", 3);
                // An untagged line of fewer than three words, such as "* SEARCH" with no uid, ends
                // the method without an update.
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
                        mAccount.id, mailbox.getMailboxId(), uidList, idList);
                values.clear();
                values.put("_read", set?0:1);
                cr.update(mSummariesUri, values, where, uids.toArray(new String[uids.size()]));
            } catch (RemoteException e) {
                Logger.i("ImapServer", "update messages table fail", e);
            }
        }
    }

    /**
     * One '?' per argument, comma-separated: 3 gives "?,?,?", and 0 gives "".
     */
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

    /**
     * True only when the count query ran and found no request 1 to 5 of the account; a provider
     * error or a missing row counts as unfinished.
     */
    boolean isFinishSyncPendingRequest() {
        boolean finished = true;
        Cursor cu = null;
        try {
            String selection = queryAllRequests();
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

    /**
     * The uid of the newest request 7 row for this message and folder, one that getUidFromServer
     * found earlier; null when there is none or on a provider error.
     */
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
            Logger.e("ImapServer", "catch RemoteException", e);
        }
        finally {
            if(cu != null && !cu.isClosed()) {
                cu.close();
            }
        }
        return uid;
    }

    /**
     * Adds a merged move to the table keyed by source, then target folder. Without a uid the
     * stored request 7 uid is used, and a move with no uid at all is dropped. When merging left
     * the source equal to the target (for example moved away and back), nothing is sent: the old
     * row with that uid and _del 1 is removed, the message row without uid takes the uid, and the
     * request is dropped.
     */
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

    /**
     * Adds a delete request to the list of its folder. A request without uid whose message still
     * has a request 5 or 2 pending stays in the table for a later sync, since those may bring its
     * uid; otherwise the stored request 7 uid is used, and with none the request is dropped.
     */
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

    /**
     * Same rule as addDeletePendingRequest, for read and unread requests; the caller passes the
     * read or the unread table.
     */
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

    // The pending_requests that syncPendingRequests sends, by request: 1 delete, 2 move, 3 unread,
    // 4 read, 5 a moved mail whose new uid is looked up, 7 a uid found. A subclass may take in
    // the requests of the other accounts its server syncs.

    /** Request 5. */
    protected String queryDeletedRequests() {
        return String.format("_accountId = %d AND _request = %d",
                mAccount.id, 5);
    }

    /** Request 2. */
    protected String queryFlagRequests() {
        return String.format("_accountId = %d AND _request = %d",
                mAccount.id, 2);
    }

    /** Requests 5 and 2. */
    protected String queryFlagAndTagRequests() {
        return String.format("_accountId = %d AND _request in ('%d', '%d')",
                mAccount.id, 5, 2);
    }

    /** Request 1. */
    protected String queryFetchRequests() {
        return String.format("_accountId = %d AND _request = %d",
                mAccount.id, 1);
    }

    /** Request 8 (append): no line of the program makes one, so the sync reads none. */
    protected String queryAppendRequests() {
        return null;
    }

    /** Requests 4 and 3. */
    protected String queryCopyRequests() {
        return String.format("_accountId = %d AND _request in ('%d', '%d')",
                mAccount.id, 4, 3);
    }

    /** Request 7. */
    protected String queryMoveRequests() {
        return String.format("_accountId = '%d' AND _request = '%d'", mAccount.id, 7);
    }

    /** Requests 1 to 5: those that must be done before new mail is fetched. */
    protected String queryAllRequests() {
        return String.format("_accountId = '%d' AND _request in ('%d', '%d', '%d', '%d', '%d')", 
                mAccount.id, 1, 2, 3, 4, 5);
    }

    /** The ids (column 0) of the local mails to append to the Sent folder; none for IMAP. */
    protected Cursor queryLocalDrafts() {
        return null;
    }

    /**
     * Sends the queued local changes in a fixed order: uid lookups (5), moves (2), deletes (1),
     * read flags (4 and 3), then appends of local drafts. Lookups go first because
     * getUidFromServer writes the found uid into the request 2 and 1 rows. A provider error stops
     * the run quietly, and requests not done stay in the table.
     */
    @Override
    public void syncPendingRequests() throws Exception {
        Cursor cu = null;
        try {
            String selection;
            String sortOrder;
            // Request 5: look up the server UID of messages that do not have one yet
            selection = queryDeletedRequests();
            // Rows are sorted by message, then row id, so the requests of one message are adjacent
            // and in the order they were made; the merge loops below rely on that.
            sortOrder = "_messageId, _id asc";
            cu = MailProvider.instance()
                    .query(MailProvider.sPendingRequestURI, null, selection, null, sortOrder);
            if (cu != null) {
                while (cu.moveToNext()) {
                    long messageId = cu.getLong(cu
                            .getColumnIndexOrThrow("_messageId"));
                    int fromMailboxId = cu.getInt(cu.getColumnIndexOrThrow("_fromMailboxId"));
                    String msgId = cu.getString(cu.getColumnIndexOrThrow("_msgId"));
                    Mailbox mailbox = requestMailbox(fromMailboxId);
                    getUidFromServer(mailbox, messageId, msgId);
                }
                cu.close();
            }
            
            SparseArray<PendingRequestList> pendingRequestListArray = new SparseArray<PendingRequestList>();
            SparseArray<SparseArray<PendingRequestList>> pendingRequestArray = new SparseArray<SparseArray<PendingRequestList>>();
            // Request 2: move; consecutive rows of one message are merged into a single request
            selection = queryFlagRequests();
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
                    // Consecutive rows of one message merge into one move from the first source to
                    // the last target: message 7 moved from A to B, then from B to C, becomes one
                    // move from A to C carrying both row ids, so both rows go once it is done.
                    while(cu.moveToNext()) {
                        messageId = cu.getLong(cu.getColumnIndexOrThrow("_messageId"));
                        if(messageId == pendingRequest.messageId) {
                            toMailboxId = cu.getInt(cu.getColumnIndexOrThrow("_toMailboxId"));
                            pendingRequest.updateToMailboxId(toMailboxId);
                            pendingRequestId = cu.getLong(cu.getColumnIndexOrThrow("_id"));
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
            // One moveMail call per (source, target) pair, each with a single UID COPY.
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
            selection = queryFlagAndTagRequests();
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
            selection = queryFetchRequests();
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
            // One deleteMail call per folder.
            for (int i = 0; i < n; i++) {
                PendingRequestList pendingRequestList = pendingRequestListArray.valueAt(i);
                if(pendingRequestList.size() > 0) {
                    deleteMail(pendingRequestList);
                }
            }
            SparseArray<PendingRequestList> pendingRequestArrayRead = new SparseArray<PendingRequestList>();
            SparseArray<PendingRequestList> pendingRequestArrayUnread = new SparseArray<PendingRequestList>();
            // Requests 4 (read) and 3 (unread); the last request of a message wins
            selection = queryCopyRequests();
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
                    // The last request of a message decides: read then unread leaves request 3,
                    // with the folder of that last row. The merged request joins the read or the
                    // unread table by its final kind.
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
            // The local mails with no copy on the server yet: APPEND them to the Sent folder
            // (syncMailtoServer points mSummariesUri at it)
            Uri summaries = mSummariesUri;
            // null in this class, so the loop is skipped.
            cu = queryLocalDrafts();
            while (cu != null && cu.moveToNext()) {
                syncMailtoServer(mAccount.getSentMailbox(), null, cu.getLong(0));
            }
            mSummariesUri = summaries;
            // Checked after all steps above, so the request 7 uids stay as long as any request 1
            // to 5 might still need them.
            if(isFinishSyncPendingRequest()) {
                // Request 7 rows only keep UIDs found on the server; drop them once nothing else is pending
                selection = queryMoveRequests();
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

    /**
     * Finds a message's server uid by its Message-ID and spreads it: to the message row when it
     * has none, to the oldest uid-less move request 2 from this folder, to every delete request 1
     * of the message, and to its lookup requests 5, which become request 7. An OK search that
     * finds nothing deletes all pending rows of the message. Returns true when the reply was used,
     * false when it failed or threw.
     */
    private boolean getUidFromServer(Mailbox mailbox, long messageId, String messageUid) {
        try {
            if (mMailbox == null
                    || !mailbox.getUndecodeName().equals(mMailbox.getUndecodeName())) {
                selectMailbox(mailbox);
            }
            String msgtag = getMSGID();
            // The Message-ID is sent as stored, unquoted.
            String command = String.format("%s UID SEARCH (HEADER MESSAGE-ID %s)",
                    msgtag, messageUid);
            issue(command);
            List<ImapString> svrBlocks = readResponse(msgtag);
            String uid = processGetUid(svrBlocks);
            if(uid != null) {
                ContentValues values = new ContentValues();
                values.put("_uid", uid);
                String where = String.format("_id = '%d' AND _mailboxId = '%d' AND _uid is null", messageId, mailbox.getMailboxId());
                MailProvider.instance().update(MailProvider.sNoNotifyMessagesURI, values, where, null);
                where = String.format("_id = (select min(_id) from pending_requests where _messageId = '%d' AND _uid is null AND _fromMailboxId = '%d' AND _request = '%d')", messageId, mailbox.getMailboxId(), 2);
                values.clear();
                values.put("_uid", uid);
                MailProvider.instance().update(MailProvider.sPendingRequestURI, values, where, null);
                where = String.format("_messageId = '%d' AND _request = '%d'", messageId, 1);
                values.clear();
                values.put("_uid", uid);
                MailProvider.instance().update(MailProvider.sPendingRequestURI, values, where, null);
                where = String.format("_messageId = '%d' AND _request = '%d' AND _uid is null AND _fromMailboxId = '%d'", messageId, 5, mailbox.getMailboxId());
                values.clear();
                values.put("_request", 7);
                values.put("_uid", uid);
                MailProvider.instance().update(MailProvider.sPendingRequestURI, values, where, null);
            }
            else if (svrBlocks.isEmpty() || !svrBlocks.get(svrBlocks.size() - 1).toString().startsWith(msgtag + " OK")) {
                // No answer, or NO/BAD: the requests stay for the next sync
                return false;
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
            Logger.i("ImapServer", "catch exception", e);
        }
        return false;
    }

	/**
	 * The first uid of the first SEARCH line: "* SEARCH 1043" gives "1043"; a bare "* SEARCH" or a
	 * reply that is not OK gives null.
	 */
	private String processGetUid( List< ImapString > list ){
		int lineCount = list.size();
		if ( lineCount == 0 ) {
			return null;
		}
		final ImapString lastLine = list.get( lineCount - 1 );
		String[] armsgs = lastLine.toString().split(" ");
		if ( armsgs.length < 2 || ((armsgs.length > 1 ) && (armsgs[1].compareTo(STR_OK.toString()) != 0 ))) {
			return null;
		}
		for (int i = 0; i < lineCount - 1; i++ ) {
			final ImapString line = list.get(i);
			String[] uids = line.toString().trim().split(" ");
			// "* SEARCH <uid>"
			if ( uids.length >= 3 && "SEARCH".equals( uids[1] )){
				return uids[2];
			}
		}
		return null;
	}

	/**
	 * Loads older mail: sends pending requests, lists every uid not deleted, and keeps through
	 * pruneFetchCheckMoreList up to ten uids just below the smallest stored one. Their headers are
	 * inserted and the bodies fetched from the last header returned back to the first, progress
	 * counting 1 to n.
	 */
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
		List<String> notDeletedMail = searchAllUids( mailbox, true );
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
				for ( int i = list.size() - 1 ; i >= 0 ; i-- ){
					MailMessage mailMessage = list.get( i );
					updateProgressStatus( getDownloadingStatus( list.size() - i, list.size(), "" ));
					fetchInfo( mailbox, mailMessage.subject, mailMessage.id, 0 );
				}
			}
		}
	}

	/**
	 * Refetches one message's body. An IOException while reconnecting records the fetch as not
	 * done (when noRetry is 0) and propagates; any other connect error records it and fetchInfo is
	 * still tried.
	 */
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

	/**
	 * Fetches the structure of one message and stores its text part. Without a uid, pending
	 * requests are sent first, since a uid lookup may supply it; if requests remain or there is
	 * still no uid, the message is recorded as not done. The result of processFetchInfo then
	 * records done (1) or not done (0) through updateMessageDone.
	 */
	private void fetchInfo( Mailbox mailbox , String uid , long msgid  ,  int noRetry ) throws Exception{
		try {
			String tag = getMSGID();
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
			if(mMailbox == null || !(mailbox.getUndecodeName().equals( mMailbox.getUndecodeName() ))){
				selectMailbox( mailbox );
			}
			issue( String.format("%s UID FETCH %s (BODYSTRUCTURE)", tag , uid ));
			List< ImapString > list = readResponse( tag );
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

	/**
	 * Reads a UID FETCH ... (BODYSTRUCTURE) reply. The tagged line and untagged lines without
	 * BODYSTRUCTURE are removed and the rest joined, so a structure split over literal lines
	 * becomes one string. From it come the uid, the structure parsed by IMap4Body, the sizes
	 * stored on the message row, the attachment rows and, if not stored yet, the fetch of the
	 * preferred text part.
	 */
	private boolean processFetchInfo(List< ImapString > list, long msgid, final String tag ) throws IOException {
		int lineCount = list.size();

		if ( lineCount == 0 ) {
			return false;
		}

		final ImapString lastLine = list.get( lineCount - 1 );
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

			ImapString line = list.get( i );
			if (line.toString().startsWith( tag + " " + STR_OK.toString() ))
				list.remove(i);
			else if( line.toString().startsWith( STR_STAR.toString() + " " )){
				if(!line.toString().toLowerCase().contains( "bodystructure" )){
					list.remove( i );
				}
			}
		}
		for (int i=0 ; i<list.size() ; i ++){
			 preparebody.append(list.get( i ).trimEnd().toString()) ;
		 }
		// Nothing left means the server no longer has the message: the row is marked _del 1 and
		// false returned.
		if (list.size() ==0){
			ContentValues values = new ContentValues();
			values.put( "_del" , 1 );
			try{
				MailProvider.instance().update( mSummariesUri , values , "_id = " + msgid , null );
				return false;
			} catch(RemoteException e) {
			}
		}
		// Example: "* 5 FETCH (UID 77 BODYSTRUCTURE (...))" splits into at most four; the fourth
		// piece without its outer parentheses is "UID 77 BODYSTRUCTURE (...)", whose words give
		// uid 77 and the structure inside the last parentheses.
		String[] arms = preparebody.toString().trim().split( " ", 4 );
		String result = arms[3].substring( 1, arms[3].trim().length() - 1 );
		 String[] params = result.split( " " , 4 );
		 String bodystructure = "" ;
		 if(params[0].equals( "UID" ) ){
			 uid = params[1];
			 if (params[2].equals( "BODYSTRUCTURE" ))
				 bodystructure = params[3].substring( 1, params[3].length() - 1 );
		 }
		 else{
			 // Items in the other order, "BODYSTRUCTURE (...) UID 77": the uid is the text after
			 // the last space, and the structure lies between the first '(' and the last ')'.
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

		// The text part chosen by the account's size setting (see getBodyInfoBySizeLimit); without
		// one, the index, type and size stay empty and 0.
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
				// The message row is found by uid in mMailbox, the folder fetchInfo selected, and
				// gets the part size, the display size and whether a mixed attachment exists.
				Cursor c = MailProvider.instance().query(MailProvider.sMessagesURI, new String[] { "_id" }, String.format("_mailboxId = '%d' AND _account = '%d' AND _uid = ?", Long.valueOf(mMailbox.getMailboxId()) , Long.valueOf(mAccount.id) ), new String[] { uid }, null);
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
			// The text part is fetched only when no inline part of that type (empty file name) is
			// stored yet; otherwise, and for other types, true is returned without a fetch.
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

	/**
	 * Fetches the start of the chosen text part together with some headers and the flags.
	 * sizeLimit -1 takes up to 1 048 576 bytes (1 MB); 0 fetches nothing and stores an empty part;
	 * any other value is in KB, so 50 gives <0.51200>. BODY.PEEK leaves the server's \Seen flag
	 * unchanged.
	 */
	private boolean fetchPartWithSize( String uid , String index ,String type , String typename , String encode , int totalSize , int incAtta ) throws IOException {

		final String tag = getMSGID();
		if(mAccount.sizeLimit == -1)
			issue( String.format("%s UID FETCH %s (INTERNALDATE RFC822.SIZE FLAGS BODY.PEEK[HEADER.FIELDS (subject from date to cc)] BODY.PEEK[%s]<0.%d>)", tag, uid, index, 1048576));
		else if(mAccount.sizeLimit == 0){
			return processfetchPartWithHeaderOnly(uid, type, typename, encode, totalSize, incAtta , tag , index);
		}
		else
			issue( String.format("%s UID FETCH %s (INTERNALDATE RFC822.SIZE FLAGS BODY.PEEK[HEADER.FIELDS (subject from date to cc)] BODY.PEEK[%s]<0.%d>)", tag, uid, index, mAccount.sizeLimit*1024));

		final List< ImapString > list = readResponse( tag );

		return processfetchPartWithSize(uid, list, type, typename, encode, totalSize, incAtta , tag ,index);
	}


	/**
	 * Stores an empty text part for the message, so the next processFetchInfo finds it stored and
	 * does not fetch it; false when the message row is not found.
	 */
	private boolean processfetchPartWithHeaderOnly(String uid , String type , String typename , String encode , int totalSize , final int incAtta , final String tag , String index ){
		boolean bSuccess = false ;
		try {
			ContentProviderClient ciR = MailProvider.instance();
			Cursor c = ciR.query(MailProvider.sMessagesURI, new String[] { "_id" }, String.format("_mailboxId = '%d' AND _account = '%d' AND _uid = ?", Long.valueOf(mMailbox.getMailboxId()), Long.valueOf(mAccount.id) ), new String[] { uid }, null);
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
				ContentProviderClient c3 = MailProvider.instance();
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

	/**
	 * Reads the partial fetch reply. The first untagged FETCH line matching MAIL_STATUS_HEADER
	 * gives a byte count (its group 2); a line starting " BODY[" opens the body literal and its
	 * count replaces that one. All other lines go to the part parser, which decodes the text. The
	 * message row's sizes are updated and the text part inserted; true once the insert succeeds.
	 */
	private boolean processfetchPartWithSize(String uid, List< ImapString > list , String type ,
					    					 String typename , String encode , int totalSize , final int incAtta ,
											 final String tag , String index){
		boolean bSuccess = false ;

		final int lineCount = list.size();

		if ( lineCount == 0 ) {
			return false;
		}
		final ImapString lastLine = list.get( lineCount - 1 );
		String[] armsgs = lastLine.toString().split(" ");
		if ( armsgs.length < 2 || ((armsgs.length > 1 ) && (armsgs[1].compareTo(STR_OK.toString()) != 0 ))) {
			return false;
		}
		final ArrayList<ImapString> getList =  new ArrayList<ImapString>( );

		boolean getMessageContent = false;
		boolean readSeen = false;
		int receiveByteCount = 0;

 		for (int i = 0; i < lineCount-1; i++ ) {

			final ImapString line = list.get(i);
			Matcher m ;
			Matcher m2 ;
			boolean isAnswered = false;
			int flags = 0;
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
					receiveByteCount = Integer.valueOf(totalbyte);
				} else if(getMessageContent){
					getList.add(line);
				}
			}else{
				// A line starting with " BODY[" opens the literal body; its byte count is taken
				// from that line. Every non-untagged line, that one included, is collected, so the
				// part parser can tell the body literal from the header literal in either order.
				if(!line.toString().startsWith(" BODY["))
					getList.add(line);
				else{
					getList.add(line);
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
			// Untagged lines after the literal data, such as a trailing FETCH with FLAGS, are cut
			// off before parsing.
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
				// A count under 1 MB is stored as read; at 1 MB or more the full part size is
				// stored instead. Example: 2 000 bytes received gives 2 000.
				values.put("_readsize", (receiveByteCount < 1048576) ? receiveByteCount : totalSize);
				values.put("_readtotalsize", totalSize);
				values.put("_downloadtotalsize", (receiveByteCount < 1048576) ? receiveByteCount : totalSize);
				values.put("_incAttachment", incAtta);
				values.put("_uid", uid);
				values.put("_mailboxId", Long.valueOf(mMailbox.getMailboxId()));
				ContentProviderClient cp = MailProvider.instance();
				Cursor c = cp.query(MailProvider.sMessagesURI, new String[] { "_id" }, String.format("_mailboxId = '%d' AND _account = '%d' AND _uid = ?", Long.valueOf(mMailbox.getMailboxId()), Long.valueOf(mAccount.id) ), new String[] { uid }, null);
				if (c.getCount() > 0) {
							c.moveToNext();
							myID = c.getLong(c.getColumnIndexOrThrow("_id"));
				}
				c.close();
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
			ContentProviderClient c2 = MailProvider.instance();
			c2.insert(MailProvider.sPartsURI, values2);
			bSuccess = true ;
		} catch (DeadObjectException e){

		} catch ( RemoteException e){

		}
		return bSuccess;
	}

	/**
	 * Claims a message for fetching: false when _done is 1; otherwise _done moves from 0 to 2 and
	 * true is returned only if a row changed, so a row already at 2 is not fetched twice. A
	 * provider error returns false.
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
	 * The stored uid of the message row, or null when the row is missing or on a provider error.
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
	/**
	 * Orders uid strings by numeric value, nulls first: "9" comes before "10", which plain string
	 * order would reverse. Both strings must parse as long, otherwise NumberFormatException is
	 * thrown.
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
		// Size shown for a message, summing the parts of the structure table. With sizeLimitIndex
		// 1 or 2 (plain text preferred) an inline HTML part is left out when plain text exists;
		// otherwise an inline plain part is left out when HTML exists. Example: plain 1 200, HTML
		// 3 400 and a file of 50 000 give 51 200 with index 1 and 53 400 otherwise.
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
	 * Inserts one part row per file part (isfile not "0") of the structure, with type, name, size,
	 * content id and section index. Sections already stored for the message are skipped, so
	 * running it again for the same message adds nothing. Nothing happens when the structure has
	 * no attachment.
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
			Logger.e("ImapServer", "error", rex);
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

		ContentProviderClient provider = MailProvider.instance();
		// An empty map means no mail in the window on the server: every fetched row of the mailbox
		// is deleted at once and null returned.
		if (validUidList.size() == 0) {
			try {

				String selection = String
						.format("_account = '%d' AND _mailboxId = '%d' AND _uid is not null",
								Long.valueOf(mAccount.id), Long.valueOf(mMailbox.getMailboxId()));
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
					Long.valueOf(mMailbox.getMailboxId()));
			cursor = provider.query(MailProvider.sMessagesURI, new String[] { "_id", "_uid" },
					selection, null, null);
			if (cursor != null) {
				// Stored rows whose uid the server did not report are marked _del 2 (removed later
				// by deleteMailMarkedToDelete); stored uids are taken out of the map, so what
				// remains is new.
				while (cursor.moveToNext()) {

					long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					String uidStr = cursor.getString(cursor.getColumnIndexOrThrow("_uid"));
					if (uidStr != null && !"".equals(uidStr)) {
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
						+ "AND _internaldate < '%d'", Long.valueOf(mAccount.id), Long.valueOf(mMailbox.getMailboxId()),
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

		// The new uids, sorted ascending by number.
		String[] keys = validUidList.keySet().toArray(new String[0]);
		List<String> retArray = Arrays.asList(keys);
		Collections.sort(retArray, new StringComparator());
		ret = retArray;
		return ret;
	}

	/**
	 * used for pending request feature
	 */

	private HashMap<String, Object> getPendingFetchMailMap(HashMap<String, Integer> uidMapForFetchedUid) {

		// Reads the queued request 6 rows (uids to fetch later) of the selected mailbox. With a
		// map, the uids the server still reports are returned and the others deleted from the
		// table; with null, all are returned. Only the keys of the result are used.
		ContentProviderClient provider = MailProvider.instance();
		HashMap<String, Object> pendingFetchMailMap = new HashMap<String, Object>();
		Cursor cursor = null;
		ArrayList<String> invalidatePendingFetchMailUidList = new ArrayList<String>();
		String selection = String.format("_accountId = '%d' AND _fromMailboxId = '%d' "
				+ "AND _request = '%d'", Long.valueOf(mAccount.id), Long.valueOf(mMailbox.getMailboxId()),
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
			Logger.d("ImapServer", "catch exception", e);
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
								.valueOf(mMailbox.getMailboxId()), Integer
								.valueOf(6),
						invalidateUids);
				provider.delete(MailProvider.sPendingRequestURI, selection, null);
			} catch (RemoteException e) {
				Logger.e("ImapServer", "catch exception", e);
			}
		}

		return pendingFetchMailMap;
	}

	/**
	 * Drops every queued request 6 of the mailbox.
	 */
	private void clearPendingFetchMailRequest(Mailbox mailbox) {
		String selection = String.format("_accountId = '%d' AND _fromMailboxId = '%d' AND _request = '%d'", Long
				.valueOf(mAccount.id), Long.valueOf(mailbox.getMailboxId()), Integer
				.valueOf(6));
		ContentProviderClient provider = MailProvider.instance();
		try {
			provider.delete(MailProvider.sPendingRequestURI, selection, null);
		} catch (RemoteException e) {
			Logger.d("ImapServer", "catch exception", e);
		}
	}

	/**
	 * Queues a request 6 row for each uid that is neither queued already nor just taken out of the
	 * queue to be fetched now.
	 */
	private void insertPendingFetchMailRequest(List<String> uidListForFetch,
			HashMap<String, Object> pendingFetchMailMap,
			HashMap<String, Object> pendingFetchMailMapRemoved) {

		ArrayList<ContentValues> insertDataValueList = new ArrayList<ContentValues>();
		for (String uid : uidListForFetch) {
			if ((pendingFetchMailMap != null && pendingFetchMailMap.containsKey(uid))
					|| (pendingFetchMailMapRemoved != null && pendingFetchMailMapRemoved
							.containsKey(uid))) {
				continue;
			}
			ContentValues value = new ContentValues();
			value.put("_accountId", Long.valueOf(mAccount.id));
			value.put("_request", Integer
					.valueOf(6));
			value.put("_fromMailboxId", Long.valueOf(mMailbox.getMailboxId()));
			value.put("_uid", uid);
			insertDataValueList.add(value);
		}

		if (insertDataValueList.size() > 0) {
			ContentValues[] insertDataValueArr = insertDataValueList
					.toArray(new ContentValues[] {});
			ContentProviderClient provider = MailProvider.instance();
			try {
				provider.bulkInsert(MailProvider.sPendingRequestURI, insertDataValueArr);
			} catch (RemoteException e) {
				Logger.d("ImapServer", "catch exception", e);
			}
		}

	}

	/**
	 * Chooses which uids of a full UID SEARCH, ascending, to fetch. Stored rows the server lacks
	 * are marked _del 2. Walking from the newest uid down, up to the account's fetch count,
	 * unstored uids are fetched and earlier deleted ones do not count. If the walk ends without
	 * meeting a synced row and the next older uid is not stored, older stored mail is cleared;
	 * queued request 6 uids are appended.
	 */
	private List<String> pruneFetchRefreshList(List<String> uidListForFetchedUid) {
		List<String> ret = null;
		if (null == uidListForFetchedUid) {
			return ret;
		}

		ContentProviderClient provider = MailProvider.instance();
		if (uidListForFetchedUid.size() == 0) {
			try {

				String selection = String
						.format("_account = '%d' AND _mailboxId = '%d' AND _uid is not null",
								Long.valueOf(mAccount.id), Long.valueOf(mMailbox.getMailboxId()));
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
		// Every server uid starts mapped to null (not stored); the loop below sets SYNCED,
		// NOTSYNCED or DELETED from the stored rows, DELETED whenever _del is 1.
		HashMap<String, Integer> uidMapForFetchedUid = new HashMap<String, Integer>();
		Integer SYNCED = new Integer(1);
		Integer NOTSYNCED = new Integer(0);
		Integer DELETED = new Integer(2);
		for (int i = 0; i < size; i++) {
			uidMapForFetchedUid.put(uidListForFetchedUid.get(i), null);
		}
		HashMap<String, Object> pendingFetchMailMap = getPendingFetchMailMap(uidMapForFetchedUid);
		HashMap<String, Object> pendingFetchMailMapRemoved = new HashMap<String, Object>();
		HashMap<String, Integer> uidMapFromProvider = uidMapForFetchedUid;

		Cursor cursor = null;
		List<String> deleteInboxIList = new ArrayList<String>();
		try {
			String selection = String.format(
					"_account = '%d' AND _mailboxId = '%d'", Long.valueOf(mAccount.id),
					Long.valueOf(mMailbox.getMailboxId()));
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
		boolean reachSyncedUid = false;
		ArrayList<String> notSyncedUidList = new ArrayList<String>();
		// Example with fetch count 3 and server uids ..., 8, 9, 10, 11, where 10 is stored with
		// _del 1 and the rest are new: 11 counts 1, 10 counts and is taken back, 9 counts 2, 8
		// counts 3, so 11, 9 and 8 are fetched.
		for (; i >= 0 && (count < mAccount.getFetchMailNum(mContext)); i--) {
			String apart = uidListForFetchedUid.get(i);
			Integer ret1 = uidMapFromProvider.get(apart);
			count++;
			if (ret1 == null) {
				// A uid fetched now leaves the queue and is remembered, so it is neither fetched
				// twice nor queued again.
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

		// Older mail remains on the server, no synced row was met and the next older uid is not
		// stored, so the stored rows do not join the new ones. The queue is cleared and stored
		// rows are deleted except the unsynced ones in the window; rows without a uid survive,
		// since NOT IN never matches NULL.
		if (i >= 0 && !reachSyncedUid) {
			String apart = uidListForFetchedUid.get(i);
			Integer ret1 = uidMapFromProvider.get(apart);
			if (ret1 == null) {
				clearPendingFetchMailRequest(mMailbox);
				pendingFetchMailMap.clear();
				if (notSyncedUidList.size() > 0) {
					try {
						String uidStr = combine(notSyncedUidList, ",", true);
						String selection = String
								.format("_account = '%d' AND _mailboxId = '%d' AND _uid "
										+ "not in (%s)", Long.valueOf(mAccount.id), Long
										.valueOf(mMailbox.getMailboxId()), uidStr);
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
					// With no unsynced rows in the window, the mailbox's messages are removed
					// through MailProvider.deleteMessagesByMailbox.
					MailProvider.deleteMessagesByMailbox(mAccount.id, mMailbox.getMailboxId());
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

		// Uids queued earlier by checkMore that the server still has are fetched too, after the
		// new ones.
		Set<String> uidSet = pendingFetchMailMap.keySet();
		for (String uid : uidSet) {
			uidListForFetch.add(uid);
		}
		ret = uidListForFetch;
		return ret;
	}

	/**
	 * Stores the uid in the selected mailbox row's _lastuid; the search methods pass "" after a
	 * failed search.
	 */
	public void updateLastUid(String lastuid) {
		ContentProviderClient provider = MailProvider.instance();
		ContentValues cv = new ContentValues();
		cv.put("_lastuid", lastuid);
		try {
			provider.update(Uri.parse(MailProvider.sMailBoxURI + "/" + mMailbox.getMailboxId()), cv, null, null);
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
			c = MailProvider.instance().query(MailProvider.sMessagesURI,
					new String[] { "min(abs(_uid)) as _minuid" },
					String.format("_mailboxId = '%d' AND _account = '%d'",
							Long.valueOf(mMailbox.getMailboxId()), Long.valueOf(mAccount.id)), null, null);
		} catch (RemoteException e2) {
			e2.printStackTrace();
		}
		if (c != null) {
			if (c.moveToNext()) {
				String minUid = String.valueOf(c
						.getLong(c.getColumnIndexOrThrow("_minuid")));
				int index;
				// Example: server uids 3, 5, 8, 12, 20 with 12 the smallest stored: 12 and
				// everything after it are removed, leaving 3, 5, 8. When the smallest stored uid
				// is not in the list, nothing is removed here.
				index = uidListForFetchedUid.indexOf(minUid);

				if (index != -1) {
					for (int i = uidListForFetchedUid.size() - 1; i >= index; i--)
						uidListForFetchedUid.remove(i);
				}
			}
			c.close();
		}

		// keep only the last 10 uids
		for (int i = (uidListForFetchedUid.size() - 1 - 10); i >= 0; i--) {
			// Removes size - 10 entries from the front, so the 10 highest of those left stay: 25
			// entries become the last 10, and 10 or fewer stay as they are.
			uidListForFetchedUid.remove(i);
		}
		// The uids are queued as request 6 as well, skipping those already queued;
		// pruneFetchRefreshList adds queued uids the server still has to its fetch list.
		HashMap<String, Object> pendingFetchMailMap = getPendingFetchMailMap(null);
		insertPendingFetchMailRequest(uidListForFetchedUid, pendingFetchMailMap, null);
		return;
	}

	/**
	 * One UID FETCH for all the uids (comma-joined, unquoted) with date, size, flags and selected
	 * headers; BODY.PEEK leaves \Seen unchanged. Returns null when the list is empty or the reply
	 * is not OK.
	 */
	private List<MailMessage> fetchHeader(Mailbox mailbox, List<String> uids) throws Exception {
		List<MailMessage> ret = null;
		if (null == mMailbox || !mailbox.getUndecodeName().equals(mMailbox.getUndecodeName())) {
			selectMailbox(mailbox);
		}

		if (uids.size() > 0) {
			String msgid = getMSGID();
			issue(String.format("%s UID FETCH %s (INTERNALDATE RFC822.SIZE FLAGS BODY.PEEK[HEADER.FIELDS (subject from date content-type to cc message-id references importance)])", msgid, combine(uids, ",",
					false)));
			List<ImapString> bss = readResponse(msgid);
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
		if (null == mMailbox || !mailbox.getUndecodeName().equals(mMailbox.getUndecodeName())) {
			selectMailbox(mailbox);
		}
		if (uids.size() > 0) {
			// One tag serves every batch; each reply is read up to that tag before the next batch
			// is sent. 250 uids with limit 100 go out as uids 0–99, 100–199 and 200–249. A failed
			// batch returns null, while rows inserted by earlier batches stay.
			String msgid = getMSGID();
			int len = uids.size();
			for (int i = 0; i < len; i = i + sizeLimit) {
				issue(String.format("%s UID FETCH %s (INTERNALDATE RFC822.SIZE FLAGS BODY.PEEK[HEADER.FIELDS (subject from date content-type to cc message-id references importance)])", msgid, combine(uids,
						",", false, i, sizeLimit)));

				List<ImapString> bss = readResponse(msgid);

				ret = processFetchHeader(bss);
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

    /**
     * Turns a header FETCH reply into message rows. A "* n FETCH (...)" line starts a message and
     * gives UID, RFC822.SIZE, FLAGS and INTERNALDATE; the header literal lines follow; a lone ")"
     * or a closing line with FLAGS, UID or RFC822.SIZE (items a server may send after the literal)
     * ends it. Headers are then unfolded and extracted and a row inserted with _done 0. Returns
     * the rows, or null for an empty or failed reply.
     */
    private List<MailMessage> processFetchHeader(List<ImapString> list) throws IOException {
        int size = list.size();
        List<MailMessage> out;
        mUnreadSize = 0;

        if (size == 0) {
            out= null;
        } else {
            ImapString lastLine = list.get(size - 1);
            String[] token = lastLine.toString().split(" ");

            if (token.length < 2 || (token.length > 1 && token[1].compareTo(STR_OK.toString()) != 0)) {
                out= null;
            } else  {
                List<ImapString> listBS     = new ArrayList<ImapString>();
                String nowUid               = "";
                int nowSize                 = 0;
                boolean readFlag            = false;
                String internaldate         = "";
                Calendar indate             = Calendar.getInstance();
                List<MailMessage> metas     = new ArrayList<MailMessage>();
                String from;
                String fromEmail;
                String to;
                String cc;
                String subject;
                Calendar date;
                String messageid;
                String references;
                String contentType;
                int importance;
                String group;
                ContentValues values;
                // The stop flag is checked for each line, so a stop ends the loop and returns the
                // rows inserted so far.
                for (int i = 0; i < size - 1 && !isStop(); i++) {
                    ImapString line = list.get(i);

                    if (line.startsWith(STR_STAR)) {
                        String[] splitStr = line.toString().trim().split(" ", 4);
                        if (splitStr.length >= 4 && "FETCH".equals(splitStr[2])) {
                            listBS.clear();
                            Matcher m = Regex.MAIL_STATUS_HEADER.matcher(line.toString());
                            boolean found = m.find();
                            if (found) {
                                String match = m.group(1);
                                ArrayList<String> pairs = new ArrayList<String>();
                                pairs = Util.parsePairString(match);
                                //UID
                                if (Util.getValueString(pairs, "UID") != null)
                                    nowUid = Util.getValueString(pairs, "UID");
                                //SIZE
                                if (Util.getValueString(pairs, "RFC822.SIZE") != null)
                                    nowSize = Integer.valueOf(Util.getValueString(pairs, "RFC822.SIZE"));
                                //FLAGS
                                if (Util.getValueString(pairs, "FLAGS") != null
                                        && Util.getValueString(pairs, "FLAGS").contains("\\Seen"))
                                    readFlag = true;
                                //INTERNALDATE
                                if (Util.getValueString(pairs, "INTERNALDATE") != null)
                                    internaldate = Util.getValueString(pairs, "INTERNALDATE");
                                indate = DateParser.parse(internaldate.trim());
                                Integer.valueOf(m.group(2));
                            }
                        }
                       continue;
                    }
                    String str = line.toString().trim();
                    if (str == null || !(str.equals(")") || (str.endsWith(")") && (str.contains("FLAGS") || str.contains("UID") || str.contains("RFC822.SIZE"))))) {
                        listBS.add(line);
                    } else {

                        if (str.length() > 1) {
                            Matcher m = Regex.MAIL_STATUS_END.matcher(line.toString());
                            boolean found = m.find();
                            if (found) {
                                String match = m.group(1);
                                ArrayList<String> pairs = new ArrayList<String>();
                                pairs = Util.parsePairString(match);
                                //UID
                                if (Util.getValueString(pairs, "UID") != null)
                                    nowUid = Util.getValueString(pairs, "UID");
                                //SIZE
                                if (Util.getValueString(pairs, "RFC822.SIZE") != null)
                                    nowSize = Integer.valueOf(Util.getValueString(pairs, "RFC822.SIZE"));
                                //FLAGS
                                if (Util.getValueString(pairs, "FLAGS") != null
                                        && Util.getValueString(pairs, "FLAGS").contains("\\Seen"))
                                    readFlag = true;
                                //INTERNALDATE
                                if (Util.getValueString(pairs, "INTERNALDATE") != null)
                                    internaldate = Util.getValueString(pairs, "INTERNALDATE");
                                indate = DateParser.parse(internaldate.trim());
                            }
                        }

                        int headerBreak = Util.unfoldLines((ArrayList<ImapString>) listBS, true);
                        HashMap<String, String> headers = new HashMap<String, String>(headerBreak);

                        Headers.extract((ArrayList<ImapString>) listBS, headerBreak, headers);
                        from = headers.get("from");
                        fromEmail = headers.get("fromEmail");
                        to = headers.get("to");
                        cc = headers.get("cc");
                        subject = headers.get("subject");
                        date = DateParser.parse(headers.get("date"));
                        contentType = headers.get("content-type");
                        messageid = headers.get("message-id");
                        importance = MailCommon.getImportanceValue(headers.get("importance"));
                        references = headers.get("references");
                        long[] nPsuedoGroupId = new long[1];
                        if (messageid != null) {
                            // Angle brackets are removed: "<abc@host>" is stored as "abc@host".
                            messageid = messageid.trim().replaceAll("<", "");
                            messageid = messageid.replaceAll(">", "");
                        }

                        ContentProviderClient cp = MailProvider.instance();
                        long thisMessageId = 0;
                        Cursor c = null;
                        try {
                           	Bundle tmpbundle = separateSubject(subject);
                           	subject = tmpbundle.getString("subject");
                       		String mSubjType = tmpbundle.getString("prefix");

                            if (date == null)
                                date = Calendar.getInstance();

                            if (indate == null) indate = date;//preventing null INTERNALDATE

                            // Skip mails older than the fetch-days window when the server cannot search by date
                            if (mAccount.fetchMailType == 1 && mIsNotSupportSearch
                                    && mBeginningTimeMillis>Long.valueOf(indate.getTimeInMillis())) {
                                continue;
                            }

                            // Conversation group from the addresses, subject and References; the
                            // pseudo group id comes back through the one-element array.
                            group = ConversationGrouper.computeGroup(from, to, subject, cc, null, references, nPsuedoGroupId);

                            values = new ContentValues();
                            values.put("_account", mAccount.id);
                            values.put("_from", from.equals("") ? null : from);
                            values.put("_fromEmail", fromEmail);
                            values.put("_to", to);
                            values.put("_cc", cc);
                            values.put("_subject", subject);
                            values.put("_subjtype", mSubjType);
                            values.put("_importance", importance);
                            values.put("_date", date.getTimeInMillis());
                            values.put("_internaldate", indate.getTimeInMillis());
                            values.put("_read", readFlag ? 1 : 0);
                            values.put("_readsize", 0);
                            values.put("_readtotalsize", 0);
                            values.put("_downloadtotalsize", 0);
                            values.put("_messagesize", 0);
                            values.put("_incAttachment", 0);
                            values.put("_uid", nowUid);
                            values.put("_messageid", messageid);
                            values.put("_references", references);
                            values.put("_group", group);
                            values.put("_groupPseudo", nPsuedoGroupId[0]);
                            values.put("_mailboxId", mMailbox.getMailboxId());
                            values.put("_done", 0);

                            try {
                                Uri uri = cp.insert(mSummariesUri, values);
                                thisMessageId = ContentUris.parseId(uri);
                                if (!readFlag) mUnreadSize++;
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            // The uid goes in as the second constructor argument, which the
                            // callers read back as subject.
                            MailMessage meta = new MailMessage(thisMessageId, nowUid, null);
                            metas.add(meta);

                        } finally {
                            if (c!=null && !c.isClosed()) c.close();
                        }
                        // Per-message values are reset for the next FETCH.
                        listBS.clear();
                        readFlag = false;
                        nowUid = "";
                        nowSize = 0;
                    }

                }//end for
                out= metas;
            }// end if
        }
        
        return out;
    }//end processFetchHeader

    /**
     * Uids held in the subject field of the fetched messages, nulls skipped.
     */
    private List<String> getUidList(List<MailMessage> metas) {
        List<String> uids = new ArrayList<String>();
        int size = metas.size();
        for (int i = 0; i < size; ++i) {
            MailMessage meta = metas.get(i);
            if (meta.subject != null) {
                uids.add(meta.subject);
            }
        }
        return uids;
    }
    
    /**
     * Row ids as strings, skipping -1.
     */
    private List<String> getMessageIdList(List<MailMessage> metas) {
        List<String> mids = new ArrayList<String>();
        int size = metas.size();
        for (int i = 0; i < size; ++i) {
            MailMessage meta = metas.get(i);
            if (meta.id != -1) {
                mids.add(String.valueOf(meta.id));
            }
        }
        return mids;
    }

    /**
     * Joins the non-null tokens with the separator. With escape each is SQL-quoted, so "4" and "9"
     * give "'4','9'" for an IN clause; without it they give "4,9", an IMAP uid set. An empty list
     * gives "".
     */
    final String combine(List<String> tokens, String seperator, boolean escape) {
        String out;
        final StringBuilder fetchStr = new StringBuilder();
        if (tokens.size() <= 0) {
        	out= "";
        } else {
            if (tokens.size() > 0) {
                String value = tokens.get(0);
                if (value != null ) {
                    fetchStr.append(escape ? DatabaseUtils.sqlEscapeString(tokens.get(0)) : tokens.get(0));
                }
            }
            for (int i = 1; i < tokens.size(); i++) {
                String value = tokens.get(i);
                if (value != null ) {
                    fetchStr.append(seperator);
                    if (escape) {
                        fetchStr.append(DatabaseUtils.sqlEscapeString(tokens.get(i)));
                    } else {
                        fetchStr.append(tokens.get(i));
                    }
                }
            }
            out= fetchStr.toString();
        }
        
        return out;
    }	//end combine

    /**
     * Joins at most amount tokens starting at offset: tokens a to e with offset 2 and amount 2
     * give "c,d". The end is clipped to the list size, and an offset past the end gives "".
     */
    final String combine(List<String> tokens, String seperator, boolean escape, int offset, int amount) {
    	String out;
        
        final StringBuilder fetchStr = new StringBuilder();
        if (tokens.size() <= 0) {
        	out= "";
        } else if (offset >= tokens.size()) {
        	out= "";
        } else {
        	
	        if (tokens.get(offset) != null ) {
	        	fetchStr.append(escape ? DatabaseUtils.sqlEscapeString(tokens.get(offset)) : tokens.get(offset));
	        }
	        
	        int mEnd = (offset+amount); 
	        mEnd = mEnd>tokens.size() ? tokens.size() : mEnd; 
	        for (int i = offset + 1; i < mEnd; i++) {
                if (tokens.get(i) != null ) {
                	fetchStr.append(seperator);
	            	if (escape) {
	            		fetchStr.append(DatabaseUtils.sqlEscapeString(tokens.get(i)));
	            	} else {
	            		fetchStr.append(tokens.get(i));
	            	}
            	}
	        }//end for
	        out= fetchStr.toString();
        }
        
        return out;
	}	//end combine
    
    /** The uids of the mailbox that are not deleted on the server (UID SEARCH). */
    protected List<String> searchAllUids(Mailbox mailbox, boolean fetchAll) throws Exception {
        if (mMailbox == null || !mailbox.getUndecodeName().equals(mMailbox.getUndecodeName())) {
            selectMailbox(mailbox);
        }
        String tag = getMSGID();
        // A UID range of 1:* covers every uid; NOT DELETED leaves out messages flagged \Deleted
        // but not expunged yet. The result is ascending, or null when the reply is empty or not
        // OK.
        issue(String.format("%s UID SEARCH UID 1:* NOT DELETED", tag));
        List<ImapString> list = readResponse(tag);
       
        List<String> notDeletedMail = processSEARCHNOTDELETED(list);
        
        return notDeletedMail;
    }
    
    /**
     * Search mail function only used by last fetch days.
     * In fact, it is used to get not deleted mail.
     */
    private Map<String, Byte> searchNotDeletedMailByDate(Mailbox mailbox) throws Exception {
        // Lists uids within the sync window: UID SEARCH SINCE the window start, or a search of
        // every message not deleted when the option is -1. If that reply is not OK,
        // mIsNotSupportSearch is set and a plain search is sent instead, from the smallest stored
        // uid when stored mail reaches back to the window start, else over all messages; the
        // window is then applied locally. Returns uid keys, or null on failure.
        if (mMailbox == null || !mailbox.getUndecodeName().equals(mMailbox.getUndecodeName())) {
            selectMailbox(mailbox);
        }
        Calendar cal = Calendar.getInstance();
        
        String tag = getMSGID();
        {
            mIsNotSupportSearch = false;
            mBeginningTimeMillis= System.currentTimeMillis()-86400L*mAccount.getSyncOptionValue(mContext, mailbox, TAG)*1000L;
            if (mAccount.getSyncOptionValue(mContext, mailbox, TAG) != -1) {
                cal.setTimeInMillis(mBeginningTimeMillis);
                Date sinceDate = cal.getTime();

                // IMAP dates are day, English month abbreviation and four-digit year joined by
                // hyphens, which this pattern with Locale.ENGLISH produces in any device language.
                SimpleDateFormat sdf = new SimpleDateFormat("d-MMM-yyyy", Locale.ENGLISH);
                String sinceDateStr = sdf.format(sinceDate);
                
                issue(String.format("%s UID SEARCH SINCE %s NOT DELETED", tag, sinceDateStr));
            } else {
                /** It only gets all not deleted mails. **/
                issue(String.format("%s UID SEARCH 1:* NOT DELETED", tag));
            }//end if-else
            
        }
        List<ImapString> list = readResponse(tag);
        
        /** Check if the IMAP server supports search command. **/
        if (list == null) mIsNotSupportSearch = true;
        else if (list.size() == 0) mIsNotSupportSearch = true;
        else {
            ImapString lastLine = list.get(list.size() - 1);
            String[] token = lastLine.toString().split(" ");
            if (token.length < 2 || (token.length > 1 && token[1].compareTo(STR_OK.toString()) != 0)) mIsNotSupportSearch = true;
        }
                
        /** Un-support search command.   **/
        if (mIsNotSupportSearch) {
            tag = getMSGID();
            
            /** Check the earliest internal date of mails from this mailbox in DB.   **/
            long minInternalDate = getMinInternalDate();
            // Stored mail all newer than the window start leads to a search over everything;
            // otherwise the search starts at the smallest stored uid.
            if (minInternalDate>mBeginningTimeMillis) { /** UID SEARCH 1:* NOT DELETED */
                issue(String.format("%s UID SEARCH 1:* NOT DELETED", tag));
            } else { /** UID SEARCH {minUid}:* NOT DELETED */
                String minUid = getMinUid();
                issue(String.format("%s UID SEARCH UID %s:* NOT DELETED", tag, minUid));
            }
            
            list = readResponse(tag);
        }
        Map<String, Byte> notDeletedMailMap = processSearchNotDeletedByDate(list);
        return notDeletedMailMap;
    }
    
    /**
     * Smallest stored uid of the selected mailbox as text; "1" when the query gives no row, when
     * the minimum reads 0, or on a provider error.
     */
    private String getMinUid() {
        String minUid = "1";
        
        Cursor c = null;
        try {
            String where = String.format("_account = '%d' AND _mailboxId = '%d'", 
                    mAccount.id, mMailbox.getMailboxId());
            c = MailProvider.instance().query(
                    MailProvider.sMessagesURI, 
                    new String[] {"min(abs(_uid)) as minUid"}, 
                    where, 
                    null, 
                    null);
            if (c != null && c.moveToNext()) {
                long uid = c.getLong(c.getColumnIndexOrThrow("minUid"));
                //defense programming.
                if (uid == 0) uid = 1;
                minUid = String.valueOf(uid);
            }
            
        } catch (RemoteException e) {
            Logger.i("ImapServer", "catch RemoteException", e);
        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
                c = null;
            }
        }
        
        return minUid;
    }
    
    /**
     * Earliest stored internal date of the selected mailbox in ms; 0 when no row comes back or on
     * a provider error.
     */
    private long getMinInternalDate() {
        long minDate = 0;
        
        Cursor c = null;
        try {
            String where = String.format("_account = '%d' AND _mailboxId = '%d'", 
                    mAccount.id, mMailbox.getMailboxId());
            c = MailProvider.instance().query(
                    MailProvider.sMessagesURI, 
                    new String[] {"min(_internaldate) as minDate"}, 
                    where, 
                    null, 
                    null);
            if (c != null) {
                if (c.moveToNext()) {
                    minDate = c.getLong(c.getColumnIndexOrThrow("minDate"));
                }
                c.close();
                c = null;
            }
            
        } catch (RemoteException e) {
            Logger.i("ImapServer", "catch RemoteException", e);
            
            if (c != null) {
                c.close();
                c = null;
            }
        }
        
        return minDate;
    }
    
    /**
     * Collects the uids of every "* SEARCH ..." line into a map with value 1; null for an empty
     * reply or one that is not OK, which also clears the mailbox's _lastuid.
     */
    private Map<String, Byte> processSearchNotDeletedByDate(List<ImapString> list) {
        int size = list.size();
        
        final Map<String, Byte> notDeletedMailMap;
        if (size == 0) {
            notDeletedMailMap= null;
        } else {
            ImapString lastLine = list.get(size - 1);
            String[] token = lastLine.toString().split(" ");

            if (token.length < 2 || (token.length > 1 && token[1].compareTo(STR_OK.toString()) != 0)) {
                 updateLastUid("");
                 notDeletedMailMap= null;
            } else {
                notDeletedMailMap = new HashMap<String, Byte>();
                
                Byte one = new Byte((byte) 1);
                for (int i = 0; i < size - 1; i++) {
                    ImapString line = list.get(i);
                    String[] uids = line.toString().trim().split(" ", 3);

                    if (uids.length >= 3 && "SEARCH".equals(uids[1])) {
                        token = uids[2].split(" ");
                        if (token.length > 0) {
                            for (int j = 0; j < token.length; j+=1) {
                                notDeletedMailMap.put(token[j], one);
                            }
                        }
                    }
                }
            }// end if
        }
        
        return notDeletedMailMap;
    }
    
    /**
     * Same collection as a list, sorted ascending by number; the first (smallest) uid becomes
     * mLastUid and the mailbox's _lastuid. A failed reply clears _lastuid and gives null; an OK
     * reply without uids gives an empty list.
     */
    List<String> processSEARCHNOTDELETED(List<ImapString> list) {
        int size = list.size();
        final List<String> notDeletedMail;
        if (size == 0) {
             notDeletedMail= null;
        } else {
            ImapString lastLine = list.get(size - 1);
            String[] token = lastLine.toString().split(" ");

            if (token.length < 2 || (token.length > 1 && token[1].compareTo(STR_OK.toString()) != 0)) {
                updateLastUid("");
                notDeletedMail= null;
            } else {
                notDeletedMail = new ArrayList<String>();

                for (int i = 0; i < size - 1; i++) {
                    ImapString line = list.get(i);
                    String[] uids = line.toString().trim().split(" ", 3);

                    if (uids.length >= 3 && "SEARCH".equals(uids[1])) {
                        token = uids[2].split(" ");
                        if (token.length > 0) {
                            for (int j = 0; j < token.length; j+=1) {
                                notDeletedMail.add(token[j]);
                            }
                        }
                    }
                }

                //order:small -> big
                Collections.sort(notDeletedMail, new StringComparator());
                if (notDeletedMail.size()>0) {
                    mLastUid = notDeletedMail.get(0);
                    updateLastUid(mLastUid);
                }
            }
        }
        
        return notDeletedMail;
    }	//end processSEARCHNOTDELETED

    /**
     * Downloads the file parts of a message that are not on disk yet, each whole into a file; with
     * downloadImages only related (inline) parts. Parts are matched by message, file name and
     * section, since part id 0 is passed.
     */
    @Override
    public void fetchMultiAttachments(Mailbox mailbox, MailMessage message, boolean downloadImages) throws Exception {
        mSummariesUri = MailCommon.getSummariesWithMailboxUri(mailbox);
        probe();
        if (socketState == 1) {
            init();
        }
        
        if (mMailbox == null || !mailbox.getUndecodeName().equals(mMailbox.getUndecodeName()))
            selectMailbox(mailbox);
        
        ContentProviderClient cp = MailProvider.instance();
        
        String where;
        if (downloadImages) {
            where = String.format("_message = '%d' AND _filename <> '' AND _contenttype = '%d'", 
                    message.id, AttachmentType.TYPE_RELATED);
        } else {
            where = String.format("_message = '%d' AND _filename <> ''", 
                    message.id);
        }
        String[] projection = {
                "_id", 
                "_index", 
                "_encode",
                "_filename",
                "_mimetype",
                "_filepath"
        };
        
        Cursor c = null;
        try {
            c = cp.query(MailProvider.sPartsURI, projection, where, null, null);

            if (c != null) {
                boolean refreshMailbody = true;
                long startTimeStamp = -1;
                
                while (c.moveToNext()) {
                    String filePath = c.getString(c.getColumnIndexOrThrow("_filepath"));
                    if (filePath != null) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            continue; // if file exist, not to fetch
                        }
                    }
                    
                    c.getLong(c.getColumnIndexOrThrow("_id"));
                    final String index = c.getString(c.getColumnIndexOrThrow("_index"));
                    
                    final String encode = c.getString(c.getColumnIndexOrThrow("_encode"));
                    final String fileName = c.getString(c.getColumnIndexOrThrow("_filename"));
                    final String mimeType = c.getString(c.getColumnIndexOrThrow("_mimetype"));
                    
                    if (refreshMailbody) {
                        refreshMailbody = false;
                        startTimeStamp  = System.currentTimeMillis();
                    }
                    fetchPartByUidInternal(mailbox, message.subject, message.id, 0L, index, encode, fileName, mimeType, true);
                    
                    long time = System.currentTimeMillis() - startTimeStamp;
                    // Screens are told about new parts after 10 s or more of downloading and once
                    // at the end: with parts of 4 s each, a reload follows the third (12 s), and
                    // the timer restarts with the next part.
                    if (time >= 10*1000) {
                        reloadMailbody();
                        refreshMailbody = true;
                    }
                }//end while
                c.close();
                c= null;
                
                if (!refreshMailbody) {
                    reloadMailbody();
                }
            }		//end if

        } catch (RemoteException e) {
            Logger.i("ImapServer", "catch RemoteException", e);
            
            if (c != null) {
                c.close();
                c= null;
            }

        }
    }//end fetchMultiAttachments

    /**
     * Fetches one part on request: reconnects if needed, selects the folder when another one is
     * selected, then fetches and stores the part.
     */
    @Override
    public void fetchPartByUid(Mailbox mailbox, String uid, long msgId, long partId, final String index, final String encode, final String charsetOrfilename, final String mimetype, boolean notCheckPartsTable) throws Exception {
        mSummariesUri = MailCommon.getSummariesWithMailboxUri(mailbox);
        probe();
        if (socketState == 1) {
            init();
        }
        
        if (mMailbox == null || !mailbox.getUndecodeName().equals(mMailbox.getUndecodeName()))
            selectMailbox(mailbox);
        fetchPartByUidInternal(mailbox, uid, msgId, partId, index, encode, charsetOrfilename, mimetype, notCheckPartsTable);
    }

    /**
     * Open only when both streams exist and the socket is connected and not closed; socketState is
     * not consulted.
     */
    @Override
    public boolean isOpen() {
        if ( (this.mIn == null) || (this.mOut == null) || (this.mSocket == null) ||
                !this.mSocket.isConnected() || this.mSocket.isClosed() ) {
            return false;
        }
        return true;
    }

    /**
     * Checks the session before a command. A changed server setting closes it first; a closed
     * session returns at once, so the caller runs init. Otherwise a NOOP is sent; an IOException
     * closes the session so the caller reconnects, unless a stop was requested, in which case it
     * is thrown. The NOOP reply is read but not checked.
     */
    @Override
    public void probe() throws IOException {
        checkAccount();
        if (socketState == 1) {
            return;
        }

        try {
            String tag = getMSGID();
            updateProgressStatus("");
            issue(String.format("%s NOOP", tag));
            List<ImapString> response = readResponse(tag);
        } catch (IOException e) {
            Logger.i("ImapServer", "probe fail", e);
            if (isStop()) {
                throw e;
            }
            close();
        }
    }
    
    /**
     * Uploads a stored message with APPEND. issueBody runs twice: first into countOutStream to
     * learn the literal size, then for real after the server's continuation line; both passes give
     * the same bytes as long as the rows and files do not change in between, since the boundaries
     * are fixed per instance. A measured size of 0 returns false. After an OK reply the row is
     * marked _local 0 and its new uid looked up by Message-ID.
     */
    @Override
    public boolean syncMailtoServer(Mailbox mailbox, String flags, long messageId) throws Exception
    {
    	mSummariesUri = MailCommon.getSummariesWithMailboxUri(mailbox);
    	probe();
    	if (socketState == 1) {
    		init();
    	}
    	
    	ContentResolver cr = mContext.getContentResolver();
        Uri uri = Uri.parse(MailProvider.sMessagesURI + "/" + messageId);
        Cursor message = cr.query(uri, null, null, null, null);
        
        if(message.getCount()<=0){
        	message.close();
        	return false;
        }
        
        List<ImapString> response = null;
        message.moveToNext();

        String rfcMessageId = message.getString(message.getColumnIndexOrThrow("_messageid"));

        String strFlags = flagsString(mailbox, message);
        message.moveToPosition(-1);
        Cursor plainBody = null;
        String where = "_message = " + messageId + " AND _filename='' AND _mimetype=\'text/plain\'";
        plainBody = cr.query(MailProvider.sPartsURI, null, where, null, null);
        
        Cursor htmlBody = null;
        where = "_message = " + messageId + " AND _filename='' AND _mimetype=\'text/html\'";
        htmlBody = cr.query(MailProvider.sPartsURI, null, where, null, null);

        where = "_message = " + messageId + " AND _filename<>''" + " AND _filepath<>''" + " AND _contenttype = " + AttachmentType.TYPE_ATTACHMENT;
        Cursor parts = cr.query(MailProvider.sPartsURI, new String[] { "_filename", "_filepath", "_mimetype", "_contenttype", "_cid" }, where, null, null);

        where = "_message = " + messageId + " AND _filename<>''" + " AND _filepath<>''" + " AND _contenttype = " + AttachmentType.TYPE_RELATED;
        Cursor relatedParts = cr.query(MailProvider.sPartsURI, new String[] { "_filename", "_filepath", "_mimetype", "_contenttype", "_cid" }, where, null, null);

        // append the message to the server
        String tag = this.getMSGID();

        StringBuilder mailbody = new StringBuilder();
        // first pass only counts the size of the body
        countOutStream = new CountSizeOutputStream();
        issueBody(mailbody, message, plainBody, htmlBody, parts, relatedParts,messageId);
        final int nSize = countOutStream.getSize();
        countOutStream = null;
        if (nSize<=0) {
            message.close();
            plainBody.close();
            htmlBody.close();
            parts.close();
            relatedParts.close();
            return false;
		}
        
        // Example: 12 APPEND "Sent" (\Seen) {2048}; the flags come from flagsString and the braces
        // announce exactly the byte count measured above. The continuation line that follows is
        // read but not checked.
        issue(String.format("%s APPEND \"%s\" %s {%s}", tag, mailbox.getUndecodeName(), strFlags, nSize));
        // wait for the continuation response
        readOneLineResponse();
        
        // put mail body
        issueBody(mailbody,message, plainBody, htmlBody, parts, relatedParts,messageId);
        // An empty line after the literal ends the APPEND command line.
        write("");
        message.close();
        plainBody.close();
        htmlBody.close();
        parts.close();
        relatedParts.close();
        response = readResponse(tag);
        // The tagged reply must start "<tag> OK"; anything else returns false and the message
        // stays local.
        String responseTxt = response.get(response.size() - 1).toString();
        if (!responseTxt.startsWith(tag + " OK"))
            return false;

        // If we successfully uploaded a message, set local = 0
        ContentValues values = new ContentValues();
        values.put("_local", "0");
        String whereId = "_id = '" + messageId + "'";
        cr.update(MailProvider.sNoNotifyMessagesURI, values, whereId, null);
        getUidFromServer(mailbox, messageId, rfcMessageId);
        return true;
    }

    /**
     * Sends UID FETCH for one body section. Inline text is fetched up to 1 048 576 bytes with
     * BODY.PEEK, which leaves the server's \Seen flag alone; files are fetched whole. A base64
     * file is parsed straight from the socket stream without collecting the reply lines first;
     * other replies are read to the tagged line and parsed from the list.
     */
    private void fetchPartByUidInternal(Mailbox mailbox, String uid, long msgid, long bodyid, String index,
            String encode, String charsetOrfilename, String mimetype, boolean saveAsFile) throws Exception {
        String tag = getMSGID();
        if (!saveAsFile) {
            // inline text is fetched partially, up to 1 MB
            issue(String.format("%s UID FETCH %s BODY.PEEK[%s]<0.%d>", tag, uid, index, Integer.valueOf(1048576)));
        } else {
            issue(String.format("%s UID FETCH %s BODY.PEEK[%s]", tag, uid, index));
        }
        if (saveAsFile) {
            if (encode.equalsIgnoreCase("base64")) {
                // base64 attachments are parsed straight from the socket stream
                processFetchPartByUid(mIn, uid, msgid, bodyid, index, encode, charsetOrfilename, mimetype, saveAsFile);
            } else {
                List<ImapString> list = readResponse(tag);
                processFetchPartByUid(list, uid, msgid, bodyid, index, encode, charsetOrfilename, mimetype, saveAsFile);
            }
        } else {
            List<ImapString> list = readResponse(tag);
            processFetchPartByUid(list, uid, msgid, bodyid, index, encode, charsetOrfilename, mimetype, saveAsFile);
        }
    }

    /**
     * Stores a fetched part from its reply lines. Untagged lines are dropped and the literal lines
     * go to the part parser; no lines at all throw MailNotFoundException. Text goes into _text,
     * and a file is copied from the parser's temporary file to its own place. With bodyid the
     * known part row is updated and the message's read and download sizes raised to the part's
     * full size; without it, the part is found by message, file name and section.
     */
    private void processFetchPartByUid(List<ImapString> list, final String uid,
            final long messageID, final long bodyid, final String index,
            final String nowEncode, final String charsetOrfilename, final String mimeType,
            boolean saveAsFile) throws Exception {
        int size = list.size();
        if (size == 0) {
            return;
        }
        ImapString last = list.get(size - 1);
        String[] token = last.toString().split(" ");
        if (token.length < 2 || token[1].compareTo(STR_OK.toString()) != 0) {
            return;
        }

        // drop untagged lines, keep the literal data
        List<ImapString> currentMessage = new ArrayList<>();
        for (int i = 0; i < size - 1; i++) {
            ImapString line = list.get(i);
            line.toString().split(" ");
            if (!line.startsWith(STR_STAR)) {
                currentMessage.add(line);
            }
        }
        if (currentMessage.size() == 0) {
            throw new MailNotFoundException();
        }

        Imap4PartParser partparser;
        partparser = new Imap4PartParser(mContext, (ArrayList) currentMessage, charsetOrfilename, nowEncode, 3, saveAsFile, uid);

        ContentValues values = new ContentValues();
        values.put("_mimetype", mimeType);

        if (!saveAsFile) {
            values.put("_text", partparser.getBody());
            values.put("_filename", "");
        } else {
            if (saveAsFile && partparser.getFilename() != null) {
                // Files go to /sdcard/.Mail when external storage is mounted and the account
                // allows it, otherwise to the app's private "mail" directory. The name joins
                // account id, message id, a random UUID and the cleaned file name: account 2 and
                // message 40 give "2-40-<uuid>-<name>", so two files of one name stay apart.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && mAccount.enableSDsave==1) {
                    values.put("_filename", charsetOrfilename);
                    String folder = new StringBuilder().append(mAccount.id).append("-").append(messageID).append("-")
                    .append(UUID.randomUUID()).append("-")
                    .append(MailCommon.eraseInvalidChar(charsetOrfilename)).toString();
                    try {
                        File f = new File(partparser.getFilename());
                        values.put("_filesize", f.length());
                    } catch (SecurityException e) {
                        Logger.e("ImapServer", "catch file size fail due to security exception");
                    }

                    saveFileWithPath2(new StringBuilder().append("/sdcard/.Mail").append(File.separator)
                                .append(folder).toString(), mimeType, partparser.getFilename(), true);

                    values.put("_filepath", new StringBuilder().append("/sdcard/.Mail").append(File.separator)
                        .append(folder).toString());

                } else {
                    values.put("_filename", charsetOrfilename);
                    String folder = new StringBuilder().append(mAccount.id).append("-").append(messageID).append("-")
                    .append(UUID.randomUUID()).append("-")
                    .append(MailCommon.eraseInvalidChar(charsetOrfilename)).toString();
                    try {
                        File f = new File(partparser.getFilename());
                        values.put("_filesize", f.length());
                    } catch (SecurityException e) {
                        Logger.e("ImapServer", "catch file size fail due to security exception");
                    }

                    saveFileWithPath2(new StringBuilder().append(mContext.getDir("mail", Context.MODE_PRIVATE).getPath())
                        .append(File.separator).append(folder).toString(), mimeType, partparser.getFilename(), false);

                    values.put("_filepath", new StringBuilder().append(mContext.getDir("mail", Context.MODE_PRIVATE).getPath())
                        .append(File.separator).append(folder).toString());

                }
            } else {
                return;
            }
        }
        values.put("_message", messageID);
        values.put("_account", mAccount.id);
        values.put("_flags", 0);

        ContentProviderClient cloudContentProvider = MailProvider.instance();
        try {
            if (bodyid != 0) {
                cloudContentProvider.update(Uri.parse(MailProvider.sPartsURI + "/" + bodyid), values,
                "_message = " + messageID, null);

                // update read size and total size
                Cursor message = cloudContentProvider.query(
                Uri.parse(MailProvider.sMessagesURI + "/" + messageID),
                new String[] { "_readsize", "_readtotalsize", "_downloadtotalsize" }, null,
                null, null);

                int nReadSize = 0;
                int nReadTotalSize = 0;
                int nDownloadTotalSize = 0;
                if (message.getCount() > 0) {
                    message.moveToNext();
                    nReadTotalSize = message.getInt(message.getColumnIndexOrThrow("_readtotalsize"));
                    nReadSize = message.getInt(message.getColumnIndexOrThrow("_readsize"));
                    nDownloadTotalSize = message.getInt(message.getColumnIndexOrThrow("_downloadtotalsize"));
                }
                message.close();

                ContentValues messageValues = new ContentValues();
                messageValues.put("_readsize", nReadTotalSize);

                // Example: 2 048 bytes of a 10 000-byte part had been read and counted in a
                // download total of 2 048; now _readsize becomes 10 000 and the total 2 048 - 2
                // 048 + 10 000 = 10 000.
                messageValues.put("_downloadtotalsize", nDownloadTotalSize - nReadSize + nReadTotalSize);

                cloudContentProvider.update(mSummariesUri, messageValues, "_id = " + messageID, null);
            } else {
                String [] query = new String[] { "_id", "_filesize" };
                StringBuilder where = new StringBuilder("_message= ? AND _filename= ?  AND _index= ?");
                String[] selectionArgs = { Long.toString(messageID), charsetOrfilename, index};

                Cursor att = cloudContentProvider.query(MailProvider.sPartsURI, query, where.toString(), selectionArgs, null);
                if (att.getCount() > 0) {
                    att.moveToNext();

                    Cursor message = cloudContentProvider.query(
                    Uri.parse(MailProvider.sMessagesURI + "/" + messageID),
                    new String[] { "_downloadtotalsize" }, null,
                    null, null);
                    if (message.getCount() > 0) {
                        message.moveToNext();
                    }

                    int nDownloadtotalsize = message.getInt(message.getColumnIndexOrThrow("_downloadtotalsize"));
                    message.close();

                    int nTailTotalSize = att.getInt(att.getColumnIndexOrThrow("_filesize"));
                    cloudContentProvider.update(Uri.parse(MailProvider.sPartsURI + "/" + att.getLong(att.getColumnIndexOrThrow("_id"))), values, null, null) ;

                    // Update the download total size
                    ContentValues messageValues = new ContentValues();

                    // The part's stored file size is added to the message's download total.
                    messageValues.put("_downloadtotalsize", nDownloadtotalsize + nTailTotalSize);

                    cloudContentProvider.update(mSummariesUri, messageValues, "_id = " + messageID, null);
                }
                att.close();
            }
        }
        catch (DeadObjectException e) {
            Logger.e("ImapServer", "error", e);
        }
        catch (RemoteException e) {
            Logger.e("ImapServer", "error", e);
        }
    }
    
    /**
     * Same as the list form, but the part parser reads the reply straight from the socket stream.
     */
    private void processFetchPartByUid( BufferedInputStream mIn, final String uid,
    		final long messageID, final long bodyid, final String index, 
    		final String nowEncode, final String charsetOrfilename,final String mimeType,
    		boolean saveAsFile) {
        Imap4PartParser partparser;
    	partparser= new Imap4PartParser(mContext, mIn, charsetOrfilename, nowEncode, 3, saveAsFile,uid);
        
        ContentValues values = new ContentValues();
        values.put("_mimetype", mimeType);

        if (!saveAsFile) {
            values.put("_text",partparser.getBody());
        } else {
        	if (saveAsFile && partparser.getFilename() != null) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && mAccount.enableSDsave==1) {
                    values.put("_filename", charsetOrfilename);
                	String folder = new StringBuilder().append(mAccount.id).append("-").append(messageID).append("-")
                    .append(UUID.randomUUID()).append("-")
                    .append(MailCommon.eraseInvalidChar(charsetOrfilename)).toString();
                    try {
                        File f = new File(partparser.getFilename());
                        values.put("_filesize", f.length());
                    } catch (SecurityException e) {
                        Logger.e("ImapServer", "catch file size fail due to security exception");
                    }

                    saveFileWithPath2(new StringBuilder().append("/sdcard/.Mail").append(File.separator)
                                .append(folder).toString(), mimeType, partparser.getFilename(), true);

                    values.put("_filepath", new StringBuilder().append("/sdcard/.Mail").append(File.separator)
                        .append(folder).toString());

                } else {
                    values.put("_filename", charsetOrfilename);
                	String folder = new StringBuilder().append(mAccount.id).append("-").append(messageID).append("-")
                    .append(UUID.randomUUID()).append("-")
                    .append(MailCommon.eraseInvalidChar(charsetOrfilename)).toString();
                    try {
                        File f = new File(partparser.getFilename());
                        values.put("_filesize", f.length());
                    } catch (SecurityException e) {
                        Logger.e("ImapServer", "catch file size fail due to security exception");
                    }

                    saveFileWithPath2(new StringBuilder().append(mContext.getDir("mail", Context.MODE_PRIVATE).getPath())
                        .append(File.separator).append(folder).toString(), mimeType, partparser.getFilename(), false);

                    values.put("_filepath", new StringBuilder().append(mContext.getDir("mail", Context.MODE_PRIVATE).getPath())
                        .append(File.separator).append(folder).toString());

                }
            } else {
                return;
            }
        }
        values.put("_message", messageID);
        values.put("_account", mAccount.id);
        values.put("_flags", 0);

        ContentProviderClient cloudContentProvider = MailProvider.instance();
        try {
            if (bodyid != 0) {
                cloudContentProvider.update(Uri.parse(MailProvider.sPartsURI + "/" + bodyid), values,
                "_message = " + messageID, null);

                // update read size and total size
                Cursor message = cloudContentProvider.query(
                Uri.parse(MailProvider.sMessagesURI + "/" + messageID),
                new String[] { "_readsize", "_readtotalsize", "_downloadtotalsize" }, null,
                null, null);

                int nReadSize = 0;
                int nReadTotalSize = 0;
                int nDownloadTotalSize = 0;
                if (message.getCount() > 0) {
                    message.moveToNext();
                    nReadSize = message.getInt(message.getColumnIndexOrThrow("_readsize"));
                    nReadTotalSize = message.getInt(message.getColumnIndexOrThrow("_readtotalsize"));
                    nDownloadTotalSize = message.getInt(message.getColumnIndexOrThrow("_downloadtotalsize"));
                }
                message.close();

                ContentValues messageValues = new ContentValues();
                messageValues.put("_readsize", nReadTotalSize);

                messageValues.put("_downloadtotalsize", nDownloadTotalSize - nReadSize + nReadTotalSize);

                cloudContentProvider.update(mSummariesUri, messageValues, "_id = " + messageID, null);
            } else {
                String [] query = new String[] { "_id", "_filesize" };
                StringBuilder where = new StringBuilder("_message= ? AND _filename= ?  AND _index= ?");
                String[] selectionArgs = { Long.toString(messageID), charsetOrfilename, index};

                Cursor att = cloudContentProvider.query(MailProvider.sPartsURI, query, where.toString(), selectionArgs, null);
                if (att.getCount() > 0) {
                    att.moveToNext();

                    Cursor message = cloudContentProvider.query(
                    Uri.parse(MailProvider.sMessagesURI + "/" + messageID),
                    new String[] { "_downloadtotalsize" }, null,
                    null, null);
                    if (message.getCount() > 0) {
                        message.moveToNext();
                    }

                    int nDownloadtotalsize = message.getInt(message.getColumnIndexOrThrow("_downloadtotalsize"));
                    message.close();

                    int nTailTotalSize = att.getInt(att.getColumnIndexOrThrow("_filesize"));
                    cloudContentProvider.update(Uri.parse(MailProvider.sPartsURI + "/" + att.getLong(att.getColumnIndexOrThrow("_id"))), values, null, null) ;

                    // Update the download total size
                    ContentValues messageValues = new ContentValues();

                    messageValues.put("_downloadtotalsize", nDownloadtotalsize + nTailTotalSize);

                    cloudContentProvider.update(mSummariesUri, messageValues, "_id = " + messageID, null);
                }
                att.close();
            }
        }
        catch (DeadObjectException e) {
            Logger.e("ImapServer", "error", e);
        }
        catch (RemoteException e) {
            Logger.e("ImapServer", "error", e);
        }
    }

    /**
     * Forces the file's written data out to the storage device through FileDescriptor.sync, used
     * after copying to external storage; failures are logged.
     */
    private void forceSync(File desPathFile) {
        Logger.i("ImapServer", "force Sync> " + desPathFile);
        try {
            ParcelFileDescriptor pout = ParcelFileDescriptor.open(desPathFile, ParcelFileDescriptor.MODE_READ_ONLY);
            FileDescriptor out = pout.getFileDescriptor();
            out.sync();
            if (pout != null) {
                pout.close();
            }
        } catch (FileNotFoundException e) {
            Logger.e("ImapServer", "File Not Found Exception!");
        } catch (SyncFailedException e) {
            Logger.e("ImapServer", "Sync Failed Exception");
        } catch (IOException e) {
            Logger.e("ImapServer", "could not force sync to SD card");
        }
    }
    
    /**
     * Copies the parser's temporary file to desPath in 100-byte reads while available() reports
     * bytes, syncs it when it is on external storage, then deletes the temporary file. Returns
     * false only when the temporary file does not exist.
     */
    private final boolean saveFileWithPath2(String desPath, String mimType, String tmpPath, boolean isSdcard) {
        boolean ret = false;
        File fileTmp = new File(tmpPath);
        if (fileTmp.exists()) {
            File f;
            f = new File(desPath);
            try {
                File fin = new File(tmpPath);
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(fin), 1024);
                
                BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(f), 1024);
                byte[] buf = new byte[100];
                int numread = 0;
                while (is.available() > 0) {
                    numread = is.read(buf, 0, 100);
                    fout.write(buf, 0, numread);
                }
                is.close();
                fout.close();

            } catch (IOException ioe) {
                Log.e("ImapServer", "Could not read data.", ioe);
            }

            if (isSdcard) {
                forceSync(f);
            }
            
            if (fileTmp.exists()) {
                fileTmp.delete();
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Writes the bytes to path after making /sdcard/.Mail; true once written, false on an
     * IOException.
     */
    private final boolean saveFileWithPath(String path, String type, byte[] att) {
        boolean ret = false;
        try {
            File Home = new File("/sdcard/.Mail");
            Boolean isSuc = Home.mkdirs();
            FileOutputStream f = new FileOutputStream(path);
            f.write(att);
            f.close();
            ret = true;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

       /**
     * Writes the message headers, its content and its attachments.
     */
    private void issueBody(StringBuilder mailbody, Cursor message, Cursor text, 
            Cursor html, Cursor attachments, Cursor relatedAttachments, long messageID) throws Exception {

        String from;
        String to;
        String cc;
        String subject;
        String msgIdInHeader;
        Long date;
        String fromEmail;

        if (message.getCount() < 1 || !message.moveToFirst())
        {
            return;
        }
           to = message.getString(message.getColumnIndexOrThrow("_to"));
           cc = message.getString(message.getColumnIndexOrThrow("_cc"));
           from = message.getString(message.getColumnIndexOrThrow("_from"));
           fromEmail = message.getString(message.getColumnIndexOrThrow("_fromEmail"));
           date = message.getLong(message.getColumnIndexOrThrow("_date"));
           subject = message.getString(message.getColumnIndexOrThrow("_subject"));
           msgIdInHeader = message.getString(message.getColumnIndexOrThrow("_messageid"));

           // A name that CharsetUtil reports as needing encoding passes through
           // SmtpServer.encodeWord; otherwise SmtpServer.escapeQuotes prepares it. Either way it
           // is quoted and followed by the address in angle brackets.
           if (from != null && CharsetUtil.needsEncoding(from.getBytes("utf-8")))
            write("From: \"" + SmtpServer.encodeWord(from) + "\"" + " <" + fromEmail + ">");
           else
               write("From: \"" + SmtpServer.escapeQuotes(from) + "\"" + " <" + fromEmail + ">");

           if (subject != null && CharsetUtil.needsEncoding(subject.getBytes("utf-8")))
           {
                // A subject that needs encoding becomes one base64 encoded word over its UTF-8
                // bytes.
                write("Subject:  =?utf-8?B?" + new String(Base64.encodeBase64(subject.getBytes("utf-8"))) + "?=");
           }
           else
                write(new StringBuilder().append("Subject: ").append(subject).toString());
            if (to != null && !to.equals("")) {
                write(new StringBuilder().append("To: ").append(to).toString());
                
            }
            
            if (cc != null && !cc.equals("")) {
                write("Cc: " + cc);
            }
            
            if(date != null) {
                write("Date: " + SmtpServer.dateFormat.format(new Date(date)));
            }
            
            if (msgIdInHeader != null && !msgIdInHeader.equals("")) {
                write(new StringBuilder().append("Message-ID: <").append(msgIdInHeader).append(">")
                    .toString());
            }
            write("MIME-Version: 1.0");
            addVzwHeaders();
            
            // Layout flags: attachments set 1 (mixed) and inline files set 2 (related); both give
            // 3, and issueContent then nests related inside mixed.
            int ret = 0;
            if (attachments.getCount() > 0) {
                ret = ret | mixedType;
            }
            if (relatedAttachments.getCount() > 0) {
                ret = ret | relatedType;

            }

            
            // The multipart/alternative wrapper is used only when PartMode.useAlternative is set.
            boolean alternative =  PartMode.useAlternative;
            boolean related = (((ret & relatedType)!=0)?(true):(false));
            boolean mixed = (((ret & mixedType) != 0 )?(true):(false));

            issueContent(mailbody, messageID, message, text, html, attachments, relatedAttachments,
                    alternative, related, mixed);
    }

    /**
     * Writes the body as nested multiparts: mixed outermost, then related, then alternative, each
     * opened with its Content-Type and first boundary. Inside come the plain part and the HTML
     * part (the plain text turned into HTML when there is no HTML part); then the related files
     * and their closing boundary, then each attachment present on disk and the closing mixed
     * boundary.
     */
    private void issueContent(StringBuilder mailbody, Long messageID, Cursor message, Cursor text, Cursor html, Cursor attachments, 
            Cursor relatedAttachments, boolean alternative, boolean related, boolean mixed) throws Exception {

        int BoundaryNum = 0;
        // Boundaries are numbered in the order made: alternative 0, related 1 and mixed 2 when all
        // three are made in one call.
        if (alternative && alterBoundary.equals("")) {
            alterBoundary = CharsetUtil.createBoundary(BoundaryNum++);
        }
        if (related && relatedBoundary.equals("")) {
            relatedBoundary = CharsetUtil.createBoundary(BoundaryNum++);
        }
        if (mixed && mixBoundary.equals("")) {
            mixBoundary = CharsetUtil.createBoundary(BoundaryNum++);
        }
        
        if (mixed) {
            write("Content-Type: multipart/mixed;\r\n\tboundary=\"" + mixBoundary + "\"");
            write("");
            write("--" + mixBoundary);
        }
            
        if (related) {
            write("Content-Type: multipart/related;\r\n\tboundary=\"" + relatedBoundary + "\"");
            write("");
            write("--" + relatedBoundary);
        }
        if (alternative) {
            write("Content-Type: multipart/alternative;\r\n\tboundary=\"" + alterBoundary + "\"");
            write("");
            write("--" + alterBoundary);
        }
            if (text.getCount() > 0)// 1.have an text
            {
                if (text.moveToFirst()) {
                    String plain = text.getString(text
                            .getColumnIndexOrThrow("_text"));
                    loadBody(false, plain);
                } else {
                    write(""); // cursor can't move to first, but there is content to send
                }
            } else {
                write("");

            }

        if (alternative) {
            write("");
            write("--" + alterBoundary);
        }
        if (html.getCount() > 0)// 2.have an html
        {
            if (html.moveToFirst()) {
                String plain = html.getString(html
                        .getColumnIndexOrThrow("_text"));
                loadBody(true, plain);
            } else {
                write(""); // cursor can't move to first, but there is content to send
            }
        } else if(text.getCount() > 0 )// 3.only have an text
        {
            // Plain text becomes HTML by turning each "\n" into "<br>" before entities are
            // unescaped: "a\nb" becomes "a<br>b".
            text.moveToFirst();
            String plain = HtmlUtils.unescapeHtml(text.getString(text
                    .getColumnIndexOrThrow("_text")).replaceAll("\n",
                    "<br>"));
            loadBody(true, plain);
        } else {

            write("");
        }


        write("");
        write("--" + alterBoundary + "--");


        if (related) {

            GenRelatedAttachAndBound(relatedAttachments, relatedBoundary);
            write("");
            write("--" + relatedBoundary + "--");
            write("");
        }
        
        if (mixed) {
            String filename2;
            String filepath2;
            String mimetype2;
            
            // Attachment rows whose file is gone are skipped, so the message may carry fewer parts
            // than rows.
            attachments.moveToPosition(-1);
            while (attachments.moveToNext()) {
                filename2 = attachments.getString(attachments.getColumnIndexOrThrow("_filename"));
                filepath2 = attachments.getString(attachments.getColumnIndexOrThrow("_filepath"));
                mimetype2 = attachments.getString(attachments.getColumnIndexOrThrow("_mimetype"));
                File file = new File(filepath2);
                if (file.exists()) {
                    write("");
                    write("--" + mixBoundary);
                    includeAttach(filepath2, filename2, mimetype2);
                }
            }
            write("");
            write("--" + mixBoundary + "--");
        }
    }
    
    /**
     * Writes one text part. Text needing encoding is sent as UTF-8 in base64, in the 76-character
     * lines of encodeBase64Chunked (the ISO8859-1 string keeps each byte as one char); other text
     * is written unchanged as 7bit with ISO-8859-1 declared.
     */
    private void loadBody (boolean isHtml, String body) throws Exception
    {
            if (CharsetUtil.needsEncoding(body.getBytes("utf-8"))) {

                if (isHtml)
                    write("Content-Type: text/html;\r\n\tcharset=utf-8");
                else
                    write("Content-Type: text/plain;\r\n\tcharset=utf-8");
                write("Content-Transfer-Encoding: base64");
                write("Content-Disposition: inline");
                write("");
                write(new String(Base64.encodeBase64Chunked(body.getBytes("utf-8")), "ISO8859-1"));
            } else {
                if (isHtml)
                    write("Content-Type: text/html;\r\n\tcharset=ISO-8859-1");
                else
                    write("Content-Type: text/plain;\r\n\tcharset=ISO-8859-1");
                write("Content-Transfer-Encoding: 7bit");
                write("Content-Disposition: inline");
                write("");
                write(body);

            }
    }
        /**
     * build attachments.
     */
    private boolean includeAttach( String fileFullpath, String filename, String type)
    {

        // Writes one attachment part: Content-Type with the name, base64 transfer encoding and
        // attachment disposition (names needing encoding pass through SmtpServer.encodeWord), then
        // the file in 30 000-byte base64 pieces. Returns false when the file cannot be opened or
        // read; running out of memory shows a toast and returns false.
        File file = new File(fileFullpath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        try {
            if (CharsetUtil.needsEncoding(filename.getBytes("utf-8"))) {
                write("Content-Type: " + type + ";\r\n\tname=\"" + SmtpServer.encodeWord(filename) + "\"");
            } else {
                write("Content-Type: " + type + ";\r\n\tname=\"" + filename + "\"");
            }
            write("Content-Transfer-Encoding: base64");
            if (CharsetUtil.needsEncoding(filename.getBytes("utf-8"))) {
                write("Content-Disposition: attachment;\r\n\tfilename=\"" + SmtpServer.encodeWord(filename) + "\"");
            } else {
                write("Content-Disposition: attachment;\r\n\tfilename=\"" + filename + "\"");
            }
            write("");

            int oneTimeSize = ONETIME_ENCODE_SIZE;
            byte[] tempBuffer = new byte[oneTimeSize];
            int readCount;
            int index = 0;
            while(true) {
                readCount = fis.read(tempBuffer, 0, oneTimeSize);
                if (readCount==-1) break;
                // A short last read is copied to an array of exactly that size, so no stale bytes
                // of the buffer are encoded.
                if (readCount == oneTimeSize) {
                    write(Base64.encodeBase64Chunked(tempBuffer));
                }
                else {
                    byte[] tempBufferByHand = new byte[readCount];
                    System.arraycopy(tempBuffer, 0, tempBufferByHand, 0, readCount);
                    write(Base64.encodeBase64Chunked(tempBufferByHand));
                }
                index++;
            }
            return true;
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
            Log.e("ImapServer", "catch io exception", ex);
            return false;
        } catch (OutOfMemoryError e) {
            Toast.makeText(mContext, mContext.getText(R.string.too_large_file), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Tags whether attachment is mixed
     */
    private int isIncludeAttachment(Long p_nMessageID) {
        // Bitmask of the message's stored files: 1 when one is of attachment type, 2 when one is
        // of related type, 3 for both. Rows with an empty file name are skipped.
        Cursor cursor;
        int ret = 0;
        
        int includeMix           = mixedType;
        int includeRelative      = relatedType;
        
        String where = String.format(
                "_message = '%d' AND _filename<>'' AND _filepath<>''",
                p_nMessageID);
        cursor = mContext.getContentResolver().query(MailProvider.sPartsURI,
                null, where, null, null);
        while (cursor.moveToNext()) {
        	if(cursor.getString(cursor.getColumnIndexOrThrow("_filename")).equals("")){
        		continue;
        	}
        	
        	
        	if (cursor.getInt(cursor.getColumnIndexOrThrow("_contenttype")) == AttachmentType.TYPE_ATTACHMENT) {
        	    ret |= includeMix;
        	}
        	else if (cursor.getInt(cursor.getColumnIndexOrThrow("_contenttype")) == AttachmentType.TYPE_RELATED) {
        	    ret |= includeRelative;
        	}
        }
        cursor.close();
        return ret;
    }

    /**
     * Closes the session when the account's TLS mode, host or port differ from those of the open
     * connection, so the next init connects with the new settings.
     */
    private void checkAccount() {
        if(mUseSSLin != mAccount.useSSLin || !mInServer.equals(mAccount.inServer) || mInPort != mAccount.inPort) {
            close();
        }
    }
    
    /**
     * Sends CREATE with the name quoted. 0 means OK, -1 means NO, and -2 any other reply or an
     * exception.
     */
    private int createMailbox(String mailbox)
    {
        int ret = -2;
        try {
            String msgID = this.getMSGID();
            issue(String.format("%s CREATE \"%s\"", msgID, mailbox));
            List<ImapString> rsp = readResponse(msgID);
            ret = processCreateMailbox(rsp);
        } catch (Exception e){
        }
        return ret;
    }

    /**
     * Reads the second word of the tagged line, ignoring case: "8 OK CREATE completed" gives 0, "8
     * NO ..." gives -1, and no reply or BAD gives -2.
     */
    private int processCreateMailbox(List<ImapString> rsp) {
        int count = rsp.size();
        if (count == 0) {
            return -2;
        }
        ImapString str = rsp.get(count - 1);
        String[] stringsLine = str.toString().split(" ");
        if (stringsLine[1].compareToIgnoreCase(STR_OK.toString()) == 0) {
            return 0;
        } else if (stringsLine[1].compareToIgnoreCase(STR_NO.toString()) == 0) {
            return -1;
        }
        return -2;
    }

    /* rsp 簡化省略不需要的字串讓處理速度加快 以判斷是否存在id
     * ex:
     *   filter是 * 2 EXISTS
     * 2 EXISTS
     * 2 FETCH (UID 3017)
     * 2 FETCH (FLAGS (\Seen))
     * 2 FETCH (BODY[HEADER.FIELDS ("FROM" "TO" "CC" "BCC" "SUBJECT" "DATE" "MESSAGE-ID" "REFERENCES" "IN-REPLY-TO" "CONTENT-TYPE" "DISPOSITION-NOTIFICATION-TO" )] {840}
     * 3 OK FETCH completed
     *
     */
    private List<ImapString> clearList(String msgID, String Imap4Command, List<ImapString> rsp) {
        // Removes, from every line but the last, those starting with "* " + msgID + " " + command:
        // with msgID "2" and command "FETCH", "* 2 FETCH (UID 3017)" goes. The index steps back
        // after a removal so the following line is not skipped.
        String tmproom ;
        for(int i = 0 ; i < rsp.size()-1 ; i++){
            tmproom = "* "+msgID +" " +Imap4Command;
            if(rsp.get(i).toString().trim().startsWith(tmproom)){
                rsp.remove(i);
                i--;
            }
        }
        return rsp;
    }

    /**
     * The text part to show: with sizeLimitIndex 1 or 2 plain text first, then HTML; otherwise
     * HTML first, then plain; null when the structure has neither.
     */
    private Imap4InfoObject getBodyInfoBySizeLimit(Account account,IMap4Body body){
        Imap4InfoObject bodyInfo = null;

        if (mAccount.sizeLimitIndex == 1
                || mAccount.sizeLimitIndex == 2) {
            bodyInfo = body.getTextHtmlIndex("text", "plain");
            if (bodyInfo == null) {
                bodyInfo = body.getTextHtmlIndex("text", "html");
            }
        }else {
            bodyInfo = body.getTextHtmlIndex("text", "html");
            if (bodyInfo == null) {
                bodyInfo = body.getTextHtmlIndex("text", "plain");
            }
        }
        return bodyInfo;
    }


    /**
     * Splits reply and forward prefixes off a subject: BaseStone.TrimReFwd gives the offset where
     * the prefix ends (-1 for none), the text before it becomes "prefix" and the rest "subject".
     */
    private Bundle separateSubject(String strTemp) {
        String mSubjType    = "";
        int nTrim           = BaseStone.TrimReFwd(strTemp);
        if (strTemp == null)
            ;
        else if (nTrim != -1) {
            mSubjType   = strTemp.substring(0,nTrim);
            strTemp     = strTemp.substring(nTrim, strTemp.length());
        }
        Bundle b = new Bundle();
        b.putString("subject", strTemp);
        b.putString("prefix", mSubjType); 
        return b;
    }


    @Override
    public
    void setContext(Context context) {mContext = context;}
    @Override
    public
    void setAccount(Account account) {mAccount = account;}
    @Override
    public
	void setMessageStatusMap(AbsRequestController.MessageStatusMap map) {
        mMessageStatusMap = map;
    }
    /**
     * Writes each related (inline) file after the related boundary with its name, inline
     * disposition and, when present, Content-ID <cid>, the id that cid: references in the HTML
     * part point at. Rows missing path, name or type, and files that cannot be opened or read, are
     * skipped; running out of memory shows a toast and throws.
     */
    private void GenRelatedAttachAndBound(Cursor attachments,
            String relatedBoundary) throws Exception{


        String filename;
        String filepath;
        String mimetype;
        String cid;
        
        attachments.moveToPosition(-1);
        while (attachments.moveToNext())
            {
            filename = attachments.getString(attachments.getColumnIndexOrThrow("_filename"));
            filepath = attachments.getString(attachments.getColumnIndexOrThrow("_filepath"));
            mimetype = attachments.getString(attachments.getColumnIndexOrThrow("_mimetype"));
            cid = attachments.getString(attachments.getColumnIndexOrThrow("_cid"));
            if(filepath==null||filename==null||mimetype==null) continue;
            File file = new File(filepath);
            if (file.exists() || file.canRead()) {


                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }

                try {


                    write("--"+relatedBoundary);


                    if (CharsetUtil.needsEncoding(filename.getBytes("utf-8"))) {

                        write("Content-Type: " + mimetype + ";\r\n\tname=" + "\"" + SmtpServer.encodeWord(filename) + "\"");
                    } else {
                        write("Content-Type: " + mimetype + ";\r\n\tname=" + "\"" + filename + "\"");
                    }
                    if (CharsetUtil.needsEncoding(filename.getBytes("utf-8"))) {
                        write("Content-Disposition: inline;\r\n\tfilename=" + "\"" + SmtpServer.encodeWord(filename) + "\"");
                    } else {
                        write("Content-Disposition: inline;\r\n\tfilename=" + "\"" + filename + "\"");
                    }

                    if (cid!=null)
                        write("Content-ID: "+"<"+cid+">");
                    write("Content-Transfer-Encoding: base64");
                    write("");

                    int oneTimeSize = ONETIME_ENCODE_SIZE;
                    byte[] tempBuffer = new byte[oneTimeSize];
                    int readCount = 0;
                    int index = 0;
                    while(true) {
                        readCount = fis.read(tempBuffer, 0, oneTimeSize);
                        
                        if (readCount == -1) {
                            break;
                        }
                        
                        if (readCount == oneTimeSize) {
                            write(Base64.encodeBase64Chunked(tempBuffer));
                        }
                        else {
                            byte[] tempBufferByHand = new byte[readCount];
                            System.arraycopy(tempBuffer, 0, tempBufferByHand, 0, readCount);
                            write(Base64.encodeBase64Chunked(tempBufferByHand));
                        }
                        index++;
                    }


                } catch (java.io.IOException ex) {
                    ex.printStackTrace();
                    Log.e("ImapServer", "catch io exception", ex);
                    continue;
                } catch (OutOfMemoryError e) {
                    Toast.makeText(mContext, mContext.getText(R.string.too_large_file), Toast.LENGTH_LONG).show();
                    throw new OutOfMemoryError();
                }

            }
        }
    }
    /**
     * Returns the id of the stored folder with this raw name and server flag (the last one if
     * several match), inserting it with its attributes and parent when none exists.
     */
    private long updateMailboxToDb(Mailbox currentMailBox) {

        long mailboxId = 0;
        String where = String.format(
                "_account = '%d' AND _undecodename = ? AND _serverfolder = '%s'",
                mAccount.id, ((currentMailBox.isServerFolder() == true)? 1 : 0) );
        Cursor cursor = mContext.getContentResolver().query(MailProvider.sMailBoxURI,
                new String[]{"_id"}, where, new String[]{String.valueOf(currentMailBox.getUndecodeName())}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mailboxId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
            cursor.close();
        }

        if (0 == mailboxId) {
            ContentValues values = new ContentValues();
            values.put("_undecodename", currentMailBox.getUndecodeName());
            values.put("_decodename", currentMailBox.getDecodeName());
            values.put("_shortname", currentMailBox.getShortName());
            values.put("_serverfolder", ((currentMailBox.isServerFolder() == true) ? 1 : 0));
            values.put("_account", mAccount.id);
            values.put("_noselect", currentMailBox.getNoSelect());
            values.put("_haschild", currentMailBox.getHasChild());
            if(currentMailBox.getParentId() == 0){
                values.put("_parentId",0);
            }else {
                values.put("_parentId", currentMailBox.getParentId());
            }
            
            Uri mailBoxUri = mContext.getContentResolver().insert(
                    MailProvider.sMailBoxURI, values);
            mailboxId = ContentUris.parseId(mailBoxUri);
        }
        
        return mailboxId;
    }


    /** Drops the pending_requests rows of a request that is done or can never be done. */
    private void deletePendingRequest(PendingRequest request) {
        request.remove(mContext);
    }

    private void deletePendingRequest(PendingRequestList list) {
        list.remove(mContext);
    }

    /** Tells the screens showing parts of a message that more of them are stored. */
    private void reloadMailbody() {
        mContext.getContentResolver().notifyChange(MailProvider.sPartsURI, null);
    }

    // ---- push: IMAP IDLE on the inbox

    /** Tag of the IDLE command in progress, or null. */
    private String mIdleTag;

    /** Logs in, selects the inbox and starts IDLE, so that waitForNewMail can wait for mail. */
    @Override
    public void connectForPush() throws Exception {
        // Reconnects when the session was closed, selects the inbox unless it is already selected,
        // then enters IDLE.
        probe();
        if (socketState == 1) {
            initSession();
        }
        prepareMailbox(mAccount.getInboxMailbox());
        startIdle();
    }

    /**
     * Sends IDLE under a new tag; untagged lines before the answer are skipped. The server must
     * answer with a continuation "+"; otherwise the tag is cleared and an IOException thrown, so
     * waitForNewMail starts IDLE afresh next time.
     */
    private void startIdle() throws IOException {
        mIdleTag = getMSGID();
        issue(mIdleTag + " IDLE");
        ImapString line = readOneLineResponse();
        while (line != null && line.startsWith(new ImapString("*"))) {
            line = readOneLineResponse();
        }
        if (line == null || !line.startsWith(new ImapString("+"))) {
            mIdleTag = null;
            throw new IOException("IDLE refused: " + line);
        }
    }

    /**
     * Read timeout while waiting in IDLE; when it runs out, waitForNewMail ends with a socket
     * timeout (an IOException). 0 waits without limit.
     */
    @Override
    public void setPushTimeout(int timeout) throws IOException {
        if (mSocket != null) {
            mSocket.setSoTimeout(timeout);
        }
    }

    /**
     * Blocks until the server reports a new or expunged message in IDLE, then ends this IDLE and
     * starts the next one, so that the following call waits again.
     */
    @Override
    public void waitForNewMail() throws Exception {
        // An earlier IDLE that failed left no tag, so IDLE is started again first.
        if (mIdleTag == null) {
            startIdle();
        }
        while (true) {
            ImapString line = readLine();
            if (line == null) {
                close();
                throw new IOException("connection closed while idle");
            }
            // Only "* n EXISTS" and "* n RECENT" end the wait, compared in upper case; other
            // lines, such as "* 3 EXPUNGE" or a flag FETCH, are read and ignored. End of stream
            // closes the session.
            String text = line.toString().trim().toUpperCase(Locale.US);
            if (text.startsWith("* ") && (text.endsWith(" EXISTS") || text.endsWith(" RECENT"))) {
                break;
            }
        }
        // DONE ends IDLE; the reply up to the IDLE tag is read before the next IDLE starts.
        write("DONE");
        readResponse(mIdleTag);
        startIdle();
    }

    // ---- the newer IMAP generation, which HuxServer builds on: sessions with other credentials,
    // commands by tag, UID windows, literal appends and QRESYNC selects.

    /** UIDVALIDITY, UIDNEXT and HIGHESTMODSEQ of the mailbox selected last. */
    protected static class UidState {
        public String uidValidity;
        public long uidNext;
        public long highestModSeq;
    }

    /**
     * Counters of the mailbox selected last through select(); null before that and after
     * clearCache.
     */
    protected UidState uidState;
    /** Whether the server sends changes since a mod-sequence (QRESYNC). */
    protected ImapFetchFlags fetchFlags;
    /** Start of the date window of a sync, in milliseconds. */
    protected long windowStart;
    /** Wake lock held while a sync runs; a subclass may let go of it before slow work. */
    protected PowerManager.WakeLock activity;
    /**
     * Capability words, upper-cased and space-separated, read by folder(); empty until then, so
     * hasCapability returns false.
     */
    private String mCapabilities = "";
    /**
     * User of the last folder() login, used in the GENURLAUTH URL.
     */
    private String mLoginUser;
    /**
     * Tag of the last issueCommand; pendingUids reads that command's reply.
     */
    private String mLastTag;

    /** The sync of a mailbox: the IMAP refresh, unless a subclass syncs in another way. */
    @Override
    public int syncMailbox(Mailbox mailbox, Bundle bundle) {
        return syncLegacy(mailbox);
    }

    /** The IMAP refresh of a mailbox, its failures passed on unchecked. */
    public int syncLegacy(Mailbox mailbox) {
        // refreshMailbox with its checked exceptions rethrown undeclared through sneaky, so
        // callers need no throws clause.
        try {
            return refreshMailbox(mailbox);
        } catch (Exception e) {
            throw sneaky(e);
        }
    }

    /**
     * Runs a mailbox sync under a partial wake lock made once per instance. The lock is not
     * reference-counted, so the single release frees it however often it was acquired, and the 600
     * 000 ms (10-minute) timeout frees it even if release is never reached.
     */
    @Override
    public int refresh2(Mailbox mailbox, Bundle flag) throws Exception {
        if (activity == null) {
            activity = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mail:" + TAG);
            activity.setReferenceCounted(false);
        }
        activity.acquire(10 * 60 * 1000L);
        try {
            return syncMailbox(mailbox, flag);
        } finally {
            activity.release();
        }
    }

    /** Opens the session with the account's credentials. */
    protected void initSession() {
        // init with its checked exceptions rethrown undeclared.
        try {
            init();
        } catch (Exception e) {
            throw sneaky(e);
        }
    }

    /**
     * Opens a session that logs in with the given credentials instead of the account's; with
     * capabilities the server's capabilities are read afterwards (and QRESYNC enabled when offered).
     */
    protected void folder(String user, String password, boolean capabilities) {
        try {
            mMailbox = null;
            connect();
            if (readOneLineResponse() == null) {
                throw new IOException("no greeting");
            }
            if (mAccount.useSSLin == 2) {
                String tag = getMSGID();
                issue(tag + " STARTTLS");
                processSTARTTLS(readResponse(tag));
            }
            String tag = getMSGID();
            // A null password is sent as ""; quotes and backslashes are escaped as in init.
            String quoted = password == null ? "" : password.replace("\\", "\\\\").replace("\"", "\\\"");
            issue(String.format("%s LOGIN %s \"%s\"", tag, user, quoted));
            processLOGIN(readResponse(tag));
            mLoginUser = user;
            if (capabilities) {
                tag = getMSGID();
                issue(tag + " CAPABILITY");
                StringBuilder caps = new StringBuilder();
                for (ImapString line : readResponse(tag)) {
                    if (line.toString().startsWith("* CAPABILITY")) {
                        // "* CAPABILITY" is 12 characters, so "* CAPABILITY IMAP4rev1 IDLE" gives
                        // "IMAP4rev1 IDLE".
                        caps.append(line.toString().substring(12).trim()).append(' ');
                    }
                }
                mCapabilities = caps.toString().toUpperCase(Locale.US);
                // When offered, QRESYNC is enabled; the reply is read but not checked.
                if (hasCapability("QRESYNC")) {
                    tag = getMSGID();
                    issue(tag + " ENABLE QRESYNC");
                    readResponse(tag);
                }
            }
        } catch (Exception e) {
            throw sneaky(e);
        }
    }

    /** Whether the server folder of this name is the inbox: INBOX, in any case (RFC 3501). */
    protected boolean isInbox(String folderName) {
        return "INBOX".equalsIgnoreCase(folderName);
    }

    /**
     * Word match with spaces around both sides: "IDLE" matches " IMAP4REV1 IDLE ", but "QRESYNC"
     * would not match "QRESYNCX". The name may be given in any case.
     */
    protected boolean hasCapability(String name) {
        return (" " + mCapabilities + " ").contains(" " + name.toUpperCase(Locale.US) + " ");
    }

    /** Reconnects when the connection was lost; the caller then opens the session. */
    protected void ensureConnected() {
        try {
            probe();
        } catch (IOException e) {
            throw sneaky(e);
        }
    }

    protected void prepareMailbox(Mailbox folder) {
        try {
            // SELECT only when no mailbox or another one is selected.
            if (mMailbox == null || !folder.getUndecodeName().equals(mMailbox.getUndecodeName())) {
                selectMailbox(folder);
            }
        } catch (Exception e) {
            throw sneaky(e);
        }
    }

    /** Sends a command under a new tag and returns the tag. */
    protected String issueCommand(String command) {
        // The tag is also kept in mLastTag for pendingUids.
        try {
            mLastTag = getMSGID();
            issue(mLastTag + " " + command);
            return mLastTag;
        } catch (IOException e) {
            throw sneaky(e);
        }
    }

    /** The response lines of the command with this tag, its tagged completion last. */
    protected List<ImapString> readResponses(String tag) {
        try {
            return readResponse(tag);
        } catch (IOException e) {
            throw sneaky(e);
        }
    }

    /** The uids found by the SEARCH command issued last. */
    protected ArrayList<String> pendingUids() {
        // Must follow an issueCommand whose reply has not been read yet; it is read now. A failed
        // or empty reply gives an empty list.
        List<String> uids = processSEARCHNOTDELETED(readResponses(mLastTag));
        return uids == null ? new ArrayList<String>() : new ArrayList<String>(uids);
    }

    /** The uids of a SEARCH response; a response without lines means the connection was lost. */
    protected List<String> parseUidList(List<ImapString> lines) throws IOException {
        // An OK reply without uids gives an empty list, and one that is not OK gives null.
        if (lines == null || lines.isEmpty()) {
            throw new IOException("no response");
        }
        return processSEARCHNOTDELETED(lines);
    }

    /**
     * write with its IOException rethrown undeclared.
     */
    protected void writeLine(String line) {
        try {
            write(line);
        } catch (IOException e) {
            throw sneaky(e);
        }
    }

    /**
     * Raw bytes plus CRLF; the socket stream is not flushed here.
     */
    protected void writeBytes(byte[] data) {
        try {
            write(data);
        } catch (IOException e) {
            throw sneaky(e);
        }
    }

    /** Sends what is buffered and waits for the server's go-ahead ("+") for a literal. */
    protected void flushLiteral() {
        // In the measuring pass nothing was sent, so no go-ahead is awaited.
        if (countOutStream != null) {
            return;
        }
        try {
            mOut.flush();
            ImapString line = readOneLineResponse();
            if (line == null || !line.startsWith(new ImapString("+"))) {
                throw new IOException("literal refused: " + line);
            }
        } catch (IOException e) {
            throw sneaky(e);
        }
    }

    /** The Importance header of an appended message: 0 low, 2 high, none otherwise. */
    protected void setImportance(int importance) {
        if (importance == 0) {
            writeLine("Importance: low");
        } else if (importance == 2) {
            writeLine("Importance: high");
        }
    }

    /**
     * GenRelatedAttachAndBound with its checked exceptions rethrown undeclared; the boundary is
     * written before each file.
     */
    protected void writeAttachmentsRelated(Cursor attachments, String boundary) {
        try {
            GenRelatedAttachAndBound(attachments, boundary);
        } catch (Exception e) {
            throw sneaky(e);
        }
    }

    /** "(\Seen)" for a read message, "()" otherwise: the flags of an APPEND. */
    protected String flagsString(Mailbox folder, Cursor cursor) {
        // Moves the cursor to its first row.
        return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("_read")) == 1 ? "(\\Seen)" : "()";
    }

    /**
     * The selection that picks the messages of the folder with these uids whose read state is
     * flag, leaving out the ids in excepts (changed locally and not yet on the server).
     */
    protected String buildFlagUpdate(String excepts, Mailbox folder, String uids, boolean flag) {
        // Example: folder 3, uids "'7','9'" and flag true give "_mailboxId = 3 AND _uid in
        // ('7','9') AND _read = 1", with "AND _id not in (...)" added when excepts is not empty.
        String where = String.format(Locale.US, "_mailboxId = %d AND _uid in (%s) AND _read = %d",
                folder.getMailboxId(), uids, flag ? 1 : 0);
        return excepts == null || excepts.length() == 0 ? where : where + " AND _id not in (" + excepts + ")";
    }

    /** Marks the messages of the folder with these uids unread (or read), as on the server. */
    protected void applyFlags(Mailbox folder, List<String> uids, boolean unread) {
        // Picks the rows whose _read still shows the opposite state and sets the new one: unread
        // true selects _read 1 rows and stores 0, so rows already right are not written. Ids in
        // the READ status list are left out.
        if (uids == null || uids.isEmpty()) {
            return;
        }
        String excepts = "";
        AbsRequestController.MessageStatus pending = mMessageStatusMap == null ? null : mMessageStatusMap.get("READ");
        if (pending != null) {
            excepts = pending.getInvalidateIdList(",", true);
        }
        ContentValues values = new ContentValues();
        values.put("_read", unread ? 0 : 1);
        mContext.getContentResolver().update(MailProvider.sNoNotifyMessagesURI, values,
                buildFlagUpdate(excepts, folder, combine(uids, ",", true), unread), null);
    }

    /** The uids of the folder that are not deleted on the server. */
    protected ArrayList<String> searchNewMail(Mailbox folder) {
        // searchAllUids as a fresh list, empty on a failed search.
        try {
            List<String> uids = searchAllUids(folder, false);
            return uids == null ? new ArrayList<String>() : new ArrayList<String>(uids);
        } catch (Exception e) {
            throw sneaky(e);
        }
    }

    /** The highest uid of the selected mailbox that is stored and synced. */
    protected long getMaxSyncedUid() {
        // Highest stored uid of the selected mailbox with _sync 1, by numeric value; 0 when none.
        // mMailbox must be set.
        long max = 0;
        Cursor c = mContext.getContentResolver().query(MailProvider.sMessagesURI, new String[] {"max(abs(_uid))"},
                "_mailboxId = ? AND _sync = 1", new String[] {Long.toString(mMailbox.getMailboxId())}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                max = c.getLong(0);
            }
            c.close();
        }
        return max;
    }

    /** The server uids that are not among the stored ones of the cursor (column 0), which it closes. */
    protected List<String> filterNewUids(Cursor stored, List<String> uids, Object unused) {
        // Example: stored 5 and 7, server 5, 6, 7 and 8 give 6 and 8. A null cursor leaves every
        // uid new.
        java.util.HashSet<String> have = new java.util.HashSet<String>();
        if (stored != null) {
            while (stored.moveToNext()) {
                have.add(stored.getString(0));
            }
            stored.close();
        }
        List<String> result = new ArrayList<String>();
        for (String uid : uids) {
            if (!have.contains(uid)) {
                result.add(uid);
            }
        }
        return result;
    }

    /** The uid of the message with this Message-ID on the server, or null. */
    protected String findExistingUid(Mailbox folder, long msgId, String messageId, boolean select, Object unused) {
        // Searches the folder by Message-ID with quotes removed from the id; returns the smallest
        // matching uid, or null for no id, no match or a failed reply.
        if (messageId == null || messageId.length() == 0) {
            return null;
        }
        prepareMailbox(folder);
        String tag = issueCommand("UID SEARCH HEADER Message-ID \"" + messageId.replace("\"", "") + "\"");
        List<String> uids = processSEARCHNOTDELETED(readResponses(tag));
        return uids == null || uids.isEmpty() ? null : uids.get(0);
    }

    /**
     * Checks that the mailbox on the server still holds the copy uid of a message whose parts an
     * append refers to by URL (a smart forward). Returns the uid, "" when the message has no server
     * copy, and null when the server no longer has it.
     */
    protected String deleteRemoteMessage(Mailbox mailbox, String uid, long messageId) {
        if (uid == null || uid.length() == 0) {
            return "";
        }
        prepareMailbox(mailbox);
        // The reply lists the uid only while the server still has that message.
        String tag = issueCommand("UID SEARCH UID " + uid);
        List<String> found = processSEARCHNOTDELETED(readResponses(tag));
        return found != null && found.contains(uid) ? uid : null;
    }

    /**
     * An IMAP URL with a submit authorization for the message uid of the folder (GENURLAUTH), for
     * SMTP BURL; null when the server gives none.
     */
    protected String fetchPart(Mailbox folder, String uid) {
        // The URL names the login user, the host, the folder, UIDVALIDITY when known, the uid and
        // submit+user. A "* GENURLAUTH ..." reply loses its first 13 characters and its quotes,
        // leaving the authorized URL.
        String validity = uidState != null && uidState.uidValidity != null ? ";UIDVALIDITY=" + uidState.uidValidity : "";
        String url = "imap://" + mLoginUser + "@" + mInServer + "/" + folder.getServerName() + validity
                + "/;UID=" + uid + ";urlauth=submit+" + mLoginUser;
        String tag = issueCommand("GENURLAUTH \"" + url + "\" INTERNAL");
        for (ImapString line : readResponses(tag)) {
            String text = line.toString().trim();
            if (text.startsWith("* GENURLAUTH ")) {
                return text.substring(13).replace("\"", "").trim();
            }
        }
        return null;
    }

    /** Selects the folder and returns what the server reported; uidState holds its uid counters. */
    protected ParsedResponses selectFolder(Mailbox folder) {
        return select(folder, "");
    }

    /**
     * Selects the folder with QRESYNC from the stored mod-sequence: the result holds the flags of
     * the messages from minUid on that changed, and the uids that vanished.
     */
    protected ParsedResponses fetchMailboxStatus(Mailbox folder, long minUid) {
        // A minUid below 1 becomes 1, so 0 asks from "1:*"; the folder's alias and sync key fill
        // the first two QRESYNC values.
        return select(folder, String.format(Locale.US, " (QRESYNC (%s %d %d:*))", folder.getAlias(),
                folder.getSyncKey(), Math.max(1, minUid)));
    }

    /**
     * SELECT under a new tag; only a tagged OK counts, anything else throws
     * MailBoxNotFoundException undeclared. On success mMailbox is set, the reply parsed and
     * uidState rebuilt.
     */
    private ParsedResponses select(Mailbox folder, String parameters) {
        String tag = issueCommand("SELECT \"" + folder.getServerName() + "\"" + parameters);
        List<ImapString> lines = readResponses(tag);
        if (lines.isEmpty() || !lines.get(lines.size() - 1).toString().startsWith(tag + " OK")) {
            throw sneaky(new MailBoxNotFoundException(folder.getMailboxId(), folder.getServerName()));
        }
        mMailbox = folder;
        ParsedResponses parsed = ImapResponseParser.parseAll(mContext, lines);
        uidState = new UidState();
        // label, sizeBytes and timestamp of the parsed mailbox status are copied into the three
        // counters in that order.
        uidState.uidValidity = parsed.getMailboxStatus().label;
        uidState.uidNext = parsed.getMailboxStatus().sizeBytes;
        uidState.highestModSeq = parsed.getMailboxStatus().timestamp;
        return parsed;
    }

    /** Forgets what is known of the selected mailbox, so the next sync selects it again. */
    protected void clearCache() {
        uidState = null;
        mMailbox = null;
    }

    /** Drops what an interrupted append or command left: the measuring stream and the last tag. */
    protected void cleanupState() {
        countOutStream = null;
        mLastTag = null;
    }

    /** Sends the pending local changes to the server. */
    protected void refreshPending() {
        try {
            syncPendingRequests();
        } catch (Exception e) {
            throw sneaky(e);
        }
    }

    /** Removes the messages marked to be deleted locally. */
    protected void deleteStaleRows() {
        deleteMailMarkedToDelete();
    }

    /** Tells the screen of the sync that the folder's list changed. */
    protected void notifyMailboxChanged(Mailbox folder, boolean syncSeen) {
        // Posts handler message 12, as the refresh does after inserting mail; nothing happens when
        // no handler is set.
        if (mWeakHandler != null) {
            Handler handler = mWeakHandler.get();
            if (handler != null) {
                handler.obtainMessage(12).sendToTarget();
            }
        }
    }

    /** The largest body part fetched with a new message, in KB; 0 or less fetches it whole. */
    protected int fetchLimit(Mailbox folder) {
        return mAccount.getSizeLimit(mContext);
    }

    /**
     * Header names fetched for each new message; buildFetchCommand puts them into
     * BODY.PEEK[HEADER.FIELDS (...)].
     */
    protected String headerFields() {
        return "subject from date content-type to cc message-id references importance";
    }

    /**
     * Example: start 100 and count 50 put uids 100–149, comma-joined, into one UID FETCH for UID,
     * FLAGS, INTERNALDATE, RFC822.SIZE and the headers of headerFields().
     */
    protected String buildFetchCommand(List<String> uids, int start, int count) {
        return String.format(Locale.US, "UID FETCH %s (UID FLAGS INTERNALDATE RFC822.SIZE BODY.PEEK[HEADER.FIELDS (%s)])",
                combine(uids, ",", false, start, count), headerFields());
    }

    /** Headers a subclass adds to every message it appends; none here. */
    protected void addVzwHeaders() {
    }

    /** Adds the operations that store the tags of the message inserted by operation index; none here. */
    protected void addTagOps(int index, ImapBufferedBody tags, ArrayList<ContentProviderOperation> ops) {
    }

    /** The account a fetched message belongs to; null skips the message. */
    protected Account accountFromHeader(HashMap<String, String> headers) {
        return mAccount;
    }

    /**
     * The folder a fetched message is stored in; this class keeps the fetched folder, and a null
     * result makes the caller skip the message.
     */
    protected Mailbox mailboxForAccount(Account account, Mailbox folder) {
        return folder;
    }

    /** Syncs the server folders of the account, but those in excludeList. */
    protected void syncAccounts(Account account, ArrayList<Mailbox> excludeList) {
        // Runs syncMailbox for each server folder of the account, skipping those in excludeList
        // (compared with equals).
        Mailboxs mailboxs = account.getMailboxs();
        for (int i = 0; mailboxs != null && i < mailboxs.size(); i++) {
            Mailbox m = mailboxs.get(i);
            if (m != null && m.isServerFolder() && (excludeList == null || !excludeList.contains(m))) {
                syncMailbox(m, null);
            }
        }
    }

    /**
     * since 0 keeps every message.
     */
    protected void fetchByUids(Mailbox folder, List<String> uids, int window, int mode) {
        fetchByUidsSince(folder, uids, window, mode, 0);
    }

    /**
     * Fetches the headers of these messages, window uids a command, stores the messages whose
     * internal date is not before since (with their tags), then fetches their bodies as the account
     * allows (mode 0 within fetchLimit, 1 whole; the body fetch reads the limit itself).
     */
    protected void fetchByUidsSince(Mailbox folder, List<String> uids, int window, int mode, long since) {
        prepareMailbox(folder);
        mSummariesUri = MailCommon.getSummariesWithMailboxUri(folder);
        // A window of 0 or less puts all uids into one command (at least 1).
        if (window <= 0) {
            window = Math.max(1, uids.size());
        }
        // The stop flag is checked before each window.
        for (int start = 0; start < uids.size() && !isStop(); start += window) {
            String tag = issueCommand(buildFetchCommand(uids, start, window));
            // The parsed reply is released in the finally below, also when an item throws.
            ParsedResponses parsed = ImapResponseParser.parseAll(mContext, readResponses(tag));
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ArrayList<String> stored = new ArrayList<String>();
            ArrayList<Mailbox> storedIn = new ArrayList<Mailbox>();
            try {
                for (HashMap<String, ImapValue> item : parsed.getResponses()) {
                    ImapValue uid = item.get("UID");
                    if (uid == null) {
                        continue;
                    }
                    HashMap<String, String> headers = new HashMap<String, String>();
                    ImapValue header = item.get("BODY[HEADER.FIELDS]");
                    if (header != null && header.getSource() != null) {
                        ArrayList<ImapString> lines = splitLines(header.getSource());
                        Headers.extract(lines, Util.unfoldLines(lines, true), headers);
                    }
                    Account owner = accountFromHeader(headers);
                    if (owner == null) {
                        continue;
                    }
                    Mailbox target = mailboxForAccount(owner, folder);
                    if (target == null) {
                        continue;
                    }
                    Calendar internal = item.get("INTERNALDATE") == null ? null
                            : DateParser.parse(item.get("INTERNALDATE").getText());
                    Calendar date = DateParser.parse(headers.get("date"));
                    // The date falls back to the internal date, then to now; the internal date
                    // falls back to the date, so both are set.
                    if (date == null) {
                        date = internal != null ? internal : Calendar.getInstance();
                    }
                    if (internal == null) {
                        internal = date;
                    }
                    // Messages received before since are skipped: with since set to one day ago,
                    // older messages are not stored.
                    if (internal.getTimeInMillis() < since) {
                        continue;
                    }
                    ImapValue flags = item.get("FLAGS");
                    ImapValue size = item.get("RFC822.SIZE");
                    Bundle subject = separateSubject(headers.get("subject"));
                    String messageId = headers.get("message-id");
                    if (messageId != null) {
                        messageId = messageId.trim().replace("<", "").replace(">", "");
                    }
                    long[] pseudo = new long[1];
                    ContentValues values = new ContentValues();
                    values.put("_account", owner.getAccountId());
                    values.put("_mailboxId", target.getMailboxId());
                    values.put("_uid", uid.getText());
                    values.put("_from", headers.get("from"));
                    values.put("_fromEmail", headers.get("fromEmail"));
                    values.put("_to", headers.get("to"));
                    values.put("_cc", headers.get("cc"));
                    values.put("_subject", subject.getString("subject"));
                    values.put("_subjtype", subject.getString("prefix"));
                    values.put("_date", date.getTimeInMillis());
                    values.put("_internaldate", internal.getTimeInMillis());
                    values.put("_read", flags != null && flags.getText().contains("\\Seen") ? 1 : 0);
                    values.put("_importance", MailCommon.getImportanceValue(headers.get("importance")));
                    values.put("_messagesize", size == null ? 0 : Integer.parseInt(size.getText().trim()));
                    values.put("_messageid", messageId);
                    values.put("_references", headers.get("references"));
                    values.put("_group", ConversationGrouper.computeGroup(headers.get("from"), headers.get("to"),
                            subject.getString("subject"), headers.get("cc"), null, headers.get("references"), pseudo));
                    values.put("_groupPseudo", pseudo[0]);
                    values.put("_done", 0);
                    values.put("_sync", 0);
                    // Position of this insert in the batch, for addTagOps to refer back to.
                    int index = ops.size();
                    ops.add(ContentProviderOperation.newInsert(MailProvider.sMessagesURI).withValues(values).build());
                    ImapValue tags = item.get("ANNOTATION");
                    if (tags instanceof ImapBufferedBody) {
                        addTagOps(index, (ImapBufferedBody) tags, ops);
                    }
                    stored.add(uid.getText());
                    storedIn.add(target);
                    // Keeps stored and storedIn aligned with ops: an insert at 0 followed by two
                    // tag operations makes ops 3 long and the lists [uid, null, null], so result i
                    // belongs to operation i.
                    while (storedIn.size() < ops.size()) {
                        storedIn.add(null);
                        stored.add(null);
                    }
                }
            } finally {
                parsed.release();
            }
            if (ops.isEmpty()) {
                continue;
            }
            ContentProviderResult[] results;
            try {
                // One batch per window; a failure is rethrown undeclared.
                results = mContext.getContentResolver().applyBatch("mail", ops);
            } catch (Exception e) {
                throw sneaky(e);
            }
            // Each inserted message row then gets its body through fetchInfo, with its own folder,
            // if isNeedToFetch claims it.
            for (int i = 0; i < results.length; i++) {
                if (storedIn.get(i) != null && results[i].uri != null && stored.get(i) != null) {
                    long id = ContentUris.parseId(results[i].uri);
                    if (isNeedToFetch(id)) {
                        try {
                            fetchInfo(storedIn.get(i), stored.get(i), id, 0);
                        } catch (Exception e) {
                            throw sneaky(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits at each LF and keeps it: "a\r\nb" gives "a\r\n" and "b".
     */
    private static ArrayList<ImapString> splitLines(ImapString text) {
        ArrayList<ImapString> lines = new ArrayList<ImapString>();
        int start = 0;
        int length = text.getLength();
        for (int i = 0; i < length; i++) {
            if (text.byteAt(i) == '\n') {
                lines.add(text.slice(start, i + 1));
                start = i + 1;
            }
        }
        if (start < length) {
            lines.add(text.slice(start, length));
        }
        return lines;
    }

    /**
     * Rethrows any Throwable without declaring it: T is inferred as RuntimeException at each call,
     * so the compiler asks for no throws clause. The return type lets callers write "throw
     * sneaky(e)", which ends the path for the compiler; the method itself never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
