/*
 * Decodes base64 data held in strings, streams and lists of ImapString views using
 * android.util.Base64, and decodes IMAP modified UTF-7 names, whose '&...-' runs are base64 of
 * UTF-16 text. decodeModifiedUtf7 relies on decodeBase64Text for each run. decodeSlices joins the
 * views before handing them to decodeBytes, which turns malformed input into an empty array.
 */
package com.htc.android.mail;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class TextCodec {
    private static final byte[] DECODE_TABLE;
    private static boolean debugEnabled = false;
    private static final char[] ALPHABET;

    static {
        ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
        debugEnabled = MailSettings.debugLog;
        DECODE_TABLE = new byte[123];
        for (int i = 0; i < 26; i++) {
            DECODE_TABLE[i + 65] = (byte) i;
            DECODE_TABLE[i + 97] = (byte) (i + 26);
        }
        for (int i2 = 0; i2 < 10; i2++) {
            DECODE_TABLE[i2 + 48] = (byte) (i2 + 52);
        }
        DECODE_TABLE[43] = (byte) 62;
        DECODE_TABLE[47] = (byte) 63;
        DECODE_TABLE[61] = (byte) -1;
    }

    /**
     * Pads to a multiple of four with '=' (a 6-character input gets "=="), then decodes and reads
     * the bytes as UTF-16 through the "unicode" charset name, falling back to the default charset.
     */
    public static final String decodeBase64Text(String text) {
        int n = text.length() % 4;
        if (n > 0) {
            text = text + "===".substring(n - 1);
        }
        byte[] resultbytes = Base64.decode(text.getBytes(), 0);
        // For bytes 0,'a',0,0, i goes from 4 to 3 (a zero pair), then from 3 to 2 (an odd zero
        // byte), and stops at 'a'.
        int i = resultbytes.length;
        // Trailing zero 16-bit units (and a stray odd zero byte) are dropped first; an input that
        // decodes to nothing but zeros returns null, not an empty string.
        while (i > 0 && resultbytes[i - 1] == (byte) 0 && (i % 2 != 0 || resultbytes[i - 2] == (byte) 0)) {
            i--;
        }
        if (i <= 0) {
            return null;
        }
        try {
            return new String(resultbytes, 0, i, "unicode");
        } catch (UnsupportedEncodingException ex) {
            return new String(resultbytes);
        }
    }

    /**
     * Decodes base64 text read from the stream in 1024-byte chunks until '-', '.' or the end of input.
     * Returns true if decoding stopped at '-'.
     */
    public static final boolean decodeBase64Stream(BufferedInputStream sbi, OutputStream out) throws IOException {
        // Each chunk holds 1024 encoded characters, a multiple of four, so every full chunk
        // decodes on its own without splitting a group.
        byte[] encodedBuffer = new byte[1024];
        byte[] fukc = new byte[1];
        boolean y = false;
        boolean eof = false;
        while (!eof) {
            int counter = 0;
            while (counter < encodedBuffer.length) {
                int read = 0;
                // A zero-byte read is retried; an IOException is printed and rethrown.
                while (read == 0) {
                    try {
                        read = sbi.read(fukc, 0, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
                if (read == -1) {
                    eof = true;
                    break;
                } else if (fukc[0] == (byte) 45) {
                    y = true;
                    eof = true;
                    break;
                } else if (fukc[0] != (byte) 13 && fukc[0] != (byte) 10) {
                    if (fukc[0] == (byte) 46) {
                        eof = true;
                        break;
                    } else {
                        int counter2 = counter + 1;
                        encodedBuffer[counter] = fukc[0];
                        counter = counter2;
                    }
                }
            }
            if (eof) {
                // Clears the unused tail so bytes left from the previous chunk are not decoded
                // again.
                for (int i = counter; i < encodedBuffer.length; i++) {
                    encodedBuffer[i] = (byte) 0;
                }
            }
            byte[] decodedBuffer = Base64.decode(encodedBuffer, 0);
            if (decodedBuffer.length > 0) {
                out.write(decodedBuffer);
            }
        }
        // Closes the caller's stream after the last chunk.
        out.close();
        return y;
    }

    /**
     * Throws UnsupportedEncodingException for an unknown charset name; malformed base64 gives an
     * empty String.
     */
    public static final String decodeToString(String source, int flags, String Charset) throws UnsupportedEncodingException {
        return new String(decodeBytes(source, flags), Charset);
    }

    public static final byte[] decodeBytes(String source, int flags) {
        try {
            // Any exception, including IllegalArgumentException for bad base64, is logged and
            // turned into a zero-length array.
            return Base64.decode(source, flags);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            byte[] descode = "".getBytes();
            Logger.debug("Base64", "bad base-64, return empty String(0).");
            return descode;
        } catch (Exception ex2) {
            ex2.printStackTrace();
            byte[] descode = "".getBytes();
            Logger.debug("Base64", "other base-64 exception, return empty String(0).");
            return descode;
        }
    }

    public static final byte[] decodeSlices(ArrayList<ImapString> slices, int starter, int ender, int flags) {
        // Joins slices starter (inclusive) to ender (exclusive) into one String in the default
        // charset before decoding.
        return decodeBytes(new ImapString(slices, starter, ender).toString(), flags);
    }

    /**
     * Each '&' to '-' run is decoded: "&-" becomes '&', and other runs have ',' turned into '/'
     * before going through decodeBase64Text. Text outside runs is copied, so "a&-b" gives "a&b".
     */
    public static final String decodeModifiedUtf7(String str) {
        int b = str.indexOf('&');
        int c = str.indexOf('-');
        String result = "";
        while (b != -1 && c != -1) {
            if (b < c) {
                if (b != 0) {
                    result = result + str.substring(0, b);
                }
                if (b + 1 == c) {
                    result = result + "&";
                } else {
                    result = result + decodeBase64Text(str.substring(b + 1, c).replace(',', '/'));
                }
                if (c >= str.length() - 1) {
                    str = "";
                    break;
                }
                str = str.substring(c + 1);
            } else {
                // A '-' before the next '&' is plain text, so the text up to '&' is copied and
                // scanning resumes at '&'.
                result = result + str.substring(0, b);
                str = str.substring(b);
            }
            b = str.indexOf('&');
            c = str.indexOf('-');
        }
        return str.length() > 0 ? result + str : result;
    }
}
