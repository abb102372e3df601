/*
 * Sends one mail per call over an SMTP connection that it opens and keeps open between calls.
 * sendMail reads the bundle into fields and makes sure a session exists: connect, greeting, EHLO
 * or HELO, optional STARTTLS with a second EHLO, then AUTH. It then writes MAIL FROM and RCPT TO
 * and streams the MIME message, either after DATA with a dot terminator or as BDAT chunks. Every
 * command goes through commandWriter and every reply through readResponse, which throws on 4xx and
 * 5xx codes, so any rejected step aborts the send. Chunked mode renders the body twice, first into
 * a size counter and then onto the socket, and depends on both renderings being byte-identical.
 */
package com.htc.android.mail.server;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.htc.android.mail.Account;
import com.htc.android.mail.AddressParser;
import com.htc.android.mail.Attachment;
import com.htc.android.mail.CharsetUtil;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.HtmlUtils;
import com.htc.android.mail.ImapString;
import com.htc.android.mail.Logger;
import com.htc.android.mail.Mailbox;
import com.htc.android.mail.CountSizeOutputStream;
import com.htc.android.mail.PartMode;
import com.htc.android.mail.R;
import com.htc.android.mail.Rfc822Token;
import com.htc.android.mail.exception.AuthorizationException;
import com.htc.android.mail.exception.GenericMailException;
import com.htc.android.mail.exception.MailGeneralException;
import com.htc.android.mail.exception.MailParseException;
import com.htc.android.mail.exception.MailRequestException;
import com.htc.android.mail.exception.MailSyncException;
import com.htc.android.mail.oauth.OAuthUtil;
import com.htc.android.mail.ssl.SslSession;
import com.htc.android.mail.util.SharedPreferencesUtil;
import com.htc.android.mail.util.SocketFactoryHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Holds per-connection state (socket, streams, TLS flag, EHLO fallback) and per-message state
 * (addresses, bodies, attachments, boundaries) in fields; the message fields are refilled by
 * readBundle at the start of every send.
 */
public class SmtpServer extends Server {
    private static final String LOG_TAG = "SmtpServer";
    /**
     * With Locale.US every field of this pattern has a fixed width (EEE, dd, MMM, yyyy for
     * four-digit years, HH:mm:ss, and Z as five characters), so the Date header keeps the same
     * length between the two rendering passes of chunked sending.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    /**
     * The lone "." line that ends the DATA section; written only in non-chunked mode.
     */
    private static final ImapString dotTerminator = new ImapString(".");
    /**
     * Timeouts in milliseconds: 30 s to connect, 30 s per read once connected, and 60 s passed to
     * the socket factory as its longer timeout.
     */
    private final int connectTimeout = 30 * 1000;
    private final int socketTimeout = 30 * 1000;
    private final int longTimeout = 60 * 1000;
    /**
     * Replaced by a TLS-layered socket after STARTTLS; reader and writer are recreated along with
     * it.
     */
    private Socket socket;
    private int port; // the connection server port
    /**
     * Set by connect and reused by openSocket for the TLS handshake; checkSettingsChanged compares
     * it with the account's current server.
     */
    private String host = "";
    /**
     * Security mode read from account.getUseSslOut() at connect time; mode 2 means the session
     * must be upgraded with STARTTLS before authenticating.
     */
    private int connectionType;
    private BufferedInputStream reader;
    private BufferedOutputStream writer;
    private SslSession clientCert = null;
    private X509Certificate certificate = null;
    /**
     * A set, so an address that appears in To, Cc and Bcc gets one RCPT TO; its iteration order,
     * and so the RCPT order, is unspecified.
     */
    protected HashSet<String> recipients = new HashSet<String>();
    /**
     * True once STARTTLS has succeeded on the current socket; reset by initSession for each new
     * connection and checked by processEhloResponse to avoid a second STARTTLS.
     */
    private boolean tlsStarted = false;
    /**
     * Cleared after two failed EHLO attempts so later sessions use HELO; set again by
     * checkSettingsChanged when host, port or security mode change.
     */
    private boolean useEhlo = true;
    private int attachmentCount = 0;
    /**
     * Boundaries for the mixed, alternative and related multiparts, created per send in writeBody;
     * relatedBoundary keeps its last value when a mail has no related parts.
     */
    private String mixedBoundary = null;
    private String alternativeBoundary = null;
    private String relatedBoundary = "";
    protected String fromName = null;
    protected String fromAddress = null;
    private String subject;
    private String htmlBody;
    private String plainBody;
    protected String to, cc, bcc;
    private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    private ArrayList<Attachment> relatedParts = new ArrayList<Attachment>();
    /**
     * 0 writes "Importance: low", 2 writes "Importance: high", and any other value, including the
     * default 1, writes no header.
     */
    protected int importance = 1;
    /**
     * Starts without a stream, so writes are dropped until connect or openSocket attaches the
     * socket output.
     */
    protected LineWriter commandWriter = new LineWriter(null);
    protected Context context;
    protected Account account;

    /**
     * Writes ASCII lines terminated by CRLF to a settable stream, flushing after each line, and
     * logs what it sends when debug is on. Subclasses redirect body output into BDAT chunks or
     * into a size counter, while commandWriter uses this class directly for commands.
     */
    protected static class LineWriter {
        private OutputStream stream;
        private boolean debug = false;

        public LineWriter(OutputStream stream) {
            this.stream = stream;
        }

        public void setStream(OutputStream stream) {
            this.stream = stream;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        /**
         * Writes the bytes then CRLF and flushes at once, so a command reaches the server before
         * its reply is awaited; does nothing if the buffer or stream is null.
         */
        public static void writeRawBytes(byte[] buffer, OutputStream os) throws IOException {
            if ((buffer != null) && (os != null)) {
                os.write(buffer);
                os.write((byte) '\r');
                os.write((byte) '\n');
                os.flush();
            }
        }

        /**
         * Encodes the line as US-ASCII before writing; a null line writes nothing, not even CRLF.
         */
        public static void writeRawString(final String line, OutputStream os) throws IOException {
            if (line != null) {
                byte[] rawBytes = line.getBytes("us-ascii");
                writeRawBytes(rawBytes, os);
            }
        }

        // Writes string followed by CRLF
        public void writeLine(final String line) throws IOException {
            // Logging needs both this writer's debug flag and the global detail log flag.
            if (line != null) {
                if(debug) {
                    if(DebugFlags.detailLog)
                    	Logger.debug(LOG_TAG, "issue: " + line);
                }
                writeRawString(line, stream);
            }
        }

        /**
         * Sends actual but logs only logged, which lets credential lines appear in scrambled form
         * in the log.
         */
        public void writeLogged(final String actual, final String logged) throws IOException {
            if (actual != null) {
                if(debug) {
                    if(DebugFlags.detailLog)
                    	Logger.debug(LOG_TAG, "issue: " + logged);
                }
                writeRawString(actual, stream);
            }
        }

        // Writes buffer followed by CRLF
        public void writeBytes(byte[] buffer) throws IOException {
            // Appends CRLF and flushes like writeLine; used for base64 blocks.
            if(debug) {
                if(DebugFlags.debugLog)
                	Logger.debug(LOG_TAG, "issue: bytes");
            }
            writeRawBytes(buffer, stream);
        }

        /**
         * Writes a single byte with no CRLF and no flush; used to copy message/rfc822 attachments
         * verbatim, and the buffered stream is flushed by the next line write.
         */
        public void writeByte(int c) throws IOException {
            if(debug) {
                if(DebugFlags.debugLog)
                	Logger.debug(LOG_TAG, "issue: int");
            }
            if (stream != null) {
                stream.write(c);
            }
        }

        /**
         * In the base class a command embedded in the body, such as BURL, is simply written as
         * another line; BdatWriter and DsWriter override this to end a chunk.
         */
        public void sendLine(final String line) throws MailGeneralException, IOException {
            writeLine(line);
        }

        /**
         * Errors while closing are printed and swallowed.
         */
        public void close() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * BDAT writer: issues a BDAT command with the size taken from the
     * CountSizeOutputStream before the data of each chunk.
     */
    private class BdatWriter extends LineWriter {
        /**
         * Supplies the chunk sizes recorded by DsWriter, consumed one per BDAT header in recording
         * order.
         */
        private CountSizeOutputStream chunkBuffer;
        /** Flag which shows that a BDAT command has to be written before the next data. */
        private boolean pendingHeader = true;
        /**
         * Running byte total used only for verbose logging.
         */
        private int byteCount = 0;

        public BdatWriter(OutputStream stream, CountSizeOutputStream chunkBuffer) {
            super(stream);
            this.chunkBuffer = chunkBuffer;
        }

        /**
         * Reads the reply to a pending chunk, writes the line as a command and
         * reads its reply.
         * 
         * @param line command line, for example a BURL command
         * @throws MailGeneralException if the server replies with an error
         * @throws IOException if a network error comes up
         */
        @Override
        public void sendLine(final String line) throws MailGeneralException, IOException {
            // A chunk is open once its BDAT header has been sent, and its reply must be read
            // before the next command so that replies stay matched to commands. Setting
            // pendingHeader afterwards makes the next body write start a new BDAT chunk, so chunks
            // split exactly where DsWriter's sendLine ended a segment: body, BURL, more body gives
            // BDAT n1, data, BURL, BDAT n2 LAST, data.
            if (!pendingHeader) {
                // read the reply to the current chunk
                readResponse();
                pendingHeader = true;
            }
            // Calls the base writeLine so the command is neither preceded by a BDAT header nor
            // counted into a chunk.
            super.writeLine(line);

            readResponse();
        }

        /**
         * Writes the BDAT command of the next chunk if it is still pending.
         * 
         * @throws IOException
         */
        private void flushBdatHeader() throws IOException {
            // The header is written only before the first data after construction or after a
            // sendLine; every later write in the same chunk goes straight through. The last
            // recorded size gets LAST, e.g. sizes 500 then 300 give "BDAT 500" and later "BDAT 300
            // LAST".
            if (pendingHeader) {
                pendingHeader = false;
                // The sizes come from the CountSizeOutputStream filled by DsWriter on the first pass. The
                // second pass must write exactly the same bytes in the same order, or the
                // announced sizes will not match the data.
                int size = chunkBuffer.nextSize();
                if (chunkBuffer.hasNextSize()) {
                    super.writeLine("BDAT " + size);
                } else {
                    super.writeLine("BDAT " + size + " LAST");
                }
            }
        }

        @Override
        public void writeLine(final String line) throws IOException {
            // Header first, so the line's bytes fall inside the announced chunk.
            flushBdatHeader();
            super.writeLine(line);

            if (DebugFlags.verboseCharsetLog)
            	Logger.debug(LOG_TAG, "Count: " + (byteCount += line.length() + 2));
        }

        @Override
        public void writeBytes(byte[] buffer) throws IOException {
            flushBdatHeader();
            super.writeBytes(buffer);

            if (DebugFlags.verboseCharsetLog)
            	Logger.debug(LOG_TAG, "Count: " + (byteCount += buffer.length + 2));
        }

        @Override
        public void writeByte(int b) throws IOException {
            flushBdatHeader();
            super.writeByte(b);

            if (DebugFlags.verboseCharsetLog)
            	Logger.debug(LOG_TAG, "Count: " + (byteCount += 3));
        }
    }

    /**
     * Writer into a CountSizeOutputStream.
     * 
     * <p>
     * Note: Used for chunking mode, where the body is written twice
     * (size detection and actual send).
     */
    private class DsWriter extends LineWriter {
        /**
         * Receives every body byte on the first pass; sendLine marks segment ends in it instead of
         * sending anything.
         */
        private CountSizeOutputStream buffer;

        public DsWriter(CountSizeOutputStream buffer) {
            super(buffer);
            this.buffer = buffer;
        }

        /**
         * Ends the current segment at the point where BdatWriter will later read a reply and send
         * this same line as a command; the line goes to endSegment and is not written into the
         * counted data.
         */
        @Override
        public void sendLine(final String line) {
            buffer.endSegment(line);
        }
    }

    public SmtpServer(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    /**
     * Sends without chunking, using DATA.
     */
    @Override
    public void send(Bundle bundle) throws AuthorizationException, MailRequestException,
            MailParseException, MailGeneralException, IOException {
        sendMail(bundle, false);
    }

    /**
     * Sends the mail described by the bundle.
     * 
     * @param bundle mail data
     * @param chunking {@code true} if chunking shall be used
     */
    public void sendMail(Bundle bundle, boolean chunking) throws AuthorizationException,
            MailRequestException, MailParseException, MailGeneralException, IOException {
        // Parses the bundle before connecting, so in chunked mode the body can be measured before
        // any network traffic.
        readBundle(bundle);
        if (!chunking) {
            // Non-chunked path: envelope, DATA and its intermediate reply, then the body through a
            // fresh LineWriter on the socket stream, ending with the dot line.
            prepareConnection();
            writeEnvelope(bundle);
            commandWriter.writeLine("DATA");
            readResponse();
            LineWriter writer = new LineWriter(this.writer);
            writer.setDebug(true);
            writeBody(writer, chunking);
        } else {
            /* Chunking: First collect the chunk sizes, then send the body. */
            CountSizeOutputStream segmentCalculation = new CountSizeOutputStream();
            DsWriter segmentFinder = new DsWriter(segmentCalculation);
            writeBody(segmentFinder, chunking);
            segmentFinder.close();
            prepareConnection();
            writeEnvelope(bundle);

            // Second pass: replays the same body onto the socket, with BDAT headers taken from the
            // sizes of the first pass.
            BdatWriter writer = new BdatWriter(this.writer, segmentCalculation);
            writer.setDebug(true);
            writeBody(writer, chunking);
        }
        // Reads the final reply, to the dot terminator or to the last BDAT chunk; a 4xx or 5xx
        // reply throws and the send fails.
        readResponse();

        if(DebugFlags.debugLog)
        	Logger.info(LOG_TAG, "[ATS][com.htc.android.mail][send_mail][successful]");
    }

    /**
     * Checks the current connection and opens a new one if it is closed.
     */
    private void prepareConnection() throws AuthorizationException, MailRequestException,
            MailParseException, MailGeneralException, IOException {
        // Checks settings first so that a changed server re-enables EHLO. The probe closes a dead
        // connection, which sets state 1 and triggers a full new session.
        checkSettingsChanged();
        probeConnection();

        if (connectionState == 1) {
            initConnection();
        }
    }

    /**
     * MAIL FROM uses the account address. Each recipient gets its own RCPT TO, and a refused one
     * throws at once, so no body is sent. Bcc addresses reach the server only here, since
     * writeBody writes no Bcc header.
     */
    protected void writeEnvelope(Bundle bundle) throws MailGeneralException, IOException {
        commandWriter.writeLine("MAIL FROM:<" + account.getEmailAddress() + ">");
        readResponse();
        Iterator<String> it = recipients.iterator();
        while (it.hasNext()) {
            commandWriter.writeLine("RCPT TO:<" + it.next() + ">");
            readResponse();
        }
    }

    /**
     * Copies sender, addresses, importance, subject, bodies and attachment lists from the bundle
     * into fields. Recipients are To, Cc and Bcc joined with commas and parsed together; tokens
     * without an address are dropped and duplicates collapse in the set. The bodies pass through
     * splitMailBody, which yields plain text and HTML, or both empty when the bundle holds
     * neither.
     */
    private void readBundle(Bundle bundle) {
        fromName = account.getName();
        fromAddress = account.getEmailAddress();
        to = bundle.getString("to");
        cc = bundle.getString("cc");
        bcc = bundle.getString("bcc");
        importance = bundle.getInt("importance", 1);
        StringBuilder all = new StringBuilder();
        all.append(to).append(",").append(cc).append(",").append(bcc);
        ArrayList<Rfc822Token> rcpts = Rfc822Token.parse(all.toString());
        recipients.clear();
        for (Rfc822Token item : rcpts) {
            if (item != null && item.address != null && item.address.length() > 0)
                recipients.add(item.address);
        }
        subject = bundle.getString("subject");
        htmlBody = bundle.getString("htmlBody");
        plainBody = bundle.getString("plainBody");
        String[] mails = SmtpServer.splitMailBody(plainBody, htmlBody);
        if (mails != null && mails.length == 2) {
            plainBody = mails[0];
            htmlBody = mails[1];
        } else {
            plainBody = "";
            htmlBody = "";
        }
        attachments = (ArrayList<Attachment>) bundle.getSerializable("attachment");
        attachmentCount = attachments.size();
        relatedParts = (ArrayList<Attachment>) bundle.getSerializable("related");
    }

    /**
     * Doubles a dot at the start of each line so no body line can end DATA early, e.g. ".a\r\n.b"
     * becomes "..a\r\n..b". Only the first character and dots after CRLF are handled, so the text
     * must already use CRLF line endings.
     */
    private static String stuffDots(String text) {
        String stuffed = text.replace("\r\n.", "\r\n..");
        return stuffed.startsWith(".") ? "." + stuffed : stuffed;
    }

    private void writeImportance(LineWriter writer) throws IOException {
        switch (importance) {
            case 0:
                writer.writeLine("Importance: low");
                break;
            case 2:
                writer.writeLine("Importance: high");
                break;
            default:
                break;
        }
    }

    /**
     * Writes headers and the MIME tree through whatever writer it is given, so the same code feeds
     * DATA, the size counter and the BDAT stream. The nesting is mixed (attachments) around
     * related (inline parts) around alternative (plain and HTML), each level present only when
     * needed. Boundaries are numbered in the order they are created, e.g. attachments without
     * related parts give mixed 0 and alternative 1.
     */
    private void writeBody(LineWriter bodyWriter, boolean chunking) throws MailGeneralException,
            IOException {
        int use_boundary = 0;
        if (DebugFlags.debugLog)
        	Log.v(LOG_TAG, "** Issuing BODY");
        // Only To and Cc become headers; Bcc stays in the envelope.
        if (to != null && to.length() >= 1) {
            bodyWriter.writeLine("To: " + formatAddressList(to));
        }

        // A non-ASCII sender name goes in as one base64 encoded word; otherwise quotes and
        // backslashes are escaped inside the quoted name.
        if (CharsetUtil.hasNonAscii(fromName.getBytes("utf-8"))) {
            bodyWriter.writeLine("From: \"" + encodeWord(fromName) + "\" <" + fromAddress + ">");
        } else {
            bodyWriter.writeLine("From: \"" + escapeQuotes(fromName) + "\" <" + fromAddress + ">");
        }

        if (cc != null && cc.length() >= 1) {
            bodyWriter.writeLine("Cc: " + formatAddressList(cc));
        }

        // The subject is always encoded, even when it is plain ASCII, in words of at most 48
        // characters.
        bodyWriter.writeLine("Subject: " + foldEncodedHeader(subject));
        bodyWriter.writeLine("Date:  " + dateFormat.format(new Date(System.currentTimeMillis())));
        writeImportance(bodyWriter);
        bodyWriter.writeLine("MIME-Version: 1.0");
        if (attachmentCount > 0) {
            mixedBoundary = CharsetUtil.createBoundary(use_boundary++);
        }

        if (relatedParts != null && relatedParts.size() > 0) {
            relatedBoundary = CharsetUtil.createBoundary(use_boundary++);
        }

        if (PartMode.useAlternative) {
            alternativeBoundary = CharsetUtil.createBoundary(use_boundary++);
        }

        // Each multipart header is followed by a blank line and its first boundary, so the next
        // part header opens the nested level.
        if (attachmentCount > 0) {
            bodyWriter.writeLine("Content-Type: multipart/mixed;\r\n\tboundary=\"" + mixedBoundary
                    + "\"");
            bodyWriter.writeLine(""); // add CRLF
            bodyWriter.writeLine("--" + mixedBoundary);
        }

        if (relatedParts != null && relatedParts.size() > 0) {
            bodyWriter.writeLine("Content-Type: multipart/related;\r\n\tboundary=\""
                    + relatedBoundary + "\"");
            bodyWriter.writeLine("");
            bodyWriter.writeLine("--" + relatedBoundary);
        }

        if (PartMode.useAlternative) {
            bodyWriter.writeLine("Content-Type: multipart/alternative;\r\n\tboundary=\""
                    + alternativeBoundary + "\"");
            bodyWriter.writeLine(""); // add CRLF
            bodyWriter.writeLine("--" + alternativeBoundary);
        }

        // Non-ASCII text goes as base64, whose alphabet has no dot, so it needs no dot stuffing
        // and no line-ending change.
        if (CharsetUtil.hasNonAscii(plainBody.getBytes("utf-8"))) {
            bodyWriter.writeLine("Content-Type: text/plain;\r\n\tcharset=utf-8");
            bodyWriter.writeLine("Content-Transfer-Encoding: base64");
            bodyWriter.writeLine("Content-Disposition: inline");
            bodyWriter.writeLine(""); // add CRLF
            Runtime.getRuntime().gc();
            bodyWriter.writeBytes(Base64.encode(plainBody.getBytes("utf-8"), android.util.Base64.CRLF));
        } else {
            bodyWriter.writeLine("Content-Type: text/plain;\r\n\tcharset=ISO-8859-1");
            bodyWriter.writeLine("Content-Transfer-Encoding: 7bit");
            bodyWriter.writeLine("Content-Disposition: inline");
            bodyWriter.writeLine(""); // add CRLF
            Runtime.getRuntime().gc();
            // Normalizes line endings to CRLF, e.g. "a\nb\r\nc" becomes "a\r\nb\r\nc". Dots are
            // stuffed only for DATA, since BDAT sends bytes counted by size with no terminator to
            // protect.
            String plainText = plainBody.replace("\r\n", "\n").replace("\n", "\r\n");
            bodyWriter.writeLine(chunking ? plainText : stuffDots(plainText));
        }

        if (PartMode.useAlternative) {
            bodyWriter.writeLine("");
            bodyWriter.writeLine("--" + alternativeBoundary);
        }

        if (CharsetUtil.hasNonAscii(htmlBody.getBytes("utf-8"))) {
            bodyWriter.writeLine("Content-Type: text/html;\r\n\tcharset=utf-8");
            bodyWriter.writeLine("Content-Transfer-Encoding: base64");
            bodyWriter.writeLine("Content-Disposition: inline");
            bodyWriter.writeLine(""); // add CRLF
            Runtime.getRuntime().gc();
            bodyWriter.writeBytes(Base64.encode(htmlBody.getBytes("utf-8"), android.util.Base64.CRLF));
        } else {
            bodyWriter.writeLine("Content-Type: text/html;\r\n\tcharset=ISO-8859-1");
            bodyWriter.writeLine("Content-Transfer-Encoding: 7bit");
            bodyWriter.writeLine("Content-Disposition: inline");
            bodyWriter.writeLine(""); // add CRLF
            Runtime.getRuntime().gc();
            String htmlText = htmlBody.replace("\r\n", "\n").replace("\n", "\r\n");
            bodyWriter.writeLine(chunking ? htmlText : stuffDots(htmlText));
        }

        // Closes the alternative level before related parts and attachments.
        if (PartMode.useAlternative) {
            bodyWriter.writeLine("");
            bodyWriter.writeLine("--" + alternativeBoundary + "--");
            bodyWriter.writeLine("");
        }
        // Inline parts follow the alternative part inside the related level, and then the related
        // level is closed.
        if (relatedParts != null && relatedParts.size() > 0) {
            writeAttachmentParts(bodyWriter, relatedParts);
            bodyWriter.writeLine("");
            bodyWriter.writeLine("--" + relatedBoundary + "--");
            bodyWriter.writeLine("");
        }
        // Each attachment is preceded by a mixed boundary. The first is written outside the loop
        // so the blank line appears only between parts, and the closing boundary ends with two
        // dashes.
        if (attachmentCount > 0) {
            bodyWriter.writeLine("--" + mixedBoundary);

            Attachment attachment = attachments.get(0);
            if (DebugFlags.detailLog) {
            	Logger.info(LOG_TAG, "file full path is " + attachment.filePath);
            }
            writeAttachment(bodyWriter, attachment.filePath, attachment.fileName,
                    attachment.mimeType, attachment.storageType, attachment.subject);

            for (int cnt = 1; cnt < attachmentCount; cnt++) {
                bodyWriter.writeLine(""); // add CRLF
                bodyWriter.writeLine("--" + mixedBoundary);
                attachment = attachments.get(cnt);
                if (DebugFlags.detailLog) {
                	Logger.info(LOG_TAG, "file full path is " + attachment.filePath);
                }
                writeAttachment(bodyWriter, attachment.filePath, attachment.fileName,
                        attachment.mimeType, attachment.storageType, attachment.subject);
            }
            // end the attachment tag
            bodyWriter.writeLine(""); // add CRLF
            bodyWriter.writeLine("--" + mixedBoundary + "--");
        }
        if (!chunking) {
            /* Note: Don't write ending period for "BDAT ...." commands. */
            bodyWriter.writeLine(dotTerminator.toString());
        }
    }

    /**
     * The certification lookup for this server and port decides whether the socket factory runs in
     * insecure mode, both for the first connection and for any later STARTTLS.
     */
    protected void initConnection() throws AuthorizationException, MailRequestException,
            MailParseException, MailGeneralException, IOException {
        boolean tlsRequirementBreach = SharedPreferencesUtil
                .isCertified(context, account.getOutServer(), 3, account.getOutPort());
        if(DebugFlags.debugLog)
        	Logger.info(LOG_TAG, "init:insecure " + tlsRequirementBreach);
        initSession(tlsRequirementBreach);
    }

    protected void initSession(boolean insecure) throws AuthorizationException, MailRequestException,
            MailParseException, MailGeneralException, IOException {
        if(DebugFlags.debugLog)
        	Logger.debug(LOG_TAG, "enter init");
        // A new connection starts in plain text or implicit TLS, so any earlier STARTTLS state no
        // longer applies.
        tlsStarted = false;
        connect(insecure);
        // Reads the server greeting; a 4xx or 5xx greeting throws before EHLO.
        List<ImapString> connect_resp = readResponse();
        sendEhlo(insecure);
        // State 0 marks the session usable; it is reached only after EHLO processing, including
        // STARTTLS and authentication, has finished without throwing.
        connectionState = 0;

    }

    /**
     * Used after STARTTLS; the flag matters only to startTls, which processEhloResponse no longer
     * calls once tlsStarted is set.
     */
    private void resendEhlo() throws AuthorizationException, MailRequestException,
            MailParseException, MailGeneralException, IOException {
        sendEhlo(true);
    }

    /**
     * Identifies with the local socket address as a bracketed literal, prefixed with "IPv6:" for
     * IPv6 addresses. If the reply or its processing throws MailGeneralException, it retries with
     * a bare "EHLO ". A second failure turns EHLO off, closes and reconnects, so the new session
     * goes through sendHelo instead.
     */
    private void sendEhlo(boolean tlsRequirementBreach) throws AuthorizationException,
            MailRequestException, MailParseException, MailGeneralException, IOException {
        // HELO cannot negotiate STARTTLS, so an account in security mode 2 fails here instead of
        // continuing without it.
        if (!useEhlo) {
            if (account.getUseSslOut() == 2) {
                throw new MailParseException();
            }
            sendHelo();
            return;
        }
        InetAddress addr = socket.getLocalAddress();
        String ipString;
        if (addr instanceof Inet6Address) {
            ipString = "IPv6:" + addr.getHostAddress();
        } else {
            ipString = addr.getHostAddress();
        }
        commandWriter.writeLine("EHLO [" + ipString + "]");
        try {
            List<ImapString> response = readResponse();
            processEhloResponse(response, tlsRequirementBreach);
        } catch (MailGeneralException e) {
            e.printStackTrace();
            commandWriter.writeLine("EHLO ");
            try {
                List<ImapString> response = readResponse();
                processEhloResponse(response, tlsRequirementBreach);
            } catch (MailGeneralException e1) {
                if(DebugFlags.debugLog)
                	Logger.warn(LOG_TAG, "Retry EHLO again with new parameter still failed");
                e1.printStackTrace();
                useEhlo = false;
                closeConnection();
                initConnection();
            }
        }
    }

    /**
     * HELO has no extension list, so no STARTTLS, SIZE or AUTH step follows it.
     */
    private void sendHelo() throws MailGeneralException, IOException {
        InetAddress addr = socket.getLocalAddress();
        String ipString;
        if (addr instanceof Inet6Address) {
            ipString = "IPv6:" + addr.getHostAddress();
        } else {
            ipString = addr.getHostAddress();
        }

        commandWriter.writeLine("HELO [" + ipString + "]");
        List<ImapString> response = readResponse();
        // Throws when the reply is missing or empty.
        checkResponse(response);
    }

    /**
     * Scans every reply line for capability keywords, then either starts TLS or authenticates.
     * Matching is by substring on the whole line, e.g. "250-AUTH LOGIN PLAIN XOAUTH2" sets all
     * three AUTH flags.
     */
    private void processEhloResponse(List<ImapString> response, boolean tlsRequirementBreach)
            throws AuthorizationException, MailRequestException, MailParseException, IOException {
        int numberlines = response.size();
        boolean auth_login = false;
        int auth_xoauth2 = 0;
        boolean auth_plain = false;
        boolean starttls = false;
        for (int cnt = 0; cnt < numberlines; cnt++) {
            final String line = response.get(cnt).toString();
            // 250-AUTH LOGIN
            auth_login = (line.contains("AUTH") && line.contains("LOGIN")) ? true : auth_login;
            auth_plain = (line.contains("AUTH") && line.contains("PLAIN")) ? true : auth_plain;
            auth_xoauth2 = (line.contains("AUTH") && line.contains("XOAUTH2")) ? 1 : auth_xoauth2;
            starttls = line.contains("STARTTLS") ? true : starttls;

            // Stores the advertised size limit per server, e.g. "250-SIZE 35882577\r\n" stores
            // "35882577", because trim drops the CRLF. The parse only validates the number: a SIZE
            // with no value, or one too large for int, throws and is logged, and the stored limit
            // is left unchanged.
            if (line.contains("SIZE")) {
                int i = line.lastIndexOf("SIZE");
                if (i != -1) {
                    try {
                        String smtpSizeLimit = line.substring(i + "SIZE".length()).trim();
                        int sizeLimit = Integer.parseInt(smtpSizeLimit);
                        SharedPreferencesUtil.setSmtpSizeLimit(context, account.getOutServer(), smtpSizeLimit);

                    } catch (IndexOutOfBoundsException e) {
                        if(DebugFlags.debugLog)
                        	Logger.info(LOG_TAG, "processEHLO SIZE IndexOutOfBoundsException: " + line);
                    } catch (NumberFormatException e) {
                        if(DebugFlags.debugLog)
                        	Logger.info(LOG_TAG, "processEHLO SIZE NumberFormatException: " + line);
                    } catch (Exception e) {
                        if(DebugFlags.debugLog)
                        	Logger.info(LOG_TAG, "processEHLO SIZE Exception: " + line);
                    }
                }
            }
        }

        /*
         * With STARTTLS configured the server must support it, else a
         * MailParseException is thrown
         */
        if (account.getUseSslOut() == 2 && tlsStarted == false) {
            // After TLS starts, startTls sends EHLO again, which re-enters this method with
            // tlsStarted true and reaches the authentication branch.
            if (starttls) {
                startTls(tlsRequirementBreach);
            } else {
                throw new MailParseException();
            }
        } else {
            // Authentication runs only for auto sync mode 1. This check comes before the OAuth2
            // branch, so the server must also advertise LOGIN or PLAIN for an OAuth2 account.
            if (account.getAutoSyncMode() == 1 && !auth_login && !auth_plain) {
                throw new MailRequestException();
            }

            if (account.getAutoSyncMode() == 1) {
                if (account.isOAuth2Password()) {
                    /* Note: Don't fall back to another auth method for OAuth2 accounts */
                    if (auth_xoauth2 > 0) {
                        authOAuth2();
                    } else {
                        throw new AuthorizationException(
                                "OAuth2 account login fail because server can't support OAuth2 suddenly.");
                    }
                } else {
                    // Prefer 'AUTH LOGIN' over 'AUTH PLAIN'
                    if (auth_login) {
                        authLogin();
                    } else if (auth_plain) {
                        authPlain();
                    }
                }
            }
        }
    }

    /**
     * Sends AUTH XOAUTH2 with a freshly refreshed token, logging only a scrambled copy. A 334
     * first reply is answered with line breaks and the final reply is read, so an error there
     * throws. Any MailGeneralException becomes AuthorizationException.
     */
    private void authOAuth2() throws AuthorizationException, IOException {
        String command = buildXOAuth2Command(context, account, getLoginName());
        commandWriter.writeLogged(command, Account.scrambleString(command));
        try {
            List<ImapString> response = readResponse();
            if (response != null && response.size() > 0) {
                String stateString = response.get(0).substring(0, 3);
                if (stateString != null && stateString.equals("334")) {
                    commandWriter.writeLine("\r\n");
                    response = readResponse();
                }
            }
        } catch (MailGeneralException e) {
            throw new AuthorizationException(e.getMessage());
        }
    }

    @Override
    protected String buildXOAuth2Command(Context context, Account config, String loginString)
            throws AuthorizationException, IOException {

        // Refreshes the access token before encoding it with the login name, so the command
        // carries the current token.
        OAuthUtil.refreshAccessToken(context, config);
        return "AUTH XOAUTH2 " + OAuthUtil.encodeCredentials(loginString, config.getAccessToken());
    }

    private void checkResponse(List<ImapString> response) throws MailGeneralException {
        if (response == null || response.size() == 0) {
            throw new MailGeneralException();
        }
    }

    /**
     * The reply to STARTTLS must be read before the TLS handshake; a refused STARTTLS surfaces as
     * MailParseException.
     */
    private void startTls(boolean tlsRequirementBreach) throws AuthorizationException,
            MailRequestException, MailParseException, IOException {
        commandWriter.writeLine("STARTTLS");
        try {
            readResponse();
            openSocket(tlsRequirementBreach);
            // Set before the second EHLO so processEhloResponse authenticates instead of asking
            // for STARTTLS again.
            tlsStarted = true;
            // send ehlo again for 250 started tls
            resendEhlo();
        } catch (MailGeneralException e) {
            throw new MailParseException(e.getMessage());
        }
    }

    /**
     * Layers TLS over the existing socket to the same host and port; true closes the plain socket
     * together with the TLS one. The buffered streams and commandWriter must be rebuilt, since the
     * old ones still point at the plain socket.
     */
    private void openSocket(boolean insecure) throws IOException {
        socket = SocketFactoryHelper.getSocketFactory(longTimeout, insecure)
                .createSocket(socket, host, port, true);
        socket.setSoTimeout(socketTimeout);
        reader = new BufferedInputStream(socket.getInputStream(), 1024);
        writer = new BufferedOutputStream(socket.getOutputStream(), 1024);
        commandWriter.setStream(writer);
        commandWriter.setDebug(true);
    }

    public String getLoginName() {
        /* Any '\' in the login name is replaced with '/' */
        return account.isGmail()
                ? account.getEmailAddress().replace('\\', '/')
                : account.getOutUsername().replace('\\', '/');
    }

    public String getPassword() {
        return account.getOutPassword();
    }

    /**
     * Three steps, each with its own reply: AUTH LOGIN, the base64 login name, then the base64
     * password. A refused AUTH LOGIN throws MailRequestException, and a refused name or password
     * throws AuthorizationException. The log shows only scrambled values.
     */
    private void authLogin() throws AuthorizationException, MailRequestException, IOException {
        commandWriter.writeLine("AUTH LOGIN");
        try {
            List<ImapString> response = readResponse();
        } catch (MailGeneralException e) {
            throw new MailRequestException(e.getMessage());
        }

        String login_string = getLoginName();

        if (DebugFlags.debugLog){
        	Logger.debug(LOG_TAG, "Logging will be disabled totally in CRC build.");
        }
        commandWriter.writeLogged(new String(Base64.encode(login_string.getBytes("us-ascii"),
                android.util.Base64.NO_WRAP)), Account.scrambleString(login_string));

        try {
            List<ImapString> response = readResponse();
        } catch (MailGeneralException e) {
            throw new AuthorizationException(e.getMessage());
        }

        String password = getPassword();

        commandWriter.writeLogged(new String(Base64.encode(password.getBytes("us-ascii"),
                android.util.Base64.NO_WRAP)), Account.scrambleString(password));

        try {
            readResponse();
        } catch (MailGeneralException e) {
            throw new AuthorizationException(e.getMessage());
        }

    }

    /**
     * Returns authorization identity, login and password for AUTH PLAIN. Gmail accounts whose
     * address lacks "gmail.com" use the address as the first element; otherwise the outgoing
     * username fills both of the first two.
     */
    public String[] getAuthCredentials() {
        String credentials[] = new String[3];
        if (account.isGmail() && !account.getEmailAddress().contains("gmail.com")) {
            credentials[0] = account.getEmailAddress();
            credentials[1] = account.getOutUsername();
            credentials[2] = account.getOutPassword();
        } else {
            credentials[0] = account.getOutUsername();
            credentials[1] = account.getOutUsername();
            credentials[2] = account.getOutPassword();
        }
        return credentials;
    }

    /**
     * Sends the whole exchange in one line: the NUL-joined credentials in base64, e.g. ["u", "u",
     * "p"] encodes "u\0u\0p". A refused reply throws AuthorizationException.
     */
    private void authPlain() throws AuthorizationException, IOException {
        String credentials[] = getAuthCredentials();

        String pwd_string = credentials[0] + "\0" + credentials[1] + "\0"
                + credentials[2];

        if (DebugFlags.debugLog){
			Logger.debug(LOG_TAG, "Logging will be disabled totally in CRC build.");
		}

        // Note: only the scrambled string is logged
        commandWriter.writeLogged("AUTH PLAIN "
                + new String(Base64.encode(pwd_string.getBytes("us-ascii"), android.util.Base64.NO_WRAP)),
                Account.scrambleString(pwd_string));

        try {
            List<ImapString> response = readResponse();
        } catch (MailGeneralException e) {
            throw new AuthorizationException(e.getMessage());
        }
    }

    /**
     * Records the security mode, host and port, which openSocket and checkSettingsChanged read
     * later, then opens the socket through the factory and wraps its streams in 1 KB buffers.
     */
    private void connect(boolean insecure) throws IOException {
        connectionType = account.getUseSslOut();
        host = account.getOutServer();
        port = account.getOutPort();

        if(DebugFlags.detailLog){
        	Logger.debug(LOG_TAG, "host: " + host + ":" + port + connectionType);
        }

        bindAccount(account, "");

        socket = SocketFactoryHelper.createConnection(connectionType, host, port, connectTimeout,
                longTimeout, insecure, socketTimeout);

        if (connectionType != 0 && connectionType != 2) {
            clientCert = null;
            certificate = null;
        }
        reader = new BufferedInputStream(socket.getInputStream(), 1024);
        writer = new BufferedOutputStream(socket.getOutputStream(), 1024);
        commandWriter.setStream(writer);
        commandWriter.setDebug(true);

        if(DebugFlags.debugLog)
        	Logger.debug(LOG_TAG, "leave connect");
    }

    /**
     * Reads a reply, including all continuation lines; 4xx and 5xx replies throw.
     */
    protected List<ImapString> readResponse() throws MailGeneralException, IOException {
        // Reads lines while the fourth byte is '-', the multiline continuation mark, collecting
        // any line that starts with '4' or '5'. The first digit of the final line decides: 4 or 5
        // throws GenericMailException when the collected text contains "challenge", and
        // MailGeneralException with CRLF turned into LF otherwise. A line shorter than four bytes
        // ends the loop, and EOF closes the connection and throws. For example, "250-SIZE 1000"
        // then "250 OK" returns both lines.
        List<ImapString> response = new ArrayList<ImapString>();
        StringBuilder alertError = new StringBuilder();
        ImapString nextLine = readLine();

        if (nextLine == null) {
            closeConnection();
            throw new MailGeneralException();
        }
        if(DebugFlags.detailLog){
        	Logger.debug(LOG_TAG, nextLine.toString());
        }

        response.add(nextLine);

        while (nextLine.getLength() >= 4 && nextLine.byteAt(3) == '-') {
            if ((nextLine.byteAt(0) == 0x34) || (nextLine.byteAt(0) == 0x35)) {
                alertError.append(nextLine.toString());
            }
            nextLine = readLine();
            if (nextLine == null) {
                closeConnection();
                throw new MailGeneralException();
            }
            if(DebugFlags.detailLog){
            	Logger.debug(LOG_TAG, nextLine.toString());
            }
            response.add(nextLine);
        }

        switch (nextLine.byteAt(0)) {
            case 0x34: // fall-through
            case 0x35: {
                alertError.append(nextLine.toString());
                if(DebugFlags.detailLog){
                	Logger.debug(LOG_TAG, alertError.toString());
                }
                if (alertError.toString().indexOf("challenge") != -1) {
                    throw new GenericMailException();
                } else {
                    String message =  alertError.toString().replaceAll("\r\n", "\n");
                    throw new MailGeneralException(message);
                }
            }
            default:
            
        }
        return response;
    }

    /**
     * Collects bytes up to and including the first LF, so returned lines keep their CRLF. End of
     * stream before an LF, even after some bytes, closes the connection and returns null.
     */
    private ImapString readLine() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int current = 0;
        if(DebugFlags.debugLog)
        	Logger.debug(LOG_TAG, "enter readLine");
        while ((current = reader.read()) != -1) {
            if ((char) current == '\r') {
                buffer.write(current);
            } else if ((char) current == '\n') {
                buffer.write(current);
                break;
            } else {
                buffer.write(current);
            }
        }

        if (current == -1) {
            closeConnection();
            return null;
        }

        return new ImapString(buffer.toByteArray());
    }

    /**
     * Copies the current socket and streams to locals and closes them on a new thread running
     * SmtpSocketCloser, so the caller does not wait. The state becomes 1 at once, and a later
     * connect replaces the fields without touching the streams being closed.
     */
    @Override
    public void closeConnection() {
        Socket s = socket;
        BufferedOutputStream wd = writer;
        BufferedInputStream rd = reader;
        Thread thisHangupThread = new Thread(
        		new SmtpSocketCloser(this, wd, s, rd));

        thisHangupThread.start();
        connectionState = 1;
    }

    /**
     * Tests whether the connection is still usable.
     * 
     * <p>
     * Sends NOOP and reads the reply. On an error the connection is closed;
     * an I/O error is rethrown when the connection is lost.
     */
    public void probeConnection() throws IOException {
        // Only an open connection, meaning any state other than 1, is tested with NOOP. A refused
        // NOOP, or an I/O error while isConnectionLost reports false, just closes the connection
        // so that prepareConnection opens a new one.
        checkSettingsChanged();

        if (connectionState != 1) {
            try {
                commandWriter.writeLine("NOOP");
                readResponse();
            } catch (IOException e) {
                android.util.Log.e(LOG_TAG, "probe fail", e);
                if (isConnectionLost()) {
                    throw e;
                }
                closeConnection();
            } catch (MailGeneralException e) {
                android.util.Log.e(LOG_TAG, "probe fail", e);
                closeConnection();
            }
        }

    }

    /**
     * This sender counts no pending messages.
     */
    @Override
    public int countPending(Mailbox folder) {
        return 0;
    }

    @Override
    public int countPendingWithBundle(Mailbox folder, Bundle bundle) {
        return 0;
    }

    @Override
    public void setAccount(Account account) {
        this.account = account;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Marks the server closed and closes the connection.
     */
    @Override
    public void reset() {
        disconnect(true);
    }

    @Override
    public void disconnect(boolean status) {
        markClosed(true);
        closeConnection();
    }

    /**
     * Compares the mode, host and port from the last connect with the account; a change re-enables
     * EHLO, since the HELO fallback was learned for the old server.
     */
    protected void checkSettingsChanged() {
        // try EHLO again when the outgoing server settings have changed
        if (connectionType != account.getUseSslOut()
                || !host.equals(account.getOutServer())
                || port != account.getOutPort()) {
            useEhlo = true;
            return;
        }
    }

    /**
     * Formats an address list for a header, encoding non-ASCII display names.
     */

    public static String formatAddressList(String addresses) {
        // Parses the list and writes each entry as a bare address when it has no name, as a base64
        // encoded word in quotes when the name has non-ASCII characters, or as an escaped quoted
        // name otherwise. Entries are joined with commas and no space, and an empty parse result
        // gives "".
        ArrayList<Rfc822Token> tmpList = new ArrayList<Rfc822Token>();
        String result;
        tmpList = AddressParser.parse(addresses, false);

        if (tmpList.size() == 0) {
            return "";
        } else {
            String[] tmp = new String[tmpList.size()];
            for (int i = 0; i < tmpList.size(); i++) {
                if (tmpList.get(i).name.equals("")) {
                    tmp[i] = tmpList.get(i).address;
                } else {
                    try {
                        if (CharsetUtil.hasNonAscii(tmpList.get(i).name.getBytes(
                                "utf-8"))) {
                            tmp[i] = "\"=?utf-8?B?"
                                    + new String(Base64.encode(tmpList.get(i).name.getBytes(
                                    		"utf-8"), android.util.Base64.NO_WRAP))
                                    + "?=\" <" + tmpList.get(i).address + ">";
                        } else {
                            // Writes the escaped name back into the token before building the
                            // entry.
                            tmpList.get(i).name = escapeQuotes(tmpList.get(i).name);
                            if(DebugFlags.detailLog){
                            	Logger.info(LOG_TAG, "mDisplayName:" + tmpList.get(i).name);
                            }
                            tmp[i] = "\"" + tmpList.get(i).name + "\" <" + tmpList.get(i).address + ">";
                        }
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            result = joinWithSeparator(tmp, ',');
        }
        return result;
    }

    /**
     * Puts a backslash before each double quote and backslash, e.g. a"b\c becomes a\"b\\c; null
     * gives "".
     */
    public static String escapeQuotes(String displayName) {
        StringBuilder sb = new StringBuilder();
        char[] chars =
            { '\"', '\\' };
        if (null != displayName) {
            int len = displayName.length();
            for (int i = 0; i < len; i++) {
                for (int j = 0; j < chars.length; j++) {
                    if (displayName.charAt(i) == chars[j]) {
                        sb.append('\\');
                    }
                }
                sb.append(displayName.charAt(i));
            }
        }
        return sb.toString();
    }

    // joins the tokens into a single string with the separator between them
    public static String joinWithSeparator(String[] tokens, char separator) {
        // For example {"a", "b"} with ',' gives "a,b"; null or empty input gives null, not "".
        if (tokens == null || tokens.length == 0)
            return null;
        StringBuilder token = new StringBuilder();
        token.append(tokens[0]);
        for (int i = 1; i < tokens.length; i++) {
            token.append(separator);
            token.append(tokens[i]);
        }
        return token.toString();
    }
    
    // encode subject
    public static String encodeWord(String s){
        // Wraps the UTF-8 bytes as one base64 encoded word, e.g. "Abc" gives "=?utf-8?B?QWJj?=".
        String result = "";
        try {
            result = "=?utf-8?B?"
                    + new String(Base64.encode(s.getBytes("utf-8"),
                            android.util.Base64.NO_WRAP)) + "?=";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    // splits the text into encoded words of at most 48 characters each
    public static String foldEncodedHeader(String s){
        // Splits the text every 48 characters, counting UTF-16 units since each char adds 1, and
        // encodes each piece with encodeWord. Pieces are joined with CRLF plus a space so the
        // header folds between words; e.g. 100 characters give words of 48, 48 and 4. Empty text
        // gives "".
        int length = s.length();
        StringBuilder s1 = new StringBuilder();
        StringBuilder tmp = new StringBuilder();
        int line = 0;
        
        for (int i = 0; i < length; i++) {
            if (String.valueOf(s.charAt(i)).length() + line <= 48) {
                line += String.valueOf(s.charAt(i)).length();
                tmp.append(s.charAt(i));
            } else {
                s1.append(SmtpServer.encodeWord(tmp.toString()));
                s1.append("\r\n ");
                line = String.valueOf(s.charAt(i)).length();
                tmp = new StringBuilder();
                tmp.append(s.charAt(i));
            }
        }
        if (tmp.length() > 0) {
            s1.append(SmtpServer.encodeWord(tmp.toString()));
        }
        return s1.toString();
    }

    /**
     * Writes one attachment part. message/rfc822 content is copied raw under a single Content-Type
     * header; any other type gets name, base64, disposition and optional Content-ID headers, then
     * the file in base64. Without a file path the part refers to content by BURL using the storage
     * type value, and with neither it throws FileNotFoundException. The stream is closed in
     * finally on every path, including the early returns.
     */
    private void writeAttachment(LineWriter writer, String filepath,
                                      String filename, String mimetye,
                                      String contenturi, String subject)
                throws MailGeneralException, IOException {
        FileInputStream fis = null;
        try {
            if (!TextUtils.isEmpty(filepath)) {
                File fileattach = new File(filepath);
                fis = new FileInputStream(fileattach);
            }
            if (mimetye.equalsIgnoreCase("message/rfc822")) {
                writer.writeLine("Content-Type: " + mimetye);
                writer.writeLine(""); // add CRLF
                if (fis != null) {
                    // Dot stuffing is needed only inside DATA; BDAT and the size counter must see
                    // the raw bytes so both passes match. For example, "a\n.b" becomes "a\n..b",
                    // and since prev starts at '\n' a dot as the very first byte is doubled too.
                    boolean stuff = !(writer instanceof BdatWriter) && !(writer instanceof DsWriter);
                    int prev = '\n';
                    for (int ch = fis.read(); ch != -1; ch = fis.read()) {
                        if (stuff && ch == '.' && prev == '\n') {
                            writer.writeByte('.');
                        }
                        writer.writeByte(ch);
                        prev = ch;
                    }
                } else if (!TextUtils.isEmpty(contenturi)) {
                    writer.sendLine("BURL " + contenturi);
                } else {
                    throw new FileNotFoundException("empty file path");
                }
                return;
            }
            // write mime type
            if (CharsetUtil.hasNonAscii(filename.getBytes("utf-8"))) {
                writer.writeLine("Content-Type: " + mimetye
                        + ";\r\n\tname=\""
                        + SmtpServer.foldEncodedHeader(filename) + "\"");
            } else {
                writer.writeLine("Content-Type: " + mimetye
                        + ";\r\n\tname=\"" + escapeQuotes(filename) + "\"");
            }

            // Content-Transfer-Encoding: BASE64
            writer.writeLine("Content-Transfer-Encoding: base64");

            // write attached file name to mail body after MIME type writed
            if (CharsetUtil.hasNonAscii(filename.getBytes("utf-8"))) {
                writer.writeLine("Content-Disposition: attachment;\r\n\tfilename=\""
                        + SmtpServer.foldEncodedHeader(filename)
                        + "\"");
            } else {
                writer.writeLine("Content-Disposition: attachment;\r\n\tfilename=\""
                        + escapeQuotes(filename) + "\"");
            }

            // write content ID
            if (subject != null) {
                writer.writeLine("Content-ID: <" + subject + ">");
            }

            writer.writeLine(""); // add CRLF

            if (fis != null) {
                int encodeLength = 0;
                // Reads in blocks of ImapServer.MSG_BUFFER_SIZE and encodes each block on its own;
                // a short last block is copied into an exact-size array so no stale bytes from the
                // previous read get encoded.
                byte[] sourseByte = new byte[ImapServer.MSG_BUFFER_SIZE];
                int temp = 0;
                while ((temp = fis.read(sourseByte, 0,
                        ImapServer.MSG_BUFFER_SIZE)) != -1) {
                    if (temp == sourseByte.length) {
                        writer.writeBytes(Base64.encode(sourseByte, android.util.Base64.CRLF));
                    } else {
                        byte[] buffer = new byte[temp];
                        System.arraycopy(sourseByte, 0, buffer, 0, temp);
                        writer.writeBytes(Base64.encode(buffer, android.util.Base64.CRLF));
                    }
                    encodeLength++;
                }
                return;
            } else if (!TextUtils.isEmpty(contenturi)) {
                writer.sendLine("BURL " + contenturi);
                return;
            } else {
                throw new FileNotFoundException("empty file path");
            }
        } catch (java.lang.OutOfMemoryError e) {
            // On running out of memory, shows a too-large-file toast and throws a new
            // OutOfMemoryError to end the send.
            Toast.makeText(context,
                    context.getText(R.string.too_large_file),
                    Toast.LENGTH_LONG).show();
            throw new OutOfMemoryError();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

   
    /**
     * Used by resend to check that the server accepts the sender after a fresh session; a refusal
     * is reported as MailSyncException.
     */
    private void sendMailFrom() throws MailSyncException, IOException {
        try {
            commandWriter.writeLine("MAIL FROM:<" + account.getEmailAddress() + ">");
            readResponse();
        } catch (MailGeneralException e) {
            throw new MailSyncException();
        }
    }

    /**
     * Closes an open connection, opens a new session with the given insecure flag and sends MAIL
     * FROM, then closes again. Because closeConnection sets state 1 synchronously, the middle step
     * runs whether the connection started open or closed, and on success nothing is left open.
     */
    @Override
    public void resend(boolean insecure) throws AuthorizationException, MailRequestException,
            MailParseException, MailSyncException, MailGeneralException, IOException {
        if (connectionState != 1) {
            closeConnection();
        }
        if (connectionState == 1) {
            initSession(insecure);
            sendMailFrom();
        }
        if (connectionState != 1) {
            closeConnection();
        }
    }

    // attachment part for html body
    private void writeAttachmentParts(LineWriter writer, ArrayList<Attachment> files)
            throws IOException {
        // Writes the inline parts of the related level, each opened by a related boundary. Entries
        // without MIME type, file name or path, and files that are missing or unreadable, are
        // skipped without output. Non-ASCII names use one unfolded encoded word, and the
        // Content-ID comes from the subject field.
        if (files == null || files.size() == 0) {
            return;
        }
        FileInputStream fis = null;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).mimeType != null && files.get(i).fileName != null) {
                if (files.get(i).filePath != null) {
                    File fileattach = new File(files.get(i).filePath);
                    if (fileattach.exists() && fileattach.canRead()) {
                        try {// need write head first,then the filename
                            writer.writeLine("--" + relatedBoundary);
                            fis = new FileInputStream(fileattach);
                            if (CharsetUtil.hasNonAscii(files.get(i).fileName
                                    .getBytes("utf-8"))) {
                                writer.writeLine("Content-Type: "
                                        + files.get(i).mimeType
                                        + ";\r\n\tname=\""
                                        + SmtpServer.encodeWord(files
                                                .get(i).fileName) + "\"");
                            } else {
                                writer.writeLine("Content-Type: "
                                        + files.get(i).mimeType
                                        + ";\r\n\tname=\""
                                        + escapeQuotes(files.get(i).fileName)
                                        + "\"");
                            }

                            // write attached file name to mail body after MIME
                            // type writed
                            if (CharsetUtil.hasNonAscii(files.get(i).fileName
                                    .getBytes("utf-8"))) {
                                writer.writeLine("Content-Disposition: inline;\r\n\tfilename=\""
                                        + SmtpServer.encodeWord(files
                                                .get(i).fileName)
                                        + "\"");
                            } else {
                                writer.writeLine("Content-Disposition: inline;\r\n\tfilename=\""
                                        + escapeQuotes(files.get(i).fileName) + "\"");
                            }
                            if (files.get(i).subject != null) {
                                writer.writeLine("Content-ID: <"
                                        + files.get(i).subject
                                        + ">");
                            }
                            writer.writeLine("Content-Transfer-Encoding: base64");
                            writer.writeLine(""); // add CRLF
                            int encodeLength = 0;
                            byte[] sourseByte = new byte[ImapServer.MSG_BUFFER_SIZE];
                            int temp = 0;
                            // Same block-wise base64 as writeAttachment.
                            while ((temp = fis.read(sourseByte, 0,
                                    ImapServer.MSG_BUFFER_SIZE)) != -1) {
                                if (temp == sourseByte.length) {
                                    writer.writeBytes(Base64.encode(sourseByte, android.util.Base64.CRLF));
                                } else {
                                    byte[] buffer = new byte[temp];
                                    System.arraycopy(sourseByte, 0, buffer, 0,
                                            temp);
                                    writer.writeBytes(Base64.encode(buffer, android.util.Base64.CRLF));
                                }
                                encodeLength++;
                            }
                        } catch (java.lang.OutOfMemoryError e) {
                            Toast.makeText(
                                    context,
                                    context.getText(R.string.too_large_file),
                                    Toast.LENGTH_LONG).show();
                            throw new OutOfMemoryError();
                        } finally {
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For example "/a/b.txt" gives "b.txt"; a path with no slash gives null.
     */
    public static String getFileName(String filepath) {
        int index = filepath.lastIndexOf("/");
        if (index == -1) {
            return null;
        }
        return filepath.substring(index + 1, filepath.length());
    }
    
    /**
     * Builds the plain and HTML bodies from a draft whose text may hold up to three pieces divided
     * by the separation marker: new text, a forwarded header and the quoted message. Returns null
     * only when both inputs are null, otherwise a plain and HTML pair.
     */
    public static String[] splitMailBody(String plain, String html) {
		if (plain == null && html == null)
			return null;
		boolean htmlFlag;
		String newText = "";
		String forward = "";
		String forwardedHtml;
		if (null != html) {
			htmlFlag = true;
			// String.split drops trailing empty pieces, so text ending with the marker yields
			// fewer pieces and text holding only markers yields none. More than three pieces keep
			// the whole HTML as the quoted part.
			String body[] = html.split("<!-- HTC Mail Separation -->");
			if (body.length == 3) {
				newText = body[0];
				forward = body[1];
				forwardedHtml = body[2];
			} else if (body.length == 2) {
				newText = body[0];
				forward = body[1];
				forwardedHtml = "";
			} else if (body.length == 0) {
				newText = "";
				forward = "";
				forwardedHtml = "";
			} else if (body.length == 1) {
				newText = (body[0] != null) ? body[0].replace(
						"<!-- HTC Mail Separation -->", "") : "";
				forward = "";
				forwardedHtml = "";
			} else {
				forwardedHtml = html;
			}
		} else {
			htmlFlag = false;
			forwardedHtml = html;
		}
		// A plain body overrides the HTML pieces and causes the HTML to be rebuilt from the plain
		// text.
		if (null != plain) {
			htmlFlag = false;
			String body[] = plain.split("<!-- HTC Mail Separation -->");
			if (body.length == 3) {
				newText = body[0];
				forward = body[1];
				plain = body[2];
			} else if (body.length == 2) {
				newText = body[0];
				forward = body[1];
				plain = "";
			} else if (body.length == 0) {
				plain = "";
				newText = "";
				forward = "";
			} else if (body.length == 1) {
				newText = (body[0] != null) ? body[0].replace(
						"<!-- HTC Mail Separation -->", "") : "";
				forward = "";
				plain = "";
			}
		}
		// Plain source: the HTML is a div holding the new text as paragraphs and the escaped
		// forward header, followed by the escaped quoted text, with newlines turned into <br>. The
		// plain text joins the pieces with blank lines, e.g. "Hi", "From: A", "old" give
		// "Hi\n\nFrom: A\n\nold".
		if (!htmlFlag) {
			String paragraphs = HtmlUtils.textToHtmlParagraphs(newText, true);
			if (null == plain) {
				plain = "";
				if(DebugFlags.debugLog)
					Logger.info(LOG_TAG, "parsingMailBodyFromDraft>> plainBodyText is empty");
			}
			forwardedHtml = "<div style=\"font-family: 'Calibri', 'sans-serif';\">"
					+ DeviceUtils.truncate(paragraphs, Integer.MAX_VALUE).replaceAll(
							"\n", "<br>")
					+ "<br>"
					+ HtmlUtils.escapeHtml(forward).replaceAll("\n", "<br>")
					+ "</div>"
					+ (forward.equals("") ? "" : "<br>")
					+ DeviceUtils.truncate(
							HtmlUtils.escapeHtml(plain).replaceAll("\n",
									"<br>"), Integer.MAX_VALUE);
			plain = newText + "\n\n" + forward
					+ (forward.equals("") ? "" : "\n\n") + plain;
		} else {
			// HTML source: DeviceUtils builds three plain and three HTML pieces from the same
			// inputs, using blank lines and <br> as separators, and each set is concatenated.
			String plainParts[] = DeviceUtils.buildPlainParts(newText, forward,
					forwardedHtml, "\n\n");
			plain = plainParts[0] + plainParts[1] + plainParts[2];
			String htmlParts[] = DeviceUtils.buildHtmlParts(newText, forward,
					forwardedHtml, "<br>");
			forwardedHtml = htmlParts[0] + htmlParts[1] + htmlParts[2];
		}
		String[] mails = new String[2];
		mails[0] = plain;
		mails[1] = forwardedHtml;
		return mails;
	}
}
