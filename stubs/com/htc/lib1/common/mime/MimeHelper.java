// Stand-in for the helpers of the device maker's MIME library (com.htc.lib1.common.mime.MimeHelper): unfolding and
// decoding headers (RFC 2047), header parameters (with RFC 2231 values), the text of a part, and sorting the parts of a
// message into bodies and attachments.
package com.htc.lib1.common.mime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

public final class MimeHelper {

    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");

    private MimeHelper() {
    }

    /** The header without its folding line breaks; null stays null. */
    public static String unfold(String header) {
        return header == null ? null : header.replaceAll("\r?\n(?=[ \t])", "");
    }

    /** The header with its encoded words (=?charset?B|Q?text?=) decoded; null stays null. */
    public static String decodeHeader(String header) {
        if (header == null) return null;
        Matcher m = ENCODED_WORD.matcher(header);
        StringBuilder out = new StringBuilder();
        int last = 0;
        boolean previousEncoded = false;
        while (m.find()) {
            String between = header.substring(last, m.start());
            // white space between two encoded words is dropped
            if (!(previousEncoded && between.trim().length() == 0)) out.append(between);
            out.append(decodeWord(m.group(1), m.group(2), m.group(3), m.group(0)));
            last = m.end();
            previousEncoded = true;
        }
        out.append(header.substring(last));
        return out.toString();
    }

    private static String decodeWord(String charset, String encoding, String text, String original) {
        try {
            byte[] bytes;
            if (encoding.equalsIgnoreCase("B")) {
                bytes = Base64.decodeBase64(text);
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '_') {
                        out.write(' ');
                    } else if (c == '=' && i + 2 < text.length()) {
                        out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else {
                        out.write(c);
                    }
                }
                bytes = out.toByteArray();
            }
            int star = charset.indexOf('*');
            return new String(bytes, star >= 0 ? charset.substring(0, star) : charset);
        } catch (UnsupportedEncodingException | NumberFormatException e) {
            return original;
        }
    }

    /**
     * A parameter of a structured header such as Content-Type; with a null name, the value
     * before the parameters (such as text/html). Quoted values lose their quotes, and RFC 2231
     * values (name*=charset''text, name*0=...) are joined and decoded. Null when absent.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) return null;
        String[] parts = splitParameters(header);
        if (name == null) return parts[0].trim();
        String plain = null;
        StringBuilder extended = null;
        String extendedCharset = null;
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i];
            int eq = p.indexOf('=');
            if (eq < 0) continue;
            String key = p.substring(0, eq).trim().toLowerCase(Locale.US);
            String value = unquote(p.substring(eq + 1).trim());
            String wanted = name.toLowerCase(Locale.US);
            if (key.equals(wanted)) {
                plain = value;
            } else if (key.startsWith(wanted + "*")) {
                String rest = key.substring(wanted.length() + 1);
                boolean encoded = rest.endsWith("*") || rest.length() == 0;
                if (extended == null) extended = new StringBuilder();
                if (encoded) {
                    int q1 = value.indexOf('\'');
                    int q2 = q1 < 0 ? -1 : value.indexOf('\'', q1 + 1);
                    if (q2 >= 0) {
                        if (extendedCharset == null) extendedCharset = value.substring(0, q1);
                        value = value.substring(q2 + 1);
                    }
                    extended.append(percentDecode(value, extendedCharset));
                } else {
                    extended.append(value);
                }
            }
        }
        return extended != null ? extended.toString() : plain;
    }

    private static String[] splitParameters(String header) {
        java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            if (c == '"') quoted = !quoted;
            if (c == ';' && !quoted) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        return parts.toArray(new String[0]);
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return value;
    }

    private static String percentDecode(String value, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < value.length()) {
                try {
                    out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                    // a lone percent sign stays as it is
                }
            }
            out.write(c);
        }
        Charset cs = StandardCharsets.UTF_8;
        try {
            if (charset != null && charset.length() > 0) cs = Charset.forName(charset);
        } catch (RuntimeException e) {
            // unknown charsets are read as UTF-8
        }
        return new String(out.toByteArray(), cs);
    }

    /** The text of a part in its charset (ISO-8859-1 when it names none), at most maxChars characters. */
    public static String getTextContent(MessagePart part, long maxChars) {
        if (part.getBody() == null || maxChars <= 0) return "";
        String charset = getHeaderParameter(unfold(part.getContentType()), "charset");
        Charset cs = StandardCharsets.ISO_8859_1;
        try {
            if (charset != null) cs = Charset.forName(charset);
        } catch (RuntimeException e) {
            // unknown charsets are read as ISO-8859-1
        }
        try {
            String text = new String(part.getBody().decode(), cs);
            return text.length() > maxChars ? text.substring(0, (int) maxChars) : text;
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Sorts the leaf parts of a message: text/plain and text/html parts that are not marked as
     * attachments and have no file name are bodies, all others attachments.
     */
    public static void collectParts(MessagePart part, List<MessagePart> bodies, List<MessagePart> attachments) {
        if (!part.getChildren().isEmpty()) {
            for (MessagePart child : part.getChildren()) collectParts(child, bodies, attachments);
            return;
        }
        if (part.getMimeType().startsWith("multipart/")) return;
        String type = part.getMimeType();
        String disposition = getHeaderParameter(unfold(part.getDisposition()), null);
        boolean attachment = disposition != null && disposition.equalsIgnoreCase("attachment");
        boolean named = getHeaderParameter(unfold(part.getContentType()), "name") != null
                || getHeaderParameter(unfold(part.getDisposition()), "filename") != null;
        if ((type.equals("text/plain") || type.equals("text/html")) && !attachment && !named) {
            bodies.add(part);
        } else {
            attachments.add(part);
        }
    }
}
