package com.htc.android.mail.server;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.htc.android.mail.AbsRequestController;
import com.htc.android.mail.Account;
import com.htc.android.mail.ByteString;
import com.htc.android.mail.CountSizeOutputStream;
import com.htc.android.mail.MailProvider;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.Regex;
import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.exception.MailException;
import com.htc.android.mail.exception.NoTLSSupportException;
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

public class ImapServer extends Server {
    private static final String TAG = "ImapServer";
    private static final boolean DEBUG = false;

    private static final int sMaxDownloadSize = 1024 * 1;

    private static final ByteString STR_OK = new ByteString("OK");
    private static final ByteString STR_BAD = new ByteString("BAD");
    private static final ByteString STR_NO = new ByteString("NO");
    private static final ByteString STR_EOM = new ByteString(".\r\n");
    private static final ByteString STR_UIDL = new ByteString("UIDL");
    private static final ByteString STR_STAR = new ByteString("*");
    private static final ByteString STR_SPACE = new ByteString(" ");

    private Account mAccount;
    private Context mContext;

    private Socket mSocket;
    private BufferedInputStream mIn;
    private BufferedOutputStream mOut;
    private final int mConnectionTimeOut = 1000 * 30; // 30s
    private final int mReadTimeOut = 1000 * 30; // 30s
    private int mMSGID = 0;

    private String mInServer = "";
    private int mInPort;
    private int mUseSSLin;

    private MailSslError mSslError = null;

    private X509Certificate mX509Certificate = null;

    private Mailbox mMailbox;

    private int mUnreadSize = 0;
    private int mMailExistSize = 0;
    int mFetchHeaderSize = 100;

    private String mLastUid = "";

    private int mixedType = 1;
    private int relatedType = 2;
    private CountSizeOutputStream countOutStream = null;
    private String mixBoundary = "";
    private String relatedBoundary = "";
    private String alterBoundary = "";

    private AbsRequestController.MessageStatusMap mMessageStatusMap;

    public static int ONETIME_ENCODE_SIZE = 30000;

    private boolean mIsNotSupportSearch = false;

    private boolean mIsRefreshing;

    private long mBeginningTimeMillis = 0L;

    private Uri mSummariesUri = MailProvider.sSummariesMailboxURI;

    public ImapServer(Context context, Account account) {
        super();
        setContext(context);
        setAccount(account);
    }

    /**
     * Opens a fresh session: greeting, optional STARTTLS, then LOGIN. mMailbox is cleared first
     * because no mailbox is selected on a new connection.
     */
    private void init() throws Exception {
        mMailbox = null;
        connect(); // connect to server
        if (isStop()) {
            close();
            throw (new java.io.IOException());
        }
        // The server greeting is read and ignored. A null result means the stream ended and the
        // connection is already closed, so STARTTLS and LOGIN are skipped and the method returns
        // without an exception.
        ByteString str = readOneLineResponse(); // skip "* OK"

        if (str != null) {
            // Mode 2 connects in plain text and upgrades here. The upgrade must finish before
            // LOGIN so the credentials never travel over the plain socket.
            if(mAccount.useSSLin == 2) {
                // STARTTLS
                String tag = getMSGID();
                issue(String.format("%s STARTTLS", tag));
                List<ByteString> strList = readResponse(tag); // "S <MSGID>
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
            // The second argument is only a log form with encoded credentials. Only the first
            // string is written to the socket.
            issue(String.format("%s LOGIN %s \"%s\"",
                    tag, userName, password), Account.encodePwd(userName) + "/" + Account.encodePwd(mAccount.password));
            List<ByteString> strList = readResponse(tag); // "<MSGID> LOGIN ..."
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
            throw rethrow$(thrown);
        }
    }

    private final void processSTARTTLS(List<ByteString> list)
            throws Exception {
        // An empty list means the stream ended before any reply line arrived.
        int size = list.size();
        if (size == 0) {
            throw new NoTLSSupportException(); // this command must respond
        }

        ByteString str = list.get(size - 1);
        String[] strResponse = str.toString().split(" ");
        // Checks the tagged status line, e.g. "3 OK Begin TLS", which splits into ["3","OK",...].
        // The reply is rejected when there are fewer than two tokens or the second token is not
        // exactly "OK", which covers both NO and BAD.
        if (strResponse.length < 2 ||
                strResponse.length > 1
                && strResponse[1].compareTo(STR_OK.toString()) != 0) {
            close();
            throw new NoTLSSupportException(); // STARTTLS ERROR
        }
        // The socket is replaced only after the server has accepted STARTTLS. Starting a handshake
        // before that would desynchronise the protocol.
        newTLSSocket();
    }

    private final boolean processCAPA(List<ByteString> list)
            throws IOException {
        int size = list.size();
        if (size == 0) {
            throw new IOException(); // this command must respond
        }

        ByteString str = list.get(size - 1);
        String[] strResponse = str.toString().split(" ");
        if (strResponse.length < 2 ||
                strResponse.length > 1
                && strResponse[1].compareTo(STR_OK.toString()) != 0) {
            close();
            throw new IOException(); // CAPA ERROR
        }
        // The first line is taken to be the untagged capability line. Only the presence of the
        // STARTTLS token is reported.
        ByteString capability = list.get(0);
        return capability.toString().contains("STARTTLS");
    }

    private final void processID(List<ByteString> list)
            throws YahooIDException {
        int size = list.size();
        if (size == 0) {
            throw new YahooIDException();
        }

        ByteString str = list.get(size - 1);
        String[] strResponse = str.toString().split(" ");
        if (strResponse.length < 2 ||
                strResponse.length > 1
                && strResponse[1].compareTo(STR_OK.toString()) != 0) {
            close();
            throw new YahooIDException();
        }
    }

    private final void processLOGIN(List<ByteString> list)
            throws AuthorizationException {
        int size = list.size();
        if (size == 0) {
            throw new AuthorizationException(); // this command must respond
        }

        ByteString str = list.get(size - 1);
        String[] strResponse = str.toString().split(" ");
        if (strResponse.length < 2 ||
                strResponse.length > 1
                && strResponse[1].compareTo(STR_OK.toString()) != 0) {
            close();
            throw new AuthorizationException(); // LOGIN ERROR
        }
    }

    /**
     * Tags run from 1 to 9999 and then wrap to 1. For example, after 9999 the next tag is "1", and
     * "0" is never produced.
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

    private void connect() throws Exception {
        {
            mUseSSLin = mAccount.useSSLin;
            // connect to server
            mInServer = mAccount.inServer;
            mInPort = mAccount.inPort;

            // Modes 0 and 2 start in plain text, and mode 2 is upgraded later in init. Every other
            // value opens TLS from the start.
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
                // Earlier results are cleared so callers of getSslError and getX509Certificate see
                // only this handshake. The validator may set the certificate through this object.
                mSslError = null;
                mX509Certificate = null;
                // The handshake runs under the connection timeout. The read timeout is applied
                // afterwards, for all modes.
                mSocket.setSoTimeout(mConnectionTimeOut);
                mSslError = CertificateChainValidator.getInstance(mContext)
                        .doHandshakeAndValidateServerCertificates(
                                        this,
                                        (SSLSocket) mSocket,
                                        mInServer);
                // Any validation error aborts the connection. The details stay available through
                // getSslError.
                if (mSslError != null) {
                    throw (new CertificateException(""));
                }
            }

            mSocket.setSoTimeout(mReadTimeOut);
            // The streams must be created after the TLS handshake, because they bind to the
            // socket's final streams.
            mIn = new BufferedInputStream(mSocket.getInputStream(), sMaxDownloadSize);
            mOut = new BufferedOutputStream(mSocket.getOutputStream(), sMaxDownloadSize);
            // 0 marks the connection as open. close() sets it to 1, which makes the next request
            // call init again.
            socketState = 0;
        }
    }

    private void newTLSSocket() throws Exception {
        // upgrade the connection to TLS
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            TrustManager[] tmlist = { new SimpleX509TrustManager() };
            sslcontext.init(null, tmlist, new SecureRandom());
            SSLSocketFactory factory = sslcontext.getSocketFactory();
            // Wraps the existing plain socket. The autoClose flag of true means closing the TLS
            // socket also closes the underlying one.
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
            // The old buffered streams belong to the plain socket and must not be reused. Any
            // bytes still buffered from before the upgrade are dropped.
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

    private void issue(String str, String logStr) throws IOException {
        if (str != null)
            write(str);
    }

    private void issue(String str) throws IOException {
        if (str != null)
            write(str);
    }

    private ByteString readOneLineResponse() throws IOException {
        ByteString str = readLine();
        if (str == null)
            close();
        return str;
    }

    /**
     * Collects every line, untagged "* ..." lines included, up to and including the first line
     * that starts with the tag and a space. On a normal finish the last element is the tagged
     * status line. If the stream ends first, the list holds only what arrived and the connection
     * is closed.
     */
    private List<ByteString> readResponse(String match) throws IOException {
        List<ByteString> lines = new ArrayList<ByteString>();
        ByteString str;
        // The trailing space stops tag "1" from matching a reply tagged "12".
        ByteString pattern = new ByteString(match + " ");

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
     * Returns the line with its CR and LF kept. If the stream ends mid-line, any partial bytes are
     * discarded and null is returned.
     */
    private ByteString readLine() throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        int c;
        do {
            c = mIn.read();
            if (c == (int) -1)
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
        return (c == (int) -1) ? null : new ByteString(bs.toByteArray());
    }

    @Override
    public void close() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
        }

        new Thread(new Runnable() {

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
        }).start();

        socketState = 1;
    }

    @Override
    public void stop(boolean wait) {
        // The stop flag is set before closing, so code checking isStop, such as init, gives up
        // after the socket goes away. The wait argument has no effect here.
        setStop(true);
        close();
    }

    @Override
    public void stop() {
        stop(true);
    }

    /**
     * Appends CRLF to every command. When countOutStream is set, output goes only to it and not to
     * the socket.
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
     * Unlike the String form, the socket path here does not flush. The bytes stay buffered until a
     * later flush.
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

    private final void processLIST(List<ByteString> strList)
            throws MailException {
        int size = strList.size();
        if (size == 0) {
            throw new MailException(); // this command must respond
        }
        ByteString s = strList.get(size - 1); // "<MSGID> OK List ..."
        String[] strResponse = s.toString().split(" ");
        // The tagged status line is checked before any mailbox line is parsed, so a failed LIST
        // changes nothing in the database.
        if (strResponse.length < 2 || strResponse.length > 1
                && strResponse[1].compareTo(STR_OK.toString()) != 0) {
            throw new MailException(); // LIST ERROR
        }
        ArrayList<Mailbox> mailboxs = new ArrayList<Mailbox>();
        ArrayList<Mailbox> mailboxsParent = new ArrayList<Mailbox>();
        long nowParentId = 0;
        Mailbox nowParentBox = null;

        // size - 1 excludes the final tagged status line.
        for (int i = 0; i < size - 1; ++i) {
            ByteString response = strList.get(i);
            Matcher matcher = Regex.IMAP4_MAILBOX_FORMAT.matcher(response.toString().trim());
            if (matcher.find()) {
                String name = matcher.group(2);
                int length = name.length();
                // some imap servers send the name as "xxxx"; remove the quotes
                if (name.charAt(0) == '"' && name.charAt(length - 1) == '"') {
                    name = name.substring(1, length - 1);
                }
                // Parents are written to the database at once, so their ids can be given to the
                // children that follow. A child is linked only when it comes after its parent and
                // its raw name starts with the parent's raw name. Any other non-parent box clears
                // the current parent.
                if (matcher.group(1).contains("HasChildren")) {
                    Mailbox box = new Mailbox(mAccount.id, name, true, 1,
                            matcher.group(1).contains("Noselect") ? 1 : 0);
                    box.decode();
                    nowParentId = updateMailboxToDb(box);
                    nowParentBox = box;
                    mailboxsParent.add(box);
                } else {
                    Mailbox box = new Mailbox(mAccount.id, name, true, 0, 0);
                    box.decode();
                    if (nowParentId != 0 && nowParentBox != null && box.unDecodeName.startsWith(nowParentBox.unDecodeName)) {
                        box.parentId = String.valueOf(nowParentId);
                    } else {
                        nowParentId = 0;
                        nowParentBox = null;
                    }
                    mailboxs.add(box);
                }
            }
        }

        // Loads every local mailbox of the account, keyed by its case-folded raw name. Whatever is
        // still in this map at the end is deleted as no longer on the server.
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
        // set.
        for (int i = 0; i < mailboxsParent.size(); i++) {
            String key = (String) getUpperCase(mailboxsParent.get(i).unDecodeName);
            if (mailboxsMap.containsKey(key)) {
                    mailboxsMap.remove(key);
            }
        }
        
        String defaultFolderUndecodeName = mAccount.getMailboxs().getDefaultMailbox().unDecodeName;
        String trashFolderUndecodeName = mAccount.getMailboxs().getTrashMailbox().unDecodeName;
        String draftFolderUndecodeName = mAccount.getMailboxs().getDraftMailbox().unDecodeName;
        String outFolderUndecodeName = mAccount.getMailboxs().getOutMailbox().unDecodeName;
        String sentFolderUndecodeName = mAccount.getMailboxs().getSentMailbox().unDecodeName;

        boolean isTrashFolderExist = false;
        boolean isDraftFolderExist = false;
        boolean isSentFolderExist = false;
        int size1 = mailboxs.size();
        if (size1 > 0) {
            ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();

            for (int i = 0; i < size1; i++) {
                String key = (String) getUpperCase(mailboxs.get(i).unDecodeName);
                // A known mailbox is kept rather than inserted again. Only mailboxes missing
                // locally go to the bulk insert, always as server folders without children.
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
                    values.put("_undecodename", mailboxs.get(i).unDecodeName);
                    values.put("_decodename", mailboxs.get(i).decodeName);
                    values.put("_shortname", mailboxs.get(i).shortName);
                    values.put("_noselect", 0);
                    values.put("_haschild", 0);
                    values.put("_serverfolder", 1);
                    values.put("_account", mAccount.id);
                    if (mailboxs.get(i).parentId == null) {
                        values.put("_parentId", 0);
                    } else {
                        values.put("_parentId", mailboxs.get(i).parentId);
                    }
                    valuesList.add(values);
                }
            }

            ContentValues[] tempValues = (ContentValues[]) valuesList.toArray(new ContentValues[0]);
            mContext.getContentResolver().bulkInsert(MailProvider.sMailBoxURI, tempValues);
        }

        // When Trash is not on the server, the client tries to create it there. If creation
        // returns -1, the local row stays but is marked as local-only with _serverfolder 0. The
        // same rule applies to Drafts and Sent below.
        if (!isTrashFolderExist) { // server not exist folder
            mailboxsMap.remove(getUpperCase(trashFolderUndecodeName));
            if (createMailbox(trashFolderUndecodeName) == -1) {
                ContentValues values = new ContentValues();
                values.put("_serverfolder", 0);

                where = String.format(
                        "_account = '%d' AND _id = '%d'",
                        mAccount.id,
                        mAccount.getMailboxs().getTrashMailbox().id);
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
                        mAccount.getMailboxs().getDraftMailbox().id);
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
                        mAccount.getMailboxs().getSentMailbox().id);
                mContext.getContentResolver().update(MailProvider.sMailBoxURI, values, where, null);
            }
        }

        // Inbox and Outbox are never deleted, even when the LIST reply does not include them.
        mailboxsMap.remove(getUpperCase(defaultFolderUndecodeName)); // remove Inbox
        mailboxsMap.remove(getUpperCase(outFolderUndecodeName)); // remove Outbox

        StringBuilder tempStr = new StringBuilder();
        Object[] local_id = (Object[]) mailboxsMap.values().toArray();
        for (int i = 0; i < local_id.length; i++) {
            String id = (String) local_id[i];
            if (tempStr.length() > 0) {
                // Ids are escaped with sqlEscapeString before being joined into the IN list.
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
     * Names that start with '&' and end with '-' keep their case. All other names are compared
     * upper-cased. An empty string throws because charAt(0) does not exist.
     */
    private String getUpperCase(String str) {
        if (str.charAt(0) == '&' && str.charAt(str.length() - 1) == '-')
            return str;
        else
            return str.toUpperCase();
    }

    @Override
    public void checkNewAccount() throws Exception {
        // Connects only when closed. After a successful check the connection is closed again, so
        // the check leaves no open session.
        if (socketState == 1) {
            init();
        }
        if (socketState != 1) {
            close();
        }
    }

    @Override
    public void fetchMailBoxList() throws Exception {
        // Reconnects when the socket is closed. The LIST "" * command then asks for every mailbox
        // in the hierarchy.
        probe();
        if (socketState == 1) {
            init();
        }
        String tag = getMSGID();
        updateProgressStatus("");
        issue(String.format("%s LIST \"\" *", tag)); // LIST
        List<ByteString> strList = readResponse(tag); // "<MSGID> OK List ..."
        processLIST(strList);
    }

    private void selectMailbox(Mailbox mailbox) throws Exception {
        // SELECT is sent only for server folders. mMailbox is updated in every case, including to
        // null or to a local-only folder.
        if (mailbox != null && mailbox.isServerFolder) {
            String tag = getMSGID();
            issue(String.format(
                    "%s SELECT \"%s\"",
                    tag,
                    mailbox.unDecodeName));
            List<ByteString> strList = readResponse(tag); // <MSGID> SELECT
            processSELECT(strList, mailbox);
        }
        mMailbox = mailbox;
    }
}
