package com.htc.android.mail;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.Random;

/**
 * Small helpers for outgoing MIME text (ASCII tests, boundaries), for closing streams and cursors,
 * and for cutting over-long bodies.
 */
public class CharsetUtil {
    /** Longest body text kept, in chars; the same limit the .eml viewer uses. */
    private static final int MAX_BODY_LENGTH = 819200;

    /**
     * Shared by all boundaries; the index and the current time go into each one as well.
     */
    private static final Random random = new Random();

    /** True when any byte is outside 7-bit ASCII, so the text must be encoded before it is sent. */
    public static boolean hasNonAscii(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        for (byte b : bytes) {
            // Tests the top bit, which every byte of a multi-byte UTF-8 sequence has set.
            if ((b & 0x80) != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean needsEncoding(byte[] bytes) {
        return hasNonAscii(bytes);
    }

    /**
     * A multipart boundary; index keeps the boundaries of nested parts of one message apart,
     * e.g. "----=_Part_0_1234567890.1700000000000".
     */
    public static String createBoundary(int index) {
        // Math.abs(Integer.MIN_VALUE) stays negative, so the random part can start with '-', a
        // character boundaries may hold.
        return "----=_Part_" + index + "_" + Math.abs(random.nextInt()) + "." + System.currentTimeMillis();
    }

    public static String randomBoundary(int index) {
        return createBoundary(index);
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /** Closes a stream or channel; a failure is only logged, with message, when log is set. */
    public static void closeQuietly(Closeable closeable, boolean log, String tag, String message) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            if (log) {
                // Without log the failure is dropped silently.
                Logger.debug(tag, message, e);
            }
        }
    }

    public static void closeStream(Closeable closeable, boolean log, String tag, String message) {
        closeQuietly(closeable, log, tag, message);
    }

    /**
     * The index at which an over-long body is cut, never inside a surrogate pair, or -1 when the
     * text is short enough to keep whole.
     */
    public static int findCutIndex(String content) {
        // Null and texts of at most 819200 chars give -1, which means no cut.
        if (content == null || content.length() <= MAX_BODY_LENGTH) {
            return -1;
        }
        int index = MAX_BODY_LENGTH;
        // If char 819200 is a low surrogate after a high one, a cut there would split the pair.
        // The cut moves one back, so the pair is dropped whole and 819199 chars remain.
        if (Character.isLowSurrogate(content.charAt(index)) && Character.isHighSurrogate(content.charAt(index - 1))) {
            index--;
        }
        return index;
    }

    public static String cutAt(String content, int index) {
        // index is exclusive: the result holds exactly index chars.
        return content.substring(0, index);
    }

    public static CharSequence formatDate(Context context, long time, int flags) {
        return DateUtils.formatDateTime(context, time, flags);
    }
}
