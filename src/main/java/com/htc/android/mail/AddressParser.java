package com.htc.android.mail;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Address lists of mail headers, on top of Rfc822Token's parser: parsing with MIME-decoded names,
 * formatting back into a header value, and header parameters such as the boundary.
 */
public class AddressParser {

    public static ArrayList<Rfc822Token> parse(String addresses, boolean decode) {
        return parse(addresses, decode, "utf-8", "utf-8");
    }

    /**
     * Splits an address list. With decode, encoded words in the names are decoded, and raw 8-bit
     * names are read in charset (defaultCharset when charset is empty). Angle brackets around a bare
     * address are dropped.
     */
    public static ArrayList<Rfc822Token> parse(String addresses, boolean decode, String charset,
            String defaultCharset) {
        ArrayList<Rfc822Token> result = new ArrayList<Rfc822Token>();
        if (addresses == null) {
            return result;
        }
        for (Rfc822Token token : Rfc822Token.parse(addresses)) {
            String address = token.address == null ? "" : token.address.trim();
            // A bare "<a@b>" becomes "a@b".
            if (address.startsWith("<") && address.endsWith(">")) {
                address = address.substring(1, address.length() - 1).trim();
            }
            // Entries without an address are dropped, so a name alone never reaches the result.
            if (address.length() == 0) {
                continue;
            }
            token.address = address;
            token.name = token.name == null ? "" : token.name.trim();
            if (decode) {
                // An empty or null charset falls back to defaultCharset.
                token.name = MimeDecoder.decodeWithCharset(token.name,
                        charset == null || charset.length() == 0 ? defaultCharset : charset);
            }
            result.add(token);
        }
        return result;
    }

    public static ArrayList<Rfc822Token> parseAddresses(String addresses, boolean decode) {
        return parse(addresses, decode);
    }

    public static ArrayList<Rfc822Token> parseAddresses(String addresses, boolean decode, String charset,
            String defaultCharset) {
        return parse(addresses, decode, charset, defaultCharset);
    }

    public static ArrayList<Rfc822Token> parseList(String addresses, boolean decode, String charset,
            String defaultCharset) {
        return parse(addresses, decode, charset, defaultCharset);
    }

    /** The first address of a From value: "from" holds the decoded name, "fromEmail" the address. */
    public static HashMap<String, String> parseSender(String from, String charset, String defaultCharset) {
        ArrayList<Rfc822Token> list = parse(from, true, charset, defaultCharset);
        if (list.isEmpty()) {
            // Null, not an empty map, when the value holds no address.
            return null;
        }
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("from", list.get(0).name);
        result.put("fromEmail", list.get(0).address);
        return result;
    }

    /** One address as a header value: "Name" <a@b>, or the bare address when there is no name. */
    public static String format(List<? extends Rfc822Token> tokens) {
        StringBuilder b = new StringBuilder();
        for (Rfc822Token token : tokens) {
            if (b.length() > 0) {
                b.append(", ");
            }
            // A null or empty name gives the bare address rather than "" <a@b>.
            if (token.name == null || token.name.length() == 0) {
                b.append(token.address);
            } else {
                b.append('"').append(Rfc822Token.escapeQuotes(token.name)).append("\" <")
                        .append(token.address).append('>');
            }
        }
        return b.toString();
    }

    public static String formatAddresses(List<? extends Rfc822Token> tokens) {
        return format(tokens);
    }

    /**
     * The value of a parameter of a header line, e.g. the boundary of
     * "content-type: multipart/mixed; boundary="b1"", unquoted; def when it is absent.
     */
    public static String getParameter(String line, String name, String def) {
        if (line == null) {
            return def;
        }
        // The name must follow the start, ';' or white space, so "xboundary=" does not match
        // "boundary". Group 2 is a quoted value and group 3 an unquoted one. A present but empty
        // value, as in "boundary=;", gives "" rather than def.
        Matcher m = Pattern.compile("(?:^|;|\\s)" + Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|([^;\\s]*))",
                Pattern.CASE_INSENSITIVE).matcher(line);
        if (!m.find()) {
            return def;
        }
        return m.group(2) != null ? m.group(2) : m.group(3);
    }

    /** Decoder of RFC 2047 encoded words, "=?utf-8?B?SMOpbGxv?=". */
    public static class MimeDecoder {
        private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?\\s]+)\\?([bBqQ])\\?([^?\\s]*)\\?=");
        private static final Pattern BETWEEN_WORDS = Pattern.compile("(\\?=)\\s+(=\\?)");

        public static String decode(String text) {
            if (text == null || text.indexOf("=?") < 0) {
                return text;
            }
            // white space between two encoded words is not part of the text
            text = BETWEEN_WORDS.matcher(text).replaceAll("$1$2");
            Matcher m = ENCODED_WORD.matcher(text);
            StringBuilder out = new StringBuilder();
            int last = 0;
            while (m.find()) {
                out.append(text, last, m.start());
                String decoded = decodeWord(m.group(1), m.group(2), m.group(3));
                // A word that cannot be decoded is kept as written.
                out.append(decoded != null ? decoded : m.group());
                last = m.end();
            }
            out.append(text.substring(last));
            return out.toString();
        }

        /**
         * Like decode, after reading text whose chars are all single bytes (a raw 8-bit header) in
         * charset.
         */
        public static String decodeWithCharset(String text, String charset) {
            if (text == null) {
                return null;
            }
            boolean raw = false;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // A char above 0xff means the text is already Unicode, so it is never re-read in
                // charset even if other chars are 8-bit.
                if (c > 0xff) {
                    raw = false;
                    break;
                }
                if (c >= 0x80) {
                    raw = true;
                }
            }
            if (raw && charset != null) {
                try {
                    // ISO-8859-1 maps each char 0 to 255 to one byte, giving back the raw header
                    // bytes. For example, "Ã©" becomes 0xC3 0xA9, which reads as "é" in UTF-8.
                    text = new String(text.getBytes("ISO-8859-1"), charset);
                } catch (UnsupportedEncodingException e) {
                    // keep the text as it came
                }
            }
            return decode(text);
        }

        private static String decodeWord(String charset, String encoding, String data) {
            // Drops a language suffix, so "utf-8*en" is read as "utf-8".
            int star = charset.indexOf('*');
            if (star >= 0) {
                charset = charset.substring(0, star);
            }
            try {
                byte[] bytes;
                if (encoding.equalsIgnoreCase("B")) {
                    // Malformed Base64 throws IllegalArgumentException, which makes the word stay
                    // undecoded.
                    bytes = Base64.decode(data, Base64.DEFAULT);
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int i = 0; i < data.length(); i++) {
                        char c = data.charAt(i);
                        if (c == '_') {
                            out.write(' ');
                        } else if (c == '=' && i + 2 < data.length()) {
                            out.write(Integer.parseInt(data.substring(i + 1, i + 3), 16));
                            i += 2;
                        } else {
                            out.write(c);
                        }
                    }
                    bytes = out.toByteArray();
                }
                // Upper-casing with Locale.US keeps charset names such as "iso-8859-1" intact
                // under locales with other case rules.
                return new String(bytes, charset.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return null;
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
    }
}
