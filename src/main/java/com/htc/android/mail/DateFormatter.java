package com.htc.android.mail;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.TouchDelegate;
import android.view.View;

import com.htc.android.mail.provider.MailProviderContract;

import java.io.Closeable;
import java.io.IOException;

/** Date texts of mail lists, and small helpers of the screens (closing, touch areas, parts). */
public class DateFormatter {

    /** A mail's date: its time when it is from today, else its date, with DateUtils flags. */
    public static CharSequence formatDate(Context context, long millis, int flags) {
        if (DateUtils.isToday(millis)) {
            // Today: time only. The date and year flags are cleared even if the caller set them.
            flags = (flags | DateUtils.FORMAT_SHOW_TIME) & ~(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        } else {
            // Other days: date only, with the time flag cleared.
            flags = (flags | DateUtils.FORMAT_SHOW_DATE) & ~DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, millis, flags);
    }

    public static CharSequence formatDate(Context context, long millis) {
        return formatDate(context, millis, DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static CharSequence format(Context context, long millis, int flags) {
        return formatDate(context, millis, flags);
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

    /**
     * A RuntimeException from close is caught, so a cleanup path does not throw; it is logged only
     * when log is set.
     */
    public static void closeCursor(Cursor cursor, boolean log, String tag, String message) {
        try {
            closeCursor(cursor);
        } catch (RuntimeException e) {
            if (log) Logger.debug(tag, message + " " + e);
        }
    }

    public static void closeStream(Closeable stream, boolean log, String tag, String message) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            if (log) Logger.debug(tag, message + " " + e);
        }
    }

    /** The attachments of a stored mail (named parts, not its body or inline images), with the given columns. */
    public static Cursor queryParts(Context context, String[] projection, long messageId) {
        // NULL filenames also fail "<> ''" under SQL NULL rules, so unnamed parts drop out either
        // way. The value 2 also excludes TYPE_INLINE.
        return context.getContentResolver().query(MailProviderContract.parts, projection,
                "_message = ? AND _filename <> '' AND _contenttype <> ?",
                new String[] { String.valueOf(messageId), String.valueOf(AttachmentType.TYPE_RELATED) }, "_id");
    }

    /**
     * Lets a touch around view reach it: its area within parent grows by the given amounts;
     * Integer.MIN_VALUE (left, top) and Integer.MAX_VALUE (right, bottom) reach the parent's edge.
     */
    public static void expandTouchArea(final View view, final View parent, final int left, final int top,
            final int right, final int bottom) {
        // Posted, so it runs after the pending layout pass and reads the laid-out bounds.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                view.getHitRect(r);
                // The sentinels are tested before adding, since r.left + Integer.MIN_VALUE would
                // wrap round.
                r.left = left == Integer.MIN_VALUE ? 0 : r.left + left;
                r.top = top == Integer.MIN_VALUE ? 0 : r.top + top;
                r.right = right == Integer.MAX_VALUE ? parent.getWidth() : r.right + right;
                r.bottom = bottom == Integer.MAX_VALUE ? parent.getHeight() : r.bottom + bottom;
                // A parent holds one TouchDelegate, so a second call for another child of the same
                // parent replaces the first.
                parent.setTouchDelegate(new TouchDelegate(r, view));
            }
        });
    }
}
