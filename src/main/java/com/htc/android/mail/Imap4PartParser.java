package com.htc.android.mail;

import android.content.Context;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the data of one fetched body part: its transfer encoding, then its charset into text, or
 * into a temporary file when the part is kept as a file.
 *
 * <p>The data come either as the response lines of the FETCH (without the untagged opening line
 * and the tagged completion), or straight from the connection, where the parser reads the whole
 * response up to its tagged completion.
 */
public class Imap4PartParser {
    /**
     * Reads on the connection stop at the first line of this form, which ends the FETCH command;
     * untagged "*" lines and "+" continuation lines never match.
     */
    private static final String TAG = "Imap4PartParser";
    /** The lines hold a HEADER.FIELDS literal beside the body literal, in either order. */
    private static final int MODE_HEADER_THEN_BODY = 0;

    /**
     * A line ending in "{n}" announces that n bytes of literal data follow the line break.
     */
    private static final Pattern LITERAL = Pattern.compile("\\{(\\d+)\\}\\s*$");
    /**
     * Group 1 is the section name, for example "HEADER.FIELDS (TO)" or "1", and group 2 is the
     * literal's byte count. The match must include the line break, so m.end() is the first byte of
     * the literal.
     */
    private static final Pattern SECTION = Pattern.compile("BODY\\[([^\\]]*)\\](?:<\\d+>)?\\s*\\{(\\d+)\\}\\r?\\n");
    private static final Pattern QUOTED = Pattern.compile("BODY\\[[^\\]]*\\](?:<\\d+>)?\\s+\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern FETCH_TAIL = Pattern.compile("^(\\s+[A-Z0-9.]+\\s+(\\d+|\\([^()]*\\)|\"[^\"]*\"))*\\s*\\)\\s*$");
    /**
     * The first token may not start with "*", "+" or white space, so only the tagged OK, NO or BAD
     * line matches.
     */
    private static final Pattern TAGGED = Pattern.compile("^[^*+\\s]\\S*\\s+(OK|NO|BAD)\\b.*", Pattern.CASE_INSENSITIVE);

    private final Context context;
    private String body;
    private String filename;

    public Imap4PartParser(Context context, ArrayList<ImapString> lines, String charsetOrFilename, String encode,
            int mode, boolean saveAsFile, String uid) {
        this.context = context;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < lines.size(); i++) {
            ImapString line = lines.get(i);
            data.write(line.bytes, line.offset, line.getLength());
        }
        byte[] raw = data.toByteArray();
        // Only the header-and-body mode searches for the body literal. When that search returns
        // null, the bytes are taken whole, less the FETCH tail.
        byte[] body = mode == MODE_HEADER_THEN_BODY ? bodyLiteral(raw) : null;
        if (body == null) {
            body = stripFetchTail(raw);
        }
        decode(new ByteArrayInputStream(body), charsetOrFilename, encode, saveAsFile, uid);
    }

    /**
     * The body literal of a FETCH of header fields and a body section, whichever the server sent
     * first: after a " BODY[1]<0> {n}" announcement its n bytes, or, when the header literal's
     * announcement follows the body, the bytes before it. Null when the lines hold no such
     * announcement; the header literal then leads and ends at the first empty line.
     */
    private static byte[] bodyLiteral(byte[] raw) {
        String text;
        try {
            // ISO-8859-1 maps each byte to exactly one char, so the matcher's offsets are byte
            // offsets into raw.
            text = new String(raw, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        Matcher m = SECTION.matcher(text);
        if (m.find()) {
            // The header literal was announced after the body, so the body is every byte before
            // that announcement, less the space that separates it.
            if (m.group(1).toUpperCase(java.util.Locale.US).startsWith("HEADER")) {
                int end = m.start();
                while (end > 0 && raw[end - 1] == ' ') {
                    end--;
                }
                return java.util.Arrays.copyOfRange(raw, 0, end);
            }
            int size = Integer.parseInt(m.group(2));
            // This clamps to the bytes received when the lines are shorter than the announced
            // size.
            return java.util.Arrays.copyOfRange(raw, m.end(), Math.min(raw.length, m.end() + size));
        }
        int blank = text.indexOf("\r\n\r\n");
        if (text.startsWith("\r\n")) {
            // A header block made of only a line break leaves no blank line to find. With -2, the
            // cut below starts at offset 2, just past that one CRLF.
            blank = -2;
        }
        return blank == -1 ? null : stripFetchTail(java.util.Arrays.copyOfRange(raw, blank + 4, raw.length));
    }

    public Imap4PartParser(Context context, InputStream in, String charsetOrFilename, String encode, int mode,
            boolean saveAsFile, String uid) {
        this.context = context;
        try {
            byte[] data = null;
            String line;
            boolean afterHeader = false;
            while ((line = readLine(in)) != null) {
                Matcher literal = LITERAL.matcher(line);
                // A literal is taken only from an untagged line, or from the line that follows a
                // header literal already read.
                if ((line.startsWith("*") || afterHeader) && literal.find()) {
                    // The literal is read even when it is the header's, so the next readLine
                    // starts after its bytes.
                    byte[] bytes = readFully(in, Integer.parseInt(literal.group(1)));
                    if (mode == MODE_HEADER_THEN_BODY
                            && line.toUpperCase(java.util.Locale.US).contains("BODY[HEADER")) {
                        afterHeader = true;
                        continue;
                    }
                    data = bytes;
                    break;
                }
                Matcher quoted = QUOTED.matcher(line);
                if ((line.startsWith("*") || afterHeader) && quoted.find()) {
                    // The quoted string is turned back into its raw bytes with ISO-8859-1, the
                    // charset readLine used to build the line.
                    data = quoted.group(1).replace("\\\"", "\"").replace("\\\\", "\\").getBytes("ISO-8859-1");
                    break;
                }
                if (TAGGED.matcher(line).matches()) {
                    // The response ended with no body, so body and filename both stay null and
                    // nothing is decoded.
                    return;
                }
            }
            // the rest of the response, through its tagged completion
            while ((line = readLine(in)) != null) {
                if (TAGGED.matcher(line).matches()) {
                    break;
                }
            }
            if (data != null) {
                decode(new ByteArrayInputStream(data), charsetOrFilename, encode, saveAsFile, uid);
            }
        } catch (IOException e) {
            Logger.error(TAG, "read part fail", e);
        }
    }

    /** The decoded text; null when the part was saved as a file or could not be read. */
    public String getBody() {
        return body;
    }

    /** The temporary file holding the decoded part; null unless it was saved as a file. */
    public String getFilename() {
        return filename;
    }

    /**
     * Drops the end of the FETCH response that follows the literal: a closing ")" line, possibly
     * with further data items (" UID 7 FLAGS (\Seen))"), or a ")" glued to a partial literal
     * that did not end with a line break.
     */
    private static byte[] stripFetchTail(byte[] raw) {
        int end = raw.length;
        // Trailing line breaks are skipped before the last line is looked for.
        while (end > 0 && (raw[end - 1] == '\n' || raw[end - 1] == '\r')) {
            end--;
        }
        int lineStart = end;
        while (lineStart > 0 && raw[lineStart - 1] != '\n') {
            lineStart--;
        }
        String last;
        try {
            last = new String(raw, lineStart, end - lineStart, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return raw;
        }
        if (FETCH_TAIL.matcher(last).matches()) {
            // The whole closing line is dropped. The line break before it stays with the data.
            end = lineStart;
        } else if (end > 0 && raw[end - 1] == ')') {
            end--;
        } else {
            // No tail was recognised, so the data are kept as they came, including trailing line
            // breaks.
            end = raw.length;
        }
        byte[] out = new byte[end];
        System.arraycopy(raw, 0, out, 0, end);
        return out;
    }

    private void decode(InputStream raw, String charsetOrFilename, String encode, boolean saveAsFile, String uid) {
        InputStream in = raw;
        // The names are matched case-insensitively. Any other encoding (7bit, 8bit, binary or
        // null) is copied as it is.
        if ("base64".equalsIgnoreCase(encode)) {
            in = new Base64InputStream(raw);
        } else if ("quoted-printable".equalsIgnoreCase(encode)) {
            in = new QuotedPrintableInputStream(raw);
        }
        OutputStream out = null;
        try {
            if (saveAsFile) {
                File dir = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
                // The uid goes into the name prefix, and createTempFile adds a unique part, so two
                // saves of one part never collide.
                File file = File.createTempFile("part-" + uid + "-", ".tmp", dir);
                out = new FileOutputStream(file);
                copy(in, out);
                // This is set only after the copy completes, so a failed decode reports no file.
                filename = file.getPath();
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                copy(in, bytes);
                // A null or empty charset means the default charset.
                String charset = charsetOrFilename == null || charsetOrFilename.length() == 0
                        ? DebugFlags.getDefaultCharset() : charsetOrFilename;
                try {
                    body = new String(bytes.toByteArray(), charset);
                } catch (UnsupportedEncodingException e) {
                    // A charset name Java does not know falls back to the default charset instead
                    // of failing.
                    body = new String(bytes.toByteArray(), DebugFlags.getDefaultCharset());
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, "decode part fail", e);
            filename = null;
        } finally {
            // This runs after success and after failure, so the file stream is always released.
            CharsetUtil.closeQuietly(out, DebugFlags.debugLog, TAG, "close part file fail");
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        int done = 0;
        while (done < size) {
            int n = in.read(data, done, size - done);
            // The connection ended inside a literal. The constructor catches this IOException and
            // logs it.
            if (n == -1) {
                throw new IOException("connection closed in a literal");
            }
            done += n;
        }
        return data;
    }

    /** A response line without its line break, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // A CR is dropped wherever it appears, and only LF ends a line.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        // Null is returned only when the stream ends before any byte of a new line. A last line
        // without an LF is still returned.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }
}
