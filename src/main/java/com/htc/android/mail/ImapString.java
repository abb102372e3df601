/*
 * Holds a mutable view of a range (offset, length) within a byte array, used to slice, compare,
 * trim, splice and parse byte data such as protocol lines without first building Strings. slice
 * and the array constructors share the caller's array, so setByte, remove and in-place append
 * write into storage that other views may see. Only the list constructor and a growing append copy
 * into a new array. Trims and removals mostly just move offset or shrink length. equals and
 * hashCode depend only on the bytes inside the view, so views over different arrays with equal
 * content are equal.
 */
package com.htc.android.mail;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class ImapString {
    /**
     * Shared instance; calling any mutating method on it would change it for every user.
     */
    public static final ImapString CRLF;
    /**
     * Backing array; the view covers bytes[offset] through bytes[offset + length - 1], and the
     * array may be shared with other views.
     */
    byte[] bytes;
    int length;
    int offset;

    static {
        CRLF = new ImapString("\r\n");
    }

    public ImapString(byte[] bytes) {
        this.bytes = bytes;
        this.offset = 0;
        this.length = bytes.length;
    }

    /**
     * No bounds check here; an out-of-range start or count only fails later, on access.
     */
    public ImapString(byte[] bytes, int start, int count) {
        this.bytes = bytes;
        this.offset = start;
        this.length = count;
    }

    /**
     * Concatenates the slices at indices starter (inclusive) to end (exclusive) into a new array
     * in two passes, first summing lengths and then copying each view's bytes; an empty range
     * gives length zero.
     */
    public ImapString(List<ImapString> slices, int starter, int end) {
        int length = 0;
        int i = starter;
        while (i < end) {
            length += slices.get(i).getLength();
            i++;
        }
        this.bytes = new byte[length];
        this.length = length;
        this.offset = 0;
        int start = 0;
        i = starter;
        while (i < end) {
            ImapString slice = slices.get(i);
            System.arraycopy(slice.bytes, slice.offset, this.bytes, start, slice.length);
            start += slice.length;
            i++;
        }
    }

    public final int getLength() {
        return this.length;
    }

    /**
     * Encodes with the platform default charset, so non-ASCII text depends on the device setting.
     */
    public ImapString(String encodedString) {
        this(encodedString.getBytes());
    }

    /**
     * Offsets here and in byteAt are relative to the view; the value is masked to its low 8 bits,
     * so 0x1FF is stored as 0xFF (byte -1).
     */
    public final void setByte(int offset, int value) {
        this.bytes[this.offset + offset] = (byte) (value & 0xff);
    }

    public final byte byteAt(int offset) {
        return this.bytes[this.offset + offset];
    }

    /**
     * Shares the backing array; begin and end are relative to this view and are not checked.
     */
    public final ImapString slice(int begin, int end) {
        return new ImapString(this.bytes, this.offset + begin, end - begin);
    }

    /**
     * Returns false for negative starts or for a range past either view's end; a count of zero
     * otherwise matches.
     */
    public final boolean regionMatchesIgnoreCase(boolean ignoreCase, int start, ImapString other, int start2, int count) {
        if (!ignoreCase) {
            return regionMatches(start, other, start2, count);
        }
        if ((start | start2) < 0) {
            return false;
        }
        if (start + count > this.length) {
            return false;
        }
        if (start2 + count > other.length) {
            return false;
        }
        byte[] myBytes = this.bytes;
        int myOffset = this.offset + start;
        byte[] otherBytes = other.bytes;
        int otherOffset = other.offset + start2;
        for (int i = 0; i < count; i++) {
            // Casting a byte to char sign-extends negatives into 0xFF80-0xFFFF, so every non-ASCII
            // byte (and 127) takes the Character case-mapping branch below.
            int c1 = (char) myBytes[myOffset];
            int c2 = (char) otherBytes[otherOffset];
            if (c1 >= 127 || c2 >= 127) {
                if (Character.toLowerCase(Character.toUpperCase((char) c1)) != Character.toLowerCase(Character.toUpperCase((char) c2))) {
                    return false;
                }
            } else {
                // ASCII A-Z (65-90) are folded to lowercase by adding 32, e.g. 'Q' (81) becomes
                // 113, which is 'q'.
                if (c1 >= 65) {
                    if (c1 <= 90) {
                        c1 += 32;
                    }
                }
                if (c2 >= 65) {
                    if (c2 <= 90) {
                        c2 += 32;
                    }
                }
                if (c1 != c2) {
                    return false;
                }
            }
            myOffset++;
            otherOffset++;
        }
        return true;
    }

    /**
     * Exact byte-for-byte comparison with the same bounds rules as the case-insensitive variant.
     */
    public final boolean regionMatches(int start, ImapString other, int start2, int count) {
        if ((start | start2) < 0) {
            return false;
        }
        if (start + count > this.length) {
            return false;
        }
        if (start2 + count > other.length) {
            return false;
        }
        byte[] myBytes = this.bytes;
        int myOffset = this.offset + start;
        byte[] otherBytes = other.bytes;
        int otherOffset = other.offset + start2;
        for (int i = 0; i < count; i++) {
            int myOffset2 = myOffset + 1;
            byte b1 = myBytes[myOffset];
            int otherOffset2 = otherOffset + 1;
            if (b1 != otherBytes[otherOffset]) {
                return false;
            }
            otherOffset = otherOffset2;
            myOffset = myOffset2;
        }
        return true;
    }

    public final boolean startsWith(ImapString other) {
        // An empty prefix or the same instance matches without comparing any bytes.
        return other.length == 0 || other == this || regionMatches(0, other, 0, other.length);
    }

    public final boolean endsWith(ImapString other) {
        // A suffix longer than this view can never match, so it is rejected before a negative
        // start is computed.
        return other.length > this.length ? false : other.length == 0 || other == this || regionMatches(this.length - other.length, other, 0, other.length);
    }

    @Override
    public final boolean equals(Object object) {
        if (object == null || !(object instanceof ImapString)) {
            return false;
        }
        ImapString other = (ImapString) object;
        int length = this.length;
        // Views of different lengths differ; otherwise bytes are compared one by one, whatever
        // each view's offset or array.
        if (length != other.length) {
            return false;
        }
        byte[] otherBytes = other.bytes;
        int otherOffset = other.offset;
        byte[] myBytes = this.bytes;
        int myOffset = this.offset;
        int myEnd = myOffset + length;
        while (myOffset < myEnd) {
            byte b1 = myBytes[myOffset];
            myOffset++;
            int otherOffset2 = otherOffset + 1;
            if (b1 != otherBytes[otherOffset]) {
                return false;
            }
            otherOffset = otherOffset2;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int length = this.length;
        byte[] myBytes = this.bytes;
        int myOffset = this.offset;
        int hash = 0;
        for (int i = 0; i < length; i++) {
            // Uses the signed byte values, the same raw bytes equals compares, so equal views hash
            // alike.
            hash = (hash * 31) + myBytes[myOffset + i];
        }
        return hash;
    }

    public final int indexOf(int value) {
        return indexOfFrom(value, 0);
    }

    /**
     * Compares against signed bytes, so values 128-255 only match when passed as their negative
     * byte value. The result is relative to the view, or -1, and a fromIndex below zero is treated
     * as zero.
     */
    public final int indexOfFrom(int value, int fromIndex) {
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (fromIndex < this.length) {
            int i = this.offset + fromIndex;
            int max = this.offset + this.length;
            byte[] myBytes = this.bytes;
            while (i < max) {
                if (myBytes[i] == value) {
                    return i - this.offset;
                }
                i++;
            }
        }
        return -1;
    }

    public final ImapString append(ImapString buffer) {
        if (buffer.length != 0) {
            // Appending an empty buffer does nothing, so it never triggers growth.
            ensureCapacity(this.length + buffer.length);
            System.arraycopy(buffer.bytes, buffer.offset, this.bytes, this.offset + this.length, buffer.length);
            this.length += buffer.length;
        }
        return this;
    }

    /**
     * Grows only when offset + capacity reaches the array end, copying the view into a new array
     * 1.5 times capacity with offset 0; e.g. needing 10 bytes allocates 15. Otherwise append
     * writes past the view into the existing array.
     */
    private final void ensureCapacity(int capacity) {
        if (this.offset + capacity >= this.bytes.length) {
            byte[] newBytes = new byte[((capacity * 3) / 2)];
            System.arraycopy(this.bytes, this.offset, newBytes, 0, this.length);
            this.bytes = newBytes;
            this.offset = 0;
        }
    }

    public final ImapString trimStart() {
        int i = this.offset;
        int end = this.offset + this.length;
        // Any byte at or below ' ' (32) counts as whitespace; the view can shrink to length zero.
        while (i < end && this.bytes[i] <= ' ') {
            this.offset++;
            this.length--;
            i++;
        }
        return this;
    }

    public final ImapString trimEnd() {
        int i = (this.offset + this.length) - 1;
        byte[] b = this.bytes;
        // Stops at offset, so the first byte is always kept even when it is whitespace; an empty
        // view is left unchanged.
        while (i > this.offset && b[i] <= ' ') {
            i--;
            this.length--;
        }
        return this;
    }

    public final ImapString trimEndControl() {
        int i = (this.offset + this.length) - 1;
        byte[] b = this.bytes;
        // Drops trailing CR (13) and LF (10) bytes only.
        while (i > this.offset && (b[i] == (byte) 13 || b[i] == (byte) 10)) {
            i--;
            this.length--;
        }
        return this;
    }

    public final ImapString stripParentheses() {
        byte[] b = this.bytes;
        int end = this.offset + this.length;
        // Reads the first byte, so the view must be non-empty; both parentheses must be present,
        // so a lone "(" is left as is.
        if (b[this.offset] == '(' && b[end - 1] == ')') {
            this.offset++;
            this.length -= 2;
        }
        return this;
    }

    public final ImapString trim() {
        trimStart();
        trimEnd();
        return this;
    }

    /** Collapses a leading run of whitespace down to a single character. */
    public final ImapString compactLeadingWhitespace() {
        int scan;
        // Only the first run is handled: three leading spaces give skip 2, and remove(0, 2) just
        // advances offset, leaving one space; a single leading space ends the loop with nothing
        // changed.
        for (int start = 0; start < this.length && this.bytes[this.offset + start] <= ' '; start = scan + 1) {
            int skip = 0;
            for (scan = start; scan + 1 < this.length && this.bytes[this.offset + scan + 1] <= ' '; scan++) {
                skip++;
            }
            if (skip > 0) {
                remove(start, skip);
                break;
            }
        }
        return this;
    }

    public final boolean appendFolded(ImapString buffer) {
        // Joins folded continuation lines: a buffer shorter than 3 bytes or not starting with
        // space or tab is not joined, and false is returned.
        if (buffer.length < 3) {
            return false;
        }
        byte first = buffer.bytes[buffer.offset];
        if (first == (byte) 32 || first == (byte) 9) {
            // Trailing whitespace here and all but one leading whitespace byte in buffer are
            // dropped, so the joined text keeps one separator; buffer itself is modified.
            trimEnd();
            buffer.compactLeadingWhitespace();
            append(buffer);
            return true;
        }
        return false;
    }

    public final void removeAt(int start) {
        remove(start, 1);
    }

    public final void remove(int start, int count) {
        if (count >= 1) {
            // A count below 1 does nothing; otherwise the range must lie inside the view.
            if (start < 0 || start + count > this.length) {
                throw new IndexOutOfBoundsException();
            }
            // Removing from the front only advances offset, and removing from the end only shrinks
            // length; a middle range shifts the tail down inside the shared array.
            if (start == 0) {
                this.offset += count;
            } else if (start + count != this.length) {
                System.arraycopy(this.bytes, (this.offset + start) + count, this.bytes, this.offset + start, this.length - (start + count));
            }
            this.length -= count;
        }
    }

    public final int parseIntFrom(int fromIndex) {
        return parseInt(fromIndex, this.length);
    }

    /**
     * Parses a decimal int in [fromIndex, toIndex), relative to the view. Leading whitespace and a
     * '-' sign are skipped and trailing whitespace is allowed, while any other non-digit throws
     * NumberFormatException; whitespace only, or a lone '-', yields 0.
     */
    public final int parseInt(int fromIndex, int toIndex) {
        int result = 0;
        byte[] bytes = this.bytes;
        int offset = this.offset;
        int i = fromIndex;
        while (i < toIndex && bytes[offset + i] <= ' ') {
            i++;
        }
        if (i == toIndex) {
            return 0;
        }
        int sign;
        if (bytes[offset + i] == '-') {
            i++;
            sign = -1;
        } else {
            sign = 1;
        }
        int maxValue;
        if (sign > 0) {
            // 214748364 is Integer.MAX_VALUE / 10, so any larger result overflows when multiplied
            // by ten.
            maxValue = 214748364;
        } else {
            maxValue = -214748364;
        }
        while (i < toIndex) {
            int digit = Character.digit((char) bytes[offset + i], 10);
            if (-1 == digit) {
                while (i < toIndex && bytes[offset + i] <= ' ') {
                    i++;
                }
                if (i < toIndex) {
                    throw new NumberFormatException("Invalid character " + (int) byteAt(i));
                }
                break;
            }
            if (sign > 0 && result > maxValue || sign < 0 && result < maxValue) {
                throw new NumberFormatException("Integer rollover");
            }
            int next = result * 10;
            // Digits are added with the sign applied, so negative values can reach
            // Integer.MIN_VALUE. For "2147483648", result 214748364 passes, but next 2147483640
            // exceeds MAX_VALUE - 8 = 2147483639 and throws, while a final 7 is accepted.
            if (sign > 0 && next > Integer.MAX_VALUE - digit || sign < 0 && next < Integer.MIN_VALUE + digit) {
                throw new NumberFormatException("Integer rollover");
            }
            result = next + digit * sign;
            i++;
        }
        return result;
    }

    @Override
    public final String toString() {
        // Decodes with the platform default charset.
        return new String(this.bytes, this.offset, this.length);
    }

    /**
     * An unknown charset name falls back to the default charset instead of throwing.
     */
    public final String toStringWithCharset(String charset) {
        try {
            return new String(this.bytes, this.offset, this.length, charset);
        } catch (UnsupportedEncodingException ex) {
            return toString();
        }
    }

    public final String substringFrom(int begin) {
        return substring(begin, this.length);
    }

    /**
     * Trims whitespace inside [begin, end) before building the String, so " ab " gives "ab"; an
     * all-whitespace range returns an empty String.
     */
    public final String substring(int begin, int end) {
        int realEnd = this.offset + end;
        byte[] b = this.bytes;
        int realBegin = this.offset + begin;
        while (realBegin < realEnd && b[realBegin] <= ' ') {
            begin++;
            realBegin++;
        }
        realBegin = this.offset + begin;
        int realEnd2 = realEnd - 1;
        while (realEnd2 > realBegin && b[realEnd2] <= ' ') {
            end--;
            realEnd2--;
        }
        return begin == end ? "" : new String(b, this.offset + begin, end - begin);
    }
}
