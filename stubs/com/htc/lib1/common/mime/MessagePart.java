// Stand-in for a part of the device maker's MIME library (com.htc.lib1.common.mime.MessagePart): a MIME entity with its
// headers and either a body or, for multipart types, its child parts.
package com.htc.lib1.common.mime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessagePart {

    private final List<String[]> headers = new ArrayList<String[]>();
    private final List<MessagePart> children = new ArrayList<MessagePart>();
    private Body body;

    MessagePart() {
    }

    /** The raw value of the first header of that name, or null. */
    public String getHeader(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) return h[1];
        }
        return null;
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public String getDisposition() {
        return getHeader("Content-Disposition");
    }

    public String getContentId() {
        return getHeader("Content-ID");
    }

    /** The lower-case type/subtype; text/plain when the part names none. */
    public String getMimeType() {
        String type = MimeHelper.getHeaderParameter(MimeHelper.unfold(getContentType()), null);
        return type == null || type.length() == 0 ? "text/plain" : type.toLowerCase(Locale.US);
    }

    public Body getBody() {
        return body;
    }

    List<MessagePart> getChildren() {
        return children;
    }

    /** Reads the headers and body of data[start, end). */
    void parse(byte[] data, int start, int end) throws MimeParseException {
        int pos = start;
        StringBuilder current = null;
        while (pos < end) {
            int lineEnd = indexOf(data, (byte) '\n', pos, end);
            int next = lineEnd < 0 ? end : lineEnd + 1;
            int contentEnd = lineEnd < 0 ? end : lineEnd;
            if (contentEnd > pos && data[contentEnd - 1] == '\r') contentEnd--;
            String line = new String(data, pos, contentEnd - pos, StandardCharsets.ISO_8859_1);
            pos = next;
            if (line.length() == 0) break;
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && current != null) {
                current.append("\r\n").append(line);
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                if (headers.isEmpty() && current == null) throw new MimeParseException("not a MIME header: " + line);
                continue;
            }
            if (current != null) storeLast(current);
            current = new StringBuilder(line);
        }
        if (current != null) storeLast(current);
        String type = getMimeType();
        if (type.startsWith("multipart/")) {
            String boundary = MimeHelper.getHeaderParameter(MimeHelper.unfold(getContentType()), "boundary");
            if (boundary != null) {
                parseMultipart(data, pos, end, boundary);
                return;
            }
        }
        byte[] raw = new byte[Math.max(0, end - pos)];
        System.arraycopy(data, pos, raw, 0, raw.length);
        body = new Body(raw, getHeader("Content-Transfer-Encoding"));
    }

    private void storeLast(StringBuilder header) {
        String h = header.toString();
        int colon = h.indexOf(':');
        headers.add(new String[] { h.substring(0, colon).trim(), h.substring(colon + 1).trim() });
    }

    private void parseMultipart(byte[] data, int start, int end, String boundary) throws MimeParseException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int partStart = -1;
        int pos = start;
        while (pos < end) {
            int lineEnd = indexOf(data, (byte) '\n', pos, end);
            int next = lineEnd < 0 ? end : lineEnd + 1;
            if (startsWith(data, pos, end, delimiter)) {
                boolean last = startsWith(data, pos + delimiter.length, end, new byte[] { '-', '-' });
                if (partStart >= 0) {
                    int partEnd = pos;
                    // the line break before the delimiter belongs to the delimiter
                    if (partEnd > partStart && data[partEnd - 1] == '\n') partEnd--;
                    if (partEnd > partStart && data[partEnd - 1] == '\r') partEnd--;
                    MessagePart child = new MessagePart();
                    child.parse(data, partStart, partEnd);
                    children.add(child);
                }
                if (last) return;
                partStart = next;
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte b, int from, int end) {
        for (int i = from; i < end; i++) {
            if (data[i] == b) return i;
        }
        return -1;
    }

    private static boolean startsWith(byte[] data, int pos, int end, byte[] prefix) {
        if (end - pos < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[pos + i] != prefix[i]) return false;
        }
        return true;
    }

    static byte[] readAll(java.io.InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
