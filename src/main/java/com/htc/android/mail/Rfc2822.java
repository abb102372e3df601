/*
 * Parses a POP3 message in the constructor and stores it on save. The constructor unfolds and
 * extracts the top-level headers and reads the Date. When a mailbox is given, it walks the MIME
 * tree through parseEntity and parseMultipart, which call each other: text parts are decoded into
 * the plain and html buffers, and other parts are written to files and kept as Attachment entries.
 * save writes the message row, its text parts and one part per attachment, moving each file into
 * the app's mail directory. A caller that does not save should call release so the files are
 * deleted.
 */
package com.htc.android.mail;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.android.mail.provider.MailProviderContract;
import com.htc.lib1.mail.mime.codec.decoder.Base64InputStream;
import com.htc.lib1.mail.mime.codec.decoder.QuotedPrintableInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * One message read over POP3 (RFC 2822 with MIME parts), as the lines of a RETR or TOP response
 * without the final ".", and stored as a row of messages with its parts.
 *
 * <p>Pop3Server hands over base64 attachments it decoded straight into a file as a line holding
 * the file's path (with no line break), in place of their data.
 */
public class Rfc2822 {
    private static final String TAG = "Rfc2822";
    private static final int PREVIEW_LENGTH = 200;

    private final Context context;
    private final long accountId;
    private final String uid;
    private final Mailbox mailbox;
    /**
     * size and readSize fill the total and read-size columns and decide _done.
     */
    private final int size;
    private final int readSize;
    private final boolean local;
    private final int flags;
    private final int read;

    /**
     * Top-level header fields filled by Headers.extract; save reads them by name.
     */
    private final HashMap<String, String> headers = new HashMap<String, String>();
    private long date;
    private boolean failed;
    /**
     * Decoded text of each inline text/plain, or text/html, part, appended in document order, so
     * both alternatives of a message end up stored.
     */
    private final StringBuilder plain = new StringBuilder();
    private final StringBuilder html = new StringBuilder();
    /**
     * Held here until save stores them or release deletes them; both empty the list.
     */
    private final ArrayList<Attachment> attachments = new ArrayList<Attachment>();

    private static class Attachment {
        String name;
        String mimeType;
        String contentId;
        /**
         * True only for a part inside multipart/related that has a Content-ID; such parts are
         * stored as inline images, not attachments.
         */
        boolean related;
        /**
         * Either the file Pop3Server decoded into, or a cache temp file this class wrote.
         */
        File file;
    }

    /**
     * @param size the size of the whole message on the server
     * @param readSize the bytes of it that the lines hold; less than size for a TOP response
     * @param local stored as _local; flags as _flags; read as _read
     */
    public Rfc2822(Context context, long accountId, ArrayList<ImapString> lines, String uid, boolean local,
            Mailbox mailbox, int size, int readSize, int flags, int read) {
        this.context = context;
        this.accountId = accountId;
        this.uid = uid;
        this.mailbox = mailbox;
        this.size = size;
        this.readSize = readSize;
        this.local = local;
        this.flags = flags;
        this.read = read;
        // The body is taken to start on the line after the index this returns.
        int headerEnd = Util.unfoldLines(lines, true);
        Headers.extract(lines, headerEnd, headers);
        Calendar c = DateParser.parse(headers.get("date"));
        // A missing or unparsable Date leaves date at 0 and marks the message failed; save then
        // uses the current time.
        failed = c == null;
        date = c == null ? 0 : c.getTimeInMillis();
        // Without a mailbox only the headers and date are read, and save returns -1.
        if (mailbox != null) {
            parseEntity(lines, headerEnd + 1, lines.size(), headers, false);
        }
    }

    /** The Date of the message in milliseconds, 0 when it has none. */
    public long getDate() {
        return date;
    }

    /** True when the message has no readable Date. */
    public boolean isFailed() {
        return failed;
    }

    /** Deletes the files of the attachments, for a message that is not saved. */
    public void release() {
        for (Attachment a : attachments) {
            if (a.file != null) {
                a.file.delete();
            }
        }
        attachments.clear();
    }

    /**
     * Stores the message and its parts in the mailbox.
     *
     * @return the id of the message row, or -1 when it could not be stored
     */
    public long save() {
        if (mailbox == null) {
            return -1;
        }
        String subject = headers.get("subject");
        String prefix = "";
        // A reply or forward prefix is split off at the index TrimReFwd returns: the prefix goes
        // to _subjtype, and the rest goes to _subject and to conversation grouping.
        int trim = BaseStone.TrimReFwd(subject);
        if (trim != -1) {
            prefix = subject.substring(0, trim);
            subject = subject.substring(trim);
        }
        String messageId = headers.get("message-id");
        if (messageId != null) {
            // Angle brackets are stripped, so "<a@b>" is stored as a@b.
            messageId = messageId.trim().replace("<", "").replace(">", "");
        }
        boolean hasAttachment = false;
        for (Attachment a : attachments) {
            // Related inline images alone do not set _incAttachment.
            hasAttachment |= !a.related;
        }
        // Out parameter that computeGroup fills with the pseudo-group value.
        long[] pseudo = new long[1];
        String group = ConversationGrouper.computeGroup(headers.get("from"), headers.get("to"), subject,
                headers.get("cc"), null, headers.get("references"), pseudo);
        long when = date != 0 ? date : System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("_account", accountId);
        values.put("_mailboxId", mailbox.getMailboxId());
        values.put("_uid", uid);
        values.put("_from", headers.get("from"));
        values.put("_fromEmail", headers.get("fromEmail"));
        values.put("_to", headers.get("to"));
        values.put("_cc", headers.get("cc"));
        values.put("_replyTo", headers.get("reply-to"));
        values.put("_subject", subject);
        values.put("_subjtype", prefix);
        values.put("_date", when);
        values.put("_internaldate", when);
        values.put("_messageid", messageId);
        values.put("_references", headers.get("references"));
        values.put("_importance", MailCommon.getImportanceValue(headers.get("importance")));
        values.put("_group", group);
        values.put("_groupPseudo", pseudo[0]);
        values.put("_read", read);
        values.put("_flags", flags);
        values.put("_local", local ? 1 : 0);
        values.put("_incAttachment", hasAttachment ? 1 : 0);
        values.put("_preview", preview());
        values.put("_messagesize", size);
        values.put("_readsize", readSize);
        values.put("_readtotalsize", size);
        values.put("_downloadtotalsize", readSize);
        // Done only when the whole message was read; for example, a TOP response giving readSize
        // 2048 of size 10000 stores 0.
        values.put("_done", readSize >= size ? 1 : 0);
        values.put("_sync", 1);
        // The whole of a mail stored cut (same account, folder and uid) completes its row: its
        // parts are stored anew, then the row, which keeps its read and star flags.
        long id = -1;
        Cursor c = context.getContentResolver().query(MailProviderContract.messages, new String[] {"_id"},
                "_account = ? AND _mailboxId = ? AND _uid = ?",
                new String[] {String.valueOf(accountId), String.valueOf(mailbox.getMailboxId()), uid}, null);
        if (c != null) {
            id = c.moveToFirst() ? c.getLong(0) : -1;
            c.close();
        }
        // An existing row is an earlier, cut copy of this mail. Its parts are removed so the full
        // ones written below replace them.
        boolean completing = id >= 0;
        if (completing) {
            context.getContentResolver().delete(MailProviderContract.parts, "_message = ?", new String[] {String.valueOf(id)});
        } else {
            Uri row = context.getContentResolver().insert(MailProviderContract.messages, values);
            if (row == null) {
                return -1;
            }
            id = ContentUris.parseId(row);
        }
        // A text/plain part is written whenever there is plain text or no HTML, so every stored
        // message has at least one text part, which may be empty.
        if (plain.length() > 0 || html.length() == 0) {
            insertText(id, "text/plain", plain.toString());
        }
        if (html.length() > 0) {
            insertText(id, "text/html", html.toString());
        }
        File dir = context.getDir("mail", Context.MODE_PRIVATE);
        for (Attachment a : attachments) {
            // Account id, message id and a random UUID keep file names apart, and characters not
            // allowed in file names become _; account 1, message 5 and "a/b.pdf" give
            // "1-5-<uuid>-a_b.pdf".
            File target = new File(dir, accountId + "-" + id + "-" + UUID.randomUUID() + "-"
                    + a.name.replaceAll("[\\\\/:*?\"<>|]", "_"));
            // When the move fails, the part points at the file where it already lies.
            if (!a.file.renameTo(target)) {
                target = a.file;
            }
            ContentValues part = new ContentValues();
            part.put("_message", id);
            part.put("_account", accountId);
            part.put("_mailboxId", mailbox.getMailboxId());
            part.put("_filename", a.name);
            part.put("_filepath", target.getPath());
            part.put("_filesize", target.length());
            part.put("_mimetype", a.mimeType);
            part.put("_contenttype", a.related ? AttachmentType.TYPE_RELATED : AttachmentType.TYPE_ATTACHMENT);
            part.put("_inline", a.related ? 1 : 0);
            part.put("_cid", a.contentId);
            context.getContentResolver().insert(MailProviderContract.parts, part);
        }
        // Cleared so a later release cannot delete files that stored parts now point to.
        attachments.clear();
        if (completing) {
            // A completed row keeps its _read and _flags values rather than the ones this fetch
            // brought.
            values.remove("_read");
            values.remove("_flags");
            context.getContentResolver().update(ContentUris.withAppendedId(MailProviderContract.messages, id), values, null, null);
        }
        return id;
    }

    private void insertText(long id, String mimeType, String text) {
        ContentValues part = new ContentValues();
        part.put("_message", id);
        part.put("_account", accountId);
        part.put("_mailboxId", mailbox.getMailboxId());
        // The text is already decoded into a Java string, so it is stored as utf-8 whatever the
        // mail's charset was.
        part.put("_filename", "");
        part.put("_mimetype", mimeType);
        part.put("_text", text);
        part.put("_charset", "utf-8");
        context.getContentResolver().insert(MailProviderContract.parts, part);
    }

    private String preview() {
        String text = plain.length() > 0 ? plain.toString()
                : html.toString().replaceAll("(?s)<(style|script)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ");
        text = HtmlUtils.unescapeHtml(text).replaceAll("\\s+", " ").trim();
        return text.length() > PREVIEW_LENGTH ? text.substring(0, PREVIEW_LENGTH) : text;
    }

    /** Reads the body lines [start, end) of an entity whose header fields are partHeaders. */
    private void parseEntity(ArrayList<ImapString> lines, int start, int end, HashMap<String, String> partHeaders,
            boolean inRelated) {
        String type = partHeaders.get("content-type");
        // Parameters after the first ";" are dropped, and a part with no Content-Type is read as
        // text/plain.
        String mimeType = type == null ? "text/plain" : type.split(";", 2)[0].trim().toLowerCase(Locale.US);
        if (mimeType.startsWith("multipart/")) {
            String boundary = AddressParser.getParameter(type, "boundary", null);
            // A multipart with no boundary parameter is skipped along with all its content.
            if (boundary != null) {
                // The related state carries down, so parts nested deeper inside a
                // multipart/related still count as related.
                parseMultipart(lines, start, end, "--" + boundary, inRelated || mimeType.equals("multipart/related"));
            }
            return;
        }
        String disposition = partHeaders.get("content-disposition");
        String name = AddressParser.getParameter(type, "name", null);
        if (name == null) {
            name = AddressParser.getParameter(disposition, "filename", null);
        }
        File token = null;
        // A line with no trailing line break that names an existing file is taken as Pop3Server's
        // decoded attachment. The first such line is used, and the part's data is not read.
        for (int i = start; i < end; i++) {
            ImapString line = lines.get(i);
            if (line.getLength() > 0 && line.byteAt(line.getLength() - 1) != '\n' && new File(line.toString()).isFile()) {
                token = new File(line.toString());
                break;
            }
        }
        boolean attachment = disposition != null && disposition.trim().toLowerCase(Locale.US).startsWith("attachment");
        // Only unnamed, non-attachment text/plain or text/html parts become body text; a named
        // text file or any other type is stored as an attachment.
        if (token == null && name == null && !attachment
                && (mimeType.equals("text/plain") || mimeType.equals("text/html"))) {
            String charset = AddressParser.getParameter(type, "charset", null);
            String text = decodeText(data(lines, start, end), partHeaders.get("content-transfer-encoding"), charset);
            (mimeType.equals("text/html") ? html : plain).append(text);
            return;
        }
        Attachment a = new Attachment();
        // An unnamed part gets "noname", or "noname.msg" for message/rfc822.
        a.name = name == null ? (mimeType.equals("message/rfc822") ? "noname.msg" : "noname") : name;
        a.mimeType = mimeType;
        String cid = partHeaders.get("content-id");
        if (cid != null) {
            a.contentId = cid.trim().replace("<", "").replace(">", "");
        }
        a.related = inRelated && a.contentId != null;
        try {
            if (token != null) {
                a.file = token;
            } else {
                // Data not already in a file is decoded into a new temp file in the cache
                // directory, which save later moves.
                a.file = File.createTempFile("pop3-", ".part", context.getCacheDir());
                OutputStream out = new FileOutputStream(a.file);
                try {
                    copy(decoder(data(lines, start, end), partHeaders.get("content-transfer-encoding")), out);
                } finally {
                    out.close();
                }
            }
            attachments.add(a);
        } catch (IOException e) {
            Logger.error(TAG, "store attachment fail", e);
        }
    }

    private void parseMultipart(ArrayList<ImapString> lines, int start, int end, String delimiter, boolean related) {
        int partStart = -1;
        // i runs one past end, where line is null, so a last part with no closing delimiter is
        // still read.
        for (int i = start; i <= end; i++) {
            // Trimmed so that delimiters followed by whitespace or a line break still match.
            String line = i < end ? lines.get(i).toString().trim() : null;
            boolean close = line != null && line.equals(delimiter + "--");
            if (line == null || close || line.equals(delimiter)) {
                // Lines before the first delimiter are skipped while partStart is -1. After the
                // closing delimiter the method returns, so any trailing lines are skipped too.
                if (partStart >= 0) {
                    // The part is copied into its own list, so its header and body indexes count
                    // from 0.
                    ArrayList<ImapString> part = new ArrayList<ImapString>(lines.subList(partStart, i));
                    int headerEnd = Util.unfoldLines(part, true);
                    HashMap<String, String> partHeaders = new HashMap<String, String>();
                    Headers.extract(part, headerEnd, partHeaders);
                    // min keeps the body start within the part. With delimiter "--b" and lines
                    // "--b", "Content-Type: text/plain", "", "hi", "--b--", the part holds the
                    // three middle lines.
                    parseEntity(part, Math.min(headerEnd + 1, part.size()), part.size(), partHeaders, related);
                }
                if (line == null || close) {
                    return;
                }
                partStart = i + 1;
            }
        }
    }

    /** The bytes of the lines, with the dot-stuffing of POP3 undone. */
    private static byte[] data(ArrayList<ImapString> lines, int start, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = start; i < end; i++) {
            ImapString line = lines.get(i);
            // POP3 doubles a leading dot, so a line starting ".." loses its first byte and "..x"
            // yields ".x"; a lone "." is kept.
            int skip = line.getLength() > 1 && line.byteAt(0) == '.' && line.byteAt(1) == '.' ? 1 : 0;
            out.write(line.bytes, line.offset + skip, line.getLength() - skip);
        }
        return out.toByteArray();
    }

    private static InputStream decoder(byte[] data, String encoding) {
        InputStream in = new ByteArrayInputStream(data);
        // No encoding header, or any encoding other than base64 and quoted-printable, passes the
        // bytes through unchanged.
        if (encoding == null) {
            return in;
        }
        encoding = encoding.trim();
        if (encoding.equalsIgnoreCase("base64")) {
            return new Base64InputStream(in);
        }
        if (encoding.equalsIgnoreCase("quoted-printable")) {
            return new QuotedPrintableInputStream(in);
        }
        return in;
    }

    private static String decodeText(byte[] data, String encoding, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(decoder(data, encoding), out);
        } catch (IOException e) {
            Logger.error(TAG, "decode text fail", e);
        }
        // A missing or empty charset falls back to DebugFlags' default, and an unsupported one
        // falls back to the platform default charset.
        if (charset == null || charset.length() == 0) {
            charset = DebugFlags.getDefaultCharset();
        }
        try {
            return new String(out.toByteArray(), charset);
        } catch (UnsupportedEncodingException e) {
            return new String(out.toByteArray());
        }
    }

    /**
     * Copies in 8 KB reads until end of stream; neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
